/*
 * Confirms that a withdrawal request was submitted, reusing the purchase-success layout with
 * withdrawal text. Both buttons close the screen. finish always returns RESULT_OK and adds extra
 * "type" = 1 only after "continue" was tapped, so the caller can tell the two exits apart.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity

import com.lantenex.jxyc.R

class WithdrawSuccessActivity : TitleActivity() {
    /**
     * Set only by the continue button and read in finish to pick which result to return.
     */
    private var continueBuy = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_success)
        setTitle("完成提现")
        findViewById<TextView>(R.id.tv_state).text = "成功提交提现申请"
        findViewById<TextView>(R.id.tv_info).text = "等待平台审核打款"
        findViewById<TextView>(R.id.tv_continue_buy).text = "继续提现"
        findViewById<TextView>(R.id.tv_tip1).text = "审核通过后2-7个工作日内完成打款"
        findViewById<TextView>(R.id.tv_tip2).text = "如遇到问题请及时联系平台客服"


        findViewById<TextView>(R.id.tv_continue_buy).setOnClickListener {
            continueBuy = true
            finish()
        }
        findViewById<TextView>(R.id.tv_back_wallet).setOnClickListener { finish() }
    }

    /**
     * The result is set here rather than in the click handlers, so a back press, which also ends
     * in finish, still returns RESULT_OK. It must run before super.finish to reach the caller.
     */
    override fun finish() {
        if (continueBuy) {
            val intent = Intent()
            intent.putExtra("type",1)
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }
}
