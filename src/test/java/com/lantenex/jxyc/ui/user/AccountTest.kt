/*
 * Covers sign-in, sign-up and account screens against the stub server: SMS code and password
 * login, WeChat binding, area code choice, agreement links, lost-number recovery, the main
 * drawer's profile, the debug server setting and logout. Each flow starts an activity with
 * Robolectric, types into its views and picks up the next started screen with follow. back passes
 * a finished screen's result to the screen under it, which is how chains such as login, code and
 * profile screens unwind. Outcomes are read from toasts, from the default MMKV store (token,
 * userId, config) and from the stub server's user records.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import com.google.gson.Gson
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.TestBackend
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.models.Config
import com.lantenex.jxyc.models.WeChatInfo
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.MainActivity
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_valid_code.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.User
import stubs.server.md5

class AccountTest : AppTest() {

    /**
     * Fills in the phone, taps the agreement toggle once and taps next, so with a valid number the
     * next screen has already started when this returns. A second tap on the toggle clears the
     * agreement again.
     */
    private fun login(phone: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.et_phone.setText(phone)
        login.tv_protocol_agree.performClick()
        login.tv_next.performClick()
        return login
    }

    @Test
    fun smsCodeLogsARegisteredNumberIn() {
        val phone = TestBackend.newPhone()
        // Registered under the server's lock with no password (null), so the login goes to the SMS
        // code screen.
        val user = synchronized(server) { server.register(phone, "86", null) }
        val login = login(phone)
        val valid = follow(login, ValidCodeActivity::class)
        assertEquals("验证码已发送至+86 $phone", valid.tv_sent_code.text.toString())
        // Typing the code sends the login by itself; no button is pressed.
        assertEquals("登录成功", toastOf { valid.et_code.setText(server.smsCode(phone)) })
        waitFor { valid.isFinishing }
        // Token and nickname come from the server's user record and are stored in MMKV.
        assertEquals(user.token, MMKV.defaultMMKV().decodeString("token"))
        assertEquals(user.nickName, MMKV.defaultMMKV().decodeString("userNick"))
        // Once the code screen's result is passed back, login closes with RESULT_OK.
        back(login, valid)
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
    }

    @Test
    fun wrongCodeShowsTheServersMessage() {
        val phone = TestBackend.newPhone()
        synchronized(server) { server.register(phone, "86", null) }
        val valid = follow(login(phone), ValidCodeActivity::class)
        val code = server.smsCode(phone)!!
        // Picks a code that differs from the real one: 4321 when the real code is 1234, otherwise
        // 1234.
        assertEquals("验证码错误", toastOf { valid.et_code.setText(if (code == "1234") "4321" else "1234") })
        // A refused code stores no token.
        assertTrue(MMKV.defaultMMKV().decodeString("token").isNullOrEmpty())
    }

    @Test
    fun phoneAndAgreementAreCheckedBeforeAnyRequest() {
        lateinit var login: LoginActivity
        // login("") runs inside toastOf and assigns the activity from there, which is why login is
        // lateinit. An empty number gives error_phone_empty.
        assertEquals(app.getString(R.string.error_phone_empty), toastOf { login = login("") })
        // Seven digits are too few and give error_phone_format.
        login.et_phone.setText("1391234")
        assertEquals(app.getString(R.string.error_phone_format), toastOf { login.tv_next.performClick() })
        login.et_phone.setText(TestBackend.newPhone())
        // login already tapped the toggle once. This second tap clears the agreement, so a valid
        // number still stops at the agreement toast.
        login.tv_protocol_agree.performClick()
        assertEquals("请确定阅读并同意示例出行用户协议及隐私政策", toastOf { login.tv_next.performClick() })
        // None of the refused taps above starts another screen.
        assertTrue(shadowOf(login).nextStartedActivity == null)
    }

    @Test
    fun newNumberRegistersAndShowsItsNameInTheDrawer() {
        val phone = TestBackend.newPhone()
        val login = login(phone)
        // An unregistered number: after the code, the app opens PerfectLoginInfoActivity to finish
        // the account.
        val valid = follow(login, ValidCodeActivity::class)
        valid.et_code.setText(server.smsCode(phone))
        val perfect = follow(valid, PerfectLoginInfoActivity::class)
        val pwd = perfect.findViewById<EditText>(R.id.et_pwd)
        pwd.setText("12345")
        // Five characters are refused; abc123, with six, is accepted.
        assertEquals("密码不能少于6位", toastOf { perfect.findViewById<View>(R.id.tv_next).performClick() })
        pwd.setText("abc123")
        assertEquals("登录成功", toastOf { perfect.findViewById<View>(R.id.tv_next).performClick() })
        waitFor { perfect.isFinishing }
        val user = server.userByPhone(phone, "86")!!
        // The server keeps the md5 of the password, the same helper used elsewhere to seed
        // passwords.
        assertEquals(md5("abc123"), user.userPwd)
        back(valid, perfect)
        back(login, valid)
        assertTrue(login.isFinishing)

        // A fresh MainActivity loads the profile, so the drawer must show the new user's nickname.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor(message = "the name in the drawer") { main.findViewById<TextView>(R.id.tv_name).text.toString() == user.nickName }
    }

    @Test
    fun numberWithAPasswordLogsInWithIt() {
        val phone = TestBackend.newPhone()
        // With a stored password hash, next opens PwdLoginActivity instead of the code screen.
        val user = synchronized(server) { server.register(phone, "86", md5("abc123")) }
        val login = login(phone)
        val pwdLogin = follow(login, PwdLoginActivity::class)
        val pwd = pwdLogin.findViewById<EditText>(R.id.et_pwd)
        val next = pwdLogin.findViewById<View>(R.id.tv_next)
        // Empty, wrong (abc124) and right (abc123) passwords each give their own toast.
        assertEquals("密码不能为空", toastOf { next.performClick() })
        pwd.setText("abc124")
        assertEquals("密码错误", toastOf { next.performClick() })
        pwd.setText("abc123")
        assertEquals("登录成功", toastOf { next.performClick() })
        waitFor { pwdLogin.isFinishing }
        assertEquals(user.token, MMKV.defaultMMKV().decodeString("token"))
        back(login, pwdLogin)
        assertTrue(login.isFinishing)
    }

    @Test
    fun weChatLoginSaysWeChatIsMissing() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // WeChat is not installed here, so the WeChat button only shows a toast.
        assertEquals("请先安装微信！", toastOf { login.tv_wechat.performClick() })
    }

    @Test
    fun firstWeChatLoginBindsAPhoneNumber() {
        val phone = TestBackend.newPhone()
        val wx = WeChatInfo("wx-$phone").apply { nick = "微信用户"; head = "http://wx/head.png"; gender = "2" }
        // Opened as after a first WeChat login, with the openId, unionId and WeChatInfo passed as
        // openId, unionId and wxData extras.
        val bind = Robolectric.buildActivity(BindPhoneActivity::class.java,
            Intent(app, BindPhoneActivity::class.java).putExtra("openId", wx.openId).putExtra("unionId", "union").putExtra("wxData", wx))
            .setup().get()
        bind.findViewById<EditText>(R.id.et_phone).setText(phone)
        bind.findViewById<View>(R.id.tv_next).performClick()
        val valid = follow(bind, ValidCodeActivity::class)
        valid.et_code.setText(server.smsCode(phone))
        val perfect = follow(valid, PerfectLoginInfoActivity::class)
        // On the profile step tv_right is tapped instead of tv_next, and that logs in without a
        // password.
        assertEquals("登录成功", toastOf { perfect.tv_right.performClick() })
        waitFor { perfect.isFinishing }
        val user = server.userByPhone(phone, "86")!!
        // The new user takes the WeChat openId, the nickname and the gender, where gender "2" is
        // stored as 女.
        assertEquals(wx.openId, user.openId)
        assertEquals("微信用户", user.nickName)
        assertEquals("女", user.gender)
        // The openId is also kept in MMKV under wx_openId.
        assertEquals(wx.openId, MMKV.defaultMMKV().decodeString("wx_openId"))
        back(valid, perfect)
        back(bind, valid)
        assertTrue(bind.isFinishing)
    }

    @Test
    fun areaCodeIsPickedFromTheList() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.tv_prefix.performClick()
        val select = follow(login, SelectCountryCodeActivity::class)
        val list = firstList(select.window.decorView)!!
        // Waits until the codes have loaded. 美国 +1 serves as a marker that the list is not
        // filtered.
        waitFor(message = "the codes of assets/country_code.txt (aapt must package src/main/assets)") { rows(list).any { texts(it).contains("美国 +1") } }
        // the screen ignores the first change of the search box (the one its own binding makes): let it
        // pass the 300 ms debounce before typing
        Thread.sleep(400)
        waitFor { true }
        // The search box sits in a row of the same list, so it is looked up among the rows.
        rows(list).first { it.findViewById<View>(R.id.et_search_keyword) != null }
            .findViewById<EditText>(R.id.et_search_keyword).setText("香港")
        // The filter has applied once the 美国 +1 row is gone.
        waitFor(message = "the search") { rows(list).none { texts(it).contains("美国 +1") } }
        rows(list).first { texts(it).contains("中国香港 +852") }.performClick()
        // back passes the chosen code to login, whose prefix then reads +852.
        back(login, select)
        assertEquals("+852", login.tv_prefix.text.toString())
    }

    @Test
    fun agreementOpensItsPage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Waits until appSetting has loaded, so both links below are tapped with the settings
        // present.
        waitFor { (login.application as CApplication).appSetting.isNotEmpty() }
        login.tv_protocol.performClick()
        val page = waitForStarted(login)
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        // The agreement link opens WebViewActivity at BASE_URL plus api/h5/law, and the privacy
        // link at api/h5/privacy.
        assertEquals(Api.BASE_URL + "api/h5/law", page.getStringExtra("url"))
        login.tv_protocol1.performClick()
        assertEquals(Api.BASE_URL + "api/h5/privacy", waitForStarted(login).getStringExtra("url"))
    }

    @Test
    fun privacyLinkTappedBeforeTheSettingsLoadOpensThePrivacyPage() {
        (app as CApplication).appSetting.clear()
        // appSetting is cleared above, so the privacy link is tapped with no settings; it must
        // still pass both the privacy url and the title 隐私政策.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.tv_protocol1.performClick()
        val page = waitForStarted(login)
        assertEquals(Api.BASE_URL + "api/h5/privacy", page.getStringExtra("url"))
        assertEquals("隐私政策", page.getStringExtra("title"))
    }

    /** A registered number with an ID card, and the recovery screen reached from "can't get the code". */
    private fun lostNumber(): Triple<User, PhoneUnusedActivity, ValidOldPhoneActivity> {
        val phone = TestBackend.newPhone()
        // The ID card ends in 01011234, the last eight characters that the recovery screen asks
        // for.
        val user = synchronized(server) { server.register(phone, "86", null).apply { idCard = "110101199001011234" } }
        val unused = Robolectric.buildActivity(PhoneUnusedActivity::class.java).setup().get()
        // From PhoneUnusedActivity, tv_cant_get_code starts ValidOldPhoneActivity.
        unused.findViewById<View>(R.id.tv_cant_get_code).performClick()
        return Triple(user, unused, follow(unused, ValidOldPhoneActivity::class))
    }

    @Test
    fun lostNumberIsRecoveredWithTheIdCard() {
        val (user, unused, old) = lostNumber()
        val phone = user.phone
        old.findViewById<EditText>(R.id.et_phone).setText(phone)
        old.findViewById<EditText>(R.id.et_id_card).setText("0101")
        // Four characters give the length toast. 01019999 has eight but does not match the stored
        // card.
        assertEquals("请输入身份证后8位", toastOf { old.findViewById<View>(R.id.tv_next).performClick() })
        old.findViewById<EditText>(R.id.et_id_card).setText("01019999")
        assertEquals("手机号与身份证信息不匹配", toastOf { old.findViewById<View>(R.id.tv_next).performClick() })
        old.findViewById<EditText>(R.id.et_id_card).setText("01011234")
        old.findViewById<View>(R.id.tv_next).performClick()
        val newPhone = follow(old, SetNewPhoneActivity::class)
        val number = TestBackend.newPhone()
        newPhone.findViewById<EditText>(R.id.et_phone).setText(number)
        newPhone.findViewById<View>(R.id.tv_next).performClick()
        val valid = follow(newPhone, ValidCodeActivity::class)
        // The code screen is started with the type extra set to 4; with that, the right code gives
        // 手机号更新成功 instead of 登录成功.
        assertEquals(4, valid.intent.getIntExtra("type", 0))
        assertEquals("手机号更新成功", toastOf { valid.et_code.setText(server.smsCode(number)) })
        waitFor { valid.isFinishing }
        // Each back passes a result down the chain until PhoneUnusedActivity finishes.
        back(newPhone, valid)
        back(old, newPhone)
        back(unused, old)
        assertTrue(unused.isFinishing)
        // The same user record is now found under the new number.
        assertEquals(user, server.userByPhone(number, "86"))

        val relogin = follow(login(number), ValidCodeActivity::class)
        assertEquals("登录成功", toastOf { relogin.et_code.setText(server.smsCode(number)) })
        // A login with the new number reaches the same userId.
        assertEquals(user.id, MMKV.defaultMMKV().decodeString("userId"))
    }

    @Test
    fun lostNumberTypedWithSpacesIsTrimmed() {
        val (user, _, old) = lostNumber()
        val phone = user.phone
        // Spaces around the number still lead on to SetNewPhoneActivity.
        old.findViewById<EditText>(R.id.et_phone).setText(" $phone ")
        old.findViewById<EditText>(R.id.et_id_card).setText("01011234")
        old.findViewById<View>(R.id.tv_next).performClick()
        follow(old, SetNewPhoneActivity::class)
    }

    /** The drawer reads the profile again whenever the main screen comes back: an edited name, then another account's. */
    @Test
    fun drawerShowsTheCurrentAccountWhenTheMainScreenReturns() {
        val user = signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val name = main.get().findViewById<TextView>(R.id.tv_name)
        waitFor(message = "the name") { name.text.toString() == user.nickName }
        // While the screen is paused, the nickname changes on the server through user/updateInfo;
        // on resume the drawer must show 小李.
        main.pause()
        call(user, "user/updateInfo", "nickName" to "小李")
        main.resume()
        waitFor(message = "the edited name") { name.text.toString() == "小李" }
        main.pause()
        // Signing in as another user while paused must switch the drawer to that account on
        // resume.
        val other = signIn()
        main.resume()
        waitFor(message = "the other account") { name.text.toString() == other.nickName }
    }

    @Test
    fun serverAddressIsSavedForTheNextStart() {
        val debug = Robolectric.buildActivity(DebugSettingActivity::class.java).setup().get()
        val save = debug.findViewById<View>(R.id.tv_save)
        // The address, the socket ip and the port are checked in that order, and each missing
        // value gives its own toast.
        assertEquals("接口地址不能为空", toastOf { save.performClick() })
        debug.findViewById<EditText>(R.id.et_content).setText("http://127.0.0.1:9000/")
        debug.findViewById<EditText>(R.id.et_content1).setText("127.0.0.1")
        assertEquals("socket端口不能为空", toastOf { save.performClick() })
        debug.findViewById<EditText>(R.id.et_content2).setText("9001")
        assertEquals("保存成功，重启生效", toastOf { save.performClick() })
        // The setting is stored in MMKV under config as JSON, which Gson reads back into Config
        // with the port as a number.
        val config = Gson().fromJson(MMKV.defaultMMKV().decodeString("config"), Config::class.java)
        assertEquals("http://127.0.0.1:9000/", config.baseUrl)
        assertEquals("127.0.0.1", config.ip)
        assertEquals(9001, config.port)
        // Reset removes the config key, so decodeString returns null.
        assertEquals("重置成功，重启生效", toastOf { debug.findViewById<View>(R.id.tv_reset_default).performClick() })
        assertNull(MMKV.defaultMMKV().decodeString("config"))
    }

    @Test
    fun logoutForgetsTheLoginAndTheNextGateOpensLogin() {
        signIn()
        val more = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        more.findViewById<View>(R.id.tv_logout).performClick()
        val confirm = dialog(more, "cd")
        assertEquals("确定要退出当前登录账户么？", confirm.findViewById<TextView>(R.id.tv_content).text.toString())
        confirm.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(more.isFinishing)
        // MoreActivity finishes with result code 20 after the logout is confirmed.
        assertEquals(20, shadowOf(more).resultCode)
        assertTrue(MMKV.defaultMMKV().decodeString("token").isNullOrEmpty())
        assertTrue(MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the login cleared, tapping tv_home_me on a new MainActivity starts LoginActivity.
        main.findViewById<View>(R.id.tv_home_me).performClick()
        waitFor(message = "the login screen") { shadowOf(main).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
    }
}
