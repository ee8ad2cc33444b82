/*
 * Wraps Google Mobile Ads banner, interstitial and rewarded formats for one request id and reports
 * every load, display, click and dismissal to the mediation layer's singleton external listeners.
 * Each load method first checks the listener, the SDK start-up state, the placement id and the
 * current Activity, and returns false if any check fails. Otherwise it stamps the request time
 * and, on the UI thread, starts the SDK load with an AdRequest carrying the consent extras. Load
 * callbacks store the ad, attach a full-screen callback, record a creative id in the shared
 * extraBundle, and forward the result with the request id and request timestamp. The destroy
 * methods null the listener at once, which makes later loads return false and silently drops
 * pending callbacks, while the companion starts the SDK once per process.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every load callback receives requestId, which holds the constructor value, so each instance
 * reports against the request it was created for.
 */
class GoogleAdsManager(private val currentWFRid: Int) : NetworkInterface {
    /**
     * The three listeners are volatile because the destroy methods clear them on the caller's
     * thread while SDK callbacks read them on the UI thread. A null listener means that format was
     * destroyed, and every callback below then does nothing.
     */
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()

    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = PSCustomAdapterInterstitialAdListener.getInstance()

    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()
    private val requestId: Int = currentWFRid

    /**
     * The ad objects are written inside UI-thread blocks or SDK callbacks, and the show and
     * destroy methods read them there too.
     */
    private var bannerAd: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * Holds only a "creative_id" from the most recent successful load of any format. A later load
     * of another format overwrites it, and it stays null until some load returns a valid response
     * id.
     */
    private var extraBundle: Bundle? = null

    /**
     * The request time is set before a load starts and the success time when it completes.
     * Listeners receive only the request time.
     */
    private var loadRequestTimestamp: Long = 0
    private var loadSuccessTimestamp: Long = 0
    /**
     * Only incrementNotShownCount changes this counter, and it is never reset here.
     */
    private var notShownCounter: Int = 0

