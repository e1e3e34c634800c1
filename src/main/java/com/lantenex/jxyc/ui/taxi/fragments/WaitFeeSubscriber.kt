/*
 * Stores the current waiting fee from the getWaitFee response on the fragment. The fragment
 * requests it on arrival and on every 30th tick of the driver-wait timer.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optDouble
import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber

class WaitFeeSubscriber(private val errorToast: Boolean, helper: RequestHelper, private val fragment: TCTripBottomFragment) : RespSubscriber<JsonObject>(helper) {
    override fun onSuccess(t: JsonObject?, msg: String?) {
        (t as? JsonObject)?.run {
            // Overwrites the previous value on each response, and nothing on screen is redrawn
            // here.
            fragment.waitMoney = optDouble("waitFee")
        }
    }

    /**
     * The fragment creates this subscriber with false, so the flag suppresses error toasts for the
     * periodic requests.
     */
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
