/*
 * Robolectric tests of a finished or cancelled taxi trip's detail screen: paying the fare or the
 * cancel fee from the balance, the low-balance and WeChat toasts, a wrong trade password, the fare
 * breakdown, rating and complaints. Each test creates an order with taxiOrder at a chosen state,
 * sets the wallet, and opens TaxiOrderDetailActivity through openDetail. finished() then waits for
 * TCTripFinishedFragment, and payWithPassword drives the pay dialog. The assertions read the order
 * state and user balance from the server afterwards.
 */
package com.lantenex.jxyc.ui.taxi

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.taxi.fragments.TCTripCancelBottomFragment
import com.lantenex.jxyc.ui.taxi.fragments.TCTripFinishedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.money

class TaxiPayRateTest : TaxiTest() {

    /**
     * Waits until the detail activity shows TCTripFinishedFragment under the "bottom" tag.
     */
    private fun finished(detail: TaxiOrderDetailActivity) = shown<TCTripFinishedFragment>(detail.supportFragmentManager, "bottom")

    /** Pays with the trade password in the dialog that 去支付 opens. */
    private fun payWithPassword(fragment: TCTripFinishedFragment, password: String) {
        fragment.find<View>(R.id.tv_pay).performClick()
        // No confirm button is pressed after the text is set; the callers wait for the payment
        // result straight away.
        dialog(fragment.childFragmentManager, "ppd").findViewById<EditText>(R.id.et_code).setText(password)
    }

    /** TC-6: a finished trip paid from the balance; the screen turns to rating. */
    @Test
    fun paysTheFareFromTheBalance() {
        val user = signIn()
        // The driver moves the order up to state 8, which is still unpaid.
        val order = taxiOrder(user, 8)
        setWallet(user, 200.0)
        val fragment = finished(openDetail(order))
        // Balance payment must be selected before paying; with 200 on the wallet it is selected
        // without a click.
        waitFor(message = "balance chosen") { fragment.find<View>(R.id.tv_balance_pay).isSelected }
        payWithPassword(fragment, "123456")
        waitFor(message = "the rating view") { fragment.find<TextView>(R.id.tv_state).text == "匿名评价司机" }
        // A successful payment moves the order from state 8 to 9.
        assertEquals(9, order.state)
        // The expected balance is money() applied to 200 minus the fare, compared within 0.001.
        assertEquals(money(200.0 - order.payMoney), user.balance, 0.001)
    }

    /** A balance below the fare can't be chosen; WeChat isn't installed here. */
    @Test
    fun lowBalanceAndNoWeChat() {
        val user = signIn()
        val order = taxiOrder(user, 8)
        // A wallet of 1.0 leaves the balance below the fare, so the low-balance note shows.
        setWallet(user, 1.0)
        val fragment = finished(openDetail(order))
        waitFor(message = "the low balance note") { fragment.find<View>(R.id.tv_balance_low).visibility == View.VISIBLE }
        assertEquals("余额不足，请先充值或使用其他支付方式", toastOf(fragment.find(R.id.tv_balance_pay)))
        // With balance not selectable, tapping pay takes the WeChat path, which ends in this
        // toast.
        assertEquals("请先安装微信再支付", toastOf(fragment.find(R.id.tv_pay)))
        // Neither tap pays anything, so the order stays at state 8.
        assertEquals(8, order.state)
    }

    /** A wrong trade password offers to retry; nothing is paid. */
    @Test
    fun wrongPasswordOffersRetry() {
        val user = signIn()
        val order = taxiOrder(user, 8)
        setWallet(user, 200.0)
        val fragment = finished(openDetail(order))
        waitFor(message = "balance chosen") { fragment.find<View>(R.id.tv_balance_pay).isSelected }
        payWithPassword(fragment, "654321")
        // A wrong password opens the dialog tagged "cd" instead of paying.
        val retry = dialog(fragment.childFragmentManager, "cd")
        assertEquals("交易密码错误，请重试", retry.findViewById<TextView>(R.id.tv_content).text.toString())
        // The state is converted to Double so it fits in one list with the balance; both keep
        // their values from before the attempt.
        assertEquals(listOf(8.0, 200.0), listOf(order.state.toDouble(), user.balance))
    }

    /** The cancel fee (state 15) paid from the balance leaves the order cancelled. */
    @Test
    fun paysTheCancelFee() {
        val user = signIn()
        val order = taxiOrder(user, 5)
        // Cancelling the order at state 5 leaves a fee to pay, so the finished fragment still
        // offers payment.
        call(user, "tc/userOrder/cancelOrder", "orderId" to order.id, "reason" to "司机迟到")
        setWallet(user, 200.0)
        val detail = openDetail(order)
        val fragment = finished(detail)
        waitFor(message = "balance chosen") { fragment.find<View>(R.id.tv_balance_pay).isSelected }
        payWithPassword(fragment, "123456")
        // Paying the cancel fee moves the order to state 20, and the detail screen then shows
        // TCTripCancelBottomFragment.
        waitFor(message = "fee paid") { order.state == 20 }
        shown<TCTripCancelBottomFragment>(detail.supportFragmentManager, "bottom")
        // The balance drops from 200 to 195, so the fee taken is exactly 5.0.
        assertEquals(195.0, user.balance, 0.0)
    }

