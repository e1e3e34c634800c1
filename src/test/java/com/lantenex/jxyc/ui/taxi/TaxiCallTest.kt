/*
 * Robolectric tests of calling a taxi from the home map: choosing the taxi tab and pickup, booking
 * a time, setting the destination, picking a car by plate, and placing the call with or without an
 * emergency contact. The two private helpers must run in order: taxiHome leaves
 * TaxiAddressFragment under the "bottom" tag with a resolved pickup, and chooseDestination relies
 * on that fragment being there. chooseDestination then hands back a fake SelectAddressActivity
 * result and waits for TaxiConfirmFragment to show a quote. The tests check both the screens and
 * the orders kept in server.orders.
 */
package com.lantenex.jxyc.ui.taxi

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.amap.api.maps.model.LatLng
import com.google.gson.JsonObject
import com.lantenex.jxyc.R
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.models.CarInfo
import com.lantenex.jxyc.ui.MainActivity
import com.lantenex.jxyc.ui.express_car.SelectAddressActivity
import com.lantenex.jxyc.ui.taxi.fragments.TCTripBottomFragment
import com.lantenex.jxyc.ui.taxi.fragments.TaxiAddressFragment
import com.lantenex.jxyc.ui.taxi.fragments.TaxiConfirmFragment
import com.lantenex.jxyc.ui.user.EmptyEmergencyContactActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.User

class TaxiCallTest : TaxiTest() {

    /** The home map with the taxi tab chosen and the pickup taken from "my location". */
    private fun taxiHome(): Pair<MainActivity, MainFragment> {
        // Permissions are granted before the activity is built, so they are already in place when
        // setup() runs it.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA)
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = activity.supportFragmentManager.findFragmentByTag("main") as MainFragment
        // Exactly three module tabs are awaited before tvTaxi is clicked, so the city's tab list
        // is loaded first.
        waitFor(message = "the module tabs") { main.tabs.size == 3 }
        main.find<View>(R.id.tvTaxi).performClick()
        main.find<View>(R.id.tv_my_location).performClick()
        val address = shown<TaxiAddressFragment>(main.childFragmentManager, "bottom")
        // Empty text and "..." both count as a pickup that is still loading.
        waitFor(message = "the pickup") { address.find<TextView>(R.id.tv_start_address).text.let { it.isNotEmpty() && it != "..." } }
        return activity to main
    }

