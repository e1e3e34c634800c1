/*
 * Applies a freshly loaded order to SLOrderDetailActivity: it replaces the order, swaps the
 * content fragment, then lets refreshUI redraw the views for the new state. A null body changes
 * nothing.
 */
package com.lantenex.jxyc.ui.special_line

import cn.kt.baselib.net.RequestHelper

import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.RespSubscriber

/**
 * 获取订单详情
 */
class GetOrderDetailResponse(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        private val requestHelper: RequestHelper,
        private val activity: SLOrderDetailActivity
) : RespSubscriber<Order>(requestHelper) {
    override fun onSuccess(any: Order?, responseStr: String?) {
        any?.let {
            val order = it
            // The order is set first because both changeFragment and refreshUI read
            // activity.order.
            activity.order = order
            activity.changeFragment()
            activity.refreshUI()
        }
    }

    override fun showToast(): Boolean = errorToast

    override fun onError(errorCode: Int, errorMsg: String) {
        super.onError(errorCode, errorMsg)
    }
}
