/*
 * Robolectric tests of the in-app chat against the stub server. A signed-in user reaches the chat
 * screen either from a finished trip's detail or through RongChatActivity.startChat, sends text or
 * a location, sees the driver's replies, and then finds the unread conversation in the message
 * center. Helpers build the finished trip on the shared server under its lock, open the detail
 * screen with it, and read the chat list by asking its adapter for each row view. The chat tests
 * call chatLogin after signIn, and the chat client is logged out after every test, so no test
 * inherits a connection.
 */
package com.lantenex.jxyc.ui

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import com.lantenex.jxyc.AppTest
import com.lantenex.jxyc.R
import com.lantenex.jxyc.models.Order
import com.lantenex.jxyc.net.Api
import com.lantenex.jxyc.ui.express_car.OrderDetailActivity
import com.lantenex.jxyc.ui.user.MessageCenterActivity
import com.lantenex.jxyc.ui.user.chatLogin
import com.lantenex.jxyc.ui.user.driverSays
import com.lantenex.jxyc.ui.user.fragments.ConversationListFragment
import com.lantenex.jxyc.ui.user.rows
import com.tencent.mmkv.MMKV
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.Driver
import stubs.server.User
import stubs.server.gson
import stubs.server.obj

class ChatTest : AppTest() {

    /**
     * Runs after each test, including those that never logged in to chat.
     */
    @After
    fun chatLogout() = RongIMClient.getInstance().logout()

    /**
     * Depth-first list of a view and all its descendants, each parent before its children; a plain
     * View yields only itself.
     */
    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * The first view of type V under view, in the order all gives, that passes test; null when
     * none matches.
     */
    private inline fun <reified V : View> find(view: View, test: (V) -> Boolean = { true }): V? =
        all(view).filterIsInstance<V>().firstOrNull(test)

    /** A finished, rated express trip of [user] with driver 王师傅, as the order screens get it. */
    private fun finishedTrip(user: User): Order {
        // The server is shared, so the order is built and stored under its lock, with its id taken
        // from server.next().
        val trip = synchronized(server) {
            stubs.server.Order(server.next(), "ec", user.id).apply {
                state = 9
                depAddress = "天安门广场"
                destAddress = "中国国家博物馆"
                driverInfo = Driver("9201", "王师傅", "13800009201", "京A12345", "大众", "朗逸", "白色")
                userEvaluation = obj("score" to 5)
            }.also { server.orders[it.id] = it }
        }
        // The stub order goes to JSON with the stub's gson and is read back as the app's Order
        // model, so the screens get the fields as the server would send them.
        return Gson().fromJson(gson.toJson(trip), Order::class.java)
    }

    /**
     * The order travels in the extra named data; setup() takes the activity through create, start
     * and resume.
     */
    private fun detail(order: Order) = Robolectric.buildActivity(OrderDetailActivity::class.java,
        Intent(app, OrderDetailActivity::class.java).putExtra("data", order)).setup().get()

