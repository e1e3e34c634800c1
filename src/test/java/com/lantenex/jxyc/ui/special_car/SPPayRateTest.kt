/*
 * Robolectric tests of the special car order detail after the trip is over: paying, the fare
 * breakdown, rating and complaining. Each test signs in and lets spOrder move an order on the
 * server to state 8 (awaiting payment) or 9 (paid). It then opens SPOrderDetailActivity on that
 * order through spDetail and works the panel returned by finished. Results are checked on screen
 * and on the server's order, user and complaint records. The screen changes asynchronously, so
 * waitFor polls before values are read.
 */
package com.lantenex.jxyc.ui.special_car

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.fragments.RoadMapFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripFinishedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.money

class SPPayRateTest : SPTest() {

    /**
     * Returns the TripFinishedFragment that the detail screen shows under the tag "bottom"; each
     * test reads its views from this panel.
     */
    private fun finished(detail: SPOrderDetailActivity) = shown<TripFinishedFragment>(detail.supportFragmentManager, "bottom")

    /** SP-J16: a finished trip paid from the balance through the special car path; the screen turns to rating. */
    @Test
    fun paysTheFareFromTheBalance() {
        val user = signIn()
        val order = spOrder(user, 8)
        setWallet(user, 200.0)
        val fragment = finished(spDetail(order))
        // The pay tap has to wait until the balance option is selected, because that selection
        // arrives asynchronously after setWallet.
        waitFor(message = "balance chosen") { fragment.find<View>(R.id.tv_balance_pay).isSelected }
        fragment.find<View>(R.id.tv_pay).performClick()
        // Typing the six digits into the password dialog (tag "ppd") sends the payment; no other
        // button is pressed.
        dialog(fragment.childFragmentManager, "ppd").findViewById<EditText>(R.id.et_code).setText("123456")
        // The payment counts as done when the panel turns into the rating view, with both the
        // submit button and the star bar shown.
        waitFor(message = "the rating view") { fragment.find<View>(R.id.tv_submit).isShown && fragment.find<View>(R.id.rb_score).isShown }
        assertEquals(9, order.state)
        // Example: with payMoney p, the balance must end at 200 − p, passed through money and
        // compared within 0.001.
        assertEquals(money(200.0 - order.payMoney), user.balance, 0.001)
    }

    /** SP-J17, J18: WeChat isn't installed here and the Alipay stand-in answers unpaid: the order stays due. */
    @Test
    fun weChatAndAlipayDoNotPay() {
        val user = signIn()
        val order = spOrder(user, 8)
        val fragment = finished(spDetail(order))
        // No wallet is set here, so the first pay tap gives the WeChat install message.
        assertEquals("请先安装微信再支付", toastOf(fragment.find(R.id.tv_pay)))
        fragment.find<View>(R.id.tv_alipay).performClick()
        // After choosing Alipay, the same pay button reports failure, and neither attempt moves
        // the order off state 8.
        assertEquals("支付失败", toastOf(fragment.find(R.id.tv_pay)))
        assertEquals(8, order.state)
    }

    /** SP-J21: 查看明细 opens the special car fare breakdown. */
    @Test
    fun showsTheFareBreakdown() {
        val user = signIn()
        val order = spOrder(user, 8)
        val detail = spDetail(order)
        finished(detail).find<View>(R.id.tv_price_detail).performClick()
        val prices = open<SPOrderPriceDetailActivity>(waitForStarted(detail))
        assertEquals("收费明细", prices.title())
        // The breakdown writes each amount with two decimals and 元, so the expected strings are
        // built from the order's own money, orderKm and orderFee.
        assertEquals("%.2f元".format(order.money), prices.find<TextView>(R.id.tv_order_money).text.toString())
        // The start fee is the one fixed figure checked, 12.00元.
        assertEquals("12.00元", prices.find<TextView>(R.id.tv_start_fee).text.toString())
        assertEquals("里程费（%.2f公里）".format(order.orderKm), prices.find<TextView>(R.id.tv_mile_fee1).text.toString())
        assertEquals("%.2f元".format(order.orderFee), prices.find<TextView>(R.id.tv_mile_fee).text.toString())
    }

