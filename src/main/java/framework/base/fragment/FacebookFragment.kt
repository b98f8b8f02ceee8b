package framework.base.fragment

import android.os.Bundle

import com.google.gson.Gson

import framework.base.adapter.FeedAdapter
import framework.base.constant.Constant
import framework.base.rest.FacebookModel
import framework.base.rest.Model

import io.reactivex.Observable

/**
 * The posts of the page feed at the item's url (the Graph API's {"data": [post, ...]} with each
 * post's attachments). A tap on a post with a picture shows it.
 */
class FacebookFragment : FeedFragment<FacebookFragment.Post>() {

    class Posts(val data: List<Post> = listOf())

    class Post(
        val message: String = "",
        val created_time: String = "",
        val attachments: Attachments = Attachments()
    ) {
        /** The first attachment with an image, if any. */
        fun picture() = attachments.data.firstOrNull { it.media.image.src.isNotEmpty() }
    }

    class Attachments(val data: List<FacebookModel.FacebookItemAttachement> = listOf())

    override val errorType = Constant.FACEBOOK

    override fun load(): Observable<List<Post>> {
        return getJson(Posts::class.java).map { it.data }
    }

    override fun entry(item: Post): FeedAdapter.Entry {
        return FeedAdapter.Entry("", item.created_time, item.message, item.picture()?.media?.image?.src ?: "")
    }

    override fun onItemClick(item: Post, imageTapped: Boolean) {
        item.picture()?.let { openImage(ImageFragment.FACEBOOK, Gson().toJson(it)) }
    }

    companion object {
        fun newInstance(data: Model.RemoteContentItem): FacebookFragment {
            val fragment = FacebookFragment()
            val args = Bundle()
            args.putSerializable("data", data)
            fragment.arguments = args
            return fragment
        }
    }
}
