/*
 * Abstract fragment whose subclasses react to Dolby profile changes and on/off state changes.
 */
package com.zalsalin.daxappui2.fragment.profile

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    abstract fun updateDolbyProfile(profile: Int)
    abstract fun updateDolbyState(state: Boolean)
}
