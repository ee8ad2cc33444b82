/*
 * Wraps one AppLovin MaxInterstitialAd for a single ad unit name and does all create, load, show
 * and destroy work on the activity's UI thread. Listeners from MaxFunctionality are built once at
 * construction and attached to each new ad. Ad events go to the controller and revenue goes to
 * MaxAds. A load first destroys the current ad, then builds a fresh one and sets the floor
 * parameter when it applies. It then either calls loadAd or hands the ad to the APS interstitial
 * bids path. Showing works only after the ad reports ready.
 */
package `in`.mellavo.admon.adSources.max.interstitial

import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.ads.MaxInterstitialAd

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.MaxFunctionality
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPSInterstitials
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class MaxInterstitialModel(
    private val interstitialController: MaxInterstitialController,
    private val maxAds: MaxAds,
    private val adUnitName: String
) {
    /**
     * Built once and reused across reloads. They are detached from each ad before that ad is
     * destroyed.
     */
    private var interstitialAdListener: MaxAdListener?
    private var revenueListener: MaxAdRevenueListener?

    init {
        interstitialAdListener = MaxFunctionality.getInterstitialAdListener(interstitialController)
        revenueListener = MaxFunctionality.getRevenueListener(maxAds)
    }

    /**
     * Written inside UI thread runnables, but read from the calling thread by isInterstitialLoaded
     * and showInterstitialAd.
     */
    private var interstitialAd: MaxInterstitialAd? = null

    fun destroyInterstitialAd() {
        Logger.d("MultiMediation:", "max: interstitial: destroyInterstitialAd")
        try {
            // activity!! throws when no activity is set. The catch below then runs the same
            // teardown directly on the calling thread.
            AdmonMediationSettings.instance.activity!!.runOnUiThread {
                if (interstitialAd != null) {
                    // Listeners are detached first so the destroyed ad sends no further callbacks
                    // to the controller or to MaxAds.
                    interstitialAd!!.setListener(null)
                    interstitialAd!!.setRevenueListener(null)
                    interstitialAd!!.destroy()
                }
                // Cleared even when there was no ad, so isInterstitialLoaded reads false
                // afterwards.
                interstitialAd = null
            }
        } catch (e: Exception) {
            Logger.d(
                "MultiMediation:",
                "max: interstitial: Error during destroy, forcing cleanup: ${e.message}"
            )
            try {
                if (interstitialAd != null) {
                    interstitialAd!!.setListener(null)
                    interstitialAd!!.setRevenueListener(null)
                    interstitialAd!!.destroy()
                }
                interstitialAd = null
            } catch (cleanupException: Exception) {
                Logger.d(
                    "MultiMediation:",
                    "max: interstitial: Critical cleanup error: ${cleanupException.message}"
                )
                // Nulled even if destroy threw, so the old instance is never reused.
                interstitialAd = null
            }
        }
    }

    fun isInterstitialLoaded(): Boolean {
        return if (interstitialAd != null)
            interstitialAd!!.isReady
        else
            false
    }

    fun loadInterstitialAd(adUnit: AdUnit): Boolean {
        try {

            // The destroy runnable is queued on the UI thread before the create runnable below, so
            // the old ad is torn down before the field is replaced.
            destroyInterstitialAd()

            // Throws when no activity is set. The outer catch then logs and returns false.
            AdmonMediationSettings.instance.activity!!.runOnUiThread {
                try {
                    interstitialAd =
                        MaxInterstitialAd(
                            adUnit.adUnitId,
                            AdmonMediationSettings.instance.activity
                        )
                    interstitialAd!!.setListener(interstitialAdListener)

                    // This is a string comparison, so only the exact text "0.0" skips the
                    // parameter. For example, "0" or "0.00" would still be sent.
                    if (adUnit.cpmFloor != "0.0") {
                        Logger.d(
                            "MultiMediation:",
                            "max: loadInterstitialAd: assigningFloorValue: ${adUnit.cpmFloor}"
                        )
                        // The raw cpmFloor string is passed under this key without conversion.
                        interstitialAd?.setExtraParameter("jC7Fp", adUnit.cpmFloor)
                    }
                    // Set before any load so that revenue from this ad instance reaches MaxAds.
                    interstitialAd?.setRevenueListener(revenueListener)

                    // With APS enabled, this branch does not call loadAd itself. The ad is handed
                    // to getAmazonVideoInterstitialBids instead.
                    if (MaxMediationAPS.getInstance().isAmazonVIAdsEnabled && interstitialAd != null) {
                        Logger.d(
                            "MultiMediation:",
                            "max: interstitial: APS enabled, loading APS bids: $adUnitName"
                        )
                        MaxMediationAPSInterstitials.getInstance().getAmazonVideoInterstitialBids(interstitialAd!!)
                    } else {
                        interstitialAd?.loadAd()
                    }

                } catch (e: Exception) {
                    // Errors inside the runnable are only logged, because the method has already
                    // returned true by the time this runs.
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            }
            // True means the UI work was queued, not that the ad loaded.
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun showInterstitialAd(): Boolean {
        Logger.d(
            "MultiMediation:",
            "max: interstitial: gotShowCall to interstitial: $adUnitName"
        )
        // Readiness is checked on the calling thread before the show is posted.
        if (interstitialAd != null && interstitialAd!!.isReady) {
            try {
                val activity =
                    AdmonMediationSettings.instance.activity ?: return false
                activity.runOnUiThread {
                    try {
                        Logger.d("MultiMediation:", "max: interstitial: showing interstitial ad")
                        interstitialAd?.showAd(adUnitName, activity)
                    } catch (e: Exception) {
                        Logger.e("MultiMediation:", "Exception occurred", e)
                    }
                }
                // True once the show is queued. A display failure comes back later through the ad
                // listener.
                return true
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }
        return false
    }
}
