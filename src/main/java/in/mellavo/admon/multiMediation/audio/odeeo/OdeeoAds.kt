/*
 * Wraps the Odeeo audio SDK for cached audio: initialize applies the stored consent and sends the
 * init request, and onSdkInitialized later marks readiness and tells the decision maker. Loads,
 * shows and availability checks are routed by mediationAdType to the rewarded (7) or skippable (8)
 * controller. SDK callbacks arrive by ad unit name, are resolved to units through the decision
 * maker, and are forwarded to it and to tracking. adPlaying tracks the one Odeeo ad on screen and
 * gates new shows.
 */
package `in`.mellavo.admon.multiMediation.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AudioPlatform
import `in`.mellavo.admon.audioPlatform
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.audio.odeeo.rewardedAds.OdeeoRewardedController
import `in`.mellavo.admon.multiMediation.audio.odeeo.skippableAds.OdeeoSkippableController
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

/**
 * Odeeo as a cached audio source (mediation source 2): audio rewarded (ad type 7) and skippable
 * (ad type 8) units, and the SDK's callbacks passed on to the decision maker, like AudioMobAds.
 */
object OdeeoAds {
    /**
     * Read once when the object is first used; later changes to audioPlatform are not picked up
     * here.
     */
    private var platform: AudioPlatform = audioPlatform
    /**
     * Set only by onSdkInitialized, so requests and shows fail between initialize and that
     * callback.
     */
    private var initialized = false
    /**
     * Set on a successful show and on onAdStarted, cleared on onAdClosed and onAdViewFailed.
     */
    private var adPlaying: AdUnit? = null
    private var uiVariant = 0
    /**
     * Applied to the SDK only inside initialize; grantConsent and revokeConsent just change this
     * flag.
     */
    private var consentGranted = false
    private val rewardedController = OdeeoRewardedController(this)
    private val skippableController = OdeeoSkippableController(this)

    /** True when the initialization request was sent; readiness comes in onSdkInitialized. */
    fun initialize(): Boolean {
        Logger.d("Audio: Caching", "OdeeoAds: initialize")
        if (initialized) return false
        val appKey = GameSpecificUtil.odeeoAppKey()
        // With no key configured, nothing is sent and false is returned.
        if (appKey.isEmpty()) return false
        if (consentGranted) platform.odeeoCachingGrantConsent() else platform.odeeoCachingRevokeConsent()
        platform.odeeoCachingInitialize(appKey, uiVariant)
        return true
    }

    fun grantConsent() {
        consentGranted = true
    }

    fun revokeConsent() {
        consentGranted = false
    }

    fun getIsSdkInitialized(): Boolean = initialized

    fun requestAdUnit(adUnit: AdUnit?): Boolean {
        if (adUnit == null || !initialized) return false
        return when (adUnit.mediationAdType) {
            7 -> rewardedController.loadRewardedAd(adUnit)
            8 -> skippableController.loadSkippableAd(adUnit)
            else -> false
        }
    }

    /** Shows the unit unless an Odeeo ad is already playing. */
    fun showAnyAdUnitAvailable(adUnit: AdUnit?): Boolean {
        if (adUnit == null || !initialized || adPlaying != null) return false
        val shown = when (adUnit.mediationAdType) {
            7 -> rewardedController.showAd(adUnit, uiVariant)
            8 -> skippableController.showAd(adUnit, uiVariant)
            else -> false
        }
        if (shown) adPlaying = adUnit
        return shown
    }

    /**
     * A null unit makes the subject null, which falls to else and returns false.
     */
    fun getIsAdAvailable(adUnit: AdUnit?): Boolean = when (adUnit?.mediationAdType) {
        7 -> rewardedController.getIsAdAvailable(adUnit)
        8 -> skippableController.getIsAdAvailable(adUnit)
        else -> false
    }

    fun getIsAdPlaying(): Boolean = adPlaying != null

    fun updateUiVariant(variant: Int) {
        uiVariant = variant
    }

    fun onPause() {
        if (initialized) platform.odeeoCachingPauseAd()
    }

    fun onResume() {
        if (initialized) platform.odeeoCachingResumeAd()
    }

    fun forceCloseAd() {
        val adUnit = adPlaying ?: return
        // Any type other than 7 is closed through the skippable controller.
        if (adUnit.mediationAdType == 7) rewardedController.forceCloseAd(adUnit) else skippableController.forceCloseAd(adUnit)
    }

