/*
 * Shows the dynamic profile artwork as two stacked image sets, an on set and an off set, and
 * switches between them only by changing alpha. The host activity is cast to IDsFragObserver in
 * onAttach and is passed to DolbyEffectController to read the current state. After the first
 * layout, updateDolbyProfile resets to the off look and posts a delayed runnable that fades the on
 * balls in one after another. updateDolbyState switches at once and animates only the turn-on. The
 * handler and the animator set are shared state, so setProfileOff clears both before it hides the
 * on set.
 */
package com.zalsalin.daxappui2.fragment.profile

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.zalsalin.daxappui2.R
import com.zalsalin.daxappui2.model.DolbyEffectController
import com.zalsalin.daxappui2.utils.IDsFragObserver

class DynamicFragment : BaseFragment() {
    private var mDynamicOffBall1: ImageView? = null
    private var mDynamicOffBall2: ImageView? = null
    private var mDynamicOffBall3: ImageView? = null
    private var mDynamicOffBall4: ImageView? = null
    private var mDynamicOffHeadImage: ImageView? = null
    private var mDynamicOnBall1: ImageView? = null
    private var mDynamicOnBall2: ImageView? = null
    private var mDynamicOnBall3: ImageView? = null
    private var mDynamicOnBall4: ImageView? = null
    private var mDynamicOnHeadImage: ImageView? = null
    private var mDynamicAnimatorSet: AnimatorSet? = null
    /**
     * Bound to the main looper so the delayed runnable changes view alpha on the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * A single stored instance, so that removeCallbacks in setProfileOff matches and drops the
     * exact runnable that updateDolbyProfile posted.
     */
    private val mProfileOnRunnable = Runnable { setProfileOn(true) }
    private lateinit var mFragObserver: IDsFragObserver
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement IDsFragObserver or this cast throws ClassCastException; the
        // lateinit field must be set before the layout callback below reads it.
        mFragObserver = context as IDsFragObserver
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dynamic_fragment, container, false)
        if (view != null) {
            mDynamicOnHeadImage = view.findViewById(R.id.dynamic_head_image)
            mDynamicOnBall1 = view.findViewById(R.id.videoball_dynamic_on)
            mDynamicOnBall2 = view.findViewById(R.id.musicball_dynamic_on)
            mDynamicOnBall3 = view.findViewById(R.id.voiceball_dynamic_on)
            mDynamicOnBall4 = view.findViewById(R.id.gameball_dynamic_on)
            mDynamicOffHeadImage = view.findViewById(R.id.dynamic_off_head_image)
            mDynamicOffBall1 = view.findViewById(R.id.videoball_dynamic_off)
            mDynamicOffBall2 = view.findViewById(R.id.musicball_dynamic_off)
            mDynamicOffBall3 = view.findViewById(R.id.voiceball_dynamic_off)
            mDynamicOffBall4 = view.findViewById(R.id.gameball_dynamic_off)
            // The listener removes itself on the first layout, so the stored profile is applied
            // once per created view and not on every later relayout.
            view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateDolbyProfile(DolbyEffectController.getProfile(mFragObserver))
                }
            })
        }
        return view
    }

    /**
     * Hides the off set and shows the on head image at once, then either fades the four on balls
     * in sequence or sets them straight to full alpha.
     */
    private fun setProfileOn(isAnimation: Boolean) {
        // Cancels an earlier fade so that two animator sets never drive the same ball alpha at the
        // same time.
        mDynamicAnimatorSet?.cancel()
        mDynamicOffHeadImage!!.alpha = 0f
        mDynamicOffBall1!!.alpha = 0f
        mDynamicOffBall2!!.alpha = 0f
        mDynamicOffBall3!!.alpha = 0f
        mDynamicOffBall4!!.alpha = 0f
        mDynamicOnHeadImage!!.alpha = 1f
        if (isAnimation) {
            mDynamicAnimatorSet = AnimatorSet()
            mDynamicAnimatorSet!!.playSequentially(
                ObjectAnimator.ofFloat(mDynamicOnBall1!!, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(mDynamicOnBall2!!, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(mDynamicOnBall3!!, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(mDynamicOnBall4!!, "alpha", 0f, 1f)
            )
            // AnimatorSet duration applies to each child, so the four sequential fades take about
            // 4 × 200 = 800 ms in total.
            mDynamicAnimatorSet!!.duration = 200
            mDynamicAnimatorSet!!.start()
        } else {
            mDynamicOnBall1!!.alpha = 1f
            mDynamicOnBall2!!.alpha = 1f
            mDynamicOnBall3!!.alpha = 1f
            mDynamicOnBall4!!.alpha = 1f
        }
    }

    private fun setProfileOff() {
        // Stops a fade in progress, or a delayed one still to come, so it cannot raise the on
        // balls after they are hidden.
        mHandler.removeCallbacks(mProfileOnRunnable)
        if (mDynamicAnimatorSet != null && mDynamicAnimatorSet!!.isRunning) {
            mDynamicAnimatorSet!!.cancel()
        }
        mDynamicOnHeadImage!!.alpha = 0f
        mDynamicOnBall1!!.alpha = 0f
        mDynamicOnBall2!!.alpha = 0f
        mDynamicOnBall3!!.alpha = 0f
        mDynamicOnBall4!!.alpha = 0f
        mDynamicOffHeadImage!!.alpha = 1f
        mDynamicOffBall1!!.alpha = 1f
        mDynamicOffBall2!!.alpha = 1f
        mDynamicOffBall3!!.alpha = 1f
        mDynamicOffBall4!!.alpha = 1f
    }

    /**
     * Does nothing before the view exists or after it is gone; the description view's enabled flag
     * mirrors the new state.
     */
    override fun updateDolbyState(state: Boolean) {
        val view = view
        if (view != null) {
            view.findViewById<View>(R.id.dynamic_profile_desc).isEnabled = state
            if (state) {
                setProfileOn(true)
            } else {
                setProfileOff()
            }
        }
    }

    override fun updateDolbyProfile(profile: Int) {
        val view = view
        if (view != null) {
            // The on/off choice comes from the controller's current state, not from the argument.
            val dsOn = DolbyEffectController.getState(mFragObserver)
            view.findViewById<View>(R.id.dynamic_profile_desc).isEnabled = dsOn
            if (dsOn) {
                // Reset to the off look first, then animate the on state in after a short delay
                setProfileOff()
                // setProfileOff has just removed any earlier post of this runnable, so only one
                // delayed fade is ever pending; it starts 200 ms from now and finishes about 800
                // ms later.
                mHandler.postDelayed(mProfileOnRunnable, 200)
            } else {
                setProfileOff()
            }
        }
    }
}
