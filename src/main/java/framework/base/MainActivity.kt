/*
 * Starts the app and then hosts its main view. onCreate turns the asset app config into two
 * copies: a map with String leaves, serialized into map_any.txt for Config, and an AppConfigModel
 * in mConfig. It then steps through StartUp.Sequences, where mStepFragment holds the current start
 * screen and only that screen's NEXT moves on. When the sequence ends, showMainView fills the tab
 * bar. Tab selections and side-menu items all reach openView, which maps a view type to a screen
 * in frameLayoutContent or starts the camera or the scanner. mShownTab records the open tab so
 * that a repeated selection is ignored; setting it to -1 forces the next selection to reopen.
 */
package framework.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.google.api.client.json.gson.GsonFactory
import framework.base.constant.Constant
import framework.base.fragment.CameraCommentFragment
import framework.base.fragment.LoginFragment
import framework.base.fragment.MapViewByLocationFragment
import framework.base.fragment.MapViewFragment
import framework.base.fragment.NoteFragment
import framework.base.fragment.NotificationFragment
import framework.base.fragment.PermissionFragment
import framework.base.fragment.PhotoStreamFragment
import framework.base.fragment.QRScanListFragment
import framework.base.fragment.ReminderFragment
import framework.base.fragment.SettingsFragment
import framework.base.fragment.StartFragment
import framework.base.fragment.TabFragment
import framework.base.fragment.TabLegalFragment
import framework.base.fragment.TabPhotoStreamFragment
import framework.base.fragment.TermsFragment
import framework.base.fragment.TextFragment
import framework.base.fragment.WebViewFragment
import framework.base.model.QRCodeData
import framework.base.rest.ApiService
import framework.base.vbl.CompetitorFragment
import framework.base.vbl.MvpFragment
import framework.chat.ChatListFragment
import framework.chat.MatchmakingListFragment
import framework.chat.UserFragment
import framework.chat.UserListFragment
import framework.helper.model.appconfig.AppConfigModel
import framework.helper.model.appconfig.Configuration
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.ObjectOutputStream

/**
 * The launcher: writes map_any.txt, runs the start sequence of StartUp.Sequences, then shows the
 * main view built from the app config: one tab per MainViewTabBar configuration and the SideMenu
 * views in the action bar's menu.
 */
class MainActivity : BaseActivity() {

