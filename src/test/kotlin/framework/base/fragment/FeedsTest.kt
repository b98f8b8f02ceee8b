/*
 * Checks the feed connectors, the video catalogue and the push-notification list under Robolectric
 * against Backend. Screens are opened either through the app's Info tab and side menu or one at a
 * time with single(), which caches a one-item "one_content" list and opens it in DetailActivity.
 * The helpers find the resumed page inside the TabFragment, lay out its list so every row has a
 * holder, and read error screens, dialogs, toasts and started intents. FeedsTest runs under the
 * default app id; FeedsTicketTest runs under AppIdRunner with another one, where a ticket check
 * decides whether a movie plays.
 */
package framework.base.fragment

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import framework.base.AppId
import framework.base.AppIdRunner
import framework.base.DetailActivity
import framework.base.MainActivity
import framework.base.R
import framework.base.TestSupport.context
import framework.base.TestSupport.leaveBeforeAnswer
import framework.base.TestSupport.prefs
import framework.base.TestSupport.setUp
import framework.base.TestSupport.shown
import framework.base.TestSupport.startMain
import framework.base.TestSupport.waitFor
import framework.base.VideoFullScreenActivity
import framework.base.YoutubeActivity
import framework.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ObjectOutputStream

/** One remote-content item in DetailActivity's TabFragment, as a RemoteContent button opens it. */
private fun single(type: String, url: String, account: String = ""): DetailActivity {
    // As MainActivity leaves it at the start (OTTCFragment reads it).
    ObjectOutputStream(context.openFileOutput("map_any.txt", 0)).use { it.writeObject(HashMap<String, Any>()) }
    // The realm and authorization are stored before the activity exists, so the screen reads them
    // on creation; type, url and account go into the JSON unescaped and must not contain quotes.
    prefs.edit().putString("realm", "demo").putString("authorization", "Basic QTpC")
            .putString("one_content", """{"items":[{"contentType":"$type","url":"$url","account":"$account"}]}""").apply()
    // The payload "one" names the "one_content" preference written just above.
    return Robolectric.buildActivity(DetailActivity::class.java, Intent(context, DetailActivity::class.java)
            .putExtra("fragment", "RemoteContent").putExtra("payload", "one").putExtra("url", "").putExtra("data", "")).setup().get()
}

/** The screen of the item shown: the TabFragment's resumed child. */
private fun page(a: FragmentActivity): Fragment? =
        shown(a)!!.childFragmentManager.fragments.lastOrNull { it.isResumed && it !is LoadingFragment && it.view?.isShown == true }

/**
 * Picks the list by page type and uses it only once it shows and has an adapter; otherwise the
 * result is empty.
 */
private fun rows(a: FragmentActivity): List<View> = page(a)?.view?.findViewById<RecyclerView>(
        if (page(a) is OTTCFragment) R.id.recyclerViewOttc else if (page(a) is NotificationFragment) R.id.recyclerViewNotification else R.id.recyclerViewFeed)
        ?.takeIf { it.isShown && it.adapter != null }?.run {
            // Laying out at 1000 × 4000 px lets the RecyclerView bind a holder for each row that
            // fits, so each position can be looked up.
            measure(0, 0); layout(0, 0, 1000, 4000)
            (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
        } ?: emptyList()

/**
 * Throws if the row has no such view.
 */
private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

/** The message of the error screen in the page's holder, and whether it offers a retry. */
private fun failure(a: FragmentActivity): Pair<String, Boolean>? = page(a)?.childFragmentManager?.fragments
        ?.lastOrNull { it is LoadingErrorFragment }?.view?.takeIf { it.isShown }
        ?.let { text(it, R.id.textViewLoadingError) to it.findViewById<Button>(R.id.buttonLoadingError).isShown }

/**
 * Takes the intent off the queue, as in ContentTest.
 */
private fun started(a: FragmentActivity): Intent? = shadowOf(a).nextStartedActivity

/** The type and JSON that a tap opened ImageFragment with, once the viewer shows the picture. */
private fun image(a: FragmentActivity): Pair<Int, String> = started(a)!!.let {
    // Builds the viewer from the intent and waits until it shows the picture.
    val viewer = Robolectric.buildActivity(DetailActivity::class.java, it).setup().get()
    waitFor("viewer") { shown(viewer) is ImageFragment && viewer.findViewById<View>(R.id.imageViewImage).isShown }
    // The data is parsed and written out again compactly, so it compares equal to the expected
    // strings whatever spacing the app used.
    it.getBundleExtra("bundle")!!.getInt("type") to JsonParser.parseString(it.getBundleExtra("bundle")!!.getString("data")).toString()
}

/**
 * Null while no dialog is showing.
 */
private fun dialogTitle() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.textViewTitle)?.text?.toString()

