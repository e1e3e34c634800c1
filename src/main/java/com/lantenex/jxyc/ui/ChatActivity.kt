/*
 * Chat screen that, on creation, asks for microphone and external-storage write permission and
 * shows a toast asking for authorization if they are not all granted.
 */
package com.lantenex.jxyc.ui

import android.Manifest
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import com.lantenex.jxyc.R
import com.tbruyelle.rxpermissions2.RxPermissions

class ChatActivity : BaseActivity() {
    /**
     * Lazy, so the extras are read only on first use, after the intent is attached; id may be
     * null.
     */
    private val id by lazy { intent.getStringExtra("id") }
    private val type by lazy { intent.getIntExtra("type", 0) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        RxPermissions(this).request(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).defaultScheduler().subscribe {
            if (!it) {
                Toast.makeText(this, "请先授权录音必须的权限！", Toast.LENGTH_SHORT).show()
            }
        }.bind(this)
    }
}
