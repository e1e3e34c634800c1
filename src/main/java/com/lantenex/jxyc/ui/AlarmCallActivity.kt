/*
 * Screen for a one-tap alarm: on open it reads the order id and mode from the intent and starts
 * location through CApplication, registering itself as the listener. The first location fix shows
 * its address and stops location. Tapping the call text posts an alarm/call request with the
 * order, mode, and the coordinates and address held on CApplication, then dials 110 on success.
 */
package com.lantenex.jxyc.ui

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber

class AlarmCallActivity : TitleActivity(), AMapLocationListener {
    private var currentMode = -1
    private var orderId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_call)
        // -1 marks a missing mode; like an empty orderId, it makes a tap on the call button do
        // nothing.
        currentMode = intent.getIntExtra("Mode", -1)
        orderId = intent.getStringExtra("OrderId") ?: ""
        setTitle("一键报警")
        if (application != null && application is CApplication) {
            val application = application as CApplication
            application.addLocationListener(this)
            application.startLocation()
        }

        findViewById<TextView>(R.id.call_tv)?.let {
            it.setOnClickListener {
                if (currentMode != -1 && orderId != "") {
                    // Modes 1 to 3 pass through as strings; any other value, for example 7, is
                    // sent as "4".
                    val mode = when (currentMode) {
                        1 -> "1"
                        2 -> "2"
                        3 -> "3"
                        else -> "4"
                    }
                    showDialog()
                    Api.get().post(
                        "alarm/call",
                        mapOf(
                            "orderId" to orderId,
                            "lat" to CApplication.lat.toString(),
                            "lon" to CApplication.lng.toString(),
                            "moduleId" to mode,
                            "currentLocation" to CApplication.address
                        )
                    ).defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this@AlarmCallActivity) {
                        override fun showToast(): Boolean {
                            return true
                        }

                        override fun onError(code: Int, msg: String) {
                            super.onError(code, msg)
                        }

                        override fun onSuccess(obj: JsonObject?, msg: String?) {
                            val data = obj
                            // Dialing happens only after the server accepts the alarm, not on
                            // error.
                            this@AlarmCallActivity.callPhone("110")
                        }

                    })
                }

            }
        }
    }

    override fun onLocationChanged(location: AMapLocation?) {
        if (application != null && application is CApplication) {
            val application = application as CApplication
            findViewById<TextView>(R.id.current_ad).setText(location?.address)
            // Stopping after the first callback makes this a one-shot fix, so later taps rely on
            // the coordinates stored on CApplication.
            application.stopLocation()
        }
    }
}
