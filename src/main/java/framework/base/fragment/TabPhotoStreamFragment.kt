/*
 * Fetches the photo stream from the server, sorts the streams into one tab per year and shows them
 * in a ViewPager. onViewCreated calls loadFotoStream, which puts a loading fragment into
 * frameLayoutHolder and builds a JSON request from default SharedPreferences and a map read from a
 * private file. On success, the response and a timestamp are cached in the preferences, the
 * streams are grouped by year, the holder is hidden and displayContent builds the pager and tabs.
 * On failure, an error fragment replaces the loading one. The running request is kept in
 * disposable so that a reload or onDestroyView can cancel it, and any interaction reported to this
 * fragment starts a reload.
 */
package framework.base.fragment

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

import framework.base.ConfigChain
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.pageadapter.FotoStreamViewPageAdapter
import framework.base.rest.ApiService
import framework.base.rest.ApiService.Companion.createApiService
import framework.base.rest.Model
import framework.base.util.Authorization

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ObjectInputStream

import org.json.JSONArray
import org.json.JSONObject

class TabPhotoStreamFragment : Fragment(), View.OnClickListener, FragmentInteractionListener {

    var disposable: Disposable? = null

    private var mListener: FragmentInteractionListener? = null

    private lateinit var pagerAdapter: FotoStreamViewPageAdapter

    private var mUrl: String? = null
    private var mPayload: String? = null
    private var remoteContent: Model.RemoteContent? = null

    val apiService: ApiService by lazy {
        createApiService()
    }

    /**
     * Every action reloads, whatever its value or the class that sent it.
     */
    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        loadFotoStream()
    }

    override fun appThemeChanger(theme: String) {

    }

    override fun onClick(view: View?) {
        when (view!!.id) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_photostream, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs each time the view is created, so a view that is rebuilt fetches the data again.
        loadFotoStream()
    }

    override fun onResume() {
        super.onResume()
    }

    fun loadFotoStream() {

        showLoadingView()

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // openFileInput throws if "map_any.txt" does not exist; that exception and any read error
        // are thrown before the request starts, so they do not reach the error view.
        val inputStream = ObjectInputStream(requireContext().openFileInput("map_any.txt"))
        @Suppress("UNCHECKED_CAST")
        val defaultMap = inputStream.readObject() as Map<String, Any>
        inputStream.close()

        val authorization = Authorization(requireContext()).getKey()

        val requestObject = JSONObject()
        requestObject.put("favorites", JSONArray())
        requestObject.put("friends", JSONArray())
        // Coordinates and locale are read as strings and sent as strings, falling back to "0.0",
        // "0.0" and "de-DE" when they were never stored.
        requestObject.put("lat", prefs.getString("latitude", "0.0"))
        requestObject.put("lon", prefs.getString("longitude", "0.0"))
        requestObject.put("locale", prefs.getString("language", "de-DE"))
        // The radius must be a String inside the nested "Camera" map; a missing entry or a
        // different type throws here.
        requestObject.put(
            "radius",
            (defaultMap["Camera"] as Map<*, *>)["UploadSearchRadius"] as String
        )
        requestObject.put("realm", defaultMap["realm"])

        // A null key from getKey() throws here. The request runs on the IO scheduler and results
        // arrive on the main thread, where the views are changed. A reload replaces the request
        // still running.
        disposable?.dispose()
        disposable = this.apiService.getPhotoStream(authorization!!, requestObject.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(

                { response: Model.PhotoStream ->

                    val gson = Gson()
                    // The raw response is cached as JSON together with the time it arrived, in two
                    // separate edits.
                    prefs.edit().putString("fotostream_content", gson.toJson(response)).apply()
                    prefs.edit().putLong("fotostream_timestamp", System.currentTimeMillis()).apply()

                    val fotoStreamList = Model.FotoStreamList()

                    // The year list is fixed: a stream named "Summer 2019" goes only to the "2019"
                    // tab, a name with no listed year goes to no tab, and a name with two listed
                    // years goes to both.
                    val fotoStreamTitles = arrayOf("2020", "2019", "2018", "2017")

                    // One tab per year, holding the streams whose name contains that year
                    for (i in fotoStreamTitles.indices) {
                        val fotoStreamTitle = fotoStreamTitles[i]
                        val fotoStream = Model.PhotoStream()
                        fotoStream.title = fotoStreamTitle
                        // Within a tab, streams keep the order they had in the response.
                        for (availableStream in response.allAvailableStreams) {
                            if (availableStream.streamName.contains(fotoStreamTitle)) {
                                fotoStream.allAvailableStreams.add(availableStream)
                            }
                        }
                        fotoStreamList.fotoStreamList.add(fotoStream)
                    }

                    // Hiding the holder uncovers the pager beneath it; the loading fragment stays
                    // inside the holder but cannot be seen.
                    showContentView()
                    displayContent(fotoStreamList)

                },

                { error: Throwable? ->
                    showLoadingErrorView(Constant.ERROR)
                }

            )

    }

    /**
     * Loading & Error-Views
     */
    private fun showLoadingView() {
        // Shown again for a reload after the pages were shown; each view replaces the one before.
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.VISIBLE
        val fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
        // replace rather than add, so a reload or an error leaves only one child fragment in the
        // holder.
        fragmentTransaction.replace(R.id.frameLayoutHolder, LoadingFragment.newInstance())
        fragmentTransaction.commit()
    }

    private fun showLoadingErrorView(type: Int) {
        val fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frameLayoutHolder, LoadingErrorFragment.newInstance(type))
        fragmentTransaction.commit()
    }

    private fun showContentView() {
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.GONE
    }

    /**
     * The Content itself
     */
    fun displayContent(fotoStreamList: Model.FotoStreamList) {

        val list = fotoStreamList.fotoStreamList

        // A new adapter is built on each successful load, with the child fragment manager, so the
        // pages are owned by this fragment.
        pagerAdapter = FotoStreamViewPageAdapter(childFragmentManager, list)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter

        val configChain = ConfigChain(requireContext()).load("apptheme")
        val tabItemTextColor =
            configChain.reset().getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.SEGMENTEDCONTROL).getColor(AppTheme.FOREGROUNDCOLOR)
        val selectionHighlighter =
            configChain.reset().getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.SEGMENTEDCONTROL).getColor(AppTheme.BORDERCOLOR)
        val tabLayoutBackground =
            configChain.reset().getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.SEGMENTEDCONTROL).getColor(AppTheme.BACKGROUNDCOLOR)

        // Tab styling matches the legal tabs: the same colour for normal and selected text, and
        // the border colour for the indicator.
        requireView().findViewById<TabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_SCROLLABLE
        requireView().findViewById<TabLayout>(R.id.tabLayout).setTabTextColors(
            tabItemTextColor,
            tabItemTextColor
        )
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setSelectedTabIndicatorColor(selectionHighlighter)
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById(R.id.viewPager))
        requireView().findViewById<LinearLayout>(R.id.tabLayoutHolder)
            .setBackgroundColor(tabLayoutBackground)

    }

    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, javaClass)
    }

    /**
     * Cancelled before the view is torn down, because the success or error callback would
     * otherwise call requireView() on a view that no longer exists.
     */
    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails at attach time.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    companion object {
        fun newInstance() = TabPhotoStreamFragment()
    }
}
