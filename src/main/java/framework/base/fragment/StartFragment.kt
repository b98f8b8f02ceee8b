/*
 * Runs the splash screen: it reads a serialized configuration map from app storage, registers the
 * device or says hello to the server, may log the stored user in, then loads the photo stream and
 * remote content into shared preferences. Leaving the splash takes two flags. mTimer is set by a
 * delayed runnable, and mWork is set at the end of processHelloContent. nextFragment is called
 * from both places and forwards NEXT to the listener only once both flags are true. Requests whose
 * answers need the view are kept in viewRequests; every other request is assigned to disposable.
 * The two top-level functions write or empty the login fields in preferences.
 */
package framework.base.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import framework.base.ConfigChain
import framework.base.FragmentInteractionListener
import framework.base.Payload
import framework.base.R
import framework.base.constant.App
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.rest.ApiService
import framework.base.rest.ApiService.Companion.createApiService
import framework.base.rest.ApiService.Companion.createCustomService
import framework.base.rest.ApiService.Companion.createDownloadService
import framework.base.rest.ApiService.Companion.createLoginService
import framework.base.rest.Model
import framework.base.setBackgroundImage
import framework.base.setTextColorTextViewAll
import framework.base.util.Authorization
import framework.helper.HashTagHelper
import framework.helper.VersionChecker
import framework.helper.appVersion
import framework.helper.cleanPackageName
import framework.helper.getDeviceId
import framework.helper.getLocale
import framework.helper.getSystemNavigationBarHeight
import framework.helper.getTimeDifference
import framework.helper.hasSystemNavigationBar
import framework.helper.shouldAddNavigationBarPadding
import framework.helper.systemVersion

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ObjectInputStream
import java.util.ArrayList
import java.util.LinkedHashSet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StartFragment : Fragment() {

	/**
	 * Holds only the most recently started request outside viewRequests (login, token, photo
	 * stream, remote content), since each assignment replaces the previous reference.
	 */
	var disposable: Disposable? = null
	// The register and hello requests, whose answers need the view: cleared with it.
	private val viewRequests = CompositeDisposable()
	/**
	 * Stays null until setCountdown starts a timer; onDestroyView cancels it because its onTick
	 * and onFinish call requireView.
	 */
	private var mCountDownTimer: CountDownTimer? = null
	/**
	 * Each service is built by its factory on first use and then reused for the fragment's
	 * lifetime.
	 */
	val apiService: ApiService by lazy { createApiService() }
	val loginService: ApiService by lazy { createLoginService() }
	val downloadService: ApiService by lazy { createDownloadService() }
	val customService: ApiService by lazy { createCustomService() }

	private var mListener: FragmentInteractionListener? = null
	/**
	 * Set only in apiHello's success handler; handleResultHello and processHelloContent read it
	 * with !!, so they must not run before that answer has arrived.
	 */
	private var mHelloResult: Model.HelloApp? = null
	/**
	 * Set when the splash delay has run out.
	 */
	private var mTimer = false
	/**
	 * Set once processHelloContent has started all its requests; it does not wait for their
	 * answers.
	 */
	private var mWork = false

	/**
	 * Assigned in onViewCreated. collectParams, apiLogin, processHelloContent and
	 * loadRemoteContent read it, so they must not run earlier.
	 */
	private lateinit var mMap: Map<String, Any>
	/**
	 * Sent as lon and lat by collectParams; nothing in this class assigns them after their initial
	 * "0".
	 */
	private var longitude = "0"
	private var latitude = "0"

	/**
	 * Chooses between a margin and padding in setSnackbarMargin; because it is true, the margin
	 * branch is taken.
	 */
	private var TEST = true

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_start, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		applyTheme()
		// A missing map_any.txt throws FileNotFoundException here. The cast is unchecked, so a map
		// of the wrong shape only fails later, at the line that reads the wrong entry.
		val inputStream = requireContext().openFileInput("map_any.txt")
		val input = ObjectInputStream(inputStream)
		@Suppress("UNCHECKED_CAST")
		mMap = input.readObject() as Map<String, Any>
		input.close()
		// StartUp.SplashPageAdDelay is a string of seconds, so "3" gives 3 * 1000 = 3000 ms before
		// mTimer is set. A missing entry or a non-numeric value throws at this line.
		Handler().postDelayed({
			mTimer = true
			nextFragment()
		}, ((mMap["StartUp"] as Map<*, *>)["SplashPageAdDelay"] as String).toLong() * 1000)
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		// Registration runs only when either stored id is missing; otherwise hello is called with
		// the ids already saved.
		if (sharedPrefs.getString("app_id", "")!!.isEmpty() ||
				sharedPrefs.getString("device_id", "")!!.isEmpty()) {
			apiRegister()
		} else {
			apiHello()
		}
	}

	@SuppressLint("CheckResult")
	internal fun apiRegister() {
		// Only a successful register leads on to apiHello. On failure a snackbar is shown, mWork
		// is never set, and the splash stays on screen.
		viewRequests.add(apiService.register(collectParams().toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						{
							val appId = it.appId
							val deviceId = it.deviceId
							val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
							// The ids are saved so that the next start goes straight to hello.
							// They are also handed to Authorization before apiHello, which reads
							// Authorization's key.
							sharedPrefs.edit().putString("app_id", appId).apply()
							sharedPrefs.edit().putString("device_id", deviceId).apply()
							Authorization(requireContext()).generate(appId, deviceId)
							apiHello()
						},
						{ error ->
							setSnackbarMargin(Snackbar.make(setErrorLayout(), error.message.toString(), Snackbar.LENGTH_LONG))
						}
				))
	}

	@SuppressLint("CheckResult")
	internal fun apiHello() {
		// Extends collectParams with an empty facebookid and rnd and the stored push token; "i" is
		// added only when hidden_identity is non-empty.
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		val pushToken = sharedPrefs.getString("firebase_token", "")
		val appAuthKey = Authorization(requireContext()).key
		val params = collectParams()
		params.put("facebookid", "")
		params.put("rnd", "")
		params.put("pushtoken", pushToken)
		if (!sharedPrefs.getString("hidden_identity", "").isNullOrEmpty()) {
			params.put("i", sharedPrefs.getString("hidden_identity", ""))
		}
		val mUserId = sharedPrefs.getString("user_id", "")
		// appAuthKey!! throws if Authorization has no key yet. On success or failure the answer is
		// handled on the main thread.
		viewRequests.add(apiService.hello(appAuthKey!!, params.toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						{
							mHelloResult = it
							val packageName = cleanPackageName(requireContext().packageName)
							// For these six apps, a login happens only when StartUp.AutoLogin or
							// StartUp.CheckLoginStatus is true and a user_id is stored;
							// handleResultHello then waits for apiLogin's answer. For every other
							// app, a stored user_id starts a login, but handleResultHello runs at
							// once without waiting for it.
							if (packageName == App.TAKEAWAY ||
									packageName == App.TAKEAWAYSUMMER ||
									packageName == App.ALLGAEUCLASSICS ||
									packageName == App.ALLIANZGS_POTSDAM ||
									packageName == App.ESB_EVENTS ||
									packageName == App.KNOW_HOW_BOERSE) {
								val appConfig: ConfigChain = ConfigChain(requireContext()).load(ConfigChain.APPCONFIG)
								val isAutoLogin: Boolean = appConfig.reset().getMap("StartUp").getBoolean("AutoLogin", false).mBoolean
								val isCheckLoginStatus: Boolean = appConfig.reset().getMap("StartUp").getBoolean("CheckLoginStatus", false).mBoolean
								if (isAutoLogin || isCheckLoginStatus) {
									if (mUserId!!.isNotEmpty()) {
										apiLogin()
									} else {
										handleResultHello()
									}
								} else {
									handleResultHello()
								}
							} else {
								if (mUserId!!.isNotEmpty()) {
									apiLogin()
								}
								handleResultHello()
							}
						},
						{ error ->
							setSnackbarMargin(Snackbar.make(setErrorLayout(), error.message.toString(), Snackbar.LENGTH_LONG))
						}
				))
	}

	@SuppressLint("CheckResult")
	private fun apiLogin() {
		// The request body takes its realm from mMap, while the realm passed as the separate login
		// argument comes from preferences. Username and password are the values stored by an
		// earlier login.
		val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
		val appAuthKey = Authorization(requireContext()).key
		val params = JSONObject()
		params.put("Realm", mMap["realm"])
		params.put("LoginName", preferences.getString("username", ""))
		params.put("Password", preferences.getString("password", ""))
		val userRealm = preferences.getString("realm", "")
		// Read now: the answer may come when the splash is gone (it goes on without waiting).
		val packageName = cleanPackageName(requireContext().packageName)
		// This request is kept out of viewRequests, so it still completes after the view is gone.
		// Success stores the login fields and failure empties them; both then send the push token.
		// Only the six apps listed continue the splash here, because apiHello deferred
		// handleResultHello for them.
		disposable = loginService
				.loginUser(appAuthKey!!, userRealm!!, params.toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						{
							storeLogin(preferences, it)
							sendFirebaseTokenToServer()
							if (packageName == App.TAKEAWAY ||
									packageName == App.TAKEAWAYSUMMER ||
									packageName == App.ALLGAEUCLASSICS ||
									packageName == App.ALLIANZGS_POTSDAM ||
									packageName == App.ESB_EVENTS ||
									packageName == App.KNOW_HOW_BOERSE) {
								handleResultHello()
							}
						},
						{ error ->
							clearLogin(preferences)
							sendFirebaseTokenToServer()
							if (packageName == App.TAKEAWAY ||
									packageName == App.TAKEAWAYSUMMER ||
									packageName == App.ALLGAEUCLASSICS ||
									packageName == App.ALLIANZGS_POTSDAM ||
									packageName == App.ESB_EVENTS ||
									packageName == App.KNOW_HOW_BOERSE) {
								handleResultHello()
							}
						}
				)
	}

	@SuppressLint("CheckResult")
	@Throws(JSONException::class)
	fun loginApi(username: String, password: String) {
		// Chooses the login endpoint by cleaned package name; any other package gets an empty URL.
		val clean = cleanPackageName(requireContext().packageName)
		val url = when (clean) {
			App.LNVTV -> "https://www.league-one.example/api/api-logincheck.php"
			App.BELGIANVOLLEYLEAGUE -> "https://www.league-two.example/api/api-logincheck.php"
			App.NVAUSA -> "https://www.league-three.example/api/api-logincheck.php"
			else -> ""
		}
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)
		val appAuthKey = Authorization(requireContext()).key
		val params = JSONObject()
		params.put("realm", preferences.getString("realm", ""))
		params.put("LoginName", username)
		params.put("Password", password)
		disposable = customService
				.loginUserBelgianVolleyTV(url, appAuthKey!!, params.toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						{
							// On success the given credentials and the answered user fields are
							// saved and the push token is sent. On failure these same five keys
							// are emptied, which is fewer keys than clearLogin empties.
							preferences.edit().putString("username", username).apply()
							preferences.edit().putString("password", password).apply()
							preferences.edit().putString("user_id", it.userId).apply()
							preferences.edit().putString("user_group", it.userGroups).apply()
							preferences.edit().putString("email", it.email).apply()
							sendFirebaseTokenToServer()
						},
						{ error ->
							preferences.edit().putString("username", "").apply()
							preferences.edit().putString("password", "").apply()
							preferences.edit().putString("user_id", "").apply()
							preferences.edit().putString("user_group", "").apply()
							preferences.edit().putString("email", "").apply()
						}
				)
	}

	@SuppressLint("CheckResult")
	private fun sendFirebaseTokenToServer() {
		// Called from async callbacks that may run after detach, so the call is skipped once the
		// fragment has no context.
		if (context != null) {
			val preferences = PreferenceManager.getDefaultSharedPreferences(context)
			// Send firebase token to server
			val pack = requireContext().packageName
			// For these two package names, a non-empty "group" preference is copied into
			// "username" before the token is sent.
			if (pack == "com.example.appone") {
				if (preferences.getString("group", "")!!.isNotEmpty()) {
					preferences.edit().putString("username", preferences.getString("group", "")).apply()
				}
			} else if (pack == "com.example.appone.debug") {
				if (preferences.getString("group", "")!!.isNotEmpty()) {
					preferences.edit().putString("username", preferences.getString("group", "")).apply()
				}
			}
			val pushToken = preferences.getString("firebase_token", "")
			val appAuthKey = Authorization(context !!).key
			// Without a key no request is made. Errors are only printed, and a success answer is
			// ignored.
			if (appAuthKey != null) {
				try {
					val params = JSONObject()
					params.put("realm", preferences.getString("realm", ""))
					params.put("token", pushToken)
					params.put("plattform", "gcm")
					params.put("groups", preferences.getString("user_group",""))
					disposable = apiService
							.sendFirebaseToken(appAuthKey, params.toString())
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									{ },
									{ error ->
										error.printStackTrace()
									})
				} catch (e: JSONException) {
					e.printStackTrace()
				}
			}
		}
	}

	private fun handleResultHello() {
		// A login answer may come after the splash is gone: nothing is left to go on with.
		if (view == null) return
		val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
		val result = mHelloResult !!
		val payload = result.payload
		// The payload is parsed as comma-separated key=value pairs, each split at its first "=".
		// For example, "a=1,b=x=y,c" stores a="1" and b="x=y", and skips "c".
		if (payload.isNotEmpty()) {
			for (pair in payload.split(",")) {
				val parts = pair.split("=", limit = 2)
				if (parts.size < 2) continue
				val edit = preferences.edit()
				edit.putString(parts[0], parts[1])
				edit.apply()
			}
		}
		// Both keys may have just been written from the payload; the countdown is shown only when
		// both are non-empty.
		val showCountdown = preferences.getString("ShowCountdown", "")
		val countdownText = preferences.getString("CountdownText", "")
		if (showCountdown!!.isNotEmpty() && countdownText!!.isNotEmpty()) {
			setCountdown(showCountdown)
			requireView().findViewById<TextView>(R.id.textViewCountDownInfo).text = countdownText
		}
		// When the version check fails, the dialog's buttons decide whether processHelloContent
		// runs at all.
		if (checkVersion(result.currentAppVersion, result.requiredAppVersion)) {
			processHelloContent()
		}
	}

	/**
	 * An empty version becomes "0.0.0". A deprecated version shows dialog 0 and an outdated one
	 * shows dialog 1; either returns false, so the caller does not continue by itself.
	 */
	private fun checkVersion(currentVersion: String, requiredVersion: String): Boolean {
		val version = currentVersion.ifEmpty { "0.0.0" }
		val required = if (requiredVersion.isEmpty()) "0.0.0" else requiredVersion
		val checker = VersionChecker(version, required)
		checker.init()
		return when {
			checker.isDeprecated -> {
				showVersionDialog(0)
				false
			}
			checker.isOutdated -> {
				showVersionDialog(1)
				false
			}
			else -> true
		}
	}

	/**
	 * Type 0 always closes the activity: the positive button first opens the store page. Type 1
	 * continues with processHelloContent after either button. The dialog cannot be cancelled, so
	 * one of the buttons must be pressed.
	 */
	private fun showVersionDialog(type: Int) {
		val builder = AlertDialog.Builder(requireContext())
		when (type) {
			// old app
			0 -> {
				builder.setTitle(getString(R.string.old_app))
				builder.setMessage(getString(R.string.old_app_text))
			}
			// new app
			1 -> {
				builder.setTitle(getString(R.string.new_app))
				builder.setMessage(getString(R.string.new_app_text))
			}
		}
		builder.setPositiveButton(
				getString(R.string.open_play_store)
		) { _, _ ->
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().packageName)))
			if (type == 0) activity!!.finish() else processHelloContent()
		}
		val button = when (type) {
			0 -> { getString(R.string.close) }
			1 -> { getString(R.string.ignore) }
			else -> { "" }
		}
		builder.setNegativeButton(button) { dialog, _ ->
			dialog.dismiss()
			when (type) {
				// old app
				0 -> {
					activity !!.finish()
				}
				// new app
				1 -> {
					processHelloContent()
				}
			}
		}
		val dialog = builder.create()
		dialog.setCancelable(false)
		// The colours are set in the show listener because an AlertDialog's buttons are not
		// available before it is shown.
		dialog.setOnShowListener {
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(),R.color.colorPrimary))
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(),R.color.colorPrimary))
		}
		if (! dialog.isShowing) {
			dialog.show()
		}
	}

	/**
	 * Starts the photo stream request, stores hashtags and payload values, and starts one load per
	 * RemoteContent entry; mWork is then set without waiting for any answer.
	 */
	private fun processHelloContent() {
		getAllData()
		val hashTagHelper = HashTagHelper(requireContext())
		hashTagHelper.generate(mHelloResult !!.hashtags)
		val payload = Payload(requireContext())
		payload.storeValues(mHelloResult !!.payload)
		@Suppress("UNCHECKED_CAST")
		val list = mMap["RemoteContent"] as ArrayList<Map<String, Any>>
		var index = 0
		for (map in list) {
			index ++
			loadRemoteContent(map, index == list.size)
			val url = map["Url"] as String
			val key = map["Key"] as String
			val preferences = PreferenceManager.getDefaultSharedPreferences(context)
			preferences.edit().putString(key + "_url", url).apply()
		}
		mWork = true
		nextFragment()
	}

	@SuppressLint("CheckResult")
	private fun getAllData() {
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)
		val inputStream = requireContext().openFileInput("map_any.txt")
		val input = ObjectInputStream(inputStream)
		@Suppress("UNCHECKED_CAST")
		val map = input.readObject() as Map<String, Any>
		input.close()
		val appAuthKey = Authorization(requireContext()).key
		val params = JSONObject()
		params.put("favorites", JSONArray())
		params.put("friends", JSONArray())
		// Location and locale come from preferences, with the defaults "0.0" and "de-DE" when they
		// are unset.
		params.put("lat", preferences.getString("latitude", "0.0"))
		params.put("lon", preferences.getString("longitude", "0.0"))
		params.put("locale", preferences.getString("language", "de-DE"))
		params.put("radius", "0")
		params.put("realm", map["realm"])
		disposable = apiService
				.getPhotoStream(appAuthKey!!, params.toString())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						{
							preferences.edit().putString("fotostream_content", Gson().toJson(it)).apply()
						},
						{ error ->
							error.printStackTrace()
						})
	}

	/**
	 * Base body for register and hello; apiHello adds more fields to the object returned.
	 */
	private fun collectParams(): JSONObject {
		val params = JSONObject()
		params.put("os", systemVersion)
		params.put("appVersion", appVersion)
		params.put("lon", longitude)
		params.put("lat", latitude)
		params.put("locale", getLocale(requireContext()))
		params.put("deviceid", getDeviceId(requireContext()))
		params.put("realm", mMap["realm"])
		return params
	}

	@SuppressLint("CheckResult")
	fun loadRemoteContent(map: Map<String, Any>, lastCall: Boolean) {
		val url = map["Url"] as String
		val key = map["Key"] as String
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)
		preferences.edit().putString(key + "_url", url).apply()
		if (url.contains("{DownloadBase}", true) && url.contains("{realm}", true)) {
			val file = url.substringAfterLast("/")
			val path = url.substringBeforeLast("/").substringAfter("/").substringAfter("/")
			disposable = downloadService
					.remoteContent(mMap["realm"] as String, path, file)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							{
								preferences.edit().putString(key, Gson().toJson(it)).apply()
							},
							{ error ->
								Log.e(file, error.message.toString())
							})
		} else {
			disposable = customService
					.remoteContentCustom(url)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
							{
								preferences.edit().putString(key, Gson().toJson(it)).apply()
							},
							{ error ->
								error.printStackTrace()
							})
		}
	}
	fun loadRemoteContent() {

	}

	/**
	 * Called by both the splash timer and processHelloContent, so whichever of the two finishes
	 * second triggers the move. Nothing happens while no listener is attached.
	 */
	fun nextFragment() {
		if (mTimer && mWork) {
			if (mListener != null) {
				mListener !!.fragmentInteraction(Constant.NEXT, javaClass)
			}
		}
	}

	// Countdown
	fun setCountdown(time: String) {
		// The difference is used as milliseconds for CountDownTimer, and the timer ticks every
		// second; a non-positive difference shows nothing.
		val difference = getTimeDifference(time)
		if (difference > 0) {
			requireView().findViewById<LinearLayout>(R.id.linearLayoutCountdown).visibility = View.VISIBLE
			val linearLayoutCountdown = requireView().findViewById<LinearLayout>(R.id.linearLayoutCountdown)
			addPadding(linearLayoutCountdown)
			mCountDownTimer = object : CountDownTimer(difference, 1000L) {
				override fun onTick(millisUntilFinished: Long) {
					// Formats the time as days:hours:minutes:seconds. For example, 90061 s gives
					// "01:01:01:01", and more than 99 days prints three digits for the days.
					val seconds = millisUntilFinished / 1000
					val text = fillWithZero((seconds / 86400).toString()) + ":" +
							fillWithZero((seconds % 86400 / 3600).toString()) + ":" +
							fillWithZero((seconds % 3600 / 60).toString()) + ":" +
							fillWithZero((seconds % 60).toString())
					requireView().findViewById<TextView>(R.id.textViewCountDown).text = text
				}

				override fun onFinish() {
					requireView().findViewById<LinearLayout>(R.id.linearLayoutCountdown).visibility = View.GONE
				}
			}.start()
		}
	}
	
	/**
	 * Left-pads to two characters: "5" becomes "05", while "12" and "123" stay unchanged.
	 */
	fun fillWithZero(time: String): String {
		return if (time.length < 2) {
			"0$time"
		} else {
			time
		}
	}

	/**
	 * Replaces the view's layout params with LinearLayout params, then pads the bottom by the
	 * navigation bar height so that the content clears the bar.
	 */
	fun addPadding(view: View) {
		if (shouldAddNavigationBarPadding(requireContext())) {
			view.layoutParams = LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT)
			view.setPadding(0, 0, 0, getSystemNavigationBarHeight(requireContext()))
		}
	}

	/**
	 * Lifts the snackbar above the system navigation bar, using either a bottom margin or bottom
	 * padding, and then shows it.
	 */
	internal fun setSnackbarMargin(snackbar: Snackbar) {
		if (hasSystemNavigationBar(requireContext())) {
			val snackbarView = snackbar.view
			if (TEST) {
				val params = CoordinatorLayout.LayoutParams(
						CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT
				)
				params.setMargins(0, 0, 0, getSystemNavigationBarHeight(requireContext()))
				snackbarView.layoutParams = params
			} else {
				snackbarView.setPadding(0, 0, 0, getSystemNavigationBarHeight(requireContext()))
			}
		}
		snackbar.show()
	}

	fun setErrorLayout(): View {
		// Used as the snackbar anchor. Its new params are LinearLayout params and are applied only
		// when a navigation bar is present.
		val view = requireView().findViewById<CoordinatorLayout>(R.id.linearLayoutError)
		if (hasSystemNavigationBar(requireContext())) {
			val params = LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT)
			params.setMargins(0, 0, 0, getSystemNavigationBarHeight(requireContext()))
			view.layoutParams = params
		}
		return view
	}

	// Theme
	private fun applyTheme() {
		// The splash image is optional and is applied only when the theme provides it. The accent
		// colour tints the progress bar and is passed to setTextColorTextViewAll together with the
		// window's decor view.
		val appTheme = ConfigChain(requireContext()).load(ConfigChain.APPTHEME)
		val drawable = appTheme.reset().getMap(AppTheme.COMPONENTS).getMap("SplashScreen").getDrawable("DefaultImageName").mDrawable
		if (drawable != null) {
			val view = requireView().findViewById<ImageView>(R.id.imageViewBackground)
			setBackgroundImage(view, drawable)
		}
		val accentColor = appTheme.reset().getMap(AppTheme.COMPONENTS).getMap("SplashScreen").getColor("AccentColor")
		val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
		progressBar.indeterminateDrawable.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY)
		val vg = requireActivity().window.decorView as ViewGroup
		setTextColorTextViewAll(vg, accentColor)
	}

	// Interaction Listener
	fun onButtonPressed(action: Int) {
		if (mListener != null) {
			mListener !!.fragmentInteraction(action, javaClass)
		}
	}

	/**
	 * The host must implement FragmentInteractionListener; otherwise attaching throws a
	 * RuntimeException.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)
		if (context is FragmentInteractionListener) {
			mListener = context
		} else {
			throw RuntimeException(requireContext().toString()
					+ " must implement OnFragmentInteractionListener")
		}
	}

	override fun onDestroyView() {
		// Clearing disposes the register and hello requests, so their callbacks cannot reach a
		// view that is gone. Cancelling stops countdown ticks that would call requireView.
		viewRequests.clear()
		mCountDownTimer?.cancel()
		super.onDestroyView()
	}

	override fun onDetach() {
		super.onDetach()
		mListener = null
	}

	companion object {
		fun newInstance(): StartFragment {
			return StartFragment()
		}
	}

}

/**
 * Stores the user that a login answered with; LoginFragment stores it the same way.
 */
