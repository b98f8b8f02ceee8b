/*
 * Shows a user passed in through the fragment arguments as a read-only profile, and lets the
 * viewer accept or deny that user for matchmaking. The choice is stored in the default shared
 * preferences, and then the hosting activity is finished. onActivityCreated picks placeholder
 * texts from the cleaned package name, hides the edit controls, fills in the name, properties and
 * avatar, and wires up the two buttons. onResume then fills two flexbox tag lists and passes along
 * the viewer's own stored tags as matches. Both steps run only when a user was found under the
 * nested key that newInstance sets up.
 */
package framework.chat

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.squareup.picasso.Picasso
import framework.base.R
import framework.base.constant.App
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.tag.adapter.TagDisplayAdapter
import framework.helper.cleanPackageName
import io.reactivex.disposables.Disposable
import java.util.ArrayList

@Suppress("PrivatePropertyName")
class MatchmakingFragment : Fragment(), View.OnClickListener {

    val apiService: ApiService by lazy { ApiService.create() }

    var disposable: Disposable? = null

    /**
     * Set only when the arguments carry a serializable "user". Both lifecycle methods check
     * isInitialized first, because reading this field unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var user: Model.UserLogin

    /**
     * Assigned in onActivityCreated and read when a property is empty.
     */
    private lateinit var mPropertyOnePlaceholder: String
    private lateinit var mPropertyTwoPlaceholder: String
    private lateinit var mPropertyInfoOnePlaceholder: String
    private lateinit var mPropertyInfoTwoPlaceholder: String

    /**
     * Returns the stored "user_favorites" set, or a new empty mutable set when the key is absent.
     * Because the result may be the preferences' own set, callers should copy it before changing
     * it.
     */
    fun loadData(): MutableSet<String> {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this.context)

        val favorites = preferences.getStringSet("user_favorites", null)
        return if (favorites != null) {
            favorites
        } else {
            mutableSetOf()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.user_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // These two buttons are hidden whether or not a user was passed.
        requireView().findViewById<Button>(R.id.buttonChatStart).visibility = View.GONE
        requireView().findViewById<Button>(R.id.buttonFavoritesAdd).visibility = View.GONE

        // These empty defaults come before the when, which has no else branch. For a package name
        // matching neither App.TAKEAWAY nor App.HORIZONT, the lateinit fields would otherwise stay
        // unset, and reading them below would throw.
        mPropertyOnePlaceholder = ""
        mPropertyTwoPlaceholder = ""
        mPropertyInfoOnePlaceholder = ""
        mPropertyInfoTwoPlaceholder = ""


        val pkgName = requireContext().packageName

        when (cleanPackageName(pkgName)) {

            App.TAKEAWAY -> {
                mPropertyOnePlaceholder = getString(R.string.info_no_office)
                mPropertyTwoPlaceholder = getString(R.string.info_no_departement)
                mPropertyInfoOnePlaceholder = getString(R.string.enter_location_office)
                mPropertyInfoTwoPlaceholder = getString(R.string.enter_departement)
            }

            App.HORIZONT -> {
                mPropertyOnePlaceholder = getString(R.string.company_name)
                mPropertyTwoPlaceholder = getString(R.string.position)
                mPropertyInfoOnePlaceholder = getString(R.string.enter_company_name)
                mPropertyInfoTwoPlaceholder = getString(R.string.enter_position)
            }
        }

        // The user sits two levels deep: the arguments hold a Bundle under "bundle", which holds
        // the Serializable under "user". The cast throws ClassCastException if something else is
        // stored there.
        val bundle = arguments?.getBundle("bundle")
        val userItem = bundle?.getSerializable("user")
        if (userItem != null)
            user = userItem as Model.UserLogin

        // Only a passed-in user gets the read-only profile with accept/deny actions
        if (::user.isInitialized) {
            requireView().findViewById<Button>(R.id.buttonEditPropertyOne).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonEditPropertyTwo).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonEditTagsOffering).visibility = View.GONE
            requireView().findViewById<Button>(R.id.buttonEditTagsSeekingFor).visibility = View.GONE
            requireView().findViewById<Switch>(R.id.switchContactAllowed).visibility = View.GONE

