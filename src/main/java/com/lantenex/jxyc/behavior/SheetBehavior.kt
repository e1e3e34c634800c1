/*
 * Bottom sheet behavior with shorthand calls to expand or collapse the sheet; from finds it on a
 * view.
 */
package com.lantenex.jxyc.behavior

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

/**
 * 底部面板行为，布局中以 app:layout_behavior 指定
 */
class SheetBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {

    /**
     * Lets callers subclass the sheet callback through this class.
     */
    abstract class SheetCallback : BottomSheetBehavior.BottomSheetCallback()

    fun expand() {
        state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun collapsed() {
        state = BottomSheetBehavior.STATE_COLLAPSED
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): SheetBehavior<V> {
            // Throws when the view's layout params are not CoordinatorLayout params, or when its
            // behavior is not a SheetBehavior.
            val params = view.layoutParams as? CoordinatorLayout.LayoutParams
                    ?: throw IllegalArgumentException("The view is not a child of CoordinatorLayout")
            // Only the SheetBehavior class is checked at runtime; the type parameter cannot be
            // checked.
            return params.behavior as? SheetBehavior<V>
                    ?: throw IllegalArgumentException("The view is not associated with SheetBehavior")
        }
    }
}
