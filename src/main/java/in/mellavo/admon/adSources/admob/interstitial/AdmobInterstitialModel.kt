/*
 * Wraps one AdMob interstitial ad unit: it loads an ad with InterstitialAd.load on the activity's
 * UI thread, holds the loaded ad and its flags, shows it, and forwards load, display, click,
 * impression and paid events to the AdmobInterstitialController, tagged with adUnitName. The three
 * callback objects are built on first use and cached in fields. destroyInterstitialAd clears them
 * together with the ad and the flags, so the next load builds fresh ones. Each load destroys the
 * previous ad first, and a show goes ahead only after onAdLoaded has set both the ad and isLoaded.
 * A dismissal, a failed show and a failed load all run destroyInterstitialAd before the controller
 * is told.
 */
package `in`.mellavo.admon.adSources.admob.interstitial

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * The `AdmobInterstitialModel` class manages the loading, caching, and showing of interstitial ads.
 *
 * @param interstitialController The controller that manages the interstitial ad model.
 * @param adUnitName The name of the ad unit.
 */
class AdmobInterstitialModel(
        internal val interstitialController: AdmobInterstitialController,
        internal val adUnitName: String
) {
    @Volatile private var interstitialAd: InterstitialAd? = null
    /**
     * Set true only in onAdLoaded and reset by destroyInterstitialAd; showInterstitialAd needs it
     * true and the ad non-null.
     */
    private var isLoaded: Boolean = false
    private var isCurrentlyBeingShown: Boolean = false
    /**
     * These three caches are filled by their getters on first access; null means the next access
     * builds a new callback object.
     */
    private var loadCallbacks: InterstitialAdLoadCallback? = null
    private var displayCallbacks: FullScreenContentCallback? = null
    private var revenueCallbacks: OnPaidEventListener? = null

    /**
     * Initializes the display callbacks for the ad.
     */
    private val getDisplayCallbacks
        get() =
                displayCallbacks
                        ?: object : FullScreenContentCallback() {
                                    // Runs through ExecutorUtil.launchDefault rather than inline,
                                    // and destroys before calling onAdClosed, so a controller that
                                    // reloads at once finds isLoaded false and no ad.
                                    override fun onAdDismissedFullScreenContent() {
                                        ExecutorUtil.launchDefault({
                                            Logger.d(
                                                    "MultiMediation:",
                                                    "admob: interstitial: onAdDismissedFullScreenContent"
                                            )
                                            destroyInterstitialAd()
                                            interstitialController.onAdClosed(adUnitName)
                                        })
                                    }

                                    // Destroying before reporting means the failed ad can't pass
                                    // the guard in showInterstitialAd again.
                                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                        Logger.d(
                                                "MultiMediation:",
                                                "admob: interstitial: onAdFailedToShowFullScreenContent: ${adError.message}"
                                        )
                                        destroyInterstitialAd()
                                        interstitialController.onAdDisplayFailed(
                                                adUnitName,
                                                adError.message
                                        )
                                    }

                                    override fun onAdShowedFullScreenContent() {
                                        Logger.d(
                                                "MultiMediation:",
                                                "admob: interstitial: onAdShowedFullScreenContent"
                                        )
                                        isCurrentlyBeingShown = true
                                        // Ad info comes from the ad's current responseInfo; if the
                                        // ad was already cleared, null is passed to
                                        // getAdInfoFromAdObj.
                                        interstitialController.onAdOpened(
                                                adUnitName,
                                                AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                                        )
                                    }

                                    override fun onAdClicked() {
                                        Logger.d("MultiMediation:", "admob: interstitial: onAdClicked")
                                        interstitialController.onAdClicked(adUnitName)
                                    }

                                    override fun onAdImpression() {
                                        Logger.d("MultiMediation:", "admob: interstitial: onAdImpression")
                                        interstitialController.onAdImpression(adUnitName, AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo))
                                    }
                                }
                                .also { displayCallbacks = it }

    /**
     * Initializes the load callbacks for the ad.
     */
    private val getLoadCallbacks
        get() =
            loadCallbacks
                ?: object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        Logger.d("MultiMediation:", "admob: interstitial: onAdLoaded")
                        // The ad is stored and both listeners are attached before the controller
                        // hears onAdLoaded, so a show started from that callback already has
                        // display and revenue handling.
                        interstitialAd = ad
                        isLoaded = true
                        isCurrentlyBeingShown = false

                        // Reuses the cached display callback, or builds and caches one if destroy
                        // cleared it.
                        interstitialAd?.fullScreenContentCallback = getDisplayCallbacks
                        val adData = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                        interstitialAd?.onPaidEventListener = getRevenueCallbacks()
                        interstitialController.onAdLoaded(adUnitName, adData)
                        System.gc()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Logger.d("MultiMediation:", "admob: interstitial: onAdFailedToLoad: $adUnitName error: ${loadAdError.message}")
                        // A failed load clears every cache, including this load callback itself,
                        // so the next load gets a new one.
                        destroyInterstitialAd()
                        interstitialController.onAdFailedToLoad(adUnitName, loadAdError.message)
                    }
                }
                .also { loadCallbacks = it }

    /**
     * Reports revenue in currency units by dividing micros by 1_000_000; for example, valueMicros
     * 2_500 gives 0.0025 in adValue.currencyCode.
     */
    private fun getRevenueCallbacks() =
            revenueCallbacks
                    ?: OnPaidEventListener { adValue -> // Set the revenue
                                Logger.d("MultiMediation:", "adRevenueReceived for interstitial")
                                val adData = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                                Logger.d("MultiMediation:", "adRevenueReceived value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.precisionType}")
                                interstitialController.onRevenuePaid(
                                        adUnitName,
                                        adValue.valueMicros.toDouble() / 1_000_000,
                                        adData
                                )
                            }
                            .also { revenueCallbacks = it }

    /**
     * Destroys the interstitial ad.
     */
    fun destroyInterstitialAd() {
        Logger.d("MultiMediation:", "admob: interstitial: destroyInterstitialAd")

        // When called from a background thread, the ad is cleared later on the UI thread, while
        // the caches and flags below are reset at once on the calling thread. When already on the
        // UI thread, runOnUiThread runs the block inline.
        try {
            // Always execute cleanup on main thread
            AdmonMediationSettings.instance.activity!!.runOnUiThread {
                // Cleanup event listeners first
                interstitialAd?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                
                // Clear reference
                interstitialAd = null
            }
        } catch (e: Exception) {
            // Reached when the activity is null (the !! throws) or posting fails; the listeners
            // and the reference are then cleared on the current thread instead.
            Logger.e("MultiMediation:", "admob: interstitial: Error during destroy, forcing cleanup", e)
            // Fallback cleanup if UI thread fails
            try {
                interstitialAd?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                interstitialAd = null
            } catch (fallbackError: Exception) {
                Logger.d("MultiMediation:", "admob: interstitial: Critical cleanup error: ${fallbackError.message}")
            }
        }

        // Clear callbacks
        loadCallbacks = null
        displayCallbacks = null
        revenueCallbacks = null
        // Reset at once on the calling thread, so isLoaded turns false even if the posted ad
        // cleanup hasn't run yet.
        isLoaded = false
        isCurrentlyBeingShown = false

        System.gc()
    }

    /**
     * Reports only the flag; it doesn't check that interstitialAd is non-null.
     */
    fun isInterstitialLoaded() = isLoaded

    /**
     * Loads an interstitial ad.
     */
    fun loadInterstitialAd(adUnit: AdUnit?): Boolean {
        try {
            // Returns false without an activity or ad unit. Otherwise it returns true as soon as
            // the request is posted, and the real outcome arrives later through onAdLoaded or
            // onAdFailedToLoad.
            val activity = AdmonMediationSettings.instance.activity ?: return false
            if (adUnit == null) {
                Logger.d("MultiMediation:", "admob: interstitial: adUnitId is empty, returning. : $adUnitName")
                return false
            }
            activity.runOnUiThread {
                // The request carries adUnit.cpmFloor and adUnitName into
                // createAdRequestWithConsentParams.
                val adRequestBuilder = AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()
                // On the UI thread, destroy's cleanup runs inline, so the old ad and callbacks are
                // gone before load. getLoadCallbacks then builds a fresh callback.
                destroyInterstitialAd()
                InterstitialAd.load(
                        activity,
                        adUnit.adUnitId,
                        adRequestBuilder,
                        getLoadCallbacks
                )
            }
        } catch (e: Exception) {
            // Catches only failures on the calling thread; errors inside the posted block don't
            // reach here.
            destroyInterstitialAd()
            Logger.d("MultiMediation:", "admob: interstitial: error - ${e.message}")
            return false
        }
        return true
    }

    /**
     * Shows the interstitial ad.
     */
    fun showInterstitialAd():Boolean {
        Logger.d("MultiMediation:", "admob: interstitial: gotShowCall to interstitial: $adUnitName")
        // Both conditions must hold; a destroy in progress may already have reset isLoaded while
        // the reference is still set.
        if (interstitialAd == null || !isLoaded) {
            return false
        }
        return try {
            val activity = AdmonMediationSettings.instance.activity ?: return false
            // Returning true means only that the show was posted; success or failure is reported
            // through the display callbacks.
            activity.runOnUiThread {
                try {
                    System.gc()
                    Logger.d("MultiMediation:", "admob: interstitial: showing interstitial ad")
                    // Reads the ad when the block runs, so if it was cleared in the meantime
                    // nothing is shown, yet the call has already returned true.
                    interstitialAd?.show(activity)
                    isCurrentlyBeingShown = true
                } catch (e: Exception) {
                    Logger.d("MultiMediation:", "admob: interstitial: gotShowCall to interstitial: exception: $e")
                    // A throwing show is handled by full cleanup, and the caller isn't informed
                    // through the return value.
                    destroyInterstitialAd()
                }
            }
            true
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "admob: interstitial: gotShowCall to interstitial: exception $e")
            destroyInterstitialAd()
            false
        }
    }
}
