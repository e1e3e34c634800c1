/*
 * Robolectric tests of an ongoing special car order on SPOrderDetailActivity: the status text as
 * the driver moves the order on, the alarm and share buttons, a cancel by the driver, and cancels
 * by the rider before and after the driver arrives. State changes reach the screen over the
 * socket, so tests that wait for a push call startSocket before driverNext. A rider cancel first
 * goes through a confirm dialog (tag "cd"). It then opens SPCancelOrder1Activity when the cancel
 * is free, or SPCancelOrder2Activity when a fee is due. That screen's result is handed back to the
 * detail with receiveResult.
 */
package com.lantenex.jxyc.ui.special_car

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.AlarmCallActivity
import com.lantenex.jxyc.ui.express_car.fragments.TripFinishedFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPTripCancelBottomFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPTripDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.driverNext

class SPTripTest : SPTest() {

    /** The status line of the trip panel under the map. */
    private fun panel(detail: SPOrderDetailActivity): String {
        val map = detail.supportFragmentManager.findFragmentByTag("content") as? SPTripDetailFragment
        val bottom = map?.childFragmentManager?.findFragmentByTag("bottom")?.view ?: return ""
        return bottom.findViewById<TextView>(R.id.tv_content).text.toString()
    }

    /** SP-J8: an order placed and moved by the driver opens in SPOrderDetailActivity with each state's text. */
    @Test
    fun followsTheTripAsTheDriverGoes() {
        val user = signIn()
        val order = spOrder(user)
        val detail = spDetail(order)
        assertEquals("等待应答", detail.title())
        assertTrue(panel(detail).startsWith("正为您寻找车辆，已等待"))
        // The socket is logged in before driverNext, so that the pushed state changes reach the
        // screen.
        startSocket(user)
        // Each pair is the title and panel text expected after one driverNext; the first two steps
        // share the title 等待接驾 and differ only in the panel text.
        for ((title, text) in listOf("等待接驾" to "等待司机出发前往预约地点", "等待接驾" to "司机已出发，距预约地点1.4公里",
                "等待上车" to "司机到达预约地点,已等您", "已上车" to "您已上车，等待司机出发", "行程中" to "已为您服务")) {
            server.driverNext(order.id)
            waitFor(message = "$title / $text") { detail.title() == title && panel(detail).startsWith(text) }
        }
        // tv_name shows the vehicle number of the assigned driver.
        assertEquals(order.driverInfo!!.vehicleNo, detail.find<TextView>(R.id.tv_name).text.toString())

        // One more step finishes the trip and swaps the bottom panel for TripFinishedFragment,
        // which asks for a payment method.
        server.driverNext(order.id)
        val finished = shown<TripFinishedFragment>(detail.supportFragmentManager, "bottom")
        assertEquals("订单详情", detail.title())
        assertEquals("选择支付方式", finished.find<TextView>(R.id.tv_state).text.toString())
    }

    /** SP-J11, J12: 一键报警 names the special car module; 分享行程 fetches the special car share link and closes. */
    @Test
    fun alarmAndShare() {
        val user = signIn()
        val detail = spDetail(spOrder(user, 3))
        detail.find<View>(R.id.tv_trip_alarm).performClick()
        val alarm = waitForStarted(detail)
        assertEquals(AlarmCallActivity::class.java.name, alarm.component!!.className)
        // The alarm screen gets Mode 4 for the special car module.
        assertEquals(4, alarm.getIntExtra("Mode", 0))

        detail.find<View>(R.id.tv_trip_share).performClick()
        dialog(detail.supportFragmentManager, "std").findViewById<View>(R.id.fl_wechat).performClick()
        // Tapping the WeChat target closes the share dialog; the test only waits for its fragment
        // to go.
        waitFor(message = "the share dialog to close") { detail.supportFragmentManager.findFragmentByTag("std") == null }
    }

