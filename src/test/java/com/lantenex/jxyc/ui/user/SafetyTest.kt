/*
 * Tests the safety center and the screens it leads to: login password, bound phone, real-name
 * check, privacy number, WeChat binding and emergency contacts. Each test signs in through
 * `UserTest` and opens a screen. It steps through child screens with `follow`, then passes results
 * back with `returnResult` so the parent refreshes. Results are checked against the stub server's
 * user record and the MMKV store. Some tests seed state straight into the stub server under its
 * lock before a screen loads it.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Switch
import android.widget.TextView
import cn.kt.baselib.activity.SelectPhotoDialog
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.TestBackend
import com.lantenex.jxyc.ui.MainActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.User
import stubs.server.md5
import java.io.File

class SafetyTest : UserTest() {

    /**
     * Keeps the first three and last four digits, for example 13800000001 becomes 138****0001, the
     * same form the screens use.
     */
    private fun masked(phone: String) = phone.take(3) + "****" + phone.takeLast(4)

    /**
     * Seeds a contact straight into the stub record, under the server's monitor, with a fresh id
     * from the server and trip sharing off ("0").
     */
    private fun contact(u: User, name: String, phone: String) = synchronized(server) {
        u.contacts += JsonObject().apply {
            addProperty("id", server.next()); addProperty("contactName", name); addProperty("contactPhone", phone)
            addProperty("isShareOrder", "0")
        }
    }

    /** The safety center, then the contact list it opens. */
    private fun contacts(): Pair<SafeCenterActivity, EmergencyContactActivity> {
        // Waits for the contact status text before clicking, so the screen has loaded its data
        // first.
        val s = open<SafeCenterActivity>()
        waitFor { text(s, R.id.tv_emergency_contact1).isNotEmpty() }
        click(s, R.id.tv_emergency_contact)
        // Returns both screens so a test can hand results back to the safety center after leaving
        // the list.
        return s to follow(s)
    }

    @Test
    fun safetyCenterShowsEachState() {
        // A fresh number means no contacts, no real-name check and no WeChat binding, which the
        // default labels below rely on.
        val phone = TestBackend.newPhone()
        signIn(phone)
        val s = open<SafeCenterActivity>()
        waitFor { text(s, R.id.tv_emergency_contact1) == "尚未添加" }
        assertEquals("+86 ${masked(phone)}", text(s, R.id.tv_phone1))
        assertEquals("未认证", text(s, R.id.tv_auth1))
        // New users start with privacy number protection on.
        assertEquals("已开启", text(s, R.id.tv_phone_safe1))
        assertEquals("未绑定", text(s, R.id.tv_wechat_state1))
    }

    @Test
    fun loginPasswordSetAfterAnSmsCheckThenLogsOut() {
        val phone = TestBackend.newPhone()
        val u = signIn(phone)
        val s = open<SafeCenterActivity>()
        click(s, R.id.tv_pwd)
        val v = follow<ValidPhoneActivity>(s)
        assertEquals("设置登录密码需先验证您的手机号+86 ${masked(phone)}", text(v, R.id.tv_tip))
        assertEquals("发送成功", toastOf(v, R.id.tv_get_code))
        // Reads the code the stub server recorded for this phone, as a user would read it from an
        // SMS.
        type(v, R.id.et_code, server.smsCode(phone)!!)
        click(v, R.id.tv_next)
        val p = follow<SetLoginPwdActivity>(v)
        assertEquals("密码不能为空", toastOf(p, R.id.tv_submit))
        type(p, R.id.et_pwd, "abc12")
        // Five characters are rejected; the six typed next are accepted.
        assertEquals("密码不能少于6位", toastOf(p, R.id.tv_submit))
        type(p, R.id.et_pwd, "abc123")
        click(p, R.id.tv_submit)
        val d = dialog(p, "cd")
        assertTrue(texts(d).contains("密码修改成功,请重新登录！"))
        click(d, R.id.tv_right)
        // The stub keeps the MD5 of the password; lowercasing makes the comparison independent of
        // hex letter case.
        assertEquals(md5("abc123"), u.userPwd.lowercase())
        // The stored user id is gone, so the success dialog also signs the user out.
        assertNull(MMKV.defaultMMKV().decodeString("userId"))
        returnResult(p, v)
        returnResult(v, s)
        assertTrue(s.isFinishing)
        // The safety center finishes with RESULT_OK after the results pass back up the chain.
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
    }

    @Test
    fun changeTheBoundPhone() {
        val phone = TestBackend.newPhone()
        val u = signIn(phone)
        val s = open<SafeCenterActivity>()
        click(s, R.id.tv_phone)
        val m = follow<MyPhoneActivity>(s)
        assertEquals("您当前的手机号：+86 ${masked(phone)}", text(m, R.id.tv_phone))
        click(m, R.id.tv_change_phone)
        val d = dialog(m, "cbp")
        // Seven digits is not a valid phone number.
        d.findViewById<TextView>(R.id.et_phone).text = "1380000"
        // Clears the recorded toasts so `waitForToast` reports the toast from this click, not an
        // earlier one.
        ShadowToastReset()
        click(d, R.id.tv_get_code)
        assertEquals("手机号格式不正确", waitForToast())
        val newPhone = TestBackend.newPhone()
        d.findViewById<TextView>(R.id.et_phone).text = newPhone
        click(d, R.id.tv_get_code)
        // The code request is asynchronous; the test waits until the stub server has issued the
        // code.
        waitFor { server.smsCode(newPhone) != null }
        d.findViewById<TextView>(R.id.et_code).text = server.smsCode(newPhone)
        click(d, R.id.tv_change_phone)
        // The stub record must take the new number before the screen is expected to show it.
        waitFor { u.phone == newPhone }
        waitFor { text(m, R.id.tv_phone) == "您当前的手机号：+86 ${masked(newPhone)}" }
        m.finish()
        returnResult(m, s)
        assertEquals("+86 ${masked(newPhone)}", text(s, R.id.tv_phone1))
    }

    @Test
    fun realNameAuthentication() {
        val u = signIn()
        val s = open<SafeCenterActivity>()
        click(s, R.id.tv_auth)
        val r = follow<RealNameAuthenticationActivity>(s)
        type(r, R.id.et_name, "张三")
        type(r, R.id.et_id_card, "1101011990")
        // The file's bytes do not form an image; the screen is only handed the path.
        val photo = File.createTempFile("idcard", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Front and back of the ID card each start a picker, which is answered with the same file.
        for (id in listOf(R.id.imageFrontView, R.id.imageBackView)) {
            click(r, id)
            shadowOf(r).receiveResult(waitForStarted(r), Activity.RESULT_OK, Intent().putExtra(SelectPhotoDialog.PATH, photo.path))
        }
        // Next becomes enabled once the name, the number and both photos are present.
        waitFor { r.findViewById<View>(R.id.tv_next).isEnabled }
        // The ten-digit number is rejected; the 18-digit one typed next is accepted.
        assertEquals("身份证号格式不正确", toastOf(r, R.id.tv_next))
        type(r, R.id.et_id_card, "110101199001011234")
        assertEquals("认证成功", toastOf(r, R.id.tv_next))
        assertEquals("张三", u.realName)
        assertTrue(u.idCardImgA.isNotEmpty() && u.idCardImgB.isNotEmpty())
        returnResult(r, s)
        assertEquals("已认证", text(s, R.id.tv_auth1))
        // the home screen refreshes the profile, then the page shows the stored identity masked
        open<MainActivity>()
        waitFor { MMKV.defaultMMKV().decodeString("realName") == "张三" }
        val again = open<RealNameAuthenticationActivity>()
        assertEquals("张*", text(again, R.id.et_name))
        // Of the 18 digits, the first three and last four stay and the other eleven become stars.
        assertEquals("110***********1234", text(again, R.id.et_id_card))
        // Once verified, the page is read-only, with no next button shown.
        assertTrue(!again.findViewById<View>(R.id.tv_next).isShown)
    }

    @Test
    fun privacyNumberProtectionToggles() {
        val u = signIn()
        val s = open<SafeCenterActivity>()
        click(s, R.id.tv_phone_safe)
        val p = follow<SafePhoneNumberActivity>(s)
        // Because protection starts on, the action offers to turn it off.
        assertEquals("关闭保护", text(p, R.id.tv_action))
        click(p, R.id.tv_action)
        waitFor { text(p, R.id.tv_action) == "开启保护" }
        // After the toggle, the stub record holds 0 for protection.
        assertEquals(0, u.openSecretPhone)
        p.finish()
        returnResult(p, s)
        assertEquals("未开启", text(s, R.id.tv_phone_safe1))
    }

    @Test
    fun bindingWeChatNeedsTheWeChatApp() {
        signIn()
        val s = open<SafeCenterActivity>()
        // The test device has no WeChat app, so binding stops at this toast.
        assertEquals("请先安装微信！", toastOf(s, R.id.tv_wechat_state))
    }

    @Test
    fun unbindWeChat() {
        val u = signIn()
        // Binding is seeded on both sides: the stub record's openId, and the openId and nickname
        // the app reads from MMKV.
        synchronized(server) { u.openId = "wx-open-1" }
        MMKV.defaultMMKV().encode("wx_openId", "wx-open-1")
        MMKV.defaultMMKV().encode("userNick", "微信昵称")
        val s = open<SafeCenterActivity>()
        assertEquals("已绑定", text(s, R.id.tv_wechat_state1))
        click(s, R.id.tv_wechat_state)
        val b = follow<BoundWeChatInfoActivity>(s)
        assertEquals("微信昵称", text(b, R.id.tv_name))
        click(b, R.id.base_tv_right)
        val d = dialog(b, "cd")
        assertTrue(texts(d).contains("要解除微信的绑定么？解绑后不能再使用微信快捷登录！"))
        ShadowToastReset()
        click(d, R.id.tv_right)
        assertEquals("解绑成功", waitForToast())
        // Unbinding clears the openId on the stub record to an empty string.
        assertEquals("", u.openId)
        returnResult(b, s)
        assertEquals("未绑定", text(s, R.id.tv_wechat_state1))
    }

    @Test
    fun addAnEmergencyContactAndSeeItListed() {
        val phone = TestBackend.newPhone()
        val u = signIn(phone)
        val (s, e) = contacts()
        assertTrue(e.findViewById<View>(R.id.ll_empty).isShown)
        click(e, R.id.tv_add_contact)
        val a = follow<AddEmergencyContactActivity>(e)
        // Save stays disabled until both name and phone are filled in.
        assertTrue(!a.findViewById<View>(R.id.tv_sure).isEnabled)
        type(a, R.id.et_name, "李四")
        type(a, R.id.et_phone, "1380000")
        assertEquals("联系人手机号格式不正确", toastOf(a, R.id.tv_sure))
        type(a, R.id.et_phone, phone)
        // The signed-in user's own number cannot be added as a contact.
        assertEquals("不可以添加自己的手机号", toastOf(a, R.id.tv_sure))
        type(a, R.id.et_phone, "13800000001")
        click(a, R.id.tv_sure)
        waitFor { a.isFinishing }
        assertEquals("李四", u.contacts.single()["contactName"].asString)
        returnResult(a, e)
        // The list row shows the name followed by the masked phone number.
        waitForTexts(e, "李四 138****0001")
        e.finish()
        returnResult(e, s)
        waitFor { text(s, R.id.tv_emergency_contact1) == "已添加" }
    }

    @Test
    fun contactSharesTripsWithinTheChosenTimeAndDistance() {
        val u = signIn()
        val a = open<AddEmergencyContactActivity>()
        type(a, R.id.et_name, "李四")
        type(a, R.id.et_phone, "13800000002")
        // A new contact starts with the 20:00 to 05:00 (next day) sharing window.
        assertEquals("20:00-次日05:00", text(a, R.id.tv_time1))
        click(a, R.id.sw_auto_share)
        assertTrue(a.findViewById<Switch>(R.id.sw_auto_share).isChecked)
        click(a, R.id.tv_distance1)
        // Confirming the distance dialog without changing it sets 10 km.
        click(dialog(a, "sedd"), R.id.tv_sure)
        assertEquals("10公里", text(a, R.id.tv_distance1))
        click(a, R.id.tv_time1)
        click(dialog(a, "setd"), R.id.tv_sure)
        assertEquals("20:00-次日05:00", text(a, R.id.tv_time1))
        click(a, R.id.tv_sure)
        waitFor { a.isFinishing }
        val c = u.contacts.single()
        // Each value is read from the stored contact under the field names as they stand, so a
        // renamed server field fails here.
        assertEquals(listOf("1", "10", "20:00", "05:00"),
            listOf("isShareOrder", "vaildMile", "validBeginTime", "validEndTime").map { c[it].asString })
    }

    @Test
    fun editAnEmergencyContact() {
        val u = signIn()
        contact(u, "王五", "13800000003")
        val (_, e) = contacts()
        waitForTexts(e, "王五 138****0003")
        // Clicks the list row that shows this text.
        clickRow(e.window.decorView, "王五 138****0003")
        val a = follow<AddEmergencyContactActivity>(e)
        // Opening an existing contact puts the form in edit mode, with the button labelled for
        // saving.
        assertEquals("保存", text(a, R.id.tv_sure))
        assertEquals("王五", text(a, R.id.et_name))
        type(a, R.id.et_name, "王五一")
        click(a, R.id.tv_sure)
        waitFor { a.isFinishing }
        returnResult(a, e)
        waitForTexts(e, "王五一 138****0003")
        assertEquals("王五一", u.contacts.single()["contactName"].asString)
    }

    @Test
    fun deleteAnEmergencyContact() {
        val u = signIn()
        contact(u, "赵六", "13800000004")
        val (_, e) = contacts()
        waitForTexts(e, "赵六 138****0004")
        clickRow(e.window.decorView, "赵六 138****0004")
        val a = follow<AddEmergencyContactActivity>(e)
        click(a, R.id.base_tv_right)
        val d = dialog(a, "delete")
        assertTrue(texts(d).contains("您确定要删除紧急联系人吗？"))
        click(d, R.id.tv_right)
        waitFor { a.isFinishing }
        assertTrue(u.contacts.isEmpty())
        returnResult(a, e)
        waitFor { e.findViewById<View>(R.id.ll_empty).isShown }
    }

    @Test
    fun promptBeforeHailingCallsAnywayOrAfterAddingAContact() {
        signIn()
        var calls = 0
        // Counts each broadcast on the call-order action; each broadcast stands for one attempt to
        // place the order.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { calls++ }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("${app.packageName}.action.call_order"))
        val p = open<EmptyEmergencyContactActivity>()
        // Choosing to call anyway sends one broadcast and closes the prompt.
        click(p, R.id.tv_still_call)
        assertEquals(1, calls)
        assertTrue(p.isFinishing)
        val p2 = open<EmptyEmergencyContactActivity>()
        click(p2, R.id.tv_contact)
        val a = follow<AddEmergencyContactActivity>(p2)
        type(a, R.id.et_name, "李四")
        type(a, R.id.et_phone, "13800000005")
        click(a, R.id.tv_sure)
        waitFor { a.isFinishing }
        returnResult(a, p2)
        // Adding a contact and returning also places the order, so the count reaches two.
        assertEquals(2, calls)
        assertTrue(p2.isFinishing)
    }

    /**
     * Clears Robolectric's record of shown toasts; tests call it before an action whose toast they
     * wait for.
     */
    private fun ShadowToastReset() = org.robolectric.shadows.ShadowToast.reset()
}