    /**
     * Parsed in onCreate before anything reads it; the start sequence, the tab bar and the menu
     * all read from here.
     */
    lateinit var mConfig: AppConfigModel
    /**
     * Index into StartUp.Sequences; starting at -1 makes the first nextStep go to 0.
     */
    private var mStep = -1
    /**
     * The start screen being shown; non-null only while the start sequence runs, which gates
     * fragmentInteraction and the options menu.
     */
    private var mStepFragment: Fragment? = null
    /**
     * The configurations that got a tab, in tab order, so a tab's position indexes this list and
     * not the full configurations list, which may hold skipped entries.
     */
    private val mTabs = ArrayList<Configuration>()
    /**
     * Position of the tab whose screen is shown; -1 means none, so the next selection of any tab
     * opens its screen.
     */
    private var mShownTab = -1
    /**
     * Path of the file the camera writes into, kept for onActivityResult to pass on.
     */
    private var mPhotoPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The same JSON text feeds both copies below, so map_any.txt and mConfig describe the same
        // config.
        val json = assets.open("${ConfigChain.APPCONFIG}.json").bufferedReader().use { it.readText() }
        // Rewritten on every start. Config reads it back with ObjectInputStream, which is why the
        // leaves are Strings inside LinkedHashMap and ArrayList, types that serialize.
        ObjectOutputStream(openFileOutput("map_any.txt", MODE_PRIVATE)).use { it.writeObject(toStringLeaves(JSONObject(json))) }
        mConfig = GsonFactory.getDefaultInstance().createJsonParser(json).parseAndClose(AppConfigModel::class.java)
        // The action bar stays hidden through the start screens; showMainView shows it again.
        supportActionBar?.hide()
        nextStep()
    }

    /** The config as nested maps and lists whose leaves are all Strings. */
    private fun toStringLeaves(value: Any): Any = when (value) {
        is JSONObject -> LinkedHashMap<String, Any>().apply { value.keys().forEach { put(it, toStringLeaves(value.get(it))) } }
        is JSONArray -> ArrayList<Any>().apply { for (i in 0 until value.length()) add(toStringLeaves(value.get(i))) }
        else -> value.toString()
    }

    /**
     * Advances mStep and shows the matching start screen; a name it does not know is skipped by
     * recursing, and running past the end opens the main view. Example: with ["StartFragment",
     * "Splash", "TermsFragment"], StartFragment shows first. Its NEXT skips Splash (mStep 1) and
     * shows TermsFragment (mStep 2), and the next NEXT makes mStep 3 and calls showMainView.
     */
    private fun nextStep() {
        val sequences = mConfig.startUp.sequences
        mStep++
        if (mStep >= sequences.size) return showMainView()
        mStepFragment = when (sequences[mStep]) {
            "StartFragment" -> StartFragment.newInstance()
            "TermsFragment" -> TermsFragment.newInstance()
            "PermissionFragment" -> PermissionFragment.newInstance()
            else -> return nextStep()
        }
        show(mStepFragment!!)
    }

    private fun showMainView() {
        // Clearing mStepFragment ends the start sequence: fragmentInteraction stops filtering by
        // class and onCreateOptionsMenu starts building the menu.
        mStepFragment = null
        supportActionBar?.show()
        // The stored user groups, checked against each tab's visibility; "" when none are stored.
        val groups = PreferenceManager.getDefaultSharedPreferences(this).getString("user_group", "")!!
        val tabLayout = findViewById<TabLayout>(R.id.tabLayoutMain)
        for (configuration in mConfig.mainViewTabBar.configurations) {
            // A throwaway TabFragment is made only to run its visibility check.
            if (isKnown(configuration.viewType) && TabFragment().isTabVisible(configuration.visibility, "isGroupId", groups)) {
                mTabs.add(configuration)
                // Added unselected, so no selection happens before the listener below is attached.
                tabLayout.addTab(tabLayout.newTab().setText(configuration.iconText), false)
            }
        }
        tabLayout.visibility = View.VISIBLE
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = openTab(tab.position)
            override fun onTabReselected(tab: TabLayout.Tab) = openTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
        // Selecting tab 0 after the listener is attached opens the first tab through openTab; with
        // no tabs, getTabAt gives null and nothing opens.
        tabLayout.getTabAt(0)?.select()
        // Rebuilds the options menu now that mStepFragment is null, so the side menu can appear.
        invalidateOptionsMenu()
    }

    private fun openTab(position: Int) {
        // A repeated selection of the shown tab does nothing; onTabReselected also ends here.
        if (position == mShownTab) return
        val configuration = mTabs[position]
        // bigCameraButton makes a tab act as the camera whatever its view type.
        if (configuration.bigCameraButton || configuration.viewType == CAMERA) {
            // The camera is an action, not a screen: the tab shown before stays selected.
            if (mShownTab >= 0) findViewById<TabLayout>(R.id.tabLayoutMain).getTabAt(mShownTab)?.select()
            // The reselection above comes back into openTab, which returns at once because that
            // position equals mShownTab, so the earlier screen stays.
            return startCamera()
        }
        // Set only for screens, so after the camera it still names the earlier tab.
        mShownTab = position
        openView(configuration.viewType, configuration.payload, configuration.iconText)
    }

    /** Whether a view type has a screen (tried with an empty payload) or is the camera or the QR scanner. */
    fun isKnown(viewType: String) = viewType == CAMERA || viewType == QR_SCAN || screen(viewType, "") != null

    /** Shows the screen of a view type in the main frame; false for an unknown view type. */
    fun openView(viewType: String, payload: String, title: String): Boolean {
        if (viewType == CAMERA) {
            startCamera()
            return true
        }
        if (viewType == QR_SCAN) {
            // The device's scanner app, through the common scanner hand-over.
            startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN)
            return true
        }
        // An unknown view type returns false before the title changes, so the bar keeps its title.
        val fragment = screen(viewType, payload) ?: return false
        setBarTitle(title)
        show(fragment)
        return true
    }

    /**
     * Builds a new fragment on each call. isKnown calls it with an empty payload only to test for
     * null, and drops the fragment made there. RemoteContent and Text also get their payload's
     * RemoteContent Url, "" when no entry matches.
     */
    private fun screen(viewType: String, payload: String): Fragment? = when (viewType) {
        "RemoteContent" -> TabFragment.newInstance(payload, remoteContentUrl(payload))
        "Text" -> TextFragment.newInstance(payload, remoteContentUrl(payload))
        "WebView" -> WebViewFragment.newInstance(payload)
        "StreamsList" -> PhotoStreamFragment.newInstance()
        "StreamsListByYear" -> TabPhotoStreamFragment.newInstance()
        "Settings" -> SettingsFragment.newInstance()
        "Legal" -> TabLegalFragment.newInstance()
        "Login" -> LoginFragment.newInstance()
        "PushNotificationsList" -> NotificationFragment.newInstance()
        "RemindersList" -> ReminderFragment.newInstance()
        "QRScanList" -> QRScanListFragment.newInstance()
        "MapByLocation" -> MapViewByLocationFragment.newInstance(Bundle())
        "MapByAddress" -> MapViewFragment.newInstance(payload)
        "User" -> UserFragment.newInstance(Bundle())
        "UsersList" -> UserListFragment()
        "ChatsList" -> ChatListFragment()
        "MatchmakingList" -> MatchmakingListFragment()
        "Competitors" -> CompetitorFragment.newInstance()
        "Mvp" -> MvpFragment.newInstance()
        else -> null
    }

    /** The Url of the app config's RemoteContent entry whose Key is "<payload>_content". */
    private fun remoteContentUrl(payload: String) = mConfig.remoteContent.firstOrNull { it.key == "${payload}_content" }?.url ?: ""

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false shows no menu: none during the start sequence, or unless
        // SideMenu.enabled is exactly the string "true".
        if (mStepFragment != null || mConfig.sideMenu.enabled != "true") return false
        // The item id is the view's index in sideMenu.views, which onOptionsItemSelected uses to
        // find the view again; views with unknown types are left out but keep their indices.
        mConfig.sideMenu.views.forEachIndexed { index, view ->
            if (isKnown(view.viewType)) menu.add(Menu.NONE, index, index, view.title)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // An id with no view behind it goes to the default handling.
        val view = mConfig.sideMenu.views.getOrNull(item.itemId) ?: return super.onOptionsItemSelected(item)
        // A side-menu screen replaces the tab's screen without changing the tab bar, so -1 lets a
        // tap on the still-selected tab reopen it; the camera and the scanner keep the screen and
        // leave mShownTab as it is.
        if (view.viewType != CAMERA && view.viewType != QR_SCAN) mShownTab = -1
        return openView(view.viewType, view.payload, view.title)
    }

    /**
     * The start sequence's NEXT goes on and CANCEL finishes; a screen's FINISH goes back to its tab;
     * anything else goes to the screen shown.
     */
    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        if (mStepFragment != null) {
            // Only the current start screen drives the sequence. Reports from other classes are
            // ignored, and any action other than NEXT and CANCEL is dropped.
            if (javaClass != mStepFragment!!.javaClass) return
            if (action == Constant.NEXT) nextStep() else if (action == Constant.CANCEL) finish()
            return
        }
        // FINISH reopens the selected tab: with mShownTab cleared, select() on the already
        // selected tab passes openTab's check through onTabReselected.
        if (action == DetailActivity.FINISH) {
            val tabLayout = findViewById<TabLayout>(R.id.tabLayoutMain)
            mShownTab = -1
            tabLayout.getTabAt(tabLayout.selectedTabPosition)?.select()
            return
        }
        forwardToShown(action, javaClass)
    }

    /** Takes a picture with the device's camera into a file of the app, then the upload flow. */
    private fun startCamera() {
        // A new file, named by the current time, under filesDir/camera on each call, so pictures
        // do not overwrite each other.
        val file = File(File(filesDir, "camera").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
        mPhotoPath = file.absolutePath
        // FileProvider throws unless a provider with the authority "<package>.fileprovider" covers
        // this path.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The camera app writes into the uri, and the flag grants it write access. Its result
        // carries no image, so mPhotoPath is what locates the picture afterwards.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAMERA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a picture is taken, DetailActivity runs the comment, location and upload flow with
        // the photo's path as its data.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            startActivity(Intent(this, DetailActivity::class.java)
                    .putExtra("data", mPhotoPath).putExtra("fragment", CameraCommentFragment::class.java))
        }
        // The scanned text from the scanner's result; null when the result carries no data.
        val scan = data?.getStringExtra("SCAN_RESULT")
        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK && scan != null) {
            // The scan is reported, then noted as a new entry.
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Sent without waiting on the io scheduler. The result is ignored and errors are only
            // printed, so the note below opens whether or not the send succeeds. realm and
            // username default to "".
            ApiService.createApiService().sendQRCode(prefs.getString("realm", "")!!,
                    JSONObject().put("user", prefs.getString("username", "")).put("scan", scan).toString())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ }, { it.printStackTrace() })
            // DetailActivity passes qrEntry to NoteFragment as its data argument.
            startActivity(Intent(this, DetailActivity::class.java).putExtra("data", "")
                    .putExtra("qrEntry", QRCodeData.QRCodeEntry(scan)).putExtra("fragment", NoteFragment::class.java))
        }
    }

    /**
     * The view type names are matched against the config's view types; the two request codes tell
     * the results apart in onActivityResult.
     */
    companion object {
        const val CAMERA = "Camera"
        const val REQUEST_CAMERA = 21
        const val QR_SCAN = "QRScan"
        const val REQUEST_SCAN = 22
    }
}
