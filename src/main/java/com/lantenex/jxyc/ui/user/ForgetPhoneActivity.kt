/*
 * Shows the activity_forget_phone layout under the forget-phone title string and adds no behavior
 * beyond the TitleActivity setup.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity

import com.lantenex.jxyc.R

class ForgetPhoneActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_phone)
        setTitle(getString(R.string.str_forget_phone))
    }
}
