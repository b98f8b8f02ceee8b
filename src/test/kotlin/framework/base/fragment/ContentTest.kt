/*
 * Checks the remote-content tabs and the text, web, PDF, table and image-scroll screens by driving
 * MainActivity and DetailActivity under Robolectric against Backend. Each test starts in before(),
 * then either runs the app's start sequence or builds DetailActivity directly from intent extras,
 * often after writing a screen's content into the "<payload>_content" preference with cache(). The
 * helpers read the resumed page's views, the intents its taps started, the latest dialog, toasts
 * and scheduled alarms. The network answers on other threads, so every check that needs an answer
 * waits through waitFor. Backend.fail and Backend.reset switch a path between error and normal
 * answers, so their order around each screen opening decides what that screen sees.
 */
package framework.base.fragment

import android.app.AlarmManager
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.tabs.TabLayout
import framework.base.DetailActivity
import framework.base.R
import framework.base.TestSupport.context
import framework.base.TestSupport.leaveBeforeAnswer
import framework.base.TestSupport.prefs
import framework.base.TestSupport.setUp
import framework.base.TestSupport.shown
import framework.base.TestSupport.startMain
import framework.base.TestSupport.waitFor
import framework.base.VideoFullScreenActivity
import framework.base.rest.Model.RemoteContentItem
import framework.helper.parseStringToDate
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
import java.io.File
import java.io.Serializable

