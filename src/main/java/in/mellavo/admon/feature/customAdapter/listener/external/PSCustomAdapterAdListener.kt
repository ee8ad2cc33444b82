/*
 * Runs a waterfall for one ad type: it walks an ordered list of placements, requests them one at a
 * time, and keeps a small pool of loaded ads for display, reporting each step through
 * sendPSCustomAdapterTracking. startWaterfall opens an iteration under a lock and picks a start
 * index from the historic CPM ceiling. It then hands off to a coroutine from
 * createMainWaterfallScheduler, which calls loadNextPlacement at each configured gap. Network
 * callbacks move requests from liveRequests to loadedRequests (onAdLoaded) or drop them
 * (onAdLoadFailed). The end of the list, the floor or an already-loaded placement closes the
 * iteration through handleWaterFallCompletion, and display, close, expiry and not-shown events
 * call restartWaterfall. isWFRunning is the shared flag that keeps one iteration active at a time.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.config.runtime.CustomAdapterRuntimes
import `in`.mellavo.admon.feature.customAdapter.config.userData.CustomAdapterUserData
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.NetworkInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * adType is fixed per instance and is the key for every runtimes lookup and for the tracking name.
 */
abstract class PSCustomAdapterAdListener(protected val adType: Int) {
    /**
     * Settings are fetched from this object each time they are needed rather than cached. The only
     * exception is the start-time gap, which init copies into scheduleInitialDelay.
     */
    protected val runtimes: CustomAdapterRuntimes
    /**
     * The request whose ad is being shown; the display callbacks and getShownPlacementCpm treat
     * null as nothing shown.
     */
    protected var currentShownRequest: Pair<PlacementInfo, NetworkInterface>? = null
    /**
     * Placements in waterfall order. A null or empty list makes startWaterfall return, and
     * loadNextPlacement returns without loading while it is null.
     */
    var currentWFConfig: List<PlacementInfo>? = null
    /**
     * Index of the placement last handled. It starts at -1 and loadNextPlacement increments it
     * before use, so -1 means the next request is position 0.
     */
    protected var currentWFRequestIndex: Int
    /**
     * Request id of the running iteration, read from user data after startWaterfall increments it;
     * it is -1 until the first start.
     */
    var currentWFRid: Int
    /**
     * True from startWaterfall until a load success or handleWaterFallCompletion. The scheduler
     * loop stops once it is false, and restartWaterfall does nothing while it is true.
     */
    protected var isWFRunning: Boolean = false
    /**
     * Set by startWaterfall and cleared when the iteration's first request is actually sent.
     */
    var isFreshWaterfallStart: Boolean = false
    /**
     * Requests sent to a network and not yet loaded, oldest first; loadNextPlacement evicts from
     * the front when the live limit is reached.
     */
    protected val liveRequests: MutableList<Pair<PlacementInfo, NetworkInterface>>
    /**
     * Loaded requests waiting to be shown; onAdLoaded trims the cheapest one once there are more
     * than two.
     */
    protected val loadedRequests: MutableList<Pair<PlacementInfo, NetworkInterface>>
    /**
     * Pending expiry jobs per loaded request, created in onAdLoaded and cancelled through
     * cancelScheduledDestroy.
     */
    protected val scheduledDestroy: HashMap<Pair<PlacementInfo, NetworkInterface>, Job>
    /**
     * Tracking strings attached to click, view and close events; both are cleared after a display
     * failure or a close.
     */
    protected var reqTrackS: String = ""
    protected var reqTrackF: String = ""
    /**
     * The running scheduler coroutine. It is cancelled on load success, at iteration end, and
     * before a new scheduler is created.
     */
    protected var mainScheduler: Job? = null
    /**
     * Per-iteration records keyed "placementId::rid" with value "elapsed::reason". They are
     * cleared at each iteration start and read back by fireWaterFallIterationTracking.
     */
    val requestTrackingDetails:  HashMap<String, String>
    /**
     * Ordered result entries per ad unit, appended by appendPsIdLoadStatus; the LinkedHashMap
     * keeps ad units in insertion order.
     */
    val psIdLoadStatus:MutableMap<String, MutableList<String>>
    /**
     * Requests listed here get a higher not-shown threshold in incrementAdNotShownAndDestroy.
     */
    val adUnitsLoadAcknowledged: MutableList<Pair<PlacementInfo, NetworkInterface>> = mutableListOf()
    /**
     * Request-id snapshots. wFRidAtRequestExternal follows currentWFRid after each iteration
     * report, wFRidAtConsumption is updated on fresh restarts, and wFRidAtSessionStart keeps the
     * value read in init. sendRequestCompareTracking reports their differences.
     */
    var wFRidAtRequestExternal: Int
    var wFRidAtConsumption: Int
    var wFRidAtSessionStart: Int
    /**
     * Average CPM fetched at each start; the value -1.0 disables both the ceiling and the floor
     * checks.
     */
    var historicCpm: Double
    /**
     * Set when the last iteration ran past the end of the list or hit the floor; the next start is
     * then reported as retry_iteration.
     */
    var prevIterationWFEndReached: Boolean = false
    var wFStartTime: Long = 0
    /**
     * Index after the ceiling was applied, used to turn absolute indices into positions within the
     * iteration.
     */
    var wFStartRequestIndex: Int
    /**
     * Holds new_iteration or retry_iteration once the first request of an iteration is sent, and
     * is reported again by sendWFLoadFailTracking.
     */
    var wFTypeOnStart: String = ""
    /**
     * Seconds to wait before the first request of the next started iteration; startWaterfall grows
     * it and onAdLoaded resets it.
     */
    protected var scheduleInitialDelay: Int = 0

