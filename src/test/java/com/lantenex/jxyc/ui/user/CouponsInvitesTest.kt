/*
 * Checks coupons and invitations against the stub server: the coupon pages of MyCouponsActivity,
 * deleting an expired coupon, the invite summary, rules link and share dialog of
 * RecommendFriendsActivity, and both levels of InviteRecordsActivity. Paged screens are reached
 * through page, which switches the ViewPager and waits for the fragment. Invitees come from
 * invite, which registers a new user with a given inviter under the server's lock.
 */
package com.lantenex.jxyc.ui.user

import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.TestBackend
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.user.fragments.CouponsFragment
import com.lantenex.jxyc.ui.user.fragments.InviteRecordsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.server.User
import stubs.server.now
import stubs.server.obj

class CouponsInvitesTest : AppTest() {

    /**
     * The index serves both as the pager page and as the position among attached fragments of type
     * F. It therefore relies on those fragments being attached in page order, and the wait ends
     * once one is found at that position.
     */
    private inline fun <reified F> page(activity: FragmentActivity, index: Int): F {
        activity.findViewById<ViewPager>(R.id.mViewPager).currentItem = index
        var fragment: F? = null
        waitFor { fragment = activity.supportFragmentManager.fragments.filterIsInstance<F>().getOrNull(index); fragment != null }
        return fragment!!
    }

    @Test
    fun unusedCouponsAreListed() {
        signIn()
        val coupons = Robolectric.buildActivity(MyCouponsActivity::class.java).setup().get()
        val list = page<CouponsFragment>(coupons, 0).mSwipeRefreshLayout.mRecyclerView
        waitFor(message = "the coupon") { rows(list).isNotEmpty() }
        val row = texts(rows(list)[0])
        // The signed-in user already holds one coupon, listed with these texts. The row's texts
        // serve as the failure message.
        assertTrue(row.toString(), row.containsAll(listOf("通用优惠券", "平台通用", "¥5", "满10.00可用")))
        assertTrue(row.any { it.startsWith("有效期至 ") })
    }

    @Test
    fun expiredCouponIsDeleted() {
        val user = signIn()
        val expired = synchronized(server) {
            // An unused coupon with state 0 and an expiry in 2020, so it is listed on page 2,
            // where it shows as 快车优惠券.
            obj("id" to server.next(), "state" to 0, "serviceModuleIds" to "2", "createTime" to now(),
                "expiryDate" to "2020-01-01 00:00:00", "money" to 3.0, "fullMoney" to 0.0).also { user.coupons += it }
        }
        val coupons = Robolectric.buildActivity(MyCouponsActivity::class.java).setup().get()
        val fragment = page<CouponsFragment>(coupons, 2)
        val list = fragment.mSwipeRefreshLayout.mRecyclerView
        waitFor(message = "the expired coupon") { rows(list).any { texts(it).contains("快车优惠券") } }
        // Deleting row 0 toasts 删除成功 and removes the coupon on the server.
        assertEquals("删除成功", toastOf { rows(list)[0].findViewById<View>(R.id.tv_delete).performClick() })
        waitFor { fragment.mCoupons.isEmpty() }
        // The expired coupon is checked by identity, and exactly one coupon, the one the user
        // started with, remains.
        assertTrue(synchronized(server) { user.coupons.none { it === expired } })
        assertEquals(1, user.coupons.size)
    }

    private fun invite(by: User) = synchronized(server) {
        // The new user's inviter is set to by's id, which makes it by's direct invitee.
        server.register(TestBackend.newPhone(), "86", null).also { it.inviter = by.id }
    }

    @Test
    fun inviteSummaryRulesAndShare() {
        val user = signIn()
        invite(user)
        invite(user)
        val friends = Robolectric.buildActivity(RecommendFriendsActivity::class.java).setup().get()
        // Two invitees make the summary read 已成功邀请2位好友.
        waitFor(message = "the summary") { friends.findViewById<TextView>(R.id.tv_info).text.toString() == "已成功邀请2位好友" }
        // The share step needs inviteUrl, so the test waits for it before tapping tv_next.
        waitFor(message = "the invite page's address") { friends.inviteUrl.isNotEmpty() }
        friends.findViewById<View>(R.id.tv_recommend_info).performClick()
        val rules = waitForStarted(friends)
        assertEquals(WebViewActivity::class.java.name, rules.component?.className)
        assertEquals(Api.BASE_URL + "api/h5/invite", rules.getStringExtra("url"))
        friends.findViewById<View>(R.id.tv_next).performClick()
        val share = dialog(friends, "sd")
        assertEquals("请先安装微信", toastOf { share.findViewById<View>(R.id.fl_wechat).performClick() })
        // Without WeChat, the share dialog tagged sd shows a toast and closes.
        waitFor { friends.supportFragmentManager.findFragmentByTag("sd") == null }
    }

    @Test
    fun inviteRecordsListFriendsAndTheirFriends() {
        val user = signIn()
        val friend = invite(user)
        // friendOfFriend was invited by friend, so it is listed on page 1 with 通过 followed by
        // friend's name.
        val friendOfFriend = invite(friend)
        val records = Robolectric.buildActivity(InviteRecordsActivity::class.java).setup().get()
        val direct = page<InviteRecordsFragment>(records, 0).mSwipeRefreshLayout.mRecyclerView
        waitFor(message = "the direct invitee") { rows(direct).any { row -> texts(row).any { it.startsWith(friend.nickName) } } }
        val indirect = page<InviteRecordsFragment>(records, 1).mSwipeRefreshLayout.mRecyclerView
        waitFor(message = "the indirect invitee") { rows(indirect).any { row -> texts(row).any { it.startsWith(friendOfFriend.nickName) } } }
        assertTrue(texts(rows(indirect)[0]).contains("通过${friend.nickName}邀请"))
    }
}
