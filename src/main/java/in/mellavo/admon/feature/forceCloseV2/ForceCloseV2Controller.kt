/*
 * Reads experiment-selected runtime configuration for each game placement and uses it to
 * force-close full-screen ads and to show a delayed close button. initialize calls loadRuntime
 * once, and that fills two shared maps: per-key timing lists and per-close-type excluded networks.
 * When an ad shows, forceCloseCurrentAd looks up those maps by placement and ad-type
 * abbreviations. It then schedules jobs that set volatile flags and call canCloseCurrentAd, which
 * closes the ad only once every flag agrees. onUserRewarded can grant approval early, and
 * onAdHidden cancels all jobs and clears the flags, so it must run between ads.
 */
package `in`.mellavo.admon.feature.forceCloseV2

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job
import java.util.Locale

/**
 * Keeps per-ad state in single fields that only onAdHidden clears, so one instance tracks one
 * full-screen ad at a time.
 */
class ForceCloseV2Controller : FeatureInterface {
    private var isInitialized = false
    /**
     * Timing lists keyed "<placement>_<runtime key>", filled by updateForceCloseTimeMap and read
     * by forceCloseCurrentAd at the index of the game transaction count.
     */
    private var placementForceCloseTimeMap = mutableMapOf<String, MutableList<String>>()
    /**
     * Excluded network abbreviations keyed "<placement>_normal_close" or
     * "<placement>_x_button_close"; a missing key makes isNetworkEligibleForClose return false.
     */
    private var placementExcludeNetworksMap = mutableMapOf<String, List<String?>>()
    /**
     * Accumulates "@"-terminated runtime strings from each experiment not in control; this and
     * placementEnableStatus are reported to FeatureHealth.
     */
    private var placementRuntimeString = ""
    private var placementEnableStatus = ""
    /**
     * Unit of the ad most recently accepted by forceCloseCurrentAd; read by trackForceCloseAttempt
     * and cleared in onAdHidden.
     */
    private var forceCloseAdUnit: AdUnit? = null

    /**
     * One of the gates checked by canCloseCurrentAd: set at once for most placements, after 15
     * seconds for placement 3, or by onUserRewarded.
     */
    @Volatile
    private var isGrantApproved = false

    /**
     * Set by onFullScreenAdClicked; on Android a click blocks the force close until onAdHidden
     * clears it.
     */
    @Volatile
    private var isAdClicked = false

    /**
     * Set when the scheduled close timer fires; the other gate canCloseCurrentAd needs besides
     * approval.
     */
    @Volatile
    private var onForceCloseTimerReached = false


    /**
     * Pending jobs; each is cancelled before it is replaced, so at most one of each kind is held,
     * and onAdHidden cancels all three.
     */
    @Volatile
    private var onGrantApprovedRunnable: Job? = null

    @Volatile
    private var closeCurrentAdRunnable: Job? = null

    @Volatile
    private var showXButtonRunnable: Job? = null


    /**
     * Runs once: isInitialized is set before the feature-flag check, so a later call returns early
     * even when the flag was off and loadRuntime never ran. Any exception is logged and swallowed.
     */
    override suspend fun initialize() {
        try {
            if (isInitialized) {
                Logger.d("Feature:", "forceCloseButton: ForceCloseController: already initialized")
                return
            }
            isInitialized = true

            val featureForceClose = AdmonMediation.Companion.instance.admonConfig.featureForceClose()
            if (!featureForceClose) {
                Logger.d("Feature:", "forceCloseButton: ForceCloseController: forceClose x button is hardcoded off")
                return
            }


            loadRuntime()

            Logger.d("Feature:", "forceCloseButton: ForceCloseController: initialize completed")
        } catch (e: Exception) {
            Logger.e("Feature:", "forceCloseButton: ForceCloseController: initialize failed with exception", e)
        }
    }

