/*
 * Shows a feedback form, checks that the text is not empty, and posts it with the stored userId
 * and a fixed userType of "1" to the "more/feedback" endpoint. The screen closes only when the
 * request succeeds. A text-change subscription, bound to the activity's lifecycle, updates a
 * remaining-count label separately from submission.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.LengthEditText

import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.textChanges
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_feed_back.*

class FeedBackActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)
        setTitle(getString(R.string.str_feed_back))

        tv_right.text = getString(R.string.str_submit)

        tv_right.setOnClickListener {
            feedBack()
        }

        // ASCII characters count as half a character toward the 200 limit
        et_content.textChanges().skipInitialValue().subscribe {
            // Worked example: three ASCII letters give 1.5, so the label shows (200 - 1.5).toInt()
            // = 198, because toInt truncates toward zero.
            var length = 0.0
            (it ?: "").forEach { c ->
                length += if (c.toInt() < 128) {
                    0.5
                } else {
                    1.0
                }
            }

            // The label is not capped at zero. A weighted length of 201 shows -1, and submission
            // does not check it.
            tv_count.text = getString(R.string.str_feed_back_count, (200 - length).toInt())
        }.bind(this)
    }

    private fun feedBack() {
        // The cast throws ClassCastException if the layout's et_content is not a LengthEditText.
        val msg = et_content as LengthEditText
        val content = msg.text.toString()
        // Only an empty string is rejected. Text of only spaces is not empty and is sent.
        if (content.isEmpty()) {
            Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        // If no "userId" entry is stored, the empty default is sent as the userId.
        val userId = MMKV.defaultMMKV().decodeString("userId", "")

        showDialog()
        Api.get()
                .post("more/feedback", mapOf(
                        "content" to content,
                        "userId" to userId,
                        "userType" to "1"
                ).toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject?>(this) {

                    override fun showToast(): Boolean {
                        return true
                    }

                    // The activity closes only here. After an error the user stays on the form
                    // with the text intact and can press submit again.
                    override fun onSuccess(data: JsonObject?, msg: String?) {
                        Toast.makeText(this@FeedBackActivity, "感谢你的反馈，我们将及时处理！", Toast.LENGTH_SHORT).show()
                        this@FeedBackActivity.finish()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }

                })
    }

}