internal fun storeLogin(preferences: SharedPreferences, login: Model.UserLogin) {
	// Each field is written with its own apply. Tags are split on commas into a set, so duplicate
	// tags collapse, and an empty tag string leaves the previously stored set in place.
	// contactAllowed is true only when the answer's value is 1.
	preferences.edit().putString("user_id", login.userId).apply()
	preferences.edit().putString("user_group", login.userGroups).apply()
	preferences.edit().putString("email", login.email).apply()
	preferences.edit().putString("is_active", login.isActive).apply()
	preferences.edit().putString("first_name", login.firstname).apply()
	preferences.edit().putString("last_name", login.lastname).apply()
	preferences.edit().putString("property_one", login.property1).apply()
	preferences.edit().putString("property_two", login.property2).apply()
	if (!login.tagsOffering.isEmpty()) {
		val arrayTagsOffering = login.tagsOffering.split(",")
		preferences.edit().putStringSet("set_tags_offering", arrayTagsOffering.toMutableSet()).apply()
	}
	if (!login.tagsSeekingFor.isEmpty()) {
		val arrayTagsSeekingFor = login.tagsSeekingFor.split(",")
		preferences.edit().putStringSet("set_tags_seeking_for", arrayTagsSeekingFor.toMutableSet()).apply()
	}
	preferences.edit().putString("user_avatar_url", login.avatarUrl).apply()
	val contactAllowed = login.contactAllowed == 1
	preferences.edit().putBoolean("contact_allowed", contactAllowed).apply()
}

/**
 * Empties the login preferences, as the start does when its login fails.
 */
internal fun clearLogin(preferences: SharedPreferences) {
	// Writes empty values instead of removing the keys, so later reads get "", an empty set or
	// false rather than their own defaults.
	preferences.edit().putString("username", "").apply()
	preferences.edit().putString("password", "").apply()
	preferences.edit().putString("user_id", "").apply()
	preferences.edit().putString("user_group", "").apply()
	preferences.edit().putString("email", "").apply()
	preferences.edit().putString("is_active", "").apply()
	preferences.edit().putString("first_name", "").apply()
	preferences.edit().putString("last_name", "").apply()
	preferences.edit().putString("property_one", "").apply()
	preferences.edit().putString("property_two", "").apply()
	preferences.edit().putStringSet("set_tags_offering", LinkedHashSet<String>()).apply()
	preferences.edit().putStringSet("set_tags_seeking_for", LinkedHashSet<String>()).apply()
	preferences.edit().putString("user_avatar_url", "").apply()
	preferences.edit().putBoolean("contact_allowed", false).apply()
}
