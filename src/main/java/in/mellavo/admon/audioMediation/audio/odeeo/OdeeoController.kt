/*
 * Gates an audio ad network's platform calls behind eligibility, consent and initialization state,
 * and turns the network's callbacks into tracking events and audio controller updates.
 * updateConsentStatus only records consent; a later updateOdeeoAdsEligibility applies it through
 * grantConsent or revokeConsent, which in turn request SDK initialization. isInitialized becomes
 * true only in onInitializationFinished, and until then show, destroy, pause/resume, availability
 * and variant calls return early. Availability callbacks store the network's cpm and compute an
 * expected cpm inside a block launched through ExecutorUtil.
 */
package `in`.mellavo.admon.audioMediation.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.max

class OdeeoController(audioController: AudioController) {
    @Volatile
    var cpm = 0.0
    /**
     * Stays false until updateConsentStatus runs; while false, eligibility updates neither grant
     * nor revoke consent, and initializePlayOnSDK never calls the platform.
     */
    private var consentChecked = false
    private var consentGranted = false
    private var isEligible = false
    private var isInitialized = false
    /**
     * Set by showAd and subtracted in onShow; if onShow arrives without a prior showAd, the
     * reported time is measured from 0.
     */
    private var showAttemptAt: Long = 0
    private var uiVariant = 0
    private var _audioController: AudioController = audioController

    private fun grantConsent() {
        _audioController.audioPlatform.odeeoGrantConsent()
        // Initialization is requested after either grant or revoke, so it depends on consent
        // having been checked, not on it being granted.
        if (isEligible && !isInitialized) initializePlayOnSDK()
    }

    /**
     * isInitialized is not set here but only in the finished callback, so repeated calls before
     * that callback can reach odeeoInitialize again.
     */
    private fun initializePlayOnSDK() {
        Logger.d("Audio:", "Odeeo: Odeeo initialize call: $isEligible $isInitialized")
        if (!isEligible || isInitialized) return
        if (!MediationUtil.isValidString(GameSpecificUtil.odeeoAppKey())) return
        // Requires eligibility, no completed initialization, a valid app key and a recorded
        // consent decision; the uiVariant passed is the one last stored by
        // updateOdeeoAdsEligibility.
        if (consentChecked) _audioController.audioPlatform.odeeoInitialize(GameSpecificUtil.odeeoAppKey(), uiVariant)
    }

    private fun revokeConsent() {
        _audioController.audioPlatform.odeeoRevokeConsent()
        if (isEligible && !isInitialized) initializePlayOnSDK()
    }

