/*
 * Routes MAX callbacks for ads shown after user inactivity to the app-wide feature controller and
 * the single-mediation decision maker, tagging each report "AD_ON_INACTIVITY". Display-failed and
 * hidden events notify the inactivity feature before the decision maker, and the decision-maker
 * step is skipped whenever it is null.
 */
package `in`.mellavo.admon.mediation.max.model.adsOnInactivity

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.Logger

class AdsOnInactivityController(maxController: MaxController) {
    private val _maxController: MaxController = maxController

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "AdsOnInactivity: onAdClickedLogic called for placement: " + ad.placement)
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdClicked("AD_ON_INACTIVITY")
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "AdsOnInactivity: onAdDisplayFailedLogic called for placement: " + ad.placement + ", error: " + error)

        AdmonMediation.instance.featureController.adsOnInactivity.onAdDisplayFailed()
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdDisplayFailed("AD_ON_INACTIVITY", error)
    }

    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "AdsOnInactivity: onAdDisplayedLogic called for placement: " + ad.placement + ", network: " + ad.networkName)

        // When the id cannot be resolved the method returns early, so neither screenAfterAppPause
        // nor onAdDisplayed is updated.
        val adUnit = _maxController.getAdUnitForAdUnitId(ad.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "AdsOnInactivity: onAdDisplayedLogic: adUnit not found for adUnitId: " + ad.adUnitId)
            return
        }

        // mediation ad type 1 is interstitial
        if (adUnit.mediationAdType == 1 && adUnit is AdUnitIt &&
                _maxController.maxFeatureControllerInstance.itCachingV3.isFeatureEnabled()) {
            _maxController.updateNameToAdUnitMap(adUnit)
            _maxController.fireItViewCpmTracking(ad)
        }

        // Recorded for every displayed inactivity ad whose unit was found, whatever its type.
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "ad_on_inactivity"
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdDisplayed("AD_ON_INACTIVITY")
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "AdsOnInactivity: onAdHiddenLogic called for placement: " + ad.placement)
        AdmonMediation.instance.featureController.adsOnInactivity.onAdHidden()
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdHidden("AD_ON_INACTIVITY")
    }
}
