/*
 * Turns the fee returned for SLOrderDetailActivity.getCancelInfo into a confirmation dialog. On
 * confirm it opens one of two cancel screens with request code 0, and an OK result from either
 * makes the activity reload the order. The fee picks the target screen, and the order state picks
 * the wording when there is no fee.
 */
package com.lantenex.jxyc.ui.special_line

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.net.RespSubscriber

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * 专线获取取消订单的收费
 */
class GetCancelInfoResponse(
        private val errorToast: Boolean,
        private val helper: RequestHelper,
        private val requestHelper: RequestHelper,
        private val activity: SLOrderDetailActivity
) : RespSubscriber<Double>(requestHelper) {
    /**
     * The result is the cancel fee as a Double; a null result shows no dialog.
     */
    override fun onSuccess(any: Double?, responseStr: String?) {
        any?.let {
            val money = it
            val dialog = ConfirmDialog()
            // A positive fee such as 5.0 is shown through format() and leads to
            // SLCancelOrder2Activity. Zero or less uses the state-based wording and
            // SLCancelOrder1Activity.
            if (money > 0) {
                dialog.withArguments("msg" to "当前取消订单需要收取￥${money.format()}作为服务费，您确定要取消该订单吗？", "left" to "不取消了", "right" to "确定取消")
            } else {
                // A null state counts as 0, so it gets the driver-matching wording, the same as
                // states 1 and 2.
                if ((activity.order.state ?: 0) > 2) {
                    dialog.withArguments("msg" to "您确定要取消订单吗?", "left" to "不取消了", "right" to "确定取消")
                } else {
                    dialog.withArguments("msg" to "平台正在为您匹配优质司机，您确认要取消吗?", "left" to "不取消了", "right" to "确定取消")
                }
            }
            dialog.setDialogListener { action, params ->
                if (action == 1) {
                    if (money > 0) {
                        activity.startActivityForResult<SLCancelOrder2Activity>(0, "id" to activity.order.orderId)
                    } else {
                        activity.startActivityForResult<SLCancelOrder1Activity>(0, "id" to activity.order.orderId)
                    }
                }
            }
            dialog.show(activity.supportFragmentManager, "cd")
        }
    }

    override fun showToast(): Boolean = errorToast

    override fun onError(errorCode: Int, errorMsg: String) {
        super.onError(errorCode, errorMsg)
    }
}
