/*
 * Runs post-bid ad loading for one ad format: it reads a server runtime, decides whether the user
 * qualifies, initializes the eligible networks and then sends repeated load requests on a timer.
 * initialize must succeed first, since isUserEligible gates nearly every other method.
 * networkInitSuccess starts the first request once every eligible network reports in. Each
 * checkAndSendPostBidRequest run reschedules a timer that calls it again after requestInterval
 * seconds. Network results arrive through NetworkCallbacks, which keeps only the highest-revenue
 * ad in loadedNetwork and loadedRevenue, sends loss notices to the others and reports load, fail,
 * view, click and reward tracking.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.CallbackInterface
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.PostBidAds.Companion.sendPostBidTracking
import `in`.mellavo.admon.adSources.postbid.PostBidRuntimes
import `in`.mellavo.admon.adSources.postbid.networks.PbNetworkModel
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.MediationUtil.getCurrentTimestampMs
import `in`.mellavo.admon.util.MediationUtil.toNonScientificString
import `in`.mellavo.admon.util.getAvailableMemory
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Holds all mutable state for one format, identified by mediationAdType, while subclasses provide
 * getRuntimeString and showRequest. Fields are read and written directly from network callbacks
 * and launched coroutines, and reloadCheckLock only wraps checkReloadRequired.
 */
