package com.lantenex.jxyc.ui.taxi

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import stubs.server.Req
import stubs.server.User
import stubs.server.driverNext
import stubs.server.gson
import stubs.server.md5

/** Helpers of the taxi tests: orders made on the stand-in server, the detail screen opened as the app opens it. */
abstract class TaxiTest : AppTest() {

    /** A taxi order from 北京站 to 首都国际机场, moved on by the driver (and paid, for 9) until it reaches [state]. */
    fun taxiOrder(user: User, state: Int = 2): stubs.server.Order {
        val placed = call(user, "tc/userOrder/comfirmCall", "serviceTypeId" to "tc1", "depCityId" to "110100",
                "depAddress" to "北京站", "depLat" to "39.9029", "depLon" to "116.4272",
                "destAddress" to "首都国际机场", "destLat" to "40.0799", "destLon" to "116.6031") as JsonObject
        val order = server.orders[placed["orderId"].asString]!!
        while (order.state < minOf(state, 8)) server.driverNext(order.id)
        if (state == 9) {
            setWallet(user, order.payMoney)
            call(user, "tc/userOrder/payOrderBalance", "orderNo" to order.orderNo, "payPwd" to md5("123456"))
        }
        return order
    }

    /** The order as the app reads it from tc/userOrder/getOrderInfo. */
    fun appOrder(order: stubs.server.Order): Order = synchronized(server) { Gson().fromJson(gson.toJson(order), Order::class.java) }

    /** TaxiOrderDetailActivity with the order, as OrderDetailSubscriber and the trip list start it. */
    fun openDetail(order: stubs.server.Order): TaxiOrderDetailActivity =
            open(Intent(app, TaxiOrderDetailActivity::class.java).putExtra("data", appOrder(order)))

    /** Starts the activity that [intent] names, as Android does. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    fun <T : View> Activity.find(id: Int): T = findViewById(id)
    fun <T : View> Fragment.find(id: Int): T = view!!.findViewById(id)
    fun Activity.title() = find<TextView>(R.id.base_tv_title).text.toString()

    /** The radio button with this label. */
    fun Activity.radio(label: String): RadioButton {
        fun walk(v: View): RadioButton? = if (v is RadioButton && v.text == label) v
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(window.decorView)!!
    }
}
