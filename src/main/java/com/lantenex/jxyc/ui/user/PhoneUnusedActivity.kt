/*
 * Offers two routes for a user whose phone can no longer receive codes. Checking the old phone in
 * ValidOldPhoneActivity is started for a result, while ForgetPhoneActivity is opened plainly, so
 * only the first route can close this screen.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity

import com.lantenex.jxyc.R

import kotlinx.android.synthetic.main.activity_phone_unused.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class PhoneUnusedActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_unused)
        setTitle(getString(R.string.str_phone_unused))
        tv_cant_get_code.setOnClickListener {
            // Request code 0 is not checked when the result comes back.
            startActivityForResult<ValidOldPhoneActivity>(0)
        }
        tv_forget_phone.setOnClickListener {
            startActivity<ForgetPhoneActivity>()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK closes this screen as well, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            finish()
        }
    }
}
