/*
 * Hosts the main screen: an on/off button pair with an animated background, a profile selection
 * panel, and a container for the profile content child fragment. Taps only write to the effect
 * controller. The screen changes when the activity-scoped view model's live data reports the new
 * state or profile, and then button visuals, the panel adapter and the child fragment are updated.
 * onAttach must run before onCreateView, because the adapter is built from the stored context.
 */
package com.zalsalin.daxappui2.fragment

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zalsalin.daxappui2.R
import com.zalsalin.daxappui2.adapter.ProfileSelectionAdapter
import com.zalsalin.daxappui2.model.DolbyEffectController
import com.zalsalin.daxappui2.model.DolbyLiveDataViewModel
import com.zalsalin.daxappui2.utils.IDsFragObserver
import com.zalsalin.daxappui2.widget.ProfileSelectionView

class FragMainContent : Fragment() {
    private var mDolbyOnBtn: ImageView? = null
    private var mDolbyOffBtn: ImageView? = null
    private var mView: View? = null
    private var mDolbyButtonBackground: ImageView? = null
    private lateinit var mContext: Context
    private var mProfileSelectionView: ProfileSelectionView? = null
    private var mProfileSelectionAdapter: ProfileSelectionAdapter? = null
    /**
     * This is a local copy of the on/off state. A tap flips it, and the live data observer
     * overwrites it with the reported value.
     */
    private var mState = true
    private var mDolbyLiveDataViewModel: DolbyLiveDataViewModel? = null
    private lateinit var mFragObserver: IDsFragObserver

    private fun subscribeDolbyState() {
        // A tap flips the flag (true becomes false) and sends it to the controller. The visual
        // change waits until live data reports it back.
        mDolbyOnBtn!!.setOnClickListener {
            mState = !mState
            DolbyEffectController.setState(mFragObserver, mState)
        }
        // Observing with viewLifecycleOwner ties the subscription to this view, so a recreated
        // view gets a fresh observer. A null value would throw at the assertion.
        mDolbyLiveDataViewModel?.dolbyStateLiveData?.observe(viewLifecycleOwner, Observer { state -> updateDolbyState(state!!) })
    }

    private fun subscribeDolbyProfile() {
        mProfileSelectionView!!.setOnMenuItemClickListener(object : ProfileSelectionView.OnMenuItemClickListener {
            override fun onItemClick(view: View?, pos: Int) {
                // A tap on the profile that is already active is ignored, so the controller is
                // written only on a real change.
                if (pos != DolbyEffectController.getProfile(mFragObserver)) {
                    DolbyEffectController.setProfile(mFragObserver, pos)
                }
            }
        })
        mDolbyLiveDataViewModel?.dolbyProfileLiveData?.observe(viewLifecycleOwner, Observer { pos -> updateProfile(pos!!) })
    }

    private fun updateDolbyOnView() {
        // Turning on swaps in the on background and hides the off image with alpha 0. It then
        // plays the grow animation on the on button.
        mDolbyButtonBackground!!.setImageDrawable(mContext.resources.getDrawable(R.drawable.dolby_on_btn_bg,
                mContext.theme))
        mDolbyOffBtn!!.alpha = 0f
        val imgLargerAnim = AnimatorInflater.loadAnimator(mContext.applicationContext, R.animator.btn_larger_anim) as AnimatorSet
        imgLargerAnim.setTarget(mDolbyOnBtn)
        imgLargerAnim.start()
    }

    private fun updateDolbyOffView() {
        // The shine overlay is looked up on each call and shown only while its animation plays.
        val btnBackgroundShine = mView!!.findViewById<ImageView>(R.id.btn_background_shine)
        btnBackgroundShine.visibility = View.VISIBLE
        val shineSet = AnimatorSet()
        // Hide the shine overlay again once the animation has played
        shineSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                btnBackgroundShine.visibility = View.GONE
            }
        })
        val imgSmallerAnim = AnimatorInflater.loadAnimator(mContext.applicationContext, R.animator.btn_smaller_anim) as AnimatorSet
        val btnShineAnim = AnimatorInflater.loadAnimator(mContext.applicationContext, R.animator.btn_shine_anim) as AnimatorSet
        imgSmallerAnim.setTarget(mDolbyOnBtn)
        btnShineAnim.setTarget(btnBackgroundShine)
        // The shrink and shine animations run together in one set, so the end listener fires only
        // after both have finished.
        shineSet.play(imgSmallerAnim).with(btnShineAnim)
        shineSet.start()
        // The background and the off image's alpha change at once, without waiting for the
        // animation.
        mDolbyButtonBackground!!.setImageDrawable(mContext.resources.getDrawable(R.drawable.dolby_off_btn_bg,
                mContext.theme))
        mDolbyOffBtn!!.alpha = 1f
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // The host must implement IDsFragObserver, or the cast throws here at attach time.
        mFragObserver = context as IDsFragObserver
        mState = DolbyEffectController.getState(mFragObserver)
    }

    private fun updateDolbyState(state: Boolean) {
        if (state)
            updateDolbyOnView()
        else
            updateDolbyOffView()

        // The local flag is updated after the visuals. The state is then pushed to the adapter and
        // to the child content fragment.
        mState = state
        mProfileSelectionAdapter!!.updateDolbyState(state)
        // The child is looked up on each update rather than held. Before its commit has run it is
        // null and is skipped.
        val fragment = childFragmentManager.findFragmentById(R.id.fragProfileContent) as FragProfileContent?
        fragment?.updateDolbyState(state)
    }

    private fun updateProfile(pos: Int) {
        // setSelectedItem redraws the panel so the chosen row gets the selected font.
        mProfileSelectionAdapter!!.setSelectedItem(pos)
        val fragment = childFragmentManager.findFragmentById(R.id.fragProfileContent) as FragProfileContent?
        fragment?.updateProfile(pos)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Detach a previously created view from its old parent
        mView?.let { (it.parent as? ViewGroup)?.removeView(mView) }
        mView = inflater.inflate(R.layout.content_main, container, false)
        val rootView: View = mView as View

        mDolbyOnBtn = rootView.findViewById(R.id.btn_on_button)
        mDolbyOffBtn = rootView.findViewById(R.id.btn_off_button)
        mDolbyButtonBackground = rootView.findViewById(R.id.btn_background)
        mProfileSelectionView = rootView.findViewById(R.id.profile_selection_panel)
        // The adapter is rebuilt on each view creation, so it rereads state and profile from the
        // controller.
        mProfileSelectionAdapter = ProfileSelectionAdapter(mContext)
        mProfileSelectionView!!.setAdapter(mProfileSelectionAdapter!!)
        // Scoping to the activity shares one view model with any other fragment of the same
        // activity.
        mDolbyLiveDataViewModel = ViewModelProvider(activity!!).get(DolbyLiveDataViewModel::class.java)

        // Both subscriptions dereference the views and the view model, so they must come after
        // those are set.
        subscribeDolbyState()
        subscribeDolbyProfile()

        // The content fragment is added only when the container is empty. A child restored after
        // recreation is kept instead of being duplicated.
        if (childFragmentManager.findFragmentById(R.id.fragProfileContent) == null)
            childFragmentManager.beginTransaction().replace(R.id.fragProfileContent,
                    FragProfileContent()).commit()

        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pulling the retained view out of its parent lets it be dropped cleanly on the next
        // onCreateView.
        mView?.let { (it.parent as? ViewGroup)?.removeView(mView) }
    }
}
