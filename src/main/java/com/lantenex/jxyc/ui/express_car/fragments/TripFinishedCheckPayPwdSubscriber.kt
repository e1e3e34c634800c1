/*
 * Handles the wallet/home reply that TripFinishedFragment.checkPayPwd requests before a balance
 * payment, and decides whether a payment password exists. The result is stored in the fragment's
 * setPayPwd, so later pay taps skip this request once it is non-empty.
 */
package com.lantenex.jxyc.ui.express_car.fragments

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.SetTradePwd2Activity

import org.jetbrains.anko.support.v4.startActivityForResult

class TripFinishedCheckPayPwdSubscriber (private val errorToast: Boolean,
                                          private val helper: RequestHelper,
                                          baseHelper: RequestHelper,
                                          private val fragment: TripFinishedFragment
): RespSubscriber<JsonObject>(baseHelper) {

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(data: JsonObject?, msg: String?) {

        // A null body does nothing. A non-empty payPwd opens the password dialog at once. An empty
        // one starts SetTradePwd2Activity with request code 5, and its OK result only sets
        // setPayPwd to "1".
        if(data != null){
            val payPwd = data.optString("payPwd")
            fragment.setPayPwd = payPwd
            if (payPwd.isNotEmpty()) {
                //已有支付密码
                fragment.showPayPwdDialog()
            } else {
                //未设置支付密码
                fragment.startActivityForResult<SetTradePwd2Activity>(5)
            }
        }

    }
}
