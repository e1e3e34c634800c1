/*
 * Drives TaxiOrderDetailActivity through a taxi order's life against the stub server. The test
 * moves the order with server.driverNext and waits until the screen's title, bottom panel or
 * dialogs catch up. Status pushes come over the NettyClient socket, which startSocket brings up
 * and waits to see logged in, and stopSocket stops after each test. Cancel flows confirm the
 * dialog tagged cd, fill in the cancel screen, then pass its RESULT_OK to the detail with
 * receiveResult, because Robolectric does not deliver activity results on its own.
 */
package com.lantenex.jxyc.ui.taxi

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.velviren.netty.NettyClient
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.express_car.CancelDetailActivity
import com.lantenex.jxyc.ui.taxi.fragments.TCTripCancelBottomFragment
import com.lantenex.jxyc.ui.taxi.fragments.TCTripDetailFragment
import com.lantenex.jxyc.ui.taxi.fragments.TCTripFinishedFragment
import com.lantenex.jxyc.ui.user.chatLogin
import com.lantenex.jxyc.ui.user.driverSays
import io.rong.imlib.RongIMClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.User
import stubs.server.driverNext

class TaxiTripTest : TaxiTest() {

    /**
     * Runs after each test, so the NettyClient singleton's socket does not carry over into the
     * next test.
     */
    @After
    fun stopSocket() = NettyClient.getInstance().stopWebService()

    /** The socket, as MainActivity starts it, logged in as [user]. */
    private fun startSocket(user: User) {
        NettyClient.getInstance().startService()
        startRequestedServices()
        // The login shows up as the user's id among the values of the stub socket's clients map.
        // This wait gets 10000 as its first argument, unlike the other waits here.
        waitFor(10000, "the socket login") { server.socket.clients.containsValue(user.id) }
    }

    /** The texts of the trip panel under the map. */
    private fun panel(detail: TaxiOrderDetailActivity): String {
        val map = detail.supportFragmentManager.findFragmentByTag("content") as? TCTripDetailFragment
        // Returns an empty string while the content fragment or its bottom child has no view yet,
        // so waitFor predicates can call panel before the screen is built.
        val bottom = map?.childFragmentManager?.findFragmentByTag("bottom")?.view ?: return ""
        return bottom.findViewById<TextView>(R.id.tv_content).text.toString()
    }

    /** TC-4: each step of the driver reaches the detail screen through the socket: title and trip panel follow it. */
    @Test
    fun followsTheTripAsTheDriverGoes() {
        val user = signIn()
        val order = taxiOrder(user)
        val detail = openDetail(order)
        assertEquals("等待应答", detail.title())
        startSocket(user)
        // Five driver steps, each a pair of expected title and panel prefix. The first two share
        // the title 等待接驾 and differ only in panel text, which is why both parts are checked.
        for ((title, text) in listOf("等待接驾" to "等待司机出发前往预约地点", "等待接驾" to "司机已出发，距预约地点1.4公里",
                "等待上车" to "司机到达预约地点,已等您", "已上车" to "您已上车，等待司机出发", "行程中" to "已为您服务")) {
            server.driverNext(order.id)
            // startsWith, because the panel text may go on past the fixed part.
            waitFor(message = "$title / $text") { detail.title() == title && panel(detail).startsWith(text) }
        }
        // By the 行程中 step, tv_name shows the vehicle number from the order's driverInfo.
        assertEquals(order.driverInfo!!.vehicleNo, detail.find<TextView>(R.id.tv_name).text.toString())

        // One more step after 行程中 ends the trip: the bottom fragment becomes
        // TCTripFinishedFragment and the title becomes 订单详情.
        server.driverNext(order.id)
        val finished = shown<TCTripFinishedFragment>(detail.supportFragmentManager, "bottom")
        assertEquals("订单详情", detail.title())
        assertEquals("选择支付方式", finished.find<TextView>(R.id.tv_state).text.toString())
    }

    @Test
    fun aDriversChatMessageShowsTheUnreadBadge() {
        val user = signIn()
        chatLogin(user)
        // Created with 3 as its second argument, so the driver's info is there from the start. The
        // badge must stay hidden until the driver's message arrives.
        val order = taxiOrder(user, 3)
        val detail = openDetail(order)
        val badge = detail.find<View>(R.id.tv_count)
        waitFor(message = "the driver's info") { detail.title() == "等待接驾" }
        assertTrue(badge.visibility != View.VISIBLE)
        // The message is sent under the easemobId and name of this order's driver.
        driverSays(order.driverInfo!!.easemobId, order.driverInfo!!.driverName, "马上到")
        waitFor(message = "the unread badge") { badge.visibility == View.VISIBLE }
        // Logs out of the chat client so that the next chatLogin starts without this session.
        RongIMClient.getInstance().logout()
    }

