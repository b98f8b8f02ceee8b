/*
 * Drives the app's two hosts under Robolectric. MainActivity starts through TestSupport's
 * startMain, whose optional hook gets the activity while the splash is shown; DetailActivity is
 * built directly from an intent's extras. Small helpers read the tab bar, inflate the options menu
 * into a fresh MenuBuilder, select tabs by text, and wait for a fragment type before the asserts
 * read its arguments. setUp runs before every test, and the expected tab and menu texts are fixed
 * lists.
 */
package framework.base

import android.content.Intent
import android.provider.MediaStore
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import framework.base.TestSupport.context
import framework.base.TestSupport.openMenu
import framework.base.TestSupport.setUp
import framework.base.TestSupport.shown
import framework.base.TestSupport.startMain
import framework.base.TestSupport.waitFor
import framework.base.fragment.NotificationFragment
import framework.base.fragment.PdfViewFragment
import framework.base.fragment.PermissionFragment
import framework.base.fragment.PhotoStreamFragment
import framework.base.fragment.StartFragment
import framework.base.fragment.TabFragment
import framework.base.fragment.TermsFragment
import framework.base.fragment.TextFragment
import framework.base.rest.Model
import framework.base.tag.TagFragment
import framework.helper.model.appconfig.Configuration
import framework.helper.model.appconfig.View_
import framework.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ObjectInputStream
import java.io.Serializable

