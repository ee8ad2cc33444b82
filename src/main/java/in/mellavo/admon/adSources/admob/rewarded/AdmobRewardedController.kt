/*
 * Routes rewarded-ad load and show requests for AdMob by ad unit name to one AdmobRewardedModel
 * per name, and forwards each model's lifecycle events (load, open, impression, click, close,
 * failures, revenue, reward) to AdmobAds. The map of models is the only state it holds.
 * loadRewardedAd must have been called for a name before showAd can return true, because showAd
 * only looks up models that a load created.
 */
package `in`.mellavo.admon.adSources.admob.rewarded

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class AdmobRewardedController(private val admobAds: AdmobAds) {
    /**
     * Keyed by AdUnit.name; a model is created on the first load for a name and kept for later
     * loads and shows of that name.
     */
    private val rewardedAds = mutableMapOf<String, AdmobRewardedModel>()

    fun isAdAvailable(adUnitName: String): Boolean {
        // A name that was never loaded has no entry, so this reports false.
        return rewardedAds[adUnitName]?.isRewardedAdLoaded() ?: false
    }

    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "admob: rewarded: sending load call: ${adUnit.name}")

        return try {
            // Reusing the stored model keeps its cached callbacks and flags tied to the same name,
            // so a reload replaces the ad inside one model rather than creating a second model.
            val rewardedModel = rewardedAds[adUnit.name] ?: AdmobRewardedModel(this, adUnit.name)
            rewardedAds[adUnit.name] = rewardedModel
            // True only means the load request was posted; the result arrives later through
            // onAdLoaded or onAdFailedToLoad.
            rewardedModel.loadRewardedAd(adUnit)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            false
        }
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        admobAds.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        admobAds.onAdImpression(adUnitName, adData)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "admobRewardedController: rewarded: onAdLoaded")
        admobAds.onAdLoaded(adUnitName, adData)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName, revenue, adData)
    }

    fun onUserEarnedReward(adUnitName: String, amount: Int, type: String) {
        // The SDK reward amount is an Int, widened here because AdmobAds takes a Double, so 5
        // becomes 5.0.
        admobAds.onUserEarnedReward(adUnitName, amount.toDouble(), type)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "admob: rewardedController: showAd: ${adUnit.name}")
        return try {
            // Without a prior load there is no model, so the show call is skipped and false is
            // returned.
            val rewardedModel = rewardedAds[adUnit.name] ?: return false
            if (rewardedModel.isRewardedAdLoaded()) {
                Logger.d("MultiMediation:", "admob: rewardedController: sending show call to rewardedModel")
                val result = rewardedModel.showRewardedAd()
                Logger.d(
                    "MultiMediation:",
                    "admob: rewardedController: showAd: $result, ${adUnit.name}"
                )
                return result
            }
            false
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            false
        }
    }
}
