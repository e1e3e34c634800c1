/*
 * Handles the server reply for an Alipay payment request by reading the orderInfo string from the
 * returned JSON object and passing it, with the purchase activity, to PayUtil.aliPay; a null body
 * starts no payment.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.PayUtil

class AliPayInfoSubscriber(private val errorToast: Boolean,
                           private val helper: RequestHelper,
                           baseHelper: RequestHelper,
                           private val deductionActivity: BuyDeductionActivity
) : RespSubscriber<JsonObject>(baseHelper) {


    override fun onSuccess(data: JsonObject?, msg: String?) {
        if (data != null) {
            val orderInfo = data.optString("orderInfo")
            PayUtil.aliPay(deductionActivity, orderInfo)
        }
    }

    /**
     * Whether errors are toasted follows the flag the caller passed in.
     */
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