    /** The driver cancels: the screen says so and closes. */
    @Test
    fun driverCancelShowsDialog() {
        val user = signIn()
        val order = spOrder(user, 3)
        val detail = spDetail(order)
        startSocket(user)
        // The extra "1" makes the driver cancel instead of moving the order on.
        server.driverNext(order.id, "1")
        val dialog = dialog(detail.supportFragmentManager, "cd")
        assertEquals("司机已取消该订单！行程已结束!", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.findViewById<View>(R.id.tv_right).performClick()
        assertTrue(detail.isFinishing)
        // Confirming the notice closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
    }

    /** SP-J13, J14: 取消订单 while waiting is free: SPCancelOrder1Activity needs a reason; then the cancel details. */
    @Test
    fun cancelsAWaitingOrder() {
        val user = signIn()
        val order = spOrder(user)
        val detail = spDetail(order)
        detail.find<View>(R.id.base_tv_right).performClick()
        val dialog = dialog(detail.supportFragmentManager, "cd")
        // In the default state 2 no driver has accepted, so the prompt names no fee and
        // SPCancelOrder1Activity opens.
        assertEquals("平台正在为您匹配优质司机，您确认要取消吗?", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.findViewById<View>(R.id.tv_right).performClick()
        val intent = waitForStarted(detail)
        val cancel = open<SPCancelOrder1Activity>(intent)

        // A reason is required, and rb4 also needs a description; the preset row is accepted on
        // its own.
        assertEquals("请选择取消原因", toastOf(cancel.find(R.id.tv_submit)))
        cancel.find<View>(R.id.rb4).performClick()
        assertEquals("请输入具体描述", toastOf(cancel.find(R.id.tv_submit)))
        cancel.radio("等待时间太长").performClick()
        assertEquals("订单取消成功", toastOf(cancel.find(R.id.tv_submit)))
        waitFor(message = "the cancel screen to close") { cancel.isFinishing }
        // The free cancel sets state 20 and stores the preset text as the reason.
        assertEquals(listOf("20", "等待时间太长"), listOf(order.state.toString(), order.reason))

        // Robolectric does not deliver the result by itself, so RESULT_OK is handed to the detail,
        // which then shows SPTripCancelBottomFragment.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null)
        shown<SPTripCancelBottomFragment>(detail.supportFragmentManager, "bottom").find<View>(R.id.tv_cancel_detail).performClick()
        val why = open<SPCancelDetailActivity>(waitForStarted(detail))
        // A free cancel shows who cancelled, ¥0.00, the reason, and 无 for the empty description.
        assertEquals(listOf("用户取消", "¥0.00", "等待时间太长", "无"),
                listOf(R.id.tv_cancel_by, R.id.tv_cost, R.id.tv_reason, R.id.tv_detail).map { why.find<TextView>(it).text.toString() })
    }

    /** SP-J13, J19: after the driver arrived a fee is due (SPCancelOrder2Activity); paid from the balance, the order ends cancelled. */
    @Test
    fun cancelAfterArrivalCostsAFee() {
        val user = signIn()
        // State 5 is past the driver's arrival, so cancelling costs the 5.00 service fee.
        val order = spOrder(user, 5)
        val detail = spDetail(order)
        detail.find<View>(R.id.base_tv_right).performClick()
        val dialog = dialog(detail.supportFragmentManager, "cd")
        assertEquals("当前取消订单需要收取￥5.00作为服务费，您确定要取消该订单吗？", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.findViewById<View>(R.id.tv_right).performClick()
        val intent = waitForStarted(detail)
        val cancel = open<SPCancelOrder2Activity>(intent)
        // With rb8 the reason comes from the typed text, which is stored as reasonMark.
        cancel.find<View>(R.id.rb8).performClick()
        cancel.find<EditText>(R.id.et_content).setText("临时有事")
        assertEquals("订单取消成功", toastOf(cancel.find(R.id.tv_submit)))
        // The fee cancel leaves the order in state 15 with cancelMoney 5.0 until the fee is paid.
        assertEquals(listOf("15", "5.0", "临时有事"), listOf(order.state.toString(), order.cancelMoney.toString(), order.reasonMark))

        // The wallet is filled before the result is delivered, so the finished panel can preselect
        // the balance for the 5.00 fee.
        setWallet(user, 200.0)
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null)
        val finished = shown<TripFinishedFragment>(detail.supportFragmentManager, "bottom")
        assertEquals("5.00", finished.find<TextView>(R.id.tv_price).text.toString())
        waitFor(message = "balance chosen") { finished.find<View>(R.id.tv_balance_pay).isSelected }
        finished.find<View>(R.id.tv_pay).performClick()
        dialog(finished.childFragmentManager, "ppd").findViewById<EditText>(R.id.et_code).setText("123456")
        shown<SPTripCancelBottomFragment>(detail.supportFragmentManager, "bottom")
        // Worked numbers: 200 − 5 leaves 195, and paying the fee moves the order from 15 to 20.
        assertEquals(listOf(20.0, 195.0), listOf(order.state.toDouble(), user.balance))
    }

    /** Cancelling an order that is already cancelled shows the server's word and still leaves the screen. */
    @Test
    fun cancelOfACancelledOrderLeaves() {
        val user = signIn()
        val order = spOrder(user)
        // The order is already cancelled through the API, with its own reason.
        call(user, "sp/userOrder/cancelOrder", "orderId" to order.id, "reason" to "行程有变")
        val cancel = open<SPCancelOrder1Activity>(Intent(app, SPCancelOrder1Activity::class.java).putExtra("id", order.id))
        cancel.radio("等待时间太长").performClick()
        assertEquals("订单已取消", toastOf(cancel.find(R.id.tv_submit)))
        waitFor(message = "the cancel screen to close") { cancel.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(cancel).resultCode)
        // The second cancel changes nothing on the server: the first reason stays.
        assertEquals("行程有变", order.reason)
    }
}
