/*
 * Draws the music profile as an on set and an off set of images, a head plus three balls each,
 * switched by alpha rather than visibility. updateDolbyState takes the state from its caller and
 * either fades the on balls in one after another or shows the off set at once. updateDolbyProfile
 * reads the state from DolbyEffectController, first shows the off set and, if Dolby is on, posts
 * mProfileOnRunnable to fade in 200 ms later; a one-shot layout listener calls it once after the
 * views are first laid out. setProfileOff and onDestroyView cancel that pending runnable, and
 * setProfileOff also stops a running fade.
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
import androidx.fragment.app.Fragment
import com.zalsalin.daxappui2.R
import com.zalsalin.daxappui2.model.DolbyEffectController
import com.zalsalin.daxappui2.utils.IDsFragObserver

class MusicSubFragment : Fragment() {
    private var mMusicOnHeadImage: ImageView? = null
    private var mMusicOnBall1: ImageView? = null
    private var mMusicOnBall2: ImageView? = null
    private var mMusicOnBall3: ImageView? = null
    private var mMusicOffHeadImage: ImageView? = null
    private var mMusicOffBall1: ImageView? = null
    private var mMusicOffBall2: ImageView? = null
    private var mMusicOffBall3: ImageView? = null

    /**
     * Kept so setProfileOff can cancel a fade still in progress.
     */
    private var mAnimatorSet: AnimatorSet? = null
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * A single instance, so removeCallbacks removes exactly the runnable that was posted.
     */
    private val mProfileOnRunnable = Runnable { setProfileOn(true) }
    private lateinit var mFragObserver: IDsFragObserver

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mFragObserver = context as IDsFragObserver
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = inflater.inflate(R.layout.music_fragment, container, false)

        view?.apply {
            mMusicOnHeadImage = findViewById(R.id.music_on_head_image)
            mMusicOnBall1 = findViewById(R.id.iv_ball_1_music_on)
            mMusicOnBall2 = findViewById(R.id.iv_ball_2_music_on)
            mMusicOnBall3 = findViewById(R.id.iv_ball_3_music_on)
            mMusicOffHeadImage = findViewById(R.id.music_off_head_image)
            mMusicOffBall1 = findViewById(R.id.iv_ball_1_music_off)
            mMusicOffBall2 = findViewById(R.id.iv_ball_2_music_off)
            mMusicOffBall3 = findViewById(R.id.iv_ball_3_music_off)

            // Apply the current profile state once the first layout pass is done
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // this@apply is the inflated root; removing the listener inside its own
                    // callback keeps later layout passes from restarting the fade.
                    this@apply.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateDolbyProfile()
                }
            })
        }
        return view
    }

    /**
     * The off set and the on head change at once; only the three on balls may be animated.
     */
    private fun setProfileOn(isAnimation: Boolean) {
        mMusicOffHeadImage!!.alpha = 0F
        mMusicOffBall1!!.alpha = 0F
        mMusicOffBall2!!.alpha = 0F
        mMusicOffBall3!!.alpha = 0F
        mMusicOnHeadImage!!.alpha = 1F

        if (isAnimation) {
            // Each fade starts from 0 whatever the ball's current alpha, so a ball already shown
            // blinks out and back in.
            val anim1 = ObjectAnimator.ofFloat(mMusicOnBall1!!, "alpha", 0f, 1f)
            val anim2 = ObjectAnimator.ofFloat(mMusicOnBall2!!, "alpha", 0f, 1f)
            val anim3 = ObjectAnimator.ofFloat(mMusicOnBall3!!, "alpha", 0f, 1f)

            mAnimatorSet = AnimatorSet()
            // The set's duration is applied to each child, so the three 200 ms fades run back to
            // back for about 600 ms.
            mAnimatorSet!!.playSequentially(anim1, anim2,anim3)
            mAnimatorSet!!.duration = 200
            mAnimatorSet!!.start()
        } else {
            // Without animation, all three balls show at once.
            mMusicOnBall1!!.alpha = 1F
            mMusicOnBall2!!.alpha = 1F
            mMusicOnBall3!!.alpha = 1F
        }

    }

    private fun setProfileOff() {
        // Cancelled before the alphas are forced, or a running or delayed fade would raise the on
        // balls after they are hidden.
        mHandler.removeCallbacks(mProfileOnRunnable)
        if (mAnimatorSet != null && mAnimatorSet!!.isRunning) {
            mAnimatorSet!!.cancel()
        }

        mMusicOnHeadImage!!.alpha = 0F
        mMusicOnBall1!!.alpha = 0F
        mMusicOnBall2!!.alpha = 0F
        mMusicOnBall3!!.alpha = 0F
        mMusicOffHeadImage!!.alpha = 1F
        mMusicOffBall1!!.alpha = 1F
        mMusicOffBall2!!.alpha = 1F
        mMusicOffBall3!!.alpha = 1F
    }

    /**
     * Called by MusicFragment while collapsed; unlike updateDolbyProfile, it starts the fade at
     * once with no off step first.
     */
    fun updateDolbyState(state: Boolean) {
        val view = view ?: return

        // The description's enabled state follows the Dolby state.
        view.findViewById<View>(R.id.music_profile_desc).isEnabled = state

        if (state) {
            setProfileOn(true)
        } else {
            setProfileOff()
        }
    }

    fun updateDolbyProfile() {
        val view = view ?: return

        // Read from the controller, since this path is reached from the layout listener or a
        // profile change with no state passed in.
        val state = DolbyEffectController.getState(mFragObserver)

        view.findViewById<View>(R.id.music_profile_desc).isEnabled = state

        if (state) {
            // Resetting to off first means the delayed fade starts from hidden balls: switching to
            // music while on shows the off set, then the on balls fade in from 200 ms on.
            setProfileOff()
            mHandler.postDelayed(mProfileOnRunnable, 200)
        } else {
            setProfileOff()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops view references so the destroyed views are not held while this fragment instance
        // outlives its view, and the delayed fade-in that would use them.
        mHandler.removeCallbacks(mProfileOnRunnable)
        mMusicOnHeadImage = null
        mMusicOnBall1 = null
        mMusicOnBall2 = null
        mMusicOnBall3 = null
        mMusicOffHeadImage = null
        mMusicOffBall1 = null
        mMusicOffBall2 = null
        mMusicOffBall3 = null
    }
}
