/*
 * Walks through the invoice screens against the stub server: choosing finished trips, filling in a
 * paper or electronic form, paying the postage from balance, WeChat or Alipay, and reading the
 * history and detail of stored invoices. Trips and invoices are put straight into server state
 * under its lock by trip and invoice. form then leads from InvoiceActivity through
 * InvoiceChooseTripActivity to PerfectInvoiceInfoActivity with every trip selected. Typed form
 * text goes through a 300 ms debounce, so settle runs after typing and before submitting.
 */
package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.view.View
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.TestBackend
import com.lantenex.jxyc.net.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.Order
import stubs.server.User
import stubs.server.md5
import stubs.server.now

class InvoiceTest : UserTest() {

    /** A finished, paid express-car trip, as the ride screens leave it on the server. */
    private fun trip(u: User, from: String, to: String, pay: Double) = synchronized(server) {
        // Stores an express-car order in state 9, paid, with money and payMoney both set to pay,
        // and returns its id.
        val id = server.next()
        server.orders[id] = Order(id, "ec", u.id).apply {
            state = 9; paid = true; orderNo = "EC$id"; ridingTime = now(); serviceName = "快车"
            depAddress = from; destAddress = to; money = pay; payMoney = pay
        }
        id
    }

    /** An invoice as invoice/apply stores it. */
    private fun invoice(u: User, state: Int, titleType: String) = synchronized(server) {
        val trips = JsonArray().apply {
            for ((from, to) in listOf("人民广场" to "虹桥站", "虹桥站" to "外滩")) add(JsonObject().apply {
                addProperty("ridingTime", "2024-05-01 10:00:00"); addProperty("money", 20.0); addProperty("serviceName", "快车")
                addProperty("depAddress", from); addProperty("destAddress", to)
            })
        }
        // invoiceMoney 40.0 equals the two 20.0 trips in list. The invoice is inserted at index 0,
        // ahead of any the user already has.
        JsonObject().apply {
            addProperty("id", server.next()); addProperty("orderNo", "IV" + server.next()); addProperty("state", state)
            addProperty("type", 1); addProperty("title", "张三"); addProperty("titleType", titleType); addProperty("taxNumber", "")
            addProperty("invoiceMoney", 40.0); addProperty("postFee", 10.0); addProperty("createTime", "2024-05-01 10:30:00")
            addProperty("receiver", "张三"); addProperty("contact", "13800000000"); addProperty("address", "北京市东城区1号")
            addProperty("express", "顺丰"); addProperty("postNumber", "SF100"); add("list", trips)
        }.also { u.invoices.add(0, it) }
    }

    /** Lets the form's 300 ms input debounce pass. */
    private fun settle() {
        Thread.sleep(400)
        waitFor { true }
    }

    private fun chooseArea(p: Activity) {
        click(p, R.id.tv_user_city1)
        val d = dialog(p, "sad")
        // Each level of the area dialog sad loads after the previous choice, so each name is
        // waited for before its row is clicked.
        for (name in listOf("北京市", "市辖区", "东城区")) {
            waitForTexts(d, name)
            clickRow(d, name)
        }
        assertEquals("北京市-市辖区-东城区", text(p, R.id.tv_user_city1))
    }

    /** From the invoice entry to the filled-in form for all finished trips. */
    private fun form(): Pair<InvoiceChooseTripActivity, PerfectInvoiceInfoActivity> {
        val inv = open<InvoiceActivity>()
        click(inv, R.id.tv_express_invoice)
        val ch = follow<InvoiceChooseTripActivity>(inv)
        // Expects exactly two seeded trips; next stays disabled until some trips are chosen.
        waitFor { ch.mOrders.size == 2 }
        assertFalse(ch.findViewById<View>(R.id.tv_next).isEnabled)
        click(ch, R.id.tv_checked_all)
        // 30.00 + 45.50 = 75.50 for both trips; the text also quotes the 200.00 free-postage line.
        assertEquals("2个行程，共75.50元（满200.00包邮）", text(ch, R.id.tv_choose_count))
        click(ch, R.id.tv_next)
        // Also returns the trip chooser, so tests can pass results back down to it.
        return ch to follow(ch)
    }

    private fun fillPaper(p: Activity) {
        type(p, R.id.et_title, "某某科技有限公司")
        // 1234 is too short for a tax number, so the first submit after fillPaper is refused.
        type(p, R.id.et_tax_number, "1234")
        type(p, R.id.et_user_name, "张三")
        type(p, R.id.et_user_phone, "13800000000")
        type(p, R.id.et_user_address, "东长安街1号")
        chooseArea(p)
        settle()
    }

