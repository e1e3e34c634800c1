/*
 * Styles the wheel columns of a DatePicker. pickers() walks the view tree and collects every
 * NumberPicker, and each setter applies one change to all of them. Divider color goes through
 * reflection on a private field. Divider height and text size use NumberPicker setters available
 * from Android 10, and margins use layout params.
 */
package cn.kt.baselib.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.NumberPicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 滚轮日期选择（布局里用 android:datePickerMode="spinner"），可设分割线、字号、滚轮间距
 */
class MDatePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : DatePicker(context, attrs) {

    /**
     * Depth-first, so columns come back in view order. If there are no NumberPickers, the list is
     * empty and every setter does nothing.
     */
    private fun pickers(view: View = this): List<NumberPicker> {
        if (view is NumberPicker) return listOf(view)
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { pickers(view.getChildAt(it)) }
    }

    fun setDividerColor(color: Int) {
        setDivider(ColorDrawable(color))
    }

    /** 分割线高度，单位px（Android 10 起） */
    fun setDividerHeight(height: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pickers().forEach { it.selectionDividerHeight = height }
        }
    }

    private fun setDivider(drawable: ColorDrawable) {
        // NumberPicker 没有设分割线颜色的公开方法
        for (picker in pickers()) {
            try {
                // Each picker has its own try, so a missing or inaccessible field is printed and
                // the remaining pickers are still tried.
                val field = NumberPicker::class.java.getDeclaredField("mSelectionDivider")
                field.isAccessible = true
                field.set(picker, drawable)
                picker.invalidate()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** 字号，单位sp（Android 10 起） */
    fun setTextSize(size: Float) {
        // NumberPicker.setTextSize takes pixels, hence the sp conversion.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pickers().forEach { it.textSize = px }
        }
    }

    /** 滚轮之间的左右间距，单位px */
    fun setPickerMargin(margin: Int) {
        for (picker in pickers()) {
            // Pickers whose params are not margin params are skipped. Reassigning layoutParams
            // requests a new layout.
            val params = picker.layoutParams as? MarginLayoutParams ?: continue
            params.leftMargin = margin
            params.rightMargin = margin
            picker.layoutParams = params
        }
    }

    /** 设置当前日期，格式 yyyy-MM-dd；格式不对时不变 */
    fun setDate(date: String) {
        val time = try {
            // Non-lenient parsing rejects an impossible day, such as the 30th of February, instead
            // of rolling it over. A parse error or null result returns without changing the
            // picker.
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply { isLenient = false }.parse(date)
        } catch (e: Exception) {
            null
        } ?: return
        val c = Calendar.getInstance()
        c.time = time
        // Calendar.MONTH is zero-based, which is what updateDate expects.
        updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
    }
}
