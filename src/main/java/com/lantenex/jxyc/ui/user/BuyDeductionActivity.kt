/*
 * Purchase screen for ride deduction credit. onCreate wires the rule grid and the pay-method
 * toggles, registers a pay listener, then loads the rules through DeductionListSubscriber. Tapping
 * buy creates an order in buy(), and BuyOrderSubscriber feeds the returned orderNo back into
 * getWeChatPayInfo or getAliPayInfo, whose subscribers start the payment. The subscribers read
 * deduction and payType at reply time, so these two fields act as state shared across the whole
 * chain.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format

import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Deduction
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.user.adapters.DeductionAdapter
import com.lantenex.jxyc.utils.PayUtil
import com.lantenex.jxyc.utils.toRequestBody

import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_buy_deduction.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class BuyDeductionActivity : TitleActivity() {
    /**
     * The selected purchase rule. It stays null until the rule list loads or an item is tapped,
     * and the buy button refuses to go on while it is null.
     */
    var deduction: Deduction? = null

    private val userId: String? by lazy { MMKV.defaultMMKV().decodeString("userId") }
    var payType = 1 //1微信，2支付宝


    /**
     * The adapter is built on this same list, so DeductionListSubscriber fills it in place and
     * then notifies the adapter.
     */
    val mDeductions = ArrayList<Deduction>()
    val deductionAdapter: DeductionAdapter by lazy { DeductionAdapter(mDeductions) }
    private val payListener by lazy { BuyDeductionPayListener(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_deduction)
        setTitle("购买乘车抵扣金")
        tv_right.text = "购买记录"
        PayUtil.initWeChatPay(this, "YOUR_WECHAT_APP_ID")
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = GridLayoutManager(this, 3)
        mRecyclerView.adapter = deductionAdapter
        tv_right.setOnClickListener { startActivity<BuyRecordsActivity>() }
        deductionAdapter.setOnItemClickListener { _, position ->
            val temp = mDeductions[position]
            // Only an item whose isSelected flag is set becomes the current rule. The total is
            // buyMoney plus returnMoney, with missing values taken as 0.0; for example, 50.0 + 5.0
            // gives 55.0.
            if (temp.isSelected) {
                deduction = temp
                refreshMoneyUI(format(temp.buyMoney), format(temp.returnMoney), format((temp.buyMoney ?: 0.0) + (temp.returnMoney ?: 0.0)))
            }
        }
        tv_wechat.setOnClickListener {
            // The two method buttons stay mutually exclusive, and payType is kept in step with
            // whichever one is selected.
            if (it.isSelected)
                return@setOnClickListener
            it.isSelected = true
            tv_alipay.isSelected = false
            payType = 1
        }
        tv_alipay.setOnClickListener {
            if (it.isSelected)
                return@setOnClickListener
            it.isSelected = true
            tv_wechat.isSelected = false
            payType = 2
        }
        tv_buy_now.setOnClickListener {
            if (deduction == null) {
                toast("请选择购买金额")
                return@setOnClickListener
            }

            if (payType == -1) {
                toast("请选择支付方式")
                return@setOnClickListener
            }
            if (payType == 1) {
                weChatPay()
            } else {
                aliPay()
            }
        }
        tv_wechat.text = SpanBuilder("微信支付\n使用微信安全支付")
                .color(this, 0, 4, R.color.color_33)
                .build()
        tv_alipay.text = SpanBuilder("支付宝支付\n使用支付宝安全支付")
                .color(this, 0, 5, R.color.color_33)
                .build()
        // The listener is registered here and paired with removePayListener in onDestroy.
        PayUtil.addPayListener(payListener)
        // WeChat is preselected to match the initial payType of 1, and the money labels show zeros
        // until the rule list arrives.
        tv_wechat.isSelected = true
        refreshMoneyUI("0", "0", "0")
        showDialog()
        getData()
    }

    fun refreshMoneyUI(buyMoney: String, returnMoney: String, total: String) {
        // The range 2 to length - 1 lies between the two-character prefix and the final unit
        // character, so only the amount is styled; for "50" the tip has 5 characters and the range
        // is 2 to 4.
        val tip = "购买${buyMoney}元"
        tv_buy_money.text = SpanBuilder(tip)
                .color(this, 2, tip.length - 1, R.color.red)
                .size(2, tip.length - 1, 18)
                .style(2, tip.length - 1)
                .build()
        tv_tip.text = "送${returnMoney}元，可得${total}元余额"
    }


    private fun getData() {
        Api.get()
                .post("expenseMoney/rule", mapOf())
                .defaultScheduler()
                .subscribe(DeductionListSubscriber(true, this, this, this))
    }

    /**
     * Each pay path checks that the matching app is available before it creates the server order
     * in buy.
     */
    private fun weChatPay() {
        if (!PayUtil.checkSupportWeChat(this)) {
            toast("请先安装微信")
            return
        }
        buy()
    }

    private fun aliPay() {
        if (!PayUtil.checkAliPayState(this)) {
            toast("请先安装支付宝")
            return
        }
        buy()
    }


    /**
     * BuyOrderSubscriber calls this once the order exists. The price sent is the selected rule's
     * buyMoney, turned into a string with toString.
     */
    fun getWeChatPayInfo(orderNo: String?) {
        val tip = getString(R.string.app_name) + "乘车抵扣金"
        showDialog()
        Api.get()
                .post("pay/wechatPay", mapOf("orderNo" to orderNo,
                        "body" to tip,
                        "price" to deduction?.buyMoney.toString()))
                .defaultScheduler()
                .subscribe(WeChatPayInfoSubscriber(true, this, this))
    }

    fun getAliPayInfo(orderNo: String?) {
        val body = getString(R.string.app_name) + "乘车抵扣金" + deduction?.buyMoney
        val subject = getString(R.string.app_name) + "抵扣金购买"
        showDialog()
        Api.get()
                .post("pay/aliPay", mapOf("orderNo" to orderNo,
                        "subject" to subject,
                        "body" to body,
                        "price" to deduction?.buyMoney.toString()))
                .defaultScheduler()
                .subscribe(AliPayInfoSubscriber(true, this, this, this))
    }

    @Suppress("RemoveExplicitTypeArguments")
    private fun buy() {
        // Nullable values are allowed because userId comes from MMKV and may be absent. deduction
        // is non-null here because the buy button checks it first.
        val map = mapOf<String, String?>("userId" to userId,
                "returnMoney" to deduction?.returnMoney.toString(),
                "expenseMoneyRuleId" to deduction?.id.toString(),
                "buyMoney" to deduction?.buyMoney.toString())
        Api.get()
                .post("expenseMoney/order", map.toRequestBody())
                .defaultScheduler()
                .subscribe(BuyOrderSubscriber(true, this, this, this))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK result, such as the one from the success screen opened with request code
        // 10, is passed on to this screen's caller, and the screen closes.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onDestroy() {
        PayUtil.removePayListener(payListener)
        super.onDestroy()
    }


}
