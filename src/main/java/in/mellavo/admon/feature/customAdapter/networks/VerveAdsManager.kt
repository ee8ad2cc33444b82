/*
 * Adapts the HyBid SDK to the mediation layer's NetworkInterface. The companion initializes HyBid
 * once with the configured app id and pushes consent strings into HyBid's UserDataManager. Each
 * instance loads, shows and tears down one banner, one interstitial and one rewarded ad. Load
 * methods check for a mediation listener, HyBid initialization, a placement id and an Activity,
 * then refresh privacy settings, stamp the request time and give the SDK ad object an inner HyBid
 * listener. Those inner listeners forward SDK callbacks to the shared PS listener singletons,
 * tagging load results with the waterfall request id and the request time.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import java.util.Locale
import net.pubnative.lite.sdk.HyBid
import net.pubnative.lite.sdk.UserDataManager
import net.pubnative.lite.sdk.interstitial.HyBidInterstitialAd
import net.pubnative.lite.sdk.models.AdSize
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd
import net.pubnative.lite.sdk.views.HyBidAdView

/**
 * currentWFRid is copied into requestId, and every load-result callback reports it so the
 * mediation layer can match results to the waterfall request that started them.
 */
class VerveAdsManager(private val currentWFRid: Int) : NetworkInterface {

    companion object {
        private const val ADAPTER_VERSION = "1.0.0.0"

        private fun getContext(activity: Activity): Context {
            return activity.applicationContext
        }

        /**
         * Syncs HyBid's consent strings with the controller's consent flag. When consent is false,
         * the GDPR string is overwritten with "0" on every call. When consent is true, it is set
         * to "1" only if it is empty or "0", so any other existing string is kept.
         */
        private fun updateUserPrivacySettings(context: Context) {
            val userDataManager: UserDataManager? = HyBid.getUserDataManager()
            val currentConsentStatus: Boolean = CustomAdapterController.instance.getUserConsentStatus()

            if (userDataManager != null) {
                val gdprConsentString = userDataManager.getIABGDPRConsentString()
                if (!currentConsentStatus) {
                    userDataManager.setIABGDPRConsentString("0")
                } else {
                    if (gdprConsentString.isNullOrEmpty() ||
                        gdprConsentString == "0"
                    ) {
                        userDataManager.setIABGDPRConsentString("1")
                    }
                }
            }

            // The US privacy string is filled with a fixed value only when it is empty and consent
            // is false. This method never clears it, even if consent is granted later.
            if (userDataManager != null) {
                if (userDataManager.getIABUSPrivacyString().isNullOrEmpty() && !currentConsentStatus) {
                    userDataManager.setIABUSPrivacyString("1NYN")
                }
            }
        }

        /**
         * Returns without doing anything when there is no Activity, when HyBid is already
         * initialized, or when no app id config exists. A missing or empty verve id sends a
         * "no_app_id" tracking event. Any thrown exception goes to logException instead of
         * reaching the caller.
         */
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.instance.activity as? Activity ?: return
                if (HyBid.isInitialized()) {
                    return
                }
                val appIds = CustomAdapterController.instance.customAdapterAppIdConfig ?: return
                val appId = appIds.verveAppId

                if (appId.isNullOrEmpty()) {
                    TrackingManager.instance.track(
                        "ad_tracking_dev", "ps_custom_adapter", "verve",
                        "no_app_id", "", "", ""
                    )
                    return
                }

                // Consent strings are written before HyBid.initialize, so the SDK sees them from
                // its first request onward.
                updateUserPrivacySettings(getContext(activity))

                val appContext = getContext(activity).applicationContext
                // The init result arrives asynchronously. It is only logged and tracked as
                // "success" or "fail"; nothing here retries.
                HyBid.initialize(appId, appContext as? Application) { success: Boolean ->
                    if (success) {
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: verve: HyBid init success")
                        ExternalCustomAdapterController.sendCustomAdapterTracking(
                            "", "init_callback", "verve", "success", "", ""
                        )
                    } else {
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: verve: HyBid init fail")
                        ExternalCustomAdapterController.sendCustomAdapterTracking(
                            "", "init_callback", "verve", "fail", "", ""
                        )
                    }
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }
    }

