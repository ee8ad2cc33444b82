/*
 * Connects the Unity Ads SDK to the mediation layer's NetworkInterface for banner, interstitial
 * and rewarded ads. Each load method checks that its listener is still set, that the SDK reports
 * itself initialized, that the placement id is not empty and that an Activity is available. It
 * then pushes privacy metadata, stamps the request time and starts the SDK load. SDK callbacks
 * stamp the success time and forward results to the shared singleton listeners, tagged with
 * requestId and that request time. Loads return false until the companion's initialize has brought
 * the SDK up, and a destroy call stops all later forwarding for its ad type.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.content.Context
import android.view.View

import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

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
 * currentWFRid is copied into requestId, which every load callback passes on so the receiver can
 * match the result to this instance's request.
 */
class UnityAdsManager(private val currentWFRid: Int) : NetworkInterface {
    private val requestId: Int
    /**
     * One field is shared by all three ad types, so a load of one type overwrites the time of
     * another on the same instance; it stays 0 until the first load.
     */
    private var loadRequestTime: Long = 0
    private var loadSuccessTime: Long = 0

    /**
     * Set by each loadAdViewAd call and cleared only by destroyBanner.
     */
    private var bannerView: BannerView? = null
    /**
     * The listeners are volatile so a null written by a destroy call is seen by SDK callbacks,
     * which may run on another thread.
     */
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? = null
    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = null
    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = null

    /**
     * Every instance gets the same singleton listener objects, so instances differ only in
     * requestId and in their own timing and banner state.
     */
    init {
        bannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
        interstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
        rewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
        this.requestId = currentWFRid
    }

    /**
     * Set only in onBannerLoaded, so getBannerView returns null while a banner is still loading
     * even though bannerView already exists.
     */
    private var loadedBannerAdView: View? = null

    // Implement all NetworkInterface methods
    override fun destroyBanner() {
        // The listener is detached before destroy so no late callback reaches this instance.
        // bannerAdListener is nulled even when no banner exists, and after that loadAdViewAd
        // returns false.
        bannerView?.let {
            it.listener = null
            it.destroy()
            bannerView = null
            loadedBannerAdView = null
        }
        bannerAdListener = null
    }

    /**
     * No SDK object is held for interstitials, so dropping the listener is all that is needed:
     * pending callbacks return early and later loads return false, because nothing here sets the
     * listener again.
     */
    override fun destroyInterstitial() {
        interstitialAdListener = null
    }

    override fun destroyRewarded() {
        rewardedAdListener = null
    }

    override fun getBannerView(): Any? {
        return loadedBannerAdView
    }

    override fun getExtraInfo(): Map<String, String> {
        return emptyMap()
    }

    override fun getLoadRequestTime(): Long {
        return loadRequestTime
    }

    override fun getLoadSuccessTime(): Long {
        return loadSuccessTime
    }

    /**
     * Starts at 0 and only grows through incrementNotShownCount; nothing here resets it.
     */
    private var notShowCount: Int = 0
    override fun getNotShowCount(): Int {
        return notShowCount
    }

    override fun incrementNotShownCount() {
        notShowCount++
    }

