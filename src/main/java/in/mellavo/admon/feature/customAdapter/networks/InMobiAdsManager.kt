/*
 * Connects InMobi banner, interstitial and rewarded ads to the mediation layer's NetworkInterface.
 * Each load method runs the same guards, builds a fresh SDK ad object with extras and a new inner
 * listener, sets consent, records the request time and calls load. SDK callbacks land in the inner
 * listener classes, which record the success time and creative ID and forward events to the shared
 * PS listeners fetched in init. The destroy methods null those listeners, so later loads return
 * false and late callbacks only log. The companion initialize must have completed before any load,
 * because every load returns false while the SDK reports itself uninitialized.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.LinearLayout
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.AppIdConfig
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The constructor value is stored as requestId and passed back unchanged in every load success and
 * failure callback of all three formats.
 */
class InMobiAdsManager(private val currentWFRid: Int) : NetworkInterface {

    /**
     * Written by loadAdViewAd on the caller's thread and by the runnable that destroyBanner posts
     * to the UI thread.
     */
    @Volatile private var bannerAd: InMobiBanner? = null
    private var interstitialAd: InMobiInterstitial? = null
    private var rewardedAd: InMobiInterstitial? = null
    /**
     * The listeners start as the shared instances set in init and become null only through the
     * destroy methods. Every load, show and SDK callback checks its listener first, so null means
     * this manager no longer serves that format.
     */
    @Volatile private var bannerAdListener: PSCustomAdapterBannerAdListener? = null
    @Volatile private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = null
    @Volatile private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = null
    /**
     * Set only by a successful banner load and returned by getBannerView. It is null before the
     * first success and again after the destroy runnable runs.
     */
    private var loadedBannerAdView: InMobiBanner? = null
    /**
     * One bundle is shared by all three formats. Each successful load with a non-empty creative ID
     * replaces it. A success without a creative ID leaves the earlier bundle in place, so its
     * creative_id can be reported for a later ad.
     */
    private var extraInfoBundle: Bundle? = null

    /**
     * Set just before each SDK load call and sent back with every load result, so the receiver can
     * measure request latency.
     */
    private var loadRequestTime: Long = 0L
    /**
     * Set when any format reports a successful load; this object keeps only the latest value.
     */
    private var loadSuccessTime: Long = 0L
    private val requestId: Int = currentWFRid
    /**
     * Only incrementNotShownCount changes this counter, and this class itself never resets it.
     */
    private var notShowCount: Int = 0
    override fun getLoadRequestTime(): Long = loadRequestTime
    override fun getLoadSuccessTime(): Long = loadSuccessTime
    override fun getNotShowCount(): Int = notShowCount

    /**
     * Because these listeners are fetched only here, a format whose destroy method has run cannot
     * load again on this instance. Its load returns false from then on.
     */
    init {
        bannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
        interstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
        rewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
    }

    /**
     * Builds the extras map attached to every SDK ad object. coppa is "1" when the controller
     * reports an age-restricted user and "0" otherwise. Each call also pushes the current
     * do-not-sell flag into InMobi's compliance settings, so every load refreshes that global
     * setting.
     */
    private fun getExtras(): Map<String, String> {
        val extras = mutableMapOf<String, String>()
        extras["tp"] = "c_applovincustom"
        extras["coppa"] = if (CustomAdapterController.instance.getIsAgeRestrictedUserStatus()) "1" else "0"
        InMobiPrivacyCompliance.setDoNotSell(CustomAdapterController.instance.doNotSellStatus)
        return extras
    }

    /**
     * Wraps the user's consent status in a one-key JSON object. If put throws JSONException, the
     * error is logged and an empty object is returned, so the load still goes ahead, just without
     * the consent key.
     */
    private fun getConsentObject(): JSONObject {
        val consentObject = JSONObject()
        try {
            consentObject.put(
                "partner_gdpr_consent_available",
                CustomAdapterController.instance.getUserConsentStatus()
            )
        } catch (e: JSONException) {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external inmobi: failed to create consent JSON object: $e")
        }
        return consentObject
    }

