/*
 * Shows a complaint form for one order and driver and checks that a reason is picked, and that a
 * description is typed when rb8 is the picked reason. It then posts the user, driver, order,
 * reason text and optional detail to the complaint endpoint. On success it hands RESULT_OK back to
 * the caller and closes.
 */
package com.lantenex.jxyc.ui.express_car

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

//投诉
class ComplaintActivity : TitleActivity() {
    /**
     * Both ids are read from intent extras only on first use; either may be null, and a null is
     * still sent in the request map.
     */
    private val driverId: String? by lazy { intent.getStringExtra("driverId") }
    private val id: String? by lazy { intent.getStringExtra("id") }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)
        setTitle("我要投诉")

        findViewById<TextView>(R.id.tv_submit).setOnClickListener { submit() }

    }

    private fun submit() {

        val rg = findViewById<RadioGroup>(R.id.rg)
        val rgId = rg.checkedRadioButtonId
        // RadioGroup reports -1 when no button is checked, so nothing is sent until a reason is
        // chosen.
        if (rgId == -1) {
            Toast.makeText(this@ComplaintActivity, "请选择投诉原因", Toast.LENGTH_SHORT).show()
            return
        }
        val et = findViewById<EditText>(R.id.et_content)
        val inputContent = et.text.toString().trim()
        val rb8 = findViewById<RadioButton>(R.id.rb8)
        // For every other reason the free text is optional; only the rb8 choice requires it.
        if (rb8.isChecked && inputContent.isEmpty()) {
            Toast.makeText(this@ComplaintActivity, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }
        val userId = MMKV.defaultMMKV().decodeString("userId")

        val checkedButton = rg.findViewById<RadioButton>(rgId)
        val content = checkedButton.text.toString()
        // The reason sent is the checked button's visible label. Values may be null, since the
        // user id comes from MMKV and may be absent.
        val params = mutableMapOf<String, String?>("userId" to userId, "driverId" to driverId, "orderId" to id, "moduleId" to "2")
        // Detail and content keys are added only when non-empty, so blank text is left out of the
        // request entirely.
        if (inputContent.isNotEmpty())
            params["detail"] = inputContent
        if (content.isNotEmpty())
            params["content"] = content

        showDialog()
        Api.get().post("evaluationComplaint/complaint", params.toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(data: JsonObject?, msg: String?) {
                        Toast.makeText(this@ComplaintActivity, "投诉成功", Toast.LENGTH_SHORT).show()
                        // The caller can use RESULT_OK to tell that a complaint was filed.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }

                    override fun showToast(): Boolean = true
                })
    }
}