abstract class PbAdModel(
    internal val mediationAdType: Int,
    val historicClient: HistoricalClient,
    val postBidAdsCallback: PostBidAds.PostBidAdsCallback,
    internal val decisionMaker: MultiMediationDecisionMaker
) {
    /**
     * initialize sets this true only after runtime, eligibility and memory checks pass. While it
     * is false, initializeNetworks, networkInitSuccess, checkAndSendPostBidRequest and the other
     * guarded methods return at once.
     */
    var isUserEligible = false

    //  subscribed network details
    protected var networkObj: MutableMap<String, PbNetworkModel> = mutableMapOf()
    /**
     * networkInitSuccess sets this once every eligible network has reported in during the first
     * request. checkAndSendPostBidRequest does nothing until then.
     */
    internal var networkInitCompleted = false
    /**
     * Counts networkInitSuccess calls and is compared against the size of
     * runtimes.eligibleNetworks. Any value above zero lets checkAndSendPostBidRequest proceed.
     */
    private var networkInitSuccessCount = 0

    // runtime details
    internal var runtimes: PostBidRuntimes? = null
    /**
     * Incremented once per sendRequestToNetworks, so tracking events carry the id of the request
     * in flight. onAppPaused stores it in settings under PB_RID_<type>.
     */
    var requestId = 1

    //  waiting interval for initial request to send, cancelled when all networks are initialized
    internal var initialRequestWaitJob: Job? = null

    //  timer to check for next request
    private var checkTimerJob: Job? = null

    //  to track number of live requests that are on
    protected var liveRequestCount = 0

    //  ongoing request floor
    protected var requestFloor = 0.0

    //  revenue and network of ad loaded info
    var loadedNetwork = ""
    /**
     * Revenue of the current best ad, per impression, after any multiplier applied in onAdLoaded.
     * Tracking multiplies it by 1000 for the cpm keys, so 0.0025 is reported as 2.5.
     */
    var loadedRevenue = 0.0
    /**
     * Time the current best ad replaced the previous one. Zero leaves toBeShownLoadTime empty.
     */
    private var maxRevenueLoadTime = 0L
    /**
     * Detached JSON copy of the ad unit that produced the current best ad. It is kept so its
     * adUnitRequestId can be compared against later units and written back to the decision maker's
     * name map.
     */
    internal var loadedAdUnitDetails: AdUnit? = null

    //  whether other sources have loaded ads in this session
    var sessionAdLoadOtherSources = false
    /**
     * Availability rests only on loadedNetwork being non-empty, which onAdLoaded sets when an ad
     * wins.
     */
    fun isAdAvailable(): Boolean {
        return loadedNetwork.isNotEmpty()
    }

    /**
     * Serializes checkReloadRequired so two concurrent callers cannot both pass the interval test
     * and send two requests.
     */
    private val reloadCheckLock = Mutex()// Prevents race conditions
    /**
     * True for the first request and after any ad loads, because onAdLoaded sets it.
     * sendRequestToNetworks reads it to pick the reason and reset retry counts, then clears it.
     */
    internal var sendingFreshRequest = false //  first request or just after show completed
    /**
     * Stays true until the first sendRequestToNetworks completes. networkInitSuccess acts only
     * while it is true, and checkReloadRequired will not run while it is true.
     */
    internal var isSessionFirstRequest = true
    private var lastRequestSentTime = 0L
    private var lastFreshRequestTime = 0L
    private var lastRetryRequestTime = 0L
    /**
     * Starts true, and checkAndSendPostBidRequest sends nothing while it is false.
     */
    internal var isAdShowCompleted = true
    /**
     * Time of the latest onAdLoaded. It is moved into lastLoadTime and cleared when the next
     * request goes out.
     */
    private var currRequestLoadTime = 0L
    internal var adDisplayTime = 0L
    /**
     * Load time of the previous request, feeding lastLoadTime in tracking. Zero gives an empty
     * value.
     */
    private var lastLoadTime = 0L

    //  app state, requests are paused while in background
    private var isAppPaused = false

    //  tracking values
    private var userAverageRevenue = 1.0
    /**
     * Floor trace built by calculateRequestFloor, joined by @: whether an ad is loaded, the
     * multiplier kind, fm1 or fm2, the multiplier, and the floor times 1000.
     */
    protected var requestTrackG = ""
    /**
     * Set in sendRequestToNetworks as total loaded units@this unit's rank@the other format unit's
     * rank, for example 3@1@2.
     */
    protected var requestTrackO = ""

    /**
     * One of initial_request, view_or_not_highest or retry_request, chosen in
     * sendRequestToNetworks.
     */
    protected var requestReason = ""

    /**
     * A null or empty result makes initialize report a failed runtime check and stop, leaving the
     * user ineligible.
     */
    protected abstract fun getRuntimeString(): String?

    //  fetch runtime for the format and check user eligibility
    open suspend fun initialize() {
        // Any exception below is logged and swallowed, leaving isUserEligible false.
        try {
            val runtimeString = getRuntimeString()
            val adTypeString = MediationUtil.getIdentifierForAdType(mediationAdType)

            if (runtimeString.isNullOrEmpty()) {
                // Reports the missing runtime to FeatureHealth before returning, so the health
                // record shows why post-bid stayed off for this format.
                FeatureHealth.checkRuntime(
                    "PostBidIntegration_${adTypeString}",
                    false,
                    runtimeString ?: "",
                    ""
                )
                return
            } else Logger.d("PostBid:","$mediationAdType: RuntimeString: $runtimeString")

            //  Prepare runtime class
            runtimes = PostBidRuntimes()
            // loadRuntimes parses the string for this ad type and the user's payer status. A false
            // result stops initialization after the health report below.
            val value = runtimes?.loadRuntimes(
                runtimeString,
                historicClient.userPayerStatus,
                mediationAdType
            ) ?: false
            // Health is reported for both outcomes, together with the runtime object's string
            // form.
            FeatureHealth.checkRuntime(
                "PostBidIntegration_${adTypeString}",
                value,
                runtimeString,
                runtimes.toString()
            )

            //  Failed to load runtimes correctly
            if (!value) {
                Logger.d("PostBid:","$mediationAdType: load runtime failure, returning..")
                return
            }

            //  Eligibility check failed, user does not qualify
            if (!checkEligibility()) {
                Logger.d("PostBid:","$mediationAdType: eligibility checking failure, returning..")
                return
            }

            // Runs only after eligibility passes, so the memory check can shrink the network list
            // before initializeNetworks iterates it.
            runtimes?.apply {
                //  Memory Eligibility Check, remove AM if less
                if (eligibleNetworks?.contains("am") == true) {
                    val memory = getAvailableMemory()
                    // With available memory below admobMinMemory the am entry is dropped, which
                    // also lowers the count networkInitSuccess must reach.
                    if (memory < admobMinMemory) eligibleNetworks?.remove("am")
                }
            }
            isUserEligible = true
            Logger.d("PostBid:","$mediationAdType: user is eligible.")
            // Further setup continues in initializeAfterDelay inside a launched coroutine, so
            // initialize returns without waiting for it.
            ExecutorUtil.launchDefault {
                initializeAfterDelay(this)
            }
        } catch (e: Exception) { Logger.e("PostBid:", "Exception occurred", e) }
    }

    //  Check min eligible user conditions, return if passes or not
    private suspend fun checkEligibility(): Boolean {
        // Every check runs even after one fails, so the health report lists all failing reasons.
        // Each name and each value ends in @.
        var eligible = true
        val eligibleNameReason = StringBuilder()
        val eligibleValueReason = StringBuilder()
        try {
            Logger.d("PostBid:","$mediationAdType: Starting Eligibility checks")

            //  DAU check
            val todayDauCount = AdmonMediation.instance.applicationData.calendarDay
            // A userMinDiff of -1 disables the format outright; otherwise calendarDay must reach
            // it. For example, userMinDiff 3 with calendarDay 2 appends dau_days@ and 2@.
            if (runtimes!!.userMinDiff == -1 || runtimes!!.userMinDiff > todayDauCount) {
                eligible = false
                eligibleNameReason.append("dau_days@")
                eligibleValueReason.append(todayDauCount).append("@")
            }

            //  Country check
            val countryCode = AdmonMediation.instance.admonConfig.countryCode()
            // An empty country list always fails, and a single -1 entry accepts any country.
            // Otherwise the lowercased country code must appear in the list.
            if (runtimes!!.countries.isEmpty()) {
                eligible = false
                eligibleNameReason.append("country_eligibility@")
                eligibleValueReason.append("empty@")
            } else if (!(runtimes!!.countries.size == 1 && runtimes!!.countries[0] == "-1") &&
                !runtimes!!.countries.contains(countryCode.lowercase())) {
                eligible = false
                eligibleNameReason.append("country_eligibility@")
                eligibleValueReason.append(countryCode).append("@")
            }

            //  strict imps check
            val currHistoricValues = historicClient.getImpsRevenueSumForAdType(
                mediationAdType,
                runtimes!!.historicImps
            )
            // first is the impression count over the runtime's historicImps window. Fewer than 5,
            // for example 4, appends imps_eligibility@ and 4@.
            val currTotalImps = currHistoricValues.first.toInt()
            if (currTotalImps < 5) {
                Logger.d("PostBid:","$mediationAdType: min imps count not satisfied, returning..")
                eligible = false
                eligibleNameReason.append("imps_eligibility@")
                eligibleValueReason.append(currTotalImps).append("@")
            }

            // Reported once, with the combined verdict and the @-joined reasons.
            FeatureHealth.checkEligibility(
                "PostBidIntegration_${MediationUtil.getIdentifierForAdType(mediationAdType)}",
                eligible, eligibleNameReason.toString(),
                eligibleValueReason.toString()
            )
            if (!eligible) return false
            Logger.d("PostBid:","$mediationAdType: all checks complete, user eligible..")
            return true

        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
        // Reached only after an exception, so a check that throws counts as ineligible.
        return false
    }

    //  Init networks subscribed to
    internal fun initializeNetworks() {
        // Must run after initialize has set runtimes and eligibility, since both are dereferenced
        // with !!.
        if (!isUserEligible) return
        // One callback instance is shared by all networks, so every network's results update the
        // same fields of this model.
        val callbackImplementation = NetworkCallbacks()
        // Keys other than am, bd and im create no network object here.
        runtimes!!.eligibleNetworks!!.forEach {
            when (it) {
                "am" -> {
                    // The am network is created only when the decision maker reports admob as not
                    // enabled for this ad type.
                    if (!decisionMaker.admobEnabledForAdType(mediationAdType)) {
                        networkObj[it] = PbNetworkModel.create(callbackImplementation, it)
                        networkObj[it]?.initialize()
                    }
                }

                "bd" -> {
                    networkObj[it] = PbNetworkModel.create(callbackImplementation, it)
                    networkObj[it]?.initialize()
                }

                "im" -> {
                    networkObj[it] = PbNetworkModel.create(callbackImplementation, it)
                    networkObj[it]?.initialize()
                }
            }
        }
    }

    //  Notify when network initialized callback returns, we should check the count and mark if all are complete
    suspend fun networkInitSuccess(networkKey: String) {
        // Ignored before eligibility is established, so early SDK callbacks are not counted.
        if (!isUserEligible) return

        //  Successfully initialized this network and updated in map
        ++networkInitSuccessCount

        //  if the total initialized is not equal or this is no longer the first request, exit
        if (networkInitSuccessCount < runtimes!!.eligibleNetworks!!.size) return
        if (!isSessionFirstRequest) return

        // Marks networks ready, stops the initial wait job and flags the request as fresh, then
        // sends the first request directly.
        networkInitCompleted = true
        initialRequestWaitJob?.cancel()
        sendingFreshRequest = true
        checkAndSendPostBidRequest()
        Logger.d("PostBid:","$mediationAdType: Initial request sending to network complete.")
    }

    //  On enter background, stop sending requests and save the request id
    fun onAppPaused() {
        // The isAppPaused check in checkAndSendPostBidRequest holds requests off. The current
        // requestId is saved per ad type under PB_RID_<type>.
        isAppPaused = true
        DataBaseHelper.saveToSettings("PB_RID_$mediationAdType", requestId.toString())
    }

    //  On resume, continue sending requests
    fun onAppResume() {
        // Acts only after a matching onAppPaused, so repeated resumes do not start extra checks.
        if (!isAppPaused) return
        //  Send fresh request if app is in paused state
        isAppPaused = false
        // Launched as a coroutine because checkAndSendPostBidRequest suspends and also reschedules
        // the timer.
        ExecutorUtil.launchDefault { checkAndSendPostBidRequest() }
    }

    //  Request interval completed or reason to reload in interval time
    internal suspend fun checkAndSendPostBidRequest() {
        // Returns before scheduleCheckTimer, so no timer loop exists until the networks are ready.
        if (!isUserEligible || !networkInitCompleted) return
        try {
            //  check some basic states before making a request
            if (networkInitSuccessCount > 0 && isAdShowCompleted && !isAppPaused) {
                //  If postbid ad is not available or not loaded at all, we should send a request
                if (loadedNetwork.isEmpty()) sendRequestToNetworks()

                //  Ad already loaded but not shown
                else {
                    // Best revenue currently loaded for this placement across sources, as reported
                    // by the decision maker.
                    val admobLoadedRevenue = decisionMaker.getMaxLoadedRevenueForGamePlacement(mediationAdType)
                    //  reload only if loaded revenue is below the max loaded revenue of the placement
                    if (loadedRevenue < admobLoadedRevenue) {
                        updateHistoricAverageRevenue()
                        // Both thresholds must be beaten. With loadedRevenue 0.002,
                        // userAverageRevenue 0.004, reloadCpmMultiplier1 0.8, admobLoadedRevenue
                        // 0.005 and reloadCpmMultiplier2 0.9, the limits are 0.0032 and 0.0045, so
                        // a new request is sent.
                        if (loadedRevenue < userAverageRevenue * runtimes!!.reloadCpmMultiplier1 &&
                            loadedRevenue < admobLoadedRevenue * runtimes!!.reloadCpmMultiplier2) {
                            sendRequestToNetworks()
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }

        // Runs on every path past the first guard, even after an exception or when nothing was
        // sent, which keeps the periodic check alive.
        scheduleCheckTimer()
    }

    //  When request interval is triggered, send actual network requests
    protected open suspend fun sendRequestToNetworks() {

        //  Terminate all live requests, if any
        terminateAllLiveRequests()

        //  Timestamp update and request time genuine logic
        if (currRequestLoadTime != 0L) {
            // The previous request's load time becomes lastLoadTime only when a new request
            // starts, so tracking reports the gap from that load.
            lastLoadTime = currRequestLoadTime
            currRequestLoadTime = 0L
        }
        // Order matters here: the first request is always initial_request, even when
        // sendingFreshRequest is set, as networkInitSuccess does.
        requestReason =
            if (isSessionFirstRequest) "initial_request"
            else if (sendingFreshRequest) "view_or_not_highest"
            else "retry_request"
        // Incremented after terminateAllLiveRequests, so termination used the old id and the new
        // request gets the next one.
        ++requestId
        lastRequestSentTime = getCurrentTimestampMs()
        // Fresh and retry timestamps are kept apart, and only the retry one feeds retryRequestTime
        // tracking.
        if (sendingFreshRequest) lastFreshRequestTime = getCurrentTimestampMs()
        else lastRetryRequestTime = getCurrentTimestampMs()

        // fetch ad unit and update details
        val adUnitName =
            if (mediationAdType == 1) PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME
            else PostBidConstants.PB_REWARDED_AD_UNIT_NAME

        // Names the other format's unit so requestTrackO can record its rank too. mediationAdType
        // 1 maps to interstitial and any other value to rewarded.
        val otherAdUnitName = if (adUnitName == PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME) {
            PostBidConstants.PB_REWARDED_AD_UNIT_NAME
        } else PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME

        // If the decision maker has no unit for this name, the unit bookkeeping is skipped but the
        // request still proceeds.
        decisionMaker.getAdUnitForAdUnitName(adUnitName)?.let {
            //  Now lets try to know what caused this request
            if (loadedNetwork.isEmpty()) {
                // With no ad loaded, a fresh or first request restarts the retry count and
                // timestamp; otherwise it counts as a retry.
                if (sendingFreshRequest || isSessionFirstRequest) {
                    it.setRequestTimeStamp()
                    it.resetRetryCount()
                    it.updateDataBeforeRequest(requestReason)
                } else {
                    it.incRetryCount()
                    it.updateDataBeforeRequest("retry_request")
                }
            } else if (loadedAdUnitDetails != null) {
                // With an ad loaded from this same unit request, a new request is a
                // force_retry_request and resets retries. A loaded ad from an earlier request
                // makes this a retry instead.
                if (loadedAdUnitDetails!!.adUnitRequestId == it.adUnitRequestId) {
                    it.setRequestTimeStamp()
                    it.resetRetryCount()
                    it.updateDataBeforeRequest("force_retry_request")
                } else {
                    it.incRetryCount()
                    it.updateDataBeforeRequest("retry_request")
                }
            }
            // requestFloor still holds the previous request's value here, times 1000.
            // calculateRequestFloor below recomputes it and writes the new floor onto the unit it
            // fetches.
            it.cpmFloor = (requestFloor * 1000).toString()
        }
        // Cleared before the floor calculation, so the next request counts as a retry unless
        // onAdLoaded sets the flag again.
        sendingFreshRequest = false
        calculateRequestFloor(adUnitName)
        decisionMaker.sendDataBeforeAdLoad()

        requestTrackO = "${decisionMaker.getTotalLoadedAdUnits(mediationAdType)}@" +
                "${decisionMaker.getAdUnitRankForPlacement(mediationAdType, adUnitName)}@" +
                "${decisionMaker.getAdUnitRankForPlacement(mediationAdType, otherAdUnitName)}"

        //  No longer first request
        isSessionFirstRequest = false
    }

    //  Terminate any live requests
    protected fun terminateAllLiveRequests() {
        if (!isUserEligible) return
        // Ends each network's active request for this ad type, using the requestId that is still
        // current.
        networkObj.keys.forEach {
            //  Terminate request of previous requestId
            if (networkObj[it]!!.isRequestActive(mediationAdType)) {
                networkObj[it]!!.terminateRequest(mediationAdType, requestId)
            }
        }
        // Reset unconditionally, even when no network had an active request.
        liveRequestCount = 0
    }

    //  Calculate the floor for the next request and store it on the ad unit
    private suspend fun calculateRequestFloor(adUnitName: String) {
        if (!isUserEligible) return
        try {
            // The trace starts with whether an ad is already loaded.
            requestTrackG = (if (loadedNetwork.isEmpty()) "ad_not_loaded" else "ad_not_highest")
            // Refreshes userAverageRevenue first, so the floor uses current history.
            updateHistoricAverageRevenue()
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)

            //  session start multiplier until other sources have loaded, else after load multipliers
            if (!sessionAdLoadOtherSources || isSessionFirstRequest) {
                // Session-start floor applies until other sources have loaded, or on the first
                // request: sessionStartRequestCpmMultiplier × userAverageRevenue. For example, 1.5
                // × 0.002 = 0.003, traced as 3.
                requestFloor = runtimes!!.sessionStartRequestCpmMultiplier * userAverageRevenue
                val baseMultiplierFloor = runtimes!!.sessionStartRequestCpmMultiplier
                requestTrackG += "@session_start_multiplier@fm1@" + baseMultiplierFloor + "@" +
                    toNonScientificString(requestFloor * 1000)

                adUnit?.floorType = "fm1"
                adUnit?.multiplierType = "session_start_multiplier"
                adUnit?.cpmFloorMultiplier = toNonScientificString(runtimes!!.sessionStartRequestCpmMultiplier)
            } else {
                val oppositeAdUnitRevenue = decisionMaker.getMaxLoadedRevenueForGamePlacement(mediationAdType)
                Logger.d("PostBid:",
                    "$mediationAdType maxLoadedRevenue: $oppositeAdUnitRevenue multiplier1:${runtimes!!.requestCpmMultiplier1} userAverage:$userAverageRevenue multiplier2:${runtimes!!.requestCpmMultiplier2}")
                val requestFloor1 = userAverageRevenue * runtimes!!.requestCpmMultiplier1
                // Otherwise the higher candidate wins. userAverageRevenue 0.002 ×
                // requestCpmMultiplier1 1.2 = 0.0024 is set against maxLoadedRevenue 0.003 ×
                // requestCpmMultiplier2 0.9 = 0.0027, giving 0.0027 and type fm2.
                requestFloor = max(requestFloor1,oppositeAdUnitRevenue * runtimes!!.requestCpmMultiplier2)

                // Exact equality with the first candidate picks fm1, so a tie is recorded as fm1.
                if (requestFloor == requestFloor1) {
                    requestTrackG +=
                        "@after_load_multiplier@fm1@" + runtimes!!.requestCpmMultiplier1 + "@" + toNonScientificString(
                            requestFloor * 1000
                        )

                    adUnit?.floorType = "fm1"
                    adUnit?.cpmFloorMultiplier = toNonScientificString(runtimes!!.requestCpmMultiplier1)
                } else {
                    requestTrackG +=
                        "@after_load_multiplier@fm2@" + runtimes!!.requestCpmMultiplier2 + "@" + toNonScientificString(
                            requestFloor * 1000
                        )

                    adUnit?.floorType = "fm2"
                    adUnit?.cpmFloorMultiplier = toNonScientificString(runtimes!!.requestCpmMultiplier2)
                }

                adUnit?.multiplierType = "after_load_multiplier"
            }

            // Stored values are multiplied by 1000, so a floor of 0.0027 becomes 2.7 on the unit.
            adUnit?.cpmFloor = toNonScientificString(requestFloor * 1000)
            adUnit?.userAvgCpmAtRequest = toNonScientificString(userAverageRevenue * 1000)
            Logger.d("PostBid:","$mediationAdType calculated Request floor is $requestFloor")
        } catch (e: Exception) { Logger.e("PostBid:", "Exception occurred", e) }
    }

    //  check reload is required
    suspend fun checkReloadRequired() {
        if (!isUserEligible) return
        reloadCheckLock.withLock {
            // Returns while any network response is pending, or before the session's first
            // request (networkInitSuccess or sendInitialRequest sends it). A request is only sent
            // once requestInterval seconds have passed since the last one.
            if (liveRequestCount > 0 || isSessionFirstRequest) return // Skip if request is ongoing
            // requestInterval is in seconds. With 30, a request can go out once 30000 ms have
            // passed since lastRequestSentTime.
            if (getCurrentTimestampMs() - lastRequestSentTime >= runtimes!!.requestInterval*1000) {
                checkAndSendPostBidRequest()
            }
        }
    }

    /**
     * Average revenue per impression over the runtime's historicImps window. For example, revenue
     * 0.05 over 10 impressions gives 0.005.
     */
    private suspend fun updateHistoricAverageRevenue() {
        val historicValues = historicClient.getImpsRevenueSumForAdType(
            mediationAdType,
            runtimes!!.historicImps
        )
        // With no impressions the previous value stays, starting at 1.0, and no division by zero
        // happens.
        if (historicValues.first.toInt() == 0) return
        userAverageRevenue = historicValues.second / historicValues.first
    }

    //  Schedule timer for completion of current request interval
    private fun scheduleCheckTimer() {
        if (!isUserEligible) return
        try {
            // Cancelling first keeps at most one pending timer, since each
            // checkAndSendPostBidRequest run schedules a new one.
            checkTimerJob?.cancel()
            checkTimerJob = ExecutorUtil.launchDefault {
                // Waits requestInterval seconds. Any request still counted as live is then
                // terminated and the check runs again, which schedules the next timer.
                delay(runtimes!!.requestInterval*1000.toLong())
                Logger.d("PostBid:","$mediationAdType: Request completed, LoadedNetwork: $loadedNetwork, LoadedRevenue: $loadedRevenue")

                //  It might have happened that the request is not completed... terminate everything
                if (liveRequestCount > 0) terminateAllLiveRequests()

                //  Check if another request is required
                checkAndSendPostBidRequest()
            }

        } catch (e: Exception) { Logger.e("PostBid:", "Exception occurred", e) }
    }

    //  if loss notification happens, we should send loss notif, do external necessary things
    fun sendLossNotifAndDestroy(
        networkKey: String?,
        winnerNetwork: String,
        revenue: Double,
        adUnitModel: AdUnit?
    ) {
        if (!isUserEligible) return
        try {
            // A blank key means nothing was loaded yet, so no loss notice is sent. onAdLoaded
            // relies on this when the first ad arrives with loadedNetwork empty.
            if (!networkKey.isNullOrBlank()) {
                val trackValues = getCommonTrackingValues()
                val lossNotifSent =
                    networkObj[networkKey]?.sendLossNotifAndDestroy(mediationAdType, winnerNetwork, revenue, trackValues)
                // Destroy tracking is recorded only when the network confirms the loss notice was
                // sent and a unit is supplied.
                if (adUnitModel != null && lossNotifSent == true) {
                    AdmonMediation.instance.featureController.unifiedTracking.destroyTracking(adUnitModel, "postBid",
                        "LOST_FROM_POSTBID_$winnerNetwork", mediationAdType)
                }
            }
        } catch (e: Exception) { Logger.e("PostBid:", "Exception occurred", e) }
    }

    //  Get common tracking values
    fun getCommonTrackingValues(): MutableMap<String, String> {
        // All durations are whole seconds, truncated: a request sent 12500 ms ago gives 12. Zero
        // timestamps yield empty strings, except lastRequestSentTime, which is always measured.
        val currentTimestamp = getCurrentTimestampMs()
        val fromLastRequest = ((currentTimestamp - lastRequestSentTime) / 1000).toInt().toString()
        val fromLastRetryRequest = if (lastRetryRequestTime == 0L) "" else ((currentTimestamp - lastRetryRequestTime) / 1000).toInt().toString()
        val sessionCountForDay = AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString()
        val fromLastRequestToLoad = if (lastLoadTime == 0L) "" else ((currentTimestamp - lastLoadTime) / 1000).toInt().toString()
        val averageCpm = toNonScientificString(userAverageRevenue * 1000)
        val toBeShownLoadTime = if (maxRevenueLoadTime != 0L) ((currentTimestamp - maxRevenueLoadTime) / 1000).toInt().toString() else ""

        // freshRequestTime is measured from lastRequestSentTime, the last request of either kind.
        // A new mutable map is returned so callers can add event-specific keys.
        return mutableMapOf(
            Pair("sessionCount", sessionCountForDay),
            Pair("freshRequestTime", fromLastRequest),
            Pair("retryRequestTime", fromLastRetryRequest),
            Pair("lastLoadTime", fromLastRequestToLoad),
            Pair("average_cpm", averageCpm),
            Pair("toBeShownLoadTime", toBeShownLoadTime),
        )
    }

    internal abstract fun showRequest(): Boolean

    /**
     * Adds the request id, the network key and revenue × 1000 to the common values, then sends a
     * load event.
     */
    fun sendNetworkLoadedTracking(networkName: String, revenue: Double) {
        val commonTrackingValues = getCommonTrackingValues()
        commonTrackingValues["requestId"] = requestId.toString()
        commonTrackingValues["network"] = networkName
        commonTrackingValues["current_used_cpm"] = toNonScientificString(revenue * 1000)
        sendPostBidTracking("load", mediationAdType, commonTrackingValues)
    }

    /**
     * Same pattern as load tracking, with the error message in place of revenue.
     */
    fun sendNetworkLoadFailTracking(networkName: String, errorMessage: String) {
        val commonTrackingValues = getCommonTrackingValues()
        commonTrackingValues["requestId"] = requestId.toString()
        commonTrackingValues["network"] = networkName
        commonTrackingValues["error"] = errorMessage
        sendPostBidTracking("load_fail", mediationAdType, commonTrackingValues)
    }

    /**
     * Implements the callbacks handed to every network by initializeNetworks. As an inner class,
     * it reads and updates this model's fields directly.
     */
    inner class NetworkCallbacks: CallbackInterface {
        //  Notify if the network request is failed, we should mark it as complete and evaluate if any other request is live, if not call advload fail
        override fun onAdLoadFailed(adUnitId: String, networkKey: String, errorMessage: String) {
            // Each response, failed or loaded, lowers liveRequestCount. The response that brings
            // the count to zero decides the outcome.
            liveRequestCount--
            sendNetworkLoadFailTracking(networkKey, errorMessage)
            //  No more requests will fire...
            if (liveRequestCount == 0) {
                // With nothing loaded at all, the failure is reported to unified tracking, the
                // outer callback and the historic client for the matching unit.
                if (loadedNetwork.isEmpty()) {
                    AdmonMediation.instance.featureController.unifiedTracking.loadFail(
                        decisionMaker.getAdUnitForAdUnitId(adUnitId),
                        errorMessage,
                        MediationUtil.getNetworkNameForKey(networkKey)
                    )
                    postBidAdsCallback.onAdLoadFailed(adUnitId, networkKey, errorMessage)

                    when (adUnitId) {
                        "pb_it_adUnit" -> historicClient.onAdLoadFailed(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
                        "pb_rv_adUnit" -> historicClient.onAdLoadFailed(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
                    }
                }
                //  An ad is already loaded, only update the ad unit state
                else {
                    // An earlier ad is still cached, so the failed unit is marked loaded and the
                    // historic client is told the unit loaded.
                    try {
                        val adUnitModel = decisionMaker.getAdUnitForAdUnitId(adUnitId)
                        if (adUnitModel != null) {
                            // If the cached ad came from a different unit request, this unit's
                            // failure is tracked. The cached copy then goes back into the decision
                            // maker's map under the format's unit name: type 1 interstitial,
                            // otherwise 3 rewarded.
                            if (loadedAdUnitDetails != null && loadedAdUnitDetails!!.adUnitRequestId != adUnitModel.adUnitRequestId) {
                                AdmonMediation.instance.featureController.unifiedTracking.loadFail(
                                    adUnitModel, errorMessage,
                                    MediationUtil.getNetworkNameForKey(networkKey)
                                )
                                //  update adunitmodel with latest value as this is lost
                                if (mediationAdType == 1) decisionMaker.updateNameToAdUnitMap(1, PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME, loadedAdUnitDetails)
                                else decisionMaker.updateNameToAdUnitMap(3, PostBidConstants.PB_REWARDED_AD_UNIT_NAME, loadedAdUnitDetails)
                            }
                            adUnitModel.loaded = true
                        }
                    } catch (e: Exception) { Logger.e("PostBid:", "Exception occurred", e) }
                    when (adUnitId) {
                        "pb_it_adUnit" -> historicClient.onAdLoaded(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
                        "pb_rv_adUnit" -> historicClient.onAdLoaded(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
                    }
                }
            }
        }

        override fun onAdLoaded(
            adUnitId: String,
            revenue: Double,
            networkKey: String,
            networkPlacement: String,
            creativeId: String?,
            networkName: String?
        ) {
            // Lowers the live count before the comparison so the zero check below includes this
            // response.
            liveRequestCount--
            currRequestLoadTime = getCurrentTimestampMs()
            val adUnitModel = decisionMaker.getAdUnitForAdUnitId(adUnitId)

            var correctedRevenue = revenue
            var preventAdmobReplace = false
            val forceReplaceWithAdmob: Boolean

            // multiply admob revenue if revenue multiplier available
            if (networkKey == "am") {
                // Only am revenue is scaled, for example 0.004 × 0.9 = 0.0036. The scaled value is
                // used for the comparison, tracking and the outer callback.
                correctedRevenue *= runtimes!!.admobLoadedRevenueMultiplier
            }

            //  Check force admob if server enabled
            if (runtimes!!.showOnlyAdmob) {
                //  an incoming admob ad always replaces the loaded one
                if (networkKey == "am") {
                    forceReplaceWithAdmob = true
                    preventAdmobReplace = false
                } else {
                    forceReplaceWithAdmob = false
                    //  keep the loaded admob ad if it belongs to the same request
                    if (loadedNetwork == "am" && loadedAdUnitDetails != null && adUnitModel != null) {
                        // A non-am ad is refused only when the cached am ad belongs to the same
                        // unit request as this one.
                        preventAdmobReplace = loadedAdUnitDetails!!.adUnitRequestId == adUnitModel.adUnitRequestId
                    }
                }
            } else forceReplaceWithAdmob = false
            Logger.d("PostBid:",
                "$mediationAdType: pbAdModel onAdLoaded: forceReplace:${forceReplaceWithAdmob} ::: preventAdmobReplace:${preventAdmobReplace}"
            )
            //  If cpm is not greater than loaded, or the loaded admob ad must be kept, mark as lost
            if (!forceReplaceWithAdmob && (preventAdmobReplace || correctedRevenue < loadedRevenue)) {
                //  send loss notification
                // The copy goes through the unit's own class serializer (AdUnit is abstract).
                val localCopyAdUnitDetails: AdUnit? = if (adUnitModel == null) null
                else if (adUnitModel is AdUnitRv)
                    Json.decodeFromString(AdUnitRv.serializer(), Json.encodeToString(adUnitModel))
                else Json.decodeFromString(AdUnitIt.serializer(), Json.encodeToString(adUnitModel as AdUnitIt))
                // The copy carries the losing network's name and scaled revenue, so destroy
                // tracking describes this ad without altering the shared unit. For example, cached
                // 0.004 against incoming 0.003: the incoming ad loses.
                localCopyAdUnitDetails?.loadedNetwork = MediationUtil.getNetworkNameForKey(networkKey)
                localCopyAdUnitDetails?.revenue = correctedRevenue
                // The loss notice goes to the incoming network, naming the cached network and its
                // revenue as the winner.
                sendLossNotifAndDestroy(networkKey, loadedNetwork, loadedRevenue, localCopyAdUnitDetails)
            } else {
                //  first check did we also get previously loaded ad. send loss notification if current has highest
                sendLossNotifAndDestroy(loadedNetwork, networkKey, correctedRevenue, loadedAdUnitDetails)
                // The loss call above ran before these assignments, so it targets the previous
                // holder. Equal revenue also reaches this branch, because the test is strictly
                // less-than.
                loadedNetwork = networkKey
                loadedRevenue = correctedRevenue
                maxRevenueLoadTime = getCurrentTimestampMs()
                //  update adunitmodel with latest value as this is loaded
                adUnitModel?.let {
                    // The network name falls back to the one mapped from the key when the callback
                    // gives none.
                    decisionMaker.updateAdInfo(it.name,
                        networkName ?: MediationUtil.getNetworkNameForKey(networkKey),
                        networkPlacement, creativeId, creativeId, null)
                }
                postBidAdsCallback.onAdLoaded(adUnitId, correctedRevenue, networkKey, networkPlacement, creativeId)
                //  create clone of orig ad model and save it to get track values later
                if (adUnitModel != null) {
                    try {
                        // Copied through JSON so later changes to the live unit do not alter the
                        // saved details. The unit's own mediationAdType picks the serializer.
                        loadedAdUnitDetails = if (adUnitModel.mediationAdType == 1) {
                            val localCopyAdUnitDetails =
                                Json.decodeFromString(AdUnitIt.serializer(), Json.encodeToString(adUnitModel as AdUnitIt))
                            localCopyAdUnitDetails
                        } else {
                            val localCopyAdUnitDetails =
                                Json.decodeFromString(AdUnitRv.serializer(), Json.encodeToString(adUnitModel as AdUnitRv))
                            localCopyAdUnitDetails
                        }
                    } catch (e: Exception) { Logger.e("PostBid:", "Exception occurred", e) }
                }
            }

            // Runs only after the last response. If the cached ad came from a different unit
            // request, its copy replaces the map entry; then the unit is marked loaded and history
            // is updated.
            if (liveRequestCount == 0) {
                try {
                    //  loaded ad unit is from another request, update the map with it
                    if (loadedAdUnitDetails != null && adUnitModel != null) {
                        if (loadedAdUnitDetails!!.adUnitRequestId != adUnitModel.adUnitRequestId) {
                            //  update adunitmodel with latest value as this is loss
                            if (mediationAdType == 1) decisionMaker.updateNameToAdUnitMap(1, PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME, loadedAdUnitDetails)
                            else decisionMaker.updateNameToAdUnitMap(3, PostBidConstants.PB_REWARDED_AD_UNIT_NAME, loadedAdUnitDetails)
                        }
                    }
                } catch (e: Exception) { Logger.e("PostBid:", "Exception occurred", e) }
                adUnitModel?.loaded = true
                when (adUnitId) {
                    "pb_it_adUnit" -> historicClient.onAdLoaded(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
                    "pb_rv_adUnit" -> historicClient.onAdLoaded(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
                }
            }

            // Load tracking is sent for every loaded response, winner or loser, using the scaled
            // revenue.
            sendNetworkLoadedTracking(networkKey, correctedRevenue)
            // Makes the next request fresh, so sendRequestToNetworks resets the retry count
            // instead of incrementing it.
            sendingFreshRequest = true
        }

        override fun onAdDisplayFailed(
            adUnitId: String,
            networkPlacement: String,
            requestId: Int,
            errorMessage: String
        ) {
            // Work is handed to a launched coroutine, so the network callback returns without
            // waiting. onAdHidden and onSdkInitialized do the same.
            ExecutorUtil.launchDefault {
                handleAdDisplayFailed(requestId, networkPlacement, adUnitId, errorMessage)
            }
        }

        override fun onAdDisplayed(
            adUnitId: String,
            revenue: Double,
            network: String,
            networkPlacement: String,
            requestId: Int
        ) {
            // Stored so onUserRewarded can report the seconds from display to reward.
            adDisplayTime = getCurrentTimestampMs()
            val commonTrackingValues = getCommonTrackingValues()
            commonTrackingValues["requestId"] = requestId.toString()
            // The network key comes from loadedNetwork, not the network argument, which only goes
            // to the outer callback.
            commonTrackingValues["network"] = loadedNetwork
            commonTrackingValues["current_used_cpm"] = toNonScientificString(revenue * 1000)
            commonTrackingValues["networkPlacementID"] = networkPlacement
            sendPostBidTracking("view", mediationAdType, commonTrackingValues)
            // Passes loadedRevenue alongside the reported revenue.
            postBidAdsCallback.onAdDisplayed(adUnitId, revenue, network, networkPlacement, requestId, loadedRevenue)
        }

        override fun onAdClicked(adUnitId: String, placementId: String, requestId: Int) {
            val commonTrackingValues = getCommonTrackingValues()
            commonTrackingValues["requestId"] = requestId.toString()
            commonTrackingValues["networkPlacementID"] = placementId
            commonTrackingValues["network"] = loadedNetwork
            sendPostBidTracking("click", mediationAdType, commonTrackingValues)
            postBidAdsCallback.onAdClicked(adUnitId, placementId, requestId)
        }

        //  Notify that the ad has closed or hidden
        override fun onAdHidden(adUnitId: String, networkPlacement: String, requestId: Int) {
            ExecutorUtil.launchDefault {
                handleAdHidden(requestId, networkPlacement, adUnitId)
            }
        }

        //  If ad displayed successfully and reward granted
        override fun onUserRewarded(adUnitId: String, placementId: String, requestId: Int) {
            val commonTrackingValues = getCommonTrackingValues()
            commonTrackingValues["requestId"] = requestId.toString()
            commonTrackingValues["network"] = loadedNetwork
            commonTrackingValues["networkPlacementID"] = placementId
            // Seconds since onAdDisplayed, truncated, or empty if no display was recorded.
            commonTrackingValues["adDisplayTime"] = if (adDisplayTime == 0L) "" else ((getCurrentTimestampMs() - adDisplayTime) / 1000).toInt().toString()
            sendPostBidTracking("grant", mediationAdType, commonTrackingValues)
            postBidAdsCallback.onUserRewarded(adUnitId, placementId, requestId)
        }

        override fun onSdkInitialized(networkName: String) {
            ExecutorUtil.launchDefault {
                handleSdkInitialized(networkName)
            }
        }

        fun sendViewRequestTracking(requestId: Int, adType: Int, placementId: String) {
            val commonTrackingValues = getCommonTrackingValues()
            commonTrackingValues["requestId"] = requestId.toString()
            commonTrackingValues["networkPlacementID"] = placementId
            commonTrackingValues["current_used_cpm"] = toNonScientificString(loadedRevenue * 1000)
            sendPostBidTracking("view_request", adType, commonTrackingValues)
            // Sends two events with the same values: view_request under the given adType and
            // view_caching_cpm under this model's type, both carrying loadedRevenue × 1000.
            sendPostBidTracking("view_caching_cpm", mediationAdType, commonTrackingValues)
        }
    }
}
