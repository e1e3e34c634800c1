package com.lantenex.jxyc.ui.express_car

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import cn.velviren.netty.NettyClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.MainActivity
import com.lantenex.jxyc.ui.express_car.fragments.ECAddressFragment
import com.lantenex.jxyc.ui.express_car.fragments.ECConfirmFragment
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.Req
import stubs.server.User
import stubs.server.driverNext
import stubs.server.gson
import stubs.server.md5

/** Helpers of the express-car tests: the home map on the express tab, orders on the stand-in server, the detail screen. */
abstract class ECTest : AppTest() {

    /** Lets the drivers of unfinished express orders (of this or an earlier test) go: the driver cancels them. */
    @Before
    fun freeDrivers() = server.orders.values.filter { it.module == "ec" && it.state in 3..7 }.forEach { server.driverNext(it.id, "1") }

    @After
    fun endTrips() {
        NettyClient.getInstance().stopWebService()
        freeDrivers()
    }

    /** An express order from 天安门广场 to 北京站, moved on by the driver (and paid, for 9) until it reaches [state]. */
    fun ecOrder(user: User, state: Int = 2): stubs.server.Order {
        val placed = call(user, "ec/userOrder/comfirmCall", "serviceTypeId" to "ec1", "depCityId" to "110100",
                "depAddress" to "天安门广场", "depLat" to "39.9055", "depLon" to "116.3976",
                "destAddress" to "北京站", "destLat" to "39.9029", "destLon" to "116.4272") as JsonObject
        val order = server.orders[placed["orderId"].asString]!!
        while (order.state < minOf(state, 8)) server.driverNext(order.id)
        if (state == 9) {
            setWallet(user, order.payMoney)
            call(user, "ec/userOrder/payOrderBalance", "orderNo" to order.orderNo, "payPwd" to md5("123456"))
        }
        return order
    }

    fun addContact(user: User) = synchronized(server) { user.contacts += JsonObject() }

    /** The order as the app reads it from ec/userOrder/getOrderInfo. */
    fun appOrder(order: stubs.server.Order): Order = synchronized(server) { Gson().fromJson(gson.toJson(order), Order::class.java) }

    /** OrderDetailActivity with the order, as the trip list and the home map start it. */
    fun openDetail(order: stubs.server.Order): OrderDetailActivity =
            open(Intent(app, OrderDetailActivity::class.java).putExtra("data", appOrder(order)))

    /** Starts the activity that [intent] names, as Android does. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** The socket, as MainActivity starts it, logged in as [user]. */
    fun startSocket(user: User) {
        NettyClient.getInstance().startService()
        startRequestedServices()
        waitFor(10000, "the socket login") { server.socket.clients.containsValue(user.id) }
    }

    /** The home map on the express tab, the pickup taken from "my location". */
    fun home(): Pair<MainActivity, MainFragment> {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = activity.supportFragmentManager.findFragmentByTag("main") as MainFragment
        waitFor(message = "the express tab") { main.tabs.isNotEmpty() && main.currentMode == 0 }
        val address = shown<ECAddressFragment>(main.childFragmentManager, "bottom")
        main.find<View>(R.id.tv_my_location).performClick()
        waitFor(message = "the pickup") { address.find<TextView>(R.id.tv_start_address).text.let { it.isNotEmpty() && it != "..." } }
        return activity to main
    }

    /** Searches [keyword] in the address screen that [started] opened and taps the first tip called [keyword]. */
    fun pickAddress(started: Intent, keyword: String): Intent {
        val screen = open<SelectAddressActivity>(started)
        screen.find<EditText>(R.id.et_content).setText(keyword)
        val list = screen.find<RecyclerView>(R.id.base_recycler_view)
        waitFor(message = "the tip $keyword") { rowTexts(list).contains(keyword) }
        click(list, keyword)
        return shadowOf(screen).resultIntent
    }

    /** Picks [keyword] as destination from the home map and waits for the quote. */
    fun chooseDestination(activity: MainActivity, main: MainFragment, keyword: String = "北京西站"): ECConfirmFragment {
        val address = main.childFragmentManager.findFragmentByTag("bottom") as ECAddressFragment
        address.find<View>(R.id.tv_end_address).performClick()
        val started = waitForStarted(activity)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, pickAddress(started, keyword))
        val confirm = shown<ECConfirmFragment>(main.childFragmentManager, "bottom")
        waitFor(message = "the quote") { confirm.find<View>(R.id.tv_confirm).visibility == View.VISIBLE }
        return confirm
    }

    /** Waits until [activity] starts [type] (other intents it starts on the way are skipped). */
    fun waitForStarted(activity: Activity, type: Class<out Activity>): Intent {
        var intent: Intent? = null
        waitFor(message = "${type.simpleName} to start") {
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == type.name }?.also { intent = it } != null
        }
        return intent!!
    }

    fun <T : View> Activity.find(id: Int): T = findViewById(id)
    fun <T : View> Fragment.find(id: Int): T = view!!.findViewById(id)
    fun Activity.title() = find<TextView>(R.id.base_tv_title).text.toString()
    fun Activity.right() = find<TextView>(R.id.base_tv_right)

    /** The radio button with this label. */
    fun Activity.radio(label: String): RadioButton = views(window.decorView).filterIsInstance<RadioButton>().first { it.text == label }

    /** The texts of a list's rows, laid out as a screen would. */
    fun rowTexts(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return texts(list)
    }

    /** Taps the row of [list] that shows [text]. */
    fun click(list: RecyclerView, text: String) {
        rowTexts(list)
        var v: View? = views(list).first { it is TextView && it.text.toString() == text && it.visibility == View.VISIBLE }
        while (v != null && v.parent !== list) v = v.parent as? View
        v!!.performClick()
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
