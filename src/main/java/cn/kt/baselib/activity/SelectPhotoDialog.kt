/*
 * Bottom-anchored, dialog-style activity offering camera, album or cancel. Each choice first
 * checks that some app can handle the intent, then starts it for a result. The returned image is
 * saved as a JPEG in the cache directory, and its absolute path is returned under PATH. A
 * cancelled result, or one without data, is ignored silently; a failed save shows a toast and
 * leaves the dialog open.
 */
package cn.kt.baselib.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.lantenex.jxyc.R
import java.io.File
import java.io.FileOutputStream

/**
 * 选择图片（拍照或相册），结果 extra [PATH] 为本地图片文件路径
 */
class SelectPhotoDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_dialog_select_photo)
        // Full width and content height, placed at the bottom of the window.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)
        findViewById<View>(R.id.base_tv_camera).setOnClickListener {
            start(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
        }
        findViewById<View>(R.id.base_tv_album).setOnClickListener {
            start(Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), REQUEST_ALBUM)
        }
        findViewById<View>(R.id.base_tv_cancel).setOnClickListener { finish() }
    }

    private fun start(intent: Intent, requestCode: Int) {
        // With no matching activity, startActivityForResult would throw ActivityNotFoundException,
        // so the user gets a toast instead.
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, "没有可用的应用", Toast.LENGTH_SHORT).show()
            return
        }
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return
        val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        val saved = try {
            when (requestCode) {
                REQUEST_CAMERA -> {
                    // Without an output URI, the capture intent returns only a small bitmap in the
                    // "data" extra, and that bitmap is what gets saved.
                    val bitmap = data.extras?.get("data") as? Bitmap
                    // let yields the Boolean from compress when a bitmap exists and null
                    // otherwise, so saved is true whenever a bitmap was present, whatever compress
                    // returned.
                    bitmap?.let { b -> FileOutputStream(file).use { b.compress(Bitmap.CompressFormat.JPEG, 100, it) } } != null
                }
                REQUEST_ALBUM -> copy(data.data, file)
                else -> false
            }
        } catch (e: Exception) {
            // Stream or decoding errors from either branch count as a failed save and lead to the
            // toast below.
            e.printStackTrace()
            false
        }
        if (saved) {
            setResult(Activity.RESULT_OK, Intent().putExtra(PATH, file.absolutePath))
            finish()
        } else {
            Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun copy(uri: Uri?, file: File): Boolean {
        // A null URI or a null stream returns false before any output file is created.
        val input = uri?.let { contentResolver.openInputStream(it) } ?: return false
        input.use { i -> FileOutputStream(file).use { i.copyTo(it) } }
        return true
    }

    companion object {
        const val PATH = "path"
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_ALBUM = 2
    }
}
