/*
 * Adapts the Google Mobile Ads interstitial and rewarded formats to NetworkInterface, reporting
 * every result back through NetworkCallbackInterface with the network code "am". A load checks
 * that the SDK is initialized and records the request id. It then hops to the UI thread, drops any
 * previous ad of that format, stores the floor and starts the SDK load. The load callback stores
 * the ad, attaches display and paid-event callbacks, and reports onAdLoaded with the stored floor.
 * Show methods present the stored ad on the UI thread, and dismissal or a show failure clears it
 * again. Interstitial is ad type 1 and rewarded is 3 throughout; instanceRequestId is shared by
 * both formats, and shouldGrantReward links the reward listener to the dismiss callback.
 */
package `in`.mellavo.admon.networks

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.adSources.admob.MediationInitCallback
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

class AdmobNet : NetworkInterface {

    /**
     * Holds -1 until a load or setInstanceRequestId sets it, and destroy resets it to -1. Both
     * formats share this one field, so loading a rewarded ad after an interstitial replaces the
     * id. The callbacks read it when an event fires, not when the load started.
     */
    private var instanceRequestId: Int = -1
    /**
     * These four fields cache the callback objects most recently built by the get*Callbacks
     * methods; each of those methods nulls its field and builds a fresh object.
     */
    private var revenueCallbacks: OnPaidEventListener? = null
    private var displayCallbacks: FullScreenContentCallback? = null
    private var interstitialLoadCallbacks: InterstitialAdLoadCallback? = null
    private var rewardedLoadCallbacks: RewardedAdLoadCallback? = null
    /**
     * Set only by the load callbacks' onAdLoaded and cleared by the destroy methods; null here
     * means isAdLoaded reports nothing ready for that format.
     */
    internal var interstitialAd: InterstitialAd? = null
    internal var rewardedAd: RewardedAd? = null
    /**
     * Reset to false before each rewarded show and set to true by the SDK's reward listener; the
     * dismiss callback reads it to decide on onUserRewarded.
     */
    internal var shouldGrantReward=false
    /**
     * These hold the floor passed to the last load of each format; onAdLoaded and getRevenue
     * report them, and destroy(adType) resets them to 0.0, while destroyInterstitialAd and
     * destroyRewardedAd leave them alone.
     */
    internal var itLoadedRevenue = 0.0
    internal var rvLoadedRevenue = 0.0

    /**
     * Clearing is posted to the UI thread: when called from the UI thread it runs inline,
     * otherwise interstitialAd may still be set right after this returns. With no activity set,
     * the ?. skips everything and nothing is cleared.
     */
    internal fun destroyInterstitialAd() {
        Logger.d("PostBid:", "admob: interstitial: destroyInterstitialAd")
        try {
            AdmonMediationSettings.instance.activity?.runOnUiThread {
                interstitialAd?.let {
                    // Callbacks are detached before the reference is dropped so the old ad cannot
                    // fire into the callbacks of a later load.
                    it.fullScreenContentCallback = null
                    it.onPaidEventListener = null
                }
                interstitialAd = null
            }
        } catch (e: Exception) {
            // If posting throws, the same clearing is done directly on the calling thread.
            Logger.e("PostBid:", "Exception occurred", e)
            try {
                interstitialAd?.let {
                    it.fullScreenContentCallback = null
                    it.onPaidEventListener = null
                }
                interstitialAd = null
            } catch (e: Exception) {
                Logger.d("PostBid:", "admob: interstitial: Critical cleanup error: ${e.message}")
            }
        }
    }

    /**
     * Rewarded twin of destroyInterstitialAd, with the same UI-thread posting, the same
     * no-activity case and the same fallback.
     */
    internal fun destroyRewardedAd() {
        Logger.d("PostBid:", "admob: rewarded: destroyRewardedAd")
        try {
            AdmonMediationSettings.instance.activity?.runOnUiThread {
                rewardedAd?.let {
                    it.fullScreenContentCallback = null
                    it.onPaidEventListener = null
                }
                rewardedAd = null
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            try {
                rewardedAd?.let {
                    it.fullScreenContentCallback = null
                    it.onPaidEventListener = null
                }
                rewardedAd = null
            } catch (e: Exception) {
                Logger.d("PostBid:", "admob: rewarded: Critical cleanup error: ${e.message}")
            }
        }
    }

    /**
     * Returns true when the SDK is already initialized (onSdkInitialized is then called before
     * returning) or when initialization was started; it returns false only if an exception is
     * thrown.
     */
    override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
        try {
            if (AdmobAds.admobFunctionality.isAdmobInitialized) {
                Logger.d("PostBid:", "PbAdmob: initialize: already initialized")
                networkCallbacks.onSdkInitialized("am")
                return true
            }

            // Consent is applied before initializeGoogleSdk, so the SDK starts with the current
            // consent state.
            val hasConsent = AdmonMediation.instance.admonConfig.hasConsent()
            AdmobFunctionality.setConsentStatus(hasConsent)
            Logger.d("PostBid:", "PbAdmob: initialize: initializing now")
            // Returns true once initialization starts; completion is reported through
            // MediationInitCallback.
            AdmobAds.admobFunctionality.initializeGoogleSdk(object : MediationInitCallback { override fun onInitialized() = networkCallbacks.onSdkInitialized("am") })
            return true
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            return false
        }
    }

