/*
 * Hosts the music profile card, whose child container shows either MusicSubFragment (collapsed) or
 * a DolbySettingsFragment for PROFILE_MUSIC (expanded), swapped by the collapse button. The
 * collapsed flag lives in mIsCollapsed and is published to an activity-scoped
 * DolbyLiveDataViewModel, whose profile LiveData this fragment also observes so it collapses when
 * another profile is picked. The host activity must implement IDsFragObserver, which is cast in
 * onAttach and passed to DolbyEffectController.getState to decide whether the button is visible.
 * updateDolbyState and updateDolbyProfile forward changes to the sub fragment only while it is the
 * one shown.
 */
package com.zalsalin.daxappui2.fragment.profile

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zalsalin.daxappui2.R
import com.zalsalin.daxappui2.model.DolbyEffectController
import com.zalsalin.daxappui2.model.DolbyLiveDataViewModel
import com.zalsalin.daxappui2.utils.Constants.PROFILE_MUSIC
import com.zalsalin.daxappui2.utils.IDsFragObserver

class MusicFragment : BaseFragment() {
    private var mDolbyLiveDataViewModel: DolbyLiveDataViewModel? = null
    private lateinit var mFragObserver: IDsFragObserver
    lateinit var mContext: Context
    var mCollapseBtn: ImageView? = null
    /**
     * True while the container holds MusicSubFragment, which onCreateView puts there first.
     */
    var mIsCollapsed = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // Throws ClassCastException if the host does not implement IDsFragObserver.
        mFragObserver = context as IDsFragObserver
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.music_fragment_main, container, false)
        val fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.music_content, MusicSubFragment()).commit()
        mCollapseBtn = view.findViewById(R.id.music_collapse_button)
        mCollapseBtn?.setOnClickListener {
            // Flipped before the branch, so going from true to false takes the expand path.
            mIsCollapsed = !mIsCollapsed
            val fragmentTransaction = childFragmentManager.beginTransaction()
            if (!mIsCollapsed) {
                // Expanding slides the settings in upward; collapsing below uses the downward
                // pair.
                fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_up,
                    R.anim.slide_out_up,
                    R.anim.slide_in_up,
                    R.anim.slide_out_up
                )
                fragmentTransaction.replace(
                    R.id.music_content,
                    DolbySettingsFragment.newInstance(PROFILE_MUSIC),
                    "music"
                ).commit()
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down)
                fragmentTransaction.replace(R.id.music_content, MusicSubFragment()).commit()
            }

            // Reads mIsCollapsed when it runs 250 ms later, so after two quick clicks the icon
            // matches the final state.
            Handler(Looper.getMainLooper()).postDelayed({
                if (mIsCollapsed) {
                    mCollapseBtn!!.setImageDrawable(
                        mContext.resources.getDrawable(
                            R.drawable.ic_uparrow,
                            mContext.theme
                        )
                    )
                } else {
                    mCollapseBtn!!.setImageDrawable(
                        mContext.resources.getDrawable(
                            R.drawable.ic_downarrow,
                            mContext.theme
                        )
                    )
                }
            }, 250)
            // The ViewModel is assigned in onViewCreated, which runs before any click can reach
            // this listener.
            mDolbyLiveDataViewModel!!.setIsCollapsedLiveData(mIsCollapsed)
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout while Dolby is off.
        if (DolbyEffectController.getState(mFragObserver)) {
            mCollapseBtn!!.visibility = View.VISIBLE
        } else {
            mCollapseBtn!!.visibility = View.INVISIBLE
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so other fragments of the same activity get this same instance
        // and its LiveData.
        mDolbyLiveDataViewModel =
            ViewModelProvider(activity!!).get(DolbyLiveDataViewModel::class.java)
        observeProfile()
    }

    private fun observeProfile() {
        mDolbyLiveDataViewModel?.dolbyProfileLiveData?.observe(viewLifecycleOwner, object :
            Observer<Int> {
            // Only a change to a profile other than music collapses the card; a null value falls
            // through and counts as another profile.
            override fun onChanged(pos: Int?) {
                if (pos != null) {
                    if (pos == PROFILE_MUSIC) return
                }

                // Stops childFragmentManager from being used once the fragment is detached.
                if (!isAdded) return

                if (!mIsCollapsed) {
                    val fragmentTransaction: FragmentTransaction =
                        childFragmentManager.beginTransaction()
                    // Replaces only when the settings fragment is shown, and without the slide
                    // animations the click path uses.
                    if (!(childFragmentManager.findFragmentById(R.id.music_content) is MusicSubFragment)) {
                        fragmentTransaction.replace(R.id.music_content, MusicSubFragment())
                            .commit()
                    }
                    mCollapseBtn!!.setImageDrawable(
                        mContext.resources.getDrawable(
                            R.drawable.ic_uparrow,
                            mContext.theme
                        )
                    )
                    mIsCollapsed = true
                    mDolbyLiveDataViewModel!!.setIsCollapsedLiveData(mIsCollapsed)
                }
            }
        })
    }

    override fun updateDolbyState(state: Boolean) {
        // No-op before the view exists or after it is destroyed.
        val view = view ?: return

        if (mIsCollapsed) {
            // Collapsed, so the container holds MusicSubFragment and it animates the on or off
            // state itself.
            val subFragment =
                childFragmentManager.findFragmentById(R.id.music_content) as MusicSubFragment?
            subFragment!!.updateDolbyState(state)
        } else {
            // Expanded: a state change collapses the card, and the new MusicSubFragment reads the
            // state itself after its first layout.
            val fragmentTransaction: FragmentTransaction =
                childFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down)
            fragmentTransaction.replace(R.id.music_content, MusicSubFragment()).commit()
            mIsCollapsed = true
            mCollapseBtn!!.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_uparrow, mContext.theme))
            mDolbyLiveDataViewModel!!.setIsCollapsedLiveData(mIsCollapsed)
        }

        // Visibility follows the passed state, not a fresh controller read.
        if (state) {
            mCollapseBtn!!.visibility = View.VISIBLE
        } else {
            mCollapseBtn!!.visibility = View.INVISIBLE
        }
    }

    override fun updateDolbyProfile(profile: Int) {
        val view = view ?: return

        // While expanded nothing here runs, so the button keeps its previous visibility.
        if (childFragmentManager.findFragmentById(R.id.music_content) is MusicSubFragment) {
            val subFragment =
                childFragmentManager.findFragmentById(R.id.music_content) as MusicSubFragment?

            subFragment?.updateDolbyProfile()

            if (DolbyEffectController.getState(mFragObserver)) {
                mCollapseBtn!!.visibility = View.VISIBLE
            } else {
                mCollapseBtn!!.visibility = View.INVISIBLE
            }
        }
    }
}
