/*
 * Shows a login form, or, when the username preference is already set, a logout button in place of
 * the name and password fields. A login reads a serialized map from the private file map_any.txt
 * and posts its realm, the name and the password as JSON to the login service with the app's
 * authorization key and the stored realm. On success it stores the credentials and passes the
 * reply to storeLogin, and on any error it calls clearLogin. Success, failure and logout each
 * re-send the push token with the current user group, and success and logout report
 * DetailActivity.FINISH to the attached FragmentInteractionListener.
 */
package framework.base.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.rest.ApiService
import framework.base.rest.ApiService.Companion.createApiService
import framework.base.rest.ApiService.Companion.createLoginService
import framework.base.util.Authorization

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ObjectInputStream
import java.util.LinkedHashSet

import org.json.JSONException
import org.json.JSONObject

/**
 * Logs the user in through the login service, storing the same preferences as the start's
 * login, or logs a logged-in user (pref username set) out. Either way the host gets FINISH, so
 * the page that asked for the login comes back.
 */
class LoginFragment : Fragment() {

    /**
     * Held so that onDetach can dispose a login call that is still running.
     */
    var disposable: Disposable? = null
    /**
     * Both services are built lazily on first use: apiService only for the push token,
     * loginService only for the login call.
     */
    val apiService: ApiService by lazy { createApiService() }
    val loginService: ApiService by lazy { createLoginService() }

    private var mListener: FragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val username = preferences.getString("username", "")!!
        val button = requireView().findViewById<Button>(R.id.buttonLogin)
        // A non-empty stored username means a user is logged in, so the fields are hidden and the
        // button logs out instead.
        if (username.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.textViewLoginTitle).text = getString(R.string.login_logged_in_as, username)
            requireView().findViewById<EditText>(R.id.editTextUserName).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.editTextPassword).visibility = View.GONE
            button.text = getString(R.string.logout_button)
            button.setOnClickListener { logout() }
        } else {
            button.text = getString(R.string.login_button)
            button.setOnClickListener {
                // The name is trimmed but the password is taken as typed, so leading or trailing
                // spaces in it are sent.
                val user = requireView().findViewById<EditText>(R.id.editTextUserName).text.toString().trim()
                val password = requireView().findViewById<EditText>(R.id.editTextPassword).text.toString()
                // If either field is empty, only the empty-fields message is shown and no request
                // is made.
                if (user.isEmpty() || password.isEmpty()) {
                    showError(getString(R.string.login_empty_fields))
                } else {
                    login(user, password)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun login(username: String, password: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // map_any.txt must exist in the app's private files and hold a serialized Map, or this
        // throws before any request. Its "realm" entry goes into the request body, while the realm
        // preference is passed as a separate argument of the call.
        val input = ObjectInputStream(requireContext().openFileInput("map_any.txt"))
        @Suppress("UNCHECKED_CAST")
        val map = input.readObject() as Map<String, Any>
        input.close()
        // The key and the realm preference are forced with !! in the call below, so both must be
        // non-null here.
        val appAuthKey = Authorization(requireContext()).key
        val params = JSONObject()
        params.put("Realm", map["realm"])
        params.put("LoginName", username)
        params.put("Password", password)
        val userRealm = preferences.getString("realm", "")
        // The progress bar is shown and any earlier error is hidden before the request starts.
        requireView().findViewById<ProgressBar>(R.id.progressBarLogin).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewLoginError).visibility = View.GONE
        disposable = loginService
                .loginUser(appAuthKey!!, userRealm!!, params.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // The name and password are stored exactly as they were sent. The push
                            // token is sent after storeLogin, so it carries whatever user group
                            // storeLogin left in the preferences.
                            preferences.edit().putString("username", username).apply()
                            preferences.edit().putString("password", password).apply()
                            storeLogin(preferences, it)
                            sendFirebaseTokenToServer()
                            onButtonPressed(DetailActivity.FINISH)
                        },
                        {
                            // Any error, not only a rejected password, clears the login and shows
                            // the wrong-password message. The fields stay visible for another try.
                            clearLogin(preferences)
                            sendFirebaseTokenToServer()
                            requireView().findViewById<ProgressBar>(R.id.progressBarLogin).visibility = View.GONE
                            showError(getString(R.string.login_wrong_password))
                        }
                )
    }

    /**
     * Logout makes no server call of its own: it clears the stored login, re-sends the push token
     * and reports FINISH.
     */
    private fun logout() {
        clearLogin(PreferenceManager.getDefaultSharedPreferences(requireContext()))
        sendFirebaseTokenToServer()
        onButtonPressed(DetailActivity.FINISH)
    }

    /**
     * Tells the server the push token's new user groups, as the start does after its login.
     */
    @SuppressLint("CheckResult")
    private fun sendFirebaseTokenToServer() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // With no authorization key, nothing is sent.
        val appAuthKey = Authorization(requireContext()).key ?: return
        try {
            val params = JSONObject()
            params.put("realm", preferences.getString("realm", ""))
            params.put("token", preferences.getString("firebase_token", ""))
            params.put("plattform", "gcm")
            params.put("groups", preferences.getString("user_group", ""))
            // The call is not awaited and its result is ignored, with failures only printed, so it
            // never holds up or fails the login flow.
            apiService.sendFirebaseToken(appAuthKey, params.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ }, { error -> error.printStackTrace() })
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun showError(message: String) {
        val textView = requireView().findViewById<TextView>(R.id.textViewLoginError)
        textView.text = message
        textView.visibility = View.VISIBLE
    }

    fun onButtonPressed(action: Int) {
        // Sends the action together with this fragment's class. While no listener is attached,
        // such as after onDetach, the action is dropped.
        mListener?.fragmentInteraction(action, javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement FragmentInteractionListener; any other host fails at
        // attach with a RuntimeException.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener and disposing the login call stops results from reaching a host
        // that has gone.
        mListener = null
        disposable?.dispose()
    }

    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }
}
