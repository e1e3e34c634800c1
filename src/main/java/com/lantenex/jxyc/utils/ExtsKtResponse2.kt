/*
 * Wraps a success lambda and an error lambda as a RespSubscriber for untyped responses, with
 * errorToast returned from showToast.
 */
package com.lantenex.jxyc.utils

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.net.RespSubscriber

class ExtsKtResponse2(private val success: (msg: String?, Any?) -> Unit, private val errorToast: Boolean,
                      private val error: (code: Int, msg: String) -> Unit,
                      private val helper: RequestHelper, baseHelper: RequestHelper): RespSubscriber<Any>(baseHelper) {
    override fun onSuccess(t: Any?, msg: String?) {
        success(msg, t)
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // Runs only after the base onError has finished, so the caller's error lambda comes last.
        error(code, msg)
    }
}
