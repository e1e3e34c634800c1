/*
 * Records whether the user has any emergency contact, and opens EmptyEmergencyContactActivity when
 * the list comes back null or empty. SLOrderDetailActivity requests this after a successful
 * payment.
 */
package com.lantenex.jxyc.ui.special_line

import cn.kt.baselib.net.RequestHelper

import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.EmptyEmergencyContactActivity

import org.jetbrains.anko.startActivity

class GetEmergencyContactResponse(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        private val requestHelper: RequestHelper,
        private val activity: SLOrderDetailActivity
) : RespSubscriber<ArrayList<*>>(requestHelper) {
    override fun onSuccess(any: ArrayList<*>?, responseStr: String?) {
        val arr = any
        // Stored on the activity so that later payments skip the lookup once a contact is known. A
        // null body counts as no contact.
        activity.hasSetContact = !arr.isNullOrEmpty()
        if (!activity.hasSetContact) {
            activity.startActivity<EmptyEmergencyContactActivity>()
        }
    }

    override fun showToast(): Boolean = errorToast

    override fun onError(errorCode: Int, errorMsg: String) {
        super.onError(errorCode, errorMsg)
    }
}
