/*
 * Routes every interstitial operation to one of two back ends built from the same MaxController:
 * MaxMultipleInterstitials, which handles several ad units, or MaxInterstitials, which handles
 * one. Each call picks the back end by asking itCachingV3 whether the feature is enabled, rather
 * than storing the choice once. initialize has to run first, because isAvailable, reload and show
 * refuse to act until isInitialized is set. Load, display, click and hide callbacks arrive as
 * MaxAdInfo and are passed on by placement. Some of them are BackToBackAdInterface overrides, so
 * the back-to-back controller can drive them as well.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.backToBackAds.BackToBackAdInterface
import `in`.mellavo.admon.mediation.max.model.backToBackAds.BackToBackController
import `in`.mellavo.admon.mediation.max.model.interstitial.multipleInterstitial.MaxMultipleInterstitials
import `in`.mellavo.admon.mediation.max.model.interstitial.singleInterstitial.MaxInterstitials
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * Implements BackToBackAdInterface so that backToBackController, which is given this instance, can
 * call the overridden display-failed, displayed, hidden, interpreted-type and sequence-complete
 * hooks.
 */
class InterstitialController(
    maxController: MaxController
) : BackToBackAdInterface {

    /**
     * Only initialize sets this, and only after the chosen back end has set up its ad units. It
     * stays false when config disables mediation interstitials, so show and isAvailable then
     * return false and reload does nothing.
     */
    private var isInitialized = false
    /**
     * Built with this controller as its callback target and the arguments 1 and 8. It is internal
     * so that other code in the module can reach it.
     */
    internal val backToBackController: BackToBackController =
        BackToBackController(this, 1, 8)
    private val maxController: MaxController = maxController
    private val maxInterstitials: MaxInterstitials = MaxInterstitials(maxController)
    private val maxMultipleInterstitials: MaxMultipleInterstitials = MaxMultipleInterstitials(maxController)

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.getAdUnitForAdUnitId(adUnitId)
        } else {
            maxInterstitials.getAdUnitForAdUnitId(adUnitId)
        }
    }

    /**
     * Always returns exactly one entry: the first interstitial name from the multi-unit back end,
     * which may be null, or the literal "INTERSTITIAL" in single-unit mode.
     */
    fun getAppOpenPlacementNames(): List<String?> {
        val appOpenPlacementNames: MutableList<String?> = ArrayList()
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            appOpenPlacementNames.add(maxMultipleInterstitials.firstInterstitialName)
        } else {
            appOpenPlacementNames.add("INTERSTITIAL")
        }
        return appOpenPlacementNames
    }

    fun getCPMDataForAllAdUnits(): String {
        return if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.getCPMDataForAllAdUnits()
        } else {
            maxInterstitials.getCPMDataForAllAdUnits()
        }
    }

    /**
     * In multi-unit mode this copies whatever placements that back end reports as initialized, so
     * the list can be empty. In single-unit mode it is always the one fixed name.
     */
    fun getInterstitialPlacementNames(): List<String> {
        val rewardedVideoPlacementNames = ArrayList<String>()
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            rewardedVideoPlacementNames.addAll(maxMultipleInterstitials.initializedPlacementNames)
        } else {
            rewardedVideoPlacementNames.add("INTERSTITIAL")
        }
        return rewardedVideoPlacementNames
    }

    /**
     * In single-unit mode the count can only be 0 or 1, depending on whether the fixed
     * "INTERSTITIAL" placement is available.
     */
    fun getLoadedAdUnitCount(): Int {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            return maxMultipleInterstitials.getLoadedAdUnitCount()
        } else {
            return if (maxInterstitials.isAvailable("INTERSTITIAL")) 1 else 0
        }
    }

    /**
     * Scales the highest loaded per-impression revenue to a per-thousand figure. For example, a
     * revenue of 0.0025 gives 2.5.
     */
    fun getMaxLoadedCpmCount(): Double {
        return 1000 * if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()
            )
            maxMultipleInterstitials.getMaxLoadedRevenue()
        else
            maxInterstitials.getMaxLoadedRevenue()
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()
        ) maxMultipleInterstitials.getNameForAdUnitId(adUnitId) else maxInterstitials.getNameForAdUnitId(
            adUnitId
        )
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnitIt?> {
        return if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()
        ) maxMultipleInterstitials.nameToAdUnitMap else maxInterstitials.getNameToAdUnitMap()
    }

    /**
     * Single-unit mode always reports 1, even before initialize has run or when interstitials are
     * disabled.
     */
    fun getNumberOfAdUnitsInitialised(): Int {
        return if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()
        ) maxMultipleInterstitials.getNumberOfAdUnitsInitialised() else 1
    }

    /**
     * In multi-unit mode the list starts with the first interstitial name. When multiple
     * interstitials are also enabled, a name is added for each switch slot that equals exactly 1
     * and whose ad unit exists. For example, a switch of [1, 0, 1] yields interstitial_1 and
     * interstitial_3, and a slot holding null or 0 is skipped.
     */
    fun getRewardedVideoPlacementNames(): List<String?> {
        val rewardedVideoPlacementNames = ArrayList<String?>()
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            rewardedVideoPlacementNames.add(maxMultipleInterstitials.firstInterstitialName)
            if (maxController.maxFeatureControllerInstance.itCachingV3
                    .isMultipleInterstitialsEnabled
            ) {
                // The inclusion switch comes from the rvCaching feature controller on the global
                // AdmonMediation instance, not from itCachingV3.
                val itInclusionSwitch: List<Int?> =
                    AdmonMediation.instance.featureController.rvCaching
                        .getItInclusionSwitch()
                for (i in itInclusionSwitch.indices) {
                    // The index is zero-based, so one is added to it, and the base name is
                    // lowercased. Slot 0 therefore becomes "interstitial_1".
                    val itName = "INTERSTITIAL".lowercase() + "_" + (i + 1)
                    if (itInclusionSwitch.get(i) == 1) {
                        val adUnit = maxMultipleInterstitials.getAdUnitForName(itName)
                        if (adUnit != null) {
                            rewardedVideoPlacementNames.add(itName)
                        }
                    }
                }
            }
        } else {
            rewardedVideoPlacementNames.add("INTERSTITIAL")
        }

        return rewardedVideoPlacementNames
    }

    /**
     * Both steps read the config flag. The integration health check runs before the early return,
     * so it is recorded even when interstitials are disabled.
     */
    fun initialize() {
        MediationHealth
            .checkIntegration("INTERSTITIAL", AdmonMediation.instance.admonConfig.mediationInterstitialEnabled())
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.initializeAdUnits()
        } else {
            maxInterstitials.initializeAdUnits()
        }
        // Set last, so that if either back end's initializeAdUnits throws, the guarded methods
        // keep refusing.
        isInitialized = true
    }

    /**
     * Logs an error and answers false before initialize, instead of asking a back end that has not
     * set up its ad units.
     */
    fun isAvailable(placement: String): Boolean {
        if (!isInitialized) {
            Logger.e( "Mediation: Max:","InterstitialController: isAvailable: Interstitial not initialized")
            return false
        }
        return if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.isAvailable(placement)
        } else maxInterstitials.isAvailable(placement)
    }

    /**
     * Click handling is split into a Logic call and a Properties call. Each forwards only the
     * placement from MaxAdInfo to the active back end.
     */
    fun onAdClickedLogic(ad: MaxAdInfo) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdClickedLogic(ad.placement)
        } else {
            maxInterstitials.onAdClickedLogic(ad.placement)
        }
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdClickedProperties(ad.placement)
        } else {
            maxInterstitials.onAdClickedProperties(ad.placement)
        }
    }

    /**
     * An interface override that forwards the placement together with the error text unchanged.
     */
    override fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdDisplayFailedLogic(ad.placement, error)
        } else {
            maxInterstitials.onAdDisplayFailedLogic(ad.placement, error)
        }
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdDisplayFailedProperties(ad.placement)
        } else {
            maxInterstitials.onAdDisplayFailedProperties(ad.placement)
        }
    }

    override fun onAdDisplayedLogic(ad: MaxAdInfo) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdDisplayedLogic(ad.placement)
        } else {
            maxInterstitials.onAdDisplayedLogic(ad.placement)
        }
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdDisplayedProperties(ad.placement)
        } else {
            maxInterstitials.onAdDisplayedProperties(ad.placement)
        }
    }

    /**
     * A null waterfallName is replaced by an empty string, because both back ends take a non-null
     * name here.
     */
    override fun onAdHiddenLogic(ad: MaxAdInfo) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdHiddenLogic(
                ad.placement,
                ad.waterfallName ?: ""
            )
        } else {
            maxInterstitials.onAdHiddenLogic(
                ad.placement,
                ad.waterfallName ?: ""
            )
        }
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdHiddenProperties(ad.placement)
        } else {
            maxInterstitials.onAdHiddenProperties(ad.placement)
        }
    }

    /**
     * This callback takes a raw ad unit id and error text rather than a MaxAdInfo, unlike the
     * other events.
     */
    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            // The multiple-unit path takes no waterfall name, so waterfallName is used only in
            // single-unit mode.
            maxMultipleInterstitials.onAdLoadFailed(adUnitId, error)
        } else {
            maxInterstitials.onAdLoadFailed(adUnitId, error, waterfallName)
        }
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.onAdLoaded(ad.placement)
        } else {
            maxInterstitials.onAdLoaded(ad.placement)
        }
    }

    /**
     * Hands maxController.checkAndReload to ExecutorUtil.launchDefault instead of calling it
     * inline. The ad that finished the sequence is not consulted.
     */
    override fun onBackToBackSequenceComplete(ad: MaxAdInfo) {
        ExecutorUtil.launchDefault {
            maxController.checkAndReload()
        }
    }

    /**
     * Before initialize this only logs an error and returns, so no back end is asked to load.
     */
    fun reload(placement: String) {
        if (!isInitialized) {
            Logger.e( "Mediation: Max:","InterstitialController: reload: Interstitial not initialized")
            return
        }
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.reload(placement)
        } else {
            maxInterstitials.reload(placement)
        }
    }

    fun resetInterpretedAdType() {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.resetInterpretedAdType()
        } else {
            maxInterstitials.resetInterpretedAdType()
        }
    }

    /**
     * This interface override and resetInterpretedAdType both forward to whichever back end is
     * active when they are called.
     */
    override fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.setInterpretedAdType(placementName, interpretedAdType)
        } else {
            maxInterstitials.setInterpretedAdType(placementName, interpretedAdType)
        }
    }

    /**
     * Every request is logged first, including ones made before initialize, which then return
     * false. Otherwise the result is whatever the active back end's show returns.
     */
    fun show(placement: String): Boolean {
        Logger.d(
            "Feature:",
            "InterstitialController: backtoback: show: call for show intersitial gameplacement = " + placement
        )

        if (!isInitialized) {
            Logger.e( "Mediation: Max:","InterstitialController: show: Interstitial not initialized")
            return false
        }
        return (if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()
            ) maxMultipleInterstitials.show(placement)
        else maxInterstitials.show(placement))
    }

    /**
     * This is guarded by the config flag rather than isInitialized, so ad unit ids can be updated
     * before initialize runs. Nothing happens when interstitials are disabled.
     */
    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.updateAdUnit(placementName, adUnitIds)
        } else {
            maxInterstitials.updateAdUnit(placementName, adUnitIds)
        }
    }

    /**
     * Has neither a config guard nor an initialization guard. The entry goes into whichever back
     * end's map is active at the time of the call.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitIt) {
        if (maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            maxMultipleInterstitials.updateNameToAdUnitMap(name, adUnit)
        } else {
            maxInterstitials.updateNameToAdUnitMap(name, adUnit)
        }
    }
}
