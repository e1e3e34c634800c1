/*
 * Shows a full-screen, bottom-anchored list of five finance filter options and reports the tapped
 * one to the dialog listener. Each option's position in views is also the type code that onSelect
 * sends and that the "type" argument accepts. A tap marks the option selected, reports its index
 * and label, then closes the dialog. Taps on the top or root areas close it without reporting
 * anything.
 */
package com.lantenex.jxyc.ui.user.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.lantenex.jxyc.R
import org.jetbrains.anko.matchParent

class FinanceFilterDialog : BaseDialogFragment<String>() {
    /**
     * Option views in index order 0 to 4. The list is filled in onViewCreated, so select and the
     * "type" preselection only work once the view exists.
     */
    private val views = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadePopup)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, matchParent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_finance_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        views.add(requireView().findViewById(R.id.tv_all))
        views.add(requireView().findViewById(R.id.tv_reward))
        views.add(requireView().findViewById(R.id.tv_deduction))
        views.add(requireView().findViewById(R.id.tv_withdraw))
        views.add(requireView().findViewById(R.id.tv_consume))
        requireView().findViewById<View>(R.id.top).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<View>(R.id.ll_root).setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_all).setOnClickListener {
            select(it)
            onSelect(0, it)
        }
        requireView().findViewById<TextView>(R.id.tv_reward).setOnClickListener {
            select(it)
            onSelect(1, it)
        }
        requireView().findViewById<TextView>(R.id.tv_deduction).setOnClickListener {
            select(it)
            onSelect(2, it)
        }
        requireView().findViewById<TextView>(R.id.tv_withdraw).setOnClickListener {
            select(it)
            onSelect(3, it)
        }
        requireView().findViewById<TextView>(R.id.tv_consume).setOnClickListener {
            select(it)
            onSelect(4, it)
        }
        // Preselects the option passed as "type". For example, type 3 highlights tv_withdraw.
        // Values outside 0..4 are ignored, and then nothing is highlighted.
        arguments?.let {
            if (it.containsKey("type")) {
                it.getInt("type").apply {
                    if (this in 0 until views.size) {
                        select(views[this])
                    }
                }
            }
        }
    }

    /**
     * Sets isSelected on exactly one option and clears it on every other, so only the passed view
     * shows as chosen.
     */
    private fun select(view: View) {
        for (item in views) {
            item.isSelected = item == view
        }
    }

    private fun onSelect(type: Int, view: View) {
        // The cast holds because each caller passes one of the TextView options. The label text is
        // sent along with its index.
        dialogListener?.onClick(type, (view as TextView).text.toString())
        dismissAllowingStateLoss()
    }
}