    fun destroyAd(forceDestroy: Boolean) {
        if (!isInitialized) return
        val didOdeeoDestroyAudioAd = _audioController.audioPlatform.odeeoDestroyAd(forceDestroy)
        Logger.d("Audio:", "Odeeo: destroyAd; $didOdeeoDestroyAudioAd")
        // ad_destroy is tracked only when the platform reports that it actually destroyed an ad.
        if (!didOdeeoDestroyAudioAd) return
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "ad_destroy", "")
    }

    fun forceCloseAd() {
        if (!isInitialized) return
        Logger.d("Audio:", "Odeeo: forceCloseAd")
        _audioController.audioPlatform.odeeoForceCloseAd()
    }

    // Uses the network-reported cpm or the scaled historical average, depending on the mediation logic switch
    suspend fun getExpectedCpm(): Double {
        val historicalClient = AdmonMediation.instance
            .featureController
            .historicalClient

        // Per-impression average revenue times 1000 gives a per-thousand figure; e.g. an average
        // of 0.002 becomes 2.0, and with a multiplier of 1.5 the result is 3.0.
        val averageImpressionRevenueOfLastNImps = historicalClient.getAverageRevenueOfLastNImpressions(
                6,
                _audioController.audioFeatureController.audioMediatedLayer.getImpsCountForOdeeo()
            ) * 1000.0
        val odeeoCpmMulti = _audioController.audioFeatureController.audioMediatedLayer.getOdeeoCPMMultiplier()
        // With the switch at 1 the stored network cpm is returned; otherwise a negative scaled
        // average is clamped to 0.0.
        return if (_audioController.audioFeatureController.audioMediatedLayer.getMediationLogicSwitch() == 1) cpm
        else max(
            0.0,
            averageImpressionRevenueOfLastNImps * odeeoCpmMulti
        )
    }

    fun handleActivityState(isActive: Boolean) {
        Logger.d("Audio:", "Odeeo: handleActivityState: $isActive $isInitialized")
        if (!isInitialized) return
        if (isActive) _audioController.audioPlatform.odeeoResumeAd()
        else _audioController.audioPlatform.odeeoPauseAd()
    }

    fun isAdAvailable(): Boolean {
        if (!isInitialized) return false
        val didOdeeoLoadAudioAd = _audioController.audioPlatform.odeeoAdAvailable()
        Logger.d("Audio:", "Odeeo: isAdAvailable: $didOdeeoLoadAudioAd")
        return didOdeeoLoadAudioAd
    }

    /**
     * Runs its work in a launched block, so tracking and the listener call happen after this
     * method returns.
     */
    fun onAvailabilityChanged(isAvailable: Boolean, eCpm: Double) {
        ExecutorUtil.launchDefault {
            Logger.d("Audio:", "Odeeo: onAvailabilityChanged $isAvailable $eCpm")
            // When the mediation logic switch is 1, this callback's own eCpm is tracked directly.
            cpm = eCpm
            val expectedCpm = if (_audioController.audioFeatureController.audioMediatedLayer.getMediationLogicSwitch() == 1) eCpm
            else getExpectedCpm()
            val devicePercentage = DeviceUtil.getDeviceVolumePercentage()
            AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "load", "", expectedCpm.toString())
            // Reports success or fail together with the current device volume percentage.
            AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", if (isAvailable) "load_status" else "load_fail", if (isAvailable) "success" else "fail", devicePercentage.toString())
            // The listener is notified on every availability change, including when no ad is
            // available.
            AdmonMediation.instance.audioMediationListeners?.onAudioAdLoaded()
        }
    }

    fun onClick() {
        Logger.d("Audio:", "Odeeo: onClick")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "click", "")
    }

    /**
     * Clears the playing placement and tracks a fresh request after the close, then ends sound
     * tracking.
     */
    fun onClose() {
        Logger.d("Audio:", "Odeeo: onClose")
        _audioController.afterAudioAdClose()
        _audioController.setPlacementNamePlaying("")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "close", "success")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "request", "")
        AdmonMediation.instance.featureController.soundTracking.sendTracking("audio", "end")
    }

    fun onImpression(placementId: String, adType: String, sessionId: String, revenue: Double) {
        Logger.d("Audio:", "Odeeo: onImpression $adType $placementId $revenue $sessionId")
        _audioController.onAudioImpressionReceived("odeeo", placementId, adType, sessionId, revenue)
    }

    fun onInitializationFailed(errorCode: Int, errorMessage: String) {
        Logger.d("Audio:", "Odeeo: Odeeo initialized failed $errorCode $errorMessage")
        // Leaves the controller gated, so every platform call except initialization stays a no-op.
        isInitialized = false
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "init_callback", "fail")
    }

    fun onInitializationFinished() {
        Logger.d("Audio:", "Odeeo: Odeeo initialized successfully")
        isInitialized = true
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "init_callback", "success")
        // A request event follows each successful initialization, matching the one sent after each
        // close.
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "request", "")
    }

    fun onMute(isMuted: Boolean) {
        Logger.d("Audio:", "Odeeo: onMute")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "mute", isMuted.toString())
    }

    fun onPause(pauseReason: String) {
        Logger.d("Audio:", "Odeeo: onPause")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "pause", pauseReason)
    }

    fun onResume() {
        Logger.d("Audio:", "Odeeo: onResume")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "resume", "")
    }

    fun onReward() {
        Logger.d("Audio:", "Odeeo: onReward")
    }

    fun onRewardedPopupAppear() {
        Logger.d("Audio:", "Odeeo: onRewardedPopupAppear")
    }

    fun onRewardedPopupClosed() {
        Logger.d("Audio:", "Odeeo: onRewardedPopupClosed")
    }

    fun onShow() {
        Logger.d("Audio:", "Odeeo: onShow")
        _audioController.afterAudioAdView()
        _audioController.setPlacementNamePlaying("odeeo")
        // Example: with showAttemptAt at 1000 and a current timestamp of 1350, the tracked time is
        // "350".
        val timeTaken = (MediationUtil.getCurrentTimestamp() - showAttemptAt).toString()
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "view", "", timeTaken)
        AdmonMediation.instance.featureController.soundTracking.sendTracking("audio", "start")
    }

    fun onShowFailed() {
        Logger.d("Audio:", "Odeeo: onShowFailed")
        // Passes 0 as the first argument where showAd passes 10; AudioController decides what each
        // value means.
        _audioController.handleViewFail(0, "odeeo", "normal", true)
    }

    fun showAd() {
        if (!isInitialized) return
        Logger.d("Audio:", "Odeeo: showAd")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "view_request", "")
        showAttemptAt = MediationUtil.getCurrentTimestamp()
        _audioController.audioPlatform.odeeoShow()
        // handleViewFail is called right after odeeoShow, before any show callback from the
        // network arrives.
        _audioController.handleViewFail(10, "odeeo", "normal", true)
        AdmonMediation.instance.audioMediation.trackAdWithNetwork("odeeo", "logo_position", uiVariant.toString())
    }

    /**
     * Records the decision without calling the platform; it takes effect only on the next
     * updateOdeeoAdsEligibility.
     */
    fun updateConsentStatus(consentGranted: Boolean) {
        consentChecked = true
        this.consentGranted = consentGranted
    }

    fun updateOdeeoAdsEligibility(isEligible: Boolean, uiVariant: Int) {
        this.isEligible = isEligible
        this.uiVariant = uiVariant
        if (this.isEligible) {
            if (consentChecked && consentGranted) grantConsent()
            else if (consentChecked) revokeConsent()
        } else isInitialized = false
    }

    fun updateUiVariant(uiVariant: Int) {
        // Before initialization the new variant is ignored and not stored, so initialization uses
        // the variant from the eligibility update.
        if (!isInitialized) return
        // An unchanged variant causes no platform call.
        if (this.uiVariant != uiVariant) {
            this.uiVariant = uiVariant
            _audioController.audioPlatform.odeeoUpdateVariant(this.uiVariant)
        }
    }
}
