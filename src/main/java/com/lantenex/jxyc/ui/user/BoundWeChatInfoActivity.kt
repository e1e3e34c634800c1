/*
 * Shows the WeChat avatar and nickname cached in MMKV and lets the user unbind WeChat. The right
 * title action opens a ConfirmDialog, and confirming it calls cancelBound. That method sends
 * updateBindOpenId with empty openId and unionId for the stored userId. On success it removes the
 * local "wx_openId" entry, sets RESULT_OK and finishes.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.dialogs.ConfirmDialog
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.support.v4.withArguments

class BoundWeChatInfoActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bound_we_chat_info)
        title = "微信绑定"
        tv_right.text = "解绑"
        tv_right.setOnClickListener {
            showCancelBoundDialog()
        }


        // Values come from the default MMKV instance under "userHead" and "userNick" and may be
        // null if they were never stored.
        val headUrl = MMKV.defaultMMKV().decodeString("userHead")
        val nick = MMKV.defaultMMKV().decodeString("userNick")
        findViewById<SimpleDraweeView>(R.id.headView).setImageURI(headUrl)
        findViewById<TextView>(R.id.tv_name).text = nick

    }


    private fun showCancelBoundDialog() {
        val dialog = ConfirmDialog().withArguments("msg" to "要解除微信的绑定么？解绑后不能再使用微信快捷登录！", "right" to "解除", "title" to "解除绑定")
        dialog.setDialogListener { left, items ->
            if (left == 1) {
                cancelBound()
            }
        }
        dialog.show(supportFragmentManager, "cd")
    }

    private fun cancelBound() {
        // The progress dialog is shown with canCancel = false while the request is in flight.
        showDialog(canCancel = false)
        // userId may be null if it was never stored, and it is sent as is.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().get(
            "user/updateBindOpenId", mapOf(
                "openId" to "",
                "unionId" to "",
                "userId" to userId
            )
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean = true

                override fun onSuccess(t: JsonObject?, msg: String?) {
                    Toast.makeText(this@BoundWeChatInfoActivity, "解绑成功", Toast.LENGTH_SHORT).show()
                    // Only the "wx_openId" key is removed, so the cached userHead and userNick
                    // values stay in MMKV.
                    MMKV.defaultMMKV().removeValueForKey("wx_openId")
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

            })
    }

}
