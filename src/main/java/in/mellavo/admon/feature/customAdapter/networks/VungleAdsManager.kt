/*
 * Adapts the Vungle SDK to the mediation's NetworkInterface. It loads and shows banner,
 * interstitial and rewarded ads and relays SDK callbacks to the shared PS custom adapter
 * listeners. Each load checks its listener, SDK initialization, a non-empty placement id and a
 * current activity, then pushes privacy flags, builds a fresh SDK ad object wired to an inner
 * listener class, stamps the request time and starts the load. The inner listeners record load
 * success time and the creative id in extraInfo, which getExtraInfo and the impression callbacks
 * later read. The companion's initialize must have succeeded first, since every load and show
 * bails out while VungleAds is not initialized.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError
import com.vungle.ads.VunglePrivacySettings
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

/**
 * One instance serves one waterfall request; the constructor id is passed back as requestId in
 * every load success and failure callback.
 */
class VungleAdsManager(currentWFRid: Int) : NetworkInterface {

    /**
     * The banner view currently loading or loaded. It is replaced on each banner load and cleared
     * by releaseBannerView only while it still holds the released instance.
     */
    @Volatile
    private var bannerAd: VungleBannerView? = null

    /**
     * Null once destroyBanner has run. loadAdViewAd then returns false and the banner callbacks
     * return after logging.
     */
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = null
    /**
     * Holds only the creative_id of the most recent onAdLoaded, whatever the format, so a load of
     * one format overwrites the value seen by the others. A load without a creative id leaves the
     * earlier value in place.
     */
    private var extraInfo: Bundle? = null
    private var interstitialAd: InterstitialAd? = null

    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = null
    /**
     * Stamped by setLoadRequestTime just before each SDK load, for every format alike, and passed
     * back with the load callbacks.
     */
    private var loadRequestTime: Long = 0
    private var loadSuccessTime: Long = 0
    /**
     * Set only in the banner onAdLoaded, so getBannerView returns null until a banner has finished
     * loading, and again after its release.
     */
    private var loadedBannerAdView: VungleBannerView? = null
    /**
     * Only incrementNotShownCount changes this, and nothing here resets it.
     */
    private var notShowCount: Int = 0
    private var rewardedAd: RewardedAd? = null

    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = null
    private val requestId: Int = currentWFRid

    /**
     * The listeners are taken from their singletons at construction, so the null checks in load,
     * show and callbacks pass until the matching destroy method clears them.
     */
    init {
        bannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
        interstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
        rewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
    }

