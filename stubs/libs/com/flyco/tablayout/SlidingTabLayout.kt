// Stand-in for FlycoTabLayout's SlidingTabLayout (not served by any registry): one tab per page
// of a ViewPager, titled from its adapter; a tap shows that page and the tab of the page shown
// is marked (coloured text, underline).
package com.flyco.tablayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    private val tabs = LinearLayout(context)
    private var viewPager: ViewPager? = null
    private val indicatorPaint = Paint().apply { color = SELECTED }
    private val indicatorHeight = 2 * resources.displayMetrics.density

    init {
        isFillViewport = true
        setWillNotDraw(false)
        addView(tabs, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(vp: ViewPager) {
        viewPager = vp
        vp.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = updateTabs()
        })
        tabs.removeAllViews()
        // With no adapter this stub leaves the bar empty and raises no error, where the library
        // throws IllegalStateException. The underline also jumps on a page change instead of
        // following the swipe as the library's does.
        val adapter = vp.adapter ?: return
        for (i in 0 until adapter.count) {
            tabs.addView(TextView(context).apply {
                text = adapter.getPageTitle(i)
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setOnClickListener { vp.currentItem = i }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        updateTabs()
    }

    private fun updateTabs() {
        val current = viewPager?.currentItem ?: 0
        for (i in 0 until tabs.childCount) {
            (tabs.getChildAt(i) as TextView).apply {
                isSelected = i == current
                setTextColor(if (i == current) SELECTED else UNSELECTED)
            }
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tab = tabs.getChildAt(viewPager?.currentItem ?: return) ?: return
        canvas.drawRect(tab.left.toFloat(), height - indicatorHeight, tab.right.toFloat(), height.toFloat(), indicatorPaint)
    }

    companion object {
        private val SELECTED = Color.parseColor("#FF7D41")
        private val UNSELECTED = Color.parseColor("#666666")
    }
}
