/*
 * Robolectric tests of calling an express car from the home screen. They cover choosing the city
 * and addresses, booking a time, the fare quote per car type, the remark and passenger screens,
 * placing the order, and the refusals without an emergency contact or a login. Screens opened for
 * a result are driven through roundTrip, which clicks, opens the started screen, lets the test
 * fill it and hands its result back to the main activity, since Robolectric does not route results
 * itself. Home fragments are read by tag from the main fragment's child manager. Placed orders are
 * checked in the stub server's orders by user id.
 */
package com.lantenex.jxyc.ui.express_car

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.amap.api.maps.model.LatLng
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.MainActivity
import com.lantenex.jxyc.ui.common.Call4OtherActivity
import com.lantenex.jxyc.ui.common.SetRemarkActivity
import com.lantenex.jxyc.ui.express_car.fragments.ECAddressFragment
import com.lantenex.jxyc.ui.express_car.fragments.ECConfirmFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripBottomFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripDriverInfoFragment
import com.lantenex.jxyc.ui.user.EmptyEmergencyContactActivity
import com.lantenex.jxyc.ui.user.LoginActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ECCallTest : ECTest() {

    /** Opens what [view] starts for a result in [activity], lets [fill] work on it, and hands its result back. */
    private fun <T : Activity> roundTrip(activity: MainActivity, view: View, fill: (T) -> Unit): T {
        view.performClick()
        // The clicked view must start an activity; its intent is both opened and later matched
        // with the result.
        val started = waitForStarted(activity)
        val screen = open<T>(started)
        fill(screen)
        // fill must leave the screen finishing, so its result code and intent are final.
        assertTrue(screen.isFinishing)
        // The screen's code and result intent reach activity as if Android had returned them.
        shadowOf(activity).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // An always-true wait, used only for the pass it makes before returning.
        waitFor { true }
        return screen
    }

    /** J1: the address screen's city: the open cities are listed, 上海市 is chosen and the search keeps to it. */
    @Test
    fun choosesAServiceCity() {
        signIn()
        val (activity, main) = home()
        shown<ECAddressFragment>(main.childFragmentManager, "bottom").find<View>(R.id.tv_start_address).performClick()
        val screen = open<SelectAddressActivity>(waitForStarted(activity))
        // The city starts as 北京市.
        assertEquals("北京市", screen.find<TextView>(R.id.tv_city).text.toString())
        screen.find<View>(R.id.tv_city).performClick()
        // The city list sits in the dialog tagged socd.
        val cities = dialog(screen.supportFragmentManager, "socd").findViewById<RecyclerView>(R.id.mRecyclerView)
        waitFor(message = "the open cities") { rowTexts(cities) == listOf("北京市", "上海市", "天津市") }
        click(cities, "上海市")
        // Picking a city closes the dialog.
        waitFor { screen.supportFragmentManager.findFragmentByTag("socd") == null }
        assertEquals("上海市", screen.find<TextView>(R.id.tv_city).text.toString())

        screen.find<EditText>(R.id.et_content).setText("外滩")
        val list = screen.find<RecyclerView>(R.id.base_recycler_view)
        // Typing 外滩 must give a tip row of that name within 上海市.
        waitFor(message = "the tip") { rowTexts(list).contains("外滩") }
        click(list, "外滩")
        val result = shadowOf(screen).resultIntent
        // The result carries the name, cityId and city; here 上海市 comes back with 310100.
        assertEquals(listOf("外滩", "310100", "上海市"), listOf(result.getStringExtra("name"), result.getStringExtra("cityId"), result.getStringExtra("city")))
    }

    /** J2: a destination from the search goes to the confirm screen and into the history; home comes from the saved addresses. */
    @Test
    fun picksDestinationFromSearchHistoryAndHome() {
        val user = signIn()
        // Saves 家 as 中关村 through the server first, so the address screen has a home to offer.
        call(user, "userUsualAddress/updateAddress", "tagName" to "家", "address" to "中关村", "lat" to "39.9836", "lon" to "116.3164",
                "cityId" to "110100", "cityName" to "北京市")
        val (activity, main) = home()
        shown<ECAddressFragment>(main.childFragmentManager, "bottom").find<View>(R.id.tv_end_address).performClick()
        val started = waitForStarted(activity)
        // The end address opens the address screen with type 1.
        assertEquals(1, started.getIntExtra("type", 0))
        val picked = pickAddress(started, "北京站")
        assertEquals(listOf("北京站", "110100", "北京市"), listOf(picked.getStringExtra("name"), picked.getStringExtra("cityId"), picked.getStringExtra("city")))
        // Handing back the destination replaces the address pane with the confirm pane.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, picked)
        shown<ECConfirmFragment>(main.childFragmentManager, "bottom")
        assertEquals("确认呼叫", main.find<TextView>(R.id.tv_title).text.toString())

        // The same intent opened again lists the search history together with the saved home.
        val again = open<SelectAddressActivity>(started)
        val list = again.find<RecyclerView>(R.id.base_recycler_view)
        waitFor(message = "history and home") { rowTexts(list).containsAll(listOf("北京站", "中关村")) }
        // rl_home returns the saved home with the coordinates stored above.
        again.find<View>(R.id.rl_home).performClick()
        val home = shadowOf(again).resultIntent
        assertEquals("中关村", home.getStringExtra("name"))
        assertEquals(LatLng(39.9836, 116.3164), home.getParcelableExtra<LatLng>("latLng"))
    }

    /** J3: 预约 with a time from the time dialog: the confirm screen shows it and the order is a booking at that time. */
    @Test
    fun booksARideForLater() {
        val user = signIn()
        // addContact gives the user an emergency contact; without one the call goes to the contact
        // screen.
        addContact(user)
        val (activity, main) = home()
        val address = main.childFragmentManager.findFragmentByTag("bottom") as ECAddressFragment
        // the booking setting fetched at start answers first (a refetch answering after the pick resets the time)
        letLateAnswersRun()
        // rb_booking switches to a booking, tv_time opens the dialog tagged std, and tv_sure takes
        // the time it shows.
        address.find<View>(R.id.rb_booking).performClick()
        address.find<View>(R.id.tv_time).performClick()
        dialog(address.childFragmentManager, "std").findViewById<View>(R.id.tv_sure).performClick()
        val time = address.find<TextView>(R.id.tv_time).text.toString()
        // The time reads today or tomorrow and ends on a whole ten minutes, such as 今天 14:30.
        assertTrue(time, time.matches(Regex("(今天|明天) \\d\\d:\\d0")))

        val confirm = chooseDestination(activity, main)
        // The confirm pane shows the booking time.
        assertEquals(View.VISIBLE, confirm.find<View>(R.id.fl_time).visibility)
        assertEquals(time, confirm.find<TextView>(R.id.tv_time).text.toString())
        confirm.find<View>(R.id.tv_confirm).performClick()
        waitFor(message = "the order") { server.orders.values.any { it.userId == user.id } }
        val order = server.orders.values.single { it.userId == user.id }
        assertEquals(1, order.isAppointmentOrder)
        // ridingTime ends in the picked time with zero seconds, so 14:30 must match 14:30:00.
        assertEquals(time.takeLast(5) + ":00", order.ridingTime.takeLast(8))
    }

    /** J4: the quote: one card per car type with the price after the new user's coupon; the chosen type is what is ordered. */
    @Test
    fun showsFareEstimateAndCarType() {
        val user = signIn()
        addContact(user)
        val (activity, main) = home()
        val confirm = chooseDestination(activity, main)
        val cards = confirm.find<RecyclerView>(R.id.mRecyclerView)
        click(cards, "快车")
        confirm.find<View>(R.id.tv_confirm).performClick()
        waitFor(message = "the order") { server.orders.values.any { it.userId == user.id } }
        val order = server.orders.values.single { it.userId == user.id }
        // The 快车 card orders service type ec1.
        assertEquals("ec1", order.serviceTypeId)
        assertEquals(5.0, order.couponMoney, 0.001)
        // The card shows money minus couponMoney to two places, so 23.00 less 5.00 reads 预计18.00元.
        assertEquals(listOf("快车", "预计%.2f元".format(order.money - order.couponMoney), "券已抵5.00元"), rowTexts(cards))
    }

    /** J5: the remark screen: tags and text make the remark, and it opens again with them. */
    @Test
    fun addsARemark() {
        signIn()
        val (activity, main) = home()
        val confirm = chooseDestination(activity, main)
        roundTrip<SetRemarkActivity>(activity, confirm.find(R.id.fl_mark)) {
            // cb1 adds 开双闪等我, which comes before the typed text in the remark.
            it.find<CheckBox>(R.id.cb1).isChecked = true
            it.find<EditText>(R.id.et_content).setText("带了行李,两件")
            // The counter reads 53 with the seven characters typed.
            assertEquals("53", it.find<TextView>(R.id.tv_count).text.toString())
            it.right().performClick()
        }
        // The remark joins the checked tags and the text with commas.
        assertEquals("开双闪等我,带了行李,两件", confirm.find<TextView>(R.id.tv_remark_info).text.toString())

        confirm.find<View>(R.id.fl_mark).performClick()
        val again = open<SetRemarkActivity>(waitForStarted(activity))
        // Reopened, the screen has only cb1 checked and the text restored.
        assertEquals(listOf(true, false, false), listOf(R.id.cb1, R.id.cb2, R.id.cb3).map { again.find<CheckBox>(it).isChecked })
        assertEquals("带了行李,两件", again.find<EditText>(R.id.et_content).text.toString())
    }

    /** J6: booking for someone else: name and a valid phone are required; the passenger shows on the confirm screen. */
    @Test
    fun booksForAnotherPassenger() {
        signIn()
        val (activity, main) = home()
        val confirm = chooseDestination(activity, main)
        roundTrip<Call4OtherActivity>(activity, confirm.find(R.id.fl_call4others)) {
            // The checks come in order: name, then phone, then phone format; 12345 is refused as a
            // phone number.
            assertEquals("请输入乘车人姓名", toastOf(it.right()))
            it.find<EditText>(R.id.et_name).setText("张三")
            assertEquals("请输入乘车人手机号", toastOf(it.right()))
            it.find<EditText>(R.id.et_phone).setText("12345")
            assertEquals("请输入正确的手机号", toastOf(it.right()))
            it.find<EditText>(R.id.et_phone).setText("13800138000")
            it.right().performClick()
        }
        assertEquals("张三", confirm.find<TextView>(R.id.tv_call4others).text.toString())
        // The passenger's phone is kept in call4UserHistory.
        assertTrue(MMKV.defaultMMKV().decodeString("call4UserHistory")!!.contains("13800138000"))
    }

    /** J7: 确认呼叫 stores the order with car type, remark and passenger; the home map then waits for a driver. */
    @Test
    fun placesTheOrder() {
        val user = signIn()
        addContact(user)
        val (activity, main) = home()
        // The pickup shown before confirming is what the order must store as depAddress.
        val pickup = (main.childFragmentManager.findFragmentByTag("bottom") as ECAddressFragment).find<TextView>(R.id.tv_start_address).text.toString()
        val confirm = chooseDestination(activity, main)
        roundTrip<SetRemarkActivity>(activity, confirm.find(R.id.fl_mark)) {
            // cb3 alone gives the remark 不爱聊天.
            it.find<CheckBox>(R.id.cb3).isChecked = true
            it.right().performClick()
        }
        roundTrip<Call4OtherActivity>(activity, confirm.find(R.id.fl_call4others)) {
            it.find<EditText>(R.id.et_name).setText("李四")
            it.find<EditText>(R.id.et_phone).setText("13900139000")
            it.right().performClick()
        }
        confirm.find<View>(R.id.tv_confirm).performClick()

        // After the call, topDriver holds the waiting pane, and bottom holds the driver info pane.
        val waiting = shown<TripBottomFragment>(main.childFragmentManager, "topDriver")
        waitFor(message = "the search text") { waiting.find<TextView>(R.id.tv_content).text.startsWith("正为您寻找车辆，已等待") }
        assertEquals("等待应答", main.find<TextView>(R.id.tv_title).text.toString())
        assertTrue(main.childFragmentManager.findFragmentByTag("bottom") is TripDriverInfoFragment)
        val order = server.orders.values.single { it.userId == user.id }
        // The destination picked by chooseDestination is 北京西站; moduleId and state both read 2.
        assertEquals(listOf("2", "ec1", pickup, "北京西站", "不爱聊天", "李四", "13900139000", "2"),
                listOf(order.moduleId, order.serviceTypeId, order.depAddress, order.destAddress, order.mark, order.linkman, order.linkphone, order.state.toString()))
        // The remark is also kept under userRemark.
        assertEquals("不爱聊天", MMKV.defaultMMKV().decodeString("userRemark"))
    }

    /** Without an emergency contact the call goes to the contact screen first, and no order is made. */
    @Test
    fun callWithoutEmergencyContactAsksForOne() {
        val user = signIn()
        val (activity, main) = home()
        chooseDestination(activity, main).find<View>(R.id.tv_confirm).performClick()
        // With no contact, the call starts the emergency contact screen.
        waitForStarted(activity, EmptyEmergencyContactActivity::class.java)
        // No order may exist for this user.
        assertTrue(server.orders.values.none { it.userId == user.id })
    }

    /** Signed out, the quote still shows, and 确认呼叫 asks for the login first. */
    @Test
    fun callSignedOutAsksForLogin() {
        val (activity, main) = home()
        val confirm = chooseDestination(activity, main)
        // Without signIn, the quote still lists 快车.
        assertTrue(rowTexts(confirm.find(R.id.mRecyclerView)).contains("快车"))
        confirm.find<View>(R.id.tv_confirm).performClick()
        waitForStarted(activity, LoginActivity::class.java)
    }
}
