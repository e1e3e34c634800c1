/*
 * Handles the pay/wechatPay reply to TCTripFinishedFragment.getWeChatPayInfo. The JSON body is
 * mapped onto PayInfo with Gson and handed to PayUtil.weChatPay, whose result reaches the fragment
 * through its PayListener registration.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import cn.kt.baselib.net.RequestHelper

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.models.PayInfo
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.PayUtil

/**
 * ***************************************
 * Project: jxyc
 * Package: com.lantenex.jxyc.ui.taxi.fragments.WeChatPayInfoSubscriber.kt
 * Description: 获取微信支付信息
 * ***************************************
 */
class WeChatPayInfoSubscriber(
    private val showErrorToast: Boolean,
    private val helper: RequestHelper,
    baseHelper: RequestHelper
)   : RespSubscriber<JsonObject?>(baseHelper) {
    override fun onSuccess(bean: JsonObject?, tag: String?) {
        if (bean != null) {
            // A null body does nothing and shows no message. Gson fills PayInfo by matching JSON
            // keys to its field names.
            val payInfo: PayInfo = Gson().fromJson(bean, object : TypeToken<PayInfo>() {}.type)
            PayUtil.weChatPay(payInfo)
        }
    }
    override fun showToast() = showErrorToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
