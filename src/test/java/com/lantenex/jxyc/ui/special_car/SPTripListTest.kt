/*
 * Checks the special car tab of MyTripsActivity. A paid order and a newer waiting order are placed
 * on the server, and both must be listed, newest first. Tapping one must start
 * SPOrderDetailActivity with that order as the "data" extra.
 */
package com.lantenex.jxyc.ui.special_car

import android.support.v4.view.ViewPager
import android.widget.TextView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.special_car.fragments.SPTripListFragment
import com.lantenex.jxyc.ui.user.MyTripsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SPTripListTest : SPTest() {

    /** SP-J25: 我的行程, tab 专车: the user's special car orders, newest first; a tap opens the order in SPOrderDetailActivity. */
    @Test
    fun listsSpecialCarTripsAndOpensOne() {
        val user = signIn()
        val done = spOrder(user, 9)
        // A second order, left in the default state 2 and newer than the first.
        spOrder(user)
        val activity = Robolectric.buildActivity(MyTripsActivity::class.java).setup().get()
        // Page 2 of the pager holds the SPTripListFragment read next.
        activity.find<ViewPager>(R.id.mViewPager).currentItem = 2
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<SPTripListFragment>().single()
        val list = fragment.mSwipeRefreshLayout.mRecyclerView
        waitFor(message = "two special car trips") { list.adapter?.itemCount == 2 }
        // Measuring and laying out the list creates the row views, so getChildAt can find them.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Row 0 is the newer waiting order and row 1 the finished one.
        assertEquals(listOf("等待应答", "已完成"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_right).text.toString() })

        list.getChildAt(1).performClick()
        val intent = waitForStarted(activity)
        assertEquals(SPOrderDetailActivity::class.java.name, intent.component!!.className)
        assertEquals(done.id, (intent.getSerializableExtra("data") as Order).orderId)
    }
}
