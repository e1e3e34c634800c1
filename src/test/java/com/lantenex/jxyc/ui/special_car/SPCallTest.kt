/*
 * Drives the special-car flow on the home map: the address screen, booking a time, the quote with
 * its car types, placing the order and following the driver to the end. spHome opens MainActivity
 * on the special-car tab with the pickup taken from my location. chooseDestination feeds the
 * address screen's result back by hand and waits for SPConfirmFragment's quote. Orders placed
 * through the app are then looked up on the stubs server by user id and moved on with driverNext.
 * Meanwhile the tests read the home map's title, the status fragment under tag topDriver and the
 * driver card under tag bottom.
 */
package com.lantenex.jxyc.ui.special_car

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.amap.api.maps.model.LatLng
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.MainActivity
import com.lantenex.jxyc.ui.special_car.fragments.SPAddressFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPConfirmFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPTripBottomFragment
import com.lantenex.jxyc.ui.special_car.fragments.SPTripDriverInfoFragment
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.User
import stubs.server.driverNext

class SPCallTest : SPTest() {

    /** The home map with the special car tab chosen and the pickup taken from "my location". */
    private fun spHome(): Pair<MainActivity, MainFragment> {
        // Grants the storage, phone and camera permissions as well as location, so no permission
        // question interrupts the flow.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA)
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = activity.supportFragmentManager.findFragmentByTag("main") as MainFragment
        // The tab row must hold three modules before tvSCCar can switch to the special-car tab.
        waitFor(message = "the module tabs") { main.tabs.size == 3 }
        main.find<View>(R.id.tvSCCar).performClick()
        main.find<View>(R.id.tv_my_location).performClick()
        // By this point the bottom fragment is the special-car address panel, not the
        // ECAddressFragment that ECTest.home waits for.
        val address = shown<SPAddressFragment>(main.childFragmentManager, "bottom")
        waitFor(message = "the pickup") { address.find<TextView>(R.id.tv_start_address).text.let { it.isNotEmpty() && it != "..." } }
        return activity to main
    }

