package framework.base.fragment

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager

import androidx.core.text.HtmlCompat

import com.google.gson.Gson

import framework.base.DetailActivity
import framework.base.adapter.FeedAdapter
import framework.base.constant.Constant
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.rest.rssconverter.RssItem
import framework.helper.replaceUrl

import io.reactivex.Observable

/**
 * The RSS feed at the item's url, fetched through the backend's RSS proxy for the realm. A tap
 * opens the article's link; a tap on its image shows the image.
 */
class RssFragment : FeedFragment<RssItem>() {

    override val errorType = Constant.RSS

    override fun load(): Observable<List<RssItem>> {
        val realm = PreferenceManager.getDefaultSharedPreferences(context).getString("realm", "")!!
        return ApiService.createRss(Constant.BASE_API)
            .rssProxy(realm, replaceUrl(realm, mData.url))
            .map { it.items }
    }

    override fun entry(item: RssItem): FeedAdapter.Entry {
        // The description is HTML; an image in it leaves an object character behind.
        val text = HtmlCompat.fromHtml(item.description, HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
        return FeedAdapter.Entry(item.title, item.date, text.replace("\uFFFC", "").trim(), item.image)
    }

    override fun onItemClick(item: RssItem, imageTapped: Boolean) {
        if (imageTapped) {
            openImage(ImageFragment.IMAGE, Gson().toJson(Model.Image(item.image)))
        } else if (item.link.isNotEmpty()) {
            startActivity(
                Intent(context, DetailActivity::class.java)
                    .putExtra("data", item.link)
                    .putExtra("fragment", WebViewFragment::class.java)
            )
        }
    }

    companion object {
        fun newInstance(data: Model.RemoteContentItem): RssFragment {
            val fragment = RssFragment()
            val args = Bundle()
            args.putSerializable("data", data)
            fragment.arguments = args
            return fragment
        }
    }
}
