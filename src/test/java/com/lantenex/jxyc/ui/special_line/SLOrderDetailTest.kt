/*
 * Robolectric tests of SLOrderDetailActivity for a special line order. They follow the order as
 * the driver moves it on, and cover cancels by the driver and by the rider, with and without a
 * fee, as well as an unpaid order, rating and a complaint. Orders come from placeOrder and are
 * prepaid unless pay is false. Each test opens the detail from the home banner, so the socket
 * started with home is logged in before any push arrives. driverNext moves the order one step on
 * the server; the test then polls the screen's texts or the fragment in fl_container for the
 * result.
 */
package com.lantenex.jxyc.ui.special_line

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.special_line.fragments.SLTripCanceledFragment
import com.lantenex.jxyc.ui.special_line.fragments.SLTripFinishedFragment
import com.lantenex.jxyc.ui.user.toastOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.server.Order
import stubs.server.User

/** An unfinished special line order, opened from the home banner: SL-4 (close), SL-5 to SL-9. */
class SLOrderDetailTest : SLTest() {

    /** The home screen lists the rider's unfinished order; its banner opens the detail screen, whose socket is connected. */
    private fun openFromHome(u: User, o: Order): SLOrderDetailActivity = open(SLOrderDetailActivity::class.java, detailFromHome(u, o))

    /**
     * Home and its requested services must be running for the banner to show the unfinished order
     * and for the socket to connect.
     */
    private fun detailFromHome(u: User, o: Order): Intent {
        startHome()
        startRequestedServices()
        val banner = main.requireView().findViewById<View>(R.id.tv_unfinish_order)
        waitFor(message = "the unfinished order banner") { banner.visibility == View.VISIBLE }
        banner.performClick()
        val intent = started(home, SLOrderDetailActivity::class.java)
        // The banner passes the order itself as the "data" extra, which is checked by its id.
        assertEquals(o.orderId, (intent.getSerializableExtra("data") as com.lantenex.jxyc.models.Order).orderId)
        // Returning only after the socket login means later driverNext pushes find a connected
        // client.
        waitFor(message = "the socket login") { server.socket.clients.containsValue(u.id) }
        return intent
    }

    /** The driver moves the order on; the screen shows [title] and [line]. */
    private fun step(detail: SLOrderDetailActivity, o: Order, title: String, line: String) {
        driverNext(o)
        // Passes when the title is among the screen texts and some text starts with line, since a
        // panel text can continue past the expected start.
        waitFor(message = "$title / $line") { texts(detail).let { t -> title in t && t.any { it.startsWith(line) } } }
    }

    /** A prepaid order moved by the driver to 行程中, opened from the home banner. */
    private fun tripUnderWay(u: User): Pair<Order, SLOrderDetailActivity> {
        val o = placeOrder(u)
        // Five steps take a new prepaid order to 行程中, the same five that
        // followTheTripFromTheHomeBanner walks one at a time.
        repeat(5) { driverNext(o) }
        val detail = openFromHome(u, o)
        waitForText(detail, "行程中")
        return o to detail
    }

    private fun finished(u: User): Pair<Order, SLOrderDetailActivity> {
        val (o, detail) = tripUnderWay(u)
        // The sixth step ends the trip and puts SLTripFinishedFragment into fl_container.
        driverNext(o)
        waitFor(message = "the finished trip") { detail.supportFragmentManager.findFragmentById(R.id.fl_container) is SLTripFinishedFragment }
        return o to detail
    }

