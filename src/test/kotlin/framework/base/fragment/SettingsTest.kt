/*
 * Robolectric tests drive the main activity to its settings tab, the legal texts and the login,
 * then check views by id, the shared preferences and the request log of the Backend stub. Each
 * test starts from setUp in before, then startMain, and most reach the settings page through the
 * settings helper, which selects the tab by its German label and waits until a SettingsFragment
 * with a view is shown. Screens opened from a row are fetched with follow, which returns the
 * started DetailActivity, so clicks and checks go on in that activity.
 */
package framework.base.fragment

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import framework.base.DetailActivity
import framework.base.MainActivity
import framework.base.R
import framework.base.TestSupport.answerPermissions
import framework.base.TestSupport.context
import framework.base.TestSupport.follow
import framework.base.TestSupport.idleUntil
import framework.base.TestSupport.openMenu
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Settings, the legal texts and the login. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun before() = setUp()

    /**
     * Searches only below the receiver view and returns the text as a String, so a missing id or a
     * view that is not a TextView fails the test at once.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Takes the first run of digits and dots as the number and multiplies it by 1000 when "MB"
     * occurs anywhere in the text, so "0.5 MB" gives 500.0 and "512 KB" gives 512.0; text without
     * digits throws.
     */
    private fun kilobytes(text: String) = Regex("[\\d.]+").find(text)!!.value.toDouble() * if (text.contains("MB")) 1000 else 1

    /** The settings tab of the main view. */
    private fun settings(activity: MainActivity): View {
        // The tab is found by its visible text, so first throws if no tab is labelled
        // "Einstellungen".
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayoutMain)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Einstellungen" }.select()
        // The wait needs both conditions because the fragment can be shown before its view exists,
        // and requireView below would throw in that gap.
        waitFor("settings") { shown(activity) is SettingsFragment && shown(activity)!!.view != null }
        return shown(activity)!!.requireView()
    }

    @Test
    fun settingsShowTheVersionAndClearTheStorage() {
        val activity = startMain()
        // The folder sits beside the cache folder in the app's data folder; 500_000 bytes puts the
        // displayed use in the 500 to 600 kB window checked below.
        val photo = File(File(context.cacheDir.parent, "app_images_full").apply { mkdirs() }, "photo.jpg")
        photo.writeBytes(ByteArray(500_000))
        // A stored photo list gives the OK path a preference whose removal the loop can observe.
        prefs.edit().putString("photo_list", "[]").apply()
        val view = settings(activity)
        assertEquals("1.0", view.text(R.id.textViewVersionNumber))
        // The shown text is the failure message, so a failing range check prints what the screen
        // said.
        assertTrue(view.text(R.id.textViewStorageUse), kilobytes(view.text(R.id.textViewStorageUse)) in 500.0..600.0)
        // Cancel keeps everything; OK deletes the photo folders' files and the photo list.
        for (button in listOf(R.id.buttonLeft, R.id.buttonRight)) {
            // Each pass opens a new dialog, and getLatestDialog then returns that one.
            view.findViewById<View>(R.id.linearLayoutStorage).performClick()
            ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()
            // Expected true only after the left button, where file and key both remain; after the
            // right button the check passes once either of them is gone.
            assertEquals(button == R.id.buttonLeft, photo.exists() && prefs.contains("photo_list"))
        }
        // After the delete only the remaining files count, so the use must fall below 100 kB.
        assertTrue(view.text(R.id.textViewStorageUse), kilobytes(view.text(R.id.textViewStorageUse)) < 100)
    }

    @Test
    fun switchesStoreTheirSettingsAndTheGalleryAsksForStorage() {
        val activity = startMain()
        val view = settings(activity)
        // Both switches start visible and on; with true as the default, only a stored false passes
        // the check after the click.
        for ((id, key) in listOf(R.id.switchNotification to "notification_show", R.id.switchPhotoApp to "image_save_app")) {
            val switch = view.findViewById<Switch>(id)
            assertTrue(switch.visibility == View.VISIBLE && switch.isChecked)
            switch.performClick()
            assertFalse(prefs.getBoolean(key, true))
        }
        val gallery = view.findViewById<Switch>(R.id.switchPhotoGallery)
        assertFalse(gallery.isChecked)
        gallery.performClick()
        // Turning the gallery on writes nothing until the permission request is answered.
        assertFalse(prefs.contains("image_save_gallery"))
        answerPermissions(activity, false)
        // A denial leaves the switch off and stores false, since the default true would otherwise
        // pass.
        assertFalse(gallery.isChecked || prefs.getBoolean("image_save_gallery", true))
        gallery.performClick()
        // Granting turns the switch on and stores true.
        answerPermissions(activity, true)
        assertTrue(gallery.isChecked && prefs.getBoolean("image_save_gallery", false))
    }

    @Test
    fun legalRowsOpenTheirTextsInTheDetailView() {
        val activity = startMain()
        val view = settings(activity)
        // Each triple holds the row to click, the string expected as the detail title and the
        // start of the text shown.
        for ((row, title, start) in listOf(Triple(R.id.linearLayoutImprint, R.string.imprint, "Impressum"),
                Triple(R.id.linearLayoutTermsOfUse, R.string.terms_of_use, "Nutzungsbedingungen"),
                Triple(R.id.linearLayoutDataProtection, R.string.data_protection, "Datenschutzerklärung"))) {
            view.findViewById<View>(row).performClick()
            val detail = follow(activity, DetailActivity::class.java)
            assertEquals(context.getString(title), detail.supportActionBar!!.title.toString())
            assertTrue(shown(detail) is TermsViewFragment)
            assertTrue(detail.findViewById<TextView>(R.id.textViewContent).text.startsWith(start))
        }
    }

    @Test
    fun legalTabsShowTheThreeTextsUnderTheirTitles() {
        val activity = startMain()
        openMenu(activity, "Rechtliches")
        waitFor("legal") { shown(activity) is TabLegalFragment && shown(activity)!!.view != null }
        val legal = shown(activity)!!
        val tabs = legal.requireView().findViewById<TabLayout>(R.id.tabLayout)
        val titles = listOf("Impressum", "Nutzungsbedingungen", "Datenschutz")
        // The tab titles must match in this order; the third tab is labelled "Datenschutz" while
        // its text starts with "Datenschutzerklärung".
        assertEquals(titles, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        for ((index, start) in listOf("Impressum", "Nutzungsbedingungen", "Datenschutzerklärung").withIndex()) {
            legal.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = index
            // The condition never holds, so this only lets the looper run for the full bound of 3
            // before the page is read.
            idleUntil(3) { false }
            // The pager can hold several TermsViewFragment pages at once; the resumed one is taken
            // as the current page.
            val page = legal.childFragmentManager.fragments.first { it is TermsViewFragment && it.isResumed }
            assertTrue(page.requireView().text(R.id.textViewContent).startsWith(start))
        }
    }

    @Test
    fun loginFromTheSideMenuStoresTheUserAndGoesBackToThePage() {
        val activity = startMain()
        // Opening settings first makes it the page that the login must return to.
        settings(activity)
        openMenu(activity, "Login")
        waitFor("login") { shown(activity) is LoginFragment && shown(activity)!!.view != null }
        val login = shown(activity)!!.requireView()
        login.findViewById<EditText>(R.id.editTextUserName).setText("anna")
        login.findViewById<EditText>(R.id.editTextPassword).setText("anna-pass")
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        waitFor("back") { shown(activity) is SettingsFragment && shown(activity)!!.view != null }
        assertEquals("anna", shown(activity)!!.requireView().text(R.id.textViewLoginName))
        // Keys and expected values pair by position, and the default "" makes a missing key fail
        // as an empty string.
        assertEquals(listOf("U100", "fans,TRACKING:significant", "anna@example.com", "Anna", "Berg", "Vereinsheim", "anna-pass"),
                listOf("user_id", "user_group", "email", "first_name", "last_name", "property_one", "password").map { prefs.getString(it, "") })
        assertEquals(setOf("Transport"), prefs.getStringSet("set_tags_seeking_for", null))
        assertTrue(prefs.getBoolean("contact_allowed", false))
    }

    @Test
    fun loginRowLogsOutAndTheLoginChecksItsFields() {
        val activity = startMain()
        // Stored name and id make the settings page treat the user as logged in.
        prefs.edit().putString("username", "anna").putString("user_id", "U100").apply()
        val view = settings(activity)
        assertTrue(view.findViewById<View>(R.id.linearLayoutLogin).isShown)
        assertEquals("anna", view.text(R.id.textViewLoginName))
        view.findViewById<View>(R.id.linearLayoutLogin).performClick()
        val logout = follow(activity, DetailActivity::class.java)
        assertEquals(context.getString(R.string.logout_button), logout.findViewById<Button>(R.id.buttonLogin).text.toString())
        logout.findViewById<Button>(R.id.buttonLogin).performClick()
        assertTrue(logout.isFinishing)
        // Logout writes empty strings instead of removing the keys; with null defaults a removed
        // key would read as null and fail.
        assertEquals("" to "", prefs.getString("username", null) to prefs.getString("user_id", null))

        // Logged out, the same row now opens the login form.
        view.findViewById<View>(R.id.linearLayoutLogin).performClick()
        val login = follow(activity, DetailActivity::class.java)
        login.findViewById<EditText>(R.id.editTextUserName).setText("anna")
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        assertEquals(context.getString(R.string.login_empty_fields), login.findViewById<TextView>(R.id.textViewLoginError).text.toString())
        // With the password empty, the form shows its error and sends no request to the login
        // path.
        assertFalse(Backend.requests().any { it.endsWith("/login") })
        login.findViewById<EditText>(R.id.editTextPassword).setText("falsch")
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        // The refusal arrives asynchronously, so the test waits until the error text is the
        // wrong-password string.
        waitFor("refused") { login.findViewById<TextView>(R.id.textViewLoginError).text.toString() == context.getString(R.string.login_wrong_password) }
        assertFalse(login.isFinishing)
        // A refused login leaves the activity open and the stored user id empty.
        assertEquals("", prefs.getString("user_id", null))
    }
}
