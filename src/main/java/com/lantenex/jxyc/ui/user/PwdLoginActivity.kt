/*
 * Password login screen for a phone number and area code taken from the launching intent. The user
 * can toggle password visibility, log in with the password's MD5 hash, or switch to SMS-code
 * login. A successful password login stores id, randomKey and token in the default MMKV store,
 * then requests the user detail with that id, stores profile fields and finishes with RESULT_OK.
 * The SMS branch opens ValidCodeActivity with request code 0, and when that returns RESULT_OK this
 * screen finishes with RESULT_OK as well.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.User
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_pwd_login.*

import org.jetbrains.anko.startActivityForResult

class PwdLoginActivity : TitleActivity() {

    /**
     * Read from the intent on first use; both may be null when the extra is missing and are put
     * into the request maps unchanged.
     */
    private val phone by lazy { intent.getStringExtra("phone") }
    private val prefix by lazy { intent.getStringExtra("areaNo") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pwd_login)
        setTitle(getString(R.string.str_pwd_login))

        // The selected flag records whether the password is visible: a click while selected masks
        // it again, otherwise it reveals it, and the flag is flipped afterwards.
        tv_pwd_state.setOnClickListener {
            if (it.isSelected) {
                et_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                et_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
            // Puts the cursor back at the end of the text after the transformation method is
            // swapped.
            et_pwd.setSelection(et_pwd.text.length)
            it.isSelected = !it.isSelected
        }
        tv_code_login.setOnClickListener { sendSms() }
        tv_next.setOnClickListener { login() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Request code 0 is the one sendSms uses when it opens ValidCodeActivity.
                0 -> {
                    //验证码登录成功回调
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    private fun login() {
        val p = et_pwd.text.toString()
        // Checked in order, empty first and then under six characters, so "abc12" gets the second
        // toast; neither case sends a request.
        if (p.isEmpty()) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        if (p.length < 6) {
            Toast.makeText(this, "密码不能小于6位", Toast.LENGTH_SHORT).show()
            return
        }

        showDialog()
        // Only the MD5 of the password is sent. This map is posted directly, while getUserInfo
        // converts its map with toRequestBody.
        val params = mapOf("phone" to phone, "areaNo" to prefix, "userPwd" to p.md5())
        Api.get().post("user/auth", params)
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(t: JsonObject?, msg: String?) {
                    // With a null body nothing is stored and getUserInfo is not called, so the
                    // screen stays open.
                    t?.let {
                        val id = it.optString("id")
                        val key = it.optString("randomKey")
                        val token = it.optString("token")
                        val phone = it.optString("phone")
                        // These three values are saved before the detail request, so they remain
                        // stored even if getUserInfo fails.
                        MMKV.defaultMMKV().encode("userId", id)
                        MMKV.defaultMMKV().encode("randomKey", key)
                        MMKV.defaultMMKV().encode("token", token)
                        getUserInfo(id)
                    }
                }

                override fun showToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })

    }

    private fun sendSms() {
        showDialog()
        val params = mapOf("phone" to phone, "areaNo" to prefix, "codeType" to "0")
        Api.get().post("smsRecord/sendSms", params)
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(t: JsonObject?, msg: String?) {
                    // Request code 0 routes the result to onActivityResult, and "type" is 2 for
                    // this entry point.
                    startActivityForResult<ValidCodeActivity>(
                        0,
                        "phone" to phone,
                        "areaNo" to prefix,
                        "type" to 2
                    )
                }

                override fun showToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    fun getUserInfo(userId: String?) {
        showDialog()
        val params = mapOf("id" to userId)
        Api.get().post("user/detail", params.toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<User>(this) {
                // The toast, RESULT_OK and finish happen even when the body is null; profile
                // fields are stored only when it is non-null.
                override fun onSuccess(t: User?, msg: String?) {
                    Toast.makeText(this@PwdLoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                    t?.let {
                        MMKV.defaultMMKV().encode("easeMobAccount", it.easemobId)
                        MMKV.defaultMMKV().encode("easeMobPWD", it.easemobPwd)
                        MMKV.defaultMMKV().encode("userPhone", it.phone)
                        MMKV.defaultMMKV().encode("userPhoneArea", it.areaNo)
                        MMKV.defaultMMKV().encode("userHead", it.avatar)
                        MMKV.defaultMMKV().encode("userNick", it.nickName)
                        MMKV.defaultMMKV().encode("wx_openId", it.openId)
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }
}
