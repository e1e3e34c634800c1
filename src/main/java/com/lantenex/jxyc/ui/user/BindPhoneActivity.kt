/*
 * Collects a phone number and calling code, checks it locally, asks the server to send a
 * verification SMS, and then opens ValidCodeActivity with the number and the WeChat identifiers
 * that came in the launching intent. The prefix field starts as the China code string and is
 * replaced by the code returned from SelectCountryCodeActivity (request 0). Request 1 is the
 * verification screen, and its OK result is passed on to this activity's caller before it
 * finishes. The Next button is enabled only while the phone field is non-empty.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone

import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.WeChatInfo
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber

import org.jetbrains.anko.startActivityForResult

class BindPhoneActivity : TitleActivity() {

    /**
     * openId, unionId and wxData are read lazily from the launching intent and are only forwarded
     * to the verification screen, so they stay null if the caller left those extras out.
     */
    private val openId by lazy {
        intent.getStringExtra("openId")
    }

    private val unionId by lazy {
        intent.getStringExtra("unionId")
    }

    private val wxData by lazy {
        intent.getParcelableExtra<WeChatInfo>("wxData")
    }

    /**
     * Sent as areaNo and compared with the China code string in next() to pick the validation
     * rule.
     */
    private var prefix = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        setTitle(getString(R.string.str_bind_phone))
        prefix = getString(R.string.str_china_code)
        findViewById<TextView>(R.id.tv_prefix).setOnClickListener {
            startActivityForResult<SelectCountryCodeActivity>(0)
        }
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            next()
        }

        findViewById<EditText>(R.id.et_phone).let {
            // skipInitialValue means the button is not updated for the field's starting text, only
            // after the first edit.
            it.textChangeEvents()
                .skipInitialValue()
                .defaultScheduler()
                .subscribe {
                    findViewById<TextView>(R.id.tv_next).isEnabled = !it.text.isNullOrEmpty()
                }.bind(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                // The non-null assertion throws if an OK result from the country picker carries no
                // "code" extra.
                val code = data.getStringExtra("code")!!
                prefix = code
                findViewById<TextView>(R.id.tv_prefix).text = getString(R.string.str_country_code, prefix)
            }else if(requestCode == 1){
                /**
                 * 绑定成功
                 */
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun next() {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }

        // The China code goes through isValidPhone, while any other code only needs at least 8
        // characters, so with another prefix "1234567" is rejected and "12345678" passes.
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isValidPhone()) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }

        } else {
            if (phone.length < 8) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }
        showDialog()


        Api.get().post(
            "smsRecord/sendSms", mapOf(
                "phone" to phone,
                "areaNo" to prefix,
                "codeType" to "5"
            )
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean  = true


                override fun onSuccess(t: JsonObject?, msg: String?) {
                    /**
                     * 跳转验证码页
                     */
                    startActivityForResult<ValidCodeActivity>(1,
                        "type" to 1,
                        "openId" to openId,
                        "unionId" to unionId,
                        "phone" to phone,
                        "areaNo" to prefix,
                        "wxData" to wxData)
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

            })
    }
}
