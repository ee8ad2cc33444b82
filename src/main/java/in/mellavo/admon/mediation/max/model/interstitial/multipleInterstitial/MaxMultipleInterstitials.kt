/*
 * Manages a pool of interstitial ad units, named "interstitial_0", "interstitial_1" and so on,
 * plus an "RV_BACKFILL" unit, on top of the Max platform wrapper held by the controller. The
 * platform keeps every unit in name-to-unit and id-to-name maps; this class reads units from it,
 * changes their flags, and writes each change back through updateNameToAdUnitMap.
 * initializeAdUnits must run first, because it sets the flag that load, show and availability
 * checks test. After that, a chain of delayed tasks brings up one extra unit at a time until a
 * session cap is reached. Failed loads are retried with backoff, and a 30-second routine reloads
 * loaded units that have gone unshown too long.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial.multipleInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.backToBackAds.BackToBackAds
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3.ITCachingV3
import `in`.mellavo.admon.model.FullScreenAdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.HashMap
import java.util.Locale
import kotlin.math.pow

/**
 * Implements the shared full-screen ad interface for the multiple-interstitial mode. Platform
 * callbacks arrive in pairs: the "Logic" methods report to the single mediation decision maker
 * under the fixed type "INTERSTITIAL", and the "Properties" methods update the named ad unit.
 */
