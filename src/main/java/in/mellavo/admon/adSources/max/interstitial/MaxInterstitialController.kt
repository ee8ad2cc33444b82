/*
 * Keeps one MaxInterstitialModel per ad unit name and routes load and show requests to it. It also
 * relays the model's ad events back to MaxAds. A model is created on the first load of a name and
 * reused on later loads. Closing, display failure and load failure destroy the model's ad but keep
 * its map entry. showAd returns false for a name that was never loaded or whose ad is not ready,
 * so a load must come first.
 */
package `in`.mellavo.admon.adSources.max.interstitial

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class MaxInterstitialController(private val maxAds: MaxAds) {

    /**
     * Keyed by AdUnit.name, not by ad unit id. Entries are never removed, so each name holds at
     * most one model for the controller's lifetime.
     */
    private val interstitialAds: MutableMap<String, MaxInterstitialModel> = mutableMapOf()

    /**
     * Only the model's ad is destroyed. A name with no entry does nothing but still logs.
     */
    private fun destroyInterstitialAd(adUnitName: String) {
        try {
            val model = interstitialAds[adUnitName]
            model?.destroyInterstitialAd()
            Logger.d(
                "MultiMediation:",
                "max: interstitialController: destroyed interstitial ad: $adUnitName"
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitial: max", e)
        }
    }

    fun isAdAvailable(adUnitName: String): Boolean {
        // False both when no model exists for the name and when its ad is not ready.
        return interstitialAds[adUnitName]?.isInterstitialLoaded() ?: false
    }

    fun loadInterstitialAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d(
                "MultiMediation:",
                "max: interstitialController: sending load call: ${adUnit.name}"
            )
            // Reusing the model is enough, because the model destroys any previous ad before it
            // builds a new one.
            val interstitialModel = interstitialAds[adUnit.name] ?: MaxInterstitialModel(
                this,
                maxAds,
                adUnit.name
            )
            interstitialAds[adUnit.name] = interstitialModel

            ExternalCustomAdapterController.instance
                .processLoadAdEvent(adUnit.adUnitId, 1)

            // The model returns true once its UI work is queued, not once the ad has loaded. The
            // load outcome arrives later through onAdLoaded or onAdFailedToLoad.
            return interstitialModel.loadInterstitialAd(adUnit)
        } catch (e: Exception) {
            // Any exception here, including one from building the model, makes the method return
            // false.
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun onAdClicked(adUnitName: String) {
        maxAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        // The ad is destroyed before MaxAds is told, so isAdAvailable already reports false for
        // this name during the callback.
        destroyInterstitialAd(adUnitName)
        maxAds.onAdClosed(adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        destroyInterstitialAd(adUnitName)
        maxAds.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        // Same order as onAdClosed: after a failed load the entry is left with no ad until the
        // next load.
        destroyInterstitialAd(adUnitName)
        maxAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData, tnow: Double) {
        maxAds.onAdImpression(adUnitName, adData, tnow)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData, tnow: Double) {
        Logger.d("MultiMediation:", "admobInterController: interstitial: onAdLoaded")
        maxAds.onAdLoaded(adUnitName, adData, tnow)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("MultiMediation:","max: interstitialController: showAd: ${adUnit.name}")
            // No model means this name was never loaded.
            val interstitialModel = interstitialAds[adUnit.name] ?: return false
            if (interstitialModel.isInterstitialLoaded()) {
                Logger.d(
                    "MultiMediation:",
                    "max: interstitialController: sending show call to interstitialModel"
                )
                val resultShow = interstitialModel.showInterstitialAd()
                Logger.d(
                    "MultiMediation:",
                    "max: interstitialController: showAd: $resultShow, ${adUnit.name}"
                )
                return resultShow
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        // Reached when the ad is not ready or an exception was caught.
        return false
    }
}
