/*
 * Drives express-car orders through the detail screen, OrderDetailActivity. Each test makes an
 * order on the stubs server with ecOrder at a chosen state and opens the detail screen on it. It
 * then either pushes the order on with driverNext or taps a control, and checks the screen, the
 * started intents and the server's order. Driver steps are awaited on the screen only in tests
 * that call startSocket first. Screens started by a tap are found with waitForStarted or
 * nextStartedActivity and opened with open, and their result is handed back with receiveResult.
 */
package com.lantenex.jxyc.ui.express_car

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.amap.api.maps.MapView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.AlarmCallActivity
import com.lantenex.jxyc.ui.express_car.fragments.TripCancelBottomFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripDetailFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripFinishedFragment
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.message.TextMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.driverNext

class ECTripTest : ECTest() {

    /** The texts of the trip panel under the map. */
    private fun panel(detail: OrderDetailActivity): String {
        // Returns an empty string while the content fragment or its bottom fragment's view is
        // missing, so a waitFor polling it keeps retrying instead of failing on a null.
        val map = detail.supportFragmentManager.findFragmentByTag("content") as? TripDetailFragment
        val bottom = map?.childFragmentManager?.findFragmentByTag("bottom")?.view ?: return ""
        return bottom.findViewById<TextView>(R.id.tv_content).text.toString()
    }

    /**
     * Reads the current camera target of the map inside the content fragment.
     */
    private fun camera(detail: OrderDetailActivity) =
            shown<TripDetailFragment>(detail.supportFragmentManager, "content").find<MapView>(R.id.mMapView).map.cameraPosition.target

    /** J8: each step of the driver reaches the detail screen through the socket: title and trip panel follow it. */
    @Test
    fun followsTheOrderAsTheDriverGoes() {
        val user = signIn()
        // ecOrder with its default state gives an order no driver has answered yet, which is why
        // the title starts as 等待应答.
        val order = ecOrder(user)
        val detail = openDetail(order)
        assertEquals("等待应答", detail.title())
        waitFor(message = "the latest start") { detail.find<TextView>(R.id.tv_last_time).text.matches(Regex("接单后最迟\\(.+\\)出发")) }
        // Steps are sent only after the socket login is confirmed, so each driverNext below can be
        // pushed to this screen.
        startSocket(user)
        // Each pair is the title and the panel's prefix after one more driver step. 等待接驾 appears
        // twice because two steps keep the title and only the panel text changes.
        for ((title, text) in listOf("等待接驾" to "等待司机出发前往预约地点", "等待接驾" to "司机已出发，距预约地点",
                "等待上车" to "司机到达预约地点,已等您", "已上车" to "您已上车，等待司机出发", "行程中" to "已为您服务")) {
            server.driverNext(order.id)
            // Both must match at once, which keeps a new title from passing while the panel still
            // shows the previous step.
            waitFor(message = "$title / $text") { detail.title() == title && panel(detail).startsWith(text) }
        }
        // tv_name shows the vehicle number, not a person's name.
        assertEquals(order.driverInfo!!.vehicleNo, detail.find<TextView>(R.id.tv_name).text.toString())

        // The sixth step ends the trip, and the bottom panel becomes the pay panel that ECPayTest
        // works with.
        server.driverNext(order.id)
        val finished = shown<TripFinishedFragment>(detail.supportFragmentManager, "bottom")
        assertEquals("订单详情", detail.title())
        assertEquals("选择支付方式", finished.find<TextView>(R.id.tv_state).text.toString())
    }