    /** SP-J22, J23: rating a paid trip; the server keeps it and the detail opens again, read-only, with the driven route. */
    @Test
    fun ratesAPaidTrip() {
        val user = signIn()
        val order = spOrder(user, 9)
        val detail = spDetail(order)
        val fragment = finished(detail)
        val stars = fragment.find<RatingBar>(R.id.rb_score)
        assertTrue(stars.isShown && fragment.find<View>(R.id.tv_submit).isShown)
        // The checks run in order: a zero score is refused before the content is looked at, so the
        // second toast shows only once a score is set.
        stars.rating = 0f
        assertEquals("请先给此次服务打分", toastOf(fragment.find(R.id.tv_submit)))
        stars.rating = 4f
        assertEquals("评价内容不能为空", toastOf(fragment.find(R.id.tv_submit)))

        val tags = fragment.find<RecyclerView>(R.id.mRecyclerView)
        assertTrue(tags.isShown && fragment.find<View>(R.id.et_content).isShown)
        // The RecyclerView has no child views until it is measured and laid out in a 1080×1920
        // box; without this, getChildAt(0) returns null.
        tags.measure(0, 0)
        tags.layout(0, 0, 1080, 1920)
        // The first tag is 车内整洁, as the stored templateContent below shows.
        tags.getChildAt(0).performClick()
        fragment.find<EditText>(R.id.et_content).setText("准时")
        fragment.find<View>(R.id.tv_submit).performClick()
        val again = waitForStarted(detail)
        // Submitting starts SPOrderDetailActivity again for the same order while the current
        // screen finishes.
        assertEquals(SPOrderDetailActivity::class.java.name, again.component!!.className)
        val evaluation = order.userEvaluation!!
        // The server stores the score as the string "4.0", together with the tapped tag and the
        // typed text.
        assertEquals(listOf("4.0", "车内整洁", "准时"), listOf("serviceScore", "templateContent", "detail").map { evaluation[it].asString })
        assertTrue(detail.isFinishing)

        val rated = open<SPOrderDetailActivity>(again)
        // Once reopened, the panel joins the tag and the text with a comma inside quotes, and the
        // stars become an indicator fixed at 4.
        assertEquals("\"车内整洁,准时\"", finished(rated).find<TextView>(R.id.tv_content).text.toString())
        assertTrue(finished(rated).find<View>(R.id.tv_content).isShown)
        assertTrue(finished(rated).find<RatingBar>(R.id.rb_score).run { isShown && isIndicator && rating == 4f })
        // The content area also switches to RoadMapFragment, which shows the driven route.
        shown<RoadMapFragment>(rated.supportFragmentManager, "content")
    }

    /** SP-J24: 投诉 opens the special car complaint screen; the complaint reaches the server under module 4. */
    @Test
    fun complainsAboutTheDriver() {
        val user = signIn()
        val order = spOrder(user, 9)
        val detail = spDetail(order)
        assertEquals("投诉", detail.find<TextView>(R.id.base_tv_right).text.toString())
        detail.find<View>(R.id.base_tv_right).performClick()
        // The 投诉 button in the title bar opens ComplaintActivity.
        val complaint = open<ComplaintActivity>(waitForStarted(detail))
        assertEquals("请选择投诉原因", toastOf(complaint.find(R.id.tv_submit)))
        // rb8 needs a typed description, so submitting with it alone is refused; picking a preset
        // reason is accepted.
        complaint.find<View>(R.id.rb8).performClick()
        assertEquals("请输入具体描述", toastOf(complaint.find(R.id.tv_submit)))
        complaint.radio("司机绕路").performClick()
        assertEquals("投诉成功", toastOf(complaint.find(R.id.tv_submit)))
        assertTrue(complaint.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(complaint).resultCode)
        val sent = server.complaints.last()
        // The stored complaint carries the order and driver ids, module "4" and the chosen reason
        // text.
        assertEquals(listOf(order.id, order.driverId, "4", "司机绕路"), listOf("orderId", "driverId", "moduleId", "content").map { sent[it].asString })
    }
}
