/*
 * A ViewPager whose swiping can be switched off; while paging is disabled both touch handlers
 * return false, so no page drag starts.
 */
package com.zalsalin.daxappui2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager class to disable the scroll
 */
class CustomViewPager(
    context: Context,
    attrs: AttributeSet?
) : ViewPager(context, attrs) {
    /**
     * Starts true; only setPagingEnabled changes it.
     */
    private var mEnabled = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (mEnabled) {
            super.onTouchEvent(event)
        } else false
    }

    /**
     * Returning false while disabled leaves gestures to child views instead of letting the pager
     * take them.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (mEnabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    fun setPagingEnabled(enabled: Boolean) {
        mEnabled = enabled
    }
}
