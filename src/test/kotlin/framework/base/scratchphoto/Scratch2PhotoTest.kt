package framework.base.scratchphoto

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import framework.base.*
import framework.base.fragment.ImageFragment
import framework.base.fragment.TermsFragment
import framework.base.rest.Model
import framework.base.util.TouchImageView
import framework.stubs.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Scratch2PhotoTest {
    val t0 = System.currentTimeMillis()
    fun log(s: String) = println("@@ ${System.currentTimeMillis() - t0} $s")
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
    fun start(): MainActivity {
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
        log("started")
        return main
    }

    @Test
    fun uploadThenRefresh() {
        val main = start()
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putBoolean("image_save_gallery", true).putString("user_id", "U100").apply()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayoutMain)
        tabs.getTabAt(1)!!.select()
        val rv = { main.findViewById<RecyclerView>(R.id.recyclerViewPhotoStream) }
        idleUntil { rv()?.adapter != null }
        log("list")
        tabs.getTabAt(2)!!.select()
        val cam = shadowOf(main).nextStartedActivityForResult
        val uri = cam.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val bmp = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        File(app.filesDir, "camera/" + uri.lastPathSegment).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(main).receiveResult(cam.intent, Activity.RESULT_OK, null)
        val d = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil(3) { false }
        val social = d.findViewById<RecyclerView>(R.id.recyclerViewSocial)
        log("social count=" + social.adapter?.itemCount + " children=" + social.childCount + " h=" + social.height + texts(d.window.decorView))
        d.findViewById<TextView>(R.id.editTextComment).text = "Mein Bild"
        d.findViewById<android.widget.RatingBar>(R.id.ratingBar).rating = 4f
        d.findViewById<View>(R.id.buttonCommentNext).performClick()
        idleUntil(3) { false }
        d.findViewById<TextView>(R.id.editTextSearch).text = "neu"
        idleUntil(3) { false }
        log("search " + texts(d.window.decorView))
        d.findViewById<RecyclerView>(R.id.recyclerViewLocation).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        d.findViewById<View>(R.id.buttonLocationNext).performClick()
        log("upload " + idleUntil { d.isFinishing })
        log("reqs " + Backend.requests())
        log("prefs photo_list=" + prefs.getString("photo_list", null) + " sid=" + prefs.getString("image_stream_id", null))
        log("files " + app.getDir("images_thumb", 0).listFiles()!!.map { it.name + ":" + it.length() } + app.getDir("images_full", 0).listFiles()!!.map { it.name + ":" + it.length() })
        log("dcim " + File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles()?.map { it.name + ":" + it.length() })
        log("bcast " + shadowOf(app).broadcastIntents)
        val srl = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener"); f.isAccessible = true
        (f.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil(30) { rv().adapter!!.itemCount == 4 }
        idleUntil(5) { false }
        log("after " + rv().adapter!!.itemCount + texts(main.window.decorView))
        // by year
        main.openView("StreamsListByYear", "", "Nach Jahr")
        idleUntil(50) { main.findViewById<ViewPager>(R.id.viewPager)?.adapter != null }
        idleUntil(10) { false }
        val vp = main.findViewById<ViewPager>(R.id.viewPager)
        log("year " + vp.adapter!!.count + texts(main.window.decorView))
        vp.currentItem = 1
        idleUntil(10) { false }
        log("year1 " + texts(main.window.decorView))
        vp.currentItem = 3
        idleUntil(10) { false }
        log("year3 " + texts(main.window.decorView))
    }

    @Test
    fun imageViewer() {
        Backend.pointApp(Backend.start()); Backend.reset()
        val app = RuntimeEnvironment.getApplication()
        val base = Backend.start()
        val media = Model.ServerStreamMedia(base + "demo/images/photo1.jpg", "4", "2020-07-04T18:30:00Z", "Bühne")
        val d = Robolectric.buildActivity(PhotoStreamDetailsActivity::class.java, android.content.Intent(app, PhotoStreamDetailsActivity::class.java)
                .putExtra("data", Model.ServerStream("S1", "Sommerfest 2020", "OFFICIAL", "2"))).setup().get()
        idleUntil { d.supportFragmentManager.fragments.any { it is ImageFragment } }
        val iv = { d.findViewById<TouchImageView>(R.id.imageViewImage) }
        idleUntil(50) { iv().drawable != null && iv().drawable !is android.graphics.drawable.ColorDrawable }
        log("img " + iv().drawable + " " + texts(d.window.decorView) + " share=" + d.findViewById<View>(R.id.imageButtonShare).visibility)
        d.findViewById<View>(R.id.imageButtonShare).performClick()
        log("share " + shadowOf(d).nextStartedActivity + " " + File(app.cacheDir, "images/image.png").length())
        d.findViewById<View>(R.id.imageButtonDownload).performClick()
        val r = shadowOf(d).lastRequestedPermission
        log("perm " + r?.requestedPermissions?.toList())
        val frag = d.supportFragmentManager.fragments.first { it is ImageFragment }
        frag.onRequestPermissionsResult(11, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
        log("saved " + File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name)).listFiles()?.map { it.name } + ShadowToast.getTextOfLatestToast())
        fun fling(dx: Float, dy: Float) {
            val t = SystemClock.uptimeMillis()
            val v = iv()
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200f + dx / 2, 200f + dy / 2, 0))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200f + dx, 200f + dy, 0))
        }
        fling(-300f, 0f); idleUntil(5) { false }
        log("after left " + texts(d.window.decorView))
        iv().setZoom(2f)
        fling(300f, 0f); idleUntil(5) { false }
        log("zoomed right " + texts(d.window.decorView) + iv().isZoomed)
        iv().setZoom(1f)
        fling(300f, 0f); idleUntil(5) { false }
        log("right " + texts(d.window.decorView))
        fling(0f, 300f); idleUntil(5) { false }
        log("down finishing=" + d.isFinishing)
    }
}
