/*
 * Shows the free-cancellation deadline from the getFreeCancelTime response: the returned time goes
 * through parseCNTime and is written, followed by a fixed notice, into the fragment's tv_content1.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.parseCNTime

class CancelFreeTimeSubscriber(private val errorToast: Boolean, helper: RequestHelper, private val fragment: TCTripBottomFragment) : RespSubscriber<String>(helper) {
    override fun onSuccess(t: String?, msg: String?) {
        (t as? String)?.let {
            // Only runs for a non-null string, so a null payload leaves the existing text in
            // place.
            fragment.requireView().findViewById<TextView>(R.id.tv_content1).text = it.parseCNTime() + " " + "前可免责取消订单"
        }
    }

    /**
     * Returns the constructor flag to RespSubscriber, and the fragment passes false for this
     * request.
     */
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
