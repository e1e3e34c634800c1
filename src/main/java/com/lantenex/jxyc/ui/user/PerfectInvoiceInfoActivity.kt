/*
 * Collects invoice details from the user, submits an invoice application, and charges postage
 * unless the invoice amount reaches the free-postage threshold. onCreate wires each input into the
 * shared mInvoice object, and each change calls checkState to enable or disable submit. Submit
 * either applies directly or goes through pay(), then createOrder(). That leads to WeChat, Alipay,
 * or a balance-and-password path. Every successful path ends in onPaySuccess, which opens a
 * success screen whose OK result closes this one. PayUtil's listener is registered in onCreate and
 * must be removed in onDestroy.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.dialogs.SelectAreaDialog
import com.lantenex.jxyc.interfaces.PayListener
import com.lantenex.jxyc.models.Invoice
import com.lantenex.jxyc.models.PayInfo
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.dialogs.PayPwdDialog
import com.lantenex.jxyc.utils.PayUtil
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_perfect_invoice_info.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class PerfectInvoiceInfoActivity : TitleActivity(), PayListener {

    /**
     * Order ids passed in by the caller; copied into mInvoice.orderIds so the application covers
     * them.
     */
    private val ids by lazy { intent.getStringExtra("ids") }

    /**
     * Invoice amount. It is compared with fullMoney to decide whether postage is due, and money
     * under 200 makes checkState demand a payment method.
     */
    private val money by lazy { intent.getDoubleExtra("money", 0.0) }

    /**
     * Free-postage threshold. A value of 0 or less means postage is always charged; see the submit
     * handler.
     */
    private val fullMoney by lazy { intent.getDoubleExtra("fullMoney", 0.0) }

    /**
     * Postage amount. It is what every payment path charges and what the balance must cover.
     */
    private val postFee by lazy { intent.getDoubleExtra("postFee", 0.0) }

    private val invoiceTrip by lazy { intent.getSerializableExtra("data") as Invoice }

    /**
     * Wallet balance. It stays 0.0 until getWalletInfo succeeds, so canUseBalance is false before
     * then unless postFee is 0 or less.
     */
    private var balanceMoney = 0.0
    /**
     * Payment method code: -1 none, 0 balance, 1 WeChat, 2 Alipay. It is written to mInvoice as a
     * string in changePayTypeUI.
     */
    private var payType = -1
    /**
     * A non-empty value means the account is known to have a trade password, so the password
     * dialog can open without re-querying the wallet.
     */
    private var setPayPwd = ""
    /**
     * orderId comes from the apply response and is passed to the success screen. orderNo is the
     * key the payment endpoints charge against.
     */
    private var orderId = ""
    private var orderNo = ""

    /**
     * The order follows payment codes 0, 1 and 2, but selection in changePayTypeUI compares view
     * identity, not index.
     */
    private val payTypeViews: Array<TextView> by lazy {
        arrayOf(
            findViewById<TextView>(R.id.tv_balance_pay),
            findViewById<TextView>(R.id.tv_wechat),
            findViewById<TextView>(R.id.tv_alipay)
        )
    }

    /**
     * Invoice medium: 0 electronic, 1 paper. Paper needs a receiving address before submit is
     * enabled.
     */
    private var type = 1
    /**
     * Title type: 0 company, which needs a tax number; 1 personal.
     */
    private var titleType = 0

    /**
     * Request model built up from every input and sent as the apply body by both apply() and
     * createOrder().
     */
    private val mInvoice = Invoice()

    /**
     * Optional extra info from MoreInvoiceInfoActivity, kept so it can be passed back to prefill
     * that screen on the next visit.
     */
    private var moreMark = ""
    private var moreAddress = ""
    private var moreBank = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfect_invoice_info)

        title = "完善开票信息"

        // Registers this activity for payment callbacks. WeChat and Alipay results arrive later
        // through onPaySuccess.
        PayUtil.initWeChatPay(this, "WECHAT_APP_ID")
        PayUtil.addPayListener(this)

        // Title bar is flat at the top of the scroll and raised 5dp once content scrolls under it.
        mScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY == 0) {
                ViewCompat.setElevation(titleLayout, 0f)
            } else {
                ViewCompat.setElevation(titleLayout, dip(5).toFloat())
            }
        })

        // Radio listeners keep type and titleType in step with mInvoice and toggle the address or
        // tax-number sections; only the checked-true event acts.
        rb_type_electronic.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                type = 0
                ll_receiving_address.gone()
                mInvoice.type = type
            }
        }

        rb_type_paper.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                type = 1
                ll_receiving_address.visible()
                mInvoice.type = type
            }
        }

        rb_company.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                titleType = 0
                ll_tax_number.visible()
                mInvoice.titleType = titleType.toString()
            }
        }

        rb_personal.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                titleType = 1
                ll_tax_number.gone()
                mInvoice.titleType = titleType.toString()
            }
        }

        tv_user_city1.setOnClickListener {
            val dialog = SelectAreaDialog()
            // Code 1 is the only result handled; the chosen area becomes both the label and
            // mInvoice.area.
            dialog.setDialogListener { code, result ->
                if (code == 1) {
                    tv_user_city1.text = result
                    mInvoice.area = result
                    checkState()
                }
            }
            dialog.show(supportFragmentManager, "sad")
        }

        // Each text field updates mInvoice only after 300 ms without typing, so mInvoice and the
        // submit state can lag the visible text by that long.
        et_title.afterTextChangeEvents()
            .debounce(300, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                mInvoice.title = it.editable?.toString()
                checkState()
            }.bind(this)

        et_tax_number.afterTextChangeEvents()
            .debounce(300, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                mInvoice.taxNumber = it.editable?.toString()
                checkState()
            }.bind(this)

        et_user_name.afterTextChangeEvents()
            .debounce(300, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                mInvoice.receiver = it.editable?.toString()
                checkState()
            }.bind(this)

        et_user_phone.afterTextChangeEvents()
            .debounce(300, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                mInvoice.contact = it.editable?.toString()
                checkState()
            }.bind(this)

        et_user_address.afterTextChangeEvents()
            .debounce(300, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                mInvoice.address = it.editable?.toString()
                checkState()
            }.bind(this)

        et_email.afterTextChangeEvents()
            .debounce(300, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                mInvoice.email = it.editable?.toString()
                checkState()
            }.bind(this)

        tv_more_info.setOnClickListener {
            // Request 0 is handled in onActivityResult, which stores the three returned values and
            // shows how many were filled.
            startActivityForResult<MoreInvoiceInfoActivity>(
                0,
                "mark" to moreMark,
                "address" to moreAddress,
                "bank" to moreBank
            )
        }

        tv_total_money.setOnClickListener {
            startActivity<ViewInvoiceTripActivity>("data" to invoiceTrip)
        }

        // Balance is selectable only if it covers postFee; otherwise the choice is refused with a
        // toast and payType is unchanged.
        tv_balance_pay.setOnClickListener {
            if (canUseBalance()) {
                payType = 0
                changePayTypeUI(it)
            } else {
                Toast.makeText(this, "余额不足，请先充值或使用其他支付方式", Toast.LENGTH_SHORT).show()
            }
        }

        tv_wechat.setOnClickListener {
            payType = 1
            changePayTypeUI(it)
        }

        tv_alipay.setOnClickListener {
            payType = 2
            changePayTypeUI(it)
        }

        tv_charge_balance.setOnClickListener { 
            startActivityForResult<BuyDeductionActivity>(2)
        }
        
        tv_submit.setOnClickListener {
            if (titleType == 0) {
                // Company tax numbers must be 15, 17, 18 or 20 characters. A 16-character value,
                // or a null taxNumber (null length matches none), shows the toast and stops
                // submit.
                if (mInvoice.taxNumber?.length != 15 && mInvoice.taxNumber?.length != 18 && mInvoice.taxNumber?.length != 17 && mInvoice.taxNumber?.length != 20) {
                    Toast.makeText(this, "请输入正确的税号", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }

            // Free case. With money 250 and fullMoney 200, the invoice is applied for with no
            // payment. With fullMoney 0, pay() is always used.
            if (money >= fullMoney && fullMoney > 0) {
                apply()
            } else {
                pay()
            }
        }

        rb_type_electronic.text = SpanBuilder("电子发票\n最快5分钟开具").size(4, 12, 12).build()
        rb_type_paper.text = SpanBuilder("纸质发票\n预计5天内到达").size(4, 12, 12).build()

        tv_wechat.text = SpanBuilder("微信支付\n使用微信安全支付").color(this, 0, 4, R.color.color_33).build()
        tv_alipay.text = SpanBuilder("支付宝支付\n使用支付宝安全支付").color(this, 0, 5, R.color.color_33).build()

        if (fullMoney <= 0) {
            // The red span starts at length minus the fee text length minus 1, so it covers the
            // fee digits and the trailing currency character. A 4-character fee colors the last 5
            // characters.
            val postFeteStr = "开票需支付邮费" + postFee.format("##.##") + "元"
            tv_post_fee.text = SpanBuilder(postFeteStr).color(this, postFeteStr.length - postFee.format("##.##").length - 1, postFeteStr.length, R.color.red).build()
        } else {
            // Variant shown when a threshold exists, naming both the threshold and the postage;
            // the same span arithmetic colors only the postage part.
            val postFeteStr = "开票金额不足" + fullMoney.format("##.##") + "元" + "，需支付邮费" + postFee.format("##.##") + "元"
            tv_post_fee.text = SpanBuilder(postFeteStr).color(this, postFeteStr.length - postFee.format("##.##").length - 1, postFeteStr.length, R.color.red).build()
        }

        // Paper is the default; setting it checked fires its listener, which shows the address
        // section.
        rb_type_paper.isChecked = true
        ll_receiving_address.visible()

        // The radio listeners only fire on change, so the initial type and titleType are copied
        // into mInvoice here.
        mInvoice.type = type
        mInvoice.titleType = titleType.toString()
        mInvoice.orderIds = ids
        mInvoice.userId = MMKV.defaultMMKV().decodeString("userId")

        // Postage is zeroed and the payment section hidden in the free case; otherwise postFee is
        // sent with the application.
        if (money >= fullMoney && fullMoney > 0) {
            mInvoice.postFee = 0.0
            rl_pay.gone()
        } else {
            rl_pay.visible()
            mInvoice.postFee = postFee
        }

        mInvoice.invoiceMoney = money

        val totalMoneyText = "${money.format()}元"

        // Colors every character except the last, so the amount is accented and the trailing
        // currency character is not.
        tv_total_money.text = SpanBuilder(totalMoneyText).color(this, 0, totalMoneyText.length - 1, R.color.colorAccent).build()

        // WeChat is the default choice; getWalletInfo may switch to balance once the balance is
        // known.
        payType = 1
        changePayTypeUI(tv_wechat)

        showDialog()
        getWalletInfo()
    }

    /**
     * Fetches the wallet balance. If it covers postFee, balance becomes the selected method and
     * the recharge prompts are hidden; otherwise they are shown.
     */
    private fun getWalletInfo() {
        val userID = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("wallet/home", mapOf("id" to userID).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean = true
                override fun onSuccess(data: JsonObject?, message: String?) {

                    data?.let {
                        // Replaces the initial 0.0, so canUseBalance reflects the real wallet from
                        // here on.
                        balanceMoney = it.optDouble("balanceMoney")

                        tv_balance_money.text = "当前余额:¥${balanceMoney.format()}"

                        if (canUseBalance()) {
                            payType = 0
                            changePayTypeUI(tv_balance_pay)
                            tv_charge_balance.gone()
                            tv_balance_low.gone()
                        } else {
                            tv_charge_balance.visible()
                            tv_balance_low.visible()
                        }
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

            })
    }

    //检查信息完整性
    private fun checkState(){
        // The submit button is enabled only when every required field is non-empty. Company titles
        // also need a tax number, paper invoices the receiving address. A payment method is
        // required only when money is under 200.
        tv_submit.isEnabled = if(titleType==0) {
            !(mInvoice.title.isNullOrEmpty() ||
                    mInvoice.taxNumber.isNullOrEmpty() ||
                    type == 1 && (mInvoice.receiver.isNullOrEmpty() ||
                    mInvoice.contact.isNullOrEmpty() ||
                    mInvoice.area.isNullOrEmpty() ||
                    mInvoice.address.isNullOrEmpty()) ||
                    (money < 200 && payType == -1))
        }else{
            !(mInvoice.title.isNullOrEmpty() ||
                    type == 1 && (mInvoice.receiver.isNullOrEmpty() ||
                    mInvoice.contact.isNullOrEmpty() ||
                    mInvoice.area.isNullOrEmpty() ||
                    mInvoice.address.isNullOrEmpty()) ||
                    (money < 200 && payType == -1))
        }
    }

    //是否使用余额
    private fun canUseBalance():Boolean = balanceMoney >= postFee


    /**
     * Only RESULT_OK results are handled. Cancelled screens leave all state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            when (requestCode) {
                0 -> data?.let {
                    moreMark = it.getStringExtra("mark") ?: ""
                    moreAddress = it.getStringExtra("address") ?: ""
                    moreBank = it.getStringExtra("bank") ?: ""

                    mInvoice.mark = moreMark
                    mInvoice.contactInfo = moreAddress
                    mInvoice.bankInfo = moreBank

                    // Counts the non-empty extras. With mark and bank filled the label reads 3
                    // items, 2 filled; with none it is cleared.
                    val list = arrayListOf<String>()
                    arrayOf(moreMark, moreAddress, moreBank)
                        .forEach { item ->
                            if (item.isNotEmpty()) {
                                list.add(item)
                            }
                        }

                    when {
                        list.isEmpty() -> tv_more_info.text = ""
                        else -> tv_more_info.text = "共3项 已填写${list.size}项"
                    }
                }

                // Returned from setting a trade password. The flag is set so later balance
                // payments skip the wallet query, and the pending orderNo is charged.
                5 ->{
                    setPayPwd = "1"
                    showPayPwdDialog(orderNo)
                }

                // The success screen returned OK, so this screen passes OK to its caller and
                // closes.
                10->{
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * 显示支付密码输入框
     */
    private fun showPayPwdDialog(orderNo: String) {
        // The dialog shows postFee as the amount. Position code 1 means the user entered a
        // password, which is forwarded with the same orderNo.
        val dialog = PayPwdDialog().withArguments(
            "money" to postFee.toString(),
            "msg" to "支付金额"
        )
        dialog.setDialogListener { positionCode, result ->
            if(positionCode==1){
                balancePay(orderNo, result.toString())
            }
        }
        dialog.show(supportFragmentManager,"ppd")
    }

    //支付
    private fun pay(){
        // Payment flow for the postage case. WeChat and Alipay first check that the app is usable,
        // and only then is the order created; balance creates it directly.
        when(payType) {
            -1 -> Toast.makeText(this,"请选择支付方式",Toast.LENGTH_SHORT).show()

            0 -> {
                createOrder()
            }

            1 -> {
                if(!PayUtil.checkSupportWeChat(this)) {
                    Toast.makeText(this, "请先安装微信再支付", Toast.LENGTH_SHORT).show()
                    return
                }
                createOrder()
            }

            2 -> {
                if(!PayUtil.checkAliPayState(this)) {
                    Toast.makeText(this, "请先安装支付宝再支付", Toast.LENGTH_SHORT).show()
                    return
                }
                createOrder()
            }

        }
    }

    /**
     * 创建订单
     */
    private fun createOrder(){
        // Posts the same application as apply(). The response's orderId and orderNo are stored for
        // the success screen and the payment step.
        showDialog()
        Api.get().post("invoice/apply", mInvoice.toMap().toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                // Error toasts are on here, as in apply().
                override fun showToast(): Boolean = true
                override fun onSuccess(data: JsonObject?, message: String?) {
                    Toast.makeText(this@PerfectInvoiceInfoActivity, "申请成功", Toast.LENGTH_SHORT).show()
                    orderId = data?.optString("orderId") ?: ""
                    // Repeats the free-postage test. If it holds, success follows without payment;
                    // otherwise the order is charged by payType.
                    if (money >= fullMoney && fullMoney > 0) {
                        onPaySuccess()
                    } else {
                        orderNo = data?.optString("orderNo") ?: ""
                        // Balance, or any code other than 1 and 2, goes to the password dialog if
                        // a password is known. Otherwise checkPayPwd queries the wallet first.
                        when(payType) {
                            1 -> getWeChatPayInfo(orderNo)
                            2 -> getAliPayInfo(orderNo)
                            else -> if (setPayPwd.isNotEmpty())
                                showPayPwdDialog(orderNo) else checkPayPwd(orderNo)
                        }

                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * 申请
     */
    private fun apply(){
        // Free-postage path: one application request, then straight to the success screen with the
        // returned orderId.
        showDialog()
        Api.get().post("invoice/apply", mInvoice.toMap().toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean = true
                override fun onSuccess(data: JsonObject?, message: String?) {
                    Toast.makeText(this@PerfectInvoiceInfoActivity, "申请成功", Toast.LENGTH_SHORT).show()
                    orderId = data?.optString("orderId") ?: ""
                    onPaySuccess()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * 检查支付密码
     */
    internal fun checkPayPwd(orderNo: String){
        showDialog(canCancel = false)
        val userID = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("wallet/home", mapOf("id" to userID).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean = true
                override fun onSuccess(data: JsonObject?, message: String?) {
                    data?.let {
                        // An empty payPwd sends the user to set a trade password. Request 5 then
                        // marks it as set and asks for it to pay.
                        setPayPwd = it.optString("payPwd")
                        if(setPayPwd.isNotEmpty()) showPayPwdDialog(orderNo)
                        else startActivityForResult<SetTradePwd2Activity>(5)
                    }

                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

            })
    }

    /**
     * 余额支付请求
     */
    private fun balancePay(orderNo: String, pwd: String){
        // Charges postFee from the balance. The password is sent as its md5 hash; success goes to
        // onPaySuccess.
        showDialog(canCancel = false)
        val payMoney = postFee
        Api.get().post(
            "invoice/payOrderBalance",
            mapOf(
                "orderNo" to orderNo,
                "payMoney" to payMoney.toString(),
                "payPwd" to pwd.md5()
            ).toRequestBody()
        ).defaultScheduler()
            .subscribe(object : RespSubscriber<String>(this) {
                override fun showToast(): Boolean = true
                override fun onSuccess(data: String?, message: String?) {
                    onPaySuccess()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    // Error code 2, or code 1 whose message contains the wrong-password text,
                    // offers retry or forgot password. Retry reopens the password dialog for the
                    // same orderNo; forgot opens ValidPhoneActivity with type 3.
                    if (code == 2 || (code == 1 && msg.contains("支付密码错误"))) {
                        val confirmDialog = ConfirmDialog()
                            .withArguments("msg" to "交易密码错误，请重试", "left" to "重试", "right" to "忘记密码")
                        confirmDialog.setDialogListener { position, _ ->
                            if (position == 0) showPayPwdDialog(orderNo) else startActivityForResult<ValidPhoneActivity>(3, "type" to 3)

                        }
                        confirmDialog.show(supportFragmentManager, "cd")
                    }
                }
            })
    }

    /**
     * 获取微信支付订单
     */
    internal fun getWeChatPayInfo(orderNo: String) {
        // Requests WeChat payment parameters for orderNo at the postage price. The response is
        // parsed into PayInfo and handed to PayUtil, and the result returns through onPaySuccess.
        val payMoney = postFee
        val body = "开票运费"

        showDialog(canCancel = false)
        Api.get().post(
            "pay/wechatPay",
            mapOf("orderNo" to orderNo, "body" to body, "price" to payMoney.toString())
        ).defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean = true
                override fun onSuccess(data: JsonObject?, message: String?) {
                    data?.let {
                        val info: PayInfo = Gson().fromJson(it, object : TypeToken<PayInfo>() {}.type)
                        PayUtil.weChatPay(info)
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * 获取支付宝订单
     */
    internal fun getAliPayInfo(orderNo: String) {
        // The Alipay request carries a subject of app name plus label and a body that includes the
        // amount. The server's orderInfo string is passed to PayUtil.aliPay.
        val payMoney = postFee
        val body = "开票运费$payMoney"
        val subject = getString(R.string.app_name) + "开票运费"

        showDialog(canCancel = false)
        Api.get().post(
            "pay/aliPay",
            mapOf("orderNo" to orderNo, "subject" to subject, "body" to body, "price" to payMoney.toString())
        ).defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean = true
                override fun onSuccess(data: JsonObject?, message: String?) {
                    data?.let {
                        val orderInfo = it.optString("orderInfo")
                        PayUtil.aliPay(this@PerfectInvoiceInfoActivity, orderInfo)
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * 微信/支付宝支付成功回调
     */
    override fun onPaySuccess() {
        // Shared end point for apply, balance and the PayUtil callbacks. Request 10 makes this
        // screen finish with OK when the success screen returns OK.
        startActivityForResult<InvoiceSuccessActivity>(10,"id" to orderId)
    }

    //切换支付方式UI
    private fun changePayTypeUI(view: View) {
        // Only the tapped view is marked selected. payType must already be set by the caller,
        // since it is copied into mInvoice here.
        payTypeViews.forEach {
            it.isSelected = (it == view)
        }
        mInvoice.payType = payType.toString()
        checkState()
    }

    private fun isValidEmail(email: String?): Boolean {
        if(email.isNullOrEmpty()) return false
        val regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    override fun onDestroy() {
        // Drops the PayUtil listener before the activity is destroyed, so later payment callbacks
        // do not reach this instance.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }
}