    /**
     * The view is released asynchronously, so bannerAd may still be set right after this returns.
     * The listener is cleared at once, so banner callbacks arriving in between return early.
     */
    override fun destroyBanner() {
        try {
            // With no current activity the view is released on the main looper instead.
            val activity = AdmonMediationSettings.instance.activity as? Activity
            bannerAd?.let { view -> releaseBannerView(view, activity) }
            bannerAdListener = null
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Detaching the SDK listener first stops the old ad object from calling
     * InterstitialAdListener. Clearing interstitialAdListener then makes later loads return false
     * and shows return without reporting.
     */
    override fun destroyInterstitial() {
        interstitialAd?.let {
            it.adListener = null
            interstitialAd = null
        }
        interstitialAdListener = null
    }

    /**
     * Same sequence as destroyInterstitial. After it, loadRewardedAd returns false and
     * showRewardedAd returns silently.
     */
    override fun destroyRewarded() {
        rewardedAd?.let {
            it.adListener = null
            rewardedAd = null
        }
        rewardedAdListener = null
    }

    /**
     * The release runs on the UI thread, either directly through the activity or posted to the
     * main looper. The identity checks keep a newer banner from being cleared: if A is released
     * and B assigned before the runnable runs, bannerAd is B and stays.
     */
    private fun releaseBannerView(view: VungleBannerView, activity: Activity?) {
        val release = Runnable {
            view.setAdListener(null)
            view.finishAd()
            if (bannerAd === view) bannerAd = null
            if (loadedBannerAdView === view) loadedBannerAdView = null
        }
        // runOnUiThread runs the release at once when already on the UI thread and posts it
        // otherwise.
        if (activity != null) activity.runOnUiThread(release)
        else Handler(Looper.getMainLooper()).post(release)
    }

    /**
     * Adds nothing and defers to the interface's default.
     */
    override fun getActualShownCpm(adFormat: Int): Double {
        return super.getActualShownCpm(adFormat)
    }

    override fun getBannerView(): Any? {
        return loadedBannerAdView
    }

    /**
     * Copies each Bundle entry into a plain map, reading every value as a String. When no creative
     * id has been recorded yet, it returns an empty map.
     */
    override fun getExtraInfo(): Map<String, String> {
        extraInfo?.let {
            val map = mutableMapOf<String, String>()
            for (key in it.keySet()) {
                map[key] = it.get(key) as String
            }
            return map
        }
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

    override fun incrementNotShownCount() {
        notShowCount++
    }

    /**
     * Returning true only means the load was started; the outcome arrives later through
     * BannerAdListener. The checks run in order: listener, SDK initialized, placement id,
     * activity. Each one returns false without touching state.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) return false
        if (!VungleAds.isInitialized()) return false
        if (placementInfo.placementId.isEmpty()) return false

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external banner: vungle: loading banner ad for placement: " + placementInfo.placementId
        )
        val currentActivity = AdmonMediationSettings.instance.activity as? Activity
            ?: return false

        // Privacy flags are pushed before the ad object is built, so the SDK gets the current
        // consent state for this request.
        updateUserPrivacySettings()

        // Tablets request the leaderboard size and other devices the standard banner.
        val adSize = if (AndroidDeviceUtil.isTablet()) VungleAdSize.BANNER_LEADERBOARD
        else VungleAdSize.BANNER

        // The previous view is released before the field is reassigned. Because the release checks
        // identity, the assignment on the next line is not undone when the runnable runs later.
        bannerAd?.let { releaseBannerView(it, currentActivity) }
        bannerAd = VungleBannerView(
            getContext(
                currentActivity
            ), placementInfo.placementId, adSize
        )
        bannerAd?.setAdListener(BannerAdListener())
        // Stamped after the ad object exists and just before load, so the time passed back in the
        // callbacks belongs to this request.
        setLoadRequestTime()
        bannerAd?.load(null)
        return true
    }

    /**
     * Same flow as the banner load, except the activity check comes before the placement check.
     * The result for any failing input is still false.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) return false
        if (!VungleAds.isInitialized()) return false

        val currentActivity = AdmonMediationSettings.instance.activity as? Activity
            ?: return false

        if (placementInfo.placementId.isEmpty()) return false

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external interstitial: vungle: loading interstitial ad for placement: " + placementInfo.placementId
        )

        updateUserPrivacySettings()

        // A new InterstitialAd with a default AdConfig is built for every load, and it replaces
        // the reference that showInterstitialAd plays.
        interstitialAd = InterstitialAd(
            getContext(
                currentActivity
            ), placementInfo.placementId, AdConfig()
        ).apply {
            adListener = InterstitialAdListener()
        }
        setLoadRequestTime()
        interstitialAd?.load(null)
        return true
    }

    /**
     * Each load creates a fresh RewardedAdListener, so its hasGrantedReward flag starts false for
     * every ad.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) return false
        if (!VungleAds.isInitialized()) return false
        if (placementInfo.placementId.isEmpty()) return false

        val currentActivity = AdmonMediationSettings.instance.activity as? Activity
            ?: return false

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external rewarded: vungle: loading rewarded ad for placement: " + placementInfo.placementId
        )
        updateUserPrivacySettings()

        rewardedAd = RewardedAd(
            getContext(currentActivity),
            placementInfo.placementId, AdConfig()
        ).apply {
            adListener = RewardedAdListener()
        }
        setLoadRequestTime()
        rewardedAd?.load(null)
        return true
    }

    /**
     * Adds nothing and defers to the interface's default.
     */
    override fun sendBannerShowCall() {
        super.sendBannerShowCall()
    }

    /**
     * This is the time read back through getLoadRequestTime in every load callback.
     */
    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Failures are reported through the listener: -5603 when the SDK is not initialized or the ad
     * cannot play, and -5001 when there is no activity. With no listener it returns without any
     * report.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) return
        if (!VungleAds.isInitialized()) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }
        val currentActivity = AdmonMediationSettings.instance.activity as? Activity
        if (currentActivity == null) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external interstitial: vungle: showing interstitial ad for placement: " + placementId
        )
        // When interstitialAd is null, the safe call yields null, which is not true, so a missing
        // ad takes the not-ready branch and reports -5603.
        if (interstitialAd?.canPlayAd() == true) {
            interstitialAd?.play(currentActivity)
        } else {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: vungle: interstitial ad not ready to show for placement: " + placementId
            )
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
        }
    }

    /**
     * Mirrors showInterstitialAd with the rewarded listener and the same failure codes.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) return
        if (!VungleAds.isInitialized()) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        val currentActivity = AdmonMediationSettings.instance.activity as? Activity
        if (currentActivity == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5001)
            return
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external rewarded: vungle: showing rewarded ad for placement: " + placementId
        )
        // A null rewardedAd falls to the else branch just as an unplayable one does.
        if (rewardedAd?.canPlayAd() == true) {
            rewardedAd?.play(currentActivity)
        } else {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded ad not ready to show for placement: " + placementId
            )
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
        }
    }

    /**
     * Maps the SDK error code to a label by range, then appends the code and message. Example:
     * code 2001 with message "expired" gives "AD_EXPIRED (2001: expired)". Code 10000 falls to
     * "UNSPECIFIED (10000: …)", and a null message leaves nothing after the colon.
     */
    private fun toMaxError(vungleError: VungleError): String {
        val adapterError: String = when (vungleError.code) {
            in 1001..1013 -> "INVALID_CONFIGURATION"
            in 2001..2002 -> "AD_EXPIRED"
            3001 -> "NOT_INITIALIZED"
            in 4001..4010 -> "INTERNAL_ERROR"
            in 5001..5004 -> "NO_CONNECTION"
            in 6001..6003 -> "SERVER_ERROR"
            in 7001..7002 -> "INVALID_LOAD_STATE"
            8001 -> "WEBVIEW_ERROR"
            9001 -> "TIMEOUT"
            else -> "UNSPECIFIED"
        }

        return "$adapterError (${vungleError.code}: ${vungleError.errorMessage ?: ""})"
    }

    /**
     * Every callback logs and returns when bannerAdListener is null. Only click, load success,
     * load failure, play failure and impression forward to it; end, start and left-application
     * only log.
     */
    private inner class BannerAdListener : com.vungle.ads.BannerAdListener {
        override fun onAdClicked(baseAd: BaseAd) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdClicked: bannerAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdClicked: " + baseAd.placementId
            )

            bannerAdListener?.onAdViewAdClicked()
        }

        override fun onAdEnd(baseAd: BaseAd) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdEnd: bannerAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdEnd"
            )
        }

        /**
         * Load failures carry the placement, requestId, request time and the toMaxError label. Any
         * exception is wrapped with context and logged instead of reaching the SDK.
         */
        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            try {
                if (bannerAdListener == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external banner: vungle: banner onAdFailedToLoad: bannerAdListener is null"
                    )
                    return
                }
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdFailedToLoad: " + baseAd.placementId + " " + adError.errorMessage
                )
                bannerAdListener?.onAdViewAdLoadFailed(
                    baseAd.placementId, requestId, getLoadRequestTime(), toMaxError(adError)
                )
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig
                    .logException(Exception("mediation log: max: customAdapter: external banner: vungle: banner onAdFailedToLoad: error: " + e))
            }
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdFailedToPlay: bannerAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdFailedToPlay: " + baseAd.placementId
            )
            // Play failures pass the raw SDK code, not the toMaxError label used for load
            // failures.
            bannerAdListener?.onAdViewAdDisplayFailed(adError.code)
        }

        override fun onAdImpression(baseAd: BaseAd) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdImpression: bannerAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdImpression: " + baseAd.placementId
            )
            // The SDK impression is what the mediation listener receives as the banner being
            // displayed.
            bannerAdListener?.onAdViewAdDisplayed()
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdLeftApplication: bannerAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdLeftApplication: " + baseAd.placementId
            )
        }

        /**
         * Stamps success time, publishes bannerAd as loadedBannerAdView, records the creative id
         * and then notifies. If bannerAd was already released to null, nothing is published and no
         * load callback fires.
         */
        override fun onAdLoaded(baseAd: BaseAd) {
            try {
                if (bannerAdListener == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external banner: vungle: banner onAdLoaded: bannerAdListener is null"
                    )
                    return
                } else {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external banner: vungle: banner onAdLoaded: " + baseAd.placementId
                    )
                    setLoadSuccessTime()

                    bannerAd?.let { bannerView ->
                        bannerView.setGravity(17)
                        loadedBannerAdView = bannerView

                        // Only a non-empty creative id replaces extraInfo; otherwise the previous
                        // value stays.
                        if (!baseAd.creativeId.isNullOrEmpty()) {
                            extraInfo = Bundle(1).apply {
                                putString("creative_id", baseAd.creativeId)
                            }
                        }
                        // The notification comes after loadedBannerAdView is set, so a listener
                        // calling getBannerView from this callback receives the view.
                        bannerAdListener?.onAdViewAdLoaded(
                            baseAd.placementId,
                            requestId, getLoadRequestTime()
                        )
                    }
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        override fun onAdStart(baseAd: BaseAd) {
            if (bannerAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external banner: vungle: banner onAdStart: bannerAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external banner: vungle: banner onAdStart: " + baseAd.placementId
            )
        }
    }

    /**
     * The end of an interstitial is reported as hidden. onAdLeftApplication and onAdStart only
     * log, and they do not check the listener.
     */
    private inner class InterstitialAdListener : com.vungle.ads.InterstitialAdListener {
        override fun onAdClicked(baseAd: BaseAd) {
            if (interstitialAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdClicked: interstitialAdListener is null"
                )
                return
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdClicked: " + baseAd.placementId
                )

                interstitialAdListener?.onInterstitialAdClicked()
            }
        }

        override fun onAdEnd(baseAd: BaseAd) {
            if (interstitialAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdEnd: interstitialAdListener is null"
                )
                return
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdEnd: " + baseAd.placementId
                )

                interstitialAdListener?.onInterstitialAdHidden()
            }
        }

        /**
         * With no listener the failure is dropped without any log, unlike the banner version.
         */
        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            try {
                if (interstitialAdListener == null) {
                    return
                } else {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdFailedToLoad: " + baseAd.placementId + " " + adError.errorMessage
                    )
                    interstitialAdListener?.onInterstitialAdLoadFailed(
                        baseAd.placementId, requestId, getLoadRequestTime(), toMaxError(adError)
                    )
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig
                    .logException(Exception("mediation log: max: customAdapter: external interstitial: vungle: onAdFailedToLoad: error: " + e))
            }
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            if (interstitialAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdFailedToPlay: interstitialAdListener is null"
                )
                return
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdFailedToPlay: " + baseAd.placementId
                )

                // The raw SDK code is forwarded as the display failure code.
                interstitialAdListener?.onInterstitialAdDisplayFailed(adError.code)
            }
        }

        override fun onAdImpression(baseAd: BaseAd) {
            if (interstitialAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdImpression: interstitialAdListener is null"
                )
                return
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdImpression: " + baseAd.placementId
                )
                // Builds a map from extraInfo, reading each value with getString; a missing or
                // non-string value becomes "". The map is null when no creative id has been
                // recorded.
                val map = extraInfo?.let {
                    val result = mutableMapOf<String, String>()
                    for (key in it.keySet()) {
                        result[key] = it.getString(key) ?: ""
                    }
                    result
                }
                interstitialAdListener?.onInterstitialAdDisplayed(map)
            }
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdLeftApplication: " + baseAd.placementId
            )
        }

        /**
         * Same steps as the banner load callback, minus the view. It stamps success time, stores a
         * non-empty creative id and reports the placement, requestId and request time.
         */
        override fun onAdLoaded(baseAd: BaseAd) {
            try {
                if (interstitialAdListener == null) {
                    return
                } else {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdLoaded: " + baseAd.placementId
                    )
                    setLoadSuccessTime()
                    if (!baseAd.creativeId.isNullOrEmpty()) {
                        extraInfo = Bundle(1).apply {
                            putString("creative_id", baseAd.creativeId)
                        }
                    }
                    interstitialAdListener?.onInterstitialAdLoaded(
                        baseAd.placementId, requestId, getLoadRequestTime()
                    )
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        override fun onAdStart(baseAd: BaseAd) {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external interstitial: vungle: interstitial onAdStart: " + baseAd.placementId
            )
        }
    }

    /**
     * hasGrantedReward is set by onAdRewarded and read by onAdEnd. The reward is therefore
     * reported only when the ad closes, not when the SDK grants it.
     */
    private inner class RewardedAdListener : com.vungle.ads.RewardedAdListener {
        private var hasGrantedReward = false

        override fun onAdClicked(baseAd: BaseAd) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdClicked: rewardedListener is null"
                )
                return
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdClicked: " + baseAd.placementId
                )

                rewardedAdListener?.onRewardedAdClicked()
            }
        }

        /**
         * Reports in a fixed order: video completed, then rewarded if granted, then hidden. If
         * onAdRewarded fired earlier, the listener gets three calls; otherwise it gets two, with
         * no reward.
         */
        override fun onAdEnd(baseAd: BaseAd) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdEnd: rewardedAdListener is null"
                )
                return
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdEnd: " + baseAd.placementId
            )
            rewardedAdListener?.onRewardedAdVideoCompleted()
            if (hasGrantedReward) {
                rewardedAdListener?.onUserRewarded()
            }
            rewardedAdListener?.onRewardedAdHidden()
        }

        /**
         * Builds the same failure report as the other formats, with toMaxError's label. Exceptions
         * are wrapped and logged.
         */
        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            try {
                if (rewardedAdListener == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdFailedToLoad: Listener is null"
                    )
                    return
                } else {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdFailedToLoad: " + baseAd.placementId + " " + adError.errorMessage
                    )
                    rewardedAdListener?.onRewardedAdLoadFailed(
                        baseAd.placementId, requestId, getLoadRequestTime(), toMaxError(adError)
                    )
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig
                    .logException(Exception("mediation log: max: customAdapter: external rewarded: vungle: onAdFailedToLoad: error: " + e))
            }
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdFailedToPlay: rewardedListener is null"
                )
                return
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdFailedToPlay: " + baseAd.placementId
                )
                // Raw SDK code, matching the interstitial and banner play failures.
                rewardedAdListener?.onRewardedAdDisplayFailed(adError.code)
            }
        }

        override fun onAdImpression(baseAd: BaseAd) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdImpression: rewardedListener is null"
                )
                return
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdImpression: " + baseAd.placementId
                )
                // Same creative-id map as the interstitial impression; null when extraInfo was
                // never set.
                val map = extraInfo?.let {
                    val result = mutableMapOf<String, String>()
                    for (key in it.keySet()) {
                        result[key] = it.getString(key) ?: ""
                    }
                    result
                }
                rewardedAdListener?.onRewardedAdDisplayed(map)
            }
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdLeftApplication: " + baseAd.placementId
            )
        }

        /**
         * Stamps success time and stores a non-empty creative id before telling the listener the
         * ad is ready to show.
         */
        override fun onAdLoaded(baseAd: BaseAd) {
            try {
                if (rewardedAdListener == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdLoaded: Listener is null"
                    )
                    return
                } else {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdLoaded: " + baseAd.placementId
                    )
                    setLoadSuccessTime()
                    if (!baseAd.creativeId.isNullOrEmpty()) {
                        extraInfo = Bundle(1).apply {
                            putString("creative_id", baseAd.creativeId)
                        }
                    }
                    rewardedAdListener?.onRewardedAdLoaded(
                        baseAd.placementId, requestId, getLoadRequestTime()
                    )
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        /**
         * Only records the grant; onAdEnd later calls onUserRewarded.
         */
        override fun onAdRewarded(baseAd: BaseAd) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdRewarded: rewardedAdListener is null"
                )
                return
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdRewarded: " + baseAd.placementId
                )
                hasGrantedReward = true
            }
        }

        override fun onAdStart(baseAd: BaseAd) {
            if (rewardedAdListener == null) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdStart: rewardedAdListener is null"
                )
                return
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external rewarded: vungle: rewarded onAdStart: " + baseAd.placementId
                )
            }
        }
    }

    /**
     * Holds SDK-wide steps that do not depend on any one instance: context lookup, privacy
     * propagation and one-time SDK initialization.
     */
    companion object {
        private const val ADAPTER_VERSION = "1.0.0.0"

        /**
         * Ad objects and SDK init receive the application context of the current activity, never
         * the activity itself.
         */
        private fun getContext(activity: Activity): Context {
            return activity.applicationContext
        }

        /**
         * Copies the controller's consent, do-not-sell and age-restriction flags into the SDK.
         * do-not-sell is inverted, so a user who opted out of sale (true) is passed to
         * setCCPAStatus as false.
         */
        private fun updateUserPrivacySettings() {
            VunglePrivacySettings.setGDPRStatus(
                CustomAdapterController.instance.getUserConsentStatus(), ""
            )
            VunglePrivacySettings.setCCPAStatus(!CustomAdapterController.instance.doNotSellStatus)
            VunglePrivacySettings.setCOPPAStatus(CustomAdapterController.instance.getIsAgeRestrictedUserStatus())
        }

        /**
         * Starts SDK initialization once. It returns without starting when there is no activity,
         * the SDK is already initialized, there is no app id config, or the app id is empty. Only
         * the empty app id case is tracked.
         */
        fun initialize() {
            try {
                val currentActivity = AdmonMediationSettings.instance.activity as? Activity
                if (currentActivity == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external vungle: init failed - no activity"
                    )
                    return
                }

                if (VungleAds.isInitialized()) {
                    return
                }

                val appIdConfig = CustomAdapterController.instance.customAdapterAppIdConfig
                if (appIdConfig == null) return

                val appId = appIdConfig.vungleAppId
                if (appId.isNullOrEmpty()) {
                    // Records the missing app id as a tracking event before giving up; no SDK call
                    // is made.
                    TrackingManager.instance.track(
                        "ad_tracking_dev", "ps_custom_adapter",
                        "vungle", "no_app_id", "",
                        "", ""
                    )
                    return
                }

                // Privacy flags are set before init so the SDK starts with the current consent
                // state.
                updateUserPrivacySettings()

                // Init completes asynchronously. Loads and shows attempted before onSuccess fail
                // their isInitialized check, with loads returning false.
                VungleAds.init(
                    getContext(currentActivity),
                    appId,
                    object : InitializationListener {
                        // Init failure is only logged and tracked. A later initialize call
                        // retries, because isInitialized stays false.
                        override fun onError(vungleError: VungleError) {
                            Logger.d(
                                "customAdapter: ",
                                "mediation log: max: customAdapter: external vungle: init fail: " + vungleError.errorMessage
                            )
                            ExternalCustomAdapterController.sendCustomAdapterTracking(
                                "", "init_callback", "vungle", "fail",
                                "", ""
                            )
                        }

                        // Success is logged along with the SDK's own isInitialized value and
                        // tracked under the same init_callback event as failures.
                        override fun onSuccess() {
                            Logger.d(
                                "customAdapter: ",
                                "mediation log: max: customAdapter: external vungle: init success: " + VungleAds.isInitialized()
                            )
                            ExternalCustomAdapterController.sendCustomAdapterTracking(
                                "", "init_callback", "vungle", "success",
                                "", ""
                            )
                        }
                    })
            } catch (e: Exception) {
                // Any exception during setup is logged, so initialize never throws to its caller.
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }
    }
}
