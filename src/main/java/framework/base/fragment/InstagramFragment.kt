/*
 * Lists the Instagram posts that ApiService fetches from the item's url, each row showing the
 * caption text and the image. FeedFragment subscribes to load off the main thread and shows
 * Constant.INSTAGRAM's error screen on a failure or an empty list. A tap passes the whole post to
 * ImageFragment as Gson JSON.
 */
package framework.base.fragment

import android.os.Bundle

import com.google.gson.Gson

import framework.base.adapter.FeedAdapter
import framework.base.constant.Constant
import framework.base.rest.ApiService
import framework.base.rest.Model

import io.reactivex.Observable

/**
 * The Instagram posts at the item's url. A tap shows the post's picture with its caption, a
 * carousel post from its first picture on.
 */
class InstagramFragment : FeedFragment<Model.Instagram>() {

    override val errorType = Constant.INSTAGRAM

    override fun load(): Observable<List<Model.Instagram>> {
        return ApiService.createApiService().instagramFeedMueckeMotorsport(mData.url).map { it.items }
    }

    override fun entry(item: Model.Instagram): FeedAdapter.Entry {
        return FeedAdapter.Entry(text = item.captionText, image = item.imageUrl)
    }

    override fun onItemClick(item: Model.Instagram, imageTapped: Boolean) {
        // A post with an empty carousel_media opens as a single picture, any other as a carousel.
        // The JSON of the whole post, carousel_media included, is sent in both cases.
        val type = if (item.carousel_media.isEmpty()) ImageFragment.INSTAGRAM_OLD else ImageFragment.INSTAGRAM_OLD_CAROUSEL
        openImage(type, Gson().toJson(item))
    }

    companion object {
        fun newInstance(data: Model.RemoteContentItem): InstagramFragment {
            val fragment = InstagramFragment()
            val args = Bundle()
            args.putSerializable("data", data)
            fragment.arguments = args
            return fragment
        }
    }
}
