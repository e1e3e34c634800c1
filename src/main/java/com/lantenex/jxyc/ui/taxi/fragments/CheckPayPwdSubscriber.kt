/*
 * Handles the wallet/home reply that TCTripFinishedFragment.checkPayPwd requests to learn whether
 * a payment password exists. It stores the payPwd field in fragment.setPayPwd. If that value is
 * empty it starts SetTradePwd2Activity for result with request code 5; otherwise it shows the
 * password dialog.
 */
package com.lantenex.jxyc.ui.taxi.fragments

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.SetTradePwd2Activity

import org.jetbrains.anko.support.v4.startActivityForResult

/**
 * ***************************************
 * Project: jxyc
 * Package: com.lantenex.jxyc.ui.taxi.fragments.CheckPayPwdSubscriber.kt
 * Description: 验证支付密码
 * ***************************************
 */
class CheckPayPwdSubscriber(
    val showErrorToast: Boolean,
    val helper: RequestHelper,
    baseHelper: RequestHelper,
    val fragment: TCTripFinishedFragment
)   : RespSubscriber<JsonObject?>(baseHelper) {
    override fun onSuccess(bean: JsonObject?, tag: String?) {
        if (bean != null) {
            // A non-empty value here lets later pay() calls skip this request and go straight to
            // the password dialog.
            fragment.setPayPwd = bean.optString("payPwd")
            if(fragment.setPayPwd.isEmpty()) {
                fragment.startActivityForResult<SetTradePwd2Activity>(5)
            } else {
                fragment.showPayPwdDialog()
            }
        }
    }

    override fun showToast() = showErrorToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
