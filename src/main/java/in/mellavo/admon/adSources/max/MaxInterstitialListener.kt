/*
 * Forwards AppLovin MAX interstitial callbacks to a MaxInterstitialController. Each callback looks
 * up the library's ad unit by the SDK ad unit id through MultiMediationDecisionMaker. If no unit
 * matches, the callback quietly returns. Otherwise the unit's name, the AdData built by
 * MaxFunctionality.getAdInfoFromAdObj and the reported revenue are passed on where relevant.
 * Exceptions in most callbacks are sent to admonConfig.logException instead of reaching the SDK.
 */
package `in`.mellavo.admon.adSources.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.interstitial.MaxInterstitialController
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

internal class MaxInterstitialListener(private val interstitialController: MaxInterstitialController) :
    MaxAdListener {
    override fun onAdLoaded(ad: MaxAd) {
        try {
            Logger.d("MultiMediation:", "max: interstitial: onAdLoaded")
            // AdData is built before the ad unit lookup, so it is computed even when the lookup
            // returns early.
            val adData: AdData  = MaxFunctionality.getAdInfoFromAdObj(ad)
            // Events for ad unit ids not known to MultiMediationDecisionMaker are dropped without
            // any call to the controller.
            val _adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
            interstitialController.onAdLoaded(_adUnit.name, adData, ad.revenue)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdLoadFailed(unitSDKAdID: String, adError: MaxError) {
        try {
            // On load failure only the SDK ad unit id string is available, so the lookup uses it
            // instead of a MaxAd.
            val _adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(unitSDKAdID) ?: return
            Logger.d(
                "MultiMediation:",
                "max: interstitial: onAdFailedToLoad: ${_adUnit.name} error: ${adError.message}"
            )
            interstitialController.onAdFailedToLoad(_adUnit.name, adError.message)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdDisplayed(ad: MaxAd) {
        try {
            Logger.d("MultiMediation:", "max: interstitial: onAdDisplayed")
            val adData: AdData = MaxFunctionality.getAdInfoFromAdObj(ad)
            val _adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
            // The SDK's displayed event is reported to the controller as an impression, together
            // with the ad's revenue.
            interstitialController.onAdImpression(_adUnit.name, adData, ad.revenue)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdHidden(ad: MaxAd) {
        try {
            Logger.d("MultiMediation:", "max: interstitial: onAdHidden")
            val _adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
            // Hidden, meaning the user closed the full-screen ad, is reported as onAdClosed.
            interstitialController.onAdClosed(_adUnit.name)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdDisplayFailed(ad: MaxAd, adError: MaxError) {
        try {
            Logger.d(
                "MultiMediation:",
                "max: interstitial: onAdFailedToShowFullScreenContent: ${adError.message}"
            )
            val _adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
            // Only the error message is passed on; the MaxError code does not reach the
            // controller.
            interstitialController.onAdDisplayFailed(_adUnit.name, adError.message)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdClicked(ad: MaxAd) {
        Logger.d("MultiMediation:", "max: interstitial: onAdClicked")
        val _adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
        interstitialController.onAdClicked(_adUnit.name)
    }

}
