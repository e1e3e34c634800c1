/*
 * Handles the reply to the evaluation posted by TripFinishedFragment.submit. On success it asks
 * IOrderService to reload the order through the module's getOrderInfo path with the order id it
 * was given. Once that load succeeds it finishes the host activity; a failed load leaves the
 * screen open.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import android.util.Log

import cn.kt.baselib.net.RequestHelper

import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.IOrderService
import com.lantenex.jxyc.utils.OrderServiceCallback

class TripFinishedSubmitSubscriber(private val errorToast: Boolean,
                                   private val helper: RequestHelper,
                                   baseHelper: RequestHelper,
                                   private val fragment: TripFinishedFragment,
                                   private val oid:String
):RespSubscriber<JsonObject>(baseHelper) {

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(data: JsonObject?, msg: String?) {
        Log.d("Order", "快车订单评价完毕...准备加载订单详情...")
        // fragment.module is read when the reply arrives. If the host is not an
        // OrderDetailActivity, the path prefix falls back to "ec".
        IOrderService.toDetail("${fragment.module}/userOrder/getOrderInfo", fragment, oid,
                object : OrderServiceCallback {
                    override fun onSuccess() {
                        Log.d("Order", "快车订单评价完毕,加载详情成功...准备关闭当前页面...")
                        fragment.activity?.finish()
                    }

                    override fun onError(msg: String) {

                    }
                })
    }
}
