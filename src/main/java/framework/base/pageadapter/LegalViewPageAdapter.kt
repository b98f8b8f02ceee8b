/*
 * Pages three raw text resources, the imprint, the terms and the privacy statement, through
 * TermsViewFragment, passing each resource id in a bundle under "content".
 */
package framework.base.pageadapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import framework.base.R
import framework.base.fragment.TermsViewFragment

/**
 * The imprint, the terms of use and the privacy statement, in this order, under the given titles.
 */
class LegalViewPageAdapter(fragmentManager: FragmentManager, private val titles: List<String>) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val contents = intArrayOf(R.raw.imprint_de_de, R.raw.terms_de_de, R.raw.privacy_de_de)

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        bundle.putInt("content", contents[position])
        return TermsViewFragment.newInstance(bundle)
    }

    override fun getCount(): Int {
        // The page count is the smaller of the title count and the resource count: two titles give
        // two pages, imprint and terms, and five titles give three.
        return Math.min(titles.size, contents.size)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
