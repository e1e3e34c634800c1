package com.lantenex.jxyc.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.BitmapUtils
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.getVersionName

import com.lantenex.jxyc.R
import com.lantenex.jxyc.fragments.RongChatFragment
import com.tbruyelle.rxpermissions2.RxPermissions

import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

import java.io.File

import org.jetbrains.anko.support.v4.withArguments

class RongChatActivity : TitleActivity() {
    private val id: String by lazy { intent.getStringExtra("id") }
    /**
     * Falls back to 0 when the intent has no "type" extra; it is first read when onCreate builds
     * the fragment.
     */
    private val type: Int by lazy {
        val bundle = intent.getIntExtra("type", 0);
        Log.d("RongIM","Bundle = $bundle}")
        bundle
    }
    private var fragment: RongChatFragment? = null

    companion object {
        fun startChat(ctx: Context, targetId: String, title: String, type: Int) {
            val bundle = Bundle()
            bundle.putInt("type",type)
            RongIM.getInstance().startConversation(ctx, Conversation.ConversationType.PRIVATE, targetId, title, bundle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        //通过intent.getData().getQueryParameter("")的方式获取传递过来的参数
        val bundle = intent.data
        // Null when the activity was started without a data URI or the URI has no "title"
        // parameter.
        title = bundle?.getQueryParameter("title")
        // RxPermissions emits true only if all three permissions are granted; a denial shows a
        // toast, but the chat still opens.
        RxPermissions(this).request(
                "android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE").defaultScheduler().subscribe {
            if (!it) {
                Toast.makeText(this, "请先授权录音必须的权限！", Toast.LENGTH_SHORT).show()
            }
        }.bind(this)

        // Kept in a field so that onActivityResult can send the captured image through this same
        // fragment.
        fragment = RongChatFragment().withArguments(
                "type" to type
        )
        // commitAllowingStateLoss lets the replace go through even after the activity's state has
        // been saved.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment!!).commitAllowingStateLoss()
        getVersionName()
    }

    private var tempFile: File? = null
    fun takePic() {
        val cameraIntent = Intent("android.media.action.IMAGE_CAPTURE")
         // Named by the current millis, with random digits added by createTempFile, in the app's
         // external pictures dir; onActivityResult reads it back.
         tempFile = File.createTempFile(
             System.currentTimeMillis().toString(), ".jpg",
            getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        var uri = Uri.fromFile(tempFile)
        cameraIntent.putExtra("orientation", 0)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        }else{
            //sdk 24及以上通过ContentResolver插入媒体库获取Uri
            val values = ContentValues(1)
            values.put( MediaStore.Images.Media.DATA, tempFile?.absolutePath)
            val contentUri = contentResolver?.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, contentUri)
        }
        // 135 must match the request code that onActivityResult checks.
        startActivityForResult(cameraIntent, 135)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture or any other request code is ignored, and the temp file is left as
        // it is.
        if (resultCode == Activity.RESULT_OK && requestCode == 135) {
            Log.d("RongIM", "获取图片,文件路径 = ${tempFile?.absolutePath}")
            Log.d("RongIM", "获取图片,文件存在 = ${tempFile?.exists()}")
            tempFile?.let {
                if (it.exists()){
                    val bitmapFile = BitmapUtils.compressImageFile(it.absolutePath)
                    var local = bitmapFile.absolutePath
                    Log.d("RongIM", "获取本地图片地址是$local")
                    if (!local.startsWith("file")) {
                        local = "file://$local"
                    }
                    // With no fragment, the photo is dropped and not sent.
                    fragment?:return
                    fragment!!.sendImage(local)
                }

            }

        }

    }
}
