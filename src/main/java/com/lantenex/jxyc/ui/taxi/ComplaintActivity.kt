/*
 * Collects a complaint reason from the radio group and optional text, then posts it with the MMKV
 * user id plus the driver and order ids from the launching intent. ComplaintSubmitSubscriber
 * handles the reply and closes the screen.
 */
package com.lantenex.jxyc.ui.taxi

import android.os.Bundle
import android.widget.RadioButton
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_complaint.*
import kotlin.collections.mutableMapOf
import kotlin.to

/**
 * 我要投诉
 */
class ComplaintActivity : TitleActivity() {
    // Read on first use; the value is null if the intent lacks the extra.
    private val driverId by lazy { intent.getStringExtra("driverId") }
    private val id by lazy { intent.getStringExtra("id") }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint)
        setTitle("我要投诉")

        tv_submit.setOnClickListener { submit() }
    }

    private fun submit() {
        // This local shadows the id property, which is why the map uses this.id.
        var id = rg.checkedRadioButtonId
        // RadioGroup reports -1 when no button is checked.
        if (id == -1) {
            Toast.makeText(this, "请选择投诉原因", Toast.LENGTH_SHORT).show()
            return
        }
        var detail = et_content.text.toString().trim()
        // Only the rb8 choice requires a description.
        if (rb8.isChecked && detail.isEmpty()) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }
        var userId = MMKV.defaultMMKV().decodeString("userId")

        var rb = rg.findViewById<RadioButton>(id)
        var content = rb.text.toString()

        val map = mutableMapOf("userId" to userId, "driverId" to driverId, "orderId" to this.id, "moduleId" to "3")
        // Optional keys are sent only when non-empty.
        if (detail.isNotEmpty()) {
            map["detail"] = detail
        }
        if (content.isNotEmpty()) {
            map["content"] = content
        }

        showDialog()
        Api.get().post("evaluationComplaint/complaint", map.toRequestBody()).defaultScheduler().subscribe(ComplaintSubmitSubscriber(true, this, this))
    }
}
