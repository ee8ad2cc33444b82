/*
 * Wraps the BidMachine SDK behind NetworkInterface so the mediation layer can load, show and
 * destroy banner, interstitial and rewarded ads. The companion initialize() must set the shared
 * initialized flag before anything else, because every load and show call checks that flag. A load
 * call checks its listener, the flag, the placement id and the current activity. It then builds
 * the SDK ad object on the UI thread, attaches an inner listener and loads a request that carries
 * the floor price and privacy settings. SDK callbacks go through the inner listeners, which record
 * timing and creative id and forward events to the PS listener singletons, and destroy calls
 * detach and null them.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import io.bidmachine.BidMachine
import io.bidmachine.CustomParams
import io.bidmachine.InitializationCallback
import io.bidmachine.PriceFloorParams
import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize
import io.bidmachine.banner.BannerView
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.models.AuctionResult
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance holds one ad of each format but shares extraInfo, loadRequestTime and
 * loadSuccessTime across all three. Whichever format loaded or was requested last overwrites those
 * values.
 */
class BidMachineAdsManager(private val currentWFRid: Int) : NetworkInterface {
    /**
     * Copied from currentWFRid in init and passed unchanged to every load-success and load-failure
     * callback.
     */
    private val requestId: Int
    /**
     * Holds the creative_id from the most recent load whose creative id passed
     * MediationUtil.isValidString. It stays null until such a load and keeps its old value when a
     * later load has no valid id.
     */
    private var extraInfo: Bundle? = null
    /**
     * Set by setLoadRequestTime during each load and passed to every load callback.
     */
    private var loadRequestTime: Long = 0
    private var loadSuccessTime: Long = 0
    /**
     * Changes only through incrementNotShownCount and is never reset in this class.
     */
    private var notShowCount: Int = 0

    // Ad
    private var bannerAd: BannerView? = null
    /**
     * Replaced on each interstitial load and on onAdLoaded, and set to null by
     * destroyInterstitial.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * Set by onAdRewarded and consumed in onAdClosed, so onUserRewarded fires at most once per
     * reward and always before onRewardedAdHidden.
     */
    private var hasGrantedReward = false

    // Ad Listeners
    @Volatile
    private var bannerAdListener: PSCustomAdapterBannerAdListener? =
        PSCustomAdapterBannerAdListener.getInstance()

    @Volatile
    private var interstitialAdListener: PSCustomAdapterInterstitialAdListener? =
        PSCustomAdapterInterstitialAdListener.getInstance()

    @Volatile
    private var rewardedAdListener: PSCustomAdapterRewardedAdListener? =
        PSCustomAdapterRewardedAdListener.getInstance()

    /**
     * State here is shared by every BidMachineAdsManager instance.
     */
    companion object {
        // Guards SDK initialization for the whole process and is read by every load and show call.
        internal val initialized = AtomicBoolean()

        // Does nothing if there is no current activity. If the flag becomes true but the config or
        // source id is missing, the flag is reset to false so that a later call can try again.
        // Exceptions are logged, not thrown.
        fun initialize() {
            try {
                val activity = AdmonMediationSettings.instance.activity ?: return


                // compareAndSet lets only one caller get past this point while the flag is false.
                if (initialized.compareAndSet(false, true)) {
                    val customAdapterAppIdConfig =
                        CustomAdapterController.instance.customAdapterAppIdConfig
                    // Without app id config there is nothing to initialize with, so the flag is
                    // rolled back.
                    if (customAdapterAppIdConfig == null) {
                        initialized.set(false)
                        return
                    }
                    val bidmachineSourceIdString: String? =
                        customAdapterAppIdConfig.bidMachineSourceId
                    // A null or empty source id sends a fail tracking event with reason
                    // no_source_id and rolls back the flag.
                    if (bidmachineSourceIdString.isNullOrEmpty()) {
                        ExternalCustomAdapterController.sendCustomAdapterTracking(
                            "",
                            "init_callback",
                            "bidmachine",
                            "fail",
                            "no_source_id",
                            ""
                        );
                        initialized.set(false)
                        return
                    }

                    // The SDK call is posted to the UI thread, so initialized is already true
                    // before BidMachine.initialize runs. onInitialized is empty, so the flag does
                    // not wait for that callback.
                    activity.runOnUiThread {
                        BidMachine.setLoggingEnabled(true)
                        BidMachine.setTestMode(false)
                        BidMachine.initialize(
                            activity.applicationContext,
                            bidmachineSourceIdString,
                            object : InitializationCallback {
                                override fun onInitialized() {
                                }
                            }
                        )
                    }
                }
            } catch (exception: Exception) {
                // Any exception here is only logged. If it is thrown after compareAndSet, the flag
                // stays true.
                AdmonMediation.instance.admonConfig.logException(exception)
            }
        }

    }

