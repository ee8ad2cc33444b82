/*
 * Adapts the Max platform's rewarded video ad units to the full-screen caching interface. It reads
 * and writes the platform's video maps, requests loads with dynamic floor and ceiling bids, shows
 * ads, and handles load, display, reward and hide callbacks. Most callbacks change the ad unit's
 * fields, write it back through updateNameToAdUnitMap and send "@"-joined tracking strings, and
 * display, click, hide and successful load also notify the single mediation decision maker with
 * "REWARDED". The only state kept between calls is videoSeenCompletely: onUserRewardedLogic sets
 * it and onAdHiddenLogic reads it. setCachingController must run before any load, failure or init
 * tracking, because those read the lateinit controller.
 */
package `in`.mellavo.admon.mediation.max.model.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.caching.FullScreenAdsCachingController
import `in`.mellavo.admon.feature.caching.FullScreenAdsCachingInterface
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxMultipleRewardedVideos(private val _maxController: MaxController) : FullScreenAdsCachingInterface {
    /**
     * Set only by setCachingController. Reading it earlier (in sendInitTracking, onAdLoaded,
     * onAdLoadFailed or setDynamicBidsAndLoadAd) throws UninitializedPropertyAccessException.
     */
    lateinit var fullScreenAdsCachingController: FullScreenAdsCachingController
    /**
     * Set to true by onUserRewardedLogic. Cleared only when onAdHiddenLogic grants the reward, so
     * a hide that grants nothing leaves it true for the next hide.
     */
    private var videoSeenCompletely = false

    // Only the first rewarded video placement is considered
    private val highestAdjustedCpmKeyValue: String
        get() {
            // Stays empty when there are no placements, when the first placement has no ad unit,
            // or when its revenue is zero. Revenue 0.5 on the first placement gives the name, "-",
            // and 500.0 formatted with "%.6f".
            var highestAdjustedCpmKeyValue = ""
            for (adUnitName in _maxController.getRewardedVideoPlacementNames()) {
                // A missing ad unit ends the search instead of moving on to the next placement.
                val adUnit = _maxController.getAdUnitForName(adUnitName) ?: break
                val adValue = 1000 * adUnit.revenue
                if (adValue != 0.0) {
                    highestAdjustedCpmKeyValue =
                        adUnitName + "-" + MediationUtil.formatStringDouble(adValue, "%.6f")
                }
                // This break runs on every pass, so the loop never reads past the first name.
                break
            }

            return highestAdjustedCpmKeyValue
        }


    override fun getInitializedPlacementNames(): List<String> {
        return _maxController.maxPlatform.getVideoInitializedPlacementNames()
    }

    override fun getNumberOfAdUnitsInitialised(): Int {
        return _maxController.maxPlatform.getVideoNumberOfAdUnitsInitialised()
    }

    /**
     * Counts AdUnitRv entries whose loaded flag is set and which the platform also reports ready,
     * so a stale loaded flag is not counted. The result feeds the first field of the load,
     * load_fail and request tracking.
     */
    private fun getNumberOfAdUnitsLoaded(): Int {
        var adUnitsLoadedCount = 0

        for (adUnit in nameToAdUnitMap.values) {
            if (adUnit is AdUnitRv) {
                if (adUnit.loaded && _maxController.maxPlatform.videoIsReady(adUnit)) {
                    adUnitsLoadedCount += 1
                }
            }
        }

        return adUnitsLoadedCount
    }

    /**
     * Same count as getNumberOfAdUnitsLoaded, but it casts every map value to AdUnitRv, so any
     * other AdUnit subtype in the video map makes it throw ClassCastException.
     */
    override fun getLoadedAdUnitCount(): Int {
        var loadedAdUnitCount = 0

        for (adUnit in nameToAdUnitMap.values) {
            if (adUnit != null) {
                if (adUnit.loaded && _maxController.maxPlatform.videoIsReady(adUnit as AdUnitRv)) {
                    ++loadedAdUnitCount
                }
            }
        }

        return loadedAdUnitCount
    }

    /**
     * Returns the three runtime sets joined with "##", for example "a##b##c", and only when all
     * three are valid strings. Otherwise it returns null.
     */
    override fun getAdTypeRuntimeData(): String? {
        val data1: String = AdmonMediation.instance.admonConfig.getRuntime("admon_rv_ad_type_set1")
        val data2: String = AdmonMediation.instance.admonConfig.getRuntime("admon_rv_ad_type_set2")
        val data3: String = AdmonMediation.instance.admonConfig.getRuntime("admon_rv_ad_type_set3")
        if (MediationUtil.isValidString(data1) && MediationUtil.isValidString(data2) && MediationUtil.isValidString(
                data3
            )
        ) {
            return data1 + "##" + data2 + "##" + data3
        }
        return null
    }

    /**
     * Same joining and null rule as getAdTypeRuntimeData, applied to the placement runtime keys.
     */
    override fun getPlacementRuntimeData(): String? {
        val data1: String = AdmonMediation.instance.admonConfig.getRuntime("admon_rv_game_placement_set1")
        val data2: String = AdmonMediation.instance.admonConfig.getRuntime("admon_rv_game_placement_set2")
        val data3: String = AdmonMediation.instance.admonConfig.getRuntime("admon_rv_game_placement_set3")
        if (MediationUtil.isValidString(data1) && MediationUtil.isValidString(data2) && MediationUtil.isValidString(
                data3
            )
        ) {
            return data1 + "##" + data2 + "##" + data3
        }
        return null
    }

    /**
     * Each read builds a new HashMap without null entries. Putting into the returned map never
     * reaches the platform, so changes must go through updateNameToAdUnitMap, but the AdUnit
     * objects inside it are the platform's own references.
     */
    override val nameToAdUnitMap: HashMap<String, AdUnit>
        get() = HashMap(_maxController.maxPlatform.getVideoNameToAdUnitMap().filterValues { it != null }.mapValues { it.value!! })

    override fun getAdUnitForName(adUnitName: String): AdUnit? {
        val adUnit = _maxController.maxPlatform.getVideoAdUnitForName(adUnitName)
        // Returns null both when the platform has no entry and when its value is not an AdUnit.
        return if (adUnit is AdUnit) {
            adUnit
        } else {
            null
        }
    }

    /**
     * Ignores null and non-AdUnitRv values. Otherwise it writes the name map and the
     * adUnitId-to-name map together, so both maps stay paired for the same unit.
     */
    override fun updateNameToAdUnitMap(name: String, adUnit: AdUnit?) {
        if (adUnit !is AdUnitRv) {
            return
        }
        _maxController.maxPlatform.updateVideoNameToAdUnitMap(name, adUnit)
        _maxController.maxPlatform.updateVideoAdUnitIdToNameMap(adUnit.adUnitId, name)
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getVideoAdUnitForAdUnitId(adUnitId)
    }

    override fun setCachingController(fullScreenAdsCachingController: FullScreenAdsCachingController) {
        this.fullScreenAdsCachingController = fullScreenAdsCachingController
    }

    /**
     * The adUnitsToInit argument is not read. Every known name is sorted by the integer parsed
     * from its seventh character onward, so a suffix "10" sorts after "2". A name of six
     * characters or fewer, or a non-numeric suffix, makes this throw.
     */
    override fun getAdUnitNamesToInit(adUnitsToInit: List<String>): List<String> {
        val toInit = ArrayList<String>()
        toInit.addAll(nameToAdUnitMap.keys)
        return toInit.sortedBy { it.substring(6).toInt() }.toMutableList()
    }

    override fun getAdUnitNamesToTimeoutDestroy(): List<String> {
        val unitsToDestroy = ArrayList<String>()
        unitsToDestroy.addAll(nameToAdUnitMap.keys)
        // The backfill name is always appended, so it appears twice if the map already holds a key
        // "RV_BACKFILL".
        unitsToDestroy.add("RV_BACKFILL")
        return unitsToDestroy
    }



    /**
     * Each loaded unit adds "RV", the last character of its name, "-", revenue times 1000, and
     * "@". Loaded units ending in 1 and 3 with revenue 0.5 and 0.25 give "RV1-500.0@RV3-250.0", in
     * HashMap iteration order.
     */
    override val cPMDataForAllAdUnits: String
        get() {
            val cpmData = StringBuilder("")
            for ((_, value) in nameToAdUnitMap) {
                if (value != null) {
                    if (value.loaded) {
                        cpmData.append("RV" + value.name.last() + "-")
                        cpmData.append(1000 * value.revenue)
                        cpmData.append("@")
                    }
                }
            }
            // Cuts off the trailing "@" left by the last entry. An empty builder yields "".
            return if (cpmData.isNotEmpty()) cpmData.substring(0, cpmData.length - 1) else ""
        }


    override fun sendInitTracking(trackF: String, trackG: String, trackS: String) {
        // Reports "session maximum@initialised", for example "4@3", using the caching controller's
        // cap and the platform's initialised count.
        val numberOfAdUnits = (fullScreenAdsCachingController.maxAdUnitsForSession.toString()
                + "@" + getNumberOfAdUnitsInitialised())
        AdmonMediation.instance.mediation.trackAd(
            "multiple_w2e", "ad_unit_init",
            numberOfAdUnits, trackF, trackG, trackS
        )
    }

    override fun onAdHiddenLogic(adUnitName: String) {
        Logger.d(
            "Mediation: Max:", "MaxMultipleRewardedVideos: Rewarded Video hidden $adUnitName"
        )
        // The unit is looked up through the controller, not this class's filtered getter.
        val videoAdUnit = _maxController.getAdUnitForName(adUnitName)
        if (videoAdUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleRewardedVideos: adUnit not present for rewarded video in onAdHidden"
            )
            return
        }

        val currentTimestamp = MediationUtil.getCurrentTimestamp()
        // The difference between the current timestamp and the view timestamp stored by
        // onAdDisplayedProperties through setViewTimeStamp.
        val timeSinceGameShow = (currentTimestamp - videoAdUnit.adTimeSinceView)
        // Grant when the video was watched through, or it stayed on screen long enough
        val alwaysGrantReward =
            ((this.videoSeenCompletely && (timeSinceGameShow >= 5L)) || (timeSinceGameShow > 15L) || (this.videoSeenCompletely &&
                    (videoAdUnit.mediationAdType == 1)))
        if (alwaysGrantReward) {
            val rewardData =
                (videoAdUnit.adUnitId + "@" + videoAdUnit.name + "@" + videoAdUnit.waterFallName
                        + "@" + videoAdUnit.retryCount + "@" + videoAdUnit.gameViewRequestCount)
            AdmonMediation.instance.mediation
                .trackAdWithAdUnit(
                    videoAdUnit, "grant", "",
                    videoAdUnit.loadedNetwork, rewardData
                )
            // Reset only inside the grant branch, so the next video must be rewarded again before
            // it can qualify through videoSeenCompletely.
            this.videoSeenCompletely = false
        }

        // "video_completed" is tracked on every hide, granted or not. Its fourth field is
        // requestCount, where the grant string uses retryCount.
        val videoCompleteData = (videoAdUnit.adUnitId + "@" + videoAdUnit.name + "@"
                + videoAdUnit.waterFallName + "@" + videoAdUnit.requestCount + "@"
                + videoAdUnit.gameViewRequestCount)
        AdmonMediation.instance.mediation
            .trackAdWithAdUnit(
                videoAdUnit, "video_completed",
                "", videoAdUnit.loadedNetwork, videoCompleteData
            )
        AdmonMediation.instance.applicationData.setLastRewardedVideoCloseTime()

        // The double-bang throws if no decision maker is set, after all tracking above has already
        // been sent. The grant decision goes with the hide event.
        AdmonMediation.instance.mediation
            .singleMediationDecisionMaker!!.onAdHidden("REWARDED", alwaysGrantReward)
    }

    /**
     * A missing ad unit returns early and leaves videoSeenCompletely unchanged. Otherwise
     * "grant_approved" is tracked before the flag is set, so a later onAdHiddenLogic can grant
     * through the completion path.
     */
    override fun onUserRewardedLogic(adUnitName: String) {
        val videoAdUnit = _maxController.getAdUnitForName(adUnitName)
        if (videoAdUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleRewardedVideos: adUnit not present  in onUserRewarded. AdUnitName - $adUnitName"
            )
            return
        }
        val rewardData =
            videoAdUnit.adUnitId + "@" + videoAdUnit.name + "@" + videoAdUnit.retryCount + "@" + videoAdUnit.gameViewRequestCount
        AdmonMediation.instance.mediation
            .trackAdWithAdUnit(videoAdUnit, "grant_approved","","", rewardData)
        this.videoSeenCompletely = true
    }



    /**
     * Records the view and the show time, which onAdLoaded later subtracts as the time since the
     * last rewarded show. It then notifies the decision maker, passes grantApprovedData to the
     * optional feature listener, and marks "RV" as the screen after app pause.
     */
    override fun onAdDisplayedLogic(adUnitName: String) {
        AdmonMediation.instance.applicationData.setRewardedVideoView(true)
        AdmonMediation.instance.applicationData.setLastRewardedVideoShowTime()
        AdmonMediation.instance.mediation
            .singleMediationDecisionMaker!!.onAdDisplayed("REWARDED")
        AdmonMediation.instance.featureListeners?.rvAfterRewardData(
            AdmonMediation.instance.featureController.grantApprovedData.toString()
        )

        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause =
            "RV"
    }

    /**
     * Only forwards the failure. The unit's state is reset separately in
     * onAdDisplayFailedProperties.
     */
    override fun onAdDisplayFailedLogic(adUnitName: String, error: String) {
        AdmonMediation.instance.mediation
            .singleMediationDecisionMaker!!.onAdDisplayFailed("REWARDED", error)
    }

    override fun onAdClickedLogic(adUnitName: String) {
        AdmonMediation.instance.mediation
            .singleMediationDecisionMaker!!.onAdClicked("REWARDED")
    }


    /**
     * Non-AdUnitRv units are ignored. loadInProgress is cleared and written back before counting,
     * so the counts below see this unit as no longer loading.
     */
    override fun onAdLoaded(loadedAdUnit: AdUnit) {
        if (loadedAdUnit !is AdUnitRv) {
            return
        }

        loadedAdUnit.loadInProgress = false
        updateNameToAdUnitMap(loadedAdUnit.name, loadedAdUnit)

        val cachingData = fullScreenAdsCachingController.calculateAndGetCachingBucketData()
        // The value is -1 when the caching controller returns no bucket data.
        val currentSessionBucketIndex = cachingData?.bucketIndex ?: -1

        val rvAdUnitsLoaded = getNumberOfAdUnitsLoaded()
        val rvAdUnitsInitialised = getNumberOfAdUnitsInitialised()
        val rvBackFillAdUnit = _maxController.getAdUnitForName("RV_BACKFILL")
        val backFillLoaded = AdmonMediation.instance.mediation.isAdAvailable(rvBackFillAdUnit)
        val totalAdUnitsAvailableToShow = fullScreenAdsCachingController.maxAdUnitsForSession

        // The format is "loaded@initialised@backfill available@session max", for example
        // "2@3@true@4".
        val numberOfAdUnits =
            ("" + rvAdUnitsLoaded + "@" + rvAdUnitsInitialised + "@"
                    + backFillLoaded + "@" + totalAdUnitsAvailableToShow)

        val currenTimeStamp = MediationUtil.getCurrentTimestamp()

        // The fields are request age, time since the last rewarded show, retry count tracked at
        // request, and request id.
        val timeSinceAdUnitRequest =
            loadedAdUnit.adTimeSinceRequest.toString() + "@" + (currenTimeStamp - AdmonMediation.instance.applicationData.getLastRewardedVideoShowTime()) + "@" + loadedAdUnit.retryCountTrackingAtRequest + "@" + loadedAdUnit.adUnitRequestId

        var data =
            loadedAdUnit.loadedNetwork + "@" + (1000 * loadedAdUnit.revenue) + "@" + (if (loadedAdUnit.cpmCeil.isEmpty()) "1000.0" else loadedAdUnit.cpmCeil) + "@" + (loadedAdUnit.cpmCeil != "" && loadedAdUnit.cpmCeil != "1000.0") + "@" + (if (loadedAdUnit.cpmFloor.isEmpty()) "0.0" else loadedAdUnit.cpmFloor) + "@" + (loadedAdUnit.cpmFloor != "" && loadedAdUnit.cpmFloor != "0.0") + "@" + loadedAdUnit.requestBucket + "@" + currentSessionBucketIndex + "@" + loadedAdUnit.userAvgCpmAtRequest + "@" + loadedAdUnit.floorType + "@" + loadedAdUnit.cpmFloorMultiplier + "@" + loadedAdUnit.ceilType + "@" + loadedAdUnit.cpmCeilMultiplier
        var keyValuePairList: String = loadedAdUnit.adUnitId + "@" + loadedAdUnit.name + "@" + highestAdjustedCpmKeyValue
        AdmonMediation.instance.mediation
            .trackAd("multiple_w2e", "load",numberOfAdUnits, timeSinceAdUnitRequest, data, keyValuePairList)
        // Retry counters are reset only after the load tracking has reported them, and the unit is
        // written back a second time to store the reset.
        loadedAdUnit.resetRetryCount()
        loadedAdUnit.resetRetryCountTracking()
        updateNameToAdUnitMap(loadedAdUnit.name, loadedAdUnit)

        AdmonMediation.instance.mediation
            .singleMediationDecisionMaker!!.onAdLoaded("REWARDED")
    }


    /**
     * Unlike onAdLoaded, any AdUnit type is accepted, the retry counters are not reset, and no
     * decision maker is notified.
     */
    override fun onAdLoadFailed(adUnit: AdUnit) {
        adUnit.loadInProgress = false
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)

        val cachingData = fullScreenAdsCachingController.calculateAndGetCachingBucketData()
        val currentSessionBucketIndex = cachingData?.bucketIndex ?: -1

        val rvAdUnitsLoaded = getNumberOfAdUnitsLoaded()
        val rvAdUnitsInitialised = getNumberOfAdUnitsInitialised()
        val rvBackFillAdUnit = _maxController.getAdUnitForName("RV_BACKFILL")
        val backFillLoaded = AdmonMediation.instance.mediation.isAdAvailable(rvBackFillAdUnit)
        val totalAdUnitsAvailableToShow = fullScreenAdsCachingController.maxAdUnitsForSession

        val numberOfAdUnits =
            ("" + rvAdUnitsLoaded + "@" + rvAdUnitsInitialised + "@"
                    + backFillLoaded + "@" + totalAdUnitsAvailableToShow)

        val timeSinceAdUnitRequest =
            ("" + adUnit.adTimeSinceRequest + "@" + adUnit.retryCountTrackingAtRequest
                    + "@" + adUnit.adUnitRequestId)

        // Ceiling and floor are reported raw, without defaults. The flags rule out only "0.0" and
        // "1000.0", so an empty ceiling or floor reports true here.
        val data =
            ("" + adUnit.cpmCeil + "@" + (adUnit.cpmCeil != "0.0" && adUnit.cpmCeil != "1000.0") +
                    "@" + adUnit.cpmFloor + "@" + (adUnit.cpmFloor != "0.0")
                    + "@" + adUnit.requestBucket + "@" + currentSessionBucketIndex
                    + "@" + adUnit.userAvgCpmAtRequest + "@" + adUnit.floorType +
                    "@" + adUnit.cpmFloorMultiplier + "@" + adUnit.ceilType +
                    "@" + adUnit.cpmCeilMultiplier)

        val keyValuePairList =  adUnit.adUnitId + "@" + adUnit.name + "@" + highestAdjustedCpmKeyValue
        AdmonMediation.instance.mediation.trackAd(
            "multiple_w2e", "load_fail",
            numberOfAdUnits, timeSinceAdUnitRequest, data, keyValuePairList
        )
    }

    /**
     * Zeroing revenue and clearing loaded removes the shown unit from the loaded counts, the CPM
     * string and highestAdjustedCpmKeyValue. The view timestamp set here is the base for
     * onAdHiddenLogic's elapsed time.
     */
    override fun onAdDisplayedProperties(adUnit: AdUnit) {
        adUnit.revenue = 0.0
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Same reset as after a display, but the view count and view timestamp are left unchanged.
     */
    override fun onAdDisplayFailedProperties(adUnit: AdUnit) {
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    override fun onUserRewardedProperties(adUnitName: String) {}

    /**
     * Destroys the platform object, clears the unit's state, then recreates the ad object at once.
     * The empty tracking data and the false flag mean no init tracking is sent.
     */
    override suspend fun destroyAd(adUnit: AdUnit,reason: String) {
        if (adUnit !is AdUnitRv) {
            return
        }
        _maxController.maxPlatform.videoDestroy(adUnit)
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        initializeAdUnit(adUnit.name, "", false)
    }

    override fun initializeAdUnit(adUnitName: String, trackingData: String, reInitialisation: Boolean) {
        // Returns silently unless the name resolves to an AdUnitRv.
        val maxAdUnit = getAdUnitForName(adUnitName) as? AdUnitRv ?: return

        _maxController.maxPlatform.videoCreateAdObj(maxAdUnit)
        // Init tracking is sent only on a re-initialisation that carries valid tracking data.
        if (MediationUtil.isValidString(trackingData) && reInitialisation) {
            sendInitTracking(
                "success",
                maxAdUnit.adUnitId + "@" + maxAdUnit.name,
                trackingData
            )
        }
    }

    override fun isAvailable(adUnitName: String): Boolean {
        val adUnit = (getAdUnitForName(adUnitName)) as? AdUnitRv
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleRewardedVideos: adUnit not present for rewarded video in isAvailable $adUnitName"
            )
            return false
        }
        // Requires both the stored loaded flag and the platform's own readiness check.
        return adUnit.loaded && _maxController.maxPlatform.videoIsReady(adUnit)
    }

    override fun show(adUnitName: String): Boolean {
        val adunit = (getAdUnitForName(adUnitName)) as? AdUnitRv
        if (adunit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleRewardedVideos: adUnit not present for rewarded video in load $adUnitName"
            )
            return false
        }
        // The availability check looks the unit up again by name before the platform shows it. The
        // result of videoShow is returned as is.
        if (isAvailable(adUnitName)) {
            return _maxController.maxPlatform.videoShow(adunit)
        } else {
            return false
        }
    }

    override fun createAdUnit(name: String, adUnitId: String?): AdUnit? {
        // Both the name and the id must be valid strings, or no unit is created.
        if (!MediationUtil.isValidString(name)) {
            return null
        }
        if (!MediationUtil.isValidString(adUnitId)) {
            return null
        }
        val adUnit = AdUnitRv(
            name,
            3, 3,
            adUnitId!!, "w2e", 1
        )
        return adUnit
    }

    override fun setDynamicBidsAndLoadAd(adUnitName: String, reason: String): Boolean {
        val maxAdUnit = (getAdUnitForName(adUnitName)) as? AdUnitRv
        if (maxAdUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleRewardedVideos: adUnit not present for rewarded video in load $adUnitName"
            )
            return false
        }

        // The type "no_ceil" sends a null ceiling, and "no_floor" below sends a null floor. Any
        // other type sends the stored string.
        val ceil = if (maxAdUnit.ceilType == "no_ceil") null else maxAdUnit.cpmCeil
        val floor = if (maxAdUnit.floorType == "no_floor") null else maxAdUnit.cpmFloor

        _maxController.maxPlatform.videoSetDynamicBids(maxAdUnit, ceil, floor, true)
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleRewardedVideos: setting ceil: $ceil and floor: $floor"
        )

        // Request state is marked and written back before the platform load, so the unit counts as
        // in progress while it loads.
        maxAdUnit.loadInProgress = true
        maxAdUnit.setRequestTimeStamp()
        maxAdUnit.updateDataBeforeRequest(reason, true)
        updateNameToAdUnitMap(maxAdUnit.name, maxAdUnit)

        AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()

        // If the platform refuses the load, only loadInProgress is rolled back. The request
        // timestamp and the pre-request data stay updated, and no request tracking is sent.
        if (!_maxController.maxPlatform.videoLoad(maxAdUnit, _maxController.maxAmazon.isRewardedVideoEligible)) {
            maxAdUnit.loadInProgress = false
            updateNameToAdUnitMap(maxAdUnit.name, maxAdUnit)
            return false
        }

        ExternalCustomAdapterController.instance.processLoadAdEvent(
            maxAdUnit.adUnitId, 3
        )

        // The ceiling counts as set only when it is neither "0.0" nor "1000.0". The floor applies
        // the same two exclusions.
        val isCeilValid =
            MediationUtil.isValidString(maxAdUnit.cpmCeil) && (maxAdUnit.cpmCeil != "0.0" && maxAdUnit.cpmCeil != "1000.0")
        val isFloorValid =
            MediationUtil.isValidString(maxAdUnit.cpmFloor) && (maxAdUnit.cpmFloor != "0.0" && maxAdUnit.cpmFloor != "1000.0")

        val rvAdUnitsLoaded = getNumberOfAdUnitsLoaded()
        val rvAdUnitsInitialised = getNumberOfAdUnitsInitialised()
        val rvBackFillAdUnit = _maxController.getAdUnitForName("RV_BACKFILL")
        val backFillLoaded = AdmonMediation.instance.mediation.isAdAvailable(rvBackFillAdUnit)
        val totalAdUnitsAvailableToShow = fullScreenAdsCachingController.maxAdUnitsForSession

        val numberOfAdUnits =
            ("" + rvAdUnitsLoaded + "@" + rvAdUnitsInitialised + "@"
                    + backFillLoaded + "@" + totalAdUnitsAvailableToShow)

        val data =
            maxAdUnit.retryCount.toString() + "@" + maxAdUnit.adUnitRequestId

        val requestList =
            (maxAdUnit.requestBucket.toString() + "@" + maxAdUnit.cpmCeil + "@" + isCeilValid + "@" +
                    maxAdUnit.cpmFloor + "@" + isFloorValid + "@" + maxAdUnit.userAvgCpmAtRequest + "@" + maxAdUnit.floorType + "@" +
                    maxAdUnit.cpmFloorMultiplier + "@" + maxAdUnit.ceilType + "@" + maxAdUnit.cpmCeilMultiplier)

        val keyValuePairList = maxAdUnit.adUnitId + "@" + maxAdUnit.name + "@" + highestAdjustedCpmKeyValue
        AdmonMediation.instance.mediation
            .trackAd(
                "multiple_w2e", "request",
                numberOfAdUnits, data, requestList, keyValuePairList
            )


        val loadData = ((if ((maxAdUnit.retryCount > 1)) "retry" else "fresh") +
                "@" + maxAdUnit.cpmCeil + "@"
                + maxAdUnit.cpmFloor)

        // The two middle fields are sent empty, giving "adUnitId@@@requestCount".
        val loadinfo: String = maxAdUnit.adUnitId + "@" + "@" + "@" + maxAdUnit.requestCount

        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            maxAdUnit, "request",
            maxAdUnit.adTimeSinceView.toString(), loadData, loadinfo
        )

        return true
    }

    /**
     * Passes the caller's four fields through unchanged as the "ad_destroy" event.
     */
    override fun sendDestroyTracking(trackO: String, trackF: String, trackG: String, trackS: String) {
        AdmonMediation.instance.mediation.trackAd(
            "multiple_w2e", "ad_destroy", trackO,
            trackF, trackG, trackS
        )
    }



}
