/*
 * Shows three legal-text pages in a ViewPager under a scrollable TabLayout and colours the tabs
 * from the app theme. All setup happens in onViewCreated: the hard-coded titles go to
 * LegalViewPageAdapter, which becomes the pager's adapter; then three colours are read from the
 * "apptheme" config and applied; finally the tabs are bound to the pager. The host activity must
 * implement FragmentInteractionListener, which onAttach enforces and onDetach clears, and
 * onButtonPressed forwards actions to it together with this class.
 */
package framework.base.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import framework.base.ConfigChain
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.AppTheme
import framework.base.pageadapter.LegalViewPageAdapter
import framework.base.rest.ApiService
import framework.base.rest.ApiService.Companion.createApiService
import framework.base.rest.Model

import io.reactivex.disposables.Disposable

class TabLegalFragment : Fragment(), View.OnClickListener {

    var disposable: Disposable? = null

    private var mListener: FragmentInteractionListener? = null

    private lateinit var pagerAdapter: LegalViewPageAdapter

    private var mUrl: String? = null
    private var mPayload: String? = null
    private var remoteContent: Model.RemoteContent? = null

    /**
     * Built on first access and then kept for the life of this fragment instance.
     */
    val apiService: ApiService by lazy {
        createApiService()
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
        return inflater.inflate(R.layout.fragment_tab_legal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order of this list is the order the titles reach the adapter, and so the order of
        // the tabs.
        var titles = mutableListOf<String>()
        titles.add("Impressum")
        titles.add("Nutzungsbedingungen")
        titles.add("Datenschutz")

        pagerAdapter = LegalViewPageAdapter(childFragmentManager, titles)
        // The adapter must be set before setupWithViewPager further down, because that call builds
        // the tabs from the adapter's pages.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter

        // Each colour is read by its own path that starts with reset(), going from COMPONENTS
        // through SEGMENTEDCONTROL to a single colour key.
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

        requireView().findViewById<TabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_SCROLLABLE
        // Passing the same colour for normal and selected text means only the indicator, coloured
        // from BORDERCOLOR, marks the selected tab.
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

    override fun onResume() {
        super.onResume()
    }

    /**
     * Loading & Error-Views
     */
    private fun showLoadingView() {
        val fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.frameLayoutHolder, LoadingFragment.newInstance())
        fragmentTransaction.commit()
    }

    private fun showLoadingErrorView(type: Int) {
        val fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.frameLayoutHolder, LoadingErrorFragment.newInstance(type))
        fragmentTransaction.commit()
    }

    private fun showContentView() {
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.GONE
    }

    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails at attach time instead of failing
        // silently later in onButtonPressed.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Cleared so that after detaching, onButtonPressed does nothing instead of calling the old
     * activity.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    companion object {
        fun newInstance() = TabLegalFragment()
    }
}
