/*
 * Builds styled text by chaining appends into one SpannableStringBuilder. Each styled append goes
 * through a companion create(), which wraps the value in a SpannableString with size, color and
 * optional italic spans over its whole length. The clickable variant adds a ClickableSpan over
 * that same range.
 */
package com.lantenex.jxyc.utils

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View

class RichText {
    private val builder = SpannableStringBuilder()


    fun append(value: CharSequence): RichText {
        builder.append(value)
        return this
    }

    fun append(value: CharSequence, color: Int, size: Int, italic: Boolean = false): RichText {
        return append(create(value, color, size, italic))
    }

    fun append(value: CharSequence,color: Int, size: Int, font: String, italic: Boolean = false): RichText {
        return append(create(value,color, size, font, italic))
    }

    /**
     * Size and color come from attr. The click span covers 0 until value.length, so an empty value
     * gets no clickable range, and the TextView needs a link movement method for clicks to fire.
     */
    fun append(value: CharSequence,attr : Attribute,call: (widget: View) -> Unit): RichText {

        val spanString = create(value,attr.color,attr.size)

        spanString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                    call(widget)
            }
        }, 0, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);




        return append(spanString)
    }

/**
 * Returns the live builder, not a copy, so appends made after handing it to a view change that
 * text too.
 */
fun ok(): SpannableStringBuilder = builder


    companion object {
        fun build(): RichText = RichText()

        /**
         * The true argument makes size density-independent, so 14 renders as 14dp.
         * SPAN_EXCLUSIVE_EXCLUSIVE stops text appended later from inheriting these styles.
         */
        fun create(value: CharSequence, color: Int, size: Int, italic: Boolean = false): SpannableString {
            val spanString = SpannableString(value)
            spanString.setSpan(
                AbsoluteSizeSpan(size, true),
                0,
               value.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spanString.setSpan(ForegroundColorSpan(color), 0, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (italic) {
                val styleSpan = StyleSpan(android.graphics.Typeface.ITALIC)
                spanString.setSpan(styleSpan, 0,value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spanString
        }

        fun create(value: CharSequence, color: Int, size: Int, font: String, italic: Boolean = false): SpannableString {
            val spanString = SpannableString(value)
            spanString.setSpan(
                AbsoluteSizeSpan(size, true),
                0,
                value.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The font is a family name passed straight to TypefaceSpan; the other spans match the
            // overload above.
            spanString.setSpan(TypefaceSpan(font), 0, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanString.setSpan(ForegroundColorSpan(color), 0, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (italic) {
                val styleSpan = StyleSpan(android.graphics.Typeface.ITALIC)
                spanString.setSpan(styleSpan, 0,value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spanString
        }
    }
}