    /**
     * requestId is fixed for the life of the instance.
     */
    init {
        requestId = currentWFRid
    }

    /**
     * With a positive cpm, the request gets a price floor one cent above it and a mediation_mode
     * custom param. For example, a cpm of 1.50 gives a floor of 1.51. With a cpm of zero or below,
     * neither is set. updatePrivacySettings changes global SDK state before the request is built.
     */
    private fun createBannerRequestWithParameters(
        bannerSize: BannerSize,
        placementInfo: PlacementInfo,
    ): BannerRequest {
        val builder: BannerRequest.Builder = BannerRequest.Builder()
        builder.setSize(bannerSize)
        if (placementInfo.cpm > 0) {
            builder.setPriceFloorParams(PriceFloorParams().addPriceFloor(placementInfo.cpm + 0.01))
            builder.setCustomParams(CustomParams().addParam("mediation_mode", "mellavoCustomMediation"))
        }

        updatePrivacySettings()

        return builder.build()
    }

    /**
     * Same floor rule as the banner request, for example a cpm of 2.0 gives a floor of 2.01. It
     * has no size, and privacy is refreshed before the build.
     */
    private fun createInterstitialRequestWithParameters(
        placementInfo: PlacementInfo,
    ): InterstitialRequest {
        val builder: InterstitialRequest.Builder = InterstitialRequest.Builder()

        if (placementInfo.cpm > 0) {
            builder.setPriceFloorParams(PriceFloorParams().addPriceFloor(placementInfo.cpm + 0.01))
            builder.setCustomParams(CustomParams().addParam("mediation_mode", "mellavoCustomMediation"))
        }

        updatePrivacySettings()

        return builder.build()
    }

    /**
     * Same floor and custom-param rule as the other builders. Privacy settings are pushed to the
     * SDK just before the build.
     */
    private fun createRewardedRequestWithParameters(
        placementInfo: PlacementInfo,
    ): RewardedRequest {
        val builder: RewardedRequest.Builder = RewardedRequest.Builder()
        if (placementInfo.cpm > 0) {
            builder.setPriceFloorParams(PriceFloorParams().addPriceFloor(placementInfo.cpm + 0.01))
            builder.setCustomParams(CustomParams().addParam("mediation_mode", "mellavoCustomMediation"))
        }

        updatePrivacySettings()

        return builder.build()
    }


    /**
     * Returns null when no auction result exists, so callers must check the id before using it.
     */
    private fun getCreativeId(auctionResult: AuctionResult?): String? {
        return if (auctionResult != null) auctionResult.creativeId else null
    }

