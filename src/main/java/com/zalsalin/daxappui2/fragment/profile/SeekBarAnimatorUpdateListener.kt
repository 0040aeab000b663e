/*
 * Copies each animated integer value into the fragment's De seek bar progress and value text, and
 * skips any view that is null.
 */
package com.zalsalin.daxappui2.fragment.profile

import android.animation.ValueAnimator

internal class SeekBarAnimatorUpdateListener(private val animator: ValueAnimator, private val fragment: DolbySettingsFragment) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val animatedValue = animator.animatedValue as Int
        if (fragment.mDeSeekBar != null) {
            fragment.mDeSeekBar?.progress = animatedValue
        }
        if (fragment.mDeValueTextView != null) {
            fragment.mDeValueTextView?.text = animatedValue.toString()
        }
    }
}
