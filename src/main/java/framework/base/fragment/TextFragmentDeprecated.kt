/*
 * Displays one remote content item: an optional header image, styled body text and up to three
 * bottom buttons, each driven by fields of the item. onResume reads the item, a payload string and
 * a url from the fragment arguments, applies the theme, and then either shows the content or, if
 * the item requires a login that the stored preferences lack, offers a dialog leading to the login
 * screen. showContent fills the views and passes each bottom button to setBottomButton, which
 * wires it to a website, mail, map, remote-content, login, reminder or event check-in action.
 * Reminders are kept as a Gson JSON list under the "reminder" preference, each paired with a
 * scheduled notification. Check-in requests go through apiService, and the latest subscription is
 * kept in disposable until onDestroyView disposes it.
 */
package framework.base.fragment

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso

import framework.base.BaseActivity
import framework.base.ConfigChain
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.dialog.DecisionDialog
import framework.base.dialog.InputCheckInEventDialog
import framework.base.model.ReminderData
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.setBackgroundColor
import framework.base.setBackgroundImage
import framework.base.setTextColor
import framework.base.util.Authorization
import framework.base.util.ImageTransformation
import framework.helper.DateHelper
import framework.helper.NotificationPublisher
import framework.helper.NotificationUtils
import framework.helper.PseudoMarkDown
import framework.helper.ScrollViewUtility
import framework.helper.calculateViewHeight
import framework.helper.dpToPx
import framework.helper.replaceUrl

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.InputStream
import java.io.ObjectInputStream

import org.json.JSONObject

/**
 * The host context must implement FragmentInteractionListener or onAttach throws. Create instances
 * through newInstance so that the arguments onResume expects are present.
 */
