/*
 * Collects an optional password and then runs a chain of requests: register, or for type 1 bind a
 * WeChat account, then log in by SMS with the same code, then load the user's details. Each step
 * shows a non-cancellable dialog. Each response goes to a subscriber that calls the next method
 * here (register, smsLogin, getUserInfo), so this activity is passed as both the request helper
 * and the callback target.
 */
package com.lantenex.jxyc.ui.user

import android.graphics.Color
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.md5

import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.WeChatInfo
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.utils.toRequestBody

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_perfect_login_info.*

import org.jetbrains.anko.toast

class PerfectLoginInfoActivity : TitleActivity() {

    /**
     * Intent extras are read lazily on first use. code is internal so the subscribers can reuse it
     * for the follow-up SMS login.
     */
    private val phone by lazy { intent.getStringExtra("phone") }
    private val prefix by lazy { intent.getStringExtra("areaNo") }
    internal val code by lazy { intent.getStringExtra("code") }
    /**
     * A missing extra gives 0, which takes the plain register path; only 1 takes the WeChat bind
     * path.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfect_login_info)
        setTitle("设置密码")
        tv_right.run {
            text = "跳过"
            setTextColor(Color.parseColor("#ff7d41"))
            setOnClickListener {
                // skipping registers without a password
                register("")
            }
        }
        // skipInitialValue ignores the text present at subscription, and debounce waits 300 ms
        // after the last keystroke, so a burst of typing leads to one state check.
        val observable = et_pwd.textChangeEvents()
                .skipInitialValue()
                .debounce(300, TimeUnit.MILLISECONDS)
        val disposable = observable.mainScheduler().subscribe {
            checkState()
        }
        disposable.bind(this)
        tv_pwd_state.setOnClickListener {
            // toggles between hidden and visible password text
            if (it.isSelected) {
                et_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                et_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
            et_pwd.run {
                // Puts the cursor back at the end of the text after the transformation is swapped.
                setSelection(et_pwd.text.length)
            }
            it.isSelected = !it.isSelected
        }
        tv_next.setOnClickListener {
            next()
        }
    }

    private fun checkState() {
        // This only enables the button for non-empty text; the length rule is enforced later in
        // next.
        tv_next.isEnabled = et_pwd.text.isNotEmpty()
    }

    private fun next() {
        val pwd = et_pwd.text.toString()
        if (pwd.isEmpty()) {
            toast("密码不能为空")
            return
        }
        // For example, "abc12" (5 characters) is rejected and "abc123" is accepted.
        if (pwd.length < 6) {
            toast("密码不能少于6位")
            return
        }
        register(pwd)
    }

    private fun register(pwd: String) {
        // phone, code and areaNo are sent on both paths.
        val map = mutableMapOf<String, String>(
                "phone" to phone,
                "code" to code,
                "areaNo" to prefix
        )
        if (pwd.isNotEmpty()) {
            // Only the MD5 hash is sent. The skip path passes an empty string, so userPwd is left
            // out of the request entirely.
            map["userPwd"] = pwd.md5()
        }
        showDialog(canCancel = false)
        // type 1: registration coming from a WeChat login, bind the WeChat account
        if (type == 1) {
            val openId = intent.getStringExtra("openId")
            map["openId"] = openId
            val unionId = intent.getStringExtra("unionId")
            map["unionId"] = unionId
            val wxData = intent.getParcelableExtra<WeChatInfo>("wxData")
            map["avatar"] = wxData.head
            map["nickName"] = wxData.nick
            // Only "2" maps to the female label; any other value maps to the male label.
            map["gender"] = if (wxData.gender == "2") {
                "女"
            } else {
                "男"
            }
            // RegisterBindSubscriber continues the chain by calling smsLogin with this activity's
            // code.
            val observable = Api.get().post("user/bindOpenId", map)
            observable.defaultScheduler()
                    .subscribe(RegisterBindSubscriber(true, this, this))
        } else {
            // RegisterSubscriber continues the chain the same way as the bind path.
            val observable = Api.get().post("user/register", map)
            observable.defaultScheduler()
                    .subscribe(RegisterSubscriber(true, this, this))
        }
    }

    /**
     * Logs in with the verification code used for registration; SmsLoginSubscriber stores the
     * returned credentials and then calls getUserInfo.
     */
    internal fun smsLogin(code: String) {
        showDialog(canCancel = false)
        val observable = Api.get().post("user/auth", mapOf(
                "phone" to phone,
                "areaNo" to prefix,
                "code" to code
        ))
        observable.defaultScheduler()
                .subscribe(SmsLoginSubscriber(true, this, this, code))
    }

    internal fun getUserInfo(userId: String, code: String) {
        showDialog(canCancel = false)
        // Unlike the other calls, this map is converted with toRequestBody before posting.
        val observable = Api.get().post("user/detail", mapOf(
                "id" to userId
        ).toRequestBody())
        // UserInfoSubscriber ends the chain by finishing this activity with RESULT_OK.
        observable.defaultScheduler()
                .subscribe(UserInfoSubscriber(true, this, this))
    }
}
