/*
 * Shows the image rows of the remote content item passed in as "data" as a FeedFragment list,
 * built from the item itself with no network call. load picks the item's rows and keeps only those
 * with an image, entry turns each into a row of label and image, and a tap opens that image in
 * ImageFragment.
 */
package framework.base.fragment

import android.os.Bundle

import com.google.gson.Gson

import framework.base.adapter.FeedAdapter
import framework.base.constant.Constant
import framework.base.rest.Model

import io.reactivex.Observable

/**
 * The images of the item's entries (contentItems, else data) one below the other, each with its
 * label. A tap shows the image.
 */
class ImageScrollFragment : FeedFragment<Model.RemoteContentItemListItem>() {

    override val errorType = Constant.ERROR

    override fun load(): Observable<List<Model.RemoteContentItemListItem>> {
        // Observable.just emits the filtered list once. A null contentItems falls back to data,
        // and an empty result makes FeedFragment show the no-retry error screen of Constant.ERROR.
        return Observable.just((mData.contentItems ?: mData.data).filter { it.image.isNotEmpty() })
    }

    override fun entry(item: Model.RemoteContentItemListItem): FeedAdapter.Entry {
        return FeedAdapter.Entry(title = item.label, image = item.image)
    }

    override fun onItemClick(item: Model.RemoteContentItemListItem, imageTapped: Boolean) {
        openImage(ImageFragment.IMAGE, Gson().toJson(Model.Image(item.image)))
    }

    companion object {
        fun newInstance(data: Model.RemoteContentItem): ImageScrollFragment {
            val fragment = ImageScrollFragment()
            val args = Bundle()
            args.putSerializable("data", data)
            fragment.arguments = args
            return fragment
        }
    }
}
