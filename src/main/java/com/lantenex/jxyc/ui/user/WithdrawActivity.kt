/*
 * Lets a user withdraw wallet balance to a bound bank card. The withdrawable amount is balance
 * minus expense, taken from intent extras or fetched from wallet/home, and the same two fields
 * drive both the display and validation. Tapping next validates the amount, asks for a payment
 * password in a dialog, then posts the amount and the password's MD5 hash to
 * wallet/balanceWithdraw. Success opens a result screen with request code 2, whose result either
 * closes this screen or reloads the figures; a password error offers a retry or phone
 * verification.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.optDouble

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.dialogs.PayPwdDialog
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_withdraw.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class WithdrawActivity : TitleActivity() {
    var balanceMoney = 0.0
    var expenseMoney = 0.0
    /**
     * Read once on first use; sent as "id" to wallet/home and as "userId" to the withdraw call.
     */
    private val userId by lazy { MMKV.defaultMMKV()!!.decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        setTitle(getString(R.string.wallet_withdraw))
        tv_right.text = getString(R.string.wallet_withdraw_record)
        tv_right.setOnClickListener {
            startActivity<WithdrawRecordsActivity>()
        }

        tv_next.setOnClickListener {
            checkWithdraw()
        }

        var bankCard=MMKV.defaultMMKV()!!.decodeString("bankCard")
        if (!bankCard.isNullOrEmpty()){
            // The stored card number is Base64 text; after decoding, only the last four characters
            // are kept, so "6222001234567890" shows as "7890", while a value of four or fewer
            // characters is shown whole.
            bankCard=String(Base64.decode(bankCard.toByteArray(),Base64.NO_WRAP))
            if (bankCard.length>4){
                bankCard=bankCard.substring(bankCard.length-4,bankCard.length)
            }
            val bankName=MMKV.defaultMMKV()!!.decodeString("bankName")
            tv_tip.text=String.format("提现将于2-7个工作日内至您绑定的尾号为%s的%s卡中！",bankCard,bankName)
        }
        // Shows the initial zero values until the extras or the network response replace them.
        tv_info.text = String.format("最大可提现:¥%s,有¥%s为乘车抵扣金不可提现", (balanceMoney - expenseMoney).format(), expenseMoney.format())
        // Both extras must be present; if either is missing, both figures are reloaded from the
        // server behind a loading dialog.
        if (intent.hasExtra("balanceMoney") && intent.hasExtra("expenseMoney")) {
            balanceMoney = intent.getDoubleExtra("balanceMoney", 0.0)
            expenseMoney = intent.getDoubleExtra("expenseMoney", 0.0)
            tv_info.text = String.format("最大可提现:¥%s,有¥%s为乘车抵扣金不可提现", (balanceMoney - expenseMoney).format(), expenseMoney.format())

        } else {
            showDialog()
            getData()
        }

    }

    private fun getData() {
        Api.get().post("wallet/home", mapOf("id" to userId).toRequestBody())!!
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this@WithdrawActivity) {
                    override fun onSuccess(data: JsonObject?, msg: String?) {
                        if (data != null) {
                            balanceMoney = data.optDouble("balanceMoney")
                            expenseMoney = data.optDouble("expenseMoney")
                            tv_info.text = String.format("最大可提现:¥%s,有¥%s为乘车抵扣金不可提现", (balanceMoney - expenseMoney).format(), expenseMoney.format())
                        }
                    }


                })
    }

    fun checkWithdraw() {
        val money = et_money.text.toString()
        val s = money.trim()
        if (s.isEmpty()) {
            Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show()
            return
        }
        // An unparseable amount stays 0.0, so one of the two range checks below always rejects it.
        var withdraw = 0.0
        try {
            withdraw = s.toDouble()
        } catch (e: Exception) {

        }
        // With balance 500 and expense 120, 380 is withdrawable: 400 fails here, 99 fails the
        // minimum check, and 150 passes both.
        if (withdraw > balanceMoney - expenseMoney) {
            Toast.makeText(this, "提现金额大于可提现金额 ，请重新输入", Toast.LENGTH_SHORT).show()
            return
        }
        if (withdraw < 100) {
            Toast.makeText(this, "提现金额需大于100元，请重新输入", Toast.LENGTH_SHORT).show()
            return
        }
        // The trimmed text, not the parsed number, is what the dialog and the server receive.
        showPayPwdDialog(s)

    }

    private fun showPayPwdDialog(money: String) {
        val ppd = PayPwdDialog().withArguments("money" to money)
        ppd.setDialogListener { action, data ->
            if (action == 1) {
                withdraw(money, data)
            }
        }
        ppd.show(supportFragmentManager, "ppd")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode== Activity.RESULT_OK){
            // Request 2 comes from the success screen; a null result finishes this screen with
            // RESULT_OK, otherwise the figures are reloaded.
            if (requestCode==2){
                if (data==null){
                    setResult(RESULT_OK)
                    finish()
                }else{
                    showDialog()
                    getData()
                }
            }
        }
    }

    private fun withdraw(money: String, password: String) {
        showDialog()
        Api.get().post("wallet/balanceWithdraw",
                mapOf(
                        "moeny" to money,
                        "payPwd" to password.md5(),
                        "userId" to userId
                ).toRequestBody()
        )!!.defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject?>(this@WithdrawActivity) {
                    override fun onSuccess(data: JsonObject?, msg: String?) {
                        startActivityForResult<WithdrawSuccessActivity>(2)
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // Because && binds tighter than ||, this matches code 2, or code 1 with a
                        // message containing the wrong-password text.
                        if (code == 2 || code == 1 && msg.contains("支付密码错误")) {
                            val cd = ConfirmDialog().withArguments("msg" to "交易密码错误，请重试", "left" to "重试", "right" to "忘记密码")
                            cd.setDialogListener { action, data ->
                                if (action == 0) {
                                    // Retry re-reads and re-validates the amount field instead of
                                    // reusing the earlier amount.
                                    checkWithdraw()
                                } else {
                                    // Request code 3 has no branch in onActivityResult, so its
                                    // result is ignored here.
                                    startActivityForResult<ValidPhoneActivity>(3,"type" to 3)
                                }
                            }
                            cd.show(supportFragmentManager, "cd")
                        }
                    }

                })
    }



}
