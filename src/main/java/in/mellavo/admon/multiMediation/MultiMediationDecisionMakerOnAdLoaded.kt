/*
 * Handles a loaded-ad callback for the decision maker. It marks the matching ad unit as loaded
 * with its revenue, records load tracking, and tells mediation listeners the current interstitial
 * and rewarded availability. Units whose mediationSource is not 3 also update historical data, and
 * ad types 1, 3 and 4 notify the post-bid logic. The load is then counted, reported to external
 * tracking, and passed to the controller for type 1, 3 or 2.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.util.Logger

fun MultiMediationDecisionMaker.handleAdLoaded(
    mediationSource: Int,
    adUnitName: String,
    revenue: Double
) {

    Logger.d(
        "MultiMediation:",
        "decisionMaker: onAdLoaded. mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue"
    )

    // An unknown ad unit name is dropped silently, so no state changes and no listener is called.
    val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return

    // This state is set before availability is queried below, so this unit already counts as
    // loaded.
    adUnit.apply {
        loadInProgress = false
        this.revenue = revenue
        loaded = true
    }

    AdmonMediation.instance.featureController.unifiedTracking.loadTracking(adUnit)

    val interstialAvailability =
        AdmonMediation.instance.mediation.isInterstitialAvailable(false)
    val rewardedAvailability =
        AdmonMediation.instance.mediation.isRewardedVideoAvailable(
            false
        )

    AdmonMediation.instance.mediationListeners?.onAdAvailabilityChanged(
        interstialAvailability,
        rewardedAvailability
    )

    adUnit.setLoadTimeStamp()
    adUnit.resetRetryCount()

    if (adUnit.mediationSource != 3) {
        AdmonMediation.instance.featureController.historicalClient.onAdLoaded(
            adUnit.name
        )

        if (adUnit.mediationAdType == 1 || adUnit.mediationAdType == 3 ||
            adUnit.mediationAdType == 4
        ) {
            AdmonMediation.instance.mediation.postBidAds.adLoadedOtherSourcesCallback(adUnit.gamePlacement)
            AdmonMediation.instance.mediation.postBidAds.checkReloadRequired()
        }
    }

    CustomAdapterController.instance.incrementLoadCountForAdUnit(adUnit.adUnitId)
    ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(
        adUnit.mediationAdType,
        adUnit.adUnitId, true
    )

    Logger.d(
        "MultiMediation:",
        "onAdLoaded4 mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue"
    )

    // Type 4 has no branch here, so it gets only the shared handling above.
    when (adUnit.mediationAdType) {
        1 -> interstitialController.onAdLoaded(adUnitName)
        3 -> rewardedController.onAdLoaded(adUnitName)
        2 -> bannerController.onAdLoaded(adUnitName)
    }

}
