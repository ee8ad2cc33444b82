/*
 * Wraps the Audiomob SDK so the mediation layer can start it once, hear about one
 * "skippable_320x50" placement, and control its playback. initialize launches SDK setup in the
 * background, installs the callback object from setupCallbacksForAdLifecycle and then starts a
 * repeating availability poll. The callbacks pass SDK events on to AudioMobAds under the fixed id
 * "AUSK1", and the poll tells the audioMob controller when availability changes. The other public
 * methods go through AudiomobPlugin.getInstance(), so they depend on the setup started by
 * initialize having run.
 */
package `in`.mellavo.admon.multiMediation.audio.audioMobAds

import com.audiomob.sdk.AudiomobConfig
import com.audiomob.sdk.AudiomobPlugin
import com.audiomob.sdk.data.callbacks.AdPlaybackStatus
import com.audiomob.sdk.data.callbacks.AudiomobAdData
import com.audiomob.sdk.data.callbacks.AudiomobAdEcpm
import com.audiomob.sdk.data.callbacks.AudiomobAdSequence
import com.audiomob.sdk.data.enums.FailureReason
import com.audiomob.sdk.data.enums.InitializationStatus
import com.audiomob.sdk.data.enums.PauseAdEnum
import com.audiomob.sdk.interfaces.managers.IAudiomobCallback
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.audio.audioMob.AndroidAudioMobMediation
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job

object AndroidCachingAudioMobMediation {
    /**
     * Holds the current availability poll so that startAdAvailableCheck can cancel it before
     * scheduling a new one, which leaves one poll from this object running at a time.
     */
    private var pollingJob: Job? = null
    /**
     * Set as soon as setup is launched, not when the SDK reports success, so a second initialize
     * returns early even if the background setup is still running or has failed.
     */
    private var _isInitialized = false
    /**
     * The last availability the poll reported. It starts false, so a first poll that finds an ad
     * reports onAdLoaded, while a first poll that finds none reports nothing.
     */
    internal var _isAdAvailableForTracking = false

    fun initialize(key: String, isTest: Boolean) {
        Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: Initialize audiomob ads")
        if (_isInitialized) {
            Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: Initialize already initialized returning")
            return
        }
        // An invalid key returns before _isInitialized is set, so a later call with a valid key
        // can still initialize.
        if (!MediationUtil.isValidString(key)) {
            Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: Initialize key is not valid returning")
            return
        } else {
            Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: Initialize calling to initialize")
        }
        // Inside the launched block, initialize, setCallbacks and startAdAvailableCheck run in
        // that order, so callbacks are in place before polling begins. The `!!` on the activity
        // throws inside this block if AdmonMediationSettings has no activity.
        ExecutorUtil.launchDefault({
            AudiomobPlugin.initialize(
                AdmonMediationSettings.instance.activity!!,
                key, false,
                AudiomobConfig.Builder()
                    .onlySendContextualSignals(false)
                    .sendGeoLocation(false)
                    .forceTestAds(AdmonMediation.instance.admonConfig.testMode())
                    .build()
            )
            AudiomobPlugin.getInstance().setCallbacks(setupCallbacksForAdLifecycle())
            startAdAvailableCheck()
        })
        _isInitialized = true
    }