    @Test
    fun anotherTripsStepsLeaveAFinishedTripsDetailAlone() {
        val user = signIn()
        // A paid order (state 9) is opened first; its detail screen must not react to pushes meant
        // for the second order.
        val done = openDetail(ecOrder(user, 9))
        val title = done.title()
        val order = ecOrder(user, 3)
        val detail = openDetail(order)
        startSocket(user)
        // This is one step on the second order only; from state 3 its panel moves to the departed
        // text.
        server.driverNext(order.id)
        waitFor(message = "the other trip's step") { panel(detail).startsWith("司机已出发，距预约地点") }
        // The finished screen keeps its title and its TripFinishedFragment, so a push is applied
        // only to the screen of its own order.
        assertEquals(title, done.title())
        shown<TripFinishedFragment>(done.supportFragmentManager, "bottom")
    }

    /** J9: the driver is called on the masked number and chatted with; a message from the driver shows the badge. */
    @Test
    fun callsAndChatsWithTheDriver() {
        val user = signIn()
        val order = ecOrder(user, 3)
        val detail = openDetail(order)
        detail.find<View>(R.id.tv_call_phone).performClick()
        // nextStartedActivity hands the started intents out in order, so this is the dial intent
        // and the next call gives the chat intent.
        val dial = shadowOf(detail).nextStartedActivity
        // The dial uses the order's secretPhone, not a number from driverInfo.
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:${order.secretPhone}"), listOf(dial.action, dial.data.toString()))
        detail.find<View>(R.id.tv_chat).performClick()
        val chat = shadowOf(detail).nextStartedActivity.data!!
        // The chat screen is addressed by a URI whose targetId query parameter is the driver's
        // easemobId.
        assertEquals(order.driverInfo!!.easemobId, chat.getQueryParameter("targetId"))

        assertEquals(View.INVISIBLE, detail.find<View>(R.id.tv_count).visibility)
        // Connects the chat client as this user so the message below is delivered to them. The
        // callbacks are left empty because the test waits on the badge instead.
        RongIM.connect(user.easemobId, object : RongIMClient.ConnectCallbackEx() {
            override fun OnDatabaseOpened(status: RongIMClient.DatabaseOpenStatus?) {}
            override fun onSuccess(userId: String?) {}
            override fun onError(errorCode: RongIMClient.ErrorCode?) {}
            override fun onTokenIncorrect() {}
        })
        // Delivers a private text message from the driver; tv_count going from INVISIBLE to
        // VISIBLE is the unread badge.
        RongIMClient.getInstance().receiveMessage(Conversation.ConversationType.PRIVATE, order.driverInfo!!.easemobId, TextMessage.obtain("我到了"))
        waitFor(message = "the unread badge") { detail.find<View>(R.id.tv_count).visibility == View.VISIBLE }
    }

    /** J10: 定位 needs the location permission, then follows my location; while searching it shows both addresses. */
    @Test
    fun recentresTheMap() {
        val user = signIn()
        val detail = openDetail(ecOrder(user, 3))
        // Clears earlier toasts so that waitForToast reads the one this tap causes.
        ShadowToast.reset()
        detail.find<View>(R.id.tv_my_location).performClick()
        waitFor(message = "the permission question") { shadowOf(detail).lastRequestedPermission != null }
        val ask = shadowOf(detail).lastRequestedPermission
        // Answers the recorded request with a denial, using its own request code so the activity
        // matches it to this request.
        detail.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("请先开启定位权限", waitForToast())
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        detail.find<View>(R.id.tv_my_location).performClick()
        // With the permission granted, the camera must land within 1e-6 degrees of a fixed point
        // in both latitude and longitude.
        waitFor(message = "the camera on my location") { camera(detail).let { Math.abs(it.latitude - 39.908722) < 1e-6 && Math.abs(it.longitude - 116.397499) < 1e-6 } }

        // A second user's order is still waiting for a driver. Here 定位 frames pickup and
        // destination, so the camera longitude is their midpoint, (116.3976 + 116.4272) / 2 =
        // 116.4124, within 1e-3.
        val searching = openDetail(ecOrder(signIn()))
        searching.find<View>(R.id.tv_my_location).performClick()
        waitFor(message = "the camera between both addresses") { camera(searching).let { Math.abs(it.longitude - (116.3976 + 116.4272) / 2) < 1e-3 } }
    }

