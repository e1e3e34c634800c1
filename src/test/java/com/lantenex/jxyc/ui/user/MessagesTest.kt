/*
 * Tests the message center's two tabs: the notice list and the chat conversation list, including
 * clearing each one. Each test signs in and opens the center on one page with `center`. It then
 * waits for rows to load before acting and checks the outcome both on screen and in the stub
 * server or chat library. Chat tests connect through `chatLogin` and inject driver messages before
 * the screen opens, and `chatLogout` disconnects after every test so no session carries over.
 */
package com.lantenex.jxyc.ui.user

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.ui.RongChatActivity
import com.lantenex.jxyc.ui.user.fragments.ConversationListFragment
import com.lantenex.jxyc.ui.user.fragments.NoticeMessageFragment
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagesTest : AppTest() {

    /**
     * Runs after each test, including notice-only ones, so a chat connection made by one test
     * never reaches the next.
     */
    @After
    fun chatLogout() = RongIMClient.getInstance().logout()

    /**
     * Builds the activity through create, start and resume, then selects the pager page; the tests
     * pass 0 for the notice fragment and 1 for the conversation fragment.
     */
    private fun center(index: Int): MessageCenterActivity {
        val center = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        center.findViewById<ViewPager>(R.id.mViewPager).currentItem = index
        return center
    }

    /**
     * Shared by both clear tests: clicks clear, waits for the dialog tagged "clear", checks its
     * question and confirms with the right-hand button.
     */
    private fun clear(center: MessageCenterActivity, question: String) {
        center.findViewById<View>(R.id.tv_clear).performClick()
        val confirm = dialog(center, "clear")
        assertEquals(question, confirm.findViewById<TextView>(R.id.tv_content).text.toString())
        confirm.findViewById<View>(R.id.tv_right).performClick()
    }

    @Test
    fun noticesAreListed() {
        signIn()
        val center = center(0)
        val list = center.supportFragmentManager.fragments.filterIsInstance<NoticeMessageFragment>().single().mSwipeRefreshLayout.mRecyclerView
        // Polls until some row holds both texts, since the notices arrive asynchronously from the
        // stub server.
        waitFor(message = "the welcome message") { rows(list).any { texts(it).containsAll(listOf("系统消息", "欢迎使用")) } }
    }

    @Test
    fun noticesAreCleared() {
        val user = signIn()
        val center = center(0)
        val fragment = center.supportFragmentManager.fragments.filterIsInstance<NoticeMessageFragment>().single()
        // Waits for at least one row first, so the later zero count shows the list was cleared
        // rather than never loaded.
        waitFor { fragment.mSwipeRefreshLayout.mRecyclerView.adapter!!.itemCount > 0 }
        assertEquals("清除成功", toastOf { clear(center, "您确定要清空所有公告消息吗？") })
        assertEquals(0, fragment.mSwipeRefreshLayout.mRecyclerView.adapter!!.itemCount)
        // Reads the stub user's messages while holding the server's monitor, so the read does not
        // interleave with other blocks synchronized on it.
        assertTrue(synchronized(server) { user.messages.isEmpty() })
    }

    @Test
    fun driverChatIsListedWithItsUnreadCountAndOpens() {
        val user = signIn()
        // The connection must exist before the driver messages are injected, so they are stored
        // for this user's account.
        chatLogin(user)
        driverSays("d9001", "张师傅", "我到了")
        driverSays("d9001", "张师傅", "在门口")
        val center = center(1)
        val list = center.supportFragmentManager.fragments.filterIsInstance<ConversationListFragment>().single().mSwipeRefreshLayout.mRecyclerView
        waitFor(message = "the conversation") { rows(list).isNotEmpty() }
        val row = rows(list)[0]
        assertEquals("张师傅", row.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("在门口", row.findViewById<TextView>(R.id.tv_content).text.toString())
        // Two messages from the same driver give the unread count 2, and the row shows the later
        // one as its content.
        assertEquals("2", row.findViewById<TextView>(R.id.tv_unRead).text.toString())
        row.performClick()
        val chat = waitForStarted(center)
        // Resolves the intent through the package manager, so the check holds whether the intent
        // names its component or is matched by its data.
        assertEquals(RongChatActivity::class.java.name, app.packageManager.resolveActivity(chat, 0)!!.activityInfo.name)
        assertEquals("d9001", chat.data!!.getQueryParameter("targetId"))
        // no trip in progress with this driver: the chat opens read-only
        assertEquals(1, chat.getIntExtra("type", 0))
    }

    @Test
    fun chatsAreCleared() {
        val user = signIn()
        chatLogin(user)
        driverSays("d9002", "李师傅", "你好")
        val center = center(1)
        val fragment = center.supportFragmentManager.fragments.filterIsInstance<ConversationListFragment>().single()
        waitFor { rows(fragment.mSwipeRefreshLayout.mRecyclerView).isNotEmpty() }
        clear(center, "您确定要清空所有聊天消息吗？")
        // Starts at -1 so the wait below cannot pass before the callback has reported a size.
        var left = -1
        RongIM.getInstance().getConversationList(object : RongIMClient.ResultCallback<List<Conversation>>() {
            override fun onSuccess(list: List<Conversation>?) { left = list!!.size }
            override fun onError(errorCode: RongIMClient.ErrorCode?) {}
        }, Conversation.ConversationType.PRIVATE)
        waitFor { left == 0 }
        assertEquals(0, fragment.mSwipeRefreshLayout.mRecyclerView.adapter!!.itemCount)
        // Confirming the clear must not open any screen.
        assertTrue(shadowOf(center).nextStartedActivity == null)
    }
}
