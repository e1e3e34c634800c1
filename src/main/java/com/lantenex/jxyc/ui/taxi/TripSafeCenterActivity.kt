/*
 * Safety screen for a trip whose order id and service mode arrive as intent extras. Sharing
 * fetches the order from a mode-specific endpoint and then opens ShareTripDialog with it. The
 * alarm posts the order id, the current location held in CApplication and a module code, and dials
 * a fixed number only after the server reports success. Both actions call showDialog before
 * posting and hand the activity to RespSubscriber.
 */
package com.lantenex.jxyc.ui.taxi

import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.widget.FrameLayout

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.common.dialog.ShareTripDialog
import com.lantenex.jxyc.utils.toRequestBody

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.withArguments

class TripSafeCenterActivity : TitleActivity() {

    /**
     * Both values are read from the intent once, on first use; mode defaults to 0 when the extra
     * is absent.
     */
    val id by lazy { intent.getStringExtra("id") }
    val mode by lazy { intent.getIntExtra("mode", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_safe_center)
        setTitle("安全中心")

        // Raises the alarm tile by 5dp, converted to pixels for this device.
        ViewCompat.setElevation((findViewById(R.id.flAlarm) as FrameLayout), dip(5).toFloat())
        (findViewById(R.id.flShareTrip) as FrameLayout).setOnClickListener {
            showDialog(null, false)
            getOrderDetail()
        }
        (findViewById(R.id.flAlarm) as FrameLayout).setOnClickListener {
            alarmCall()
        }
    }

    private fun getOrderDetail() {
        // Mode 1 selects tc, 2 selects sb, and any other value, including the default 0, selects
        // ec.
        val path = when (mode) {
            1 -> "tc/userOrder/getOrderInfo"
            2 -> "sb/userOrder/getOrderInfo"
            else -> "ec/userOrder/getOrderInfo"
        }

        // This body goes through toRequestBody, while the alarm request posts its map as is.
        Api.get().post(path, mapOf("orderId" to id).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Order>(this) {
                    override fun showToast(): Boolean = true

                    override fun onSuccess(resp: Order?, message: String?) {
                        val order = resp
                        // A null response opens no dialog.
                        if (order != null) {
                            // The dialog gets the id, the fetched order and mode under the key
                            // "type", and is shown with tag "std".
                            ShareTripDialog().withArguments(
                                    "id" to id,
                                    "data" to order,
                                    "type" to mode
                            ).show(supportFragmentManager, "std")
                        }
                    }

                    override fun onError(code: Int, message: String) {
                        super.onError(code, message)
                    }
                })
    }

    private fun alarmCall() {
        // An empty id stops here, before showDialog and before any request.
        if (id.isEmpty()) {
            return
        }

        // This mapping is not the one used for paths. Mode 0 sends "2", mode 2 sends "1", and
        // every other mode, including 1, sends "3".
        val moduleId = when {
            mode == 0 -> "2"
            mode == 2 -> "1"
            else -> "3"
        }
        showDialog(null, false)
        // Coordinates are sent as strings taken from CApplication at call time, so they are only
        // as fresh as the last value stored there.
        Api.get().post("alarm/call", mapOf(
                "orderId" to id,
                "lat" to CApplication.lat.toString(),
                "lon" to CApplication.lng.toString(),
                "moduleId" to moduleId,
                "currentLocation" to CApplication.address
        ))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun showToast(): Boolean = true
                    override fun onSuccess(resp: JsonObject?, message: String?) {
                        // The dial happens only inside onSuccess; an error response places no
                        // call.
                        callPhone(this@TripSafeCenterActivity, "110")
                    }

                    override fun onError(code: Int, message: String) {
                        super.onError(code, message)
                    }
                })
    }

}
