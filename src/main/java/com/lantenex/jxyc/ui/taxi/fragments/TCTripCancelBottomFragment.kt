/*
 * Bottom fragment for a cancelled trip that reads an Order from its "data" argument and, once
 * first visible, lets the user open CancelDetailActivity with that order.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import cn.kt.baselib.fragment.BaseFragment
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.express_car.CancelDetailActivity
import kotlinx.android.synthetic.main.fragment_cancel_order_bottom.*
import org.jetbrains.anko.internals.AnkoInternals

/**
 * @describe 取消行程  底部fragment
 *
 */
class TCTripCancelBottomFragment : BaseFragment() {

    /**
     * Resolved on first use; if the argument is missing, the cast to a non-null Order throws.
     */
    private val order: Order by lazy { arguments?.getSerializable("data") as Order }

    override fun contentViewId(): Int = R.layout.fragment_cancel_order_bottom

    override fun onFirstVisibleToUser() {
        //查看扣费详情
        tv_cancel_detail.setOnClickListener {
            // Request code 0.
            startActivityForResult(AnkoInternals.createIntent(requireActivity(), CancelDetailActivity::class.java, arrayOf("data" to order)), 0)
        }
    }
}
