/*
 * Shows one piece of remote text content inside a holder layout. It first shows a loading layout,
 * then takes its text from one of three sources: text passed in directly, a JSON response cached
 * in default shared preferences under "<payload>_content", or a download through ApiService with
 * RxJava. Each item goes through loginChecker, which either shows a login prompt or calls
 * displayContent. displayContent adds the text layout, applies the theme, styles the text, loads
 * an optional head image and sets up the bottom button from a behaviour string. Reminders live as
 * Gson JSON under the "reminder" preference, and each change to them is followed by another
 * addRemoveReminder call that relabels and rebinds the button.
 */
package framework.base.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import framework.base.Config
import framework.base.ConfigChain
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.setBackgroundColor
import framework.base.setBackgroundImage
import framework.base.setTextColor
import framework.base.VideoFullScreenActivity
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.dialog.DecisionDialog
import framework.base.model.ReminderData.ReminderEntry
import framework.base.model.ReminderData.ReminderList
import framework.base.rest.ApiService
import framework.base.rest.Model.RemoteContent
import framework.base.rest.Model.RemoteContentItem
import framework.base.util.ImageTransformation
import framework.helper.DateHelper
import framework.helper.NotificationUtils
import framework.helper.PseudoMarkDown
import framework.helper.parseStringToDate
import framework.helper.replaceUrl
import framework.helper.toast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.InputStream
import java.io.ObjectInputStream

class TextFragment : Fragment(), View.OnClickListener {

    companion object {
        /**
         * The payload becomes the prefix of the preference key checked for cached content, and
         * both values are copied into any reminder saved from this fragment; the url is only
         * fetched when no cached content exists.
         */
        fun newInstance(payload: String, url: String): TextFragment {
            val args = Bundle()
            args.putString("payload", payload)
            args.putString("url", url)
            val fragment = TextFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Stores only "content", so onViewCreated returns before it reads "payload" or "url".
         */
        fun newInstance(content: String): TextFragment {
            val args = Bundle()
            args.putString("content", content)
            val fragment = TextFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private var mListener: FragmentInteractionListener? = null
    /**
     * Holds the subscription started by loadRemoteContent so that onDestroyView can dispose it.
     */
    var disposable: Disposable? = null
    /**
     * Both services are created on first use. downloadService handles URLs that contain the
     * {DownloadBase} and {realm} placeholders, and customService handles every other URL.
     */
    val downloadService: ApiService by lazy { ApiService.createDownloadService() }
    val customService: ApiService by lazy { ApiService.createCustomService() }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The holder contains frameLayoutHolder, which receives the loading layout here and the
        // text layout later from displayContent.
        return inflater.inflate(R.layout.fragment_holder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // inflate with a root and no attach flag adds layout_loading as a child of
        // frameLayoutHolder. displayContent adds fragment_text to the same holder without removing
        // this child.
        LayoutInflater.from(context).inflate(
                R.layout.layout_loading,
                requireView().findViewById(R.id.frameLayoutHolder)
        )

        // newInstance(content) shows that text as it is, with neither cache nor fetch.
        arguments!!.getString("content")?.let { displayContent(RemoteContentItem(content = it)); return }
        // The cast throws if "payload" or "url" is missing, so this path requires the two-argument
        // newInstance.
        val payload = arguments!!.get("payload") as String
        val url = arguments!!.get("url") as String

        // For example, the payload "news" is looked up as "news_content". A cache hit skips the
        // network completely.
        val response =
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "${payload}_content",
                        null
                )
        if (response != null) {
            // Only the first item of the cached response is shown, so the list must not be empty.
            val item = Gson().fromJson(response, RemoteContent::class.java).items[0]
            loginChecker(item)
        } else {
            loadRemoteContent(url)
        }
    }


    /**
     * Every lookup below starts with reset() and then walks COMPONENTS and CONTENTHUB (or
     * THEME_ASSETS). New lookups should keep that pattern, because each chain is written as a full
     * path. This method must run after fragment_text is inflated, because it looks up
     * textViewText.
     */
    fun applyTheme() {

        val context = requireContext()

        val theme = ConfigChain(context).load(ConfigChain.APPTHEME)

        val foregroundColor = theme
                .reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.CONTENTHUB)
                .getColor(AppTheme.TEXTCOLOR)

        val textView: TextView = requireView().findViewById(R.id.textViewText)
        setTextColor(textView, foregroundColor)

        val background =
                theme
                        .reset()
                        .getMap(AppTheme.COMPONENTS)
                        .getMap(AppTheme.CONTENTHUB)
                        .getDrawable(AppTheme.BACKGROUNDIMAGE)
                        .mDrawable

        // The CONTENTHUB background image is applied only when the theme gives a drawable for it.
        // Otherwise the layout's own background is left as it is.
        if (background != null) {
            val imageViewBackground: ImageView = requireView().findViewById(R.id.imageViewBackground)
            setBackgroundImage(imageViewBackground, background)
        }

        val linkColor = theme
                .reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.CONTENTHUB)
                .getColor(AppTheme.LINKCOLOR)

        requireView().findViewById<TextView>(R.id.textViewText).setLinkTextColor(linkColor)

        // Setting background color, or the bundled background image if one is configured.
        if (theme.reset().getMap(AppTheme.THEME_ASSETS).getString(AppTheme.VIEWSBACKGROUNDIMAGE).mString.isEmpty()) {
            // The branch depends on whether THEME_ASSETS names a views background image; an empty
            // string means a plain CONTENTHUB background colour is used.
            setBackgroundColor(
                    requireView().findViewById<RelativeLayout>(R.id.relativeLayoutRoot),
                    theme
                            .reset()
                            .getMap(AppTheme.COMPONENTS)
                            .getMap(AppTheme.CONTENTHUB)
                            .getColor(AppTheme.BACKGROUNDCOLOR)
            )
        } else {
            // getIdentifier returns 0 when the package has no drawable named "background", so this
            // branch requires that resource. It runs after the CONTENTHUB image step, so this
            // image replaces that one when both apply.
            val imageId: Int = resources.getIdentifier(
                    "background",
                    "drawable",
                    context.packageName
            )
            setBackgroundImage(
                    requireView().findViewById<ImageView>(R.id.imageViewBackground),
                    ResourcesCompat.getDrawable(resources, imageId, null)!!
            )
        }
    }