/** The feed connectors (RSS, Instagram, Facebook, Twitter), the video catalogue and the push-notification list. */
@RunWith(RobolectricTestRunner::class)
class FeedsTest {

    private lateinit var base: String

    @Before
    fun before() {
        setUp()
        base = Backend.start()
    }

    /** The app started and its Info tab shown: the feeds, videos and notifications as pages. */
    private fun info(): MainActivity {
        val main = startMain()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayoutMain)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Info" }.select()
        // Waits until the Info tab's pager has its six pages.
        waitFor("info tabs") { main.findViewById<ViewPager?>(R.id.viewPager)?.adapter?.count == 6 }
        // The start's permission request is not a screen of these tests.
        shadowOf(main).clearNextStartedActivities()
        return main
    }

    @Test
    fun infoTabListsEachFeedAndAnImageTapOpensTheViewerWithItsType() {
        val main = info()
        // For each page index: the two rows' texts and the type and JSON that tapping the first
        // row's image opens.
        val expected = listOf(
                listOf("Einlass ab 18 Uhr", "Programm online") to (ImageFragment.IMAGE to """{"url":"${base}demo/images/photo1.jpg"}"""),
                listOf("Bühne am Abend", "Zwei Bilder vom Feuerwerk") to (ImageFragment.INSTAGRAM_OLD to """{"imageUrl":"${base}demo/images/photo1.jpg","captionText":"Bühne am Abend","carousel_media":[]}"""),
                listOf("Der Aufbau läuft!", "Danke an alle Helfer.") to (ImageFragment.FACEBOOK to """{"media":{"image":{"src":"${base}demo/images/photo1.jpg"}}}"""),
                listOf("Gleich geht's los #demo", "Was für ein Abend!") to (ImageFragment.TWITTER to """{"media_url_https":"${base}demo/images/photo2.jpg"}"""))
        expected.forEachIndexed { index, (texts, opened) ->
            main.findViewById<ViewPager>(R.id.viewPager).currentItem = index
            waitFor("page $index") { rows(main).size == 2 }
            // The first page shows titles, the others post texts.
            assertEquals(texts, rows(main).map { text(it, if (index == 0) R.id.textViewTitle else R.id.textViewText) })
            // Tapping the image opens the viewer; image() checks what it was opened with.
            rows(main)[0].findViewById<View>(R.id.imageViewFeed).performClick()
            assertEquals(opened, image(main))
        }
    }

    @Test
    fun feedTapsWithoutImageEmptyFeedsAndServerErrorWithRetry() {
        // A post or tweet without a picture opens nothing; an article's text opens its link; a carousel opens at its first picture.
        var a = single("FacebookConnector", "${base}demo/feeds/facebook.json")
        waitFor("facebook") { rows(a).size == 2 }
        // The second row has no picture, so tapping it starts nothing.
        rows(a)[1].performClick()
        assertNull(started(a))
        a = single("TwitterConnector", "${base}demo/feeds/twitter.json")
        waitFor("twitter") { rows(a).size == 2 }
        rows(a)[1].performClick()
        assertNull(started(a))
        a = single("InstagramConnector", "${base}demo/feeds/instagram.json")
        waitFor("instagram") { rows(a).size == 2 }
        rows(a)[1].performClick()
        // Instagram's second row is a carousel and opens the viewer in carousel mode.
        assertEquals(ImageFragment.INSTAGRAM_OLD_CAROUSEL, image(a).first)
        a = single("RssConnector", "${base}demo/feeds/rss.xml")
        waitFor("rss") { rows(a).size == 2 }
        // An RSS article's text opens its link in WebViewFragment.
        rows(a)[0].performClick()
        started(a)!!.let { assertEquals(listOf(WebViewFragment::class.java, "${base}demo/web/page.html"), listOf(it.getSerializableExtra("fragment"), it.getStringExtra("data"))) }

        // An empty answer for each connector shows the error screen without a retry.
        for ((type, file) in listOf("RssConnector" to "empty.xml", "InstagramConnector" to "empty-page.json",
                        "FacebookConnector" to "empty-page.json", "TwitterConnector" to "empty.json")) {
            a = single(type, "${base}demo/feeds/$file")
            waitFor("$type empty") { failure(a) != null }
            assertFalse(type, failure(a)!!.second)
        }

        // RSS is fetched through /proxy/rss/, so failing that path fails the feed.
        Backend.fail("/proxy/rss/")
        a = single("RssConnector", "${base}demo/feeds/rss.xml")
        waitFor("rss error") { failure(a)?.second == true }
        Backend.reset()
        // The retry button of the page's last child screen loads the feed again.
        page(a)!!.childFragmentManager.fragments.last().requireView().findViewById<Button>(R.id.buttonLoadingError).performClick()
        waitFor("rss again") { rows(a).size == 2 && failure(a) == null }
    }

    @Test
    fun vimeoMovieOpensThePlayerWithTheHlsLinkOfTheLookup() {
        val a = info()
        // Page 4 of the Info tab is the video catalogue.
        a.findViewById<ViewPager>(R.id.viewPager).currentItem = 4
        waitFor("movies") { rows(a).size == 4 }
        assertEquals(listOf("Saisonrückblick", "Finale", "Interview", "Trailer"), rows(a).map { text(it, R.id.textViewTitle) })
        rows(a)[0].performClick()
        // Peeks without taking, so the intent is still queued for started() below.
        waitFor("player") { shadowOf(a).peekNextStartedActivity() != null }
        val intent = started(a)!!
        assertEquals(VideoFullScreenActivity::class.java.name, intent.component!!.className)
        val player = Robolectric.buildActivity(VideoFullScreenActivity::class.java, intent).setup().get()
        // The lookup's answer names its own host.
        assertEquals("https://api.vimeo.com/demo/ott/1001.m3u8", shadowOf(player.findViewById<VideoView>(R.id.videoView)).videoURIString)
    }

    @Test
    fun movieLoginTicketYoutubeNoHlsEmptyAndErrorBranches() {
        // Opened with an account value for the video lookup.
        var a = single("OTTConnector", "${base}demo/ott/movies.json", "token=vimeo-demo-token")
        waitFor("movies") { rows(a).size == 4 }
        // Login required, not logged in: the dialog's login button opens the login screen.
        rows(a)[1].performClick()
        // A movie needing a login shows a dialog with this title.
        assertEquals("Login erforderlich", dialogTitle())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonRight).performClick()
        assertEquals(LoginFragment::class.java, started(a)!!.getSerializableExtra("fragment"))
        // Vimeo video without an HLS file.
        rows(a)[2].performClick()
        // The lookup's answer has no HLS file, so a toast shows and no player starts.
        waitFor("no hls") { ShadowToast.getTextOfLatestToast() == "Das Video konnte nicht geladen werden." }
        assertNull(started(a))
        // YouTube: its page in YoutubeActivity.
        rows(a)[3].performClick()
        started(a)!!.let {
            assertEquals(YoutubeActivity::class.java.name, it.component!!.className)
            assertEquals("https://www.youtube.com/embed/demo", it.getStringExtra("data"))
            // YoutubeActivity shows the embed page in WebViewFragment.
            assertTrue(shown(Robolectric.buildActivity(YoutubeActivity::class.java, it).setup().get()) is WebViewFragment)
        }
        // Logged in, ticket required: this app has no ticket check, so the ticket error shows.
        prefs.edit().putString("username", "anna").putString("user_id", "U100").apply()
        rows(a)[1].performClick()
        // A logged-in user on this app id gets the ticket error.
        waitFor("ticket error") { dialogTitle() == "Ticket erforderlich" }
        assertNull(started(a))
        // Its button has no league page to open in this app.
        shadowOf(context).checkActivities(true)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonRight).performClick()
        // Nothing is recorded as started.
        assertNull(started(a))

        // An empty catalogue shows the info view.
        a = single("OTTConnector", "${base}demo/feeds/empty.json")
        waitFor("no movies") { page(a)!!.requireView().findViewById<View>(R.id.textViewInfo).isShown }
        // Fails every request under /ott/, including the catalogue itself.
        Backend.fail("/ott/")
        a = single("OTTConnector", "${base}demo/ott/movies.json")
        waitFor("movie error") { page(a)!!.requireView().findViewById<View>(R.id.textViewInfo).isShown }
        // With the error the list stays hidden.
        assertFalse(page(a)!!.requireView().findViewById<View>(R.id.recyclerViewOttc).isShown)
        Backend.reset()
        leaveBeforeAnswer("/ott/movies.json") { single("OTTConnector", "${base}demo/ott/movies.json") }
    }

    @Test
    fun sideMenuNotificationsListTheRealmsNotificationsInTheLanguage() {
        val main = startMain()
        // Item 0 of the side menu opens the notification list.
        shadowOf(main).clickMenuItem(0)
        waitFor("notifications") { (shown(main) as? NotificationFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerViewNotification)?.adapter != null }
        // Laid out so both rows get holders, as in rows().
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewNotification).apply { measure(0, 0); layout(0, 0, 1000, 4000) }
        assertEquals(listOf("Einlass", "Programm"), (0 until list.adapter!!.itemCount).map { text(list.findViewHolderForAdapterPosition(it)!!.itemView, R.id.textViewTitle) })
    }

    @Test
    fun notificationsEmptyAndErrorWithRetry() {
        // For French the list is empty: the empty message shows without a retry.
        prefs.edit().putString("language", "fr-FR").apply()
        var a = single("PushNotificationsList", "")
        waitFor("none") { failure(a) == ("Keine Benachrichtigungen vorhanden." to false) }
        prefs.edit().putString("language", "de-DE").apply()
        // With the request failing, the error message shows with a retry.
        Backend.fail("/client/notifications")
        a = single("PushNotificationsList", "")
        waitFor("error") { failure(a) == ("Die Benachrichtigungen konnten nicht geladen werden." to true) }
        Backend.reset()
        // Tapping retry after the reset loads both notifications.
        page(a)!!.childFragmentManager.fragments.last { it is LoadingErrorFragment }.requireView().findViewById<Button>(R.id.buttonLoadingError).performClick()
        waitFor("list") { rows(a).size == 2 }
        leaveBeforeAnswer("/client/notifications") { single("PushNotificationsList", "") }
    }
}