    /**
     * Builds a readable error string from the SDK code. For example, code 103 with message "No
     * fill" becomes "NO_FILL (103: No fill)". Any code not listed, such as 105, falls to
     * "UNSPECIFIED (105: ...)".
     */
    private fun toMaxError(error: BMError): String {
        var errorCode = "UNSPECIFIED"

        when (error.code) {
            101, 106, 108 -> errorCode = "INTERNAL_ERROR"
            110 -> errorCode = "BAD_REQUEST"
            103 -> errorCode = "NO_FILL"
            107 -> errorCode = "AD_EXPIRED"
            109, 200 -> errorCode = "SERVER_ERROR"
            100 -> errorCode = "NO_CONNECTION"
            102 -> errorCode = "TIMEOUT"
        }

        return "$errorCode (" + error.code.toString() + ": " + error.message + ")"
    }

    /**
     * Writes global SDK state, so it affects every later request of any format. The consent status
     * comes from CustomAdapterController, and the US privacy string is picked from two fixed
     * values by doNotSellStatus.
     */
    private fun updatePrivacySettings() {
        val customAdapterController: CustomAdapterController = CustomAdapterController.instance

        BidMachine.setConsentConfig(customAdapterController.getUserConsentStatus(), null)

        BidMachine.setUSPrivacyString(if (customAdapterController.doNotSellStatus) "1YY-" else "1YN-")

    }

    /**
     * Each load gets a new instance that captures its placement id for the callbacks.
     */
    private inner class BannerAdListener(private val placementId: String) : BannerListener {
        /**
         * Banner expiry is ignored, and bannerAd keeps the expired view.
         */
        override fun onAdExpired(bannerView: BannerView) {}

        /**
         * Clicks and impressions are forwarded without the placement id.
         */
        override fun onAdClicked(bannerView: BannerView) {
            if (bannerAdListener != null) {
                bannerAdListener!!.onAdViewAdClicked()
            }
        }

        override fun onAdImpression(bannerView: BannerView) {
            if (bannerAdListener != null) {
                bannerAdListener!!.onAdViewAdDisplayed()
            }
        }

        /**
         * Forwards the placement id, requestId, request time and the toMaxError string.
         */
        override fun onAdLoadFailed(bannerView: BannerView, error: BMError) {
            if (bannerAdListener != null) {
                bannerAdListener!!.onAdViewAdLoadFailed(
                    placementId,
                    requestId,
                    loadRequestTime,
                    toMaxError(error)
                )
            }
        }

        /**
         * Records the success time before notifying, so getLoadSuccessTime is current when the
         * listener runs. If any step throws, the exception is logged and onAdViewAdLoaded is not
         * called.
         */
        override fun onAdLoaded(bannerView: BannerView) {
            try {
                setLoadSuccessTime()
                // Stores the view the SDK reports, so getBannerView and getActualShownCpm see the
                // loaded banner.
                bannerAd = bannerView

                val auctionResult: AuctionResult? = bannerAd?.auctionResult
                val creativeId: String? = getCreativeId(auctionResult)
                // Only a valid creative id replaces extraInfo. Otherwise the previous value,
                // possibly from another format, remains.
                if (MediationUtil.isValidString(creativeId)) {
                    val info = Bundle(1)
                    info.putString("creative_id", creativeId)
                    extraInfo = info
                }


                if (bannerAdListener != null) {
                    bannerAdListener?.onAdViewAdLoaded(
                        placementId,
                        requestId,
                        loadRequestTime
                    )
                }
            } catch (exception: Exception) {
                AdmonMediation.instance.admonConfig.logException(exception)
            }

        }

        /**
         * Show failures are reported through onAdViewAdLoadFailed, the same callback used for load
         * failures, with the formatted error.
         */
        override fun onAdShowFailed(bannerView: BannerView, error: BMError) {
            if (bannerAdListener != null) {
                bannerAdListener!!.onAdViewAdLoadFailed(
                    placementId,
                    requestId,
                    loadRequestTime,
                    toMaxError(error)
                )
            }
        }
    }

