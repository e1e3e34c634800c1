/*
 * Handles the getOrderInfo response by replacing the fragment's order and then redrawing its
 * state-dependent UI.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.RespSubscriber

class OrderInfoSubscriber(private val errorToast: Boolean, helper: RequestHelper, private val fragment: TCTripBottomFragment) : RespSubscriber<Order>(helper) {
    override fun onSuccess(t: Order?, msg: String?) {
        (t as? Order)?.let {
            // Must be assigned before refreshStateUI, which reads state and timestamps from
            // mOrder.
            fragment.mOrder = it
            fragment.refreshStateUI()
        }
    }

    /**
     * The fragment passes true here, so a failed order fetch can be shown to the user.
     */
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
