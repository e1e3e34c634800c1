package com.lantenex.jxyc.fragments

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.net.RespSubscriber

import org.jetbrains.anko.support.v4.withArguments

/**
 * The success value is the cancellation fee; a positive fee gets a highlighted charge notice,
 * otherwise a free-cancel prompt.
 */
class CancelOrderResponse(val errorToast: Boolean, val helper: RequestHelper, baseHelper: RequestHelper, val fragment: MainFragment): RespSubscriber<Double>(baseHelper) {
    override fun onSuccess(t: Double?, message: String?) {
        val value = t
        if (value != null) {
            val cancelMoney = value
            val dialog = ConfirmDialog()
            var msg: Any
            var left = "不取消了"
            var right = "确定取消"
            if (cancelMoney > 0) {
                val fee = cancelMoney.format()
                // Colours from index 10, the ￥ sign, through the last fee character.
                msg = SpanBuilder("当前取消订单需要收取￥${fee}作为服务费，您确定要取消该订单吗？")
                    .color(fragment.context!!, 10, 11 + fee.length, R.color.deep_red)
                    .build()
                dialog.withArguments("msg" to msg, "left" to left, "right" to right)
            } else {
                // 取消不收费
                if (fragment.callState == 1) {
                    right = "取消叫车"
                    left = "继续等待"
                    msg = "平台正在为您匹配优质司机，您确认要取消吗?"
                } else {
                    msg = "您确定要取消订单吗？"
                }
                dialog.withArguments("msg" to msg, "left" to left, "right" to right)
            }
            // The listener keeps the fee so the chosen cancel screen matches whether a charge
            // applies.
            dialog.setDialogListener(CancelOrderDialogListener(cancelMoney, this))
            dialog.show(fragment.childFragmentManager, "cd")
        }
    }

    override fun onError(code: Int, message: String) {
        super.onError(code, message)
    }

    override fun showToast(): Boolean = errorToast
}