/** The hosts: MainActivity's start and main view, DetailActivity's screen from its extras. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {

    @Before
    fun before() = setUp()

    /**
     * Kamera sits at index 2, the tab the camera test taps.
     */
    private val tabTexts = listOf("Start", "Fotos", "Kamera", "Info", "Einstellungen")
    private val menuTitles = listOf("Mitteilungen", "Erinnerungen", "QR-Scans", "QR-Code scannen", "Karte", "Veranstaltungsort", "Profil", "Nutzer", "Chats", "Matches", "Rechtliches", "Login", "Über uns")

    private fun tabs(main: MainActivity) = main.findViewById<TabLayout>(R.id.tabLayoutMain)

    private fun tabTexts(main: MainActivity) = tabs(main).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    /**
     * Calls onCreateOptionsMenu on a new MenuBuilder each time, so the list shows what the
     * activity adds at that moment; while the splash shows, it adds nothing.
     */
    private fun menuTitles(main: MainActivity) = MenuBuilder(main).let { m -> main.onCreateOptionsMenu(m); (0 until m.size()).map { m.getItem(it).title.toString() } }

    /**
     * A text not among the tabs gives index -1, getTabAt returns null, and the !! fails the test.
     */
    private fun select(main: MainActivity, text: String) = tabs(main).getTabAt(tabTexts(main).indexOf(text))!!.select()

    private fun <T : Fragment> screen(main: MainActivity, type: Class<T>): T {
        // Waits until the shown fragment is of the requested type and has its view, so callers can
        // read its arguments or views right after a tab or menu switch.
        waitFor(type.simpleName) { type.isInstance(shown(main)) && shown(main)!!.view != null }
        return type.cast(shown(main))!!
    }

    /**
     * Every pair becomes a Serializable intent extra; setup() takes the activity through create,
     * start and resume before it is returned.
     */
    private fun detail(vararg extras: Pair<String, Serializable>) = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(context, DetailActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    @Test
    @Suppress("UNCHECKED_CAST")
    fun startWritesTheConfigRunsTheSequenceInOrderThenShowsTheTabsAndTheMenu() {
        // Gets the splash fragment's name first, then the name of each fragment created after the
        // callback is registered.
        val screens = ArrayList<String>()
        val main = startMain { a ->
            // While the splash shows: no action bar, no menu; the config is already in map_any.txt.
            screens.add(shown(a)!!.javaClass.simpleName)
            assertFalse(a.supportActionBar!!.isShowing)
            assertEquals(emptyList<String>(), menuTitles(a))
            // false: only fragments of the activity's own manager are recorded, not nested
            // children.
            a.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: android.os.Bundle?) { screens.add(f.javaClass.simpleName) }
            }, false)
        }
        // The written config is a Java-serialized map, hence the unchecked casts.
        val map = ObjectInputStream(context.openFileInput("map_any.txt")).use { it.readObject() } as Map<String, Any>
        assertEquals(listOf("StartFragment", "TermsFragment", "PermissionFragment"), (map["StartUp"] as Map<String, Any>)["Sequences"])
        // Index 2 is the camera tab; flags in the written map are strings, so the value is "true",
        // not true.
        assertEquals("true", (((map["MainViewTabBar"] as Map<String, Any>)["Configurations"] as List<Map<String, Any>>)[2])["bigCameraButton"])
        // Terms accepted before: the terms pass on at once (a second run goes straight on).
        assertEquals(listOf(StartFragment::class, TermsFragment::class, PermissionFragment::class, TabFragment::class).map { it.java.simpleName }, screens)
        assertTrue(main.supportActionBar!!.isShowing)
        assertEquals(tabTexts, tabTexts(main))
        assertEquals(menuTitles, menuTitles(main))
        // The first tab: RemoteContent "home" with the Url of the config's "home_content".
        val home = screen(main, TabFragment::class.java).requireArguments()
        // The url argument still holds the config's placeholders; no replacement has been applied
        // to it.
        assertEquals(listOf("home", "{DownloadBase}{realm}/content/home.json"), listOf(home.getString("payload"), home.getString("url")))
    }

    @Test
    fun eachTabAndMenuEntryShowsItsScreen() {
        val main = startMain()
        select(main, "Fotos")
        screen(main, PhotoStreamFragment::class.java)
        select(main, "Info")
        assertEquals("info", screen(main, TabFragment::class.java).requireArguments().getString("payload"))
        // The camera tab takes a picture; the tab shown before stays selected and shown.
        select(main, "Kamera")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).nextStartedActivityForResult.intent.action)
        // Position 3 is Info, the tab selected before Kamera.
        assertEquals(3, tabs(main).selectedTabPosition)
        assertTrue(shown(main) is TabFragment)

        openMenu(main, "Mitteilungen")
        screen(main, NotificationFragment::class.java)
        // A menu screen sets the action bar title to the menu entry's text.
        assertEquals("Mitteilungen", main.supportActionBar!!.title.toString())
        openMenu(main, "Über uns")
        assertEquals("about", screen(main, TextFragment::class.java).requireArguments().getString("payload"))
        // Tapping the selected tab again goes back to its screen.
        select(main, "Info")
        assertEquals("info", screen(main, TabFragment::class.java).requireArguments().getString("payload"))
    }

    @Test
    fun unknownViewTypesAndTabsHiddenFromTheUsersGroupAreLeftOut() {
        val main = startMain { a ->
            fun tab(text: String, type: String, visibility: String) = Configuration().apply {
                iconImage = ""; iconText = text; viewType = type; this.visibility = visibility; cellType = ""; streamType = ""
            }
            // Kalender has a view type with no screen; VIP has a known type but a visibility tied
            // to a group id. Both tabs and the Kalender menu view are added in the hook, before
            // the tab bar and menu are built.
            a.mConfig.mainViewTabBar.configurations += listOf(tab("Kalender", "Calendar", ""), tab("VIP", "Settings", "isGroupId:vip"))
            a.mConfig.sideMenu.views += View_().apply { title = "Kalender"; payload = ""; viewType = "Calendar" }
        }
        // Unchanged lists mean all three additions were dropped.
        assertEquals(tabTexts, tabTexts(main))
        assertEquals(menuTitles, menuTitles(main))
    }

    @Test
    fun detailShowsTheScreenOfAStringOrClassFragmentExtraAndFinishesOnFinish() {
        // The string "RemoteContent" selects TabFragment, which takes payload and url as
        // arguments; the title extra becomes the action bar title.
        val remote = detail("fragment" to "RemoteContent", "payload" to "info", "url" to "u/info.json", "data" to "", "title" to "Programm")
        val tab = shown(remote) as TabFragment
        assertEquals(listOf("info", "u/info.json"), listOf("payload", "url").map { tab.requireArguments().getString(it) })
        assertEquals("Programm", remote.supportActionBar!!.title.toString())

        // Any other class reads the extras as its arguments.
        val tags = detail("fragment" to TagFragment::class.java, "type" to TagFragment.SEEKINGFOR, "data" to "", "title" to "")
        // The Int extra arrives as the fragment's int argument "type".
        assertEquals(TagFragment.SEEKINGFOR, (shown(tags) as TagFragment).requireArguments().getInt("type"))
        assertFalse(tags.isFinishing)
        // Passing FINISH as the interaction code finishes the host activity.
        tags.fragmentInteraction(DetailActivity.FINISH, TagFragment::class.java)
        assertTrue(tags.isFinishing)
    }

    @Test
    fun pdfDataAsUrlOrAsRemoteContentItem() {
        // Backend.start() gives the base that the pdf path is appended to.
        val pdf = "${Backend.start()}demo/docs/programm.pdf"
        // A String data extra reaches the fragment as its "src" argument.
        assertEquals(pdf, shown(detail("fragment" to PdfViewFragment::class.java, "data" to pdf))!!.requireArguments().getString("src"))
        val item = Model.RemoteContentItem(label = "Programm", url = pdf)
        // A RemoteContentItem is handed on whole as the "data" argument instead.
        assertEquals(item, shown(detail("fragment" to PdfViewFragment::class.java, "data" to item))!!.requireArguments().getSerializable("data"))
    }
}
