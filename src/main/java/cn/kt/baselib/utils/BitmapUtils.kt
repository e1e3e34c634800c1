/*
 * Shrinks an image file by decoding it at a power-of-two sample size and writing the result as a
 * JPEG to a new temp file.
 */
package cn.kt.baselib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {

    private const val MAX_SIDE = 1280
    private const val QUALITY = 80

    /**
     * 压缩图片：长边不超过1280，JPEG质量80，写入临时文件。图片无法解码时返回原文件
     */
    @JvmStatic
    fun compressImageFile(path: String): File {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        var sample = 1
        // Doubles the sample until the longer side divided by it is at most 1280: for 4000x3000
        // the checks give 4000, 2000 and 1000, so the sample is 4. If the bounds cannot be read,
        // the sizes are -1, the sample stays 1, and the decode below returns null.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return File(path)
        // The caller owns the returned file; nothing here deletes it.
        val file = File.createTempFile("compress", ".jpg")
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it)
        }
        bitmap.recycle()
        return file
    }
}
