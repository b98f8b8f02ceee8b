/*
 * Shows remote content in a web view, starting from either a content item or a plain URL passed in
 * the arguments. For an item, its visibility value decides whether the page is shown, or whether a
 * login dialog is offered instead; the dialog is held back until onResume if the page is not
 * visible yet. Loading puts a loading child fragment over the web view, then loadUrl checks the
 * response headers on a background thread. Depending on the content type, it either hands the URL
 * to a PDF viewer activity or sets up and loads the web view on the UI thread. The overlay is
 * hidden when the page finishes, unless an error replaced it first. mUrl, mError and the
 * visibility flags are shared by these steps.
 */
package framework.base.fragment

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.ResponseHeaderUtil
import framework.base.constant.Constant
import framework.base.dialog.DecisionDialog
import framework.base.rest.Model.RemoteContent
import framework.base.rest.Model.RemoteContentItem
import framework.helper.calculateViewHeight
import framework.helper.replaceUrl

/**
 * The host context must implement FragmentInteractionListener, because onAttach throws otherwise.
 */
class WebViewFragment : Fragment(), View.OnClickListener, FragmentInteractionListener {

    /**
     * Set by a main-frame load error and reset by loadContent; while it is true, onPageFinished
     * leaves the error view showing.
     */
    internal var mError = false
    /**
     * Set by onResume and setUserVisibleHint, and read by onViewCreated to choose between showing
     * the login dialog now and holding it back.
     */
    var mIsVisibleToUser = false
    /**
     * Set when onViewCreated held back the login dialog because the page was not the visible one
     * yet; onResume then runs the check again.
     */
    private var mLoginHeld = false

    /**
     * Held only between onAttach and onDetach, so onButtonPressed forwards nothing outside that
     * window.
     */
    private var mListener: FragmentInteractionListener? = null

    private var remoteContent: RemoteContent? = null
    /**
     * An empty value makes loadContent show the error view without any network request.
     */
    private var mUrl = ""

    override fun appThemeChanger(theme: String) {
        TODO("not implemented")
    }