    /**
     * Set by the earned-reward callback in showRewardedAd, and read and cleared on dismissal, so a
     * reward is reported at most once per show.
     */
    private var hasGrantedReward = false
    /**
     * Builds a fresh request and extras bundle on every load. The local extraBundle shadows the
     * field, so the consent keys never reach getExtraInfo or impression extras. Example: with no
     * consent and do-not-sell on, the bundle is {npa="1", rdp=1}. With consent given and
     * do-not-sell off, an empty bundle is still attached.
     */
    private fun createAdRequestWithParameters(): AdRequest {
        val builder = AdRequest.Builder()
        builder.setRequestAgent("applovin")
        val extraBundle = Bundle()
        if (!CustomAdapterController.instance.getUserConsentStatus()) {
            extraBundle.putString("npa", "1") // non-personalized
        }
        if (CustomAdapterController.instance.doNotSellStatus) {
            extraBundle.putInt(
                "rdp",
                1
            ) // restricted data processing
        }

        // Registering the bundle under AdMobAdapter is how the Google SDK receives these network
        // extras.
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extraBundle)
        return builder.build()
    }

    private inner class InterstitialAdListener(
        private val placementId: String
    ) : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            // Do nothing
        }

        override fun onAdDismissedFullScreenContent() {
            // After destroyInterstitial, dismissal events are dropped here.
            val listener = interstitialAdListener ?: return

            listener.onInterstitialAdHidden()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(adError.code)
        }

        /**
         * Turns the stored bundle into a map so the listener can see the creative id. Example:
         * {creative_id="abc"} becomes a map with creative_id mapped to "abc". A non-string value
         * becomes "", and the map is null when no creative id was recorded.
         */
        override fun onAdImpression() {
            var extras: MutableMap<String, String>? = null
            val bundle = extraBundle
            if (bundle != null) {
                extras = LinkedHashMap()
                for (key in bundle.keySet()) {
                    extras[key] = bundle.getString(key) ?: ""
                }
            }
            interstitialAdListener?.onInterstitialAdDisplayed(extras)
        }

        override fun onAdClicked() {
            val listener = interstitialAdListener ?: return

            listener.onInterstitialAdClicked()
        }
    }

    private inner class RewardedAdListener(
        private val placementId: String
    ) : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            // Do nothing
        }

        override fun onAdDismissedFullScreenContent() {
            // The reward is reported only on dismissal and before hidden, and the flag is reset
            // for the next show. A user who closes the ad without earning produces only
            // onRewardedAdHidden.
            if (hasGrantedReward) {
                hasGrantedReward = false
                rewardedAdListener?.onUserRewarded()
            }
            rewardedAdListener?.onRewardedAdHidden()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            rewardedAdListener?.onRewardedAdDisplayFailed(adError.code)
        }

        override fun onAdImpression() {
            var extras: MutableMap<String, String>? = null
            val bundle = extraBundle
            if (bundle != null) {
                extras = LinkedHashMap()
                for (key in bundle.keySet()) {
                    extras[key] = bundle.getString(key) ?: ""
                }
            }

            rewardedAdListener?.onRewardedAdDisplayed(extras)
        }

        override fun onAdClicked() {
            rewardedAdListener?.onRewardedAdClicked()
        }
    }

    /**
     * Events for the AdView created in loadAdViewAd. The placement id passed in is echoed back in
     * the load result.
     */
    private inner class BannerAdListener (private val placementId: String) : AdListener() {
        override fun onAdLoaded() {
            try {
                // The success time is stamped before forwarding. The time sent to the listener is
                // the request time set in loadAdViewAd.
                setLoadSuccessTime()
                // Reads the field rather than a captured view, so after destroyBanner the response
                // is null and extraBundle is left unchanged.
                val responseInfo = bannerAd?.responseInfo
                responseInfo?.responseId?.let { responseId ->
                    if (MediationUtil.isValidString(responseId)) {
                        val bundle = Bundle(1)
                        bundle.putString("creative_id", responseId)
                        extraBundle = bundle
                    }
                }
                bannerAdListener?.onAdViewAdLoaded(
                    placementId, requestId, getLoadRequestTime()
                )
            } catch (e: java.lang.Exception) {
                // Failures in this callback are logged and are not reported as load failures.
                AdmonMediation.instance.admonConfig.logException(e)
            }

        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            bannerAdListener?.onAdViewAdLoadFailed(
                placementId,
                requestId,
                getLoadRequestTime(),
                toMaxError(adError)
            )
        }

        override fun onAdOpened() {
            // Do nothing
        }

        override fun onAdClicked() {
            bannerAdListener?.onAdViewAdClicked()
        }

        override fun onAdClosed() {
            // Do nothing
        }

        override fun onAdImpression() {
            bannerAdListener?.onAdViewAdDisplayed()
        }
    }

    /**
     * Formats a load error as a name plus the raw code and message. Example: a no-fill error gives
     * "NO_FILL (3: <message>)". Any code outside the five listed gives "UNSPECIFIED (<code>:
     * <message>)".
     */
    private fun toMaxError(googleError: LoadAdError): String {

        val definedErrorCodeName = when (googleError.code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> "INTERNAL_ERROR"
            AdRequest.ERROR_CODE_INVALID_REQUEST -> "BAD_REQUEST"
            AdRequest.ERROR_CODE_NETWORK_ERROR -> "NO_CONNECTION"
            AdRequest.ERROR_CODE_NO_FILL -> "NO_FILL"
            AdRequest.ERROR_CODE_APP_ID_MISSING -> "NOT_INITIALIZED"
            else -> "UNSPECIFIED"
        }

        return "$definedErrorCodeName (${googleError.code}: ${googleError.message})"
    }

    override fun destroyBanner() {
        try {
            val activity: Activity? = AdmonMediationSettings.instance.activity as? Activity
            // The AdView is a view, so it is destroyed and released on the main thread.
            val release = Runnable {
                bannerAd?.destroy()
                bannerAd = null
            }
            if (activity != null) activity.runOnUiThread(release) else Handler(Looper.getMainLooper()).post(release)
            // The listener is cleared at once, before the UI-thread destroy runs, so later loads
            // return false and pending callbacks are dropped. With no Activity, the AdView is
            // destroyed on the main looper.
            bannerAdListener = null
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(ex)
        }
    }

    /**
     * With no Activity, the ad and its callback are kept, but clearing the listener still silences
     * every event it raises.
     */
    override fun destroyInterstitial() {
        try {
            val activity: Activity? = AdmonMediationSettings.instance.activity as? Activity
            activity?.runOnUiThread {
                // The callback is detached before the reference is dropped, so the SDK can no
                // longer reach InterstitialAdListener.
                interstitialAd?.fullScreenContentCallback = null
                interstitialAd = null
            }
            interstitialAdListener = null
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(ex)
        }
    }

    override fun destroyRewarded() {
        try {
            val activity: Activity? = AdmonMediationSettings.instance.activity as? Activity
            activity?.runOnUiThread {
                // As with the interstitial, the callback is detached first so no rewarded events
                // arrive after destroy.
                rewardedAd?.fullScreenContentCallback = null
                rewardedAd = null
            }
            rewardedAdListener = null
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(ex)
        }
    }

    /**
     * Returns null until the UI-thread block in loadAdViewAd has run, and again after
     * destroyBanner.
     */
    override fun getBannerView(): Any? {
        return bannerAd
    }

    /**
     * Copies only keys that have a string value, so in practice this is {creative_id=...} or an
     * empty map.
     */
    override fun getExtraInfo(): Map<String, String> {
            var extras: Map<String, String> = emptyMap()
            val bundle = extraBundle
            if (bundle != null) {
                extras = bundle.keySet().mapNotNull { key ->
                    bundle.getString(key)?.let { key to it }
                }.toMap()
            }
            return extras
        }
    override fun getLoadRequestTime(): Long = loadRequestTimestamp
    override fun getLoadSuccessTime(): Long = loadSuccessTimestamp

    override fun getNotShowCount(): Int = notShownCounter

    override fun incrementNotShownCount() {
        notShownCounter++
    }

    /**
     * A true result means the load was scheduled, not that it succeeded. The outcome arrives later
     * through bannerAdListener with this request id.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) {
            return false
        }
        // Blocks only the window after initialize() has begun but before the SDK reports a status.
        // If initialize() never ran, the load goes ahead.
        if (initialized.get() && MobileAds.getInitializationStatus() == null) {
            return false
        }
        if (placementInfo.placementId.isEmpty()) {
            return false
        }
        val activity: Activity = (AdmonMediationSettings.instance.activity as? Activity) ?: return false
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: Google: loading banner ad for placement: ${placementInfo.placementId}")

        // The AdView must be built on the UI thread. Each call creates a new view and replaces the
        // field.
        activity.runOnUiThread {
            // Tablets get a 728x90 leaderboard and other devices a 320x50 banner.
            val desiredAdSize = if (AndroidDeviceUtil.isTablet()) AdSize.LEADERBOARD else AdSize.BANNER
            bannerAd = AdView(activity)
            bannerAd?.adUnitId = placementInfo.placementId
            bannerAd?.setAdSize(desiredAdSize)
            bannerAd?.adListener = BannerAdListener(placementInfo.placementId)
            // For banners the request time is stamped inside the UI block, just before loadAd. The
            // interstitial and rewarded paths stamp it before posting.
            setLoadRequestTime()
            val adRequest = createAdRequestWithParameters()
            bannerAd?.loadAd(adRequest)
        }

        return true
    }

    /**
     * Uses the same checks as the banner path, but the Activity is checked before the placement
     * id. Either failure still returns false.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) {
            return false
        }

        if (initialized.get() && MobileAds.getInitializationStatus() == null) {
            return false
        }
        val activity: Activity = (AdmonMediationSettings.instance.activity as? Activity) ?: return false

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: Google: loading interstitial ad for placement: ${placementInfo.placementId}")

        setLoadRequestTime()

        activity.runOnUiThread {
            val adRequest = createAdRequestWithParameters()
            // The SDK returns the loaded ad only through this callback, and nothing is stored
            // until onAdLoaded runs.
            InterstitialAd.load(
                activity,
                placementInfo.placementId,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        try {
                            setLoadSuccessTime()
                            // The ad is stored and its full-screen callback attached before
                            // onInterstitialAdLoaded is sent. This lets a show triggered by that
                            // notification find a ready ad.
                            this@GoogleAdsManager.interstitialAd = interstitialAd
                            this@GoogleAdsManager.interstitialAd?.fullScreenContentCallback =
                                InterstitialAdListener(placementInfo.placementId
                                )
                            val responseInfo = this@GoogleAdsManager.interstitialAd?.responseInfo
                            responseInfo?.responseId?.let { responseId ->
                                if (MediationUtil.isValidString(responseId)) {
                                    val bundle = Bundle(1)
                                    bundle.putString("creative_id", responseId)
                                    extraBundle = bundle
                                }
                            }
                            interstitialAdListener?.onInterstitialAdLoaded(
                                placementInfo.placementId, requestId, getLoadRequestTime()
                            )
                        } catch (e: java.lang.Exception) {
                            AdmonMediation.instance.admonConfig.logException(e)
                        }
                    }

                    // A failed load leaves any previously stored interstitial in place.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        interstitialAdListener?.onInterstitialAdLoadFailed(
                            placementInfo.placementId, requestId, getLoadRequestTime(), toMaxError(loadAdError)
                        )
                    }
                })
        }

        return true
    }

    /**
     * Mirrors loadInterstitialAd, with the placement id checked before the Activity.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) {
            return  false
        }
        if (initialized.get() && MobileAds.getInitializationStatus() == null) {
            return  false
        }
        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        val activity: Activity = (AdmonMediationSettings.instance.activity as? Activity) ?: return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: Google: loading rewarded ad for placement: ${placementInfo.placementId}")

        setLoadRequestTime()
        activity.runOnUiThread {
            val adRequest = createAdRequestWithParameters()

            RewardedAd.load(
                activity,
                placementInfo.placementId,
                adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        setLoadSuccessTime()
                        // As with the interstitial, the ad is stored and its callback attached
                        // before the listener hears of the load.
                        this@GoogleAdsManager.rewardedAd = rewardedAd
                        this@GoogleAdsManager.rewardedAd?.fullScreenContentCallback =
                            RewardedAdListener(placementInfo.placementId)
                        val responseInfo = this@GoogleAdsManager.rewardedAd?.responseInfo
                        responseInfo?.responseId?.let { responseId ->
                            if (MediationUtil.isValidString(responseId)) {
                                val bundle = Bundle(1)
                                bundle.putString("creative_id", responseId)
                                extraBundle = bundle
                            }
                        }
                        rewardedAdListener?.onRewardedAdLoaded(
                            placementInfo.placementId, requestId, getLoadRequestTime()
                        )
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        rewardedAdListener?.onRewardedAdLoadFailed(
                            placementInfo.placementId,
                            requestId,
                            getLoadRequestTime(),
                            toMaxError(loadAdError)
                        )
                    }
                })
        }
        return true
    }

    /**
     * Both timestamps come from MediationUtil and are overwritten by each new load of any format,
     * because one pair is shared by all three formats.
     */
    override fun setLoadRequestTime() {
        loadRequestTimestamp = MediationUtil.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTimestamp = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Returns nothing, and every failure is reported through the listener. -5603 is sent both
     * while SDK start-up is pending and when no ad has loaded, and -5001 when there is no
     * Activity.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) {
            return
        }
        if (initialized.get() && MobileAds.getInitializationStatus() == null) {
           interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }
        val activity: Activity? = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }

        activity.runOnUiThread(Runnable {
            val ad = interstitialAd
            if (ad != null) {
                // Later events for this show arrive through the InterstitialAdListener attached at
                // load.
                ad.show(activity)
            } else {
                interstitialAdListener?.onInterstitialAdDisplayFailed(
                    -5603
                )
            }
        })
    }

    /**
     * Uses the same checks and failure codes as showInterstitialAd.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) {
            return
        }
        if (initialized.get() && MobileAds.getInitializationStatus() == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        val activity: Activity? = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5001)
            return
        }
        activity.runOnUiThread {
            val ad = rewardedAd
            if (ad != null) {
                // The earned-reward callback only sets the flag. onUserRewarded is sent from
                // RewardedAdListener on dismissal.
                ad.show(activity) { rewardItem ->
                    // User Rewarded
                    hasGrantedReward = true
                }
            } else {
                rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            }
        }

    }

    companion object {
        /**
         * This flag is shared by all instances in the process. It turns true as soon as start-up
         * is posted, before the SDK finishes, which is why the load and show methods also check
         * getInitializationStatus.
         */
        private val initialized = AtomicBoolean()

        fun initialize() {
            try {
                // With no Activity, the method returns before touching the flag, so a later call
                // can still start the SDK.
                val activity: Activity = (AdmonMediationSettings.instance.activity as? Activity) ?: return
                // compareAndSet ensures that only the first caller with an Activity posts SDK
                // start-up.
                if (initialized.compareAndSet(false, true)) {
                    activity.runOnUiThread {
                        // Start-up of mediation adapters inside the Google SDK is disabled unless
                        // multi-mediation is enabled and the eligible list contains "AM".
                        if (!MultiMediationEligibility.instance
                                .checkIsMultiMediationEnabled() || !MultiMediationEligibility.instance
                                .eligibleMediationList.contains("AM")
                        ) {
                            MobileAds.disableMediationAdapterInitialization(activity)
                        }
                        // The initialization status is not inspected. The callback only logs and
                        // sends a tracking event.
                        MobileAds.initialize(activity) { initializationStatus ->
                            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Google: init success")
                            ExternalCustomAdapterController.sendCustomAdapterTracking(
                                "", "init_callback", "gam", "success", "", ""
                            )
                        }
                    }
                }
            } catch (ex: java.lang.Exception) {
                AdmonMediation.instance.admonConfig.logException(ex)
            }
        }
    }
}
