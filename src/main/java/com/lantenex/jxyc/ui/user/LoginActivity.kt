/*
 * Runs the login screen: it signs in by phone number or by WeChat and ends with RESULT_OK once a
 * sign-in elsewhere or here succeeds. A phone number is first checked against user/isRegist. The
 * result picks one of three paths: a code SMS for a registered user (type 2), a code SMS for a new
 * user (type 3), or the password screen. WeChat sign-in fetches the profile through UMShareAPI,
 * then calls user/wechatAuth, and either stores the session and loads user/detail or sends the
 * user to phone binding. The user-agreement and privacy links come from app settings kept on
 * CApplication, fetched only when that cache is empty.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.optString
import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.AppSetting
import com.lantenex.jxyc.models.User
import com.lantenex.jxyc.models.WeChatInfo
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.net.RespSubscriber
import com.lantenex.jxyc.utils.PayUtil
import com.lantenex.jxyc.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class LoginActivity : TitleActivity() {
    /**
     * Area code sent with every request. It starts as the China code, and next() uses it to choose
     * the validation rule.
     */
    var prefix = ""
    private val shareApi: UMShareAPI by lazy {
        UMShareAPI.get(this)
    }
    /**
     * Relative paths of the agreement (lawH5) and privacy (userPrivacyPolicy) pages, filled by
     * refreshData. An empty value means settings have not arrived yet.
     */
    private var protocol = ""
    private var protocol1 = ""
    /**
     * Tells refreshData which page to open after a fetch started by a link tap; true means the
     * privacy link was tapped.
     */
    private var jumpToPrivacy = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setTitle(getString(R.string.str_login))
        prefix = getString(R.string.str_china_code)

        tv_prefix.setOnClickListener {
            // Request code 0 is handled in onActivityResult, which reads the chosen code from the
            // "code" extra.
            startActivityForResult<SelectCountryCodeActivity>(0)
        }
        tv_no_longer_use.setOnClickListener {
            startActivity<PhoneUnusedActivity>()
        }
        tv_next.setOnClickListener {
            next()
        }
        tv_wechat.setOnClickListener {
            wxLogin()
        }
        tv_protocol.setOnClickListener {
            // Settings not loaded yet: fetch them with needJump = true so refreshData opens the
            // page once the data arrives.
            if (protocol.isEmpty()) {
                jumpToPrivacy = false
                showDialog()
                getAppSetting(true)
            } else {
                startActivity<WebViewActivity>(
                    "url" to Api.BASE_URL + protocol,
                    "title" to "用户协议"
                )
            }
        }
        tv_protocol1.setOnClickListener {
            if (protocol1.isEmpty()) {
                jumpToPrivacy = true
                showDialog()
                getAppSetting(true)
            } else {
                startActivity<WebViewActivity>(
                    "url" to Api.BASE_URL + protocol1,
                    "title" to "隐私政策"
                )
            }
        }
        tv_protocol_agree.setOnClickListener {
            // The selected state doubles as the agreement checkbox that next() requires.
            it.isSelected = !it.isSelected
        }
        // Rapid taps (each within 500 ms) open the debug settings
        tvDebug.setOnClickListener(object : View.OnClickListener {
            private var count = 0
            private var lastTime = 0L

            override fun onClick(v: View) {
                val currentTimeMillis = System.currentTimeMillis()
                // A first tap counts as a zero gap, so it scores 1. Fifteen taps each under 500 ms
                // apart reach count 15. A slower tap resets to 0, not 1, so after a pause sixteen
                // taps are needed.
                if (lastTime == 0L) lastTime = currentTimeMillis
                if (currentTimeMillis - lastTime < 500) count++
                else count = 0
                lastTime = currentTimeMillis
                val total = 15
                if (count >= total) {
                    count = 0
                    startActivity<DebugSettingActivity>()
                }
            }
        })

        // After 300 ms of quiet typing the Next button is enabled only when the field holds text.
        val disposable = et_phone.afterTextChangeEvents()
            .debounce(300, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe { tv_next.isEnabled = !(it.editable.isNullOrEmpty()) }
        disposable.bind(this)

        tv_no_longer_use.paint.apply {
            flags = Paint.UNDERLINE_TEXT_FLAG
            isAntiAlias = true
        }
        // Starts disabled so Next cannot be tapped before the first debounced text event.
        tv_next.isEnabled = false
        (application as? CApplication)?.apply {
            // If settings are cached, the links are filled from them. The return exits onCreate,
            // because apply is inline, so no loading dialog or fetch happens.
            if (!appSetting.isNullOrEmpty()) {
                refreshData(appSetting)
                return
            }
        }
        showDialog()
        getAppSetting()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded first so the WeChat authorization flow receives its result whatever the
        // request code.
        shareApi.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when {
                // Requests 1 (password login) and 2 (code verification or phone binding) both mean
                // sign-in finished, so this screen passes RESULT_OK on and closes.
                requestCode == 0 && data != null -> {
                    prefix = data.getStringExtra("code")
                    tv_prefix.text = getString(R.string.str_country_code, prefix)
                }
                requestCode == 2 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                requestCode == 1 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    private fun next() {
        val phone = et_phone.text.toString()
        if (phone.isEmpty()) {
            toast(R.string.error_phone_empty)
            return
        }
        // China numbers must pass isValidPhone. Any other area code only needs at least 8
        // characters, so "1234567" is rejected and "12345678" passes.
        if (prefix == getString(R.string.str_china_code)) {
            if (!phone.isValidPhone()) {
                toast(R.string.error_phone_format)
                return
            }
        } else if (phone.length < 8) {
            toast(R.string.error_phone_format)
            return
        }
        val isAgree = tv_protocol_agree.isSelected
        if (!isAgree) {
            toast("请确定阅读并同意示例出行用户协议及隐私政策")
            return
        }
        next(phone)
    }

    /**
     * Shows the loading dialog. The outcome of user/isRegist picks the next step: success sends a
     * type-2 SMS. Error code 1 whose message contains "未注册" sends a type-3 SMS. Code 2 opens
     * password login with request 1. Any other error is shown as a toast.
     */
    private fun next(phone: String) {
        showDialog()
        Api.get()
            .get("user/isRegist", mapOf("phone" to phone, "areaNo" to prefix))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this@LoginActivity) {
                override fun showToast(): Boolean {
                    return false
                }

                override fun onSuccess(data: JsonObject?, message: String?) {
                    sendSms(phone, 2)
                }

                override fun onError(code: Int, error: String) {
                    super.onError(code, error)
                    when {
                        code == 1 && error.contains("未注册") -> sendSms(phone, 3)
                        code == 2 -> startActivityForResult<PwdLoginActivity>(
                            1,
                            "phone" to phone,
                            "areaNo" to prefix
                        )
                        else -> toast(error)
                    }
                }
            })
    }

    /**
     * The request always sends codeType "0". The type argument is only forwarded to
     * ValidCodeActivity, whose result (request 2) finishes this screen.
     */
    internal fun sendSms(phone: String, type: Int) {
        Api.get()
            .post("smsRecord/sendSms", mapOf("phone" to phone, "areaNo" to prefix, "codeType" to "0"))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(data: JsonObject?, message: String?) {
                    startActivityForResult<ValidCodeActivity>(
                        2,
                        "phone" to phone,
                        "areaNo" to prefix,
                        "type" to type
                    )
                }

                override fun onError(code: Int, error: String) {
                    super.onError(code, error)
                }
            })
    }

    private fun wxLogin() {
        // WeChat is registered before the install check, and onDestroy unregisters it.
        PayUtil.initWeChatPay(this, "WECHAT_APP_ID")
        if (!PayUtil.checkSupportWeChat(this)) {
            toast("请先安装微信！")
            return
        }

        // onStart shows the loading dialog, and each of onComplete, onCancel and onError dismisses
        // it.
        shareApi.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            override fun onComplete(p0: SHARE_MEDIA?, p1: Int, p2: MutableMap<String, String>?) {
                dismissDialog()
                log(this, p2)
                if (p2 != null) {
                    // Missing keys become empty strings, so thirdLogin always receives non-null
                    // values.
                    val openId = p2["openid"] ?: ""
                    val unionId = p2["unionid"] ?: ""
                    val nick = p2["name"] ?: ""
                    val gender = p2["gender"] ?: ""
                    val icon = p2["iconurl"] ?: ""
                    thirdLogin(nick, openId, unionId, icon, gender)
                } else {
                    toast("拉取微信信息异常！")
                }
            }

            override fun onCancel(p0: SHARE_MEDIA?, p1: Int) {
                toast("取消登录")
                dismissDialog()
            }

            override fun onError(p0: SHARE_MEDIA?, p1: Int, p2: Throwable?) {
                toast("微信登录异常！")
                dismissDialog()
            }

            override fun onStart(p0: SHARE_MEDIA?) {
                showDialog()
            }
        })
    }

    /**
     * Calls user/wechatAuth with the open and union IDs. A response holding "id" is a known
     * account: its id, randomKey and token are saved to MMKV before getUserInfo loads the profile.
     * A response without "id", or error code 1 saying "未注册", opens BindPhoneActivity with request
     * 2 and the WeChat profile. Other errors are toasted.
     */
    private fun thirdLogin(nickName: String, openId: String, unionId: String, head: String, gender: String) {
        // The profile is carried to phone binding only. It is not sent to wechatAuth.
        val wxData = WeChatInfo(openId).apply {
            nick = nickName
            this.head = head
            this.gender = gender
        }
        Api.get()
            .post("user/wechatAuth", mapOf("openId" to openId, "unionId" to unionId))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean {
                    return false
                }

                override fun onSuccess(data: JsonObject?, message: String?) {
                    if (data != null && data.has("id")) {
                        val id = data.optString("id")
                        val randomKey = data.optString("randomKey")
                        val token = data.optString("token")
                        MMKV.defaultMMKV().encode("userId", id)
                        MMKV.defaultMMKV().encode("randomKey", randomKey)
                        MMKV.defaultMMKV().encode("token", token)
                        getUserInfo(id)
                    } else {
                        startActivityForResult<BindPhoneActivity>(2, "openId" to openId, "unionId" to unionId, "wxData" to wxData)
                    }
                }

                override fun onError(code: Int, error: String) {
                    super.onError(code, error)
                    if (code == 1 && error.contains("未注册"))
                        startActivityForResult<BindPhoneActivity>(2, "openId" to openId, "unionId" to unionId, "wxData" to wxData)
                    else {
                        toast(error)
                    }
                }
            })
    }

    /**
     * Unlike the other calls, this one posts a request body built from the map. On success it
     * saves the chat account, phone, area code, avatar, nickname and openId to MMKV. It finishes
     * with RESULT_OK even when the returned user is null.
     */
    internal fun getUserInfo(userId: String) {
        showDialog()
        Api.get()
            .post("user/detail", mapOf("id" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<User>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(data: User?, message: String?) {
                    toast("登录成功")
                    data?.apply {
                        MMKV.defaultMMKV().encode("easeMobAccount", this.easemobId)
                        MMKV.defaultMMKV().encode("easeMobPWD", this.easemobPwd)
                        MMKV.defaultMMKV().encode("userPhone", this.phone)
                        MMKV.defaultMMKV().encode("userPhoneArea", this.areaNo)
                        MMKV.defaultMMKV().encode("userHead", this.avatar)
                        MMKV.defaultMMKV().encode("userNick", this.nickName)
                        MMKV.defaultMMKV().encode("wx_openId", this.openId)
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(code: Int, error: String) {
                    super.onError(code, error)
                }
            })
    }

    /**
     * needJump is true only when a link tap started the fetch. The startup fetch leaves it false,
     * so no page opens then.
     */
    private fun getAppSetting(needJump: Boolean = false) {
        Api.get()
            .get("more/queryAppSet")
            .defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(data: ArrayList<AppSetting>?, message: String?) {
                    (application as? CApplication)?.apply {
                        // A null result is cached as an empty list. isNullOrEmpty in onCreate then
                        // treats the cache as absent, so the next launch fetches again.
                        appSetting = data ?: arrayListOf()
                    }
                    refreshData(data, needJump)
                }

                override fun onError(code: Int, error: String) {
                    super.onError(code, error)
                }
            })
    }

    /**
     * Scans every setting. If a key repeats, the last value wins, and a null valueStr becomes "".
     */
    internal fun refreshData(data: ArrayList<AppSetting>?, needJump: Boolean = false) {
        data?.forEach {
            if (it.keyStr == "lawH5") {
                protocol = it.valueStr ?: ""
            } else if (it.keyStr == "userPrivacyPolicy") {
                protocol1 = it.valueStr ?: ""
            }
        }
        if (needJump && jumpToPrivacy) {
            startActivity<WebViewActivity>(
                "url" to Api.BASE_URL + protocol1,
                "title" to "隐私政策"
            )
        } else if (needJump) {
            // This opens the lawH5 address unless the privacy link started the fetch. If that key
            // was missing, the address is BASE_URL alone.
            startActivity<WebViewActivity>(
                "url" to Api.BASE_URL + protocol,
                "title" to "用户协议及隐私政策"
            )
        }
    }

    /**
     * Balances the WeChat registration made in wxLogin.
     */
    override fun onDestroy() {
        super.onDestroy()
        PayUtil.unregisterApp()
    }
}
