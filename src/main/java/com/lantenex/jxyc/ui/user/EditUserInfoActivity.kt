/*
 * Screen where the signed-in user views and edits their avatar, nickname, gender and birthday. On
 * creation it loads the profile from "user/detail" using the id stored in MMKV, caches it in mUser
 * and fills the views. The nickname, sex and birthday handlers do nothing until that load has
 * succeeded. Each dialog result goes to updateInfo, which posts only the non-empty fields to
 * "user/updateInfo" and, on success, patches mUser and the matching view. Changing the avatar is a
 * chain: photo pick (request 0), crop (request 1), then compress, upload and update; any
 * successful update sets isEdit so RESULT_OK reaches the caller.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.CropImageActivity
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.BitmapUtils
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.User
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.ui.user.dialogs.EditNickDialog
import com.lantenex.jxyc.ui.user.dialogs.SelectSexDialog
import com.lantenex.jxyc.ui.user.dialogs.SelectYMDDialog
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_edit_user_info.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class EditUserInfoActivity : TitleActivity() {
    /**
     * Read once, on first access, from the default MMKV store; a later change to that key is not
     * seen by this activity instance.
     */
    private val userId: String by lazy { MMKV.defaultMMKV().decodeString("userId", "") }
    /**
     * Null until getData succeeds; the click listeners use mUser?.apply, so taps before the
     * profile arrives are ignored.
     */
    private var mUser: User? = null
    /**
     * Set by every successful update, so onDestroy can report RESULT_OK again.
     */
    private var isEdit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_info)
        setTitle(getString(R.string.str_edit_user_info))

        // Request code 0 is matched by the first branch of onActivityResult.
        headView.setOnClickListener { startActivityForResult<SelectPhotoDialog>(0) }
        tv_nick.setOnClickListener {
            mUser?.apply {
                val dialog = EditNickDialog()
                dialog.withArguments("content" to nickName)
                dialog.setDialogListener { _, content -> updateInfo(nick = content) }
                dialog.show(supportFragmentManager, "nick")
            }
        }
        tv_sex.setOnClickListener {
            mUser?.apply {
                val dialog = SelectSexDialog()
                dialog.withArguments("sex" to gender)
                dialog.setDialogListener { _, content -> updateInfo(sex = content) }
                dialog.show(supportFragmentManager, "sex")
            }
        }
        tv_birthday.setOnClickListener {
            mUser?.apply {
                val dialog = SelectYMDDialog()
                // The current time goes in as "max", and a birthday longer than 10 characters is
                // cut to its first 10, so "1990-05-12 08:00:00" becomes "1990-05-12"; shorter or
                // null values pass unchanged.
                dialog.withArguments(
                    "max" to System.currentTimeMillis()
                    , "content" to (if (!birthday.isNullOrEmpty() && birthday!!.length > 10) birthday?.substring(0, 10) else birthday)
                )
                dialog.setDialogListener { _, content -> updateInfo(birthday = content) }
                dialog.show(supportFragmentManager, "symd")
            }
        }

        showDialog()
        getData()
    }

    private fun getData() {
        // Only the id is sent; the reply is parsed into a User.
        Api.get().post("user/detail", mapOf("id" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<User>(this) {
                override fun onSuccess(user: User?, response: String?) {
                    // A null user leaves mUser null, so the edit taps stay inert.
                    if (user != null) {
                        mUser = user
                        refreshUI(user)
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * 刷新UI显示
     */
    fun refreshUI(user: User) {
        headView.setImageURI(user.avatar)
        et_nick.text = user.nickName
        tv_sex1.text = user.gender
        // Same 10-character cut as the birthday dialog argument, so the label shows only the date
        // part.
        tv_birthday1.text =
            if (!user.birthday.isNullOrEmpty() && user.birthday!!.length > 10) user.birthday?.substring(0, 10) else user.birthday
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // The picked photo's path is forwarded to CropImageActivity with mode 1, and its
            // result comes back under request code 1.
            if (requestCode == 0 && data != null) {
                startActivityForResult<CropImageActivity>(
                    1
                    , "uri" to data.getStringExtra(SelectPhotoDialog.PATH)
                    , "mode" to 1
                )
            } else if (requestCode == 1 && data != null) {
                // The crop result carries the cropped file path in "data"; the !! throws if that
                // extra is missing.
                uploadHead(data.getStringExtra("data")!!)
            }
        }
    }

    /**
     * 上传头像图片
     */
    private fun uploadHead(path: String) {
        showDialog()
        // Filled by the second flatMap, so onSuccess can apply the uploaded URL once the update
        // call returns.
        var avatar = ""
        Flowable.just(path)
            .ioScheduler()
            .flatMap {
                // Compression and upload run on the io scheduler; the value emitted by the
                // Flowable from uploadFile is the avatar URL.
                val file = BitmapUtils.compressImageFile(it)
                val url = Api.uploadFile(this, file)
                url
            }
            .flatMap {
                avatar = it
                val map = mutableMapOf<String, String>()
                map["id"] = userId
                map["avatar"] = avatar
                // Only id and avatar are sent here, whereas updateInfo builds its map from
                // optional arguments.
                Api.get().post("user/updateInfo", map.toRequestBody()).defaultScheduler()
            }
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(o: JsonObject?, response: String?) {
                    // Marks a change and reports RESULT_OK to the caller.
                    isEdit = true
                    setResult(Activity.RESULT_OK)
                    mUser?.avatar = avatar
                    headView.setImageURI(avatar)
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * Callers pass one named argument each. Null or empty values are left out of the request, so
     * an empty nickname from the dialog sends only the id.
     */
    private fun updateInfo(
        avatar: String? = null, nick: String? = null, sex: String? = null, birthday: String?
        = null) {

        val map = mutableMapOf<String, String>()
        map["id"] = userId
        if (!avatar.isNullOrEmpty()) map["avatar"] = avatar!!
        if (!nick.isNullOrEmpty()) map["nickName"] = nick!!
        if (!birthday.isNullOrEmpty()) map["birthday"] = birthday!!
        if (!sex.isNullOrEmpty()) map["gender"] = sex!!

        showDialog()
        Api.get().post("user/updateInfo", map.toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(o: JsonObject?, response: String?) {
                    isEdit = true
                    setResult(Activity.RESULT_OK)
                    // These checks mirror the map building, so only the fields that were sent are
                    // written back to mUser and the views.
                    if (!avatar.isNullOrEmpty()) {
                        mUser?.avatar = avatar
                        headView.setImageURI(avatar)
                    }
                    if (!nick.isNullOrEmpty()) {
                        mUser?.nickName = nick
                        et_nick.text = nick
                    }
                    if (!birthday.isNullOrEmpty()) {
                        mUser?.birthday = birthday
                        tv_birthday1.text = birthday
                    }
                    if (!sex.isNullOrEmpty()) {
                        mUser?.gender = sex
                        tv_sex1.text = sex
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    override fun onDestroy() {
        // RESULT_OK is set again just before super.onDestroy whenever any update has succeeded.
        if (isEdit) setResult(Activity.RESULT_OK)
        super.onDestroy()
    }

}
