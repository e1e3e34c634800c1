/*
 * Confirmation screen after a purchase. Both buttons close it, and finish always returns
 * RESULT_OK, adding the extra "type" = 1 only when continue-buy was pressed.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity

import com.lantenex.jxyc.R

class BuySuccessActivity : TitleActivity() {

    private var continueBuy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_success)
        setTitle("购买成功")
        findViewById<TextView>(R.id.tv_continue_buy).setOnClickListener {
            continueBuy = true
            finish()
        }
        findViewById<TextView>(R.id.tv_back_wallet).setOnClickListener {
            finish()
        }
    }

    /**
     * Because the result is set here, any other path through finish() also returns RESULT_OK
     * without the extra.
     */
    override fun finish() {
        if (continueBuy) {
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("type", 1)
            })
        } else {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }
}
