/*
 * Lets the user submit a real-name check, or shows the result of one already done. On create, a
 * stored realName in MMKV decides the mode: if it is present, the masked name and ID number are
 * shown read-only and the submit button and photo area are hidden. Otherwise, debounced typing and
 * the front and back photo picks (request codes 0 and 1) each call checkState, which enables
 * submit only when all four inputs are present. auth checks the inputs again, uploads the
 * compressed front photo and then the back one, and posts the upload results with the text fields.
 * On success it stores the name and ID number so the next open starts read-only.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.BitmapUtils
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.hideIdCard
import cn.kt.baselib.utils.hideName
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.visible

import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_real_name_authentication.*

import org.jetbrains.anko.startActivityForResult

class RealNameAuthenticationActivity : TitleActivity() {

    /**
     * Local file paths from SelectPhotoDialog. Empty means no photo has been chosen yet, which
     * both checkState and auth test.
     */
    private var frontImage: String = ""
    private var backImage: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_real_name_authentication)
        setTitle(getString(R.string.str_real_name_auth))
        val name = MMKV.defaultMMKV().decodeString("realName")
        val idCard = MMKV.defaultMMKV().decodeString("idCard")
        if (name.isNullOrEmpty()) {
            et_name.isEnabled = true
            et_id_card.isEnabled = true
            visible(tv_next)
            visible(rl_images)
        } else {
            // Show the stored values masked and read-only
            et_name.setText(hideName(name))
            et_name.isEnabled = false

            // Relies on idCard being stored whenever realName is, since the !! throws on null.
            et_id_card.setText(hideIdCard(idCard!!))
            et_id_card.isEnabled = false
            gone(tv_next)
            gone(rl_images)
        }



        // skipInitialValue drops the emission made on subscribe, and debounce waits for a 300 ms
        // pause in typing. mainScheduler is needed because debounce delivers off the main thread
        // by default, and checkState touches views.
        et_name
            .afterTextChangeEvents()
            .skipInitialValue()
            .debounce(300, TimeUnit.MILLISECONDS)
            .mainScheduler()
            .subscribe { checkState() }
            .bind(this)

        et_id_card
            .afterTextChangeEvents()
            .skipInitialValue()
            .debounce(300, TimeUnit.MILLISECONDS)
            .mainScheduler()
            .subscribe { checkState() }
            .bind(this)

        imageFrontView.setOnClickListener {
            // The request code chooses which field onActivityResult fills: 0 is the front photo
            // and 1 is the back.
            startActivityForResult<SelectPhotoDialog>(0)
        }

        imageBackView.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(1)
        }

        tv_next.setOnClickListener {
            auth()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick returns early, so any earlier path and preview stay in place.
        if (resultCode != Activity.RESULT_OK) return

        when {
            requestCode == 0 && data != null -> {
                frontImage = data.getStringExtra(SelectPhotoDialog.PATH)
                imageFrontView.setImageURI("file://$frontImage")
                checkState()
            }

            requestCode == 1 && data != null -> {
                backImage = data.getStringExtra(SelectPhotoDialog.PATH)
                imageBackView.setImageURI("file://$backImage")
                checkState()
            }
        }
    }

    private fun checkState() {
        val name = et_name.text.toString().trim()
        val idCard = et_id_card.text.toString().trim()

        // For example, with name "Li", an ID number typed and only the front photo chosen,
        // backImage is empty, so the button stays disabled.
        tv_next.isEnabled = name.isNotEmpty() && idCard.isNotEmpty() && frontImage.isNotEmpty() && backImage.isNotEmpty()
    }

    private fun auth() {
        val name = et_name.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        val idCard = et_id_card.text.toString().trim()
        if (idCard.isEmpty()) {
            Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        // Only the length is tested: a 17-character number is rejected, but any 15- or
        // 18-character string passes.
        if (idCard.length != 15 && idCard.length != 18) {
            Toast.makeText(this, "身份证号格式不正确", Toast.LENGTH_SHORT).show()
            return
        }

        if (frontImage.isEmpty()) {
            Toast.makeText(this, "请上传身份证正面照片", Toast.LENGTH_SHORT).show()
            return
        }

        if (backImage.isEmpty()) {
            Toast.makeText(this, "请上传身份证背面照片", Toast.LENGTH_SHORT).show()
            return
        }

        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Carries the front upload result across flatMap steps. It is set in the second step and
        // read in the third.
        var idImageA: String = ""

        showDialog()
        // Each step starts only after the previous one emits, so the back photo is uploaded only
        // after the front one. An error from either upload ends the chain before user/realNameAuth
        // is posted.
        Flowable
            .just(frontImage)
            .ioScheduler()
            .flatMap { Api.uploadFile(this, BitmapUtils.compressImageFile(it)) }
            .flatMap {
                idImageA = it
                Api.uploadFile(this, BitmapUtils.compressImageFile(backImage))
            }
            .flatMap {
                // Here it is the result of the back photo upload.
                Api.get().post("user/realNameAuth", mapOf(
                    "id" to userId,
                    "idCard" to idCard,
                    "realName" to name,
                    "idCardImgA" to idImageA,
                    "idCardImgB" to it
                ).toRequestBody()).ioScheduler()
            }
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(t: JsonObject?, s: String?) {

                    Toast.makeText(this@RealNameAuthenticationActivity, "认证成功", Toast.LENGTH_SHORT).show()
                    // Stored as the home screen stores them from the profile. On the next open,
                    // the fields show masked and read-only.
                    MMKV.defaultMMKV().encode("realName", name)
                    // These are the same keys that onCreate reads to choose read-only mode.
                    MMKV.defaultMMKV().encode("idCard", idCard)
                    // Closes this screen and reports RESULT_OK to the caller.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast(): Boolean = true
            })
    }
}