    /**
     * True means the load was queued on the UI thread, not that an ad loaded; the outcome arrives
     * through onAdLoaded or onAdLoadFailed. With no activity set, it returns false without
     * touching any state.
     */
    override fun loadInterstitialAd(
        networkPlacementId: String,
        floor: Double,
        instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            Logger.d(
                "PostBid:",
                "PbAdmob: interstitial: load: starting with placementId: $networkPlacementId, floor: $floor, requestId: $instanceRequestId"
            )
            if (!AdmobAds.admobFunctionality.isAdmobInitialized) {
                Logger.d("PostBid:", "PbAdmob: interstitial: load: SDK not initialized, returning")
                return false
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            return false
        }
        try {
            AdmonMediationSettings.instance.activity?.let {
                // Set on the calling thread before posting, so getRequestId shows the new id at
                // once, even before the SDK load begins.
                this.instanceRequestId = instanceRequestId
                it.runOnUiThread {
                    // The floor is multiplied by 1000 and passed as a string; for example, floor
                    // 1.25 becomes "1250.0".
                    val adRequest =
                        AdmobFunctionality.createAdRequestWithConsentParams(
                            "${1000 * floor}",
                            networkPlacementId
                        ).build()
                    // This already runs on the UI thread, so runOnUiThread in
                    // destroyInterstitialAd runs inline and the old ad and its callbacks are gone
                    // before the new load starts.
                    destroyInterstitialAd()
                    // Stored after the destroy; onAdLoaded and getRevenue report this floor as the
                    // ad's revenue.
                    itLoadedRevenue=floor
                    Logger.d(
                        "PostBid:",
                        "PbAdmob: interstitial: load: sending load request to $networkPlacementId"
                    )
                    InterstitialAd.load(
                        it,
                        networkPlacementId,
                        adRequest,
                        getInterstitialLoadCallbacks(networkPlacementId, networkCallbacks)
                    )
                }
                return true
            }
        } catch (e: Exception) {
            // Only exceptions thrown while posting land here; the block that runs later on the UI
            // thread is outside this try.
            try {
                destroyInterstitialAd()
                Logger.e("PostBid:", "Exception occurred", e)
            } catch (e: Exception) {
                Logger.e("PostBid:", "Exception occurred", e)
            }
        }
        return false
    }

    /**
     * Banners are not supported here, so this always returns false, as does showBannerAd.
     */
    override fun loadBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    /**
     * Same flow as loadInterstitialAd, but it fills rewardedAd and rvLoadedRevenue and uses the
     * rewarded load callbacks.
     */
    override fun loadRewardedAd(
        networkPlacementId: String,
        floor: Double,
        instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            Logger.d(
                "PostBid:",
                "PbAdmob: rewarded: load: starting with placementId: $networkPlacementId, floor: $floor, requestId: $instanceRequestId"
            )
            if (!AdmobAds.admobFunctionality.isAdmobInitialized) {
                return false
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            return false
        }
        try {
            AdmonMediationSettings.instance.activity?.let {
                this.instanceRequestId = instanceRequestId
                it.runOnUiThread {
                    val adRequest =
                        AdmobFunctionality.createAdRequestWithConsentParams("${1000 * floor}", networkPlacementId).build()
                    destroyRewardedAd()
                    rvLoadedRevenue=floor
                    Logger.d(
                        "PostBid:",
                        "PbAdmob: rewarded: load: sending load request"
                    )
                    RewardedAd.load(
                        it,
                        networkPlacementId,
                        adRequest,
                        getRewardedLoadCallbacks(networkPlacementId, networkCallbacks)
                    )
                }
                return true
            }
        } catch (e: Exception) {
            try {
                destroyRewardedAd()
                Logger.e("PostBid:", "Exception occurred", e)
            } catch (e: Exception) {
                Logger.e("PostBid:", "Exception occurred", e)
            }
        }
        return false
    }

