/*
 * Turns the reply requested by TripFinishedFragment.getWeChatPayInfo into a PayInfo with Gson and
 * hands it to PayUtil.weChatPay. It holds no fragment, so it changes no view itself, and a null
 * body does nothing.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.models.PayInfo
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.PayUtil

import cn.kt.baselib.net.RequestHelper

class TripFinishedWeChatPaySubscriber(private val errorToast: Boolean,
                                      private val helper: RequestHelper,
                                      baseHelper: RequestHelper
                                 ):RespSubscriber<JsonObject>(baseHelper) {

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(data: JsonObject?, msg: String?) {
        if(data != null){
            val info = Gson().fromJson<PayInfo>(data, object : TypeToken<PayInfo>() {}.type)
            PayUtil.weChatPay(info)
        }
    }

}