    /**
     * Every interaction reloads the current mUrl, whatever action and class are passed.
     */
    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        loadContent()
    }

    override fun onClick(view: View?) {
        view?.id?.let {
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The argument is a serialized RemoteContentItem or a String, depending on which
        // newInstance built the fragment.
        val data = arguments?.get("data")
        when {
            data is RemoteContentItem -> {
                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                // A null or empty visibility means the item is unrestricted.
                if (data.visibility.isNullOrEmpty()) {
                    showContent(data)
                } else {
                    // Only this exact value can be satisfied by a stored username; any other
                    // non-empty visibility always leads to the login prompt.
                    if (data.visibility == "IsLoggedIn:TRUE") {
                        val licence = sp.getString("username", "")!!
                        if (licence.isNotEmpty()) {
                            showContent(data)
                            // Returning here skips the login prompt below.
                            return
                        }
                    }
                    // restricted content: ask the user to log in
                    if (mIsVisibleToUser) {
                        // Only the right button opens the login screen; any other choice simply
                        // closes the dialog and leaves the content unshown.
                        DecisionDialog(requireContext()) {
                            if (it != DecisionDialog.RIGHT) return@DecisionDialog
                            startActivity(
                                    Intent(context, DetailActivity::class.java)
                                            .putExtra("data", "")
                                            .putExtra("fragment", LoginFragment::class.java)
                            )
                        }.generate().setButtonRightName("Einloggen").setTitle("Achtung").setMessage("Für den folgenden Inhalt müssen Sie eingeloggt sein.").show()
                    } else mLoginHeld = true
                }
            }
            // A bare URL is loaded with no visibility check.
            data is String -> {
                mUrl = data
                loadContent()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Under BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed.
        mIsVisibleToUser = true
        if (mLoginHeld) {
            mLoginHeld = false
            // Runs the whole argument check again with the existing view. Because mIsVisibleToUser
            // is now true, a still-missing login shows the dialog instead of being held again.
            onViewCreated(requireView(), null)
        }
    }

    private fun showContent(item: RemoteContentItem) {
        // The header setup is queued on the view's message queue, while the lines after this block
        // run at once. The page load therefore starts before the image is sized.
        requireView().findViewById<ImageView>(R.id.imageViewWebHead).post {
            if (item.image.isNotEmpty()) {
                requireView().findViewById<ImageView>(R.id.imageViewWebHead).apply {
                    visibility = View.VISIBLE
                    val lp = layoutParams
                    // The header height is derived from the image's own width and height, so the
                    // image keeps its shape at the screen's width.
                    lp.height = calculateViewHeight(requireContext(), item.imageWidth.toInt(), item.imageHeight.toInt())
                    requestLayout()
                }.also {
                    val sp = PreferenceManager.getDefaultSharedPreferences(context)
                    val realm = sp.getString("realm", "")!!
                    // The image path is passed through replaceUrl together with the stored realm
                    // before Picasso loads it.
                    Picasso.get().load(replaceUrl(realm, item.image)).into(it)
                    val imageTapTarget = item.imageTapTarget
                    // With a blank tap target, no click listener is attached.
                    if (!imageTapTarget.isNullOrBlank()) {
                        if (item.imageTapAction.isNullOrEmpty()) {
                            // A null or empty action is normalized to an empty string on the item
                            // itself.
                            item.imageTapAction = ""
                        }
                        requireView().findViewById<ImageView>(R.id.imageViewWebHead).also { iv ->
                            iv.setOnClickListener {
                                // The tap target is passed as a String, so the new page takes the
                                // bare-URL branch and skips the visibility check.
                                startActivity(
                                        Intent(context, DetailActivity::class.java)
                                                .putExtra("data", imageTapTarget)
                                                .putExtra("fragment", WebViewFragment::class.java)
                                )
                            }
                        }
                    }
                }
            }
        }
        mUrl = item.url
        loadContent()
    }

    private fun needPadding(): Boolean {
        return parentFragment?.let {
            // Compares simple class names: a parent whose name matches TabFragment gives false,
            // and any other parent, or no parent at all, gives true.
            it.javaClass.simpleName != TabFragment::class.java.simpleName
        } ?: true
    }

    fun loadContent() {
        if (mUrl.isNotEmpty()) {
            // Cleared first so that onPageFinished for this new load can hide the overlay.
            mError = false
            showLoadingView()
            loadUrl(mUrl)
        } else {
            showLoadingErrorView()
        }
    }

    internal fun loadUrl(url: String) {
        // PDFs are handed to a separate viewer, everything else is shown in the web view
        Thread {
            // The header request runs on a new thread because it goes over the network. Everything
            // that touches views is posted back through runOnUiThread.
            val headers = ResponseHeaderUtil().getHeaders(url)
            headers.forEach {
                // Header names are matched case-insensitively. If no header matches, neither
                // branch runs and the loading view stays up.
                if (it.key.equals("Content-Type", ignoreCase = true)) {
                    // For example, "application/pdf" takes the PDF path, while "text/html;
                    // charset=utf-8" loads in the web view.
                    if (it.value.contains("pdf", ignoreCase = true)) {
                        // Handed over on the UI thread, and dropped when the page is gone by then.
                        runOnUiThread(this@WebViewFragment) {
                            startActivity(
                                    Intent(context, DetailActivity::class.java)
                                            .putExtra("data", url)
                                            .putExtra("fragment", PdfViewFragment::class.java)
                            )
                            // Disabling the transition both before and after finish makes the swap
                            // to the PDF activity happen without animation, and removes the
                            // current screen.
                            activity?.overridePendingTransition(0, 0)
                            activity?.finish()
                            activity?.overridePendingTransition(0, 0)
                        }
                        // Stops scanning the remaining headers once the PDF hand-off is queued.
                        return@Thread
                    } else {
                        // WebView calls must run on the UI thread. If the fragment is no longer
                        // attached to an activity, or its view is gone by then, the action is dropped.
                        runOnUiThread(this@WebViewFragment) {
                            // The settings are applied again on each load, including loads started
                            // from links inside the page.
                            requireView().findViewById<WebView>(R.id.webView).apply {
                                settings.apply {
                                    javaScriptEnabled = true

                                    domStorageEnabled = true
                                    allowContentAccess = true
                                    // A cached copy is used whenever one exists, even a stale one;
                                    // the network is used only when there is no cached copy.
                                    cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                                    scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
                                    loadWithOverviewMode = true
                                    // Together with overview mode, this fits a wide page to the
                                    // view's width.
                                    useWideViewPort = true
                                    builtInZoomControls = true
                                }
                                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                                webChromeClient = WebChromeClient()
                                // This client is replaced by the custom one set a few lines below.
                                webViewClient = WebViewClient()
                            }.also { wv ->
                                Log.i(ContentValues.TAG, "loading URL: $url")
                                wv.webViewClient = object : WebViewClient() {
                                    // WebView also reports a finished page after a failed load,
                                    // which is why the error flag is checked before hiding the
                                    // overlay.
                                    override fun onPageFinished(view: WebView, url: String) {
                                        super.onPageFinished(view, url)
                                        Log.i(ContentValues.TAG, "Finished loading URL: $url")

                                        if (!mError) {
                                            showContentView()
                                        }
                                    }

                                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                                        // The old and new callback signatures both route to the
                                        // same helper, so each API level handles navigation the
                                        // same way.
                                        return shouldOverrideUrlLoading(url)
                                    }

                                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                        return shouldOverrideUrlLoading(request.url.toString())
                                    }

                                    private fun shouldOverrideUrlLoading(u: String): Boolean {
                                        Log.e(ContentValues.TAG, "shouldOverrideUrlLoading() URL : $u")
                                        // The back list is cleared, then the URL goes through the
                                        // full header check again, so a link to a PDF also
                                        // switches to the PDF viewer. Because loadUrl is called
                                        // instead of loadContent, mUrl and mError keep their
                                        // values and no loading view is shown.
                                        requireView().findViewById<WebView>(R.id.webView).clearHistory()
                                        loadUrl(u)
                                        // Returning true stops the web view from navigating by
                                        // itself.
                                        return true
                                    }

                                    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                                        // Marking the error first keeps the later onPageFinished
                                        // from hiding the error view.
                                        mError = true
                                        Log.e(ContentValues.TAG, "Error: $description")
                                        showLoadingErrorView()
                                    }

                                    // The newer error callback forwards to the older signature, so
                                    // both API levels take the same path. It also reports images
                                    // and other parts of the page: only the page itself fails it.
                                    override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                                        if (req.isForMainFrame) onReceivedError(view, rerr.errorCode, rerr.description.toString(), req.url.toString())
                                    }
                                }
                                wv.loadUrl(url)
                            }
                        }
                    }
                }
            }
        }.start()
    }

    private fun showLoadingView() {
        // Shown again for a load after the page was shown; each view replaces the one before.
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.VISIBLE
        childFragmentManager.beginTransaction().also {
            // Replacing the child fragment swaps the holder's content without adding a back-stack
            // entry.
            it.replace(R.id.frameLayoutHolder, LoadingFragment.newInstance())
        }.commit()
    }

    internal fun showLoadingErrorView() {
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.VISIBLE
        childFragmentManager.beginTransaction().also {
            // Uses the same holder as the loading view, so an error replaces the loading fragment
            // in place.
            it.replace(R.id.frameLayoutHolder, LoadingErrorFragment.newInstance(Constant.WEBVIEW))
        }.commit()
    }

    internal fun showContentView() {
        // Only the holder is hidden; its child fragment stays inside it. When the fragment is not
        // visible, the overlay stays up.
        if (isVisible) requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = FrameLayout.GONE
    }

    private fun loadWebpage() {
        requireView().findViewById<WebView>(R.id.webView).loadUrl("")
    }

    @Throws(UnsupportedOperationException::class)
    fun buildUri(authority: String): Uri {
        // Builds an https URI with only the given authority, with no path or query.
        val builder = Uri.Builder()
        builder.scheme("https")
                .authority(authority)

        return builder.build()
    }

    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, this.javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            // Stored for onButtonPressed.
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        mIsVisibleToUser = isVisibleToUser
        // Under the older pager behavior, a page that becomes visible while already resumed gets
        // onResume called by hand, so a held login prompt is shown.
        if (isVisibleToUser && isResumed)// only at fragment screen is resumed
        {
            onResume()
        }
    }

    fun runOnUiThread(fragment: Fragment?, action: () -> Unit) {
        // The action is dropped when the fragment or its activity is null at posting time, or when
        // the view is gone by the time the runnable runs.
        fragment?.activity?.runOnUiThread(Runnable { if (fragment.view != null) action() })
    }

    companion object {

        fun newInstance(data: RemoteContentItem): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            // Stored as Serializable, so onViewCreated takes the content-item branch with its
            // visibility check.
            args.putSerializable("data", data)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(url: String): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            // Stored as a String, so onViewCreated loads this URL directly.
            args.putString("data", url)
            fragment.arguments = args
            return fragment
        }
    }
}
