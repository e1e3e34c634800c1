/*
 * Tests the profile editor: replacing the avatar, and changing the nickname, gender and birthday.
 * `open` signs in and waits until the stub server's nickname is shown. The tests then answer the
 * screen's started activities with `receiveResult`, or drive its dialog fragments by tag. Each
 * change is checked both on screen and on the stub user record, which the test looks up by the
 * phone number the app stored.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.activity.CropImageActivity
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.widget.MDatePicker
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class ProfileTest : AppTest() {

    /**
     * Waiting for the nickname ensures the profile request has finished before any edit is made.
     */
    private fun open(): EditUserInfoActivity {
        val user = signIn()
        val edit = Robolectric.buildActivity(EditUserInfoActivity::class.java).setup().get()
        waitFor(message = "the profile") { edit.findViewById<TextView>(R.id.et_nick).text.toString() == user.nickName }
        return edit
    }

    @Test
    fun newAvatarIsUploadedAndSaved() {
        val edit = open()
        // Finds the stub record by the phone the app saved in MMKV and the country code "86"; the
        // test changes and reads this record.
        val user = server.userByPhone(MMKV.defaultMMKV().decodeString("userPhone"), "86")!!
        edit.findViewById<View>(R.id.headView).performClick()
        val pick = waitForStarted(edit)
        assertEquals(SelectPhotoDialog::class.java.name, pick.component?.className)
        val photo = File(app.cacheDir, "photo.png")
        // Writes a real 200×100 PNG so the later compression step has an image it can decode.
        photo.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Stands in for the photo picker returning the file path; the editor should then start the
        // crop screen.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra(SelectPhotoDialog.PATH, photo.path))
        val crop = waitForStarted(edit)
        assertEquals(CropImageActivity::class.java.name, crop.component?.className)
        // The picked path is forwarded to the crop screen unchanged under the "uri" extra.
        assertEquals(photo.path, crop.getStringExtra("uri"))
        // The crop result carries the same file path back; this triggers the upload.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("data", photo.path))
        waitFor(message = "the new avatar") { user.avatar.isNotEmpty() }
        assertTrue(user.avatar.startsWith(server.baseUrl + "files/"))
        // compressed to JPEG before the upload
        val stored = server.files[user.avatar.substringAfterLast('/')]!!
        // The first two bytes -1 and -40 are 0xFF 0xD8, the JPEG start-of-image marker, so the
        // stored file is JPEG rather than the PNG that was picked.
        assertArrayEquals(byteArrayOf(-1, -40), stored.copyOf(2))
    }

    @Test
    fun nickGenderAndBirthdayAreSaved() {
        val edit = open()
        val user = server.userByPhone(MMKV.defaultMMKV().decodeString("userPhone"), "86")!!

        edit.findViewById<View>(R.id.tv_nick).performClick()
        var nick = dialog(edit, "nick")
        // Whitespace-only input counts as empty and gets the empty-name toast.
        nick.findViewById<EditText>(R.id.et_content).setText("  ")
        assertEquals("昵称不能为空", toastOf { nick.findViewById<View>(R.id.tv_sure).performClick() })
        nick.findViewById<EditText>(R.id.et_content).setText("小王")
        nick.findViewById<View>(R.id.tv_sure).performClick()
        waitFor(message = "the nickname") { edit.findViewById<TextView>(R.id.et_nick).text.toString() == "小王" }
        assertEquals("小王", user.nickName)

        edit.findViewById<View>(R.id.tv_sex).performClick()
        dialog(edit, "sex").findViewById<View>(R.id.tv_female).performClick()
        waitFor(message = "the gender") { edit.findViewById<TextView>(R.id.tv_sex1).text.toString() == "女" }
        assertEquals("女", user.gender)

        edit.findViewById<View>(R.id.tv_birthday).performClick()
        val ymd = dialog(edit, "symd")
        // Month index 4 is shown as 05, so the picker counts months from zero.
        ymd.findViewById<MDatePicker>(R.id.mDatePicker).updateDate(1990, 4, 20)
        ymd.findViewById<View>(R.id.tv_sure).performClick()
        waitFor(message = "the birthday") { edit.findViewById<TextView>(R.id.tv_birthday1).text.toString() == "1990-05-20" }
        assertEquals("1990-05-20", user.birthday)
    }
}