    /**
     * Turns an SDK status into a category name followed by the status ordinal and message. For
     * example, a NO_FILL status with the message "No ad" becomes "NO_FILL (n: No ad)", where n is
     * NO_FILL's position in the SDK enum. A null message leaves the text after the colon empty.
     * Only the banner failure path uses this; interstitial and rewarded failures report the raw
     * message.
     */
    private fun toMaxError(error: InMobiAdRequestStatus): String {
        val maxErrorCode = when (error.statusCode) {
            InMobiAdRequestStatus.StatusCode.REQUEST_INVALID -> "BAD_REQUEST"
            InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> "NO_CONNECTION"
            // These statuses come from SDK-side or environment problems rather than the request or
            // network, so they all share one category.
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED,
            InMobiAdRequestStatus.StatusCode.INVALID_RESPONSE_IN_LOAD,
            InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR,
            InMobiAdRequestStatus.StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING,
            InMobiAdRequestStatus.StatusCode.CALLED_FROM_WRONG_THREAD,
            InMobiAdRequestStatus.StatusCode.LOW_MEMORY,
            InMobiAdRequestStatus.StatusCode.MISSING_REQUIRED_DEPENDENCIES ->
                "INTERNAL_ERROR"
            // These statuses mean a load or display was already underway or was requested too
            // early, so they are grouped as a state problem rather than a failure of the request.
            InMobiAdRequestStatus.StatusCode.REQUEST_PENDING,
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD,
            InMobiAdRequestStatus.StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
            InMobiAdRequestStatus.StatusCode.AD_ACTIVE,
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST ->
                "INVALID_LOAD_STATE"
            InMobiAdRequestStatus.StatusCode.NO_ERROR -> "NO_ERROR"
            InMobiAdRequestStatus.StatusCode.SERVER_ERROR -> "SERVER_ERROR"
            InMobiAdRequestStatus.StatusCode.NO_FILL -> "NO_FILL"
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> "TIMEOUT"
            InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE -> "AD_EXPIRED"
            // Statuses not listed in any branch fall through to "UNSPECIFIED" in the else branch,
            // so new SDK codes still produce a string.
            InMobiAdRequestStatus.StatusCode.MONETIZATION_DISABLED,
            InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR ->
                "INVALID_CONFIGURATION"
            else -> "UNSPECIFIED"
        }
        return "$maxErrorCode (${error.statusCode.ordinal}: ${error.message ?: ""})"
    }

