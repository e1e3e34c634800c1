/*
 * Host setup, not app code: the README's start command.
 *   mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in server (stubs/server) on loopback, then plays Android's part for the app in
 * Robolectric: launches the activity that answers MAIN/LAUNCHER, starts each activity and service
 * the app asks for, finishes what the app finishes, keeps the clock running, and prints the activity
 * reached and the texts on its screen (and on the dialogs over it). The app's classes do the rest.
 * Options: -Dstub.http.port / -Dstub.ws.port (default 0 = free ports); -Dstart.launches=2 launches
 * the app a second time in the same process after its task is removed (a later start).
 */
package com.lantenex.jxyc.host

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lantenex.jxyc.application.CApplication
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import java.time.Duration

/** The app as installed here: Robolectric leaves the native library directory empty, which Fresco reads. */
class HostApplication : CApplication() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = cacheDir.path
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class Start {
    companion object {
        private var server: StubServer? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            val s = StubServer(Integer.getInteger("stub.http.port", 0), Integer.getInteger("stub.ws.port", 0)).start()
            System.setProperty("jxyc.port", s.httpPort.toString())
            System.setProperty("jxyc.socket.port", s.wsPort.toString())
            server = s
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.stop()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var clock = System.currentTimeMillis()

    @Test
    fun start() {
        // installed with its permissions granted (as `adb install -g`)
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: arrayOf()))
        repeat(Integer.getInteger("start.launches", 1)) { n ->
            if (n > 0) removeTask()
            launch()
            settle()
            report(n + 1)
        }
        removeTask()
    }

    /** What the home screen does on a tap of the app's icon. */
    private fun launch() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val found = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.component = ComponentName(found.packageName, found.name)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        // the app's task runs: its services may work (JobService checks this)
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setTasks(listOf(ActivityManager.RunningTaskInfo().apply { baseActivity = intent.component }))
        open(intent)
    }

    /** Runs the app until no activity or service has been started for 5 s (at most 60 s). */
    private fun settle() {
        val end = System.currentTimeMillis() + 60_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 5_000) {
            tick()
            if (follow()) quietSince = System.currentTimeMillis()
            Thread.sleep(20)
        }
    }

    /** Runs the main looper, its clock kept in step with the wall clock. */
    private fun tick() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
    }

    /** Starts and stops what the app asked for; true if anything was started. */
    private fun follow(): Boolean {
        var started = false
        val shadowApp = shadowOf(app)
        while (true) {
            val stop = shadowApp.nextStoppedService ?: break
            services.remove(stop.component!!.className)?.destroy()
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            service.withIntent(intent).startCommand(0, 1)
            started = true
        }
        // Robolectric hands the started activities back newest first
        val intents = ArrayList<Intent>()
        while (true) intents.add(0, shadowApp.nextStartedActivity ?: break)
        for (intent in intents) {
            open(intent)
            started = true
        }
        closeFinished()
        return started
    }

    /** Starts an activity over the current one, which pauses, then stops once the new one shows. */
    private fun open(intent: Intent) {
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        val prev = activities.lastOrNull()
        prev?.pause()
        val next = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent)
        activities.add(next)
        next.setup()
        prev?.stop()
        closeFinished()
    }

    /** Destroys the activities that finished; the one below a finished top comes back. */
    private fun closeFinished() {
        val top = activities.lastOrNull()
        activities.filter { it.get().isFinishing }.forEach { activities.remove(it); it.close() }
        val now = activities.lastOrNull()
        if (now != null && now !== top) now.restart().resume()
    }

    /** The task is removed (as swiped away from the recent apps); the process and its data stay. */
    private fun removeTask() {
        activities.reversed().forEach { it.get().finish() }
        closeFinished()
        follow()
        tick()
    }

    private fun report(launch: Int) {
        val top = activities.lastOrNull()?.get()
        println()
        println("== launch $launch: ${top?.javaClass?.name ?: "no activity"}")
        if (top != null) texts(top.window.decorView).forEach { println("  $it") }
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach { d ->
            println("  -- dialog --")
            texts(d.window!!.decorView).forEach { println("  $it") }
        }
    }

    private fun texts(v: View, out: ArrayList<String> = ArrayList()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().replace('\n', ' '))
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }
}
