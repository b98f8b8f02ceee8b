/*
 * Pages through a fixed list of photo stream groups, with one PhotoStreamCustomFragment per group
 * and the group's title as the page title. Only the current page is resumed.
 */
package framework.base.pageadapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import framework.base.fragment.PhotoStreamCustomFragment
import framework.base.rest.Model

/**
 * One page per photo stream group (e.g. one per year), titled by the group's title.
 */
class FotoStreamViewPageAdapter(fragmentManager: FragmentManager, private val content: List<Model.PhotoStream>) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        // Each page gets its group from content by position, and the pager asks only for positions
        // below getCount.
        return PhotoStreamCustomFragment.newInstance(content[position])
    }

    override fun getCount(): Int {
        return content.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return content[position].title
    }
}