    /**
     * Each load method calls this right before handing the request to the SDK, after all guards
     * have passed. A rejected load therefore leaves the previous timestamp untouched.
     */
    override fun setLoadRequestTime() {
        this.loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        this.loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * This class never calls it; callers bump the counter when a loaded ad goes unshown.
     */
    override fun incrementNotShownCount() {
        this.notShowCount++
    }

    /**
     * The SDK destroy calls and the nulling of the banner fields are posted to the UI thread, so
     * they run later. The listener is cleared at once, which turns any callback arriving in
     * between into a log-only no-op. With no Activity available, the release is posted to the main
     * looper.
     */
    override fun destroyBanner() {
        try {
            val activity = AdmonMediationSettings.instance.activity as? Activity
            // The runnable is posted only when a banner object exists. It also releases
            // loadedBannerAdView, so both references are cleared in the same UI-thread pass.
            bannerAd?.let {
                val release = Runnable {
                    it.destroy()
                    bannerAd = null
                    loadedBannerAdView?.destroy()
                    loadedBannerAdView = null
                }
                if (activity != null) activity.runOnUiThread(release) else Handler(Looper.getMainLooper()).post(release)
            }
            // This runs whether or not a banner existed, so a later loadAdViewAd on this instance
            // returns false straight away.
            bannerAdListener = null
        } catch (e: Exception) {
            // Exceptions are handed to the mediation config's logger and not rethrown, so callers
            // always return normally.
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Only drops the references; no SDK method is called. With the listener null, any callback
     * still arriving logs and returns, and later interstitial loads or shows on this instance
     * return at once.
     */
    override fun destroyInterstitial() {
        interstitialAd = null
        interstitialAdListener = null
    }

    /**
     * Same as destroyInterstitial for the rewarded ad object and its listener.
     */
    override fun destroyRewarded() {
        rewardedAd = null
        rewardedAdListener = null
    }

    /**
     * Returns the banner that last loaded successfully, typed as Any so the caller can cast it to
     * a view. It is null until onAdLoadSucceeded fires.
     */
    override fun getBannerView(): Any? {
        return this.loadedBannerAdView
    }

    /**
     * Converts the shared bundle into a map. It returns an empty map when no load has stored a
     * creative ID yet. The only key written in this class is "creative_id".
     */
    override fun getExtraInfo(): Map<String, String> {
        val info = extraInfoBundle ?: return emptyMap()
        return info.keySet().associateWith { key -> info.get(key) as String }
    }

    /**
     * Returns false without any request when the listener is null, the SDK is uninitialized, the
     * placement ID is empty or there is no current Activity. Returning true only means the request
     * was issued; the outcome arrives later in BannerAdListener. placementId must parse as a Long,
     * because toLong throws NumberFormatException otherwise and nothing here catches it.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) {
            return false
        }
        if (!InMobiSdk.isSDKInitialized()) {
            return false
        }
        if (placementInfo.placementId.isEmpty()) {
            return false
        }
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: loading banner ad for placement: ${placementInfo.placementId}")
        // The Activity comes from the shared settings at call time; a non-Activity context makes
        // the safe cast yield null and the load returns false.
        val activity = AdmonMediationSettings.instance.activity as? Activity ?: return false

        // Auto-refresh is off, so each banner shows one ad per load call. The new BannerAdListener
        // also resets its pairing flags for every load.
        bannerAd = InMobiBanner(activity, placementInfo.placementId.toLong()).apply {
            setExtras(this@InMobiAdsManager.getExtras())
            setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            setEnableAutoRefresh(false)
            setListener(BannerAdListener())
        }
        // Consent is set globally on the SDK after the ad object is built but before load, so the
        // request carries the current status.
        InMobiSdk.setPartnerGDPRConsent(getConsentObject())
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The display metrics are read only to get the density used for the pixel conversion
        // below.
        wm.defaultDisplay.getMetrics(displayMetrics)
        val width: Int
        val height: Int
        // Sizes are in dp: 728×90 on tablets and 320×50 otherwise.
        if (AndroidDeviceUtil.isTablet()) {
            width = 728
            height = 90
        } else {
            width = 320
            height = 50
        }

        setLoadRequestTime()
        // Converts dp to pixels. For example, at density 2.75 a phone banner becomes 880 × 138,
        // since 50 × 2.75 = 137.5 and roundToInt rounds that half up.
        val params = LinearLayout.LayoutParams(
            (width * displayMetrics.density).roundToInt(),
            (height * displayMetrics.density).roundToInt()
        )
        bannerAd?.layoutParams = params
        bannerAd?.load()
        return true
    }

    /**
     * Uses the same guards and true/false meaning as loadAdViewAd. The listener is given the
     * placement string from the request, so callbacks report that exact string rather than the
     * SDK's numeric ID.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) {
            return false
        }
        if (!InMobiSdk.isSDKInitialized()) {
            return false
        }
        if (placementInfo.placementId.isEmpty()) {
            return false
        }
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: loading interstitial ad for placement: ${placementInfo.placementId}")
        val activity = AdmonMediationSettings.instance.activity as? Activity ?: return false

        // Each load creates a new SDK object and listener, replacing any earlier interstitial
        // reference without destroying it.
        interstitialAd = InMobiInterstitial(activity, placementInfo.placementId.toLong(), InterstitialAdListener(placementInfo.placementId)).apply {
            setExtras(this@InMobiAdsManager.getExtras())
        }
        InMobiSdk.setPartnerGDPRConsent(getConsentObject())
        setLoadRequestTime()
        interstitialAd?.load()
        return true
    }

    /**
     * Rewarded ads reuse InMobiInterstitial, told apart only by RewardedAdListener, which adds
     * reward tracking. Here the Activity check comes before the log line, so a missing Activity
     * returns false silently.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) {
            return false
        }
        if (!InMobiSdk.isSDKInitialized()) {
            return false
        }
        if (placementInfo.placementId.isEmpty()) {
            return false
        }
        val activity = AdmonMediationSettings.instance.activity as? Activity ?: return false
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: loading rewarded ad for placement: ${placementInfo.placementId}")

        rewardedAd = InMobiInterstitial(activity, placementInfo.placementId.toLong(), RewardedAdListener(placementInfo.placementId)).apply {
            setExtras(this@InMobiAdsManager.getExtras())
        }
        InMobiSdk.setPartnerGDPRConsent(getConsentObject())
        setLoadRequestTime()
        rewardedAd?.load()
        return true
    }

    /**
     * Returns silently when the listener is null. It reports -5603 when the SDK is uninitialized
     * or the ad is not ready, and -5001 when no ad object exists. A successful show is reported
     * later through onAdImpression, not here.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) {
            return
        }
        if (!InMobiSdk.isSDKInitialized()) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }
        if (interstitialAd == null) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: showing interstitial ad for placement: $placementId")
        
        // The ad object is kept when not ready, so a later call can show it once the SDK reports
        // it ready.
        if (interstitialAd?.isReady == true) {
            interstitialAd?.show()
        } else {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial ad not ready to show for placement: $placementId")
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
        }
    }

    /**
     * Uses the same guard order and failure codes as showInterstitialAd, applied to the rewarded
     * ad and its listener.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) {
            return
        }
        if (!InMobiSdk.isSDKInitialized()) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }
        if (rewardedAd == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5001)
            return
        }
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: showing rewarded ad for placement: $placementId")
        
        if (rewardedAd?.isReady == true) {
            rewardedAd?.show()
        } else {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded ad not ready to show for placement: $placementId")
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
        }
    }

    /**
     * Reports a banner as displayed only after both load success and impression have arrived, in
     * either order. For example, if the impression arrives first it only sets its flag, and the
     * later load success then reports displayed. If load success comes first, onAdImpression
     * reports it.
     */
    private inner class BannerAdListener : BannerAdEventListener() {
        private var onAdLoadSucceededCalled = false
        private var onAdImpressionCalled = false

        /**
         * Records the success time and creative ID, reports loaded, stores the view, then checks
         * for an earlier impression. The loaded callback runs before loadedBannerAdView is
         * assigned, so getBannerView called from inside that callback still returns the earlier
         * value.
         */
        override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
            try {
                if (bannerAdListener == null) {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdLoadSuccess: bannerAdListener is null")
                    return
                }
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdLoadSucceeded: ${inMobiBanner.placementId}")
                setLoadSuccessTime()
                // The SDK's placement ID is a Long; it is turned into a string to match the
                // listener's signature.
                val placementId = inMobiBanner.placementId.toString()
                if (!TextUtils.isEmpty(adMetaInfo.creativeID)) {
                    extraInfoBundle = Bundle(1).apply {
                        putString("creative_id", adMetaInfo.creativeID)
                    }
                }
                bannerAdListener?.onAdViewAdLoaded(placementId, requestId, loadRequestTime)
                loadedBannerAdView = inMobiBanner
                // An impression seen before this load success means displayed is reported now,
                // because onAdImpression skipped it.
                if (onAdImpressionCalled) {
                    bannerAdListener?.onAdViewAdDisplayed()
                }
                onAdLoadSucceededCalled = true
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external banner: inmobi: banner onAdLoadSucceeded: error: $e"))
            }
        }

        /**
         * Banner failures go through toMaxError, so the listener receives the category plus the
         * ordinal and message.
         */
        override fun onAdLoadFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
            try {
                if (bannerAdListener == null) {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdLoadFailed: bannerAdListener is null")
                    return
                }
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdLoadFailed: ${inMobiBanner.placementId} ${inMobiAdRequestStatus.message}")
                val errorMessage = toMaxError(inMobiAdRequestStatus)
                bannerAdListener?.onAdViewAdLoadFailed(inMobiBanner.placementId.toString(), requestId, loadRequestTime, errorMessage)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: External: inmobi: banner: onAdFailedToLoad: error: $e"))
            }
        }

        /**
         * Displayed fires here only if the load has already succeeded; otherwise the flag makes
         * onAdLoadSucceeded send it later.
         */
        override fun onAdImpression(inMobiBanner: InMobiBanner) {
            if (bannerAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdImpression: bannerAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdImpression: ${inMobiBanner.placementId}")
            if (onAdLoadSucceededCalled) {
                bannerAdListener?.onAdViewAdDisplayed()
            }
            onAdImpressionCalled = true
        }

        /**
         * Display and dismissal are only logged for banners; the displayed event comes from the
         * impression and load pairing.
         */
        override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
            if (bannerAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdDisplayed: bannerAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdDisplayed: ${inMobiBanner.placementId}")
        }

        override fun onAdDismissed(inMobiBanner: InMobiBanner) {
            if (bannerAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdDismissed: bannerAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdDismissed: ${inMobiBanner.placementId}")
        }

        /**
         * The click metadata map is ignored; only the click itself is forwarded.
         */
        override fun onAdClicked(inMobiBanner: InMobiBanner, map: Map<Any, Any>) {
            if (bannerAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdClicked: bannerAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: inmobi: banner onAdClicked: ${inMobiBanner.placementId}")
            bannerAdListener?.onAdViewAdClicked()
        }
    }

    /**
     * Holds the placement string given at load time so every callback reports the same ID the
     * request used.
     */
    private inner class InterstitialAdListener(private val placementId: String) : InterstitialAdEventListener() {

        /**
         * Records the success time and any creative ID before reporting loaded, so
         * getLoadSuccessTime and getExtraInfo are already current inside the listener's callback.
         */
        override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            try {
                if (interstitialAdListener == null) {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdLoadSucceeded: interstitialAdListener is null")
                    return
                }
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdLoadSucceeded: $placementId")
                setLoadSuccessTime()
                if (!TextUtils.isEmpty(adMetaInfo.creativeID)) {
                    extraInfoBundle = Bundle(1).apply {
                        putString("creative_id", adMetaInfo.creativeID)
                    }
                }
                interstitialAdListener?.onInterstitialAdLoaded(placementId, requestId, loadRequestTime)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdLoadSucceeded: error: $e"))
            }
        }

        /**
         * Reports the SDK's raw message, or an empty string when it is null, without the category
         * mapping used for banners.
         */
        override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
            try {
                if (interstitialAdListener == null) {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdLoadFailed: interstitialAdListener is null")
                    return
                }
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdLoadFailed: $placementId ${inMobiAdRequestStatus.message}")
                val errorMessage = inMobiAdRequestStatus.message ?: ""
                interstitialAdListener?.onInterstitialAdLoadFailed(placementId, requestId, loadRequestTime, errorMessage)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: External: inmobi: interstitial: onAdFailedToLoad: error: $e"))
            }
        }

        /**
         * Only logged; the listener hears about display from onAdImpression.
         */
        override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdDisplayed: $placementId")
        }

        /**
         * Sends the stored creative info as a map, or null when no bundle exists. A key whose
         * value is not a string maps to an empty string.
         */
        override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
            if (interstitialAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdImpression: interstitialAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdImpression: $placementId")
            val bundle = extraInfoBundle?.let { info ->
                info.keySet().associateWith { key -> info.getString(key) ?: "" }
            }
            interstitialAdListener?.onInterstitialAdDisplayed(bundle)
        }

        /**
         * Dismissal is forwarded as hidden; the ad object stays referenced until
         * destroyInterstitial runs.
         */
        override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
            if (interstitialAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdDismissed: interstitialAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdDismissed: $placementId")
            interstitialAdListener?.onInterstitialAdHidden()
        }

        override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
            if (interstitialAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdClicked: interstitialAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdClicked: $placementId")
            interstitialAdListener?.onInterstitialAdClicked()
        }

        /**
         * The SDK gives no status here, so a fixed code of -5999 is reported.
         */
        override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
            if (interstitialAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdDisplayFailed: interstitialAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: interstitial onAdDisplayFailed: $placementId")
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5999)
        }
    }

