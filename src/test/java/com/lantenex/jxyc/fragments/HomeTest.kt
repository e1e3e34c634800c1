package com.lantenex.jxyc.fragments

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.widget.TextView
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.google.gson.JsonObject
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.MainActivity
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.fragment_main.*
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.User
import stubs.server.driverNext
import stubs.server.endOrder

/** The main screen as MainActivity hosts it, and the steps of a call from it. */
abstract class HomeTest : AppTest() {

    /** Opens the main screen (terms accepted, permissions granted) and waits until the city's modules are shown. */
    fun home(): MainFragment {
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = activity.supportFragmentManager.findFragmentByTag("main") as MainFragment
        waitFor(message = "the modules") { main.tabs.isNotEmpty() }
        return main
    }

    /** Drags the map so that the pin stands on [latLng], and waits for the pickup to be looked up. */
    fun MainFragment.movePin(latLng: LatLng) {
        aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))
        waitFor(message = "the pickup") { hasPickup() }
    }

    /** The address panel shows a pickup that has been looked up. */
    fun MainFragment.hasPickup() = bottomText(R.id.tv_start_address).let { it != "..." && it.isNotEmpty() }

    fun MainFragment.bottomText(id: Int): String =
            childFragmentManager.findFragmentByTag("bottom")?.view?.findViewById<TextView>(id)?.text?.toString() ?: ""

    fun MainFragment.clickBottom(id: Int) =
            childFragmentManager.findFragmentByTag("bottom")!!.view!!.findViewById<TextView>(id).performClick()

    /** A signed-in user with an emergency contact, so that a call is not sent to add one first. */
    fun rider(): User = signIn().also { synchronized(server) { it.contacts += JsonObject() } }

    /** Picks 北京西站 as destination (the address screen's answer) and waits for the confirm panel. */
    fun MainFragment.chooseDestination() {
        movePin(BEIJING_STATION)
        clickBottom(R.id.tv_end_address)
        val request = waitForStarted(activity!!)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("name", "北京西站")
                .putExtra("cityId", "110100").putExtra("latLng", WEST_STATION))
        waitFor(message = "the fares") { childFragmentManager.findFragmentByTag("bottom")?.view?.findViewById<TextView>(R.id.tv_confirm)?.isShown == true }
    }

    /** Calls an express car from 北京站 to 北京西站; returns the order id. */
    fun MainFragment.placeOrder(): String {
        chooseDestination()
        clickBottom(R.id.tv_confirm)
        waitFor(message = "the order") { tv_title.text == "等待应答" }
        return orderId
    }

    /** The stand-in driver moves the order one step on. */
    fun driverNext(orderId: String, cancel: String? = null) = synchronized(server) { server.driverNext(orderId, cancel) }

    /** Drivers still on a test's order go back to cruising, so that the next test finds them free. */
    @After
    fun freeDrivers() = synchronized(server) {
        server.orders.values.filter { it.driverInfo?.orderId == it.orderId }.forEach { server.endOrder(it, 21) }
    }

    companion object {
        val BEIJING_STATION = LatLng(39.9029, 116.4272)
        val WEST_STATION = LatLng(39.8949, 116.3219)
    }
}