    /** No driver took the order: the platform cancels it, the screen says so and closes. */
    @Test
    fun platformCancelShowsDialog() {
        val user = signIn()
        val order = taxiOrder(user)
        val detail = openDetail(order)
        startSocket(user)
        // With the extra "1" on an order no driver took yet, the push makes the screen show the
        // cancel dialog tagged cd.
        server.driverNext(order.id, "1")
        val dialog = dialog(detail.supportFragmentManager, "cd")
        assertEquals("暂无司机接单，系统已自动取消该订单！", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        // Confirming the dialog closes the detail with RESULT_OK for its caller.
        dialog.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(detail.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
    }

    /** TC-5: 取消订单 while waiting for a driver: free, a reason is required, the order ends cancelled. */
    @Test
    fun cancelsAWaitingOrder() {
        val user = signIn()
        val order = taxiOrder(user)
        val detail = openDetail(order)
        // base_tv_right is the title bar's right button; on a waiting order it opens the cancel
        // confirmation.
        detail.find<View>(R.id.base_tv_right).performClick()
        val dialog = dialog(detail.supportFragmentManager, "cd")
        assertEquals("平台正在为您匹配优质司机，您确认要取消吗?", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.findViewById<View>(R.id.tv_right).performClick()
        val intent = waitForStarted(detail)
        val cancel = open<TCCancelOrder1Activity>(intent)

        // Submitting with no reason, then with rb4, which needs a written description, is refused
        // each time before the reason 等待时间太长 is accepted.
        assertEquals("请选择取消原因", toastOf(cancel.find(R.id.tv_submit)))
        cancel.find<View>(R.id.rb4).performClick()
        assertEquals("请输入具体描述", toastOf(cancel.find(R.id.tv_submit)))
        cancel.radio("等待时间太长").performClick()
        assertEquals("订单取消成功", toastOf(cancel.find(R.id.tv_submit)))
        waitFor(message = "the cancel screen to close") { cancel.isFinishing }
        // The cancelled order holds state 20 and the chosen reason.
        assertEquals(listOf("20", "等待时间太长"), listOf(order.state.toString(), order.reason))

        // Robolectric does not return the cancel screen's result by itself. Once the detail gets
        // RESULT_OK, it swaps in TCTripCancelBottomFragment.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null)
        shown<TCTripCancelBottomFragment>(detail.supportFragmentManager, "bottom")
        assertEquals("订单详情", detail.title())
    }

    /** Cancelling after the driver arrived costs a fee: the other reasons screen, then the fee is due. */
    @Test
    fun cancelAfterArrivalCostsAFee() {
        val user = signIn()
        // Created with 5 as its second argument. At this step the confirmation quotes a ￥5.00 fee,
        // and the flow opens TCCancelOrder2Activity instead of TCCancelOrder1Activity.
        val order = taxiOrder(user, 5)
        val detail = openDetail(order)
        detail.find<View>(R.id.base_tv_right).performClick()
        val dialog = dialog(detail.supportFragmentManager, "cd")
        assertEquals("当前取消订单需要收取￥5.00作为服务费，您确定要取消该订单吗？", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.findViewById<View>(R.id.tv_right).performClick()
        val intent = waitForStarted(detail)
        val cancel = open<TCCancelOrder2Activity>(intent)
        cancel.find<View>(R.id.rb8).performClick()
        assertEquals("请输入具体描述", toastOf(cancel.find(R.id.tv_submit)))
        cancel.find<EditText>(R.id.et_content).setText("临时有事")
        assertEquals("订单取消成功", toastOf(cancel.find(R.id.tv_submit)))
        // This cancel leaves state 15 and cancelMoney 5.0, and keeps the typed text in reasonMark
        // rather than reason.
        assertEquals(listOf("15", "5.0", "临时有事"), listOf(order.state.toString(), order.cancelMoney.toString(), order.reasonMark))

        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null)
        val finished = shown<TCTripFinishedFragment>(detail.supportFragmentManager, "bottom")
        // The finished panel shows the fee as the amount, formatted as 5.00.
        assertEquals("5.00", finished.find<TextView>(R.id.tv_price).text.toString())
    }

    /** TC-10: an order the driver cancelled: both pins, 投诉, and the cancel details. */
    @Test
    fun showsACancelledOrder() {
        val user = signIn()
        val order = taxiOrder(user, 3)
        // The driver cancels before the screen opens, so the detail starts straight in its ended
        // layout, with 投诉 as the right button.
        server.driverNext(order.id, "1")
        val detail = openDetail(order)
        assertEquals("订单详情", detail.title())
        assertEquals("投诉", detail.find<TextView>(R.id.base_tv_right).text.toString())
        val bottom = shown<TCTripCancelBottomFragment>(detail.supportFragmentManager, "bottom")
        bottom.find<View>(R.id.tv_cancel_detail).performClick()
        val intent = waitForStarted(detail)
        assertEquals(CancelDetailActivity::class.java.name, intent.component!!.className)
        // The cancel detail gets the order as the serializable data extra, in state 21 after this
        // driver cancel.
        assertEquals(21, (intent.getSerializableExtra("data") as Order).state)
    }
}
