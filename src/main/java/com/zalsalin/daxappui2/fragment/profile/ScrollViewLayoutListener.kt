/*
 * One-shot layout listener that removes itself on the scroll view's first layout and then lets the
 * fragment enable touch on the GEQ view.
 */
package com.zalsalin.daxappui2.fragment.profile

import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView

class ScrollViewLayoutListener(private val scrollView: NestedScrollView, private val fragment: DolbySettingsFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        scrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        fragment.setGeqViewTouchEnabled()
    }
}
