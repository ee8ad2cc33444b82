/*
 * Routes AdMob interstitial load and show requests by ad unit name to one of two kinds of per-unit
 * objects: preload controllers for units that admobAds marks as preload, and
 * AdmobInterstitialModel for all others. Each object is created on the first load request for its
 * unit and cached in a map keyed by that name, so availability and show calls only find units that
 * were loaded through this controller first. The per-unit objects receive this controller, and its
 * on* methods pass their events straight to admobAds. Closing any ad also starts the initial load
 * for cached preload controllers that have not sent one.
 */
package `in`.mellavo.admon.adSources.admob.interstitial

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.admob.interstitial.preload.AdmobPreloadInterstitialController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * admobAds decides which kind each unit is and receives every forwarded event.
 */
class AdmobInterstitialController(private val admobAds: AdmobAds) {
    /**
     * Keyed by adUnit.name, and the shown code never removes an entry.
     */
    private val interstitialAds = mutableMapOf<String, AdmobInterstitialModel>()
    private val preloadInterstitialAds = mutableMapOf<String, AdmobPreloadInterstitialController>()

    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "admobInterController: interstitial: onAdLoaded")
        admobAds.onAdLoaded(adUnitName, adData)
    }

    /**
     * Only the map matching the unit's kind is checked, whereas showAd also tries interstitialAds
     * for a preload unit.
     */
    fun isAdAvailable(adUnitName: String): Boolean = if (admobAds.isPreloadAdUnit(adUnitName)) {
        preloadInterstitialAds[adUnitName]?.isInterstitialLoaded() ?: false
    } else {
        interstitialAds[adUnitName]?.isInterstitialLoaded() ?: false
    }

    /**
     * Returns true once the load call has been dispatched, not when an ad has arrived; it returns
     * false only when setting up or calling the load throws.
     */
    fun loadInterstitialAd(adUnit: AdUnit, requestReason: String): Boolean {
        Logger.d("MultiMediation:", "admob: interstitial: sending load call: ${adUnit.name}")
        try {
            return if (admobAds.isPreloadAdUnit(adUnit.name)) {
                var preloadInterstitialController = preloadInterstitialAds[adUnit.name]
                if (preloadInterstitialController == null) {
                    preloadInterstitialController = AdmobPreloadInterstitialController(this, adUnit.name)
                }
                // An existing controller is reused, so repeated loads for one unit share the same
                // object and its state.
                preloadInterstitialAds[adUnit.name] = preloadInterstitialController

                // The preload load is handed to ExecutorUtil rather than called inline as on the
                // regular path.
                ExecutorUtil.launchDefault({
                    preloadInterstitialController.loadInterstitialAd(requestReason)
                })
                true
            } else {
                var interstitialModel = interstitialAds[adUnit.name]
                if (interstitialModel == null) {
                    interstitialModel = AdmobInterstitialModel(this, adUnitName = adUnit.name)
                }

                interstitialAds[adUnit.name] = interstitialModel

                // Called inline, so an exception thrown here is caught below and the method
                // returns false.
                interstitialModel.loadInterstitialAd(adUnit = adUnit)
                true
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    /**
     * Returns false when no cached object exists, when it has not loaded, or when an exception is
     * thrown; otherwise it returns the object's own show result.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "admob: interstitialController: showAd: ${adUnit.name}")
        try {
            if (admobAds.isPreloadAdUnit(adUnit.name)) {
                // Returning here means a preload unit with no preload controller never reaches the
                // fallback below.
                val preloadInterstitialController = preloadInterstitialAds[adUnit.name] ?: return false
                if (preloadInterstitialController.isInterstitialLoaded()) {
                    Logger.d("MultiMediation:", "admob: interstitialController: sending show call to interstitialModel")
                    val showAd = preloadInterstitialController.showAd()
                    Logger.d("MultiMediation:", "admob: interstitialController: showAd: $showAd, ${adUnit.name}")
                    return showAd
                }
            }
            // A preload unit that isn't loaded yet falls back to the regular interstitial model
            val interstitialModel = interstitialAds[adUnit.name] ?: return false
            if (interstitialModel.isInterstitialLoaded()) {
                Logger.d("MultiMediation:", "admob: interstitialController: sending show call to interstitialModel")
                val showInterstitialAd = interstitialModel.showInterstitialAd()
                Logger.d("MultiMediation:", "admob: interstitialController: showAd: $showInterstitialAd, ${adUnit.name}")
                return showInterstitialAd
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        admobAds.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        admobAds.onAdImpression(adUnitName, adData)
    }

    /**
     * costMicros is passed on unchanged.
     */
    fun onRevenuePaid(adUnitName: String, costMicros: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName, costMicros, adData)
    }

    /**
     * Example: if preload units A and B are cached and only A has already sent its initial
     * request, closing any ad, even one from an unrelated unit, launches an "initial_request" load
     * for B only.
     */
    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)

        // Send the initial load for preload units that haven't requested one yet
        preloadInterstitialAds.keys.iterator().forEach { adUnit ->
            val interstitialModelModel = preloadInterstitialAds[adUnit] ?: return@forEach

            // This flag is read here but not set here, so it is left to the controller to mark the
            // request as sent.
            if (!interstitialModelModel.initialLoadRequestSent) {
                ExecutorUtil.launchDefault({
                    interstitialModelModel.loadInterstitialAd("initial_request")
                })
            }
        }
    }
}
