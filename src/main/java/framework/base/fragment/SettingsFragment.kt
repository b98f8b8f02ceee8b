/*
 * Builds a settings screen: it colors labels, switches and icons from a theme configuration, shows
 * the app version and storage use, and saves three toggle switches in the default shared
 * preferences. onViewCreated loads two ConfigChain configurations and reads a serialized map from
 * the private file map_any.txt. The show* methods read those three values, so they can only run
 * after onViewCreated has assigned them. Storage is sized by walking the parent of the files
 * directory. When the Camera config is enabled, tapping the storage row removes the photo_list
 * preference, deletes the contents of the folders listed in folders, and shows the new size. The
 * gallery switch asks for a runtime permission on Marshmallow and later, and
 * onRequestPermissionsResult then saves or reverts the choice.
 */
package framework.base.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import framework.base.ConfigChain
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.AppTheme
import framework.base.dialog.DecisionDialog
import framework.base.setBackgroundColor
import framework.base.setBackgroundImage
import framework.helper.appVersion
import framework.helper.atLeastMarshmallow
import framework.helper.getResId
import framework.helper.toastLong

import java.io.File
import java.io.ObjectInputStream

/**
 * A simple [Fragment] subclass.
 * Use the [SettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class SettingsFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not attached
     * to a host.
     */
    private var mListener: FragmentInteractionListener? = null
    /**
     * Assigned in onViewCreated; showSaveToApp and showSaveToGallery read mAppConfig, so calling
     * them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mAppTheme: ConfigChain
    private lateinit var mAppConfig: ConfigChain
    /**
     * Map read from map_any.txt; its "Settings" entry drives the login and legal row visibility.
     */
    private lateinit var mMap: Map<String, Any>
    /**
     * Log tag used by all the storage-walking methods.
     */
    private val STORAGE_TAG = "STORAGE"

    // Files from android directory
    // don't delete lib folder
    // because libs which have been loaded once are running as long as the app is up
    // they are not being freshly loaded after deletion (possible but need massive effort)
    // deleting them lead to crash.
    private val folders = arrayOf("app_images_full", "app_images_thumb", "app_pdf")

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * The order matters: configurations load first, then theming, then the deserialized map, and
     * only after that do the show* visibility checks run, because they depend on mAppConfig and
     * mMap.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Configurations
        mAppConfig      = ConfigChain(requireContext()).load(ConfigChain.APPCONFIG)
        mAppTheme       = ConfigChain(requireContext()).load(ConfigChain.APPTHEME)
        // Background Color
        val backgroundColor = mAppTheme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.SETTINGSVIEW).getColor(AppTheme.BACKGROUNDCOLOR)
        // Background Image
        val backgroundImage = mAppTheme.reset().getMap(AppTheme.THEME_ASSETS).getString(AppTheme.VIEWSBACKGROUNDIMAGE).mString.length

        // Only the length of the configured image name is tested. A non-empty name loads the
        // drawable literally named "background" from this package, so that drawable must exist
        // whenever the theme names an image. The background color is applied in both branches.
        if (backgroundImage != 0) {
            setBackgroundColor(requireView().findViewById(R.id.frameLayoutRoot), backgroundColor)
            val id: Int = resources.getIdentifier("background", "drawable", requireContext().packageName)
            setBackgroundImage(requireView().findViewById(R.id.imageViewBackground), ResourcesCompat.getDrawable(resources, id, null)!!)
        } else {
            setBackgroundColor(requireView().findViewById(R.id.frameLayoutRoot), backgroundColor)
        }
        // TextViewColor
        val textViewColor = mAppTheme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.SETTINGSVIEW).getColor(AppTheme.CELLACCESSORYITEMCOLOR)
        // The accessory item color goes to the three section headers.
        requireView().findViewById<TextView>(R.id.textViewGeneral).setTextColor(textViewColor)
        requireView().findViewById<TextView>(R.id.textViewInfo).setTextColor(textViewColor)
        requireView().findViewById<TextView>(R.id.textViewLaw).setTextColor(textViewColor)

        // The cell value color is used for the dynamic values: storage size, version number and
        // login name.
        val textViewDatailColor = mAppTheme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.SETTINGSVIEW).getColor(AppTheme.CELLVALUETEXTCOLOR)
        requireView().findViewById<TextView>(R.id.textViewStorageUse).setTextColor(textViewDatailColor)
        requireView().findViewById<TextView>(R.id.textViewVersionNumber).setTextColor(textViewDatailColor)
        requireView().findViewById<TextView>(R.id.textViewLoginName).setTextColor(textViewDatailColor)

        // The subtitle color is shared by row titles, switch labels, the legal and login rows, and
        // the four row icons below.
        val textViewDescriptionColor = mAppTheme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.SETTINGSVIEW).getColor(AppTheme.TABLECELLSUBTITLETEXTCOLOR)
        requireView().findViewById<TextView>(R.id.textViewStorageUseTitle).setTextColor(textViewDescriptionColor)
        requireView().findViewById<TextView>(R.id.textViewVersionNumberTitle).setTextColor(textViewDescriptionColor)
        requireView().findViewById<Switch>(R.id.switchNotification).setTextColor(textViewDescriptionColor)

        requireView().findViewById<Switch>(R.id.switchPhotoApp).setTextColor(textViewDescriptionColor)
        requireView().findViewById<Switch>(R.id.switchPhotoGallery).setTextColor(textViewDescriptionColor)
        requireView().findViewById<TextView>(R.id.textViewImprint).setTextColor(textViewDescriptionColor)
        requireView().findViewById<TextView>(R.id.textViewDataProtection).setTextColor(textViewDescriptionColor)
        requireView().findViewById<TextView>(R.id.textViewTermsOfUse).setTextColor(textViewDescriptionColor)
        requireView().findViewById<TextView>(R.id.textViewLogin).setTextColor(textViewDescriptionColor)

        // SRC_IN replaces each icon's pixels with the given color while keeping the icon's alpha,
        // so the icon shape stays and only its color changes.
        requireView().findViewById<ImageView>(R.id.imageViewImprint).setColorFilter(textViewDescriptionColor, PorterDuff.Mode.SRC_IN)
        requireView().findViewById<ImageView>(R.id.imageViewDataProtection).setColorFilter(textViewDescriptionColor, PorterDuff.Mode.SRC_IN)
        requireView().findViewById<ImageView>(R.id.imageViewTermsOfUse).setColorFilter(textViewDescriptionColor, PorterDuff.Mode.SRC_IN)
        requireView().findViewById<ImageView>(R.id.imageViewLogin).setColorFilter(textViewDescriptionColor, PorterDuff.Mode.SRC_IN)
        // User Defined Config Attributes
        // Read
        var fileInputStream = requireContext().openFileInput("map_any.txt")
        // openFileInput just above throws FileNotFoundException if map_any.txt has not yet been
        // written to the app's private files, so that file must exist before this screen opens.
        var objectInputStream = ObjectInputStream(fileInputStream)
        mMap = objectInputStream.readObject() as Map<String, Any>
        // Closing the object stream also closes the file stream underneath it.
        objectInputStream.close()

        // Initialise app version
        requireView().findViewById<TextView>(R.id.textViewVersionNumber).text = appVersion

        // Storage use
        requireView().findViewById<TextView>(R.id.textViewStorageUse).text = Formatter.formatShortFileSize(requireContext(), analyseStorage(requireContext()))
        // The clear-storage action is only attached when Camera.Enabled is true. Otherwise tapping
        // the storage row does nothing.
        if (mAppConfig.reset().getMap("Camera").getBoolean("Enabled", false).mBoolean) {
            requireView().findViewById<LinearLayout>(R.id.linearLayoutStorage).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The left button is labeled cancel, so a LEFT result returns without changes.
                    // Any other result clears the key and folders and then shows the new size.
                    DecisionDialog(requireContext(), { result -> if (result == DecisionDialog.LEFT) return@DecisionDialog
                        clearSharedPreference()
                        clearApplicationData()
                        // The size is recomputed by walking the disk again after deletion, not by
                        // subtracting the deleted amount.
                        requireView().findViewById<TextView>(R.id.textViewStorageUse).text = Formatter.formatShortFileSize(requireContext(), analyseStorage(requireContext()))
                    }).generate().setButtonLeftName(R.string.cancel).setButtonRightName(R.string.ok).setTitle(R.string.clear_storage_title).setMessage(R.string.clear_storage_message).show()
                }
            })
        }

        // Preference

        val pref = PreferenceManager.getDefaultSharedPreferences(requireContext())

        // The saved value is applied before the listener is attached, so restoring the state does
        // not write back to preferences. If nothing has been stored yet, notifications count as
        // on.
        requireView().findViewById<Switch>(R.id.switchNotification).isChecked = pref.getBoolean("notification_show", true)
        switchColor(requireView().findViewById(R.id.switchNotification), pref.getBoolean("notification_show", true))
        requireView().findViewById<Switch>(R.id.switchNotification).setOnCheckedChangeListener { _, isChecked ->
            pref.edit().putBoolean("notification_show", isChecked).apply()
            switchColor(requireView().findViewById(R.id.switchNotification), isChecked)
        }

        // Visible only when the camera is enabled and the config does not set RemoveSaveToApp.
        if (showSaveToApp()) {
            requireView().findViewById<Switch>(R.id.switchPhotoApp).visibility  = View.VISIBLE
        } else {
            requireView().findViewById<Switch>(R.id.switchPhotoApp).visibility  = View.GONE
        }

        // Saving to the app defaults to on when no value has been stored.
        requireView().findViewById<Switch>(R.id.switchPhotoApp).isChecked = pref.getBoolean("image_save_app", true)
        switchColor(requireView().findViewById(R.id.switchPhotoApp), pref.getBoolean("image_save_app", true))
        requireView().findViewById<Switch>(R.id.switchPhotoApp).setOnCheckedChangeListener { _, isChecked ->
            pref.edit().putBoolean("image_save_app", isChecked).apply()
            switchColor(requireView().findViewById(R.id.switchPhotoApp), isChecked)
        }
        if (showSaveToGallery()) {
            requireView().findViewById<Switch>(R.id.switchPhotoGallery).visibility  = View.VISIBLE
        } else {
            requireView().findViewById<Switch>(R.id.switchPhotoGallery).visibility  = View.GONE
        }
        // Saving to the gallery defaults to off when no value has been stored.
        requireView().findViewById<Switch>(R.id.switchPhotoGallery).isChecked = pref.getBoolean("image_save_gallery", false)
        switchColor(requireView().findViewById(R.id.switchPhotoGallery), pref.getBoolean("image_save_gallery", false))
        // A click listener is used instead of a checked-change listener. By the time onClick
        // fires, the switch has already toggled, so isChecked holds the new state. On Marshmallow
        // and later nothing is saved here; onRequestPermissionsResult saves it after the user
        // answers.
        requireView().findViewById<Switch>(R.id.switchPhotoGallery).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (atLeastMarshmallow()) {
                    // Request code 11 is sent with the permission request.
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 11)
                } else {
                    pref.edit().putBoolean("image_save_gallery", requireView().findViewById<Switch>(R.id.switchPhotoGallery).isChecked).apply()
                    switchColor(requireView().findViewById(R.id.switchPhotoGallery), requireView().findViewById<Switch>(R.id.switchPhotoGallery).isChecked)
                }
            }
        })

        // Legal Settings

        if (showLegalViews()) {
            // Legal rows are shown unless the user map sets RemoveLegalViews to "true".
            requireView().findViewById<LinearLayout>(R.id.linearLayoutLaw).visibility  = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.linearLayoutLaw).visibility  = View.GONE
        }

        // Data Protection
        requireView().findViewById<LinearLayout>(R.id.linearLayoutDataProtection).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val bundle = Bundle()
                // getResId looks up the raw resource id by name. That id travels inside the
                // "bundle" extra to DetailActivity, which is also told to host TermsViewFragment
                // with the given title.
                val content: Int = getResId("privacy_de_de", R.raw::class.java)
                bundle.putInt("content", content)
                startActivity(Intent(context, DetailActivity::class.java).putExtra("bundle", bundle).putExtra("data", "").putExtra("title", resources.getString(R.string.data_protection)).putExtra("fragment", TermsViewFragment::class.java))
            }
        })

        // Imprint
        requireView().findViewById<LinearLayout>(R.id.linearLayoutImprint).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val bundle = Bundle()
                // Same launch pattern as data protection, using the imprint raw resource and
                // title.
                val content: Int = getResId("imprint_de_de", R.raw::class.java)
                bundle.putInt("content", content)
                startActivity(Intent(context, DetailActivity::class.java).putExtra("bundle", bundle).putExtra("data", "").putExtra("title", resources.getString(R.string.imprint)).putExtra("fragment", TermsViewFragment::class.java))
            }
        })
        // Terms of Use
        requireView().findViewById<LinearLayout>(R.id.linearLayoutTermsOfUse).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val bundle = Bundle()
                // Same launch pattern again, using the terms raw resource and title.
                val content: Int = getResId("terms_de_de", R.raw::class.java)
                bundle.putInt("content", content)
                startActivity(Intent(context, DetailActivity::class.java).putExtra("bundle", bundle).putExtra("data", "").putExtra("title", resources.getString(R.string.terms_of_use)).putExtra("fragment", TermsViewFragment::class.java))
            }
        })

        // Secret Button
        requireView().findViewById<LinearLayout>(R.id.linearLayoutAppVersion).setOnClickListener(View.OnClickListener {

        })

        // Login
        if (showLoginView()) {
            // The login row appears only when the user map has Settings.AddLoginView set to
            // "true".
            requireView().findViewById<LinearLayout>(R.id.linearLayoutLogin).visibility  = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.linearLayoutLogin).visibility  = View.GONE
        }
        // An empty name hides the name label, so a user who never logged in sees just the login
        // row title.
        val loginName: String = pref.getString("username", "")!!
        if (loginName.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.textViewLoginName).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textViewLoginName).text = loginName
        } else {
            requireView().findViewById<TextView>(R.id.textViewLoginName).visibility = View.GONE
        }
        requireView().findViewById<LinearLayout>(R.id.linearLayoutLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Unlike the legal rows, this launch passes no bundle or title, only the fragment
                // class to host.
                startActivity(Intent(requireContext(), DetailActivity::class.java).putExtra("data", "").putExtra("fragment", LoginFragment::class.java))
            }
        })
    }

    /**
     * Removes only the photo_list key. The switch preferences and username stay as they are.
     */
    internal fun clearSharedPreference()
    {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit().remove("photo_list").apply()
    }

    /**
     * MULTIPLY tints the drawables instead of replacing them. A checked switch gets colorPrimary
     * on both thumb and track; an unchecked one gets a gray thumb and a light gray track.
     */
    private fun switchColor(switch: Switch, isChecked: Boolean) {
        val switchThumb = switch.thumbDrawable
        val switchTrack = switch.trackDrawable
        val color = ResourcesCompat.getColor(resources, R.color.colorPrimary, null)
        switchThumb.setColorFilter(if (isChecked) color else Color.GRAY, PorterDuff.Mode.MULTIPLY)
        switchTrack.setColorFilter(if (isChecked) color else Color.LTGRAY, PorterDuff.Mode.MULTIPLY)
    }

    /**
     * The requestCode is not checked. If any entry is PERMISSION_DENIED, the switch and preference
     * are forced to false and a toast is shown. Otherwise the switch's current state is saved. An
     * empty grantResults array contains no denial, so it takes the saving branch.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        val pref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            pref.edit().putBoolean("image_save_gallery", false).apply()
            requireView().findViewById<Switch>(R.id.switchPhotoGallery).isChecked = false
            switchColor(requireView().findViewById(R.id.switchPhotoGallery), false)
            requireContext().toastLong("Zugriff auf externen Speicher wurde nicht gew\u00e4hrt.")
        } else {
            pref.edit().putBoolean("image_save_gallery", requireView().findViewById<Switch>(R.id.switchPhotoGallery).isChecked).apply()
            switchColor(requireView().findViewById(R.id.switchPhotoGallery), requireView().findViewById<Switch>(R.id.switchPhotoGallery).isChecked)
        }
    }


    fun clearApplicationData() {
        // The parent of cacheDir is the app's data directory, the same root that analyseStorage
        // walks.
        val packageDir = File(requireContext().cacheDir.parent)

        if (packageDir.exists()) {
            // Only children whose names appear in folders are passed to deleteFile. Every other
            // entry of the data directory is left alone.
            for (name in packageDir.list()) {
                // don't delete lib folder
                // because libs which have been loaded once are running as long as the app is up
                // they are not being freshly loaded after deletion (possible but need massive effort)
                // deleting them lead to crash.

                if (name != "lib" && folders.contains(name)) {
                    // deleteFile only calls delete on non-directories, so each listed folder stays
                    // in place with its files removed.
                    deleteFile(File(packageDir, name))
                }
            }
        }
    }

    /**
     * Recursively deletes files below the given path and returns true only if every file deletion
     * succeeded. A null argument returns true.
     */
    fun deleteFile(file: File?): Boolean {
        var deletedAll = true
        if (file != null) {
            if (file.isDirectory) {
                val children = file.list()
                for (j in children.indices) {
                    // The recursive call comes first in the && so that one failed deletion does
                    // not short-circuit the remaining siblings. For example, children [a, b] where
                    // a fails still try to delete b, and the result is false.
                    deletedAll = deleteFile(File(file, children[j])) && deletedAll
                }
            } else {
                deletedAll = file.delete()
            }
        }
        return deletedAll
    }

    /**
     * Returns the browseFiles total for the data directory. The browseFilesAll total is computed
     * only to be logged.
     */
    fun analyseStorage(context: Context) : Long {
        var storage: Long = 0

        // The parent of filesDir is the app's data directory. Wrapping it in a new File only
        // serves to reach its parent.
        val appDir = File(context.filesDir.toString()).parentFile

        // Appfolder
        storage = browseFiles(appDir)

        Log.d(STORAGE_TAG, "App uses " + Formatter.formatShortFileSize(context, storage))

        val storageAll = browseFilesAll(appDir)

        Log.d(STORAGE_TAG, "App total uses " + Formatter.formatShortFileSize(context, storageAll))

        return storage
    }

    /**
     * Adds the length of every entry in the directory but descends only into subdirectories named
     * in folders. Other directories add just their own entry length. For example, a root holding
     * app_pdf with files of 100 and 200 bytes plus a directory "files" counts length(app_pdf) +
     * 300 + length(files), without the contents of "files".
     */
    private fun browseFiles(directory: File): Long {
        var storage: Long = 0
        for (file in directory.listFiles()) {
            Log.d(STORAGE_TAG, "${directory.absolutePath}/${file.name} uses ${Formatter.formatShortFileSize(context, file.length())}")
            // Is the file a directory?
            if (file.isDirectory && folders.contains(file.name)) {
                storage += file.length()
                storage += browseFiles(file)
            } else {
                storage += file.length()
            }
        }
        Log.d(STORAGE_TAG, "${directory.absolutePath} uses ${Formatter.formatShortFileSize(context, storage)}")
        return storage
    }

    /**
     * Adds the length of every entry. For each subdirectory it also adds the result of browseFiles
     * on that subdirectory, so deeper levels follow browseFiles' folder filter.
     */
    private fun browseFilesAll(directory: File): Long {
        var storage: Long = 0
        for (file in directory.listFiles()) {
            storage += file.length()
            Log.d(STORAGE_TAG, "${directory.absolutePath}/${file.name} uses ${file.length()} bytes")
            // Is the file a directory?
            if (file.isDirectory) {
                storage += browseFiles(file)
            }
        }
        Log.d(STORAGE_TAG, "${directory.absolutePath} uses $storage bytes")
        return storage
    }

    /**
     * Does nothing while detached. Otherwise it passes the action and this fragment's class to the
     * host.
     */
    fun onButtonPressed(action: Int) {
        if (mListener != null) {
            mListener!!.fragmentInteraction(action, javaClass)
        }
    }

    /**
     * Attaching to a host that is not a FragmentInteractionListener throws, so the host activity
     * must implement that interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Reads Settings.AddLoginView from the user map as a String. parseBoolean is true only for
     * "true", ignoring case, so "TRUE" gives true and "yes" gives false. A missing Settings entry,
     * a missing key, or a non-String value throws inside the try and gives false.
     */
    fun showLoginView() : Boolean {
        // Was user defined
        try {
            val map = mMap["Settings"] as Map<String, Any>
            return java.lang.Boolean.parseBoolean(map["AddLoginView"] as String)
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Inverse of RemoveLegalViews, but the fallback is the opposite: any failure to read the
     * value, including a missing key, returns true, so the legal rows stay visible.
     */
    fun showLegalViews() : Boolean {
        // Was user defined
        try {
            val map = mMap["Settings"] as Map<String, Any>
            val removeLegalViews: Boolean = java.lang.Boolean.parseBoolean(map["RemoveLegalViews"] as String)
            return !removeLegalViews
        } catch (e: Exception) {
            return true
        }
    }

    /**
     * True only when Camera.Enabled is true and Settings.RemoveSaveToApp is not true. Both lookups
     * default to false when absent.
     */
    fun showSaveToApp() : Boolean {
        // Was user defined
        if (mAppConfig.reset().getMap("Camera").getBoolean("Enabled", false).mBoolean) {
            if (!mAppConfig.reset().getMap("Settings").getBoolean("RemoveSaveToApp", false).mBoolean) {
                return true
            }
        }
        return false
    }

    /**
     * Same rule as showSaveToApp, checking Settings.RemoveSaveToPhotoalbum instead.
     */
    fun showSaveToGallery() : Boolean {
        // Was user defined
        if (mAppConfig.reset().getMap("Camera").getBoolean("Enabled", false).mBoolean) {
            if (!mAppConfig.reset().getMap("Settings").getBoolean("RemoveSaveToPhotoalbum", false).mBoolean) {
                return true
            }
        }
        return false
    }

    override fun onClick(view: View?) {}

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         */
        fun newInstance(): SettingsFragment {
            // No arguments are put on the fragment; all its state comes from configuration, files
            // and preferences in onViewCreated.
            return SettingsFragment()
        }
    }
}