    // Setup callbacks for ad lifecycle events
    internal fun setupCallbacksForAdLifecycle() = object : IAudiomobCallback {
        // Only InitializationStatus.SUCCESS is passed on as true; every other status is passed on
        // as false.
        override fun onSDKInitialized(status: InitializationStatus) {
            Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: audioMob: initialized status = $status")
            AudioMobAds.onSdkInitialized( status == InitializationStatus.SUCCESS)
        }

        override fun onAdPlaybackStatusChanged(sequence: AudiomobAdSequence?, status: AdPlaybackStatus) {
            Logger.d(
                "Audio: Caching", "AndroidCachingAudioMobMediation: onAdPlaybackStatusChanged - Status: $status, Sequence: $sequence"
            )
            // CANCELED and FINISHED both end in onAdClosed. RESUMED and FAILED are only logged.
            // STARTED passes on the current eCPM from getExpectedCPM.
            when (status) {
                AdPlaybackStatus.STARTED -> {
                    Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdPlaybackStatusChanged - STARTED")
                    AudioMobAds.onAdStarted("AUSK1", getExpectedCPM())
                }
                AdPlaybackStatus.PAUSED -> {
                    Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdPlaybackStatusChanged - PAUSED")
                    AudioMobAds.onAdPaused("AUSK1", "")
                }
                AdPlaybackStatus.RESUMED -> {
                    Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdPlaybackStatusChanged - RESUMED")
                }
                AdPlaybackStatus.FAILED -> {
                    Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdPlaybackStatusChanged - FAILED")
                }
                AdPlaybackStatus.CANCELED -> {
                    Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdPlaybackStatusChanged - CANCELED")
                    AudioMobAds.onAdClosed("AUSK1")
                }
                AdPlaybackStatus.STOPPED -> {
                    Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdPlaybackStatusChanged - STOPPED")
                    AudioMobAds.onAdPlaybackStopped("AUSK1")
                }
                AdPlaybackStatus.FINISHED -> {
                    Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdPlaybackStatusChanged - FINISHED")
                    AudioMobAds.onAdClosed("AUSK1")
                }
                AdPlaybackStatus.SKIPPED -> {
                    Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdPlaybackStatusChanged - SKIPPED")
                    AudioMobAds.onAdPlaybackSkipped("AUSK1")
                }
            }
        }

        // Ad Creative Callbacks
        override fun onAdFailed(adUnitId: String, failureReason: FailureReason) {
            // Only PLAYBACK_FAILED keeps its own label; every other reason is passed on as
            // "REQUEST_FAILED".
            if (failureReason == FailureReason.PLAYBACK_FAILED) {
                Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: playback failed")
                AudioMobAds.onAdViewFailed("AUSK1", "PLAYBACK_FAILED")
            } else {
                Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: request failed")
                AudioMobAds.onAdViewFailed("AUSK1", "REQUEST_FAILED")
            }
            Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdFailed - AdUnitId: $adUnitId, Reason: $failureReason")
        }

        override fun onAdClicked(adUnitId: String) {
            Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdClicked - AdUnitId: $adUnitId")
            AudioMobAds.onAdClicked("AUSK1")
        }

        override fun onAdPaid(audiomobAdEcpm: AudiomobAdEcpm) {
            AudioMobAds.onAdRevenuePaid("AUSK1", audiomobAdEcpm.ecpm)
            Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdPaid - eCPM: ${audiomobAdEcpm.ecpm}")
        }

        // Ad Creative Information Callback
        override fun onAdPlaybackPaused(pauseReason: PauseAdEnum) {
            Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdPlaybackPaused - Reason: $pauseReason")
        }

        override fun onAdDataAvailable(adData: AudiomobAdData) {
            Logger.d("Audio: Caching", "AndroidCachingAudioMobMediation: onAdDataAvailable - AdData: $adData")
        }
    }

    /**
     * Reads the eCPM for the same "skippable_320x50" placement that the poll checks.
     */
    fun getExpectedCPM() : Float {
        return AudiomobPlugin.getInstance().getAdEcpm("skippable_320x50").value
    }

    /**
     * Pauses the SDK lifecycle before the ad. resumeAd undoes the two steps in the same order.
     */
    fun pauseAd() {
        AudiomobPlugin.getInstance().pauseLifeCycle()
        AudiomobPlugin.getInstance().pauseAd()
    }
    fun resumeAd() {
        AudiomobPlugin.getInstance().resumeLifeCycle()
        AudiomobPlugin.getInstance().resumePausedAd()
    }

    private fun onPollingError(error: Exception) {
        Logger.e("Audio:", "AudioMob: error in ad availability polling job:", error)
    }

    /**
     * Cancelling first means calling this again replaces the poll instead of adding a second one.
     */
    internal fun startAdAvailableCheck() {
        pollingJob?.cancel()
        pollingJob = ExecutorUtil.scheduleRoutineTask({
            try {
                val isAdAvailable = AudiomobPlugin.getInstance().isAdAvailable("skippable_320x50")
                // Only changes are reported. For example, with the stored value false, a poll that
                // sees true calls onAdLoaded and stores true. Further polls that see true do
                // nothing, and a later false calls onAdLoadFailed and stores false.
                if (isAdAvailable != _isAdAvailableForTracking) {
                    if (isAdAvailable) {
                        // The load estimate comes from AndroidAudioMobMediation.getEstimatedCpm,
                        // not from this object's getExpectedCPM.
                        val estimatedCpm = AndroidAudioMobMediation.getEstimatedCpm()
                        AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdLoaded(
                            estimatedCpm
                        )
                    } else {
                        AdmonMediation.instance.audioMediation.audioController.audioMobController.onAdLoadFailed()
                    }
                    _isAdAvailableForTracking = isAdAvailable
                }
            } catch (e: Exception) {
                Logger.e("Audio:", "AudioMob: exception in ad availability polling:", e)
            }
        }, 10000L, ::onPollingError)
    }

    /**
     * Stops the current ad through the SDK's stopAd. Unlike pauseAd, it does not touch the SDK
     * lifecycle.
     */
    fun forceCloseAd() {
        AudiomobPlugin.getInstance().stopAd()
    }
}
