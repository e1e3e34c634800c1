/*
 * Collects a new phone number and its country prefix. If it is the old number, it is returned at
 * once. Otherwise user/isRegist is queried, and NextResponseSubscriber either shows the tip dialog
 * for a registered number or calls sendSms, which leads to ValidCodeActivity. The prefix field is
 * shared state: the country picker writes it, and the check, the SMS request and the subscribers
 * read it.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.net.Api
import kotlinx.android.synthetic.main.activity_set_new_phone.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

class SetNewPhoneActivity : TitleActivity() {

    private val oldPhone by lazy { intent.getStringExtra("phone") }
    val id by lazy { intent.getStringExtra("id") }
    private val areaNo by lazy { intent.getStringExtra("areaNo") }
    /**
     * Set to the China code in onCreate, before any request can read it.
     */
    var prefix = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_new_phone)
        setTitle("设置新手机")
        prefix = getString(R.string.str_china_code)

        // After the first edit, non-empty text enables the next button and an empty field disables
        // it.
        et_phone.afterTextChangeEvents().skipInitialValue()
                .subscribe { tv_next.isEnabled = !it.editable.isNullOrEmpty() }
                .bind(this)

        tv_prefix.setOnClickListener {
            startActivityForResult<SelectCountryCodeActivity>(2)
        }
        tv_next.setOnClickListener {
            next()
        }
    }

    private fun next() {
        val phone = et_phone.text.toString()
        if (phone.isEmpty()) {
            toast(getString(R.string.error_phone_empty))
            return
        }
        // The China prefix uses isValidPhone; any other prefix only needs 8 characters, so
        // "1234567" fails and "12345678" passes.
        if (prefix == getString(R.string.str_china_code)){
            if (!phone.isValidPhone()) {
                toast(getString(R.string.error_phone_format))
                return
            }

        }else{
            if (phone.length < 8) {
                toast(getString(R.string.error_phone_format))
                return
            }
        }
        // The unchanged number skips the server check and returns areaNo from the intent, not the
        // current prefix.
        if (phone == oldPhone) {
            toast("号码已找回，请登录")
            val intent = Intent()
            intent.putExtra("phone", phone)
            intent.putExtra("areaNo", areaNo)
            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }
        showDialog()
        Api.get().get("user/isRegist", mapOf("phone" to phone,"areaNo" to prefix))
                .defaultScheduler()
                .subscribe(NextResponseSubscriber(false, this, this, this, phone,this, phone))
    }

    fun sendSms(phone: String) {
        showDialog()
        Api.get().post("smsRecord/sendSms", mapOf("phone" to phone,"areaNo" to prefix,"codeType" to "2"))
                .defaultScheduler()
                .subscribe(SendSmsResponseSubscriber(true, this, this, this, phone))
    }

    fun showTipDialog(phone: String,prefix:String) {
        val dialog = ConfirmDialog()
        dialog.withArguments("msg" to "此账号已注册，您可以用这个账号重新登录",
                "left" to "重新设置",
                "right" to "重新登录")
        // Only kind 1 returns the phone and prefix and closes; other kinds keep the screen open
        // for another number.
        dialog.setDialogListener { kind, _ ->
            if (kind == 1) {
                val intent = Intent()
                intent.putExtra("phone", phone)
                intent.putExtra("areaNo", prefix)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        dialog.show(supportFragmentManager, "cd")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode== Activity.RESULT_OK){
            // Request code 2 is the country picker, whose "code" extra becomes the prefix. Any
            // other request returning RESULT_OK, such as the code screen started with 0, is passed
            // straight back.
            if (requestCode == 2){
                if (data != null) {
                    prefix = data.getStringExtra("code")
                    tv_prefix.text = getString(R.string.str_country_code,prefix)
                }
            }else {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

}