    @Test
    fun invoiceForTwoTripsWithPostagePaidFromBalance() {
        val phone = TestBackend.newPhone()
        val u = signIn(phone)
        val ids = listOf(trip(u, "人民广场", "虹桥站", 30.0), trip(u, "虹桥站", "外滩", 45.5))
        // A balance of 100 with a pay password already set lets the postage go straight to the
        // password dialog.
        server.topUp(phone, 100.0)
        synchronized(server) { u.payPwd = md5("123456") }
        val (ch, p) = form()
        waitFor { text(p, R.id.tv_balance_money) == "当前余额:¥100.00" }
        assertTrue(p.findViewById<View>(R.id.tv_balance_pay).isSelected)
        fillPaper(p)
        assertEquals("请输入正确的税号", toastOf(p, R.id.tv_submit))
        type(p, R.id.et_tax_number, "91110000123456789X")
        settle()
        click(p, R.id.tv_submit)
        // Filling in the pay-password dialog's field submits the payment.
        dialog(p, "ppd").findViewById<TextView>(R.id.et_code).text = "123456"
        val s = follow<InvoiceSuccessActivity>(p)
        val inv = u.invoices.single()
        // orderIds is a single comma-separated string of both trip ids, compared as a set.
        assertEquals(ids.toSet(), inv["orderIds"].asString.split(",").toSet())
        assertEquals(75.5, inv["invoiceMoney"].asDouble, 0.001)
        assertEquals(2, inv["list"].asJsonArray.size())
        assertEquals(1, inv["state"].asInt)
        // The address is the area text joined directly to the street.
        assertEquals("北京市-市辖区-东城区东长安街1号", inv["address"].asString)
        // 75.50 is below the 200.00 free-postage line, so 10.00 postage is taken from the balance:
        // 100 − 10 = 90.
        assertEquals(90.0, u.balance, 0.001)
        assertTrue(texts(s).containsAll(listOf("提交成功", "我们将在24小时内为您寄出发票")))
        click(s, R.id.tv_continue_buy)
        // Results go back from the success screen to the form, then from the form to the chooser,
        // which then finishes.
        returnResult(s, p)
        returnResult(p, ch)
        assertTrue(ch.isFinishing)
    }

    @Test
    fun balancePaymentAsksForATradePasswordFirst() {
        val phone = TestBackend.newPhone()
        val u = signIn(phone)
        trip(u, "人民广场", "虹桥站", 30.0)
        trip(u, "虹桥站", "外滩", 45.5)
        server.topUp(phone, 100.0)
        val (_, p) = form()
        waitFor { p.findViewById<View>(R.id.tv_balance_pay).isSelected }
        fillPaper(p)
        type(p, R.id.et_tax_number, "91110000123456789X")
        settle()
        click(p, R.id.tv_submit)
        // No pay password is set, so submit first opens SetTradePwd2Activity, where the code is
        // typed twice.
        val t = follow<SetTradePwd2Activity>(p)
        type(t, R.id.et_code, "123456")
        type(t, R.id.et_code, "123456")
        waitFor { t.isFinishing }
        returnResult(t, p)
        // Back on the form, the payment goes on to the pay-password dialog.
        dialog(p, "ppd").findViewById<TextView>(R.id.et_code).text = "123456"
        follow<InvoiceSuccessActivity>(p)
        assertEquals(1, u.invoices.single()["state"].asInt)
    }

    /** The form for two finished trips, set to an electronic invoice for a person, with no balance. */
    private fun electronicForAPerson(u: User): PerfectInvoiceInfoActivity {
        trip(u, "人民广场", "虹桥站", 30.0)
        trip(u, "虹桥站", "外滩", 45.5)
        val (_, p) = form()
        // No top-up here, so the balance reads 0.00.
        waitFor { text(p, R.id.tv_balance_money) == "当前余额:¥0.00" }
        click(p, R.id.rb_type_electronic)
        click(p, R.id.rb_personal)
        return p
    }

