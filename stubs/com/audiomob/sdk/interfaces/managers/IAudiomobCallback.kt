/* Stand-in for the AudioMob SDK's IAudiomobCallback. */
package com.audiomob.sdk.interfaces.managers

import com.audiomob.sdk.data.callbacks.AdPlaybackStatus
import com.audiomob.sdk.data.callbacks.AudiomobAdData
import com.audiomob.sdk.data.callbacks.AudiomobAdEcpm
import com.audiomob.sdk.data.callbacks.AudiomobAdSequence
import com.audiomob.sdk.data.enums.FailureReason
import com.audiomob.sdk.data.enums.InitializationStatus
import com.audiomob.sdk.data.enums.PauseAdEnum

interface IAudiomobCallback {
    fun onSDKInitialized(status: InitializationStatus)
    fun onAdDataAvailable(adData: AudiomobAdData)
    fun onAdFailed(adUnitId: String, failureReason: FailureReason)
    fun onAdPlaybackStatusChanged(sequence: AudiomobAdSequence?, status: AdPlaybackStatus)
    fun onAdClicked(adUnitId: String)
    fun onAdPlaybackPaused(pauseReason: PauseAdEnum)
    fun onAdPaid(audiomobAdEcpm: AudiomobAdEcpm)
}
