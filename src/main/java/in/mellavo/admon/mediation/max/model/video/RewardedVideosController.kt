/*
 * Fronts the rewarded video format and routes every query, callback and command to one of two
 * backends: the caching V3 controller when its feature flag is enabled, otherwise a
 * MaxRewardedVideos instance. getActiveRVFunctionality picks the backend anew on each call, so the
 * flag's value at call time decides which backend sees an event. initialize must run first,
 * because isAvailable, show and reload refuse to act until it sets isInitialized. The ad lifecycle
 * callbacks are forwarded regardless. As a BackToBackAdInterface, this class hands itself to a
 * BackToBackController and exposes the Logic callbacks and setInterpretedAdType as interface
 * overrides.
 */
package `in`.mellavo.admon.mediation.max.model.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.caching.FullScreenAdsCachingController
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.backToBackAds.BackToBackAdInterface
import `in`.mellavo.admon.mediation.max.model.backToBackAds.BackToBackController
import `in`.mellavo.admon.model.FullScreenAdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.Logger

import java.util.HashMap

class RewardedVideosController(maxController: MaxController) :BackToBackAdInterface {

    /**
     * Receives this instance as its BackToBackAdInterface.
     */
    internal var backToBackController = BackToBackController(this, 3, 9)
    private val _maxController: MaxController = maxController
    private val maxRewardedVideos = MaxRewardedVideos(maxController)
    val maxMultipleRewardedVideos = MaxMultipleRewardedVideos(maxController)

