/*
 * Lists OTT movies fetched from the URL in the fragment's RemoteContentItem argument and opens the
 * one the user taps, after login and ticket checks. Each onResume reloads a serialized map from
 * app storage, requests the movie list through ApiService on an IO thread, and then on the main
 * thread either fills the RecyclerView with an OTTAdapter or shows the info text. A tap goes
 * through the login gate, then checkValidTicket, then openVideo. openVideo sends Vimeo player
 * links through loadVideoData to find a playable file, and sends YouTube links and all other links
 * to their own activities. The one disposable field holds whichever request started last, and the
 * approve and decline buttons report to the attached FragmentInteractionListener.
 */
package framework.base.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import framework.base.ConfigChain
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.VideoFullScreenActivity
import framework.base.YoutubeActivity
import framework.base.adapter.OTTAdapter
import framework.base.constant.App
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.dialog.DecisionDialog
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.setBackgroundColor
import framework.helper.cleanPackageName
import framework.helper.toast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.ObjectInputStream

class OTTCFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach from the host context and cleared in onDetach, so onButtonPressed does
     * nothing while the fragment is detached.
     */
    private var mListener: FragmentInteractionListener? = null
    /**
     * Replaced on every onResume by the map deserialized from the app file "map_any.txt".
     */
    private var mMap: Map<String, Any>? = null

    /**
     * Mirrors the last value passed to setUserVisibleHint.
     */
    var mIsVisibleToUser: Boolean = false

    /**
     * Assigned in onResume from the "data" argument; loadVideoData reads its account, and that
     * works because taps only exist after onResume has set an adapter.
     */
    private lateinit var mData: Model.RemoteContentItem

    /**
     * Shared by the list, ticket and Vimeo requests; each new request overwrites it, so
     * onDestroyView disposes only the most recent one.
     */
    var disposable: Disposable? = null
    private lateinit var dividerItemDecoration: DividerItemDecoration

    /**
     * Created on first use and then reused for every request this fragment instance makes.
     */
    val customService: ApiService by lazy {
        ApiService.create()
    }

    private fun showContent() {

    }

    /**
     * Compares the clicked id with the ids of the approve and decline buttons in the current view:
     * approve sends Constant.NEXT, decline sends Constant.CANCEL, and any other id is ignored.
     */
    override fun onClick(v: View) {
        // do something when the button is clicked
        when (v.id) {
            requireView().findViewById<Button>(R.id.buttonApprove).id -> onButtonPressed(Constant.NEXT)
            requireView().findViewById<Button>(R.id.buttonDecline).id -> onButtonPressed(Constant.CANCEL)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ottc, container, false)
    }

    /**
     * The layout manager and divider are set once per view here rather than in onResume, because
     * onResume can run repeatedly and each addItemDecoration call would stack another divider.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(this@OTTCFragment.context)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOttc).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The orientation comes from a default LinearLayoutManager, which is vertical and so
        // matches the recycler's own manager.
        dividerItemDecoration = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.recyclerViewOttc).context, layoutManager.orientation)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOttc).addItemDecoration(dividerItemDecoration)
    }

    override fun onResume() {
        super.onResume()

        // Precondition: "map_any.txt" must already exist in the app's private files.
        val ois = ObjectInputStream(requireContext().openFileInput("map_any.txt"))
        mMap = ois.readObject() as Map<String, Any>
        ois.close()

        // A fragment built without newInstance has no "data" argument, and this cast then fails.
        mData = arguments?.getSerializable("data") as Model.RemoteContentItem

        // Resets to the list view before each load, so an earlier empty or failed state is
        // cleared.
        requireView().findViewById<TextView>(R.id.textViewInfo).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOttc).visibility = View.VISIBLE

        // A second call (the pager shows the page again) replaces the request still running.
        disposable?.dispose()
        // The network call runs on the IO scheduler, and results arrive on the main thread so the
        // callbacks may touch views.
        disposable = customService.getOTTMovieList(mData.url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.isNotEmpty()) {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOttc).adapter = OTTAdapter(result) {
                            // toBoolean is true only for the text "true" in any letter case; any
                            // other value skips the login gate and goes straight to the ticket
                            // check.
                            if (it.loginRequired.toBoolean()) {
                                val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@OTTCFragment.context)
                                // A user counts as logged in when the "username" preference is
                                // non-empty; a missing key reads as "".
                                if (sp.getString("username", "")!!.isNotEmpty()) {
                                    checkValidTicket(it)

                                } else {
                                    // Only the right button acts, opening DetailActivity with
                                    // LoginFragment; any other choice just closes the dialog.
                                    DecisionDialog(this@OTTCFragment.requireContext()) {
                                        if (it != DecisionDialog.RIGHT) return@DecisionDialog
                                        startActivity(Intent(context, DetailActivity::class.java).putExtra("data", "").putExtra("fragment", LoginFragment::class.java))
                                    }.generate().setButtonRightName(R.string.login)
                                            .setTitle(getString(R.string.login_required))
                                            .setMessage(getString(R.string.login_required_info))
                                            .show()
                                }
                            } else {
                                checkValidTicket(it)
                            }
                        }
                    } else {
                        // An empty list shows the info text in place of the list.
                        requireView().findViewById<TextView>(R.id.textViewInfo).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOttc).visibility = View.GONE
                    }
                }
                ) { error ->
                    Log.d("OTT MOVIES", "Fehler beim Laden der externen Dateien", error)
                    // A failed request is shown the same way as an empty list.
                    requireView().findViewById<TextView>(R.id.textViewInfo).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewOttc).visibility = View.GONE
                }

        // Runs right after the request is started, so the theme does not wait for the list to
        // arrive.
        applyTheme()
    }

    private fun showTicketError() {
        // Only the right button acts: it opens the league page chosen from the cleaned package
        // name.
        DecisionDialog(this@OTTCFragment.requireContext()) {
            if (it != DecisionDialog.RIGHT) return@DecisionDialog
            val packageName: String = cleanPackageName(this@OTTCFragment.requireContext().packageName)
            val url = when (packageName) {
                App.LNVTV -> "https://www.first-league.example/"
                App.BELGIANVOLLEYLEAGUE -> "https://www.second-league.example/"
                else -> ""
            }
            // Other apps name no page to open.
            if (url.isEmpty()) return@DecisionDialog
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
        }.generate().setButtonRightName(getString(R.string.more_information))
                .setTitle(getString(R.string.ticket_required))
                .setMessage(getString(R.string.ticket_required_info))
                .show()
    }

    /**
     * The movie opens directly when no ticket is needed; otherwise the user must be logged in, and
     * the server must answer the ticket check without an error.
     */
    fun checkValidTicket(movie: Model.OTTMovie) {
        if (movie.ticketRequired.toBoolean()) {

            val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@OTTCFragment.context)
            var ticketCheckUrl = ""
            if (sp.getString("username", "")!!.isEmpty()) {
                showTicketError()
            } else {
                val packageName: String = cleanPackageName(this@OTTCFragment.requireContext().packageName)
                when (packageName) {
                    // The query carries the stored "user_id" and the movie id; for the other App
                    // values ticketCheckUrl stays "".
                    App.LNVTV -> ticketCheckUrl = "https://www.first-league.example/api/api-ticketcheck.php?u=" + sp.getString("user_id", "") + "&v=" + movie.id
                    App.BELGIANVOLLEYLEAGUE -> ticketCheckUrl = "https://www.second-league.example/api/api-ticketcheck.php?u=" + sp.getString("user_id", "") + "&v=" + movie.id
                    App.NVAUSA -> {
                    }
                    App.DVVPOKAL -> {
                    }
                    App.VBLSUPERCUP -> {
                    }

                }

                // The response body is ignored: any success opens the video, and only an error
                // brings up the ticket dialog.
                disposable = customService.checkTicketValid(ticketCheckUrl)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ _ ->
                            openVideo(movie)
                        }
                        ) {
                            // in case the validity of the ticket can't be determined
                            showTicketError()
                        }
            }

        } else {
            openVideo(movie)
        }
    }

    private fun openVideo(movie: Model.OTTMovie) {
        // Checks run in order, so a URL containing both "player.vimeo.com/video" and "youtube"
        // takes the Vimeo path.
        when {
            movie.movieUrl.contains("player.vimeo.com/video", ignoreCase = true) -> {
                loadVideoData(movie)
            }

            movie.movieUrl.contains("youtube", ignoreCase = true) -> {
                // YoutubeActivity receives the movie URL as "data" and WebViewFragment as the
                // "fragment" extra.
                startActivity(Intent(context, YoutubeActivity::class.java).putExtra("data", movie.movieUrl).putExtra("fragment", WebViewFragment::class.java))
            }

            else -> {
                startActivity(Intent(context, VideoFullScreenActivity::class.java).putExtra("url", movie.movieUrl))
            }
        }
    }

    private fun loadVideoData(movie: Model.OTTMovie) {
        // The token is the text after the first "=" in the account, so "key=abc" gives "Bearer
        // abc"; with no "=" the whole account string is used.
        val accessToken = "Bearer " + mData.account.substringAfter("=")
        // The video id is the last path segment, so ".../video/123" becomes the videos/123 API
        // URL.
        val vimeoUrl = "https://api.vimeo.com/videos/" + movie.movieUrl.substringAfterLast("/")
        disposable = customService.getVimeoData(accessToken, vimeoUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    var videoUrl = ""
                    // Takes the link of the first file whose type is "video/mp4" and whose quality
                    // is "hls", and stops there; the index from withIndex is not used.
                    for ((_, item) in result.files.withIndex()) {
                        if (item.type == "video/mp4") {
                            if (item.quality == "hls") {
                                videoUrl = item.link
                                break
                            }

                        }
                    }
                    // When no file matches, videoUrl stays "" and the user gets a toast in place
                    // of playback.
                    if (videoUrl.isNotEmpty()) {
                        startActivity(Intent(context, VideoFullScreenActivity::class.java).putExtra("url", videoUrl))
                    } else {
                        toast(requireContext(), getString(R.string.error_loading_video_file))
                    }
                }
                ) { error ->
                    Log.d("OTT MOVIES", "Fehler beim Laden der externen Dateien", error)
                    toast(requireContext(), "Couldn't load video file.")
                }
    }

    fun applyTheme() {
        // The background color is read from the CONTENTHUB map inside the COMPONENTS map of the
        // APPTHEME config.
        val configChain = ConfigChain(requireContext()).load(ConfigChain.APPTHEME)
        // apply background color

        requireView().findViewById<LinearLayout>(R.id.linearLayoutBackground).setBackgroundColor(configChain
                .reset().getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.CONTENTHUB)
                .getColor(AppTheme.BACKGROUNDCOLOR))
    }

    fun onButtonPressed(action: Int) {
        if (mListener != null) {
            // Sends this class along with the action, so the host can tell which fragment reported
            // it.
            mListener!!.fragmentInteraction(action, javaClass)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement FragmentInteractionListener; any other host gets a
        // RuntimeException when the fragment attaches.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        // Disposing before super stops pending callbacks, which call requireView and would throw
        // once the view is gone.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        mIsVisibleToUser = isVisibleToUser
        // When the pager makes an already resumed page visible, onResume runs again to reload the
        // list and the theme.
        if (isVisibleToUser && isResumed) {
            onResume()
        }
    }

    companion object {
        /**
         * Stores the item under "data", the key that onResume reads back.
         */
        fun newInstance(data: Model.RemoteContentItem): OTTCFragment {
            val fragment = OTTCFragment()
            val args = Bundle()
            args.putSerializable("data", data)
            fragment.arguments = args
            return fragment
        }
    }

}
