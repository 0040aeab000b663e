/*
 * Shows the movie profile page: a head image with six ball images that switch and animate with the
 * effect's on/off state, and a collapsible dialog enhancer (DE) panel with a seek bar. onAttach
 * keeps the context and the IDsFragObserver host. onCreateView binds the views, wires the seek bar
 * and the collapse button, and calls updateDolbyProfile after the first layout. onViewCreated gets
 * an activity-scoped DolbyLiveDataViewModel and observes its profile and profile-settings
 * LiveData. mIsCollapsed is shared by the click handler, observeProfile and updateDolbyState, and
 * each of them sends every change of it to the view model.
 */
package com.zalsalin.daxappui2.fragment.profile

import android.animation.Animator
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
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.zalsalin.daxappui2.R
import com.zalsalin.daxappui2.model.DolbyEffectController
import com.zalsalin.daxappui2.model.DolbyLiveDataViewModel
import com.zalsalin.daxappui2.utils.Constants.PROFILE_MOVIE
import com.zalsalin.daxappui2.utils.IDsFragObserver

/**
 * Every DolbyEffectController call here passes mFragObserver, so these calls expect the fragment
 * to be attached already.
 */
class MovieFragment : BaseFragment() {
    /**
     * Set in onAttach and read by the arrow listeners and the ball animations; reading it before
     * onAttach throws UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context
    /**
     * Assigned by casting the attach context, so a host that does not implement IDsFragObserver
     * makes onAttach throw ClassCastException.
     */
    var mFragObserver: IDsFragObserver? = null
    /**
     * Stays null until onViewCreated; every use goes through ?., so collapse changes made before
     * then are not sent to the view model.
     */
    private var mDolbyLiveDataViewModel: DolbyLiveDataViewModel? = null
    private var mMovieOnHeadImage: ImageView? = null
    /**
     * When the profile is on, the six balls get alpha 1 and play the movieN_0_1 animations; when
     * it is off, they play the movieN_1_0 animations or get alpha 0.
     */
    private var mMovieOnBall1: ImageView? = null
    private var mMovieOnBall2: ImageView? = null
    private var mMovieOnBall3: ImageView? = null
    private var mMovieOnBall4: ImageView? = null
    private var mMovieOnBall5: ImageView? = null
    private var mMovieOnBall6: ImageView? = null
    private var mMovieOffHeadImage: ImageView? = null

    /**
     * Moved up by translationY; the distance is 20% of its current height, e.g. a height of 500 px
     * gives 100 px.
     */
    private var mMovieMainLayout: ConstraintLayout? = null
    private var mDeView: RelativeLayout? = null
    private var mCollapseBtn: ImageView? = null
    private var mProfileDescTextview: TextView? = null
    private var mDeValueTextView: TextView? = null
    private var mDeSeekBar: SeekBar? = null

    /**
     * True while the description is shown and the DE panel is faded out. The collapse button flips
     * it, while observeProfile and updateDolbyState set it back to true.
     */
    private var mIsCollapsed = true
    /**
     * Both sets are replaced by a new AnimatorSet on each run, so they are vars; cancel() on an
     * old set still stops it.
     */
    private var mAnimatorSetUp = AnimatorSet()
    private var mAnimatorSetDown = AnimatorSet()
    /**
     * Posts onto the main thread, so mProfileOnRunnable touches the views on the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Posted 200 ms after updateDolbyProfile shows the off state. setProfileOff and onDestroyView
     * remove it.
     */
    private val mProfileOnRunnable = Runnable { setProfileOn(true) }

