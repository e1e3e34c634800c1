/*
 * Lets a debug user replace the HTTP base address and the socket host and port. Save checks that
 * all three fields are non-blank, packs them into a Config, serialises it with Gson and writes the
 * JSON under the MMKV key "config"; reset deletes that key. Nothing here reapplies the values to
 * the running app, which is why both toasts ask for a restart. On open, a stored config only
 * decides whether the fields are prefilled, and the prefilled text comes from Api's current
 * values, not from the stored JSON.
 */
package com.lantenex.jxyc.ui.user

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import com.google.gson.Gson
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Config
import com.lantenex.jxyc.net.Api
import com.tencent.mmkv.MMKV

class DebugSettingActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_setting_activty)
        setTitle("设置请求地址")
        findViewById<TextView>(R.id.tv_save).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // Each field is trimmed first, so input of only spaces counts as empty and is
                // rejected below.
                val baseUrl = findViewById<EditText>(R.id.et_content).text.toString().trim()
                val socketUrl = findViewById<EditText>(R.id.et_content1).text.toString().trim()
                val port = findViewById<EditText>(R.id.et_content2).text.toString().trim()
                if (baseUrl.isEmpty()){
                    Toast.makeText(this@DebugSettingActivity,"接口地址不能为空",Toast.LENGTH_SHORT).show()
                    return
                }
                if (socketUrl.isEmpty()){
                    Toast.makeText(this@DebugSettingActivity,"socket地址不能为空",Toast.LENGTH_SHORT).show()
                    return
                }
                if (port.isEmpty()){
                    Toast.makeText(this@DebugSettingActivity,"socket端口不能为空",Toast.LENGTH_SHORT).show()
                    return
                }
                val config = Config(socketUrl)
                config.baseUrl = baseUrl
                // toInt parses the port as a base-10 Int, e.g. "8080" gives 8080; the field must
                // hold digits within Int range.
                config.port = port.toInt()
                val json = Gson().toJson(config)
                // Writes under the same key each time, so a new save replaces any earlier config.
                MMKV.defaultMMKV().encode("config",json)
                Toast.makeText(this@DebugSettingActivity,"保存成功，重启生效",Toast.LENGTH_SHORT).show()
            }
        })

        findViewById<TextView>(R.id.tv_reset_default).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                MMKV.defaultMMKV().removeValueForKey("config")
                Toast.makeText(this@DebugSettingActivity,"重置成功，重启生效",Toast.LENGTH_SHORT).show()
            }

        })
        // With a stored config, show the addresses currently in use
        val json = MMKV.defaultMMKV().decodeString("config")
        if(!json.isNullOrEmpty()){
            findViewById<EditText>(R.id.et_content).setText(Api.BASE_IP)
            findViewById<EditText>(R.id.et_content1).setText(Api.SOCKET_SERVER)
            findViewById<EditText>(R.id.et_content2).setText(Api.SOCKET_PORT.toString())
        }
    }
}
