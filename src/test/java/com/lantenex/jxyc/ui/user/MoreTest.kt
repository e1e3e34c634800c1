/*
 * Tests the secondary account screens: trip history, usual addresses, feedback, the about page,
 * the customer service number and lost and found. Each test drives an activity built by
 * Robolectric and waits for the stub server's replies. It then checks what the screen shows, which
 * intent it starts, and what the stub server stored. The home address test moves through three
 * screens: it follows the started intent, hands the result back with `back`, and then checks that
 * a separate express-car address screen reads the same stored address.
 */
package com.lantenex.jxyc.ui.user

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.application.CApplication
import com.lantenex.jxyc.net.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MoreTest : AppTest() {

    @Test
    fun myTripsHasATabPerServiceAndLeadsToInvoicing() {
        signIn()
        val trips = Robolectric.buildActivity(MyTripsActivity::class.java).setup().get()
        val pager = trips.findViewById<ViewPager>(R.id.mViewPager)
        // Reads every page title from the pager adapter, in order, so both the number of tabs and
        // their order are checked.
        assertEquals(listOf("快车", "出租车", "专车"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })
        assertEquals("开具发票", trips.tv_right.text.toString())
        trips.tv_right.performClick()
        // The invoice screen is only asserted as the started intent; it is never built.
        assertEquals(InvoiceActivity::class.java.name, waitForStarted(trips).component?.className)
    }

    @Test
    fun homeAddressIsStoredAndShown() {
        val user = signIn()
        // `CApplication.city` is global state; it is saved and restored in `finally` so a failed
        // assertion cannot leak the test city into later tests.
        val city = CApplication.city
        CApplication.city = "北京市"
        try {
            setHomeAddress(user)
        } finally {
            CApplication.city = city
        }
    }

    /**
     * Picks the home address through a place search, then checks the stub record, the address list
     * screen and the express-car address screen.
     */
    private fun setHomeAddress(user: stubs.server.User) {
        val mine = Robolectric.buildActivity(MyUsualAddressActivity::class.java).setup().get()
        mine.findViewById<View>(R.id.rl_home).performClick()
        // Builds the address editor from the intent the list screen started, after checking that
        // intent's class.
        val set = follow(mine, SetUsualAddressActivity::class)
        assertEquals("北京市", set.findViewById<TextView>(R.id.tv_city).text.toString())
        set.findViewById<EditText>(R.id.et_content).setText("天安门")
        val list = set.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).mRecyclerView
        val name = "天安门广场"
        // The search is asynchronous, so the test polls until a row with the expected place name
        // appears before clicking it.
        waitFor(message = "the place search") { rows(list).any { texts(it).contains(name) } }
        rows(list).first { texts(it).contains(name) }.performClick()
        // Choosing a result is expected to save the address and finish the editor.
        waitFor { set.isFinishing }
        // `single()` fails unless exactly one address was stored for the user.
        val stored = synchronized(server) { user.addresses.single() }
        assertEquals("家", stored.get("tagName").asString)
        assertEquals(name, stored.get("address").asString)
        assertEquals("北京市", stored.get("cityName").asString)
        // Returns the editor's result to the list screen, which then refreshes its home address
        // text.
        back(mine, set)
        waitFor(message = "the home address") { mine.findViewById<TextView>(R.id.tv_home_address).text.toString() == name }

        val express = Robolectric.buildActivity(com.lantenex.jxyc.ui.express_car.SelectAddressActivity::class.java,
            Intent(app, com.lantenex.jxyc.ui.express_car.SelectAddressActivity::class.java).putExtra("endCityId", "110100").putExtra("endCity", "北京市"))
            .setup().get()
        waitFor(message = "the home address on the express address screen") {
            // Null-safe calls keep the wait polling instead of throwing while the view or its text
            // is absent.
            express.findViewById<TextView>(R.id.tv_home_address)?.text?.toString() == name
        }
    }

    @Test
    fun feedbackIsSent() {
        val user = signIn()
        val feedback = Robolectric.buildActivity(FeedBackActivity::class.java).setup().get()
        // An empty feedback box is rejected with a toast before anything is sent.
        assertEquals("反馈内容不能为空", toastOf { feedback.tv_right.performClick() })
        feedback.findViewById<EditText>(R.id.et_content).setText("司机很好")
        // Four characters typed leave 196, so the counter counts down from a 200-character limit.
        assertEquals("还可输入196字", feedback.findViewById<TextView>(R.id.tv_count).text.toString())
        assertEquals("感谢你的反馈，我们将及时处理！", toastOf { feedback.tv_right.performClick() })
        assertTrue(feedback.isFinishing)
        assertTrue(synchronized(server) { server.feedback.any { it.get("userId").asString == user.id && it.get("content").asString == "司机很好" } })
    }

    @Test
    fun aboutUsAndVersion() {
        signIn()
        val more = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        // `versionName` may be null; the elvis fallback makes the expected label just "V".
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        assertEquals("V$version", more.findViewById<TextView>(R.id.tv_version1).text.toString())
        // The about link is clicked only after the application's settings have loaded from the
        // stub server.
        waitFor { (more.application as CApplication).appSetting.isNotEmpty() }
        more.findViewById<View>(R.id.tv_about_us).performClick()
        val page = waitForStarted(more)
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        assertEquals(Api.BASE_URL + "api/h5/about", page.getStringExtra("url"))
        assertEquals("关于我们", page.getStringExtra("title"))
    }

    @Test
    fun customerServiceIsDialled() {
        signIn()
        val more = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        waitFor(message = "the service number") { more.findViewById<TextView>(R.id.tv_service1).text.toString() == "4008000000" }
        more.findViewById<View>(R.id.tv_service).performClick()
        val dial = waitForStarted(more)
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:4008000000", dial.data.toString())
    }

    @Test
    fun lostAndFoundShowsItsPlaceholders() {
        val lost = Robolectric.buildActivity(LostCenterActivity::class.java).setup().get()
        val list = lost.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).mRecyclerView
        // No sign-in here: the screen shows twelve fixed placeholder rows without loading
        // anything.
        assertEquals(12, list.adapter!!.itemCount)
        // Building the screen must not start any other activity.
        assertTrue(shadowOf(lost).nextStartedActivity == null)
    }
}
