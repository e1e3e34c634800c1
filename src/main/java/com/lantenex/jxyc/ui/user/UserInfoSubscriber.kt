/*
 * Ends the sign-up chain. On success it shows a toast and copies the user's chat account and
 * password, phone, area code, avatar, nickname and openId into the default MMKV store. It then
 * finishes the activity with RESULT_OK. A null user still gets the toast and the finish; only the
 * stored fields are skipped.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity

import cn.kt.baselib.net.RequestHelper

import com.lantenex.jxyc.models.User
import com.lantenex.jxyc.net.RespSubscriber
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.toast

class UserInfoSubscriber(private val errorToast: Boolean, private val helper: RequestHelper, private val activity: PerfectLoginInfoActivity) : RespSubscriber<User>(helper) {

    override fun onSuccess(data: User?, message: String?) {
        val user = data
        activity.toast("登录成功")
        user?.run {
            MMKV.defaultMMKV().encode("easeMobAccount", easemobId)
            MMKV.defaultMMKV().encode("easeMobPWD", easemobPwd)
            MMKV.defaultMMKV().encode("userPhone", phone)
            MMKV.defaultMMKV().encode("userPhoneArea", areaNo)
            MMKV.defaultMMKV().encode("userHead", avatar)
            MMKV.defaultMMKV().encode("userNick", nickName)
            MMKV.defaultMMKV().encode("wx_openId", openId)
        }
        // The result is set before finish so that the launching screen receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, message: String) {
        super.onError(code, message)
    }
}
