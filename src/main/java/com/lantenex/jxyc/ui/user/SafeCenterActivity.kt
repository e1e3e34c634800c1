/*
 * Runs the account security screen, where each row opens a sub-screen and the status label beside
 * it is filled from MMKV values or from server calls. refreshState rereads MMKV on every resume so
 * labels catch changes made in sub-screens, while getData loads the emergency contact list at
 * creation and again when the contact screen returns without RESULT_OK. The trade password row
 * asks the wallet endpoint whether a pay password exists, caching bank card details along the way.
 * WeChat binding authorizes through UMShareAPI, sends the ids to the server, then caches the open
 * id so the label reads bound.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.hidePhone
import cn.kt.baselib.utils.optString

import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.PayUtil
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA

import kotlinx.android.synthetic.main.activity_safe_center.*

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class SafeCenterActivity : TitleActivity() {

    /**
     * Holds the wallet's payPwd value, or "1" after a trade password is set under request code 5;
     * while empty, a tap on the trade password row queries the server before choosing a screen.
     */
    private var payPwd = ""

    /**
     * Set by getData from the contact list and sent to EmergencyContactActivity as the
     * "hasContact" extra; it stays false until the first list response arrives.
     */
    private var hasContact = false

    /**
     * Created on first use, which is either the WeChat authorization or the first onActivityResult
     * call.
     */
    private val shareApi: UMShareAPI by lazy {
        UMShareAPI.get(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_center)

        setTitle(getString(R.string.str_safe_center))

        tv_emergency_contact.setOnClickListener {
            startActivityForResult<EmergencyContactActivity>(0, "hasContact" to hasContact)
        }

        tv_phone.setOnClickListener {
            startActivityForResult<MyPhoneActivity>(1)
        }

        tv_pwd.setOnClickListener {
            startActivityForResult<ValidPhoneActivity>(2)
        }

        tv_trade_pwd.setOnClickListener {
            // Once payPwd is non-empty the wallet request is skipped and verification opens
            // directly.
            if (payPwd.isNotEmpty())
                startActivityForResult<ValidTradePwdActivity>(3)
            else checkPayPwd()
        }

        tv_auth.setOnClickListener {
            startActivityForResult<RealNameAuthenticationActivity>(7)
        }

        tv_phone_safe.setOnClickListener {
            startActivityForResult<SafePhoneNumberActivity>(8)
        }

        tv_wechat_state.setOnClickListener {
            // The cached open id decides the branch, so a device that bound WeChat earlier goes
            // straight to the bound info screen.
            val weChatId: String = MMKV.defaultMMKV().decodeString("wx_openId", "")
            if (weChatId.isNotEmpty()) {
                startActivityForResult<BoundWeChatInfoActivity>(9)
            } else {
                getWeChatAuthInfo()
            }
        }

        // A loading dialog is shown before the contact list request starts.
        showDialog()
        getData()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from any sub-screen, so the labels follow
        // what those screens wrote to MMKV.
        refreshState()
    }

    private fun refreshState() {
        val userPhone = MMKV.defaultMMKV().decodeString("userPhone", "")

        val phoneArea = MMKV.defaultMMKV().decodeString("userPhoneArea", "")
        // With area "86" the label reads "+86 " followed by whatever hidePhone returns for the
        // cached number.
        tv_phone1.text = "+$phoneArea ${hidePhone(userPhone)}"

        val realName = MMKV.defaultMMKV().decodeString("realName")
        if (realName.isNullOrEmpty()) {
            tv_auth1.text = "未认证"
            tv_auth1.setTextColor(ContextCompat.getColor(this, R.color.red))
        } else {
            tv_auth1.text = "已认证"
            tv_auth1.setTextColor(ContextCompat.getColor(this, R.color.color_b0b))
        }

        // A missing openSecretPhone key decodes to the default 1 and shows as enabled; only a
        // stored 0 shows it as off.
        if (MMKV.defaultMMKV().decodeInt("openSecretPhone", 1) == 0) {
            tv_phone_safe1.text = "未开启"
            tv_phone_safe1.setTextColor(ContextCompat.getColor(this, R.color.red))
        } else {
            tv_phone_safe1.text = "已开启"
            tv_phone_safe1.setTextColor(ContextCompat.getColor(this, R.color.color_b0b))
        }

        val openId = MMKV.defaultMMKV().decodeString("wx_openId")
        if (openId.isNullOrEmpty()) {
            tv_wechat_state1.text = "未绑定"
            tv_wechat_state1.setTextColor(ContextCompat.getColor(this, R.color.red))
        } else {
            tv_wechat_state1.text = "已绑定"
            tv_wechat_state1.setTextColor(ContextCompat.getColor(this, R.color.color_b0b))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed to UMShareAPI, which the WeChat authorization in
        // getWeChatAuthInfo needs in order to report back.
        shareApi.onActivityResult(requestCode,resultCode,data)

        // Only two codes act on RESULT_OK: 5 records payPwd as "1" so the next tap verifies
        // instead of setting, and 2 passes RESULT_OK to this screen's caller and closes it. Codes
        // 3, 7, 8 and 9 change nothing here beyond what onResume refreshes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 5)
                payPwd = "1"
            else if (requestCode == 2) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else {
            // Any non-OK return from the contact screen, including back navigation, reloads the
            // list so hasContact and its label follow edits made there.
            if (requestCode == 0)
                getData()
        }
    }

    private fun getData() {

        val userId = MMKV.defaultMMKV().decodeString("userId")

        Api.get()
            .post("userEmergencyContact/list", mapOf("userId" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(object :
                RespSubscriber<ArrayList<EmergencyContact>>(this as RequestHelper) {

                override fun showToast(): Boolean = true

                override fun onSuccess(result: ArrayList<EmergencyContact>?, msg: String?) {
                    // Null and empty lists are treated alike as having no contact.
                    if (result == null || result.isEmpty()) {
                        hasContact = false
                        tv_emergency_contact1.text = "尚未添加"
                        tv_emergency_contact1.setTextColor(
                            ContextCompat.getColor(
                                this@SafeCenterActivity,
                                R.color.red
                            )
                        )
                    } else {
                        hasContact = true
                        tv_emergency_contact1.text = "已添加"
                        tv_emergency_contact1.setTextColor(
                            ContextCompat.getColor(
                                this@SafeCenterActivity,
                                R.color.color_b0b
                            )
                        )
                    }
                }
            })
    }

    private fun checkPayPwd() {
        // The non-cancelable dialog keeps the screen blocked while the wallet request is pending.
        showDialog(canCancel = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get()
            .post("wallet/home", mapOf("id" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {

                override fun showToast(): Boolean = true

                override fun onSuccess(result: JsonObject?, msg: String?) {
                    if (result != null) {
                        // This value picks the next screen below: non-empty opens verification
                        // under code 3, empty opens setting a password under code 5; a null result
                        // opens neither.
                        payPwd = result.optString("payPwd")
                        //存储钱包信息
                        if (result.has("cardNo")) {
                            // Bank fields are cached only when cardNo is present; otherwise
                            // earlier cached values stay as they were.
                            val cardNo = result.optString("cardNo")
                            val bankName = result.optString("bankName")
                            val name = result.optString("ownerName")
                            MMKV.defaultMMKV().apply {
                                encode("bankCard", cardNo)
                                encode("bankName", bankName)
                                encode("bankCardUserName", name)
                            }
                        }
                        if (payPwd.isNotEmpty()) {
                            startActivityForResult<ValidTradePwdActivity>(3)
                        } else {
                            startActivityForResult<SetTradePwd2Activity>(5)
                        }
                    }
                }
            })
    }

    private fun getWeChatAuthInfo(){
        PayUtil.initWeChatPay(this@SafeCenterActivity, "YOUR_WECHAT_APP_ID")

        // Stops with a toast when the check fails, so UMeng authorization is requested only when
        // the check passes.
        if(!PayUtil.checkSupportWeChat(this)){
            toast("请先安装微信！")
            return
        }

        // The loading dialog opens in onStart and is dismissed in onComplete, onCancel and
        // onError.
        shareApi.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, object: UMAuthListener {
            override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>?) {

                dismissDialog()

                if(data != null){
                    // Missing keys become empty strings, so bindWeChat always gets non-null values
                    // even if the platform omits unionid.
                    val openId = data["openid"] ?:""
                    val unionId = data["unionid"] ?:""
                    val name = data["name"]?:""
                    val head = data["iconurl"]?:""

                    // name and head are passed on, but only openId, unionId and userId go into the
                    // request.
                    bindWeChat(name,head,openId,unionId)
                }else{
                    toast("拉取微信信息异常！")
                }
            }

            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                toast("取消授权")
                dismissDialog()
            }

            override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
                toast("授权异常")
                dismissDialog()
                t?.printStackTrace()
            }

            override fun onStart(platform: SHARE_MEDIA?) {
                showDialog()
            }

        } )

    }

    private fun bindWeChat(name:String, head:String ,openId:String ,unionId:String){

        showDialog(canCancel = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val param = mapOf(
            "openId" to openId,
            "unionId" to unionId,
            "userId" to userId
        )
        // Sent as a GET with query parameters, unlike the POST bodies used by getData and
        // checkPayPwd.
        Api.get().get("user/updateBindOpenId",param)
            .defaultScheduler()
            .subscribe(object: RespSubscriber<JsonObject>(this as RequestHelper) {

                override fun showToast(): Boolean = true

                override fun onSuccess(result: JsonObject?, msg: String?) {
                    toast("绑定成功")

                    // The open id is cached only after the server reports success, and
                    // refreshState then switches the WeChat label to bound; without success
                    // nothing is stored.
                    MMKV.defaultMMKV().encode("wx_openId", openId)
                    refreshState()
                }
            })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Called whether or not getWeChatAuthInfo ever ran, pairing with the initWeChatPay
        // registration made there.
        PayUtil.unregisterApp()
    }

}
