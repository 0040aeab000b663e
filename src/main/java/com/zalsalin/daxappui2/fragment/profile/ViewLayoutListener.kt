/*
 * One-shot layout listener that removes itself after the view's first layout and then starts the
 * fragment's animation for the captured state.
 */
package com.zalsalin.daxappui2.fragment.profile

import android.view.View
import android.view.ViewTreeObserver

class ViewLayoutListener(private val view: View, private val fragment: DolbySettingsFragment, private val state: Boolean) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        fragment.setupAnimation(state)
    }
}
