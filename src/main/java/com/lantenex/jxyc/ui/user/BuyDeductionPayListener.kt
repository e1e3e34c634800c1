/*
 * Bridges PayUtil's success callback to the purchase screen by opening BuySuccessActivity on the
 * UI thread with request code 10.
 */
package com.lantenex.jxyc.ui.user

import com.lantenex.jxyc.interfaces.PayListener

import org.jetbrains.anko.startActivityForResult

class BuyDeductionPayListener(private val activity: BuyDeductionActivity) : PayListener {
    override fun onPaySuccess() {
        activity.runOnUiThread {
            activity.startActivityForResult<BuySuccessActivity>(10)
        }

    }

}