    @Test
    fun followTheTripFromTheHomeBanner() {
        val u = rider()
        val o = placeOrder(u)
        val detail = openFromHome(u, o)
        // Before any step, the screen shows that it is searching for a driver.
        waitFor(message = "the search for a driver") { texts(detail).let { t -> "等待应答" in t && t.any { it.startsWith("正为您寻找车辆") } } }
        assertShown(detail, "北京站", "天津站", "取消订单")
        step(detail, o, "等待接驾", "等待司机出发前往预约地点")
        val driver = synchronized(server) { o.driverInfo!! }
        // Once a driver accepts, the driver line reads name·plate from the order's driverInfo.
        assertShown(detail, "${driver.driverName}·${driver.vehicleNo}")
        step(detail, o, "等待接驾", "司机已出发")
        step(detail, o, "等待上车", "司机到达预约地点")
        step(detail, o, "已上车", "您已上车，等待司机出发")
        step(detail, o, "行程中", "已为您服务")
        driverNext(o)
        waitFor(message = "the finished trip") { detail.supportFragmentManager.findFragmentById(R.id.fl_container) is SLTripFinishedFragment }
        assertShown(detail, "行程详情", "投诉")
        // On the server, the finished order is in state 8.
        assertState(o, 8)
    }

    @Test
    fun driverCancelEndsTheScreen() {
        val u = rider()
        val o = placeOrder(u)
        val detail = openFromHome(u, o)
        step(detail, o, "等待接驾", "等待司机出发前往预约地点")
        // cancel = "1" makes the driver cancel instead of moving the order on.
        driverNext(o, cancel = "1")
        val notice = dialog(null, detail, "cd")
        assertTrue(texts(notice.view!!).contains("司机已取消该订单，您可以重新呼叫"))
        click(notice, R.id.tv_right)
        assertTrue(detail.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(detail).resultCode)
        // The prepaid fare is refunded, so the balance is back at 200.
        assertEquals(200.0, synchronized(server) { u.balance }, 0.001)
    }

    /** A detail screen that was closed takes no more trip events: the driver's cancel reaches the one opened again alone. */
    @Test
    fun aClosedDetailTakesNoMoreTripEvents() {
        val u = rider()
        val o = placeOrder(u)
        val intent = detailFromHome(u, o)
        // A first instance runs through its whole lifecycle and is destroyed. The second, opened
        // from the same intent, must be the only one to react to the cancel, and the dialog shown
        // on it confirms this.
        Robolectric.buildActivity(SLOrderDetailActivity::class.java, intent).setup().pause().stop().destroy()
        val detail = open(SLOrderDetailActivity::class.java, intent)
        step(detail, o, "等待接驾", "等待司机出发前往预约地点")
        driverNext(o, cancel = "1")
        dialog(null, detail, "cd")
    }

    @Test
    fun unpaidOrderAsksToPayAndClosing() {
        val u = rider()
        // When the order is unpaid, the screen opens straight on the pay dialog.
        val o = placeOrder(u, pay = false)
        val detail = openFromHome(u, o)
        val pay = dialog(null, detail, "spd")
        assertShown(detail, "待支付")
        // Closing the dialog cancels the payment and closes the screen, leaving the order unpaid
        // in state 1.
        assertEquals("取消支付", toastOf { click(pay, R.id.tv_close) })
        assertTrue(detail.isFinishing)
        assertState(o, 1)
    }

    @Test
    fun cancelWhileWaitingStoresTheReason() {
        val u = rider()
        val o = placeOrder(u)
        val detail = openFromHome(u, o)
        waitForText(detail, "取消订单")
        detail.tv_right.performClick()
        val ask = dialog(null, detail, "cd")
        assertTrue(texts(ask.view!!).contains("平台正在为您匹配优质司机，您确认要取消吗?"))
        click(ask, R.id.tv_right)
        val request = started(detail, SLCancelOrder1Activity::class.java)
        val cancel = open(SLCancelOrder1Activity::class.java, request)
        assertEquals("请选择取消原因", toastOf { click(cancel, R.id.tv_submit) })
        click(cancel, R.id.rb4)
        // rb4 needs a description, which the preset row supplies.
        assertEquals("请输入取消原因", toastOf { click(cancel, R.id.tv_submit) })
        find(cancel.window.decorView, "行程有变，暂时不需要用车")!!.performClick()
        assertEquals("订单取消成功", toastOf { click(cancel, R.id.tv_submit) })
        returnResult(detail, request, cancel)
        synchronized(server) {
            // The free cancel sets state 20, stores the reason and refunds in full, so 200
            // remains.
            assertEquals(20, o.state)
            assertEquals("行程有变，暂时不需要用车", o.reason)
            assertEquals(200.0, u.balance, 0.001)
        }
        waitFor(message = "the cancelled order") { detail.supportFragmentManager.findFragmentById(R.id.fl_container) is SLTripCanceledFragment }
    }

