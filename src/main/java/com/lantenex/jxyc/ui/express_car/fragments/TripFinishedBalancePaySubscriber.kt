/*
 * Handles the reply to the balance payment that TripFinishedFragment.balancePay posts. Success
 * calls the fragment's onPaySuccess, the same handler its PayListener role uses. A wrong-password
 * error opens a dialog whose buttons lead back to the fragment's password dialog or to phone
 * validation.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import cn.kt.baselib.net.RequestHelper

import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.ValidPhoneActivity

import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class TripFinishedBalancePaySubscriber(private val errorToast: Boolean,
                        private val helper: RequestHelper,
                        baseHelper: RequestHelper,
                        private val fragment: TripFinishedFragment):RespSubscriber<String>(baseHelper) {

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // Code 2, or code 1 whose message holds the wrong-payment-password text, counts as a bad
        // password. Any other error gets only the base handling.
        if (code == 2 || (code == 1 && msg.contains("支付密码错误"))) {
            ConfirmDialog()
                    .withArguments("msg" to "交易密码错误，请重试",
                            "left" to "重试",
                            "right" to "忘记密码")
                    .apply {
                        // Button 0 reopens password entry. Any other button starts
                        // ValidPhoneActivity with request code 3 and type 3.
                        setDialogListener { which, _ ->
                            if (which == 0) {
                                fragment.showPayPwdDialog()
                            } else {
                                fragment.startActivityForResult<ValidPhoneActivity>(3, Pair("type", 3))
                            }
                        }
                    }
                    .show(fragment.childFragmentManager, "cd")
        }
    }

    override fun onSuccess(data: String?, msg: String?) {
        fragment.onPaySuccess()
    }
}
