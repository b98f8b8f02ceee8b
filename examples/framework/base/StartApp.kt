package framework.base

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import framework.base.fragment.TermsFragment
import framework.stubs.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (`mvn test -Pstart`): Robolectric is the app's Android host here. Starts the stand-in
 * backend, points the app at it, opens MainActivity, runs the main looper through the start
 * sequence (accepting the terms and answering the permission request as a user would), prints
 * the texts of each screen and of the main view, and writes screen.png into the build folder
 * (target/).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        Backend.pointApp(Backend.start())
        // As Android does at the app's start: the content provider declared for Picasso is created.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${RuntimeEnvironment.getApplication().packageName}.com.squareup.picasso")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        var answered: Any? = null
        var shown: Any? = null
        var mainViewAt = -1
        // The tab bar shows once the start sequence has finished; then the first tab loads.
        for (i in 0 until 600) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
            val screen = activity.supportFragmentManager.findFragmentById(R.id.frameLayoutContent)
            if (screen?.view != null && screen !== shown) {
                shown = screen
                println("-- ${screen.javaClass.simpleName}")
                printTexts(activity.window.decorView)
                // The user accepts the terms.
                if (screen is TermsFragment) screen.requireView().findViewById<View>(R.id.buttonApprove).performClick()
            }
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            if (mainViewAt < 0 && activity.findViewById<View>(R.id.tabLayoutMain).visibility == View.VISIBLE) mainViewAt = i
            if (mainViewAt >= 0 && i - mainViewAt >= 30) break
        }
        looper.idle()

        val root = activity.window.decorView
        println("-- main view")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val buildDir = File(javaClass.getResource("/robolectric.properties")!!.toURI()).parentFile.parentFile
        File(buildDir, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${File(buildDir, "screen.png")}")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
