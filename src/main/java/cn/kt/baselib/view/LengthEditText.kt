/*
 * Limits input by a weighted count taken from android:maxLength: each character below code 128
 * weighs 0.5 and any other weighs 1. Assigning filters replaces any filter the base class built
 * from maxLength, so the raw character limit is not applied on top of this one.
 */
package cn.kt.baselib.view

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.InputFilter
import android.util.AttributeSet

/**
 * 按字数限制输入的输入框：汉字等算1个字，ASCII字符算半个字；上限取 android:maxLength（没有则不限）
 */
class LengthEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatEditText(context, attrs) {

    /**
     * With no attrs or no maxLength this is 0, and no filter is installed.
     */
    private val maxWords: Int = attrs?.getAttributeIntValue(ANDROID_NS, "maxLength", 0) ?: 0

    init {
        if (maxWords > 0) {
            filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                val kept = words(dest.subSequence(0, dstart)) + words(dest.subSequence(dend, dest.length))
                // Weighs what stays outside [dstart, dend), then takes source characters one by
                // one until the next would pass the limit. With maxLength 4 and "abc" kept (weight
                // 1.5), two CJK characters fit (3.5) and a third (4.5) is cut.
                var i = start
                var total = kept
                while (i < end) {
                    val w = words(source[i].toString())
                    if (total + w > maxWords) break
                    total += w
                    i++
                }
                // Returning null accepts the whole insertion. Otherwise only the prefix that fit
                // is inserted, which may be empty.
                if (i == end) null else source.subSequence(start, i)
            })
        }
    }

    companion object {
        private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

        private fun words(s: CharSequence): Double = s.sumOf { if (it.code < 128) 0.5 else 1.0 }
    }
}
