package framework.base

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import framework.stubs.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (`mvn test -Pstart`): Robolectric is the app's Android host here. Starts the stand-in
 * backend, points the app at it, opens MainActivity, runs the main looper through the start
 * sequence (answering the permission request as a user would), then prints the texts on the
 * screen and writes screen.png into the build folder (target/).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        Backend.pointApp(Backend.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        var answered: Any? = null
        var mainViewAt = -1
        // The tab bar shows once the start sequence has finished; then the first tab loads.
        for (i in 0 until 600) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            if (mainViewAt < 0 && activity.findViewById<View>(R.id.tabLayout).visibility == View.VISIBLE) mainViewAt = i
            if (mainViewAt >= 0 && i - mainViewAt >= 30) break
        }
        looper.idle()

        val root = activity.window.decorView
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