            user.let { user ->
                requireView().findViewById<TextView>(R.id.textViewUserName).text = "${user.firstname} ${user.lastname}"
                requireView()
                    .findViewById<TextView>(R.id.textViewPropertyOne).text = if (user.property1.isEmpty()) {
                    mPropertyOnePlaceholder
                } else {
                    user.property1
                }
                requireView()
                    .findViewById<TextView>(R.id.textViewPropertyTwo).text = if (user.property2.isEmpty()) {
                    mPropertyTwoPlaceholder
                } else {
                    user.property2
                }

                // The drawable is looked up by name at runtime. getIdentifier returns 0 if there
                // is no such resource.
                val resourceId = resources.getIdentifier("placeholder_avatar", "drawable", requireContext().packageName)

                // A null or empty avatarUrl is passed as null, so Picasso makes no request and
                // shows the placeholder drawable.
                Picasso
                    .get()
                    .load(if (user.avatarUrl.isNullOrEmpty()) null else user.avatarUrl)
                    .placeholder(resourceId)
                    .error(resourceId)
                    .into(requireView().findViewById<ImageView>(R.id.imageViewUser))

                val preferences = PreferenceManager.getDefaultSharedPreferences(this.context)
                // copies: the sets returned by the preferences must not be modified
                val matchMakingDenied = LinkedHashSet(preferences.getStringSet("matchmaking_denied", mutableSetOf())!!)
                val matchMakingAccepted = LinkedHashSet(preferences.getStringSet("matchmaking_accepted", mutableSetOf())!!)

                requireView().findViewById<Button>(R.id.buttonMatchmakingAccept).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.buttonMatchmakingAccept).setOnClickListener {
                    // The id is upper-cased everywhere it is stored, so the same user is recorded
                    // in one form. It is taken out of both sets before being added to accepted,
                    // and both sets are written back.
                    matchMakingAccepted!!.remove(user.userId.toUpperCase())
                    matchMakingDenied!!.remove(user.userId.toUpperCase())
                    matchMakingAccepted.add(user.userId.toUpperCase())

                    preferences.edit().putStringSet("matchmaking_accepted", matchMakingAccepted)
                        .putStringSet("matchmaking_denied", matchMakingDenied).apply()
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so finishing right away does not lose the choice.
                    requireActivity().finish()
                }
                requireView().findViewById<Button>(R.id.buttonMatchmakingDeny).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.buttonMatchmakingDeny).setOnClickListener {
                    // Same steps as accept with the roles swapped.
                    matchMakingAccepted!!.remove(user.userId.toUpperCase())
                    matchMakingDenied!!.remove(user.userId.toUpperCase())
                    matchMakingDenied.add(user.userId.toUpperCase())

                    preferences.edit().putStringSet("matchmaking_denied", matchMakingDenied)
                        .putStringSet("matchmaking_accepted", matchMakingAccepted).apply()
                    requireActivity().finish()
                }
            }
        }
    }

    /**
     * Runs on every resume and builds new adapters and layout managers each time.
     */
    override fun onResume() {
        super.onResume()
        // Without a passed-in user there are no tags to show.
        if (!::user.isInitialized) return

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val tagsOffering = sharedPreferences.getStringSet("set_tags_offering", mutableSetOf())!!
        val tagsSeekingFor = sharedPreferences.getStringSet("set_tags_seeking_for", mutableSetOf())!!

        // The viewer's own offering and seeking tags are merged into one set. For example,
        // offering {a} and seeking {b} give {a, b}, which both adapters receive as their match
        // list.
        val tagsMatches = tagsOffering.union(tagsSeekingFor)

        val tagsDataSeeking = ArrayList<String>()
        val tagsDataOffering = ArrayList<String>()

        // split(",") on an empty field gives a list with one empty string, so a user with no tags
        // still yields one entry.
        tagsDataSeeking.addAll(user.tagsSeekingFor.split(","))
        tagsDataOffering.addAll(user.tagsOffering.split(","))

        // Each adapter gets its own list copy of the matches and a click handler that does
        // nothing.
        val adapterSeeking = TagDisplayAdapter(0, tagsDataSeeking, tagsMatches.toMutableList()) { }

        val layoutManagerSeeking = FlexboxLayoutManager(context)
        // Tags are laid out from the start edge and wrap onto new lines when a row is full.
        layoutManagerSeeking.justifyContent = JustifyContent.FLEX_START
        layoutManagerSeeking.flexWrap = FlexWrap.WRAP

        requireView().findViewById<RecyclerView>(R.id.recyclerViewTagsSeekingFor).also { rVSeekingFor ->
            rVSeekingFor.layoutManager = layoutManagerSeeking
            rVSeekingFor.adapter = adapterSeeking
        }

        val adapterOffering = TagDisplayAdapter(0, tagsDataOffering, tagsMatches.toMutableList()) { }

        val layoutManagerOffering = FlexboxLayoutManager(context)
        layoutManagerOffering.justifyContent = JustifyContent.FLEX_START
        layoutManagerOffering.flexWrap = FlexWrap.WRAP

        requireView().findViewById<RecyclerView>(R.id.recyclerViewTagsOffering).also { rVOffering ->
            rVOffering.layoutManager = layoutManagerOffering
            rVOffering.adapter = adapterOffering
        }
    }

    override fun onClick(v: View?) {

    }

    companion object {
        /**
         * The caller's bundle is wrapped under the key "bundle", the key that onActivityCreated
         * reads back to find the "user" entry.
         */
        fun newInstance(bundle: Bundle): MatchmakingFragment {
            val args = Bundle()
            args.putBundle("bundle", bundle)
            val fragment = MatchmakingFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
