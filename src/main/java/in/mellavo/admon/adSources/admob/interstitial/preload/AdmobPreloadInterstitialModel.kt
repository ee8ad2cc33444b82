/*
 * Wraps the AdMob interstitial preloader for one named ad unit and passes its preload, display and
 * revenue events to a shared controller, tagged with adUnitName. loadInterstitialAd tears down any
 * earlier preload, stores the new ad unit id in preloadId and starts a new preload with a cached
 * callback. showInterstitialAd takes a buffered ad, attaches the display and revenue listeners and
 * shows it. destroyPreloadInterstitialAd stops the preloader and drops the cached listener
 * objects, so the next load or show builds new ones. Preloader work is posted to the activity's UI
 * thread, so it can finish after the public method has returned.
 */
package `in`.mellavo.admon.adSources.admob.interstitial.preload

import android.app.Activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

/**
 * Keeps at most one preload session, keyed by preloadId. It also tracks the ad being shown, so
 * that event callbacks can read that ad's responseInfo.
 */
class AdmobPreloadInterstitialModel(
        private val preloadInterstitialController: AdmobPreloadInterstitialController,
        private val adUnitName: String
) {

    /**
     * Empty until the first load starts a preload, and any query before then answers "nothing
     * available". destroy does not reset it, so after a destroy it still holds the last ad unit
     * id.
     */
    private var preloadId: String = ""

    @Volatile
    private var currentInterstitialAd: InterstitialAd? = null

    private var displayCallbacksField: FullScreenContentCallback? = null
    /**
     * Built on first use and then cached, so every polled ad gets the same callback object.
     * destroy sets the field back to null, so the next show builds a new one.
     */
    private val displayCallbacks: FullScreenContentCallback
        get() {
            if (displayCallbacksField == null) {
                displayCallbacksField = object : FullScreenContentCallback() {
                    override fun onAdImpression() {
                        Logger.d(TAG, "admob: preload-interstitial: onAdImpression")
                        // Reads the response info of the ad stored by showInterstitialAd. If that
                        // field has already been cleared, getAdInfoFromAdObj receives null.
                        val adInfo: AdData = AdmobFunctionality
                                .getAdInfoFromAdObj(
                                        currentInterstitialAd?.responseInfo
                                )

                        preloadInterstitialController.onAdImpression(adUnitName, adInfo)
                    }

                    override fun onAdDismissedFullScreenContent() {
                        Logger.d(TAG, "admob: preload-interstitial: onAdDismissedFullScreenContent")
                        // Dropping the shown ad here means a later revenue or impression event no
                        // longer sees this ad's responseInfo.
                        currentInterstitialAd = null

                        preloadInterstitialController.onAdClosed(adUnitName)
                        System.gc()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError : AdError) {
                        Logger.d(TAG, "admob: preload-interstitial: onAdFailedToShowFullScreenContent: ${adError.message}")
                        currentInterstitialAd = null

                        preloadInterstitialController.onAdDisplayFailed(adUnitName, adError.message)
                        System.gc()
                    }

                    override fun onAdShowedFullScreenContent() {
                        Logger.d(TAG, "admob: preload-interstitial: onAdShowedFullScreenContent")
                        val adInfo: AdData = AdmobFunctionality
                                .getAdInfoFromAdObj(
                                        currentInterstitialAd?.responseInfo
                                )

                        preloadInterstitialController.onAdOpened(adUnitName, adInfo)
                    }

                    override fun onAdClicked() {
                        Logger.d(TAG, "admob: preload-interstitial: onAdClicked")
                        preloadInterstitialController.onAdClicked(adUnitName)
                    }
                }
            }
            return displayCallbacksField!!
        }

    /**
     * Asks the preloader how many ads are buffered for the current id. Returns 0 if no load has
     * ever set preloadId.
     */
    fun getNumAdsAvailable(): Int {
        return if (preloadId.isNotEmpty()) {
            InterstitialAdPreloader.getNumAdsAvailable(preloadId)
        } else {
            0
        }
    }

    private var preloadCallbackField: PreloadCallbackV2? = null
    /**
     * This preload listener is created once and cached in the same way as the display callbacks.
     * destroy clears it, so the start call in loadInterstitialAd always gets a new instance after
     * a teardown.
     */
    private val preloadCallback: PreloadCallbackV2
        get() {
            if (preloadCallbackField == null) {
                preloadCallbackField = object :
                        PreloadCallbackV2() {
                    override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo?) {
                        Logger.d(TAG, "admob: preload-interstitial: onAdPreloaded - $preloadId")

                        Logger.d(
                                TAG,
                                "admob: preload-interstitial: available ads count: ${InterstitialAdPreloader.getNumAdsAvailable(preloadId)}"
                        )
                        Logger.d(
                                TAG,
                                "admob: preload-interstitial: available ads count: ${responseInfo?.responseId}"
                        )

                        // Here the ad data comes from the responseInfo passed in by the preloader,
                        // not from currentInterstitialAd, because no ad has been polled yet.
                        val adInfo: AdData = AdmobFunctionality
                                .getAdInfoFromAdObj(responseInfo)

                        preloadInterstitialController.onAdLoaded(adUnitName, adInfo)
                        System.gc()
                    }

                    override fun onAdFailedToPreload(
                            preloadId: String,
                            adError: AdError
                    ) {
                        Logger.d(
                                TAG,
                                "admob: preload-interstitial: onAdFailedToPreload - $preloadId, error:${adError.message} "
                        )
                        // A preload failure is reported to the controller as a load failure,
                        // together with the SDK's error message.
                        preloadInterstitialController.onAdFailedToLoad(adUnitName, adError.message)

                        System.gc()
                    }

                    // An empty buffer is only logged, and the controller is not told.
                    override fun onAdsExhausted(preloadId: String) {
                        Logger.d(TAG, "admob: preload-interstitial: onAdsExhausted - $preloadId")
                    }
                }
            }
            return preloadCallbackField!!
        }

    private var revenueCallbacksField: OnPaidEventListener? = null
    /**
     * Cached like the other listeners. It is attached to each polled ad just before show.
     */
    private val revenueCallbacks: OnPaidEventListener
        get() {
            if (revenueCallbacksField == null) {
                revenueCallbacksField = OnPaidEventListener { adValue ->
                    Logger.d(TAG, "admob: preload-interstitial: adRevenueReceived")

                    val adInfo: AdData = AdmobFunctionality
                            .getAdInfoFromAdObj(
                                    currentInterstitialAd?.responseInfo
                            )

                    Logger.d(TAG, "admob: preload-interstitial: adRevenueReceived responseId: ${currentInterstitialAd?.responseInfo?.responseId}")

                    Logger.d(TAG, "admob: preload-interstitial: revenue - value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.precisionType}")

                    // The SDK reports revenue in micros, and dividing by one million gives
                    // currency units. For example, 1,500,000 micros becomes 1.5.
                    val revenue = adValue.valueMicros / 1000000.0
                    preloadInterstitialController.onRevenuePaid(adUnitName, revenue, adInfo)
                }
            }
            return revenueCallbacksField!!
        }

    /**
     * Reports whether the preloader holds at least one ad for preloadId. Returns false before any
     * load.
     */
    fun isInterstitialLoaded(): Boolean {
        return if (preloadId.isNotEmpty()) {
            InterstitialAdPreloader.isAdAvailable(preloadId)
        } else {
            false
        }
    }

    /**
     * A return of true only means the preload was queued on the UI thread. Errors inside that
     * block are logged and cleaned up, but they do not change the return value.
     */
    fun loadInterstitialAd(adUnit: AdUnit?, bufferSize: Int): Boolean {
        try {
            // If the activity is null, the !! throws before the adUnit check runs. The outer catch
            // then cleans up and returns false.
            val activity: Activity = AdmonMediationSettings.instance.activity!!
            if (adUnit == null) {
                Logger.d(TAG, "admob: preload-interstitial: adUnitId is empty, returning: $adUnitName")
                return false
            }

            activity.runOnUiThread {
                try {
                    // This must run before preloadId is reassigned, so that the old session is the
                    // one destroyed. This code is already on the UI thread, so the runnable that
                    // destroy posts runs at once.
                    destroyPreloadInterstitialAd()

                    preloadId = adUnit.adUnitId

                    val adRequest = AdmobFunctionality
                            .createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName)
                            .build()

                    val preloadConfiguration = PreloadConfiguration.Builder(preloadId)
                            .setAdRequest(adRequest)
                            .setBufferSize(bufferSize)
                            .build()

                    Logger.d(TAG, "admob: preload-interstitial: starting preload for: $preloadId")
                    // The preloadCallback getter builds a new listener here, because the destroy
                    // call above cleared the cached one.
                    InterstitialAdPreloader.start(preloadId, preloadConfiguration, preloadCallback)

                } catch (e: Exception) {
                    Logger.d(TAG, "admob: preload-interstitial: error during preload start: ${e.message}")
                    destroyPreloadInterstitialAd()
                }
            }

            return true

        } catch (exception: Exception) {
            Logger.d(TAG, "admob: preload-interstitial: error: ${exception.message}")
            destroyPreloadInterstitialAd()
            return false
        }
    }

    /**
     * Show interstitial ad
     */
    fun showInterstitialAd(): Boolean {
        Logger.d(TAG, "admob: preload-interstitial: gotShowCall for: $adUnitName")
        // Availability is checked on the calling thread, before anything is posted. If nothing is
        // buffered, the method returns false and the controller is not notified.
        if (preloadId.isEmpty() || !InterstitialAdPreloader.isAdAvailable(preloadId)) {
            Logger.d(TAG, "admob: preload-interstitial: no preloaded ad available")
            return false
        }
        try {
            val activity: Activity = AdmonMediationSettings.instance.activity!!
            activity.runOnUiThread {
                try {
                    System.gc()
                    // The buffer can be emptied between the availability check and this poll,
                    // which is why the null case below is handled.
                    val mInterstitialAd = InterstitialAdPreloader.pollAd(preloadId)

                    if (mInterstitialAd == null) {
                        Logger.d(TAG, "admob: preload-interstitial: pollAd returned null")
                        preloadInterstitialController.onAdDisplayFailed(adUnitName, "No preloaded ad available")
                        return@runOnUiThread
                    }

                    // The ad is stored before its listeners are attached, so the impression,
                    // opened and revenue callbacks can read its responseInfo.
                    this.currentInterstitialAd = mInterstitialAd
                    mInterstitialAd.fullScreenContentCallback = displayCallbacks
                    mInterstitialAd.onPaidEventListener = revenueCallbacks

                    Logger.d(TAG, "admob: preload-interstitial: showing preloaded ad")
                    mInterstitialAd.show(activity)
                } catch (e: Exception) {
                    Logger.d(TAG, "admob: preload-interstitial: error showing ad: ${e.message}")
                    preloadInterstitialController.onAdDisplayFailed(adUnitName, e.message ?: "Unknown error")
                }
            }
            // True means the show was queued. A null poll or an exception on the UI thread is
            // reported through onAdDisplayFailed instead.
            return true
        } catch (error: Exception) {
            Logger.d(TAG, "admob: preload-interstitial: show exception: $error")
            preloadInterstitialController.onAdDisplayFailed(adUnitName, error.message ?: "Unknown error")
            return false
        }
    }

    /**
     * Can be called from any thread. Preloader teardown runs on the UI thread, while the callback
     * fields below are cleared at once on the calling thread.
     */
    fun destroyPreloadInterstitialAd() {
        Logger.d(TAG, "admob: preload-interstitial: destroyPreloadInterstitialAd")
        try {
            val activity: Activity? = AdmonMediationSettings.instance.activity

            // If there is no activity, nothing is posted, so the preloader and
            // currentInterstitialAd are left as they are.
            activity?.runOnUiThread {
                Logger.d(TAG, "admob: preload-interstitial: destroyPreloadInterstitialAd: preloadId: $preloadId")
                // Destroy preloader
                if (preloadId.isNotEmpty()) {
                    try {
                        InterstitialAdPreloader.destroy(preloadId)
                        Logger.d(TAG, "admob: preload-interstitial: destroyPreloadInterstitialAd: DESTROY COMPLETE")
                    } catch (e: Exception) {
                        Logger.e(TAG, "Exception in admob preload interstitial", e)
                    }
                }

                // Clear current ad callbacks
                currentInterstitialAd?.fullScreenContentCallback = null
                currentInterstitialAd?.onPaidEventListener = null
                // The listeners are detached before the reference is dropped, so later SDK events
                // cannot reach this model through the old ad.
                currentInterstitialAd = null
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Exception in admob preload interstitial", e)
            // This path runs only if reading the activity or posting the runnable throws. It then
            // does the same teardown directly on the current thread.
            try {
                // Fallback cleanup
                if (preloadId.isNotEmpty()) {
                    InterstitialAdPreloader.destroy(preloadId)
                    Logger.d(TAG, "admob: preload-interstitial: destroyPreloadInterstitialAd: DESTROY COMPLETE")
                }
                currentInterstitialAd?.fullScreenContentCallback = null
                currentInterstitialAd?.onPaidEventListener = null
                currentInterstitialAd = null
            } catch (fallbackException: Exception) {
                Logger.d(TAG, "admob: preload-interstitial: Critical cleanup error: ${fallbackException.message}")
            }
        }

        // Clear callback references
        preloadCallbackField = null
        // These fields are cleared on the calling thread, possibly before the posted teardown has
        // run. The next access through a getter creates new listener objects.
        displayCallbacksField = null
        revenueCallbacksField = null

        System.gc()
    }

    /**
     * All log lines from this class share this tag, and each message carries its own
     * "preload-interstitial" prefix.
     */
    companion object {
        private const val TAG = "MultiMediation:"
    }

}
