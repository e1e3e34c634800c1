/*
 * Shows the details of a cancelled trip from the Order in the "data" argument: who cancelled it,
 * the fee, the reason and the remark. The views are filled the first time the fragment becomes
 * visible. The host calls onSheetChange to move the content block's top margin as its sheet
 * changes.
 */
package com.lantenex.jxyc.ui.special_line.fragments

import android.widget.LinearLayout
import android.widget.TextView
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.format
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import org.jetbrains.anko.dip

class SLTripCanceledFragment : BaseFragment() {

    private val order by lazy { arguments?.getSerializable("data") as Order }

    override fun contentViewId() = R.layout.fragment_trip_canceled

    override fun onFirstVisibleToUser() {
        // States 20, 21 and 22 each get their own label, and any other state keeps the layout's
        // text.
        when (order.state) {
            20 -> view!!.findViewById<TextView>(R.id.tv_cancel_by).text = "用户取消"
            21 -> view!!.findViewById<TextView>(R.id.tv_cancel_by).text = "司机取消"
            22 -> view!!.findViewById<TextView>(R.id.tv_cancel_by).text = "平台取消"
        }
        view!!.findViewById<TextView>(R.id.tv_cost).text = "¥${order.cancelMoney.format()}"
        view!!.findViewById<TextView>(R.id.tv_reason).text = order.reason
        // A null or empty remark shows a fixed placeholder instead.
        view!!.findViewById<TextView>(R.id.tv_detail).text = if (order.reasonMark.isNullOrEmpty()) "无" else order.reasonMark
    }

    /**
     * Type 1 gives a 96dp top margin. Any other type gives 220dp, or 250dp when order.mark is
     * non-empty; for example, type 0 with mark "x" gives 250dp.
     */
    fun onSheetChange(type: Int) {
        val ll = view!!.findViewById<LinearLayout>(R.id.ll)
        val lp = ll.layoutParams
        val margin = when (type) {
            1 -> requireActivity().dip(96)
            else -> if (order.mark.isNullOrEmpty()) requireActivity().dip(220) else requireActivity().dip(250)
        }
        // The margin is set only when the parent's params support margins. Assigning the params
        // back makes the layout update.
        if (lp is ViewGroup.MarginLayoutParams) {
            lp.topMargin = margin
        }
        view!!.findViewById<LinearLayout>(R.id.ll).layoutParams = lp
    }
}
