/*
 * Verifies the user's stored phone number by SMS before a sensitive account change, and the "type"
 * extra picks both the prompt text and the follow-up screen. The phone number and area prefix are
 * read lazily from MMKV. They are sent, with a codeType chosen in onCreate, to a send request and
 * then to a check request. A successful send disables the button and starts a 60-second countdown.
 * A successful check opens the next screen through startActivityForResult with the verified code,
 * and a RESULT_OK coming back from it is passed upward before this activity finishes.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.hidePhone

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_valid_phone.*

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class ValidPhoneActivity : TitleActivity() {

    /**
     * Read once, on first use. A missing extra yields 0, which goes down the same path as type 1.
     */
    private val type by lazy {
        intent.getIntExtra("type", 0)
    }

    private val phone by lazy {
        MMKV.defaultMMKV().decodeString("userPhone")
    }

    private val prefix by lazy {
        MMKV.defaultMMKV().decodeString("userPhoneArea")
    }

    /**
     * Both the send and the check requests include this value, so it must be set in onCreate
     * before either button can act. A type outside 0..3 keeps "3".
     */
    private var codeType = "3"

    /**
     * Counts down 60 seconds in 1-second ticks. The button stays disabled from a successful send
     * until onFinish re-enables it.
     */
    private val countDownTimer = object : CountDownTimer(1000 * 60, 1000) {
        override fun onFinish() {
            tv_get_code.text = "重新获取"
            tv_get_code.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            // Shows whole seconds left; for example, 59999 ms becomes "59".
            tv_get_code.text = String.format("%s", millisUntilFinished / 1000)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_phone)
        title = getString(R.string.str_safe_check)

        // Each type sets the codeType and the prompt. The phone number is masked with hidePhone
        // before it is shown next to its area prefix.
        when (type) {
            0 -> {
                codeType = "3"
                tv_tip.text = "设置登录密码需先验证您的手机号+$prefix ${phone.hidePhone()}"
            }
            1 -> {
                codeType = "3"
                tv_tip.text = "设置登录密码需先验证您的手机号+$prefix ${phone.hidePhone()}"
            }
            2 -> {
                codeType = "6"
                tv_tip.text = "更换银行卡需先验证您的手机号+$prefix ${phone.hidePhone()}"
            }
            3 -> {
                codeType = "4"
                tv_tip.text = "重置交易密码需先验证您的手机号+$prefix ${phone.hidePhone()}"
            }
        }

        tv_get_code.setOnClickListener {
            sendSms()
        }

        tv_next.setOnClickListener {
            val code = et_code.text.toString()
            if (code.isEmpty()) {
                toast("验证码不能为空")
                return@setOnClickListener
            }
            // Codes shorter than 4 characters are rejected here without a request. Longer input is
            // sent unchanged for the server to judge.
            if (code.length < 4) {
                toast("请输入4位验证码")
                return@setOnClickListener
            }
            showDialog()
            Api.get().post(
                "smsRecord/checkSms", mapOf(
                    "phone" to phone,
                    "areaNo" to prefix,
                    "code" to code,
                    "codeType" to codeType
                )
            )
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this@ValidPhoneActivity) {

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(t: JsonObject, s: String) {
                        // The type is reused as the request code. The verified SMS code is passed
                        // on so the next screen can submit it with its own request.
                        when (type) {
                            0 -> {
                                startActivityForResult<SetLoginPwdActivity>(0, "code" to code)
                            }
                            1 -> {
                                startActivityForResult<SetLoginPwdActivity>(1, "code" to code)
                            }
                            2 -> {
                                startActivityForResult<ChangeBankCardActivity>(2, "code" to code)
                            }
                            3 -> {
                                startActivityForResult<ResetTradePwdActivity>(3, "code" to code)
                            }
                        }
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This runs for any request code. Only RESULT_OK closes this screen and passes success
        // back; a cancel leaves the user here to try again.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun sendSms() {
        showDialog()
        Api.get().post(
            "smsRecord/sendSms", mapOf(
                "phone" to phone,
                "areaNo" to prefix,
                "codeType" to codeType
            )
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this@ValidPhoneActivity) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(t: JsonObject, s: String) {
                    toast("发送成功")
                    // The button is disabled only after the server accepts the send, so a failed
                    // send can be retried at once.
                    tv_get_code.isEnabled = false
                    countDownTimer.start()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops pending ticks so they don't update views after the activity is destroyed.
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
