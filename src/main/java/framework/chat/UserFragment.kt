/*
 * Shows a user profile screen that works in two modes: the signed-in user's own profile, built
 * from values in the default shared preferences with edit controls, or another user's profile
 * built from a Model.User passed in the fragment arguments, with chat and favourite buttons.
 * onActivityCreated picks the mode and fills the header, and onResume then builds the two tag
 * lists for the same mode. Edits to the two properties, the contact switch and the avatar go
 * through ApiService with RxJava, and the preferences are written only after the server accepts
 * the change. The one disposable field holds the request that is in flight so that onDestroyView
 * can cancel it.
 */
package framework.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso

import framework.base.DetailActivity
import framework.base.R
import framework.base.constant.App
import framework.base.dialog.DecisionDialog
import framework.base.dialog.InputDialog
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.rest.Model.User
import framework.base.tag.TagFragment
import framework.base.tag.adapter.TagDisplayAdapter
import framework.base.util.Authorization
import framework.helper.cleanPackageName
import framework.helper.setImageByIdentifier
import framework.helper.toast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.Random

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * Must be created through newInstance so that the user bundle sits under the key onActivityCreated
 * reads, and the layout must be inflated in onCreateView before onActivityCreated calls
 * requireView.
 */
class UserFragment : Fragment(), View.OnClickListener {
    /**
     * The four placeholder texts are reset to empty and then chosen per app in onActivityCreated;
     * they must be set before showOwnProfile or the other-user branch reads them.
     */
    private lateinit var mPropertyOnePlaceholder: String
    private lateinit var mPropertyTwoPlaceholder: String
    private lateinit var mPropertyInfoOnePlaceholder: String
    private lateinit var mPropertyInfoTwoPlaceholder: String
    /**
     * Set in onActivityCreated and read in onResume to choose between tags from preferences and
     * tags from user, so onActivityCreated must run first.
     */
    private var mShowOwnProfile = false
    /**
     * Stays uninitialized when no user was passed, which selects the own-profile mode; only the
     * other-user code paths read it.
     */
    lateinit var user: Model.User

    /**
     * Holds only the latest request from updateProperty or sendAvatar, since each call overwrites
     * it.
     */
    var disposable: Disposable? = null
    private var viewModel: User? = null
    /**
     * Built on first use, so nothing is created for a profile that sends no request.
     */
    val apiService: ApiService by lazy { ApiService.create() }

