/*
 * Drives the reminder and QR-note screens end to end under Robolectric. Each test starts the main
 * activity and acts through real views, dialogs and started intents, then checks the JSON stored
 * in prefs, the shadow alarm and notification managers, and the requests the Backend stub
 * recorded. Reminders are created by tapping the bottom button on pages of an event screen that
 * eventPage builds; the reminder list then reads them back. Notes come from a simulated scanner
 * result fed through scan and saveNote. Before a tap whose started activity matters, tests empty
 * the shadow's queue of started activities so later checks see only what that tap started.
 */
package framework.base.fragment

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.google.gson.JsonParser
import framework.base.DetailActivity
import framework.base.MainActivity
import framework.base.R
import framework.base.TestSupport.context
import framework.base.TestSupport.follow
import framework.base.TestSupport.idleUntil
import framework.base.TestSupport.leaveBeforeAnswer
import framework.base.TestSupport.openMenu
import framework.base.TestSupport.prefs
import framework.base.TestSupport.setUp
import framework.base.TestSupport.shown
import framework.base.TestSupport.startMain
import framework.base.TestSupport.waitFor
import framework.base.model.QRCodeData
import framework.base.model.ReminderData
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
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.text.SimpleDateFormat

/** Reminders with their notifications (ReminderFragment), QR scans and their notes (QRScanListFragment, NoteFragment). */
@RunWith(RobolectricTestRunner::class)
class ListsTest {

