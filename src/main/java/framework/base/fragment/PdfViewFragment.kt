package framework.base.fragment

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.Constant
import framework.base.dialog.DecisionDialog
import framework.base.rest.Model
import java.io.File
import java.io.IOException
import java.io.InputStream

class PdfViewFragment : Fragment(), View.OnClickListener {

    /**
     * A Listener object which allows connected activity to react to interaction of this fragment.
     * This reference is set in onAttach()
     */
    private var mListener: FragmentInteractionListener? = null

    /**
     * For presenting SnackBars or Dialogs, tests if user is in front of the app.
     */
    var mIsVisibleToUser = false

    /**
     * Set when onViewCreated held back the login dialog because the page was not the visible one
     * yet; onResume then runs the check again.
     */
    private var mLoginHeld = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pdf_viewer, container, false)
    }

    override fun onClick(v: View?) {

    }

    override fun onResume() {
        super.onResume()
        // Under BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed.
        mIsVisibleToUser = true
        if (mLoginHeld) {
            mLoginHeld = false
            onViewCreated(requireView(), null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments hold either a serialized "data" item from the first factory or a "src" string
        // from the second, and the code branches on which one is present.
        arguments.let {
            val data = it?.get("data")
            if (data is Model.RemoteContentItem) {
                val preferencesStorage = PreferenceManager.getDefaultSharedPreferences(context)
                // An item with no visibility rule opens for everyone.
                if (data.visibility.isNullOrEmpty())
                    checkPdfDownload(data.url)
                else {
                    // Only the exact value "IsLoggedIn:TRUE" with a non-empty stored "username"
                    // opens restricted content. Any other visibility value falls through to the
                    // login prompt.
                    if (data.visibility == "IsLoggedIn:TRUE") {
                        val username = preferencesStorage.getString("username", "")!!
                        if (username.isNotEmpty()) {
                            checkPdfDownload(data.url)
                            // Returning here skips the login prompt below.
                            return
                        }
                    }
                    // Restricted content: ask the user to log in
                    if (mIsVisibleToUser)
                        // The prompt appears only while mIsVisibleToUser is true. Otherwise
                        // restricted content is neither loaded nor announced.
                        DecisionDialog(requireContext()) {
                            if (it != DecisionDialog.RIGHT) return@DecisionDialog
                            startActivity(
                                Intent(context, DetailActivity::class.java)
                                    .putExtra("data", "")
                                    .putExtra(
                                        "fragment",
                                        LoginFragment::class.java
                                    )
                            )
                        }
                            .generate()
                            .setButtonRightName("Einloggen")
                            .setTitle("Achtung")
                            .setMessage("Für den folgenden Inhalt müssen Sie eingeloggt sein.")
                            .show()
                    else mLoginHeld = true
                }
            } else {
                // Plain URLs mark the fragment visible, so download failures show a retry
                // snackbar.
                mIsVisibleToUser = true
                // A missing "src" fails fast here instead of inside the download.
                val url = it?.getString("src") ?: throw NullPointerException()
                Log.d("PDF", url)
                checkPdfDownload(url)
            }
        }
    }

    fun checkPdfDownload(url: String?) {
        if (url != null) {
            val dir = requireContext().getDir("pdf", Context.MODE_PRIVATE)
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e("ImageSaver", "Error creating directory $dir")
                }
            }
            // The cached copy is keyed by the last path segment, e.g. ".../docs/a.pdf" becomes
            // "a.pdf". An empty file counts as missing and is downloaded again.
            File(dir, url.substringAfterLast("/")).let {
                if (it.exists() && it.isFile && it.length() > 0)
                    view!!.findViewById<PDFView>(R.id.pdfView)
                        .fromFile(it)
                        .spacing(16)
                        .pageSnap(true)
                        .load()
                else {
                    downloadPdf(url)
                }
            }
        }
    }

    fun downloadPdf(urlParam: String) {
        var urlString = urlParam
        // Substitution happens only when both placeholders are present. Matching ignores case, so
        // "{downloadbase}" is replaced too.
        if (urlString.contains("{DownloadBase}", true) && urlString.contains("{realm}", true))
            urlString = urlString.replace("{DownloadBase}", Constant.BASE_DOWNLOAD, true).replace("{realm}", PreferenceManager.getDefaultSharedPreferences(context).getString("realm", "")!!, true)
        // Network access runs on a separate thread because the main thread may not do network I/O.
        Thread(PdfDownloadTask(this, urlString)).start()
    }

    @Throws(IOException::class)
    fun File.copyInputStreamToFile(inputStream: InputStream) {
        inputStream.use { input ->
            this.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Method to get Uri of defined resource
     * @param filename String containing filename
     * @return Uri of resource
     */
    fun getRawUri(filename: String): Uri {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + requireContext().packageName + "/raw/" + filename)
    }

    /**
     * Method to get Uri of defined resource
     * @param filename String containing filename
     * @return Uri of resource
     */
    fun getDrawableUri(filename: String): Uri {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + requireContext().packageName + "/drawable/" + filename)
    }

    /**
     * Method to get Uri of defined resource
     * @param filename String containing filename
     * @return Uri of resource
     */
    fun getMipmapUri(filename: String): Uri {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + requireContext().packageName + "/mipmap/" + filename)
    }

    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement FragmentInteractionListener, otherwise attaching fails.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("${requireContext()} must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The listener is cleared so the fragment keeps no reference to a detached activity.
        mListener = null
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         */
        fun newInstance(data: Model.RemoteContentItem): PdfViewFragment {
            val args = Bundle().apply {
                putSerializable("data", data)
            }
            val fragment = PdfViewFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * The url should be non-null, because onViewCreated throws when "src" is null.
         */
        fun newInstance(url: String?): PdfViewFragment {
            val args = Bundle().apply {
                putString("src", url)
            }
            val fragment = PdfViewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
