/*
 * Manages a preloaded AdMob interstitial ad unit. It sets a CPM floor on the shared AdUnit from
 * the user's average historic CPM and configured multipliers, asks the preload model to load,
 * reports whether ads are available, shows them, and passes callbacks on to the wrapped
 * AdmobInterstitialController. Loading runs through loadInterstitialAd, which resets the AdUnit,
 * computes the floor in setCpmFloorForPreloadAdUnit, reads the preload limit and only then calls
 * the model. Several fields carry state between calls: revenue from onRevenuePaid and the CPM
 * captured in showAd are read by onAdShowCompleted, and retryCount, raised by failed loads,
 * switches the floor into its decrease branch. Close, display-failure and load-failure callbacks
 * run on a background coroutine via ExecutorUtil.launchDefault.
 */
package `in`.mellavo.admon.adSources.admob.interstitial.preload

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.interstitial.AdmobInterstitialController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlin.math.max

/**
 * Each instance serves one adUnitName, and the preload model it builds receives a reference to
 * this controller.
 */
class AdmobPreloadInterstitialController(
    internal val interstitialController: AdmobInterstitialController,
    private val adUnitName: String
) {
    private val preloadModel = AdmobPreloadInterstitialModel(this, adUnitName)
    /**
     * Holds the revenue of the most recent onRevenuePaid call, and onAdDisplayFailed sets it back
     * to 0.0; onAdShowCompleted compares it with the keep threshold.
     */
    private var prevImpressionRevenue = 0.0
    /**
     * Counts load failures that happen while no preloaded ad is available; going past
     * retryCountBeforeFloorDecrease switches the floor to its decrease branch and triggers a
     * destroy and reload.
     */
    private var retryCount = 0
    /**
     * Holds the AdUnit's cpm captured just before a show; it becomes the AdUnit's per-impression
     * revenue if the remaining ads are kept.
     */
    private var prevAssignedAdUnitCpm = 0.0
    /**
     * Stays -1 until a floor has been set successfully, and selects the destroy-threshold bucket
     * after a show.
     */
    private var loadedCountAtRequest = -1
    /**
     * Looked up once at construction, so every later call uses this same caching instance.
     */
    private val interstitialCaching = MultiMediationDecisionMaker.instance.interstitialController.cachingInstance
    /**
     * Becomes true on the first load request the model accepts and is never set back to false
     * here.
     */
    var initialLoadRequestSent: Boolean = false

    /**
     * Returns true only if the preload model accepted the request; it returns false if the AdUnit
     * is missing, the floor cannot be set, maxAdsToPreload is -1 or anything throws.
     */
    suspend fun loadInterstitialAd(requestReason: String): Boolean {
        return try {
            Logger.d("MultiMediation:", "interstitial: preload: loadInterstitialAd: start for $adUnitName")

            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
                ?: run {
                    Logger.d("MultiMediation:", "interstitial: preload: loadInterstitialAd: adUnit not found for $adUnitName")
                    return false
                }
            Logger.d("MultiMediation:", "interstitial: preload: sending load call: ${adUnit.name}")
            // Clears the shared AdUnit's loaded flag, revenue and retry count before tagging it
            // with requestReason for the new request.
            adUnit.loaded = false
            adUnit.revenue = 0.0
            adUnit.resetRetryCount()
            adUnit.updateDataBeforeRequest(requestReason)

            val interstitialModel = MultiMediationDecisionMaker.instance.interstitialModel
            val currLoadedCount = interstitialModel.getNumberOfLoadedAdUnits()
            val userHistoricCpm = interstitialModel.getAvgHistoricCpm()

            Logger.d("MultiMediation:", "interstitial: preload: currLoadedCount: $currLoadedCount, userHistoricCpm: $userHistoricCpm")

            // The floor is written before the maxAdsToPreload check, so the AdUnit's cpmFloor and
            // loadBucketIndex may already change on a request that then aborts.
            val floorStatus = setCpmFloorForPreloadAdUnit(adUnit, currLoadedCount, userHistoricCpm)
            val maxAdsToPreload = interstitialCaching.getMaxAdsToPreload(currLoadedCount)

            Logger.d("MultiMediation:", "interstitial: preload: floorStatus: $floorStatus, maxAdsToPreload: $maxAdsToPreload")

            if (!floorStatus) {
                Logger.d("MultiMediation:", "interstitial: preload: floor setting failed, aborting load")
                return false
            }
            // -1 from getMaxAdsToPreload is taken as an invalid configuration.
            if (maxAdsToPreload == -1) {
                Logger.d("MultiMediation:", "interstitial: preload: invalid maxAdsToPreload config, aborting load")
                return false
            }

            val isLoadSent = preloadModel.loadInterstitialAd(adUnit, maxAdsToPreload)
            Logger.d("MultiMediation:", "interstitial: preload: preloadModel loadStatus: $isLoadSent")
            // Records the available-ad count whether or not the load was sent.
            adUnit.preloadAdCountAtRequest = preloadModel.getNumAdsAvailable()

            if (isLoadSent) {
                initialLoadRequestSent = true
                // Only "initial_request" sends this event; the "view_or_not_highest" and
                // "floor_decrease" reloads do not.
                if (requestReason == "initial_request") {
                    TrackingManager.instance.track(
                        "ad_tracking_ampreload",
                        "interstitial",
                        "preload_request_start",
                        "",
                        "",
                        "",
                        adUnit.adUnitId + "." + adUnitName
                    )
                }
                Logger.d("MultiMediation:", "interstitial: preload: initial load request sent successfully")
            }
            isLoadSent
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitial: preload: loadInterstitialAd:", e)
            false
        }
    }

    /**
     * The loaded count selects a bucket holding a "m1_m2" multiplier string. The method returns
     * false for bucket -1, a historic CPM of 0.0 or a badly formatted string. On success it writes
     * cpmFloor, userAvgCpmAtRequest and loadBucketIndex, and it records loadedCountAtRequest.
     */
    private fun setCpmFloorForPreloadAdUnit(adUnit: AdUnit, currLoadedCount: Int, userHistoricCpm: Double): Boolean {
        try {
            Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: start - loadedCount: $currLoadedCount, userHistoricCpm: $userHistoricCpm, retryCount: $retryCount")

            val multipliersWithIndex = interstitialCaching.getPreloadMultiplierThresholdWithIndex(currLoadedCount)
            Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: multipliers: ${multipliersWithIndex.first}, bucketIndex: ${multipliersWithIndex.second}")

            if (multipliersWithIndex.second == -1) {
                Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: invalid multiplier bucket index")
                return false
            }

            if (userHistoricCpm == 0.0) {
                Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: userHistoricCpm is 0.0")
                return false
            }

            // For example, "1.5_0.8" gives two parts and passes, but "1.5" or "1.5_0.8_0.5" fails.
            val floorMultipliers = multipliersWithIndex.first.split("_")
            if (floorMultipliers.size != 2) {
                Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: invalid floor multiplier format: ${multipliersWithIndex.first}")
                return false
            }

            Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: floorMultipliers: [${floorMultipliers[0]}, ${floorMultipliers[1]}]")

            var newFloorCpm: Double
            // A floor that cannot be parsed counts as 0.0, which sends the retry branch to the
            // first multiplier.
            val currentFloorCpm = adUnit.cpmFloor.toDoubleOrNull() ?: 0.0

            Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: current cpmFloor: $currentFloorCpm")

            // The test is strictly greater than, so with a threshold of 2 the decrease branch
            // starts when retryCount reaches 3.
            if (retryCount > interstitialCaching.getAdmobPreloadRuntimes().retryCountBeforeFloorDecrease) {
                Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: retry count exceeded threshold, applying floor decrease logic")

                // Starts again from the first multiplier when no floor exists yet or the loaded
                // count has moved to a different bucket since the last request.
                if (currentFloorCpm == 0.0 || multipliersWithIndex.second != adUnit.loadBucketIndex) {
                    // A multiplier that cannot be parsed becomes 1.0, which makes the floor equal
                    // to the historic CPM.
                    newFloorCpm = userHistoricCpm * (floorMultipliers[0].toDoubleOrNull() ?: 1.0)
                    Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: setting floor with multiplier 1: $newFloorCpm")
                    adUnit.cpmFloorMultiplier = (floorMultipliers[0].toDoubleOrNull()?.toString() ?: "1.0")
                    adUnit.floorType = "fm1"
                    Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: set floor type to MULTIPLIER_1")
                } else {
                    // For example, with a current floor of 2.0, a floorDecreaseMultiplier of 0.25,
                    // a historic CPM of 1.0 and m2 = 0.8, the decrease gives 1.5 and the minimum
                    // is 0.8, so the result is 1.5. With a current floor of 1.0, the decrease
                    // gives 0.75, which is clamped to 0.8 and marked min_floor.
                    val decreasedFloor = currentFloorCpm -
                            interstitialCaching.getAdmobPreloadRuntimes().floorDecreaseMultiplier * currentFloorCpm
                    val minFloor = userHistoricCpm *
                            (floorMultipliers[1].toDoubleOrNull() ?: 1.0)

                    Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: decreasedFloor: $decreasedFloor, minFloor: $minFloor")

                    newFloorCpm = max(minFloor, decreasedFloor)
                    Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: final cpmFloor after max: $newFloorCpm")
                    // While the decreased floor stays above the minimum, floorType and
                    // cpmFloorMultiplier keep their previous values.
                    if (newFloorCpm == minFloor) {
                        adUnit.cpmFloorMultiplier = (floorMultipliers[1].toDoubleOrNull()?.toString() ?: "1.0")
                        adUnit.floorType = "min_floor"
                    }
                }
            } else {
                // For example, a historic CPM of 2.0 with m1 = 1.5 gives a floor of 3.0.
                newFloorCpm = userHistoricCpm * (floorMultipliers[0].toDoubleOrNull() ?: 1.0)
                Logger.d("MultiMediation:", "interstitial: preload: setCpmFloor: retry count below threshold, using multiplier 1: $newFloorCpm")
                adUnit.cpmFloorMultiplier = (floorMultipliers[0].toDoubleOrNull()?.toString() ?: "1.0")
                adUnit.floorType = "fm1"
            }
            // Double.toString can produce scientific notation for very small values, unlike the
            // non-scientific form used for userAvgCpmAtRequest.
            adUnit.cpmFloor = newFloorCpm.toString()
            adUnit.userAvgCpmAtRequest = MediationUtil.toNonScientificString(userHistoricCpm)

            adUnit.loadBucketIndex = multipliersWithIndex.second
            loadedCountAtRequest = currLoadedCount
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitial: preload", e)
            return false
        }
    }

    /**
     * Reports true whenever the model's available count is above zero; showAd uses the model's own
     * isInterstitialLoaded instead.
     */
    fun isInterstitialLoaded(): Boolean {
        return try {
            val numAds = preloadModel.getNumAdsAvailable()
            val isLoaded = numAds > 0
            Logger.d("MultiMediation:", "interstitial: preload: isInterstitialLoaded: numAds: $numAds, isLoaded: $isLoaded")
            isLoaded
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitial: preload: isInterstitialLoaded", e)
            false
        }
    }

    /**
     * Captures the AdUnit's cpm before showing; it returns false when nothing is loaded or an
     * exception is thrown.
     */
    fun showAd(): Boolean {
        Logger.d("MultiMediation:", "interstitial: preload: preloadInterstitialController: showAd: $adUnitName")
        return try {
            if (preloadModel.isInterstitialLoaded()) {
                prevAssignedAdUnitCpm = MultiMediationDecisionMaker.instance
                    .getAdUnitForAdUnitName(adUnitName)?.cpm ?: 0.0
                val status = preloadModel.showInterstitialAd()
                Logger.d("MultiMediation:", "interstitial: preload: preloadInterstitialController: showAd: $status, $adUnitName")
                status
            } else {
                false
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "exception in admob preload", e)
            false
        }
    }

    /**
     * Decides after a show whether to keep the remaining preloaded ads or reload. An impression
     * that earned more than the threshold keeps them; otherwise destroy tracking is sent and a new
     * load is requested.
     */
    suspend fun onAdShowCompleted() {
        Logger.d("MultiMediation:", "interstitial: preload: onAdShowCompleted: start for $adUnitName")

        val interstitialModel = MultiMediationDecisionMaker.instance.interstitialModel
        val userHistoricCpm = interstitialModel.getAvgHistoricCpm()
        // Uses the loaded count stored by the last successful floor setting, which is -1 if none
        // has happened.
        val multipliersAndIndex = interstitialCaching.getPreloadDestroyThresholdWithIndex(loadedCountAtRequest)

        Logger.d("MultiMediation:", "interstitial: preload: onAdShowCompleted: userHistoricCpm: $userHistoricCpm, loadedCountAtRequest: $loadedCountAtRequest")
        Logger.d("MultiMediation:", "interstitial: preload: onAdShowCompleted: prevImpressionRevenue: $prevImpressionRevenue")

        // CPM is per thousand impressions, so divide to get the per-impression revenue threshold
        val revenueThreshold = ((multipliersAndIndex.first * userHistoricCpm) / 1_000.0)
        Logger.d("MultiMediation:", "interstitial: preload: onAdShowCompleted: calculated revenueThreshold: $revenueThreshold")

        // For example, a multiplier of 0.5 with a historic CPM of 4.0 gives a threshold of 0.002,
        // so revenue of 0.003 keeps the ads and 0.001 triggers a reload. Bucket -1 always keeps
        // them.
        if (multipliersAndIndex.second == -1 || prevImpressionRevenue > revenueThreshold) {
            if (preloadModel.isInterstitialLoaded()) {
                // Exits without changes if the AdUnit cannot be found.
                val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName) ?: return
                adUnit.loaded = true
                // For example, a captured cpm of 2.0 sets the revenue to 0.002.
                adUnit.revenue = prevAssignedAdUnitCpm / 1_000.0
            }
        } else {
            Logger.d("MultiMediation:", "interstitial: preload: onAdShowCompleted: revenue below threshold, loading new ad")
            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
            AdmonMediation.instance.featureController.unifiedTracking.destroyTracking(
                adUnit, "admonPreloading", "IT_THRESHOLD_HIGHER", 1
            )
            // Unlike the floor_decrease path, this reload does not call
            // destroyPreloadInterstitialAd first; it resets the AdUnit and computes the floor
            // again.
            loadInterstitialAd("view_or_not_highest")
        }
    }

    /**
     * The adUnitName parameter shadows the property, so lookups use the name passed in. The call
     * to interstitialController sits outside the try block, so it runs even if the bookkeeping
     * throws.
     */
    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "interstitial: preload: admobPreloadInterController: interstitial: onAdLoaded - adUnitName: $adUnitName")
        try {
            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
            MultiMediationDecisionMaker.instance.updateAdInfo(
                adUnitName,
                adData.networkName,
                adData.networkPlacement,
                adData.creativeId,
                adData.creativeId,
                null
            )
            adUnit?.preloadAdCountAtRequest = preloadModel.getNumAdsAvailable()
            AdmonMediation.instance.featureController.unifiedTracking.requestTracking(adUnit, "initial_request")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitial: preload", e)
        }
        interstitialController.onAdLoaded(adUnitName, adData)
    }

    fun onAdClicked(adUnitName: String) {
        Logger.d("MultiMediation:", "interstitial: preload: onAdClicked - adUnitName: $adUnitName")
        interstitialController.onAdClicked(adUnitName)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "interstitial: preload: onAdImpression - adUnitName: $adUnitName")
        interstitialController.onAdImpression(adUnitName, adData)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "interstitial: preload: onAdOpened - adUnitName: $adUnitName")
        interstitialController.onAdOpened(adUnitName, adData)
    }

    /**
     * Passes the close on before deciding whether to reload, both on a background coroutine.
     */
    fun onAdClosed(adUnitName: String) {
        ExecutorUtil.launchDefault({
            Logger.d("MultiMediation:", "interstitial: preload: onAdClosed - adUnitName: $adUnitName")
            interstitialController.onAdClosed(adUnitName)
            onAdShowCompleted()
        })
    }

    /**
     * Setting revenue to zero means a failed show never beats a non-negative threshold, so it
     * reloads unless the bucket is -1.
     */
    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        ExecutorUtil.launchDefault({
            Logger.d("MultiMediation:", "interstitial: preload: onAdDisplayFailed - adUnitName: $adUnitName, error: $errorString")
            interstitialController.onAdDisplayFailed(adUnitName, errorString)
            prevImpressionRevenue = 0.0
            onAdShowCompleted()
        })
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        Logger.d("MultiMediation:", "interstitial: preload: onAdFailedToLoad - adUnitName: $adUnitName, error: $errorString")
        ExecutorUtil.launchDefault({
            val numAdsAvailable = preloadModel.getNumAdsAvailable()
            Logger.d("MultiMediation:", "interstitial: preload: onAdFailedToLoad: numAdsAvailable: $numAdsAvailable")

            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)?.apply {
                preloadAdCountAtRequest = preloadModel.getNumAdsAvailable()
            }
            AdmonMediation.instance.featureController.unifiedTracking.requestTracking(adUnit, "initial_request")

            // When other ads are still available, the failure only counts against the AdUnit's own
            // retry count and is not passed to the interstitial controller.
            if (numAdsAvailable != 0) {
                AdmonMediation.instance.featureController.unifiedTracking.loadFail(adUnit, errorString)
                adUnit?.incRetryCount()
            } else {
                interstitialController.onAdFailedToLoad(adUnitName, errorString)
                retryCount += 1
                Logger.d("MultiMediation:", "interstitial: preload: onAdFailedToLoad: retryCount incremented to: $retryCount")

                val retryThreshold = interstitialCaching.getAdmobPreloadRuntimes().retryCountBeforeFloorDecrease
                Logger.d("MultiMediation:", "interstitial: preload: onAdFailedToLoad: retryThreshold: $retryThreshold")

                if (retryCount > retryThreshold) {
                    Logger.d("MultiMediation:", "interstitial: preload: onAdFailedToLoad: destroying current preload session and reloading with decreased floor")
                    preloadModel.destroyPreloadInterstitialAd()
                    // The reload runs before retryCount is reset, so the floor calculation still
                    // sees the count above the threshold and uses the decrease branch.
                    loadInterstitialAd("floor_decrease")
                    retryCount = 0
                }
            }
            // This runs after any reload above, so it follows the reload's own
            // updateDataBeforeRequest("floor_decrease") call.
            adUnit?.updateDataBeforeRequest("retry_request")
        })
    }

    /**
     * Each payment overwrites the stored revenue, so only the latest value is compared when the ad
     * is closed.
     */
    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        Logger.d("MultiMediation:", "interstitial: preload: onRevenuePaid - adUnitName: $adUnitName, revenue: $revenue")
        prevImpressionRevenue = revenue
        interstitialController.onRevenuePaid(adUnitName, revenue, adData)
    }
}
