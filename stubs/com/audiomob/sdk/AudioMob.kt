/*
 * Stand-in for the AudioMob SDK (com.audiomob.sdk): initialization reports to the callbacks on the main
 * looper (SUCCESS, or FAILED for an empty API key); once initialized an ad is available for any non-empty
 * ad unit; playAd plays it: STARTED, paid (the stand-in serves no paid ads: eCPM 0), FINISHED; an
 * unavailable ad fails with NO_AD_AVAILABLE.
 */
package com.audiomob.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.audiomob.sdk.data.callbacks.AdPlaybackStatus
import com.audiomob.sdk.data.callbacks.AudiomobAdEcpm
import com.audiomob.sdk.data.callbacks.AudiomobAdSequence
import com.audiomob.sdk.data.enums.AdStatus
import com.audiomob.sdk.data.enums.FailureReason
import com.audiomob.sdk.data.enums.InitializationStatus
import com.audiomob.sdk.data.enums.PauseAdEnum
import com.audiomob.sdk.data.models.Moment
import com.audiomob.sdk.data.models.SkippableBannerAdConfiguration
import com.audiomob.sdk.interfaces.managers.IAudiomobCallback

class AudiomobConfig private constructor(
    val onlySendContextualSignals: Boolean,
    val sendGeoLocation: Boolean,
    val forceTestAds: Boolean,
) {
    class Builder {
        private var contextual = false
        private var geo = true
        private var testAds = false

        fun onlySendContextualSignals(value: Boolean) = apply { contextual = value }
        fun sendGeoLocation(value: Boolean) = apply { geo = value }
        fun forceTestAds(value: Boolean) = apply { testAds = value }
        fun build() = AudiomobConfig(contextual, geo, testAds)
    }
}

class AudiomobPlugin private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private var callbacks: IAudiomobCallback? = null
    private var initialized = false
    private var lifecyclePaused = false
    private var playing: String? = null

    var adStatus: AdStatus = AdStatus.IDLE
        private set

    fun setCallbacks(callbacks: IAudiomobCallback) {
        this.callbacks = callbacks
    }

    fun isAdAvailable(adUnitId: String): Boolean = initialized && adUnitId.isNotEmpty() && playing == null

    fun getAdEcpm(adUnitId: String): AudiomobAdEcpm = AudiomobAdEcpm(0f)

    fun playAd(config: SkippableBannerAdConfiguration, adUnitId: String, moment: Moment) {
        if (!isAdAvailable(adUnitId)) {
            main.post { callbacks?.onAdFailed(adUnitId, FailureReason.NO_AD_AVAILABLE) }
            return
        }
        playing = adUnitId
        adStatus = AdStatus.PLAYING
        val sequence = AudiomobAdSequence(adUnitId, moment)
        main.post {
            callbacks?.onAdPlaybackStatusChanged(sequence, AdPlaybackStatus.STARTED)
            callbacks?.onAdPaid(AudiomobAdEcpm(0f))
        }
        // No audio plays in this stub, and FINISHED follows STARTED on the next main-looper turn,
        // while the AudioMob SDK reports it only when the audio ad has played to its end.
        main.post { if (playing == adUnitId && adStatus == AdStatus.PLAYING) end(sequence, AdPlaybackStatus.FINISHED) }
    }

    private fun end(sequence: AudiomobAdSequence?, status: AdPlaybackStatus) {
        playing = null
        adStatus = AdStatus.IDLE
        callbacks?.onAdPlaybackStatusChanged(sequence, status)
    }

    fun stopAd() {
        if (playing != null) main.post { end(null, AdPlaybackStatus.STOPPED) }
    }

    fun pauseAd() {
        if (adStatus != AdStatus.PLAYING) return
        adStatus = AdStatus.PAUSED
        main.post {
            callbacks?.onAdPlaybackPaused(PauseAdEnum.PAUSED_BY_USER)
            callbacks?.onAdPlaybackStatusChanged(null, AdPlaybackStatus.PAUSED)
        }
    }

    fun resumePausedAd() {
        if (adStatus != AdStatus.PAUSED) return
        adStatus = AdStatus.PLAYING
        main.post {
            callbacks?.onAdPlaybackStatusChanged(null, AdPlaybackStatus.RESUMED)
            if (adStatus == AdStatus.PLAYING) end(null, AdPlaybackStatus.FINISHED)
        }
    }

    fun pauseLifeCycle() {
        lifecyclePaused = true
    }

    fun resumeLifeCycle() {
        lifecyclePaused = false
    }

    companion object {
        private val instance = AudiomobPlugin()

        @JvmStatic
        fun getInstance(): AudiomobPlugin = instance

        @JvmStatic
        fun initialize(activity: Activity, apiKey: String, backgroundModeEnabled: Boolean, config: AudiomobConfig) {
            instance.main.post {
                instance.initialized = apiKey.isNotBlank()
                instance.callbacks?.onSDKInitialized(
                    if (instance.initialized) InitializationStatus.SUCCESS else InitializationStatus.FAILED
                )
            }
        }
    }
}
