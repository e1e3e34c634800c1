/*
 * Reads beginTravelTime from a server reply, formats it through the fragment's current mOrder, and
 * writes it into the fragment's tv_last_time label, so the fragment must still have a view when
 * the reply arrives.
 */
package com.lantenex.jxyc.ui.special_car.fragments

import android.widget.TextView

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.RespSubscriber

class DriverWaitingTimeSubscriber(
  private val errorToast: Boolean,
  private val helper: RequestHelper,
  baseHelper: RequestHelper,
  private val fragment: SPTripDriverInfoFragment
) : RespSubscriber<JsonObject>(
  baseHelper
) {
  override fun onSuccess(body: JsonObject?, msg: String?) {
    val jsonObject = (body as JsonObject?) ?: return

    val beginTravelTime = jsonObject.optString("beginTravelTime")
    val info = fragment.mOrder.parseTime(beginTravelTime)
    // The !! throws if the fragment's view is gone.
    val tvLastTime =
      fragment.view!!.findViewById<TextView>(R.id.tv_last_time)
    tvLastTime.text = "接单后最迟($info)出发"
  }

  override fun showToast(): Boolean {
    return errorToast
  }

  override fun onError(code: Int, msg: String) {
    super.onError(code, msg)
  }
}
