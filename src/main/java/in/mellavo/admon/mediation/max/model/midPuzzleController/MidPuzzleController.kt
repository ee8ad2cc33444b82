/*
 * Forwards the mid-puzzle interstitial's lifecycle callbacks to the shared mediation decision
 * maker, after logging them, under the fixed ad word MID_INTERSTITIAL. All four methods reach the
 * decision maker through the AdmonMediation singleton with `!!`, so each one throws if no decision
 * maker has been set. onAdDisplayedLogic also stores mid_puzzle in
 * mediationData.screenAfterAppPause.
 */
package `in`.mellavo.admon.mediation.max.model.midPuzzleController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.util.Logger

class MidPuzzleController(maxController: MaxController) {

    private val _maxController: MaxController = maxController

    init {
        Logger.d(
            "Mediation: Max:",
            "MidPuzzleAds: mid puzzle controller initialized"
        )
    }

    public fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MidPuzzleAds: onAdClickedLogic called for placement: ${ad.placement}"
        )
        val adWordName = "MID_INTERSTITIAL"
        // The decision maker is told the ad word, not the placement or ad unit name. Every event
        // in this class uses the same value, so they all count against one ad type.
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdClicked(adWordName)
    }

    public fun onAdDisplayFailedLogic(adUnitName: String, error: String) {
        Logger.d(
            "Mediation: Max:",
            "MidPuzzleAds: onAdDisplayFailedLogic called for placement: $adUnitName, error: $error"
        )
        val adWordName = "MID_INTERSTITIAL"
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
            adWordName,
            error
        )
    }

    public fun onAdDisplayedLogic(adUnitName: String) {
        Logger.d(
            "Mediation: Max:",
            "MidPuzzleAds: onAdDisplayedLogic called for placement: $adUnitName"
        )
        val adWordName = "MID_INTERSTITIAL"
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayed(adWordName)
        // This is set only after onAdDisplayed returns. If that call throws, the field keeps its
        // previous value.
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause =
            "mid_puzzle"
    }

    public fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MidPuzzleAds: onAdHiddenLogic called for placement: ${ad.placement}"
        )
        val adWordName = "MID_INTERSTITIAL"
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdHidden(adWordName)
    }
}