class MaxMultipleInterstitials(
    maxController: MaxController,
) : FullScreenAdModelInterface {
    private val _maxController: MaxController = maxController
    /**
     * Set to true in initializeAdUnits just before the first unit is initialised. While it is
     * false, checkAndLoad, isAvailable, load and show all return false.
     */
    private var isInitialized: Boolean = false
    private var isInitializationCompleted: Boolean = false
    /**
     * Counts back-to-back scheduling attempts for the next extra unit. It drives the backoff in
     * scheduleInterstitialAdUnitInitializer and goes back to 0 after a successful initialisation.
     */
    private var initRetryCount: Int = 0
    /**
     * Number of extra units still allowed in this session. initializeAdUnits sets it to
     * maxInterstitialAdUnits minus one, because the first interstitial is already counted. Each
     * successful scheduled initialisation lowers it by one, and the chain stops at zero.
     */
    private var totalAdUnitsAllowedInSession: Int = 1

    /**
     * Builds a compact CPM summary of loaded units, skipping the backfill unit. Each entry is
     * "IT", then the last character of the unit name, a dash, and revenue times 1000. For example,
     * interstitial_0 at 0.002 and interstitial_1 at 0.0015 give "IT0-2.0@IT1-1.5". Entries follow
     * the HashMap iteration order.
     */
    override fun getCPMDataForAllAdUnits(): String {
        val cpmBuilder: StringBuilder = StringBuilder()
        for ((_, adUnit) in nameToAdUnitMap) {
            if (adUnit != null && adUnit.loaded && adUnit.name != "RV_BACKFILL") {
                cpmBuilder.append("IT" + adUnit.name.last() + "-")
                cpmBuilder.append(adUnit.revenue * 1000)
                cpmBuilder.append("@")
            }
        }

        var cpmData: String = ""
        // Every entry ends with "@", so the final character is dropped. With no loaded units the
        // builder stays empty and the method returns "".
        if (cpmBuilder.isNotEmpty()) {
            cpmData = cpmBuilder.substring(0, cpmBuilder.length - 1)
        }
        return cpmData
    }

    /**
     * Counts loaded units other than "RV_BACKFILL". The same filter is used for CPM data and
     * maximum revenue, so the backfill unit never counts toward the interstitial pool.
     */
    override fun getLoadedAdUnitCount(): Int {
        var loadedCount: Int = 0
        for ((_, adUnit) in nameToAdUnitMap) {
            if (adUnit != null && adUnit.loaded && adUnit.name != "RV_BACKFILL") {
                loadedCount++
            }
        }
        return loadedCount
    }

    override fun getMaxApplicableAdUnits(): Int {
        return _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits
    }

    /**
     * Returns the highest revenue among loaded non-backfill units, or 0.0 when none are loaded.
     * The value is in raw revenue units, not multiplied by 1000.
     */
    override fun getMaxLoadedRevenue(): Double {
        var maxRevenue: Double = 0.0
        for ((_, adUnit) in nameToAdUnitMap) {
            if (adUnit != null && adUnit.loaded && adUnit.name != "RV_BACKFILL") {
                maxRevenue = Math.max(maxRevenue, adUnit.revenue)
            }
        }
        return maxRevenue
    }

    override fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.maxPlatform.getInterstitialNameForAdUnitId(adUnitId)
    }

    val initializedPlacementNames: List<String>
        get() = _maxController.maxPlatform.getInterstitialInitializedPlacementNames()
    val lastInitializedPlacementName: AdUnitIt?
        get() = _maxController.maxPlatform.getInterstitialAdUnitWithLastInitializedAdObj()
    /**
     * Returned straight from the platform on every access. Writes made through
     * updateNameToAdUnitMap are therefore seen on the next read of this property.
     */
    val nameToAdUnitMap: HashMap<String, AdUnitIt?>
        get() = _maxController.maxPlatform.getInterstitialNameToAdUnitMap()

    override fun getNumberOfAdUnitsInitialised(): Int {
        return _maxController.maxPlatform.getInterstitialNumberOfAdUnitsInitialised()
    }

    /**
     * Handles a failed load. It clears the unit's load flags, reports a "load_fail" event with
     * pool, timing and dynamic-bid state, then schedules checkAndLoad after a delay that depends
     * on the placement type and the retry counters.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial load failed $adUnitId")
        // The id is mapped back to a unit through the platform. An unknown id logs an error and
        // stops, so no retry is scheduled.
        val adUnit: AdUnitIt? = getAdUnitForAdUnitId(adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdLoadFailed"
            )
            return
        }
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: load fail placement name " + adUnit.name
        )
        // loadInProgress must be cleared here, otherwise a later reload would return early and
        // never rebuild the ad object.
        adUnit.loadInProgress = false
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        val bucketConfig
                : ITCachingV3.ITCachingV3BucketData? =
            _maxController.maxFeatureControllerInstance.itCachingV3.adLoadedBucketData
        val bucket: Int = bucketConfig?.bucket ?: -1
        val eventDataOne: String =
            getLoadedAdUnitCount().toString() + "@" + getNumberOfAdUnitsInitialised() +
                    "@" + isAvailable("RV_BACKFILL") +
                    "@" + _maxController.maxFeatureControllerInstance.itCachingV3
                .maxInterstitialAdUnits.toString()
        val eventDataTwo: String = adUnit.adTimeSinceRequest.toString() +
                "@" + (MediationUtil.getCurrentTimestamp() - AdmonMediation.instance.applicationData.lastInterstitialShowTime).toString() +
                "@" + adUnit.retryCount +
                "@" + adUnit.requestCount
        // The two flags report whether a real ceiling or floor was in force. For ceilings, "0.0"
        // and "1000.0" are treated as not set; for floors, "0.0" is.
        val eventDataThree: String =
            adUnit.cpmCeil + "@" + (adUnit.cpmCeil != "0.0" && adUnit.cpmCeil != "1000.0") +
                    "@" + adUnit.cpmFloor + "@" + (adUnit.cpmFloor != "0.0") +
                    "@" + adUnit.requestBucket +
                    "@" + bucket +
                    "@" + adUnit.dynamicBidTrackingData
        val eventDataFour: String =
            adUnit.adUnitId + "@" + adUnit.name + "@" + highestAdjustedCpmKeyValue
        AdmonMediation.instance.mediation.trackAd(
            "multiple_interstitials",
            "load_fail", eventDataOne, eventDataTwo, eventDataThree, eventDataFour
        )
        // The retry counter is raised before the delay is computed, so the first failure already
        // works with the incremented count.
        adUnit.incRetryCount()
        var delayTime: Long
        // Back-to-back placements (gamePlacement 3) use plain exponential backoff in seconds,
        // capped at 2^6. For example, a retry count of 3 gives 8000 ms, and any count of 6 or more
        // gives 64000 ms.
        if (adUnit.gamePlacement == 3) {
            val delayCap: Int = 6
            delayTime = 2.0.pow(Math.min(delayCap.toDouble(), adUnit.retryCount.toDouble()))
                .toLong()
            delayTime = delayTime * 1000
        } else {
            val reloadBucketConfig: ITCachingV3.ITCachingV3BucketData? =
                _maxController.maxFeatureControllerInstance.itCachingV3.adLoadedBucketData
            // Without bucket data the cap is 0. Any positive retry count is then above it, so the
            // bucket-driven gap is skipped.
            val reloadCap: Int = reloadBucketConfig?.reloadCap ?: 0
            if (adUnit.retryCount <= reloadCap) {
                // The gap list holds a base and a ceiling in seconds. The delay is base ×
                // 2^(retryCount−1), limited by the ceiling. For example, with [5, 60] and a retry
                // count of 3, this gives min(20, 60) = 20, which becomes 20000 ms. A base of -1
                // means retry with no delay.
                val retryTimeGap: List<Int> =
                    _maxController.maxFeatureControllerInstance.itCachingV3.retryTimeGap
                if (retryTimeGap[0] != -1 && retryTimeGap.size >= 2) {
                    delayTime = Math.min(
                        (retryTimeGap[0] * 2.0.pow((adUnit.retryCount - 1).toDouble()))
                            .toInt(),
                        retryTimeGap[1]
                    ).toLong()
                    delayTime = delayTime * 1000
                } else {
                    delayTime = 0L
                }
            } else {
                // Once the retry count passes the bucket's reload cap, a separate counter drives
                // the delay, again 2^n seconds capped at 64. onAdLoaded resets both counters.
                adUnit.incReloadBucketRetryCount()
                val delayCap: Int = 6
                delayTime =
                    2.0.pow(Math.min(delayCap.toDouble(), adUnit.reloadBucketRetryCount.toDouble()))
                        .toLong()
                delayTime = delayTime * 1000
            }
        }
        // The retry is queued on the executor rather than run inline. A scheduling failure is only
        // logged, which leaves the unit without a pending retry.
        ExecutorUtil.scheduleTask({
            checkAndLoad(adUnit.adUnitId)
        }, delayTime, { e: Exception ->
            Logger.e(
                "Mediation: Max:",
                "Could not schedule retrying load",
                e
            )
        })
    }

    /**
     * Issues one load request. It resolves the unit (a blank id falls back to interstitial_0),
     * marks it in progress, applies dynamic ceiling and floor prices from the current bucket if
     * enabled, reports "request" events, and asks the platform to load. It returns the platform's
     * result, or true when the unit is already loaded and ready.
     */
    private fun checkAndLoad(adUnitId: String?): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: checkAndLoad: adUnitId - $adUnitId")
        if (!isInitialized) {
            return false
        }
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Calling to load interstitial $adUnitId"
        )
        val adUnit: AdUnitIt?
        if (!MediationUtil.isValidString(adUnitId)) {
            adUnit = getAdUnitForName(firstInterstitialName)
        } else {
            adUnit = getAdUnitForAdUnitId(adUnitId!!) as AdUnitIt?
        }
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for multiple interstitial in load $adUnitId"
            )
            return false
        }
        // A unit that is both loaded and ready on the platform is left alone, so a duplicate call
        // does not discard a cached ad.
        if (adUnit.loaded && isAvailable(adUnit.name)) {
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleInterstitials: Interstitial load already in progress"
            )
            return true
        }
        var dynamicPriceCeiled: Boolean = false
        var dynamicPriceFloored: Boolean = false
        // The request count and timestamp are updated before any tracking, so the events below
        // carry the count of this request.
        adUnit.incRequestCount()
        adUnit.setRequestTimeStamp()
        adUnit.loadInProgress = true
        updateNameToAdUnitMap(adUnit.name, adUnit)
        val bucketConfig
                : ITCachingV3.ITCachingV3BucketData? =
            _maxController.maxFeatureControllerInstance.itCachingV3.adLoadedBucketData
        val bucket: Int = bucketConfig?.bucket ?: -1
        // These values are read from the bucket for the current load stage. Each one falls back to
        // an empty string, or -1 for the bucket, when no bucket data exists.
        var cpmCeilValueToSet: String = bucketConfig?.cpmCeil ?: ""
        var cpmFloorValueToSet: String = bucketConfig?.cpmFloor ?: ""
        val reloadCap: Int = bucketConfig?.reloadCap ?: 0
        var trackingData: String = bucketConfig?.trackingData ?: ""
        val eventDataOne: String =
            getLoadedAdUnitCount().toString() + "@" + getNumberOfAdUnitsInitialised() + "@" + isAvailable(
                "RV_BACKFILL"
            ) + "@" +
                    _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits
        // Dynamic pricing is never applied to the backfill unit. It only applies when the feature
        // is on and bucket data exists.
        if (adUnit.name != "RV_BACKFILL") {
            if (_maxController.maxFeatureControllerInstance.itCachingV3.isDynamicBidsEnabled && bucketConfig != null) {
                Logger.d(
                    "Mediation: Max:",
                    "MaxMultipleInterstitials: Dynamic Bids: reloadCap - " + reloadCap +
                            " cpmCeilValueToSet - " + cpmCeilValueToSet + " cpmFloorValueToSet - " + cpmFloorValueToSet +
                            " retryCount - " + adUnit.retryCount
                )
                // Whether a ceiling is used depends only on the bucket providing a valid string.
                dynamicPriceCeiled = MediationUtil.isValidString(cpmCeilValueToSet)
                // A floor is applied only when the floor switch is on, the retry count is within
                // the reload cap (-1 means no cap), and a floor value exists. This lets the floor
                // be dropped after repeated failures.
                if (_maxController.maxFeatureControllerInstance.itCachingV3.floorSwitch && (reloadCap == -1 || adUnit.retryCount <= reloadCap) && MediationUtil.isValidString(
                        cpmFloorValueToSet
                    )
                ) {
                    dynamicPriceFloored = true
                    val localTimeFloorModifier: Double = localTimeModifierValue
                    // The floor is scaled by the local-hour multiplier. For example, a floor of
                    // "2.0" at a multiplier of 1.25 becomes "2.5". The multiplier is also appended
                    // to the tracking data.
                    cpmFloorValueToSet =
                        (cpmFloorValueToSet.toDouble() * localTimeFloorModifier).toString()
                    Logger.d(
                        "Mediation: Max:",
                        "MaxMultipleInterstitials: Dynamic Bids: Adjusting floor with local time multiplier - " +
                                localTimeFloorModifier + " final cpmFloorValueToSet=" + cpmFloorValueToSet
                    )
                    trackingData = trackingData + "@" + localTimeFloorModifier
                }
                // Empty strings are passed for a ceiling or floor that was not chosen.
                // setDynamicBidForAdView copies the values onto the unit only if the platform
                // accepts them.
                setDynamicBidForAdView(
                    adUnit,
                    if (dynamicPriceCeiled) cpmCeilValueToSet else "",
                    if (dynamicPriceFloored) cpmFloorValueToSet else "",
                    bucket,
                    trackingData
                )
            }
            // The "pcf_set" event reads the unit's stored ceiling and floor. These only change
            // when the platform accepted the bids, so a rejected call reports the earlier values.
            if (dynamicPriceCeiled || dynamicPriceFloored) {
                val eventDataThree: String =
                    adUnit.cpmCeil + "@" + adUnit.cpmFloor + "@" + adUnit.requestCount
                val eventDataFour: String = adUnit.adUnitId + "@" + adUnit.name
                AdmonMediation.instance.mediation.trackAd(
                    "multiple_interstitials",
                    "pcf_set", eventDataOne, eventDataThree, "", eventDataFour
                )
            }
        }
        val eventDataTwo: String = adUnit.retryCount.toString() + "@" + adUnit.requestCount
        val eventDataThree: String =
            bucket.toString() + "@" + cpmCeilValueToSet + "@" + dynamicPriceCeiled + "@" + cpmFloorValueToSet + "@" + dynamicPriceFloored + "@" + trackingData
        val eventDataFour: String =
            adUnit.adUnitId + "@" + adUnit.name + "@" + highestAdjustedCpmKeyValue
        AdmonMediation.instance.mediation.trackAd(
            "multiple_interstitials",
            "request", eventDataOne, eventDataTwo, eventDataThree, eventDataFour
        )
        AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()
        ExternalCustomAdapterController.instance.processLoadAdEvent(
            adUnit.adUnitId,
            1
        )
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Request interstitial placement")
        val interstitialLoad: Boolean = _maxController.maxPlatform.interstitialLoad(
            adUnit,
            _maxController.maxAmazon.isInterstitialEligible
        )
        // When the platform refuses to start a load, the in-progress flag is cleared again.
        // Otherwise reload would treat the unit as busy.
        if (!interstitialLoad) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
        // The request is tagged "retry" once the retry count is above 1, and "fresh" otherwise.
        val eventDataThirteen: String =
            (if (adUnit.retryCount > 1) "retry" else "fresh") + "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
        val eventDataFourteen: String =
            adUnit.adUnitId + "@@@" + adUnit.requestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "request",
            adUnit.adTimeSinceView.toString(),
            eventDataThirteen,
            eventDataFourteen
        )
        return interstitialLoad
    }

    /**
     * Runs on the 30-second routine. Any loaded unit other than a back-to-back placement whose
     * time since load exceeds reloadNotShownCooldown is reported as "ad_destroy" and passed to
     * reload, which rebuilds its ad object and requests a new ad.
     */
    private suspend fun checkTimeoutReload() {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: checkTimeoutReload")
        for ((_, adUnit) in nameToAdUnitMap) {
            if (adUnit != null && adUnit.loaded) {
                // Back to back placements are not reloaded on timeout
                if (adUnit.gamePlacement == 3) {
                    continue
                }
                Logger.d(
                    "Mediation: Max:",
                    "MaxMultipleInterstitials: checkReloadTime: name - " + adUnit.name +
                            " time since not used - " + adUnit.adTimeSinceLoad
                )
                val reloadNotShownCooldown
                        : Int =
                    _maxController.maxFeatureControllerInstance.itCachingV3.reloadNotShownCooldown
                if (adUnit.adTimeSinceLoad > reloadNotShownCooldown) {
                    Logger.d(
                        "Mediation: Max:",
                        "MaxMultipleInterstitials: checkReloadTime: " + adUnit.name
                    )
                    val eventDataOne: String = adUnit.revenue.toString() +
                            "@" + _maxController.maxFeatureControllerInstance.itCachingV3
                        .getReloadCpmThresholdForRv()
                    val eventDataTwo: String = adUnit.adUnitId + "@" + adUnit.name
                    AdmonMediation.instance.mediation.trackAd(
                        "multiple_interstitials",
                        "ad_destroy",
                        "success", "ad_exceed_not_shown", eventDataOne, eventDataTwo
                    )
                    reload(adUnit.name)
                }
            }
        }
    }

    /**
     * Asks the platform to create the ad object for the unit. Units registered without one are the
     * ones picked up later by adUnitWithNullAdObj.
     */
    private fun createInterstitialAdObj(it: AdUnitIt) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: createInterstitialAdObj: adUnitId - " + it.adUnitId
        )
        _maxController.maxPlatform.interstitialCreateAdObj(it)
    }

    /**
     * Builds a new unit record from a placement name. A name containing "interstitial" becomes
     * gamePlacement 1 with type "interstitial"; "RV_BACKFILL" becomes gamePlacement 3 with type
     * "w2e". Any other name, or an id that fails isValidString, yields null.
     */
    private fun createInterstitialAdUnit(name: String, adUnitId: String?): AdUnitIt? {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: createInterstitialAdUnit: name - $name adUnitId - $adUnitId"
        )
        if (MediationUtil.isValidString(name) && (name.contains(
                "INTERSTITIAL".lowercase(Locale.ROOT)
            ) || name == "RV_BACKFILL")
        ) {
            val gamePlacement = if (name.contains(
                    "INTERSTITIAL".lowercase(Locale.ROOT)
                )
            ) 1
            else 3
            val interpretedAdType = if (name.contains(
                    "INTERSTITIAL".lowercase(Locale.ROOT)
                )
            ) "interstitial" else "w2e"
            if (!MediationUtil.isValidString(adUnitId)) {
                return null
            }
            return AdUnitIt(
                name,
                1,
                gamePlacement,
                adUnitId!!,
                interpretedAdType,
                1
            )
        }
        return null
    }

    /**
     * Provided by the platform. A non-null result means some registered unit still has no ad
     * object, which is what keeps the extra-unit initialisation chain going.
     */
    private val adUnitWithNullAdObj: AdUnitIt?
        get() = _maxController.maxPlatform.getInterstitialAdUnitWithNullAdObj()

    /**
     * Key for tracking events: the first placement name, a dash, and its revenue × 1000 formatted
     * with "%.6f". For example, revenue 0.0025 gives name + "-2.500000". It returns "" when the
     * unit is missing or has zero revenue.
     */
    private val highestAdjustedCpmKeyValue: String
        get() {
            val name: String =
                _maxController.getInterstitialPlacementNames()[0]
            val adUnit: AdUnit? = _maxController.getAdUnitForName(name)
            val revenue: Double = if (adUnit != null) adUnit.revenue * 1000 else 0.0
            return if (revenue == 0.0) "" else name + "-" + MediationUtil.formatStringDouble(
                revenue,
                "%.6f"
            )
        }
    /**
     * Chooses a floor multiplier by the current hour. Each configured entry is ((startHour,
     * endHour), value), and the hour range includes the start but not the end. For example, at
     * hour 14 a range (12, 18) with 1.2 returns 1.2. The first matching range wins. If nothing
     * matches, or reading the configuration throws, the result is 1.0.
     */
    private val localTimeModifierValue: Double
        get() {
            try {
                val currentHour: Int = MediationUtil.currentHour
                for (range in _maxController.maxFeatureControllerInstance.itCachingV3
                    .localTimeFloorModifier) {
                    if (currentHour >= range.first.first && currentHour < range.first.second) {
                        val A: Int = range.first.first
                        val B: Int = range.first.second
                        val C: Double = range.second
                        Logger.d(
                            "Mediation: Max:",
                            "MaxMultipleInterstitials: getLocalTimeModifier range - $A-$B value - $C"
                        )
                        return range.second
                    }
                }
            } catch (e: Exception) {
                Logger.e(
                    "Mediation: Max:",
                    "MaxMultipleInterstitials: could not calculate local time floor modifier",
                    e
                )
            }
            return 1.0
        }

    /**
     * Makes sure a unit exists for the name, registering it in both platform maps if new. When
     * adObj is true, it also creates the ad object, starts a load, and, for anything but the
     * backfill unit, schedules the next extra-unit initialisation after timeToInitialize seconds.
     * updateAdUnit passes false, so it only registers units for the chain to build later.
     */
    private fun initialiseAdUnit(
        interstitialName: String,
        interstitialAdUnitId: String,
        adObj: Boolean
    ) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: initialiseAdUnit: interstitialName - $interstitialName interstitialAdUnitId - $interstitialAdUnitId adObj - $adObj"
        )
        var adUnit: AdUnitIt? = getAdUnitForName(interstitialName)
        if (adUnit == null) {
            // A new unit is created only when none is registered under this name. An existing unit
            // keeps its current id even if a different one is passed in.
            adUnit = createInterstitialAdUnit(interstitialName, interstitialAdUnitId)
            if (adUnit == null) {
                Logger.w(
                    "Mediation: Max:",
                    "MaxMultipleInterstitials: Interstitial could not assign ad unit Id"
                )
                return
            }
            updateNameToAdUnitMap(interstitialName, adUnit)
            updateAdUnitIdToNameMap(interstitialAdUnitId, interstitialName)
        }
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: init logic: initialiseAdUnit: adUnit - " + adUnit.getJSONObject()
                .toString() + " createAdObj - " + adObj
        )
        if (adObj) {
            createInterstitialAdObj(adUnit)
            checkAndLoad(interstitialAdUnitId)
            // The backfill unit stops here, so it never starts or extends the extra-unit chain.
            if (interstitialName == "RV_BACKFILL") return
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleInterstitials: init logic: scheduleInterstitialAdUnitInitializer"
            )
            val timeToInit: Int =
                _maxController.maxFeatureControllerInstance.itCachingV3.timeToInitialize
            ExecutorUtil.scheduleTask({
                scheduleInterstitialAdUnitInitializer()
            }, (timeToInit * 1000).toLong(), { e: Exception ->
                Logger.e(
                    "Mediation: Max:",
                    "Could not schedule scheduling initialization",
                    e
                )
            })
        }
    }

    /**
     * One step of the chain that adds units one at a time. If the session cap allows it and some
     * unit still lacks an ad object, it waits with backoff, checks free memory, and then either
     * initialises that unit or reschedules itself. When neither condition holds, it marks
     * initialisation as completed and reports "completed".
     */
    private fun scheduleInterstitialAdUnitInitializer() {
        if (!_maxController.maxFeatureControllerInstance.itCachingV3.isMultipleInterstitialsEnabled) {
            return
        }
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: scheduleInterstitialAdUnitInitializer"
        )
        // The delay is 0 on the first attempt, then 10 s × 2^(n−1) capped at 40 s. With
        // initRetryCount at 1, 2, 3 and 4, this gives 10, 20, 40 and 40 seconds.
        val delayMillis: Double = if (initRetryCount == 0) 0.0 else Math.min(
            40.0,
            10 * 2.0.pow((initRetryCount - 1).toDouble())
        ) * 1000
        val finalDelayMillis: Long = delayMillis.toLong()
        // The candidate unit is chosen now, before the delay, and captured by the scheduled task.
        val adUnitWithNullAdObj: AdUnitIt? =
            this.adUnitWithNullAdObj
        var eventDataThree: String =
            _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits
                .toString() + "@" + getNumberOfAdUnitsInitialised()
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: init logic: maxInterstitialAdUnits: " + totalAdUnitsAllowedInSession + " delayMillis: " + finalDelayMillis
        )
        if (totalAdUnitsAllowedInSession > 0 && adUnitWithNullAdObj != null) {
            // Incremented before scheduling, so a low-memory retry inside the task backs off
            // further. For example, the first retry waits 10 s instead of 0.
            initRetryCount++
            ExecutorUtil.scheduleTask({
                // The cap is checked again when the task runs, because another chain step may have
                // used the last slot in the meantime.
                if (totalAdUnitsAllowedInSession > 0) {
                    val availableMemory: Long = DeviceUtil.getAvailableMemory()
                    val memoryThreshold =
                        _maxController.maxFeatureControllerInstance.itCachingV3.minMemoryAvailable
                    val eventDataFive =
                        initRetryCount.toString() + "@" + finalDelayMillis + "@" + availableMemory
                    val eventDataSix =
                        adUnitWithNullAdObj.adUnitId + "@" + adUnitWithNullAdObj.name
                    Logger.d(
                        "Mediation: Max:",
                        "MaxMultipleInterstitials: init logic: availableMemory: " + availableMemory + " memoryThreshold: " + memoryThreshold
                    )
                    // A threshold of -1 turns the memory check off. Otherwise, free memory at or
                    // below the threshold counts as a failed attempt, and the step reschedules
                    // itself with the larger backoff.
                    if (memoryThreshold != -1 && availableMemory <= memoryThreshold) {
                        AdmonMediation.instance.mediation
                            .trackAd(
                                "multiple_interstitials",
                                "ad_unit_init",
                                eventDataThree,
                                "failed",
                                eventDataFive,
                                eventDataSix
                            )
                        scheduleInterstitialAdUnitInitializer()
                    } else {
                        Logger.d(
                            "Mediation: Max:",
                            "MaxMultipleInterstitials: init logic"
                        )
                        // This creates the ad object and starts a load. Because the unit is not
                        // the backfill, initialiseAdUnit also schedules the next chain step after
                        // timeToInitialize seconds.
                        initialiseAdUnit(
                            adUnitWithNullAdObj.name,
                            adUnitWithNullAdObj.adUnitId,
                            true
                        )
                        eventDataThree =
                            _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits
                                .toString() + "@" + getNumberOfAdUnitsInitialised()
                        AdmonMediation.instance.mediation
                            .trackAd(
                                "multiple_interstitials",
                                "ad_unit_init",
                                eventDataThree,
                                "success",
                                eventDataFive, eventDataSix
                            )
                        // After a success the slot is used up and the backoff starts over, so the
                        // next unit starts from a delay of 0.
                        totalAdUnitsAllowedInSession--
                        initRetryCount = 0
                    }
                }
            }, finalDelayMillis, { e: Exception ->
                Logger.e(
                    "Mediation: Max:",
                    "Could not schedule interstitial initialization",
                    e
                )
            })
        } else {
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleInterstitials: init logic: init completed for all adUnits"
            )
            isInitializationCompleted = true
            AdmonMediation.instance.mediation.trackAd(
                "multiple_interstitials",
                "ad_unit_init",
                eventDataThree,
                "completed",
                "",
                ""
            )
        }
    }

    /**
     * Schedules checkTimeoutReload as a routine task with a 30000 ms delay. It is called once, at
     * the end of initializeAdUnits.
     */
    private fun scheduleTimeoutReload() {
        val delayMillis: Long = 30000L
        ExecutorUtil.scheduleRoutineTask({
            checkTimeoutReload()
        }, delayMillis, { error: Exception ->
            Logger.e(
                "Mediation: Max:",
                "Could not schedule timeout reload check after every 30 seconds",
                error
            )
        })
    }

    /**
     * Sends ceiling and floor prices to the platform. When the floor switch is off, null is passed
     * for the floor. Only if the platform reports success are the ceiling, floor, bucket and
     * tracking data stored on the unit and written back, so later events show the applied values.
     */
    private fun setDynamicBidForAdView(
        adUnit: AdUnitIt,
        cpmCeil: String,
        cpmFloor: String,
        bucket: Int,
        trackingData: String
    ) {
        val result: Boolean =
            if (_maxController.maxFeatureControllerInstance.itCachingV3.floorSwitch) {
                _maxController.maxPlatform.interstitialSetDynamicBids(
                    adUnit, cpmCeil, cpmFloor, true
                )
            } else {
                _maxController.maxPlatform.interstitialSetDynamicBids(
                    adUnit, cpmCeil, null, true
                )
            }
        if (result) {
            adUnit.cpmCeil = cpmCeil
            adUnit.cpmFloor = cpmFloor
            adUnit.requestBucket = bucket
            adUnit.dynamicBidTrackingData = trackingData
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        _maxController.maxPlatform.updateInterstitialAdUnitIdToNameMap(adUnitId, name)
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getInterstitialAdUnitForAdUnitId(adUnitId)
    }

    fun getAdUnitForName(name: String): AdUnitIt? {
        return _maxController.maxPlatform.getInterstitialAdUnitForName(name)
    }

    /**
     * Always "interstitial_0". It is used as the default unit when a name or id is blank.
     */
    val firstInterstitialName: String
        get() = "INTERSTITIAL".lowercase(Locale.ROOT) + "_0"

    /**
     * Hiding is not supported for interstitials, so this always returns false.
     */
    override fun hide(): Boolean {
        return false
    }

    /**
     * Entry point. It sets the session cap for extra units, then initialises interstitial_0 and,
     * unless excluded, the backfill unit, each with an ad object and a first load. It then reports
     * success, checks health, and starts the timeout routine. The first interstitial's
     * initialisation also starts the extra-unit chain.
     */
    override fun initializeAdUnits() {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: initialize")
        if (_maxController.maxFeatureControllerInstance.itCachingV3.isMultipleInterstitialsEnabled) {
            // For example, a configured maximum of 4 leaves 3 extra units beyond interstitial_0.
            // When multiple interstitials are disabled, the field keeps its default of 1, but the
            // chain returns early anyway.
            totalAdUnitsAllowedInSession = _maxController.maxFeatureControllerInstance.itCachingV3
                .maxInterstitialAdUnits - 1
        }
        // With RV caching enabled and VI not eligible, only the first interstitial is initialised
        val adTypes: MutableList<String> = mutableListOf(firstInterstitialName, "RV_BACKFILL")
        if (_maxController.maxFeatureControllerInstance.maxRewardedVideoFeatureController.rvCachingV3.isFeatureEnabled) {
            if (!_maxController.maxFeatureControllerInstance.maxRewardedVideoFeatureController.rvCachingV3.isViEligible) {
                adTypes.clear()
                adTypes.add(firstInterstitialName)
            }
        }
        for (placementName: String in adTypes) {
            // The backfill unit is skipped under reduced rewarded video, or under limited ad-type
            // initialisation in phase 2 or later, or in phase 1 at strength 3 or more. isAvailable
            // and show use the same rules.
            if (placementName == "RV_BACKFILL") {
                if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled) {
                    continue
                }
                if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
                    val strategyPhase: Int =
                        AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
                    if ((strategyPhase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.getPhase1Strength() >= 3) || strategyPhase >= 2) {
                        continue
                    }
                }
            }
            var adUnit: AdUnitIt? = getAdUnitForName(placementName)
            if (adUnit == null) {
                Logger.w(
                    "Mediation: Max:",
                    "MaxMultipleInterstitials: adUnit not created till initialize"
                )
                // No id is passed here. The unit is only built if createInterstitialAdUnit accepts
                // a null id; otherwise the whole method returns with a "fail" event before the
                // timeout routine is started.
                adUnit = createInterstitialAdUnit(placementName, null)
                if (adUnit == null) {
                    Logger.w(
                        "Mediation: Max:",
                        "MaxMultipleInterstitials: Interstitial initialization skipped"
                    )
                    AdmonMediation.instance.mediation.trackAd(
                        "interstitial",
                        "interstitial_init", "", "fail", "", ""
                    )
                    return
                }
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }
            // Set before initialiseAdUnit, because that method calls checkAndLoad, which returns
            // immediately while this flag is false.
            isInitialized = true
            initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)
            // Only real interstitials are reported as "ad_unit_init" successes. The memory field
            // is filled in, but the delay is always 0 for these initial units.
            if (adUnit.name != "RV_BACKFILL") {
                val eventDataThree: String =
                    _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits.toString() + "@" + getNumberOfAdUnitsInitialised()
                val eventDataFive =
                    initRetryCount.toString() + "@0@" + DeviceUtil.getAvailableMemory()
                val eventDataSix =
                    adUnit.adUnitId + "@" + adUnit.name
                AdmonMediation.instance.mediation
                    .trackAd(
                        "multiple_interstitials",
                        "ad_unit_init",
                        eventDataThree,
                        "success",
                        eventDataFive, eventDataSix
                    )
            }
        }
        AdmonMediation.instance.mediation.trackAd(
            "interstitial",
            "interstitial_init", "", "success", "", ""
        )
        MediationHealth.checkInitialization("INTERSTITIAL")
        scheduleTimeoutReload()
    }

    /**
     * A unit is available only when it is marked loaded locally and the platform also reports it
     * ready. For the backfill unit, the same feature gating as in initializeAdUnits applies first.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: isAvailable: placementName - $placementName"
        )
        if (!isInitialized) {
            return false
        }
        if (placementName == "RV_BACKFILL") {
            if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled) {
                return false
            }
            if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
                val strategyPhase: Int =
                    AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
                if ((strategyPhase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.getPhase1Strength() >= 3) || strategyPhase >= 2) {
                    return false
                }
            }
        }
        val adUnit: AdUnitIt? = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in isAvailable"
            )
            return false
        }
        return adUnit.loaded && _maxController.maxPlatform.interstitialIsReady(adUnit)
    }

    /**
     * A blank placement name falls back to interstitial_0. An unknown name returns false without
     * requesting anything.
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: load")
        if (!isInitialized) {
            return false
        }
        val name: String =
            if (!MediationUtil.isValidString(placementName)) firstInterstitialName else placementName
        val adUnit: AdUnitIt = getAdUnitForName(name) ?: return false
        return checkAndLoad(adUnit.adUnitId)
    }

    /**
     * Reports the click to the decision maker as a generic "INTERSTITIAL" event. The `!!` means a
     * missing decision maker throws here.
     */
    override fun onAdClickedLogic(adUnitName: String) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial clicked $adUnitName")
        val singleMediationDecisionMaker: SingleMediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdClicked("INTERSTITIAL")
    }

    override fun onAdClickedProperties(adUnitName: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial clicked property $adUnitName"
        )
    }

    override fun onAdDisplayFailedLogic(adUnitName: String, error: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial view failed $adUnitName"
        )
        val singleMediationDecisionMaker: SingleMediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdDisplayFailed("INTERSTITIAL", error)
    }

    /**
     * After a display failure, the unit's revenue and loaded flag are cleared. A unit that is not
     * a back-to-back placement gets its placement type reset, and then a new load is requested.
     */
    override fun onAdDisplayFailedProperties(adUnitName: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial view failed property $adUnitName"
        )
        val adUnit: AdUnitIt? = getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in onAdDisplayedFailed"
            )
            return
        }
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Only non-back-to-back units have their type restored. resetInterpretedAdType then resets
        // every unit in the map to 1 or 3 based on its name.
        if (!BackToBackAds.isBackToBackPlacement(adUnit.gamePlacement)) {
            if (adUnitName == "INTERSTITIAL") {
                adUnit.gamePlacement = 1
            } else if (adUnitName == "RV_BACKFILL") {
                adUnit.gamePlacement = 3
            }
            resetInterpretedAdType()
        }
        load(adUnitName)
    }

    /**
     * Records the interstitial view and its time in application data; onAdLoadFailed uses this
     * time to report the gap since the last show. It also tells the decision maker and sets "IT"
     * as the screen after app pause.
     */
    override fun onAdDisplayedLogic(adUnitName: String) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial view $adUnitName")
        AdmonMediation.instance.applicationData.setInterstitialView(true)
        AdmonMediation.instance.applicationData.setLastInterstitialShowTime()
        val singleMediationDecisionMaker: SingleMediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdDisplayed("INTERSTITIAL")
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause =
            "IT"
    }

    /**
     * Once shown, the cached ad is used up: revenue goes to 0 and loaded to false, and the view
     * count and timestamp are updated. The next load is started by the hidden or display-failed
     * callback, not here.
     */
    override fun onAdDisplayedProperties(adUnitName: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial view property $adUnitName"
        )
        val adUnit: AdUnitIt = getAdUnitForName(adUnitName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in onAdDisplayed"
            )
            return
        }
        adUnit.revenue = 0.0
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    override fun onAdHiddenLogic(adUnitName: String, waterfallName: String) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial hidden $adUnitName")
        AdmonMediation.instance.applicationData.setLastInterstitialCloseTime()
        val singleMediationDecisionMaker: SingleMediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdHidden("INTERSTITIAL")
    }

    /**
     * When the ad closes, the placement type is restored the same way as after a display failure,
     * and a new load is requested for the same placement.
     */
    override fun onAdHiddenProperties(adUnitName: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial hidden property $adUnitName"
        )
        val adUnit: AdUnitIt? = getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in onAdHiddenProperties"
            )
            return
        }
        if (!BackToBackAds.isBackToBackPlacement(adUnit.gamePlacement)) {
            if (adUnitName == "INTERSTITIAL") {
                adUnit.gamePlacement = 1
            } else if (adUnitName == "RV_BACKFILL") {
                adUnit.gamePlacement = 3
            }
            resetInterpretedAdType()
        }
        load(adUnitName)
    }

    /**
     * On success, the retry counter and reload-bucket counter are reset, so later failures start
     * backoff from the beginning. A "load" event with network, CPM and pricing state is reported,
     * and the decision maker is notified.
     */
    override fun onAdLoaded(adUnitName: String) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial loaded $adUnitName")
        val adUnit = getAdUnitForName(adUnitName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdLoaded"
            )
            return
        }
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: loaded placement name " + adUnit.name)
        adUnit.loadInProgress = false
        adUnit.resetRetryCount()
        adUnit.resetReloadBucketRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        val bucketConfig: ITCachingV3.ITCachingV3BucketData? =
            _maxController.maxFeatureControllerInstance.itCachingV3.adLoadedBucketData
        val bucket: Int = bucketConfig?.bucket ?: -1
        val eventDataOne: String =
            getLoadedAdUnitCount().toString() + "@" + getNumberOfAdUnitsInitialised() + "@" + isAvailable(
                "RV_BACKFILL"
            ) + "@" +
                    _maxController.maxFeatureControllerInstance.itCachingV3.maxInterstitialAdUnits
        val eventDataTwo: String =
            adUnit.adTimeSinceRequest.toString() + "@" + (MediationUtil.getCurrentTimestamp() - AdmonMediation.instance.applicationData.lastInterstitialShowTime).toString() + "@" + adUnit.retryCount + "@" + adUnit.requestCount
        // An empty ceiling is reported as "1000.0" and an empty floor as "0.0". Each flag is true
        // only when the value is non-empty and differs from that default.
        val eventDataThree: String =
            adUnit.loadedNetwork + "@" + adUnit.revenue * 1000 + "@" + (if (adUnit.cpmCeil
                    .length == 0
            ) "1000.0" else adUnit.cpmCeil) + "@" + (adUnit.cpmCeil != "" && adUnit.cpmCeil != "1000.0") + "@" + (if (adUnit.cpmFloor
                    .length == 0
            ) "0.0" else adUnit.cpmFloor) + "@" + (adUnit.cpmFloor != "" && adUnit.cpmFloor != "0.0") + "@" + adUnit.requestBucket + "@" + bucket + "@" + adUnit.dynamicBidTrackingData
        val eventDataFour: String =
            adUnit.adUnitId + "@" + adUnit.name + "@" + highestAdjustedCpmKeyValue
        AdmonMediation.instance.mediation.trackAd(
            "multiple_interstitials",
            "load", eventDataOne, eventDataTwo, eventDataThree, eventDataFour
        )
        val singleMediationDecisionMaker: SingleMediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        singleMediationDecisionMaker.onAdLoaded("INTERSTITIAL")
    }

    /**
     * Interstitials grant no rewards, so both reward callbacks do nothing.
     */
    override fun onUserRewardedLogic(adUnitName: String) {
    }

    override fun onUserRewardedProperties(adUnitName: String) {
    }

    /**
     * Rebuilds a unit from scratch: destroys its platform ad object, clears revenue and loaded,
     * creates a new object and loads. A unit with a load in progress is skipped, so a pending
     * request is not destroyed.
     */
    override fun reload(placementName: String, reason: String) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: reload - $placementName")
        val adUnit: AdUnitIt = getAdUnitForName(placementName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in reload"
            )
            return
        }
        if (adUnit.loadInProgress) {
            return
        }
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: destroying adObj - " + adUnit.adUnitId)
        _maxController.maxPlatform.interstitialDestroy(adUnit)
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        createInterstitialAdObj(adUnit)
        load(placementName)
    }

    /**
     * Restores each unit's default placement type from its name: 1 for names containing
     * "interstitial" and 3 for "RV_BACKFILL". Other units keep their type but are still written
     * back.
     */
    override fun resetInterpretedAdType() {
        for ((_, adUnit) in nameToAdUnitMap) {
            if (adUnit != null) {
                if (adUnit.name.contains(
                        "INTERSTITIAL".lowercase(Locale.ROOT)
                    )
                ) {
                    adUnit.gamePlacement = 1
                } else if (adUnit.name == "RV_BACKFILL") {
                    adUnit.gamePlacement = 3
                }
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
    }

    /**
     * Overrides the placement type of one unit, for example to mark it as a back-to-back
     * placement. Unknown names are ignored.
     */
    override fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        val adUnit = getAdUnitForName(placementName) ?: return
        adUnit.gamePlacement = interpretedAdType
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Shows an ad only after the same initialisation and backfill gating as isAvailable. A
     * "view_request" is tracked with request and view-request counts, and the platform's show
     * result is returned. A unit that is not ready logs an error and returns false.
     */
    override fun show(placementName: String): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: show: placementName - $placementName"
        )
        if (!isInitialized) {
            return false
        }
        if (placementName == "RV_BACKFILL") {
            if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled) {
                return false
            }
            if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
                val strategyPhase: Int =
                    AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
                if ((strategyPhase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.getPhase1Strength() >= 3) || strategyPhase >= 2) {
                    return false
                }
            }
        }
        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in show"
            )
            return false
        }
        if (isAvailable(placementName)) {
            val eventDataFourteen: String =
                adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "view_request", "", "", eventDataFourteen
            )
            return _maxController.maxPlatform.interstitialShow(adUnit)
        }
        Logger.e(
            "Mediation: Max:",
            "MaxMultipleInterstitials: placement not ready for interstitial in show"
        )
        return false
    }

    /**
     * Applies ad unit ids computed for a placement. For "INTERSTITIAL", index i maps to
     * "interstitial_i": an existing unit takes the new id and reloads, while a new one is only
     * registered, without an ad object, for the chain to pick up. For "RV_BACKFILL", only the
     * first id is used.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: updateAdUnit " + adUnitIds.toString()
        )
        MediationHealth.checkAdUnitsComputed(placementName, adUnitIds)
        // The health check runs before validation, so invalid input is still reported to it before
        // being rejected.
        if (!MediationUtil.isValidString(placementName) || !MediationUtil.isValidList(adUnitIds)) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: parameter name not valid for multiple interstitial in updateAdUnit"
            )
            return
        }

        if (placementName == "INTERSTITIAL") {
            for (i: Int in adUnitIds.indices) {
                val interstitialName: String =
                    placementName.lowercase(Locale.ROOT) + "_" + i
                val interstitialAdUnitId: String = adUnitIds[i]
                val adUnit: AdUnitIt? = getAdUnitForName(interstitialName)
                if (adUnit != null) {
                    adUnit.adUnitId = interstitialAdUnitId
                    updateNameToAdUnitMap(interstitialName, adUnit)
                    checkAndLoad(adUnit.adUnitId)
                } else {
                    initialiseAdUnit(interstitialName, interstitialAdUnitId, false)
                }
            }
        } else if (placementName == "RV_BACKFILL") {
            initialiseAdUnit(placementName, adUnitIds[0], false)
        }
    }

    /**
     * Every change to a unit in this class is followed by a call here, so the platform's map holds
     * the current record.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitIt?) {
        _maxController.maxPlatform.updateInterstitialNameToAdUnitMap(name, adUnit)
    }
}
