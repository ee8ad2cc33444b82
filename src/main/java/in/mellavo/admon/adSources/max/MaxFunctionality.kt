/*
 * Initializes the AppLovin SDK for MAX mediation and routes MAX ad events into this library. It
 * uses the activity held by AdmonMediationSettings. initializeMaxSdk applies the user id and debug
 * flags to the shared SDK settings, then starts initialization off the calling thread. The SDK's
 * completion callback sets the flag read through initializationStatus and notifies the caller. The
 * companion turns a MaxAd into AdData and hands out the listeners that forward SDK callbacks to
 * the interstitial and rewarded controllers and to MaxAds for revenue.
 */
package `in`.mellavo.admon.adSources.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.interstitial.MaxInterstitialController
import `in`.mellavo.admon.adSources.max.rewarded.MaxRewardedController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

class MaxFunctionality {
    /**
     * Becomes true only inside the SDK completion callback and is never reset, so
     * initializationStatus stays false until initialization has finished.
     */
    private var isMaxInitialized = false

    /**
     * Returns false at once when no activity is set. Otherwise it returns true as soon as
     * initialization has been launched, before it completes, so true only means initialization was
     * started; maxInitCallback.onInitialized runs later from the completion callback.
     */
    fun initializeMaxSdk(
        maxInitCallback: MaxInitCallback,
        userId: String
    ): Boolean {
        val activityRef = AdmonMediationSettings.instance.activity ?: return false
        val sdkKey = GameSpecificUtil.maxAppKey()
        val initConfigBuilder =
            AppLovinSdkInitializationConfiguration.builder(sdkKey, AdmonMediationSettings.instance.activity!!)
                .setMediationProvider("max")
        val appLovinInitializationConfiguration = initConfigBuilder.build()
        // The settings come from the same per-activity SDK instance that initialize is called on
        // below, so they are set before initialization starts.
        val sdk = AppLovinSdk.getInstance(activityRef)
        val sdkSettings = sdk.settings

        // An empty userId leaves any identifier already on the SDK settings unchanged.
        if (userId.isNotEmpty()) {
            sdkSettings.userIdentifier = userId
        }
        sdkSettings.isCreativeDebuggerEnabled = false;
        // Verbose logging is only switched on in test mode; nothing here switches it off outside
        // test mode.
        if(AdmonMediation.instance.admonConfig.testMode()) {
            sdkSettings.setVerboseLogging(true)
        }
        ExecutorUtil.launchIO {
            // The lambda is the SDK's completion callback, so the flag and onInitialized follow
            // the end of initialization rather than this launch.
            AppLovinSdk.getInstance(activityRef).initialize(appLovinInitializationConfiguration) { sdkConfiguration: AppLovinSdkConfiguration? ->
                isMaxInitialized = true
                Logger.d(
                    "MultiMediation:",
                    "AppLovin Max SDK Init complete, sending Init complete callback"
                )
                Logger.d(
                    "MultiMediation:",
                    "AppLovin Max SDK Init complete, sdkConfig: $sdkConfiguration"
                )
                maxInitCallback.onInitialized()
            }
        }
        return true
    }

    /**
     * Turns one flag into two AppLovin privacy settings that always take opposite values: consent
     * given sets has-user-consent true and do-not-sell false, and consent withheld sets the
     * reverse. Exceptions are logged, not rethrown.
     */
    fun setConsentStatus(hasUserConsent: Boolean) {
        try {
            Logger.d("MultiMediation:", "maxFunctionality: setting user consent status to max. ")
            AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, AdmonMediationSettings.instance.activity)
            AppLovinPrivacySettings.setDoNotSell(!hasUserConsent, AdmonMediationSettings.instance.activity)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    val initializationStatus: Boolean
        get() = isMaxInitialized

    /**
     * Does nothing when no activity is set.
     */
    fun showMediationDebugger() {
        val activityRef = AdmonMediationSettings.instance.activity ?: return
        AppLovinSdk.getInstance(activityRef).showMediationDebugger()
    }

    companion object {
        /**
         * Volatile so a value written by setUseFlutterActivityForBanners on one thread is seen by
         * shouldUseFlutterActivityForBanners on another.
         */
        @Volatile
        private var useFlutterActivityForBanners = false
        private var interstitialListener: MaxAdListener? = null
        private var revenueListener: MaxAdRevenueListener? = null
        private var rewardedListener: MaxRewardedAdListener? = null
        /**
         * Copies only values that are non-null and not blank. For example, a creativeId of " " is
         * skipped, so that AdData field keeps the value given by the AdData() constructor.
         */
        fun getAdInfoFromAdObj(maxAd: MaxAd): AdData {
            val adData = AdData()
            if (maxAd.networkName != null && !maxAd.networkName.isBlank()) {
                adData.networkName = maxAd.networkName
            }
            if (maxAd.networkPlacement != null && !maxAd.networkPlacement.isBlank()) {
                adData.networkPlacement = maxAd.networkPlacement
            }
            if (maxAd.creativeId != null && !maxAd.creativeId.isBlank()) {
                adData.creativeId = maxAd.creativeId
            }
            // The waterfall itself may be null, so it is checked before its name.
            if (maxAd.waterfall != null && maxAd.waterfall.name != null && !maxAd.waterfall.name.isBlank()) {
                adData.waterfallName = maxAd.waterfall.name
            }
            return adData
        }

        /**
         * Created on the first call and kept in the companion. Later calls return that same
         * listener, still bound to the controller passed the first time.
         */
        fun getInterstitialAdListener(interstitialController: MaxInterstitialController): MaxAdListener {
            if (interstitialListener == null) {
                interstitialListener = MaxInterstitialListener(interstitialController)
            }
            return interstitialListener as MaxAdListener
        }

        /**
         * Unlike the interstitial and revenue listeners, a new listener is built on every call,
         * bound to the given controller.
         */
        fun getRewardedAdListener(rewardedController: MaxRewardedController): MaxRewardedAdListener {
            return MaxRewardedListener(rewardedController)
        }

        /**
         * Cached like the interstitial listener, so the MaxAds instance passed on the first call
         * receives all revenue events.
         */
        fun getRevenueListener(maxAds: MaxAds): MaxAdRevenueListener {
            if (revenueListener == null) {
                revenueListener = RevenueListener(maxAds)
            }
            return revenueListener as MaxAdRevenueListener
        }

        fun setUseFlutterActivityForBanners(useFlutterActivity: Boolean) {
            useFlutterActivityForBanners = useFlutterActivity
        }

        fun shouldUseFlutterActivityForBanners(): Boolean {
            return useFlutterActivityForBanners
        }
    }
}