    /** J11: 分享 fetches the trip link; without WeChat installed the user is told so and the dialog closes. */
    @Test
    fun sharesTheTrip() {
        val user = signIn()
        val detail = openDetail(ecOrder(user, 3))
        detail.find<View>(R.id.tv_trip_share).performClick()
        val share = dialog(detail.supportFragmentManager, "std")
        // toastOf taps the WeChat item and returns the toast that the tap causes.
        assertEquals("请先安装微信", toastOf(share.findViewById(R.id.fl_wechat)))
        // The share dialog's tag disappears from the fragment manager once the dialog is
        // dismissed.
        waitFor(message = "the dialog to close") { detail.supportFragmentManager.findFragmentByTag("std") == null }
    }

    /** J12: 报警 opens the alarm screen for this express order. */
    @Test
    fun raisesTheAlarm() {
        val user = signIn()
        val order = ecOrder(user, 4)
        val detail = openDetail(order)
        detail.find<View>(R.id.tv_trip_alarm).performClick()
        val intent = waitForStarted(detail, AlarmCallActivity::class.java)
        // The alarm screen gets Mode 2 for this express order; the default 0 passed to getIntExtra
        // would show that the extra was missing.
        assertEquals(listOf(2, order.id), listOf(intent.getIntExtra("Mode", 0), intent.getStringExtra("OrderId")))
    }