    /** Picks 北京西站 in the special car address screen that tv_end_address opens, and waits for the quote. */
    private fun chooseDestination(activity: MainActivity, main: MainFragment): SPConfirmFragment {
        val address = main.childFragmentManager.findFragmentByTag("bottom") as SPAddressFragment
        address.find<View>(R.id.tv_end_address).performClick()
        // The test does not drive the address screen here. It checks that the tap started
        // SelectAddressActivity with type 1 and answers with the same extras that
        // searchesAndPicksADestination shows the real screen returns.
        val pick = waitForStarted(activity)
        assertEquals(SelectAddressActivity::class.java.name, pick.component!!.className)
        assertEquals(1, pick.getIntExtra("type", 0))
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("name", "北京西站")
                .putExtra("cityId", "110100").putExtra("city", "北京市").putExtra("latLng", LatLng(39.8949, 116.3219)))
        val confirm = shown<SPConfirmFragment>(main.childFragmentManager, "bottom")
        waitFor(message = "the quote") { confirm.find<View>(R.id.tv_confirm).visibility == View.VISIBLE }
        return confirm
    }

    private fun contact(user: User) = synchronized(server) { user.contacts += JsonObject() }

    /**
     * measure(0, 0) passes an unspecified spec, and the fixed layout makes the RecyclerView bind
     * its visible rows so that getChildAt can read them.
     */
    private fun RecyclerView.laidOut() = apply { measure(0, 0); layout(0, 0, 1080, 1920) }

    /** SP-J2: the address screen searches places of the city; the pick goes back and into the history. */
    @Test
    fun searchesAndPicksADestination() {
        signIn()
        val pick = open<SelectAddressActivity>(Intent(app, SelectAddressActivity::class.java)
                .putExtra("type", 1).putExtra("endCityId", "110100").putExtra("endCity", "北京市"))
        assertEquals("北京市", pick.find<TextView>(R.id.tv_city).text.toString())
        pick.find<EditText>(R.id.et_content).setText("北京西")
        val list = pick.find<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).mRecyclerView
        // row lays the list out on each call, so rows bound after new search results are seen by
        // the waitFor.
        fun row() = (0 until list.laidOut().childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tv_name)?.text == "北京西站" }
        waitFor(message = "the place found") { row() != null }
        row()!!.performClick()
        val result = shadowOf(pick).resultIntent
        assertEquals(listOf("北京西站", "110100", "北京市"), listOf("name", "cityId", "city").map { result.getStringExtra(it) })
        assertEquals(39.8949, result.getParcelableExtra<LatLng>("latLng")!!.latitude, 1e-6)
        // The pick is also stored in the historyEnd entry of MMKV.
        assertTrue(MMKV.defaultMMKV().decodeString("historyEnd")!!.contains("北京西站"))
    }

    /** SP-J3, J4: a booked ride: 预约, a time from the dialog; the quote lists both car types and the one tapped is ordered. */
    @Test
    fun booksACarTypeForLater() {
        val user = signIn()
        contact(user)
        val (activity, main) = spHome()
        val address = main.childFragmentManager.findFragmentByTag("bottom") as SPAddressFragment
        // The booking setting is read from the server at start, and time stays -1 until it
        // arrives.
        waitFor(message = "the booking setting fetched at start") { address.time != -1 }
        address.find<View>(R.id.rb_booking).performClick()
        address.find<View>(R.id.tv_time).performClick()
        dialog(address.childFragmentManager, "std").findViewById<View>(R.id.tv_sure).performClick()
        val time = address.find<TextView>(R.id.tv_time).text.toString()
        // The label is 今天 or 明天 with a time whose minutes end in 0, e.g. 明天 14:30.
        assertTrue(time, time.matches(Regex("(今天|明天) \\d\\d:\\d0")))

        val confirm = chooseDestination(activity, main)
        assertEquals(time, confirm.find<TextView>(R.id.tv_time).text.toString())
        val cars = confirm.find<RecyclerView>(R.id.mRecyclerView)
        // The car types come from the server, so the adapter is polled until both are there.
        waitFor(message = "two car types") { cars.adapter?.itemCount == 2 }
        cars.laidOut()
        assertEquals(listOf("舒适型", "商务型"), (0..1).map { cars.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() })
        assertTrue(cars.getChildAt(1).findViewById<TextView>(R.id.tv_price).text.matches(Regex("预计\\d+\\.\\d\\d元")))
        // Tapping the second row picks 商务型, which the order records as sp2. Without a tap, the
        // first type, sp1, is ordered, as in the next test.
        cars.getChildAt(1).performClick()
        confirm.find<View>(R.id.tv_confirm).performClick()

        shown<SPTripBottomFragment>(main.childFragmentManager, "topDriver")
        val order = server.orders.values.single { it.userId == user.id }
        // isAppointmentOrder 1 marks the booking. Characters 11 to 15 of ridingTime hold the hour
        // and minute, so for 明天 14:30 both sides are 14:30.
        assertEquals(listOf("4", "sp2", "1"), listOf(order.moduleId, order.serviceTypeId, order.isAppointmentOrder.toString()))
        assertEquals(time.takeLast(5), order.ridingTime.substring(11, 16))
    }

    /** SP-J7, J8, J9: 确认呼叫 places the order (with the remark kept from last time); the home map follows the driver to the end. */
    @Test
    fun callsASpecialCarAndFollowsIt() {
        val user = signIn()
        contact(user)
        // The remark saved under userRemark is put back in the quote panel and sent as the order's
        // mark.
        MMKV.defaultMMKV().encode("userRemark", "不爱聊天")
        val (activity, main) = spHome()
        val confirm = chooseDestination(activity, main)
        assertEquals("不爱聊天", confirm.find<TextView>(R.id.tv_remark_info).text.toString())
        confirm.find<View>(R.id.tv_confirm).performClick()

        val status = shown<SPTripBottomFragment>(main.childFragmentManager, "topDriver")
        waitFor(message = "the search text") { status.find<TextView>(R.id.tv_content).text.startsWith("正为您寻找车辆，已等待") }
        assertEquals("等待应答", main.find<TextView>(R.id.tv_title).text.toString())
        val order = server.orders.values.single { it.userId == user.id }
        // Both special-car tests see moduleId 4; state 2 is the order waiting for a driver.
        assertEquals(listOf("4", "sp1", "不爱聊天", "2"), listOf(order.moduleId, order.serviceTypeId, order.mark, order.state.toString()))

        // The socket logs in only now, so the steps below are pushed to the home map.
        startSocket(user)
        server.driverNext(order.id)
        val card = shown<SPTripDriverInfoFragment>(main.childFragmentManager, "bottom")
        waitFor(message = "the driver card") { card.find<TextView>(R.id.tv_name).text == order.driverInfo!!.vehicleNo }
        assertEquals("等待司机出发前往预约地点", status.find<TextView>(R.id.tv_content).text.toString())
        assertEquals("等待接驾", main.find<TextView>(R.id.tv_title).text.toString())
        card.find<View>(R.id.tv_call_phone).performClick()
        // The card's call button dials the order's secretPhone.
        assertEquals("tel:" + order.secretPhone, waitForStarted(activity).data.toString())

        server.driverNext(order.id)
        // After this step the map shows a marker at the pickup shifted by 0.01 in both latitude
        // and longitude.
        waitFor(message = "the driver's car") { main.aMap.mapScreenMarkers.any { it.position == LatLng(order.depLat + 0.01, order.depLon + 0.01) } }
        for (title in listOf("等待上车", "已上车", "行程中")) {
            server.driverNext(order.id)
            waitFor(message = title) { main.find<TextView>(R.id.tv_title).text == title }
        }
        assertTrue(status.find<TextView>(R.id.tv_content).text.startsWith("已为您服务"))
        // The last step ends the trip: the home map starts SPOrderDetailActivity with the order in
        // its data extra, already in state 8.
        server.driverNext(order.id)
        val detail = waitForStarted(activity)
        assertEquals(SPOrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(8, (detail.getSerializableExtra("data") as Order).state)
    }
}
