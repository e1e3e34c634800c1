/*
 * Offers three ways to pay one order, whose "orderNo" and "money" come from the fragment
 * arguments: WeChat, Alipay or account balance. The WeChat and Alipay paths first check that the
 * app is installed, then ask the server for payment parameters and pass them to PayUtil.
 * Completion comes back through PayListener.onPaySuccess, because the dialog registers itself with
 * PayUtil in onViewCreated and removes itself in onDestroy. The balance path makes sure a trade
 * password exists, fetching its state from "wallet/home" or opening SetTradePwd2Activity. It then
 * asks for the password in PayPwdDialog and posts its MD5 hash. dialogListener receives 1 on
 * success and -1 when the dialog is closed.
 */
package com.lantenex.jxyc.ui.common.dialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.optString
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lantenex.jxyc.R
import com.lantenex.jxyc.interfaces.PayListener
import com.lantenex.jxyc.models.PayInfo
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.SetTradePwd2Activity
import com.lantenex.jxyc.ui.user.dialogs.PayPwdDialog
import com.lantenex.jxyc.utils.PayUtil
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.wrapContent

class SelectPayDialog : BaseDialogFragment<String>(), PayListener {

    /**
     * Falls back to an empty string when no arguments were supplied.
     */
    private val orderNo by lazy { arguments?.getString("orderNo") ?: "" }
    /**
     * Falls back to 0.0 when arguments are missing.
     */
    private val money by lazy { arguments?.getDouble("money", 0.0) ?: 0.0 }
    /**
     * Only emptiness matters: non-empty means a trade password is known to exist, either as the
     * server's "payPwd" value or as "1" after the setup screen returns OK.
     */
    var setPayPwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The window fills the width at the bottom of the screen, and touching outside does not
        // cancel it, so it only ends through the close button or a successful payment.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_pay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // WeChat is registered before any click can start a WeChat payment.
        PayUtil.initWeChatPay(activity!!, "YOUR_WECHAT_APP_ID")

        view.findViewById<TextView>(R.id.tv_wechat).setOnClickListener {
            if (!PayUtil.checkSupportWeChat(context!!)) {
                Toast.makeText(requireActivity(), "请先安装微信再支付", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            getWeChatPayInfo()
        }

        view.findViewById<TextView>(R.id.tv_alipay).setOnClickListener {
            if (!PayUtil.checkAliPayState(context!!)) {
                Toast.makeText(requireActivity(), "请先安装支付宝再支付", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            getAliPayInfo()
        }

        view.findViewById<TextView>(R.id.tv_balance).setOnClickListener {
            // Once a password is known to exist, the wallet request is skipped.
            if (setPayPwd.isNotEmpty()) {
                showPayPwdDialog()
            } else {
                checkPayPwd()
            }
        }

        view.findViewById<TextView>(R.id.tv_close).setOnClickListener {
            // -1 tells the caller that the user closed the dialog without paying.
            dialogListener?.onClick(-1, "")
            dismissAllowingStateLoss()
        }

        // This is paired with removePayListener in onDestroy so that PayUtil can call onPaySuccess
        // only while the dialog exists.
        PayUtil.addPayListener(this)
    }

    /**
     * 弹出支付的密码框
     */
    fun showPayPwdDialog() {
        // The amount is passed as text, and a listener type of 1 means the user confirmed with an
        // entered password.
        PayPwdDialog().apply { withArguments("money" to money.toString(), "msg" to "支付金额") }.also { dialog ->
            dialog.setDialogListener { type, pwd ->
                if (type == 1) {
                    balancePay(pwd.toString())
                }
            }
        }.show(childFragmentManager, "ppd")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 5 matches the launch in checkPayPwd. Setting the flag lets the next balance
        // tap go straight to the password dialog, but the dialog is not opened here.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            setPayPwd = "1"
        }
    }

    /**
     * 检查是否设置了支付密码
     */
    private fun checkPayPwd() {
        showPD(false)
        // May be null if no user id was stored under "userId" in the default MMKV instance.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get()
            .post("wallet/home", mapOf("id" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    data?.also {
                        setPayPwd = it.optString("payPwd")
                        // An empty "payPwd" is treated as no password set, which leads to the
                        // setup screen.
                        if (setPayPwd.isNotEmpty()) {
                            showPayPwdDialog()
                        } else {
                            // The result arrives in onActivityResult under request code 5.
                            startActivityForResult<SetTradePwd2Activity>(5)
                        }
                    }
                }

                override fun showToast(): Boolean = true
            })

    }

    /**
     * 余额支付
     */
    private fun balancePay(payPwd: String) {
        showPD(false)
        Api.get()
            .post(
                "ec/userOrder/payOrderBalance",
                    mapOf(
                        "orderNo" to orderNo,
                        "payMoney" to money.toString(),
                        "payPwd" to payPwd.md5()
                    ).toRequestBody()
            )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<String>(this) {
                override fun onSuccess(data: String?, msg: String?) {
                    // Balance payment finishes through the same path that PayUtil uses for
                    // external payments.
                    onPaySuccess()
                }

                override fun showToast(): Boolean = true
            })
    }

    /**
     * 获取微信支付的参数
     */
    private fun getWeChatPayInfo() {
        val appName = getString(R.string.app_name)
        val body = "${appName}乘车费用"
        showPD(false)
        Api.get()
            .post(
                "pay/wechatPay",
                mapOf(
                    "orderNo" to orderNo,
                    "body" to body,
                    "price" to money.toString()
                )
            )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    data?.also {
                        // This only launches WeChat, and the outcome is reported later through
                        // onPaySuccess.
                        val payInfo = Gson().fromJson<PayInfo>(it, object : TypeToken<PayInfo>() {}.type)
                        PayUtil.weChatPay(payInfo)
                    }
                }

                override fun showToast(): Boolean = true
            })
    }

    /**
     * 获取支付宝支付的参数
     */
    private fun getAliPayInfo() {
        val appName = getString(R.string.app_name)
        // The "body" key receives this text, which includes the amount (for example the app name
        // followed by "100.0"), while the "subject" key receives desc without the amount.
        val subject = "${appName}乘车费用$money"
        val desc = "${appName}乘车费用"
        showPD(false)
        Api.get()
                .post(
                        "pay/aliPay",
                        mapOf(
                                "orderNo" to orderNo,
                                "subject" to desc,
                                "body" to subject,
                                "price" to money.toString()
                        )
                )
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(data: JsonObject?, msg: String?) {
                        data?.also {
                            // The server's signed order string is handed as-is to PayUtil for
                            // Alipay.
                            val orderInfo = it.optString("orderInfo")
                            PayUtil.aliPay(context!!, orderInfo)
                        }
                    }

                    override fun showToast(): Boolean = true
                })
    }

    override fun onPaySuccess() {
        // This may run after the host's state is saved, so the dialog is dismissed with state loss
        // allowed.
        dialogListener?.onClick(1, "")
        dismissAllowingStateLoss()
    }

    override fun onDestroy() {
        // The listener is removed so that PayUtil no longer calls a destroyed dialog, and
        // unregisterApp is paired with initWeChatPay in onViewCreated.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }
}
