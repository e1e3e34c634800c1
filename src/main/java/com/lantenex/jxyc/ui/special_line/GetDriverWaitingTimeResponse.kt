/*
 * Fills the latest-departure label of SLOrderDetailActivity from the wait-time request that
 * refreshUI issues for states 0 and 2. It replaces the text first built from ridingTimeLate.
 */
package com.lantenex.jxyc.ui.special_line

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber

import kotlinx.android.synthetic.main.sl_activity_order_detail.*

class GetDriverWaitingTimeResponse(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        private val requestHelper: RequestHelper,
        private val activity: SLOrderDetailActivity
) : RespSubscriber<JsonObject>(requestHelper) {
    override fun onSuccess(any: JsonObject?, responseStr: String?) {
        any?.let {
            val jsonObject = it
            // beginTravelTime is formatted with the order's parseTime. A null body leaves the
            // earlier label untouched.
            val value = jsonObject.optString("beginTravelTime")
            val parseTime = activity.order.parseTime(value)
            activity.tv_last_time.text = "接单后最迟($parseTime)出发"
        }
    }

    override fun showToast(): Boolean = errorToast

    override fun onError(errorCode: Int, errorMsg: String) {
        super.onError(errorCode, errorMsg)
    }
}