class TextFragmentDeprecated : Fragment(), View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached; onButtonPressed uses the safe call for that reason.
     */
    private var mListener: FragmentInteractionListener? = null
    /**
     * Assigned in onResume from the "payload" argument and copied into every reminder entry this
     * fragment creates; reading it before the first onResume throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPayload: String
    /**
     * Assigned in onResume from the "url" argument and stored alongside the payload in each new
     * reminder entry.
     */
    private lateinit var mUrl: String
    /**
     * Set in onResume, which under BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page
     * reaches, and by setUserVisibleHint; it decides whether onResume may show the login dialog.
     */
    var mIsVisibleToUser = false
    /**
     * Deserialized from the "data" argument on every onResume. Almost every method here reads it,
     * so none of them may run before the first onResume.
     */
    private lateinit var mData: Model.RemoteContentItem
    /**
     * Each new request replaces this reference, and onDestroyView disposes whatever it holds at
     * that moment.
     */
    var disposable: Disposable? = null

    /**
     * Built on first access against the v3 base address; every check-in lookup, registration,
     * update and deletion goes through it.
     */
    val apiService: ApiService by lazy {
        ApiService.create(Constant.BASE_API_V3)
    }

    val customService: ApiService by lazy {
        ApiService.createApiService()
    }

    /**
     * Person count for the current event registration, kept as a string. It starts at "0", is set
     * by a lookup, registration or update, is reset to "0" after a deletion, and is handed to the
     * edit dialog through setAnzPersonen.
     */
    private var mAnzpersonen = "0"

    companion object {
        /**
         * The bundle must contain a serializable Model.RemoteContentItem under "data" and strings
         * under "payload" and "url". onResume casts these without defaults, so a missing key
         * throws there rather than here.
         */
        fun newInstance(bundle: Bundle): TextFragmentDeprecated {
            val textFragment = TextFragmentDeprecated()
            textFragment.arguments = bundle
            return textFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_text, container, false)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * The arguments are reread and all views are rebuilt on every call, which is what lets
     * setUserVisibleHint call this method again to refresh the page. Button setup in particular
     * re-subscribes its network lookup each time.
     */
    override fun onResume() {
        super.onResume()
        mIsVisibleToUser = true
        val args = arguments
        mData = args?.getSerializable("data") as Model.RemoteContentItem
        // Must come after mData is assigned, because the theme name is taken from the item and the
        // method also needs the inflated view.
        applyTheme()
        mPayload = args!!.getString("payload") as String
        mUrl = args.getString("url") as String

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // A blank visibility always shows the content. The content is otherwise shown only for the
        // exact value "IsLoggedIn:TRUE" together with a non-empty stored username. For example,
        // "IsLoggedIn:TRUE" without a username, or any other non-blank value such as
        // "IsLoggedIn:FALSE", leads to the dialog instead.
        if (mData.visibility.isNullOrBlank()){
            showContent()
        }
        else {
            if(mData.visibility == "IsLoggedIn:TRUE" && sp.getString("username","")!!.isNotEmpty()){
                showContent()
            }
            else{
                if (mIsVisibleToUser) {
                    // Only the RIGHT choice opens DetailActivity with LoginFragment, and the
                    // content stays hidden either way. When the user comes back, onResume runs
                    // again and repeats the check against the stored username.
                    DecisionDialog(requireContext()) { result ->
                        if (result != DecisionDialog.RIGHT) return@DecisionDialog
                        val intent = Intent(context, DetailActivity::class.java)
                            .putExtra("data", "")
                            .putExtra("fragment", LoginFragment::class.java)
                        startActivity(intent)
                    }.generate()
                        .setButtonRightName("Einloggen")
                        .setTitle("Achtung")
                        .setMessage("Für den folgenden Inhalt müssen Sie eingeloggt sein.")
                        .show()
                }
            }
        }
    }

    fun isImageUrl(url: String): Boolean {
        return when {
            url.endsWith(".png", true) -> true
            url.endsWith(".jpg", true) -> true
            url.endsWith(".jpeg", true) -> true

            else -> false
        }
    }

    fun showContent() {
        // The block is posted to the header view's queue, so the image and text work runs after
        // the current layout pass. The three bottom buttons below are set up immediately, before
        // this block runs.
        requireView().findViewById<ImageView>(R.id.imageViewTextHead).post {
            if (!mData.image.isNullOrEmpty()) {
                val imageView = requireView().findViewById<ImageView>(R.id.imageViewTextHead)
                imageView.visibility = View.VISIBLE
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                val realm = sp.getString("realm", "")
                // When both dimensions are supplied, the view height is computed from them before
                // loading, and toInt throws on non-numeric strings. Without them,
                // ImageTransformation derives the sizing from the ImageView instead.
                if (!mData.imageWidth.isNullOrEmpty() && !mData.imageHeight.isNullOrEmpty()) {

                    requireView().findViewById<ImageView>(R.id.imageViewTextHead).layoutParams.height =
                        calculateViewHeight(requireContext(),
                            mData.imageWidth.toInt(),
                            mData.imageHeight.toInt())
                    requireView().findViewById<ImageView>(R.id.imageViewTextHead).requestLayout()

                    Picasso.get()
                        .load(replaceUrl(realm!!, mData.image))
                        .into(requireView().findViewById<ImageView>(R.id.imageViewTextHead))
                } else {
                    Picasso.get()
                        .load(replaceUrl(realm!!, mData.image))
                        .transform(ImageTransformation.getTransformation(requireView().findViewById<ImageView>(R.id.imageViewTextHead)))
                        .into(requireView().findViewById<ImageView>(R.id.imageViewTextHead))
                }
                // A tap listener is attached only when a tap target is set. A null or empty tap
                // action is first replaced with "", so the listener always finds a non-null
                // string.
                if (!mData.imageTapTarget.isNullOrEmpty()) {
                    if (mData.imageTapAction.isNullOrEmpty()) {
                        mData.imageTapAction = ""
                    }
                    requireView().findViewById<ImageView>(R.id.imageViewTextHead)
                        .setOnClickListener(ImageTapListener(this@TextFragmentDeprecated))
                }
            }
            // The theme is loaded again here so the body text gets the default highlight colour
            // for its pseudo-markdown styling.
            val theme = ConfigChain(requireContext()).load(mData.theme)
            val highlightColor = theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.DEFAULT).getColor(AppTheme.HIGHLIGHTCOLOR)
            PseudoMarkDown.style_psudomarkdown_TextView(mData.content,
                requireView().findViewById<TextView>(R.id.textViewText),
                highlightColor,
                requireContext())
        }
        // All three buttons go through the same routine. One whose behaviour field is empty is
        // left exactly as the layout defines it.
        setBottomButton(requireView().findViewById(R.id.buttonBottom))
        setBottomButton(requireView().findViewById(R.id.buttonBottom1))
        setBottomButton(requireView().findViewById(R.id.buttonBottom2))

    }

    /**
     * The field set is chosen by comparing the given button with the three views of the layout; a
     * button that matches none leaves all four strings empty, so nothing is changed. Behaviour
     * names are compared case-insensitively, so "website" and "WEBSITE" both reach the Website
     * branch. An unrecognised behaviour still makes the flexbox and the button visible but
     * attaches no click action.
     */
    fun setBottomButton(button: Button) {
        var bottomButtonLabel = ""
        var bottomButtonTarget = ""
        var bottomButtonBehaviour = ""
        var bottomButtonId = ""
        when (button) {
            requireView().findViewById<Button>(R.id.buttonBottom) -> {
                bottomButtonLabel = mData.bottomButton
                bottomButtonTarget = mData.bottomButtonTarget
                bottomButtonBehaviour = mData.bottomButtonBehaviour
                bottomButtonId = mData.bottomButtonId
            }
            requireView().findViewById<Button>(R.id.buttonBottom1) -> {
                bottomButtonLabel = mData.bottomButton1
                bottomButtonTarget = mData.bottomButtonTarget1
                bottomButtonBehaviour = mData.bottomButtonBehaviour1
                bottomButtonId = mData.bottomButtonId1
            }
            requireView().findViewById<Button>(R.id.buttonBottom2) -> {
                bottomButtonLabel = mData.bottomButton2
                bottomButtonTarget = mData.bottomButtonTarget2
                bottomButtonBehaviour = mData.bottomButtonBehaviour2
                bottomButtonId = mData.bottomButtonId2
            }
        }
        if (!bottomButtonBehaviour.isNullOrEmpty()) {
            requireView().findViewById<FlexboxLayout>(R.id.flexboxLayout).visibility = View.VISIBLE
            button.visibility = View.VISIBLE
            when (bottomButtonBehaviour.toLowerCase()) {
                "LoginLogout".toLowerCase() -> {
                    button.setOnClickListener {
                        val intent = Intent(context, DetailActivity::class.java)
                            .putExtra("data", "")
                            .putExtra("fragment", LoginFragment::class.java)
                        startActivity(intent)
                    }
                    val sp = PreferenceManager.getDefaultSharedPreferences(context)
                    val user = sp.getString("username","")!!
                    if (user.isNotEmpty()){
                        button.setText("Ausloggen")
                    }
                    else{
                        button.setText("Einloggen")
                    }
                }
                "Website".toLowerCase() -> {
                    button.setText(bottomButtonLabel)
                    button.setOnClickListener {
                        val detailFragmentIntent = Intent(context,
                            DetailActivity::class.java)
                            .putExtra("data", bottomButtonTarget)
                            .putExtra("fragment", WebViewFragment::class.java)
                        startActivity(detailFragmentIntent)
                    }
                }
                "Mail".toLowerCase() -> {
                    button.setText(bottomButtonLabel)
                    button.setOnClickListener { composeEmail(bottomButtonTarget, "") }
                }
                "RemoteContent".toLowerCase() -> {
                    button.setText(bottomButtonLabel)
                    button.setOnClickListener {
                        val detailFragmentIntent = Intent(context,
                            DetailActivity::class.java)
                            .putExtra("payload", bottomButtonLabel)
                            .putExtra("url", bottomButtonTarget)
                            .putExtra("data", "")
                            .putExtra("fragment", "RemoteContent")
                        startActivity(detailFragmentIntent)
                    }
                }
                "AddRemoveReminderWithConfirmation".toLowerCase() -> {
                    addRemoveReminder()
                }
                "CheckInOutEvent".toLowerCase() -> {
                    button.visibility = View.GONE
                    button.setOnClickListener {
                        if (button.tag == InputCheckInEventDialog.TYPE_NEW) {
                            // LEFT is the cancel button; any other result submits the form data as
                            // a new registration.
                            InputCheckInEventDialog(requireContext()) { value, type, data ->
                                if (type != InputCheckInEventDialog.LEFT) {
                                    sendData(data, bottomButtonId, bottomButtonTarget)
                                }
                            }.generate(InputCheckInEventDialog.TYPE_NEW)
                                .setTitle("Bitte füllen Sie folgende Felder zum Anmelden am Event aus.")
                                .setButtonLeftName(getString(R.string.cancel))
                                .setButtonRightName("Absenden")
                                .show()
                        } else if (button.tag == InputCheckInEventDialog.TYPE_EDIT) {
                            // In the edit dialog, BOTTOM deletes the registration, RIGHT updates
                            // it and LEFT cancels.
                            InputCheckInEventDialog(requireContext()) { value, type, data ->
                                if (type != InputCheckInEventDialog.LEFT) {
                                    if (type == InputCheckInEventDialog.BOTTOM) {
                                        deleteLndw(bottomButtonId)
                                    } else if (type == InputCheckInEventDialog.RIGHT) {
                                        updateLndw(data, bottomButtonId, bottomButtonTarget)
                                    }
                                }
                            }.generate(InputCheckInEventDialog.TYPE_EDIT)
                                .setTitle("Hier können Sie sich vom Event abmelden oder die Daten anpassen.")
                                .setButtonLeftName(getString(R.string.cancel))
                                .setButtonRightName("Anpassen")
                                .setAnzPersonen(mAnzpersonen)
                                .show()
                        }
                    }
                    val auth = Authorization(requireContext()).getKey()
                    val sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                    val email = sp.getString("email", "")!!
                    // Without a stored email no lookup is made, and the user is treated as not yet
                    // registered.
                    if (email.isEmpty()) {
                        button.tag = InputCheckInEventDialog.TYPE_NEW
                        button.text = "Anmelden"
                        button.visibility = View.VISIBLE
                    } else {
                        val postData = JSONObject().apply {
                            put("email", sp.getString("email", ""))
                            put("event", bottomButtonId)
                            put("auth", "YOUR_AUTH_TOKEN")
                        }
                        // The lookup is keyed by the stored email and the event id. An empty
                        // result means not registered; otherwise the first entry's person count is
                        // kept for the edit dialog. The button becomes visible only in the success
                        // handler, so after an error it stays hidden.
                        disposable = apiService.getAnmeldung(auth!!, postData.toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { result ->
                                if (result.isEmpty()) {
                                    button.text = "Anmelden"
                                    button.tag = InputCheckInEventDialog.TYPE_NEW
                                } else {
                                    button.text = "Abmelden/Anpassen"
                                    button.tag = InputCheckInEventDialog.TYPE_EDIT
                                    mAnzpersonen = result[0].anzPersonen
                                }
                                button.visibility = View.VISIBLE
                            }, { error -> Log.e("checkincheckout", error.toString()) })
                    }
                }
                "OpenMapApp".toLowerCase() -> {
                    button.setText(bottomButtonLabel)
                    button.setOnClickListener {
                        // The target is expected as "lat|long". For example, "52.5|13.4" with
                        // title T gives "geo:52.5,13.4?q=52.5,13.4(T)". Without a "|", both
                        // substring calls return the whole target string.
                        val lat = bottomButtonTarget.substringBefore("|")
                        val long = bottomButtonTarget.substringAfter("|")
                        val loc: String = "geo:${lat},${long}?q=" + lat + "," + long + "(" + mData.title + ")"
                        val geoLocation: Uri = Uri.parse(loc)
                        showMap(geoLocation)
                    }
                }
            }
        }
    }

    /**
     * The recipient goes into EXTRA_EMAIL. If no installed activity resolves the intent, nothing
     * happens and the user gets no message.
     */
    fun composeEmail(email: String, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:") // only email apps should handle this
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * The three names are written to preferences before the request, so later lookups and
     * deletions can find the registration by that email. Each key must be present in the json, or
     * asString throws. The event id and firma are then added to the same object before it is sent.
     */
    internal fun sendData(json: JsonObject, event: String, firma: String) {
        val auth = Authorization(requireContext()).getKey()
        val sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
        sp.edit().putString("email", json[InputCheckInEventDialog.EMAIL].asString).apply()
        sp.edit().putString("first_name", json[InputCheckInEventDialog.FIRST_NAME].asString).apply()
        sp.edit().putString("last_name", json[InputCheckInEventDialog.LAST_NAME].asString).apply()
        json.addProperty("event", event)
        json.addProperty("firma", firma)
        json.addProperty("auth", "YOUR_AUTH_TOKEN")
        disposable = apiService.addAnmeldung(auth!!, json.toString()).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { result ->
                mAnzpersonen = json[InputCheckInEventDialog.ADDITIONAL_PERSON].asString
                // On success the state change always lands on buttonBottom, and the reminder for
                // this event is toggled through addRemoveReminderAuto.
                requireView().findViewById<Button>(R.id.buttonBottom).tag =
                    InputCheckInEventDialog.TYPE_EDIT
                requireView().findViewById<Button>(R.id.buttonBottom).text = "Abmelden/Anpassen"
                addRemoveReminderAuto()

            }, { error -> Log.e("checkincheckout", error.toString()) })
    }

    /**
     * Only the person count changes after an update; preferences, button state and reminders are
     * left as they are.
     */
    fun updateLndw(json: JsonObject, event: String, firma: String) {
        val auth = Authorization(requireContext()).getKey()
        json.addProperty("event", event)
        json.addProperty("firma", firma)
        json.addProperty("auth", "YOUR_AUTH_TOKEN")
        disposable = apiService.updateAnmeldung(auth!!, json.toString()).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { result ->
                mAnzpersonen = json[InputCheckInEventDialog.ADDITIONAL_PERSON].asString
            }, { error -> Log.e("checkincheckout", error.toString()) })
    }

    /**
     * The registration to remove is identified by the stored email and the event id. On success
     * the button returns to the new-registration state and the reminder is toggled once more.
     */
    fun deleteLndw(bottomButtonId: String) {
        val auth = Authorization(requireContext()).getKey()
        val sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
        val postData = JSONObject().apply {
            put("email", sp.getString("email", ""))
            put("event", bottomButtonId)
            put("auth", "YOUR_AUTH_TOKEN")
        }
        disposable =
            apiService.deleteAnmeldung(auth!!, postData.toString()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { result ->
                    mAnzpersonen = "0"
                    requireView().findViewById<Button>(R.id.buttonBottom).tag =
                        InputCheckInEventDialog.TYPE_NEW
                    requireView().findViewById<Button>(R.id.buttonBottom).text = "Anmelden"
                    addRemoveReminderAuto()

                }, { error -> Log.e("checkincheckout", error.toString()) })
    }

    /**
     * The map intent is started only if an installed app can resolve it; otherwise the click does
     * nothing.
     */
    fun showMap(geoLocation: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = geoLocation
        }
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Toggles the reminder for mData.bottomButtonId without asking: an existing entry is removed
     * together with its notification, and a missing one is created. It is called after a
     * successful registration or deletion, so a registration adds a reminder and a deletion
     * removes it, as long as the two stay in step.
     */
    private fun addRemoveReminderAuto() {
        var reminderList = ReminderData.ReminderList(mutableListOf())
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val reminderStored = sp.getString("reminder", "")!!
        if (reminderStored.isNotEmpty()) {
            reminderList = Gson().fromJson(reminderStored, ReminderData.ReminderList::class.java)
        }
        // The linear search stops at the first entry with the same id, so with duplicate ids only
        // the first one is removed.
        var itemInList = -1
        var i = 0
        for (item in reminderList.items) {
            if (item.id == mData.bottomButtonId) {
                itemInList = i
                break
            }
            i++
        }
        if (itemInList != -1) {
            NotificationUtils().removeNotification(reminderList.items[itemInList].notificationId,
                requireActivity())
            reminderList.items.removeAt(itemInList)
            val listAsJson = Gson().toJson(reminderList)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("reminder",
                listAsJson).apply()
        } else {
            // Reads a serialized Map from the app's private file "map_any.txt" and takes the
            // reminder offset in minutes from RemindersList → TimespanForReminder. openFileInput
            // throws if the file does not exist.
            val inputStream: InputStream = requireContext().openFileInput("map_any.txt")
            val objectInputStream = ObjectInputStream(inputStream)
            val savedHashMap = objectInputStream.readObject() as Map<String, Any>
            objectInputStream.close()
            val hashReminder = savedHashMap["RemindersList"] as Map<String, Any>
            val reminderTimeoffset = hashReminder["TimespanForReminder"] as String

            // The new notification id is the largest stored id plus one. For example, ids 3 and 7
            // give 8, and an empty list gives 1.
            var maxId = 0
            for (item in reminderList.items) {
                if (item.notificationId > maxId) {
                    maxId = item.notificationId
                }
            }
            val eventDate = DateHelper.getDateFromString("yyyy-MM-dd'T'HH:mm:ss",
                mData.bottomButtonDateTime) ?: return
            // The offset is applied in milliseconds. For example, an event at 18:00 with offset
            // "30" gives 30 × 60 × 1000 = 1,800,000 ms earlier, so the reminder fires at 17:30.
            // toLong throws if the offset is not numeric.
            val reminderTime = eventDate.time - reminderTimeoffset.toLong() * 60 * 1000
            // The entry stores the event time, not the reminder time; only the notification uses
            // the earlier reminder time.
            reminderList.items.add(ReminderData.ReminderEntry(mData.bottomButtonId,
                mData.bottomButtonDateTime,
                eventDate.time,
                mData.title,
                mUrl,
                mPayload,
                maxId + 1))
            val listAsJson = Gson().toJson(reminderList)
            Log.d("reminderList", listAsJson)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("reminder",
                listAsJson).apply()
            NotificationUtils().setNotification(reminderTime,
                maxId + 1,
                requireActivity(),
                getString(R.string.reminder_notification, reminderTimeoffset),
                mData.title)

        }
    }

    fun scheduleNotification(context: Context, delay: Long, notificationId: Int) //in milliseconds
    {
        val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context)
            .setContentTitle("Title")
            .setContentText("Text")
            .setAutoCancel(true)
        mBuilder.setContentIntent(PendingIntent.getActivity(context,
            notificationId,
            Intent(context, DetailActivity::class.java),
            PendingIntent.FLAG_CANCEL_CURRENT))

        val notification: Notification = mBuilder.build()
        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification)
        val pendingIntent = PendingIntent.getBroadcast(context,
            notificationId,
            notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT)
        // ELAPSED_REALTIME_WAKEUP alarms are measured on the elapsed-realtime clock
        val futureInMillis: Long = SystemClock.elapsedRealtime() + delay
        val alarmManager = (context.getSystemService(Context.ALARM_SERVICE)) as AlarmManager
        alarmManager[AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis] = pendingIntent
    }

    /**
     * Sets up buttonBottom for the current reminder state, without changing any reminder itself. A
     * confirmed click changes the stored list and then calls this method again, so the button
     * flips between its add and remove states.
     */
    internal fun addRemoveReminder() {
        var reminderList = ReminderData.ReminderList(mutableListOf())
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val reminderStored = sp.getString("reminder", "")!!
        // The list, and the index found below, are captured when the button is set up, so a click
        // works on the list as it was read at that moment.
        if (reminderStored.count() > 0) {
            reminderList = Gson().fromJson(reminderStored, ReminderData.ReminderList::class.java)
        }
        var itemInList = -1
        var i = 0
        for (item in reminderList.items) {
            if (item.id == mData.bottomButtonId) {
                itemInList = i
                break
            }
            i++
        }
        if (itemInList != -1) {
            requireView().findViewById<Button>(R.id.buttonBottom)
                .setText(getString(R.string.reminder_remove))
            requireView().findViewById<Button>(R.id.buttonBottom).setOnClickListener {
                DecisionDialog(requireContext()) { result ->
                    if (result == DecisionDialog.RIGHT) {
                        // Removes the notification and the list entry at the index found during
                        // setup, then writes the list back to the "reminder" preference.
                        NotificationUtils().removeNotification(reminderList.items[itemInList].notificationId,
                            requireActivity())
                        reminderList.items.removeAt(itemInList)
                        val listAsJson = Gson().toJson(reminderList)
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("reminder", listAsJson).apply()
                        addRemoveReminder()
                    }
                }.generate()
                    .setButtonRightName(getString(R.string.remove))
                    .setButtonLeftName(getString(R.string.cancel))
                    .setTitle(getString(R.string.reminder_remove))
                    .setMessage(getString(R.string.reminder_remove_info))
                    .show()
            }

        } else {
            requireView().findViewById<Button>(R.id.buttonBottom)
                .setText(getString(R.string.reminder_add))
            // The offset is read when the button is set up rather than on click, because the add
            // dialog's message shows it.
            val inputStream: InputStream = requireContext().openFileInput("map_any.txt")
            val objectInputStream = ObjectInputStream(inputStream)
            val savedHashMap = objectInputStream.readObject() as Map<String, Any>
            objectInputStream.close()
            val hashReminder = savedHashMap["RemindersList"] as Map<String, Any>
            val reminderTimeoffset = hashReminder["TimespanForReminder"] as String
            requireView().findViewById<Button>(R.id.buttonBottom).setOnClickListener {
                DecisionDialog(requireContext()) { result ->
                    if (result == DecisionDialog.RIGHT) {
                        var maxId = 0
                        for (item in reminderList.items) {
                            if (item.notificationId > maxId) {
                                maxId = item.notificationId
                            }
                        }
                        // Here the event time is parsed from bottomButtonTarget, and the !! throws
                        // if that string does not match the pattern.
                        val eventDate =
                            DateHelper.getDateFromString("yyyy-MM-dd'T'HH:mm:ss",
                                mData.bottomButtonTarget)
                        val reminderTime = eventDate!!.time - reminderTimeoffset.toLong() * 60 * 1000
                        reminderList.items.add(ReminderData.ReminderEntry(mData.bottomButtonId,
                            mData.bottomButtonTarget,
                            eventDate.time,
                            mData.title,
                            mUrl,
                            mPayload,
                            maxId + 1))
                        val listAsJson = Gson().toJson(reminderList)
                        Log.d("reminderList", listAsJson)
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("reminder", listAsJson).apply()
                        NotificationUtils().setNotification(reminderTime,
                            maxId + 1,
                            requireActivity(),
                            getString(R.string.reminder_notification, reminderTimeoffset),
                            mData.title)
                        // Re-running setup puts the button into the remove state for the entry
                        // just added.
                        addRemoveReminder()
                    }
                }.generate()
                    .setButtonRightName(getString(R.string.save))
                    .setButtonLeftName(getString(R.string.cancel))
                    .setTitle(getString(R.string.reminder_add))
                    .setMessage(getString(R.string.reminder_add_info, reminderTimeoffset))
                    .show()
            }
        }
    }

    /**
     * Needs both mData and the inflated view. It sets padding and clipping, text and link colours,
     * the background colour and image, and the scroll edge glow.
     */
    fun applyTheme() {
        val theme = ConfigChain(requireContext()).load(mData.theme)
        val safeArea = theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.NAVIGATIONBAR).getColor(AppTheme.OVERLAYUNDERBARTINTCOLOR)

        // Any overlay tint other than -1 adds 56dp of top padding to the root, with clipping
        // switched off, unless the parent fragment is a TabFragment; the two classes are compared
        // by simple name. parentFragment!! throws if the fragment has no parent.
        if (safeArea != -1) {
            // Outside of tabs, keep the content clear of the overlaid bar
            if (parentFragment!!::class.java.simpleName != TabFragment::class.java.simpleName){
                (requireView().findViewById<RelativeLayout>(R.id.relativeLayoutRoot)).setPadding(0,dpToPx(56),0,0)
                (requireView().findViewById<RelativeLayout>(R.id.relativeLayoutRoot)).clipChildren = false
                (requireView().findViewById<RelativeLayout>(R.id.relativeLayoutRoot)).clipToPadding = false
            }
        }

        setTextColor(requireView().findViewById<TextView>(R.id.textViewText), theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.CONTENTHUB).getColor(AppTheme.TEXTCOLOR))
        requireView().findViewById<TextView>(R.id.textViewText).setLinkTextColor((theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.CONTENTHUB).getColor(AppTheme.LINKCOLOR)))
        val fixedBackgroundView = theme.reset().getMap(AppTheme.THEME_ASSETS).getString(AppTheme.VIEWSBACKGROUNDIMAGE).mString
        setBackgroundColor(requireView().findViewById<RelativeLayout>(R.id.relativeLayoutRoot), theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.CONTENTHUB).getColor(AppTheme.BACKGROUNDCOLOR))
        // Any non-empty background asset name loads the drawable resource named "background"; the
        // configured name itself is not used to pick the drawable.
        if (fixedBackgroundView.isNotEmpty()) {
            val resID = resources.getIdentifier("background", "drawable", requireContext().packageName)
            setBackgroundImage(requireView().findViewById<ImageView>(R.id.imageViewBackground), ResourcesCompat.getDrawable(resources, resID, null)!!)
        }
        // The host activity is cast to BaseActivity to read its toolbar colour, so any other host
        // type throws here.
        ScrollViewUtility.setEdgeGlowColor(requireView().findViewById<ScrollView>(R.id.scrollView), (activity as BaseActivity).toolBarColor)
    }

    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, javaClass)
    }

    /**
     * Throws if the host does not implement FragmentInteractionListener, which enforces the
     * contract stated on the class.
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
        // Disposing before the view goes away keeps a late response from reaching requireView in
        // the success handlers.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Used by pagers that report visibility through this hint. When the page becomes visible while
     * already resumed, onResume runs again, which repeats the login check and rebuilds the
     * content. When the fragment is not resumed, only the flag is recorded.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        mIsVisibleToUser = isVisibleToUser

        if (isVisibleToUser && isResumed) {
            onResume()

        }
    }

    override fun onClick(view: View?) {

    }

}