    @Test
    fun cancelledOrderShowsFeeAndReason() {
        val u = rider()
        val o = placeOrder(u)
        val detail = openFromHome(u, o)
        step(detail, o, "等待接驾", "等待司机出发前往预约地点")
        // the free cancel time is over
        synchronized(server) { o.acceptTime -= 3 * 60_000 }
        detail.tv_right.performClick()
        val ask = dialog(null, detail, "cd")
        assertTrue(texts(ask.view!!).contains("当前取消订单需要收取￥5.00作为服务费，您确定要取消该订单吗？"))
        click(ask, R.id.tv_right)
        val request = started(detail, SLCancelOrder2Activity::class.java)
        val cancel = open(SLCancelOrder2Activity::class.java, request)
        click(cancel, R.id.rb8)
        // rb8 needs a typed reason.
        assertEquals("请输入取消原因", toastOf { click(cancel, R.id.tv_submit) })
        cancel.findViewById<EditText>(R.id.et_content).setText("临时有事")
        assertEquals("订单取消成功", toastOf { click(cancel, R.id.tv_submit) })
        returnResult(detail, request, cancel)
        waitFor(message = "the cancelled order") { detail.supportFragmentManager.findFragmentById(R.id.fl_container) is SLTripCanceledFragment }
        waitForText(detail, "用户取消")
        assertShown(detail, "行程详情", "¥5.00", "临时有事", "投诉")
        // 195 is 200 less the 5.00 fee, which means the prepaid fare came back.
        assertEquals(195.0, synchronized(server) { u.balance }, 0.001)
    }

    @Test
    fun rateTheFinishedTrip() {
        val u = rider()
        val (o, detail) = finished(u)
        val rating = detail.supportFragmentManager.findFragmentById(R.id.fl_container)!!
        // The score is checked before anything else.
        assertEquals("请先给此次服务打分", toastOf { click(rating, R.id.tv_submit) })
        rating.view!!.findViewById<RatingBar>(R.id.rb_score).rating = 4f
        clickRow(rating.view!!, "驾驶平稳")
        rating.view!!.findViewById<EditText>(R.id.et_content).setText("准时到达")
        assertEquals("评价成功", toastOf { click(rating, R.id.tv_submit) })
        // After success, the panel shows 已评价.
        assertTrue(texts(rating.view!!).contains("已评价"))
        val evaluation = synchronized(server) { o.userEvaluation!! }
        assertEquals(4.0, evaluation["serviceScore"].asDouble, 0.001)
        assertEquals("驾驶平稳", evaluation["templateContent"].asString)
        assertEquals("准时到达", evaluation["detail"].asString)
    }

    @Test
    fun complainAboutTheDriver() {
        val u = rider()
        val (o, detail) = finished(u)
        detail.tv_right.performClick()
        val request = started(detail, ComplaintActivity::class.java)
        // The complaint screen receives the order's driver as "driverId".
        assertEquals(o.driverId, request.getStringExtra("driverId"))
        val complaint = open(ComplaintActivity::class.java, request)
        assertEquals("请选择投诉原因", toastOf { click(complaint, R.id.tv_submit) })
        click(complaint, R.id.rb8)
        assertEquals("请输入具体描述", toastOf { click(complaint, R.id.tv_submit) })
        find(complaint.window.decorView, "司机绕路")!!.performClick()
        assertEquals("投诉成功", toastOf { click(complaint, R.id.tv_submit) })
        assertTrue(complaint.isFinishing)
        val stored = synchronized(server) { server.complaints.last() }
        assertEquals(o.orderId, stored["orderId"].asString)
        assertEquals("司机绕路", stored["content"].asString)
        // Special line complaints use module "1", whereas the special car screen sends "4".
        assertEquals("1", stored["moduleId"].asString)
    }
}
