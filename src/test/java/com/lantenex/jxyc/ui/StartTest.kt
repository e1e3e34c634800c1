/*
 * Robolectric tests of app start and the main screen. They cover the first launch through the
 * guide pages, later launches through the server's ad (by its countdown or by skipping), the
 * drawer with the user's name, the legal terms dialog, a socket push reaching a TripListener, and
 * an expired login. MMKV flags such as isFirst, privacyPolicies and token are set or read by each
 * test to choose the path the launcher and main screen take. Time-based steps are driven by idling
 * the main looper for set durations. Pushes come from the stub server's socket once the client has
 * logged in there.
 */
package com.lantenex.jxyc.ui

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.TextView
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.fragments.GuideImageFragment
import com.lantenex.jxyc.ui.common.listener.TripListener
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.Order
import stubs.server.driverNext
import java.time.Duration

class StartTest : AppTest() {

    /** Granted as the user would answer the app's permission requests. */
    private fun grantPermissions() {
        // Reads every permission the manifest requests and grants them all at once.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // requestedPermissions is null when the manifest asks for none, which the !! turns into a
        // failure.
        shadowOf(app as Application).grantPermissions(*info.requestedPermissions!!)
    }

    /**
     * Built like the home screen's launch intent, with MAIN and LAUNCHER, aimed at
     * LauncherActivity by class name.
     */
    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app.packageName, LauncherActivity::class.java.name)

    @Test
    fun firstStartGoesFromLauncherThroughGuideToMain() {
        grantPermissions()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, launcherIntent()).setup().get()
        // On a first start the launcher starts the guide and finishes itself.
        val toGuide = waitForStarted(launcher)
        assertEquals(GuideActivity::class.java.name, toGuide.component?.className)
        assertTrue(launcher.isFinishing)

        val guide = Robolectric.buildActivity(GuideActivity::class.java, toGuide).setup().get()
        // The guide clears isFirst as soon as it is set up, so a later start leads to the ad.
        assertFalse(MMKV.defaultMMKV().decodeBool("isFirst", true))
        // Page 2 is the last guide page; userVisibleHint marks the page fragment now shown, so the
        // first fragment carrying it is that page.
        guide.findViewById<android.support.v4.view.ViewPager>(R.id.mViewPager).currentItem = 2
        waitFor { guide.supportFragmentManager.fragments.any { it is GuideImageFragment && it.userVisibleHint } }
        val last = guide.supportFragmentManager.fragments.first { it is GuideImageFragment && it.userVisibleHint }
        val enter = last.view!!.findViewById<TextView>(R.id.tv_enter)
        assertEquals(View.VISIBLE, enter.visibility)
        enter.performClick()
        assertEquals(MainActivity::class.java.name, waitForStarted(guide).component?.className)
        assertTrue(guide.isFinishing)
    }

    /** A later start, up to the server's ad with its skip label. */
    private fun launcherShowingTheAd(): Pair<LauncherActivity, TextView> {
        grantPermissions()
        // With isFirst false, the launcher skips the guide and waits for the ad.
        MMKV.defaultMMKV().encode("isFirst", false)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, launcherIntent()).setup().get()
        val skip = launcher.findViewById<TextView>(R.id.tv_skip)
        // The skip label turns visible once the ad has come.
        waitFor(message = "the ad") { skip.visibility == View.VISIBLE }
        return launcher to skip
    }

    @Test
    fun laterStartShowsTheServersAdThenTheMainScreen() {
        val (launcher, skip) = launcherShowingTheAd()
        assertEquals("3s 跳过", skip.text.toString())
        assertEquals(server.ads[0]["coverImg"].asString, launcher.mAd?.coverImg)
        // the ad's own countdown leads on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // After three seconds of looper time, the launcher starts the main screen by itself and
        // finishes.
        assertEquals(MainActivity::class.java.name, waitForStarted(launcher).component?.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun skippingTheAdStartsTheMainScreenOnce() {
        val (launcher, skip) = launcherShowingTheAd()
        skip.performClick()
        // The skip starts the main screen at once; nextStartedActivity also takes that intent off
        // the queue.
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)
        // past the 3 s fallback for an ad that never answers
        Thread.sleep(3500)
        // Idling runs whatever the fallback posted, and no second start of the main screen may
        // follow.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(launcher).nextStartedActivity)
    }

    @Test
    fun drawerShowsTheSignedInUsersName() {
        val user = signIn()
        // The nick name is changed on the shared server under its lock before the main screen
        // fetches the user.
        synchronized(server) { user.nickName = "路人甲" }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tv_home_me).performClick()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        val name = main.findViewById<TextView>(R.id.tv_name)
        waitFor(message = "the open drawer with the user's name") {
            // a frame: Robolectric draws none, so the drawer's slide is run here
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            drawer.computeScroll()
            // Each poll checks that the drawer is open, the name is on screen, and it shows the
            // server's nick name.
            drawer.isDrawerOpen(GravityCompat.START) && name.isShown && name.text.toString() == "路人甲"
        }
        // The shown nick name is also stored under userNick.
        assertEquals("路人甲", MMKV.defaultMMKV().decodeString("userNick"))
    }

    @Test
    fun acceptedLegalTermsAreStoredAndNotShownAgain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The terms are the DialogFragment tagged lpapp, shown by the first main screen.
        val legal = main.supportFragmentManager.findFragmentByTag("lpapp") as DialogFragment
        assertTrue(texts(legal.dialog!!.window!!.decorView).any { it.contains("《隐私政策》") })
        legal.dialog!!.findViewById<TextView>(R.id.tv_ok).performClick()
        waitFor { main.supportFragmentManager.findFragmentByTag("lpapp") == null }
        assertTrue(MMKV.defaultMMKV().decodeBool("privacyPolicies", false))

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The looper is idled so that a dialog posted later would already be added before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(again.supportFragmentManager.findFragmentByTag("lpapp"))
    }

    @Test
    fun pushFromServerReachesTripListenerOnMainThread() {
        val user = signIn()
        val order = synchronized(server) {
            // The order gets a start city and coordinates and is stored on the shared server under
            // its lock, so the driver push below can name it.
            Order(server.next(), "ec", user.id).apply { depCityId = "110100"; depLat = 39.9042; depLon = 116.4074 }
                    .also { server.orders[it.id] = it }
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        startRequestedServices()
        var accepted: String? = null
        var onMain = false
        (app as CApplication).addTripListener(object : TripListener {
            override fun onDriverResponse(orderId: String) {
                accepted = orderId
                onMain = Looper.myLooper() == Looper.getMainLooper()
            }
            override fun onGoStartAddress(orderId: String) {}
            override fun onArriveStartAddress(orderId: String) {}
            override fun startTrip(orderId: String) {}
            override fun passengerInCar(orderId: String) {}
            override fun finishTrip(orderId: String) {}
            override fun orderCanceled(orderId: String, code: Int) {}
        })
        // The socket's clients must hold the user's id before the push is sent.
        waitFor(message = "the socket login") { server.socket.clients.containsValue(user.id) }
        // driverNext makes the server move the order to a driver's response, which reaches the app
        // as the push.
        server.driverNext(order.id)
        waitFor(message = "the push") { accepted != null }
        assertEquals(order.id, accepted)
        assertTrue(onMain)
    }

    @Test
    fun expiredLoginOnTheMainScreenAsksToSignInAgain() {
        signIn()
        // An expired token, with showShouldLogin cleared, leads the main screen to the re-login
        // dialog.
        MMKV.defaultMMKV().encode("token", "expired")
        CApplication.showShouldLogin = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Looks for the dialog tagged lod in the manager, then depth-first through each fragment's
        // child managers, since a nested fragment may show it.
        fun find(fm: FragmentManager): DialogFragment? = fm.findFragmentByTag("lod") as DialogFragment?
                ?: fm.fragments.asSequence().mapNotNull { find(it.childFragmentManager) }.firstOrNull()
        waitFor(message = "the re-login dialog") { find(main.supportFragmentManager)?.dialog != null }
        val dialog = find(main.supportFragmentManager)!!.dialog!!
        assertEquals("登录信息已过期，请重新登录", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        // The right button signs out: userId is removed, and the main screen finishes and starts a
        // fresh one.
        dialog.findViewById<TextView>(R.id.tv_right).performClick()
        assertNull(MMKV.defaultMMKV().decodeString("userId"))
        assertTrue(main.isFinishing)
        assertEquals(MainActivity::class.java.name, waitForStarted(main).component?.className)
    }
}
