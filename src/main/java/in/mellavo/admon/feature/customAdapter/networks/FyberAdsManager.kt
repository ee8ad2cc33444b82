/*
 * Adapts the Inneractive (Fyber) SDK to the mediation layer's NetworkInterface for banner,
 * interstitial and rewarded ads. The companion initializes the SDK and pushes consent and
 * do-not-sell state into it. Each load method refreshes that state, creates an ad spot with a unit
 * controller, and passes the SDK's request result to the matching PSCustomAdapter listener along
 * with requestId and the load request time. Interstitial and rewarded display listeners are
 * attached only at show time, on the spot's selected unit controller. Creative ids from
 * impressions are kept in extraInfo, which all three formats share, and the destroy methods
 * release a spot and null its listener.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.AppIdConfig
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * One instance serves one waterfall request: currentWFRid becomes requestId and goes out with
 * every load callback. A load method returns false without requesting anything when its listener
 * is null, the SDK is not initialized, the placement id is empty or the settings hold no Activity.
 * A true result only means a request was sent, and the outcome arrives later through the listener.
 */
class FyberAdsManager(private val currentWFRid: Int) : NetworkInterface {

    companion object {
        /**
         * Clears the SDK's stored GDPR consent and US privacy string, then sets both again from
         * CustomAdapterController, so a consent change between loads replaces the old values. It
         * runs before initialize and before every load. Any exception is only logged, so the
         * caller still goes on to initialize or load.
         */
        private fun updateUserPrivacySettings() {
            try {
                InneractiveAdManager.clearGdprConsentData()
                InneractiveAdManager.clearUSPrivacyString()

                InneractiveAdManager.setGdprConsent(CustomAdapterController.instance.getUserConsentStatus())

                val privacyStringBuilder = StringBuilder()
                // The two strings differ only in the third character: Y when doNotSellStatus is
                // true, N otherwise.
                if (CustomAdapterController.instance.doNotSellStatus) {
                    privacyStringBuilder.append("1YY-")
                } else {
                    privacyStringBuilder.append("1YN-")
                }

                InneractiveAdManager.setUSPrivacyString(privacyStringBuilder.toString())

            } catch (ex: Exception) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external fyber: failed to update privacy settings: $ex")
            }
        }

