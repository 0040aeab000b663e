/*
 * Builds and drives the Dolby settings panel: a phone/headset mode switch, intelligent-equalizer
 * presets, stereo-widening levels, dialog-enhancer and reverb-reduction seek bars, and a
 * graphic-equalizer view. The host activity, cast to IDsFragObserver in onAttach, is passed to the
 * DolbyEffectController getters and setters, so every read and write of effect state goes through
 * it. onCreateView paints the initial state and wires the click, switch and seek-bar listeners.
 * onViewCreated then subscribes to two activity-scoped LiveData streams that repaint on profile or
 * endpoint changes, and updateDolbyState repaints everything when the effect is turned on or off.
 * onDestroyView drops the view references.
 */
package com.zalsalin.daxappui2.fragment.profile

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider

import com.zalsalin.daxappui2.R
import com.zalsalin.daxappui2.model.DolbyEffectController.getDialogEnhancerAmount
import com.zalsalin.daxappui2.model.DolbyEffectController.getDialogEnhancerOn
import com.zalsalin.daxappui2.model.DolbyEffectController.getHeadphoneVirtualizerEnabled
import com.zalsalin.daxappui2.model.DolbyEffectController.getIeqPreset
import com.zalsalin.daxappui2.model.DolbyEffectController.getReverbReductionAmount
import com.zalsalin.daxappui2.model.DolbyEffectController.getReverbReductionOn
import com.zalsalin.daxappui2.model.DolbyEffectController.getState
import com.zalsalin.daxappui2.model.DolbyEffectController.getStereoWideningAmount
import com.zalsalin.daxappui2.model.DolbyEffectController.setDialogEnhancerAmount
import com.zalsalin.daxappui2.model.DolbyEffectController.setDialogEnhancerOn
import com.zalsalin.daxappui2.model.DolbyEffectController.setHeadphoneVirtualizerEnabled
import com.zalsalin.daxappui2.model.DolbyEffectController.setIeqPreset
import com.zalsalin.daxappui2.model.DolbyEffectController.setReverbReductionAmount
import com.zalsalin.daxappui2.model.DolbyEffectController.setReverbReductionOn
import com.zalsalin.daxappui2.model.DolbyEffectController.setStereoWideningAmount
import com.zalsalin.daxappui2.model.DolbyLiveDataViewModel
import com.zalsalin.daxappui2.utils.Constants.DEFAULT_BLUETOOTH_PORT
import com.zalsalin.daxappui2.utils.Constants.DEFAULT_HEADPHONE_PORT
import com.zalsalin.daxappui2.utils.Constants.DEFAULT_SPEAKER_PORT
import com.zalsalin.daxappui2.utils.Constants.DEFAULT_USB_PORT
import com.zalsalin.daxappui2.utils.Constants.PROFILE_CUSTOM
import com.zalsalin.daxappui2.utils.Constants.PROFILE_MUSIC
import com.zalsalin.daxappui2.utils.IDsFragObserver
import com.zalsalin.daxappui2.widget.GeqView
import com.zalsalin.daxappui2.widget.GeqViewLayout

/**
 * Handles clicks for all eight preset image buttons itself (IEQ and stereo widening), which is why
 * it implements View.OnClickListener and registers this as the listener in onCreateView.
 */
class DolbySettingsFragment : BaseFragment(), View.OnClickListener {
    companion object {
        /**
         * Stores the position under the "position" key, the same key onCreate reads back into
         * mCurrentPosition.
         */
        fun newInstance(position: Int): DolbySettingsFragment {
            val fragment = DolbySettingsFragment()
            val args = Bundle()
            args.putInt("position", position)
            fragment.arguments = args
            return fragment
        }

        /**
         * Each value's string is compared with a SeekBar's tag in startSeekBarAnim to decide
         * whether dialog-enhancer or reverb-reduction amounts drive the animation.
         */
        enum class DOLBY_SEEKBAR_TYPE(val type: String) {
            DE("de_seekbar"),
            RR("rr_seekbar");
        }
    }

    /**
     * Set in onAttach, so it is initialised before onCreate and onCreateView, which use it for
     * resources, theme colours and shared preferences.
     */
    private lateinit var mContext: Context
    /**
     * The host activity seen through IDsFragObserver; it is the handle every DolbyEffectController
     * call receives and supplies activePort and dolbyAudioEffect.
     */
    private var mFObserver: IDsFragObserver? = null
    /**
     * Kept so setupAnimation can cancel a running set before starting a new one.
     */
    private var mAnimatorSet: AnimatorSet? = null
    /**
     * Assigned in onCreateView and cleared in onDestroyView; the many !! uses assume a live view.
     */
    private var mDeviceModeSwitch: Switch? = null
    /**
     * Stereo-widening rows shown or hidden as one unit, depending on profile, port and switch
     * position.
     */
    private var mStereoWideningGroup: Group? = null
    /**
     * The dialog-enhancer bar is always assigned, but the reverb-reduction pair below stays null
     * in the music profile, where onCreateView skips that block; setSeekBarState then ignores the
     * null bar.
     */
    var mDeSeekBar: SeekBar? = null
    var mDeValueTextView: TextView? = null
    var mRrSeekBar: SeekBar? = null
    var mRrValueTextView: TextView? = null

