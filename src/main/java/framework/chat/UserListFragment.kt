/*
 * Loads every user of the realm and drops the own entry before showing the list. Each row shows
 * the full name, property1 and avatar. openUser, declared below, is shared with
 * MatchmakingListFragment; here it opens UserFragment with the tapped user.
 */
package framework.chat

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.fragment.app.Fragment
import framework.base.DetailActivity
import framework.base.adapter.FeedAdapter
import framework.base.constant.Constant
import framework.base.fragment.FeedFragment
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.util.Authorization
import io.reactivex.Observable
import java.io.Serializable

/**
 * The realm's other users (getUserList); a tap opens the user's profile.
 */
class UserListFragment : FeedFragment<Model.User>() {

    override val errorType = Constant.USERS

    override fun load(): Observable<List<Model.User>> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val ownId = prefs.getString("user_id", "")
        // The own id is compared ignoring case, so "ab12" removes "AB12". With no stored id, ownId
        // is "", so no user with a non-empty id is removed.
        return ApiService.create().getUserList(Authorization(requireContext()).key, prefs.getString("realm", ""))
            .map { users -> users.filter { !it.userId.equals(ownId, true) } }
    }

    /**
     * A null avatar URL is passed as "".
     */
    override fun entry(item: Model.User) =
        FeedAdapter.Entry("${item.firstname} ${item.lastname}", text = item.property1, image = item.avatarUrl ?: "")

    override fun onItemClick(item: Model.User, imageTapped: Boolean) = openUser(UserFragment::class.java, item)
}

/** Opens a screen of the user in DetailActivity, the user under "user" in the "bundle" that it reads. */
internal fun Fragment.openUser(fragment: Class<out Fragment>, user: Serializable) {
    // The user travels as a Serializable inside the bundle, so every model passed here must
    // implement Serializable.
    startActivity(
        Intent(context, DetailActivity::class.java)
            .putExtra("bundle", Bundle().apply { putSerializable("user", user) })
            .putExtra("data", "")
            .putExtra("fragment", fragment)
    )
}