    /**
     * Maps a HyBid error to a code string by checking keywords in the lowercased message, in
     * order, and the first match wins. For example, "Network timeout" becomes "network timeout",
     * which matches "network" before "timeout" and yields "NO_CONNECTION (Network timeout)". A
     * null message yields "INTERNAL_ERROR ()". Only the banner failure path uses this mapping.
     */
    private fun toMaxError(e: Throwable): String {
        val msg = e.message ?: ""
        val lower = msg.lowercase(Locale.ROOT)
        val code = when {
            lower.contains("no fill") -> "NO_FILL"
            lower.contains("no ad") -> "NO_FILL"
            lower.contains("network") -> "NO_CONNECTION"
            lower.contains("connection") -> "NO_CONNECTION"
            lower.contains("timeout") -> "TIMEOUT"
            lower.contains("not initialized") -> "NOT_INITIALIZED"
            lower.contains("invalid") -> "BAD_REQUEST"
            else -> "INTERNAL_ERROR"
        }
        return "$code ($msg)"
    }

    /**
     * Fixed for the lifetime of this instance, so every ad format it loads reports the same
     * waterfall request id.
     */
    private val requestId = currentWFRid

    // Ad instances
    private var bannerAdView: HyBidAdView? = null
    /**
     * A new interstitial object is created on each load request.
     */
    private var interstitialAd: HyBidInterstitialAd? = null
    private var rewardedAd: HyBidRewardedAd? = null

    // Listeners (volatile + null-safe access)
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? =
        PSCustomAdapterBannerAdListener.getInstance()
    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? =
        PSCustomAdapterInterstitialAdListener.getInstance()
    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? =
        PSCustomAdapterRewardedAdListener.getInstance()

    // State
    private var loadRequestTime: Long = 0
    /**
     * Set when any format reports a successful load, so it holds the time of the most recent
     * success across banner, interstitial and rewarded.
     */
    private var loadSuccessTime: Long = 0
    /**
     * Only incrementNotShownCount changes this value, and nothing in this class resets it.
     */
    private var notShowCount = 0
    /**
     * Set by onReward and consumed in onRewardedClosed, so the reward is reported only when the ad
     * closes.
     */
    private var hasGrantedReward = false

    // View reference
    private var loadedBannerAdView: View? = null

    /**
     * Besides releasing the SDK view, this clears the banner listener, so later loadAdViewAd calls
     * on this instance return false.
     */
    override fun destroyBanner() {
        bannerAdView?.let { it.destroy() }
        bannerAdView = null
        loadedBannerAdView = null
        bannerAdListener = null
    }

    /**
     * Clears the interstitial listener too, which makes loadInterstitialAd return false and
     * showInterstitialAd return silently afterwards.
     */
    override fun destroyInterstitial() {
        interstitialAd?.let { it.destroy() }
        interstitialAd = null
        interstitialAdListener = null
    }

    /**
     * Clears the rewarded listener too, which disables loadRewardedAd and showRewardedAd on this
     * instance.
     */
    override fun destroyRewarded() {
        rewardedAd?.let { it.destroy() }
        rewardedAd = null
        rewardedAdListener = null
    }

    /**
     * Returns null until a banner load succeeds, because only onAdLoaded assigns
     * loadedBannerAdView.
     */
    override fun getBannerView(): Any? {
        return loadedBannerAdView
    }

    /**
     * This network adds no extra key-value info to what it reports.
     */
    override fun getExtraInfo(): Map<String, String> {
        return emptyMap()
    }

    override fun getLoadRequestTime(): Long {
        return loadRequestTime
    }

    override fun getLoadSuccessTime(): Long {
        return loadSuccessTime
    }

    override fun getNotShowCount(): Int {
        return notShowCount
    }

    /**
     * Called from outside; this class never calls it itself.
     */
    override fun incrementNotShownCount() {
        notShowCount++
    }