    /**
     * Returns true as soon as the load has started, not when it succeeds. The result arrives later
     * through BannerAdListener, and any failed precondition returns false with no callback.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) {
            return false
        }

        if (!UnityAds.isInitialized()) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        // as? yields null when the stored activity is not an Activity, so that case is handled
        // like a missing one.
        var activity = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) {
            return false
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: banner: unity: loading banner ad for placement: " + placementInfo.placementId
        )

        // Privacy metadata is pushed before every load, so the current consent values apply to
        // this request rather than only to the ones at init.
        updateUserPrivacySettings(getContext(activity))

        // For example, a tablet requests a 728x90 banner and any other device a 320x50 one.
        val bannerSize = if (AndroidDeviceUtil.isTablet()) {
            UnityBannerSize(728, 90)
        } else {
            UnityBannerSize(320, 50)
        }

        bannerView = BannerView(activity, placementInfo.placementId, bannerSize)
        // The listener is attached before load() so no load callback can be missed.
        bannerView?.listener = BannerAdListener()

        // The time is stamped just before the SDK call, so load duration runs from here to
        // setLoadSuccessTime in the callback.
        setLoadRequestTime()
        bannerView?.load()
        return true
    }

    /**
     * Same contract as loadAdViewAd: true means only that UnityAds.load was called, and the
     * outcome comes through the anonymous IUnityAdsLoadListener below.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) {
            return false
        }

        if (!UnityAds.isInitialized()) {
            return false
        }

        val activity = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: interstitial: unity: loading interstitial ad for placement: " + placementInfo.placementId
        )

        updateUserPrivacySettings(getContext(activity))

        setLoadRequestTime()
        UnityAds.load(placementInfo.placementId, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                try {
                    // The listener is checked again because a destroy may have happened between
                    // the request and this callback; in that case no success time is stamped
                    // either.
                    if (interstitialAdListener == null) {
                        return
                    }
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: interstitial: unity: interstitial onUnityAdsAdLoaded: " + placementId
                    )
                    setLoadSuccessTime()
                    // getLoadRequestTime() reads the shared field, so it reflects the latest load
                    // made on this instance of any ad type.
                    interstitialAdListener?.onInterstitialAdLoaded(placementId, requestId, getLoadRequestTime())
                } catch (e: Exception) {
                    // Exceptions thrown while forwarding are logged here instead of escaping into
                    // the SDK's callback.
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String,
                error: UnityAds.UnityAdsLoadError,
                message: String
            ) {
                try {
                    if (interstitialAdListener == null) {
                        return
                    }
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: interstitial: unity: interstitial onUnityAdsFailedToLoad: " + placementId + " " + message
                    )
                    // Only the message is forwarded; the UnityAdsLoadError value is not passed on.
                    interstitialAdListener?.onInterstitialAdLoadFailed(
                        placementId,
                        requestId,
                        getLoadRequestTime(),
                        message
                    )
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
        })
        return true
    }

    /**
     * Follows the same steps as loadInterstitialAd, with results sent to the rewarded listener.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) {
            return false
        }

        if (!UnityAds.isInitialized()) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        val activity = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) {
            return false
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: rewarded: unity: loading rewarded ad for placement: " + placementInfo.placementId
        )

        updateUserPrivacySettings(getContext(activity))

        setLoadRequestTime()
        UnityAds.load(placementInfo.placementId, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                try {
                    if (rewardedAdListener == null) {
                        return
                    }
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: rewarded: unity: rewarded onUnityAdsAdLoaded: " + placementId
                    )
                    // The success time is stamped before forwarding, so the receiver sees both
                    // timestamps already set.
                    setLoadSuccessTime()
                    rewardedAdListener?.onRewardedAdLoaded(placementId, requestId, getLoadRequestTime())
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String,
                error: UnityAds.UnityAdsLoadError,
                message: String
            ) {
                try {
                    if (rewardedAdListener == null) {
                        return
                    }
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: rewarded: unity: rewarded onUnityAdsFailedToLoad: " + placementId + " " + message
                    )
                    rewardedAdListener?.onRewardedAdLoadFailed(placementId, requestId, getLoadRequestTime(), message)
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
        })
        return true
    }

    /**
     * Overwritten by each load, whatever the ad type.
     */
    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Returns with no callback once the listener is gone; the two early failures report fixed
     * codes instead. The placement id is not checked for emptiness here and goes straight to
     * UnityAds.show.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) {
            return
        }

        if (!UnityAds.isInitialized()) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        val activity = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) {
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5001)
            return
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: interstitial: unity: showing interstitial ad for placement: " + placementId
        )

        // Each show event is relayed directly to the interstitial listener; these handlers have no
        // try/catch.
        UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
            override fun onUnityAdsShowClick(placementId: String) {
                interstitialAdListener?.onInterstitialAdClicked()
            }

            override fun onUnityAdsShowComplete(
                placementId: String,
                state: UnityAds.UnityAdsShowCompletionState
            ) {
                // Hidden is reported for every completion state, including a skipped ad.
                interstitialAdListener?.onInterstitialAdHidden()
            }

            override fun onUnityAdsShowFailure(
                placementId: String,
                error: UnityAds.UnityAdsShowError,
                message: String
            ) {
                // ordinal is the enum's position in its declaration, so the reported code follows
                // the order of the SDK's UnityAdsShowError constants.
                interstitialAdListener?.onInterstitialAdDisplayFailed(error.ordinal)
            }

            override fun onUnityAdsShowStart(placementId: String) {
                interstitialAdListener?.onInterstitialAdDisplayed(null)
            }
        })
    }

    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) {
            return
        }

        // The fixed codes used here match those in showInterstitialAd.
        if (!UnityAds.isInitialized()) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        val activity = AdmonMediationSettings.instance.activity as? Activity
        if (activity == null) {
            rewardedAdListener?.onRewardedAdDisplayFailed(-5001)
            return
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: rewarded: unity: showing rewarded ad for placement: " + placementId
        )

        UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
            override fun onUnityAdsShowClick(placementId: String) {
                rewardedAdListener?.onRewardedAdClicked()
            }

            override fun onUnityAdsShowComplete(
                placementId: String,
                state: UnityAds.UnityAdsShowCompletionState
            ) {
                // The reward is granted only for COMPLETED, for example not when the user skips,
                // and it is always sent before the hidden event.
                if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                    rewardedAdListener?.onUserRewarded()
                }
                rewardedAdListener?.onRewardedAdHidden()
            }

            override fun onUnityAdsShowFailure(
                placementId: String,
                error: UnityAds.UnityAdsShowError,
                message: String
            ) {
                rewardedAdListener?.onRewardedAdDisplayFailed(error.ordinal)
            }

            override fun onUnityAdsShowStart(placementId: String) {
                rewardedAdListener?.onRewardedAdDisplayed(null)
            }
        })
    }

    /**
     * An inner class, so it reads and writes the outer instance's listener, timing and banner
     * fields.
     */
    private inner class BannerAdListener : BannerView.IListener {
        override fun onBannerLoaded(bannerAdView: BannerView) {
            try {
                if (bannerAdListener == null) {
                    return
                }
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: banner: unity: banner onBannerLoaded: " + bannerAdView.placementId
                )
                setLoadSuccessTime()
                // If onAdViewAdLoaded throws, the catch skips the next line and getBannerView
                // keeps returning its earlier value.
                bannerAdListener?.onAdViewAdLoaded(bannerAdView.placementId, requestId, getLoadRequestTime())
                loadedBannerAdView = bannerAdView
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        override fun onBannerFailedToLoad(bannerAdView: BannerView, errorInfo: BannerErrorInfo) {
            try {
                if (bannerAdListener == null) {
                    return
                }
                Logger.d(
                    "customAdapter: ",
                    "mediation log: max: customAdapter: external: banner: unity: banner onBannerFailedToLoad: " + bannerAdView.placementId + " " + errorInfo.errorMessage
                )
                bannerAdListener?.onAdViewAdLoadFailed(
                    bannerAdView.placementId,
                    requestId,
                    getLoadRequestTime(),
                    errorInfo.errorMessage ?: "Unknown error"
                )
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        /**
         * Click and shown events are forwarded without the null check or try/catch used by the
         * load callbacks.
         */
        override fun onBannerClick(bannerAdView: BannerView) {
            bannerAdListener?.onAdViewAdClicked()
        }

        /**
         * Only logged; no listener method is called for leaving the application.
         */
        override fun onBannerLeftApplication(bannerAdView: BannerView) {
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: banner: unity: banner onBannerLeftApplication: " + bannerAdView.placementId
            )
        }

        override fun onBannerShown(bannerAdView: BannerView) {
            bannerAdListener?.onAdViewAdDisplayed()
        }
    }

    companion object {
        private const val ADAPTER_VERSION = "1.0.0.0"

        /**
         * Does nothing when there is no Activity, when the SDK is already initialized or when no
         * app id config exists. A missing or empty Unity id is tracked and returns. The outcome is
         * reported only through the tracking calls in the init callbacks, not by a return value.
         */
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.instance.activity as? Activity
                if (activity == null) {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external unity: init failed - no activity"
                    )
                    return
                }

                if (UnityAds.isInitialized()) {
                    return
                }

                // A null config returns silently, unlike an empty app id, which sends a tracking
                // event first.
                val config = CustomAdapterController.instance.customAdapterAppIdConfig ?: return
                val gameId = config.unityAppId
                if (gameId.isNullOrEmpty()) {
                    TrackingManager.instance.track(
                        "ad_tracking_dev",
                        "ps_custom_adapter",
                        "unity",
                        "no_app_id",
                        "",
                        "",
                        ""
                    )
                    return
                }

                // The application context is used so the SDK holds nothing tied to the activity's
                // lifetime.
                val context = getContext(activity)
                updateUserPrivacySettings(context)

                // Mediation metadata is committed before UnityAds.initialize, so the SDK has it
                // when it starts.
                val metaData = MediationMetaData(context)
                metaData.setName("mellavoCustomMediation")
                metaData.setVersion("1.0.0")
                metaData.set("adapter_version", ADAPTER_VERSION)
                metaData.commit()

                // The third argument is the SDK's test mode flag, passed as false here.
                UnityAds.initialize(
                    context,
                    gameId,
                    false,
                    object : IUnityAdsInitializationListener {
                        override fun onInitializationComplete() {
                            Logger.d(
                                "customAdapter: ",
                                "mediation log: max: customAdapter: external: unity: init success: " + UnityAds.isInitialized()
                            )
                            ExternalCustomAdapterController.sendCustomAdapterTracking(
                                "",
                                "init_callback",
                                "unity",
                                "success",
                                "",
                                ""
                            )
                        }

                        override fun onInitializationFailed(
                            error: UnityAds.UnityAdsInitializationError,
                            message: String
                        ) {
                            Logger.d(
                                "customAdapter: ",
                                "mediation log: max: customAdapter: external: unity: init fail: " + message
                            )
                            ExternalCustomAdapterController.sendCustomAdapterTracking(
                                "",
                                "init_callback",
                                "unity",
                                "fail",
                                "",
                                ""
                            )
                        }
                    }
                )
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }

        /**
         * Used by every load and by initialize, so all privacy metadata is written with the
         * application context.
         */
        private fun getContext(activity: Activity): Context {
            return activity.applicationContext
        }

        /**
         * Callers here always pass the non-null result of getContext, so the null guard only
         * protects other call paths.
         */
        private fun updateUserPrivacySettings(context: Context?) {
            if (context == null) {
                return
            }

            val metaData = MetaData(context)
            // Each key is committed on its own, four commits in all. privacy.consent is the
            // inverse of doNotSellStatus: a user who opts out of sale, with the status true, is
            // sent false.
            metaData.set("gdpr.consent", CustomAdapterController.instance.getUserConsentStatus())
            metaData.commit()
            metaData.set("privacy.consent", !CustomAdapterController.instance.doNotSellStatus)
            metaData.commit()
            metaData.set("privacy.mode", "mixed")
            metaData.commit()
            metaData.set("user.nonbehavioral", CustomAdapterController.instance.getIsAgeRestrictedUserStatus())
            metaData.commit()
        }
    }
}
