/*
 * Drives the wallet, bank card, purchase and trade-password screens end to end against the test
 * server, checking what each screen shows and what the server's user record holds afterwards. Each
 * test signs a user in, seeds server state through topUp, record or bound, opens a screen and then
 * moves on through the app's own navigation with follow. Tests that read an SMS code or a balance
 * by phone number sign in with a fresh phone from TestBackend. Child screens are unwound with
 * returnResult from the innermost outwards, so each parent receives its child's result before it
 * is checked. Direct edits of user data held by the server are made inside synchronized(server).
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.util.Base64
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.User
import stubs.server.md5

class WalletTest : UserTest() {

    /**
     * NO_WRAP keeps the encoding on one line, so it compares equal to the Base64 card number the
     * server holds after a bind.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    /** A card bound and a trade password set, as the bind and password screens leave them on the server. */
    private fun bound(u: User, pwd: String = "123456") = synchronized(server) {
        u.bank = JsonObject().apply {
            addProperty("cardNo", b64("6222020200112233445"))
            addProperty("bankName", "工商银行")
            addProperty("ownerName", b64("张三"))
        }
        u.payPwd = md5(pwd)
    }

    /**
     * The trade-password screens take an entry from the text alone: setting six digits in et_code
     * counts as one entry, and no button is pressed.
     */
    private fun fill(a: Activity, pwd: String) = type(a, R.id.et_code, pwd)

    @Test
    fun walletShowsBalanceAndAsksForACardBeforeWithdrawing() {
        val phone = TestBackend.newPhone()
        signIn(phone)
        server.topUp(phone, 300.0)
        val w = open<MyWalletActivity>()
        // Polled, not asserted at once: the 300.0 from topUp shows with two decimals as ¥300.00.
        waitFor { text(w, R.id.tv_balance) == "¥300.00" }
        assertEquals("未绑定", text(w, R.id.tv_bind_state))
        // With no card bound, withdrawing opens dialog cd instead of the withdraw screen, and its
        // right button leads to the bind screen.
        click(w, R.id.tv_balance_withdraw)
        val d = dialog(w, "cd")
        assertTrue(texts(d).contains("需先绑定银行卡和设置交易密码后才能进行提现操作！"))
        click(d, R.id.tv_right)
        follow<BindBankCardActivity>(w)
    }

    @Test
    fun buyingCreditShowsTheUnpaidAnswerOfEachChannel() {
        val u = signIn()
        val a = open<BuyDeductionActivity>()
        waitFor { text(a, R.id.tv_buy_money) == "购买50.00元" }
        assertEquals("送5.00元，可得55.00元余额", text(a, R.id.tv_tip))
        // WeChat Pay is the preselected channel, so the first buy stops at once with a toast and
        // no order is paid.
        assertEquals("请先安装微信", toastOf(a, R.id.tv_buy_now))
        click(a, R.id.tv_alipay)
        // The PayTask in this document answers every order with resultStatus 4000, so the Alipay
        // buy fails. The order still exists on the server as one purchase with state 0, and no
        // result screen opens.
        assertEquals("支付失败", toastOf(a, R.id.tv_buy_now))
        assertEquals(0, u.purchases.single()["state"].asInt)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun purchaseRecordsListPaidPurchases() {
        val u = signIn()
        val a = open<BuyDeductionActivity>()
        click(a, R.id.base_tv_right)
        val r = follow<BuyRecordsActivity>(a)
        // A new user has no paid purchase, so the total reads ¥0.00.
        waitForTexts(r, "历史累计购买", "¥0.00")
        assertEquals(0, u.purchases.count { it["state"].asInt == 1 })
        synchronized(server) {
            u.purchases.add(JsonObject().apply {
                addProperty("buyMoney", 100.0); addProperty("returnMoney", 15.0); addProperty("state", 1)
                addProperty("createTime", "2024-05-01 10:00:00")
            })
        }
        // A second activity is opened because the first one loaded its list before the purchase
        // was added. The +¥115 is buyMoney 100 plus returnMoney 15.
        val r2 = open<BuyRecordsActivity>()
        waitForTexts(r2, "购买¥100，返利¥15", "¥100.00", "+ ¥115")
    }

    @Test
    fun accountDetailsFilterByTypeAndDate() {
        val phone = TestBackend.newPhone()
        val u = signIn(phone)
        server.topUp(phone, 300.0)
        // Type 4 with 120.0 adds a withdrawal row, shown as -¥120 beside the top-up's +¥300.
        synchronized(server) { server.record(u, 4, 120.0, "余额提现") }
        val a = open<FinanceDetailActivity>()
        waitForTexts(a, "平台充值", "+¥300", "余额提现", "-¥120")
        click(a, R.id.tv_title)
        // Dialog ffd filters by type: choosing withdrawals hides the top-up row and keeps the
        // withdrawal.
        click(dialog(a, "ffd"), R.id.tv_withdraw)
        waitFor { !texts(a).contains("平台充值") }
        assertTrue(texts(a).contains("余额提现"))
        click(a, R.id.tv_right)
        // Confirming dialog sttd with its date as it stands leaves no withdrawal row shown.
        click(dialog(a, "sttd"), R.id.tv_sure)
        waitFor { !texts(a).contains("余额提现") }
    }

    @Test
    fun bindBankCardChecksEachFieldThenBinds() {
        val u = signIn()
        val a = open<BindBankCardActivity>()
        // The first failing field gives the toast: an empty name first, then a 14-digit ID (18
        // digits pass), then the bank name 工商 (工商银行 passes).
        assertEquals("持卡人姓名不能为空", toastOf(a, R.id.tv_next))
        type(a, R.id.et_name, "张三")
        type(a, R.id.et_id_card, "11010119900101")
        assertEquals("身份证格式不正确", toastOf(a, R.id.tv_next))
        type(a, R.id.et_id_card, "110101199001011234")
        type(a, R.id.et_bank_card, "6222020200112233445")
        type(a, R.id.et_bank_name, "工商")
        assertEquals("请输入正确的银行名称", toastOf(a, R.id.tv_next))
        type(a, R.id.et_bank_name, "工商银行")
        click(a, R.id.tv_next)
        // On success the screen finishes with RESULT_OK, and the server holds the card number in
        // the same Base64 form that bound writes.
        waitFor { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(b64("6222020200112233445"), u.bank!!["cardNo"].asString)
        assertEquals("工商银行", u.bank!!["bankName"].asString)
    }

    @Test
    fun boundCardShowsMaskedFromTheWallet() {
        val u = signIn()
        bound(u)
        val w = open<MyWalletActivity>()
        waitFor { text(w, R.id.tv_bind_state) == "已绑定" }
        click(w, R.id.tv_bank_card)
        val c = follow<MyBankCardActivity>(w)
        assertEquals("张三", text(c, R.id.tv_name))
        assertEquals("工商银行", text(c, R.id.tv_bank_name))
        // Only the last four digits of 6222020200112233445 are shown, after three masked groups.
        assertEquals("**** **** **** 3445", text(c, R.id.tv_bank_card))
    }

    @Test
    fun changeBankCardAfterAnSmsCheck() {
        val phone = TestBackend.newPhone()
        val u = signIn(phone)
        bound(u)
        val w = open<MyWalletActivity>()
        waitFor { text(w, R.id.tv_bind_state) == "已绑定" }
        click(w, R.id.tv_bank_card)
        val c = follow<MyBankCardActivity>(w)
        click(c, R.id.tv_change_card)
        val v = follow<ValidPhoneActivity>(c)
        assertEquals("验证码不能为空", toastOf(v, R.id.tv_next))
        assertEquals("发送成功", toastOf(v, R.id.tv_get_code))
        // smsCode(phone) reads the code the server sent to this phone; the toastOf before it has
        // already waited for 发送成功.
        type(v, R.id.et_code, server.smsCode(phone)!!)
        click(v, R.id.tv_next)
        val ch = follow<ChangeBankCardActivity>(v)
        type(ch, R.id.et_name, "张三")
        type(ch, R.id.et_id_card, "110101199001011234")
        type(ch, R.id.et_bank_card, "62280000")
        type(ch, R.id.et_bank_name, "农业银行")
        // An 8-digit card number is refused, and 16 digits pass.
        assertEquals("请输入正确银行卡号", toastOf(ch, R.id.tv_next))
        type(ch, R.id.et_bank_card, "6228000011112222")
        click(ch, R.id.tv_next)
        waitFor { ch.isFinishing }
        assertEquals(b64("6228000011112222"), u.bank!!["cardNo"].asString)
        // Results unwind from the innermost screen: ChangeBankCard to ValidPhone, then ValidPhone
        // to MyBankCard, which then shows the new card ending in 2222.
        returnResult(ch, v)
        returnResult(v, c)
        assertEquals("**** **** **** 2222", text(c, R.id.tv_bank_card))
        assertEquals("农业银行", text(c, R.id.tv_bank_name))
    }

    @Test
    fun withdrawPartOfTheBalance() {
        val phone = TestBackend.newPhone()
        val u = signIn(phone)
        bound(u)
        server.topUp(phone, 500.0)
        val w = open<MyWalletActivity>()
        waitFor { text(w, R.id.tv_bind_state) == "已绑定" }
        click(w, R.id.tv_balance_withdraw)
        val a = follow<WithdrawActivity>(w)
        waitFor { text(a, R.id.tv_info).startsWith("最大可提现:¥500.00") }
        assertEquals("提现将于2-7个工作日内至您绑定的尾号为3445的工商银行卡中！", text(a, R.id.tv_tip))
        // The amount checks run in this order: empty, more than the 500.00 available (600), then
        // less than the 100 minimum (50). An amount of 200 passes and opens the password dialog
        // ppd.
        assertEquals("请输入提现金额", toastOf(a, R.id.tv_next))
        type(a, R.id.et_money, "600")
        assertEquals("提现金额大于可提现金额 ，请重新输入", toastOf(a, R.id.tv_next))
        type(a, R.id.et_money, "50")
        assertEquals("提现金额需大于100元，请重新输入", toastOf(a, R.id.tv_next))
        type(a, R.id.et_money, "200")
        click(a, R.id.tv_next)
        // Six digits in ppd submit with no click. The wrong password brings up dialog cd, and
        // after its left button ppd takes the next entry.
        dialog(a, "ppd").findViewById<android.widget.TextView>(R.id.et_code).text = "111111"
        val cd = dialog(a, "cd")
        assertTrue(texts(cd).contains("交易密码错误，请重试"))
        click(cd, R.id.tv_left)
        dialog(a, "ppd").findViewById<android.widget.TextView>(R.id.et_code).text = "123456"
        val s = follow<WithdrawSuccessActivity>(a)
        // The 500 topped up minus the 200 withdrawn leaves 300 on the server.
        assertEquals(300.0, u.balance, 0.001)
        assertTrue(texts(s).contains("成功提交提现申请"))
        click(s, R.id.tv_back_wallet)
        // Unwinds from the success screen to the withdraw screen to the wallet, which then shows
        // the reduced balance.
        returnResult(s, a)
        returnResult(a, w)
        waitFor { text(w, R.id.tv_balance) == "¥300.00" }
        val r = open<WithdrawRecordsActivity>()
        // The new request is listed as pending review (待审核) for ¥200.00.
        waitForTexts(r, "待审核", "¥200.00")
    }

    @Test
    fun firstTradePasswordNeedsTwoEqualEntries() {
        val u = signIn()
        val s = open<SafeCenterActivity>()
        click(s, R.id.tv_trade_pwd)
        val a = follow<SetTradePwd2Activity>(s)
        fill(a, "123456")
        // After the first entry the screen asks for confirmation. A mismatch gives a toast, and
        // one more 123456 then completes the setting.
        assertEquals("请再次填写以确认", text(a, R.id.tv_tip))
        fill(a, "654321")
        assertEquals("两次密码不一致，请重新输入", waitForToast())
        fill(a, "123456")
        waitFor { a.isFinishing }
        // Lowercased so the check holds whatever hex case the stored hash uses.
        assertEquals(md5("123456"), u.payPwd.lowercase())
    }

    @Test
    fun changeTradePasswordKnowingTheOldOne() {
        val u = signIn()
        bound(u)
        val a = open<ValidTradePwdActivity>()
        fill(a, "111111")
        assertEquals("支付密码错误", waitForToast())
        fill(a, "123456")
        val r = follow<ResetTradePwdActivity>(a)
        fill(r, "654321")
        fill(r, "654320")
        assertEquals("两次密码不一致，请重新输入", waitForToast())
        fill(r, "654321")
        fill(r, "654321")
        // Here the password is saved by tv_finish, not by the second entry as on the
        // first-password screen.
        assertEquals("交易密码修改成功", toastOf(r, R.id.tv_finish))
        assertEquals(md5("654321"), u.payPwd.lowercase())
    }

    @Test
    fun resetForgottenTradePasswordBySms() {
        val phone = TestBackend.newPhone()
        val u = signIn(phone)
        bound(u)
        val a = open<ValidTradePwdActivity>()
        click(a, R.id.tv_forget_trade_pwd)
        val v = follow<ValidPhoneActivity>(a)
        // The tip masks the phone after its first three digits, 139, which the numbers from
        // newPhone begin with.
        assertTrue(text(v, R.id.tv_tip).startsWith("重置交易密码需先验证您的手机号+86 139****"))
        click(v, R.id.tv_get_code)
        // Here the test polls the server for the code instead of waiting for the 发送成功 toast.
        waitFor { server.smsCode(phone) != null }
        type(v, R.id.et_code, server.smsCode(phone)!!)
        click(v, R.id.tv_next)
        val r = follow<ResetTradePwdActivity>(v)
        fill(r, "888888")
        fill(r, "888888")
        assertEquals("交易密码修改成功", toastOf(r, R.id.tv_finish))
        assertEquals(md5("888888"), u.payPwd.lowercase())
    }
}