        /**
         * Skips all work once the SDK reports it was initialized, and returns silently when there
         * is no Activity or no app id config. Only a null or empty app id is tracked. Privacy
         * settings are applied before initialize so that the first requests already carry them.
         * Loads check wasInitialized themselves and do not wait for the init callback, so a load
         * made before init completes returns false.
         */
        fun initialize() {
            try {
                // The settings' activity is untyped here; anything that is not an Activity makes
                // initialize do nothing.
                val activity: Activity? = AdmonMediationSettings.instance.activity as? Activity
                if (activity != null) {
                    if (InneractiveAdManager.wasInitialized()) return

                    val customAdapterAppIdConfig: AppIdConfig? = CustomAdapterController.instance.customAdapterAppIdConfig
                    if (customAdapterAppIdConfig == null) return

                    val fyberAppId: String? = customAdapterAppIdConfig.fyberAppId
                    if (fyberAppId.isNullOrEmpty()) {
                        TrackingManager.instance.track("ad_tracking_dev", "ps_custom_adapter", "fyber", "no_app_id", "", "", "")
                        return
                    }

                    updateUserPrivacySettings()

                    InneractiveAdManager.setMediationName("mellavoCustomMediation")
                    InneractiveAdManager.setMediationVersion("1.0.0")
                    // The lambda runs when the SDK reports its init status; SUCCESSFULLY is
                    // tracked as success and every other status as fail.
                    InneractiveAdManager.initialize(activity, fyberAppId) { fyberInitStatus ->
                        if (fyberInitStatus == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
                            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Fyber: init success")
                            ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "fyber", "success", "", "")
                        } else {
                            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Fyber: init fail: $fyberInitStatus")
                            ExternalCustomAdapterController.sendCustomAdapterTracking("", "init_callback", "fyber", "fail", "", "")
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions from the SDK or the settings go to the config's exception logger and
                // are not rethrown to the caller.
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }
    }

    /**
     * Copied from the constructor and sent with each load success or failure, so the receiver can
     * match the callback to its waterfall request.
     */
    private val requestId = currentWFRid
    /**
     * Holds the creative id of the latest impression that carried one, for any of the three
     * formats. It is replaced only when a non-empty id arrives, so an impression without one
     * leaves the earlier bundle in place.
     */
    private var extraInfo: Bundle? = null
    /**
     * Set just before each requestAd call and sent in load callbacks; loadSuccessTime is set when
     * a request succeeds.
     */
    private var loadRequestTime: Long = 0L
    private var loadSuccessTime: Long = 0L
    /**
     * Never changed here except through incrementNotShownCount, which callers invoke.
     */
    private var notShowCount: Int = 0

    // Fyber Ads
    private var bannerAd: InneractiveAdSpot? = null
    private var interstitialAd: InneractiveAdSpot? = null
    private var rewardedAd: InneractiveAdSpot? = null

    /**
     * Volatile so that the null written by a destroy method on one thread is seen by a request or
     * event callback that reads the listener on another.
     */
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = PSCustomAdapterBannerAdListener.getInstance()

    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = PSCustomAdapterInterstitialAdListener.getInstance()

    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = PSCustomAdapterRewardedAdListener.getInstance()

    // To store the loaded ad view until it is ready to be shown
    private var loadedBannerAdView: ViewGroup? = null

    /**
     * Set by the rewarded listener during a show and read when that ad is dismissed;
     * showRewardedAd resets it to false before each show.
     */
    private var hasGrantedReward = false

    override fun getLoadRequestTime(): Long = loadRequestTime

    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getLoadSuccessTime(): Long = loadSuccessTime

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    override fun getNotShowCount(): Int = notShowCount

    override fun incrementNotShownCount() {
        notShowCount++
    }

    /**
     * Flattens the bundle into a map and drops any key whose value is not a string. For example, a
     * bundle holding creative_id=abc gives {creative_id=abc}; before any impression with a
     * creative id the result is empty.
     */
    override fun getExtraInfo(): Map<String, String> {
        return extraInfo?.let { bundle ->
            bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { value -> key to value } }.toMap()
        } ?: emptyMap()
    }

    /**
     * Maps an SDK error code to a coarse category and appends the raw enum name. For example,
     * CONNECTION_TIMEOUT gives "TIMEOUT (CONNECTION_TIMEOUT)", and any code not listed gives
     * "INTERNAL_ERROR (<name>)".
     */
    private fun toMaxError(fyberErrorCode: InneractiveErrorCode): String {
        return when (fyberErrorCode) {
            InneractiveErrorCode.NO_FILL -> "NO_FILL"
            InneractiveErrorCode.SERVER_INTERNAL_ERROR -> "SERVER_ERROR"
            InneractiveErrorCode.SERVER_INVALID_RESPONSE -> "BAD_REQUEST"
            InneractiveErrorCode.CONNECTION_TIMEOUT, InneractiveErrorCode.LOAD_TIMEOUT, InneractiveErrorCode.IN_FLIGHT_TIMEOUT -> {
                "TIMEOUT"
            }

            InneractiveErrorCode.CONNECTION_ERROR -> "NO_CONNECTION"
            InneractiveErrorCode.SDK_NOT_INITIALIZED, InneractiveErrorCode.SDK_NOT_INITIALIZED_OR_CONFIG_ERROR -> "NOT_INITIALIZED"
            else -> "INTERNAL_ERROR"
        } + " (" + fyberErrorCode.name + ")"
    }

    /**
     * Returns the container created by the last banner load, or null before any load or after
     * destroyBanner. The ad is bound into it only after a successful request.
     */
    override fun getBannerView(): Any? {
        return loadedBannerAdView
    }

    /**
     * Creates a new spot and container on every call and overwrites the previous ones. The banner
     * is the only format whose events listener is attached at load time, because the view is bound
     * inside the request callback.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) return false
        if (!InneractiveAdManager.wasInitialized()) {
            return false
        }

        val fyberPlacementId: String = placementInfo.placementId
        if (fyberPlacementId.isEmpty()) return false

        val activity = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external banner: Fyber: loading banner ad for placement: $fyberPlacementId")
        updateUserPrivacySettings()

        // The controller gets its events listener before it is added to the spot, so impression
        // and click events from the bound view reach bannerAdListener.
        val verticalAdUnitController: InneractiveAdViewUnitController = InneractiveAdViewUnitController()
        verticalAdUnitController.setEventsListener(getBannerViewListener())

        // Created before the request so that the success callback has a view to bind into.
        loadedBannerAdView = RelativeLayout(activity)
        bannerAd = InneractiveAdSpotManager.get().createSpot()
        bannerAd?.addUnitController(verticalAdUnitController)

        bannerAd?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
                try {
                    // A null listener means destroyBanner ran while the request was in flight, so
                    // the result is dropped without a callback.
                    if (bannerAdListener == null) return
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: Fyber: banner onAdLoaded")
                    setLoadSuccessTime()
                    // Binding needs both a ready spot and the container. If either is missing, the
                    // load is reported as failed with "Invalid load state".
                    if (bannerAd?.isReady == true && loadedBannerAdView != null) {
                        verticalAdUnitController.bindView(loadedBannerAdView)
                        bannerAdListener?.onAdViewAdLoaded(inneractiveAdSpot.requestedSpotId, requestId, getLoadRequestTime())
                    } else {
                        bannerAdListener?.onAdViewAdLoadFailed(inneractiveAdSpot.requestedSpotId, requestId, getLoadRequestTime(), "Invalid load state")
                    }
                } catch (ex: Exception) {
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }

            override fun onInneractiveFailedAdRequest(inneractiveAdSpot: InneractiveAdSpot, inneractiveErrorCode: InneractiveErrorCode) {
                try {
                    bannerAdListener?.onAdViewAdLoadFailed(inneractiveAdSpot.requestedSpotId, requestId, getLoadRequestTime(), toMaxError(inneractiveErrorCode))
                } catch (ex: Exception) {
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }
        })

        // Taken just before requestAd, so the callbacks report the time of this request.
        setLoadRequestTime()
        val request = InneractiveAdRequest(fyberPlacementId)
        bannerAd?.requestAd(request)
        return true
    }

    /**
     * Only the overload with impression data does any work. The banner display callback gets no
     * extra info; the creative id is only stored for getExtraInfo.
     */
    private fun getBannerViewListener(): InneractiveAdViewEventsListenerWithImpressionData {
        return object : InneractiveAdViewEventsListenerWithImpressionData {
            override fun onAdImpression(spot: InneractiveAdSpot) {
            }

            override fun onAdImpression(spot: InneractiveAdSpot, impressionData: ImpressionData) {
                try {
                    if (!TextUtils.isEmpty(impressionData.creativeId)) {
                        extraInfo = Bundle(1)
                        extraInfo?.putString("creative_id", impressionData.creativeId)
                    }
                    bannerAdListener?.onAdViewAdDisplayed()
                } catch (ex: Exception) {
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }

            override fun onAdClicked(ad: InneractiveAdSpot) {
                bannerAdListener?.onAdViewAdClicked()
            }

            override fun onAdWillOpenExternalApp(ad: InneractiveAdSpot) {}
            override fun onAdWillCloseInternalBrowser(ad: InneractiveAdSpot) {}
            override fun onAdEnteredErrorState(ad: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {
                // Every display error is reported with the same fixed code, whatever the
                // AdDisplayError holds.
                bannerAdListener?.onAdViewAdDisplayFailed(-5603)
            }

            override fun onAdExpanded(ad: InneractiveAdSpot) {}
            override fun onAdResized(ad: InneractiveAdSpot) {}
            override fun onAdCollapsed(ad: InneractiveAdSpot) {}
        }
    }

    /**
     * Uses the same guards and request flow as the banner load, with a fullscreen controller
     * holding a video content controller. No events listener is attached here; showInterstitialAd
     * attaches it. Success is reported as soon as the request succeeds, without the isReady check
     * that the banner load does.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) return false
        if (!InneractiveAdManager.wasInitialized()) {
            return false
        }

        val activity = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) return false

        val fyberPlacementId: String = placementInfo.placementId
        if (fyberPlacementId.isEmpty()) return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: Fyber: loading interstitial ad for placement: $fyberPlacementId")
        updateUserPrivacySettings()

        interstitialAd = InneractiveAdSpotManager.get().createSpot()
        val controller = InneractiveFullscreenUnitController()
        controller.addContentController(InneractiveFullscreenVideoContentController())
        interstitialAd?.addUnitController(controller)

        interstitialAd?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
                try {
                    if (interstitialAdListener == null) return
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: Fyber: interstitial onAdLoaded")
                    setLoadSuccessTime()
                    interstitialAdListener?.onInterstitialAdLoaded(inneractiveAdSpot.requestedSpotId, requestId, getLoadRequestTime())
                } catch (ex: Exception) {
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }

            override fun onInneractiveFailedAdRequest(inneractiveAdSpot: InneractiveAdSpot, inneractiveErrorCode: InneractiveErrorCode) {
                try {
                    interstitialAdListener?.onInterstitialAdLoadFailed(inneractiveAdSpot.requestedSpotId, requestId, getLoadRequestTime(), toMaxError(inneractiveErrorCode))
                } catch (ex: Exception) {
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }
        })

        setLoadRequestTime()
        val request = InneractiveAdRequest(fyberPlacementId)
        interstitialAd?.requestAd(request)
        return true
    }

    /**
     * Built fresh for each show. On impression, the creative id (if any) is stored, and the
     * display callback gets extraInfo as a map with null values turned into empty strings. The map
     * is null if no impression has ever stored a creative id.
     */
    private fun getInterstitialAdEventListener(): InneractiveFullscreenAdEventsListenerWithImpressionData {
        return object : InneractiveFullscreenAdEventsListenerWithImpressionData {
            override fun onAdImpression(ad: InneractiveAdSpot) {}
            override fun onAdImpression(ad: InneractiveAdSpot, impressionData: ImpressionData) {
                try {
                    if (!TextUtils.isEmpty(impressionData.creativeId)) {
                        extraInfo = Bundle(1)
                        extraInfo?.putString("creative_id", impressionData.creativeId)
                    }
                    interstitialAdListener?.onInterstitialAdDisplayed(extraInfo?.let {
                        it.keySet().associateWith { k -> it.getString(k) ?: "" }
                    })
                } catch (ex: Exception) {
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }

            override fun onAdWillOpenExternalApp(ad: InneractiveAdSpot) {}
            override fun onAdWillCloseInternalBrowser(ad: InneractiveAdSpot) {}
            override fun onAdEnteredErrorState(ad: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {
                interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            }

            override fun onAdClicked(ad: InneractiveAdSpot) {
                interstitialAdListener?.onInterstitialAdClicked()
            }

            /**
             * Dismissal is reported to the listener as the ad being hidden.
             */
            override fun onAdDismissed(ad: InneractiveAdSpot) {
                interstitialAdListener?.onInterstitialAdHidden()
            }
        }
    }

    /**
     * Follows loadInterstitialAd for the rewarded spot. The listener that marks the reward is
     * attached only in showRewardedAd.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) return false
        if (!InneractiveAdManager.wasInitialized()) {
            return false
        }

        val fyberPlacementId: String = placementInfo.placementId
        if (fyberPlacementId.isEmpty()) return false

        val activity = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external rewarded: Fyber: loading rewarded ad for placement: $fyberPlacementId")
        updateUserPrivacySettings()

        rewardedAd = InneractiveAdSpotManager.get().createSpot()
        val controller = InneractiveFullscreenUnitController()
        controller.addContentController(InneractiveFullscreenVideoContentController())
        rewardedAd?.addUnitController(controller)

        rewardedAd?.setRequestListener(object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
                try {
                    if (rewardedAdListener == null) return
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: Fyber: onAdLoaded")
                    setLoadSuccessTime()
                    rewardedAdListener?.onRewardedAdLoaded(inneractiveAdSpot.requestedSpotId, requestId, getLoadRequestTime())
                } catch (ex: Exception) {
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }

            override fun onInneractiveFailedAdRequest(inneractiveAdSpot: InneractiveAdSpot, inneractiveErrorCode: InneractiveErrorCode) {
                try {
                    rewardedAdListener?.onRewardedAdLoadFailed(inneractiveAdSpot.requestedSpotId, requestId, getLoadRequestTime(), toMaxError(inneractiveErrorCode))
                } catch (ex: Exception) {
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }
        })

        setLoadRequestTime()
        val request = InneractiveAdRequest(fyberPlacementId)
        rewardedAd?.requestAd(request)
        return true
    }

    /**
     * Handles impressions the same way as the interstitial listener, but sends them to the
     * rewarded listener. On dismissal it also reports the reward state recorded during the show.
     */
    private fun getRewardedAdEventListener(): InneractiveFullscreenAdEventsListenerWithImpressionData {
        return object : InneractiveFullscreenAdEventsListenerWithImpressionData {
            override fun onAdImpression(ad: InneractiveAdSpot) {}
            override fun onAdImpression(ad: InneractiveAdSpot, impressionData: ImpressionData) {
                try {
                    if (!TextUtils.isEmpty(impressionData.creativeId)) {
                        extraInfo = Bundle(1)
                        extraInfo?.putString("creative_id", impressionData.creativeId)
                    }
                    rewardedAdListener?.onRewardedAdDisplayed(extraInfo?.let {
                        it.keySet().associateWith { k -> it.getString(k) ?: "" }
                    })
                } catch (ex: Exception) {
                    AdmonMediation.instance.admonConfig.logException(ex)
                }
            }

            override fun onAdWillOpenExternalApp(ad: InneractiveAdSpot) {}
            override fun onAdWillCloseInternalBrowser(ad: InneractiveAdSpot) {}
            override fun onAdEnteredErrorState(ad: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {
                rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            }

            override fun onAdClicked(ad: InneractiveAdSpot) {
                rewardedAdListener?.onRewardedAdClicked()
            }

            /**
             * The reward callback comes before the hidden callback, and only if the SDK's rewarded
             * listener fired during this show; an ad closed early gives only onRewardedAdHidden.
             */
            override fun onAdDismissed(ad: InneractiveAdSpot) {
                if (hasGrantedReward) rewardedAdListener?.onUserRewarded()
                rewardedAdListener?.onRewardedAdHidden()
            }
        }
    }

    /**
     * Reports a display failure when the SDK is not initialized, no Activity is available, or the
     * spot is missing or not ready. A null listener ends the call with no callback at all. The
     * placementId argument is not read; the ad shown is the one from the last loadInterstitialAd.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) return
        if (!InneractiveAdManager.wasInitialized()) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        val activity = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }

        // A check of != true covers both a null spot (never loaded, or destroyed) and a spot that
        // exists but is not ready.
        if (interstitialAd?.isReady != true) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        // The events listener is attached just before show, so display callbacks reach a listener
        // created for this show.
        val spotUnitController = interstitialAd?.selectedUnitController as? InneractiveFullscreenUnitController
        spotUnitController?.setEventsListener(getInterstitialAdEventListener())
        spotUnitController?.show(activity)
    }

    /**
     * Runs the same checks and failure codes as showInterstitialAd. It also records through the
     * SDK's rewarded listener whether the reward was earned, so the dismiss callback can report
     * it.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) return
        if (!InneractiveAdManager.wasInitialized()) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        val activity = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5001)
            return
        }

        if (rewardedAd?.isReady != true) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        val spotUnitController = rewardedAd?.selectedUnitController as? InneractiveFullscreenUnitController
        spotUnitController?.setEventsListener(getRewardedAdEventListener())
        // Reset before show so that a reward from an earlier show does not carry over to this
        // dismissal.
        hasGrantedReward = false
        spotUnitController?.setRewardedListener {
            hasGrantedReward = true
        }
        spotUnitController?.show(activity)
    }

    /**
     * Destroys the spot and drops the container and listener. With the listener null, a request
     * still in flight is ignored, and later loadAdViewAd calls return false because the listener
     * is set only at construction.
     */
    override fun destroyBanner() {
        try {
            bannerAd?.destroy()
            bannerAd = null
            loadedBannerAdView = null
            bannerAdListener = null
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(ex)
        }
    }

    /**
     * Same release as destroyBanner for the interstitial spot: later loads return false and
     * pending results are not reported.
     */
    override fun destroyInterstitial() {
        try {
            interstitialAd?.destroy()
            interstitialAd = null
            interstitialAdListener = null
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(ex)
        }
    }

    /**
     * Same release for the rewarded spot. With the listener null, show calls return without any
     * callback.
     */
    override fun destroyRewarded() {
        try {
            rewardedAd?.destroy()
            rewardedAd = null
            rewardedAdListener = null
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(ex)
        }
    }
}
