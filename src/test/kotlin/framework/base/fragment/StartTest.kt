/*
 * Robolectric tests run the start sequence of a fresh MainActivity against the Backend stub:
 * registration and hello calls, the hello payload, version dialogs, the countdown, a stored login,
 * the terms and permission screens and the loading-error retry. launch builds an activity and runs
 * it through its setup lifecycle, and launchToTerms also waits until a TermsFragment with a view
 * is shown. Backend can fail a path, set the hello answer and reset its request log, and calls
 * keeps only the start requests from that log in their order. Preferences are not cleared between
 * launches within a test, so a second launch sees what the first one stored.
 */
package framework.base.fragment

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import framework.base.Config
import framework.base.MainActivity
import framework.base.R
import framework.base.TestSupport.answerPermissions
import framework.base.TestSupport.context
import framework.base.TestSupport.idleUntil
import framework.base.TestSupport.leaveBeforeAnswer
import framework.base.TestSupport.prefs
import framework.base.TestSupport.setUp
import framework.base.TestSupport.shown
import framework.base.TestSupport.startMain
import framework.base.TestSupport.waitFor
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
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The start sequence: splash and registration, terms, permissions, loading and its error view. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun before() = setUp()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun launchToTerms() = launch().also { a -> waitFor("terms") { shown(a) is TermsFragment && shown(a)!!.view != null } }

    /**
     * The prefix match ignores anything after the path, and filter keeps the order in which the
     * requests were sent.
     */
    private fun calls() = Backend.requests().filter { it.startsWith("POST /client/register") || it.startsWith("PUT /client/hello") }

    @Test
    fun firstStartRegistersThenSaysHelloAndSecondStartKeepsTheIds() {
        launchToTerms()
        // With no stored ids, registration must come before hello.
        assertEquals(listOf("POST /client/register", "PUT /client/hello"), calls())
        val appId = prefs.getString("app_id", "")!!
        assertTrue(appId.isNotEmpty() && prefs.getString("device_id", "")!!.isNotEmpty())
        // The hello payload "realm=<realm>" lands in the prefs and the stored config; the remote content is prefetched.
        assertEquals("demo", prefs.getString("realm", ""))
        // The same realm must also reach the stored config.
        assertEquals("demo", Config(context, Config.STORAGE).load().getString("realm"))
        assertEquals(setOf("#demo", "#framework"), prefs.getStringSet("hashtags", null))
        // The prefetch runs in the background, so the test waits for the info content before
        // checking the home content.
        waitFor("prefetch") { prefs.getString("info_content", "")!!.contains("items") }
        assertTrue(prefs.getString("home_content", "")!!.contains("Willkommen"))

        // Only the request log is reset; the stored ids stay, so the second launch skips
        // registration and the app id is unchanged.
        Backend.reset()
        launchToTerms()
        assertEquals(listOf("PUT /client/hello"), calls())
        assertEquals(appId, prefs.getString("app_id", ""))
    }

    @Test
    fun serverErrorAtStartShowsItsMessageAndStays() {
        Backend.fail("client/hello")
        val activity = launch()
        // The failed hello is expected to appear as a snackbar whose text contains the status 500.
        waitFor("message") { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.contains("500") == true }
        // The condition never holds, so the test idles for the full bound to show that the start
        // does not move on later.
        idleUntil(30) { false }
        assertTrue(shown(activity) is StartFragment)
    }

    @Test
    fun versionDialogsCloseOrGoOn() {
        // Deprecated (required 9.0 > 1.0): close and Play Store both end the app; outdated (current 2.0): both go on.
        for ((required, button, finishes) in listOf(Triple("9.0", AlertDialog.BUTTON_NEGATIVE, true), Triple("9.0", AlertDialog.BUTTON_POSITIVE, true),
                Triple("1.0", AlertDialog.BUTTON_NEGATIVE, false), Triple("1.0", AlertDialog.BUTTON_POSITIVE, false))) {
            // The app's own version is 1.0; a required 9.0 makes it deprecated, a current 2.0 with
            // required 1.0 only outdated.
            Backend.hello("2.0", required)
            val activity = launch()
            waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
            // The title and the negative button label tell the two dialogs apart.
            assertEquals(context.getString(if (finishes) R.string.old_app else R.string.new_app), title)
            assertEquals(context.getString(if (finishes) R.string.close else R.string.ignore), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
            dialog.getButton(button).performClick()
            if (button == AlertDialog.BUTTON_POSITIVE) {
                // The positive button starts a view intent for the store page of this package.
                waitFor("store") { shadowOf(activity).peekNextStartedActivity() != null }
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("market://details?id=${context.packageName}", intent.dataString)
            }
            if (finishes) waitFor("finish") { activity.isFinishing } else waitFor("terms") { shown(activity) is TermsFragment }
            // Resetting the shadow makes the next pass wait for its own dialog instead of finding
            // this one.
            ShadowDialog.reset()
        }
    }

    @Test
    fun payloadCountdownShowsTheTimeLeft() {
        // Truncating to seconds makes the Instant's string match the stored value exactly.
        val end = Instant.now().plus(3, ChronoUnit.DAYS).plus(5, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        Backend.hello("1.0", "1.0", "realm=demo,ShowCountdown=$end,CountdownText=Bis zum Fest")
        val activity = launch()
        waitFor("countdown") { activity.findViewById<View>(R.id.linearLayoutCountdown)?.visibility == View.VISIBLE }
        assertEquals("Bis zum Fest", activity.findViewById<TextView>(R.id.textViewCountDownInfo).text.toString())
        // The display reads days:hours:minutes:seconds; from 3 days 5 hours, a few elapsed seconds
        // give 03:04:59:5x, no elapsed time gives 03:05:00:00, and the pattern accepts both.
        assertTrue(activity.findViewById<TextView>(R.id.textViewCountDown).text.matches(Regex("03:0[45]:\\d\\d:\\d\\d")))
        assertEquals(end.toString(), prefs.getString("ShowCountdown", ""))
        // The start goes on while the countdown runs; the countdown stops with the splash.
        waitFor("terms") { shown(activity) is TermsFragment }
        // Idling after the terms screen appears lets any countdown tick run without failing the
        // test.
        idleUntil(30) { false }
    }

    @Test
    fun leavingTheSplashBeforeTheServerAnswersEndsQuietly() {
        leaveBeforeAnswer("/client/hello") { launch() }
    }

    @Test
    fun storedUserIsLoggedInAtStartOrClearedOnWrongPassword() {
        // Stored credentials and realm make the start try to log the user in.
        prefs.edit().putString("user_id", "U100").putString("username", "anna").putString("password", "anna-pass").putString("realm", "demo").apply()
        launchToTerms()
        waitFor("login") { prefs.getString("email", "") == "anna@example.com" }
        assertEquals("fans,TRACKING:significant", prefs.getString("user_group", ""))
        assertEquals(setOf("Fotografie", "Catering"), prefs.getStringSet("set_tags_offering", null))
        assertTrue(prefs.getBoolean("contact_allowed", false))
        // After the login the client also sends its token.
        waitFor("token") { Backend.requests().contains("PUT /client/token") }

        // A wrong password on the next launch clears the stored user fields to empty strings.
        prefs.edit().putString("password", "wrong").apply()
        launchToTerms()
        waitFor("logged out") { prefs.getString("user_id", "") == "" }
        assertEquals("", prefs.getString("username", ""))
        assertEquals("", prefs.getString("email", ""))
    }

    @Test
    fun termsDeclineEndsAndAcceptGoesOn() {
        val declined = launchToTerms()
        val terms = shown(declined)!!.requireView()
        assertEquals(context.getString(R.string.terms_title), terms.findViewById<TextView>(R.id.textViewTitle).text.toString())
        assertTrue(terms.findViewById<TextView>(R.id.textViewContent).text.contains("Nutzungsbedingungen"))
        terms.findViewById<Button>(R.id.buttonDecline).performClick()
        // Declining ends the activity without storing acceptance, so the next launch shows the
        // terms again.
        assertTrue(declined.isFinishing)
        assertFalse(prefs.getBoolean("terms_accepted", false))

        val accepted = launchToTerms()
        shown(accepted)!!.requireView().findViewById<Button>(R.id.buttonApprove).performClick()
        assertTrue(prefs.getBoolean("terms_accepted", false))
        // After acceptance the start moves on to the permission screen.
        waitFor("permission") { shown(accepted) is PermissionFragment }
    }

    @Test
    fun deniedPermissionsStillGoOnToTheMainView() {
        val activity = startMain(granted = false)
        // With granted false the permissions are denied, yet the camera must be among those
        // requested and the main tab is reached.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.CAMERA))
        assertTrue(shown(activity) is TabFragment)
    }

    @Test
    fun loadingErrorRetryReloadsTheScreenThatShowsIt() {
        // The failure on the home content makes the main tab show the loading error instead of
        // pages.
        Backend.fail("content/home.json")
        val activity = startMain()
        val tab = shown(activity) as TabFragment
        waitFor("error") { tab.childFragmentManager.fragments.any { it is LoadingErrorFragment && it.view != null } }
        val error = tab.requireView()
        assertEquals(context.getString(R.string.error_loading_content), error.findViewById<TextView>(R.id.textViewLoadingError).text.toString())
        // Resetting before the click lets the retry load the content.
        Backend.reset()
        error.findViewById<Button>(R.id.buttonLoadingError).performClick()
        // The click replaces the error with a LoadingFragment right away, before the reload ends.
        assertTrue(tab.childFragmentManager.fragments.any { it is LoadingFragment })
        waitFor("content") { tab.view?.findViewById<ViewPager>(R.id.viewPager)?.adapter?.count == 3 }
        // The reloaded pager holds three pages, the first titled "Willkommen".
        assertEquals("Willkommen", tab.requireView().findViewById<ViewPager>(R.id.viewPager).adapter!!.getPageTitle(0))
    }
}
