package framework.base.fragment

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.snackbar.Snackbar
import framework.base.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads one PDF on a worker thread into the app-private "pdf" directory, then shows it in the
 * fragment's viewer.
 */
internal class PdfDownloadTask(
    private val fragment: PdfViewFragment,
    private val urlString: String
) : Runnable {

    override fun run() {
        try {
            // A malformed URL throws here and takes the error path below, with its retry.
            with(URL(urlString).openConnection() as HttpURLConnection) {
                requestMethod = "GET"
                // Only status 200 counts as success. Redirects and other codes take the retry
                // path.
                if (responseCode == 200) {
                    val dir = fragment.requireContext().getDir("pdf", Context.MODE_PRIVATE)
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            Log.e("ImageSaver", "Error creating directory $dir")
                        }
                    }
                    var filename = (urlString.substringAfterLast("/"))
                    // Keep only the last 200 characters of long file names
                    if (filename.length > 200)
                        filename = filename.substring(filename.length - 200)
                    val file = File(dir, filename)
                    // When the file already exists, this returns false and the copy below
                    // overwrites it.
                    file.createNewFile()
                    // The fragment is the receiver here because copyInputStreamToFile is declared
                    // as a member extension of PdfViewFragment.
                    with(fragment) {
                        // A download cut off is not kept: the cache would take it for the whole file.
                        try {
                            file.copyInputStreamToFile(inputStream)
                        } catch (e: IOException) {
                            file.delete()
                            throw e
                        }
                    }
                    // The viewer is a view, so it is loaded on the main thread.
                    // A page left in the meantime has no view to show it in.
                    fragment.requireActivity().runOnUiThread {
                        fragment.view?.findViewById<PDFView>(R.id.pdfView)
                            ?.fromFile(file)
                            ?.spacing(16)
                            ?.pageSnap(true)
                            ?.load()
                    }
                } else if (fragment.mIsVisibleToUser && fragment.view != null) {
                    // An indefinite snackbar stays until the user acts. Retry re-runs downloadPdf,
                    // which starts a fresh thread.
                    val snackbar =
                        Snackbar.make(
                            fragment.view!!.findViewById<FrameLayout>(R.id.frameLayoutHolder),
                            fragment.getString(R.string.error_loading_data),
                            Snackbar.LENGTH_INDEFINITE
                        )
                            .setActionTextColor(Color.WHITE)
                            .setAction(
                                fragment.getString(R.string.retry),
                                View.OnClickListener { fragment.downloadPdf(urlString) }
                            )
                    snackbar.show()
                }
            }
        } catch (e: Exception) {
            // Every exception ends here, including I/O errors and requireContext failing after
            // detach. The error is silent unless the fragment is marked visible and still has its
            // view.
            if (fragment.mIsVisibleToUser && fragment.view != null) {
                val snackbar = Snackbar.make(
                    fragment.view!!.findViewById<FrameLayout>(R.id.frameLayoutHolder),
                    fragment.getString(R.string.error_loading_data),
                    Snackbar.LENGTH_INDEFINITE
                )
                    .setActionTextColor(Color.WHITE)
                    .setAction(
                        fragment.getString(R.string.retry),
                        View.OnClickListener { fragment.downloadPdf(urlString) }
                    )
                snackbar.show()
            }
        }
    }
}
