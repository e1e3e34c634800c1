/*
 * Checks the taxi tab of MyTripsActivity against the stub server. One test seeds two taxi orders,
 * expects them listed newest first, then taps the older one and checks the detail screen it
 * starts. The other expects the empty-state text. Both reach the list through taxiTab, which moves
 * the pager to page 1 and picks out its TaxiTripListFragment.
 */
package com.lantenex.jxyc.ui.taxi

import android.support.v4.view.ViewPager
import android.widget.TextView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.taxi.fragments.TaxiTripListFragment
import com.lantenex.jxyc.ui.user.MyTripsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class TaxiTripListTest : TaxiTest() {

    /** 我的行程, tab 出租车 (the tab the user taps). */
    private fun taxiTab(): Pair<MyTripsActivity, TaxiTripListFragment> {
        val activity = Robolectric.buildActivity(MyTripsActivity::class.java).setup().get()
        activity.find<ViewPager>(R.id.mViewPager).currentItem = 1
        // single() throws if the fragment manager holds no TaxiTripListFragment, or more than one.
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<TaxiTripListFragment>().single()
    }

    /** TC-11: the user's taxi orders, newest first; a tap fetches the order and opens its detail. */
    @Test
    fun listsTaxiTripsAndOpensOne() {
        val user = signIn()
        val done = taxiOrder(user, 9)
        taxiOrder(user)
        val (activity, fragment) = taxiTab()
        val list = fragment.mSwipeRefreshLayout.mRecyclerView
        waitFor(message = "two taxi trips") { list.adapter?.itemCount == 2 }
        // RecyclerView creates its child views only in a layout pass, so the list is measured and
        // laid out by hand before getChildAt is used.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Row 0 is the order made second, with no second argument, shown as 等待应答. Row 1 is the
        // order made first with 9, shown as 已完成, so the newer order comes first.
        assertEquals(listOf("等待应答", "已完成"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_right).text.toString() })

        list.getChildAt(1).performClick()
        val intent = waitForStarted(activity)
        assertEquals(TaxiOrderDetailActivity::class.java.name, intent.component!!.className)
        assertEquals(done.id, (intent.getSerializableExtra("data") as Order).orderId)
    }

    @Test
    fun noTaxiTripsYet() {
        signIn()
        val (_, fragment) = taxiTab()
        waitFor(message = "暂无行程") { fragment.mSwipeRefreshLayout.loadMoreText == "暂无行程" }
        assertEquals(0, fragment.mSwipeRefreshLayout.mRecyclerView.adapter!!.itemCount)
    }
}
