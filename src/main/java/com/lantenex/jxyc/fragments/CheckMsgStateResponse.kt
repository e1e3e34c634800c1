package com.lantenex.jxyc.fragments

import android.widget.TextView

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.RespSubscriber

class CheckMsgStateResponse(val errorToast: Boolean, val helper: RequestHelper, baseHelper: RequestHelper, val fragment: MainFragment, fragment1: MainFragment): RespSubscriber<Int>(baseHelper) {
    override fun onSuccess(t: Int?, message: String?) {
        val msgCount = t
        if (fragment.isBackMode) {
            fragment.view!!.findViewById<TextView>(R.id.tv_msg_state).gone()
        } else {
            // With no unread messages, or on error, the badge falls back to the chat unread count.
            if (msgCount != null && msgCount > 0) {
                fragment.view!!.findViewById<TextView>(R.id.tv_msg_state).visible()
            } else {
                fragment.view!!.findViewById<TextView>(R.id.tv_msg_state).gone()
                fragment.getChatUnReadMsgCount()
            }
        }
    }

    override fun onError(code: Int, message: String) {
        super.onError(code, message)
        fragment.getChatUnReadMsgCount()
    }

    override fun showToast(): Boolean = errorToast
}
