package com.lantenex.jxyc.ui.user

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import com.lantenex.jxyc.AppTest
import org.jetbrains.anko.internals.AnkoInternals
import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.android.controller.ActivityController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The wallet, safety and invoice screens' tests: open screens, follow the app's navigation, answer dialogs. */
abstract class UserTest : AppTest() {
    val screens = HashMap<Activity, ActivityController<out Activity>>()

    inline fun <reified T : Activity> open(vararg extras: Pair<String, Any?>): T =
        start(AnkoInternals.createIntent(app, T::class.java, extras)) as T

    /** Creates and shows the activity that [intent] names, as Android does. */
    fun start(intent: Intent): Activity {
        ShadowToast.reset()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val c = Robolectric.buildActivity(type, intent).setup()
        screens[c.get()] = c
        return c.get()
    }

    /** Opens the screen that [from] started next, checking that it is a [T]. */
    inline fun <reified T : Activity> follow(from: Activity): T {
        val intent = waitForStarted(from)
        screens[from]?.pause()
        assertEquals(T::class.java.name, intent.component!!.className)
        return start(intent) as T
    }

    /** Hands [child]'s result back to [parent], which started it. */
    fun returnResult(child: Activity, parent: Activity) {
        val sc = shadowOf(child)
        shadowOf(parent).receiveResult(child.intent, sc.resultCode, sc.resultIntent)
        screens[parent]?.resume()
        waitFor { true }
    }

    /** The view of the dialog that [activity] shows under [tag]. */
    fun dialog(activity: Activity, tag: String): View {
        var d: DialogFragment? = null
        waitFor(message = "dialog $tag") {
            d = (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
            d?.view != null
        }
        return d!!.view!!
    }

    /** Clicks [id] as a user can: only when it is shown and enabled. */
    fun click(root: View, id: Int) = click(root.findViewById<View>(id))

    fun click(v: View) {
        assertTrue("${v.javaClass.simpleName} shown", v.isShown)
        assertTrue("enabled", v.isEnabled)
        v.performClick()
        waitFor { true }
    }

    /** Clicks the list row that shows [text]. */
    fun clickRow(root: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v = find(root) ?: throw AssertionError("no $text in ${texts(root)}")
        while (v.parent !is RecyclerView) v = v.parent as View
        click(v)
    }

    fun click(activity: Activity, id: Int) = click(activity.window.decorView, id)

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).text = text
        waitFor { true }
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Waits until the screen shows all of [want]. */
    fun waitForTexts(root: View, vararg want: String) {
        try {
            waitFor { texts(root).containsAll(want.toList()) }
        } catch (e: AssertionError) {
            throw AssertionError("wanted ${want.toList()} in ${texts(root)}")
        }
    }

    fun waitForTexts(activity: Activity, vararg want: String) = waitForTexts(activity.window.decorView, *want)

    /** Waits until the latest toast reads [text]. */
    fun waitForToast(text: String) {
        try {
            waitFor { ShadowToast.getTextOfLatestToast() == text }
        } catch (e: AssertionError) {
            throw AssertionError("wanted toast $text, latest ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    /** Clicks [id] and returns the toast it causes. */
    fun toastOf(activity: Activity, id: Int): String {
        ShadowToast.reset()
        click(activity, id)
        return waitForToast()
    }
}
