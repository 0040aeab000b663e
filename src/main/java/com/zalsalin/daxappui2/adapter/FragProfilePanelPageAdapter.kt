/*
 * Provides a pager with four profile pages, created once in the constructor and returned by index.
 * getItem returns the stored instance instead of a new fragment, and only the page in view is
 * resumed.
 */
package com.zalsalin.daxappui2.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zalsalin.daxappui2.fragment.profile.BaseFragment
import com.zalsalin.daxappui2.fragment.profile.DolbySettingsFragment
import com.zalsalin.daxappui2.fragment.profile.DynamicFragment
import com.zalsalin.daxappui2.fragment.profile.MovieFragment
import com.zalsalin.daxappui2.fragment.profile.MusicFragment
import com.zalsalin.daxappui2.utils.Constants.PROFILE_CUSTOM

/**
 * A null manager throws at construction because of the non-null assertion.
 */
class FragProfilePanelPageAdapter(fm: FragmentManager?) :
        FragmentStatePagerAdapter(fm!!,
                BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val mFragments = ArrayList<BaseFragment>()

    /**
     * Insertion order fixes page positions: 0 dynamic, 1 movie, 2 music, 3 custom settings.
     */
    init {
        mFragments.add(DynamicFragment())
        mFragments.add(MovieFragment())
        mFragments.add(MusicFragment())
        mFragments.add(DolbySettingsFragment.newInstance(PROFILE_CUSTOM))
    }

    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getCount(): Int {
        return mFragments.size
    }
}
