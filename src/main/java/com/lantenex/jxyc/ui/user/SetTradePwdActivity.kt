/*
 * Runs the same two-entry trade password flow as SetTradePwd2Activity. It also styles a step
 * header from the type intent extra and, after a successful post, opens FinishSettingActivity with
 * that type. Entries typed into et_code move through step 0 and then 1. A matching pair sends the
 * MD5 of the password plus the MMKV userId to wallet/bindBank. changeUI runs once in onCreate
 * after the listener is attached, and it is there that the lazy type is first read from the
 * launching intent.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.PasswordInputEdt

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody

import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_set_trade_pwd.*

import org.jetbrains.anko.startActivity

class SetTradePwdActivity : TitleActivity() {
    // 0: first entry of the password, 1: confirmation entry
    private var step = 0
    /**
     * A missing extra reads as 0, which selects the two-step header in changeUI.
     */
    private val type by lazy { intent.getIntExtra("type",0) }
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val name by lazy { intent.getStringExtra("name") }
    private val idCard by lazy { intent.getStringExtra("idCard") }
    private val bankCard by lazy { intent.getStringExtra("bankCard") }
    private val bankName by lazy { intent.getStringExtra("bankName") }
    private var firstPwd = ""
    private var twicePwd = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_trade_pwd)
        setTitle(getString(R.string.user_set_trade_pwd))
        et_code.setOnInputOverListener(object : PasswordInputEdt.onInputOverListener{
            override fun onInputOver(text: String?) {
                // The first full entry is stored, the tip switches to the confirm prompt, and the
                // box is cleared so it can take the second entry.
                if (step == 0){
                    firstPwd = text.toString()
                    tv_tip.setText("请再次填写以确认")
                    et_code.clear()
                    step = 1
                }else if (step == 1){
                    twicePwd = text.toString()
                    // A mismatch leaves step at 1 and keeps firstPwd, so the user only re-enters
                    // the confirmation; a match goes straight to the request.
                    if (firstPwd != twicePwd){
                        Toast.makeText(this@SetTradePwdActivity,"两次密码不一致，请重新输入",Toast.LENGTH_SHORT).show()
                        et_code.clear()
                    }else{
                        updateSetting()
                    }
                }

            }
            override fun onInputChange(text: String?) {
            }
        })
        changeUI()
    }

    private fun changeUI() {
        // Type 0 shows both steps, titles step one as bank card binding and paints line2 with
        // color_b0b. Any other value, for example 1, hides the second dot (gone, so it takes no
        // space) and the second label (invisible, so it keeps its space), titles step one as
        // setting the trade password and paints line2 with colorAccent.
        if (type == 0){
            visible(tv_step2)
            visible(tv_dot_step2)
            tv_step1.setText(getString(R.string.str_user_bind_bank_card))
            line2.setBackgroundColor(ContextCompat.getColor(this, R.color.color_b0b))
        }else{
            gone(tv_dot_step2)
            invisible(tv_step2)
            tv_step1.setText(getString(R.string.user_set_trade_pwd))
            line2.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
        }
        // In both branches step one is marked current by selecting its dot and its label.
        tv_dot_step1.isSelected = true
        tv_step1.isSelected = true

    }

    private fun updateSetting(){
        // The dialog is shown first; the body carries only userId and the MD5 of twicePwd, which
        // matches firstPwd at this point.
        showDialog()
        Api.get()
            .post(
                "wallet/bindBank",
                mapOf(
                "userId" to userId,
                "payPwd" to md5(twicePwd)
            ).toRequestBody()
            )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this){
                override fun onSuccess(data: JsonObject?, msg: String?) {
                    // The same type value is forwarded to FinishSettingActivity. RESULT_OK is then
                    // set before finish so the caller of this screen also gets the result.
                    startActivity<FinishSettingActivity>("type" to type)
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
