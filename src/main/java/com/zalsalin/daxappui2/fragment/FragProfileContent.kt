/*
 * Shows the current audio profile as a title, a pager of per-profile panels, and help and reset
 * buttons, and places help overlays over the activity's layout. onAttach keeps the host as the
 * observer that every effect-controller call receives, and on first run saves some default effect
 * amounts to shared preferences. onCreateView binds the views, and onViewCreated subscribes to an
 * activity-scoped view model for collapse and profile-setting changes. The host then calls
 * updateProfile and updateDolbyState, which sync the title, logo and button icons and pass the
 * change on to the panel fragment on the current page. Both of those need onCreateView to have run
 * first, since they use lateinit views.
 */
package com.zalsalin.daxappui2.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zalsalin.dax.DsParams
import com.zalsalin.daxappui2.R
import com.zalsalin.daxappui2.adapter.FragProfilePanelPageAdapter
import com.zalsalin.daxappui2.fragment.profile.BaseFragment
import com.zalsalin.daxappui2.model.DolbyEffectController
import com.zalsalin.daxappui2.model.DolbyLiveDataViewModel
import com.zalsalin.daxappui2.utils.Constants.PROFILE_CUSTOM
import com.zalsalin.daxappui2.utils.Constants.PROFILE_MOVIE
import com.zalsalin.daxappui2.utils.Constants.PROFILE_MUSIC
import com.zalsalin.daxappui2.utils.IDsFragObserver
import com.zalsalin.daxappui2.utils.U
import com.zalsalin.daxappui2.widget.CustomViewPager
import java.util.Locale

class FragProfileContent : Fragment() {

    /**
     * Host activity, cast in onAttach; it is passed to every effect-controller call, which reads
     * profile and state through it.
     */
    private var mFragObserver: IDsFragObserver? = null

    private lateinit var mHelpBtnImage: ImageView
    private lateinit var mDolbyLogoImage: ImageView
    private lateinit var mProfileResetImage: ImageView
    private lateinit var mProfileTextView: TextView
    private lateinit var mViewPager: CustomViewPager
    /**
     * Stays null until onCreateView, so updateProfile and updateDolbyState skip forwarding to a
     * panel before then.
     */
    private var mProfilePanelPageAdapter: FragProfilePanelPageAdapter? = null
    private lateinit var mContext: Context
    private lateinit var mDolbyLiveDataViewModel: DolbyLiveDataViewModel
    /**
     * Indexed directly by the profile value in updateProfile, so each profile constant must be a
     * valid index into this array.
     */
    private lateinit var mProfileNames: Array<String>
    /**
     * The overlay currently shown, if any. It is replaced on each showHelpView call, and
     * releaseHelpView expects it to be set.
     */
    private var mHelpLayout: ConstraintLayout? = null
    /**
     * One set shared by every collapse event. It is cancelled before reuse so that a fade still
     * running cannot overlap a new change.
     */
    private val mHelpAndResetAnimatorSet = AnimatorSet()

