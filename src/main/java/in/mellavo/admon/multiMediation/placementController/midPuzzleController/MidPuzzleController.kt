/*
 * Decides which interstitial ad units may fill a mid-puzzle slot, tries to show one, and reports
 * display and hide events back to the mediation layer. The eligible list is rebuilt from the
 * interstitial controller on every read. Rewarded units are stripped from it unless the
 * force-close feature allows rewarded ads mid-puzzle. showAnyAdAvailable first tries AdMob default
 * units when their scaled historic average CPM keeps up with the top eligible unit, then falls
 * back to the eligible list in order. onAdHidden notifies listeners before asking the interstitial
 * controller to destroy its lowest-CPM ad.
 */
package `in`.mellavo.admon.multiMediation.placementController.midPuzzleController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

class MidPuzzleController(private val decisionMaker: MultiMediationDecisionMaker) {
    fun initialize() {
        Logger.d(
            "MultiMediation:",
            "MidPuzzleAds: controller initialize"
        )
    }

    /**
     * Recomputed on each access from the shared singleton rather than the injected decisionMaker,
     * so two reads can differ; the list is a mutable copy, so removals leave the controller's own
     * list untouched.
     */
    val eligibleAdUnitNames: MutableList<String>
        get() {
            val adUnitList: MutableList<String> =
                MultiMediationDecisionMaker.instance.interstitialController.getEligibleAdUnitNames().toMutableList()

            //if rv is not shown as mid puzzle then removing all rewarded ad units from list
            if (!AdmonMediation.instance.featureController.forceClose.rvShownAsMidPuzzleFlag) {
                // Removal is by value, and names that are not in the list are ignored.
                adUnitList.removeAll(listOf("VIDEO_1", "VIDEO_2", PostBidConstants.PB_REWARDED_AD_UNIT_NAME))
            }

            return adUnitList
        }

    /**
     * The ignoreBiddingPipeline argument is not consulted; the result is true whenever at least
     * one eligible unit remains after filtering.
     */
    fun isAnyAdAvailable(ignoreBiddingPipeline: Boolean): Boolean {
        Logger.d(
            "MultiMediation:",
            "MidPuzzleAds: loadedAdUnits: " + eligibleAdUnitNames
        )
        return !eligibleAdUnitNames.isEmpty()
    }

    fun onAdDisplayed(adUnitName: String) {
        Logger.d(
            "MultiMediation:",
            "MidPuzzleAds: onAdDisplayed called for adUnit: $adUnitName"
        )
        // mark screen tracking
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "mid_puzzle"
    }

    suspend fun onAdHidden( adUnitName: String) {

        Logger.d(
            "MultiMediation:",
            "MidPuzzleAds: onAdHidden called for adUnit: $adUnitName"
        )
        val mediationListeners = AdmonMediation.instance.mediationListeners
        // Listeners are optional; when none are registered, only the cleanup below runs.
        mediationListeners?.onMidPuzzleAdHidden()
        decisionMaker.interstitialController.checkAndDestroyLowestCpmAd()
    }

    suspend fun showAnyAdAvailable(): Boolean {
        // Read once into a local so the empty check, the CPM comparison and both show loops all
        // work on the same snapshot.
        val eligibleAdUnits = this.eligibleAdUnitNames

        Logger.d(
            "MultiMediation:",
            "MidPuzzleAds: eligible adUnit names: $eligibleAdUnits"
        )
        if (eligibleAdUnits.isEmpty()) {
            Logger.d("MultiMediation:", "MidPuzzleAds: no eligible adUnits available")
            return false
        }
        val admobDefaultAdUnits = decisionMaker.interstitialModel.getAdmobDefaultLoadedAdUnits()

        Logger.d(
            "MultiMediation:",
            "MidPuzzleAds: admobDefaultAdUnits: $admobDefaultAdUnits"
        )
        var showStatus = false
        if (admobDefaultAdUnits.isNotEmpty()) {
            Logger.d(
                "MultiMediation:",
                "MidPuzzleAds: checking default admob adUnits first"
            )

            val historicAvg = decisionMaker.interstitialModel.getAvgHistoricCpm()
            val defaultShowMultiplier = decisionMaker.interstitialController.admobDefaultShowMultiplier
            // Index 0 is taken as the highest loaded CPM. An unknown unit counts as 0.0, which
            // lets the check below pass for any non-negative average.
            val highestCpm = decisionMaker.getAdUnitForAdUnitName(eligibleAdUnits[0])?.cpm ?: 0.0
            Logger.d(
                "MultiMediation:",
                "MidPuzzleAds: historicAvg: $historicAvg, defaultShowMultiplier: $defaultShowMultiplier, highestLoadedAdCpm: $highestCpm"
            )
            // Example: a historic average of 2.0 and a multiplier of 1.5 give 3.0, so default
            // units go first when the top eligible CPM is 2.8 but are skipped at 3.2.
            if (historicAvg * defaultShowMultiplier >= highestCpm) {
                for (adUnit in admobDefaultAdUnits) {
                    Logger.d(
                        "MultiMediation:",
                        "MidPuzzleAds: sending showCall default adUnit: $adUnit"
                    )
                    // Units are tried in order, and the loop stops at the first successful show.
                    showStatus = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnit, 5)
                    Logger.d(
                        "MultiMediation:",
                        "MidPuzzleAds: default adUnit $adUnit show result: $showStatus"
                    )
                    if (showStatus) {
                        break
                    }
                }
            } else {
                Logger.d(
                    "MultiMediation:",
                    "MidPuzzleAds: default multiplier check failed, will try normal flow"
                )
            }
        }
        // Reached when there were no default units, when they failed the CPM check, or when none
        // of them showed.
        if (!showStatus) {
            Logger.d(
                "MultiMediation:",
                "MidPuzzleAds: trying normal adUnits: $eligibleAdUnits"
            )
            for (adUnit in eligibleAdUnits) {
                Logger.d(
                    "MultiMediation:",
                    "MidPuzzleAds: sending showCall normal adUnit: $adUnit"
                )
                showStatus = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnit, 5)
                Logger.d(
                    "MultiMediation:",
                    "MidPuzzleAds: normal adUnit $adUnit show result: $showStatus"
                )
                if (showStatus) {
                    break
                }
            }
        }
        Logger.d("MultiMediation:", "MidPuzzleAds: final showStatus: $showStatus")
        return showStatus
    }
}
