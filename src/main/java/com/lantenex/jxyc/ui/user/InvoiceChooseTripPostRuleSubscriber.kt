/*
 * Handles the postage rule response: it stores postFee and fullMoney on the activity, refreshes
 * the totals text, and starts the first trip list load.
 */
package com.lantenex.jxyc.ui.user

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optDouble
import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber

class InvoiceChooseTripPostRuleSubscriber(private val errorToast: Boolean, private val helper: RequestHelper, baseHelper: RequestHelper, private val activity: InvoiceChooseTripActivity): RespSubscriber<JsonObject>(baseHelper) {

    override fun onSuccess(data: JsonObject?, msg: String?) {
        val json = data
        // With a null body both fields keep their values, yet the list load still starts.
        json?.let {
            activity.postFee = it.optDouble("postFee")
            activity.fullMoney = it.optDouble("fullMoney")
        }
        activity.refreshCountUI()
        activity.showDialog()
        activity.getData()
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    /**
     * On failure only the base handling runs, so no list load is started from here.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
