/*
 * Handles the WeChat payment reply by converting the JSON object into a PayInfo with Gson, using
 * PayInfoType as the target type, and passing it to PayUtil.weChatPay; a null body starts no
 * payment.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lantenex.jxyc.models.PayInfo
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.PayUtil

class WeChatPayInfoSubscriber(private val errorToast: Boolean,
                              private val helper: RequestHelper,
                              baseHelper: RequestHelper) : RespSubscriber<JsonObject>(baseHelper) {

    override fun onSuccess(data: JsonObject?, msg: String?) {
        if (data != null) {
            val info = Gson().fromJson<PayInfo>(data, PayInfoType().type)
            PayUtil.weChatPay(info)
        }
    }

    /**
     * Whether errors are toasted follows the caller's flag.
     */
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
