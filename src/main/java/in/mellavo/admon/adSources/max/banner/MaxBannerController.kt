/*
 * Keeps one MaxBannerModel per ad-unit name and sends load, show, hide and availability requests
 * to it, while passing the model's ad events back to MaxAds. A model is created on the first load
 * of a name, so show, hide and isAdAvailable return false for names never loaded. Load and show
 * both read the auto-refresh flag from the decision maker's banner model. switchAttachedActivity
 * first sets the shared flutter-activity flag, then asks each stored model to move its view.
 */
package `in`.mellavo.admon.adSources.max.banner

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.MaxFunctionality
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import java.util.Locale

class MaxBannerController(private val maxAds: MaxAds, private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Keyed by AdUnit.name, not adUnitId, so a later load with the same name reuses the stored
     * model and its existing ad view.
     */
    private val bannerAds = mutableMapOf<String, MaxBannerModel>()
    /**
     * True only means the hide was handed to the model, which posts it to the UI thread, so the
     * view may still be visible when this returns.
     */
    fun hideBannerAd(adUnitName: String): Boolean {
        return try {
            val maxBannerModel = bannerAds.get(adUnitName) ?: return false
            maxBannerModel.hideBannerAd()
            true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exeption occurred", e)
            false
        }
    }

    fun isAdAvailable(adUnitName: String): Boolean {
        val maxBannerModel = bannerAds.get(adUnitName)
        // False both for an unknown name and for a model whose last load failed or has not
        // finished yet.
        return maxBannerModel?.isBannerLoaded ?: false
    }

    fun loadBannerAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "sending load call to adUnit " + adUnit.name + " another try")
        Logger.d("MultiMediation:", "max: banner: sending load call: " + adUnit.name)
        return try {
            var maxBannerModel = bannerAds.get(adUnit.name)
            if (maxBannerModel == null) {
                // The new model is stored only after the external custom adapter call below, so if
                // that call throws, the model is dropped and false is returned.
                maxBannerModel = MaxBannerModel(this, maxAds, adUnit.name)
            }

            // Call external custom adapter
            ExternalCustomAdapterController.instance.processLoadAdEvent(adUnit.adUnitId, 2)
            bannerAds.put(adUnit.name, maxBannerModel)
            // The result says whether the load was scheduled, not whether an ad arrived; the
            // outcome comes later through onAdLoaded or onAdFailedToLoad.
            maxBannerModel.loadBannerAd(adUnit, decisionMaker.bannerAdModel.shouldAutoRefreshBanners())
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exeption occurred", e)
            false
        }
    }

    fun onAdClicked(adUnitName: String) {
        maxAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        maxAds.onAdClosed(adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, error: String) {
        maxAds.onAdDisplayFailed(adUnitName, error)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        maxAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) {
        maxAds.onAdImpression(adUnitName, adData, revenue)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double) {
        maxAds.onAdLoaded(adUnitName, adData, revenue)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        maxAds.onAdOpened(adUnitName)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        return try {
            Logger.d("MultiMediation:", "flutterBanners: show reached multi max")
            Logger.d("MultiMediation:", "max: banner: showAd: " + adUnit.name)
            val maxBannerModel = bannerAds.get(adUnit.name)
            if (maxBannerModel == null) {
                return false
            }
            if (maxBannerModel.isBannerLoaded) {
                // Case-insensitive substring match on the network that served the loaded ad; only
                // a match sends the show call to the external custom adapter.
                if (adUnit.loadedNetwork.lowercase(Locale.ROOT).contains("psmaxcustomadapter")) {
                    // Call external custom adapter
                    ExternalCustomAdapterController.instance.sendBannerShowCall()
                }
                // True here means the show was posted to the UI thread; the view becomes visible
                // afterwards.
                val showAdStatus = maxBannerModel.showBannerAd(decisionMaker.bannerAdModel.shouldAutoRefreshBanners())
                Logger.d("MultiMediation:", "banner: maxBannerController: showAdStatus: " + showAdStatus + ", " + adUnit.name)
                return showAdStatus
            }
            // not loaded yet
            false
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "flutterBanners: exception $e")
            Logger.e("MultiMediation:", "Exeption occurred", e)
            false
        }
    }

    /**
     * Always returns true; each model sets the same flag again before it moves its own view.
     */
    fun switchAttachedActivity(flutter: Boolean): Boolean {
        MaxFunctionality.setUseFlutterActivityForBanners(flutter)
        for (maxBannerModel in bannerAds.values) {
            maxBannerModel.switchAttachedActivity(flutter)
        }
        return true
    }
}
