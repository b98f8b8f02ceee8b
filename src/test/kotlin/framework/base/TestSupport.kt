package framework.base

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.squareup.picasso.PicassoProvider
import framework.base.fragment.PermissionFragment
import framework.stubs.Backend
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Common test setup: the stand-in backend, Picasso's provider, and driving the main looper. */
object TestSupport {

    val context get() = RuntimeEnvironment.getApplication()!!
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)!!

    /** What the app could hand to no one: an RxJava error without a handler (such as an answer's handler that threw on a screen already gone), or an exception that ended a thread. */
    val crashes: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

    /** Starts the stand-in backend (once per JVM), resets it and points the app at it; sets up Picasso as Android does. */
    fun setUp() {
        Backend.pointApp(Backend.start())
        Backend.reset()
        crashes.clear()
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${context.packageName}.com.squareup.picasso")
        // FileProvider keeps its roots per authority across tests; each test has its own files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Idles the main looper in small steps (the network runs on other threads) until [done] holds, at most about 10 s. */
    fun idleUntil(steps: Int = 300, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until steps) {
            if (done()) return true
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return done()
    }

    fun waitFor(what: String, done: () -> Boolean) = assertTrue(what, idleUntil(done = done))

    /** Leaves the screen that [open] shows while the server holds its answer to [path]; then lets it come: nothing may fail on the screen gone. */
    fun leaveBeforeAnswer(path: String, open: () -> FragmentActivity) {
        fun asked() = Backend.requests().count { it.contains(path) }
        val before = asked()
        Backend.hold(path)
        val activity = open()
        waitFor(path) { asked() > before }
        activity.supportFragmentManager.beginTransaction().remove(shown(activity)!!).commitNow()
        Backend.release()
        idleUntil(25) { false }
        assertEquals(listOf<Throwable>(), crashes.toList())
    }

    /** The screen shown in the activity's content frame. */
    fun shown(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentById(R.id.frameLayoutContent)

    /** Answers the activity's last permission request, once one has come. */
    fun answerPermissions(activity: Activity, granted: Boolean) {
        waitFor("permission request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // As Android's own delivery does, the request is no longer pending (a later one would be answered empty at once).
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    /**
     * Opens MainActivity as the launcher does and runs the start sequence until the tab bar shows (terms accepted
     * beforehand); [started] runs once the activity is created, while the splash shows.
     */
    fun startMain(granted: Boolean = true, started: (MainActivity) -> Unit = {}): MainActivity {
        prefs.edit().putBoolean("terms_accepted", true).apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also(started)
        answerPermissions(activity, granted)
        waitFor("main view") { activity.findViewById<View>(R.id.tabLayoutMain).visibility == View.VISIBLE && shown(activity)?.view != null && shown(activity) !is PermissionFragment }
        return activity
    }

    /** Taps the side menu entry titled [title], as the action bar's menu offers it. */
    fun openMenu(activity: Activity, title: String) {
        val menu = androidx.appcompat.view.menu.MenuBuilder(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title })
        idleUntil(10) { false }
    }

    /** Starts the activity that [from] started last, as Android would, and idles. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertTrue(intent.component!!.className, intent.component!!.className == type.name)
        return Robolectric.buildActivity(type, intent).setup().get().also { idleUntil(10) { false } }
    }
}
