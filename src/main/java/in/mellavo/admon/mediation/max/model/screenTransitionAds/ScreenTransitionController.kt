/*
 * Relays screen-transition ad callbacks to the mediation decision maker under the fixed ad word
 * SCREEN_TRANSITION. It uses `?.`, so each notification is skipped when no decision maker is set.
 * Display and hide first resolve the ad unit through the MaxController by ad unit id. If no unit
 * matches, they return early and notify nobody. On display, an interstitial unit with IT caching
 * V3 enabled also updates the controller's name map and fires view CPM tracking before the
 * decision maker is told, and screenAfterAppPause becomes screen_transition.
 */
package `in`.mellavo.admon.mediation.max.model.screenTransitionAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.Logger

public class ScreenTransitionController(maxController: MaxController) {

    private val _maxController: MaxController = maxController

    public fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "sta: onStaAdClicked called for placement: ${ad.placement}"
        )
        val adWordName = "SCREEN_TRANSITION"
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdClicked(adWordName)
    }

    public fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d(
            "Mediation: Max:",
            "sta: onStaAdDisplayFailed called for placement: ${ad.placement}, error: $error"
        )
        val adWordName = "SCREEN_TRANSITION"
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdDisplayFailed(
            adWordName,
            error
        )
    }

    public fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "sta: onStaAdDisplayed called for placement: ${ad.placement}, network: ${ad.networkName}"
        )
        // A null result means the MaxController has no unit for this id. The early return below
        // then skips the decision maker and screenAfterAppPause as well as the caching update.
        val adUnit = _maxController.getAdUnitForAdUnitId(ad.adUnitId)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "sta: onAdDisplayedLogic: adUnit not found for adUnitId: ${ad.adUnitId}"
            )
            return
        } else {
            // ad type 1 is interstitial
            if (adUnit.mediationAdType == 1) {
                // Type 1 is not enough on its own: the unit must also be an AdUnitIt. A type-1
                // unit of any other class goes straight to the decision maker with no map update
                // or CPM tracking.
                if (adUnit is AdUnitIt) {
                    if (_maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
                        _maxController.updateNameToAdUnitMap(adUnit)
                        _maxController.fireItViewCpmTracking(ad)
                    }
                }
            }
        }
        val adWordName = "SCREEN_TRANSITION"
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdDisplayed(adWordName)
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause =
            "screen_transition"
    }

    public fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "sta: onStaAdHidden called for placement: ${ad.placement}"
        )
        // Unlike click and display-failed, hiding needs a known ad unit. An unknown id logs an
        // error, and the decision maker never gets onAdHidden for it.
        val adUnit = _maxController.getAdUnitForAdUnitId(ad.adUnitId)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "sta: onAdHiddenLogic: adUnit not found for adUnitId: ${ad.adUnitId}"
            )
            return
        }
        adUnit.mediationAdType
        val adWordName = "SCREEN_TRANSITION"
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdHidden(adWordName)
    }
}
