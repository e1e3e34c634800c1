/*
 * Handles the reply to the password update from SetLoginPwdActivity. Success shows a confirm
 * dialog with the left button hidden, and choosing kind 1 calls SetLoginPwdActivity.logout, which
 * clears the login and closes that screen.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.net.RespSubscriber
import org.jetbrains.anko.support.v4.withArguments

/**
 * Handles the password update response: asks the user to log in again.
 */
class SureResponseSubscriber(private val errorToast: Boolean, private val helper: RequestHelper, baseHelper: RequestHelper?, private val activity: SetLoginPwdActivity) : RespSubscriber<JsonObject>(baseHelper) {

    override fun showToast() = errorToast

    override fun onSuccess(data: JsonObject?, msg: String?) {
        val dialog = ConfirmDialog()
        dialog.withArguments("msg" to "密码修改成功,请重新登录！",
                "hideLeft" to true,
                "right" to "前往登录")
        // Any kind other than 1 does not call logout, so the user stays on the password screen.
        dialog.setDialogListener{ kind, _ ->
            if (kind == 1){
                activity.logout()
            }
        }
        dialog.show(activity.supportFragmentManager,"cd")
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