    /**
     * Each interstitial load gets a new instance that captures its placement id for the load
     * callbacks.
     */
    private inner class InterstitialAdListener(private val placementId: String) :
        InterstitialListener {
        /**
         * Expiry is not forwarded. showInterstitialAd detects it through isExpired instead.
         */
        override fun onAdExpired(interstitialAd: InterstitialAd) {}

        override fun onAdClicked(interstitialAd: InterstitialAd) {
            if (interstitialAdListener != null) {
                interstitialAdListener!!.onInterstitialAdClicked()
            }
        }

        /**
         * The finished flag is ignored, and hidden is reported on every close.
         */
        override fun onAdClosed(interstitialAd: InterstitialAd, finished: Boolean) {
            if (interstitialAdListener != null) {
                interstitialAdListener!!.onInterstitialAdHidden()
            }
        }

        /**
         * Turns extraInfo into a map, using an empty string for any key with no string value.
         * Passes null when there is no extra info.
         */
        override fun onAdImpression(interstitialAd: InterstitialAd) {
            var listener: Map<String, String>? = null
            val bundle = extraInfo
            if (bundle != null) {
                listener = bundle.keySet().associateBy({ it }, {
                    bundle.getString(it) ?: ""
                })
            }
            if (interstitialAdListener != null) {
                interstitialAdListener!!.onInterstitialAdDisplayed(listener)
            }
        }

        /**
         * Forwards placement id, requestId, request time and the toMaxError string.
         */
        override fun onAdLoadFailed(interstitialAd: InterstitialAd, error: BMError) {
            if (interstitialAdListener != null) {
                interstitialAdListener!!.onInterstitialAdLoadFailed(
                    placementId,
                    requestId,
                    loadRequestTime,
                    toMaxError(error)
                )
            }
        }

        /**
         * Stores the loaded ad, records the success time and captures the creative id before
         * notifying the listener. An exception stops the notification and is only logged.
         */
        override fun onAdLoaded(itAd: InterstitialAd) {
            try {
                setLoadSuccessTime()
                interstitialAd = itAd

                val creativeId: String? = getCreativeId(itAd.auctionResult)
                if (MediationUtil.isValidString(creativeId)) {
                    val info = Bundle(1)
                    info.putString("creative_id", creativeId)
                    extraInfo = info
                }

                if (interstitialAdListener != null) {
                    interstitialAdListener!!.onInterstitialAdLoaded(
                        placementId,
                        requestId,
                        loadRequestTime
                    )
                }
            } catch (exception: Exception) {
                AdmonMediation.instance.admonConfig.logException(exception)
            }

        }

        /**
         * Passes the raw SDK error code, not the toMaxError string.
         */
        override fun onAdShowFailed(interstitialAd: InterstitialAd, error: BMError) {
            if (interstitialAdListener != null) {
                interstitialAdListener!!.onInterstitialAdDisplayFailed(
                    error.code
                )
            }
        }
    }

