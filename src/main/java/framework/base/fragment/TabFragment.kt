/*
 * Shows one tab's remote content, taken from a cached JSON copy in the default shared preferences
 * or fetched from the url argument through one of two ApiService instances. displayContent then
 * does one of two things: it puts a single child fragment, chosen by the item's content type, in
 * the holder frame, or it filters the items by the user's groups and gives the rest to a ViewPager
 * with a TabLayout styled from the theme config. Loading and error states are child fragments
 * added to that same holder frame. The host activity must implement FragmentInteractionListener,
 * which receives theme names as pages change and whose fragmentInteraction call starts a fresh
 * fetch.
 */
package framework.base.fragment

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import framework.base.Config
import framework.base.ConfigChain
import framework.base.FragmentInteractionListener
import framework.base.MainActivity
import framework.base.R
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.pageadapter.ViewPageAdapter
import framework.base.rest.ApiService
import framework.base.rest.ApiService.Companion.createCustomServiceInstance
import framework.base.rest.ApiService.Companion.createDownloadServiceInstance
import framework.base.rest.Model.RemoteContent
import framework.base.rest.Model.RemoteContentItem
import framework.base.setBackgroundColor
import framework.base.setBackgroundImage
import framework.helper.dpToPx
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class TabFragment : Fragment(), View.OnClickListener, FragmentInteractionListener {

    /**
     * mUrl and mPayload are only set in onViewCreated, so a fetch through fragmentInteraction
     * before that point would fail on an uninitialised lateinit.
     */
    private lateinit var mUrl: String
    private lateinit var mPayload: String
    private lateinit var pagerAdapter: ViewPageAdapter
    /**
     * Holds the request in flight; both callbacks and onDestroyView dispose it so no result is
     * delivered after the view is gone.
     */
    var disposable: Disposable? = null

    private var remoteContent: RemoteContent? = null

    /**
     * The action and class are ignored; this always shows the loading view and refetches from
     * mUrl, bypassing the cached copy.
     */
    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        showLoadingView()
        loadRemoteContent(mUrl)
    }

    override fun appThemeChanger(theme: String) {
        return TODO("not implemented")
    }

    private var mListener: FragmentInteractionListener? = null
    override fun onClick(view: View?) {
        when (view?.id) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tab, container, false)
    }

    /* RemoteContent Retrieval*/
    val downloadService: ApiService by lazy { createDownloadServiceInstance() }
    val customService: ApiService by lazy { createCustomServiceInstance() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showLoadingView()
        // Both keys are written by newInstance; a missing key makes the cast to String throw.
        mPayload = arguments?.get("payload") as String
        mUrl = arguments!!["url"] as String
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // The cache key is the payload plus "_content", so payload "news" reads "news_content";
        // when a copy exists no network request is made here.
        val rcString = pref.getString("${mPayload}_content", null)
        if (rcString != null) {
            val gson = Gson()
            val remoteContent = gson.fromJson(rcString, RemoteContent::class.java)
            val tabItems: List<RemoteContentItem> = remoteContent.items
            displayContent(tabItems)
        } else {
            loadRemoteContent(mUrl)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    // Checks whether the tab's visibility settings match the user's groups
    fun isTabVisible(visibilitySettings: String, keyToEvaluate: String, valueToMatch: String): Boolean {
        // The settings are ';'-separated key:value pairs, and only the first pair whose key
        // matches ignoring case decides. Example: settings "isGroupId:1,2;x:y", key "isGroupId",
        // user groups "2,5" gives the common entry "2", so true; user groups "3" gives false.
        // Pairs without exactly one ':' are skipped.
        val visiblitySettingsArray = visibilitySettings.split(";")

        for (setting in visiblitySettingsArray) {
            val keyValueArray = setting.split(":")
            if (keyValueArray.size != 2) continue
            if (keyValueArray[0].toLowerCase() == keyToEvaluate.toLowerCase()) {
                val settingsGroupIds = keyValueArray[1].toLowerCase().split(",")
                val userGroupStringArray = valueToMatch.toLowerCase().split(",")
                return settingsGroupIds.intersect(userGroupStringArray).isNotEmpty()
            }
        }
        // With no matching key, including an empty settings string, the tab counts as visible.
        return true

    }

    /**
     * Passes the fetched items to displayContent on the main thread, or shows the error view if
     * the request fails.
     */
    fun loadRemoteContent(url: String) {
        // Both placeholders are matched ignoring case; only then is the realm from Config storage
        // substituted and the download service used. For example, "{DownloadBase}/{realm}/t.json"
        // becomes BASE_DOWNLOAD + "/" + realm + "/t.json". Any other url, even one with just one
        // placeholder, goes unchanged to customService.
        if (url.contains("{DownloadBase}", true) && url.contains("{realm}", true)) {
            val config = Config(requireContext(), Config.STORAGE)
            config.load()
            val realm = config.getString("realm")
            val newUrl = url.replace("{DownloadBase}", Constant.BASE_DOWNLOAD, true).replace("{Realm}", realm, true)

            // Work runs on the io scheduler and results are observed on the main thread, because
            // displayContent touches views.
            disposable = downloadService.remoteContentCustom(newUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        disposable?.dispose()
                        val tabItems: List<RemoteContentItem> = it.items
                        displayContent(tabItems)
                    },
                    {
                        disposable?.dispose()
                        Log.e("tab_remotecontent", it.message ?: it.toString())
                        showLoadingErrorView()
                    }
                )
        } else {
            disposable = customService.remoteContentCustom(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        disposable?.dispose()
                        val tabItems: List<RemoteContentItem> = it.items
                        displayContent(tabItems)
                    },
                    {
                        disposable?.dispose()
                        Log.d("tab_remotecontent", it.message ?: it.toString())
                        showLoadingErrorView()
                    }
                )
        }
    }


    /**
     * Exactly one item gives a single embedded fragment, and any other count gives the tabbed
     * pager; an empty list takes the pager path and produces no pages.
     */
    fun displayContent(remoteContentItems: List<RemoteContentItem>) {

        if (remoteContentItems.size == 1) {
            val remoteContentItem = remoteContentItems[0]
            var f = Fragment()
            // Both sides are upper-cased, so the type match ignores case; "rssconnector" selects
            // RssFragment. Unknown types fall to the else branch, which passes only the item's
            // url.
            f = when (remoteContentItem?.contentType!!.toUpperCase()) {
                "WebViewWithHeaderImage".toUpperCase() ->
                    if (remoteContentItem!!.url.contains(".pdf", true)) {
                        // A WebViewWithHeaderImage item whose url contains ".pdf" in any case
                        // opens in the PDF viewer instead.
                        PdfViewFragment.newInstance(remoteContentItem)
                    } else {
                        WebViewFragment.newInstance(remoteContentItem)
                    }
                "RssConnector".toUpperCase() -> RssFragment.newInstance(remoteContentItem)

                "TwitterConnector".toUpperCase() -> TwitterFragment.newInstance(remoteContentItem)
                "FacebookConnector".toUpperCase() -> FacebookFragment.newInstance(remoteContentItem)
                "TableWithHeaderImage".toUpperCase() -> TableFragment.newInstance(remoteContentItem)
                "TEXTWITHHEADERIMAGE".toUpperCase() -> {
                    // The text fragment receives the whole item plus this tab's payload and url in
                    // a Bundle, not the item alone.
                    val bundle = Bundle()
                    bundle.putSerializable("data", remoteContentItem)
                    bundle.putString("payload", mPayload)
                    bundle.putString("url", mUrl)
                    TextFragmentDeprecated.newInstance(bundle)
                }

                "InstagramConnector".toUpperCase() -> InstagramFragment.newInstance(remoteContentItem)
                "ImageVerticalScroll".toUpperCase() -> ImageScrollFragment.newInstance(remoteContentItem)


                "OTTConnector".toUpperCase() -> OTTCFragment.newInstance(remoteContentItem)
                "PushNotificationsList".toUpperCase() -> NotificationFragment.newInstance()
                else ->
                    if (remoteContentItem!!.url.contains(".pdf", true)) {
                        PdfViewFragment.newInstance(remoteContentItem!!.url)
                    } else {
                        WebViewFragment.newInstance(remoteContentItem!!.url)
                    }

            }

            // add() keeps the loading fragment already in the holder; the content fragment is
            // placed on top of it.
            childFragmentManager
                .beginTransaction()
                .add(R.id.frameLayoutHolder, f)
                .commit()

            // The holder is made visible here because the pager path hides it.
            showSingleFragment()
        } else {

            // Hides the holder so loading or error fragments do not cover the pager.
            showContentView()
            val remoteContentItemsTemp = ArrayList<RemoteContentItem>()

            val pref = PreferenceManager.getDefaultSharedPreferences(context)

            for (remoteContentItem in remoteContentItems) {
                val visibilitySettings = remoteContentItem.visibility
                // A missing user_group reads as "", which splits to one empty entry, so
                // group-restricted items then match only if their list also has an empty entry.
                val userGroups =
                    pref.getString("user_group", "")!!
                val shouldBeAdded = isTabVisible(
                    visibilitySettings, "isGroupId",
                    userGroups
                )
                if (shouldBeAdded) remoteContentItemsTemp.add(remoteContentItem)

            }



            // Only the visible items go to the adapter, so pager positions index
            // remoteContentItemsTemp, which onPageSelected relies on.
            pagerAdapter = ViewPageAdapter(childFragmentManager, remoteContentItemsTemp, mPayload, mUrl)
            view!!.findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter

            // The first visible item sets the initial theme; with none, an empty item stands in.
            val remoteContentItem = remoteContentItemsTemp.firstOrNull() ?: RemoteContentItem()

            // When the first item has no theme, a MainActivity host falls back to "apptheme". The
            // theme is then set to "", and that name loads the ConfigChain below.
            if (mListener != null) {
                if (!remoteContentItem.theme.isNullOrEmpty()) {
                    mListener?.appThemeChanger(remoteContentItem.theme)
                } else {
                    if (activity?.javaClass?.simpleName == MainActivity::class.java.simpleName)
                        mListener?.appThemeChanger("apptheme")
                    remoteContentItem.theme = ""
                }
            }


            // A reload replaces the listener of the items shown before.
            view!!.findViewById<ViewPager>(R.id.viewPager).clearOnPageChangeListeners()
            view!!.findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    // Every selected page pushes its item's theme to the listener, or an empty
                    // string when it has none.
                    override fun onPageSelected(position: Int) {
                        run {
                            val remoteContentItem = remoteContentItemsTemp[position]
                            if (mListener != null) {
                                if (remoteContentItem.theme.isNullOrEmpty()) {
                                    remoteContentItem.theme = ""
                                }
                                mListener?.appThemeChanger(remoteContentItem.theme)
                            }
                        }
                    }
                }
            )

            // Colours and the background image come from the chain for the first visible item's
            // theme; reset() before each lookup starts the path from the root again.
            val chain = ConfigChain(requireContext()).load(remoteContentItem.theme)

            val tabItemTextColor = chain.reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.SEGMENTEDCONTROL).getColor(AppTheme.FOREGROUNDCOLOR)
            val selectionHighlighter = chain.reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.SEGMENTEDCONTROL).getColor(AppTheme.BORDERCOLOR)
            val tabLayoutBackground = chain.reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.SEGMENTEDCONTROL).getColor(AppTheme.BACKGROUNDCOLOR)

            view!!.findViewById<TabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_SCROLLABLE
            // Selected and unselected text share one colour, so only the indicator marks the
            // selected tab.
            view!!.findViewById<TabLayout>(R.id.tabLayout).setTabTextColors(tabItemTextColor, tabItemTextColor)
            view!!.findViewById<TabLayout>(R.id.tabLayout).setSelectedTabIndicatorColor(selectionHighlighter)


            // setupWithViewPager builds the tabs from the adapter's pages.
            view!!.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view!!.findViewById<ViewPager>(R.id.viewPager))
            val imageName = chain.reset()
                .getMap(AppTheme.THEME_ASSETS)
                .getString(AppTheme.VIEWSBACKGROUNDIMAGE).mString

            setBackgroundColor(view!!.findViewById<FrameLayout>(R.id.frameLayoutRoot), tabLayoutBackground)

            // The theme's image name only decides whether an image is used; the drawable is always
            // looked up by the fixed name "background" in this package.
            if (imageName.isNotEmpty()) {
                val imageResource = resources.getIdentifier(
                    "background",
                    "drawable", requireContext().packageName
                )
                setBackgroundImage(
                    view!!.findViewById<ImageView>(R.id.imageViewBackground),
                    ResourcesCompat.getDrawable(resources, imageResource, null)!!
                )
            } else {
                setBackgroundColor(view!!.findViewById<FrameLayout>(R.id.frameLayoutRoot), tabLayoutBackground!!)
            }

            // A single visible item without a label hides the tab strip entirely.
            if (remoteContentItemsTemp.size == 1) {
                if (remoteContentItemsTemp[0].label.isNullOrEmpty()) {
                    view!!.findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
                }

            }

            val overlayValue = chain.reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.NAVIGATIONBAR)
                .getColor(AppTheme.OVERLAYUNDERBARTINTCOLOR)

            // -1 is treated as no overlay colour. Otherwise the root stops clipping its children,
            // and it gets a 14dp top padding only when the unfiltered list had more than one item.
            if (overlayValue != -1) {
                if (remoteContentItems.size > 1) {
                    view!!.findViewById<FrameLayout>(R.id.frameLayoutRoot).setPadding(0, dpToPx(14), 0, 0)
                }
                view!!.findViewById<FrameLayout>(R.id.frameLayoutRoot).clipChildren = false
                view!!.findViewById<FrameLayout>(R.id.frameLayoutRoot).clipToPadding = false
            }

        }

    }

    /**
     * Each call adds a new loading fragment without removing earlier ones.
     */
    private fun showLoadingView() {
        childFragmentManager
            .beginTransaction()
            .add(R.id.frameLayoutHolder, LoadingFragment.newInstance())
            .commit()
    }


    /**
     * Added to the same holder as the loading fragment, so it is drawn above it.
     */
    private fun showLoadingErrorView() {
        childFragmentManager
            .beginTransaction()
            .add(R.id.frameLayoutHolder, LoadingErrorFragment.newInstance(Constant.ERROR))
            .commit()
    }

    private fun showContentView() {
        view!!.findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.GONE
    }

    private fun showSingleFragment() {
        view!!.findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.VISIBLE
    }

    /**
     * Forwards this fragment's class to the listener, and does nothing while detached.
     */
    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes attachment fail with a
        // RuntimeException.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        // Disposing first stops a pending response from reaching callbacks that dereference view!!
        // after the view is destroyed.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that theme callbacks are skipped after detach.
        mListener = null
    }

    companion object {
        /**
         * The payload keys the cache and is passed on to the text fragment; the url is the fetch
         * source and may contain the {DownloadBase} and {realm} placeholders.
         */
        fun newInstance(payload: String, url: String): TabFragment {
            val fragment = TabFragment()
            val bundle = Bundle()
            bundle.putString("payload", payload)
            bundle.putString("url", url)
            fragment.arguments = bundle
            return fragment
        }
    }


}
