/*
 * Lets the user set a new login password. The toggle shows or hides the typed text, and submit
 * checks the input before posting userId, the code extra and the password's MD5 to
 * safeZone/updatePwd. The reply goes to SureResponseSubscriber, which calls logout once the user
 * confirms its success dialog.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.md5
import cn.velviren.netty.NettyClient
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.utils.clearLoginInfo
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_set_login_pwd.*
import org.jetbrains.anko.toast

/**
 * 设置登录密码
 */
class SetLoginPwdActivity : TitleActivity() {

    private val code by lazy { intent.getStringExtra("code") }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_login_pwd)
        setTitle(getString(R.string.str_set_login_pwd))

        tv_pwd_state.setOnClickListener {
            // Selected means the text is shown, so this click masks it; the flag is flipped
            // afterwards to match.
            if (it.isSelected) {
                et_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                et_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
            // Puts the cursor back at the end after the transformation method is swapped.
            et_pwd.setSelection(et_pwd.text.length)
            it.isSelected = !it.isSelected
        }
        tv_submit.setOnClickListener {
            sure()
        }

    }

    private fun sure() {
        val pwd = et_pwd.text.toString()
        if (pwd.isEmpty()) {
            toast("密码不能为空")
            return
        }
        // Counts characters, so "12345" is rejected and "123456" passes.
        if (pwd.length < 6) {
            toast("密码不能少于6位")
            return
        }
        val userId = MMKV.defaultMMKV().decodeString("userId")
        showDialog()
        val json = mapOf(
                "userId" to userId,
                "code" to code,
                "userPwd" to pwd.md5()
        )
        Api.get().post("safeZone/updatePwd", json.toRequestBody())
                .defaultScheduler()
                .subscribe(SureResponseSubscriber(true, this, this, this))
    }

    /**
     * Called from SureResponseSubscriber; clears stored login info, stops the Netty client service
     * and returns RESULT_OK to the caller before closing.
     */
    fun logout() {
        clearLoginInfo()
        NettyClient.getInstance().stopService();
        setResult(Activity.RESULT_OK)
        finish()
    }


}