    /**
     * The index of each experiment also selects its game placement from
     * EXPERIMENT_LIST_TO_GAME_PLACEMENT, so the two lists must stay aligned. Variant 0 means
     * control: its placement is still processed but nothing is appended. Returns true when at
     * least one experiment is out of control, even if its placement ended up disabled.
     */
    override fun loadRuntime(): Boolean {
        var isEnabled = false
        FeatureConstants.FORCE_CLOSE_V2_EXPERIMENT_LIST.forEachIndexed { index, (experiment, runtime) ->
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: experiment = $experiment")
            val experimentVariant = AdmonMediation.Companion.instance.admonConfig.getExperimentVariant(experiment)
            val gamePlacement = FeatureConstants.EXPERIMENT_LIST_TO_GAME_PLACEMENT[index]
            val enableStatus = loadGamePlacementsRuntimes(experimentVariant, runtime, gamePlacement)
            // A variant past the end of the runtime list still reaches this branch and appends ""
            // and "-1@-1".
            if (experimentVariant != 0) {
                placementRuntimeString += enableStatus.first + "@"
                placementEnableStatus += enableStatus.second + "@"
                isEnabled = true
            }
        }
        // The health report gets the combined runtime and status strings plus the runtime strings
        // alone.
        FeatureHealth.checkRuntime(
            "ForceCloseV2",
            isEnabled,
            placementRuntimeString + placementEnableStatus,
            placementRuntimeString,
        )
        return isEnabled
    }

    /**
     * Picks the runtime for one placement and checks each close type's eligibility. It stores
     * exclusions and timings for the eligible types and reports per-placement health. Returns the
     * runtime's string and the two load flags joined, such as "truefalse".
     */
    private fun loadGamePlacementsRuntimes(
        experimentVariant: Int,
        runtimeList: List<String>,
        gamePlacement: String
    ): Pair<String, String> {

        // Variants are 1-based indices into runtimeList: variant 2 with three runtimes selects
        // runtimeList[1], while variant 4 with three runtimes gives 3 >= 3 and turns the placement
        // off.
        Logger.d("Feature:", "forceCloseButton: ForceCloseController: called for placement: $gamePlacement, experiment: $experimentVariant")

        // Check if experiment variant is valid and within bounds
        if (experimentVariant == 0 || experimentVariant - 1 >= runtimeList.size) {
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: $gamePlacement is turned off")
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: either experiment is in control or placement runtimes are not enough")
            return Pair("", "-1@-1")
        }

        val runtime = ForceCloseV2Runtime()
        // loadStatus tells whether the normal-close part (first) and the x-button part (second)
        // loaded.
        val loadStatus = runtime.loadRuntime(
            AdmonMediation.instance.admonConfig.getRuntime(runtimeList[experimentVariant - 1]),
            gamePlacement
        )
        val runtimeStringBuilder = StringBuilder()
        val enableStatusBuilder = StringBuilder()

        // A close type is eligible only if its part loaded and its switch and payer checks pass.
        val isNormalCloseEligible = if (loadStatus.first && isNormalCloseEligible(runtime)) {
            true
        } else {
            false
        }

        val isXButtonEligible = if (loadStatus.second && isXButtonForceCloseEligible(runtime)) {
            true
        } else {
            false
        }

        // Any load failure is recorded in the health strings, naming which part failed.
        if (!loadStatus.first || !loadStatus.second) {
            runtimeStringBuilder.append("feature_runtime@")
            enableStatusBuilder.append("runtime_load_failed_normal=${loadStatus.first}_xbutton=${loadStatus.second}@")
        }

        val runtimeString = "$isNormalCloseEligible|$isXButtonEligible"

        // Stored keys must equal the "<abbreviation>_<closeType>" keys built in
        // isNetworkEligibleForClose, so the placement string here has to match
        // PLACEMENT_TYPE_ABBREVIATIONS for the same placement.
        if (isNormalCloseEligible) {
            placementExcludeNetworksMap["${gamePlacement}_normal_close"] = runtime.getPlacementExcludeNetworks()
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: exclude networks for normal close: ${runtime.getPlacementExcludeNetworks()}")
            updateForceCloseTimeMap(runtime.getPlacementForceCloseTimeRuntime(), gamePlacement)
        }



        if (isXButtonEligible) {
            placementExcludeNetworksMap["${gamePlacement}_x_button_close"] =
                runtime.getPlacementXButtonExcludeNetworks()
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: exclude networks for x button close: ${runtime.getPlacementXButtonExcludeNetworks()}")
            // Both close types write into the same map under the same placement prefix; if the two
            // runtimes share a key, this later x-button write replaces the normal-close list.
            updateForceCloseTimeMap(runtime.getPlacementForceCloseXButtonTimeRuntime(), gamePlacement)
        }


        FeatureHealth.checkEligibility(
            "ForceCloseV2$gamePlacement",
            runtimeString,
            runtimeStringBuilder.toString(),
            enableStatusBuilder.toString(),
        )
        return Pair(runtime.toString(), "${loadStatus.first}${loadStatus.second}")
    }

