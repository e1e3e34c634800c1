/*
 * Shows the privacy-number protection screen and switches that protection on the server. The
 * "openSecretPhone" value in MMKV sets the button label when the screen is created. Each tap posts
 * the user id, stores the returned status under the same key and relabels the button. The label
 * always names the action the next tap would take.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import com.google.gson.JsonPrimitive
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_safe_phone_number.*

class SafePhoneNumberActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_phone_number)
        setTitle("隐私号码保护")
        // The default of 1 means a user with no stored value is treated as protected, so the
        // button offers "关闭保护".
        if (MMKV.defaultMMKV().decodeInt("openSecretPhone", 1) == 1) {
            tv_action.text = "关闭保护"
        } else {
            tv_action.text = "开启保护"
        }
        tv_action.setOnClickListener { openSecretPhone() }
    }

    /**
     * 提交隐私号码保护设置，并按返回的状态更新按钮文字
     */
    private fun openSecretPhone() {
        showDialog()
        // decodeString gives null when no id was saved, and that value goes into the request map
        // as it is.
        val uid = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post(
            "safeZone/openSecretPhone",
            mapOf(
                "userId" to uid,
            ).toRequestBody()
        )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonPrimitive>(this) {
                override fun onSuccess(t: JsonPrimitive?, msg: String?) {
                    (t as? JsonPrimitive)?.let {
                        val status = it.asInt
                        MMKV.defaultMMKV().encode("openSecretPhone", status)
                        // Only 0 counts as off; any other returned number, such as 2, is shown as
                        // on.
                        if (status == 0) {
                            tv_action.text = "开启保护"
                        } else {
                            tv_action.text = "关闭保护"
                        }
                    }

                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(error: Int, msg: String) {
                    super.onError(error, msg)
                }
            })
    }

}