    /**
     * This is set only by initialize, and only when rewarded video is enabled in the config.
     * Nothing here clears it, so with the config disabled, show and isAvailable return false and
     * reload does nothing.
     */
    private var isInitialized = false

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return getActiveRVFunctionality().getAdUnitForAdUnitId(adUnitId)
    }

    /**
     * The flag is re-read on every call. If caching V3 is turned on after initialize, calls go to
     * a backend whose initializeAdUnits was not called from here.
     */
    private fun getActiveRVFunctionality(): FullScreenAdModelInterface {
        return if (getRvCachingV3().isFeatureEnabled) {
            getRvCachingV3()
        } else {
            maxRewardedVideos
        }
    }

    fun getCPMDataForAllAdUnits(): String {
        return getActiveRVFunctionality().getCPMDataForAllAdUnits()
    }

    fun getLoadedAdUnitCount(): Int {
        return getActiveRVFunctionality().getLoadedAdUnitCount()
    }

    fun getMaxApplicableAdUnits(): Int {
        return getActiveRVFunctionality().getMaxApplicableAdUnits()
    }

    fun getMaxLoadedRevenue(): Double {
        return getActiveRVFunctionality().getMaxLoadedRevenue()
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return getActiveRVFunctionality().getNameForAdUnitId(adUnitId)
    }

    /**
     * In the caching path, values are cast with `as?`, so a unit that is not an AdUnitRv maps to
     * null instead of failing. The result is a new HashMap built from the mapped values.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitRv?> {
        return if (getRvCachingV3().isFeatureEnabled) {
            HashMap(getRvCachingV3().nameToAdUnitMap.mapValues { it.value as? AdUnitRv })
        } else {
            maxRewardedVideos.getNameToAdUnitMap()
        }
    }

    fun getNumberOfAdUnitsInitialised(): Int {
        return getActiveRVFunctionality().getNumberOfAdUnitsInitialised()
    }

    private fun getRvCachingV3(): FullScreenAdsCachingController {
        return _maxController.maxFeatureControllerInstance.maxRewardedVideoFeatureController.rvCachingV3
    }

    /**
     * Without caching V3, the names are the fixed pair VIDEO_1 and VIDEO_2, the two slots
     * updateAdUnit can fill. The list is built fresh on each call.
     */
    fun getVideoPlacementNames(): List<String> {
        val videoAdUnitPlacements: MutableList<String> = mutableListOf()
        if (_maxController.maxFeatureControllerInstance.maxRewardedVideoFeatureController.rvCachingV3.isFeatureEnabled) {
            videoAdUnitPlacements.addAll(
                _maxController.maxFeatureControllerInstance.maxRewardedVideoFeatureController.rvCachingV3.getInitializedPlacementNames()
            )
        } else {
            videoAdUnitPlacements.addAll(listOf("VIDEO_1", "VIDEO_2"))
        }

        return videoAdUnitPlacements
    }

    fun initialize() {
        // The integration check runs before the enabled test, so it is reported even when rewarded
        // video is off.
        MediationHealth.checkIntegration(
            "REWARDED",
            AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled()
        )

        if (!AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled()) {
            return
        }
        // isInitialized is set only after this returns. If initializeAdUnits throws, the
        // controller stays uninitialized.
        getActiveRVFunctionality().initializeAdUnits()
        isInitialized = true
    }

    fun isAvailable(placement: String): Boolean {
        if (!isInitialized) {
            Logger.e(
                "Mediation: Max:",
                "RewardedVideosController: isAvailable: Rewarded video not initialized"
            )
            return false
        }
        return getActiveRVFunctionality().isAvailable(placement)
    }

    public fun onAdClickedLogic(ad: MaxAdInfo) {
        getActiveRVFunctionality().onAdClickedLogic(ad.placement)
    }

    public fun onAdClickedProperties(ad: MaxAdInfo) {
        getActiveRVFunctionality().onAdClickedProperties(ad.placement)
    }

    override fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        getActiveRVFunctionality().onAdDisplayFailedLogic(ad.placement, error)
    }

    public fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        getActiveRVFunctionality().onAdDisplayFailedProperties(ad.placement)
    }

    override fun onAdDisplayedLogic(ad: MaxAdInfo) {
        getActiveRVFunctionality().onAdDisplayedLogic(ad.placement)
    }

    public fun onAdDisplayedProperties(ad: MaxAdInfo) {
        getActiveRVFunctionality().onAdDisplayedProperties(ad.placement)
    }

    override fun onAdHiddenLogic(ad: MaxAdInfo) {
        // A missing waterfall name is passed on as an empty string.
        getActiveRVFunctionality().onAdHiddenLogic(ad.placement, ad.waterfallName ?: "")
    }

    public fun onAdHiddenProperties(ad: MaxAdInfo) {
        getActiveRVFunctionality().onAdHiddenProperties(ad.placement)
    }

    /**
     * Unlike the other callbacks, this passes the raw ad unit id rather than a placement, and the
     * waterfall name may stay null.
     */
    public fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        getActiveRVFunctionality().onAdLoadFailed(adUnitId, error, waterfallName)
    }

    public fun onAdLoaded(ad: MaxAdInfo) {
        getActiveRVFunctionality().onAdLoaded(ad.placement)
    }

    override fun onUserRewardedLogic(ad: MaxAdInfo) {
        getActiveRVFunctionality().onUserRewardedLogic(ad.placement)
    }

    public fun onUserRewardedProperties(ad: MaxAdInfo) {
        getActiveRVFunctionality().onUserRewardedProperties(ad.placement)
    }

    public fun reload(placement: String, reason: String) {
        if (!isInitialized) {
            Logger.e(
                "Mediation: Max:",
                "RewardedVideosController: reload: Rewarded video not initialized"
            )
            return
        }
        getActiveRVFunctionality().reload(placement, reason)
    }

    fun resetInterpretedAdType() {
        getActiveRVFunctionality().resetInterpretedAdType()
    }

    /**
     * Only defers to the interface's default implementation.
     */
    override fun onBackToBackSequenceComplete(info: MaxAdInfo) {
        super.onBackToBackSequenceComplete(info)
    }

    override fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        getActiveRVFunctionality().setInterpretedAdType(placementName, interpretedAdType)
    }

    fun show(placement: String): Boolean {
        if (!isInitialized) {
            Logger.e(
                "Mediation: Max:",
                "RewardedVideosController: show: Rewarded video not initialized"
            )
            return false
        }
        return getActiveRVFunctionality().show(placement)
    }

    /**
     * Returns early when rewarded video is disabled, as initialize does, but it does not check
     * isInitialized.
     */
    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled()) {
            return
        }
        if (getRvCachingV3().isFeatureEnabled) {
            getRvCachingV3().updateAdUnit(placementName, adUnitIds)
        } else {
            // Without caching V3, placementName is ignored. The same ids go to VIDEO_1, and to
            // VIDEO_2 as well unless reducedRewardedVideo is enabled. For example, ids [a, b] with
            // the reduced feature on end up only under VIDEO_1.
            maxRewardedVideos.updateAdUnit("VIDEO_1", adUnitIds)
            if (!AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled) {
                maxRewardedVideos.updateAdUnit("VIDEO_2", adUnitIds)
            }
        }
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitRv?) {
        // Writes go to whichever backend is active now, so an entry set before the flag changes is
        // not seen by the other backend.
        if (getRvCachingV3().isFeatureEnabled) {
            getRvCachingV3().updateNameToAdUnitMap(name, adUnit)
        } else {
            maxRewardedVideos.updateNameToAdUnitMap(name, adUnit)
        }
    }

}