    /**
     * Each rewarded load gets a new instance that captures its placement id for the load
     * callbacks.
     */
    private inner class RewardedAdListener(private val placementId: String) :
        RewardedListener {
        override fun onAdExpired(rewardedAd: RewardedAd) {}

        override fun onAdClicked(rewardedAd: RewardedAd) {
            if (rewardedAdListener != null) {
                rewardedAdListener!!.onRewardedAdClicked()
            }
        }

        /**
         * Any granted reward is reported before hidden, and the flag is cleared so that a later
         * close does not report it again.
         */
        override fun onAdClosed(rewardedAd: RewardedAd, finished: Boolean) {
            if (hasGrantedReward) {
                hasGrantedReward = false
                if (rewardedAdListener != null) {
                    rewardedAdListener!!.onUserRewarded()
                }
            }

            if (rewardedAdListener != null) {
                rewardedAdListener!!.onRewardedAdHidden()
            }
        }

        /**
         * Builds the same map as the interstitial impression: missing string values become empty
         * strings, and no extra info gives null.
         */
        override fun onAdImpression(rewardedAd: RewardedAd) {
            var listener: Map<String, String>? = null
            val bundle = extraInfo
            if (bundle != null) {
                listener = bundle.keySet().associateBy({ it }, {
                    bundle.getString(it) ?: ""
                })
            }
            if (rewardedAdListener != null) {
                rewardedAdListener!!.onRewardedAdDisplayed(listener)
            }
        }

        override fun onAdLoadFailed(rewardedAd: RewardedAd, error: BMError) {
            if (rewardedAdListener != null) {
                rewardedAdListener!!.onRewardedAdLoadFailed(
                    placementId,
                    requestId,
                    loadRequestTime,
                    toMaxError(error)
                )
            }
        }

        /**
         * Records the success time, stores the ad and captures the creative id before notifying.
         * Exceptions skip the notification and are only logged.
         */
        override fun onAdLoaded(rewardedAd: RewardedAd) {
            try {
                setLoadSuccessTime()
                // The qualified this is needed because the parameter has the same name as the
                // field.
                this@BidMachineAdsManager.rewardedAd = rewardedAd
                val creativeId: String? = getCreativeId(rewardedAd.auctionResult)
                if (MediationUtil.isValidString(creativeId)) {
                    val info = Bundle(1)
                    info.putString("creative_id", creativeId)
                    extraInfo = info
                }

                if (rewardedAdListener != null) {
                    rewardedAdListener!!.onRewardedAdLoaded(placementId, requestId, loadRequestTime)
                }
            } catch (exception: Exception) {
                AdmonMediation.instance.admonConfig.logException(exception)
            }

        }

        /**
         * Only sets the flag. The reward is delivered later, in onAdClosed.
         */
        override fun onAdRewarded(rewardedAd: RewardedAd) {
            hasGrantedReward = true
        }

        /**
         * Passes the raw SDK error code to the listener.
         */
        override fun onAdShowFailed(rewardedAd: RewardedAd, error: BMError) {
            if (rewardedAdListener != null) {
                rewardedAdListener!!.onRewardedAdDisplayFailed(
                    error.code
                )
            }
        }
    }

    override fun getNotShowCount(): Int {
        return notShowCount
    }

    /**
     * Only ever increments, and this class never resets it.
     */
    override fun incrementNotShownCount() {
        notShowCount++
    }

    override fun getLoadRequestTime(): Long {
        return loadRequestTime
    }

    override fun getLoadSuccessTime(): Long {
        return loadSuccessTime
    }

    /**
     * Called by each load method, so loadRequestTime always refers to the latest load request.
     */
    override fun setLoadRequestTime() {
        loadRequestTime = MediationUtil.getCurrentTimestamp()
    }

    override fun setLoadSuccessTime() {
        loadSuccessTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Returns false without side effects if destroyBanner has run, initialization is not flagged,
     * the placement id is empty or there is no activity. A true result only means the load was
     * queued on the UI thread, and the outcome arrives through BannerAdListener.
     */
    override fun loadAdViewAd(placementInfo: PlacementInfo): Boolean {

        if (bannerAdListener == null) {
            return false
        }


        if (!initialized.get()) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        val activity = AdmonMediationSettings.instance.activity ?: return false

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external banner: BidMachine: loading banner ad for placement: " + placementInfo.placementId
        )

        activity.runOnUiThread {
            // Tablets request 728x90, and other devices request 320x50.
            val bannerSize = if (AndroidDeviceUtil.isTablet()) BannerSize.Size_728x90 else BannerSize.Size_320x50
            bannerAd = BannerView(activity.applicationContext)
            bannerAd!!.setListener(BannerAdListener(placementInfo.placementId))
            // Unlike the interstitial and rewarded loads, the request time is stamped on the UI
            // thread just before the request is built.
            setLoadRequestTime()

            val request = createBannerRequestWithParameters(bannerSize, placementInfo)
            bannerAd!!.load(request)
        }


        return true
    }

