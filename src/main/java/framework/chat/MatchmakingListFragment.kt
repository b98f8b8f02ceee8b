/*
 * Asks the server for the matches of the own user, sending the key, the realm and the own id. Each
 * match is shown with its full name, property1 and avatar. A tap hands the user to
 * MatchmakingFragment through openUser.
 */
package framework.chat

import android.preference.PreferenceManager
import framework.base.adapter.FeedAdapter
import framework.base.constant.Constant
import framework.base.fragment.FeedFragment
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.util.Authorization
import io.reactivex.Observable

/**
 * The users whose offered tags meet the own sought ones (getMatchmakingList); a tap opens the
 * match to accept or deny it.
 */
class MatchmakingListFragment : FeedFragment<Model.UserLogin>() {

    override val errorType = Constant.USERS

    override fun load(): Observable<List<Model.UserLogin>> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Missing "realm" or "user_id" preferences are sent as "".
        return ApiService.create().getMatchmakingList(Authorization(requireContext()).key,
            prefs.getString("realm", ""), prefs.getString("user_id", ""))
    }

    override fun entry(item: Model.UserLogin) =
        FeedAdapter.Entry("${item.firstname} ${item.lastname}", text = item.property1, image = item.avatarUrl)

    override fun onItemClick(item: Model.UserLogin, imageTapped: Boolean) = openUser(MatchmakingFragment::class.java, item)
}