    /**
     * True means show was posted to the UI thread; whether the ad appeared is reported through the
     * display callbacks built in getDisplayCallbacks.
     */
    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        try {
            Logger.d(
                "PostBid:",
                "PbAdmob: interstitial: show: starting with placementId: $networkPlacementId"
            )
            if (!AdmobAds.admobFunctionality.isAdmobInitialized) {
                return false
            } else if (interstitialAd == null) {
                return false
            } else {
                AdmonMediationSettings.instance.activity?.let {
                    it.runOnUiThread {
                        // Read again inside the posted block because a destroy may have cleared
                        // the field after the null check above.
                        interstitialAd?.show(it)
                    }
                    return true
                }
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
        return false
    }

    override fun showBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    /**
     * True means show was posted; the reward, dismissal and failure arrive through the reward
     * listener and the display callbacks.
     */
    override fun showRewardedAd(networkPlacementId: String): Boolean {
        try {
            Logger.d(
                "PostBid:",
                "PbAdmob: rewarded: show: starting with placementId: $networkPlacementId"
            )
            if (!AdmobAds.admobFunctionality.isAdmobInitialized) {
                return false
            } else if (rewardedAd == null) {
                Logger.d(
                    "PostBid:",
                    "PbAdmob: rewarded: show: rewardedAd is null, returning"
                )
                return false
            } else {
                AdmonMediationSettings.instance.activity?.let {
                    // Reset before posting so that a reward earned in an earlier show cannot carry
                    // over into this one.
                    shouldGrantReward=false
                    it.runOnUiThread {
                        // The trailing lambda is the SDK's reward listener; it only sets the flag,
                        // and onUserRewarded is sent later on dismissal.
                        rewardedAd?.show(it) {
                            shouldGrantReward=true
                        }
                    }
                    return true
                }
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
        return false
    }

    /**
     * Gives the same answer as isAdLoaded, namely whether an ad object is held for that type; only
     * 1 and 3 are recognized.
     */
    override fun isAdActive(adType: Int): Boolean {
        return when (adType) {
            3 -> rewardedAd != null
            1 -> interstitialAd != null
            else -> {
                Logger.d(
                    "PostBid:",
                    "PbAdmob: isAdActive: unknown adType: $adType"
                )
                false
            }
        }
    }

    override fun isAdLoaded(adType: Int): Boolean {
        try {
            return when (adType) {
                3 -> rewardedAd != null
                1 -> interstitialAd != null
                else -> {
                    Logger.d(
                        "PostBid:",
                        "PbAdmob: isAdLoaded: unknown adType: $adType"
                    )
                    false
                }
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            return false
        }
    }

    /**
     * Only logs; no loss notice is passed on for this network.
     */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, revenue: Double) {
        Logger.d(
            "PostBid:",
            "PbAdmob: sendLossNotif: adType: $adType, winnerNetwork: $winnerNetwork, revenue: $revenue (Loss notification not available for Admob)"
        )
    }

    /**
     * An unknown adType skips the per-format cleanup but still clears displayCallbacks and resets
     * the request id.
     */
    override fun destroy(adType: Int) {
        try {
            Logger.d(
                "PostBid:",
                "PbAdmob: destroy: called for adType: $adType"
            )
            when (adType) {
                3 -> {
                    Logger.d(
                        "PostBid:",
                        "PbAdmob: destroy: destroying rewarded ad"
                    )
                    destroyRewardedAd()
                    rewardedLoadCallbacks = null
                    rvLoadedRevenue=0.0
                }

                1 -> {
                    Logger.d(
                        "PostBid:",
                        "PbAdmob: destroy: destroying interstitial ad"
                    )
                    destroyInterstitialAd()
                    interstitialLoadCallbacks = null
                    itLoadedRevenue=0.0
                }
            }

            // Cleared for every type because the display callback field serves both
            // formats.
            displayCallbacks = null

            // Reset for either type, even if the other format still holds a loaded ad that shares
            // this id.
            instanceRequestId = -1
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
    }

    /**
     * Delegates to the companion, which reads the same flag that the load and show guards check.
     */
    override fun isNetworkInitialized(): Boolean = isInitialized()

    override fun getRequestId(): Int {
        return instanceRequestId
    }

    /**
     * Returns the floor recorded at load time, not the paid-event value; it is 0.0 after
     * destroy(adType) or for an unknown type.
     */
    override fun getRevenue(adType: Int): Double {
        return when (adType) {
            3 -> {
                Logger.d(
                    "PostBid:",
                    "PbAdmob: getRevenue: rewarded: $rvLoadedRevenue"
                )
                rvLoadedRevenue
            }
            1 -> {
                Logger.d(
                    "PostBid:",
                    "PbAdmob: getRevenue: interstitial: $itLoadedRevenue"
                )
                itLoadedRevenue
            }
            else -> {
                Logger.d(
                    "PostBid:",
                    "PbAdmob: getRevenue: unknown adType: $adType"
                )
                0.0
            }
        }
    }

    /**
     * Returns the same field as getRequestId; the callbacks call this, so a value set through
     * setInstanceRequestId changes the id they report.
     */
    fun getInstanceRequestId(): Int = instanceRequestId

    fun setInstanceRequestId(instanceRequestId: Int) {
        this.instanceRequestId = instanceRequestId
    }

    private fun getInterstitialLoadCallbacks(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface
    ): InterstitialAdLoadCallback {
        Logger.d("PostBid:", "PbAdmob: interstitial: getInterstitialLoadCallbacks: creating callbacks for placement: $networkPlacementId")
        // A new callback object is built for each load, so it reports the placement id and
        // networkCallbacks of that load.
        interstitialLoadCallbacks = null
        // Because the field was just set to null, the elvis always takes its right side, and .also
        // then caches the new object.
        return interstitialLoadCallbacks ?: object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                Logger.d("PostBid:", "PbAdmob: interstitial: onAdLoaded: ad loaded successfully for placement: $networkPlacementId")
                // The ad is stored before the callbacks are attached, so each loaded interstitial
                // carries display and paid callbacks bound to this load's placement and
                // networkCallbacks.
                interstitialAd = ad
                Logger.d("PostBid:", "PbAdmob: interstitial: onAdLoaded: ad instance assigned")
                interstitialAd?.fullScreenContentCallback = getDisplayCallbacks(networkPlacementId, networkCallbacks, 1)
                interstitialAd?.onPaidEventListener = getRevenueCallbacks(networkPlacementId, networkCallbacks, 1)
                Logger.d("PostBid:", "PbAdmob: interstitial: onAdLoaded: display callbacks attached")
                // The creativeId and networkName taken from the response info are passed on with
                // the load result.
                val adInfo = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                // The reported revenue is the floor stored at load; a load with floor 2.0 reports
                // 2.0 here.
                networkCallbacks.onAdLoaded(networkPlacementId, itLoadedRevenue, "am", adInfo.creativeId, adInfo.networkName)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                Logger.d("PostBid:", "PbAdmob: interstitial: onAdFailedToLoad: placement: $networkPlacementId, errorCode: ${error.code}, errorMessage: ${error.message}")
                // Cleanup is requested before the failure is reported, so no stale ad is left for
                // a later show.
                destroyInterstitialAd()
                networkCallbacks.onAdLoadFailed(networkPlacementId, "am", error.message, getInstanceRequestId())
            }
        }.also { interstitialLoadCallbacks = it }
    }

    /**
     * Shared by both formats; adType chooses the name in the logs, which ad is destroyed, and
     * whether a reward can be granted.
     */
    internal fun getDisplayCallbacks(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface,
        adType: Int
    ): FullScreenContentCallback {
        // 1 is interstitial, anything else is treated as rewarded
        val adTypeName = if (adType == 1) "interstitial" else "rewarded"
        Logger.d("PostBid:", "PbAdmob: $adTypeName: getDisplayCallbacks: creating display callbacks for placement: $networkPlacementId")
        // Built for each ad that is attached, so adType and placement id match that ad.
        displayCallbacks = null
        return displayCallbacks ?: object : FullScreenContentCallback() {
            override fun onAdClicked() {
                Logger.d("PostBid:", "PbAdmob: $adTypeName: onAdClicked: ad clicked for placement: $networkPlacementId")
                networkCallbacks.onAdClicked(networkPlacementId, getInstanceRequestId())
            }

            override fun onAdDismissedFullScreenContent() {
                // The dismissal work runs through ExecutorUtil.launchDefault, and the destroy
                // calls inside it post their clearing back to the UI thread.
                ExecutorUtil.launchDefault({
                    Logger.d("PostBid:", "PbAdmob: $adTypeName: onAdDismissedFullScreenContent: ad dismissed for placement: $networkPlacementId")
                    // The reward is reported only for type 3 and only if the reward listener fired
                    // during this show, and it is always sent before onAdHidden.
                    if(adType==3 && shouldGrantReward)
                        networkCallbacks.onUserRewarded(networkPlacementId, getInstanceRequestId())
                    
                    // Type 1 destroys the interstitial; any other value destroys the rewarded ad,
                    // matching adTypeName.
                    if (adType == 1) {
                        destroyInterstitialAd()
                    } else {
                        destroyRewardedAd()
                    }
                    networkCallbacks.onAdHidden(networkPlacementId, getInstanceRequestId())
                })
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Logger.d("PostBid:", "PbAdmob: $adTypeName: onAdFailedToShowFullScreenContent: placement: $networkPlacementId, errorCode: ${error.code}, errorMessage: ${error.message}")
                // The same type split as on dismissal; the ad is dropped so that a failed show
                // cannot be retried on the same object.
                if (adType == 1) {
                    destroyInterstitialAd()
                } else {
                    destroyRewardedAd()
                }
                networkCallbacks.onAdDisplayFailed(networkPlacementId, getInstanceRequestId(), error.message)
            }

            // Impressions and showed events are only logged here; the display is reported through
            // the paid-event listener.
            override fun onAdImpression() {
                Logger.d("PostBid:", "PbAdmob: $adTypeName: onAdImpression: ad impression recorded for placement: $networkPlacementId")
            }

            override fun onAdShowedFullScreenContent() {
                Logger.d("PostBid:", "PbAdmob: $adTypeName: onAdShowedFullScreenContent: ad shown successfully for placement: $networkPlacementId")
            }
        }.also { displayCallbacks = it }
    }

    /**
     * Each paid event is passed on as onAdDisplayed, so the display notice carries the actual
     * revenue; adType is used only in the logs.
     */
    internal fun getRevenueCallbacks(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface,
        adType: Int
    ): OnPaidEventListener {
        // Built for each ad that is attached, so the adType and placement match that ad.
        revenueCallbacks = null
        return revenueCallbacks ?: OnPaidEventListener() { adValue ->
            Logger.d(
                "PostBid:",
                "adRevenueReceived for adType: " + adType
            )
            Logger.d(
                "PostBid:",
                "adRevenueReceived value:" + adValue.valueMicros + " " + adValue.currencyCode + " " + adValue.precisionType
            )
            networkCallbacks.onAdDisplayed(
                networkPlacementId,
                adValue.valueMicros.toDouble()/1e6,
                "am",
                instanceRequestId
            )
        }.also {
            revenueCallbacks = it
        }
    }

    private fun getRewardedLoadCallbacks(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface
    ): RewardedAdLoadCallback {
        // Built for each load, so it keeps that load's placement and networkCallbacks.
        rewardedLoadCallbacks = null
        // As in the interstitial version, the nulled field makes the elvis always build a new
        // callback object.
        return rewardedLoadCallbacks ?: object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                Logger.d("PostBid:", "PbAdmob: rewarded: onAdLoaded: ad loaded successfully for placement: $networkPlacementId")
                // The ad is attached with type 3, so its dismissal destroys the rewarded ad and
                // may grant the reward.
                rewardedAd = ad
                rewardedAd?.fullScreenContentCallback = getDisplayCallbacks(networkPlacementId, networkCallbacks, 3)
                rewardedAd?.onPaidEventListener = getRevenueCallbacks(networkPlacementId, networkCallbacks, 3)
                val adInfo = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                Logger.d("PostBid:", "PbAdmob: rewarded: onAdLoaded: adInfo retrieved - creativeId: ${adInfo.creativeId}")
                // The reported revenue is the rewarded floor recorded at load time.
                networkCallbacks.onAdLoaded(networkPlacementId, rvLoadedRevenue, "am", adInfo.creativeId, adInfo.networkName)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                Logger.d("PostBid:", "PbAdmob: rewarded: onAdFailedToLoad: placement: $networkPlacementId, errorCode: ${error.code}, errorMessage: ${error.message}")
                destroyRewardedAd()
                networkCallbacks.onAdLoadFailed(networkPlacementId, "am", error.message, getInstanceRequestId())
            }
        }.also { rewardedLoadCallbacks = it }
    }

    /**
     * Lets callers check SDK initialization without holding an AdmobNet instance.
     */
    companion object {
        fun isInitialized() = AdmobAds.admobFunctionality.isAdmobInitialized
    }
}