    /**
     * The four IEQ arrays are parallel and indexed by preset number: index i holds the label,
     * button, enabled icon and disabled icon for preset i, and getIeqPreset returns an index into
     * them.
     */
    private val mTextViewIdForIeq =
        intArrayOf(
            R.id.ieq_no_effect_text,
            R.id.ieq_bright_text,
            R.id.ieq_balanced_text,
            R.id.ieq_warm_text
        )
    private val mImageButtonIdForIeq =
        intArrayOf(
            R.id.ieq_no_effect,
            R.id.ieq_bright,
            R.id.ieq_balanced,
            R.id.ieq_warm
        )
    /**
     * Chosen per button when the effect is on; the disabled array below is used when it is off.
     */
    private val mEnabledImageForIeq = intArrayOf(
            R.drawable.ic_ieq_no_effect,
            R.drawable.ic_ieq_bright,
            R.drawable.ic_ieq_balanced,
            R.drawable.ic_ieq_warm
    )
    private val mDisabledImageForIeq = intArrayOf(
            R.drawable.ic_ieq_no_effect_disabled,
            R.drawable.ic_ieq_bright_disabled,
            R.drawable.ic_ieq_balanced_disabled,
            R.drawable.ic_ieq_warm_disabled
    )

    /**
     * The four stereo-widening arrays follow the same index order as mAmountForSw: index 0 is the
     * no-effect choice and reuses the IEQ no-effect icons.
     */
    private val mTextViewIdForSw =
        intArrayOf(
            R.id.stereo_widening_no_effect_text,
            R.id.stereo_widening_near_text,
            R.id.stereo_widening_middle_text,
            R.id.stereo_widening_far_text
        )
    private val mImageButtonIdForSw =
        intArrayOf(
            R.id.stereo_widening_no_effect,
            R.id.stereo_widening_near,
            R.id.stereo_widening_middle,
            R.id.stereo_widening_far
        )
    private val mEnabledImageForSw = intArrayOf(
            R.drawable.ic_ieq_no_effect,
            R.drawable.ic_stereo_widening_near,
            R.drawable.ic_stereo_widening_middle,
            R.drawable.ic_stereo_widening_far
    )
    private val mDisabledImageForSw = intArrayOf(
            R.drawable.ic_ieq_no_effect_disabled,
            R.drawable.ic_stereo_widening_near_disabled,
            R.drawable.ic_stereo_widening_middle_disabled,
            R.drawable.ic_stereo_widening_far_disabled
    )
    /**
     * Stereo-widening amount per button index; onClick writes mAmountForSw[index] and
     * getStereoWideningIndex maps a stored amount back to its index, e.g. amount 35 gives index 2.
     */
    private val mAmountForSw = intArrayOf(0, 16, 35, 103)

    /**
     * The profile position this panel serves, from the fragment arguments; it decides which groups
     * are visible and which refreshes run.
     */
    private var mCurrentPosition: Int = 0

