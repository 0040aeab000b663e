package com.zalsalin.daxappui2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Layout that decides who gets the touch events on ACTION_DOWN:
 * When touch is enabled, the parent is asked not to intercept the touch events,
 * so that the children of this layout can consume them.
 * When touch is disabled, the parent is allowed to intercept again and this layout
 * intercepts the events itself, so they no longer reach its children.
 */

class GeqViewLayout : FrameLayout {
    private var mTouchEnabled = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Takes effect from the next ACTION_DOWN; a gesture already under way keeps its routing.
     */
    fun setGeqViewTouchEnabled(enabled: Boolean) {
        mTouchEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            // Routing is decided only on ACTION_DOWN. Returning true steals the whole gesture, so
            // later events go to this layout's onTouchEvent.
            MotionEvent.ACTION_DOWN -> {
                if (mTouchEnabled) {
                    //disable its parent's touch interception so the children consume the touch Events
                    parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    // Let ancestors intercept again so they can take the gesture instead of the
                    // children.
                    parent.requestDisallowInterceptTouchEvent(false)
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return super.onTouchEvent(event)
    }
}