    /** J13: cancelling after the driver arrived costs a fee: a reason is required, then the fee is due. */
    @Test
    fun cancelAfterArrivalCostsAFee() {
        val user = signIn()
        // State 5 is reached after the driver arrived, so cancelling costs the 5.00 fee quoted in
        // the dialog.
        val order = ecOrder(user, 5)
        val detail = openDetail(order)
        assertEquals("取消订单", detail.right().text.toString())
        detail.right().performClick()
        val dialog = dialog(detail.supportFragmentManager, "cd")
        assertEquals("当前取消订单需要收取￥5.00作为服务费，您确定要取消该订单吗？", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.findViewById<View>(R.id.tv_right).performClick()
        // tv_right confirms the dialog; with a fee due it leads to CancelOrder2Activity.
        val intent = waitForStarted(detail, CancelOrder2Activity::class.java)
        val cancel = open<CancelOrder2Activity>(intent)
        // Submission is checked in order: first a reason must be chosen, then rb8 alone is refused
        // until a description is typed.
        assertEquals("请选择取消原因", toastOf(cancel.find(R.id.tv_submit)))
        cancel.find<View>(R.id.rb8).performClick()
        assertEquals("请输入具体描述", toastOf(cancel.find(R.id.tv_submit)))
        cancel.radio("司机迟到").performClick()
        cancel.find<EditText>(R.id.et_content).setText("等太久")
        assertEquals("订单取消成功", toastOf(cancel.find(R.id.tv_submit)))
        // The server records state 15 with the fee of 5.0 still owed. ECPayTest's paysTheCancelFee
        // pays it, and the order moves to 20.
        assertEquals(listOf("15", "5.0", "司机迟到", "等太久"), listOf(order.state.toString(), order.cancelMoney.toString(), order.reason, order.reasonMark))

        // Hands the cancel screen's result back to the detail screen, which then shows the fee to
        // pay in the finished panel.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null)
        val finished = shown<TripFinishedFragment>(detail.supportFragmentManager, "bottom")
        assertEquals("5.00", finished.find<TextView>(R.id.tv_price).text.toString())
        assertEquals(View.VISIBLE, finished.find<View>(R.id.tv_cancel_detail).visibility)
    }

    /** Cancelling while no driver has answered is free: the other reasons screen, then the order is cancelled. */
    @Test
    fun cancelsAWaitingOrderForFree() {
        val user = signIn()
        val order = ecOrder(user)
        val detail = openDetail(order)
        detail.right().performClick()
        val dialog = dialog(detail.supportFragmentManager, "cd")
        // With no driver yet, the dialog asks without naming any fee, and tv_right leads to
        // CancelOrder1Activity instead.
        assertEquals("平台正在为您匹配优质司机，您确认要取消吗?", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.findViewById<View>(R.id.tv_right).performClick()
        val intent = waitForStarted(detail, CancelOrder1Activity::class.java)
        val cancel = open<CancelOrder1Activity>(intent)
        cancel.radio("平台派单太远").performClick()
        assertEquals("订单取消成功", toastOf(cancel.find(R.id.tv_submit)))
        // A free cancel goes straight to state 20, the same state that a paid cancel fee ends in.
        assertEquals(listOf("20", "平台派单太远"), listOf(order.state.toString(), order.reason))
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null)
        shown<TripCancelBottomFragment>(detail.supportFragmentManager, "bottom")
    }

    /** J14: an order the driver cancelled: 投诉, and the cancel details say who cancelled and why. */
    @Test
    fun showsWhoCancelled() {
        val user = signIn()
        val order = ecOrder(user, 3)
        // The "1" argument makes the driver cancel the state-3 order before the screen opens.
        server.driverNext(order.id, "1")
        val detail = openDetail(order)
        assertEquals(listOf("订单详情", "投诉"), listOf(detail.title(), detail.right().text.toString()))
        shown<TripCancelBottomFragment>(detail.supportFragmentManager, "bottom").find<View>(R.id.tv_cancel_detail).performClick()
        val why = open<CancelDetailActivity>(waitForStarted(detail, CancelDetailActivity::class.java))
        // The expected labels line up with tv_cancel_by, tv_cost, tv_reason and tv_detail. A
        // driver cancel costs ¥0.00 and has no details, shown as 无.
        assertEquals(listOf("司机取消", "¥0.00", "司机取消", "无"),
                listOf(R.id.tv_cancel_by, R.id.tv_cost, R.id.tv_reason, R.id.tv_detail).map { why.find<TextView>(it).text.toString() })
    }

    /** J15: an order to be paid first: the pay dialog opens, balance and password pay it, and the order waits for a driver. */
    @Test
    fun prepaysWithBalance() {
        val user = signIn()
        addContact(user)
        val order = ecOrder(user)
        // State 1 is set by hand under the server lock, since ecOrder never leaves an order
        // unpaid; appOrder reads the order under the same lock.
        synchronized(server) { order.state = 1 }
        setWallet(user, 100.0)
        val detail = openDetail(order)
        assertEquals("待支付", detail.title())
        // The detail screen opens the SelectPayDialog by itself under the tag spd.
        val pay = shown<com.lantenex.jxyc.ui.common.dialog.SelectPayDialog>(detail.supportFragmentManager, "spd")
        pay.find<View>(R.id.tv_balance).performClick()
        // Typing the six digits is enough for the payment to go through; no further button is
        // tapped.
        dialog(pay.childFragmentManager, "ppd").findViewById<EditText>(R.id.et_code).setText("123456")
        waitFor(message = "the paid order") { detail.title() == "等待应答" }
        // Paying moves the order from 1 to 2 and sets paid. The balance drops by payMoney, e.g.
        // 100.0 − 20.0 = 80.0 for a fare of 20.0.
        assertEquals(listOf(2, true), listOf(order.state, order.paid))
        assertEquals(100.0 - order.payMoney, user.balance, 0.001)
    }

    /** Closing the pay dialog leaves the order unpaid and the screen. */
    @Test
    fun closingThePayDialogLeaves() {
        val user = signIn()
        val order = ecOrder(user)
        synchronized(server) { order.state = 1 }
        val detail = openDetail(order)
        // Closing the dialog shows the 取消支付 toast and finishes the detail screen.
        assertEquals("取消支付", toastOf(dialog(detail.supportFragmentManager, "spd").findViewById(R.id.tv_close)))
        assertTrue(detail.isFinishing)
    }
}
