/*
 * Shows a bottom-anchored payment sheet for one order, taking the order number and amount from its
 * arguments, and pays by WeChat, Alipay or account balance. The WeChat and Alipay paths first
 * check that the app is installed, then fetch payment parameters from the server and pass them to
 * PayUtil. The result of those two paths comes back later through the PayListener callback, which
 * is registered in onViewCreated and removed in onDestroy. The balance path makes sure a trade
 * password exists, collects it in PayPwdDialog and posts it hashed. The caller learns the outcome
 * through dialogListener: 1 for paid, -1 for closed.
 */
package com.lantenex.jxyc.ui.special_line.dialogs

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
     * Falls back to an empty string when the arguments or the key are missing, and is sent
     * unchanged in every payment request.
     */
    private val orderNo by lazy { arguments?.getString("orderNo") ?: "" }
    /**
     * Defaults to 0.0; its toString form, for example 12.5 becoming "12.5", is what the server
     * receives as price or payMoney.
     */
    private val money by lazy { arguments?.getDouble("money", 0.0) ?: 0.0 }
    /**
     * A non-empty value means a trade password is known to exist, which lets the balance button
     * skip the wallet/home lookup. It is filled from the server's payPwd or set to "1" after the
     * set-password screen returns.
     */
    var setPayPwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        // Neither an outside tap nor back closes the sheet, so the only exits are tv_close (-1)
        // and onPaySuccess (1).
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_select_pay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before any click can reach weChatPay; onDestroy reverses it with unregisterApp.
        PayUtil.initWeChatPay(activity!!, "YOUR_WECHAT_APP_ID")
        view.findViewById<TextView>(R.id.tv_wechat).setOnClickListener {
            if (PayUtil.checkSupportWeChat(context!!)) getWeChatPayInfo()
            else Toast.makeText(requireActivity(), "请先安装微信再支付", Toast.LENGTH_SHORT).show()

        }
        view.findViewById<TextView>(R.id.tv_alipay).setOnClickListener {
            if (PayUtil.checkAliPayState(context!!)) getAliPayInfo()
            else Toast.makeText(requireActivity(), "请先安装支付宝再支付", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<TextView>(R.id.tv_balance).setOnClickListener {
            if (setPayPwd.isNotEmpty()) {
                showPayPwdDialog()
            } else {
                checkPayPwd()
            }
        }
        view.findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dialogListener?.onClick(-1, "")
            dismissAllowingStateLoss()
        }
        // Once registered, a WeChat or Alipay result reaches onPaySuccess until onDestroy removes
        // this listener.
        PayUtil.addPayListener(this)
    }

    /** 显示支付密码输入框*/
    fun showPayPwdDialog() {
        // PayPwdDialog reports status 1 with the entered password as msg. Any other status is
        // ignored, so the user stays on this sheet.
        PayPwdDialog().withArguments("money" to money.toString(), "msg" to "支付金额").apply {
            setDialogListener { status, msg ->
                if (status == 1) balancePay(msg.toString())
            }
        }.show(childFragmentManager, "ppd")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // 5 is the request code used in checkPayPwd. Setting the flag does not open the password
        // dialog; the next balance tap does.
        if (requestCode == 5) {
            setPayPwd = "1"
        }
    }

    /**
     * 检查用户是否设置支付密码
     * */
    private fun checkPayPwd() {
        showPD()
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("wallet/home", mapOf("id" to userId).toRequestBody()).defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        (t as JsonObject?)?.apply {
                            // An empty payPwd sends the user to the set-password screen, and the
                            // answer is handled in onActivityResult.
                            setPayPwd = optString("payPwd")
                            if (setPayPwd.isNotEmpty()) {
                                showPayPwdDialog()
                            } else {
                                startActivityForResult<SetTradePwd2Activity>(5)
                            }
                        }
                    }

                    override fun showToast() = true
                })
    }


    /**
     * 余额支付
     * */
    private fun balancePay(pwd: String) {
        showPD()
        // The password is sent as its md5 hash rather than as entered.
        val map = mapOf("orderNo" to orderNo, "payMoney" to money.toString(),
            "payPwd" to pwd.md5())
        Api.get().post("sb/userOrder/payOrderBalance", map.toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Any>(this) {
                    override fun onSuccess(t: Any?, msg: String?) {
                        // A successful balance payment ends the same way as a PayListener
                        // callback, so every method closes through onPaySuccess.
                        onPaySuccess()
                    }

                    override fun showToast() = true
                })
    }

    /**
     * 获取微信支付参数
     * */
    private fun getWeChatPayInfo() {
        val body = getString(R.string.app_name) + "乘车费用"
        showPD()
        Api.get().post("pay/wechatPay", mapOf("orderNo" to orderNo, "body" to body,
            "price" to money.toString()))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        (t as JsonObject?)?.apply {
                            // The whole response object is mapped onto PayInfo. weChatPay only
                            // starts the payment; completion arrives later through onPaySuccess.
                            val info = Gson().fromJson<PayInfo>(
                                this,
                                object : TypeToken<PayInfo>() {}.type
                            )
                            PayUtil.weChatPay(info)
                        }
                    }

                    override fun showToast() = true
                })
    }

    /**
     * 获取支付宝支付参数
     * */
    private fun getAliPayInfo() {
        val subject = getString(R.string.app_name) + "乘车费用${money}"
        val body = getString(R.string.app_name) + "乘车费用"
        showPD()
        Api.get().post("pay/aliPay", mapOf("orderNo" to orderNo, "subject" to body, "body" to subject,
            "price" to money.toString()))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        (t as JsonObject?)?.apply {
                            // Only the orderInfo string is passed on to the Alipay call.
                            val oi = optString("orderInfo")
                            PayUtil.aliPay(context!!, oi)
                        }
                    }

                    override fun showToast() = true
                })
    }

    private fun getCMBPayInfo() {

    }

    override fun onPaySuccess() {
        // dismissAllowingStateLoss still closes the sheet even if the host's state has already
        // been saved, as can happen when the callback arrives after returning from the payment
        // app.
        dialogListener?.onClick(1, "")
        dismissAllowingStateLoss()
    }

    override fun onDestroy() {
        // Unregistering before super stops a late payment callback from touching a destroyed
        // fragment.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }

}
