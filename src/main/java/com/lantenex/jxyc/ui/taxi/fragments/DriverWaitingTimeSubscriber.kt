/*
 * Handles the getWaitTime response for a driver who has arrived at the pickup point by copying two
 * string fields from the JSON object onto the fragment.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString
import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber

/**
 * Stores freeWaitMinutes and waitTimeDriver without redrawing. The next tick or refreshStateUI
 * reads them.
 */
class DriverWaitingTimeSubscriber(private val errorToast: Boolean, helper: RequestHelper, private val fragment: TCTripBottomFragment) : RespSubscriber<JsonObject>(helper) {
    override fun onSuccess(t: JsonObject?, msg: String?) {
        (t as? JsonObject)?.run {
            fragment.freeWaitMinutes = optString("freeWaitMinutes")
            // The response key waitTime is stored in waitTimeDriver, which handleMessage case 1
            // parses as the start of the driver's wait, not in the fragment's own waitTime field.
            fragment.waitTimeDriver = optString("waitTime")
        }
    }

    /**
     * Whether RespSubscriber shows an error toast; the fragment creates this subscriber with
     * false.
     */
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
