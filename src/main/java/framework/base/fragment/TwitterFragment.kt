/*
 * Lists the tweets read as a JSON array from the item's url through FeedFragment.getJson, each row
 * showing the author's name, the date, the text and the first media picture. The nested classes
 * declare only the fields that are used, each with a default, so a missing key leaves an empty
 * value. A tap opens the tweet's first media entity in ImageFragment.
 */
package framework.base.fragment

import android.os.Bundle

import com.google.gson.Gson
import com.twitter.sdk.android.core.models.MediaEntity

import framework.base.adapter.FeedAdapter
import framework.base.constant.Constant
import framework.base.rest.Model

import io.reactivex.Observable

/**
 * The tweets of the timeline at the item's url (a JSON array of tweets as the Twitter API gives
 * them). A tap on a tweet with media shows its first picture.
 */
class TwitterFragment : FeedFragment<TwitterFragment.Tweet>() {

    class Tweet(
        val created_at: String = "",
        val text: String = "",
        val full_text: String = "",
        val user: User = User(),
        val entities: Entities = Entities()
    )

    class User(val name: String = "")

    class Entities(val media: List<MediaEntity> = listOf())

    override val errorType = Constant.TWITTER

    override fun load(): Observable<List<Tweet>> {
        // The response body must be a top-level JSON array; Gson reads it into Array<Tweet>, which
        // is then turned into a list.
        return getJson(Array<Tweet>::class.java).map { it.toList() }
    }

    override fun entry(item: Tweet): FeedAdapter.Entry {
        // full_text is used when it is non-empty, otherwise text. A tweet with no media gets an
        // empty image string.
        return FeedAdapter.Entry(
            item.user.name,
            item.created_at,
            if (item.full_text.isNotEmpty()) item.full_text else item.text,
            item.entities.media.firstOrNull()?.mediaUrlHttps ?: ""
        )
    }

    override fun onItemClick(item: Tweet, imageTapped: Boolean) {
        item.entities.media.firstOrNull()?.let { openImage(ImageFragment.TWITTER, Gson().toJson(it)) }
    }

    companion object {
        fun newInstance(data: Model.RemoteContentItem): TwitterFragment {
            val fragment = TwitterFragment()
            val args = Bundle()
            args.putSerializable("data", data)
            fragment.arguments = args
            return fragment
        }
    }
}
