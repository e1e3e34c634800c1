/*
 * Lets the user file a complaint about a driver on an order: the label of the chosen radio button
 * and optional typed text are posted to the complaint endpoint. The driver and order ids come from
 * the launch intent, and the user id comes from the default MMKV store. On success the screen
 * shows a toast, sets RESULT_OK and finishes, so the launching screen can react. Failures go to
 * RespSubscriber's own handling, and the screen stays open.
 */
package com.lantenex.jxyc.ui.special_car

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
import com.lantenex.jxyc.ui.express_car.net.EC_Api
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

/**
 * 投诉
 */
class ComplaintActivity : TitleActivity() {

    /**
     * Read from the launch intent on first use; it is null when the extra is absent, and that null
     * goes into the request map.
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
        val radioGroup = findViewById<RadioGroup>(R.id.rg)

        val checkedId = radioGroup.checkedRadioButtonId

        // RadioGroup reports -1 when no button is checked, so choosing a reason is required before
        // anything is sent.
        if (checkedId == -1) {
            Toast.makeText(this, "请选择投诉原因", Toast.LENGTH_SHORT).show()
            return
        }

        val et_content = findViewById<EditText>(R.id.et_content)
        val content = et_content.text.toString().trim()
        val rb8 = findViewById<RadioButton>(R.id.rb8)
        if (rb8.isChecked) {
            //选中rb8时必须填写具体描述
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
                return
            }
        }
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Finds the checked button by its id so that its visible label becomes the reason; for
        // example, picking rb8 sends rb8's label as content and the typed text as detail.
        val rd = this.findViewById<RadioGroup>(R.id.rg).findViewById<RadioButton>(
            checkedId
        )
        val reason = rd.text.toString()
        // moduleId is fixed at "4" for every complaint sent from this screen. The optional keys
        // below are added only when they are non-empty, so blank values are left out of the body.
        val map = mutableMapOf(
            "userId" to userId,
            "driverId" to driverId,
            "orderId" to id,
            "moduleId" to "4"
        )

        if (content.isNotEmpty()) {
            map["detail"] = content
        }
        if (reason.isNotEmpty()) {
            map["content"] = reason
        }

        showDialog()
        defaultScheduler(
            Api.get().post(EC_Api.COMPLAINT, map.toRequestBody())
        ).subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun onSuccess(t: JsonObject?, msg: String?) {
                val result = t
                Toast.makeText(this@ComplaintActivity, "投诉成功", Toast.LENGTH_SHORT).show()
                // RESULT_OK tells the caller the complaint was accepted; leaving the screen any
                // other way keeps Android's default canceled result.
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
