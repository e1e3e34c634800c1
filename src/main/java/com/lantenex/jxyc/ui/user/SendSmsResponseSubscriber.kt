/*
 * Handles the reply to SetNewPhoneActivity.sendSms: on success it opens ValidCodeActivity with
 * request code 0, passing the activity id, the new phone, the current prefix and type 4.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper
import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber
import org.jetbrains.anko.startActivityForResult

/**
 * Opens the code verification screen once the SMS was sent.
 */
class SendSmsResponseSubscriber(private val errorToast: Boolean, private val helper: RequestHelper, baseHelper: RequestHelper?, private val activity: SetNewPhoneActivity, private val phone: String) : RespSubscriber<JsonObject>(baseHelper) {

    override fun showToast() = errorToast

    override fun onSuccess(data: JsonObject?, msg: String?) {
        // Request code 0 is not 2, so a RESULT_OK from this screen takes the else branch of
        // SetNewPhoneActivity.onActivityResult and is forwarded as that screen's result.
        activity.startActivityForResult<ValidCodeActivity>(0, "id" to activity.id, "phone" to phone,"areaNo" to activity.prefix, "type" to 4)
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }


}