    /**
     * Copies each runtime entry under "<placement>_<key>", replacing any list already stored
     * there; placement "p" with key "k" is stored as "p_k".
     */
    private fun updateForceCloseTimeMap(
        forceCloseTimeRuntime: Map<String, List<String>>,
        gamePlacement: String
    ) {
        forceCloseTimeRuntime.entries.forEach { (key, value) ->
            placementForceCloseTimeMap["${gamePlacement}_${key}"] = value.toMutableList()
        }
    }

    /**
     * Expects [payer flag, non-payer flag]. A 0 in the slot for the user's current payer status
     * makes the close type ineligible, and any other value allows it. For example [1, 0] passes a
     * payer and fails a non-payer; a list of any other size fails.
     */
    private fun getPayerFlagEligibility(payerFlagRuntime: List<Int>): Boolean {
        if (payerFlagRuntime.size != 2) {
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: payer runtime size is not 2, returning false")
            return false
        }

        val payerStatus = AdmonMediation.instance.applicationData.payerStatus
        return if ((payerStatus && payerFlagRuntime[0] == 0) || (!payerStatus && payerFlagRuntime[1] == 0)) {
            false
        } else {
            true
        }
    }

    /**
     * Normal close needs its placement switch on and its payer flags satisfied; the x-button check
     * below does the same with the x-button switch and payer runtimes.
     */
    private fun isNormalCloseEligible(forceCloseV2Runtime: ForceCloseV2Runtime): Boolean {
        if (!forceCloseV2Runtime.getPlacementSwitchRuntime()) {
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: normal Close is not eligible because of placement switch runtime")
            return false
        }

        if (!getPayerFlagEligibility(forceCloseV2Runtime.getPlacementPayerFlagRuntime())) {
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: normal Close is not eligible because payer is not satisfied")
            return false
        }

        Logger.d("Feature:", "forceCloseButton: ForceCloseController: normal close is eligible")

        return true
    }

    private fun isXButtonForceCloseEligible(forceCloseV2Runtime: ForceCloseV2Runtime): Boolean {
        if (!forceCloseV2Runtime.getPlacementXButtonSwitchRuntime()) {
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: x button Close is not eligible because of placement switch runtime")
            return false
        }

        if (!getPayerFlagEligibility(forceCloseV2Runtime.getPlacementXButtonPayerRuntime())) {
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: x button Close is not eligible because payer is not satisfied")
            return false
        }

        Logger.d("Feature:", "forceCloseButton: ForceCloseController: x button force close is eligible")

        return true
    }

    /**
     * Raw close type from the platform layer; didForceCloseAd treats 0 and 1 as force closes,
     * while trackForceCloseAttempt reports only 1 as one.
     */
    fun getAdCloseType(): Int = AdmonMediation.Companion.instance.featureController.featurePlatform.getDidForceCloseAdNative()

    val didForceCloseAd: Boolean
        get() {
            val adCloseType = getAdCloseType()
            return adCloseType == 0 || adCloseType == 1
        }

