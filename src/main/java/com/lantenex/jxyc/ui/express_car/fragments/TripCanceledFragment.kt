/*
 * Fills a cancelled-trip panel from the Order in its arguments and shifts its content as the
 * surrounding sheet changes. onFirstVisibleToUser writes who cancelled, the fee, the reason and
 * any notes once. The host calls onSheetChange with a sheet type, which moves the LinearLayout's
 * top margin.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.format
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import org.jetbrains.anko.dip

class TripCanceledFragment : BaseFragment() {

    private val order by lazy {
        arguments?.getSerializable("data") as Order
    }

    override fun onFirstVisibleToUser() {
        // States 20, 21 and 22 pick the cancelling party; any other state leaves the label's
        // layout text unchanged.
        when (order.state) {
            20 -> requireView().findViewById<TextView>(R.id.tv_cancel_by).text = "用户取消"
            21 -> requireView().findViewById<TextView>(R.id.tv_cancel_by).text = "司机取消"
            22 -> requireView().findViewById<TextView>(R.id.tv_cancel_by).text = "平台取消"
        }
        requireView().findViewById<TextView>(R.id.tv_cost).text = "¥${format(order.cancelMoney)}"
        requireView().findViewById<TextView>(R.id.tv_reason).text = order.reason
        // A null or empty note is shown as 无.
        requireView().findViewById<TextView>(R.id.tv_detail).text =
                if (order.reasonMark.isNullOrEmpty()) "无" else order.reasonMark
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_trip_canceled
    }

    fun onSheetChange(type: Int) {
        val ll = requireView().findViewById<LinearLayout>(R.id.ll)
        val layoutParams = ll.layoutParams
        val marginTop = requireActivity().run {
            (if (type == 1) dip(96) else {
                if (order.mark.isNullOrEmpty()) dip(220) else dip(250)
            }) + dip(36)
        }
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.topMargin = marginTop
        }
        requireView().findViewById<LinearLayout>(R.id.ll).layoutParams = layoutParams
    }
}
