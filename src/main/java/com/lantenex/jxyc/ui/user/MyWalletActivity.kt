/*
 * Shows the user's wallet from the "wallet/home" endpoint: balance, deduction, award and spending
 * totals, and whether a bank card is bound. onCreate wires the click listeners, fills the amounts
 * with zeros, then fetches. onSuccess sets balanceMoney, expenseMoney, bindCard and setPayPwd,
 * which the listeners read later to choose between withdrawing and binding a card. Screens started
 * for a result trigger a reload when they return RESULT_OK, and the bound card's details are
 * cached in MMKV.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_my_wallet.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class MyWalletActivity : TitleActivity() {


    /**
     * Read once, on first use, from the default MMKV store; every wallet request sends it as "id".
     */
    private val userId: String by lazy { MMKV.defaultMMKV().decodeString("userId") }

    /**
     * Stays 0.0 until getData succeeds; the withdraw screen receives it together with
     * balanceMoney.
     */
    var expenseMoney = 0.0

    var balanceMoney = 0.0

    var setPayPwd = false

    /**
     * Until the first response arrives this is false, so tapping withdraw or bank card leads to
     * binding instead.
     */
    var bindCard = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet)
        setTitle(getString(R.string.str_home_my_wallet))

        tv_balance_withdraw.setOnClickListener {
            if (bindCard) {
                // Request code 0 falls through to the RESULT_OK reload in onActivityResult.
                startActivityForResult<WithdrawActivity>(0, "expenseMoney" to expenseMoney, "balanceMoney" to balanceMoney)
            } else {
                // The message mentions the trade password only when setPayPwd is false.
                val str = if (setPayPwd) {
                    "需先绑定银行卡后才能进行提现操作！"
                } else {
                    "需先绑定银行卡和设置交易密码后才能进行提现操作！"
                }
                val dialog = ConfirmDialog()
                dialog.withArguments("left" to "暂不绑定", "right" to "立即绑定", "msg" to str)
                dialog.setDialogListener { which, _ ->
                    if (which == 1) {
                        // With a password already set, the binding screen gets "type" 1; otherwise
                        // it opens with no extras. Both use request code 4 so a successful bind
                        // reloads the wallet.
                        if (setPayPwd) {
                            startActivityForResult<BindBankCard2Activity>(4, "type" to 1)
                        } else {
                            startActivityForResult<BindBankCardActivity>(4)
                        }
                    }
                }
                dialog.show(supportFragmentManager, "cd")
            }
        }

        tv_buy_deduction.setOnClickListener {
            buyDeduction()
        }


        tv_draw_bill.setOnClickListener {
            startActivity<InvoiceActivity>()
        }

        tv_balance_detail.setOnClickListener {
            startActivity<FinanceDetailActivity>()
        }

        tv_bank_card.setOnClickListener {
            if (bindCard) {
                startActivity<MyBankCardActivity>()
            } else {
                startActivityForResult<BindBankCardActivity>(4)
            }
        }
        // All three amounts default to 0.0 here, so the labels show zero values until the response
        // replaces them.
        refreshMoneyUI()
        showDialog()
        getData()
    }

    private fun getData() {
        Api.get()
                .post("wallet/home", mapOf("id" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(o: JsonObject?, msg: String?) {
                        // A null body ends the callback, leaving the previous amounts and binding
                        // state in place.
                        val data = o as JsonObject? ?: return
                        balanceMoney = data.optDouble("balanceMoney")
                        val awardMoney = data.optDouble("awardMoney")
                        expenseMoney = data.optDouble("expenseMoney")
                        val orderMoney = data.optDouble("orderMoney")
                        tv_balance.text = "¥" + balanceMoney.format()
                        refreshMoneyUI(expenseMoney, awardMoney, orderMoney)
                        // A card counts as bound when the "cardNo" key is present, whatever its
                        // value. A password counts as set when "payPwd" is non-empty.
                        bindCard = data.has("cardNo")
                        setPayPwd = data.optString("payPwd").isNotEmpty()
                        if (bindCard) {
                            val cardNo = data.optString("cardNo")
                            val bankName = data.optString("bankName")
                            val ownerName = data.optString("ownerName")
                            // The cached card fields are only written when a card is bound; they
                            // are not cleared otherwise.
                            MMKV.defaultMMKV().encode("bankCard", cardNo)
                            MMKV.defaultMMKV().encode("bankName", bankName)
                            MMKV.defaultMMKV().encode("bankCardUserName", ownerName)
                        }
                        refreshBindState()
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    fun refreshMoneyUI(expenseMoney: Double = 0.0, awardMoney: Double = 0.0, orderMoney: Double = 0.0) {
        val str1 = "抵扣金" + "\n" + "¥${expenseMoney.format()}"
        // The style starts at index 3, the length of the three-character label, so it covers the
        // newline and the amount but not the label.
        val span1 = SpanBuilder(str1)
                .style(3, str1.length)
                .build()
        tv_deduction_money.text = span1
        val str2 = "奖金" + "\n" + "¥${awardMoney.format()}"
        // The two-character label puts the styled range at index 2.
        val span2 = SpanBuilder(str2)
                .style(2, str2.length)
                .build()
        tv_reward_money.text = span2

        // The minus sign and the red colour both begin after the two-character label, so only the
        // amount line appears as a red negative value.
        val str4 = "消费" + "\n" + "-¥${orderMoney.format()}"
        val span4 = SpanBuilder(str4)
                .style(2, str4.length)
                .color(this, 2, str4.length, R.color.red)
                .build()
        tv_consume_money.text = span4
    }

    fun refreshBindState() {
        if (bindCard) {
            tv_bind_state.text = "已绑定"
            tv_bind_state.setTextColor(ContextCompat.getColor(this, R.color.color_99))
        } else {
            tv_bind_state.text = "未绑定"
            tv_bind_state.setTextColor(ContextCompat.getColor(this, R.color.red))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any child screen returning RESULT_OK (request codes 0, 4 or 8) reloads the wallet.
        // Cancelled results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            showDialog()
            getData()
            // When the purchase screen returns "type" 1, the purchase screen is opened again
            // straight after the reload starts.
            if (requestCode == 8 && data != null && data.getIntExtra("type", 0) == 1) {
                buyDeduction()
            }
        }
    }

    /**
     * Request code 8 is the one onActivityResult checks for the "type" extra.
     */
    private fun buyDeduction() {
        startActivityForResult<BuyDeductionActivity>(8)
    }
}
