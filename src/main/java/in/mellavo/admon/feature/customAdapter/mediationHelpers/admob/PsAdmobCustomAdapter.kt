/*
 * Serves as the AdMob mediation adapter that hands every ad format to the ECA event manager. One
 * ECAEventManager lives in the companion object and is created lazily by initializeEventManager,
 * either from AdMob's initialize call or from the first load of any format. Each load method reads
 * the server parameters for logging, builds the matching AdmobBannerAd, AdmobInterstitialAd or
 * AdmobRewardedAd helper with AdMob's callback, and calls its loadAd. That helper reports success
 * or failure through the callback. The helpers read the same companion field again when showing
 * ads, so all formats share one manager.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.ECAEventManager
import `in`.mellavo.admon.util.Logger

/**
 * Custom AdMob adapter that routes ad requests through the ECA event manager.
 * This adapter is used as the custom event for AdMob mediation
 */
class PsAdmobCustomAdapter : Adapter() {

    /**
     * Shared by every adapter and helper instance. The setter is private, so only
     * initializeEventManager assigns it.
     */
    companion object {
        /**
         * Volatile makes the write done inside the lock visible to the first null check, which
         * other threads run without the lock.
         */
        @Volatile
        @JvmStatic
        var ecaEventManager: ECAEventManager? = null
            private set

        /**
         * The two version getters below report these to AdMob as 1.0.0, for both the SDK and the
         * adapter.
         */
        private const val SDK_VERSION_MAJOR = 1
        private const val SDK_VERSION_MINOR = 0
        private const val SDK_VERSION_MICRO = 0
        private const val ADAPTER_VERSION_MAJOR = 1
        private const val ADAPTER_VERSION_MINOR = 0
        private const val ADAPTER_VERSION_MICRO = 0

        /**
         * Initialize the event manager with double-check locking
         * Called automatically when ads are loaded or can be called manually
         */
        @JvmStatic
        fun initializeEventManager(context: Context?) {
            Logger.d("customAdapter: ", "AdMob Custom Adapter: Initializing event manager")

            // The first check skips the lock once a manager exists. The second check, inside the
            // lock, stops two threads that both saw null from each creating one.
            if (ecaEventManager == null) {
                synchronized(this) {
                    if (ecaEventManager == null) {
                        // The manager is created even when the context is null.
                        ecaEventManager = ECAEventManager()

                        // Try to initialize the manager with context
                        context?.let {
                            // Only an Activity context leads to initialize. An application context
                            // or null leaves a created but uninitialized manager in the field, and
                            // later calls do not retry, because the field is no longer null.
                            val activity = it as? Activity
                            activity?.let { act ->
                                ecaEventManager?.initialize(act)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getSDKVersionInfo(): VersionInfo {
        return VersionInfo(SDK_VERSION_MAJOR, SDK_VERSION_MINOR, SDK_VERSION_MICRO)
    }

    override fun getVersionInfo(): VersionInfo {
        return VersionInfo(ADAPTER_VERSION_MAJOR, ADAPTER_VERSION_MINOR, ADAPTER_VERSION_MICRO)
    }

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    ) {
        try {
            Logger.d("customAdapter: ", "AdMob Custom Adapter: Initializing")

            // Initialize the event manager
            initializeEventManager(context)

            // Success only means the manager object exists. With a non-Activity context it was
            // created without initialize, and this branch still reports success.
            if (ecaEventManager != null) {
                Logger.d("customAdapter: ", "AdMob Custom Adapter: Initialization succeeded")
                initializationCompleteCallback.onInitializationSucceeded()
            } else {
                Logger.d("customAdapter: ", "AdMob Custom Adapter: Initialization failed - ECA manager null")
                initializationCompleteCallback.onInitializationFailed("Failed to initialize ECA Event Manager")
            }
        } catch (e: Exception) {
            // Exceptions from creating or initializing the manager are logged and turned into a
            // failure message that carries the exception text.
            Logger.d("customAdapter: ", "AdMob Custom Adapter: Initialization failed with exception: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
            initializationCompleteCallback.onInitializationFailed("Admon SDK initialization failed: ${e.message}")
        }
    }

    override fun loadBannerAd(
        bannerConfig: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        Logger.d("customAdapter: ", "AdMob Custom Adapter: loadBannerAd started")
        Logger.d("customAdapter: ", "AdMob Custom Adapter: Server parameters: ${bannerConfig.serverParameters}")

        // These values are read only for the log line; AdmobBannerAd reads them again itself.
        val label = bannerConfig.serverParameters.getString("label") ?: ""
        val adUnitId = bannerConfig.serverParameters.getString("parameter") ?: ""

        Logger.d("customAdapter: ", "AdMob Custom Adapter: Banner - Label: $label, AdUnit: $adUnitId")

        // loadAd catches its own exceptions and reports them as code 3, so this code 0 path only
        // sees failures that escape that handling.
        try {
            val admobBannerAd = AdmobBannerAd(bannerConfig, callback)
            admobBannerAd.loadAd()
            // This means only that the request was handed off. The actual result reaches AdMob
            // only through the callback.
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadBannerAd initiated successfully")
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadBannerAd failed with exception: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
            callback.onFailure(AdError(0, "Failed to load banner ad: ${e.message}", "ADMON"))
        }
    }

    override fun loadInterstitialAd(
        interstitialConfig: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        // Read only for logging; AdmobInterstitialAd reads and stores its own copies.
        val label = interstitialConfig.serverParameters.getString("label") ?: ""
        val adUnitId = interstitialConfig.serverParameters.getString("parameter") ?: ""

        Logger.d("customAdapter: ", "AdMob Custom Adapter: loadInterstitialAd - Label: $label, AdUnit: $adUnitId")

        // As with banners, code 0 here covers only what loadAd's own catch does not report.
        try {
            val admobInterstitialAd = AdmobInterstitialAd(interstitialConfig, callback)
            admobInterstitialAd.loadAd()
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadInterstitialAd initiated successfully")
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadInterstitialAd failed with exception: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
            callback.onFailure(AdError(0, "Failed to load interstitial ad: ${e.message}", "ADMON"))
        }
    }

    override fun loadRewardedAd(
        rewardedConfig: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        Logger.d("customAdapter: ", "AdMob Custom Adapter: loadRewardedAd started")
        Logger.d("customAdapter: ", "AdMob Custom Adapter: Server parameters: ${rewardedConfig.serverParameters}")

        // Read only for logging; AdmobRewardedAd reads them again in both loadAd and showAd.
        val label = rewardedConfig.serverParameters.getString("label") ?: ""
        val adUnitId = rewardedConfig.serverParameters.getString("parameter") ?: ""

        Logger.d("customAdapter: ", "AdMob Custom Adapter: Rewarded - Label: $label, AdUnit: $adUnitId")

        // As with the other formats, loadAd's own code 1 to 3 failures reach the callback
        // directly, not through this catch.
        try {
            val admobRewardedAd = AdmobRewardedAd(rewardedConfig, callback)
            admobRewardedAd.loadAd()
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadRewardedAd initiated successfully")
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "AdMob Custom Adapter: loadRewardedAd failed with exception: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
            callback.onFailure(AdError(0, "Failed to load rewarded ad: ${e.message}", "ADMON"))
        }
    }
}
