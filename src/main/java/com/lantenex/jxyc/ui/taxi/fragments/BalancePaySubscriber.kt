/*
 * Handles the reply to the balance payment that TCTripFinishedFragment.balancePay sends. Success
 * calls back into the fragment's onPaySuccess. On error, the base handling runs first. Then code
 * 2, or code 1 whose message contains the password-error text, opens the same confirm dialog. From
 * that dialog the rider can retry, which reopens the password dialog, or take the forgot-password
 * route through ValidPhoneActivity.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import cn.kt.baselib.net.RequestHelper

import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.ValidPhoneActivity

import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * ***************************************
 * Project: jxyc
 * Package: com.lantenex.jxyc.ui.taxi.fragments.BalancePaySubscriber.kt
 * Description: 余额支付出租车订单
 * ***************************************
 */
class BalancePaySubscriber(
    val showErrorToast: Boolean,
    val helper: RequestHelper,
    baseHelper: RequestHelper,
    val ref: TCTripFinishedFragment,
    val fragment: TCTripFinishedFragment
)   : RespSubscriber<String?>(baseHelper) {
    override fun onSuccess(bean: String?, tag: String?) {
        ref.onPaySuccess()
    }

    override fun showToast() = showErrorToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        when(code) {
            2 -> {
                val dialog = ConfirmDialog().withArguments("msg" to "交易密码错误，请重试", "left" to "重试", "right" to "忘记密码")
                // A which of 0 reopens the password dialog. Any other value starts
                // ValidPhoneActivity for result with request code 3 and extra type 3.
                dialog.setDialogListener { which, _ ->
                    if(which == 0) {
                        fragment.showPayPwdDialog()
                    } else {
                        fragment.startActivityForResult<ValidPhoneActivity>(3, "type" to 3)
                    }
                }
                // The dialog is shown on the fragment's childFragmentManager with tag cd, so it
                // follows the fragment's lifecycle.
                dialog.show(fragment.childFragmentManager, "cd")
            }
            // For code 1 the dialog appears only when msg contains that text. Other code-1 errors
            // get only the base handling.
            1 -> if(msg.contains("支付密码错误")) {
                val dialog = ConfirmDialog().withArguments("msg" to "交易密码错误，请重试", "left" to "重试", "right" to "忘记密码")
                dialog.setDialogListener { which, _ ->
                    if(which == 0) {
                        fragment.showPayPwdDialog()
                    } else {
                        fragment.startActivityForResult<ValidPhoneActivity>(3, "type" to 3)
                    }
                }
                dialog.show(fragment.childFragmentManager, "cd")
            }
        }
    }
}
