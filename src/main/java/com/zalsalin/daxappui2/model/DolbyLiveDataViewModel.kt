package com.zalsalin.daxappui2.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by MainActivity and its fragments through ViewModelProvider(activity). The setters run on
 * the main thread, so observers are told at once.
 */
class DolbyLiveDataViewModel : ViewModel() {
    val dolbyStateLiveData = MutableLiveData<Boolean>()
    val dolbyProfileLiveData = MutableLiveData<Int>()
    val dolbyProfileSettingsLiveData = MutableLiveData<Int>()
    val deviceChangedLiveData = MutableLiveData<Int>()
    val isCollapsedLiveData = MutableLiveData<Boolean>()

    fun setDolbyStateLiveData(state: Boolean) {
        dolbyStateLiveData.value = state
    }

    fun setDolbyProfileLiveData(profile: Int) {
        dolbyProfileLiveData.value = profile
    }

    fun setDolbyProfileSettingsLiveData(profile: Int) {
        dolbyProfileSettingsLiveData.value = profile
    }

    fun setDeviceChangedLiveData(device: Int) {
        deviceChangedLiveData.value = device
    }

    fun setIsCollapsedLiveData(isCollapsed: Boolean) {
        isCollapsedLiveData.value = isCollapsed
    }
}