    /**
     * Picks the overlay by type: "learn_more_help" and "reset_help" have their own layouts, and
     * any other string, such as "profile_help" from the help button, gives the profile help page.
     */
    fun showHelpView(type: String) {
        // Detaching the previous overlay first keeps at most one overlay from this fragment in the
        // root.
        mHelpLayout?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        if (type == "learn_more_help") {
            val helpPage =
                (mContext as Activity).layoutInflater.inflate(R.layout.device_mode_help_page, null)
            mHelpLayout =  helpPage.findViewById(R.id.help_content)
            // The overlay is sized to fill whatever parent it is later added to.
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            mHelpLayout!!.layoutParams = params

        } else if (type== "reset_help") {
            val resetHelpPage =
                layoutInflater.inflate(R.layout.reset_help_page, null)

            mHelpLayout = resetHelpPage.findViewById(R.id.reset_help_content)
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            mHelpLayout!!.layoutParams = params
        } else {
            val helpPage =
                (mContext as Activity).layoutInflater.inflate(R.layout.help_page, null)
            mHelpLayout = helpPage.findViewById(R.id.help_content)
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            mHelpLayout!!.layoutParams = params
            // The current profile decides which help sections are visible.
            val profile: Int = DolbyEffectController.getProfile(mFragObserver)

            //Configure help page content for different profile settings
            val helpNewText = helpPage.findViewById<TextView>(R.id.help_new_text)
            val helpIeqGroup = helpPage.findViewById<Group>(R.id.help_ieq_group)
            val helpStereoWideningGroup = helpPage.findViewById<Group>(R.id.help_stereo_widening_group)
            val helpReverbReductionGroup = helpPage.findViewById<Group>(R.id.help_reverb_reduction_group)
            val helpClassicText = helpPage.findViewById<TextView>(R.id.help_classic_text)
            val helpDeGroup = helpPage.findViewById<Group>(R.id.help_de_group)
            val helpGeqGroup = helpPage.findViewById<Group>(R.id.help_geq_group)

            // Movie shows only the dialogue-enhancer group. Music shows the new text, classic
            // text, GEQ and IEQ groups and hides widening, reverb and dialogue enhancer. Custom
            // shows everything. Any other value leaves the layout's default visibility.
            when (profile) {
                PROFILE_MOVIE -> {
                    helpNewText.visibility = View.GONE
                    helpStereoWideningGroup.visibility = View.GONE
                    helpReverbReductionGroup.visibility = View.GONE
                    helpIeqGroup.visibility=View.GONE
                    helpClassicText.visibility = View.GONE
                    helpGeqGroup.visibility = View.GONE
                    helpDeGroup.visibility = View.VISIBLE
                }
                PROFILE_MUSIC -> {
                    helpNewText.visibility = View.VISIBLE
                    helpStereoWideningGroup.visibility = View.GONE
                    helpReverbReductionGroup.visibility = View.GONE
                    helpDeGroup.visibility = View.GONE
                    helpClassicText.visibility = View.VISIBLE
                    helpGeqGroup.visibility = View.VISIBLE
                    helpIeqGroup.visibility = View.VISIBLE
                }
                PROFILE_CUSTOM -> {
                    helpNewText.visibility = View.VISIBLE
                    helpStereoWideningGroup.visibility = View.VISIBLE
                    helpReverbReductionGroup.visibility = View.VISIBLE
                    helpIeqGroup.visibility = View.VISIBLE
                    helpClassicText.visibility = View.VISIBLE
                    helpGeqGroup.visibility = View.VISIBLE
                    helpDeGroup.visibility = View.VISIBLE
                }
            }
        }

        // The overlay goes into the parent of main_content, not into this fragment's view, so it
        // covers the main content. The activity layout must contain main_content, and its parent
        // must be a ViewGroup.
        val rootView = ((mContext as Activity).findViewById<View>(R.id.main_content).parent
                as ViewGroup)
        rootView.addView(mHelpLayout)

        // The buttons are found through the activity only after the overlay is attached, because
        // before addView they are not in its view hierarchy.
        if (type == "reset_help"){
            val cancelBtn = (mContext as Activity).findViewById<TextView>(R.id.help_cancel_button)
            cancelBtn?.setOnClickListener{
                releaseHelpView()
            }
            val resetBtn = (mContext as Activity).findViewById<TextView>(R.id.help_reset_button)
            resetBtn?.setOnClickListener{
                // The profile is read at click time, so a reset applies to whichever profile is
                // current when the button is pressed.
                val pos = DolbyEffectController.getProfile(mFragObserver)
                DolbyEffectController.resetProfileSpecificSettings(mFragObserver, pos)
                releaseHelpView()
            }
        } else{
            val closeHelpBtn = (mContext as Activity).findViewById<ImageView>(R.id.help_close)
            closeHelpBtn?.setOnClickListener{
                releaseHelpView()
            }
        }
    }

    /**
     * Only detaches the overlay, and it needs showHelpView to have run at least once.
     */
    fun releaseHelpView(){
        (mHelpLayout!!.parent as? ViewGroup)?.removeView(mHelpLayout)
    }

    /**
     * Applies only when the profile is not custom; custom keeps the full alpha set by
     * updateBtnState. Collapsing hides help and reset and shows the logo. Expanding hides the logo
     * and fades both buttons in over 200 ms.
     */
    private fun observeIsCollapsed() {
        mDolbyLiveDataViewModel.isCollapsedLiveData.observe(viewLifecycleOwner,
            Observer<Boolean> { isCollapsed ->
                if (DolbyEffectController.getProfile(mFragObserver) != PROFILE_CUSTOM) {
                    // Set visibility of help and reset image button accordingly
                    mHelpAndResetAnimatorSet.cancel()
                    if (isCollapsed) {
                        // The buttons are hidden by alpha rather than visibility, so they keep
                        // their place in the layout.
                        mHelpBtnImage.alpha = 0.0f;
                        mProfileResetImage.alpha = 0.0f;
                        mDolbyLogoImage.visibility = View.VISIBLE;
                    } else {
                        mDolbyLogoImage.visibility = View.GONE;

                        mHelpAndResetAnimatorSet.playTogether(
                            ObjectAnimator.ofFloat(mHelpBtnImage,"alpha",0.0f,1.0f),
                            ObjectAnimator.ofFloat(mProfileResetImage,"alpha",0.0f,1.0f)
                        )

                        mHelpAndResetAnimatorSet.duration = 200
                        mHelpAndResetAnimatorSet.start()
                    }
                }
            })
    }