    init {
        this.psIdLoadStatus = LinkedHashMap()
        historicCpm = -1.0
        runtimes = CustomAdapterController.instance.customAdapterRuntimes
        liveRequests = ArrayList()
        loadedRequests = ArrayList()
        currentWFRequestIndex = -1
        currentWFRid = -1
        wFStartRequestIndex = -1
        requestTrackingDetails = HashMap()
        scheduledDestroy = HashMap()
        // All three snapshots start at the stored id for this ad type, so wFRidAtRequestExternal
        // minus wFRidAtSessionStart is zero until the first iteration is reported.
        val rid =
            CustomAdapterController.instance.customAdapterUserData.getExternalWFRequestIdForAdType(
                adType
            )
        this.wFRidAtSessionStart = rid
        wFRidAtRequestExternal = rid
        this.wFRidAtConsumption = rid
        scheduleInitialDelay = runtimes.getExternalFlowWaterfallStartTimeGap(adType)
    }

    /**
     * Records one placement result for an ad unit. The first result for a unit also sends a
     * successful request_ping, so that ping fires once per unit until resetPsIdRequestData removes
     * its list.
     */
    fun appendPsIdLoadStatus(
        maxAdUnitId: String,
        psPlacementId: String,
        isSuccess: Boolean,
        timeElapsed: Long
    ) {
        try {
            var statusList = psIdLoadStatus[maxAdUnitId]
            if (statusList == null) {
                statusList = ArrayList()
                CustomAdapterController.instance.sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    this.adTypeTrackingName,
                    "request_ping",
                    "",
                    "success",
                    "",
                    maxAdUnitId + "@" + psPlacementId + "@" + this.getEncodedRequestIdForAdUnit(
                        maxAdUnitId
                    ) + "@"
                )
            }
            // Stored as "placementId::true|false::elapsed", the format that sendRequestTracking
            // splits on "::"; for example ("u1", "p9", true, 120) appends "p9::true::120".
            statusList.add(
                (psPlacementId + "::" +
                        if (isSuccess) "true" else "false") +
                        "::" + timeElapsed
            )
            // Storing the list is only needed when it was just created; an existing list has
            // already been changed in place.
            psIdLoadStatus[maxAdUnitId] = statusList
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception("mediation log: max: customAdapter: external: appendPsIdLoadStatus: error: " + exception)
            )
        }
    }

    /**
     * Runs once per scheduler tick: it advances to the next placement and either closes the
     * iteration or requests that placement. The checks run in this order: null config, end of
     * list, already loaded, floor, then the live-request limit. An iteration therefore ends before
     * any eviction happens.
     */
    protected open suspend fun loadNextPlacement() {
        Logger.d(
            "Debug:",
            "mediation log: max: customAdapter: starting placement load."
        )
        // Incremented before any check, so after the list end the index equals the list size,
        // which sendWFLoadFailTracking uses to count placements.
        currentWFRequestIndex++

        if (currentWFConfig == null) {
            return
        }
        if (currentWFRequestIndex >= currentWFConfig!!.size) {
            this.prevIterationWFEndReached = true
            this.handleWaterFallCompletion()
            return
        }

        // Reaching a placement that is already loaded ends the iteration without setting
        // prevIterationWFEndReached, so the next start reports new_iteration.
        if (this.isPlacementLoaded(currentWFConfig!!.get(currentWFRequestIndex))) {
            this.handleWaterFallCompletion()
            return
        }

        // With historicCpm 4.0 and a floor multiplier of 0.5 the floor is 2.0, so a placement
        // priced 1.5 ends the iteration. A value of -1.0 on either side skips the check.
        val requiredCeilMultiplier: Double =
            runtimes.getExternalFlowFloorMultiplier(adType)
        Logger.d(
            "customAdapter: ",
            "mediation log: max: customAdapter: historicCpm: Checking floor: Floor value: " + (this.historicCpm * requiredCeilMultiplier) + " current cpm: " + currentWFConfig!!.get(
                currentWFRequestIndex
            ).cpm
        )
        // Placements priced below the floor end the current iteration.
        if (!(this.historicCpm == -1.0 || requiredCeilMultiplier == -1.0) && currentWFConfig!!.get(
                currentWFRequestIndex
            ).cpm < (this.historicCpm * requiredCeilMultiplier)
        ) {
            this.prevIterationWFEndReached = true
            this.handleWaterFallCompletion()
            return
        }

        // At the live limit only the oldest request is recorded as live_request_threshold and
        // destroyed, one per tick. For example, with a limit of 2 and two live requests, the first
        // is dropped before the third is sent.
        if (liveRequests.size >= runtimes.getExternalFlowMaxLiveRequest(adType)) {
            val oldestRequest = liveRequests.firstOrNull()
            if (oldestRequest != null) {
                this.createRequestTrackingDetails(
                    oldestRequest.first.placementId,
                    currentWFRid,
                    MediationUtil.getTimeDifference(oldestRequest.second.getLoadRequestTime()),
                    "live_request_threshold"
                )

                this.destroyRequest(oldestRequest, false, "")
            }
        }

        // Only the first placement actually requested in an iteration sends
        // request_external_start; an iteration that ends before any request keeps the flag set.
        if (this.isFreshWaterfallStart) {
            this.wFTypeOnStart =
                if (this.prevIterationWFEndReached) "retry_iteration" else "new_iteration"
            CustomAdapterController.instance.sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                this.adTypeTrackingName,
                "request_external_start",
                this.currentWFConfig!!.get(this.currentWFRequestIndex).placementId,
                "",
                this.wFTypeOnStart,
                this.currentWFRid.toString()
            )
            this.isFreshWaterfallStart = false
        }
        // Cleared after the start type has been chosen, so the retry mark only affects the first
        // request of the following iteration.
        this.prevIterationWFEndReached = false
        this.loadAdForPlacement(currentWFConfig!!.get(currentWFRequestIndex))
    }

    /**
     * Drops an ad unit's recorded results. stack_cleared is sent only when a list existed, so
     * repeated calls report once.
     */
    fun resetPsIdRequestData(maxAdUnitId: String) {
        if (psIdLoadStatus.remove(maxAdUnitId) != null) {
            CustomAdapterController.instance.sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                this.adTypeTrackingName,
                "stack_cleared",
                "",
                "",
                "",
                maxAdUnitId + "@@" + this.getEncodedRequestIdForAdUnit(maxAdUnitId) + "@@"
            )
        }
    }

    /**
     * Stops a pending expiry for a request; when no entry exists, both steps do nothing.
     */
    protected fun cancelScheduledDestroy(requestInfo: Pair<PlacementInfo, NetworkInterface>) {
        val job = scheduledDestroy[requestInfo]
        job?.cancel()
        scheduledDestroy.remove(requestInfo)
    }

    /**
     * Reports an ad unit's recorded results as one request event, with placement ids, outcomes and
     * times each joined by "@" in recording order. With no list, a failed request_ping is sent
     * instead, carrying whether any placement was called.
     */
    fun sendRequestTracking(
        maxAdUnitId: String,
        isAtLeastOnePlacementCalled: Boolean
    ) {
        try {
            val maxRequestStatusArray = psIdLoadStatus[maxAdUnitId]
            var sourceString = ""
            if (maxRequestStatusArray == null) {
                sourceString = maxAdUnitId + "@@" +
                        this.getEncodedRequestIdForAdUnit(maxAdUnitId) + "@"
                CustomAdapterController.instance.sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    this.adTypeTrackingName,
                    "request_ping",
                    "", "fail",
                    if (isAtLeastOnePlacementCalled) "true" else "false",
                    sourceString
                )
                return
            }
            var pidList: MutableList<String> = ArrayList()
            var statList: MutableList<String> = ArrayList()
            var timeList: MutableList<String> = ArrayList()
            var maxCPMWinningPid = ""

            // Entries with fewer than three parts are skipped. The winning id is the last
            // successful entry: p1::false, p2::true, p3::true give p3.
            for (requestStatus in maxRequestStatusArray) {
                val statusArray =
                    requestStatus.split("::")
                if (statusArray.size >= 3) {
                    pidList.add(statusArray[0])
                    statList.add(statusArray[1])
                    timeList.add(statusArray[2])
                    if (statusArray[1].equals("true")) {
                        maxCPMWinningPid = statusArray[0]
                    }
                }
            }
            // The reported CPM is that of the highest-priced loaded request, or "0" when none is
            // loaded, regardless of which entry won above.
            val loadedRequest = maxCpmLoadedRequest
            val maxCPM =
                if (loadedRequest != null)
                    loadedRequest.first.cpm.toString()
                else "0"
            sourceString = maxAdUnitId + "@" + maxCPMWinningPid + "@" + this.getEncodedRequestIdForAdUnit(
                maxAdUnitId
            ) + "@" + maxCPM
            CustomAdapterController.instance.sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                this.adTypeTrackingName,
                "request",
                pidList.joinToString("@"),
                statList.joinToString("@"),
                timeList.joinToString("@"),
                sourceString
            )
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(exception)
        }
    }

    /**
     * Reports which loaded placement served the ad unit: its network name, configured CPM and
     * placement id, next to the ad unit, PS placement id and encoded request id.
     */
    fun sendLoadMaxSuccessTracking(
        maxAdUnitId: String,
        psPlacementId: String, requestInfo: Pair<PlacementInfo, NetworkInterface>
    ) {
        try {
            CustomAdapterController.instance.sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                this.adTypeTrackingName,
                "load_max",
                requestInfo.first.networkName,
                "",
                requestInfo.first.cpm.toString(),
                (maxAdUnitId + "@" + psPlacementId + "@" + this.getEncodedRequestIdForAdUnit(
                    maxAdUnitId
                ) + "@" +
                        requestInfo.first.placementId)
            )
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception("mediation log: max: customAdapter: external: sendLoadMaxSuccessTracking: error: " + exception)
            )
        }
    }

    /**
     * Takes a snapshot of the loaded pool for an ad unit: network names and CPMs in list order
     * with the status "true@count". An empty pool gives a single "-1" CPM and "false@0".
     */
    fun sendRequestCompareTracking(adUnitId: String) {
        try {
            var networkNamesList: MutableList<String> = ArrayList()
            var cpmList: MutableList<String> = ArrayList()
            val loadStatus: String
            if (loadedRequests.isEmpty()) {
                cpmList.add("-1")
                loadStatus = "false@0"
            } else {
                for (requestObject in loadedRequests) {
                    networkNamesList.add(requestObject.first.networkName)
                    cpmList.add(requestObject.first.cpm.toString())
                }
                loadStatus = "true@" + loadedRequests.size
            }

            // The last field carries iterations reported since the session snapshot, iterations
            // started since the last fresh restart, and the ad unit's load count. For example,
            // session rid 10, request rid 13, consumption rid 15 and current rid 17 give "@3@2@"
            // before the count.
            CustomAdapterController.instance.sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                this.adTypeTrackingName,
                "request_compare",
                networkNamesList.joinToString("@"),
                cpmList.joinToString("@"),
                loadStatus,
                adUnitId + "@@" +
                        this.getEncodedRequestIdForAdUnit(
                            adUnitId
                        ) +
                        "@" + (wFRidAtRequestExternal - wFRidAtSessionStart) +
                        "@" + (currentWFRid - wFRidAtConsumption) +
                        "@" +
                        ExternalCustomAdapterController.instance.getLoadCountForAdUnit(
                            adUnitId
                        )
            )
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception("mediation log: max: customAdapter: external: sendRequestCompareTracking: error: " + exception)
            )
        }
    }

    /**
     * The encoded id from user data appears in every ad-unit tracking string built here.
     */
    fun getEncodedRequestIdForAdUnit(maxAdUnitId: String): String {
        return CustomAdapterController.instance.customAdapterUserData
            .getEncodedRequestIdForAdUnit(maxAdUnitId)
    }

    /**
     * Recomputed from adType on each read.
     */
    protected val adTypeTrackingName: String
        get() = MediationUtil.getTrackAdType(adType)

    /**
     * Keyed by placement and request id, so a second record for the same placement in the same
     * iteration replaces the first.
     */
    protected fun createRequestTrackingDetails(
        placementId: String,
        rID: Int,
        TT: Long,
        reason: String
    ) {
        try {
            requestTrackingDetails.put(
                placementId + "::" + rID,
                TT.toString() + "::" + reason
            )
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: createRequestTrackingDetails: error: " + exception
                )
            )
        }
    }

    abstract fun destroyRequest(
        requestObject: Pair<PlacementInfo, NetworkInterface>,
        isLoadedIgnore: Boolean,
        destroyReason: String
    ): Boolean

    /**
     * Reports one iteration. It walks the config in order and collects every placement that has a
     * record for rID, along with its time and reason; success is true if any reason is
     * load_success. It also moves wFRidAtRequestExternal to the current id.
     */
    protected fun fireWaterFallIterationTracking(rID: Int) {
        try {
            var phIDList: MutableList<String> = ArrayList()
            var TTList: MutableList<String> = ArrayList()
            var RNList: MutableList<String> = ArrayList()
            var successRequest = false

            if (currentWFConfig != null) {
                for (requestInfo in currentWFConfig!!) {
                    val requestDetails =
                        requestTrackingDetails.get(requestInfo.placementId + "::" + rID)
                    if (requestDetails != null) {
                        val detailsArray: List<String?> = requestDetails.split("::")
                        if (detailsArray.size >= 2) {
                            phIDList.add(requestInfo.placementId)
                            TTList.add(detailsArray.get(0).toString())
                            RNList.add(detailsArray.get(1).toString())

                            if (detailsArray.get(1)
                                    .toString() == "load_success"
                            ) {
                                successRequest = true
                            }
                        }
                    }
                }
            }
            wFRidAtRequestExternal = currentWFRid
            val ceilMultiplier = runtimes.getExternalFlowCeilMultiplier(adType)
            val floorMultiplier = runtimes.getExternalFlowFloorMultiplier(adType)
            val ceil =
                if (ceilMultiplier == -1.0 || historicCpm == -1.0) -1.0 else (ceilMultiplier * historicCpm)
            val floor =
                if (floorMultiplier == -1.0 || historicCpm == -1.0) -1.0 else (floorMultiplier * historicCpm)
            CustomAdapterController.instance.sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                this.adTypeTrackingName,
                "request_external",
                phIDList.joinToString("@"),
                TTList.joinToString("@"),
                RNList.joinToString("@"),
                (rID.toString() + "@" + (if (successRequest) "true" else "false") +
                        "@" + (if (ceil == -1.0) "0@0" else "1@$ceil") +
                        "@" + (if (floor == -1.0) "0@0" else "1@$floor"))
            )
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception("mediation log: max: customAdapter: external: fireWaterFallIterationTracking: error: " + exception)
            )
        }
    }

    /**
     * Returns the first live request with this placement id, or null when it is not live, which
     * makes the load callbacks ignore late or unknown ids.
     */
    protected fun getLiveRequestForPlacementId(placementId: String): Pair<PlacementInfo, NetworkInterface>? {
        return liveRequests.firstOrNull { it.first.placementId == placementId }
    }

    /**
     * Highest configured CPM among loaded requests; on ties the earliest entry in list order wins,
     * and the result is null when the pool is empty.
     */
    protected open val maxCpmLoadedRequest: Pair<PlacementInfo, NetworkInterface>?
        get() {
            try {
                return loadedRequests.maxByOrNull { it.first.cpm }
            } catch (exception: Exception) {
                AdmonMediation.instance.admonConfig.logException(
                    Exception("mediation log: max: customAdapter: external: getMaxCpmLoadedRequest: error: " + exception)
                )
            }
            return null
        }

    /**
     * Lowest configured CPM, with ties going to the earliest entry; onAdLoaded destroys this one
     * when the pool grows past two.
     */
    protected open val minCpmLoadedRequest: Pair<PlacementInfo, NetworkInterface>?
        get() {
            try {
                return loadedRequests.minByOrNull { it.first.cpm }
            } catch (exception: Exception) {
                AdmonMediation.instance.admonConfig.logException(
                    Exception("mediation log: max: customAdapter: external: getMinCpmLoadedRequest: error: " + exception)
                )
            }
            return null
        }

    /**
     * Prefers the price the network reports for the shown ad and falls back to the configured CPM
     * when the network answers -1.0. A result of -1.0 here means nothing is shown.
     */
    fun getShownPlacementCpm(onAdLoadPrice: Int): Double {
        if (currentShownRequest == null) {
            return -1.0
        }
        var cpm: Double =
            currentShownRequest!!.second.getActualShownCpm(onAdLoadPrice)
        if (cpm == -1.0) {
            cpm = currentShownRequest!!.first.cpm
        }
        return cpm
    }

    /**
     * Closes the running iteration once, since the isWFRunning guard turns later calls into no-ops
     * until the next start. The flag is cleared before restartWaterfall, which would otherwise
     * return early. Passing false keeps wFRidAtConsumption unchanged.
     */
    protected suspend fun handleWaterFallCompletion() {
        if (!isWFRunning) {
            return
        }
        mainScheduler?.cancel()
        isWFRunning = false
        this.fireWaterFallIterationTracking(currentWFRid)
        this.sendWFLoadFailTracking()
        this.restartWaterfall(false)
    }

    /**
     * Matches by placement id, not by the pair, so a loaded placement is found whichever network
     * object holds it.
     */
    protected fun isPlacementLoaded(requestObject: PlacementInfo?): Boolean {
        if (loadedRequests.isEmpty() || requestObject == null) {
            return false
        }
        loadedRequests.forEach { iterRequestObject ->
            if (iterRequestObject.first.placementId == requestObject.placementId) {
                return true
            }
        }
        return false
    }

    abstract fun loadAdForPlacement(placementInfo: PlacementInfo)

    /**
     * Sends a click event with the shown network name, or an empty name when nothing is shown.
     */
    protected open fun onAdClicked() {
        val networkName =
            currentShownRequest?.first?.networkName ?: ""
        CustomAdapterController.instance.sendPSCustomAdapterTracking(
            "ps_custom_adapter_external",
            this.adTypeTrackingName,
            "click", networkName, "", "",
            reqTrackS
        )
    }

    /**
     * Reports the failure with the time since the shown ad loaded, then drops that request, clears
     * the tracking strings and starts a fresh restart so a new iteration can refill the pool.
     */
    protected open fun onAdDisplayFailed(errorMessage: String) {
        try {
            if (currentShownRequest != null) {
                val networkName: String = currentShownRequest!!.first.networkName
                val loadTimeDiff: String =
                    MediationUtil.getTimeDifference(currentShownRequest!!.second.getLoadSuccessTime()).toString()
                CustomAdapterController.instance.sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    this.adTypeTrackingName,
                    "view_fail", networkName, errorMessage,
                    loadTimeDiff, reqTrackS
                )
            }
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: " + this.adTypeTrackingName + ": onAdDisplayFailed: error: " + exception
                )
            )
        }

        // Runs outside the try block, so the request is destroyed and the waterfall restarted even
        // if the tracking call throws.
        if (currentShownRequest != null) {
            destroyRequest(this.currentShownRequest!!, false, "")
        }
        reqTrackS = ""
        reqTrackF = ""
        restartWaterfall(true)
    }

    /**
     * Reports the impression with the time since load, then decides whether to restart now or
     * leave the restart to onAdHidden.
     */
    protected open fun onAdDisplayed() {
        try {
            if (currentShownRequest != null) {
                val networkName: String = currentShownRequest!!.first.networkName
                val loadTimeDiff: String =
                    MediationUtil.getTimeDifference(currentShownRequest!!.second.getLoadSuccessTime()).toString()
                CustomAdapterController.instance.sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    this.adTypeTrackingName,
                    "view", networkName, reqTrackF,
                    loadTimeDiff, reqTrackS
                )
            }
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception("mediation log: max: customAdapter: external: " + this.adTypeTrackingName + ": onAdDisplayed: error: " + exception)
            )
        }
        // Restarts on display unless all of these hold: the ad type is not 2, restart-on-close is
        // enabled, and the network is listed in restartOnCloseNetworks. onAdHidden tests the
        // opposite, so for the same request and settings only one of the two restarts.
        if ((currentShownRequest != null) && (adType == 2 || !runtimes.getExternalFlowRestartOnCloseValue(
                adType
            ) || !MediationConstants.restartOnCloseNetworks.contains(
                currentShownRequest!!.first.networkName
            ))
        ) {
            restartWaterfall(true)
        }
    }

    /**
     * Reports the close, clears the tracking strings and destroys the shown request; it restarts
     * only in the case onAdDisplayed skipped.
     */
    protected open fun onAdHidden() {
        try {
            val networkName = currentShownRequest?.first?.networkName ?: ""
            CustomAdapterController.instance.sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                this.adTypeTrackingName,
                "close", networkName, "", "", reqTrackS
            )
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: " + this.adTypeTrackingName + ": onAdHidden: error: " + exception
                )
            )
        }
        reqTrackS = ""
        reqTrackF = ""
        if (currentShownRequest != null) {
            destroyRequest(this.currentShownRequest!!, false, "")
            if (adType != 2 && runtimes.getExternalFlowRestartOnCloseValue(
                    adType
                ) && MediationConstants.restartOnCloseNetworks.contains(
                    currentShownRequest!!.first.networkName
                )
            ) {
                restartWaterfall(true)
            }
        }
    }

    /**
     * Ignores placements that are not live. If the failed placement is the one most recently
     * requested, the scheduler restarts with no delay, so the next placement goes out at once
     * instead of after the request gap. Failures of older placements leave the timing alone.
     */
    fun onAdLoadFailed(placementId: String) {
        try {
            val requestObject = getLiveRequestForPlacementId(placementId)
            if (requestObject != null) {
                destroyRequest(requestObject, false, "")
            } else {
                return
            }
            // indexOf relies on PlacementInfo equality and gives -1 when the config is null.
            val requestObjInfIndex = this.currentWFConfig?.indexOf(requestObject.first) ?: -1

            if (requestObjInfIndex == this.currentWFRequestIndex) {
                this.createMainWaterfallScheduler(0)
            }

        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception("mediation log: max: customAdapter: external: onAdLoadFailed: error: " + exception)
            )
        }
    }

    /**
     * Handles a load success for a live placement; empty or unknown ids are ignored. It reports
     * the load, records the iteration, moves the request into the pool and stops the iteration.
     * Nothing more is requested until restartWaterfall runs.
     */
    open fun onAdLoaded(placementId: String) {
        if (placementId.isEmpty()) {
            return
        }
        Logger.d(
            "Debug:",
            "mediation log: customAdapter: external: ad load success received for: $placementId"
        )
        val requestObject = this.getLiveRequestForPlacementId(placementId) ?: return

        val wfConfig = this.currentWFConfig
        if (wfConfig != null) {
            // Position within this iteration: with the ceiling start at index 1 and the loaded
            // placement at index 2, idx is 1.
            val idx = (wfConfig.indexOf(requestObject.first)) - wFStartRequestIndex

            // Sent as "time since iteration start@time since this request", with associatedIds
            // formatted as "placementId@idx@rid".
            val timeInfo =
                (MediationUtil.getTimeDifference(this.wFStartTime)).toString() + "@" + MediationUtil.getTimeDifference(
                    requestObject.second.getLoadRequestTime()
                )
            val associatedIds = requestObject.first.placementId + "@" + idx + "@" + this.currentWFRid
            CustomAdapterController.instance.sendPSCustomAdapterTracking(
                "ps_custom_adapter_external",
                this.adTypeTrackingName,
                "load",
                requestObject.first.networkName, timeInfo,
                requestObject.first.cpm.toString(), associatedIds
            )
        }
        this.fireWaterFallIterationTracking(this.currentWFRid)
        // A zero delay makes the next iteration's scheduler request at once; startWaterfall then
        // resets the value to 1.
        this.scheduleInitialDelay = 0
        loadedRequests.add(requestObject)
        liveRequests.remove(requestObject)
        mainScheduler?.cancel()
        isWFRunning = false
        // A third loaded ad leads to the cheapest one being destroyed with reason max_ads_loaded.
        if (loadedRequests.size > 2) {
            val minCpmRequest = this.minCpmLoadedRequest
            if (minCpmRequest != null) this.destroyRequest(
                minCpmRequest,
                true,
                "max_ads_loaded"
            )
        }

        // Expiry job: after the flush time in seconds, the request is destroyed with reason
        // time_limit_threshold, and a true result from destroyRequest triggers a fresh restart.
        // The job is stored so cancelScheduledDestroy can stop it first.
        val destroyJob: Job = ExecutorUtil.launchDefault {
            delay(
                runtimes.getExternalFlowLoadedAdFlushTime(
                    adType
                ) * 1000L
            )
            if (this@PSCustomAdapterAdListener.destroyRequest(
                    requestObject,
                    true,
                    "time_limit_threshold"
                )
            ) {
                this@PSCustomAdapterAdListener.restartWaterfall(true)
            }
        }
        scheduledDestroy[requestObject] = destroyJob
    }


    /**
     * Starts a new iteration. A fresh restart first records the current id as consumed, and if an
     * iteration is still running the call stops there. Otherwise every live request is destroyed,
     * the index is reset to -1 and startWaterfall is called.
     */
    protected open fun restartWaterfall(isFreshRestart: Boolean) {
        if (isFreshRestart) {
            this.wFRidAtConsumption = this.currentWFRid
        }
        if (isWFRunning) {
            return
        }

        // Iterates over a copy so the loop does not depend on any changes destroyRequest makes to
        // liveRequests.
        val liveRequestCopy: MutableList<Pair<PlacementInfo, NetworkInterface>> =
            this.liveRequests.toList().toMutableList()
        for (liveRequestObject in liveRequestCopy) {
            destroyRequest(liveRequestObject, false, "")
        }

        Logger.d(
            "Debug:",
            "mediation log: max: customAdapter: external: restarting waterfall now"
        )
        this.currentWFRequestIndex = -1
        startWaterfall(false)
    }

    /**
     * Runs on a background coroutine. The synchronized block makes the running check, the
     * request-id increment and setting isWFRunning one step, so concurrent starts yield a single
     * iteration. A missing or empty config also returns here.
     */
    open fun startWaterfall(isFirstStart: Boolean) {
        ExecutorUtil.launchDefault {
            synchronized(this@PSCustomAdapterAdListener) {
            if (isWFRunning) {
                Logger.d(
                    "Debug:",
                    "mediation log: max: customAdapter: external: waterfall already running, returning.."
                )
                return@launchDefault
            }

            if (currentWFConfig == null) {
                Logger.d(
                    "Debug:",
                    "mediation log: max: customAdapter: external: config is empty, returning.."
                )
                return@launchDefault
            }

            if (currentWFConfig!!.isEmpty()) {
                Logger.d(
                    "Debug:",
                    "mediation log: max: customAdapter: external: config is empty, returning.."
                )
                return@launchDefault
            }

            this@PSCustomAdapterAdListener.clearPlacementDataForWaterFallIteration()
            val userData: CustomAdapterUserData =
                CustomAdapterController.instance.customAdapterUserData
            userData.incrementExternalWFRequestIdForAdType(adType)
            currentWFRid = userData.getExternalWFRequestIdForAdType(adType)
            isWFRunning = true
            }
            Logger.d(
                "Debug:",
                "mediation log: max: customAdapter: external: scheduling new waterfall iteration for adType: " + this@PSCustomAdapterAdListener.adTypeTrackingName
            )
            // Marks the start as fresh, so the scheduler stamps wFStartTime and the first request
            // sends request_external_start.
            this@PSCustomAdapterAdListener.isFreshWaterfallStart = true
            historicCpm =
                ExternalCustomAdapterController.instance.getHistoricCpmAverage(adType)
                    .toDouble()
            // The ceiling may move the index forward; the scheduler then requests the placement
            // after that index.
            this@PSCustomAdapterAdListener.incrementWFIndexForCeil()
            wFStartRequestIndex = currentWFRequestIndex
            // Uses the delay chosen at the previous start. After a first start the values in
            // seconds run 1, 2, 4, 8 and so on up to 64 across restarts with no load. A load sets
            // 0, which gives an immediate start followed by 1.
            this@PSCustomAdapterAdListener.createMainWaterfallScheduler(scheduleInitialDelay)
            // Doubles the delay before the next restart, capped at 64 seconds.
            scheduleInitialDelay =
                if (!isFirstStart && scheduleInitialDelay != 0) Math.min(scheduleInitialDelay * 2, 64) else 1
        }
    }

    /**
     * Skips the leading placements priced above historicCpm times the ceiling multiplier by moving
     * the index to the last of them; the scan stops at the first placement at or below the
     * ceiling. For example, CPMs 10, 8, 5, 3 with a ceiling of 6 set the index to 1, so index 2
     * (CPM 5) is requested first. Nothing changes when either value is -1.0.
     */
    protected fun incrementWFIndexForCeil() {
        try {
            Logger.d(
                "Debug:",
                "mediation log: max: customAdapter: historicCpm: Applying ceil."
            )
            if (this.historicCpm == -1.0) {
                return
            }

            val requiredCeilMultiplier: Double =
                runtimes.getExternalFlowCeilMultiplier(adType)
            if (requiredCeilMultiplier == -1.0) {
                return
            }

            currentWFConfig?.let { config ->
                for (index in config.indices) {
                    if (config[index].cpm <= (this.historicCpm * requiredCeilMultiplier)) {
                        break
                    }
                    currentWFRequestIndex = index
                }
            }
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: historicCpm: start point for waterfall after ceil application is: " + (currentWFRequestIndex + 1) + " Ceil Value: " + (this.historicCpm * requiredCeilMultiplier)
            )
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception("mediation log: max: customAdapter: external: incrementValidWFForCeil: error: " + exception)
            )
        }
    }

    /**
     * Counts placements passed in the iteration as the index distance minus one. For a list of 4
     * exhausted after a ceiling start at 1, the index is 4 and the count is 2.
     */
    protected fun sendWFLoadFailTracking() {
        val timeDiff = MediationUtil.getTimeDifference(wFStartTime).toString()
        val requestDetails = "@" + ((currentWFRequestIndex - wFStartRequestIndex) - 1) + "@" + this.currentWFRid
        CustomAdapterController.instance.sendPSCustomAdapterTracking(
            "ps_custom_adapter_external",
            this.adTypeTrackingName,
            "load_fail", "",
            timeDiff, wFTypeOnStart,
            requestDetails
        )
    }

    /**
     * Runs at each iteration start so records from older request ids do not mix with the new ones.
     */
    protected fun clearPlacementDataForWaterFallIteration() {
        try {
            requestTrackingDetails.clear()
        } catch (exception: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: clearPlacementDataForWaterFallIteration: error: " + exception
                )
            )
        }
    }

    /**
     * Replaces any running loop, so at most one scheduler runs per instance. After initialDelay
     * seconds it calls loadNextPlacement and then waits the next-line gap, until it is cancelled
     * or isWFRunning turns false. With a gap of 3, placements go out at 0, 3 and 6 seconds after
     * the delay.
     */
    protected fun createMainWaterfallScheduler(initialDelay: Int) {
        if (mainScheduler != null) {
            mainScheduler!!.cancel()
        }

        mainScheduler = ExecutorUtil.launchDefault {
            delay(initialDelay * 1000L)
            while (true) {
                if (!isActive || !isWFRunning) {
                    break
                }

                // Stamped on every tick until a request clears the fresh flag, so wFStartTime
                // marks the tick of the first actual request.
                if (isFreshWaterfallStart) {
                    wFStartTime = MediationUtil.getCurrentTimestamp()
                }
                loadNextPlacement()
                val nextPlacementDelay =
                    runtimes.getExternalFlowNextLineRequestGap(
                        adType
                    ) * 1000L
                delay(nextPlacementDelay)
            }
        }
    }

    /**
     * Takes the name of the network that served. Names containing either listed string are
     * ignored, case-insensitively. Otherwise every loaded request gets one more not-shown count,
     * those reaching the threshold are destroyed, and one fresh restart follows.
     */
    fun incrementAdNotShownAndDestroy(networkName: String) {
        if (networkName.lowercase().contains("psmaxcustomadapter".lowercase())) {
            return
        }
        if(networkName.lowercase().contains("custom event".lowercase())){
            return
        }

        // Collected first and destroyed after the loop, so loadedRequests is not changed while it
        // is being iterated.
        val requestObjectsToDestroy = mutableListOf<Pair<PlacementInfo, NetworkInterface>>()

        loadedRequests.forEach { pair ->
            pair.second.incrementNotShownCount()
            val loadedAdsNotShownCount = pair.second.getNotShowCount()
            var targetCount =
                runtimes.getExternalFlowLoadedAdNotShownCount(adType)
            // Acknowledged requests get extra allowance: a threshold of 3 plus an increment of 2
            // means removal at a count of 5. A count of -1 never triggers removal.
            if (adUnitsLoadAcknowledged.contains(pair)) {
                targetCount += runtimes.getExternalFlowLoadSuccessIncrementValue(adType)
            }
            if (loadedAdsNotShownCount != -1 && loadedAdsNotShownCount >= targetCount) {
                requestObjectsToDestroy.add(pair)
            }
        }

        var shouldRestart = false
        requestObjectsToDestroy.forEach { requestObject ->
            destroyRequest(requestObject, true, "not_shown_threshold")
            shouldRestart = true
        }

        if (shouldRestart) {
            this.restartWaterfall(true)
        }
    }
}
