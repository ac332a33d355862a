/*
 * Supplies the four walkthrough pages to a pager: getCount fixes four pages, getItem builds a new
 * fragment for each position, and titles are "Tab " plus the one-based position.
 */
package com.welranor.myneoapp.walkthrough

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ViewPagerAdapter(manager: FragmentManager) :
    FragmentStatePagerAdapter(manager) {

    //getitem is called to instantiate the fragment for the given page.
    override fun getItem(position: Int): Fragment {
        // Any position outside 0 to 3 falls back to this plain empty Fragment.
        var fragment = Fragment()
        when (position) {
            0 -> fragment = WT1Fragment()
            1 -> fragment = WT2Fragment()
            2 -> fragment = WT3Fragment()
            3 -> fragment = WT4Fragment()
        }
        return fragment
    }

    override fun getCount(): Int {
        return 4
    }

    override fun getPageTitle(position: Int): CharSequence {
        return "Tab " + (position + 1)
    }
}