    /**
     * shouldGrantReward belongs to one load's listener and starts false. onRewardsUnlocked sets
     * it, and onAdDismissed reads it.
     */
    private inner class RewardedAdListener(private val placementId: String) : InterstitialAdEventListener() {
        private var shouldGrantReward = false

        /**
         * Mirrors the interstitial success path but reports to the rewarded listener, sharing the
         * same extraInfoBundle.
         */
        override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            try {
                if (rewardedAdListener == null) {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdLoadSucceeded: rewardedAdListener is null")
                    return
                }
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdLoadSucceeded: $placementId")
                setLoadSuccessTime()
                if (!TextUtils.isEmpty(adMetaInfo.creativeID)) {
                    extraInfoBundle = Bundle(1).apply {
                        putString("creative_id", adMetaInfo.creativeID)
                    }
                }
                rewardedAdListener?.onRewardedAdLoaded(placementId, requestId, loadRequestTime)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdLoadSucceeded: error: $e"))
            }
        }

        /**
         * As with interstitials, the raw SDK message is reported, or an empty string when it is
         * null.
         */
        override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
            try {
                if (rewardedAdListener == null) {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdLoadFailed: rewardedAdListener is null")
                    return
                }
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: inmobi: rewarded onAdLoadFailed: $placementId ${inMobiAdRequestStatus.message}")
                val errorMessage = inMobiAdRequestStatus.message ?: ""
                rewardedAdListener?.onRewardedAdLoadFailed(placementId, requestId, loadRequestTime, errorMessage)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: External: inmobi: rewarded: onAdFailedToLoad: error: $e"))
            }
        }

        override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdDisplayed: $placementId")
        }

        /**
         * Sends the stored creative info as the display payload, exactly as the interstitial
         * impression does.
         */
        override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
            if (rewardedAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdImpression: rewardedAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdImpression: $placementId")
            val bundle = extraInfoBundle?.let { info ->
                info.keySet().associateWith { key -> info.getString(key) ?: "" }
            }
            rewardedAdListener?.onRewardedAdDisplayed(bundle)
        }

        /**
         * Reports video completed on every dismissal, then rewarded only if onRewardsUnlocked
         * fired earlier, then hidden. For example, a user who closes before unlock gets completed
         * and hidden with no reward.
         */
        override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
            if (rewardedAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdDismissed: rewardedListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdDismissed: $placementId")
            rewardedAdListener?.onRewardedAdVideoCompleted()
            if (shouldGrantReward) {
                rewardedAdListener?.onUserRewarded()
            }
            rewardedAdListener?.onRewardedAdHidden()
        }

        /**
         * The click metadata map is ignored; only the click is forwarded.
         */
        override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
            if (rewardedAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdClicked: rewardedAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdClicked: $placementId")
            rewardedAdListener?.onRewardedAdClicked()
        }

        /**
         * Uses the same fixed -5999 code as the interstitial display failure.
         */
        override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
            if (rewardedAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdDisplayFailed: rewardedAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onAdDisplayFailed: $placementId")
            rewardedAdListener?.onRewardedAdDisplayFailed(-5999)
        }

        /**
         * The reward map is ignored; only the flag is set, and the reward itself is granted on
         * dismissal.
         */
        override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
            if (rewardedAdListener == null) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onRewardsUnlocked: rewardedAdListener is null")
                return
            }
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: inmobi: rewarded onRewardsUnlocked: $placementId")
            shouldGrantReward = true
        }
    }

    companion object {
        /**
         * Returns without starting init when there is no Activity, the SDK is already initialized,
         * no app ID config exists or the app ID is empty. Init runs asynchronously on the UI
         * thread and its result is only logged, so loads keep returning false until the SDK
         * reports itself initialized.
         */
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.instance.activity as? Activity ?: run {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external inmobi: init failed - no activity")
                    return
                }

                if (InMobiSdk.isSDKInitialized()) return

                // A missing config returns silently, unlike a missing app ID, which sends a
                // tracking event.
                val customAdapterAppIdConfig: AppIdConfig =
                    CustomAdapterController.instance.customAdapterAppIdConfig ?: return
                val appId = customAdapterAppIdConfig.inMobiAppId

                // A null or empty app ID sends a tracking event tagged "no_app_id" and stops.
                if (appId.isNullOrEmpty()) {
                    TrackingManager.instance.track(
                        "ad_tracking_dev",
                        "ps_custom_adapter",
                        "inmobi",
                        "no_app_id",
                        "",
                        "",
                        ""
                    )
                    return
                }

                // The consent object is passed to init as well, so consent applies from the first
                // request. Any error from the callback is logged only and not retried.
                activity.runOnUiThread {
                    InMobiSdk.init(activity, appId, getConsentObject(), object : SdkInitializationListener {
                        override fun onInitializationComplete(error: Error?) {
                            if (error != null) {
                                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external inmobi: init failed: ${error.message}")
                            } else {
                                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external inmobi: init success")
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        /**
         * Gives initialize the same one-key consent object that the instance method builds, since
         * initialize runs without an instance.
         */
        private fun getConsentObject(): JSONObject {
            val consentObject = JSONObject()
            try {
                consentObject.put(
                    "partner_gdpr_consent_available",
                    CustomAdapterController.instance.getUserConsentStatus()
                )
            } catch (e: JSONException) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external inmobi: failed to create consent JSON object: $e")
            }
            return consentObject
        }
    }
}
