/*
 * Shows and edits the user's tags of one kind, chosen by the "type" argument. onViewCreated loads
 * the stored tags from default preferences into both mSelected, the marked ones, and mTags, all
 * shown ones. It gives both lists to TagDisplayAdapter and starts loadSuggestions, which appends
 * server tags not yet shown. A tap goes to changeTag, which calls addTag or deleteTag and, only on
 * success, updates mSelected, stores it under prefKey() and refreshes the list. Both requests sit
 * in disposables, which onDestroyView clears so no result arrives after the view is gone.
 */
package framework.base.tag

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import framework.base.R
import framework.base.rest.ApiService
import framework.base.tag.adapter.TagDisplayAdapter
import framework.base.util.Authorization
import framework.helper.toast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import java.util.Locale

/**
 * Edits the own tags of one kind (extra "type": OFFERING or SEEKINGFOR): the user's tags and the
 * server's suggestions, the user's marked. A tap on a marked tag deletes it (deleteTag), on another
 * adds it (addTag); after the server accepts, the tags are kept in set_tags_offering or
 * set_tags_seeking_for, which UserFragment shows.
 */
class TagFragment : Fragment() {

    /**
     * Created on first use, by the first request.
     */
    val apiService: ApiService by lazy { ApiService.create() }
    private val disposables = CompositeDisposable()

    private var mType = OFFERING
    private val mTags = ArrayList<String>()
    private val mSelected = mutableListOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_tag, container, false)

    } // end fun

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Missing arguments or a missing key both mean OFFERING.
        mType = arguments?.getInt("type", OFFERING) ?: OFFERING
        // Stored tags are shown, marked, before any suggestion arrives.
        mSelected.addAll(PreferenceManager.getDefaultSharedPreferences(context)
            .getStringSet(prefKey(), LinkedHashSet<String>())!!)
        mTags.addAll(mSelected)

        val layoutManager = FlexboxLayoutManager(context)
        layoutManager.justifyContent = JustifyContent.FLEX_START
        layoutManager.flexWrap = FlexWrap.WRAP
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewTags)
        recyclerView.layoutManager = layoutManager
        // The adapter holds these same lists, not copies, so later changes show after
        // notifyDataSetChanged in showTags.
        recyclerView.adapter = TagDisplayAdapter(mType, mTags, mSelected) { tag -> changeTag(tag) }

        loadSuggestions()

    } // end fun

    private fun loadSuggestions() {

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        disposables.add(apiService.getTags(Authorization(requireContext()).key,
            prefs.getString("realm", ""), userId())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ suggestions ->
                suggestions.map { it.name }.filter { it.isNotEmpty() && !mTags.contains(it) }
                    .forEach { mTags.add(it) }
                showTags()
            }, {
                // On failure the info text shows the error, and the tags already shown stay.
                requireView().findViewById<TextView>(R.id.textViewInfo).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.error_loading_content)
                }
            }))

    } // end fun

    /**
     * Adds an unmarked tag or deletes a marked one on the server, then keeps the result.
     */
    private fun changeTag(tag: String) {

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Whether this tap removes or adds is decided by the marking at tap time.
        val remove = mSelected.contains(tag)
        // Without a stored key the request is sent with "".
        val key = Authorization(requireContext()).key ?: ""
        val realm = prefs.getString("realm", "")!!
        val action = if (mType == SEEKINGFOR) "seekingfor" else "offering"
        val json = JSONObject().put("tag", tag).toString()

        val request = if (remove) apiService.deleteTag(key, realm, userId(), action, json)
        else apiService.addTag(key, realm, userId(), action, json)

        disposables.add(request
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Local state changes only after the server succeeds; on error only the toast
                // appears.
                if (remove) mSelected.remove(tag) else mSelected.add(tag)
                // A removed tag stays in mTags, so it stays on screen unmarked; the stored set
                // keeps mSelected's order.
                prefs.edit().putStringSet(prefKey(), LinkedHashSet(mSelected)).apply()
                showTags()
            }, {
                toast(requireContext(), getString(R.string.error_sending_data))
            }))

    } // end fun

    private fun showTags() {

        // The info text is visible only when there is nothing to show.
        requireView().findViewById<TextView>(R.id.textViewInfo).visibility =
            if (mTags.isEmpty()) View.VISIBLE else View.GONE
        // Every call sets the no_tags text, replacing an earlier error message.
        requireView().findViewById<TextView>(R.id.textViewInfo).text = getString(R.string.no_tags)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTags).adapter?.notifyDataSetChanged()

    } // end fun

    /**
     * Any type other than SEEKINGFOR uses the offering key.
     */
    private fun prefKey() = if (mType == SEEKINGFOR) "set_tags_seeking_for" else "set_tags_offering"

    /**
     * The stored id is uppercased with the device locale; a missing id gives "".
     */
    private fun userId() = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("user_id", "")!!.uppercase(Locale.getDefault())

    override fun onDestroyView() {

        // clear, unlike dispose, leaves the composite usable if the view is created again.
        disposables.clear()
        super.onDestroyView()

    } // end fun

    companion object {

        const val OFFERING = 0
        const val SEEKINGFOR = 1

    } // end companion

} // end class
