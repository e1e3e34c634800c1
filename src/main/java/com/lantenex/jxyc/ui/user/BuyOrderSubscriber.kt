/*
 * Handles the order-creation reply by reading orderNo and then requesting WeChat or Alipay payment
 * parameters for that order, depending on the activity's payType.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber

class BuyOrderSubscriber(private val errorToast: Boolean,
                         private val helper: RequestHelper,
                         baseHelper: RequestHelper,
                         private val deductionActivity: BuyDeductionActivity
) : RespSubscriber<JsonObject>(baseHelper) {

    override fun onSuccess(data: JsonObject?, msg: String?) {
        if (data != null) {
            val orderNo = data.optString("orderNo")
            // payType is read when the reply arrives, not when the order was posted, so switching
            // the method mid-request changes which pay call follows.
            if (deductionActivity.payType == 1) {
                deductionActivity.getWeChatPayInfo(orderNo)
            } else {
                deductionActivity.getAliPayInfo(orderNo)
            }
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
