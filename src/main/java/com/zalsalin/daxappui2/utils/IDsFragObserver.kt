/*
 * Contract exposing the active port, an optional DolbyAudioEffect and a help-view request.
 */
package com.zalsalin.daxappui2.utils

import com.zalsalin.dax.DolbyAudioEffect

interface IDsFragObserver {
    val activePort: Int
    val dolbyAudioEffect: DolbyAudioEffect?
    fun showHelpView(type: String?)
}
