/*
 * Shows who cancelled a trip, the fee, the reason and any remark, filled once from the Order
 * argument when first visible. onSheetChange moves the content panel as the surrounding sheet
 * changes.
 */
package com.lantenex.jxyc.ui.special_car.fragments

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.format
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import org.jetbrains.anko.dip

class SPTripCanceledFragment : BaseFragment() {
    private val order by lazy { arguments?.getSerializable("data") as Order }

    override fun onFirstVisibleToUser() {
        // States 20, 21 and 22 map to user, driver and platform cancellation, and any other state
        // leaves the label as laid out.
        when {
            order.state == 20 -> view!!.findViewById<TextView>(R.id.tv_cancel_by).text = "用户取消"
            order.state == 21 -> view!!.findViewById<TextView>(R.id.tv_cancel_by).text = "司机取消"
            order.state == 22 -> view!!.findViewById<TextView>(R.id.tv_cancel_by).text = "平台取消"
        }
        view!!.findViewById<TextView>(R.id.tv_cost).text = "¥${order.cancelMoney.format()}"
        view!!.findViewById<TextView>(R.id.tv_reason).text = order.reason
        view!!.findViewById<TextView>(R.id.tv_detail).text =
            if (order.reasonMark.isNullOrEmpty()) "无" else order.reasonMark
    }

    fun onSheetChange(type: Int) {
        var params = view!!.findViewById<LinearLayout>(R.id.ll).layoutParams
        // Type 1 uses 96dp, and other types use 220dp, or 250dp when the order has a mark; 36dp is
        // then added, so 250 + 36 gives 286dp.
        var h = if (type == 1) {
            requireActivity().dip(96)
        } else {
            if (order.mark.isNullOrEmpty()) requireActivity().dip(220) else requireActivity().dip(250)
        }
        h += requireActivity().dip(36)
        // Only margin-capable params get the offset, and reassigning them below makes the view lay
        // out again.
        when (params) {
            is ViewGroup.MarginLayoutParams -> params.topMargin = h
        }
        view!!.findViewById<LinearLayout>(R.id.ll).layoutParams = params
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_trip_canceled
    }
}