    /** Picks 首都国际机场 in the address screen that tv_end_address opens, and waits for the quote. */
    private fun chooseDestination(activity: MainActivity, main: MainFragment): TaxiConfirmFragment {
        // The cast fails unless taxiHome has left TaxiAddressFragment under "bottom".
        val address = main.childFragmentManager.findFragmentByTag("bottom") as TaxiAddressFragment
        address.find<View>(R.id.tv_end_address).performClick()
        val pick = waitForStarted(activity)
        assertEquals(SelectAddressActivity::class.java.name, pick.component!!.className)
        assertEquals(1, pick.getIntExtra("type", 0))
        // The picker never runs; its result is delivered straight to the activity, with the name,
        // cityId, city and latLng extras making up the chosen place.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("name", "首都国际机场")
                .putExtra("cityId", "110100").putExtra("city", "北京市").putExtra("latLng", LatLng(40.0799, 116.6031)))
        val confirm = shown<TaxiConfirmFragment>(main.childFragmentManager, "bottom")
        // The quote counts as arrived once tv_confirm becomes visible.
        waitFor(message = "the quote") { confirm.find<View>(R.id.tv_confirm).visibility == View.VISIBLE }
        return confirm
    }

    /** TC-1: a booked taxi: type 预约, a time from the dialog, then the destination; the confirm screen shows the booking fee. */
    @Test
    fun setsPickupDestinationAndBookingTime() {
        signIn()
        val (activity, main) = taxiHome()
        val address = main.childFragmentManager.findFragmentByTag("bottom") as TaxiAddressFragment
        // time stays -1 until the setting arrives, so the booking steps below run only after that.
        waitFor(message = "the booking setting fetched at start") { address.time != -1 }
        address.find<View>(R.id.rb_booking).performClick()
        // With booking chosen but no time set, tapping the destination gives this toast and does
        // not open the picker.
        assertEquals("请选择预约时间", toastOf(address.find(R.id.tv_end_address)))

        address.find<View>(R.id.tv_time).performClick()
        // The time dialog tagged "std" is confirmed with whatever it preselects.
        dialog(address.childFragmentManager, "std").findViewById<View>(R.id.tv_sure).performClick()
        val time = address.find<TextView>(R.id.tv_time).text.toString()
        // For example "明天 09:40" matches; the minutes must end in 0, so only ten-minute steps
        // pass.
        assertTrue(time, time.matches(Regex("(今天|明天) \\d\\d:\\d0")))

        val confirm = chooseDestination(activity, main)
        assertEquals(time, confirm.find<TextView>(R.id.tv_time).text.toString())
        assertEquals("服务费折后价4.00元(原价5.00元)", confirm.find<TextView>(R.id.tvBookingMoney).text.toString())
        assertEquals("确认呼叫", main.find<TextView>(R.id.tv_title).text.toString())
    }

    /** TC-2: 预约车辆: search a plate, pick the car; it goes back to the caller. */
    @Test
    fun picksATaxiByPlate() {
        signIn()
        val activity = Robolectric.buildActivity(ChooseTaxiActivity::class.java).setup().get()
        assertEquals("请输入要搜索的车牌号", toastOf(activity.find(R.id.tvSearch)))

        activity.find<EditText>(R.id.etContent).setText("T131")
        activity.find<View>(R.id.tvSearch).performClick()
        val list = activity.find<RecyclerView>(R.id.mRecyclerView)
        waitFor(message = "the found car") { list.adapter?.itemCount == 1 }
        // The RecyclerView gets an explicit measure and a 1080 by 1920 layout so it creates its
        // row views; without this getChildAt(0) returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals("京A·T13108  现代", list.getChildAt(0).findViewById<TextView>(R.id.tvContent).text.toString())
        list.getChildAt(0).performClick()
        // The chosen car comes back to the caller as a serialized CarInfo under "data"; plate
        // T13108 belongs to driver 131.
        val result = shadowOf(activity).resultIntent.getSerializableExtra("data") as CarInfo
        assertEquals("131", result.driverId)
        assertTrue(activity.isFinishing)
    }

    /**
     * One empty JsonObject added under the server lock is enough for the call to skip the contact
     * screen.
     */
    private fun contact(user: User) = synchronized(server) { user.contacts += JsonObject() }

    /** TC-3: 确认呼叫 places the order; the home map waits for a driver. */
    @Test
    fun callsATaxi() {
        val user = signIn()
        contact(user)
        val (activity, main) = taxiHome()
        // The pickup text is read before confirming so it can be compared with the order's
        // depAddress.
        val pickup = (main.childFragmentManager.findFragmentByTag("bottom") as TaxiAddressFragment).find<TextView>(R.id.tv_start_address).text
        chooseDestination(activity, main).find<View>(R.id.tv_confirm).performClick()

        // Once the call is placed, the waiting panel appears under the "topDriver" tag, not
        // "bottom".
        val waiting = shown<TCTripBottomFragment>(main.childFragmentManager, "topDriver")
        waitFor(message = "the search text") { waiting.find<TextView>(R.id.tv_content).text.startsWith("正为您寻找车辆，已等待") }
        assertEquals("等待应答", main.find<TextView>(R.id.tv_title).text.toString())
        // single fails if the user has no order or more than one.
        val order = server.orders.values.single { it.userId == user.id }
        // A new order has moduleId 3, the pickup read earlier, the chosen destination and state 2.
        assertEquals(listOf("3", pickup.toString(), "首都国际机场", "2"), listOf(order.moduleId, order.depAddress, order.destAddress, order.state.toString()))
    }

    /** Without an emergency contact the call goes to the contact screen first, and no order is made. */
    @Test
    fun callWithoutEmergencyContactAsksForOne() {
        val user = signIn()
        val (activity, main) = taxiHome()
        chooseDestination(activity, main).find<View>(R.id.tv_confirm).performClick()
        assertEquals(EmptyEmergencyContactActivity::class.java.name, waitForStarted(activity).component!!.className)
        // The contact screen is opened instead of placing an order, so the server holds none for
        // this user.
        assertTrue(server.orders.values.none { it.userId == user.id })
    }
}
