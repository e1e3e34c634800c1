/*
 * Edits a ride remark made of three preset checkbox phrases plus free text, joined by commas. The
 * result is returned as the "remark" extra. On open, the incoming "content" is split on commas,
 * known phrases tick their boxes, and the remaining pieces refill the text field. submit rebuilds
 * the string in the reverse direction.
 */
package com.lantenex.jxyc.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind

import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R

import kotlinx.android.synthetic.main.activity_set_remark.*

/**
 * Description : 设置备注页
 */
class SetRemarkActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_remark)
        setTitle(getString(R.string.str_remark))
        tv_right.text = getString(R.string.str_confirm)
        tv_right.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        tv_right.setOnClickListener {
            submit()
        }
        // skipInitialValue leaves the counter untouched until the first edit. After that it shows
        // 60 minus the text length, so 12 characters shows 48.
        val disposable = et_content.afterTextChangeEvents().skipInitialValue().subscribe {
            if (it.editable != null) {
                tv_count.text = (60 - it.editable.toString().length).toString()
            }
        }
        bind(disposable, this)
        //获取备注信息
        val content = intent.getStringExtra("content")
        if (content.isNotEmpty()) {
            // Each comma piece either ticks a box or is rejoined into the free text in its
            // original order. For example, "不爱聊天,带宠物,有行李" ticks cb3 and fills "带宠物,有行李".
            val array = content.split(",")
            val sb = StringBuilder()
            if (array.isNotEmpty()) {
                array.forEach {
                    when (it) {
                        "愿等15分钟" -> {
                            cb2.isChecked = true
                        }
                        "不爱聊天" -> {
                            cb3.isChecked = true
                        }
                        "开双闪等我" -> {
                            cb1.isChecked = true
                        }
                        else -> {
                            if (sb.isNotEmpty()) sb.append(",")
                            sb.append(it)
                        }
                    }
                }
            }
            et_content.setText(sb)
        }
    }

    // Checked box labels are appended in order cb1, cb2, cb3, each followed by a comma, and then
    // the free text is added. With cb1 and cb3 checked and no text, the result is "label1,label3";
    // with text "x" it is "label1,label3,x".
    private fun submit() {
        val sb = StringBuilder()
        if (cb1.isChecked) {
            sb.append(cb1.text.toString()).append(",")
        }
        if (cb2.isChecked) {
            sb.append(cb2.text.toString()).append(",")
        }
        if (cb3.isChecked) {
            sb.append(cb3.text.toString()).append(",")
        }
        val content = et_content.text.toString()
        val intent = Intent()
        // With no boxes checked and no text, an empty remark is returned right away.
        if (sb.isEmpty() && content.isEmpty()) {
            intent.putExtra("remark", "")
            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }
        if (content.isNotEmpty()) {
            sb.append(content)
        } else if (sb.endsWith(",")) {
            sb.deleteCharAt(sb.length - 1)
        }
        intent.putExtra("remark", sb.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
