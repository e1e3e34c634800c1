/*
 * Verifies a one-time SMS code for the phone number and area code passed in the launching intent,
 * and branches on the integer "type" extra. Opening the screen starts a 60-second countdown that
 * keeps the resend link disabled. A later tap calls sendSms, which restarts the countdown on
 * success. When the code input reports it is complete, type 2 logs in through smsLogin and then
 * getUserInfo, saving the session and profile to the default MMKV store. Other types go through
 * checkSms, which either hands off to PerfectLoginInfoActivity with request code 6 or, for type 4,
 * calls updatePhone.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.optString
import cn.kt.baselib.view.PasswordInputEdt

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.User
import com.lantenex.jxyc.models.WeChatInfo
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_valid_code.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor

//验证码输入界面
class ValidCodeActivity : TitleActivity() {

    /**
     * Read lazily from the intent, so a missing extra gives 0, which lands in the else branch of
     * both codeType mappings.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }//1:微信登录、2：短信验证码登录、3:手机注册、4：找回密码
    private val phone by lazy { intent.getStringExtra("phone") }
    private val prefix by lazy { intent.getStringExtra("areaNo") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_code)
        setTitle(getString(R.string.str_valid_code))
        // Shows the target number as "+", the area code, a space, then the phone number.
        tv_sent_code.text = getString(R.string.str_code_sent, "+" + prefix + " " + phone)
        et_code.setOnInputOverListener(object : PasswordInputEdt.onInputOverListener {
            override fun onInputOver(text: String) {
                // Only type 2 skips the separate check call, because user/auth takes the code
                // itself.
                if (type == 2) {
                    smsLogin(text)
                } else {
                    checkSms(text)
                }
            }

            override fun onInputChange(text: String) {

            }
        })
        tv_get_code.setOnClickListener {
            sendSms()
        }
        // Disabled here together with the countdown, so the first resend is possible only after
        // onFinish re-enables the link 60 seconds later.
        tv_get_code.isEnabled = false
        countDownTimer.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) { //登录成功
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        // Request code 6 is the one checkSms uses to open PerfectLoginInfoActivity. Any result for
        // it closes this screen, and OK is passed on only when that screen returned OK.
        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) { //注册成功
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                finish()
            }
        }
    }

    private fun sendSms() {
        // Maps the screen type to the server's codeType. checkSms repeats this mapping, so both
        // must change together or the check will name a different code type than the send.
        val codeType = when (type) {
            1 -> "5"
            2, 3 -> "0"//登录、注册
            4 -> "2"
            else -> "1"
        }
        showDialog()
        val paras = mapOf("phone" to phone, "areaNo" to prefix, "codeType" to codeType)
        Api.get()
            .post("smsRecord/sendSms", paras)
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(data: JsonObject?, msg: String?) {
                    Toast.makeText(this@ValidCodeActivity, "发送成功", Toast.LENGTH_SHORT).show()
                    // Disabled again before the restart, so further taps do nothing while the
                    // countdown runs.
                    tv_get_code.isEnabled = false
                    countDownTimer.start()
                }

                override fun onError(code: Int, message: String) {
                    super.onError(code, message)
                }
            })
    }

    /**
     * Declared below onCreate, but it is initialised when the activity object is built, so it
     * already exists when onCreate starts it. It ticks once a second. With 42500 ms left, onTick
     * shows "42S" because the integer division drops the fraction.
     */
    private val countDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            tv_get_code.textColor = resources.getColor(R.color.colorAccent)
            tv_get_code.text = "重新获取"
            tv_get_code.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            tv_get_code.textColor = resources.getColor(R.color.color_99)
            tv_get_code.text = String.format("%sS", millisUntilFinished / 1000)
        }

    }

    private fun checkSms(code: String) {//注册、微信登录或找回密码验证码校验
        // Sends the same codeType that sendSms used, so the server checks the code against the
        // kind it was issued for.
        val codeType = when (type) {
            1 -> "5"
            2, 3 -> "0"//登录、注册
            4 -> "2"
            else -> "1"
        }
        showDialog()
        val paras = mapOf(
            "phone" to phone,
            "areaNo" to prefix,
            "code" to code,
            "codeType" to codeType
        )
        Api.get()
            .post("smsRecord/checkSms", paras)
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(data: JsonObject?, msg: String?) {
                    when (type) {
                        1 -> {//微信登录
                            // The WeChat identifiers and profile come from this screen's own
                            // intent and are only forwarded.
                            val openId = intent.getStringExtra("openId")
                            val unionId = intent.getStringExtra("unionId")
                            val weChatInfo = intent.getParcelableExtra<WeChatInfo>("wxData")
                            // The verified code travels on with the number, and the result returns
                            // through onActivityResult under request code 6.
                            startActivityForResult<PerfectLoginInfoActivity>(6, "phone" to phone, "areaNo" to prefix, "code" to code, "openId" to openId,
                                "unionId" to unionId, "wxData" to weChatInfo, "type" to type)
                        }
                        3 -> {//注册
                            startActivityForResult<PerfectLoginInfoActivity>(6, "phone" to phone, "areaNo" to prefix, "code" to code, "type" to type)
                        }
                        // Recovery moves the account handed in as "id" to the verified number,
                        // then OK returns to the caller. Other types get no action here.
                        4 -> {// 找回登录密码
                            updatePhone(code)
                        }
                    }
                }

                override fun onError(code: Int, message: String) {
                    super.onError(code, message)
                }
            })
    }

    private fun updatePhone(code: String) {
        showDialog()
        // The number just verified becomes the new phone, and the code is sent again with the
        // update.
        val paras = mapOf(
            "newPhone" to phone,
            "newAreaNo" to prefix,
            "userId" to intent.getStringExtra("id"),
            "code" to code
        )
        // This is a GET with the map as parameters, unlike the POSTs the other calls make.
        Api.get()
            .get("safeZone/updatePhone", paras)
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(data: JsonObject?, msg: String?) {
                    Toast.makeText(this@ValidCodeActivity, "手机号更新成功", Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
    }

    private fun smsLogin(code: String) {
        showDialog()
        val paras = mapOf(
            "phone" to phone,
            "areaNo" to prefix,
            "code" to code
        )
        Api.get()
            .post("user/auth", paras)
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(data: JsonObject?, msg: String?) {
                    // A null body leaves the user on this screen with nothing stored.
                    data?.let {
                        val userId = it.optString("id")
                        val randomKey = it.optString("randomKey")
                        val token = it.optString("token")
                        // The three session values are written before the detail request, so they
                        // remain stored even if that request fails.
                        MMKV.defaultMMKV().encode("userId", userId)
                        MMKV.defaultMMKV().encode("randomKey", randomKey)
                        MMKV.defaultMMKV().encode("token", token)
                        getUserInfo(userId, code)
                    }
                }

                override fun onError(code: Int, message: String) {
                    super.onError(code, message)
                }
            })
    }

    internal fun getUserInfo(userId: String?, code: String) {
        showDialog()
        val paras = mapOf("id" to userId)
        // Unlike the other calls here, the map is converted with toRequestBody before posting.
        Api.get()
            .post("user/detail", paras.toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<User>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, message: String) {
                    super.onError(code, message)
                }

                override fun onSuccess(data: User?, msg: String?) {
                    val user = data
                    Toast.makeText(this@ValidCodeActivity, "登录成功", Toast.LENGTH_SHORT).show()
                    // A null User still leads to the success toast and to the OK result and
                    // finish; only the profile keys are skipped.
                    user?.let {
                        MMKV.defaultMMKV().encode("easeMobAccount", it.easemobId)
                        MMKV.defaultMMKV().encode("easeMobPWD", it.easemobPwd)
                        MMKV.defaultMMKV().encode("userPhone", it.phone)
                        MMKV.defaultMMKV().encode("userPhoneArea", it.areaNo)
                        MMKV.defaultMMKV().encode("userHead", it.avatar)
                        MMKV.defaultMMKV().encode("userNick", it.nickName)
                        MMKV.defaultMMKV().encode("wx_openId", it.openId)
                    }
                    if (type == 1 || type == 3) {
                        startActivity<PerfectLoginInfoActivity>(
                            "code" to code
                        )
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops later ticks or onFinish from writing to tv_get_code after the activity
        // is destroyed.
        try {
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
