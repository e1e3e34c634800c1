package com.lantenex.jxyc.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.amap.api.maps.model.LatLng
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.AlarmCallActivity
import com.lantenex.jxyc.ui.common.dialog.ShareTripDialog
import com.lantenex.jxyc.ui.express_car.CancelOrder1Activity
import com.lantenex.jxyc.ui.express_car.OrderDetailActivity
import kotlinx.android.synthetic.main.fragment_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeOrderTest : HomeTest() {

    /**
     * Returns null while the dialog under the tag is not shown or has no view yet, so waitFor
     * keeps polling instead of throwing.
     */
    private fun MainFragment.dialogText(tag: String) =
            childFragmentManager.findFragmentByTag(tag)?.view?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

    @Test
    fun waitingForADriverTheCallCanBeCancelled() {
        rider()
        val main = home()
        val orderId = main.placeOrder()
        assertEquals("取消订单", main.tv_home_msg.text.toString())

        main.tv_home_msg.performClick()
        waitFor(message = "the cancel question") { main.dialogText("cd") == "平台正在为您匹配优质司机，您确认要取消吗?" }
        // Clicking tv_right is expected to open the cancel screen for this order, not to cancel at
        // once.
        main.childFragmentManager.findFragmentByTag("cd")!!.view!!.findViewById<TextView>(R.id.tv_right).performClick()
        val cancel = waitForStarted(main.activity!!)
        assertEquals(CancelOrder1Activity::class.java.name, cancel.component!!.className)
        assertEquals(orderId, cancel.getStringExtra("id"))

        // Robolectric does not run the started activity, so its OK result is delivered by hand;
        // the screen must then be back in its home state.
        shadowOf(main.activity).receiveResult(cancel, Activity.RESULT_OK, Intent())
        assertEquals("北京市", main.tv_title.text.toString())
        assertTrue(main.rlTypes.isShown)
    }

    @Test
    fun theTitleFollowsTheDriver() {
        rider()
        val main = home()
        startRequestedServices()
        val orderId = main.placeOrder()

        // The test expects each driverNext to move one step: accepted, car moved, at the pickup,
        // rider aboard, trip under way. The awaited title follows each step.
        driverNext(orderId)
        // A set mDriverId shows that the screen stored the driver, not just changed its title.
        waitFor(10000, "the driver") { main.tv_title.text == "等待接驾" && main.mDriverId.isNotEmpty() }
        assertTrue(main.tv_trip_share.isShown)
        assertTrue(main.tv_trip_alarm.isShown)
        val order = driverNext(orderId)
        // The car is expected 0.01 degrees north-east of the pickup, so 39.9029, 116.4272 becomes
        // 39.9129, 116.4372, and a marker must match it exactly.
        val car = LatLng(order.depLat + 0.01, order.depLon + 0.01)
        waitFor(message = "the driver's car") { main.aMap.mapScreenMarkers.any { it.position == car } }
        driverNext(orderId)
        waitFor(message = "the driver at the pickup") { main.tv_title.text == "等待上车" }
        driverNext(orderId)
        waitFor(message = "the rider in the car") { main.tv_title.text == "已上车" }
        driverNext(orderId)
        waitFor(message = "the trip") { main.tv_title.text == "行程中" }
    }

    @Test
    fun aDriverCancellingIsToldAndEndsTheCall() {
        rider()
        val main = home()
        startRequestedServices()
        val orderId = main.placeOrder()
        driverNext(orderId)
        waitFor(10000, "the driver") { main.tv_title.text == "等待接驾" }

        driverNext(orderId, "1")
        waitFor(message = "the notice") { main.dialogText("cd") == "司机已取消该订单！行程已结束!" }
        main.childFragmentManager.findFragmentByTag("cd")!!.view!!.findViewById<TextView>(R.id.tv_right).performClick()
        assertEquals("北京市", main.tv_title.text.toString())
        // The share button is expected to be hidden once the call has ended.
        assertFalse(main.tv_trip_share.isShown)
    }

    @Test
    fun theUnfinishedOrderBannerOpensThatOrder() {
        val user = rider()
        // The order is placed on the server before the screen opens, as if made earlier or on
        // another device, so the screen finds it unfinished when it starts.
        val placed = call(user, "ec/userOrder/comfirmCall", "serviceTypeId" to "ec1",
                "depCityId" to "110100", "depAddress" to "北京站", "depLat" to "39.9029", "depLon" to "116.4272",
                "destAddress" to "北京西站", "destLat" to "39.8949", "destLon" to "116.3219")
        val orderId = (placed as JsonObject)["orderId"].asString
        val main = home()
        // the first time, the order's detail opens by itself
        val first = waitForStarted(main.activity!!)
        assertEquals(OrderDetailActivity::class.java.name, first.component!!.className)
        assertEquals(orderId, (first.getSerializableExtra("data") as Order).orderId)
        assertTrue(main.tv_unfinish_order.isShown)

        // Clicking the banner must open the same order again.
        main.tv_unfinish_order.performClick()
        val again = waitForStarted(main.activity!!)
        assertEquals(orderId, (again.getSerializableExtra("data") as Order).orderId)
    }

    @Test
    fun aTripInProgressCanBeShared() {
        rider()
        val main = home()
        startRequestedServices()
        val orderId = main.placeOrder()
        driverNext(orderId)
        waitFor(10000, "the driver") { main.tv_trip_share.isShown }

        main.tv_trip_share.performClick()
        waitFor(message = "the share sheet") { main.childFragmentManager.findFragmentByTag("std")?.view != null }
        val sheet = main.childFragmentManager.findFragmentByTag("std") as ShareTripDialog
        assertEquals(orderId, sheet.order.orderId)
        sheet.view!!.findViewById<View>(R.id.fl_wechat).performClick()
        // the link is fetched from the server, then handed to WeChat, which is not installed here
        waitFor(message = "the WeChat notice") { ShadowToast.showedToast("请先安装微信") }
        // After the notice, the sheet is expected to close itself.
        waitFor(message = "the sheet to close") { main.childFragmentManager.findFragmentByTag("std") == null }
    }

    @Test
    fun theAlarmReportsTheTripAndDials110() {
        val user = rider()
        val main = home()
        startRequestedServices()
        val orderId = main.placeOrder()
        driverNext(orderId)
        waitFor(10000, "the driver") { main.tv_trip_alarm.isShown }

        main.tv_trip_alarm.performClick()
        val intent = waitForStarted(main.activity!!)
        assertEquals(AlarmCallActivity::class.java.name, intent.component!!.className)
        // The started intent is used to build the alarm screen by hand, since Robolectric does not
        // launch it.
        val alarm = Robolectric.buildActivity(AlarmCallActivity::class.java, intent).setup().get()
        // The current address is filled in later, so the test waits for it before dialling.
        waitFor(message = "the address") { alarm.findViewById<TextView>(R.id.current_ad).text.isNotEmpty() }
        alarm.findViewById<TextView>(R.id.call_tv).performClick()
        val dial = waitForStarted(alarm)
        assertEquals("tel:110", dial.dataString)
        // The newest alarm on the server must carry this user, this order and module id "2".
        val sent = synchronized(server) { server.alarms.last() }
        assertEquals(user.id, sent["userId"].asString)
        assertEquals(orderId, sent["orderId"].asString)
        assertEquals("2", sent["moduleId"].asString)
    }
}