    /**
     * Shows the down arrow once the up run ends. Animator.cancel() also calls onAnimationEnd, so a
     * cancelled up run changes the arrow too.
     */
    private val mSetUpAnimatorListener: Animator.AnimatorListener =
        object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                mCollapseBtn!!.setImageDrawable(
                    mContext.resources.getDrawable(
                        R.drawable.ic_downarrow,
                        mContext.theme
                    )
                )
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        }

    /**
     * Shows the up arrow when the down run ends or is cancelled, as cancel() also calls
     * onAnimationEnd.
     */
    private val mSetDownAnimatorListener: Animator.AnimatorListener =
        object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                mCollapseBtn!!.setImageDrawable(
                    mContext.resources.getDrawable(
                        R.drawable.ic_uparrow,
                        mContext.theme
                    )
                )
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        }

    /**
     * Over 600 ms, fades the description out and the DE panel in. The main layout moves through
     * the keyframes 0, -2*dist and -dist, so it overshoots and settles back: a 500 px height gives
     * 0, -200, then -100.
     */
    private fun startMovieUpAnimator() {
        // Uses the height at call time; a height of 0 gives no movement.
        val dist = (mMovieMainLayout!!.height * 0.2).toFloat()
        // Both sets are cancelled so an up and a down run never drive the same properties at
        // once. A fresh set is built, since playTogether adds to the children a set already has.
        mAnimatorSetUp.cancel()
        mAnimatorSetDown.cancel()
        mAnimatorSetUp = AnimatorSet()

        mAnimatorSetUp.playTogether(
            ObjectAnimator.ofFloat(mProfileDescTextview!!, "alpha", 1.0f, 0.0f),
            ObjectAnimator.ofFloat(mDeView!!, "alpha", 0.0f, 1.0f),
            ObjectAnimator.ofFloat(
                mMovieMainLayout!!, "translationY", 0.0f, -dist * 2.0f, -dist
            )
        )
        mAnimatorSetUp.setDuration(600)
        mAnimatorSetUp.addListener(mSetUpAnimatorListener)
        mAnimatorSetUp.start()

    }

    /**
     * The reverse of the up run, over 250 ms and with no overshoot. translationY starts at -dist
     * wherever a cancelled up run stopped, so the layout can jump before it slides back to 0.
     */
    private fun startMovieDownAnimator() {
        val dist = (mMovieMainLayout!!.height * 0.2).toFloat()
        mAnimatorSetUp.cancel()
        mAnimatorSetDown.cancel()
        // A new set, for the same reason as in startMovieUpAnimator.
        mAnimatorSetDown = AnimatorSet()

        mAnimatorSetDown.playTogether(
            ObjectAnimator.ofFloat(mProfileDescTextview!!, "alpha", 0.0f, 1.0f),
            ObjectAnimator.ofFloat(mDeView!!, "alpha", 1.0f, 0.0f),
            ObjectAnimator.ofFloat(mMovieMainLayout!!, "translationY", -dist, 0.0f
            )
        )
        mAnimatorSetDown.setDuration(250)
        mAnimatorSetDown.addListener(mSetDownAnimatorListener)
        mAnimatorSetDown.start()
    }

    /**
     * Shows 0 when DE is off, otherwise the stored amount. Setting progress here reaches
     * onProgressChanged with fromUser false, which the listener ignores, so the value is not
     * written back.
     */
    private fun updateDeSeekBar(){
        val deOn = DolbyEffectController.getDialogEnhancerOn(mFragObserver)
        val deAmount = if(deOn) DolbyEffectController.getDialogEnhancerAmount(mFragObserver) else 0
        mDeSeekBar!!.progress = deAmount
        mDeValueTextView!!.text = deAmount.toString()
    }

    /**
     * On each settings emission for PROFILE_MOVIE, refreshes the seek bar and its text with the
     * same rule as updateDeSeekBar, looking the views up again from the current view.
     */
    private fun observeProfileSettings() {
        mDolbyLiveDataViewModel?.dolbyProfileSettingsLiveData?.observe(
            viewLifecycleOwner
        ) { profile: Int? ->
            if (profile != null && profile == PROFILE_MOVIE) {
                // view is null once the view is destroyed; requireView below would throw then.
                if (view != null) {
                    val deSeekBar = requireView().findViewById<SeekBar>(
                        R.id.movie_de_seekbar
                    )
                    val deValueTextView = requireView().findViewById<TextView>(R.id.movie_de_value)

                    val deOn = DolbyEffectController.getDialogEnhancerOn(mFragObserver)
                    val deAmount =
                        if (deOn) DolbyEffectController.getDialogEnhancerAmount(mFragObserver) else 0
                    deSeekBar.progress = deAmount
                    deValueTextView.text = deAmount.toString()
                }
            }
        }
    }

    /**
     * If the profile changes away from movie while the panel is open, snaps the page back to its
     * collapsed look. No arrow listener is attached here, so the arrow is set directly, and the
     * collapse state is reset and sent to the view model.
     */
    private fun observeProfile() {
        mDolbyLiveDataViewModel?.dolbyProfileLiveData?.observe(
            viewLifecycleOwner
        ) { profile: Int? ->
            if (profile == null || profile != PROFILE_MOVIE) {
                if (view != null && !mIsCollapsed) {
                    /* Back to Profile Description View */
                    val dist =
                        (mMovieMainLayout!!.height * 0.2).toFloat()
                    // A local set, not stored in mAnimatorSetUp or mAnimatorSetDown.
                    val animatorSet = AnimatorSet()
                    animatorSet.playTogether(
                        ObjectAnimator.ofFloat(mProfileDescTextview!!, "alpha", 0.0f, 1.0f),
                        ObjectAnimator.ofFloat(mDeView!!, "alpha", 1.0f, 0.0f),
                        ObjectAnimator.ofFloat(mMovieMainLayout!!, "translationY", -dist, 0.0f
                        )
                    )
                    // A 1 ms duration makes the change practically instant while still going
                    // through the property animators.
                    animatorSet.setDuration(1)
                    animatorSet.start()

                    mCollapseBtn!!.setImageDrawable(
                        mContext.resources.getDrawable(
                            R.drawable.ic_uparrow,
                            mContext.theme
                        )
                    )

                    mIsCollapsed = true
                    mDolbyLiveDataViewModel?.setIsCollapsedLiveData(
                        mIsCollapsed
                    )
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        mFragObserver = context as IDsFragObserver
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val layout = inflater.inflate(R.layout.movie_fragment, container, false)

        layout?.let {
            mMovieOnHeadImage = it.findViewById(R.id.movie_head_image)
            mMovieOnBall1 = it.findViewById(R.id.iv_ball_1_movie)
            mMovieOnBall2 = it.findViewById(R.id.iv_ball_2_movie)
            mMovieOnBall3 = it.findViewById(R.id.iv_ball_3_movie)
            mMovieOnBall4 = it.findViewById(R.id.iv_ball_4_movie)
            mMovieOnBall5 = it.findViewById(R.id.iv_ball_5_movie)
            mMovieOnBall6 = it.findViewById(R.id.iv_ball_6_movie)
            mMovieOffHeadImage = it.findViewById(R.id.movie_off_head_image)
            mMovieMainLayout = it.findViewById(R.id.movie_main_content)

            mDeView = it.findViewById(R.id.movie_de_view)
            mDeSeekBar = it.findViewById(R.id.movie_de_seekbar)
            // Only user drags write settings. Dragging to 0 while DE is on turns DE off and stores
            // the movie default amount from the dax_settings_default preferences, or 0 if that key
            // is missing. Any other case turns DE on and stores the progress, so a drag to 0 while
            // DE is already off turns it on with amount 0.
            mDeSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        //seekbar changed by user
                        val wasDeOn = DolbyEffectController.getDialogEnhancerOn(mFragObserver)
                        // wasDeOn is read before any write, so it reflects the state before this
                        // drag step.
                        if((progress == 0) && wasDeOn){
                            //turn the DE OFF
                            DolbyEffectController.setDialogEnhancerOn(mFragObserver, false)

                            // get the movie DE default and set it as DE amount
                            val value = mContext.getSharedPreferences("dax_settings_default", Context.MODE_PRIVATE).getInt(
                                "DialogEnhancerAmountForMovie", 0)
                                DolbyEffectController.setDialogEnhancerAmount(mFragObserver, value)
                        }
                        else {
                            // turn DE ON
                            DolbyEffectController.setDialogEnhancerOn(mFragObserver, true)

                            // update the DE amount
                            DolbyEffectController.setDialogEnhancerAmount(mFragObserver, progress)
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            mDeValueTextView = it.findViewById(R.id.movie_de_value)

            mCollapseBtn = it.findViewById(R.id.collapse_button)
            // Making the DE view visible before the fade-in lets it be seen. After a down run, it
            // stays VISIBLE with alpha 0.
            mCollapseBtn!!.setOnClickListener { //Switch to reversed state
                mIsCollapsed = !mIsCollapsed
                if (!mIsCollapsed) {
                    mDeView!!.visibility = View.VISIBLE
                    startMovieUpAnimator()
                } else {
                    startMovieDownAnimator()
                }
                // Sent on every click, in both directions.
                mDolbyLiveDataViewModel?.setIsCollapsedLiveData(
                    mIsCollapsed
                )
            }

            mProfileDescTextview = it.findViewById(R.id.movie_profile_desc)

            // Inside onCreateView, the fragment's view is still null, and updateDolbyProfile does
            // nothing without it. Waiting for the first global layout makes the view available.
            it.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed first, so that this runs only once per inflated layout.
                    it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateDolbyProfile(DolbyEffectController.getProfile(mFragObserver))
                }
            })
        }

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the same view model instance is shared with anything else
        // that gets it from this activity. activity!! throws if the fragment is detached.
        mDolbyLiveDataViewModel =
            ViewModelProvider(activity!!).get(DolbyLiveDataViewModel::class.java)
        observeProfileSettings()
        observeProfile()
    }

    /**
     * Loads one view animation per ball: movieN_0_1 for on and movieN_1_0 for off. All six start
     * together.
     */
    private fun startProfileAnimation(isOn: Boolean) {
        val anim1: Animation
        val anim2: Animation
        val anim3: Animation
        val anim4: Animation
        val anim5: Animation
        val anim6: Animation
        if (isOn) {
            anim1 = AnimationUtils.loadAnimation(mContext, R.anim.movie1_0_1)
            anim2 = AnimationUtils.loadAnimation(mContext, R.anim.movie2_0_1)
            anim3 = AnimationUtils.loadAnimation(mContext, R.anim.movie3_0_1)
            anim4 = AnimationUtils.loadAnimation(mContext, R.anim.movie4_0_1)
            anim5 = AnimationUtils.loadAnimation(mContext, R.anim.movie5_0_1)
            anim6 = AnimationUtils.loadAnimation(mContext, R.anim.movie6_0_1)
        } else {
            anim1 = AnimationUtils.loadAnimation(mContext, R.anim.movie1_1_0)
            anim2 = AnimationUtils.loadAnimation(mContext, R.anim.movie2_1_0)
            anim3 = AnimationUtils.loadAnimation(mContext, R.anim.movie3_1_0)
            anim4 = AnimationUtils.loadAnimation(mContext, R.anim.movie4_1_0)
            anim5 = AnimationUtils.loadAnimation(mContext, R.anim.movie5_1_0)
            anim6 = AnimationUtils.loadAnimation(mContext, R.anim.movie6_1_0)
        }
        // fillAfter keeps each ball at its last frame after the animation ends, until
        // clearAnimation is called on it.
        anim1.fillAfter = true
        anim2.fillAfter = true
        anim3.fillAfter = true
        anim4.fillAfter = true
        anim5.fillAfter = true
        anim6.fillAfter = true
        mMovieOnBall1!!.startAnimation(anim1)
        mMovieOnBall2!!.startAnimation(anim2)
        mMovieOnBall3!!.startAnimation(anim3)
        mMovieOnBall4!!.startAnimation(anim4)
        mMovieOnBall5!!.startAnimation(anim5)
        mMovieOnBall6!!.startAnimation(anim6)
    }

    /**
     * Shows the on head image and clears any ball animation, so alpha 1 takes effect before the
     * optional on animation plays over it.
     */
    private fun setProfileOn(isAnimation: Boolean) {
        mMovieOffHeadImage!!.alpha = 0.0f
        mMovieOnHeadImage!!.alpha = 1.0f
        mMovieOnBall1!!.clearAnimation()
        mMovieOnBall2!!.clearAnimation()
        mMovieOnBall3!!.clearAnimation()
        mMovieOnBall4!!.clearAnimation()
        mMovieOnBall5!!.clearAnimation()
        mMovieOnBall6!!.clearAnimation()
        mMovieOnBall1!!.alpha = 1.0f
        mMovieOnBall2!!.alpha = 1.0f
        mMovieOnBall3!!.alpha = 1.0f
        mMovieOnBall4!!.alpha = 1.0f
        mMovieOnBall5!!.alpha = 1.0f
        mMovieOnBall6!!.alpha = 1.0f
        if (isAnimation) {
            startProfileAnimation(true)
        }
    }

    /**
     * When isAnimation is true, the balls keep their alpha, and the filled-after off animation
     * decides how they look. Otherwise they are hidden at once.
     */
    private fun setProfileOff(isAnimation: Boolean) {
        // A pending delayed switch-on from updateDolbyProfile is dropped.
        mHandler.removeCallbacks(mProfileOnRunnable)
        mMovieOnHeadImage!!.alpha = 0.0f
        mMovieOffHeadImage!!.alpha = 1.0f
        mMovieOnBall1!!.clearAnimation()
        mMovieOnBall2!!.clearAnimation()
        mMovieOnBall3!!.clearAnimation()
        mMovieOnBall4!!.clearAnimation()
        mMovieOnBall5!!.clearAnimation()
        mMovieOnBall6!!.clearAnimation()
        if (isAnimation) {
            startProfileAnimation(false)
        } else {
            mMovieOnBall1!!.alpha = 0.0f
            mMovieOnBall2!!.alpha = 0.0f
            mMovieOnBall3!!.alpha = 0.0f
            mMovieOnBall4!!.alpha = 0.0f
            mMovieOnBall5!!.alpha = 0.0f
            mMovieOnBall6!!.alpha = 0.0f
        }
    }

    /**
     * On: shows the on state with animation and the collapse button. Off: closes an open panel
     * with the 250 ms down run, sends the collapse state, plays the off animation and hides the
     * collapse button.
     */
    override fun updateDolbyState(isOn: Boolean) {
        view?.let {
            val profileDescTextview: View = it.findViewById(R.id.movie_profile_desc)
            // The description's enabled state follows the effect state.
            profileDescTextview.setEnabled(isOn)

            val collapseBtn: ImageView = it.findViewById(R.id.collapse_button)

            if (isOn) {
                setProfileOn(true)
                collapseBtn.visibility = View.VISIBLE
            } else {
                //reset UI
                if (!mIsCollapsed) {
                    mAnimatorSetDown.cancel()
                    mAnimatorSetUp.cancel()
                    startMovieDownAnimator()
                    mIsCollapsed = true
                    mDolbyLiveDataViewModel?.setIsCollapsedLiveData(
                        mIsCollapsed
                    )
                }

                setProfileOff(true)
                collapseBtn.visibility = View.INVISIBLE
            }
        }

    }

    /**
     * Reads the current state from the controller. When it is on, it shows the off state at once
     * and then switches on 200 ms later with the on animation, so the balls replay from off.
     * setProfileOff drops a pending runnable first, so repeated calls leave only one pending
     * switch-on.
     */
    override fun updateDolbyProfile(profile: Int) {
        view?.let {
            val collapseBtn: ImageView = it.findViewById(R.id.collapse_button)
            val isOn: Boolean = DolbyEffectController.getState(mFragObserver)
            val profileDescTextview: View = it.findViewById(R.id.movie_profile_desc)
            profileDescTextview.setEnabled(isOn)
            if (isOn) {
                setProfileOff(false)
                mHandler.postDelayed(mProfileOnRunnable, 200L)
                collapseBtn.visibility = View.VISIBLE
            } else {
                setProfileOff(false)
                collapseBtn.visibility = View.INVISIBLE
            }
            // Runs in both branches, so the seek bar matches the stored DE settings whenever the
            // profile view is updated.
            updateDeSeekBar()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // These listeners use mCollapseBtn, which belongs to the destroyed view, so they are
        // detached from the sets, which outlive the view. A pending switch-on is dropped too.
        mAnimatorSetUp.removeListener(mSetUpAnimatorListener)
        mAnimatorSetDown.removeListener(mSetDownAnimatorListener)
        mHandler.removeCallbacks(mProfileOnRunnable)
    }
}
