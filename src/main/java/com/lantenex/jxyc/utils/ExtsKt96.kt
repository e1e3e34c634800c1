package com.lantenex.jxyc.utils

import cn.kt.baselib.net.RequestHelper
import com.lantenex.jxyc.net.RespSubscriber

class ExtsKt96(private val success: (msg: String?, Any?) -> Unit, private val errorToast: Boolean,
               private val helper: RequestHelper, baseHelper: RequestHelper): RespSubscriber<Any>(baseHelper) {
    override fun onSuccess(t: Any?, msg: String?) {
        // The lambda takes the message first and the payload second, the reverse of onSuccess.
        success(msg, t)
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)

    }
}
