/*
 * Holds app-wide constants: output port numbers read from DsTuning and converted to Int, the
 * profile indices, and the settings menu entries.
 */
package com.zalsalin.daxappui2.utils

import com.zalsalin.dax.DsTuning

object Constants {
    val DEFAULT_SPEAKER_PORT = DsTuning.internal_speaker.toInt()
    val DEFAULT_HEADPHONE_PORT = DsTuning.headphone.toInt()
    val DEFAULT_BLUETOOTH_PORT = DsTuning.bluetooth.toInt()
    val DEFAULT_USB_PORT = DsTuning.usb.toInt()
    val DEFAULT_HDMI_PORT = DsTuning.hdmi.toInt()
    val DEFAULT_MIRACAST_PORT = DsTuning.miracast.toInt()

    const val PROFILE_DYNAMIC = 0
    const val PROFILE_MOVIE = 1
    const val PROFILE_MUSIC = 2
    const val PROFILE_CUSTOM = 3
    /**
     * Profile count, one past the highest index PROFILE_CUSTOM, so 0 until PROFILE_NUM covers
     * every profile.
     */
    const val PROFILE_NUM = 4

    enum class SettingsMenu {
        EXPLORE_DOLBY,
        RESET,
    }

}
