/*
 * Wraps the audio-ad calls on audioController.audioPlatform behind a small state machine.
 * getAvailableCPM, handleActivityState, isAdAvailable, showAd, forceCloseAd and updateUiVariant do
 * nothing until onSdkInitialized sets isInitialised. So initialiseAudioMobSDK must run first, and
 * the SDK must then call back. The on* methods are SDK callbacks: each reports its lifecycle step
 * through trackAdWithNetwork and hands control back to audioController for retry, close and
 * post-view work. availableCPM is cached by isAdAvailable and cleared at playback start.
 * showAttemptAt links a successful showAd to the view-latency value sent when playback starts.
 */
package `in`.mellavo.admon.audioMediation.audio.audioMob

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

@Suppress("unused")
class AudioMobController(
    private val audioController: AudioController
) {

    /**
     * Set only by onSdkInitialized, not by initialiseAudioMobSDK, and never reset to false in this
     * class.
     */
    private var isInitialised = false
    /**
     * Read only inside initialiseAudioMobSDK, so a consent change made after that call is not
     * passed to the SDK by this class.
     */
    private var consentGranted = false

    /**
     * Refreshed only when isAdAvailable finds an ad, and zeroed at playback start so a played ad's
     * estimate is not reported again.
     */
    private var availableCPM: Double = 0.0
    /**
     * Passed to audioMobShow and reported as the logo_position value when playback starts.
     */
    private var uiVariant = 0

    /**
     * Counts playback starts since the last forced destroy; with destroyCount 3, the third start
     * resets it to 0 and calls forceDestroyAds.
     */
    private var numAdShownBackToBack: Int = 0
    /**
     * Set only when audioMobShow returns true; the view event reports the current timestamp minus
     * this value.
     */
    private var showAttemptAt: Long = 0
    private var adAvailabilityChecked = false

    fun getAvailableCPM(): Double {
        // Before initialization this returns 0.0 even if a value is cached.
        if (!isInitialised) return 0.0

        Logger.d("Audio:", "AudioMob: getAvailableCPM: $availableCPM")
        return availableCPM
    }

    fun handleActivityState(isActive: Boolean) {
        Logger.d("Audio:", "AudioMob: handleActivityState: $isActive $isInitialised")
        if (!isInitialised) return

        if (isActive) {
            audioController.audioPlatform.audioMobResumeAd()
        } else {
            audioController.audioPlatform.audioMobPauseAd()
        }
    }

    fun isAdAvailable(): Boolean {
        if (!isInitialised) return false

        val isAdAvailable = audioController.audioPlatform.audioMobIsAdAvailable()
        // When no ad is available the previous estimate is kept, not cleared.
        if (isAdAvailable) {
            this.availableCPM = audioController.audioPlatform.audioMobGetEstimatedCpm().toDouble()
        }
        Logger.d("Audio:", "AudioMob: isAdAvailable : $isAdAvailable, CPM: $availableCPM")
        return isAdAvailable
    }

    fun initialiseAudioMobSDK() {
        Logger.d("Audio:", "AudioMob: initialiseAudioMobSDK")
        // Returns if already initialised or if the API key fails isValidString; isInitialised
        // becomes true only through the onSdkInitialized callback.
        if (isInitialised) return
        if (!MediationUtil.isValidString(GameSpecificUtil.audioMobApiKey())) return

        audioController.audioPlatform.audioMobInitialize(GameSpecificUtil.audioMobApiKey(), consentGranted)
    }

    fun showAd() {
        Logger.d("Audio:", "AudioMob: showAd")
        if (!isInitialised) return

        // view_request is tracked before the show call, whatever its result.
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "view_request",
            ""
        )
        val canShowAd = audioController.audioPlatform.audioMobShow(uiVariant)
        if (canShowAd) {
            showAttemptAt = MediationUtil.getCurrentTimestamp()
        }
    }

    fun forceCloseAd() {
        if (!isInitialised) return

        // Exceptions from the platform are logged and not rethrown.
        try {
            Logger.d("Audio:", "AudioMob: forceCloseAd: $isInitialised")
            audioController.audioPlatform.audioMobForceCloseAd()
        } catch (e: Exception) {
            Logger.e("Audio:", "AudioMob: forceCloseAd:", e)
        }
    }

    /**
     * No initialization guard, so consent can be set before initialiseAudioMobSDK reads it.
     */
    fun updateConsentStatus(consentGranted: Boolean) {
        this.consentGranted = consentGranted
    }

    fun updateUiVariant(uiVariant: Int) {
        // Values sent before initialization are dropped, and uiVariant stays 0.
        if (!isInitialised) return

        this.uiVariant = uiVariant
    }

    fun onSdkInitialized() {
        Logger.d("Audio:", "AudioMob: onSdkInitialized")
        isInitialised = true
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "init_callback",
            "success"
        )
        // A request event follows the init event immediately.
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "request",
            ""
        )
    }

    fun onAdRequestFailed(error: String) {
        Logger.d("Audio:", "AudioMob: onAdRequestFailed: $error")
        // Clears the playing placement, then asks the controller to retry after the failure is
        // tracked.
        audioController.setPlacementNamePlaying("")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "load_fail",
            "fail",
            DeviceUtil.getDeviceVolumePercentage().toString(),
        )
        audioController.checkAndRetryOnViewFail()
    }

    fun onAdLoaded(dvp: Float) {
        Logger.d("Audio:", "AudioMob: onAdLoaded: $dvp")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "load",
            "",
            dvp.toString()
        )
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "load_status",
            "success",
            DeviceUtil.getDeviceVolumePercentage().toString()
        )
        // The !! operator throws NullPointerException if audioMediationListeners is null.
        AdmonMediation.instance.audioMediationListeners!!.onAudioAdLoaded()
    }

    fun onAdLoadFailed() {
        Logger.d("Audio:", "AudioMob: onAdLoadFailed")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "load_fail",
            "fail",
            DeviceUtil.getDeviceVolumePercentage().toString()
        )
    }

    fun onAdPaid(revenueInMicroUSD: Float) {
        Logger.d("Audio:", "AudioMob: onAdPaid: $revenueInMicroUSD")
        // For example, 2500 becomes 2.5 before it is passed on as the impression revenue.
        val revenue = revenueInMicroUSD / 1000.0
        audioController.onAudioImpressionReceived(
            "audiomob",
            "",
            "",
            "",
            revenue
        )
    }

    fun onAdPlaybackStarted() {
        Logger.d(
            "Audio:",
            "AudioMob: onAdPlaybackStarted: ${numAdShownBackToBack + 1} ${audioController.destroyCount}"
        )
        audioController.setPlacementNamePlaying("audiomob")

        // Pauses the new ad at once if the app is already paused; handleActivityState still
        // applies its own isInitialised check.
        if (AdmonMediation.instance.applicationData.appPause)
            handleActivityState(false)

        // The count is incremented before the comparison, so destroyCount starts trigger the
        // destroy.
        numAdShownBackToBack++
        this.availableCPM = 0.0
        if (numAdShownBackToBack >= audioController.destroyCount) {
            numAdShownBackToBack = 0
            audioController.forceDestroyAds("audiomob")
        }
        AdmonMediation.instance.featureController.soundTracking.sendTracking(
            "audio", "start")
        audioController.afterAudioAdView()
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "view",
            "",
            (MediationUtil.getCurrentTimestamp() - showAttemptAt).toString()
        )
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "logo_position",
            uiVariant.toString()
        )
    }

    fun onAdPlaybackPaused(pauseReason: String) {
        Logger.d("Audio:", "AudioMob: onAdPlaybackPaused: $pauseReason")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "pause",
            pauseReason
        )
    }

    fun onAdPlaybackResumed() {
        Logger.d("Audio:", "AudioMob: onAdPlaybackResumed")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "resume",
            ""
        )
    }

    /**
     * Unlike the stopped and skipped callbacks, completion also sends the end sound-tracking event
     * and tracks a fresh request.
     */
    fun onAdPlaybackCompleted() {
        Logger.d("Audio:", "AudioMob: onAdPlaybackCompleted")
        audioController.setPlacementNamePlaying("")
        adAvailabilityChecked = false
        AdmonMediation.instance.featureController.soundTracking.sendTracking(
            "audio", "end")
        audioController.afterAudioAdClose()
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "close",
            "success"
        )
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "request",
            ""
        )
    }

    fun onAdPlaybackStopped() {
        Logger.d("Audio:", "AudioMob: onAdPlaybackStopped")
        audioController.setPlacementNamePlaying("")
        // Same cleanup as completion, but with no end sound-tracking event and no new request
        // event.
        adAvailabilityChecked = false
        audioController.afterAudioAdClose()
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "stopped",
            ""
        )
    }

    fun onAdPlaybackSkipped() {
        Logger.d("Audio:", "AudioMob: onAdPlaybackSkipped")
        audioController.setPlacementNamePlaying("")
        adAvailabilityChecked = false
        audioController.afterAudioAdClose()
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "audiomob",
            "skipped",
            ""
        )
    }
}
