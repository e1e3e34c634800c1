/*
 * Robolectric tests of what follows an express trip. They cover rating it on the detail screen's
 * bottom fragment, showing a stored rating beside the route page, complaining about the driver,
 * and the express tab of my trips. Each test signs in, makes an order with ecOrder and opens
 * screens for it, reading fragments by the tags bottom and content. Stored ratings are set up
 * through call against the evaluation endpoint. Results on the server side are checked on the
 * order ecOrder returned or on the stub server's complaint list.
 */
package com.lantenex.jxyc.ui.express_car

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.lantenex.jxyc.R
import com.lantenex.jxyc.fragments.RoadMapFragment
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.ui.express_car.fragments.ECTripListFragment
import com.lantenex.jxyc.ui.express_car.fragments.TripFinishedFragment
import com.lantenex.jxyc.ui.user.MyTripsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ECAfterTripTest : ECTest() {

    /** J22: a paid trip is rated: a score and a tag or text are required; the rating is stored and the detail opens again. */
    @Test
    fun ratesTheTrip() {
        val user = signIn()
        val order = ecOrder(user, 9)
        val detail = openDetail(order)
        val finished = shown<TripFinishedFragment>(detail.supportFragmentManager, "bottom")
        assertEquals("匿名评价司机", finished.find<TextView>(R.id.tv_state).text.toString())
        assertTrue(finished.find<View>(R.id.rb_score).isShown && finished.find<View>(R.id.tv_submit).isShown)
        // Submitting with no score is refused with this toast.
        assertEquals("请先给此次服务打分", toastOf(finished.find(R.id.tv_submit)))
        val stars = finished.find<RatingBar>(R.id.rb_score)
        stars.rating = 5f
        assertEquals("评价内容不能为空", toastOf(finished.find(R.id.tv_submit)))

        // At 2 stars the tag list holds these six complaint tags; the tags change with the score.
        stars.rating = 2f
        val tags = finished.find<RecyclerView>(R.id.mRecyclerView)
        assertEquals(listOf("导航绕路（堵车）", "道路不熟", "服务态度恶劣", "未提醒系安全带", "有吸烟", "没有穿工装"), rowTexts(tags))
        // At 4 stars other tags are offered, 驾驶平稳 among them, and the text field shows.
        stars.rating = 4f
        assertTrue(tags.isShown && finished.find<View>(R.id.et_content).isShown)
        click(tags, "驾驶平稳")
        finished.find<EditText>(R.id.et_content).setText("很准时")
        finished.find<View>(R.id.tv_submit).performClick()
        // Submitting finishes this detail and starts a new one for the same order.
        val rated = open<OrderDetailActivity>(waitForStarted(detail, OrderDetailActivity::class.java))
        assertTrue(detail.isFinishing)
        // The stored rating has the score as 4.0, the text under detail, and the tag under
        // templateContent.
        assertEquals(listOf("4.0", "很准时", "驾驶平稳"), listOf("serviceScore", "detail", "templateContent").map { order.userEvaluation!![it].asString })
        val again = shown<TripFinishedFragment>(rated.supportFragmentManager, "bottom")
        // The shown text puts the tags before the text, joined by commas, inside quotes.
        assertEquals("\"驾驶平稳,很准时\"", again.find<TextView>(R.id.tv_content).text.toString())
        assertTrue(again.find<RatingBar>(R.id.rb_score).run { isShown && isIndicator && rating == 4f })
        assertTrue(again.find<View>(R.id.tv_content).isShown)
        assertTrue(rated.supportFragmentManager.findFragmentByTag("content") is RoadMapFragment)
    }

    /** J23: a rated trip shows the rating read-only, and the driven route, whose page takes no plain-HTTP content. */
    @Test
    fun showsThePastRating() {
        val user = signIn()
        val order = ecOrder(user, 9)
        // templateContent joins tags with a bar, which the screen shows as commas ahead of the
        // detail text.
        call(user, "evaluationComplaint/evaluation", "orderId" to order.id, "serviceScore" to "5", "templateContent" to "车内整洁|驾驶平稳", "detail" to "很好")
        val detail = openDetail(order)
        val finished = shown<TripFinishedFragment>(detail.supportFragmentManager, "bottom")
        assertEquals("\"车内整洁,驾驶平稳,很好\"", finished.find<TextView>(R.id.tv_content).text.toString())
        val stars = finished.find<RatingBar>(R.id.rb_score)
        assertEquals(listOf(5f, true), listOf(stars.rating, stars.isIndicator))
        val route = shown<RoadMapFragment>(detail.supportFragmentManager, "content")
        // The route WebView never allows plain-HTTP content inside the page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, route.requireView().findViewById<WebView>(R.id.web).settings.mixedContentMode)
    }

    @Test
    fun showsAPastRatingOfWordsAlone() {
        val user = signIn()
        val order = ecOrder(user, 9)
        // With no templateContent, only the detail text shows inside the quotes.
        call(user, "evaluationComplaint/evaluation", "orderId" to order.id, "serviceScore" to "5", "detail" to "很好")
        val finished = shown<TripFinishedFragment>(openDetail(order).supportFragmentManager, "bottom")
        assertEquals("\"很好\"", finished.find<TextView>(R.id.tv_content).text.toString())
    }

    /** J24: 投诉 on a finished trip: a reason is required; the complaint reaches the server. */
    @Test
    fun complainsAboutTheDriver() {
        val user = signIn()
        val order = ecOrder(user, 9)
        val detail = openDetail(order)
        assertEquals("投诉", detail.right().text.toString())
        detail.right().performClick()
        val complaint = open<ComplaintActivity>(waitForStarted(detail, ComplaintActivity::class.java))
        assertEquals("请选择投诉原因", toastOf(complaint.find(R.id.tv_submit)))
        // After rb8 is picked the screen still asks for a description; picking 司机绕路 instead lets
        // the complaint through.
        complaint.find<View>(R.id.rb8).performClick()
        assertEquals("请输入具体描述", toastOf(complaint.find(R.id.tv_submit)))
        complaint.radio("司机绕路").performClick()
        assertEquals("投诉成功", toastOf(complaint.find(R.id.tv_submit)))
        assertTrue(complaint.isFinishing)
        val stored = server.complaints.last()
        // The complaint carries the order, its driver, moduleId 2 and the reason as its content.
        assertEquals(listOf(order.id, order.driverId, "2", "司机绕路"), listOf("orderId", "driverId", "moduleId", "content").map { stored[it].asString })
    }

    /** 我的行程, tab 快车 (the first tab). */
    private fun expressTab(): Pair<MyTripsActivity, ECTripListFragment> {
        val activity = Robolectric.buildActivity(MyTripsActivity::class.java).setup().get()
        // The screen must open on page 0, the 快车 tab.
        assertEquals(0, activity.find<ViewPager>(R.id.mViewPager).currentItem)
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<ECTripListFragment>().single()
    }

    /** J25: the user's express trips, newest first; a tap fetches the order and opens its detail. */
    @Test
    fun listsExpressTripsAndOpensOne() {
        val user = signIn()
        val done = ecOrder(user, 9)
        ecOrder(user)
        val (activity, fragment) = expressTab()
        val list = fragment.mSwipeRefreshLayout.mRecyclerView
        waitFor(message = "two express trips") { list.adapter?.itemCount == 2 }
        rowTexts(list)
        // Newest first: the waiting order made second is row 0, and the finished one is row 1.
        assertEquals(listOf("等待应答", "已完成"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_right).text.toString() })
        list.getChildAt(1).performClick()
        val intent = waitForStarted(activity, OrderDetailActivity::class.java)
        // The detail gets the order under data, and it is the finished trip.
        assertEquals(done.id, (intent.getSerializableExtra("data") as Order).orderId)
    }

    @Test
    fun noExpressTripsYet() {
        signIn()
        val (_, fragment) = expressTab()
        // With no trips, the load-more text reads 暂无行程 and the list stays empty.
        waitFor(message = "暂无行程") { fragment.mSwipeRefreshLayout.loadMoreText == "暂无行程" }
        assertEquals(0, fragment.mSwipeRefreshLayout.mRecyclerView.adapter!!.itemCount)
    }
}
