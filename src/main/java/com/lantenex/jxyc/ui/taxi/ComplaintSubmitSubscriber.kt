/*
 * After a successful complaint post, shows a toast, marks ComplaintActivity RESULT_OK and finishes
 * it. Error toasts follow the constructor flag.
 */
package com.lantenex.jxyc.ui.taxi

import android.app.Activity
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.net.RespSubscriber

class ComplaintSubmitSubscriber(private val errorToast: Boolean, private val activity: ComplaintActivity, helper: RequestHelper) : RespSubscriber<Any>(helper) {
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onSuccess(data: Any?, message: String?) {
        Toast.makeText(activity, "投诉成功", Toast.LENGTH_SHORT).show()
        // The result is set before finish so the caller receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
