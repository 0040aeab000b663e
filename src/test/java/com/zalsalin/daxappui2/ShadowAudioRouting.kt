package com.zalsalin.daxappui2

import android.media.AudioManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

/**
 * The device's audio routing, which Robolectric lacks: the output device flags that
 * AudioManager.getDevicesForStream reports, the speaker (2) until a test routes elsewhere.
 * Named in robolectric.properties, so the tests and the start use it.
 */
@Implements(AudioManager::class)
class ShadowAudioRouting : ShadowAudioManager() {
    @Implementation
    protected fun getDevicesForStream(streamType: Int): Int = device

    companion object {
        const val SPEAKER = 2

        @JvmStatic
        var device = SPEAKER
    }
}