    /**
     * Re-evaluates the reset icon whenever a profile's settings change. The active undo icon
     * appears only when the effect is on and that profile's settings differ from its defaults;
     * every other case shows the disabled icon.
     */
    private fun observeProfileSettings() {
        mDolbyLiveDataViewModel.dolbyProfileSettingsLiveData.observe(viewLifecycleOwner,
            Observer<Int> { profile ->
                when (profile) {
                    // Values other than the three profiles are ignored.
                    PROFILE_MOVIE, PROFILE_MUSIC, PROFILE_CUSTOM -> {
                        if (view != null) {
                            if (DolbyEffectController.getState(mFragObserver)) {
                                if (DolbyEffectController.isProfileSpecificSettingsModified(mFragObserver, profile)) {
                                    mProfileResetImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_undo, mContext.getTheme()))
                                } else {
                                    mProfileResetImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_undo_disabled, mContext.getTheme()))
                                }
                            } else {
                                mProfileResetImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_undo_disabled, mContext.getTheme()))
                            }

                        }
                    }
                }

            })
    }

    /**
     * The context must implement IDsFragObserver, because the cast below fails otherwise.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        mFragObserver = context as IDsFragObserver?
        mProfileNames = U.getProfileNames(context)

        // This is the same preference file the reset button uses for its first_reset flag.
        val sp: SharedPreferences = mContext.getSharedPreferences("dax_settings_default", Context.MODE_PRIVATE)
        val editor = sp.edit()
        // The flag is cleared only with the defaults, so an attach without the effect leaves
        // them to a later attach.
        if (sp.getBoolean("firstrun", true)) {
            if (mFragObserver!!.dolbyAudioEffect != null) {
                editor.putBoolean("firstrun", false)
                // Each value is element 0 of the array the effect returns: the movie and custom
                // dialogue-enhancer amounts and the custom reverb-reduction amount, saved once as
                // defaults.
                editor.putInt("DialogEnhancerAmountForMovie", mFragObserver!!.dolbyAudioEffect!!.getDapParameter(PROFILE_MOVIE, DsParams.DialogEnhancementAmount.toInt()).get(0))
                editor.putInt("DialogEnhancerAmountForCustom", mFragObserver!!.dolbyAudioEffect!!.getDapParameter(PROFILE_CUSTOM, DsParams.DialogEnhancementAmount.toInt()).get(0))
                editor.putInt("ReverbReductionAmountForCustom", mFragObserver!!.dolbyAudioEffect!!.getDapParameter(PROFILE_CUSTOM, DsParams.ReverbReductionAmount.toInt()).get(0))
                editor.apply()
            } else {
                Log.e("FragProfileContent", "mAudioEffect is null when save default dea at firstrun")
            }
        }
    }

    /**
     * Adjusts the title for the default locale's language. German and Russian get 21 and Spanish
     * gets 27, both in sp because setTextSize(float) uses sp. French and Portuguese only lose
     * letter spacing. Other languages keep the layout's values.
     */
    private fun setTitleTextSize() {
        when (Locale.getDefault().language) {
            "de", "ru" -> {
                mProfileTextView.letterSpacing = 0f
                mProfileTextView.textSize = 21f
            }
            "es" -> {
                mProfileTextView.letterSpacing = 0f
                mProfileTextView.textSize = 27f
            }
            "fr", "pt" -> mProfileTextView.letterSpacing = 0f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.profile_frag_content, container, false)

        //****************************** DOLBY LOGO AND PROFILE TITLE SETTINGS *****************************//
        mProfileTextView = view.findViewById(R.id.profile_name_cap)
        setTitleTextSize()

        //****************************** PROFILE PANELS ********************
        mViewPager = view.findViewById(R.id.profile_content)
        mProfilePanelPageAdapter = FragProfilePanelPageAdapter(childFragmentManager)
        mViewPager.adapter = mProfilePanelPageAdapter
        // A limit of 4 keeps up to four pages on each side alive, so the panel fragments stay
        // created while pages change.
        mViewPager.offscreenPageLimit = 4
        // Pages change only from code, through setCurrentItem in updateProfile.
        mViewPager.setPagingEnabled(false)

        mHelpBtnImage = view.findViewById(R.id.help_btn)
        mHelpBtnImage.setOnClickListener { showHelpView("profile_help") }
        mDolbyLogoImage = view.findViewById(R.id.dsLogoImage)

        mProfileResetImage = view.findViewById(R.id.profile_reset_btn)
        // The first press ever shows the reset help overlay and clears the flag before showing it,
        // so the overlay appears once. Later presses reset the current profile directly.
        mProfileResetImage.setOnClickListener{
            val sp: SharedPreferences = mContext.getSharedPreferences("dax_settings_default", Context.MODE_PRIVATE)
            if (sp.getBoolean("first_reset", true)) {
                sp.edit().putBoolean("first_reset", false).apply()
                showHelpView("reset_help")
            } else {
                val pos = DolbyEffectController.getProfile(mFragObserver)
                DolbyEffectController.resetProfileSpecificSettings(mFragObserver, pos)
            }
        }

        val helpContent = layoutInflater.inflate(R.layout.help_page, null).findViewById<ConstraintLayout>(R.id.help_content)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        helpContent.layoutParams = params

        return view
    }
    /**
     * state is the effect's on/off state. While it is on, the reset icon is active only if profile
     * pos has modified settings. Custom always shows both buttons at alpha 1. Other profiles start
     * at alpha 0, and the expand animation in observeIsCollapsed then fades them in.
     */
    private fun updateBtnState(state : Boolean, pos : Int){
        if (state) {
            mHelpBtnImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_help, mContext.getTheme()))
            if (DolbyEffectController.isProfileSpecificSettingsModified(mFragObserver, pos)) {
                mProfileResetImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_undo, mContext.getTheme()))
            } else {
                mProfileResetImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_undo_disabled, mContext.getTheme()))
            }
        } else {
            mHelpBtnImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_help_disabled, mContext.getTheme()))
            mProfileResetImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_undo_disabled, mContext.getTheme()))
        }

        if (pos == PROFILE_CUSTOM){
            mHelpBtnImage.alpha = 1.0f;
            mProfileResetImage.alpha = 1.0f;
        } else{
            mHelpBtnImage.alpha = 0.0f;
            mProfileResetImage.alpha = 0.0f;
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping the view model to the activity shares its LiveData with other fragments of the
        // same activity. The observers are tied to viewLifecycleOwner, which is why they are
        // registered here and not in onAttach.
        mDolbyLiveDataViewModel = ViewModelProvider(requireActivity()).get(DolbyLiveDataViewModel::class.java)
        observeIsCollapsed()
        observeProfileSettings()
    }

    /**
     * pos is used as the title index, the pager page and the profile value at once. For example,
     * pos equal to PROFILE_CUSTOM hides the logo, shows the custom title, selects that page and
     * gives full alpha to both buttons.
     */
    fun updateProfile(pos: Int) {
        if (pos == PROFILE_CUSTOM){
            mDolbyLogoImage.visibility = View.GONE
        } else{
            mDolbyLogoImage.visibility = View.VISIBLE
        }
        mProfileTextView.text = mProfileNames[pos]
        updateBtnState(DolbyEffectController.getState(mFragObserver), pos)
        mViewPager.setCurrentItem(pos, false)
        // The page fragment is cast to BaseFragment, so every panel the adapter supplies must
        // extend it.
        mProfilePanelPageAdapter?.let {
            (it.instantiateItem(mViewPager, pos) as BaseFragment).updateDolbyProfile(pos)
        }
    }

    /**
     * The profile is taken from the pager's current page, which relies on updateProfile having
     * kept the page equal to the profile.
     */
    fun updateDolbyState(state: Boolean) {
        if (state) {
            mDolbyLogoImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_dolby_logo_white, mContext.getTheme()))
        } else {
            mDolbyLogoImage.setImageDrawable(mContext.resources.getDrawable(R.drawable.ic_dolby_logo_grey, mContext.getTheme()))
        }
        // Disabling the title together with the logo change lets its look follow the effect's
        // on/off state.
        mProfileTextView.isEnabled = state
        val pos= mViewPager.getCurrentItem()
        updateBtnState(state, pos)
        mProfilePanelPageAdapter?.let {
            (it.instantiateItem(mViewPager, pos) as BaseFragment).updateDolbyState(state)
        }
    }
}
