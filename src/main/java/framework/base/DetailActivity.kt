package framework.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import framework.base.constant.Constant
import framework.base.fragment.CameraCommentFragment
import framework.base.fragment.CameraLocationFragment
import framework.base.fragment.CameraUploadFragment
import framework.base.fragment.ImageFragment
import framework.base.fragment.LoginFragment
import framework.base.fragment.NoteFragment
import framework.base.fragment.PdfViewFragment
import framework.base.fragment.TabFragment
import framework.base.fragment.TermsViewFragment
import framework.base.fragment.WebViewFragment
import framework.base.rest.Model
import framework.base.vbl.MvpVotingFragment
import framework.base.vbl.TeamFragment
import java.io.Serializable

/**
 * Shows one screen built from the extras: `fragment` is the screen's class, or the String
 * "RemoteContent" for a TabFragment of `payload` and `url`; the other extras are what that class
 * reads (data, bundle, info, qrEntry, ...). `title`, when given, goes to the action bar.
 */
open class DetailActivity : BaseActivity() {

    private var mImageArgs: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        intent.getStringExtra("title")?.let { if (it.isNotEmpty()) setBarTitle(it) }
        if (savedInstanceState == null) show(screen())
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun screen(): Fragment {
        val fragment = intent.getSerializableExtra("fragment")
        val data = intent.getSerializableExtra("data")
        if (fragment == "RemoteContent") return TabFragment.newInstance(intent.getStringExtra("payload")!!, intent.getStringExtra("url")!!)
        return when (fragment) {
            WebViewFragment::class.java -> if (data is String) WebViewFragment.newInstance(data) else WebViewFragment.newInstance(data as Model.RemoteContentItem)
            PdfViewFragment::class.java -> if (data is String) PdfViewFragment.newInstance(data) else PdfViewFragment.newInstance(data as Model.RemoteContentItem)
            TermsViewFragment::class.java -> TermsViewFragment.newInstance(intent.getBundleExtra("bundle")!!)
            ImageFragment::class.java -> ImageFragment.newInstance(intent.getBundleExtra("bundle")!!.also { mImageArgs = it })
            NoteFragment::class.java -> NoteFragment.newInstance(arguments("data" to intent.getSerializableExtra("qrEntry")))
            TeamFragment::class.java -> TeamFragment.newInstance(arguments("data" to data, "info" to intent.getStringExtra("info")))
            MvpVotingFragment::class.java -> MvpVotingFragment.newInstance(arguments("data" to data))
            LoginFragment::class.java -> LoginFragment.newInstance()
            CameraCommentFragment::class.java -> CameraCommentFragment.newInstance()
            // Any other screen reads the extras as its arguments.
            else -> ((fragment as Class<*>).getDeclaredConstructor().newInstance() as Fragment).apply { arguments = intent.extras }
        }
    }

    private fun arguments(vararg values: Pair<String, Serializable?>) = Bundle().apply { values.forEach { putSerializable(it.first, it.second) } }

    /**
     * FINISH finishes; the image viewer's up and down swipes finish and its side swipes page
     * through a carousel; the camera flow goes comment, location, upload (its `data` is the
     * picture's path) and finishes on the upload's NEXT or a CANCEL; anything else goes to the
     * screen shown.
     */
    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        when {
            action == FINISH -> finish()
            javaClass == ImageFragment::class.java -> when (action) {
                ImageFragment.FINISH_UP, ImageFragment.FINISH_DOWN -> finish()
                ImageFragment.SWIPE_LEFT -> pageImage(1)
                ImageFragment.SWIPE_RIGHT -> pageImage(-1)
            }
            javaClass == CameraCommentFragment::class.java && action == Constant.NEXT -> show(CameraLocationFragment.newInstance())
            javaClass == CameraLocationFragment::class.java && action == Constant.NEXT -> show(CameraUploadFragment.newInstance(intent.getStringExtra("data")!!))
            javaClass == CameraUploadFragment::class.java && action == Constant.NEXT -> finish()
            (javaClass == CameraCommentFragment::class.java || javaClass == CameraLocationFragment::class.java) && action == Constant.CANCEL -> finish()
            else -> forwardToShown(action, javaClass)
        }
    }

    private fun pageImage(step: Int) {
        val args = mImageArgs ?: return
        if (args.getInt("type") != ImageFragment.INSTAGRAM_OLD_CAROUSEL) return
        val position = args.getInt("position") + step
        if (position in Gson().fromJson(args.getString("data"), Model.Instagram::class.java).carousel_media.indices) {
            args.putInt("position", position)
            show(ImageFragment.newInstance(Bundle(args)))
        }
    }

    companion object {
        const val FINISH = 100
    }
}