    @Test
    fun electronicInvoiceForAPersonWithAlipayStaysUnpaid() {
        val u = signIn()
        val p = electronicForAPerson(u)
        // For a person, the tax number row is hidden.
        assertFalse(p.findViewById<View>(R.id.ll_tax_number).isShown)
        type(p, R.id.et_title, "张三")
        type(p, R.id.et_email, "zhangsan@example.com")
        settle()
        // Balance payment is refused at zero balance, and submit with the payment left as it is
        // asks for WeChat to be installed.
        assertEquals("余额不足，请先充值或使用其他支付方式", toastOf(p, R.id.tv_balance_pay))
        assertEquals("请先安装微信再支付", toastOf(p, R.id.tv_submit))
        click(p, R.id.tv_alipay)
        click(p, R.id.tv_submit)
        // The Alipay attempt ends in 支付失败, yet the application has already been stored.
        waitForToast("支付失败")
        val inv = u.invoices.single()
        // Stored as type 0 and titleType 1 with the email, left in state 0, and no success screen
        // is started.
        assertEquals(listOf("0", "1", "zhangsan@example.com"), listOf("type", "titleType", "email").map { inv[it].asString })
        assertEquals(0, inv["state"].asInt)
        assertTrue(shadowOf(p).nextStartedActivity == null)
    }

    @Test
    fun refusedApplicationShowsTheServersMessage() {
        val u = signIn()
        val p = electronicForAPerson(u)
        type(p, R.id.et_title, "张三")
        settle()
        click(p, R.id.tv_alipay)
        // The trips are marked invoiced only after the form has loaded, so the apply is refused
        // and no invoice is stored.
        synchronized(server) { server.orders.values.filter { it.userId == u.id }.forEach { it.invoiced = true } }
        assertEquals("行程不可开票", toastOf(p, R.id.tv_submit))
        assertTrue(u.invoices.isEmpty())
    }

    @Test
    fun invoiceRulesPageOpens() {
        signIn()
        val inv = open<InvoiceActivity>()
        click(inv, R.id.tv_invoice_rule)
        val page = waitForStarted(inv)
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals(Api.BASE_URL + "api/h5/invoiceRule", page.getStringExtra("url"))
        assertEquals("开票规则", page.getStringExtra("title"))
    }

    @Test
    fun historyDetailAndTripsOfAnInvoice() {
        val u = signIn()
        // A paper invoice in state 3, which the history shows as 已邮寄.
        invoice(u, 3, "1")
        val inv = open<InvoiceActivity>()
        click(inv, R.id.tv_invoice_history)
        val h = follow<InvoiceHistoryActivity>(inv)
        // createTime 2024-05-01 10:30:00 is shown as 2024年05月01日 10:30, and invoiceMoney 40.0 as
        // 40.00元.
        waitForTexts(h, "2024年05月01日 10:30", "纸质发票", "已邮寄", "40.00元")
        clickRow(h.window.decorView, "40.00元")
        val d = follow<InvoiceDetailActivity>(h)
        waitFor { text(d, R.id.tv_invoice_trips) == "含2个行程" }
        assertEquals("已邮寄・顺丰・单号:SF100", text(d, R.id.tv_express_msg))
        // For this invoice, which has an empty tax number and has already been mailed, neither the
        // second tax number view nor the pay panel is shown.
        assertFalse(d.findViewById<View>(R.id.tv_invoice_taxNumber1).isShown)
        assertFalse(d.findViewById<View>(R.id.rl_pay).isShown)
        click(d, R.id.tv_invoice_trips)
        val t = follow<ViewInvoiceTripActivity>(d)
        waitForTexts(t, "人民广场", "外滩")
    }

    @Test
    fun payOutstandingPostageFromTheDetail() {
        val u = signIn()
        val inv = invoice(u, 0, "0")
        // The detail is opened with the invoice id alone and loads the rest itself.
        val d = open<InvoiceDetailActivity>("id" to inv["id"].asString)
        // A state-0 invoice still owes postage, so the pay panel is shown, without the balance
        // option.
        waitFor { d.findViewById<View>(R.id.rl_pay).isShown }
        assertFalse(d.findViewById<View>(R.id.tv_balance_pay).isShown)
        assertEquals("请选择支付方式", toastOf(d, R.id.tv_pay))
        click(d, R.id.tv_wechat)
        assertEquals("请先安装微信再支付", toastOf(d, R.id.tv_pay))
        click(d, R.id.tv_alipay)
        // The Alipay attempt fails; the invoice stays in state 0 and the pay panel stays on
        // screen.
        assertEquals("支付失败", toastOf(d, R.id.tv_pay))
        assertEquals(0, inv["state"].asInt)
        assertTrue(d.findViewById<View>(R.id.rl_pay).isShown)
    }
}
