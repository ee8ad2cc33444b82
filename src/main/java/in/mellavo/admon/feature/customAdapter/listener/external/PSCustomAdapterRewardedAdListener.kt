/*
 * Acts as the single shared bridge between a mediation caller and several ad network managers for
 * rewarded ads. loadAdForPlacement picks a network manager by name, starts a rewarded load, and
 * records a started load in the inherited liveRequests. Network callbacks then reach
 * onRewardedAdLoaded or onRewardedAdLoadFailed and are passed to the base class, whose
 * loadedRequests and maxCpmLoadedRequest the two process methods read. processLoadRequest answers
 * a load query by comparing the highest-cpm loaded request with the placement's minimum cpm.
 * processDisplayRequest shows that request and stores the caller's listener, so later display,
 * click, hide and reward callbacks reach the caller.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.ExternalFlowWCConfig
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaRewardedAdListener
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
 * The constructor is private, so an instance can only come from getInstance. The 3 given to the
 * base class is the same value this class passes to setNetworkShown when an ad is displayed.
 */
class PSCustomAdapterRewardedAdListener private constructor(eCAWFConfig: ExternalFlowWCConfig) :
    PSCustomAdapterAdListener(3) {

    companion object {
        /**
         * Volatile makes the write of the instance visible across threads, and every read and
         * write here happens inside the synchronized block.
         */
        @Volatile
        private var sharedInstance: PSCustomAdapterRewardedAdListener? = null

        /**
         * Returns null when the controller has no external flow config or when creation throws.
         * The config is read only when the first instance is built, so an existing instance keeps
         * the video config it started with.
         */
        fun getInstance(): PSCustomAdapterRewardedAdListener? {
            var extauicaInstance: PSCustomAdapterRewardedAdListener? = null
            try {
                CustomAdapterController.instance.customAdapterExternalFlowWCConfig?.let {
                    // Locking on the companion object means concurrent first calls still create
                    // only one instance.
                    synchronized(this) {
                        if (sharedInstance == null)
                            sharedInstance = PSCustomAdapterRewardedAdListener(it)
                        extauicaInstance = sharedInstance
                    }
                } ?: Logger.d("customAdapter: ",
                    "mediation log: max: customAdapter: external: Get Instance called on null")
            } catch (ex: Exception) {
                // The exception is logged rather than rethrown, and the caller gets null.
                AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: getInstance: error: $ex"))
            }
            return extauicaInstance
        }
    }

    /**
     * Holds the caller's listener only during a display: processDisplayRequest sets it, and a
     * display failure or hide clears it.
     */
    private var rewardedListener: EcaRewardedAdListener? = null

    init {
        // Only the video part of the external config is used as this listener's waterfall config.
        currentWFConfig = eCAWFConfig.videoConfig
    }

    private fun setRewardedListener(listener: EcaRewardedAdListener?) {
        rewardedListener = listener
    }

    /**
     * Each known network name builds a fresh manager tied to currentWFRid, and the manager is kept
     * only if loadRewardedAd returns true. Names must match exactly, so "IronSource" falls into
     * the else branch. An unknown name or a false return reports nothing to anyone; it is only
     * logged.
     */
    override fun loadAdForPlacement(placementInfo: PlacementInfo) {
        try {
            val networkAdsManager: NetworkInterface? = when (placementInfo.networkName) {
                "inmobi" -> {
                    Logger.d("customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to inmobi")
                    val inMobiAdsManager = InMobiAdsManager(currentWFRid)
                    if (inMobiAdsManager.loadRewardedAd(placementInfo)) inMobiAdsManager
                    else null
                }
                "ironsource" -> {
                    Logger.d("customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to IronSource")
                    val ironSourceAdsManager = IronSourceAdsManager(currentWFRid)
                    if (ironSourceAdsManager.loadRewardedAd(placementInfo)) ironSourceAdsManager
                    else null
                }
                "vungle" -> {
                    Logger.d("customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to vungle")
                    val vungleAdsManager = VungleAdsManager(currentWFRid)
                    if (vungleAdsManager.loadRewardedAd(placementInfo)) vungleAdsManager
                    else null
                }
                "gam" -> {
                    Logger.d("customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to GAM")
                    val googleAdsManager = GoogleAdsManager(currentWFRid)
                    if (googleAdsManager.loadRewardedAd(placementInfo)) googleAdsManager
                    else null
                }
                "fyber" -> {
                    Logger.d("customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Fyber")
                    val fyberAdsManager = FyberAdsManager(currentWFRid)
                    if (fyberAdsManager.loadRewardedAd(placementInfo)) fyberAdsManager
                    else null
                }
                "unity" -> {
                    Logger.d("customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to unity")
                    val unityAdsManager = UnityAdsManager(currentWFRid)
                    if (unityAdsManager.loadRewardedAd(placementInfo)) unityAdsManager
                    else null
                }
                "verve" -> {
                    Logger.d("customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Verve")
                    val vungleAdsManager = VerveAdsManager(currentWFRid)
                    if (vungleAdsManager.loadRewardedAd(placementInfo)) vungleAdsManager
                    else null
                }
                "bidmachine" -> {
                    Logger.d("customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to BidMachine")
                    val bidMachineAdsManager = BidMachineAdsManager(currentWFRid)
                    if (bidMachineAdsManager.loadRewardedAd(placementInfo)) bidMachineAdsManager
                    else null
                }
                "chartboost" -> {
                    Logger.d("customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Chartboost")
                    val chartboostAdsManager = ChartboostAdsManager(currentWFRid)
                    if (chartboostAdsManager.loadRewardedAd(placementInfo)) chartboostAdsManager
                    else null
                }
                else -> {
                    Logger.d("customAdapter: ",
                        "mediation log: max: customAdapter: external: no valid network in load request ${placementInfo.networkName}")
                    null
                }
            }
            // Only loads that actually started are tracked. A refused manager is dropped and never
            // destroyed through destroyRequest.
            networkAdsManager?.let {
                liveRequests.add(Pair(placementInfo, it))
            }
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: loadAdForPlacement: error: $ex"))
        }
    }

    /**
     * Returns true once the manager's rewarded ad is destroyed, the pair is removed from the live,
     * loaded and acknowledged collections, and any scheduled destroy is cancelled. Returns false
     * if any step throws.
     */
    override fun destroyRequest(
        requestInfo: Pair<PlacementInfo, NetworkInterface>,
        isAdLoaded: Boolean,
        destroyReason: String
    ): Boolean {
        try {
            // reject request if either objects are null
            if (requestInfo.first == null || requestInfo.second == null) return false
            Logger.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: rewarded: Destroying request: ${requestInfo.first.placementId}")
            // For a loaded ad, memory is read before and after destroyRewarded. When the ad was
            // not loaded, the -1 is never sent, because tracking is skipped.
            var availableMemoryBefore: Long = -1
            if (isAdLoaded) availableMemoryBefore = getAvailableMemory()
            // The network ad is destroyed before the bookkeeping is touched. If destroyRewarded
            // throws, the pair stays in every collection and false is returned.
            requestInfo.second.destroyRewarded()
            liveRequests.remove(requestInfo)
            loadedRequests.remove(requestInfo)
            cancelScheduledDestroy(requestInfo)
            adUnitsLoadAcknowledged.remove(requestInfo)
            if (isAdLoaded) {
                val availableMemoryAfter: Long = getAvailableMemory()
                val cpm = requestInfo.first.cpm.toString()
                // The memory field has the form before@after, for example "400@450" when
                // destroying freed 50.
                val memory = "$availableMemoryBefore@$availableMemoryAfter"
                CustomAdapterController.instance.sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    adTypeTrackingName,
                    "ad_flushed",
                    requestInfo.first.networkName, cpm, memory, destroyReason)
            }
            return true
        } catch (ex: Exception) {
            Logger.d("customAdapter: ",
                "mediation log: max: customAdapter: external: Exception while destroying request: ${ex.message}")
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: destroyRequest: error: $ex"))
        }
        return false
    }

    /**
     * Returns true only when a loaded request exists, not every loaded request has been
     * acknowledged, and the top cpm is at least the placement minimum. For example, with a top cpm
     * of 2.0, a minimum of 2.0 succeeds and a minimum of 2.5 fails with 204. Any exception reports
     * -5209.
     */
    fun processLoadRequest(
        rewardedListenerInterface: EcaRewardedAdListener,
        psPlacementId: String,
        maxAdUnitId: String,
    ): Boolean {
        try {
            Logger.d("customAdapter: ",
                "mediation log: customAdapter: external: received load request from max for ps placement id: $psPlacementId")
            val minimumCpm = ExternalCustomAdapterController.instance
                .getCpmForPsPlacementId(psPlacementId)
            val maxCpmLoadedRequest = maxCpmLoadedRequest
            if (maxCpmLoadedRequest == null || maxCpmLoadedRequest.first == null) {
                rewardedListenerInterface.onRewardedAdLoadFailed(204)
                return false
            }
            val maxRequest = maxCpmLoadedRequest.first
            // Only counts are compared, not which requests they are. With 2 loaded and 1
            // acknowledged the query goes on; with 2 and 2 it fails with 204.
            if (adUnitsLoadAcknowledged.size >= loadedRequests.size) {
                // entire inventory acknowledged
                rewardedListenerInterface.onRewardedAdLoadFailed(204)
                return false
            }
            if (maxRequest.cpm >= minimumCpm) {
                Logger.d("customAdapter: ",
                    "mediation log: CustomAdapter: external: returning ad load success: ${maxRequest.cpm} $minimumCpm ${maxRequest.placementId} ${maxRequest.networkName}")
                val networkInterface: NetworkInterface? = maxCpmLoadedRequest.second
                // A null manager throws here; the catch below reports it as -5209.
                val extraInfo = networkInterface!!.getExtraInfo()
                // An empty extras map is sent to the caller as null.
                if (extraInfo.isNotEmpty()) rewardedListenerInterface.onRewardedAdLoaded(extraInfo)
                else rewardedListenerInterface.onRewardedAdLoaded(null)
                // Recording the acknowledged pair raises the count checked above, so later queries
                // fail once every loaded request has been acknowledged.
                adUnitsLoadAcknowledged.add(maxCpmLoadedRequest)
                sendLoadMaxSuccessTracking(maxAdUnitId, psPlacementId, maxCpmLoadedRequest)
                return true
            } else {
                Logger.d("customAdapter: ",
                    "mediation log: customAdapter: external: returning ad load fail: ${maxRequest.cpm} $minimumCpm ${maxRequest.placementId} ${maxRequest.networkName}")
                rewardedListenerInterface.onRewardedAdLoadFailed(204)
            }
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: processMaxLoadRequest: error: $ex"))
            rewardedListenerInterface.onRewardedAdLoadFailed(-5209)
        }
        return false
    }

    /**
     * Reads maxCpmLoadedRequest again at display time, so it shows whatever request is highest
     * when display is asked for. Failures are reported with -5602.
     */
    fun processDisplayRequest(
        rewardedListenerInterface: EcaRewardedAdListener,
        psPlacementId: String,
        maxAdUnitId: String,
    ) {
        // With nothing loaded, the display fails at once and no listener is stored.
        if (loadedRequests.isEmpty()) {
            rewardedListenerInterface.onRewardedAdDisplayFailed(-5602)
            return
        }

        val maxLoadedRequest = maxCpmLoadedRequest
        if (maxLoadedRequest != null &&
            maxLoadedRequest.first != null && maxLoadedRequest.second != null) {
            // The listener is stored before showRewardedAd, so callbacks fired during the show
            // already reach the caller.
            setRewardedListener(rewardedListenerInterface)
            Logger.d("customAdapter: ",
                "mediation log: max: customAdapter: external: Rewarded: Display request ${maxLoadedRequest.first.networkName}")

            maxLoadedRequest.second.showRewardedAd(maxLoadedRequest.first.placementId)
            // The shown pair's scheduled destroy is cancelled and it leaves loadedRequests, so it
            // cannot be picked again. It stays in liveRequests and the acknowledged collection.
            cancelScheduledDestroy(maxLoadedRequest)
            currentShownRequest = maxLoadedRequest
            loadedRequests.remove(maxLoadedRequest)

            val minimumCpm = ExternalCustomAdapterController.instance.
            getCpmForPsPlacementId(psPlacementId)
            reqTrackS = "$maxAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@${maxLoadedRequest.first.placementId}"
            reqTrackF = "$minimumCpm@${maxLoadedRequest.first.cpm}"
            CustomAdapterController.instance
                .sendPSCustomAdapterTracking("ps_custom_adapter_external", adTypeTrackingName, "view_request",
                    maxLoadedRequest.first.networkName, "", "", reqTrackS)
            return
        }
        // ideally shouldn't reach here
        rewardedListenerInterface.onRewardedAdDisplayFailed(-5602)
    }

    /*************** Listener callbacks *************/
    fun onRewardedAdLoadFailed(placementId: String, failureReason: Int, loadStartTime: Long, error: String) {
        // Records the failure with the time elapsed since loadStartTime before the base class
        // handles the placement's failure.
        createRequestTrackingDetails(placementId, failureReason,
            MediationUtil.getTimeDifference(loadStartTime), error)
        super.onAdLoadFailed(placementId)
    }

    /**
     * Forwards the failure to the caller first, then clears the listener so later callbacks for
     * this show go nowhere. The base class receives the code as a string.
     */
    fun onRewardedAdDisplayFailed(failureReason: Int) {
        try {
            rewardedListener?.onRewardedAdDisplayFailed(failureReason)
            setRewardedListener(null)
            super.onAdDisplayFailed(failureReason.toString())
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: onRewardedAdDisplayFailed: error: $ex"))
        }
    }

    /**
     * Uses the same tracking helper as the failure path, with the fixed text "load_success" and
     * the time elapsed since loadTime.
     */
    fun onRewardedAdLoaded(placementId: String, loadRequestedAt: Int, loadTime: Long) {
        createRequestTrackingDetails(placementId, loadRequestedAt,
            MediationUtil.getTimeDifference(loadTime), "load_success")
        super.onAdLoaded(placementId)
    }

    /**
     * Acts only while a listener is set. It records the shown request's network name before
     * telling the caller, then informs the base class. With no listener, even the base class is
     * not told.
     */
    fun onRewardedAdDisplayed(extras: Map<String, String>? = null) {
        try {
            rewardedListener?.let {
                currentShownRequest?.let {showingRequest ->
                    showingRequest.first?.let {
                        ExternalCustomAdapterController.instance.setNetworkShown(3, it.networkName)
                    }
                }
                it.onRewardedAdDisplayed(extras)
                super.onAdDisplayed()
            }
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: onRewardedAdDisplayed: error: $ex"))
        }
    }

    /**
     * The base class is told of the click even when no caller listener is set.
     */
    fun onRewardedAdClicked() {
        try {
            rewardedListener?.onRewardedAdClicked()
            super.onAdClicked()
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: onRewardedAdClicked: error: $ex"))
        }
    }

    /**
     * The listener is cleared after forwarding, ending the callback link made by
     * processDisplayRequest.
     */
    fun onRewardedAdHidden() {
        try {
            rewardedListener?.onRewardedAdHidden()
            setRewardedListener(null)
            super.onAdHidden()
        } catch (ex: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: onRewardedAdHidden: error: $ex"))
        }
    }

    /**
     * Video completion triggers nothing; the reward reaches the caller only through
     * onUserRewarded.
     */
    fun onRewardedAdVideoCompleted() {}

    /**
     * Always passes an amount of 1, and does nothing without a listener. Unlike the other
     * callbacks it has no try block, so an exception from the listener propagates to the caller.
     */
    fun onUserRewarded() {
        rewardedListener?.onUserRewarded(1)
    }

}
