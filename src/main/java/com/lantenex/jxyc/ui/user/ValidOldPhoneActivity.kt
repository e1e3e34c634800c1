/*
 * Confirms a user's current phone number before it is changed. The screen collects a phone number
 * and ID card digits, enables the next button only when both are filled, checks them locally, then
 * posts them with the area code to look up a user id. Picking a country code (request 0) updates
 * `prefix`. A non-null lookup result opens SetNewPhoneActivity (request 1), and when that returns
 * OK this screen also finishes with OK.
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

import com.google.gson.JsonPrimitive
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber

import org.jetbrains.anko.startActivityForResult

class ValidOldPhoneActivity : TitleActivity() {

    /**
     * Set to the China code in onCreate; next() compares against that string to pick the phone
     * rule, and the value is sent as `areaNo`.
     */
    var prefix = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_old_phone)
        setTitle("确认旧手机号")

        prefix = getString(R.string.str_china_code)

        findViewById<TextView>(R.id.tv_prefix).setOnClickListener {
            this.startActivityForResult<SelectCountryCodeActivity>(0)
        }

        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            next()
        }

        findViewById<EditText>(R.id.et_phone).afterTextChangeEvents().skipInitialValue().subscribe { check() }.bind(this)
        findViewById<EditText>(R.id.et_id_card).afterTextChangeEvents().skipInitialValue().subscribe { check() }.bind(this)
        findViewById<TextView>(R.id.tv_next).isEnabled = false
    }


    /**
     * Only requires non-empty trimmed text; the format and length rules are enforced later in
     * next().
     */
    private fun check() {
        val phone = findViewById<EditText>(R.id.et_phone).text.trim().toString()
        val idCard = findViewById<EditText>(R.id.et_id_card).text.trim().toString()


        findViewById<TextView>(R.id.tv_next).isEnabled = (phone.isNotEmpty() && idCard.isNotEmpty())
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                // The chosen code replaces `prefix`, so later validation and both requests use it.
                prefix = data.getStringExtra("code")
                findViewById<TextView>(R.id.tv_prefix).text = getString(R.string.str_country_code, prefix)

            } else if (requestCode == 1) {
                // The new-phone screen returned OK, so the same result is passed back before
                // closing.
                setResult(Activity.RESULT_OK)
                finish()
            }

        }
    }

    private fun next() {
        val phone = findViewById<EditText>(R.id.et_phone).text.trim().toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }
        // The China code uses isValidPhone; any other prefix only needs 8 or more characters, so a
        // 7-digit number is rejected.
        if (prefix == getString(R.string.str_china_code)) {
            // 校验合法手机号
            if (!phone.isValidPhone()) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            // 默认其它国家8位以上
            if (phone.length < 8) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }

        val idCard = findViewById<EditText>(R.id.et_id_card).text.trim().toString()
        if (idCard.isEmpty()) {
            Toast.makeText(this, "身份证后8位不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        // Only a minimum length is enforced, so an 18-character input passes unchanged.
        if (idCard.length < 8){
            Toast.makeText(this, "请输入身份证后8位", Toast.LENGTH_SHORT).show()
            return
        }

        showDialog()

        Api.get().post("user/queryByPhoneAndIdCard", mapOf("idCard" to idCard, "phone" to phone, "areaNo" to prefix))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(data: JsonPrimitive?, message: String?) {

                    // When data is null nothing further happens and the user stays on this screen.
                    if (data != null) {

                        val userId = data.asString


                        // Request code 1 matches the branch in onActivityResult that finishes this
                        // screen.
                        this@ValidOldPhoneActivity.startActivityForResult<SetNewPhoneActivity>(1, "id" to userId, "phone" to phone, "areaNo" to prefix)
                    }
                }


                override fun onError(i: Int, msg: String) {
                    super.onError(i, msg)
                }


            })


    }
}