    /**
     * Recomputes on every scroll step whether the GEQ accepts touches; added in onCreateView and
     * removed in onDestroyView.
     */
    private val mOnScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        setGeqViewTouchEnabled()
    }

    /**
     * Repaints controls when the shared profile-settings LiveData emits a profile position;
     * positions other than music and custom are ignored.
     */
    private fun observeProfileSettings() {
        // Scoping the ViewModel to the activity makes this fragment observe the same instance as
        // the activity and any other fragment that posts to it.
        val dolbyLiveDataViewModel = ViewModelProvider(activity!!)[DolbyLiveDataViewModel::class.java]
        // Observing with viewLifecycleOwner ties the subscription to the current view, so it stops
        // when the view is destroyed and must be set up again for each new view, as onViewCreated
        // does.
        dolbyLiveDataViewModel.dolbyProfileSettingsLiveData.observe(viewLifecycleOwner) { pos ->
            when (pos) {
                // Branches on the emitted position, not on mCurrentPosition, so a custom emission
                // refreshes the custom-only controls on whatever panel receives it.
                PROFILE_MUSIC, PROFILE_CUSTOM -> {
                    view?.let {
                        // Without a dolbyAudioEffect the IEQ and stereo-widening refresh is
                        // skipped, while the GEQ and seek-bar refresh below still run.
                        if (mFObserver?.dolbyAudioEffect != null) {
                            val dsOn = mFObserver?.dolbyAudioEffect!!.getDsOn()
                            updateIeqPreset(dsOn)
                            // Stereo widening is refreshed only for the custom profile.
                            if (pos == PROFILE_CUSTOM) {
                                updateStereoWidening(dsOn)
                            }
                        }
                        val geqView = it.findViewById<GeqView>(R.id.geqView)
                        // When the GEQ view is missing, the safe call yields null, which is not
                        // NO_SELECTED_BAR, so nothing is refreshed. A GEQ with a selected bar is
                        // also left alone.
                        if (geqView?.mSelectedBar == GeqView.NO_SELECTED_BAR) {
                            geqView.onUpdateGeqData()
                        }
                        // Dialog-enhancer and reverb-reduction bars are refreshed from stored
                        // state only for the custom profile.
                        if (pos == PROFILE_CUSTOM) {
                            val deSeekBar = it.findViewById<SeekBar>(R.id.de_seekbar)
                            val deValue = it.findViewById<TextView>(R.id.de_value)
                            val deOn = getDialogEnhancerOn(mFObserver)
                            // A disabled effect shows 0, whatever amount is stored, e.g. off with
                            // a stored amount of 8 shows progress 0 and the text "0"; the reverb
                            // values below follow the same rule.
                            val deAmount = if (deOn) getDialogEnhancerAmount(mFObserver) else 0
                            deSeekBar.progress = deAmount
                            deValue.text = deAmount.toString()
                            val rrSeekBar = it.findViewById<SeekBar>(R.id.reduce_reverb_seekbar)
                            val rrValue = it.findViewById<TextView>(R.id.reduce_reverb_value)
                            val rrOn = getReverbReductionOn(mFObserver)
                            val rrAmount = if (rrOn) getReverbReductionAmount(mFObserver) else 0
                            rrSeekBar.progress = rrAmount
                            rrValue.text = rrAmount.toString()
                        }
                    }
                }
            }
        }
    }

    /**
     * Repaints the mode switch, labels and groups when the shared device-changed LiveData emits an
     * endpoint value; only the music and custom panels react, and only when dolbyAudioEffect is
     * present.
     */
    private fun observeEndpointChanged() {
        val dolbyLiveDataViewModel = ViewModelProvider(activity!!)[DolbyLiveDataViewModel::class.java]
        dolbyLiveDataViewModel.deviceChangedLiveData.observe(viewLifecycleOwner) { device ->
            view?.let {
                // Uses this panel's own position, unlike observeProfileSettings, which uses the
                // emitted value.
                if (mCurrentPosition == PROFILE_MUSIC || mCurrentPosition == PROFILE_CUSTOM) {
                    if (mFObserver?.dolbyAudioEffect != null) {
                        val dsOn = mFObserver?.dolbyAudioEffect!!.getDsOn()
                        val phoneText = it.findViewById<TextView>(R.id.phone_text)
                        val headsetText = it.findViewById<TextView>(R.id.headset_text)
                        // An emitted value of 2 unchecks the switch and highlights the phone
                        // label; any other value checks it and highlights the headset label.
                        // Setting isChecked to a new value also runs the switch's change listener
                        // set in onCreateView, whose colours and visibilities this block then
                        // overrides.
                        when (device) {
                            2 -> {
                                mDeviceModeSwitch!!.isChecked = false
                                phoneText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
                                headsetText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                            }
                            else -> {
                                mDeviceModeSwitch!!.isChecked = true
                                phoneText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                                headsetText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
                            }
                        }
                        // When the effect is off, both labels are greyed after the branch above,
                        // so the device choice only affects colours while the effect is on.
                        if (!dsOn) {
                            phoneText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                            headsetText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                        }
                        // After an endpoint change the IEQ group is shown and the mismatch notice
                        // further down is hidden, undoing what the switch listener may have set.
                        val ieqGroup = it.findViewById<Group>(R.id.intelligent_equalizer_group)
                        ieqGroup.visibility = View.VISIBLE
                        updateIeqPreset(dsOn)
                        // Stereo widening is refreshed only for custom and is hidden again for
                        // value 2, even if the switch listener just made it visible.
                        if (mCurrentPosition == PROFILE_CUSTOM) {
                            updateStereoWidening(dsOn)
                            if (device == 2) {
                                mStereoWideningGroup!!.visibility = View.GONE
                            } else {
                                mStereoWideningGroup!!.visibility = View.VISIBLE
                            }
                        }
                        // Hides the notice group that the switch listener shows when the chosen
                        // mode does not fit the active port.
                        val deviceModeDisableGroup = it.findViewById<Group>(R.id.device_mode_disable_group)
                        deviceModeDisableGroup.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Lets the GEQ take touches only while the settings scroll view is at its end, so drags higher
     * up are left to scrolling; without the scroll view nothing changes.
     */
    internal fun setGeqViewTouchEnabled() {
        view?.let {
            val scrollView = it.findViewById<NestedScrollView>(R.id.settings_scrollview)
            if (scrollView != null) {
                val geqViewLayout = it.findViewById<GeqViewLayout>(R.id.geqViewLayout)
                // True when the content's bottom edge fits inside the visible window, e.g. child
                // bottom 2000, height 1200, scrollY 800 gives 2000 <= 2000 and enables touch,
                // while scrollY 700 gives 2000 <= 1900 and disables it.
                val scrolledToEnd = scrollView.getChildAt(0).bottom <= (scrollView.height + scrollView.scrollY)
                if (scrolledToEnd) {
                    geqViewLayout.setGeqViewTouchEnabled(true)
                } else {
                    geqViewLayout.setGeqViewTouchEnabled(false)
                }
            }
        }
    }

    /**
     * Must run before any other callback in this class, because every later method reads mContext
     * or mFObserver.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // A hard cast, so a host activity that does not implement IDsFragObserver throws here.
        mFObserver = mContext as IDsFragObserver
    }

    /**
     * Reads the profile position before onCreateView needs it to pick visible groups.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments at all the panel acts as custom; if arguments exist without the key,
        // Bundle.getInt returns 0.
        mCurrentPosition = arguments?.getInt("position") ?: PROFILE_CUSTOM
    }

    /**
     * Inflates the panel and paints every control from current effect state, then attaches
     * listeners; the switch's change listener is attached only after its initial isChecked is set,
     * so that first assignment does not run it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dolby_settings_panel, container, false)!!
        // One snapshot of the on/off state is used for the whole initial paint; later changes
        // arrive through updateDolbyState.
        val dsOn = getState(mFObserver)

        mDeviceModeSwitch = view.findViewById(R.id.device_mode_switch)
        val phoneText = view.findViewById<TextView>(R.id.phone_text)
        val headsetText = view.findViewById<TextView>(R.id.headset_text)
        val deviceModeDisableText = view.findViewById<TextView>(R.id.device_mode_disable_text)
        val deviceModeLearnMoreText = view.findViewById<TextView>(R.id.device_mode_learn_more)
        // While the effect is off the phone and headset labels are disabled, greyed and
        // unclickable; their click listeners are still attached but only toggle the switch.
        phoneText.isEnabled = dsOn
        headsetText.isEnabled = dsOn
        if (dsOn) {
            phoneText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
            headsetText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
            deviceModeDisableText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
            deviceModeLearnMoreText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
        } else {
            phoneText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
            headsetText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
            deviceModeDisableText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
            deviceModeLearnMoreText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
        }
        phoneText.isClickable = dsOn
        phoneText.setOnClickListener {
            mDeviceModeSwitch!!.isChecked = false
        }
        headsetText.isClickable = dsOn
        headsetText.setOnClickListener {
            mDeviceModeSwitch!!.isChecked = true
        }
        val ieqText = view.findViewById<TextView>(R.id.ieq_text)
        ieqText.isEnabled = dsOn
        // The stored preset for the active port decides which button gets the selected background.
        val preset = getIeqPreset(mFObserver!!, mFObserver!!.activePort)
        val ieqPresetSize = mTextViewIdForIeq.size
        // For each preset index, the label, button and icon come from the same index of the
        // parallel arrays; the selected background is drawn only when the index matches and the
        // effect is on, so an off effect shows no selection.
        for (i in 0 until ieqPresetSize) {
            val ieqTextView = view.findViewById<TextView>(mTextViewIdForIeq[i])
            val ieqImageButton = view.findViewById<ImageButton>(mImageButtonIdForIeq[i])
            ieqTextView.isEnabled = dsOn
            ieqImageButton.setOnClickListener(this)
            if (i == preset) {
                if (dsOn) {
                    ieqImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_selected_background, mContext.theme)
                } else {
                    ieqImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_background, mContext.theme)
                }
            } else {
                ieqImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_background, mContext.theme)
            }
            if (dsOn) {
                ieqImageButton.setImageDrawable(mContext.resources.getDrawable(mEnabledImageForIeq[i], mContext.theme))
            } else {
                ieqImageButton.setImageDrawable(mContext.resources.getDrawable(mDisabledImageForIeq[i], mContext.theme))
            }
            ieqTextView.isClickable = dsOn
            ieqImageButton.isEnabled = dsOn
        }
        // The switch follows the effect state like the labels.
        mDeviceModeSwitch!!.isEnabled = dsOn

        // The stereo-widening block runs only if the layout contains the group; the later !! uses
        // of mStereoWideningGroup assume it does.
        mStereoWideningGroup = view.findViewById(R.id.stereo_widening_group)
        mStereoWideningGroup?.let {
            val stereoWideningText = view.findViewById<TextView>(R.id.stereo_widening_text)
            stereoWideningText.isEnabled = dsOn
            // Index of the button matching the stored amount, or 0 when widening is off or the
            // amount is not one of mAmountForSw.
            val index = getStereoWideningIndex()
            val sWIdSize = mEnabledImageForSw.size
            for (i in 0 until sWIdSize) {
                val stereoWideningTextView = view.findViewById<TextView>(mTextViewIdForSw[i])
                stereoWideningTextView.isEnabled = dsOn
                val stereoWideningImageButton = view.findViewById<ImageButton>(mImageButtonIdForSw[i])
                stereoWideningImageButton.setOnClickListener(this)
                if (i == index) {
                    if (dsOn) {
                        stereoWideningImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_selected_background, mContext.theme)
                    } else {
                        stereoWideningImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_background, mContext.theme)
                    }
                } else {
                    stereoWideningImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_background, mContext.theme)
                }
                if (dsOn) {
                    stereoWideningImageButton.setImageDrawable(mContext.resources.getDrawable(mEnabledImageForSw[i], mContext.theme))
                } else {
                    stereoWideningImageButton.setImageDrawable(mContext.resources.getDrawable(mDisabledImageForSw[i], mContext.theme))
                }
                stereoWideningTextView.isClickable = dsOn
                stereoWideningImageButton.isEnabled = dsOn
            }
        }

        // Headphone, USB and Bluetooth ports check the switch and show widening except in the
        // music profile; any other port unchecks it and hides widening. Because the change
        // listener is not attached yet, this assignment does not trigger it.
        when (mFObserver!!.activePort) {
            DEFAULT_HEADPHONE_PORT, DEFAULT_USB_PORT, DEFAULT_BLUETOOTH_PORT -> {
                mDeviceModeSwitch!!.isChecked = true
                phoneText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                headsetText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
                // A position other than music, including custom, shows widening here.
                if (mCurrentPosition == PROFILE_MUSIC) {
                    mStereoWideningGroup!!.visibility = View.GONE
                } else {
                    mStereoWideningGroup!!.visibility = View.VISIBLE
                }
            }
            else -> {
                // On the speaker side widening is always hidden, whatever the profile.
                mDeviceModeSwitch!!.isChecked = false
                phoneText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
                headsetText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                mStereoWideningGroup!!.visibility = View.GONE
            }
        }
        // Runs whenever the switch changes, from a user toggle, a label click or code that assigns
        // isChecked.
        mDeviceModeSwitch!!.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            val state = getState(mFObserver)
            // The state is re-read at each change rather than taken from the onCreateView
            // snapshot, so colours follow the current effect state.
            if (state) {
                if (isChecked) {
                    phoneText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                    headsetText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
                } else {
                    phoneText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
                    headsetText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                }
            } else {
                phoneText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                headsetText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
            }

            val ieqGroup = view.findViewById<Group>(R.id.intelligent_equalizer_group)
            val deviceModeDisableGroup = view.findViewById<Group>(R.id.device_mode_disable_group)
            val activePort = mFObserver!!.activePort
            // Detects a mismatch between switch and port (&& binds tighter than ||): checked with
            // a port that is not headphone, USB or Bluetooth, or unchecked with a port that is not
            // the speaker. E.g. a speaker port with the switch flipped to checked is a mismatch.
            if (isChecked && activePort != DEFAULT_HEADPHONE_PORT && activePort != DEFAULT_USB_PORT && activePort != DEFAULT_BLUETOOTH_PORT
                || !isChecked && activePort != DEFAULT_SPEAKER_PORT) {
                mStereoWideningGroup!!.visibility = View.GONE
                ieqGroup.visibility = View.GONE
                // On a mismatch, IEQ and widening are hidden and the notice text names the mode
                // the user picked, headphone when checked and phone when unchecked.
                if (isChecked) {
                    deviceModeDisableText.text = mContext.resources.getString(R.string.headphone_mode_disable_text)
                } else {
                    deviceModeDisableText.text = mContext.resources.getString(R.string.phone_mode_disable_text)
                }
                deviceModeDisableGroup.visibility = View.VISIBLE
            } else {
                deviceModeDisableGroup.visibility = View.GONE
                // Without a mismatch, widening is visible only for custom on a headphone, USB or
                // Bluetooth port; the IEQ group is shown in every such case.
                if (mCurrentPosition == PROFILE_CUSTOM) {
                    when (activePort) {
                        DEFAULT_HEADPHONE_PORT, DEFAULT_USB_PORT -> {
                            mStereoWideningGroup!!.visibility = View.VISIBLE
                        }
                        DEFAULT_BLUETOOTH_PORT -> {
                            mStereoWideningGroup!!.visibility = View.VISIBLE
                        }
                        else -> {
                            mStereoWideningGroup!!.visibility = View.GONE
                        }
                    }
                } else {
                    mStereoWideningGroup!!.visibility = View.GONE
                }
                ieqGroup.visibility = View.VISIBLE
            }
        }

        // Adds underline to the existing paint flags with a bitwise or, keeping any flags already
        // set.
        deviceModeLearnMoreText.paintFlags = deviceModeLearnMoreText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        deviceModeLearnMoreText.setOnClickListener {
            mFObserver!!.showHelpView("learn_more_help")
        }

        // Reverb reduction exists only outside the music profile; in music mRrSeekBar stays null.
        val rrGroup = view.findViewById<Group>(R.id.reduce_reverb_group)
        if (mCurrentPosition == PROFILE_MUSIC) {
            rrGroup.visibility = View.GONE
        } else {
            rrGroup.visibility = View.VISIBLE
            // Fields rather than locals, so updateDolbyState can later change the bar's enabled
            // state and drawable.
            mRrSeekBar = view.findViewById(R.id.reduce_reverb_seekbar)
            mRrValueTextView = view.findViewById(R.id.reduce_reverb_value)
            val rrOn = getReverbReductionOn(mFObserver)
            // Shows 0 while the effect is off, the same rule as in observeProfileSettings.
            val rrAmount = if (rrOn) getReverbReductionAmount(mFObserver) else 0
            mRrSeekBar!!.progress = rrAmount
            mRrValueTextView!!.text = rrAmount.toString()
            mRrSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags write to the effect, so the programmatic progress
                    // assignments above and in the observers do not feed back into it.
                    if (fromUser) {
                        val rrOn = getReverbReductionOn(mFObserver)
                        // Dragging to 0 while on turns the effect off and restores the amount
                        // saved under "ReverbReductionAmountForCustom" in the
                        // "dax_settings_default" preferences, or 0 if no value is saved. Any other
                        // progress turns it on with that amount; a 0 while already off reaches
                        // that branch and turns it on with amount 0.
                        if (progress == 0 && rrOn) {
                            setReverbReductionOn(mFObserver, false)
                            val sharedPref = mContext.getSharedPreferences("dax_settings_default", Context.MODE_PRIVATE)
                            val rrDefault = sharedPref.getInt("ReverbReductionAmountForCustom", 0)
                            setReverbReductionAmount(mFObserver, rrDefault)
                        } else {
                            setReverbReductionOn(mFObserver, true)
                            setReverbReductionAmount(mFObserver, progress)
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            val rrText = view.findViewById<TextView>(R.id.reduce_reverb_text)
            rrText.isEnabled = dsOn
            if (dsOn) {
                mRrValueTextView!!.setTextColor(mContext.resources.getColor(R.color.profileSelectedText, mContext.theme))
            } else {
                mRrValueTextView!!.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
            }
            // Passing false paints the enabled or disabled drawable without the value animation
            // used by updateDolbyState.
            setSeekBarState(mRrSeekBar, dsOn, false)
        }

        val deGroup = view.findViewById<Group>(R.id.de_group)
        // Looked up before the profile check, so mDeSeekBar is assigned even in music, where its
        // group is hidden.
        mDeSeekBar = view.findViewById(R.id.de_seekbar)
        mDeValueTextView = view.findViewById(R.id.de_value)
        if (mCurrentPosition == PROFILE_MUSIC) {
            deGroup.visibility = View.GONE
        } else {
            deGroup.visibility = View.VISIBLE
            val deOn = getDialogEnhancerOn(mFObserver)
            // Shows 0 while the dialog enhancer is off.
            val deAmount = if (deOn) getDialogEnhancerAmount(mFObserver) else 0
            mDeSeekBar!!.progress = deAmount
            mDeValueTextView!!.text = deAmount.toString()
            mDeSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // The dialog enhancer follows the same rule as reverb reduction, with its
                    // default read from "DialogEnhancerAmountForCustom" in the same preferences
                    // file.
                    if (fromUser) {
                        val deOn = getDialogEnhancerOn(mFObserver)
                        if (progress == 0 && deOn) {
                            setDialogEnhancerOn(mFObserver, false)
                            val sharedPref = mContext.getSharedPreferences("dax_settings_default", Context.MODE_PRIVATE)
                            val deDefault = sharedPref.getInt("DialogEnhancerAmountForCustom", 0)
                            setDialogEnhancerAmount(mFObserver, deDefault)
                        } else {
                            setDialogEnhancerOn(mFObserver, true)
                            setDialogEnhancerAmount(mFObserver, progress)
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            val deText = view.findViewById<TextView>(R.id.de_text)
            deText.isEnabled = dsOn
            if (dsOn) {
                mDeValueTextView!!.setTextColor(mContext.resources.getColor(R.color.profileSelectedText, mContext.theme))
            } else {
                mDeValueTextView!!.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
            }
            setSeekBarState(mDeSeekBar, dsOn, false)
        }

        // The GEQ view receives the on/off state, and its data is reloaded only when no bar is
        // selected, so a bar being edited is not overwritten.
        val geqText = view.findViewById<TextView>(R.id.geq_text)
        geqText.isEnabled = dsOn
        val geqView = view.findViewById<GeqView>(R.id.geqView)
        geqView.updateState(dsOn)
        if (geqView.mSelectedBar == GeqView.NO_SELECTED_BAR) {
            geqView.onUpdateGeqData()
        }
        val scrollView = view.findViewById<NestedScrollView>(R.id.settings_scrollview)
        // The scroll listener is removed in onDestroyView; the global layout listener is given the
        // scroll view and this fragment.
        scrollView?.let {
            it.viewTreeObserver.addOnScrollChangedListener(mOnScrollChangedListener)
            it.viewTreeObserver.addOnGlobalLayoutListener(ScrollViewLayoutListener(it, this))
        }

        // A global layout listener on the root view receives the view, this fragment and the
        // initial state snapshot.
        view.viewTreeObserver.addOnGlobalLayoutListener(ViewLayoutListener(view, this, dsOn))
        return view
    }

    /**
     * Subscriptions are made here because viewLifecycleOwner, which both observers use, is
     * available only once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeProfileSettings()
        observeEndpointChanged()
    }

    /**
     * Writes the effect setting for a tapped IEQ or stereo-widening button; the button highlights
     * are not changed in this method.
     */
    override fun onClick(view: View) {
        val id = view.id
        // Both button id arrays have four entries, so iterating the IEQ label indices also covers
        // every stereo-widening index.
        for (index in mTextViewIdForIeq.indices) {
            // Read on each pass so the preset or amount is stored for whichever port is active at
            // click time.
            val activePort = mFObserver!!.activePort
            when (id) {
                // An IEQ button's index is its preset number, e.g. the third button writes preset
                // 2 for the active port.
                mImageButtonIdForIeq[index] -> {
                    setIeqPreset(mFObserver, index, activePort)
                    break
                }
                mImageButtonIdForSw[index] -> {
                    // Index 0 turns the headphone virtualizer off and leaves the stored amount
                    // alone; other indices turn it on and store mAmountForSw[index], e.g. index 3
                    // stores 103.
                    if (index == 0) {
                        setHeadphoneVirtualizerEnabled(mFObserver, false)
                    } else {
                        setHeadphoneVirtualizerEnabled(mFObserver, true)
                        setStereoWideningAmount(mFObserver, mAmountForSw[index], activePort)
                    }
                    break
                }
            }
        }
    }

    //set DE / RR SeekBar state
    private fun setSeekBarState(seekBar: SeekBar?, state: Boolean, isAnimator: Boolean) {
        // A null bar, as the reverb bar is in the music profile, is ignored.
        if (seekBar != null) {
            if (state) {
                seekBar.isClickable = true
                seekBar.isEnabled = true
                seekBar.isSelected = true
                seekBar.isFocusable = true
                // The old drawable's bounds are copied onto the new one so the replacement covers
                // the same rectangle.
                val bounds = seekBar.progressDrawable.bounds
                val drawable = ContextCompat.getDrawable(mContext, R.drawable.seekbar_on)
                seekBar.progressDrawable = drawable
                seekBar.progressDrawable.bounds = bounds
                // Animates only for a visible bar and only when asked, so hidden bars and the
                // first paint in onCreateView skip it.
                if (seekBar.visibility == View.VISIBLE && isAnimator) {
                    startSeekBarAnim(seekBar)
                }
            } else {
                seekBar.isClickable = false
                seekBar.isEnabled = false
                seekBar.isSelected = false
                seekBar.isFocusable = false
                val bounds = seekBar.progressDrawable.bounds
                val drawable = ContextCompat.getDrawable(mContext, R.drawable.seekbar_off)
                seekBar.progressDrawable = drawable
                seekBar.progressDrawable.bounds = bounds
            }
        }
    }

    // set Ieq state
    private fun setIeqState(state: Boolean) {
        // Changes only whether the IEQ labels are clickable; the buttons are handled in
        // updateIeqPreset.
        view?.let {
            for (id in mTextViewIdForIeq) {
                val ieqTextView = it.findViewById<TextView>(id)
                ieqTextView.isClickable = state
            }
        }
    }

    /**
     * Repaints the IEQ label, buttons and icons for an on/off state, highlighting the stored
     * preset only when on, then sets label clickability via setIeqState.
     */
    private fun updateIeqPreset(state: Boolean) {
        view?.let {
            val ieqText = it.findViewById<TextView>(R.id.ieq_text)
            ieqText.isEnabled = state
            for (i in mTextViewIdForIeq.indices) {
                val ieqTextView = it.findViewById<TextView>(mTextViewIdForIeq[i])
                val ieqImageButton = it.findViewById<ImageButton>(mImageButtonIdForIeq[i])
                // Re-read on every pass of the loop, with the same result each time unless the
                // preset changes mid-loop.
                val preset = getIeqPreset(mFObserver!!, mFObserver!!.activePort)
                ieqTextView.isEnabled = state
                ieqImageButton.isEnabled = state
                if (i == preset) {
                    if (state) {
                        ieqImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_selected_background, mContext.theme)
                    } else {
                        ieqImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_background, mContext.theme)
                    }
                } else {
                    ieqImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_background, mContext.theme)
                }
                if (state) {
                    ieqImageButton.setImageDrawable(mContext.resources.getDrawable(mEnabledImageForIeq[i], mContext.theme))
                } else {
                    ieqImageButton.setImageDrawable(mContext.resources.getDrawable(mDisabledImageForIeq[i], mContext.theme))
                }
            }
            setIeqState(state)
        }
    }

    //set Stereo Widening state
    private fun setStereoWideningState(state: Boolean) {
        // Changes only whether the stereo-widening labels are clickable.
        view?.let {
            val swIdSize = mEnabledImageForSw.size
            for (i in 0 until swIdSize) {
                val stereoWideningTextView = it.findViewById<TextView>(mTextViewIdForSw[i])
                stereoWideningTextView.isClickable = state
            }
        }
    }

    /**
     * Maps stored state to a button index: returns 0 when the virtualizer is off or the amount is
     * not in mAmountForSw, e.g. on with amount 16 gives 1, on with amount 20 gives 0.
     */
    private fun getStereoWideningIndex(): Int {
        var index = 0
        val sWOn = getHeadphoneVirtualizerEnabled(mFObserver)
        val sWAmount = getStereoWideningAmount(mFObserver!!, mFObserver!!.activePort)
        // The amount is fetched first even though it is used only when the virtualizer is on.
        if (sWOn) {
            for (i in mAmountForSw.indices) {
                if (sWAmount == mAmountForSw[i]) {
                    index = i
                    break
                }
            }
        }
        return index
    }

    /**
     * Repaints stereo-widening labels, buttons and icons like updateIeqPreset, then sets label
     * clickability.
     */
    private fun updateStereoWidening(state: Boolean) {
        view?.let {
            val stereoWideningText = it.findViewById<TextView>(R.id.stereo_widening_text)
            stereoWideningText.isEnabled = state
            for (i in mTextViewIdForSw.indices) {
                val stereoWideningTextView = it.findViewById<TextView>(mTextViewIdForSw[i])
                val stereoWideningImageButton = it.findViewById<ImageButton>(mImageButtonIdForSw[i])
                // Recomputed on each pass of the loop, so the stored state is read once per
                // button.
                val index = getStereoWideningIndex()
                stereoWideningTextView.isEnabled = state
                stereoWideningImageButton.isEnabled = state
                if (i == index) {
                    if (state) {
                        stereoWideningImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_selected_background, mContext.theme)
                    } else {
                        stereoWideningImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_background, mContext.theme)
                    }
                } else {
                    stereoWideningImageButton.background = mContext.resources.getDrawable(R.drawable.ic_ieq_background, mContext.theme)
                }
                if (state) {
                    stereoWideningImageButton.setImageDrawable(mContext.resources.getDrawable(mEnabledImageForSw[i], mContext.theme))
                } else {
                    stereoWideningImageButton.setImageDrawable(mContext.resources.getDrawable(mDisabledImageForSw[i], mContext.theme))
                }
            }
            setStereoWideningState(state)
        }
    }

    /**
     * Plays an entrance effect only for the custom panel being switched on; needs a live view
     * because of view!!.
     */
    internal fun setupAnimation(state: Boolean) {
        if (mCurrentPosition == PROFILE_CUSTOM && state) {
            val scrollView = view!!.findViewById<NestedScrollView>(R.id.settings_scrollview)
            // The bounce distance is a fifth of the scroll view's height, e.g. height 1000 gives
            // 200.
            val translationY = (scrollView.height * 0.2).toInt()
            // Cancelling any previous set stops two scroll animations from fighting over scrollY.
            mAnimatorSet?.cancel()
            // With 200, scrollY moves from -200 to 200 and back to 0 over 900 ms, while alpha
            // fades from 0 to 1 over the first 300 ms.
            val animatorScrollView = ObjectAnimator.ofInt(scrollView, "scrollY", -translationY, translationY, 0)
            animatorScrollView.duration = 900L
            val animatorAlpha = ObjectAnimator.ofFloat(scrollView, "alpha", 0f, 1f)
            animatorAlpha.duration = 300L
            mAnimatorSet = AnimatorSet()
            // The interpolator set on the AnimatorSet applies to both child animators, which play
            // together.
            mAnimatorSet!!.interpolator = AccelerateDecelerateInterpolator()
            mAnimatorSet!!.playTogether(animatorScrollView, animatorAlpha)
            mAnimatorSet!!.start()
        }
    }

    /**
     * Repaints the whole panel for a new on/off state: animation, mode labels and switch, IEQ,
     * stereo widening, both seek bars, and for custom the GEQ. Does nothing without a view.
     */
    override fun updateDolbyState(state: Boolean) {
        view?.let {
            // setupAnimation itself does nothing unless the panel is custom and the state is on.
            setupAnimation(state)
            val phoneText = it.findViewById<TextView>(R.id.phone_text)
            val headsetText = it.findViewById<TextView>(R.id.headset_text)
            val deviceModeDisableText = it.findViewById<TextView>(R.id.device_mode_disable_text)
            val deviceModeLearnMoreText = it.findViewById<TextView>(R.id.device_mode_learn_more)
            phoneText.isEnabled = state
            headsetText.isEnabled = state
            // When on, the label colours follow the current switch position; when off, both labels
            // are greyed and the switch is disabled.
            if (state) {
                if (mDeviceModeSwitch!!.isChecked) {
                    phoneText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                    headsetText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
                } else {
                    phoneText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
                    headsetText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                }
                deviceModeDisableText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
                deviceModeLearnMoreText.setTextColor(mContext.resources.getColor(R.color.profileEnableText, mContext.theme))
                mDeviceModeSwitch!!.isEnabled = true
            } else {
                phoneText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                headsetText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                deviceModeDisableText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                deviceModeLearnMoreText.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
                mDeviceModeSwitch!!.isEnabled = false
            }
            // Stereo widening is repainted here for every profile, unlike in the observers, which
            // do it only for custom.
            updateIeqPreset(state)
            updateStereoWidening(state)
            val rrText = it.findViewById<TextView>(R.id.reduce_reverb_text)
            val rrValue = it.findViewById<TextView>(R.id.reduce_reverb_value)
            rrText.isEnabled = state
            if (state) {
                rrValue.setTextColor(mContext.resources.getColor(R.color.profileSelectedText, mContext.theme))
            } else {
                rrValue.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
            }
            // Passing true runs the value animation for a visible bar being enabled; in music
            // mRrSeekBar is null and this call does nothing.
            setSeekBarState(mRrSeekBar, state, true)
            val deValue = it.findViewById<TextView>(R.id.de_value)
            val deText = it.findViewById<TextView>(R.id.de_text)
            deText.isEnabled = state
            if (state) {
                deValue.setTextColor(mContext.resources.getColor(R.color.profileSelectedText, mContext.theme))
            } else {
                deValue.setTextColor(mContext.resources.getColor(R.color.profileDisEnableText, mContext.theme))
            }
            setSeekBarState(mDeSeekBar, state, true)
            val geqText = it.findViewById<TextView>(R.id.geq_text)
            geqText.isEnabled = state
            // GEQ is refreshed only in custom and only with no selected bar, and its start
            // animation runs only when switching on.
            if (mCurrentPosition == PROFILE_CUSTOM) {
                val geqView = it.findViewById<GeqView>(R.id.geqView)
                if (geqView.mSelectedBar == GeqView.NO_SELECTED_BAR) {
                    geqView.onUpdateGeqData()
                    if (state) {
                        geqView.updateState(true)
                        geqView.startGeqAnim()
                    } else {
                        geqView.updateState(false)
                    }
                }
            }
        }
    }

    /**
     * Reacts only when switched to the custom profile, re-running updateDolbyState with the
     * current state; other profiles are ignored.
     */
    override fun updateDolbyProfile(profile: Int) {
        if (profile == PROFILE_CUSTOM) {
            val dsOn = getState(mFObserver)
            updateDolbyState(dsOn)
        }
    }

    // animate the DE / RR seekbar from zero up to its current amount
    private fun startSeekBarAnim(seekBar: SeekBar) {
        // The bar's tag picks the effect whose amount is animated; a tag matching neither type
        // starts no animation.
        if (seekBar.tag.equals(DOLBY_SEEKBAR_TYPE.DE.type)) {
            val deOn = getDialogEnhancerOn(mFObserver)
            val deAmount = if (deOn) getDialogEnhancerAmount(mFObserver) else 0
            // Animates from 0 to the current amount, or from 0 to 0 when the effect is off, over
            // 300 ms at constant speed; the update listener receives the animator and this
            // fragment.
            val animator = ValueAnimator.ofInt(0, deAmount)
            animator.addUpdateListener(SeekBarAnimatorUpdateListener(animator,this))
            animator.duration = 300L
            animator.interpolator = LinearInterpolator()
            animator.start()
        } else if (seekBar.tag.equals(DOLBY_SEEKBAR_TYPE.RR.type)) {
            val rrOn = getReverbReductionOn(mFObserver)
            val rrAmount = if (rrOn) getReverbReductionAmount(mFObserver) else 0
            val animator = ValueAnimator.ofInt(0, rrAmount)
            animator.addUpdateListener(RrSeekBarAnimatorUpdateListener(animator,this))
            animator.duration = 300L
            animator.interpolator = LinearInterpolator()
            animator.start()
        }
    }

    /**
     * Undoes what onCreateView attached and clears view references, so the fragment does not keep
     * the destroyed view alive.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the scroll listener added in onCreateView; the view is still reachable at this
        // point.
        view?.let {
            val scrollView = it.findViewById<NestedScrollView>(R.id.settings_scrollview)
            scrollView.viewTreeObserver.removeOnScrollChangedListener(mOnScrollChangedListener)
        }
        // Nulling these fields makes later calls that use ?. or null checks skip work, while the
        // !! uses would throw if run without a new view.
        mDeviceModeSwitch = null
        mRrSeekBar = null
        mRrValueTextView = null
        mDeSeekBar = null
        mDeValueTextView = null
        mStereoWideningGroup = null
    }
}