    /**
     * Matches the clicked view by comparing it with the buttons looked up in the inflated layout;
     * these listeners are registered only in the other-user branch of onActivityCreated.
     */
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<Button>(R.id.buttonChatStart)) {
            val id = PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "")

            // Without a stored own id no channel can be formed, so the click then does nothing.
            if (!id.isNullOrEmpty()) {
                val intent = Intent(context, DetailActivity::class.java)
                // generate channel id
                val channelID = "${id.uppercase(Locale.getDefault())}/${user.userId.uppercase(Locale.getDefault())}"
                // The channel id puts the own id first, both upper-cased: own id "ab12" and shown
                // user "cd34" give "AB12/CD34".
                startActivity(
                    intent.putExtra("channelId", channelID).putExtra("data", "")
                        .putExtra("fragment", ChatFragment::class.java)
                )
            }
        } else if (v == requireView().findViewById<Button>(R.id.buttonFavoritesAdd)) {
            addRemoveUserFavorite()
        }
    }

    /**
     * Favourite ids are stored lower-cased, so "AbC" is looked up as "abc" and case differences in
     * ids never create two entries.
     */
    private fun isUserFavorite(userId: String): Boolean {
        val favoritesList = loadData()
        return favoritesList.contains(userId.lowercase(Locale.getDefault()))
    }

    /**
     * Toggles the shown user in the stored favourites: present means removed, absent means added,
     * and adding an id that is present is ruled out by the check.
     */
    private fun addRemoveUserFavorite() {
        var favoritesList = loadData()

        if (isUserFavorite(user.userId)) {
            favoritesList = removeUserFromList(favoritesList)
        } else {
            favoritesList.add(user.userId.lowercase(Locale.getDefault()))
        }

        // The set is stored before the indicator is refreshed, because showHideFavoriteIndicator
        // reads the preferences again rather than using this set.
        storeData(favoritesList)
        showHideFavoriteIndicator()
    }

    /**
     * Changes the given set in place and returns the same set.
     */
    private fun removeUserFromList(userList: MutableSet<String>): MutableSet<String> {
        userList.remove(user.userId.lowercase(Locale.getDefault()))
        return userList
    }

    /**
     * Replaces the whole stored favourites set; callers pass a copy from loadData, never the set
     * the preferences handed out.
     */
    fun storeData(userList: MutableSet<String>) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("user_favorites", userList).apply()
    }

    /**
     * With no stored favourites it returns an empty set, so callers never deal with null.
     */
    fun loadData(): MutableSet<String> {
        // work on a copy, the set returned by the preferences must not be modified
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("user_favorites", null)
            ?.let { LinkedHashSet(it) } ?: LinkedHashSet()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_fragment, container, false)
    }

    private fun getRandomString(sizeOfRandomString: Int): String {
        val random = Random()
        val sb = StringBuilder(sizeOfRandomString)
        for (i in 0 until sizeOfRandomString)
            sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
        return sb.toString()
    }

    /**
     * Fills the header once the view exists; it chooses own-profile mode when no user was passed
     * or when the passed user's id matches the stored "user_id" ignoring case.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every field is reset first, so a package that matches neither case below leaves all
        // placeholders empty.
        mShowOwnProfile = false
        mPropertyOnePlaceholder = ""
        mPropertyTwoPlaceholder = ""
        mPropertyInfoOnePlaceholder = ""
        mPropertyInfoTwoPlaceholder = ""

        // The placeholder texts depend on which app the package name reduces to; both cases set
        // all four fields.
        when (cleanPackageName(requireContext().packageName)) {
            App.HORIZONT -> {
                mPropertyOnePlaceholder = getString(R.string.company_name)
                mPropertyTwoPlaceholder = getString(R.string.position)
                mPropertyInfoOnePlaceholder = getString(R.string.enter_company_name)
                mPropertyInfoTwoPlaceholder = getString(R.string.enter_position)
            }
            App.TAKEAWAY -> {
                mPropertyOnePlaceholder = getString(R.string.info_no_office)
                mPropertyTwoPlaceholder = getString(R.string.info_no_departement)
                mPropertyInfoOnePlaceholder = getString(R.string.enter_location_office)
                mPropertyInfoTwoPlaceholder = getString(R.string.enter_departement)
            }
        }

        // newInstance nests the caller's bundle under "bundle", and the user is read from that
        // inner bundle under "user".
        val bundle = arguments?.getBundle("bundle")
        bundle?.getSerializable("user")?.let {
            user = it as Model.User
        }

        // The lateinit check decides the mode; reading user before this point would throw when
        // nothing was passed.
        if (!::user.isInitialized) {
            showOwnProfile()

            mShowOwnProfile = true
        } else {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

            // A user opened from a list who is the signed-in user still gets the editable own
            // profile.
            if (user.userId.equals(sharedPref.getString("user_id", ""), ignoreCase = true)) {
                showOwnProfile()
                mShowOwnProfile = true
            } else {
                // The edit controls are hidden for another user's profile, so only showOwnProfile
                // ever shows them.
                requireView().findViewById<Button>(R.id.buttonEditPropertyOne).visibility = View.GONE
                requireView().findViewById<Button>(R.id.buttonEditPropertyTwo).visibility = View.GONE
                requireView().findViewById<Button>(R.id.buttonEditTagsOffering).visibility = View.GONE
                requireView().findViewById<Button>(R.id.buttonEditTagsSeekingFor).visibility = View.GONE
                requireView().findViewById<Switch>(R.id.switchContactAllowed).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.textViewUserName).text = user.firstname + " " + user.lastname

                // An empty property shows the placeholder, for example an empty property1 shows
                // the company-name text in the HORIZONT app.
                requireView().findViewById<TextView>(R.id.textViewPropertyOne).text =
                    user.property1.ifEmpty { mPropertyOnePlaceholder }
                requireView().findViewById<TextView>(R.id.textViewPropertyTwo).text =
                    user.property2.ifEmpty { mPropertyTwoPlaceholder }

                // The chat button is made visible only when contactAllowed is exactly 1; any other
                // value leaves the layout's own visibility.
                if (user.contactAllowed == 1) {
                    requireView().findViewById<Button>(R.id.buttonChatStart).visibility = View.VISIBLE
                }
                requireView().findViewById<Button>(R.id.buttonFavoritesAdd).visibility = View.VISIBLE

                requireView().findViewById<Button>(R.id.buttonChatStart).setOnClickListener(this)
                requireView().findViewById<Button>(R.id.buttonFavoritesAdd).setOnClickListener(this)

                // Loads the drawable named "icon_buddy" by name into the favourite card's image.
                setImageByIdentifier(
                    context,
                    "icon_buddy",
                    requireView().findViewById(R.id.imageViewFavorite)
                )

                // Sets the favourite card and button label from the stored favourites before any
                // click.
                showHideFavoriteIndicator()

                // The placeholder drawable is found by name at runtime, so each app package must
                // ship a drawable called placeholder_avatar.
                val identifier = resources.getIdentifier(
                    "placeholder_avatar",
                    "drawable",
                    requireContext().packageName
                )

                // An empty avatar URL is turned into null, which Picasso treats as no request and
                // shows the placeholder instead.
                Picasso.get()
                    .load(if (user.avatarUrl.isNullOrEmpty()) null else user.avatarUrl)
                    .placeholder(identifier)
                    .error(identifier)
                    .into(requireView().findViewById<ImageView>(R.id.imageViewUser))
            }
        }
    }

    /**
     * Shows the favourite card and a "remove" label when the shown user is stored as a favourite,
     * otherwise hides the card and shows "add"; it needs user to be initialized.
     */
    private fun showHideFavoriteIndicator() {
        if (isUserFavorite(user.userId)) {
            requireView().findViewById<MaterialCardView>(R.id.materialCardViewFavorite).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.buttonFavoritesAdd).text =
                getString(R.string.favorites_remove)
        } else {
            requireView().findViewById<MaterialCardView>(R.id.materialCardViewFavorite).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonFavoritesAdd).text =
                getString(R.string.favorites_add)
        }
    }

    /**
     * Builds the own profile from preferences only and makes visible and wires every edit control;
     * it never reads user, so it works when no user was passed.
     */
    private fun showOwnProfile() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        // Missing names come back as empty strings, so an empty profile shows a single space.
        val userName = sharedPref.getString("first_name", "") + " " + sharedPref.getString("last_name", "")

        requireView().findViewById<TextView>(R.id.textViewUserName).text = userName

        // An empty stored property shows the placeholder, which the edit dialogs later recognise
        // and clear.
        requireView().findViewById<TextView>(R.id.textViewPropertyOne).text =
            if (sharedPref.getString("property_one", "")!!
                    .isEmpty()
            ) mPropertyOnePlaceholder
            else sharedPref.getString("property_one", "")

        requireView().findViewById<TextView>(R.id.textViewPropertyTwo).text =
            if (sharedPref.getString("property_two", "")!!
                    .isEmpty()
            ) mPropertyTwoPlaceholder
            else sharedPref.getString("property_two", "")

        // The switch is set before its listener is attached, so this first setting sends nothing.
        requireView().findViewById<Switch>(R.id.switchContactAllowed).isChecked =
            sharedPref.getBoolean("contact_allowed", false)

        // Read here but loaded into the image view only at the end, after all listeners are set.
        val avatarUrl = sharedPref.getString("user_avatar_url", "")

        requireView().findViewById<TextView>(R.id.textViewEditAvatar).visibility = View.VISIBLE

        requireView().findViewById<Button>(R.id.buttonEditTagsOffering).visibility = View.VISIBLE
        // Both tag buttons open DetailActivity with TagFragment and differ only in the type extra,
        // OFFERING or SEEKINGFOR.
        requireView().findViewById<Button>(R.id.buttonEditTagsOffering).setOnClickListener {
            val intent = Intent(requireContext(), DetailActivity::class.java)
            intent.putExtra("type", TagFragment.OFFERING)
            intent.putExtra("data", "")
            intent.putExtra("fragment", TagFragment::class.java)
            intent.putExtra("title", "")
            startActivity(intent)
        }
        requireView().findViewById<Button>(R.id.buttonEditTagsSeekingFor).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonEditTagsSeekingFor).setOnClickListener {
            val intent = Intent(requireContext(), DetailActivity::class.java)
            intent.putExtra("type", TagFragment.SEEKINGFOR)
            intent.putExtra("data", "")
            intent.putExtra("fragment", TagFragment::class.java)
            intent.putExtra("title", "")
            startActivity(intent)
        }

        requireView().findViewById<Button>(R.id.buttonEditPropertyOne).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonEditPropertyOne).setOnClickListener {
            // The dialog is prefilled with the shown text, or left empty while the placeholder is
            // shown, and saving sends it as "property1".
            InputDialog(requireContext()) { button: Int, text: String -> if (button == DecisionDialog.RIGHT) updateProperty("property1", text) }
                .generate()
                .setTitle(mPropertyInfoOnePlaceholder)
                .setButtonLeftName(getString(R.string.cancel))
                .setButtonRightName(getString(R.string.save))
                .setText(requireView().findViewById<TextView>(R.id.textViewPropertyOne).text.toString().takeUnless { it == mPropertyOnePlaceholder } ?: "")
                .show()
        }

        requireView().findViewById<Button>(R.id.buttonEditPropertyTwo).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonEditPropertyTwo).setOnClickListener {
            // Same flow as the first property, sent as "property2".
            InputDialog(requireContext()) { button: Int, text: String -> if (button == DecisionDialog.RIGHT) updateProperty("property2", text) }
                .generate()
                .setTitle(mPropertyInfoTwoPlaceholder)
                .setButtonLeftName(getString(R.string.cancel))
                .setButtonRightName(getString(R.string.save))
                .setText(requireView().findViewById<TextView>(R.id.textViewPropertyTwo).text.toString().takeUnless { it == mPropertyTwoPlaceholder } ?: "")
                .show()
        }

        requireView().findViewById<Switch>(R.id.switchContactAllowed).visibility = View.VISIBLE
        // Each user toggle sends "1" or "0" as "contactable"; the stored flag is changed only when
        // the server accepts it.
        requireView().findViewById<Switch>(R.id.switchContactAllowed)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                // putting the switch back after a failed send leaves nothing to send
                if (isChecked == sharedPref.getBoolean("contact_allowed", false)) return@setOnCheckedChangeListener
                // A checked switch sends "1" and an unchecked one sends "0".
                val contactAllowed = if (isChecked) "1" else "0"

                requireView().findViewById<Switch>(R.id.switchContactAllowed).isEnabled = true

                updateProperty("contactable", contactAllowed)
            }

        // Tapping the avatar opens a chooser for picking an image; the result returns to
        // onActivityResult under REQUEST_PICK_PICTURE.
        requireView().findViewById<ImageView>(R.id.imageViewUser).setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.putExtra("crop", "true")
            intent.putExtra("aspectX", 100)
            intent.putExtra("aspectY", 100)
            intent.putExtra("outputX", 256)
            intent.putExtra("outputY", 356)

            // When no app can handle the chooser, the exception is only logged and the avatar
            // stays unchanged.
            try {
                intent.putExtra("return-data", true)
                startActivityForResult(
                    Intent.createChooser(intent, "Select Picture"),
                    REQUEST_PICK_PICTURE
                )
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }

        val identifier = resources.getIdentifier(
            "placeholder_avatar",
            "drawable",
            requireContext().packageName
        )

        Picasso.get()
            .load(if (avatarUrl.isNullOrEmpty()) null else avatarUrl)
            .placeholder(identifier)
            .error(identifier)
            .into(requireView().findViewById<ImageView>(R.id.imageViewUser))
    }

    /**
     * Sends one property as a JSON object, for example updateProperty("property1", "Acme") sends
     * {"property1":"Acme"}, then on success mirrors it into the view and preferences.
     */
    fun updateProperty(property: String, text: String) {
        val jsonObject = JSONObject()
        jsonObject.put(property, text)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        // A missing authorization key throws here, before any request is made and before
        // disposable is replaced.
        val authorization =
            Authorization(requireContext()).key ?: throw NullPointerException()

        // The user id is upper-cased for the request, so a stored "ab12" is sent as "AB12"; the
        // realm comes from preferences and may be empty.
        disposable = apiService.sendProperty(
            authorization,
            sharedPref.getString("realm", ""),
            sharedPref.getString("user_id", "")!!.uppercase(Locale.getDefault()),
            property,
            jsonObject.toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Maps the server names to preference keys: property1 to property_one, property2
                // to property_two and contactable to the contact_allowed flag, which is true only
                // for "1".
                when (property) {
                    "property1" -> {
                        requireView().findViewById<TextView>(R.id.textViewPropertyOne).text = text
                        sharedPref.edit().putString("property_one", text).apply()
                    }
                    "property2" -> {
                        requireView().findViewById<TextView>(R.id.textViewPropertyTwo).text = text
                        sharedPref.edit().putString("property_two", text).apply()
                    }
                    "contactable" -> {
                        val contactAllowed = text == "1"
                        sharedPref.edit().putBoolean("contact_allowed", contactAllowed).apply()
                    }
                }

                // Both outcomes set all three edit controls enabled, so the controls end enabled
                // whether the request succeeds or fails.
                requireView().findViewById<Button>(R.id.buttonEditPropertyOne).isEnabled = true
                requireView().findViewById<Button>(R.id.buttonEditPropertyTwo).isEnabled = true
                requireView().findViewById<Switch>(R.id.switchContactAllowed).isEnabled = true
            }, {
                // On failure the switch is put back to the opposite of what was sent: a failed "1"
                // sets it unchecked and a failed "0" sets it checked.
                if (property == "contactable") {
                    val contactAllowed = text == "0"
                    requireView().findViewById<Switch>(R.id.switchContactAllowed).isChecked =
                        contactAllowed
                }

                requireView().findViewById<Switch>(R.id.switchContactAllowed).isEnabled = true
                requireView().findViewById<Button>(R.id.buttonEditPropertyOne).isEnabled = true
                requireView().findViewById<Button>(R.id.buttonEditPropertyTwo).isEnabled = true
                // The property text and preferences are left unchanged on failure, so the screen
                // keeps the last value the server accepted.
                toast(requireContext(), getString(R.string.error_sending_data))
            })
    }

    /**
     * Writes the bitmap to a JPEG file via generateThumbnail and uploads it; on success the URL
     * the server returns becomes the stored avatar URL.
     */
    fun sendAvatar(bitmap: Bitmap) {
        val imageBody: RequestBody =
            RequestBody.create(MediaType.parse("image/jpeg"), generateThumbnail(bitmap))

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        // The authorization key is checked only inside the realm branch, so a missing key throws
        // only when a request would be made.
        val authorization = Authorization(requireContext()).key
        val realm = sharedPref.getString("realm", "")
        if (realm != null) {
            disposable = apiService.sendAvatar(
                authorization ?: throw NullPointerException(),
                realm,
                sharedPref.getString("user_id", "")!!.uppercase(Locale.getDefault()),
                imageBody
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The new URL is stored before loading, so a later showOwnProfile shows the
                    // uploaded avatar.
                    sharedPref.edit().putString("user_avatar_url", it).apply()

                    val identifier = resources.getIdentifier(
                        "placeholder_avatar",
                        "drawable",
                        requireContext().packageName
                    )

                    Picasso.get()
                        .load(if (it.isNullOrEmpty()) null else it)
                        .placeholder(identifier)
                        .error(identifier)
                        .into(requireView().findViewById<ImageView>(R.id.imageViewUser))
                }, {
                    toast(requireContext(), getString(R.string.error_sending_photo))
                })
        } else {
            // With no realm nothing is sent and no request is held.
            disposable = null
        }
    }

    /**
     * Only successful picks for REQUEST_PICK_PICTURE are handled; cancelled picks and other
     * request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_PICK_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A null result intent makes data!! throw, and that exception, like a failed
                    // decode, is caught below and only logged.
                    var bitmap = MediaStore.Images.Media.getBitmap(
                        requireContext().contentResolver,
                        data!!.data
                    )

                    // The picked image is cropped to 400 by 400 before it is shown and uploaded.
                    bitmap = scaleThumbNail(bitmap, 400)

                    // The image view shows the new picture at once, before the upload finishes,
                    // and keeps it even if the upload fails.
                    requireView().findViewById<ImageView>(R.id.imageViewUser)
                        .setImageBitmap(bitmap)

                    sendAvatar(bitmap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Saves the bitmap as a JPEG in the app-private "avatar" directory under the fixed name
     * "avatar", so each upload overwrites the previous file.
     */
    fun generateThumbnail(bitmap: Bitmap): File {
        // getDir creates the directory when it is missing, so the mkdirs branch below covers only
        // an unexpected absence.
        val path = requireContext().getDir("avatar", Context.MODE_PRIVATE)
        if (!path.exists()) {
            if (!path.mkdirs()) {
                Log.e("ImageSaver", "Error creating directory $path")
            }
        }

        val file = File(path, "avatar")
        // Returns false when the file already exists, which is expected on the second and later
        // uploads.
        file.createNewFile()

        val bos = ByteArrayOutputStream()
        // Quality 80 of 100 gives a smaller file than full quality.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)

        val bitmapData = bos.toByteArray()

        // FileOutputStream truncates the existing file, so no bytes from an older, larger avatar
        // remain, and use closes the stream on success or error.
        FileOutputStream(file).use { fos ->
            fos.write(bitmapData)
            fos.flush()
        }

        return file
    }

    /**
     * Center-crops the bitmap to a square of resizeImage by resizeImage; if that throws, the
     * original bitmap is returned unchanged.
     */
    private fun scaleThumbNail(bitmap: Bitmap, resizeImage: Int): Bitmap {
        var thumbnail = bitmap
        try {
            // OPTIONS_RECYCLE_INPUT frees the source bitmap, so callers must use only the returned
            // bitmap afterwards.
            thumbnail = ThumbnailUtils.extractThumbnail(bitmap, resizeImage, resizeImage, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return thumbnail
    }

    companion object {
        private const val ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm"
        /**
         * The request code that onActivityResult matches for the image pick.
         */
        private const val REQUEST_PICK_PICTURE = 0

        /**
         * Wraps the caller's bundle, which is expected to hold a serializable Model.User under
         * "user" or nothing for the own profile.
         */
        fun newInstance(bundle: Bundle): UserFragment {
            val bundleNew = Bundle()
            bundleNew.putBundle("bundle", bundle)

            val fragment = UserFragment()
            fragment.arguments = bundleNew
            return fragment
        }
    }

    /**
     * Disposing before the view goes keeps request callbacks from calling requireView, which
     * throws once the view is destroyed.
     */
    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Rebuilds both tag lists on each resume, so whatever the preferences hold when the user
     * returns from the tag screens is shown.
     */
    override fun onResume() {
        super.onResume()

        var offeringArrayList = ArrayList<String>()
        var seekingForArrayList = ArrayList<String>()

        // The own tags come from two string sets in preferences, with an empty set when a key is
        // missing.
        if (mShowOwnProfile) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

            seekingForArrayList.addAll(
                sharedPref.getStringSet(
                    "set_tags_seeking_for",
                    LinkedHashSet<String>()
                )!!.toMutableList()
            )
            offeringArrayList.addAll(
                sharedPref.getStringSet(
                    "set_tags_offering",
                    LinkedHashSet<String>()
                )!!.toMutableList()
            )
        } else {
            // Another user's tags are comma-separated strings, so "kotlin,android" gives two tags;
            // an empty string is skipped because splitting it would give one empty tag.
            if (user.tagsSeekingFor.isNotEmpty()) {
                seekingForArrayList.addAll(user.tagsSeekingFor.split(","))
                requireView().findViewById<TextView>(R.id.textViewSeekingFor).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.textViewSeekingFor).visibility = View.GONE
            }

            if (user.tagsOffering.isNotEmpty()) {
                offeringArrayList.addAll(user.tagsOffering.split(","))
                requireView().findViewById<TextView>(R.id.textViewOffering).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.textViewOffering).visibility = View.GONE
            }
        }

        // seekingFor
        var selectedTags: ArrayList<String> = arrayListOf()
        // Each list gets a fresh, empty selection list and a click callback that does nothing, so
        // the tags are only displayed.
        val seekingForAdapter =
            TagDisplayAdapter(0, seekingForArrayList, selectedTags) { }
        // Each list gets its own FlexboxLayoutManager, because one layout manager cannot serve two
        // RecyclerViews; tags start at the left and wrap to new lines.
        val flexboxLayoutManagerSeekingFor = FlexboxLayoutManager(context)
        flexboxLayoutManagerSeekingFor.justifyContent = JustifyContent.FLEX_START
        flexboxLayoutManagerSeekingFor.flexWrap = FlexWrap.WRAP
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTagsSeekingFor)
            .layoutManager = flexboxLayoutManagerSeekingFor
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTagsSeekingFor)
            .adapter = seekingForAdapter

        // offering
        selectedTags = arrayListOf()
        val offeringAdapter =
            TagDisplayAdapter(0, offeringArrayList, selectedTags) { }
        val flexboxLayoutManagerOffering = FlexboxLayoutManager(context)
        flexboxLayoutManagerOffering.justifyContent = JustifyContent.FLEX_START
        flexboxLayoutManagerOffering.flexWrap = FlexWrap.WRAP
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTagsOffering)
            .layoutManager = flexboxLayoutManagerOffering
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTagsOffering)
            .adapter = offeringAdapter
    }
}
