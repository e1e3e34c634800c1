package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.lantenex.jxyc.AppTest
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo
import io.rong.message.TextMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.User
import kotlin.reflect.KClass

// Steps through the app's screens shared by the tests of the account, message and chat screens.

/** Starts the screen that [from] asked for, as Android would, and checks its class. */
fun <T : Activity> AppTest.follow(from: Activity, cls: KClass<T>): T {
    val intent = waitForStarted(from)
    assertEquals(cls.java.name, intent.component?.className)
    return Robolectric.buildActivity(cls.java, intent).setup().get()
}

/** Hands the result of the finished [child] back to [parent], as Android does. */
fun back(parent: Activity, child: Activity) {
    assertTrue(child.isFinishing)
    val shadow = shadowOf(child)
    shadowOf(parent).receiveResult(child.intent, shadow.resultCode, shadow.resultIntent)
}

/** Runs [action] and returns the text of the toast it leads to. */
fun AppTest.toastOf(action: () -> Unit): String {
    ShadowToast.reset()
    action()
    return waitForToast()
}

/** The view of the dialog fragment shown under [tag]. */
fun AppTest.dialog(activity: FragmentActivity, tag: String): View {
    var view: View? = null
    waitFor(message = "dialog $tag") { view = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.view; view != null }
    return view!!
}

/** The rows of a list, laid out on a phone-sized screen. */
fun rows(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun firstList(view: View): RecyclerView? = view as? RecyclerView
    ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { firstList(g.getChildAt(it)) }.firstOrNull() }

/** Connects the chat service as [user], with the token the server gave, as MainActivity.loginIM does. */
fun AppTest.chatLogin(user: User) {
    RongIMClient.getInstance().logout()
    RongIM.connect(user.easemobPwd, object : RongIMClient.ConnectCallbackEx() {
        override fun OnDatabaseOpened(status: RongIMClient.DatabaseOpenStatus?) {}
        override fun onSuccess(userId: String?) {}
        override fun onError(errorCode: RongIMClient.ErrorCode?) {}
        override fun onTokenIncorrect() {}
    })
    waitFor(message = "the chat login") { RongIM.getInstance().currentUserId == user.easemobId }
}

/** A driver's message reaching the user, as the chat service delivers it. */
fun driverSays(driverId: String, name: String, text: String) {
    RongIMClient.getInstance().receiveMessage(Conversation.ConversationType.PRIVATE, driverId,
        TextMessage.obtain(text).apply { userInfo = UserInfo(driverId, name, Uri.parse("http://127.0.0.1/d.png")) })
}
