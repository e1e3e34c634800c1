/*
 * Shows who cancelled a taxi trip, the fee, the reason and its detail, taken from the Order in the
 * "data" argument on first visibility, and lets a bottom-sheet host shift the content through
 * onSheetChange.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.format
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import kotlinx.android.synthetic.main.fragment_tc_trip_canceled.*
import org.jetbrains.anko.dip

/**
 * @describe 出租车已取消行程Fragment
 *
 */
class TCTripCanceledFragment : BaseFragment() {

    private val order: Order by lazy { arguments?.getSerializable("data") as Order }


    override fun contentViewId(): Int = R.layout.fragment_tc_trip_canceled

    override fun onFirstVisibleToUser() {
        // Any state other than 20, 21 or 22 leaves tv_cancel_by as it is.
        when (order.state) {
            //20 = 用户取消
            20 -> tv_cancel_by.text = "用户取消"
            //21 = 司机取消
            21 -> tv_cancel_by.text = "司机取消"
            //22 = 平台取消
            22 -> tv_cancel_by.text = "平台取消"
        }
        // 价格
        tv_cost.text = "¥" + order.cancelMoney.format()
        // 取消原因
        tv_reason.text = order.reason
        // 取消原因详情
        tv_detail.text = if (order.reasonMark.isNullOrEmpty()) "无" else order.reasonMark
    }

    /**
     * Converted to pixels: type 1 gives 96dp + 36dp = 132dp; any other type gives 220dp + 36dp, or
     * 286dp when order.mark is non-empty.
     */
    fun onSheetChange(type: Int) {
        val layoutParams = ll.layoutParams

        val height = when (type) {
            1 -> requireActivity().dip(96)
            else -> if (order.mark.isNullOrEmpty()) requireActivity().dip(220) else requireActivity().dip(250)
        } + requireActivity().dip(36)

        (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = height
        // Reassigning the params applies the new top margin; params without margins leave ll in
        // place.
        ll.layoutParams = layoutParams
    }
}
