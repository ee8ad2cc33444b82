/*
 * Serves banner ads from one shared listener object that loads banners directly from several ad
 * networks and hands the best cached one to a banner request coming from Max. loadAdForPlacement
 * builds a network manager for a placement and records it in liveRequests; the network's load
 * results come back through onAdViewAdLoaded and onAdViewAdLoadFailed, which record timing
 * tracking and pass on to the base class. processMaxLoadRequest compares the highest-cpm loaded
 * request with the placement's cpm floor, and on a match gives its view to the Max listener and
 * replaces the previously shown request. Later display and click callbacks go to that Max listener
 * first and then to the base class. destroyRequest is the single path that removes a request from
 * every shared collection.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.ExternalFlowWCConfig
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.networks.BidMachineAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ChartboostAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.FyberAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.GoogleAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.InMobiAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.IronSourceAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.NetworkInterface
import `in`.mellavo.admon.feature.customAdapter.networks.UnityAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VerveAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VungleAdsManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.getAvailableMemory

/**
 * The constructor is private, so every instance comes from getInstance; it copies the banner
 * waterfall config into the base class. The same value 2 is passed to the base class here and to
 * setNetworkShown.
 */
class PSCustomAdapterBannerAdListener private constructor(config: ExternalFlowWCConfig) :
    PSCustomAdapterAdListener(2) {
    companion object {
        /**
         * Volatile so that a singleton written inside the synchronized block is visible to threads
         * reading the field.
         */
        @Volatile
        private var INSTANCE: PSCustomAdapterBannerAdListener? = null
        /**
         * Returns null when the external-flow config is missing or when creation throws, so
         * callers must handle null on every call. The config is read on each call, but it is used
         * only the first time an instance is built.
         */
        fun getInstance(): PSCustomAdapterBannerAdListener? {
            var listener: PSCustomAdapterBannerAdListener? = null
            try {
                val config = CustomAdapterController.instance
                    .customAdapterExternalFlowWCConfig
                if (config == null) {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: external: " +
                                "Get Instance called on null"
                    )
                    return null
                }
                // There is no unsynchronized pre-check, so every call takes the companion's lock;
                // this keeps two threads from each building an instance.
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE = PSCustomAdapterBannerAdListener(config)
                    }
                    listener = INSTANCE
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig
                    .logException(Exception("mediation log: max: customAdapter: external: " +
                            "banner: getInstance: error: $e"))
            }
            return listener
        }
    }

    /**
     * Holds the Max-side listener for the banner currently handed out; it is set only when
     * processMaxLoadRequest serves an ad and cleared after a display failure.
     */
    private var maxAdViewListener: EcaBannerAdListener? = null

    init {
        // The base class reads currentWFConfig, so it has to be set during construction, before
        // any load runs.
        currentWFConfig = config.bannerConfig
    }

    private fun setMaxAdViewListener(maxAdViewListener: EcaBannerAdListener?) {
        this.maxAdViewListener = maxAdViewListener
    }

    /**
     * Tears down a request and removes it from every shared collection, returning true on success.
     * It returns false if either half of the pair is null or if any step throws.
     */
    override fun destroyRequest(
        requestInfo: Pair<PlacementInfo, NetworkInterface>,
        isAdFlush: Boolean,
        destroyReason: String
    ): Boolean {
        try {
            // Both halves are declared non-null, but this check returns false instead of throwing
            // if a null still reaches this point.
            if (requestInfo.first == null || requestInfo.second == null) return false
            Logger.d(
                "customAdapter: ", "mediation log: max: customAdapter: external: banner: Destroying request: " +
                        requestInfo.first.placementId
            )
            // Available memory is sampled before and after destroying, for flush tracking
            var time = -1L
            // Memory is read only for flushes, so normal replacements skip both samples and the
            // tracking call.
            if (isAdFlush) {
                time = getAvailableMemory()
            }
            // The network's banner is destroyed before the bookkeeping, so a throw here leaves the
            // request in all collections and returns false.
            requestInfo.second.destroyBanner()
            liveRequests.remove(requestInfo)
            loadedRequests.remove(requestInfo)
            // A pending scheduled destroy is cancelled so it cannot run later on a request that is
            // already gone.
            cancelScheduledDestroy(requestInfo)
            adUnitsLoadAcknowledged.remove(requestInfo)
            if (isAdFlush) {
                val availableMemory = getAvailableMemory()
                val cpmS = requestInfo.first.cpm.toString()
                // Joins the before and after samples, for example 512 and 640 give "512@640";
                // without a flush this block does not run, so the -1 default is never sent.
                val memS = time.toString() + "@" + availableMemory
                CustomAdapterController.instance.sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external", adTypeTrackingName, "ad_flushed",
                    requestInfo.first.networkName, cpmS, memS, destroyReason
                )
            }
            return true
        } catch (e: java.lang.Exception) {
            Logger.d(
                "customAdapter: ", "mediation log: max: customAdapter: " +
                        "external: Exception while destroying request: ${e.message}"
            )
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: external: " +
                        "banner: destroyRequest: error: $e"))
            return false
        }
    }

    /**
     * Starts a banner load on the network named by the placement. The request is kept in
     * liveRequests only when the manager accepts the load; a false return, an unknown network name
     * or an exception adds nothing.
     */
    override fun loadAdForPlacement(placementInfo: PlacementInfo) {
        try {
            // Each branch builds a new manager with the current waterfall request id, so two
            // placements on the same network get separate manager objects.
            val networkInterface = when(placementInfo.networkName) {
                "inmobi" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: " +
                                "external: load request to inmobi"
                    )
                    val networkObj = InMobiAdsManager(currentWFRid)
                    if (networkObj.loadAdViewAd(placementInfo)) {
                        networkObj
                    } else {
                        null
                    }
                }
                "ironsource" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: " +
                                "external: load request to IronSource"
                    )
                    val networkObj = IronSourceAdsManager(currentWFRid)
                    if (networkObj.loadAdViewAd(placementInfo)) {
                        networkObj
                    } else {
                        null
                    }
                }
                "vungle" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: " +
                                "external: load request to vungle"
                    )
                    val networkObj = VungleAdsManager(currentWFRid)
                    if (networkObj.loadAdViewAd(placementInfo)) {
                        networkObj
                    } else {
                        null
                    }
                }
                "gam" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: " +
                                "external: load request to GAM"
                    )
                    val networkObj = GoogleAdsManager(currentWFRid)
                    if (networkObj.loadAdViewAd(placementInfo)) {
                        networkObj
                    } else {
                        null
                    }
                }
                "fyber" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: " +
                                "external: load request to Fyber"
                    )
                    val networkObj = FyberAdsManager(currentWFRid)
                    if (networkObj.loadAdViewAd(placementInfo)) {
                        networkObj
                    } else {
                        null
                    }
                }
                "unity" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: " +
                                "external: load request to unity"
                    )
                    val networkObj = UnityAdsManager(currentWFRid)
                    if (networkObj.loadAdViewAd(placementInfo)) {
                        networkObj
                    } else {
                        null
                    }
                }
                "verve" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: " +
                                "external: load request to Verve"
                    )
                    val networkObj = VerveAdsManager(currentWFRid)
                    if (networkObj.loadAdViewAd(placementInfo)) {
                        networkObj
                    } else {
                        null
                    }
                }
                "bidmachine" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: " +
                                "external: load request to BidMachine"
                    )
                    val networkObj = BidMachineAdsManager(currentWFRid)
                    if (networkObj.loadAdViewAd(placementInfo)) {
                        networkObj
                    } else {
                        null
                    }
                }
                "chartboost" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: " +
                                "external: load request to Chartboost"
                    )
                    val networkObj = ChartboostAdsManager(currentWFRid)
                    if (networkObj.loadAdViewAd(placementInfo)) {
                        networkObj
                    } else {
                        null
                    }
                }
                else -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: " +
                            "external: default request ${placementInfo.networkName}")
                    null
                }
            }
            if (networkInterface != null) {
                liveRequests.add(Pair(placementInfo, networkInterface))
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: " +
                        "external: banner: loadAdForPlacement: error: $e"))
        }
    }

    /**
     * Forwards a click to the Max listener when one is set, then always to the base class handler.
     */
    fun onAdViewAdClicked() {
        try {
            maxAdViewListener?.onAdViewAdClicked()
            onAdClicked()
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: " +
                        "external: banner: onAdViewAdClicked: error: $e"))
        }
    }

    /**
     * After the Max listener is told of the failure it is dropped, so later display or click
     * callbacks no longer reach it; the base class gets the error code as text.
     */
    fun onAdViewAdDisplayFailed(error: Int) {
        try {
            maxAdViewListener?.onAdViewAdDisplayFailed(error)
            setMaxAdViewListener(null)
            onAdDisplayFailed(error.toString())
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: " +
                        "external: banner: onAdViewAdDisplayFailed: error: $e"))
        }
    }

    /**
     * Same order as a click: the Max listener first, if present, then the base class.
     */
    fun onAdViewAdDisplayed() {
        try {
            maxAdViewListener?.onAdViewAdDisplayed()
            onAdDisplayed()
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: " +
                        "external: banner: onAdViewAdDisplayed: error: $e"))
        }
    }

    /**
     * Records tracking with the time elapsed since startTime and the network's error text, then
     * lets the base class handle the failure for this placement.
     */
    fun onAdViewAdLoadFailed(placementId: String, index: Int, startTime: Long, error: String) {
        createRequestTrackingDetails(placementId, index, MediationUtil.getTimeDifference(startTime), error)
        onAdLoadFailed(placementId)
    }

    /**
     * Like the failure path, but with "load_success" as the outcome before the base class marks
     * the placement loaded.
     */
    fun onAdViewAdLoaded(placementId: String, index: Int, startTime: Long) {
        createRequestTrackingDetails(placementId, index, MediationUtil.getTimeDifference(startTime), "load_success")
        onAdLoaded(placementId)
    }

    /**
     * Answers a Max banner load for a placement. It returns true only when a cached ad meets the
     * cpm floor and its view is handed over; every other path sends onAdViewAdLoadFailed to the
     * listener and returns false.
     */
    fun processMaxLoadRequest(
        bannerEventListener: EcaBannerAdListener,
        psPlacementId: String,
        adUnitId: String
    ): Boolean {
        try {
            Logger.d(
                "customAdapter: ",
                "mediation log: CustomAdapter: External: received load request from max for ps placement id: $psPlacementId"
            )
            // Floor cpm that the cached ad must reach for this placement.
            val cpm = ExternalCustomAdapterController.instance
                .getCpmForPsPlacementId(psPlacementId)
            val maxRequest = maxCpmLoadedRequest
            // No cached ad at all is reported with the same 204 code as an ad that falls below the
            // floor.
            if (maxRequest == null || maxRequest.first == null) {
                bannerEventListener.onAdViewAdLoadFailed(204)
                return false
            }
            // An equal cpm is served, so a cached 2.0 against a floor of 2.0 or 1.5 succeeds,
            // while a floor of 2.5 gives 204.
            if (maxRequest.first.cpm >= cpm) {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: CustomAdapter: external: returning ad load success: " +
                            maxRequest.first.cpm.toString() + " " + cpm.toString() + " " +
                            maxRequest.first.placementId + " " +
                            maxRequest.first.networkName
                )
                val response = maxRequest.second.getBannerView()
                // A network that has no view to give fails with -5603 before any state changes, so
                // the previously shown request stays in place.
                if (response == null) {
                    bannerEventListener.onAdViewAdLoadFailed(-5603)
                    return false
                }
                val oldRequest = currentShownRequest
                // The old shown request is destroyed before currentShownRequest is replaced; flush
                // is false, so no memory sampling or flush tracking happens.
                if (oldRequest != null) {
                    destroyRequest(oldRequest, false, "")
                }
                ExternalCustomAdapterController.instance.setNetworkShown(2, maxRequest.first.networkName)
                // The listener is stored before it is told of the load, so callbacks that arrive
                // from the shown banner find it already set.
                setMaxAdViewListener(bannerEventListener)
                val extraInfo = maxRequest.second.getExtraInfo()
                // An empty extra-info value is passed as null rather than as an empty value.
                if (extraInfo.isNotEmpty()) {
                    bannerEventListener.onAdViewAdLoaded(response, extraInfo)
                } else {
                    bannerEventListener.onAdViewAdLoaded(response, null)
                }
                // The served request is taken off the pending-destroy schedule and out of
                // loadedRequests, so it is not destroyed by a timer or offered to another Max
                // request.
                cancelScheduledDestroy(maxRequest)
                adUnitsLoadAcknowledged.add(maxRequest)
                currentShownRequest = maxRequest
                loadedRequests.remove(maxRequest)
                // The tracking key has the form
                // adUnitId@psPlacementId@encodedRequestId@networkPlacementId; it is kept on the
                // instance for later tracking.
                this.reqTrackS = adUnitId + "@" + psPlacementId + "@" +
                        getEncodedRequestIdForAdUnit(adUnitId) + "@" + maxRequest.first.placementId
                this.reqTrackF = cpm.toString() + "@" + maxRequest.first.cpm
                CustomAdapterController.instance.sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external", adTypeTrackingName, "view_request",
                    maxRequest.first.networkName, "", "", this.reqTrackS
                )
                sendLoadMaxSuccessTracking(adUnitId, psPlacementId, maxRequest)
                return true
            } else {
                Logger.d(
                    "customAdapter: ",
                    "mediation log: CustomAdapter: External: returning ad load fail: " +
                            maxRequest.first.cpm.toString() + " " + cpm.toString()
                )
                bannerEventListener.onAdViewAdLoadFailed(204)
            }
        } catch (e: java.lang.Exception) {
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: " +
                        "external: banner: processMaxLoadRequest: error: $e"))
            // Any exception on this path is reported to Max as -5209 and the method returns false.
            bannerEventListener.onAdViewAdLoadFailed(-5209)
        }
        return false
    }

    /**
     * Passes the show event to the network of the currently shown request; it does nothing if no
     * request has been served yet.
     */
    fun sendBannerShowCall() {
        currentShownRequest?.second?.sendBannerShowCall()
    }
}
