/*
 * Handles the reply to the evaluation that TCTripFinishedFragment.submit sends. On success it
 * shows a toast, then asks IOrderService.toDetail to load the order detail for oid. The host
 * activity is finished only once that load succeeds; a failed detail load is ignored and the page
 * stays open.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import android.util.Log
import android.widget.Toast

import cn.kt.baselib.net.RequestHelper

import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.IOrderService
import com.lantenex.jxyc.utils.OrderServiceCallback

/**
 * ***************************************
 * Project: jxyc
 * Package: com.lantenex.jxyc.ui.taxi.fragments.SubmitEvaluationSubscriber.kt
 * Description: 提交出租车订单评价
 * ***************************************
 */
class SubmitEvaluationSubscriber(
    private val showErrorToast: Boolean,
    private val helper: RequestHelper,
    baseHelper: RequestHelper,
    private val fragment: TCTripFinishedFragment,
    private val oid: String
)   : RespSubscriber<JsonObject?>(baseHelper) {
    override fun onSuccess(bean: JsonObject?, tag: String?) {
        Toast.makeText(fragment.requireActivity(), "评价成功", Toast.LENGTH_SHORT).show()
        Log.d("Order", "出租车订单${oid} 评价完毕...准备加载订单详情...")
        // oid is the orderId the fragment passed in, and it is an empty string when the order had
        // no id.
        IOrderService.toDetail("tc/userOrder/getOrderInfo", fragment, oid, object :OrderServiceCallback{
            override fun onSuccess() {
                Log.d("Order", "出租车订单${oid} 评价完毕,加载详情成功...准备关闭当前页面...")
                fragment.activity?.finish()
            }
            override fun onError(msg: String) {}
        })
    }

    override fun showToast() = showErrorToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
