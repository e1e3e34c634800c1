/*
 * Collects the card holder's name, ID card number, bank card number and bank name. It checks them
 * in that order and stops with a toast at the first failure. It then posts them to
 * "wallet/bindBank" with the card number, ID number and name Base64-encoded. On success it saves
 * the values to MMKV and finishes with RESULT_OK.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import com.google.gson.JsonObject

import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

class ChangeBankCardActivity : TitleActivity() {


    /**
     * Read lazily from the default MMKV store and sent as-is with the bind request.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_bank_card)
        setTitle("更换银行卡")
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            changeCard()
        }
    }

    private fun changeCard() {
        // Every field is trimmed, so input made only of whitespace counts as empty.
        val name: String = findViewById<EditText>(R.id.et_name).text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this,"持卡人姓名不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val idCard: String = findViewById<EditText>(R.id.et_id_card).text.toString().trim()
        if (idCard.isEmpty()) {
            Toast.makeText(this,"身份证号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Only the length is checked. Any 15 or 18 characters pass, whatever they are.
        if (idCard.length != 15 && idCard.length != 18) {
            Toast.makeText(this,"身份证格式不正确", Toast.LENGTH_SHORT).show()
            return
        }
        val bankCardNo = findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
        if (bankCardNo.isEmpty()) {
            Toast.makeText(this,"银行卡号不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Any card number of 16 or more characters passes, and its digits are not checked.
        if (bankCardNo.length < 16) {
            Toast.makeText(this,"请输入正确银行卡号", Toast.LENGTH_SHORT).show()
            return
        }
        val bankName = findViewById<EditText>(R.id.et_bank_name).text.toString().trim()
        if (bankName.isEmpty()) {
            Toast.makeText(this,"银行名称不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Kotlin's toByteArray uses UTF-8, so Chinese names are encoded from their UTF-8 bytes.
        // NO_WRAP keeps each result on one line with no trailing newline.
        val cardNo = Base64.encodeToString(bankCardNo.toByteArray(), Base64.NO_WRAP);
        val idCardNo = Base64.encodeToString(idCard.toByteArray(), Base64.NO_WRAP);
        val ownerName = Base64.encodeToString(name.toByteArray(), Base64.NO_WRAP);
        // The dialog appears only after every check has passed.
        showDialog()
        Api.get().post("wallet/bindBank", mapOf(
            "userId" to userId,
            "bankName" to bankName,
            "cardNo" to cardNo,
            "idCard" to idCardNo,
            "ownerName" to ownerName
        )
            .toRequestBody()).defaultScheduler().subscribe(
            object :RespSubscriber<JsonObject>(this){
                override fun onSuccess(t: JsonObject?, message: String?) {
                    // The card number and owner name are stored in their Base64 form, while the
                    // bank name is stored as plain text. Code reading these keys must decode
                    // accordingly.
                    MMKV.defaultMMKV().encode("bankCard", cardNo)
                    MMKV.defaultMMKV().encode("bankName", bankName)
                    MMKV.defaultMMKV().encode("bankCardUserName", ownerName)
                    // RESULT_OK is set only on success. On failure the screen stays open so the
                    // user can retry.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast(): Boolean {
                    return true
                }
            }
        )
    }


}
