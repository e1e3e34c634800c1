/*
 * Handles the reply to the registration check from SetNewPhoneActivity.next: success means the
 * number is already registered, so a tip dialog is shown. An error with code 1 whose message
 * contains "未注册" starts SetNewPhoneActivity.sendSms for smsPhone instead.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber
import org.jetbrains.anko.toast

/**
 * Handles the registration check: a registered number shows a tip, an unregistered one gets an SMS code.
 */
class NextResponseSubscriber(private val errorToast: Boolean, private val helper: RequestHelper, baseHelper: RequestHelper?, private val activity: SetNewPhoneActivity, private val phone: String,activity1: SetNewPhoneActivity?,private val smsPhone:String) : RespSubscriber<JsonObject>(baseHelper) {

    override fun showToast() = errorToast

    override fun onSuccess(data: JsonObject?, msg: String?) {
        activity.showTipDialog(phone,activity.prefix)
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        if (code == 1 && msg.contains("未注册")) {
            activity.sendSms(smsPhone)
        } else {
            activity.toast(msg)
        }
    }
}
