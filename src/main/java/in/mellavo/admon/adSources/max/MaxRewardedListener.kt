/*
 * Forwards AppLovin MAX rewarded-ad callbacks to a MaxRewardedController, following the same
 * pattern as the interstitial listener plus a reward event. Every callback first resolves the SDK
 * ad unit id to the library's ad unit through MultiMediationDecisionMaker. If the id is unknown,
 * the callback returns without reaching the controller. Load and display events also pass AdData
 * from MaxFunctionality.getAdInfoFromAdObj and the ad's revenue. Exceptions in the wrapped
 * callbacks go to admonConfig.logException so they never reach the SDK.
 */
package `in`.mellavo.admon.adSources.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.rewarded.MaxRewardedController
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

internal class MaxRewardedListener(private val rewardedController: MaxRewardedController) : MaxRewardedAdListener {
    override fun onAdLoaded(ad: MaxAd) {
        try {
            Logger.d("MultiMediation:", "max: rewarded: onAdLoaded")
            val adData: AdData  = MaxFunctionality.getAdInfoFromAdObj(ad)
            // An unmatched ad unit id ends the callback here, so the controller never learns of
            // the loaded ad.
            val _adUnit =
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
            rewardedController.onAdLoaded(_adUnit.name, adData, ad.revenue)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdLoadFailed(unitSDKAdID: String, adError: MaxError) {
        try {
            // The failure callback receives the SDK ad unit id string directly, so it is resolved
            // without a MaxAd.
            val _adUnit =
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(unitSDKAdID) ?: return
            Logger.d(
                "MultiMediation:",
                "max: rewarded: onAdFailedToLoad: ${_adUnit.name} error: ${adError.message}"
            )
            rewardedController.onAdFailedToLoad(_adUnit.name, adError.message)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdDisplayed(ad: MaxAd) {
        try {
            Logger.d("MultiMediation:", "max: rewarded: onAdDisplayed")
            val adData: AdData = MaxFunctionality.getAdInfoFromAdObj(ad)
            val _adUnit =
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
            // A displayed rewarded ad counts as an impression for the controller, with the revenue
            // reported by MAX.
            rewardedController.onAdImpression(_adUnit.name, adData, ad.revenue)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdClicked(ad: MaxAd) {
        Logger.d("MultiMediation:", "max: rewarded: onAdClicked")
        val _adUnit =
            MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
        rewardedController.onAdClicked(_adUnit.name)
    }

    override fun onAdHidden(ad: MaxAd) {
        try {
            Logger.d("MultiMediation:", "max: rewarded: onAdHidden")
            val _adUnit =
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
            // Hidden, meaning the full-screen ad was dismissed, reaches the controller as
            // onAdClosed whether or not a reward was granted.
            rewardedController.onAdClosed(_adUnit.name)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onAdDisplayFailed(ad: MaxAd, adError: MaxError) {
        try {
            Logger.d(
                "MultiMediation:",
                "max: rewarded: onAdFailedToShowFullScreenContent: ${adError.message}"
            )
            val _adUnit =
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
            // Only the error message reaches the controller; the MaxError code is dropped.
            rewardedController.onAdDisplayFailed(_adUnit.name, adError.message)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    override fun onUserRewarded(ad: MaxAd, maxReward: MaxReward) {
        Logger.d("MultiMediation:", "max: rewarded: onUserRewarded")
        val _adUnit =
            MultiMediationDecisionMaker.instance.getAdUnitForAdUnitId(ad.adUnitId) ?: return
        // The MaxReward's label and amount are not forwarded; the controller receives only the ad
        // unit name.
        rewardedController.onUserEarnedReward(_adUnit.name)
    }

}