    fun onSdkInitialized() {
        initialized = true
        // Reports mediation source 2; the !! throws if no decision maker exists yet.
        AdmonMediation.instance.mediation.decisionMaker!!.onMediationSdkInitialized(2)
    }

    private fun adUnitFor(adUnitName: String): AdUnit? =
        AdmonMediation.instance.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName)

    /** cpm is the expected CPM; the decision maker takes revenue per impression. */
    fun onAdLoaded(adUnitName: String, cpm: Double) {
        val adUnit = adUnitFor(adUnitName) ?: return
        adUnit.loadedNetwork = "odeeo"
        // Example: an expected CPM of 2.5 is passed as 0.0025 revenue per impression.
        AdmonMediation.instance.mediation.decisionMaker!!.onAdLoaded(adUnit.mediationSource, adUnit.name, cpm / 1000)
    }

    fun onAdLoadFailed(adUnitName: String) {
        val adUnit = adUnitFor(adUnitName) ?: return
        AdmonMediation.instance.mediation.decisionMaker!!.onAdLoadFailed(adUnit.mediationSource, adUnit.name, "request_failed")
        AdmonMediation.instance.featureController.unifiedTracking.requestTracking(adUnit, "load_failed")
    }

    fun onAdViewFailed(adUnitName: String) {
        // Cleared before the lookup, so an unknown name still frees the playing slot.
        adPlaying = null
        val adUnit = adUnitFor(adUnitName) ?: return
        AdmonMediation.instance.mediation.decisionMaker!!.onAdDisplayFailed(adUnit.mediationSource, adUnit.name, "view_failed")
        AdmonMediation.instance.featureController.unifiedTracking.requestTracking(adUnit, "view_failed")
    }

    fun onAdClicked(adUnitName: String) {
        val adUnit = adUnitFor(adUnitName) ?: return
        AdmonMediation.instance.mediation.decisionMaker!!.onAdClicked(adUnit.mediationSource, adUnit.name)
    }

    fun onAdStarted(adUnitName: String) {
        // The audio controller is updated before the lookup, so this runs even when the name
        // resolves to no unit.
        AdmonMediation.instance.audioMediation.audioController.setPlacementNamePlaying("odeeo")
        AdmonMediation.instance.audioMediation.audioController.afterAudioAdView()
        val adUnit = adUnitFor(adUnitName) ?: return
        // Set here as well as in showAnyAdUnitAvailable, so a started ad blocks further shows.
        adPlaying = adUnit
        AdmonMediation.instance.mediation.decisionMaker!!.onAdDisplayed(adUnit.mediationSource, adUnit.name, adUnit.revenue)
        AdmonMediation.instance.featureController.unifiedTracking.toasterTracking(adUnit, uiVariant.toString())
        AdmonMediation.instance.featureController.soundTracking.sendTracking("audio", "start")
    }

    fun onAdClosed(adUnitName: String) {
        // Cleared first, as in onAdViewFailed, so the next show is allowed whatever the lookup
        // finds.
        adPlaying = null
        AdmonMediation.instance.audioMediation.audioController.setPlacementNamePlaying("")
        AdmonMediation.instance.audioMediation.audioController.afterAudioAdClose()
        val adUnit = adUnitFor(adUnitName) ?: return
        AdmonMediation.instance.mediation.decisionMaker!!.onAdHidden(adUnit.mediationSource, adUnit.name)
        AdmonMediation.instance.featureController.unifiedTracking.requestTracking(adUnit, "ad_closed")
        AdmonMediation.instance.featureController.soundTracking.sendTracking("audio", "end")
    }

    fun onAdPaused(adUnitName: String, pauseReason: String) {
        val adUnit = adUnitFor(adUnitName) ?: return
        AdmonMediation.instance.featureController.unifiedTracking.pauseTracking(adUnit, pauseReason)
    }

    /** payableAmount is the impression's revenue in USD. */
    fun onAdRevenuePaid(adUnitName: String, payableAmount: Double) {
        val adUnit = adUnitFor(adUnitName) ?: return
        // The same amount goes both as the number and as its string, with the network named odeeo.
        AdmonMediation.instance.mediation.decisionMaker!!.onRevenuePaid(
            adUnit.mediationSource, adUnit.name, payableAmount, true, payableAmount.toString(), "", "", "odeeo"
        )
    }
}
