/*
 * Connects the IronSource demand-only SDK to the mediation layer's NetworkInterface for banner,
 * interstitial and rewarded ads. The companion's initialize starts the SDK from the app id in the
 * adapter config, and every load first checks its flag, the shared listener, a non-empty placement
 * id and a current Activity. Each load stamps loadRequestTime, registers a freshly built
 * IronSource listener, and then issues the request. That listener forwards SDK callbacks to the
 * shared PSCustomAdapter listeners, along with this instance's requestId and request time. Banner
 * layouts are held per instance for getBannerView and destroyBanner, while interstitial and
 * rewarded ads are checked and shown by placement id through static IronSource calls.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.view.View

import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.InitListener
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.ironsourceads.IronSourceAds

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

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Timing fields, the banner layout and the not-shown count belong to one instance. The init flag
 * and the forwarding listeners live in the companion and are shared by every instance.
 */
class IronSourceAdsManager(
    private val currentWFRid: Int
) : NetworkInterface {

    /**
     * Stamped by setLoadRequestTime just before each SDK load call. Every load callback, success
     * or failure, reports this value rather than the success time.
     */
    private var loadRequestTime: Long = 0
    /**
     * Set inside each success callback before the shared listener is called, so getLoadSuccessTime
     * already holds the new value while that listener runs.
     */
    private var loadSuccessTime: Long = 0
    /**
     * Replaced on every loadAdViewAd. destroyBanner reads its placementName but does not clear it.
     */
    private var bannerLayout: ISDemandOnlyBannerLayout? = null
    /**
     * Null until onBannerAdLoaded copies bannerLayout into it, and null again after destroyBanner.
     * A layout whose load failed is therefore never returned by getBannerView.
     */
    private var loadedBannerAdView: View? = null

    /**
     * Starts at 0 and only grows through incrementNotShownCount; nothing in this class resets it.
     */
    private var notShowCount = 0
    /**
     * Fixed for the life of the instance. It is passed with every load result so the shared
     * listener can match a callback to the id this instance was built with.
     */
    private val requestId = currentWFRid

    /**
     * Each construction assigns the same getInstance results to the companion fields. Until one
     * instance exists, those fields are null, and every load returns false at its first check.
     */
    init {
        bannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
        interstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
        rewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
    }

    private fun getBannerListener(): ISDemandOnlyBannerListener {
        // A new IronSource listener is built for each call so its callbacks reach this instance.
        // The latest one is also kept in the companion object.
        return object : ISDemandOnlyBannerListener {
            override fun onBannerAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
                try {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: banner: IronSource: onBannerFailedToLoad: $instanceId $ironSourceError"
                    )
                    bannerAdListener?.onAdViewAdLoadFailed(
                        instanceId,
                        requestId,
                        getLoadRequestTime(),
                        toMaxError(ironSourceError)
                    )
                } catch (exception: Exception) {
                    AdmonMediation.instance.admonConfig.logException(exception)
                }
            }

            override fun onBannerAdLoaded(instanceId: String) {
                try {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: banner: IronSource: onBannerLoaded: $instanceId"
                    )
                    setLoadSuccessTime()
                    bannerAdListener?.onAdViewAdLoaded(
                        instanceId,
                        requestId,
                        getLoadRequestTime()
                    )

                    // populate ad view
                    loadedBannerAdView = bannerLayout
                } catch (exception: Exception) {
                    AdmonMediation.instance.admonConfig.logException(exception)
                }
            }

            override fun onBannerAdShown(instanceId: String) {
                bannerAdListener?.onAdViewAdDisplayed()
            }

            override fun onBannerAdClicked(instanceId: String) {
                bannerAdListener?.onAdViewAdClicked()
            }

            override fun onBannerAdLeftApplication(instanceId: String) {

            }

        }.also { ironSourceBannerListener = it }
    }

    private fun getInterstitialListener(): ISDemandOnlyInterstitialListener {
        // Forwards callbacks the same way as the banner listener. loadInterstitialAd registers it
        // through IronSource's static setter rather than on a layout.
        return object : ISDemandOnlyInterstitialListener {
            override fun onInterstitialAdClicked(instanceId: String) {
                interstitialAdListener?.onInterstitialAdClicked()
            }

            override fun onInterstitialAdClosed(instanceId: String) {
                interstitialAdListener?.onInterstitialAdHidden()
            }

            override fun onInterstitialAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
                try {
                    interstitialAdListener?.onInterstitialAdLoadFailed(
                        instanceId,
                        requestId,
                        getLoadRequestTime(),
                        toMaxError(ironSourceError)
                    )
                } catch (exception: Exception) {
                    AdmonMediation.instance.admonConfig.logException(exception)
                }
            }

            override fun onInterstitialAdOpened(instanceId: String) {
                // No extra data accompanies the displayed callback, so null is passed.
                interstitialAdListener?.onInterstitialAdDisplayed(null)
            }

            override fun onInterstitialAdReady(instanceId: String) {
                try {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: interstitial: IronSource: onInterstitialAdReady: $instanceId"
                    )
                    setLoadSuccessTime()
                    interstitialAdListener?.onInterstitialAdLoaded(
                        instanceId,
                        requestId,
                        getLoadRequestTime()
                    )
                }catch (exception: Exception) {
                    AdmonMediation.instance.admonConfig.logException(exception)
                }
            }

            override fun onInterstitialAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
                // Show failures forward the raw SDK error code, not the toMaxError text used for
                // load failures.
                interstitialAdListener?.onInterstitialAdDisplayFailed(
                    ironSourceError.errorCode
                )
            }

        }.also { ironSourceInterstitialListener = it }
    }

    private fun getRewardedListener(): ISDemandOnlyRewardedVideoListener {
        // Built fresh on each loadRewardedAd and registered through IronSource's static setter
        // before the load starts.
        return object : ISDemandOnlyRewardedVideoListener {
            override fun onRewardedVideoAdClicked(instanceId: String) {
                rewardedAdListener?.onRewardedAdClicked()
            }

            override fun onRewardedVideoAdClosed(instanceId: String) {
                rewardedAdListener?.onRewardedAdHidden()
            }

            override fun onRewardedVideoAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
                try {
                    rewardedAdListener?.onRewardedAdLoadFailed(
                        instanceId,
                        requestId,
                        getLoadRequestTime(),
                        toMaxError(ironSourceError)
                    )
                } catch (exception: Exception) {
                    AdmonMediation.instance.admonConfig.logException(exception)
                }
            }

            override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
                try {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: rewarded: IronSource: onRewardedVideoAdLoadSuccess: $instanceId"
                    )
                    setLoadSuccessTime()
                    rewardedAdListener?.onRewardedAdLoaded(
                        instanceId,
                        requestId,
                        getLoadRequestTime()
                    )
                }catch (exception: Exception) {
                    AdmonMediation.instance.admonConfig.logException(exception)
                }
            }

            override fun onRewardedVideoAdOpened(instanceId: String) {
                rewardedAdListener?.onRewardedAdDisplayed(null)
            }

            override fun onRewardedVideoAdRewarded(instanceId: String) {
                // The shared listener only learns that a reward happened; no amount or type is
                // passed on.
                rewardedAdListener?.onUserRewarded()
            }

            override fun onRewardedVideoAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
                rewardedAdListener?.onRewardedAdDisplayFailed(ironSourceError.errorCode)
            }

        }.also { ironSourceRewardedListener = it }
    }

    /**
     * Maps the SDK code to a category and appends the raw code and message. For example, code 509
     * with message "m" becomes "NO_FILL (509: m)", while a code with no case, such as 1000,
     * becomes "INTERNAL_ERROR (1000: m)". Several codes share NOT_INITIALIZED and NO_FILL.
     */
    private fun toMaxError(e: IronSourceError): String {
        val adapterErrorCode: String = when (e.errorCode) {
            508 -> "NOT_INITIALIZED"
            509 -> "NO_FILL"
            520 -> "NO_CONNECTION"
            600 -> "NOT_INITIALIZED"
            606 -> "NO_FILL"
            1025,
            1052,
            1055 -> "TIMEOUT"
            1158 -> "NO_FILL"
            1057 -> "AD_EXPIRED"
            1058 -> "NO_FILL"
            else -> "INTERNAL_ERROR"
        }

        return adapterErrorCode + " (" + e.errorCode + ": " + e.errorMessage + ")"
    }

    /**
     * If no banner was ever loaded, only the view reference is cleared. Any exception from the SDK
     * call is logged instead of thrown, and in that case loadedBannerAdView is left as it was.
     */
    override fun destroyBanner() {
        try {
            bannerLayout?.let {
                IronSource.destroyISDemandOnlyBanner(it.placementName)
            }
            loadedBannerAdView = null
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }
    }

    override fun destroyInterstitial() {

    }

    override fun destroyRewarded() {

    }

    override fun getActualShownCpm(adFormat: Int): Double {
        return super.getActualShownCpm(adFormat)
    }

    /**
     * Returns the ISDemandOnlyBannerLayout as a View once its load succeeded, otherwise null.
     */
    override fun getBannerView(): Any? {
        return loadedBannerAdView
    }

    override fun getExtraInfo(): Map<String, String> {
        return mapOf()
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
        ++notShowCount
    }

    /**
     * Returns true once the request is issued, not once an ad is loaded; the outcome arrives later
     * through the banner listener. A false return means no request was made and no callback will
     * follow.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {
        if (bannerAdListener == null) return false

        // The flag is set as soon as init is requested, so a load can pass this check before the
        // SDK reports success.
        if (!isIronSourceInitialized.get()) return false

        val placementId = placementInfo.placementId

        if (placementId.isEmpty()) return false

        val activity = AdmonMediationSettings.instance.activity

        // A null activity also fails this type check.
        if (activity !is Activity) return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: banner: IronSource: loading banner ad for placement: $placementId")

        // Runs before each load, so consent and do-not-sell changes reach the SDK on the next
        // request.
        updateUserPrivacySettings()

        // Tablets get ISBannerSize.LARGE and all other devices get ISBannerSize.BANNER.
        val size = if (AndroidDeviceUtil.isTablet()) ISBannerSize.LARGE else ISBannerSize.BANNER

        bannerLayout = IronSource.createBannerForDemandOnly(activity, size)

        // A new forwarding listener is attached to the new layout before loading, so callbacks for
        // this load carry this instance's requestId.
        bannerLayout?.setBannerDemandOnlyListener(getBannerListener())


        // Stamped before the load call, so a callback fired during the request reads this
        // request's time rather than an older one.
        setLoadRequestTime()

        IronSource.loadISDemandOnlyBanner(activity, bannerLayout, placementId)

        return true
    }

    /**
     * Uses the same guards as loadAdViewAd but checks the activity before the placement id. Either
     * failure returns false without calling the SDK.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) return false

        if (!isIronSourceInitialized.get()) return false

        val activity = AdmonMediationSettings.instance.activity

        if (activity !is Activity) return false

        val placementId = placementInfo.placementId

        if (placementId.isEmpty()) return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: IronSource: loading interstitial ad for placement: $placementId")

        updateUserPrivacySettings()

        // The listener is set on the SDK before the load, so the ready or failed callback for this
        // placement reaches this instance's listener.
        IronSource.setISDemandOnlyInterstitialListener(getInterstitialListener())

        setLoadRequestTime()

        IronSource.loadISDemandOnlyInterstitial(activity, placementInfo.placementId)


        return true
    }

    /**
     * Follows the same sequence as loadInterstitialAd: guards, privacy update, listener
     * registration, time stamp, then the SDK load.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) return false

        if (!isIronSourceInitialized.get()) return false

        val placementId = placementInfo.placementId

        if (placementId.isEmpty()) return false

        val activity = AdmonMediationSettings.instance.activity

        if (activity !is Activity) return false

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: IronSource: loading rewarded ad for placement: $placementId")

        updateUserPrivacySettings()

        IronSource.setISDemandOnlyRewardedVideoListener(getRewardedListener())

        setLoadRequestTime()

        IronSource.loadISDemandOnlyRewardedVideo(activity, placementId)

        return true
    }

    override fun sendBannerShowCall() {
        super.sendBannerShowCall()
    }

    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Returns silently with no callback when the shared listener is missing. Otherwise an
     * uninitialized SDK and an unready placement both report display failure with the same code.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) return

        if (!isIronSourceInitialized.get()){
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        // Readiness is checked by placement id, not by this instance, so it reflects whatever the
        // SDK last loaded for that placement.
        if (!IronSource.isISDemandOnlyInterstitialReady(placementId)){
            interstitialAdListener?.onInterstitialAdDisplayFailed(-5603)
            return
        }

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external interstitial: IronSource: showing interstitial ad for placement: $placementId")

        // Opened, closed, clicked and show-failed events arrive through the interstitial listener
        // registered at the last load.
        IronSource.showISDemandOnlyInterstitial(placementId)
    }

    /**
     * Mirrors showInterstitialAd using the rewarded availability check and listener. The reward
     * itself is reported through onRewardedVideoAdRewarded.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) return

        if (!isIronSourceInitialized.get()){
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        if (!IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)){
            rewardedAdListener?.onRewardedAdDisplayFailed(-5603)
            return
        }

        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: IronSource: showing rewarded ad for placement: $placementId")

        IronSource.showISDemandOnlyRewardedVideo(placementId)
    }

    companion object {
        /**
         * Shared by all instances. initialize sets it, onInitFailed clears it, and every load and
         * show checks it.
         */
        private val isIronSourceInitialized = AtomicBoolean(false)

        @Volatile
        private var bannerAdListener: PSCustomAdapterBannerAdListener? = null

        @Volatile
        private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? = null

        @Volatile
        private var rewardedAdListener: PSCustomAdapterRewardedAdListener? = null

        /**
         * Holds the most recently built IronSource listener of each format; the getters write
         * these fields, but nothing in this class reads them.
         */
        private var ironSourceBannerListener: ISDemandOnlyBannerListener? = null
        private var ironSourceInterstitialListener: ISDemandOnlyInterstitialListener? = null
        private var ironSourceRewardedListener: ISDemandOnlyRewardedVideoListener? = null

        /**
         * Passes consent and do-not-sell to the SDK. Exceptions are logged and swallowed, so a
         * privacy update never stops a load or init.
         */
        private fun updateUserPrivacySettings() {
            try {
                IronSource.setConsent(CustomAdapterController.instance.getUserConsentStatus())
                IronSource.setMetaData("do_not_sell", CustomAdapterController.instance.doNotSellStatus.toString())
            } catch (exception: Exception) {
                Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: IronSource: failed to update privacy settings: $exception")
            }
        }

        /**
         * Safe to call repeatedly. It returns early without side effects when there is no
         * Activity, when init was already requested, or when there is no adapter app id config.
         */
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.instance.activity

                if (activity !is Activity) return

                // Checked after the Activity, so a call without an Activity returns before the
                // flag is examined.
                if (isIronSourceInitialized.get()) return

                // A missing config returns silently, whereas a missing or empty app id below is
                // tracked before returning.
                val customAdapterAppIdConfig = CustomAdapterController.instance.customAdapterAppIdConfig ?: return

                val ironSourceAppId = customAdapterAppIdConfig.ironSourceAppId

                if (ironSourceAppId.isNullOrEmpty()){
                    // Records the missing app id as a tracking event; the flag stays false, so a
                    // later call can try again.
                    TrackingManager.instance.track("ad_tracking_dev", "ps_custom_adapter", "ironsource", "no_app_id", "", "", "")
                    return
                }

                updateUserPrivacySettings()

                // The flag is set before IronSourceAds.init is called and onInitFailed clears it so
                // a later call can retry. It means init was requested, not that it succeeded, so loads may
                // start before the SDK reports success.
                isIronSourceInitialized.set(true)

                // Every format this class loads (banner, interstitial and rewarded) is passed to
                // the init request as a legacy format.
                val legacyAdFormats = listOf(
                    IronSourceAds.AdFormat.BANNER,
                    IronSourceAds.AdFormat.INTERSTITIAL, IronSourceAds.AdFormat.REWARDED
                )

                val request = InitRequest.Builder(ironSourceAppId)
                    .withLegacyAdFormats(legacyAdFormats)
                    .build()

                // The init result is logged and tracked, and a failure clears
                // isIronSourceInitialized.
                IronSourceAds.init(activity, request, object : InitListener {
                    override fun onInitFailed(error: IronSourceError) {
                        isIronSourceInitialized.set(false)
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: IronSource: init fail")
                        ExternalCustomAdapterController.sendCustomAdapterTracking(
                            "",
                            "init_callback",
                            "ironsource",
                            "fail",
                            "",
                            ""
                        )
                    }

                    override fun onInitSuccess() {
                        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: IronSource: init success")
                        ExternalCustomAdapterController.sendCustomAdapterTracking(
                            "",
                            "init_callback",
                            "ironsource",
                            "success",
                            "",
                            ""
                        )

                    }
                })
            } catch (exception: Exception) {
                // An exception anywhere in initialize is logged and swallowed. If it is thrown
                // after the flag is set, the flag stays true.
                AdmonMediation.instance.admonConfig.logException(exception)
            }

        }
    }

}
