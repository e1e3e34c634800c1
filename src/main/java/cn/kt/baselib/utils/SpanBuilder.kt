/*
 * Wraps the text in a SpannableStringBuilder and adds one span per call over the [start, end)
 * range, returning this so calls chain. Each call attaches a new span object and earlier spans
 * stay. build() hands out that same builder, not a copy.
 */
package cn.kt.baselib.utils

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * 给文字的[start, end)区间设置颜色、字号（sp）、粗体
 */
class SpanBuilder(text: CharSequence) {

    private val builder = SpannableStringBuilder(text)

    fun color(context: Context, start: Int, end: Int, colorRes: Int): SpanBuilder {
        // The color resource is resolved to a color int here, so the context is used only during
        // this call and is not kept.
        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun size(start: Int, end: Int, size: Int): SpanBuilder {
        // Passing true makes the span read size as device-independent pixels rather than raw
        // pixels.
        builder.setSpan(AbsoluteSizeSpan(size, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun style(start: Int, end: Int): SpanBuilder {
        builder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun build(): SpannableStringBuilder = builder
}
