/*
 * Holds the user on a warning screen while no emergency contact exists, then lets the call go
 * ahead. Pressing still-call, the 60-second timer finishing, or a RESULT_OK from the add-contact
 * screen each send the local call_order broadcast and close the activity. The countdown label is
 * refreshed once a second.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.LocalBroadcastManager
import cn.kt.baselib.activity.TitleActivity
import com.lantenex.jxyc.R
import kotlinx.android.synthetic.main.activity_empty_emergency_contact.*
import org.jetbrains.anko.startActivityForResult

class EmptyEmergencyContactActivity : TitleActivity() {

    // After 60 seconds the call is placed anyway
    private val countDownTimer = object : CountDownTimer(60000L, 1000L) {
        override fun onFinish() {
            sendCallBroadcast()
            finish()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, e.g. 45 300 ms left shows 45s.
            tv_still_call.text = String.format("仍要呼叫(%ss)", millisUntilFinished / 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_emergency_contact)
        setTitle(getString(R.string.str_emergency_contact))
        tv_still_call.setOnClickListener {
            sendCallBroadcast()
            finish()
        }
        tv_contact.setOnClickListener {
            startActivityForResult<AddEmergencyContactActivity>(0)
        }
        countDownTimer.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Skips the broadcast when the activity is already being torn down.
            if (isDestroy()) {
                return
            }
            sendCallBroadcast()
            finish()
        }
    }

    private fun sendCallBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("$packageName.action.call_order"))
    }

    override fun onDestroy() {
        try {
            // Cancelling here stops onFinish from broadcasting a call after the screen has closed.
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }
}
