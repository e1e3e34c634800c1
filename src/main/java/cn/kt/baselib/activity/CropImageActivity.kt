/*
 * Shows an image given as a file path or as a content or file URI; on confirm it writes a JPEG
 * copy to the cache directory and returns its path. In mode 1 the preview is a screen-width square
 * with centre crop, and the saved image is the centred square. After that, any image whose longer
 * side exceeds 800 pixels is scaled down proportionally. If decoding fails, the activity shows a
 * toast and finishes at once.
 */
package cn.kt.baselib.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import cn.kt.baselib.utils.screenWidth
import cn.kt.baselib.utils.visible
import com.lantenex.jxyc.R
import java.io.File
import java.io.FileOutputStream

/**
 * 裁剪图片：extra "uri" 图片（文件路径或uri），"mode" 为1时裁成正方形（取中间部分），
 * 其它只缩小。结果 extra "data" 为裁剪后的文件路径
 */
class CropImageActivity : TitleActivity() {

    private var bitmap: Bitmap? = null
    /**
     * The default of 1 means a caller that omits "mode" gets square cropping.
     */
    private val mode by lazy { intent.getIntExtra("mode", 1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity_crop)
        title = "裁剪图片"
        bitmap = decode(intent.getStringExtra("uri"))
        if (bitmap == null) {
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val imageView = findViewById<ImageView>(R.id.base_iv_crop)
        if (mode == 1) {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams.height = screenWidth()
        }
        imageView.setImageBitmap(bitmap)
        tv_right.text = "确定"
        tv_right.visible()
        tv_right.setOnClickListener { crop() }
    }

    private fun decode(uri: String?): Bitmap? {
        if (uri.isNullOrEmpty()) return null
        return try {
            // URIs with these two schemes are read through the content resolver; any other string
            // is treated as a file path. A null stream or a decode failure yields a null bitmap,
            // and onCreate then shows a toast and finishes.
            if (uri.startsWith("content://") || uri.startsWith("file://")) {
                contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
            } else {
                BitmapFactory.decodeFile(uri)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun crop() {
        val source = bitmap ?: return
        var result = source
        if (mode == 1) {
            val side = Math.min(source.width, source.height)
            // The offsets centre the square: for a 1200x800 source, side is 800, the x offset is
            // (1200-800)/2 = 200 and the y offset is 0.
            result = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        }
        val max = Math.max(result.width, result.height)
        if (max > MAX_SIDE) {
            // Integer scaling keeps the aspect ratio: 1000x600 becomes 1000*800/1000 = 800 by
            // 600*800/1000 = 480. Multiplying before dividing keeps the ratio from truncating to
            // zero.
            result = Bitmap.createScaledBitmap(result, result.width * MAX_SIDE / max, result.height * MAX_SIDE / max, true)
        }
        // The timestamped name keeps successive crops from overwriting one another.
        val file = File(cacheDir, "crop_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(Activity.RESULT_OK, Intent().putExtra("data", file.absolutePath))
        finish()
    }

    companion object {
        private const val MAX_SIDE = 800
    }
}