/** Remote-content tabs and the content screens: text pages, web page, PDF, table, image scroll. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {

    /**
     * The event tabs' address with its placeholders left as they are; remote() uses it as the
     * default url, and the first test expects the home button's intent to carry exactly this
     * string.
     */
    private val event = "{DownloadBase}{realm}/content/event.json"
    /**
     * Set in before(); tests put it directly in front of paths such as "demo/content/about.json"
     * to get absolute addresses for screens and for comparing against started intents.
     */
    private lateinit var base: String

    @Before
    fun before() {
        // Must run first: it starts and resets Backend, clears the recorded crashes and registers
        // Picasso's provider before any screen exists.
        setUp()
        // Keeps the address that Backend.start() returns, for the absolute URLs built in the
        // tests.
        base = Backend.start()
    }

    /**
     * Every extra goes through the Serializable overload of putExtra, so strings, Class objects
     * and RemoteContentItem values fit one vararg; setup() brings the activity to resumed before
     * returning, but nothing here waits for the network.
     */
    private fun detail(vararg extras: Pair<String, Serializable>) = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(context, DetailActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /** DetailActivity with a TabFragment, as TextFragmentDeprecated's RemoteContent button opens it. */
    private fun remote(payload: String, url: String = event) = detail("fragment" to "RemoteContent", "payload" to payload, "url" to url, "data" to "")

    /**
     * Writes the content a screen reads before it fetches, as {"items":[...]} with the items
     * joined by ", "; for example cache("hidden", A, B) stores {"items":[A, B]}, and no items
     * store an empty list.
     */
    private fun cache(payload: String, vararg items: String) = prefs.edit().putString("${payload}_content", """{"items":[${items.joinToString()}]}""").apply()

    /**
     * Labels of all tabs of R.id.tabLayout in their order; an activity whose layout has no such
     * view throws here.
     */
    private fun titles(a: FragmentActivity) = a.findViewById<TabLayout>(R.id.tabLayout).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    /**
     * Switches pages without smooth scrolling, so the new page becomes current at once instead of
     * after an animation that needs looper time.
     */
    private fun page(a: FragmentActivity, index: Int) = a.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(index, false)

    /** The view of the page shown: of the TabFragment's resumed child, else of the screen itself. */
    private fun current(a: FragmentActivity): View? = shown(a)?.let { s ->
        if (s is TabFragment) s.childFragmentManager.fragments.lastOrNull { it.isResumed && it !is LoadingFragment }?.view else s.view
    }

    /**
     * Pre-order walk over the view and all its descendants; null yields an empty list, so texts()
     * on a page that is not there yet returns nothing instead of failing.
     */
    private fun all(v: View?): List<View> = if (v == null) emptyList() else listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /**
     * Only views that are shown count, so copies of the same id on pages that are not visible drop
     * out; each match is cast to TextView, so the id must name one.
     */
    private fun texts(a: FragmentActivity, id: Int) = all(current(a)).filter { it.id == id && it.isShown }.map { (it as TextView).text.toString() }

    /**
     * The page must exist (!!), but the button may not: findViewById returns null then, which is
     * why several waitFor checks use ?. on the result.
     */
    private fun button(a: FragmentActivity, id: Int) = current(a)!!.findViewById<Button>(id)

    /**
     * The dialog created last, showing or not; taps on it right after the click that opened it act
     * on that dialog.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * performClick runs the view's listener synchronously, so the effects of the tap can be
     * asserted on the next line.
     */
    private fun tap(d: Dialog, id: Int) = d.findViewById<View>(id).performClick()

    /**
     * Takes the intent off the shadow's queue: a second call returns the next one or null, so
     * assertNull(started(a)) means nothing was started since the last call.
     */
    private fun started(a: FragmentActivity): Intent? = shadowOf(a).nextStartedActivity

    /**
     * Alarms set on the app's AlarmManager; tests compare their trigger times.
     */
    private fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * The expected reminder trigger: the parsed start minus 15 × 60 × 1000 = 900 000 ms, so a
     * start at t ms gives t − 900000.
     */
    private fun reminderAt(date: String) = parseStringToDate(date)!!.time - 15 * 60 * 1000

    @Test
    fun homeTabShowsCachedTabsAndItsButtonOpensFetchedTabsThemedPerTab() {
        // Accepts the permission request and waits until the tab bar and a content screen show.
        val main = startMain()
        // The home tabs come from the "home_content" preference filled during the start.
        waitFor("home tabs") { titles(main) == listOf("Willkommen", "Anfahrt", "Programm") }
        // Prefetched at the start under the name the tabs read their cache by.
        assertTrue(prefs.getString("home_content", "")!!.contains("Willkommen"))
        // The home page's first bottom button opens the RemoteContent tabs; its intent is checked
        // next and then built as Android would.
        button(main, R.id.buttonBottom1).performClick()
        val intent = started(main)!!
        // The url extra equals event verbatim, so the placeholders are still in the intent.
        assertEquals(listOf("RemoteContent", "Programm", event), listOf("fragment", "payload", "url").map { intent.extras!![it] })
        val a = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        // Not in the cache: fetched. "Bilder" is for the groups press and vip only.
        waitFor("event tabs") { titles(a) == listOf("Ablauf", "Anmeldung", "Merken", "Intern") }
        // The fetch reached Backend under the demo realm's path, while the intent kept the
        // placeholder form.
        assertTrue(Backend.requests().contains("GET /demo/content/event.json"))
        // The toolbar takes the color of the shown tab: the first tab's on opening, another after
        // switching to page 1.
        assertEquals(Color.parseColor("#37474F"), a.toolBarColor)
        page(a, 1)
        assertEquals(Color.parseColor("#1565C0"), a.toolBarColor)
        // The page that needs a login asks for it once it is the one shown.
        page(a, 2)
        // Page 2 shows its text with no dialog showing, so pages without a login rule never ask.
        waitFor("page 2") { texts(a, R.id.textViewText) == listOf("Konzert um 20 Uhr.") }
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })
        page(a, 3)
        // The login dialog shows only once the page that needs it becomes current.
        waitFor("login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Einloggen", dialog().findViewById<Button>(R.id.buttonRight).text)
    }

    @Test
    fun tabVisibilityMatchesAnyListedGroupIgnoringCase() {
        val f = TabFragment()
        // Group rules match when any listed group equals any of the user's comma-separated groups,
        // ignoring case: press,vip against guest,VIP is a match.
        assertTrue(f.isTabVisible("isGroupId:press,vip", "isGroupId", "guest,VIP"))
        // With no groups given, a group rule never matches, so the tab is hidden.
        assertFalse(f.isTabVisible("isGroupId:press,vip", "isGroupId", ""))
        // An empty rule hides nothing.
        assertTrue(f.isTabVisible("", "isGroupId", ""))
        // A rule for another key than the one asked about leaves the tab visible.
        assertTrue(f.isTabVisible("IsLoggedIn:TRUE", "isGroupId", ""))
    }

    @Test
    fun tabServerErrorShowsErrorViewAndRetryLoads() {
        startMain()
        // Set before opening, so the screen's first fetch gets an error.
        Backend.fail("event.json")
        val a = remote("Programm")
        // The error screen appears inside the page once the failed answer arrives.
        waitFor("error view") { texts(a, R.id.textViewLoadingError).isNotEmpty() }
        Backend.reset()
        // After the reset, the error screen's retry button loads again and the four tabs come.
        button(a, R.id.buttonLoadingError).performClick()
        waitFor("tabs") { titles(a).size == 4 }
        // The screen is removed while its answer is held; no RxJava error or uncaught exception
        // may follow.
        leaveBeforeAnswer("event.json") { remote("Programm") }
        // Every tab hidden from this user: no tabs.
        cache("hidden", """{"label":"A","visibility":"isGroupId:vip"}""", """{"label":"B","visibility":"isGroupId:press"}""")
        // Read right after setup without waiting, so the cached payload is handled while the
        // activity is set up.
        assertTrue(titles(remote("hidden")).isEmpty())
    }

    @Test
    fun tableShowsCellsOpensTheirPdfAndSaysWhenEmpty() {
        startMain()
        val a = remote("Programm")
        // Table rows show their titles and, in the same order, their texts below.
        waitFor("cells") { texts(a, R.id.textViewTitle) == listOf("Einlass", "Programmheft") }
        assertEquals(listOf("18:00 Uhr", "PDF"), texts(a, R.id.textViewText))
        assertTrue(a.findViewById<View>(R.id.imageViewTableHead).isShown)
        // Tapping the second row, the one whose text reads PDF, opens PdfViewFragment with its
        // document address still in placeholder form.
        a.findViewById<RecyclerView>(R.id.recyclerViewTable).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = started(a)!!
        assertEquals(PdfViewFragment::class.java, intent.getSerializableExtra("fragment"))
        assertEquals("{DownloadBase}{realm}/docs/programm.pdf", intent.getStringExtra("data"))

        // A table item without a url: the info view shows error_loading_content instead of rows.
        cache("empty", """{"label":"Leer","contentType":"TableWithHeaderImage"}""")
        val empty = remote("empty")
        waitFor("info") { texts(empty, R.id.textViewInfo).isNotEmpty() }
        assertEquals(context.getString(R.string.error_loading_content), empty.findViewById<TextView>(R.id.textViewInfo).text)
    }

    @Test
    fun imageScrollForItsGroupShowsImagesThatOpenImageFragment() {
        startMain()
        // Storing the vip group makes the group-restricted "Bilder" tab appear, at index 1 before
        // the other four.
        prefs.edit().putString("user_group", "vip").apply()
        val a = remote("Programm")
        waitFor("tabs") { titles(a) == listOf("Ablauf", "Bilder", "Anmeldung", "Merken", "Intern") }
        page(a, 1)
        waitFor("images") { texts(a, R.id.textViewTitle) == listOf("Bühne", "Publikum") }
        // Tapping the first image opens ImageFragment as type IMAGE; the data is a JSON string, so
        // only the image address inside it is checked.
        a.findViewById<RecyclerView>(R.id.recyclerViewFeed).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = started(a)!!
        assertEquals(ImageFragment::class.java, intent.getSerializableExtra("fragment"))
        val bundle = intent.getBundleExtra("bundle")!!
        assertEquals(ImageFragment.IMAGE, bundle.getInt("type"))
        assertTrue(bundle.getString("data")!!.contains("{DownloadBase}{realm}/images/photo1.jpg"))

        // An image scroll without a url shows the error view but offers no retry.
        cache("none", """{"label":"Leer","contentType":"ImageVerticalScroll"}""")
        val empty = remote("none")
        waitFor("empty view") { texts(empty, R.id.textViewLoadingError).isNotEmpty() }
        assertFalse(empty.findViewById<View>(R.id.buttonLoadingError).isShown)
    }

    @Test
    fun textPageFromSideMenuAddsAndRemovesItsReminder() {
        val main = startMain()
        // Waits for the start's prefetch of the about page, so the page opened from the menu can
        // read it from the cache.
        waitFor("prefetch") { prefs.getString("about_content", null) != null }
        // The menu item index is taken from the position of the entry titled "Über uns" in the
        // side menu configuration.
        shadowOf(main).clickMenuItem(main.mConfig.sideMenu.views.indexOfFirst { it.title == "Über uns" })
        waitFor("text") { texts(main, R.id.textViewText).any { it.startsWith("Sommerfest\nAm See") } }
        // Only the prefetch asked for about.json: the page used the cached content.
        assertEquals(1, Backend.requests().count { it == "GET /demo/content/about.json" })
        val bottom = button(main, R.id.buttonBottom)
        assertEquals("Erinnerung hinzufügen", bottom.text)
        // Adding a reminder asks for confirmation; the right button confirms, storing the start
        // under "reminder" and setting one alarm 15 minutes before it.
        bottom.performClick()
        tap(dialog(), R.id.buttonRight)
        assertTrue(prefs.getString("reminder", "")!!.contains("2031-06-20T18:00:00"))
        assertEquals(listOf(reminderAt("2031-06-20T18:00:00")), alarms().map { it.triggerAtTime })
        assertEquals("Erinnerung entfernen", bottom.text)
        bottom.performClick()
        // The left button cancels the removal, so the alarm stays.
        tap(dialog(), R.id.buttonLeft)
        assertEquals(1, alarms().size)
        bottom.performClick()
        // Confirming the removal clears the stored start and the alarm and restores the label.
        tap(dialog(), R.id.buttonRight)
        assertEquals("Erinnerung hinzufügen", bottom.text)
        assertFalse(prefs.getString("reminder", "")!!.contains("2031"))
        assertTrue(alarms().isEmpty())
    }

    /**
     * Caches one item under "t" and opens TextFragment with an empty url, so the page is built
     * from the cache; it returns once the bottom button shows.
     */
    private fun text(item: String): DetailActivity {
        cache("t", item)
        return detail("fragment" to TextFragment::class.java, "payload" to "t", "url" to "").also { a ->
            waitFor("text page") { button(a, R.id.buttonBottom)?.isShown == true }
        }
    }

    @Test
    fun textPageButtonsLogInAndPlayTheMovieOnlyOnceItStarted() {
        // A LoginLogout button reads Einloggen while no username is stored and opens
        // LoginFragment.
        val login = text("""{"content":"x","bottomButton":"Login","bottomButtonBehaviour":"LoginLogout"}""")
        assertEquals("Einloggen", button(login, R.id.buttonBottom).text)
        button(login, R.id.buttonBottom).performClick()
        assertEquals(LoginFragment::class.java, started(login)!!.getSerializableExtra("fragment"))
        // With a username stored, a newly opened page labels the same button Ausloggen.
        prefs.edit().putString("username", "anna").apply()
        assertEquals("Ausloggen", button(text("""{"bottomButton":"Login","bottomButtonBehaviour":"LoginLogout"}"""), R.id.buttonBottom).text)

        // bottomButtonId carries the movie's address and bottomButtonTarget, filled in through %s,
        // the time from which it may play.
        val movie = """{"bottomButton":"Film","bottomButtonBehaviour":"OpenMoviePlayerAfter","bottomButtonId":"${base}demo/ott/movie.mp4","bottomButtonTarget":"%s"}"""
        // A time already past: the tap starts VideoFullScreenActivity with the movie's address.
        val played = text(movie.format("2020-01-01T10:00:00"))
        button(played, R.id.buttonBottom).performClick()
        val intent = started(played)!!
        assertEquals(VideoFullScreenActivity::class.java.name, intent.component!!.className)
        assertEquals("${base}demo/ott/movie.mp4", intent.getStringExtra("url"))
        // A time still ahead: nothing is started and a toast says the stream comes later.
        val early = text(movie.format("2031-06-20T18:00:00"))
        button(early, R.id.buttonBottom).performClick()
        assertNull(started(early))
        assertEquals("Der Stream steht erst ab dem angegebenen Zeitpunkt zur Verfügung.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun textPageWithoutCacheFetchesItsUrlOrToastsTheError() {
        // No "about_content" is cached in this test, so each opening fetches the url.
        val open = { detail("fragment" to TextFragment::class.java, "payload" to "about", "url" to "${base}demo/content/about.json") }
        Backend.fail("about.json")
        open()
        // The failed fetch ends in a toast that contains the status 500.
        waitFor("toast") { ShadowToast.getTextOfLatestToast()?.contains("500") == true }
        Backend.reset()
        val a = open()
        waitFor("text") { texts(a, R.id.textViewText).any { it.startsWith("Sommerfest") } }
        // Leaving while about.json is held must not raise anything either.
        leaveBeforeAnswer("about.json") { open() }
    }

    @Test
    fun loginGatesOpenTheLoginOnlyOnConfirm() {
        // The same login rule as the cached item, passed whole as the data extra of the web and
        // PDF screens.
        val item = RemoteContentItem(contentType = "TextWithHeaderImage", visibility = "IsLoggedIn:TRUE", url = "${base}demo/docs/programm.pdf")
        cache("gate", """{"contentType":"TextWithHeaderImage","visibility":"IsLoggedIn:TRUE"}""")
        // Five ways of reaching login-gated content: cached text, fetched text, a tab, a web page
        // and a PDF.
        val screens = listOf(
                { detail("fragment" to TextFragment::class.java, "payload" to "gate", "url" to "") },
                { detail("fragment" to TextFragment::class.java, "payload" to "intern", "url" to "${base}demo/content/intern.json") },
                { remote("gate") },
                { detail("fragment" to WebViewFragment::class.java, "data" to item) },
                { detail("fragment" to PdfViewFragment::class.java, "data" to item) })
        for (open in screens) {
            val a = open()
            waitFor("login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            val d = dialog()
            // The left button starts nothing; the right one opens LoginFragment.
            tap(d, R.id.buttonLeft)
            assertNull(started(a))
            tap(d, R.id.buttonRight)
            assertEquals(LoginFragment::class.java, started(a)!!.getSerializableExtra("fragment"))
            // Forgets this dialog, so the next loop's waitFor sees only the new screen's dialog.
            ShadowDialog.reset()
        }
    }

    @Test
    fun checkInSignsUpWithReminderAndSignsOff() {
        startMain()
        val a = remote("Programm")
        waitFor("tabs") { titles(a).size == 4 }
        // Page 1 holds the check-in button.
        page(a, 1)
        waitFor("check-in button") { button(a, R.id.buttonBottom)?.text == "Anmelden" }
        button(a, R.id.buttonBottom).performClick()
        val d = dialog()
        // First name, last name and email go into the dialog's three fields before confirming.
        listOf(R.id.editTextFirst to "Anna", R.id.editTextSecond to "Berg", R.id.editTextThird to "anna@example.com")
                .forEach { d.findViewById<EditText>(it.first).setText(it.second) }
        tap(d, R.id.buttonRight)
        // Signing up posts to /lndwPost, stores the email and sets the event's reminder alarm.
        waitFor("signed up") { button(a, R.id.buttonBottom).text == "Abmelden/Anpassen" }
        assertTrue(Backend.requests().contains("POST /lndwPost"))
        assertEquals("anna@example.com", prefs.getString("email", ""))
        assertEquals(listOf(reminderAt("2031-06-20T18:00:00")), alarms().map { it.triggerAtTime })

        button(a, R.id.buttonBottom).performClick()
        // On the second tap the dialog's bottom button signs off: it posts to /lndwDelete and
        // removes the alarm.
        tap(dialog(), R.id.buttonBottom)
        waitFor("signed off") { button(a, R.id.buttonBottom).text == "Anmelden" }
        assertTrue(Backend.requests().contains("POST /lndwDelete"))
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun deprecatedTextButtonsOpenWebsiteMapMailAndReminder() {
        startMain()
        // Registers an activity for geo views and mailto sends, so those intents resolve in
        // Robolectric's package manager.
        val pm = shadowOf(context.packageManager)
        val app = ComponentName("other.app", "other.app.Main")
        pm.addActivityIfNotPresent(app)
        pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        val a = remote("Programm")
        waitFor("tabs") { titles(a).size == 4 }
        page(a, 1)
        waitFor("buttons") { button(a, R.id.buttonBottom2)?.isShown == true }
        // On page 1 the first button opens the web page in WebViewFragment, the second a geo map
        // view with coordinates and label.
        button(a, R.id.buttonBottom1).performClick()
        started(a)!!.let {
            assertEquals(WebViewFragment::class.java, it.getSerializableExtra("fragment"))
            assertEquals("${base}demo/web/page.html", it.getStringExtra("data"))
        }
        button(a, R.id.buttonBottom2).performClick()
        assertEquals("geo:52.52,13.40?q=52.52,13.40(Lange Nacht)", started(a)!!.dataString)

        page(a, 2)
        waitFor("reminder button") { button(a, R.id.buttonBottom)?.text == "Erinnerung hinzufügen" }
        // On page 2 the first button writes a mail to one address.
        button(a, R.id.buttonBottom1).performClick()
        started(a)!!.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals(listOf("presse@example.com"), it.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        }
        button(a, R.id.buttonBottom).performClick()
        tap(dialog(), R.id.buttonRight)
        // This page's reminder uses its own start, later than the text page's.
        assertEquals(listOf(reminderAt("2031-06-20T20:00:00")), alarms().map { it.triggerAtTime })
        assertEquals("Erinnerung entfernen", button(a, R.id.buttonBottom).text)
    }

    @Test
    fun webPageLoadsHtmlHandsPdfToViewerAndShowsErrorWithoutUrl() {
        val page = "${base}demo/web/page.html"
        // A plain HTML address: the fragment first asks with a HEAD request, then the WebView
        // loads it.
        val web = detail("fragment" to WebViewFragment::class.java, "data" to page)
        waitFor("page") { shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl == page }
        assertTrue(Backend.requests().contains("HEAD /demo/web/page.html"))

        val pdf = "${base}demo/docs/programm.pdf"
        val redirect = detail("fragment" to WebViewFragment::class.java, "data" to pdf)
        var intent: Intent? = null
        // started() takes the intent off the queue, so the lambda keeps the one it saw for the
        // checks below.
        waitFor("pdf viewer") { started(redirect)?.also { intent = it } != null }
        assertEquals(PdfViewFragment::class.java, intent!!.getSerializableExtra("fragment"))
        assertEquals(pdf, intent!!.getStringExtra("data"))
        // Handing a PDF to the viewer also finishes the web screen.
        assertTrue(redirect.isFinishing)

        // An item with a header image: the image shows above the page and a tap opens its target.
        val item = RemoteContentItem(image = "{DownloadBase}{realm}/images/header.png", imageWidth = "240", imageHeight = "90", imageTapTarget = page, url = page)
        val headed = detail("fragment" to WebViewFragment::class.java, "data" to item)
        waitFor("head image") { headed.findViewById<View>(R.id.imageViewWebHead).isShown }
        headed.findViewById<View>(R.id.imageViewWebHead).performClick()
        assertEquals(page, started(headed)!!.getStringExtra("data"))

        leaveBeforeAnswer("programm.pdf") { detail("fragment" to WebViewFragment::class.java, "data" to pdf) }

        // An empty address shows error_loading_website.
        val empty = detail("fragment" to WebViewFragment::class.java, "data" to "")
        waitFor("error view") { texts(empty, R.id.textViewLoadingError).isNotEmpty() }
        assertEquals(context.getString(R.string.error_loading_website), empty.findViewById<TextView>(R.id.textViewLoadingError).text)
    }

    @Test
    fun pdfTabDownloadsOnceThenReadsTheCacheAndRetriesAfterError() {
        val main = startMain()
        // Page 2 of the home tabs is the PDF tab.
        waitFor("home tabs") { titles(main).size == 3 }
        page(main, 2)
        // Waits until the PDF view names programm.pdf as loaded.
        waitFor("pdf") { current(main)?.findViewById<PDFView>(R.id.pdfView)?.text?.startsWith("programm.pdf: ") == true }
        // The download is saved under the app's "pdf" folder.
        assertTrue(File(context.getDir("pdf", 0), "programm.pdf").length() > 0)
        // Clears the request log, so the next check shows the cached file was read without asking
        // Backend.
        Backend.reset()
        val cached = detail("fragment" to PdfViewFragment::class.java, "data" to "{DownloadBase}{realm}/docs/programm.pdf")
        waitFor("cached pdf") { cached.findViewById<PDFView>(R.id.pdfView).text.startsWith("programm.pdf: ") }
        assertTrue(Backend.requests().isEmpty())

        Backend.fail("programm.pdf")
        // Failing the path and deleting the saved file forces a download that fails and offers a
        // retry in the snackbar.
        File(context.getDir("pdf", 0), "programm.pdf").delete()
        val failed = detail("fragment" to PdfViewFragment::class.java, "data" to "${base}demo/docs/programm.pdf")
        waitFor("retry") { failed.findViewById<View>(com.google.android.material.R.id.snackbar_action)?.isShown == true }
        Backend.reset()
        // After the reset, the snackbar's action downloads again and the PDF shows.
        failed.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitFor("pdf after retry") { failed.findViewById<PDFView>(R.id.pdfView).text.startsWith("programm.pdf: ") }

        // An address that is no URL offers the retry too.
        val malformed = detail("fragment" to PdfViewFragment::class.java, "data" to "docs/nirgends.pdf")
        waitFor("retry") { malformed.findViewById<View>(com.google.android.material.R.id.snackbar_action)?.isShown == true }
        // Deleted again, so the next opening must ask Backend and can be held.
        File(context.getDir("pdf", 0), "programm.pdf").delete()
        leaveBeforeAnswer("programm.pdf") { detail("fragment" to PdfViewFragment::class.java, "data" to "${base}demo/docs/programm.pdf") }
    }
}
