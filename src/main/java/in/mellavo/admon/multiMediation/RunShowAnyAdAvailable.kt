/*
 * Tries to show an ad for a game placement and reports the result through the supplied deferred.
 * Any exception completes it with false, so a caller waiting on it is not left hanging. Placement
 * 2, the banner branch, is left out of view-request tracking and of the app pause status.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.coroutines.CompletableDeferred

suspend fun MultiMediationDecisionMaker.runShowAnyAdAvailable(
    gamePlacement: Int, future: CompletableDeferred<Boolean>
) {

    try {
        AdmonMediation.instance.featureController.historicalClient.incGameRequestCountForPlacement(
            gamePlacement
        )

        if (gamePlacement != 2) AdmonMediation.instance.featureController.unifiedTracking.gameViewRequest(
            gamePlacement
        )

        // Placements 1, 2, 3 and 5 go to their controllers; any other value counts as not shown.
        val success = when (gamePlacement) {
            1 -> interstitialController.showAnyAdAvailable()
            2 -> bannerController.showAnyAdAvailable(true)
            3 -> rewardedController.showAnyAdAvailable()
            5 -> midPuzzleController.showAnyAdAvailable()
            else -> false
        }

        if (success && gamePlacement != 2) AdmonMediation.instance.applicationData.setAdAppPauseStatus(
            true, MediationUtil.getNameForGamePlacement(gamePlacement)
        )

        future.complete(success)

    } catch (e: Exception) {
        Logger.e("MultiMediation:", "Exception in showAnyAdAvailable", e)
        future.complete(false)
    }
}
