/*
 * Lets the user file a complaint about a driver on an order. The user picks a reason from a radio
 * group and can add a typed description. `submit` checks both inputs, then posts them to
 * "evaluationComplaint/complaint". The request also carries the driver and order ids from the
 * launching intent and the user id stored in MMKV. When the request succeeds, the activity returns
 * RESULT_OK and closes.
 */
package com.lantenex.jxyc.ui.special_line

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

class ComplaintActivity : TitleActivity() {
    /**
     * Read from the launching intent the first time `submit` uses it; if the extra is missing the
     * value is null and the map entry holds null.
     */
    private val driverId by lazy {
        intent.getStringExtra("driverId")
    }

    private val id by lazy {
        intent.getStringExtra("id")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)
        setTitle("我要投诉")

        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val rg = findViewById<RadioGroup>(R.id.rg)
        val checkedId = rg.checkedRadioButtonId
        // A RadioGroup reports -1 when no button is checked, so no request is made until a reason
        // is chosen.
        if (checkedId == -1) {
            Toast.makeText(this, "请选择投诉原因", Toast.LENGTH_SHORT).show()
            return
        }

        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        // A typed description is required only when rb8 is the checked option; any other reason
        // may go through with an empty description.
        if (findViewById<RadioButton>(R.id.rb8).isChecked && content.length == 0) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }

        val userId = MMKV.defaultMMKV().decodeString("userId")
        // The reason sent is the checked button's visible label text, not its view id.
        val reason = findViewById<RadioGroup>(R.id.rg).findViewById<RadioButton>(checkedId).text.toString()
        val map = mutableMapOf(
            "userId" to userId,
            "driverId" to driverId,
            "orderId" to id,
            "moduleId" to "1"
        )
        // Empty values are left out of the map, so a blank description sends no "detail" key at
        // all.
        if (content.isNotEmpty()) {
            map["detail"] = content
        }
        if (reason.isNotEmpty()) {
            map["content"] = reason
        }
        showDialog()
        Api.get().post("evaluationComplaint/complaint", map.toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(data: JsonObject?, message: String?) {
                    Toast.makeText(this@ComplaintActivity, "投诉成功", Toast.LENGTH_SHORT).show()
                    // RESULT_OK tells the calling screen that the complaint was accepted.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

}