    /** TC-7: 查看明细 opens the fare breakdown of the order. */
    @Test
    fun showsTheFareBreakdown() {
        val user = signIn()
        val order = taxiOrder(user, 8)
        val detail = openDetail(order)
        finished(detail).find<View>(R.id.tv_price_detail).performClick()
        // open builds whatever class the started intent names; the cast fails if another screen
        // was started.
        val prices = open<TCOrderPriceDetailActivity>(waitForStarted(detail))
        assertEquals("收费明细", prices.title())
        // Both sides use two decimals, so a payMoney of 36.5 must show "36.50元".
        assertEquals("%.2f元".format(order.payMoney), prices.find<TextView>(R.id.tv_order_money).text.toString())
        assertEquals("%.2f".format(order.couponMoney), prices.find<TextView>(R.id.tv_coupon_fee).text.toString())
        assertEquals(View.GONE, prices.find<View>(R.id.llDistance).visibility)
    }

    /** TC-8: rating a paid trip: stars, a tag and a word; the server keeps them and the detail opens again. */
    @Test
    fun ratesAPaidTrip() {
        val user = signIn()
        val order = taxiOrder(user, 9)
        val detail = openDetail(order)
        val fragment = finished(detail)
        val stars = fragment.find<RatingBar>(R.id.rb_score)
        // Zero stars gives the score toast first; with five stars and empty content, the content
        // toast comes next.
        stars.rating = 0f
        assertEquals("请先给此次服务打分", toastOf(fragment.find(R.id.tv_submit)))
        stars.rating = 5f
        assertEquals("评价内容不能为空", toastOf(fragment.find(R.id.tv_submit)))

        val tags = fragment.find<RecyclerView>(R.id.mRecyclerView)
        tags.measure(0, 0)
        // A manual layout creates the tag rows; the first one is 车内整洁, as the assertion below
        // confirms.
        tags.layout(0, 0, 1080, 1920)
        tags.getChildAt(0).performClick()
        fragment.find<EditText>(R.id.et_content).setText("准时")
        assertEquals("评价成功", toastOf(fragment.find(R.id.tv_submit)))
        val evaluation = order.userEvaluation!!
        // The score is sent as "5.0", the text of the float rating.
        assertEquals(listOf("5.0", "车内整洁", "准时"), listOf("serviceScore", "templateContent", "detail").map { evaluation[it].asString })
        // After a successful rating the detail screen starts a new copy of itself and finishes the
        // current one.
        assertEquals(TaxiOrderDetailActivity::class.java.name, waitForStarted(detail).component!!.className)
        assertTrue(detail.isFinishing)
    }

    /** 费用疑问 on a finished trip opens the complaint screen for this order; the fare question reaches the server. */
    @Test
    fun asksAboutTheFare() {
        val user = signIn()
        val order = taxiOrder(user, 9)
        val detail = openDetail(order)
        finished(detail).find<View>(R.id.tv_wrong_price).performClick()
        val complaint = open<ComplaintActivity>(waitForStarted(detail))
        // radio searches the whole window for the button labelled 多收费用.
        complaint.radio("多收费用").performClick()
        assertEquals("投诉成功", toastOf(complaint.find(R.id.tv_submit)))
        val sent = server.complaints.last()
        assertEquals(listOf(order.id, order.driverId, "多收费用"), listOf("orderId", "driverId", "content").map { sent[it].asString })
    }

    /** TC-9: 投诉 on a finished trip: a reason is required; the complaint reaches the server. */
    @Test
    fun complainsAboutTheDriver() {
        val user = signIn()
        val order = taxiOrder(user, 9)
        val detail = openDetail(order)
        assertEquals("投诉", detail.find<TextView>(R.id.base_tv_right).text.toString())
        detail.find<View>(R.id.base_tv_right).performClick()
        val complaint = open<ComplaintActivity>(waitForStarted(detail))
        assertEquals("请选择投诉原因", toastOf(complaint.find(R.id.tv_submit)))
        // Choosing rb8 alone is not enough: it needs a typed description, so the test then picks
        // 司机绕路, which needs none.
        complaint.find<View>(R.id.rb8).performClick()
        assertEquals("请输入具体描述", toastOf(complaint.find(R.id.tv_submit)))
        complaint.radio("司机绕路").performClick()
        assertEquals("投诉成功", toastOf(complaint.find(R.id.tv_submit)))
        assertTrue(complaint.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(complaint).resultCode)
        val sent = server.complaints.last()
        // The complaint carries moduleId 3 along with the order, the driver and the chosen reason.
        assertEquals(listOf(order.id, order.driverId, "3", "司机绕路"), listOf("orderId", "driverId", "moduleId", "content").map { sent[it].asString })
    }
}
