package com.lantenex.jxyc

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.TextView
import com.tencent.mmkv.MMKV
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.Req
import stubs.server.StubServer
import stubs.server.User
import stubs.server.md5
import java.util.concurrent.atomic.AtomicInteger

/** One stand-in server per test JVM (and Robolectric sandbox), on free loopback ports; the app's Api points at it. */
object TestBackend {
    val server: StubServer by lazy {
        StubServer(0, 0).start().also {
            System.setProperty("jxyc.port", it.httpPort.toString())
            System.setProperty("jxyc.socket.port", it.wsPort.toString())
        }
    }
    private val phones = AtomicInteger(1000_0000)

    /** A phone number no other test has used. */
    fun newPhone() = "139" + phones.incrementAndGet()
}

/** Base of the app's tests: helpers to sign in, wait for requests and read what a user sees. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server get() = TestBackend.server
    val app: Context get() = RuntimeEnvironment.getApplication()

    companion object {
        /** Rx tasks running off the main thread (requests in flight, which then post to the main looper). */
        private val running = AtomicInteger()

        init {
            RxJavaPlugins.setScheduleHandler { task ->
                Runnable {
                    running.incrementAndGet()
                    try { task.run() } finally { running.decrementAndGet() }
                }
            }
        }
    }

    /**
     * Lets requests that the test started answer within it: the main looper is shared between tests,
     * so a late answer would otherwise run in the next test against this test's finished screens.
     */
    @After
    fun letLateAnswersRun() {
        val end = System.currentTimeMillis() + 5000
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (running.get() == 0) quiet + 1 else 0
            Thread.sleep(20)
        }
    }

    /** Registers a user on the server and stores the login as the app's login screens do. */
    fun signIn(phone: String = TestBackend.newPhone()): User {
        val user = server.userByPhone(phone, "86") ?: synchronized(server) { server.register(phone, "86", null) }
        val login = synchronized(server) { server.login(user) }
        MMKV.defaultMMKV().apply {
            encode("userId", login.get("id").asString)
            encode("randomKey", login.get("randomKey").asString)
            encode("token", login.get("token").asString)
            encode("userPhone", phone)
            encode("userPhoneArea", "86")
        }
        return user
    }

    /** Runs the main looper until [done] holds (requests answer on other threads), or fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10000, message: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $message", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Waits until a toast is shown and returns its text. */
    fun waitForToast(timeoutMs: Long = 10000): String {
        waitFor(timeoutMs, "a toast") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /** Waits until [activity] starts another activity and returns its intent. */
    fun waitForStarted(activity: Activity, timeoutMs: Long = 10000): Intent {
        var intent: Intent? = null
        waitFor(timeoutMs, "an activity to start") { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** Texts of the visible TextViews under [view], in layout order. */
    fun texts(view: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Calls a server path in-process as [user] (what the user did earlier, or on another device). */
    fun call(user: User, path: String, vararg p: Pair<String, String>): Any? =
            synchronized(server) { server.routes[path]!!.h(Req(path, mapOf(*p), user)) }

    /** The user's trade password 123456 and a balance. */
    fun setWallet(user: User, balance: Double) = synchronized(server) {
        user.payPwd = md5("123456")
        user.balance = balance
    }

    /** The fragment under [tag], once shown. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> shown(fm: FragmentManager, tag: String): T {
        waitFor(message = "fragment $tag") { fm.findFragmentByTag(tag)?.view != null }
        return fm.findFragmentByTag(tag) as T
    }

    /** The view of the dialog under [tag], once shown. */
    fun dialog(fm: FragmentManager, tag: String): View = shown<DialogFragment>(fm, tag).view!!

    /** Clicks and returns the toast shown next. */
    fun toastOf(view: View): String {
        ShadowToast.reset()
        view.performClick()
        return waitForToast()
    }

    /**
     * Starts the services the app asked for, as Android does while the app's task runs (the socket
     * chain NettyClient -> JobService -> CoreWebService).
     */
    fun startRequestedServices() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            baseActivity = ComponentName(app.packageName, "Main")
        }))
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }
}
