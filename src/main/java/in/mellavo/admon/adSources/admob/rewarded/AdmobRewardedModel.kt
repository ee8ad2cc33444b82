/*
 * Holds a single AdMob RewardedAd for one ad unit name and reports its events to
 * AdmobRewardedController. loadRewardedAd posts a request onto the UI thread. Its load callback
 * then stores the ad, marks it loaded, attaches display and revenue listeners, and notifies the
 * controller. showRewardedAd posts the show call, and the display callbacks report opening,
 * impressions and clicks. Dismissal or any failure calls destroyRewardedAd, which drops the ad,
 * its listeners, the cached callback objects and both flags, so another load is needed before the
 * next show.
 */
package `in`.mellavo.admon.adSources.admob.rewarded

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class AdmobRewardedModel(
    private val rewardedController: AdmobRewardedController,
    private val adUnitName: String
) {
    /**
     * This is what isRewardedAdLoaded reports. It is set true only in onAdLoaded and cleared only
     * by destroyRewardedAd.
     */
    private var isLoaded = false
    /**
     * Written inside runOnUiThread blocks and SDK callbacks, but read by showRewardedAd on
     * whatever thread calls it.
     */
    @Volatile
    private var rewardedAd: RewardedAd? = null
    private var isCurrentlyBeingShown = false

    private var loadCallbacks: RewardedAdLoadCallback? = null

    /**
     * Returns the cached callback or builds and caches a new one. Because destroyRewardedAd nulls
     * the cache, a load that follows a destroy gets a fresh object.
     */
    private fun getLoadCallbacks() = loadCallbacks ?: object : RewardedAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedAd) {
            Logger.d("MultiMediation:", "admob: rewarded: onAdLoaded")
            rewardedAd = ad
            isLoaded = true
            isCurrentlyBeingShown = false
            // The display and revenue listeners are attached when the ad arrives, so events from a
            // later show reach the controller.
            rewardedAd?.fullScreenContentCallback = getDisplayCallbacks()
            val adInfo = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
            rewardedAd?.onPaidEventListener = getRevenueCallbacks()
            rewardedController.onAdLoaded(adUnitName, adInfo)
            System.gc()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            Logger.d("MultiMediation:", "admob: rewarded: onAdFailedToLoad: $adUnitName error: ${error.message}")
            // Clearing here also resets isLoaded, so isAdAvailable answers false after a failed
            // load.
            destroyRewardedAd()
            rewardedController.onAdFailedToLoad(adUnitName, error.message)
        }
    }.also { loadCallbacks = it }

    // display (show) callbacks
    private var displayCallbacks: FullScreenContentCallback? = null

    private fun getDisplayCallbacks() = displayCallbacks ?: object : FullScreenContentCallback() {
        override fun onAdClicked() {
            Logger.d("MultiMediation:", "admob: rewarded: onAdClicked")
            rewardedController.onAdClicked(adUnitName)
        }

        override fun onAdDismissedFullScreenContent() {
            Logger.d("MultiMediation:", "admob: rewarded: onAdDismissedFullScreenContent")
            // Once dismissed, the ad cannot be shown again; isLoaded goes false and a new
            // loadRewardedAd is required.
            destroyRewardedAd()
            rewardedController.onAdClosed(adUnitName)
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            Logger.d("MultiMediation:", "admob: rewarded: onAdFailedToShowFullScreenContent: ${error.message}")
            destroyRewardedAd()
            rewardedController.onAdDisplayFailed(adUnitName, error.message)
        }

        override fun onAdImpression() {
            Logger.d("MultiMediation:", "admob: rewarded: onAdImpression")
            // ad was shown (impression)
            rewardedController.onAdImpression(adUnitName, AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo))
        }

        override fun onAdShowedFullScreenContent() {
            Logger.d("MultiMediation:", "admob: rewarded: onAdShowedFullScreenContent")
            // Same flag that showRewardedAd sets after calling show.
            isCurrentlyBeingShown = true
            rewardedController.onAdOpened(
                adUnitName,
                AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
            )
        }
    }.also { displayCallbacks = it }

    private var revenueCallbacks: OnPaidEventListener? = null
    private fun getRevenueCallbacks() = revenueCallbacks ?: OnPaidEventListener { adValue: AdValue ->
        Logger.d("MultiMediation:", "adRevenueReceived for rewarded")
        val adData = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
        Logger.d("MultiMediation:", "adRevenueReceived value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.precisionType}")
        // valueMicros is in millionths of the currency unit, so 2500 micros is reported as 0.0025.
        rewardedController.onRevenuePaid(adUnitName, adValue.valueMicros / 1000000.00, adData)
    }.also { revenueCallbacks = it }

    fun destroyRewardedAd() {
        Logger.d("MultiMediation:", "admob: rewarded: destroyRewardedAd")
        try {
            // Ensure operations run on the UI thread
            val activity = AdmonMediationSettings.instance.activity!!
            activity.runOnUiThread {
                rewardedAd?.let { ad ->
                    ad.fullScreenContentCallback = null
                    ad.onPaidEventListener = null
                }
                rewardedAd = null
            }
        } catch (e: Exception) {
            // Last resort cleanup
            Logger.e("MultiMediation:", "admob: rewarded: Error during destroy, forcing cleanup", e)
            try {
                rewardedAd?.let { ad ->
                    ad.fullScreenContentCallback = null
                    ad.onPaidEventListener = null
                }
                rewardedAd = null
            } catch (criticalError: Exception) {
                Logger.e("MultiMediation:", "admob: rewarded: Critical cleanup error: ${criticalError.message}")
            }
        }
        // Always clear all resources
        loadCallbacks = null
        // These caches and flags are reset on both paths, whether or not the UI-thread block was
        // posted.
        displayCallbacks = null
        revenueCallbacks = null
        // Resetting isLoaded here is what makes the controller report no ad after a close, a
        // failure or the start of a new load.
        isLoaded = false
        isCurrentlyBeingShown = false
        System.gc()
    }

    fun isRewardedAdLoaded(): Boolean {
        return isLoaded
    }

    fun loadRewardedAd(adUnitObj: AdUnit?): Boolean {
        return try {
            // With no activity, no request is made and the caller gets false.
            val activity = AdmonMediationSettings.instance.activity ?: return false
            val adUnitId = adUnitObj
            if (adUnitId == null) {
                Logger.d("MultiMediation:", "admob: rewarded: adUnitId is empty, returning. : $adUnitName")
                return false
            }

            // The request is built and sent on the UI thread, so the true returned below only
            // means it was posted.
            activity.runOnUiThread {
                AdmobFunctionality.createAdRequestWithConsentParams(adUnitId.cpmFloor, adUnitName).build()
                    .let { adRequest ->
                        destroyRewardedAd()
                        RewardedAd.load(activity, adUnitId.adUnitId, adRequest, getLoadCallbacks())
                    }
            }
            true
        } catch (e: Exception) {
            destroyRewardedAd()
            Logger.d("MultiMediation:", "admob: rewarded: error - ${e.message}")
            false
        }
    }

    fun showRewardedAd(): Boolean {
        Logger.d("MultiMediation:", "admob: rewarded: gotShowCall to rewarded: $adUnitName")
        // Both the ad object and the loaded flag must be present, so a show after a destroy, or
        // before onAdLoaded, returns false at once.
        if (rewardedAd == null || isLoaded != true) {
            return false
        }

        try {
            val activity = AdmonMediationSettings.instance.activity ?: return false
            activity.runOnUiThread {
                try {
                    System.gc()
                    Logger.d("MultiMediation:", "admob: rewarded: showing rewarded ad")
                    // The reward lambda forwards the SDK's amount and type to the controller each
                    // time the user earns the reward.
                    rewardedAd?.show(activity) { rewardItem ->
                        Logger.d("MultiMediation:", "admob: rewarded: user earned reward: ${rewardItem.amount} ${rewardItem.type}")
                        rewardedController.onUserEarnedReward(
                            adUnitName, rewardItem.amount, rewardItem.type
                        )
                    }
                    isCurrentlyBeingShown = true
                } catch (e: Exception) {
                    Logger.d("MultiMediation:", "admob: rewarded: gotShowCall to rewarded: exception: $e")
                    destroyRewardedAd()
                }
            }
            // True means only that the show was posted to the UI thread. A display failure arrives
            // later through onAdFailedToShowFullScreenContent, and an exception inside the block
            // only destroys the ad.
            return true
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "admob: rewarded: gotShowCall to rewarded: exception $e")
            destroyRewardedAd()
            return false
        }
    }
}
