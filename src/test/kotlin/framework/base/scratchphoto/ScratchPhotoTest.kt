package framework.base.scratchphoto

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.PicassoProvider
import framework.base.*
import framework.base.fragment.TermsFragment
import framework.stubs.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScratchPhotoTest {
    fun idleUntil(max: Int = 100, cond: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until max) { looper.idleFor(Duration.ofMillis(100)); if (cond()) return true; Thread.sleep(10) }
        return false
    }
    fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (!v.isShown) return out
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }
    fun shown(a: androidx.fragment.app.FragmentActivity): Fragment? = a.supportFragmentManager.fragments.lastOrNull()

    @Test
    fun flow() {
        Backend.pointApp(Backend.start()); Backend.reset()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var answered: Any? = null
        idleUntil(300) {
            val s = main.supportFragmentManager.findFragmentById(R.id.frameLayoutContent)
            if (s is TermsFragment && s.view != null) s.requireView().findViewById<View>(R.id.buttonApprove).performClick()
            val r = shadowOf(main).lastRequestedPermission
            if (r != null && r !== answered) { answered = r; main.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size)) }
            main.findViewById<View>(R.id.tabLayoutMain).visibility == View.VISIBLE
        }
        idleUntil(20) { false }
        println("MAIN " + texts(main.window.decorView))
        val tabs = main.findViewById<TabLayout>(R.id.tabLayoutMain)
        tabs.getTabAt(1)!!.select()
        val rv = { main.findViewById<RecyclerView>(R.id.recyclerViewPhotoStream) }
        println("list " + idleUntil { rv()?.adapter != null })
        idleUntil(10) { false }
        println("COUNT " + rv().adapter!!.itemCount); println("STREAM " + texts(main.window.decorView) + " " + Backend.requests())
        println("prefs " + PreferenceManager.getDefaultSharedPreferences(app).all)
        // open stream 0
        rv().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val di = shadowOf(main).nextStartedActivity
        println("DETAIL intent " + di)
        val det = Robolectric.buildActivity(PhotoStreamDetailsActivity::class.java, di).setup().get()
        idleUntil { shown(det)?.javaClass?.simpleName == "ImageFragment" }
        idleUntil(10) { false }
        println("DET " + shown(det) + texts(det.window.decorView))
        // camera
        tabs.getTabAt(2)!!.select()
        val cam = shadowOf(main).nextStartedActivityForResult
        println("CAM " + cam?.intent)
        val uri = cam.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val bmp = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        java.io.File(app.filesDir, "camera/" + uri.lastPathSegment).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(main).receiveResult(cam.intent, Activity.RESULT_OK, null)
        val ci = shadowOf(main).nextStartedActivity
        println("COMMENT intent " + ci + ci.extras)
        val d = Robolectric.buildActivity(DetailActivity::class.java, ci).setup().get()
        idleUntil(10) { false }
        println("C " + shown(d) + texts(d.window.decorView))
        d.findViewById<TextView>(R.id.editTextComment).text = "Mein Bild"
        d.findViewById<android.widget.RatingBar>(R.id.ratingBar).rating = 4f
        d.findViewById<View>(R.id.buttonCommentNext).performClick()
        idleUntil(10) { false }
        println("L " + shown(d) + texts(d.window.decorView))
        val lrv = d.findViewById<RecyclerView>(R.id.recyclerViewLocation)
        lrv.findViewHolderForAdapterPosition(1)?.itemView?.performClick()
        idleUntil(5) { false }
        println("L2 " + texts(d.window.decorView))
        d.findViewById<View>(R.id.buttonLocationNext).performClick()
        println("upload " + idleUntil { d.isFinishing })
        println("U " + shown(d) + texts(d.window.decorView) + Backend.requests())
        println("prefs " + PreferenceManager.getDefaultSharedPreferences(app).all)
        println(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }
}