    /**
     * Uses the same guard sequence as the banner load, but checks the activity before the
     * placement id. It stamps the request time on the calling thread before posting the UI work.
     */
    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean {
        if (interstitialAdListener == null) {
            return false
        }

        if (!initialized.get()) {
            return false
        }

        val activity = AdmonMediationSettings.instance.activity ?: return false

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external: interstitial: BidMachine: loading interstitial ad for placement: " + placementInfo.placementId
        )

        setLoadRequestTime()

        activity.runOnUiThread {
            // Each load creates a new InterstitialAd and replaces the field. The new listener
            // captures this load's placement id.
            interstitialAd = InterstitialAd(activity.applicationContext)
            interstitialAd!!.setListener(InterstitialAdListener(placementInfo.placementId))
            val request = createInterstitialRequestWithParameters(placementInfo)
            interstitialAd!!.load(request)
        }


        return true
    }

    /**
     * Uses the same guards and flow as the interstitial load, and the outcome arrives through
     * RewardedAdListener.
     */
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean {
        if (rewardedAdListener == null) {
            return false
        }

        if (!initialized.get()) {
            return false
        }

        if (placementInfo.placementId.isEmpty()) {
            return false
        }

        val activity = AdmonMediationSettings.instance.activity ?: return false

        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: external rewarded: BidMachine: loading rewarded ad for placement: " + placementInfo.placementId
        )

        setLoadRequestTime()

        activity.runOnUiThread {
            rewardedAd = RewardedAd(activity.applicationContext)
            rewardedAd!!.setListener(RewardedAdListener(placementInfo.placementId))
            val request = createRewardedRequestWithParameters(placementInfo)
            rewardedAd!!.load(request)
        }


        return true
    }

    /**
     * The listener field is nulled at once on the calling thread, while the ad is released later
     * on the UI thread. If there is no activity, the ad is not released, but further loads and
     * shows still stop because the listener is null.
     */
    override fun destroyInterstitial() {
        try {
            val activity = AdmonMediationSettings.instance.activity
            if (activity != null) {
                activity.runOnUiThread {
                    if (interstitialAd != null) {
                        // The listener is detached before destroy, so the SDK cannot call back
                        // into this instance during or after teardown.
                        interstitialAd!!.setListener(null)
                        interstitialAd!!.destroy()
                        interstitialAd = null
                    }
                }
            }

            interstitialAdListener = null
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }

    }

    /**
     * Same order as destroyInterstitial: the listener is nulled at once and the ad is released on
     * the UI thread only when an activity exists.
     */
    override fun destroyRewarded() {
        try {
            val activity = AdmonMediationSettings.instance.activity
            if (activity != null) {
                activity.runOnUiThread {
                    if (rewardedAd != null) {
                        rewardedAd!!.setListener(null)
                        rewardedAd!!.destroy()
                        rewardedAd = null
                    }
                }
            }

            rewardedAdListener = null
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }

    }

    /**
     * Unlike the other destroy methods, the release still runs when there is no activity, by
     * posting to the main looper.
     */
    override fun destroyBanner() {
        try {
            val activity = AdmonMediationSettings.instance.activity
            val release = Runnable {
                if (bannerAd != null) {
                    bannerAd!!.setListener(null)
                    bannerAd!!.destroy()
                    bannerAd = null
                }
            }
            if (activity != null) activity.runOnUiThread(release) else Handler(Looper.getMainLooper()).post(release)
            bannerAdListener = null
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }

    }

    /**
     * Returns silently after destroyInterstitial. Otherwise every failure is reported through
     * onInterstitialAdDisplayFailed with one of the fixed codes used below, and nothing is thrown.
     */
    override fun showInterstitialAd(placementId: String) {
        if (interstitialAdListener == null) {
            return
        }
        if (!initialized.get()) {
            if (interstitialAdListener != null) {
                interstitialAdListener!!.onInterstitialAdDisplayFailed(
                    -5603
                )
            }
            return
        }
        val activity = AdmonMediationSettings.instance.activity
        if (activity == null) {
            if (interstitialAdListener != null) {
                interstitialAdListener!!.onInterstitialAdDisplayFailed(
                    -5001
                )
            }
            return
        }


        // Checks run on the UI thread, where the load and destroy code also changes
        // interstitialAd. Expiry is checked first, then canShow, and a missing ad gets the same
        // code as a failed canShow.
        activity.runOnUiThread {
            if (interstitialAd != null) {
                if (interstitialAd!!.isExpired) {
                    if (interstitialAdListener != null) {
                        interstitialAdListener!!.onInterstitialAdDisplayFailed(
                            -5602
                        )
                    }
                    return@runOnUiThread
                }

                if (interstitialAd == null || !interstitialAd!!.canShow()) {
                    if (interstitialAdListener != null) {
                        interstitialAdListener!!.onInterstitialAdDisplayFailed(
                            -5603
                        )
                    }
                    return@runOnUiThread
                }
                if (interstitialAd != null) {
                    interstitialAd!!.show()
                }
            } else {
                if (interstitialAdListener != null) {
                    interstitialAdListener!!.onInterstitialAdDisplayFailed(-5603)
                }
            }
        }


    }


    /**
     * Follows showInterstitialAd exactly, reporting through onRewardedAdDisplayFailed with the
     * same fixed codes.
     */
    override fun showRewardedAd(placementId: String) {
        if (rewardedAdListener == null) {
            return
        }
        if (!initialized.get()) {
            if (rewardedAdListener != null) {
                rewardedAdListener!!.onRewardedAdDisplayFailed(
                    -5603
                )
            }
            return
        }
        val activity = AdmonMediationSettings.instance.activity
        if (activity == null) {
            if (rewardedAdListener != null) {
                rewardedAdListener!!.onRewardedAdDisplayFailed(
                    -5001
                )
            }
            return
        }

        // Expiry is checked before canShow, and a null ad gets the same code as a failed canShow.
        activity.runOnUiThread {
            if (rewardedAd != null) {
                if (rewardedAd!!.isExpired) {
                    if (rewardedAdListener != null) {
                        rewardedAdListener!!.onRewardedAdDisplayFailed(
                            -5602
                        )
                    }
                    return@runOnUiThread
                }

                if (rewardedAd == null || !rewardedAd!!.canShow()) {
                    if (rewardedAdListener != null) {
                        rewardedAdListener!!.onRewardedAdDisplayFailed(
                            -5603
                        )
                    }
                    return@runOnUiThread
                }
                if (rewardedAd != null) {
                    rewardedAd!!.show()
                }
            } else {
                if (rewardedAdListener != null) {
                    rewardedAdListener!!.onRewardedAdDisplayFailed(-5603)
                }
            }
        }

    }

    /**
     * Returns the BannerView typed as Any, or null before any load or after destroyBanner.
     */
    override fun getBannerView(): Any? {
        return bannerAd
    }

    /**
     * Unlike the impression maps, keys without a string value are dropped here instead of mapped
     * to an empty string. A null bundle gives an empty map.
     */
    override fun getExtraInfo(): Map<String, String> {
        var listener: Map<String, String> = emptyMap()
        val bundle = extraInfo
        if (bundle != null) {
            // keys whose value is not a string are left out
            listener = bundle.keySet().mapNotNull { key ->
                bundle.getString(key)?.let { key to it }
            }.toMap()
        }
        return listener
    }

    /**
     * Format 1 reads the interstitial, 2 the banner and 3 the rewarded ad. For example, asking for
     * format 2 before any banner load, or with any other format number, returns -1.0.
     */
    override fun getActualShownCpm(adFormat: Int): Double {


        return when (adFormat) {
            1 -> interstitialAd?.auctionResult?.price ?: -1.0
            2 -> bannerAd?.auctionResult?.price ?: -1.0
            3 -> rewardedAd?.auctionResult?.price ?: -1.0
            else -> -1.0
        }
    }


}