    /**
     * Blank visibility shows the content. Only the exact, case-sensitive value "IsLoggedIn:TRUE"
     * is checked against a stored username. Any other value, such as "IsLoggedIn:true", shows the
     * content without a check.
     */
    fun loginChecker(item: RemoteContentItem) {
        val prefs =
                PreferenceManager.getDefaultSharedPreferences(context)

        if ( item.visibility.isNullOrBlank()) {
            displayContent(item)
        } else{
            if (item.visibility == "IsLoggedIn:TRUE") {
                val username = prefs.getString("username", "")!!
                // An empty or missing "username" preference counts as logged out. In that case the
                // fragment stays on the loading layout and only the prompt appears.
                if (username.isEmpty()) {
                    showLoginRequiredDialog()
                    return
                } else {
                    displayContent(item)
                }
            } else {
                displayContent(item)
            }


        }


    }

    /**
     * The callback ignores every choice except DecisionDialog.RIGHT. That choice opens
     * DetailActivity, passing LoginFragment as its fragment and an empty data extra.
     */
    private fun showLoginRequiredDialog() {
        val context = requireContext()
        val dialog = DecisionDialog(
                context,
                {
                    if (it != DecisionDialog.RIGHT) return@DecisionDialog
                    val intent = Intent(
                            context,
                            DetailActivity::class.java
                    ).putExtra("data", "").putExtra("fragment", LoginFragment::class.java)

                    startActivity(intent)
                }
        )
                .generate()
                .setButtonRightName("Einloggen")
                .setTitle("Achtung")
                .setMessage("Für den folgenden Inhalt müssen Sie eingeloggt sein.")
        dialog.show()
    }

