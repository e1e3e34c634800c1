package com.lantenex.jxyc.ui.express_car

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.express_car.fragments.TripCancelBottomFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripFinishedFragment
import com.lantenex.jxyc.ui.user.BuyDeductionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.server.User

class ECPayTest : ECTest() {

    /** The pay panel of a finished (or fee-owing) order, with the wallet read. */
    private fun payPanel(user: User, order: stubs.server.Order): Pair<OrderDetailActivity, TripFinishedFragment> {
        val detail = openDetail(order)
        val finished = shown<TripFinishedFragment>(detail.supportFragmentManager, "bottom")
        waitFor(message = "the balance") { finished.find<TextView>(R.id.tv_balance_money).text.startsWith("当前余额:") }
        return detail to finished
    }

    private fun enterPassword(finished: TripFinishedFragment, password: String) =
            dialog(finished.childFragmentManager, "ppd").findViewById<EditText>(R.id.et_code).setText(password)

    /** J16: enough balance: it is chosen, the trade password pays the fare and the rating follows. */
    @Test
    fun paysTheFareWithBalance() {
        val user = signIn()
        val order = ecOrder(user, 8)
        setWallet(user, 100.0)
        val (_, finished) = payPanel(user, order)
        assertEquals("当前余额:100.00", finished.find<TextView>(R.id.tv_balance_money).text.toString())
        assertTrue(finished.find<View>(R.id.tv_balance_pay).isSelected)
        finished.find<View>(R.id.tv_pay).performClick()
        enterPassword(finished, "123456")
        waitFor(message = "the rating view") { finished.find<TextView>(R.id.tv_state).text == "匿名评价司机" }
        assertEquals(9, order.state)
        assertEquals(100.0 - order.payMoney, user.balance, 0.001)
    }

    /** A wrong trade password: the server's message, then 重试 asks for the password again; nothing is paid. */
    @Test
    fun wrongPasswordShowsTheServerMessage() {
        val user = signIn()
        val order = ecOrder(user, 8)
        setWallet(user, 100.0)
        val (_, finished) = payPanel(user, order)
        finished.find<View>(R.id.tv_pay).performClick()
        ShadowToast.reset()
        enterPassword(finished, "654321")
        assertEquals("支付密码错误", waitForToast())
        val retry = dialog(finished.childFragmentManager, "cd")
        assertEquals("交易密码错误，请重试", retry.findViewById<TextView>(R.id.tv_content).text.toString())
        retry.findViewById<View>(R.id.tv_left).performClick()
        dialog(finished.childFragmentManager, "ppd")
        assertEquals(listOf(8, 100.0), listOf(order.state, user.balance))
    }

    /** J17: WeChat is the default way to pay; with no WeChat installed the user is told to install it. */
    @Test
    fun weChatNeedsTheApp() {
        val user = signIn()
        val (_, finished) = payPanel(user, ecOrder(user, 8))
        assertTrue(finished.find<View>(R.id.tv_wechat).isSelected)
        assertEquals("请先安装微信再支付", toastOf(finished.find(R.id.tv_pay)))
    }

    /** J18: Alipay gets the order info from the server; the payment does not go through and the fare stays due. */
    @Test
    fun alipayIsNotPaid() {
        val user = signIn()
        val order = ecOrder(user, 8)
        val (_, finished) = payPanel(user, order)
        finished.find<View>(R.id.tv_alipay).performClick()
        assertEquals("支付失败", toastOf(finished.find(R.id.tv_pay)))
        assertEquals(8, order.state)
    }

    /** J19: the cancel fee is paid with balance; the order then shows as cancelled. */
    @Test
    fun paysTheCancelFee() {
        val user = signIn()
        val order = ecOrder(user, 5)
        call(user, "ec/userOrder/cancelOrder", "orderId" to order.id, "reason" to "司机迟到")
        setWallet(user, 100.0)
        val (detail, finished) = payPanel(user, order)
        assertEquals("5.00", finished.find<TextView>(R.id.tv_price).text.toString())
        assertEquals(View.VISIBLE, finished.find<View>(R.id.tv_cancel_detail).visibility)
        finished.find<View>(R.id.tv_pay).performClick()
        enterPassword(finished, "123456")
        waitFor(message = "the cancelled order") { detail.supportFragmentManager.findFragmentByTag("bottom") is TripCancelBottomFragment }
        assertEquals(listOf(20, 95.0), listOf(order.state, user.balance))
    }

    /** J20: too little balance: it can't be chosen, and 充值 opens the top-up screen. */
    @Test
    fun topsUpWhenTheBalanceIsLow() {
        val user = signIn()
        val (detail, finished) = payPanel(user, ecOrder(user, 8))
        assertEquals(View.VISIBLE, finished.find<View>(R.id.tv_balance_low).visibility)
        assertEquals("余额不足，请先充值或使用其他支付方式", toastOf(finished.find(R.id.tv_balance_pay)))
        finished.find<View>(R.id.tv_charge_balance).performClick()
        waitForStarted(detail, BuyDeductionActivity::class.java)
    }

    /** J21: 收费明细 lists the fare's parts; a question of the FAQ opens its answer. */
    @Test
    fun showsTheFareBreakdown() {
        val user = signIn()
        val order = ecOrder(user, 8)
        val (detail, finished) = payPanel(user, order)
        finished.find<View>(R.id.tv_price_detail).performClick()
        val prices = open<OrderPriceDetailActivity>(waitForStarted(detail, OrderPriceDetailActivity::class.java))
        assertEquals("%.2f元".format(order.money), prices.find<TextView>(R.id.tv_order_money).text.toString())
        assertEquals("里程费（%.2f公里）".format(order.orderKm), prices.find<TextView>(R.id.tv_mile_fee1).text.toString())
        assertEquals("%.2f元".format(order.startFee), prices.find<TextView>(R.id.tv_start_fee).text.toString())
        val faq = prices.find<RecyclerView>(R.id.mRecyclerView)
        click(faq, "车费是如何计算的？")
        assertTrue(rowTexts(faq)[1].startsWith("车费由起步价"))
    }
}