/** The video catalogue's ticket check, run as the app id that has one. */
@RunWith(AppIdRunner::class)
@AppId("com.example.lnvtv")
class FeedsTicketTest {

    @Test
    fun ticketCheckedOnTheLeagueSitePlaysTheMovieOrShowsTheTicketError() {
        // No @Before here, so setUp runs at the start of the test.
        setUp()
        val base = Backend.start()
        prefs.edit().putString("username", "anna").putString("user_id", "U100").apply()
        // Opened without an account value.
        var a = single("OTTConnector", "${base}demo/ott/movies.json")
        waitFor("movies") { rows(a).size == 4 }
        // This user holds a ticket: the check is asked and the player gets the movie's address.
        rows(a)[1].performClick()
        waitFor("player") { shadowOf(a).peekNextStartedActivity() != null }
        started(a)!!.let {
            assertEquals(VideoFullScreenActivity::class.java.name, it.component!!.className)
            assertEquals("${base}demo/ott/finale.mp4", it.getStringExtra("url"))
        }
        assertTrue(Backend.requests().any { it.endsWith("/api-ticketcheck.php") })
        // No ticket: the error's button leads to the league's site.
        prefs.edit().putString("username", "ben").putString("user_id", "U200").apply()
        // Another user has no ticket, so the ticket error shows and its button opens the league's
        // site.
        rows(a)[1].performClick()
        waitFor("ticket error") { dialogTitle() == "Ticket erforderlich" }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonRight).performClick()
        assertEquals("https://www.first-league.example/", started(a)!!.dataString)
    }
}