    /**
     * Adds fragment_text next to the loading layout, then styles textViewText with the
     * pseudo-markdown helper, the head image and the bottom button. It is called from loginChecker
     * only, either with cached or downloaded content or directly for content-only instances.
     */
    fun displayContent(item: RemoteContentItem) {

        LayoutInflater.from(context).inflate(
                R.layout.fragment_text,
                requireView().findViewById(R.id.frameLayoutHolder)
        )

        applyTheme()

        val context = requireContext()

        val theme = ConfigChain(context).load(ConfigChain.APPTHEME)

        // The highlight colour comes from the DEFAULT component, not from CONTENTHUB like the
        // other colours.
        val highlightcolor = theme
                .reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.DEFAULT)
                .getColor(AppTheme.HIGHLIGHTCOLOR)

        PseudoMarkDown.style_psudomarkdown_TextView(
                item.content,
                requireView().findViewById<TextView>(R.id.textViewText),
                highlightcolor,
                requireContext()
        )
        // LinkMovementMethod makes the link spans in the styled text respond to taps. Linkify then
        // turns any plain web URLs into links as well.
        requireView().findViewById<TextView>(R.id.textViewText).movementMethod =
                LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.textViewText).isClickable = true
        Linkify.addLinks(
                requireView().findViewById<TextView>(R.id.textViewText),
                Linkify.WEB_URLS
        )


        // only if a headImage was provided
        requireView().findViewById<View>(R.id.imageViewTextHead).post {
            // This block is posted to the head image view's queue, so it runs after displayContent
            // returns. An empty image keeps the view in its layout-defined visibility.
            if (item.image.isNotEmpty()) {
                requireView().findViewById<View>(R.id.imageViewTextHead).visibility =
                        View.VISIBLE

                // The stored "realm" preference and the item's image URL are passed together to
                // replaceUrl. A missing preference is read as an empty string.
                val realm =
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .getString("realm", "")

                Picasso.get()
                        .load(replaceUrl(realm!!, item.image))
                        .transform(
                                ImageTransformation.getTransformation(
                                        requireView().findViewById(R.id.imageViewTextHead)
                                )
                        )
                        .into(requireView().findViewById(R.id.imageViewTextHead), object : Callback {
                            // Both load outcomes are ignored, so the head image stays visible
                            // whether or not Picasso delivers the image.
                            override fun onSuccess() {
                            }

                            override fun onError(e: Exception?) {
                            }
                        })

                // Taps are wired only when a non-blank tap target exists. Without one, the image
                // is display-only.
                if (item.imageTapTarget?.isNotBlank() == true) {

                    // A null or empty action is set to "", so it falls into the first when branch
                    // below.
                    if (item.imageTapAction == null || item.imageTapAction.isEmpty()) {
                        item.imageTapAction = "";
                    }

                    requireView().findViewById<View>(R.id.imageViewTextHead)
                            .setOnClickListener {

                                // Both sides are upper-cased, so the matching ignores case:
                                // "webview", "WebView" and "" all open WebViewFragment with the
                                // target as data, while "videoplayer" opens the full-screen player
                                // with the target as url.
                                when (item.imageTapAction.toUpperCase()) {
                                    "".toUpperCase() -> {
                                        val intent = Intent(
                                                context,
                                                DetailActivity::class.java
                                        ).putExtra("data", item.imageTapTarget)
                                                .putExtra("fragment", WebViewFragment::class.java)

                                        startActivity(intent)
                                    }

                                    "WebView".toUpperCase() -> {
                                        val intent = Intent(
                                                context,
                                                DetailActivity::class.java
                                        ).putExtra("data", item.imageTapTarget)
                                                .putExtra("fragment", WebViewFragment::class.java)

                                        startActivity(intent)
                                    }
                                    "VideoPlayer".toUpperCase() -> {
                                        startActivity(
                                                Intent(
                                                        context,
                                                        VideoFullScreenActivity::class.java
                                                ).putExtra("url", item.imageTapTarget)
                                        )
                                    }

                                    else -> {

                                        // Actions that contain "OpenMoviePlayerAfter:" in any case
                                        // have that prefix removed, and the rest is parsed as a
                                        // date. This branch binds buttonBottom rather than the
                                        // image, and it takes effect only after the image has been
                                        // tapped.
                                        if (item.imageTapAction.contains(
                                                        "OpenMoviePlayerAfter:",
                                                        true
                                                )
                                        ) {

                                            val date = parseStringToDate(
                                                    item.imageTapAction.replace(
                                                            "OpenMoviePlayerAfter:",
                                                            "",
                                                            true
                                                    )
                                            )

                                            if (date != null) {
                                                val viewingAllowedDate =
                                                        date.time


                                                requireView().findViewById<Button>(R.id.buttonBottom)
                                                        .setOnClickListener {
                                                            // The check is a strict comparison made at click
                                                            // time. Before the allowed instant, the button only
                                                            // shows a toast; from the allowed instant on, it
                                                            // opens the player with the tap target.
                                                            if (viewingAllowedDate < System.currentTimeMillis()) {
                                                                startActivity(
                                                                        Intent(
                                                                                context,
                                                                                VideoFullScreenActivity::class.java
                                                                        ).putExtra(
                                                                                "url",
                                                                                item.imageTapTarget
                                                                        )
                                                                )
                                                            } else {
                                                                context.toast(
                                                                        "Der Stream steht erst ab dem angegebenen Zeitpunkt zur Verfügung."

                                                                )
                                                            }
                                                        }


                                            } else {
                                                // A date that cannot be parsed hides the bottom
                                                // button instead of leaving it without a handler.
                                                requireView().findViewById<Button>(R.id.buttonBottom).visibility =
                                                        View.GONE
                                            }
                                        }


                                    }
                                }

                            }
                }


            }
        }

        //Bottom Button

        if (item.bottomButton.isNotBlank()) {

            // The button becomes visible for any non-blank label. A behaviour that matches no
            // branch leaves it visible with the layout's default text and no click handler.
            requireView().findViewById<Button>(R.id.buttonBottom).visibility =
                    View.VISIBLE

            // Both sides are lower-cased, so the behaviour names match regardless of case.
            when (item.bottomButtonBehaviour.toLowerCase()) {
                "LoginLogout".toLowerCase() -> {
                    // The click handler always opens LoginFragment. Only the label depends on the
                    // login state.
                    requireView().findViewById<Button>(R.id.buttonBottom)
                            .setOnClickListener {
                                val intent =
                                        Intent(context, DetailActivity::class.java)
                                                .putExtra("data", "")
                                                .putExtra(
                                                        "fragment",
                                                        LoginFragment::class.java
                                                )

                                startActivity(intent)
                            }
                    val prefs =
                            PreferenceManager.getDefaultSharedPreferences(
                                    context
                            )

                    // The username is read once, when the content is shown, so the label is not
                    // updated while this fragment stays open.
                    val username = prefs.getString("username", "")!!

                    if (username.isNotEmpty()) {
                        requireView().findViewById<Button>(R.id.buttonBottom).text =
                                "Ausloggen"
                    } else
                        requireView().findViewById<Button>(R.id.buttonBottom).text =
                                "Einloggen"
                }
                "AddRemoveReminderWithConfirmation".toLowerCase() -> {
                    // Label and click handler are both set by addRemoveReminder, depending on
                    // whether a reminder already exists for this item.
                    addRemoveReminder(item)
                }
                "CheckInOutEvent".toLowerCase() -> {
                    // This branch only sets the label and binds no click handler.
                    requireView().findViewById<Button>(R.id.buttonBottom).text =
                            "Anmelden"
                }

                "OpenMoviePlayerAfter".toLowerCase() -> {

                    // In this behaviour, bottomButtonTarget holds the date when viewing opens, and
                    // bottomButtonId holds the stream URL given to the player.
                    requireView().findViewById<Button>(R.id.buttonBottom).text =
                            item.bottomButton

                    val date = parseStringToDate(item.bottomButtonTarget)

                    if (date != null) {
                        val viewingAllowedDate =
                                date.time


                        requireView().findViewById<Button>(R.id.buttonBottom)
                                .setOnClickListener {
                                    if (viewingAllowedDate < System.currentTimeMillis()) {
                                        startActivity(
                                                Intent(
                                                        context,
                                                        VideoFullScreenActivity::class.java
                                                ).putExtra("url", item.bottomButtonId)
                                        )
                                    } else {
                                        context.toast(
                                                "Der Stream steht erst ab dem angegebenen Zeitpunkt zur Verfügung."

                                        )
                                    }
                                }


                    } else {
                        // A date that cannot be parsed hides the button.
                        requireView().findViewById<Button>(R.id.buttonBottom).visibility =
                                View.GONE
                    }

                }


            }


        } else {
            // A blank bottomButton label hides the button, whatever behaviour is set.
            requireView().findViewById<Button>(R.id.buttonBottom).visibility = View.GONE
        }


    }

    /**
     * The download service is used only when both placeholders appear, matched without regard to
     * case. For example, "{DownloadBase}/x/{realm}/a.json" becomes Constant.BASE_DOWNLOAD + "/x/"
     * + realm + "/a.json". Here the realm comes from the STORAGE Config, not from shared
     * preferences. Neither branch writes the response to the "<payload>_content" cache.
     */
    fun loadRemoteContent(url: String) {

        if (url.contains(("{DownloadBase}"), true) && url.contains(("{realm}"), true)) {

            val context = requireContext()

            val config = Config(
                    context,
                    Config.STORAGE
            )
            config.load()

            val realm = config.getString("realm")
            val fullUrl = url.replace("{DownloadBase}", Constant.BASE_DOWNLOAD, true)
                    .replace("{Realm}", realm, true)
            // The request runs on the IO scheduler and the result arrives on the main thread,
            // because loginChecker and displayContent touch views. Only the first item of the
            // response is used.
            disposable = downloadService.remoteContentCustom(fullUrl)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { remoteContent ->
                                val item = remoteContent.items[0]

                                loginChecker(item)

                            },
                            {
                                // requireContext throws if the fragment is no longer attached.
                                // Disposing in onDestroyView keeps this callback from running
                                // after the view is gone.
                                val context = requireContext()
                                context.toast(it.message.toString())
                            }
                    )
        } else {

            // Any URL without both placeholders is passed to the custom service unchanged.
            disposable = customService.remoteContentCustom(url)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { remoteContent ->
                                val item = remoteContent.items[0]

                                loginChecker(item)

                            },
                            {
                                val context = requireContext()
                                context.toast(it.message.toString())
                            }
                    )
        }
    }

    /**
     * A reminder matches this item when its id equals bottomButtonTarget. When one exists, the
     * button offers removal; otherwise it offers to add one. After the user confirms either
     * dialog, the change is saved, and this method runs again to set the new label and handler.
     */
    internal fun addRemoveReminder(item: RemoteContentItem) {

        // When the "reminder" preference is missing or empty, an empty list is used, so the add
        // path is taken.
        var reminderList = ReminderList(ArrayList())

        val prefs =
                PreferenceManager.getDefaultSharedPreferences(context)

        val reminderRaw = prefs.getString("reminder", "")!!

        if (reminderRaw.isNotEmpty()) {
            reminderList = Gson().fromJson(reminderRaw, ReminderList::class.java)
        }

        // Holds the index of the first matching entry, or -1 when there is none. Later duplicates
        // with the same id are never looked at.
        var itemInList = -1
        var index = 0

        for (entry in reminderList.items) {
            if (entry.id == item.bottomButtonTarget) {
                itemInList = index
                break
            }
            index += 1
        }

        if (itemInList != -1) {

            requireView().findViewById<Button>(R.id.buttonBottom).text =
                    "Erinnerung entfernen"

            requireView().findViewById<Button>(R.id.buttonBottom)
                    .setOnClickListener {
                        val context = requireContext()
                        val dialog = DecisionDialog(
                                context,
                                {
                                    if (it == DecisionDialog.RIGHT) {
                                        // The scheduled notification is cancelled using the id
                                        // stored in the entry. The entry is then removed from the
                                        // list before the list is saved.
                                        NotificationUtils().removeNotification(reminderList.items[itemInList].notificationId, requireActivity())
                                        reminderList.items.removeAt(itemInList)

                                        PreferenceManager.getDefaultSharedPreferences(context)
                                                .edit()
                                                .putString("reminder", Gson().toJson(reminderList))
                                                .apply()

                                        // Running this method again sees no matching entry, so the
                                        // button switches back to adding a reminder.
                                        addRemoveReminder(item)
                                    }
                                }
                        )
                                .generate()
                                .setButtonRightName("Entfernen")
                                .setButtonLeftName("Abbrechen")
                                .setTitle("Erinnerung entfernen")
                                .setMessage(
                                        "Das Event wird aus Ihrer Merkliste gelöscht und Sie bekommen keine Benachichtigung"
                                )
                        dialog.show()
                    }
        } else {

            // The offset is read from a serialized Java map in the internal file "map_any.txt",
            // under RemindersList and then TimespanForReminder. That file must exist and hold this
            // structure, or the call throws. The file is read each time the add path is set up,
            // not when the button is clicked.
            requireView().findViewById<Button>(R.id.buttonBottom).text =
                    "Erinnerung hinzufügen"

            // Read which time offset to use for the reminder
            val inputStream: InputStream =
                    requireContext().openFileInput("map_any.txt")
            val objectInputStream = ObjectInputStream(inputStream)
            val paramsMap = objectInputStream.readObject() as Map<String, Any>
            objectInputStream.close()

            val params = paramsMap["RemindersList"] as Map<String, Any?>

            var time: String = params["TimespanForReminder"] as String

            requireView().findViewById<Button>(R.id.buttonBottom)
                    .setOnClickListener {
                        val context = requireContext()
                        val dialog = DecisionDialog(
                                context,
                                {
                                    if (it == DecisionDialog.RIGHT) {

                                        // The new id is the largest stored id plus one. For
                                        // example, stored ids 3 and 7 give 8, and an empty list
                                        // gives 1. So an id is never given out below the current
                                        // maximum.
                                        var notificationId = 0
                                        // prevent double ids
                                        for (notificationItem in reminderList.items){
                                            if (notificationItem.notificationId > notificationId){
                                                notificationId = notificationItem.notificationId
                                            }
                                        }

                                        // The target must parse with this pattern, or the non-null
                                        // assertion throws inside the dialog callback.
                                        val eventDate = DateHelper.getDateFromString(
                                                "yyyy-MM-dd'T'HH:mm:ss",
                                                item.bottomButtonTarget
                                        )!!

                                        // The offset is read in minutes and turned into
                                        // milliseconds. For example, "15" gives 60 * 1000 * 15 =
                                        // 900000 ms before the event.
                                        val timeReminder =
                                                eventDate.time - (60 * 1000 * time.toLong())

                                        // The url and payload arguments are stored with the entry.
                                        // Content-only instances have neither, so they store empty
                                        // strings.
                                        reminderList.items.add(
                                                ReminderEntry(
                                                        item.bottomButtonTarget,
                                                        item.bottomButtonTarget,
                                                        timeReminder,
                                                        item.title,
                                                        arguments?.getString("url") ?: "",
                                                        arguments?.getString("payload") ?: "",
                                                        notificationId + 1
                                                )
                                        )

                                        val rawStore = Gson().toJson(reminderList)
                                        val prefs =
                                                PreferenceManager.getDefaultSharedPreferences(context)

                                        // The list is saved before the notification is scheduled,
                                        // so the stored entry already holds the notification id
                                        // that removal will cancel later.
                                        prefs.edit().putString("reminder", rawStore).apply()

                                        NotificationUtils().setNotification(
                                                timeReminder,
                                                notificationId + 1,
                                                requireActivity(),
                                                "Event beginnt in $time Minuten",
                                                item.title
                                        )
                                        addRemoveReminder(item)
                                    }
                                }
                        )
                                .generate()
                                .setButtonRightName("Speichern")
                                .setButtonLeftName("Abbrechen")
                                .setTitle("Erinnerung hinzufügen")
                                .setMessage(
                                        "Das Event wird gespeichert und Sie bekommen $time Minuten vor Beginn eine Benachichtigung"
                                )
                        dialog.show()
                    }
        }
    }

    /**
     * Forwards the code together with this fragment's class to the host. Nothing happens while no
     * listener is attached.
     */
    fun onButtonPressed(buttonCode: Int) {
        if (mListener != null) {
            mListener!!.fragmentInteraction(buttonCode, this.javaClass)
        }
    }

    /**
     * The host activity must implement FragmentInteractionListener; attaching to any other context
     * throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("${requireContext()} must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        // The pending request is disposed before the view is torn down, so its callbacks cannot
        // reach views that no longer exist.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }


    /**
     * Empty; every button in this fragment gets its own lambda listener instead.
     */
    override fun onClick(view: View?) {
    }
}
