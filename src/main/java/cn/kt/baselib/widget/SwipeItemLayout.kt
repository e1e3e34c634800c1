/*
 * A list item that slides its content left by scrolling itself horizontally, uncovering a menu
 * placed just past its right edge. scrollX runs from 0 (closed) to the menu width (open).
 * OnSwipeItemTouchListener finds the SwipeItemLayout under a touch and calls dragTo during a
 * horizontal drag. On release it calls settle and remembers the opened item, so the next touch
 * elsewhere closes it.
 */
package cn.kt.baselib.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

/**
 * 左滑露出菜单的列表项：第一个子视图是内容（占满宽度），第二个是菜单（排在内容右边）。
 * 给 RecyclerView 加上 [OnSwipeItemTouchListener] 后可滑动
 */
class SwipeItemLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * This is 0 with fewer than two children, which keeps dragTo and open at scroll 0.
     */
    private val menuWidth: Int
        get() = if (childCount > 1) getChildAt(1).measuredWidth else 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams
            val widthSpec = if (i == 0) {
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
            } else {
                // With an unspecified parent size, a wrap_content menu takes its natural width,
                // while an exact lp.width is still honored.
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width)
            }
            child.measure(widthSpec, getChildMeasureSpec(heightMeasureSpec, 0, lp.height))
            height = Math.max(height, child.measuredHeight)
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec))
        // 菜单和内容一样高
        if (childCount > 1 && getChildAt(1).measuredHeight != measuredHeight) {
            val menu = getChildAt(1)
            // Keeping the measured width exact means only the height changes.
            menu.measure(MeasureSpec.makeMeasureSpec(menu.measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount > 0) {
            getChildAt(0).layout(0, 0, width, height)
        }
        if (childCount > 1) {
            // The menu is placed outside the visible area, and only scrolling brings it in.
            getChildAt(1).layout(width, 0, width + menuWidth, height)
        }
    }

    fun open() {
        smoothTo(menuWidth)
    }

    fun close() {
        smoothTo(0)
    }

    private fun smoothTo(x: Int) {
        ObjectAnimator.ofInt(this, "scrollX", scrollX, x).setDuration(200).start()
    }

    internal fun dragTo(x: Int) {
        // Clamped to [0, menuWidth], so dragging stops at fully closed and fully open.
        scrollTo(Math.max(0, Math.min(menuWidth, x)), 0)
    }

    /** 松手后滑过一半就打开，否则关上；返回是否打开 */
    internal fun settle(): Boolean {
        // The test is strictly more than half: with a 200 px menu, scrollX 100 closes and 101
        // opens.
        val open = scrollX > menuWidth / 2
        if (open) open() else close()
        return open
    }

    class OnSwipeItemTouchListener(context: Context?) : RecyclerView.OnItemTouchListener {

        /**
         * Falls back to 8 px when no context is given.
         */
        private val touchSlop = if (context == null) 8 else ViewConfiguration.get(context).scaledTouchSlop
        private var target: SwipeItemLayout? = null
        private var openItem: SwipeItemLayout? = null
        private var downX = 0f
        private var downY = 0f
        private var startScroll = 0
        private var dragging = false

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x
                    downY = e.y
                    dragging = false
                    target = find(rv.findChildViewUnder(e.x, e.y))
                    startScroll = target?.scrollX ?: 0
                    val open = openItem
                    // Returning true sends the rest of this gesture to onTouchEvent, where
                    // dragging stays false, so this touch only closes the open item.
                    if (open != null && open != target) {
                        // 点别处先关上已打开的项
                        open.close()
                        openItem = null
                        return true
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.x - downX
                    val dy = e.y - downY
                    // A drag starts only over a SwipeItemLayout, past touch slop, and when more
                    // horizontal than vertical; otherwise the list keeps the gesture.
                    if (target != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        dragging = true
                        // Stops the RecyclerView's parent from taking the gesture mid-drag.
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }
            }
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            val item = target ?: return
            when (e.actionMasked) {
                // Moving the finger left (negative dx) raises scrollX from its value at
                // touch-down, and dragTo clamps it.
                MotionEvent.ACTION_MOVE -> if (dragging) item.dragTo(startScroll - (e.x - downX).toInt())
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        // A drag that settles closed also forgets the open item.
                        openItem = if (item.settle()) item else null
                    }
                    dragging = false
                }
            }
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }

        /**
         * Returns the first SwipeItemLayout found depth-first at or under the touched list child.
         */
        private fun find(view: View?): SwipeItemLayout? {
            if (view == null) return null
            if (view is SwipeItemLayout) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    find(view.getChildAt(i))?.let { return it }
                }
            }
            return null
        }
    }
}
