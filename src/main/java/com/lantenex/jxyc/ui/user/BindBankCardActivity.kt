/*
 * Collects a cardholder name, ID number, bank card number and bank name, checks them locally, then
 * either posts them to the wallet/bindBank endpoint or hands them to SetTradePwdActivity. The
 * isBindBank flag picks the path: while false, the three personal fields are Base64-encoded and
 * posted, and on success they are cached in MMKV and the screen finishes with RESULT_OK. When the
 * flag is true, the raw values and type go to SetTradePwdActivity under request code 0, and
 * onActivityResult passes that screen's RESULT_OK back to this screen's caller.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_bind_bank_card.*

import org.jetbrains.anko.startActivityForResult

/**
 * 绑定银行卡
 */
class BindBankCardActivity : TitleActivity() {
    /**
     * 0设置交易密码
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    /**
     * Chooses between posting the binding and opening SetTradePwdActivity; it becomes true only in
     * onSuccess, which also finishes this screen.
     */
    private var isBindBank = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_bank_card)
        setTitle(getString(R.string.str_user_bind_bank_card))
        // 下一步按钮点击
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            // Each field is trimmed before checking, so whitespace-only input counts as empty; the
            // first failing check shows a toast and returns, so later fields are not checked.
            val name = findViewById<EditText>(R.id.et_name).text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, "持卡人姓名不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val idCard = findViewById<EditText>(R.id.et_id_card).text.toString().trim()
            if (idCard.isEmpty()) {
                Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Only the length is tested, not the characters: 17 characters are rejected, while any
            // 15- or 18-character string passes.
            if (idCard.length != 15 && idCard.length != 18) {
                Toast.makeText(this, "身份证格式不正确", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val bankCard = findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
            if (bankCard.isEmpty()) {
                Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // There is no upper bound: a 15-digit number is rejected, while 16 or 19 digits pass.
            if (bankCard.length < 16) {
                Toast.makeText(this, "请输入正确银行卡号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val bankName = findViewById<EditText>(R.id.et_bank_name).text.toString().trim()
            if (bankName.isEmpty()) {
                Toast.makeText(this, "银行名称不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The name must end with the literal suffix 银行, so a name without that suffix is
            // rejected even if it is not empty.
            if (!bankName.endsWith("银行")) {
                Toast.makeText(this, "请输入正确的银行名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isBindBank) {
                showDialog()
                // MMKV returns null here if no userId was ever stored, and that null goes into the
                // request map as is.
                val userId = MMKV.defaultMMKV().decodeString("userId")
                // Kotlin's toByteArray() uses UTF-8, and NO_WRAP keeps the output on one line with
                // no trailing newline; the bank name and userId are sent unencoded.
                val newBankCard = Base64.encodeToString(bankCard.toByteArray(), Base64.NO_WRAP)
                val newIdCard = Base64.encodeToString(idCard.toByteArray(), Base64.NO_WRAP)
                val newName = Base64.encodeToString(name.toByteArray(), Base64.NO_WRAP)
                Api.get().post(
                    "wallet/bindBank", mapOf(
                        "userId" to userId,
                        "bankName" to bankName,
                        "cardNo" to newBankCard,
                        "idCard" to newIdCard,
                        "ownerName" to newName
                    ).toRequestBody()
                )
                    .defaultScheduler()
                    .subscribe(object :
                        RespSubscriber<JsonObject>(this@BindBankCardActivity) {
                        override fun onSuccess(obj: JsonObject?, attach: String?) {
                            isBindBank = true
                            // The stored card number and holder name are the Base64 forms, so
                            // readers of these keys must decode them, while bankName is stored as
                            // plain text.
                            MMKV.defaultMMKV().encode("bankCard", newBankCard)
                            MMKV.defaultMMKV().encode("bankName", bankName)
                            MMKV.defaultMMKV().encode("bankCardUserName", newName)
                            setResult(Activity.RESULT_OK)
                            finish()
                        }

                        override fun showToast() = true

                        override fun onError(errCode: Int, msg: String) {
                            super.onError(errCode, msg)
                        }
                    })
            } else {
                // Forwards the raw, unencoded values; request code 0 is the one onActivityResult
                // checks.
                startActivityForResult<SetTradePwdActivity>(
                    0,
                    "name" to name,
                    "idCard" to idCard,
                    "bankCard" to bankCard,
                    "bankName" to bankName,
                    "type" to type
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both conditions must hold, so a cancelled or differently coded result leaves this screen
        // open for another try.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * 更新界面
     */
    private fun changeUI() {
        when (type) {
            0 -> {
//                设置交易密码
                tv_dot_trade_pwd.visible()
                tv_set_trade_pwd.visible()
                line2.setBackgroundColor(ContextCompat.getColor(this, R.color.color_b0b))
            }
            else -> {
                tv_dot_trade_pwd.gone()
                tv_set_trade_pwd.invisible()
                line2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
            }
        }
        tv_dot_bind_card.isSelected = true
        tv_bind_card.isSelected = true
    }
}
