/*
 * Collects a new trade password, entered twice, and submits it. The PasswordInputEdt listener runs
 * a two-step flow. The first completed entry is kept in firstPwd and the field is cleared. The
 * second entry is compared with it, and the finish button appears only on a match; any edit
 * shorter than six characters hides the button again. Finish calls updatePayPwd when the intent's
 * type is 1 and resetPayPwd otherwise. Both send the MD5 of firstPwd with the stored userId, and
 * on success they toast, set RESULT_OK and finish.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.PasswordInputEdt

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

class ResetTradePwdActivity : TitleActivity() {

    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val phone by lazy { MMKV.defaultMMKV().decodeString("userPhone") }
    private val prefix by lazy { MMKV.defaultMMKV().decodeString("userPhoneArea") }
    /**
     * Empty string when the extra is absent. Only resetPayPwd sends this value.
     */
    private val code by lazy { if (intent.hasExtra("code")) intent.getStringExtra("code") else "" }
    /**
     * Empty string when the extra is absent. Only updatePayPwd sends it, hashed.
     */
    private val oldPwd by lazy { if (intent.hasExtra("oldPwd")) intent.getStringExtra("oldPwd") else "" }

    //0忘记交易密码 1修改交易密码
    private val type by lazy { intent.getIntExtra("type",0) }


    //输入流程 0第一次输入，1第二次输入，
    private var step = 0
    /**
     * Holds the first entry, which both requests submit. twicePwd is used only for the match
     * check.
     */
    private var firstPwd = ""
    private var twicePwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_trade_pwd)
        setTitle("交易密码")
        
        findViewById<PasswordInputEdt>(R.id.et_code).setOnInputOverListener(object:
            PasswordInputEdt.onInputOverListener{
            override fun onInputOver(pwd: String?) {
                if (step == 0){
                    firstPwd = pwd.toString()
                    findViewById<TextView>(R.id.tv_tip).setText("请再次填写以确认")
                    findViewById<PasswordInputEdt>(R.id.et_code).clear()
                    // Because the field is cleared and step becomes 1, the next completed entry is
                    // treated as the confirmation.
                    step = 1
                }else if (step == 1){
                    twicePwd = pwd.toString()
                    // On a mismatch, step stays 1 and firstPwd is kept, so the user retypes only
                    // the confirmation.
                    if (firstPwd != twicePwd){
                        Toast.makeText(this@ResetTradePwdActivity,"两次密码不一致，请重新输入",Toast.LENGTH_SHORT).show()
                        findViewById<PasswordInputEdt>(R.id.et_code).clear()
                        findViewById<TextView>(R.id.tv_finish).gone()
                    }else{
                        findViewById<TextView>(R.id.tv_finish).visible()
                    }
                }
            }

            override fun onInputChange(pwd: String?) {
                // A null pwd counts as length 0. Deleting even one character after a match hides
                // the finish button until another matching entry is completed.
                if ((pwd?.length ?: 0) < 6)
                    findViewById<TextView>(R.id.tv_finish).gone()
            }
        })

        findViewById<TextView>(R.id.tv_finish)
            .setOnClickListener {
                // Only 1 selects the change path. Any other value, including the default 0,
                // selects the reset path.
                if (type == 1)
                    updatePayPwd()
                else
                    resetPayPwd()
            }



    }

    private fun resetPayPwd(){
        showDialog()

        // The reset request proves identity with the stored phone, area prefix and the code extra,
        // not with the old password.
        val body = mapOf("userId" to userId,
                "phone" to phone,
                "areaNo" to prefix,
                "payPwd" to firstPwd.md5(),
                "code" to code)
            .toRequestBody()

        Api.get()
            .post("safeZone/resetPayPwd",body)
            .defaultScheduler()
            .subscribe(object :RespSubscriber<JsonObject>(this){
                override fun showToast(): Boolean = true

                override fun onSuccess(data: JsonObject?, msg: String?) {
                    val json = data

                    Toast.makeText(this@ResetTradePwdActivity,"交易密码修改成功",Toast.LENGTH_SHORT).show()

                    // RESULT_OK tells the calling screen the password was set before this screen
                    // closes.
                    setResult(RESULT_OK)
                    finish()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    private fun updatePayPwd(){
        showDialog()
        
        val body = mapOf("userId" to userId,
                "newPayPwd" to firstPwd.md5(),
                "payPwd" to oldPwd.md5())
            .toRequestBody()
        
        Api.get()
            .post("safeZone/updatePayPwd",body)
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this){
                override fun showToast(): Boolean = true

                override fun onSuccess(data: JsonObject?, msg: String?) {
                    val json = data
                    Toast.makeText(this@ResetTradePwdActivity,"交易密码修改成功",Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }
}