    /**
     * Bridges HyBid banner callbacks to the mediation banner listener. Each callback reads the
     * volatile field once, so a destroy that runs mid-callback cannot null the listener between
     * the check and the call.
     */
    private inner class HyBidBannerAdListener : HyBidAdView.Listener {
        override fun onAdLoaded() {
            try {
                val listener = bannerAdListener ?: return
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: verve: banner onAdLoaded via HyBid")
                // The success time is stamped before the listener is notified, so a listener that
                // reads getLoadSuccessTime sees the new value.
                setLoadSuccessTime()
                listener.onAdViewAdLoaded("", requestId, getLoadRequestTime())
                // The banner view becomes available through getBannerView only after a successful
                // load.
                loadedBannerAdView = bannerAdView
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        override fun onAdLoadFailed(error: Throwable) {
            try {
                val listener = bannerAdListener ?: return
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: verve: banner onAdLoadFailed: ${error.message}")
                // Banner failures carry a coded string such as "NO_FILL (no fill)"; interstitial
                // and rewarded failures pass the raw message instead.
                val maxError = toMaxError(error)
                listener.onAdViewAdLoadFailed("", requestId, getLoadRequestTime(), maxError)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        /**
         * Impression and click are forwarded without touching timestamps or the not-shown count.
         */
        override fun onAdImpression() {
            bannerAdListener?.onAdViewAdDisplayed()
        }

        override fun onAdClick() {
            bannerAdListener?.onAdViewAdClicked()
        }
    }

    /**
     * Bridges HyBid interstitial callbacks, forwarding load results with requestId and the request
     * time.
     */
    private inner class HyBidInterstitialAdListener : HyBidInterstitialAd.Listener {
        override fun onInterstitialLoaded() {
            try {
                val listener = interstitialAdListener ?: return
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: verve: interstitial onInterstitialLoaded via HyBid")
                setLoadSuccessTime()
                listener.onInterstitialAdLoaded("", requestId, getLoadRequestTime())
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        override fun onInterstitialLoadFailed(error: Throwable) {
            try {
                val listener = interstitialAdListener ?: return
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: verve: interstitial onInterstitialLoadFailed: ${error.message}")
                // A null error message is replaced with "Unknown error", so the listener always
                // gets a non-null string.
                listener.onInterstitialAdLoadFailed("", requestId, getLoadRequestTime(), error.message ?: "Unknown error")
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        override fun onInterstitialImpression() {
            // The display callback receives null for its argument.
            interstitialAdListener?.onInterstitialAdDisplayed(null)
        }

        override fun onInterstitialClick() {
            interstitialAdListener?.onInterstitialAdClicked()
        }

        override fun onInterstitialDismissed() {
            interstitialAdListener?.onInterstitialAdHidden()
        }
    }

    /**
     * Bridges HyBid rewarded callbacks. The reward is held back until close so that it can be
     * reported just before the ad is hidden.
     */
    private inner class HyBidRewardedAdListener : HyBidRewardedAd.Listener {
        override fun onRewardedLoaded() {
            try {
                val listener = rewardedAdListener ?: return
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: verve: rewarded onRewardedLoaded via HyBid")
                setLoadSuccessTime()
                listener.onRewardedAdLoaded("", requestId, getLoadRequestTime())
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        override fun onRewardedLoadFailed(error: Throwable) {
            try {
                val listener = rewardedAdListener ?: return
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: verve: rewarded onRewardedLoadFailed: ${error.message}")
                listener.onRewardedAdLoadFailed("", requestId, getLoadRequestTime(), error.message ?: "Unknown error")
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        override fun onRewardedOpened() {
            rewardedAdListener?.onRewardedAdDisplayed(null)
        }

        override fun onRewardedClick() {
            rewardedAdListener?.onRewardedAdClicked()
        }

        /**
         * This only records the reward. A reward that fires without a later close is never
         * reported.
         */
        override fun onReward() {
            hasGrantedReward = true
        }

        /**
         * When onReward fired, onUserRewarded is called before onRewardedAdHidden. The flag is
         * reset so the next rewarded ad does not inherit the reward.
         */
        override fun onRewardedClosed() {
            if (hasGrantedReward) {
                hasGrantedReward = false
                rewardedAdListener?.onUserRewarded()
            }
            rewardedAdListener?.onRewardedAdHidden()
        }
    }

    /**
     * Returns true once the request has been handed to HyBid; the outcome arrives later through
     * HyBidBannerAdListener. A false return means no request was made and no callback will follow.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) return false
        if (!HyBid.isInitialized()) return false
        if (placementInfo.placementId.isEmpty()) return false

        val activity = AdmonMediationSettings.instance.activity as? Activity ?: return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: verve: loading banner ad for placement: ${placementInfo.placementId}")
        // Consent is refreshed on each load, so any change since initialization applies to this
        // request.
        updateUserPrivacySettings(getContext(activity))
        setLoadRequestTime()

        // Tablets request a 728x90 leaderboard; other devices request a 320x50 banner.
        val adSize = if (AndroidDeviceUtil.isTablet()) AdSize.SIZE_728x90 else AdSize.SIZE_320x50
        bannerAdView = HyBidAdView(activity, adSize)
        // The view is non-null here because it was assigned on the previous line.
        bannerAdView!!.load(placementInfo.placementId, HyBidBannerAdListener())
        return true
    }

    /**
     * Follows the same check sequence as the banner load. It returns true after load() is called,
     * and the result comes through HyBidInterstitialAdListener.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) return false
        if (!HyBid.isInitialized()) return false

        val activity = AdmonMediationSettings.instance.activity as? Activity ?: return false
        if (placementInfo.placementId.isEmpty()) return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: verve: loading interstitial ad for placement: ${placementInfo.placementId}")
        updateUserPrivacySettings(getContext(activity))
        setLoadRequestTime()

        // The previous interstitial is destroyed before its reference is replaced, so only one SDK
        // interstitial stays alive per instance.
        interstitialAd?.destroy()
        interstitialAd = HyBidInterstitialAd(activity, placementInfo.placementId, HyBidInterstitialAdListener())
        interstitialAd!!.load()
        return true
    }

    /**
     * Returns true after the request is issued, and the result comes through
     * HyBidRewardedAdListener.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) return false
        if (!HyBid.isInitialized()) return false
        if (placementInfo.placementId.isEmpty()) return false

        val activity = AdmonMediationSettings.instance.activity as? Activity ?: return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: verve: loading rewarded ad for placement: ${placementInfo.placementId}")
        updateUserPrivacySettings(getContext(activity))
        setLoadRequestTime()

        // A new rewarded object replaces any earlier one on each load.
        rewardedAd = HyBidRewardedAd(activity, placementInfo.placementId, HyBidRewardedAdListener())
        rewardedAd!!.load()
        return true
    }

    /**
     * Timestamps come from MediationUtil. Load callbacks report this request time, and the success
     * path stamps loadSuccessTime.
     */
    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * With no listener, this returns silently. -5603 is reported when HyBid is not initialized or
     * the ad is missing or not ready, and -5001 when there is no Activity.
     */
    override fun showInterstitialAd(placementId: String) {
        val listener = interstitialAdListener ?: return
        if (!HyBid.isInitialized()) {
            listener.onInterstitialAdDisplayFailed(-5603)
            return
        }
        if (AdmonMediationSettings.instance.activity as? Activity == null) {
            listener.onInterstitialAdDisplayFailed(-5001)
            return
        }
        // A local copy is taken so the ready check and show() act on the same object even if a
        // reload replaces the field.
        val ad = interstitialAd
        if (ad?.isReady == true) {
            ad.show()
        } else {
            listener.onInterstitialAdDisplayFailed(-5603)
        }
    }

    /**
     * Uses the same failure codes as showInterstitialAd. Display, reward and hide are reported
     * later through HyBidRewardedAdListener.
     */
    override fun showRewardedAd(placementId: String) {
        val listener = rewardedAdListener ?: return
        if (!HyBid.isInitialized()) {
            listener.onRewardedAdDisplayFailed(-5603)
            return
        }
        if (AdmonMediationSettings.instance.activity as? Activity == null) {
            listener.onRewardedAdDisplayFailed(-5001)
            return
        }
        val ad = rewardedAd
        if (ad?.isReady == true) {
            ad.show()
        } else {
            listener.onRewardedAdDisplayFailed(-5603)
        }
    }
}
