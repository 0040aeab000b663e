package com.zalsalin.daxappui2.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zalsalin.daxappui2.R

/**
 * The settings menu's Explore page: one page of text about the profiles and their settings.
 */
class FragExploreDolbyAtmos : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.explore_page, container, false)
    }
}
