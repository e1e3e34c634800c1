package com.lantenex.jxyc.ui.user

import android.app.Activity
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.TestBackend
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_valid_code.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlin.reflect.KClass

/** Starts the screen that [from] asked for, as Android would, and checks its class. */
fun <T : Activity> AppTest.follow(from: Activity, cls: KClass<T>): T {
    val intent = waitForStarted(from)
    assertEquals(cls.java.name, intent.component?.className)
    return Robolectric.buildActivity(cls.java, intent).setup().get()
}

/** Hands the result of the finished [child] back to [parent], as Android does. */
fun back(parent: Activity, child: Activity) {
    assertTrue(child.isFinishing)
    val shadow = shadowOf(child)
    shadowOf(parent).receiveResult(child.intent, shadow.resultCode, shadow.resultIntent)
}

class AccountTest : AppTest() {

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
        val user = synchronized(server) { server.register(phone, "86", null) }
        val login = login(phone)
        val valid = follow(login, ValidCodeActivity::class)
        valid.et_code.setText(server.smsCode(phone))
        assertEquals("登录成功", waitForToast())
        waitFor { valid.isFinishing }
        assertEquals(user.token, MMKV.defaultMMKV().decodeString("token"))
        assertEquals(user.nickName, MMKV.defaultMMKV().decodeString("userNick"))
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
        valid.et_code.setText(if (code == "1234") "4321" else "1234")
        assertEquals("验证码错误", waitForToast())
        assertTrue(MMKV.defaultMMKV().decodeString("token").isNullOrEmpty())
    }

    @Test
    fun phoneIsCheckedBeforeAnyRequest() {
        val login = login("")
        assertEquals(login.getString(R.string.error_phone_empty), waitForToast())
        login.et_phone.setText("1391234")
        login.tv_next.performClick()
        assertEquals(login.getString(R.string.error_phone_format), waitForToast())
    }
}
