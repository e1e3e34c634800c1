/*
 * Handles the reply to the WeChat bind call. On success it ignores the returned body and starts
 * the SMS login with the activity's code; showToast reports the errorToast flag.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper

import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber

class RegisterBindSubscriber(private val errorToast: Boolean, private val helper: RequestHelper, private val activity: PerfectLoginInfoActivity) : RespSubscriber<JsonObject>(helper) {

    override fun onSuccess(data: JsonObject?, message: String?) {
        val json = data
        val code = activity.code
        activity.smsLogin(code)
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, message: String) {
        super.onError(code, message)
    }
}