    /**
     * Entry point when a full-screen ad shows. gameTranscationCount indexes the per-transaction
     * timing lists, so the nth value applies to that transaction; an index past the end yields
     * null and schedules nothing for that close type.
     */
    fun forceCloseCurrentAd(adUnit: AdUnit, gameTranscationCount: Int) {
        try {
            // Extract parameters from AdUnit object
            val gamePlacement = adUnit.gamePlacement
            val mediationAdType = adUnit.mediationAdType
            val network = adUnit.loadedNetwork

            // Networks in the platform's hardcoded-off set return before forceCloseAdUnit is set,
            // so the previous value, or null, stays in place for trackForceCloseAttempt.
            if (MediationUtil.isIOS()) {
                if (MediationUtil.sanitizeData(network.lowercase(Locale.ROOT))
                        in MediationConstants.FORCE_CLOSE_IOS_NETWORKS_HARDCODED_OFF
                ) {
                    Logger.d("Feature:", "ForceClose: networks is hardcoded off for force close $network")
                    return
                }
            }

            if (MediationUtil.isAndroid()) {
                if (MediationUtil.sanitizeData(network.lowercase(Locale.ROOT))
                        in MediationConstants.FORCE_CLOSE_ANDROID_NETWORKS_HARDCODED_OFF
                ) {
                    Logger.d("Feature:", "ForceClose: networks is hardcoded off for force close $network")
                    return
                }
            }

            forceCloseAdUnit = adUnit

            Logger.d("Feature:", "forceCloseButton: ForceCloseController: forceCloseCurrentAd() called with gamePlacement: $gamePlacement, mediationAdType: $mediationAdType, network: $network, index: $gameTranscationCount")

            // Process the force close with the extracted parameters
            val placementPart = MediationConstants.PLACEMENT_TYPE_ABBREVIATIONS[gamePlacement]
            val adTypePart = MediationConstants.AD_TYPE_ABBREVIATIONS[mediationAdType]
            // Keys match those from updateForceCloseTimeMap: "<placement abbreviation>_<ad type
            // abbreviation>" for normal close, plus "_x_button" for the button; a missing
            // abbreviation becomes the text "null" in the key.
            val normalCloseTime = "${placementPart}_${adTypePart}"
            val xButtonCloseTime = "${placementPart}_${adTypePart}_x_button"
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: generated keys - normal: $normalCloseTime, xButton: $xButtonCloseTime")

            // Returns only when neither key is configured; if either exists, both close types are
            // still checked below.
            if (!placementForceCloseTimeMap.containsKey(normalCloseTime) && !placementForceCloseTimeMap.containsKey(
                    xButtonCloseTime
                )
            ) {
                Logger.d("Feature:", "forceCloseButton: ForceCloseController: no force close configuration found for keys: $normalCloseTime or $xButtonCloseTime")
                return
            }

            // Each close type also needs an exclusion entry for this placement that does not list
            // the network.
            val isNormalCloseEligible = isNetworkEligibleForClose(
                gamePlacement,
                network,
                "normal_close"
            )
            val isXButtonCloseEligible = isNetworkEligibleForClose(
                gamePlacement,
                network,
                "x_button_close"
            )

            if (isNormalCloseEligible) {
                val normalCloseTimes = placementForceCloseTimeMap[normalCloseTime]
                val forceCloseTimeDuration =
                    normalCloseTimes?.getOrNull(gameTranscationCount)?.toIntOrNull()
                Logger.d("Feature:", "forceCloseButton: ForceCloseController: force close time for key $normalCloseTime at index $gameTranscationCount: $forceCloseTimeDuration")


                // -1 disables force close for this transaction. Durations are seconds: with the
                // list ["5", "-1", "10"], count 2 schedules the close 10,000 ms later, while count
                // 1 schedules nothing.
                if (forceCloseTimeDuration != null && forceCloseTimeDuration != -1) {
                    // For placement 3, approval waits 15 seconds unless onUserRewarded grants it
                    // first; every other placement is approved at once, so only the timer gates
                    // the close.
                    if (gamePlacement == 3) {
                        onGrantApprovedRunnable?.cancel()
                        onGrantApprovedRunnable = null
                        onGrantApprovedRunnable = ExecutorUtil.scheduleTask(
                            runnable = {
                                Logger.d("Feature:", "forceCloseButton: ForceCloseController: grant approved runnable executed")
                                isGrantApproved = true
                                canCloseCurrentAd()
                            },
                            delayMs = 1000L * 15,
                            onException = { exception ->
                                Logger.e("Feature:", "forceCloseButton: ForceCloseController: exception while scheduling grant approval ad on force close $exception")
                            }
                        )
                    } else {
                        isGrantApproved = true
                    }

                    // Cancelling the old timer first keeps a timer from a previous ad from firing
                    // against this one.
                    closeCurrentAdRunnable?.cancel()
                    closeCurrentAdRunnable = null

                    Logger.d("Feature:", "forceCloseButton: ForceCloseController: scheduling force close ad runnable with delay: ${forceCloseTimeDuration * 1000L}ms")

                    // Whichever of this timer and the grant approval finishes last makes
                    // canCloseCurrentAd pass, provided an ad is still playing and, on Android, was
                    // not clicked.
                    closeCurrentAdRunnable = ExecutorUtil.scheduleTask(
                        runnable = {
                            Logger.d("Feature:", "forceCloseButton: ForceCloseController: force close timer reached")
                            onForceCloseTimerReached = true
                            canCloseCurrentAd()
                        },
                        delayMs = 1000L * forceCloseTimeDuration,
                        onException = { exception ->
                            Logger.e("Feature:", "forceCloseButton: ForceCloseController: exception while scheduling force close timer reached ad on force close $exception")
                        }
                    )
                }
            }

            if (isXButtonCloseEligible) {
                // Each entry is formatted as "showTime^countDown"
                val xButtonShowTimeAndXButtonCountDownList =
                    placementForceCloseTimeMap[xButtonCloseTime]
                // For an entry "3^5", show time is 3 and countdown is 5, and the button is
                // scheduled 3000 ms after this call. An entry without "^" or with a non-numeric
                // part gives null.
                val xButtonShowTime =
                    xButtonShowTimeAndXButtonCountDownList?.getOrNull(gameTranscationCount)
                        ?.split("^")?.getOrNull(0)?.toIntOrNull()
                val xButtonCountDown =
                    xButtonShowTimeAndXButtonCountDownList?.getOrNull(gameTranscationCount)
                        ?.split("^")?.getOrNull(1)?.toIntOrNull()
                Logger.d("Feature:", "forceCloseButton: ForceCloseController: x button show time: $xButtonShowTime, countdown: $xButtonCountDown")

                // This return ends the method; it comes after any normal-close scheduling, so that
                // timer stays pending.
                if (xButtonShowTime == null || xButtonCountDown == null || xButtonShowTime == -1 || xButtonCountDown == -1) {
                    Logger.d("Feature:", "forceCloseButton: ForceCloseController: invalid x button timing, xButtonShowTime = $xButtonShowTime xButtonCountDown = $xButtonCountDown")
                    return
                }

                showXButtonRunnable?.cancel()
                showXButtonRunnable = null

                // The show time is passed on together with the countdown and the ad unit.
                showXButtonRunnable = ExecutorUtil.scheduleTask(
                    runnable = {

                        Logger.d("Feature:", "forceCloseButton: ForceCloseController: showing x button with countdown: $xButtonCountDown")
                        AdmonMediation.instance.featureController.featurePlatform.showForceCloseXButton(
                            xButtonCountDown,
                            adUnit,
                            xButtonShowTime
                        )
                    },
                    delayMs = 1000L * (xButtonShowTime),
                    onException = { exception ->
                        // Handle exception
                        Logger.e("Feature:", "forceCloseButton: ForceCloseController: exception while scheduling x buttons how call$exception")
                    }
                )
            }

        } catch (e: Exception) {
            // Any exception is logged and reported to config; jobs scheduled before it stay
            // pending.
            Logger.e("Feature:", "forceCloseButton: ForceCloseController: exception in forceCloseCurrentAd $e")
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }


    /**
     * Looks up the exclusion list for "<placement abbreviation>_<closeType>"; no list means not
     * eligible. The network name is lowercased with Locale.ROOT, sanitized and mapped to its
     * abbreviation when one exists; otherwise the sanitized name itself is compared. Any exception
     * yields false.
     */
    private fun isNetworkEligibleForClose(
        gamePlacement: Int,
        network: String,
        closeType: String
    ): Boolean {
        return try {
            val gamePlacementName =
                MediationConstants.PLACEMENT_TYPE_ABBREVIATIONS[gamePlacement]
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: checking network eligibility for gamePlacement: $gamePlacementName, network: $network, closeType: $closeType")

            val gamePlacementKey = "${gamePlacementName}_$closeType"

            val excludeNetworks = placementExcludeNetworksMap[gamePlacementKey]
            if (excludeNetworks == null) {
                Logger.d("Feature:", "forceCloseButton: ForceCloseController: no exclude networks config found for key: $gamePlacementKey")
                return false
            }
            val networkAbbreviation =
                MediationConstants.NETWORK_NAMES_ABBREVIATIONS[MediationUtil.sanitizeData(network.lowercase(Locale.ROOT))]
                    ?: MediationUtil.sanitizeData(network.lowercase(Locale.ROOT))
            val isNetworkExcluded =
                excludeNetworks.contains(networkAbbreviation)

            Logger.d("Feature:", "forceCloseButton: ForceCloseController: network: $network, abbreviation: $networkAbbreviation, isExcluded: $isNetworkExcluded")

            !isNetworkExcluded //Return true if the network is not excluded
        } catch (e: Exception) {
            Logger.e("Feature:", "forceCloseButton: ForceCloseController: error checking network eligibility: $e")
            AdmonMediation.instance.admonConfig.logException(e)
            false
        }
    }

    /**
     * Returns the live map, not a copy, so callers see later updates.
     */
    fun getPlacementsForceCloseTimeMap(): Map<String, MutableList<String>> {
        return placementForceCloseTimeMap
    }

    //method to check when full screen ad is clicked
    fun onFullScreenAdClicked() {
        isAdClicked = true

    }

    /**
     * Must run when each ad closes. Flags such as onForceCloseTimerReached and isAdClicked are
     * cleared only here, so skipping it lets the next ad inherit them. It also notifies the
     * platform layer.
     */
    fun onAdHidden() {
        Logger.d("Feature:", "forceCloseButton: ForceCloseController: onAdHidden() called - cancelling all runnable and resetting state")

        onGrantApprovedRunnable?.cancel()
        onGrantApprovedRunnable = null

        closeCurrentAdRunnable?.cancel()
        closeCurrentAdRunnable = null

        showXButtonRunnable?.cancel()
        showXButtonRunnable = null

        isGrantApproved = false
        isAdClicked = false
        onForceCloseTimerReached = false

        forceCloseAdUnit = null //reset the ad unit

        AdmonMediation.instance.featureController.featurePlatform.onAdHiddenNative()

        Logger.d("Feature:", "forceCloseButton: ForceCloseController: onAdHidden() completed - all state reset")
    }

    /**
     * Called by both timer jobs and by onUserRewarded, and every check is re-read on each call.
     * The ad closes only on the call where approval, the timer and a playing full-screen ad hold
     * together, with no click on Android. Platform exceptions are logged.
     */
    private fun canCloseCurrentAd() {
        Logger.d("Feature:", "forceCloseButton: ForceCloseController: canCloseCurrentAd() called - isAdClicked: $isAdClicked, isGrantApproved: $isGrantApproved, onForceCloseTimerReached: $onForceCloseTimerReached, isFullAdPlaying: ${AdmonMediation.instance.mediation.isAnyFullScreenAdPlaying()}")
        if ((MediationUtil.isAndroid() && isAdClicked) || !isGrantApproved || !onForceCloseTimerReached || !AdmonMediation.instance.mediation.isAnyFullScreenAdPlaying()) {
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: conditions not met for closing ad")
            return
        }

        try {
            AdmonMediation.instance.featureController.featurePlatform.closeCurrentAd()
        } catch (e: Exception) {
            Logger.e("Feature:", "forceCloseButton: ForceCloseController: exception while closing the current ad $e")
        }
    }

    /**
     * A reward cancels the pending 15-second approval and approves at once.
     */
    fun onUserRewarded() {
        onGrantApprovedRunnable?.cancel()
        onGrantApprovedRunnable = null

        isGrantApproved = true

        // closeCurrentAdRunnable stays non-null after its job has run, until onAdHidden. A reward
        // after the timer fired therefore closes the ad at once, and a reward before it just
        // leaves approval set for the timer.
        if (closeCurrentAdRunnable != null) {
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: onUserRewarded() - force close is eligible, attempting to close")
            canCloseCurrentAd()
        } else {
            // User is eligible for reward but force close is not eligible for this ad
            // Just log and don't call canCloseCurrentAd()
            Logger.d("Feature:", "forceCloseButton: ForceCloseController: onUserRewarded() - force close not eligible for this ad, skipping close attempt")
        }
    }

    /**
     * Reports an "attempt" event for forceCloseAdUnit. Native close type 1 is sent as "1", and
     * every other value, including 0, is sent as "0".
     */
    fun trackForceCloseAttempt() {
        try {
            val adUnit = forceCloseAdUnit
            if (adUnit == null) {
                Logger.e("Feature:", "forceCloseButton: trackForceCloseAttempt: adUnit is null, skipping tracking")
                return
            }

            val didForceCloseAdNative = getAdCloseType()
            val didForceCloseAd = if (didForceCloseAdNative == 1) 1 else 0

            AdmonMediation.instance.mediation.track(
                "ad_tracking_max",
                MediationUtil.getNameForGamePlacement(adUnit.gamePlacement),
                "attempt",
                AdmonMediation.instance.applicationData.screen,
                "$didForceCloseAd",
                adUnit.loadedNetwork,
                "${adUnit.adUnitId}@${adUnit.networkPlacement}@${adUnit.name}"
            )
        } catch (e: Exception) {
            Logger.e("Feature:", "forceCloseButton: trackForceCloseAttempt: exception occurred: $e")
        }
    }

    /**
     * A null unit is logged and skipped. With multi-mediation on, tracking goes through unified
     * tracking; otherwise the event packs "sessionNumOfTheDay@retryCountAtRequest@showTime" and
     * "network@cpm" into single fields.
     */
    fun trackXButtonView(adUnit: AdUnit?, xButtonShowTime: Int) {
        try {
            if (adUnit == null) {
                Logger.e("Feature:", "forceCloseButton: trackXButtonView: adUnit is null, skipping tracking")


                return
            }

            if (AdmonMediation.instance.mediation.getIsMultiMediationEnabled()) {
                AdmonMediation.instance.featureController.unifiedTracking.xButtonViewTracking(adUnit, xButtonShowTime)
            } else {
                AdmonMediation.instance.mediation.track(
                    "ad_tracking_max",
                    MediationUtil.getNameForGamePlacement(adUnit.gamePlacement),
                    "x_button_view",
                    AdmonMediation.instance.applicationData.screen,
                    "${AdmonMediation.instance.applicationData.sessionNumOfTheDay}@${adUnit.retryCountAtRequest}@$xButtonShowTime",
                    "${adUnit.loadedNetwork}@${adUnit.cpm}",
                    "${adUnit.adUnitId}@${adUnit.networkPlacement}@${adUnit.name}"
                )
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "forceCloseButton: trackXButtonView: exception occurred: $e")
        }
    }

    override suspend fun updateEligibility() {

    }
}
