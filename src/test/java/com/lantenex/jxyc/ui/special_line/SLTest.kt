package com.lantenex.jxyc.ui.special_line

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.fragments.MainFragment
import com.lantenex.jxyc.fragments.ModuleTab
import com.lantenex.jxyc.ui.MainActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.Order
import stubs.server.User
import stubs.server.driverNext
import stubs.server.md5

/**
 * Helpers of the special line tests: the home map in mode 2, started screens and their results, orders on the
 * stand-in server. A tall screen keeps every list row laid out.
 */
@Config(qualifiers = "h1600dp")
abstract class SLTest : AppTest() {
    lateinit var home: MainActivity
    lateinit var main: MainFragment

    /** A signed-in user with 200 on the balance and the trade password 123456. */
    fun rider(): User = signIn().also { u ->
        server.topUp(u.phone, 200.0)
        synchronized(server) { u.payPwd = md5("123456") }
    }

    /** Starts the home screen with location allowed and the policies accepted. */
    fun startHome() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA)
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main = home.supportFragmentManager.findFragmentByTag("main") as MainFragment
    }

    /** The home map with the special line tab shown and chosen, as doTabUpdate does for the tabs of a city. */
    fun homeInSpecialLine() {
        startHome()
        waitFor(8000, "the city's modules") { main.tabs.isNotEmpty() }
        // let the first location fix and its place search finish on the express tab
        val settled = System.currentTimeMillis() + 300
        waitFor { System.currentTimeMillis() > settled }
        main.tabs.clear()
        main.tabs.add(ModuleTab(main.requireView().findViewById(R.id.tvSLCar), 2))
        main.doTabUpdate()
        waitFor(message = "the special line address panel") { bottom() is com.lantenex.jxyc.ui.special_line.fragments.SLAddressFragment }
    }

    fun bottom(): Fragment? = main.childFragmentManager.findFragmentByTag("bottom")

    fun text(f: Fragment, id: Int) = f.view!!.findViewById<TextView>(id).text.toString()

    fun click(f: Fragment, id: Int) = f.view!!.findViewById<View>(id).performClick()

    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** The dialog shown under [tag] by [fm]'s owner, once it is there. */
    fun dialog(owner: Fragment?, activity: Activity?, tag: String): DialogFragment {
        var d: DialogFragment? = null
        waitFor(message = "dialog $tag") {
            val fm = owner?.childFragmentManager ?: (activity as android.support.v4.app.FragmentActivity).supportFragmentManager
            d = fm.findFragmentByTag(tag) as DialogFragment?
            d?.view != null
        }
        return d!!
    }

    /** Waits until [parent] starts an activity of [type]; returns the intent. */
    fun started(parent: Activity, type: Class<out Activity>): Intent {
        var intent: Intent? = null
        waitFor(message = "${type.simpleName} to start") {
            intent = generateSequence { shadowOf(parent).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        return intent!!
    }

    /** Starts the activity of [intent] as Android does. */
    fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    /** Hands the result of the finished [child], started by [request], back to [parent]. */
    fun returnResult(parent: Activity, request: Intent, child: Activity) {
        waitFor(message = "${child.javaClass.simpleName} to finish") { child.isFinishing }
        shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        waitFor { true }
    }

    /** Clicks the list row that shows [text]. */
    fun clickRow(root: View, text: String) {
        var v: View? = null
        waitFor(message = "row $text") { v = find(root, text); v != null }
        while (v!!.parent !is RecyclerView) v = v!!.parent as View
        v!!.performClick()
    }

    fun find(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    fun waitForText(a: Activity, text: String) = waitFor(message = text) { texts(a).contains(text) }

    /** Books and prepays a seat 北京站 → 天津站 on the server, as the booking screens do. */
    fun placeOrder(u: User, pay: Boolean = true): Order = synchronized(server) {
        val placed = call(u, "sb/userOrder/comfirmCall", "depAddress" to "北京站", "depLat" to "39.9029", "depLon" to "116.4272", "depCityId" to "110100",
                "destAddress" to "天津站", "destLat" to "39.1361", "destLon" to "117.2106", "destCityId" to "120100",
                "serviceTypeId" to "sb1", "serviceLineId" to "L1", "ridingNum" to "1", "moduleId" to "1", "mark" to "",
                "isAppointmentOrder" to "0", "userId" to u.id)
        val o = server.orders[(placed as com.google.gson.JsonObject)["orderId"].asString]!!
        if (pay) call(u, "sb/userOrder/payOrderBalance", "orderNo" to o.orderNo, "payPwd" to md5("123456"))
        o
    }

    /** Plays the driver: the order's next state, pushed to the app. */
    fun driverNext(o: Order, cancel: String? = null) {
        server.driverNext(o.orderId, cancel)
    }

    fun assertState(o: Order, state: Int) = assertEquals(state, synchronized(server) { o.state })

    fun assertShown(a: Activity, vararg shown: String) = shown.forEach { assertTrue("$it in ${texts(a)}", texts(a).contains(it)) }
}
