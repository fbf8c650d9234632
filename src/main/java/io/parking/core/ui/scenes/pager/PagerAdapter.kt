/*
 * Serves a fixed fragment list to the ViewPager by position. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
 * resumes only the visible page, and the others stay at most started.
 */
package io.parking.core.ui.scenes.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class PagerAdapter(fragmentManager: FragmentManager, private val fragments: List<Fragment>): FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return fragments.get(position)
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
