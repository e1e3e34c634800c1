/*
 * Handles the reply to the Alipay pay-info request sent by TCTripFinishedFragment.getAliPayInfo.
 * On success it reads the orderInfo string from the JSON body and passes it to PayUtil.aliPay with
 * the fragment's context. Errors fall through to RespSubscriber's own handling.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.PayUtil

/**
 * ***************************************
 * Project: jxyc
 * Package: com.lantenex.jxyc.ui.taxi.fragments.AliPayInfoSubscriber.kt
 * Description: 获取支付宝支付信息
 * ***************************************
 */
class AliPayInfoSubscriber(
    private val showErrorToast: Boolean,
    private val helper: RequestHelper,
    baseHelper: RequestHelper,
    private val fragment: TCTripFinishedFragment
)   : RespSubscriber<JsonObject?>(baseHelper) {
    override fun onSuccess(bean: JsonObject?, tag: String?) {
        bean?.run {
            val payInfo = optString("orderInfo")
            // fragment.context!! throws if the fragment is detached before the reply arrives.
            PayUtil.aliPay(fragment.context!!, payInfo)
        }
    }

    override fun showToast() = showErrorToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
