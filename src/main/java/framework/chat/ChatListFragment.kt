/*
 * Turns ApiChat's callback into the Observable that FeedFragment's load expects. Each chat becomes
 * an entry titled with the other user's id and showing the last message. A tap builds the channel
 * id from the stored own id and the chat's user id, then opens ChatFragment in DetailActivity.
 */
package framework.chat

import android.content.Intent
import android.preference.PreferenceManager
import framework.base.ApiChat
import framework.base.DetailActivity
import framework.base.adapter.FeedAdapter
import framework.base.constant.Constant
import framework.base.fragment.FeedFragment
import framework.base.rest.Model
import io.reactivex.Observable
import java.io.IOException
import java.util.Locale

/**
 * The own chats with their last message, through ApiChat; a tap opens the chat.
 */
class ChatListFragment : FeedFragment<Model.Chat>() {

    override val errorType = Constant.CHATS

    override fun load(): Observable<List<Model.Chat>> {
        val context = requireContext()
        // The request starts once per subscription. Code 200 emits the list and completes; any
        // other code fails, for example 404 becomes IOException("HTTP 404").
        return Observable.create { emitter ->
            val api = ApiChat(context) { code, chats ->
                if (code == 200) {
                    emitter.onNext(chats)
                    emitter.onComplete()
                } else {
                    emitter.onError(IOException("HTTP $code"))
                }
            }.loadContent()
            // Disposing the subscription calls destroy on the ApiChat.
            emitter.setCancellable { api.destroy() }
        }
    }

    override fun entry(item: Model.Chat) = FeedAdapter.Entry(item.userId, text = item.lastMessage)

    /** The channel id as UserFragment's chat button makes it: own id and the other's, uppercased. */
    override fun onItemClick(item: Model.Chat, imageTapped: Boolean) {
        // A missing "user_id" preference gives "", so the channel id becomes "/OTHER".
        val id = PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", "")!!
        startActivity(
            Intent(context, DetailActivity::class.java)
                .putExtra("channelId", "${id.uppercase(Locale.getDefault())}/${item.userId.uppercase(Locale.getDefault())}")
                .putExtra("data", "")
                .putExtra("fragment", ChatFragment::class.java)
        )
    }
}
