/*
 * Gives the fragments one call per setting, each turned into a read or write of a single DsParams
 * value on the observer's effect. Every call fetches dolbyAudioEffect again and takes the profile
 * from it at that moment, so a value goes to whatever profile the engine holds when the call runs,
 * not to one a screen remembered. Switches travel as 1 or 0 and amounts as given. The port-bound
 * settings pass the caller's port down. The private get and set handle the missing effect for
 * every single-value setting, and the band gains, an array, have their own pair.
 */
package com.zalsalin.daxappui2.model

import com.zalsalin.dax.DsParams
import com.zalsalin.daxappui2.utils.IDsFragObserver

/**
 * Reads and writes the engine through the observer's dolbyAudioEffect and keeps no value of its
 * own. While there is no effect (between onPause and onResume, or without focus) getters return
 * false, 0 or null and setters do nothing. Settings other than the state and the profile belong to
 * the current profile.
 */
object DolbyEffectController {
    /**
     * No observer and no effect both read as off, so callers cannot tell them apart from an effect
     * that is really off.
     */
    fun getState(obs: IDsFragObserver?): Boolean = obs?.dolbyAudioEffect?.dsOn ?: false

    fun setState(obs: IDsFragObserver?, state: Boolean) {
        obs?.dolbyAudioEffect?.dsOn = state
    }

    /**
     * Falls back to 0 without an effect, the same number as the first profile, so a 0 here does
     * not prove an effect exists.
     */
    fun getProfile(obs: IDsFragObserver?): Int = obs?.dolbyAudioEffect?.profile ?: 0

    fun setProfile(obs: IDsFragObserver?, profile: Int) {
        obs?.dolbyAudioEffect?.profile = profile
    }

    /**
     * Resets the named profile, which need not be the current one; FragReset calls it for every
     * profile index.
     */
    fun resetProfileSpecificSettings(obs: IDsFragObserver?, profile: Int) {
        obs?.dolbyAudioEffect?.resetProfileSpecificSettings(profile)
    }

    fun isProfileSpecificSettingsModified(obs: IDsFragObserver?, profile: Int): Boolean =
        obs?.dolbyAudioEffect?.isProfileSpecificSettingsModified(profile) ?: false

    /**
     * Only a stored 1 reads as on; 0, any other number and a missing effect (get then returns 0)
     * all read as off.
     */
    fun getDialogEnhancerOn(obs: IDsFragObserver?): Boolean = get(obs, DsParams.DialogEnhancementEnable) == 1

    fun setDialogEnhancerOn(obs: IDsFragObserver?, on: Boolean) = set(obs, DsParams.DialogEnhancementEnable, if (on) 1 else 0)

    fun getDialogEnhancerAmount(obs: IDsFragObserver?): Int = get(obs, DsParams.DialogEnhancementAmount)

    fun setDialogEnhancerAmount(obs: IDsFragObserver?, amount: Int) = set(obs, DsParams.DialogEnhancementAmount, amount)

    fun getReverbReductionOn(obs: IDsFragObserver?): Boolean = get(obs, DsParams.ReverbReductionEnable) == 1

    fun setReverbReductionOn(obs: IDsFragObserver?, on: Boolean) = set(obs, DsParams.ReverbReductionEnable, if (on) 1 else 0)

    fun getReverbReductionAmount(obs: IDsFragObserver?): Int = get(obs, DsParams.ReverbReductionAmount)

    fun setReverbReductionAmount(obs: IDsFragObserver?, amount: Int) = set(obs, DsParams.ReverbReductionAmount, amount)

    fun getHeadphoneVirtualizerEnabled(obs: IDsFragObserver?): Boolean = get(obs, DsParams.HeadphoneVirtualizerEnable) == 1

    fun setHeadphoneVirtualizerEnabled(obs: IDsFragObserver?, enabled: Boolean) =
        set(obs, DsParams.HeadphoneVirtualizerEnable, if (enabled) 1 else 0)

    /**
     * The port picks which stored copy is read, since each port keeps its own preset for the same
     * profile.
     */
    fun getIeqPreset(obs: IDsFragObserver?, port: Int): Int = get(obs, DsParams.IeqPreset, port)

    fun setIeqPreset(obs: IDsFragObserver?, preset: Int, port: Int) = set(obs, DsParams.IeqPreset, preset, port)

    fun getStereoWideningAmount(obs: IDsFragObserver?, port: Int): Int = get(obs, DsParams.StereoWideningAmount, port)

    fun setStereoWideningAmount(obs: IDsFragObserver?, amount: Int, port: Int) =
        set(obs, DsParams.StereoWideningAmount, amount, port)

    /** 20 values in sixteenths of a dB, or null without an effect. */
    fun getGraphicEqualizerBandGains(obs: IDsFragObserver?): IntArray? {
        val effect = obs?.dolbyAudioEffect ?: return null
        return effect.getDapParameter(effect.profile, DsParams.GraphicEqualizerBandGains.toInt())
    }

    fun setGraphicEqualizerBandGains(obs: IDsFragObserver?, gains: IntArray?) {
        val effect = obs?.dolbyAudioEffect ?: return
        // A null array is dropped and the engine keeps its current bands.
        if (gains != null) {
            effect.setDapParameter(effect.profile, DsParams.GraphicEqualizerBandGains.toInt(), gains)
        }
    }

    /** Values kept per port are read and written with the port; the others without one. */
    private fun get(obs: IDsFragObserver?, param: DsParams, port: Int? = null): Int {
        val effect = obs?.dolbyAudioEffect ?: return 0
        // Reads under the profile the effect reports right now, so the result follows a profile
        // change made by any other client.
        val values = if (port == null) effect.getDapParameter(effect.profile, param.toInt())
        else effect.getDapParameter(effect.profile, param.toInt(), port)
        // Only the first element is used; set writes each of these settings as a one-element
        // array.
        return values[0]
    }

    private fun set(obs: IDsFragObserver?, param: DsParams, value: Int, port: Int? = null) {
        val effect = obs?.dolbyAudioEffect ?: return
        if (port == null) effect.setDapParameter(effect.profile, param.toInt(), intArrayOf(value))
        else effect.setDapParameter(effect.profile, param.toInt(), intArrayOf(value), port)
    }
}
