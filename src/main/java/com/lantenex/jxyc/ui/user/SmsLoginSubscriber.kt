/*
 * After the SMS login succeeds, it saves the returned id, randomKey and token in the default MMKV
 * store and then asks the activity to load that user's details. When data is null, nothing is
 * saved and no further request is made.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber
import com.tencent.mmkv.MMKV

class SmsLoginSubscriber(private val errorToast: Boolean, private val helper: RequestHelper, private val activity: PerfectLoginInfoActivity, private val code: String) : RespSubscriber<JsonObject>(helper) {

    override fun onSuccess(data: JsonObject?, message: String?) {
        val json = data
        json?.run {
            val id = optString("id")
            val randomKey = optString("randomKey")
            val token = optString("token")
            MMKV.defaultMMKV().encode("userId", id)
            MMKV.defaultMMKV().encode("randomKey", randomKey)
            MMKV.defaultMMKV().encode("token", token)
            // The id just stored is used for the detail request, and the verification code is
            // passed along.
            activity.getUserInfo(id, code)
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, message: String) {
        super.onError(code, message)
    }
}
