/*
 * Checks the user's current trade password before they may set a new one, or sends them to SMS
 * verification if they forgot it. When the password field reports complete input, checkPwd posts
 * the MD5 of the entry with the stored userId. On success, ResetTradePwdActivity opens with type 1
 * and the plain old password. The forgot link opens ValidPhoneActivity with type 3 instead.
 * RESULT_OK from either path is passed back and this screen finishes.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.md5
import cn.kt.baselib.view.PasswordInputEdt

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_valid_trade_pwd.*

import org.jetbrains.anko.startActivityForResult

class ValidTradePwdActivity : TitleActivity() {

    /**
     * Read from MMKV the first time checkPwd builds its request.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_trade_pwd)
        title = getString(R.string.str_trade_pwd)
        et_code.setOnInputOverListener(object : PasswordInputEdt.onInputOverListener {
            // Fires once the field is filled, so checking starts without a separate submit button.
            override fun onInputOver(code: String) {
                checkPwd(code.toString())
            }

            override fun onInputChange(oldCode: String) {
            }

        })
        tv_forget_trade_pwd.setOnClickListener {
            startActivityForResult<ValidPhoneActivity>(3, "type" to 3)
        }
        // Underlines the forgot link so it reads as a link.
        tv_forget_trade_pwd.paint.apply {
            flags = Paint.UNDERLINE_TEXT_FLAG
            isAntiAlias = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes 1 and 3 both arrive here. RESULT_OK from either closes this screen with
        // RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun checkPwd(code: String) {
        showDialog()
        // Only the MD5 hash goes in the request body, while the raw entry stays in memory for the
        // next screen.
        Api.get().post(
            "wallet/checkPayPwd",
            mapOf("userId" to userId, "payPwd" to code.md5()).toRequestBody()
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(t: JsonObject, s: String) {
                    // The raw entry, not its hash, is forwarded as oldPwd.
                    startActivityForResult<ResetTradePwdActivity>(1, "type" to 1, "oldPwd" to code)
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }
}