    @Before
    fun before() = setUp()

    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /**
     * Puts each pair into the intent as a Serializable extra and runs setup(), so the
     * DetailActivity is created, started and resumed before it is returned.
     */
    private fun detail(vararg extras: Pair<String, Serializable>) = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(context, DetailActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /**
     * Clicks the view with the given id in the most recently shown dialog, so a confirmation
     * dialog must already be open.
     */
    private fun answer(button: Int) = ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()

    /** The event page (two events, one past) as a RemoteContent screen; taps the bottom button of each page in [pages] and confirms. */
    private fun eventPage(vararg pages: Int): DetailActivity {
        val page = detail("payload" to "reminders", "url" to PAGE, "data" to "", "fragment" to "RemoteContent")
        // Tapping starts only after the pager has an adapter; before that, setting currentItem has
        // nothing to select.
        waitFor("event page") { page.findViewById<ViewPager?>(R.id.viewPager)?.adapter != null }
        for (p in pages) {
            // Selecting page p and waiting until current finds a resumed text fragment makes the
            // tap land on that page's button and not on the previous one's; the right dialog
            // button then confirms. With pages 0 and 1 this stores two reminders.
            page.findViewById<ViewPager>(R.id.viewPager).currentItem = p
            waitFor("page $p") { current(page) != null }
            current(page)!!.performClick()
            answer(R.id.buttonRight)
        }
        return page
    }

    /**
     * Searches the child fragments of the fragment shown in the activity for a resumed
     * TextFragmentDeprecated and returns its bottom button, or null while none is resumed, which
     * is what the waits poll on.
     */
    private fun current(page: DetailActivity) = shown(page)!!.childFragmentManager.fragments
            .firstOrNull { it.isResumed && it is TextFragmentDeprecated }?.view?.findViewById<Button>(R.id.buttonBottom)

    /**
     * RecyclerView creates rows only during layout, so the list is measured and laid out in a 1000
     * by 2000 box first; each adapter position must then have a view holder or the !! throws, so
     * this works only for lists that fit in that box.
     */
    private fun rows(activity: MainActivity, list: Int) = activity.findViewById<RecyclerView>(list).run {
        measure(0, 0); layout(0, 0, 1000, 2000)
        (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Parses the JSON stored under the reminder preference into the app's ReminderList and returns
     * its items in stored order.
     */
    private fun reminders() = Gson().fromJson(prefs.getString("reminder", ""), ReminderData.ReminderList::class.java).items

    @Test
    fun remindersAreScheduledPostedListedAndOpenTheirPage() {
        val main = startMain()
        eventPage(0, 1)
        // Pages 0 and 1 yield reminders r1 and r2, in that order.
        assertEquals(listOf("r1", "r2"), reminders().map { it.id })
        // Each alarm rings TimespanForReminder (15) minutes before its event; the future one posts its notification.
        val finale = alarms.scheduledAlarms.single { it.triggerAtTime == SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse("2099-06-20T19:45").time }
        // The past event also gets an alarm, so both reminders count.
        assertEquals(2, alarms.scheduledAlarms.size)
        alarms.fireAlarm(finale)
        waitFor("notification") { shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        // Only the future alarm was fired, so exactly one notification must be posted.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Finale", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Beginnt in 15 Minuten", posted.extras.getString(Notification.EXTRA_TEXT))

        openMenu(main, "Erinnerungen")
        assertTrue(shown(main) is ReminderFragment)
        // Destructuring needs at least two rows: the past event comes first, the future one
        // second.
        val (past, future) = rows(main, R.id.recyclerViewReminder)
        assertEquals("Vorabend" to "19.06.2020 19:00", text(past, R.id.textViewTitle) to text(past, R.id.textViewDate))
        assertEquals("Finale", text(future, R.id.textViewTitle))
        // The past one ("disabled") takes no tap; the other opens its page.
        assertFalse(past.isEnabled)
        // Pops every activity started so far, so the null check after the past row's tap sees only
        // what that tap started.
        while (shadowOf(main).nextStartedActivity != null) continue
        past.performClick()
        assertNull(shadowOf(main).peekNextStartedActivity())
        future.performClick()
        // The future row's tap must start a DetailActivity whose extras are the same ones
        // eventPage used.
        val opened = follow(main, DetailActivity::class.java)
        assertEquals(listOf("RemoteContent", "reminders", PAGE), listOf("fragment", "payload", "url").map { opened.intent.getStringExtra(it) })
        // The opened page again has two pages, as in eventPage.
        waitFor("page shown") { opened.findViewById<ViewPager?>(R.id.viewPager)?.adapter?.count == 2 }
    }

    @Test
    fun hiddenPastRemindersLeaveTheEmptyHintAndRemovingOneCancelsItsAlarm() {
        val main = startMain()
        // An app config whose RemindersList hides past reminders.
        @Suppress("UNCHECKED_CAST")
        val config = ObjectInputStream(context.openFileInput("map_any.txt")).use { it.readObject() as HashMap<String, Any> }
        config["RemindersList"] = hashMapOf("PastRemindersVisibility" to "hide", "TimespanForReminder" to "15")
        ObjectOutputStream(context.openFileOutput("map_any.txt", Context.MODE_PRIVATE)).use { it.writeObject(config) }
        // Only page 0 is tapped. The single reminder it stores is not listed below, so page 0 is
        // the past event.
        val page = eventPage(0)
        assertEquals(1, reminders().size)
        openMenu(main, "Erinnerungen")
        // With the hide setting the list has no rows even though one reminder is stored, and the
        // empty hint is shown instead.
        assertEquals(0, main.findViewById<RecyclerView>(R.id.recyclerViewReminder).adapter!!.itemCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.textViewNoReminder).visibility)

        // The same bottom button now offers removal. Tapping and confirming deletes the stored
        // reminder and its alarm, and the label switches back to adding.
        assertEquals("Erinnerung entfernen", current(page)!!.text)
        current(page)!!.performClick()
        answer(R.id.buttonRight)
        assertTrue(reminders().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("Erinnerung hinzufügen", current(page)!!.text)
    }

    /** Scans from the side menu, the scanner app delivering [result] (a cancel when null); the note screen opened. */
    private fun scan(main: MainActivity, result: String?): DetailActivity? {
        // Opening the menu entry must start the scanner for a result; its request intent is reused
        // so receiveResult answers that same request.
        openMenu(main, "QR-Code scannen")
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("com.google.zxing.client.android.SCAN", request.action)
        // Drains other started activities so that follow, further down, picks the note screen that
        // the result opens.
        while (shadowOf(main).nextStartedActivity != null) continue
        // A null result is sent as RESULT_CANCELED with a null SCAN_RESULT extra; only a real
        // result opens a screen, so follow is skipped for null.
        shadowOf(main).receiveResult(request, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", result))
        return if (result == null) null else follow(main, DetailActivity::class.java)
    }

    /** Scans [scan], writes [note] on the note screen it opens and saves it. */
    private fun saveNote(main: MainActivity, scan: String, note: String): DetailActivity {
        val screen = scan(main, scan)!!
        // The note screen comes prefilled with the scanned text.
        assertEquals(scan, screen.findViewById<EditText>(R.id.editTextContent).text.toString())
        screen.findViewById<EditText>(R.id.editTextNote).setText(note)
        screen.findViewById<View>(R.id.buttonSave).performClick()
        return screen
    }

    /**
     * Works like reminders, but reads the qr_note preference as a QRCodeList.
     */
    private fun notes() = Gson().fromJson(prefs.getString("qr_note", ""), QRCodeData.QRCodeList::class.java).items

    @Test
    fun scannedNotesAreReportedSavedListedAndAnEditedOneIsReplaced() {
        val main = startMain()
        // Each note is saved in turn, and its screen must finish before the next scan, so the list
        // below shows the notes in scan order.
        for ((scan, note) in listOf("https://example.com/p/1" to "Gefällt mir", "https://example.com/p/2" to "Zweiter Blick")) {
            val screen = saveNote(main, scan, note)
            waitFor("saved $scan") { screen.isFinishing }
        }
        // One tracking POST per saved note.
        assertEquals(2, Backend.requests().count { it == "POST /demo/content/qrscans-tracking.php" })
        openMenu(main, "QR-Scans")
        val rows = rows(main, R.id.recyclerViewTable)
        assertEquals(listOf("https://example.com/p/1", "https://example.com/p/2"), rows.map { text(it, R.id.textViewTitle) })
        assertEquals("Gefällt mir", text(rows[0], R.id.textViewText))

        // Empties the started-activity queue so follow sees only the edit screen the row opens.
        while (shadowOf(main).nextStartedActivity != null) continue
        rows[0].performClick()
        val edit = follow(main, DetailActivity::class.java)
        assertEquals("Gefällt mir", edit.findViewById<EditText>(R.id.editTextNote).text.toString())
        edit.findViewById<EditText>(R.id.editTextNote).setText("Doch nicht")
        edit.findViewById<View>(R.id.buttonSave).performClick()
        waitFor("edited") { edit.isFinishing }
        // Still two entries after the edit: the first is updated in place, not added as a third.
        val (first, second) = notes().also { assertEquals(2, it.size) }
        assertEquals("https://example.com/p/1" to "Doch nicht", first.scanResult to first.note)
        assertEquals("Zweiter Blick", second.note)
        // The backend keeps each note under the id the app gave it: the edit replaced the first.
        val stored = JsonParser.parseString(Backend.notes()).asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(first.id to "Doch nicht", second.id to "Zweiter Blick"), stored.map { it["id"].asString to it["notes"].asString })
    }

    @Test
    fun emptyListCancelledScanDiscardDialogAndServerErrorStoreNothing() {
        val main = startMain()
        openMenu(main, "QR-Scans")
        // With no notes the table has no rows and the info text is visible.
        assertEquals(0, main.findViewById<RecyclerView>(R.id.recyclerViewTable).adapter!!.itemCount)
        assertTrue(main.findViewById<TextView>(R.id.textViewInfo).run { isShown && text.startsWith("Noch keine QR-Codes gescannt.") })

        // A cancelled scan reports nothing and opens nothing.
        assertNull(scan(main, null))
        // The condition never holds, so idleUntil does not end early and any late activity start
        // or request would show in the next checks.
        idleUntil(10) { false }
        assertNull(shadowOf(main).peekNextStartedActivity())
        assertTrue(Backend.requests().none { it.contains("qrscans-tracking") })

        // Cancel asks first: "Abbrechen" stays on the note, "Verwerfen" leaves it.
        val screen = scan(main, "https://example.com/p/3")!!
        screen.findViewById<View>(R.id.buttonCancel).performClick()
        answer(R.id.buttonLeft)
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.buttonCancel).performClick()
        answer(R.id.buttonRight)
        assertTrue(screen.isFinishing)

        // The note is kept only once the server took it.
        Backend.fail("qrscans-tracking")
        val failed = saveNote(main, "https://example.com/p/3", "Verloren")
        waitFor("request") { Backend.requests().contains("POST /demo/qrscans-tracking.php") }
        idleUntil(10) { false }
        // The note screen stays open, and qr_note is still unset, as its empty default shows.
        assertFalse(failed.isFinishing)
        assertEquals("", prefs.getString("qr_note", ""))

        // Left while the note is sent.
        Backend.reset()
        leaveBeforeAnswer("qrscans-tracking") {
            // Builds the note screen straight from a QRCodeEntry, with no scan, and clicks save at
            // once inside leaveBeforeAnswer.
            detail("data" to "", "qrEntry" to QRCodeData.QRCodeEntry("https://example.com/p/4"), "fragment" to NoteFragment::class.java)
                    .also { it.findViewById<View>(R.id.buttonSave).performClick() }
        }
    }

    companion object {
        /**
         * Passed as the url extra and expected back unchanged, braces included, in the intent of
         * the page a reminder opens.
         */
        const val PAGE = "{DownloadBase}{realm}/content/reminders.json"
    }
}
