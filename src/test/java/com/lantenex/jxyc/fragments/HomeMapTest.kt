package com.lantenex.jxyc.fragments

import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.amap.api.maps.model.LatLng
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.common.dialog.SelectOpenCityDialog
import com.lantenex.jxyc.ui.express_car.fragments.ECConfirmFragment
import com.lantenex.jxyc.ui.taxi.fragments.TaxiAddressFragment
import com.lantenex.jxyc.ui.user.LoginActivity
import com.lantenex.jxyc.ui.user.MessageCenterActivity
import com.lantenex.jxyc.ui.user.RecommendFriendsActivity
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.fragment_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class HomeMapTest : HomeTest() {

    @Test
    fun nearbyDriversShowAsCarsAroundThePin() {
        signIn()
        val main = home()
        startRequestedServices()
        main.movePin(BEIJING_STATION)
        // Only free express-car drivers in city 110100 count, and the screen's marker count must
        // equal this number exactly.
        val near = synchronized(server) { server.drivers.values.count { it.module == "ec" && it.cityId == "110100" && it.orderId == null } }
        waitFor(10000, "the cars") { main.aMap.mapScreenMarkers.size == near }
    }

    /** The pickup is looked up as the modules load, and again, with that module's nearby cars, when a tab is switched to. */
    @Test
    fun aTabShowsThePickupAndItsModulesCars() {
        signIn()
        val main = home()
        startRequestedServices()
        // Waiting for the first lookup before switching tabs keeps the switch from racing it.
        waitFor(message = "the pickup") { main.hasPickup() }
        main.tvTaxi.performClick()
        waitFor(message = "the taxi pickup") { main.childFragmentManager.findFragmentByTag("bottom") is TaxiAddressFragment && main.hasPickup() }
        val taxis = synchronized(server) { server.drivers.values.filter { it.module == "tc" && it.cityId == "110100" && it.orderId == null } }
        waitFor(10000, "the taxis") {
            main.aMap.mapScreenMarkers.let { cars ->
                cars.size == taxis.size && cars.all { car -> taxis.any { Math.abs(car.position.latitude - it.homeLat) < 0.005 && Math.abs(car.position.longitude - it.homeLon) < 0.005 } }
            }
        }
    }

    @Test
    fun movingThePinSetsThePickupInAnOpenCityOnly() {
        signIn()
        val main = home()
        main.movePin(BEIJING_STATION)
        assertEquals("北京站", main.bottomText(R.id.tv_start_address))
        assertEquals("从这里上车", main.tv_content.text.toString())
        assertEquals("北京市", main.tv_title.text.toString())

        // The test expects 43°N 90°E to be outside any open city, so the pickup is cleared and the
        // panel says the service is not open there.
        main.movePin(LatLng(43.0, 90.0))
        assertEquals("请设置出发地点", main.bottomText(R.id.tv_start_address))
        assertEquals("该城市未开通乘车服务", main.tv_content.text.toString())
    }

    @Test
    fun choosingACityShowsOnlyItsModules() {
        signIn()
        val main = home()
        // In the signed-in city the three module tabs are expected in this order.
        assertEquals(listOf("快车", "出租车", "专车"), main.tabs.map { it.tab.text.toString() })
        main.tv_title.performClick()
        waitFor(message = "the city list") { main.childFragmentManager.findFragmentByTag("scd")?.view != null }
        val dialog = main.childFragmentManager.findFragmentByTag("scd") as SelectOpenCityDialog
        val list = dialog.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
        var item: View? = null
        waitFor(message = "the cities") {
            // The same layout pass as in the area picker makes the city rows exist as children.
            list.measure(0, 0); list.layout(0, 0, 800, 2000)
            item = (0 until list.childCount).map { list.getChildAt(it) }.find { texts(it).contains("天津市") }
            item != null
        }
        item!!.performClick()
        // Tianjin is expected to offer two modules, so the wait ends when the tab count drops from
        // three to two.
        waitFor(message = "Tianjin's modules") { main.tabs.size == 2 }
        assertEquals("天津市", main.tv_title.text.toString())
        assertEquals(View.VISIBLE, main.tvECar.visibility)
        assertEquals(View.VISIBLE, main.tvTaxi.visibility)
        assertTrue(main.tvECar.isSelected)
        // isShown is false for a gone view and for a view under a hidden parent, so either way
        // passes.
        assertFalse(main.tvSCCar.isShown)
        assertFalse(main.tvSLCar.isShown)
    }

    @Test
    fun aDestinationShowsTheCallToConfirmWithItsRoute() {
        rider()
        val main = home()
        main.chooseDestination()
        assertEquals("确认呼叫", main.tv_title.text.toString())
        assertTrue(main.childFragmentManager.findFragmentByTag("bottom") is ECConfirmFragment)
        assertFalse(main.rlTypes.isShown)
        // the end pin, and the end of the route overlay
        waitFor(message = "the route") { main.aMap.mapScreenMarkers.count { it.position == WEST_STATION } == 2 }

        // While confirming, the me button is expected to return to the home state, bringing back
        // the city title and the module tabs.
        main.tv_home_me.performClick()
        assertEquals("北京市", main.tv_title.text.toString())
        assertTrue(main.rlTypes.isShown)
    }

    @Test
    fun theHomeTipOpensItsOffer() {
        signIn()
        val main = home()
        waitFor(message = "the tip") { main.tv_home_tip.isShown }
        assertEquals("新用户首单立减5元", main.tv_home_tip.text.toString())
        main.tv_home_tip.performClick()
        assertEquals(RecommendFriendsActivity::class.java.name, waitForStarted(main.activity!!).component!!.className)
    }

    @Test
    fun unreadMessagesMarkTheMessagesButton() {
        val user = signIn()
        // The message is stored on the server before the screen opens, so the badge has to come
        // from the screen's own fetch.
        synchronized(server) { server.message(user, "订单已取消", "您的订单已被司机取消。") }
        val main = home()
        waitFor(message = "the badge") { main.tv_msg_state.isShown }
    }

    @Test
    fun theMessagesButtonOpensTheConversations() {
        signIn()
        val main = home()
        main.tv_home_msg.performClick()
        val intent = waitForStarted(main.activity!!)
        // The intent carries only a URI; resolving it through the package manager shows which
        // activity the manifest maps it to.
        assertEquals("rong://com.lantenex.jxyc/conversationlist", intent.dataString)
        assertEquals(MessageCenterActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    }

    @Test
    fun theMeButtonOpensTheDrawerOrTheLogin() {
        // With no userId stored, the me button is expected to lead to login.
        MMKV.defaultMMKV().removeValueForKey("userId")
        var main = home()
        main.tv_home_me.performClick()
        assertEquals(LoginActivity::class.java.name, waitForStarted(main.activity!!).component!!.className)

        signIn()
        // A fresh screen is opened after signing in, so it reads the new login.
        main = home()
        main.tv_home_me.performClick()
        val drawer = main.activity!!.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Twenty idles of 50 ms each give about one second of animation time. computeScroll is
        // called by hand because no frames are drawn.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll() // the frames that slide the drawer in
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }
}