    /**
     * Each row view is built by the adapter with no recycled view and cast to TextView. The first
     * ListView in the window is used, and the !! fails when there is none.
     */
    private fun messages(chat: Activity): List<String> {
        val list = find<ListView>(chat.window.decorView)!!
        return (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
    }

    /** Opens the chat screen that the conversation intent names, as Android resolves it. */
    private fun openChat(intent: Intent): ActivityController<RongChatActivity> {
        // Checks that the manifest routes the intent to RongChatActivity before building it, so a
        // wrong intent filter fails here instead of being bypassed.
        assertEquals(RongChatActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(RongChatActivity::class.java, intent).setup()
    }

    @Test
    fun textToTheDriverIsSentAndTheReplyIsListedUnread() {
        val user = signIn()
        chatLogin(user)
        val detail = detail(finishedTrip(user))
        detail.findViewById<View>(R.id.tv_chat).performClick()
        val controller = openChat(waitForStarted(detail))
        val chat = controller.get()
        // The title joins the trip's driver name and plate with a middle dot.
        assertEquals("王师傅·京A12345", chat.title.toString())
        val bar = chat.findViewById<View>(R.id.input_bar)
        assertEquals(View.VISIBLE, bar.visibility)
        find<EditText>(bar)!!.setText("我在路口")
        find<Button>(bar) { it.text == "发送" }!!.performClick()
        waitFor(message = "the sent text") { messages(chat) == listOf("我在路口") }
        driverSays("d9201", "王师傅", "好的")
        waitFor(message = "the reply") { messages(chat) == listOf("我在路口", "好的") }
        // The chat screen is closed before the next message, so 马上到 arrives with no chat open, as
        // the unread count of 1 below expects.
        controller.pause().stop().destroy()

        driverSays("d9201", "王师傅", "马上到")
        val center = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        // The pager is moved to page 1 before the ConversationListFragment is looked up; single()
        // fails unless exactly one such fragment exists.
        center.findViewById<ViewPager>(R.id.mViewPager).currentItem = 1
        val list = center.supportFragmentManager.fragments.filterIsInstance<ConversationListFragment>().single().mSwipeRefreshLayout.mRecyclerView
        waitFor(message = "the conversation") { rows(list).isNotEmpty() }
        val row = rows(list)[0]
        assertEquals("王师傅", row.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("马上到", row.findViewById<TextView>(R.id.tv_content).text.toString())
        // The row shows the newest message, and the unread count is 1, for 马上到 alone.
        assertEquals("1", row.findViewById<TextView>(R.id.tv_unRead).text.toString())
    }

    @Test
    fun locationPluginSendsThePlaceShownOnTheMap() {
        val user = signIn()
        chatLogin(user)
        // startChat gets the application context, so the started intent is read from the
        // application's shadow rather than from an activity.
        RongChatActivity.startChat(app, "d9202", "赵师傅·京B00001", 0)
        val chat = openChat(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).get()
        find<TextView>(chat.findViewById(R.id.input_bar)) { it.text == "定位" }!!.performClick()
        val mapIntent = waitForStarted(chat)
        assertEquals(ChatMapActivity::class.java.name, mapIntent.component?.className)
        val map = Robolectric.buildActivity(ChatMapActivity::class.java, mapIntent).setup().get()
        // lastLatLng stays null until the map has a fix; the address read next must belong to that
        // fix.
        waitFor(message = "the location fix") { map.lastLatLng != null }
        val place = map.findViewById<TextView>(R.id.tv_address).text.toString()
        // The right title button confirms the place and finishes the map screen with a result.
        map.tv_right.performClick()
        waitFor { map.isFinishing }
        // Robolectric does not pass results between activities by itself, so the map's result
        // intent is handed to the chat screen here.
        shadowOf(chat).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).resultIntent)
        // The location message shows as [位置] followed by the address the map showed.
        waitFor(message = "the location message") { messages(chat) == listOf("[位置] $place") }
    }

    @Test
    fun chatLoginRegistersAndConnectsTheSignedInUser() {
        val user = signIn()
        // Logging out first means the connection checked below can come only from MainActivity
        // starting.
        RongIMClient.getInstance().logout()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The chat user id must equal the user's easemobId, and easemobPwd must be stored under
        // easeMobPWD in MMKV.
        waitFor(message = "the chat login") { RongIM.getInstance().currentUserId == user.easemobId }
        assertEquals(user.easemobPwd, MMKV.defaultMMKV().decodeString("easeMobPWD"))
    }

    @Test
    fun finishedTripShowsItsTrack() {
        val user = signIn()
        val order = finishedTrip(user)
        val detail = detail(order)
        var web: WebView? = null
        // The fragment tagged content may not exist yet, so its WebView is looked up again on each
        // poll.
        waitFor(message = "the track page") { web = detail.supportFragmentManager.findFragmentByTag("content")?.view?.let { find<WebView>(it) }; web != null }
        // The track URL is Api.BASE_URL plus the order id and type=1.
        assertEquals(Api.BASE_URL + "api/ec/orderTrackH5?orderId=${order.orderId}&type=1", shadowOf(web!!).lastLoadedUrl)
    }
}
