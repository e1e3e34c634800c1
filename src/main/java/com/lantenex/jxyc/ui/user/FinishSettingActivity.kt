/*
 * Shows the last screen of a three-step flow with all three step dots and labels marked selected.
 * When type is 0, it shows two actions. Both set RESULT_OK for the caller and close the screen,
 * and the withdraw action first starts WithdrawActivity. Any other type hides the actions.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible

import com.lantenex.jxyc.R

import kotlinx.android.synthetic.main.activity_finish_setting.*

import org.jetbrains.anko.startActivity

class FinishSettingActivity : TitleActivity() {

    /**
     * The value is read lazily on first use in onCreate. A missing extra defaults to 0, which
     * shows the action row.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_setting)
        setTitle(getString(R.string.user_finish_setting))

        tv_back_wallet.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        tv_withdraw.setOnClickListener {
            startActivity<WithdrawActivity>()
            setResult(Activity.RESULT_OK)
            finish()
        }

        // All three steps are selected together, so this screen always shows the flow as complete.
        tv_dot_step1.isSelected = true
        tv_dot_step2.isSelected = true
        tv_dot_step3.isSelected = true
        tv_step1.isSelected = true
        tv_step2.isSelected = true
        tv_step3.isSelected = true

        if (type != 0) {
            ll_actions.invisible()
        } else {
            ll_actions.visible()
        }
    }
}
