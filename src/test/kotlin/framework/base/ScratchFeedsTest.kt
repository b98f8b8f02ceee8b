package framework.base

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.PicassoProvider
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
class ScratchFeedsTest {
    @Test
    fun start() {
        Backend.pointApp(Backend.start())
        Backend.reset()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${RuntimeEnvironment.getApplication().packageName}.com.squareup.picasso")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        var shown: Any? = null
        var answered: Any? = null
        for (i in 0 until 300) {
            looper.idleFor(Duration.ofMillis(100)); Thread.sleep(10)
            val screen = activity.supportFragmentManager.findFragmentById(R.id.frameLayoutContent)
            if (screen?.view != null && screen !== shown) {
                shown = screen
                if (screen is TermsFragment) screen.requireView().findViewById<View>(R.id.buttonApprove).performClick()
            }
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            if (activity.findViewById<View>(R.id.tabLayoutMain).visibility == View.VISIBLE) break
        }
        activity.findViewById<TabLayout>(R.id.tabLayoutMain).getTabAt(3)!!.select()
        idle(looper, 30)
        val tab = activity.supportFragmentManager.findFragmentById(R.id.frameLayoutContent)!!
        println("== tab " + tab.javaClass.simpleName)
        val pager = tab.requireView().findViewById<ViewPager>(R.id.viewPager)
        for (p in 0 until pager.adapter!!.count) {
            pager.currentItem = p
            idle(looper, 30)
            val f = tab.childFragmentManager.fragments.firstOrNull { it.isResumed && it.view?.parent == pager }
            println("== page $p ${pager.adapter!!.getPageTitle(p)} ${f?.javaClass?.simpleName}")
            f?.view?.let { printTexts(it) }
            f?.childFragmentManager?.fragments?.forEach { println("   child " + it.javaClass.simpleName) }
        }
        println(Backend.requests())
    }

    private fun idle(looper: org.robolectric.shadows.ShadowLooper, n: Int) {
        for (i in 0 until n) { looper.idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
