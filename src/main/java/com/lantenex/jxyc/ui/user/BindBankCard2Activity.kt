/*
 * Collects the card holder's name, ID number, card number and bank name, checks them in that
 * order, then posts them to wallet/bindBank with three fields Base64-encoded. On success it caches
 * the card details in MMKV, opens a follow-up screen chosen by the "type" extra, and finishes with
 * RESULT_OK. onActivityResult also finishes with RESULT_OK when request code 0 returns OK, so
 * either path reports success to the caller.
 */
package com.lantenex.jxyc.ui.user

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_bind_bank_card.*
import org.jetbrains.anko.startActivity

class BindBankCard2Activity : TitleActivity() {

    /**
     * Read lazily, on first use when the request map is built, from whatever the default MMKV
     * instance holds under "userId" at that moment.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Defaults to 0 when the extra is absent; only 1 leads to FinishSettingActivity after binding,
     * and any other value leads to MyBankCardActivity.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_bank_card)
        setTitle(getString(R.string.str_user_bind_bank_card))

        // The shared activity_bind_bank_card layout is reused here with ll_dot and ll hidden.
        ll_dot.gone()

        ll.gone()

        tv_next.text = "立即绑定"
        tv_next.setOnClickListener {
            // Checks run in field order and return at the first failure, so the user sees one
            // toast for the earliest bad field.
            val ownerName = et_name.text.toString().trim()

            if (ownerName.isEmpty()) {
                Toast.makeText(this, "持卡人姓名不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val idCard = et_id_card.text.toString().trim()

            if (idCard.isEmpty()) {
                Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Only the length is checked: a 17-character entry is rejected, while any 18
            // characters pass whatever they contain.
            if (idCard.length != 15 && idCard.length != 18) {
                Toast.makeText(this, "身份证格式不正确", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val cardNo = et_bank_card.text.toString().trim()

            if (cardNo.isEmpty()) {
                Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // There is a lower bound only: 15 characters are rejected, and 16 or more pass.
            if (cardNo.length < 16) {
                Toast.makeText(this, "请输入正确银行卡号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val bankName = et_bank_name.text.toString().trim()

            if (bankName.isEmpty()) {
                Toast.makeText(this, "银行名称不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // A non-empty name passes only if it ends with the suffix in this literal.
            if (!bankName.endsWith("银行")) {
                Toast.makeText(this, "请输入正确的银行名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            showDialog()

            // Card number, ID number and owner name are sent Base64-encoded
            val cardNoBase64 = Base64.encodeToString(cardNo.toByteArray(), Base64.NO_WRAP)
            // NO_WRAP keeps each encoded value on one line with no trailing newline.
            val idCardBase64 = Base64.encodeToString(idCard.toByteArray(), Base64.NO_WRAP)
            val ownerNameBase64 = Base64.encodeToString(ownerName.toByteArray(), Base64.NO_WRAP)

            Api.get()
                    .post("wallet/bindBank", mapOf("userId" to userId, "bankName" to bankName, "cardNo" to cardNoBase64, "idCard" to idCardBase64, "ownerName" to ownerNameBase64).toRequestBody())
                    .defaultScheduler()
                    .subscribe(object : RespSubscriber<JsonObject>(this@BindBankCard2Activity) {
                        override fun onSuccess(t: JsonObject, msg: String?) {
                            // The card number and owner name are stored in their Base64 form, so
                            // readers of these keys must decode them, while bankName is stored as
                            // typed.
                            MMKV.defaultMMKV().encode("bankCard", cardNoBase64)
                            MMKV.defaultMMKV().encode("bankName", bankName)
                            MMKV.defaultMMKV().encode("bankCardUserName", ownerNameBase64)
                            if (type == 1) {
                                startActivity<FinishSettingActivity>()
                            } else {
                                startActivity<MyBankCardActivity>()
                            }
                            // The result is set before finish() so the calling screen receives
                            // RESULT_OK.
                            setResult(RESULT_OK)
                            finish()
                        }

                        override fun showToast() = true

                        override fun onError(code: Int, msg: String) {
                            super.onError(code, msg)
                        }
                    })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other request code or result code leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == 0) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
