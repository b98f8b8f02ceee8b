package framework.base.fragment

import android.content.Intent
import android.view.View
import framework.base.DetailActivity
import framework.base.VideoFullScreenActivity
import framework.base.rest.Model

/**
 * Opens the header image's tap target of a TextFragmentDeprecated page, read from the page's
 * "data" item: "VideoPlayer" plays it full screen, "WebView" or no action opens it as a web page.
 * Other actions do nothing.
 */
class ImageTapListener(private val fragment: TextFragmentDeprecated) : View.OnClickListener {

    override fun onClick(view: View?) {
        val item = fragment.arguments?.getSerializable("data") as Model.RemoteContentItem
        val context = fragment.requireContext()
        when (item.imageTapAction.toUpperCase()) {
            "", "WebView".toUpperCase() -> fragment.startActivity(
                Intent(context, DetailActivity::class.java)
                    .putExtra("data", item.imageTapTarget)
                    .putExtra("fragment", WebViewFragment::class.java)
            )
            "VideoPlayer".toUpperCase() -> fragment.startActivity(
                Intent(context, VideoFullScreenActivity::class.java).putExtra("url", item.imageTapTarget)
            )
        }
    }
}
