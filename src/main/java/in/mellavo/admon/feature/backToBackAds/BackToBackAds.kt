/*
 * Decides whether two extra ad units may be shown right after an ad on one placement, picks their
 * order, keeps the counters this needs and sends tracking events. initialize loads the runtime
 * config, restores the persisted frequency gap and last-shown counter, builds the per-placement
 * check lists and runs the feature checks, which set isFeatureStarted. After that,
 * canShowBackToBackAds counts the loaded ad units and runs the runtime checks in order, stopping
 * at the first failure. Counting the units also refreshes the CPM maxima that the excluded-CPM
 * check reads. The trigger check records which condition fired, and updateBackToBackAdsShownCount
 * and sendViewTracking read that record later, so they depend on the last canShowBackToBackAds
 * call.
 */
package `in`.mellavo.admon.feature.backToBackAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * BackToBackAds
 *
 * Purpose:
 * Decides whether a second ad can be shown right after an ad on the actual game placement,
 * and in which order the back-to-back ad units are shown.
 *
 * Architecture:
 * - Constructor params:
 *   - actualGamePlacement: the placement whose ad drives the back-to-back logic.
 *   - backToBackGamePlacement: the placement used for the back-to-back ads.
 * - Uses Runtime configs to enable/disable and tune the logic.
 * - TriggerCondition: checks like FREQUENCY_GAP, AVAILABLE_CPM_THRESHOLD, MARGINAL_CPM_THRESHOLD.
 * - RuntimeEligibilityCheck: checks like MIN_IMPRESSIONS, MIN_ADS_LOADED, EXCLUDED_CPM, TRIGGER_CONDITIONS, FREQUENCY_GAP.
 * - FeatureEligibilityCheck: checks like CALENDAR_DAY.
 * - PlacementCheckConfig: declares which checks are required per placement.
 * - Maintains counters — impressions today, frequency gap, last-shown count — and persists the frequency gap
 *   and last-shown count in the primitive settings in the background via ExecutorUtil.
 * - Derived information: max loaded CPM (including RV multiplier), excluded network CPM, avg CPM for actualGamePlacement.
 *
 * Tracking (ad_tracking_admon):
 * - b2b_ads_eligibility: sent in the first session of the day
 * - b2b_ads_availability, b2b_ads_view, b2b_ads_first_ad_complete, b2b_ads_second_ad_complete
 */
class BackToBackAds(
    private val actualGamePlacement: Int,
    private val backToBackGamePlacement: Int
) : FeatureInterface {
    /**
     * isBackToBackPlacement compares against the two literal values 8 and 9 only. It does not look
     * at any instance's backToBackGamePlacement.
     */
    companion object {
        /** Returns true for the back-to-back game placements */
        fun isBackToBackPlacement(gamePlacement: Int): Boolean =
            gamePlacement == 8 ||
            gamePlacement == 9
    }

    /**
     * Holds every tuning value. A null field generally means "not configured", and most checks
     * then pass or skip. It is filled by loadRuntime, so nothing else should run before initialize
     * succeeds.
     */
    private var backToBackAdsRuntime = BackToBackAdsRuntime()

    @Volatile
    private var isFeatureStarted = false

    /**
     * A countdown of opportunities that passed without a back-to-back ad. null means neither the
     * runtime nor the stored settings gave a value. It drops by one per onBackToBackNotDisplayed,
     * stopping at 0. At 0 the frequency-gap check passes. The background save task also reads it.
     */
    @Volatile
    private var frequencyGap: Int? = null

    /**
     * Counts calls to sendViewTracking. It is kept only in memory, starts at 0 for each instance
     * and is not reset by this class. With triggerLogicChange, a value of 0 lets the frequency-gap
     * check pass.
     */
    private var backToBackSeenToday=0

    /**
     * Impressions on actualGamePlacement since midnight. The background query in
     * updateMinImpsToday sets it, and each onBackToBackNotDisplayed adds one. Until the query
     * finishes it keeps its earlier value, 0 at first.
     */
    private var minImpsToday = 0

    /**
     * The two highest CPMs among loaded, non-excluded units, highest at index 0.
     * getTotalLoadedAdUnits rebuilds it on every canShowBackToBackAds call, and checkExcludedCpm
     * compares its sum.
     */
    private var maxCpmOfBackToBack = mutableListOf(0.0, 0.0)

    /**
     * The highest CPM among loaded units on excluded networks. It is rebuilt together with
     * maxCpmOfBackToBack.
     */
    private var maxCpmOfExcludedNetwork = 0.0

    /**
     * Alternative triggers: satisfying any one of them is enough for the TRIGGER_CONDITIONS
     * runtime check.
     */
    private enum class TriggerCondition {
        FREQUENCY_GAP,
        MARGINAL_CPM_THRESHOLD,
        AVAILABLE_CPM_THRESHOLD
    }

    /**
     * Required checks: all must pass, and they run in list order with the first failure ending
     * canShowBackToBackAds.
     */
    private enum class RuntimeEligibilityCheck {
        MIN_IMPRESSIONS,
        MIN_ADS_LOADED,
        TRIGGER_CONDITIONS,
        EXCLUDED_CPM,
        FREQUENCY_GAP
    }

    /**
     * Checked once per updateEligibility call; any failure keeps the feature from starting.
     */
    private enum class FeatureEligibilityCheck {
        CALENDAR_DAY
    }

    /**
     * Lists which checks apply to one placement. applyRvMultiplier scales the CPM of units whose
     * mediationAdType is 3 by rvMultiplier, in both getTotalLoadedAdUnits and sortEligibleAdUnits.
     */
    private data class PlacementCheckConfig(
        val triggerConditions: List<TriggerCondition>,
        val featureEligibilityChecks: List<FeatureEligibilityCheck>,
        val runtimeEligibilityChecks: List<RuntimeEligibilityCheck>,
        val applyRvMultiplier: Boolean = false
    )

    /**
     * reason and reasonValue are appended, each followed by '@', to the strings sent to
     * FeatureHealth.
     */
    private data class EligibilityCheckResult(
        val passed: Boolean,
        val reason: String = "",
        val reasonValue: String = ""
    )

    /**
     * Opportunities without a back-to-back ad since the last one was shown. It goes up in
     * onBackToBackNotDisplayed, returns to 0 in updateBackToBackAdsShownCount, is persisted, and
     * is sent in the availability event.
     */
    private var lastBackToBackShown = 0

    /**
     * Rebuilt with all entries false on each trigger evaluation. Because evaluation stops at the
     * first satisfied condition, at most one entry is true afterwards. With an empty trigger list
     * it is left as it was.
     */
    private var lastTriggeredConditionStatus = mutableMapOf<TriggerCondition, Boolean>()

    /**
     * Stays empty until initialize builds the real lists. Before that, isFeatureStarted is also
     * still false, so canShowBackToBackAds returns false.
     */
    private var placementCheckConfig: PlacementCheckConfig =
        PlacementCheckConfig(
            triggerConditions = emptyList(),
            featureEligibilityChecks = emptyList(),
            runtimeEligibilityChecks = emptyList()
        )

    /**
     * Set only after a fully successful run. If the runtime fails to load it stays false, so a
     * later initialize call tries again.
     */
    private var initDone = false

    /**
     * The order of steps matters. The runtime must be loaded before the config is built, because
     * buildPlacementCheckConfig reads triggerLogicChange. Stored data must be loaded before
     * updateEligibility, which decides whether the runtime gap replaces the restored one.
     */
    override suspend fun initialize() {
        Logger.d("Feature:", "BackToBack: BackToBackAds: initialize: Starting initialization for $actualGamePlacement")
        if (initDone) return
        // On failure nothing else runs: no stored data is read and isFeatureStarted stays false.
        if (!loadRuntime()) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: initialize: Runtime loading failed, returning")
            return
        }
        loadDataFromSettings()
        placementCheckConfig = buildPlacementCheckConfig()
        updateEligibility()
        initDone = true
        Logger.d("Feature:", "BackToBack: BackToBackAds: initialize: Initialization completed successfully")
    }

    /**
     * Returns false for experiment variant 0 without reading any runtime. Otherwise it loads the
     * runtime keyed by actualGamePlacement and reports the result to FeatureHealth, whether or not
     * loading worked.
     */
    override fun loadRuntime(): Boolean {
        val backToBackAdsVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_b2b_ads")
        Logger.d("Feature:", "BackToBack: BackToBackAds: initialize: Experiment variant - $backToBackAdsVariant")
        if (backToBackAdsVariant == 0) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: initialize: Control variant detected, returning")
            return false
        }
        val runtimes = AdmonMediation.instance.admonConfig.getRuntime(backToBackAdsRuntime.getRuntimeKey(actualGamePlacement))
        val result = backToBackAdsRuntime.loadRuntimes(actualGamePlacement, runtimes)
        FeatureHealth.checkRuntime("BackToBackAds", result, runtimes, backToBackAdsRuntime.toString())
        return result
    }

    // Declares the checks for the supported placements (1 and 3); other placements get an empty, inactive config
    private fun buildPlacementCheckConfig(): PlacementCheckConfig {
        // Example: placement 1 with triggerLogicChange off gets triggers [FREQUENCY_GAP,
        // AVAILABLE_CPM_THRESHOLD, MARGINAL_CPM_THRESHOLD], required [MIN_IMPRESSIONS,
        // MIN_ADS_LOADED, TRIGGER_CONDITIONS, EXCLUDED_CPM] and the RV multiplier. Placement 3
        // gets the same lists without the multiplier.
        return when (actualGamePlacement) {
            1, 3 -> {
                var triggerConditions = listOf(
                    TriggerCondition.FREQUENCY_GAP,
                    TriggerCondition.AVAILABLE_CPM_THRESHOLD,
                    TriggerCondition.MARGINAL_CPM_THRESHOLD
                )
                // Order matters. TRIGGER_CONDITIONS, which rewrites lastTriggeredConditionStatus,
                // only runs once MIN_IMPRESSIONS and MIN_ADS_LOADED have passed.
                var runtimeEligibilityChecks = listOf(
                    RuntimeEligibilityCheck.MIN_IMPRESSIONS,
                    RuntimeEligibilityCheck.MIN_ADS_LOADED,
                    RuntimeEligibilityCheck.TRIGGER_CONDITIONS,
                    RuntimeEligibilityCheck.EXCLUDED_CPM
                )
                // With triggerLogicChange the frequency gap becomes a required check instead of a trigger condition
                if (backToBackAdsRuntime.triggerLogicChange == true) {
                    triggerConditions = listOf(
                        TriggerCondition.AVAILABLE_CPM_THRESHOLD,
                        TriggerCondition.MARGINAL_CPM_THRESHOLD
                    )
                    // FREQUENCY_GAP comes first, so a gap that is still counting down rejects
                    // before anything else. It runs with updateTriggerStatus=false, so in this
                    // mode the FREQUENCY_GAP status is never set to true.
                    runtimeEligibilityChecks = listOf(
                        RuntimeEligibilityCheck.FREQUENCY_GAP,
                        RuntimeEligibilityCheck.MIN_IMPRESSIONS,
                        RuntimeEligibilityCheck.MIN_ADS_LOADED,
                        RuntimeEligibilityCheck.TRIGGER_CONDITIONS,
                        RuntimeEligibilityCheck.EXCLUDED_CPM
                    )
                }
                PlacementCheckConfig(
                    triggerConditions = triggerConditions,
                    featureEligibilityChecks = listOf(FeatureEligibilityCheck.CALENDAR_DAY),
                    runtimeEligibilityChecks = runtimeEligibilityChecks,
                    applyRvMultiplier = actualGamePlacement == 1
                )
            }
            else -> {
                Logger.e("Feature:", "BackToBack: BackToBackAds: No PlacementCheckConfig defined for gamePlacement: $actualGamePlacement, feature will be inactive")
                PlacementCheckConfig(
                    triggerConditions = emptyList(),
                    featureEligibilityChecks = emptyList(),
                    runtimeEligibilityChecks = emptyList()
                )
            }
        }
    }

    /**
     * Checks if `canShowBackToBackAds` condition is met or not.
     *
     * Executes debug logs for each step in the function.
     *
     * @param gamePlacement Placement for which the loaded ad units are counted
     *
     * @return `true`/`false` depending on it satisfies the conditions or not.
     */
    fun canShowBackToBackAds(gamePlacement: Int): Boolean {
        Logger.d("Feature:", "BackToBack: BackToBackAds: canShowBackToBack: Checking for gamePlacement - $gamePlacement")
        // Returns false until updateEligibility has started the feature, whatever the config
        // holds.
        if (!isFeatureStarted) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: canShowBackToBack: Feature not enabled for gamePlacement: $gamePlacement")
            return false
        }

        // This must run before the checks because it refreshes maxCpmOfBackToBack and
        // maxCpmOfExcludedNetwork, which EXCLUDED_CPM reads. The count comes from the runtime's
        // eligibleAdUnits; gamePlacement is only logged.
        val numOfLoadedAdUnits = getTotalLoadedAdUnits(gamePlacement)
        val totalLoaded = numOfLoadedAdUnits.first
        val excludedLoaded = numOfLoadedAdUnits.second
        Logger.d("Feature:", "BackToBack: BackToBackAds: canShowBackToBack: Total loaded ad units - $totalLoaded, excluded loaded units - $excludedLoaded")

        // Example with the default lists: MIN_IMPRESSIONS passes, MIN_ADS_LOADED fails with 1
        // non-excluded unit → false. The trigger and CPM checks are not evaluated, so
        // lastTriggeredConditionStatus keeps the previous call's values.
        for (check in placementCheckConfig.runtimeEligibilityChecks) {
            if (!evaluateRuntimeEligibility(check, totalLoaded, excludedLoaded)) {
                Logger.d("Feature:", "BackToBack: BackToBackAds: canShowBackToBack: Check $check failed for gamePlacement: $gamePlacement")
                return false
            }
        }

        Logger.d("Feature:", "BackToBack: BackToBackAds: canShowBackToBack: All checks passed, returning true")
        return true
    }

    /**
     * Resets `lastTriggeredConditionStatus` and evaluates the placement's trigger conditions in order.
     *
     * @return -> `true` as soon as one trigger condition is satisfied, `false` otherwise.
     */
    private fun isAnyTriggerConditionSatisfied(): Boolean {
        Logger.d("Feature:", "BackToBack: BackToBackAds: isAnyTriggerConditionSatisfied: Checking trigger conditions for gamePlacement: $actualGamePlacement")
        // Returns false without rebuilding lastTriggeredConditionStatus.
        if (placementCheckConfig.triggerConditions.isEmpty()) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: isAnyTriggerConditionSatisfied: No trigger conditions registered for gamePlacement: $actualGamePlacement")
            return false
        }
        // Clearing every configured condition first means tracking reports only what this
        // evaluation found.
        lastTriggeredConditionStatus = placementCheckConfig.triggerConditions.associateWith { false }.toMutableMap()

        // The first satisfied condition wins and the later ones are not evaluated. Example with
        // the default order: gap 0 → FREQUENCY_GAP true and the CPM checks are skipped, so
        // getLastTriggeredConditionStatus gives "0@0@1".
        for (condition in placementCheckConfig.triggerConditions) {
            if (evaluateCondition(condition)) {
                Logger.d("Feature:", "BackToBack: BackToBackAds: isAnyTriggerConditionSatisfied: Condition $condition satisfied")
                return true
            }
        }

        Logger.d("Feature:", "BackToBack: BackToBackAds: isAnyTriggerConditionSatisfied: No trigger condition satisfied, returning false")
        return false
    }

    /**
     * Only the FREQUENCY_GAP trigger path asks checkFrequencyGap to record its status; the CPM
     * checks always record theirs when they pass.
     */
    private fun evaluateCondition(condition: TriggerCondition): Boolean = when (condition) {
        TriggerCondition.FREQUENCY_GAP -> checkFrequencyGap(updateTriggerStatus = true)
        TriggerCondition.AVAILABLE_CPM_THRESHOLD -> checkAvailableCpmThreshold()
        TriggerCondition.MARGINAL_CPM_THRESHOLD -> checkMarginalCpmThreshold()
    }

    /**
     * Passes when the gap is exactly 0, or, with triggerLogicChange, before any back-to-back view.
     * Example: gap 2, then two onBackToBackNotDisplayed calls → 0 → passes.
     */
    private fun checkFrequencyGap(updateTriggerStatus: Boolean): Boolean {
        // With triggerLogicChange the gap does not apply before the first back-to-back view
        if (backToBackAdsRuntime.triggerLogicChange == true) {
            // This returns true without touching lastTriggeredConditionStatus.
            if (backToBackSeenToday == 0) {
                return true
            }
        }
        val currentValue = frequencyGap
        Logger.d("Feature:", "BackToBack: BackToBackAds: checkFrequencyGap: frequencyGap: $currentValue")
        // null (no gap from the runtime or from storage) never passes.
        if (currentValue == null) return false

        // A negative gap never passes, and onBackToBackNotDisplayed does not decrement it further.
        if (currentValue == 0) {
            if (updateTriggerStatus) lastTriggeredConditionStatus[TriggerCondition.FREQUENCY_GAP] = true
            Logger.d("Feature:", "BackToBack: BackToBackAds: checkFrequencyGap: Satisfied, frequency gap condition met")
            Logger.d("Feature:", "admon: backtoback: FrequencyGap condition satisfied - currentValue: $currentValue, gamePlacement: $actualGamePlacement")
            return true
        }

        return false
    }

    // Returns false if the config is not set or is -1. Satisfied when the max loaded CPM is below
    // (configValue * avgPlacementCpm), or above it when availableLogicChange is enabled.
    private fun checkAvailableCpmThreshold(): Boolean {
        // Example: max loaded revenue 0.004 → 4.0 after ×1000; avg CPM 5.0 and threshold 1.2 →
        // 6.0. The default mode passes because 4.0 < 6.0; with availableLogicChange it fails
        // because 4.0 is not > 6.0.
        val availableCpmThreshold = backToBackAdsRuntime.availableCpmThreshold
        if (availableCpmThreshold != null && availableCpmThreshold != -1.0) {
            // The !! throws if decisionMaker is null. Multiplying by 1000 puts this on the same
            // per-thousand scale as getAverageCpmForGamePlacement.
            val maxCpmOfAvailableAdType = AdmonMediation.instance.mediation.decisionMaker!!
                .getMaxLoadedRevenueForGamePlacement(actualGamePlacement) * 1000

            // With no history this is 0.0, so the product is 0.0. The default branch then needs a
            // max below 0, and the changed branch passes on any max above 0.
            val avgPlacementCpm = getAverageCpmForGamePlacement(actualGamePlacement)
            Logger.d("Feature:", "BackToBack: BackToBackAds: checkAvailableCpmThreshold: availableCpmThreshold: $availableCpmThreshold, maxLoadedCpm: $maxCpmOfAvailableAdType, avgPlacementCpm: $avgPlacementCpm")

            // availableLogicChange flips the comparison from below the threshold to above it.
            if (backToBackAdsRuntime.availableLogicChange != null && backToBackAdsRuntime.availableLogicChange == true) {
                if (maxCpmOfAvailableAdType > availableCpmThreshold * avgPlacementCpm) {
                    lastTriggeredConditionStatus[TriggerCondition.AVAILABLE_CPM_THRESHOLD] = true
                    Logger.d("Feature:", "BackToBack: BackToBackAds: checkAvailableCpmThreshold: Satisfied")
                    return true
                }
                return false
            }

            if (maxCpmOfAvailableAdType < availableCpmThreshold * avgPlacementCpm) {
                lastTriggeredConditionStatus[TriggerCondition.AVAILABLE_CPM_THRESHOLD] = true
                Logger.d("Feature:", "BackToBack: BackToBackAds: checkAvailableCpmThreshold: Satisfied")
                return true
            }
        }

        return false
    }

    // Logic: Satisfied when the sum of the top two back-to-back CPMs exceeds the actual placement's max loaded CPM times the threshold
    // Returns false if config is not set or is -1, or not enough CPM values are available
    private fun checkMarginalCpmThreshold(): Boolean {
        // Example: top two back-to-back CPMs 3.0 and 2.5 sum to 5.5; actual max CPM 4.0 ×
        // threshold 1.2 = 4.8; since 4.8 < 5.5 the check passes.
        val marginalCpmThresholdConfig = backToBackAdsRuntime.marginalCpmThreshold
        if (marginalCpmThresholdConfig != null && marginalCpmThresholdConfig != -1.0) {

            // Passing true makes sortEligibleAdUnits drop units on excluded networks, so only
            // non-excluded CPMs count toward the sum.
            val sortedEligibleAdUnits = sortEligibleAdUnits(backToBackAdsRuntime.eligibleAdUnits, updateTriggerStatus = true)
            val backToBackCpmList = sortedEligibleAdUnits.map { it.second }

            Logger.d("Feature:", "BackToBack: BackToBackAds: checkMarginalCpmThreshold: Back to back CPM list size: ${backToBackCpmList.size}")
            // The rule needs the top two values, so one or zero loaded units never pass.
            if (backToBackCpmList.size < 2) {
                Logger.d("Feature:", "BackToBack: BackToBackAds: checkMarginalCpmThreshold: Not enough CPM values for comparison")
                return false
            }

            val maxCpmOfActualAdType = AdmonMediation.instance.mediation.decisionMaker!!
                .getMaxLoadedRevenueForGamePlacement(actualGamePlacement) * 1000

            val marginalCpmThreshold = marginalCpmThresholdConfig
            if (maxCpmOfActualAdType * marginalCpmThreshold < backToBackCpmList[0] + backToBackCpmList[1] ) {
                lastTriggeredConditionStatus[TriggerCondition.MARGINAL_CPM_THRESHOLD] = true
                Logger.d("Feature:", "BackToBack: BackToBackAds: checkMarginalCpmThreshold: Satisfied")
                return true
            }
        }

        return false
    }

    /**
     * Pools the revenue entries of the actual placement and the back-to-back placement, then
     * scales the mean by 1000. Example: entries [0.002, 0.004] and [0.003] give 0.009 / 3 = 0.003
     * → 3.0.
     */
    private fun getAverageCpmForGamePlacement(gamePlacement: Int): Double {
        Logger.d("Feature:", "BackToBack: BackToBackAds: getAverageCpmForGamePlacement: Getting average cpm for ad type - $gamePlacement")
        val primaryCpmList = AdmonMediation.instance.featureController.historicalClient.getRevenueCache(
            -1,
            gamePlacement,
            -1,
            25
        )
        val backToBackCpmList = AdmonMediation.instance.featureController.historicalClient.getRevenueCache(
            -1,
            backToBackGamePlacement,
            -1,
            25
        )

        // The totalImps check avoids dividing by zero when both caches are empty.
        val totalImps = primaryCpmList.size + backToBackCpmList.size
        val totalRevenue = primaryCpmList.sum() + backToBackCpmList.sum()
        val avgCpm = if (totalImps > 0) {
            (totalRevenue / totalImps) * 1000
        } else {
            Logger.d("Feature:", "BackToBack: BackToBackAds: getAverageCpmForGamePlacement: No impressions found, returning 0.0")
            0.0
        }

        Logger.d("Feature:", "BackToBack: BackToBackAds: getAverageCpmForGamePlacement: avgCpm = $avgCpm")
        Logger.d("Feature:", "BackToBack: BackToBackAds: getAverageCpmForGamePlacement: placementData = $primaryCpmList")
        Logger.d("Feature:", "BackToBack: BackToBackAds: getAverageCpmForGamePlacement: b2bPlacementData = $backToBackCpmList")
        return avgCpm
    }

    /**
     * Runs the feature checks and reports them to FeatureHealth. If all pass, it seeds the
     * frequency gap, starts the feature, refreshes today's impression count and prepares the two
     * revenue caches read by getAverageCpmForGamePlacement. The eligibility event is sent only in
     * the first session of the day.
     */
    override suspend fun updateEligibility() {
        val isFirstSession = AdmonMediation.instance.applicationData.sessionNumOfTheDay == 1
        Logger.d("Feature:", "BackToBack: BackToBackAds: sessionCount of day : ${AdmonMediation.instance.applicationData.sessionNumOfTheDay}")
        Logger.d("Feature:", "BackToBack: BackToBackAds: updateEligibility: Starting eligibility update for gamePlacement: ${actualGamePlacement}")

        // Example: a failed calendar check with day 2 and minDiff 3 gives failReasons
        // "calendar_day@" and failReasonValues "2_3@".
        var failReasons = StringBuilder()
        var failReasonValues = StringBuilder()
        var isEligible = true

        for (check in placementCheckConfig.featureEligibilityChecks) {
            val result = evaluateFeatureEligibility(check)
            if (!result.passed) {
                failReasons.append(result.reason + "@")
                failReasonValues.append(result.reasonValue)
                failReasonValues.append("@")
                isEligible = false
            }
        }

        FeatureHealth.checkEligibility(
            "BackToBackAds${MediationUtil.getNameForGamePlacement(actualGamePlacement)}",
            isEligible,
            failReasons.toString(),
            failReasonValues.toString()
        )

        // An ineligible result does not clear isFeatureStarted; it only skips starting it.
        if (!isEligible) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: updateEligibility: Feature disabled for user, gamePlacement: ${actualGamePlacement}")
            sendFirstSessionTracking(isFirstSession)
            return
        }

        // The runtime gap replaces the current one only when none was restored or this is the
        // day's first session. Otherwise the stored countdown carries on: stored 1, runtime 3 →
        // stays 1 in session 2 and becomes 3 in session 1. A null runtime gap keeps whatever was
        // restored.
        backToBackAdsRuntime.frequencyGap?.let { newFrequencyGap ->
            if (frequencyGap == null || isFirstSession) {
                frequencyGap = newFrequencyGap
                Logger.d("Feature:", "BackToBack: BackToBackAds: updateEligibility: updated frequency gap = $newFrequencyGap")
                saveDataToSettings()
            }
        }

        // The impression count launched next finishes in the background, so canShowBackToBackAds
        // may briefly see the older minImpsToday.
        isFeatureStarted = true
        updateMinImpsToday()

        // Both caches are set up here because getAverageCpmForGamePlacement reads them for these
        // two placements.
        AdmonMediation.instance.featureController.historicalClient.initializeRevenueCache(
            -1,
            25,
            actualGamePlacement,
            -1
        )
        AdmonMediation.instance.featureController.historicalClient.initializeRevenueCache(
            -1,
            25,
            backToBackGamePlacement,
            -1
        )


        Logger.d("Feature:", "BackToBack: BackToBackAds: updateEligibility: Eligibility enabled for gamePlacement: ${actualGamePlacement}")
        // Sent after isFeatureStarted is set, so the first field of the eligibility event reports
        // true.
        sendFirstSessionTracking(isFirstSession)
    }

    private fun evaluateFeatureEligibility(check: FeatureEligibilityCheck): EligibilityCheckResult =
        when (check) {
            FeatureEligibilityCheck.CALENDAR_DAY -> checkCalendarDay()
        }

    /**
     * FREQUENCY_GAP as a required check passes updateTriggerStatus=false, so it never marks the
     * gap as the trigger.
     */
    private fun evaluateRuntimeEligibility(
        check: RuntimeEligibilityCheck,
        totalLoaded: Int,
        excludedLoaded: Int
    ): Boolean = when (check) {
        RuntimeEligibilityCheck.MIN_IMPRESSIONS -> checkMinImpressions()
        RuntimeEligibilityCheck.MIN_ADS_LOADED -> checkMinAdsLoaded(totalLoaded, excludedLoaded)
        RuntimeEligibilityCheck.TRIGGER_CONDITIONS -> isAnyTriggerConditionSatisfied()
        RuntimeEligibilityCheck.EXCLUDED_CPM -> checkExcludedCpm()
        RuntimeEligibilityCheck.FREQUENCY_GAP -> checkFrequencyGap(updateTriggerStatus = false)
    }

    /**
     * A null minDiff passes. A minDiff of -1 always fails. Otherwise it fails while the calendar
     * day is below minDiff; example: day 2, minDiff 3 → fails with value "2_3", while day 3
     * passes.
     */
    private fun checkCalendarDay(): EligibilityCheckResult {
        val appDays = AdmonMediation.instance.applicationData.calendarDay
        val minDiff = backToBackAdsRuntime.minDiff
        Logger.d("Feature:", "BackToBack: BackToBackAds: checkCalendarDay: Calendar day - $appDays, minDiff - $minDiff")
        if (minDiff != null && (minDiff == -1 || appDays < minDiff)) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: checkCalendarDay: Failed - calendar day check")
            return EligibilityCheckResult(false, "calendar_day", "${appDays}_${minDiff}")
        }
        return EligibilityCheckResult(true)
    }

    /**
     * A null minImps passes. Example: minImps 5 with 4 impressions today → fails; with 5 it
     * passes.
     */
    private fun checkMinImpressions(): Boolean {
        val minImpressions = backToBackAdsRuntime.minImps
        Logger.d("Feature:", "BackToBack: BackToBackAds: checkMinImpressions: imps count today - $minImpsToday, min required - $minImpressions")
        if (minImpressions != null && minImpsToday < minImpressions) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: checkMinImpressions: Failed - minimum impressions not met")
            return false
        }
        return true
    }

    /**
     * With minAdsLoaded set, it fails when the total is below it or when it is below 2. At least 2
     * non-excluded units are needed in every case. Example: min 3, total 4, excluded 3 → 1
     * non-excluded → fails.
     */
    private fun checkMinAdsLoaded(totalLoaded: Int, excludedLoaded: Int): Boolean {
        val minAdUnitsLoaded = backToBackAdsRuntime.minAdsLoaded
        val nonExcludedLoaded = totalLoaded - excludedLoaded
        Logger.d("Feature:", "BackToBack: BackToBackAds: checkMinAdsLoaded: totalLoaded: $totalLoaded, excludedLoaded: $excludedLoaded, nonExcludedLoaded: $nonExcludedLoaded, minRequired: $minAdUnitsLoaded")
        if (minAdUnitsLoaded != null && (totalLoaded < minAdUnitsLoaded || minAdUnitsLoaded < 2)) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: checkMinAdsLoaded: Failed - totalLoaded: $totalLoaded, minRequired: $minAdUnitsLoaded")
            return false
        }
        if (nonExcludedLoaded < 2) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: checkMinAdsLoaded: Failed - nonExcludedLoaded: $nonExcludedLoaded is less than 2")
            return false
        }
        return true
    }

    /**
     * Uses the values getTotalLoadedAdUnits computed in the same call. Example: excluded max 5.0
     * vs 3.0 + 1.5 = 4.5 → fails; a tie passes.
     */
    private fun checkExcludedCpm(): Boolean {
        if (maxCpmOfExcludedNetwork > maxCpmOfBackToBack.sum()) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: checkExcludedCpm: Failed - excluded network cpm ($maxCpmOfExcludedNetwork) is greater than back to back sum (${maxCpmOfBackToBack.sum()})")
            return false
        }
        return true
    }

    /**
     * Records one opportunity that passed without a back-to-back ad: the gap counts down,
     * lastBackToBackShown goes up, both are saved, availability is tracked and one impression is
     * counted. Nothing happens before the feature has started.
     */
    fun onBackToBackNotDisplayed() {
        Logger.d("Feature:", "BackToBack: BackToBackAds: onBackToBackNotDisplayed: Called for gamePlacement: $actualGamePlacement")
        if (isFeatureStarted) {
            // The decrement stops at 0 and leaves null unchanged, so repeated calls hold the gap
            // at 0.
            frequencyGap?.let { if (it > 0) frequencyGap = it - 1 }
            Logger.d("Feature:", "BackToBack: BackToBackAds: onBackToBackNotDisplayed: Updated frequencyGap to: $frequencyGap")
            lastBackToBackShown++
            saveDataToSettings()
            // Sent after the increment, so the event's last-shown field already counts this
            // opportunity.
            sendBackToBackAvailability()
            // Keeps the count in step locally; a later updateMinImpsToday replaces it with the
            // queried value.
            ++minImpsToday
        }
    }

    /**
     * Counts impressions on actualGamePlacement from midnight of the current day until now on a
     * background task and writes the result into minImpsToday when done.
     */
    fun updateMinImpsToday() {
        ExecutorUtil.launchDefault({
            AdmonMediation.instance.featureController.historicalClient.run {
                val startTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestamp(0)
                val endTimeStamp = MediationUtil.getCurrentTimestamp()
                minImpsToday = this.getImpsCountLastNDays(
                    -1,
                    startTimeStamp,
                    endTimeStamp,
                    actualGamePlacement
                )
            }
        })
    }

    /**
     * Used only by saveDataToSettings. loadDataFromSettings reads without it and runs inline
     * during initialize.
     */
    private val saveDataLock = Mutex()

    private fun saveDataToSettings() {
        // The background task reads frequencyGap and lastBackToBackShown when it runs, not when
        // this is called, so it writes the latest values. The mutex covers both the read and the
        // putString, so an older snapshot cannot be written last. Stored JSON for placement 1 looks
        // like {"b2b_freq_gap1":2,"b2b_last_shown1":5}; the gap key is left out when the gap is null.
        ExecutorUtil.launchDefault({
            // Any exception is logged and swallowed, and the previously stored string stays in
            // place.
            try {
                val settings = DataBaseHelper.instance.primitiveSettings
                // One key per actual placement, so instances for different placements keep
                // separate counters.
                val key = "b2b_data_${actualGamePlacement}"

                saveDataLock.withLock {
                    val jsonData = buildJsonObject {
                        frequencyGap?.let { put("b2b_freq_gap${actualGamePlacement}", JsonPrimitive(it)) }
                        put("b2b_last_shown${actualGamePlacement}", JsonPrimitive(lastBackToBackShown))
                    }.toString()
                    settings.putString(key, jsonData)
                }

                Logger.d(
                    "Feature:",
                    "BackToBack: BackToBackAds: saveDataToSettings: Successfully saved frequencyGap: $frequencyGap, lastShown: $lastBackToBackShown"
                )
            } catch (e: Exception) {
                Logger.e("Feature:", "BackToBack: BackToBackAds: saveDataToSettings: Error saving data", e)
            }
        })
    }

    /**
     * A missing or blank value leaves the fields as they are. A stored object without the gap key
     * sets frequencyGap to null, which lets updateEligibility seed it from the runtime.
     */
    private fun loadDataFromSettings() {
        try {
            val settings = DataBaseHelper.instance.primitiveSettings
            val key = "b2b_data_${actualGamePlacement}"

            settings.getStringOrNull(key)?.takeIf { it.isNotBlank() }?.let { jsonString ->
                val jsonElement = Json.parseToJsonElement(jsonString).jsonObject

                // .int throws on a non-integer value. The catch below logs it, and any field
                // already assigned keeps its new value.
                frequencyGap = jsonElement["b2b_freq_gap${actualGamePlacement}"]?.jsonPrimitive?.int
                lastBackToBackShown = jsonElement["b2b_last_shown${actualGamePlacement}"]?.jsonPrimitive?.int ?: 0

                Logger.d(
                    "Feature:",
                    "BackToBack: BackToBackAds: loadDataFromSettings: Loaded frequencyGap: $frequencyGap, lastShown: $lastBackToBackShown"
                )
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "BackToBack: BackToBackAds: loadDataFromSettings: Error parsing JSON:", e)
        }
    }

    /**
     * Called after a back-to-back ad was shown. It bumps the app-wide count, restarts
     * lastBackToBackShown at 0, may reset the gap and saves. If the runtime gap is null, the reset
     * makes frequencyGap null, so later gap checks fail and the stored JSON drops the gap key.
     */
    fun updateBackToBackAdsShownCount() {
        AdmonMediation.instance.applicationData.incrementBackToBackShownCount()
        lastBackToBackShown=0

        // The gap restarts only when it was the trigger. Example: gap 2 when the marginal CPM
        // condition fired → it stays 2 and keeps counting down.
        if(lastTriggeredConditionStatus[TriggerCondition.FREQUENCY_GAP] == true) {
            frequencyGap = backToBackAdsRuntime.frequencyGap
            Logger.d("Feature:", "BackToBack: BackToBackAds: updateBackToBackAdsShownCount: Reset frequencyGap to $frequencyGap after back-to-back ad played")
        }

        // With triggerLogicChange the frequency gap is reset after every back-to-back ad
        if (backToBackAdsRuntime.triggerLogicChange == true) {
            frequencyGap = backToBackAdsRuntime.frequencyGap
        }

        saveDataToSettings()
    }

    /**
     * Resolves runtime names to ad units and skips unknown or unloaded ones. It drops excluded
     * networks only when updateTriggerStatus is true, applies the RV multiplier where configured
     * and sorts by CPM, highest first. sortedByDescending is stable, so equal CPMs keep their
     * eligibleAdUnits order.
     */
    private fun sortEligibleAdUnits(
        eligibleAdUnits: List<String>,
        updateTriggerStatus: Boolean
    ): Array<Pair<String, Double>> {
        Logger.d("Feature:", "BackToBack: BackToBackAds: sortEligibleAdUnits: Starting sort for ${eligibleAdUnits.size} ad units")
        val eligibleAdUnitList = mutableListOf<Pair<String, Double>>()
        val rvMultiplier = backToBackAdsRuntime.rvMultiplier
        val excludedNetworks = backToBackAdsRuntime.excludeNetworks
        Logger.d("Feature:", "BackToBack: BackToBackAds: sortEligibleAdUnits: RV multiplier: $rvMultiplier")

        for (adUnitRuntimeName in eligibleAdUnits) {
            val actualAdUnitName = AdmonMediation.instance.mediation.getPlacementNameForRuntimeName(adUnitRuntimeName)
            val adUnit = AdmonMediation.instance.mediation.getAdUnitForName(actualAdUnitName)
            if (adUnit == null) {
                Logger.d("Feature:", "BackToBack: BackToBackAds: sortEligibleAdUnits: Ad unit $actualAdUnitName not found")
                continue
            }
            if (!adUnit.loaded) {
                Logger.d("Feature:", "BackToBack: BackToBackAds: sortEligibleAdUnits: Ad unit $actualAdUnitName is not available")
                continue
            }
            val adName = adUnit.loadedNetwork.lowercase()
            val abv = MediationUtil.getNetworkAbbreviation(adName)

            // Exclusion is off when the list is null or empty, when its first entry is "-1", or
            // when the network has no abbreviation.
            if (excludedNetworks != null && excludedNetworks.isNotEmpty() &&
                excludedNetworks[0] != "-1" && abv != "" && excludedNetworks.contains(abv) && updateTriggerStatus) {
                Logger.d("Feature:", "BackToBack: BackToBackAds: sortEligibleAdUnits: Excluding ad unit $actualAdUnitName from network $abv")
                continue
            }

            var cpm = adUnit.cpm

            // Apply RV multiplier only if enabled in placement check config
            if (placementCheckConfig.applyRvMultiplier && rvMultiplier != null && adUnit.mediationAdType == 3) {
                cpm *= rvMultiplier
                Logger.d("Feature:", "BackToBack: BackToBackAds: sortEligibleAdUnits: Applied RV multiplier ($rvMultiplier) to $actualAdUnitName, CPM: $cpm")
            }

            eligibleAdUnitList.add(Pair(actualAdUnitName, cpm))
            Logger.d("Feature:", "BackToBack: BackToBackAds: sortEligibleAdUnits: Added $actualAdUnitName with CPM $cpm")
        }

        val sortedList = eligibleAdUnitList.sortedByDescending { it.second }.toTypedArray()
        Logger.d("Feature:", "BackToBack: BackToBackAds: sortEligibleAdUnits: Sorted size ${sortedList.size} eligible ad units")
        Logger.d("Feature:", "BackToBack: BackToBackAds: sortEligibleAdUnits: Sorted eligible ad units: ${sortedList.joinToString { "${it.first}:${it.second}" }}")
        return sortedList
    }

    fun sendBackToBackAvailability() {
        Logger.d("Feature:", "backtoback lastBackToBackShown = $lastBackToBackShown")
        val gamePlacement = MediationUtil.getNameForGamePlacement(actualGamePlacement)
        val eligibleList = backToBackAdsRuntime.eligibleAdUnits
        val sortedList = sortEligibleAdUnits(eligibleList, false)
        val sortedAdUnits = sortedList.joinToString("#") { it.first }
        val sortedCpms = sortedList.joinToString("#") { it.second.toString() }
        val bbbAvCpm = "$sortedAdUnits@$sortedCpms"

        // These subsets look units up through decisionMaker by name; a null decisionMaker or an
        // unknown name leaves the unit out. With a priority list starting with "-1", every unit
        // found counts as priority.
        val listOfPriorityAdUnitsAndCpms = sortedList.filter {
            AdmonMediation.instance.mediation.decisionMaker?.getAdUnitForAdUnitName(it.first)?.loadedNetwork?.let { it1 ->
                getIsAdNetworkIsBasedOnPriority(
                    it1
                )
            } == true
        }
        val priorityAdUnits = listOfPriorityAdUnitsAndCpms.joinToString("#") { it.first }
        val priorityCpms = listOfPriorityAdUnitsAndCpms.joinToString("#") { it.second.toString() }
        val bbbPriorityAvCpm = "$priorityAdUnits@$priorityCpms"

        val listOfExcludeAdUnitsAndCpms = sortedList.filter {
            AdmonMediation.instance.mediation.decisionMaker?.getAdUnitForAdUnitName(it.first)?.loadedNetwork?.let { it1 ->
                getIsNetworkBasedOnExclude(
                    it1
                )
            } == true
        }
        val excludeAdUnits = listOfExcludeAdUnitsAndCpms.joinToString("#") { it.first }
        val excludeCpms = listOfExcludeAdUnitsAndCpms.joinToString("#") { it.second.toString() }
        val bbbExcludeAvCpm = "$excludeAdUnits@$excludeCpms"

        val avAvgCpm = "${getAverageCpmForGamePlacement(actualGamePlacement)}@${lastBackToBackShown}"

        TrackingManager.instance.track(
            "ad_tracking_admon",
            gamePlacement,
            "b2b_ads_availability",
            bbbAvCpm, bbbPriorityAvCpm, bbbExcludeAvCpm, avAvgCpm
        )
    }

    /**
     * Returns (loaded units, loaded units on excluded networks); the first count includes the
     * second. Example: A 3.0, B 5.0, C 4.0 excluded → (3, 1), maxCpmOfBackToBack [5.0, 3.0],
     * maxCpmOfExcludedNetwork 4.0.
     */
    private fun getTotalLoadedAdUnits(
        gamePlacement: Int
    ): Pair<Int, Int> {
        Logger.d("Feature:", "BackToBack: BackToBackAds: getTotalLoadedAdUnits: Getting total loaded units for ad type - $gamePlacement")
        var loadedUnits = 0
        var excludedLoadedUnits = 0

        // Reset on every call so maxima from an earlier call cannot carry over into
        // checkExcludedCpm.
        maxCpmOfExcludedNetwork = 0.0
        maxCpmOfBackToBack = mutableListOf(0.0, 0.0)
        val rvMultiplier = backToBackAdsRuntime.rvMultiplier
        val eligibleAdUnits = backToBackAdsRuntime.eligibleAdUnits

        Logger.d("Feature:", "BackToBack: BackToBackAds: getTotalLoadedAdUnits: Eligible ad units - ${eligibleAdUnits.size}")
        for (adUnitRuntimeName in eligibleAdUnits) {
            val actualAdUnitName = AdmonMediation.instance.mediation.getPlacementNameForRuntimeName(adUnitRuntimeName)
            Logger.d("Feature:", "BackToBack: BackToBackAds: getTotalLoadedAdUnits: actualAdUnitName = $actualAdUnitName")

            if (actualAdUnitName.isEmpty()) {
                Logger.d("Feature:", "BackToBack: BackToBackAds: getTotalLoadedAdUnits: No actual ad unit name found for runtime name: $adUnitRuntimeName")
                continue
            }

            val adUnit = AdmonMediation.instance.mediation.getAdUnitForName(actualAdUnitName)

            if (adUnit != null && adUnit.loaded) {
                var cpm = adUnit.cpm

                // The same multiplier rule as sortEligibleAdUnits, so CPMs in both places are on
                // one scale.
                if (placementCheckConfig.applyRvMultiplier && rvMultiplier != null && adUnit.mediationAdType == 3) {
                    cpm *= rvMultiplier
                }

                loadedUnits++

                val adName = adUnit.loadedNetwork.lowercase()
                val abv = MediationUtil.getNetworkAbbreviation(adName)
                val excludedNetworks = backToBackAdsRuntime.excludeNetworks

                if (excludedNetworks != null && excludedNetworks.isNotEmpty() && excludedNetworks[0] != "-1" && abv != "" && excludedNetworks.contains(abv)) {
                    Logger.d("Feature:", "BackToBack: BackToBackAds: getTotalLoadedAdUnits: Excluding placement $actualAdUnitName from network ${adUnit.loadedNetwork}")
                    excludedLoadedUnits++
                    maxCpmOfExcludedNetwork = max(maxCpmOfExcludedNetwork, cpm)
                } else {
                    //update max cpm of backToBack based on cpm
                    if(cpm > maxCpmOfBackToBack[0]) {
                        maxCpmOfBackToBack[1] = maxCpmOfBackToBack[0]
                        maxCpmOfBackToBack[0] = cpm
                    } else if (cpm > maxCpmOfBackToBack[1]) {
                        maxCpmOfBackToBack[1] = cpm
                    }

                    Logger.d("Feature:", "BackToBack: BackToBackAds: getTotalLoadedAdUnits: Placement $actualAdUnitName is available, count: $loadedUnits")
                    Logger.d("Feature:", "BackToBack: BackToBackAds: highest excluded cpm = $maxCpmOfExcludedNetwork back to back cpm = $maxCpmOfBackToBack")
                }
            }
        }

        Logger.d("Feature:", "BackToBack: BackToBackAds: getTotalLoadedAdUnits: Final total loaded units - $loadedUnits, excluded loaded units - $excludedLoadedUnits")
        return Pair(loadedUnits, excludedLoadedUnits)
    }

    /**
     * Determines the position (first/second) for each back-to-back ad unit based on network priority.
     *
     * With fewer than two eligible ad units: returns them and forces the back-to-back ad to close.
     * Without priority configuration: order by CPM (highest first).
     * With priority configuration and priorityLogicChange=false:
     * - First is priority (second priority or not): swap positions.
     * - Otherwise: keep CPM order.
     *
     * With priorityLogicChange=true: see [resolveBackToBackAdUnitPositions].
     *
     * The second ad is force closed when it is not loaded on a priority network.
     *
     * @return an array of ad unit names representing (firstAdUnit, secondAdUnit)
     */
    fun getSortedEligibleAdUnits(): Array<String> {
        Logger.d("Feature:", "BackToBack: BackToBackAds: getSortedEligibleAdUnits: Getting sorted eligible units for ad type $actualGamePlacement")
        val eligibleList = backToBackAdsRuntime.eligibleAdUnits
        // Excluded networks are dropped here, so only non-excluded units can fill either slot.
        val sortedArray = sortEligibleAdUnits(eligibleList, updateTriggerStatus = true)

        // With 0 or 1 units it returns them as is and always asks for the back-to-back ad to be
        // force closed.
        if (sortedArray.size < 2) {
            AdmonMediation.instance.applicationData.setShouldForceCloseBackToBackAd(true)
            return sortedArray.map { it.first }.toTypedArray()
        }

        val firstPair = sortedArray[0]
        val secondPair = sortedArray[1]
        val priorityNetworks = backToBackAdsRuntime.priorityNetworks
        val hasPriorityConfig = priorityNetworks != null && priorityNetworks.isNotEmpty()
        val isPriorityLogicChangeEnabled = backToBackAdsRuntime.priorityLogicChange == true

        val unitsToReturn = if (!hasPriorityConfig) {
            // Without priority config: default CPM order
            arrayOf(firstPair.first, secondPair.first)
        } else if (isPriorityLogicChangeEnabled) {
            resolveBackToBackAdUnitPositions(sortedArray)
        } else {
            // Check if ad units are loaded on priority networks
            val isFirstAdUnitPriority = isAdUnitLoadedOnPriorityNetwork(firstPair.first)
            val isSecondAdUnitPriority = isAdUnitLoadedOnPriorityNetwork(secondPair.first)

            // Determine positions based on priority rules
            when {
                // Both branches swap: whenever the highest-CPM unit is on a priority network, the
                // second-highest goes first. Example: A (priority, 5.0), B (4.0) → [B, A].
                isFirstAdUnitPriority && isSecondAdUnitPriority -> arrayOf(secondPair.first, firstPair.first)
                isFirstAdUnitPriority && !isSecondAdUnitPriority -> arrayOf(secondPair.first, firstPair.first)
                else -> arrayOf(firstPair.first, secondPair.first)
            }
        }

        // Force close is required when the second ad is NOT loaded on a priority network.
        val secondAdUnitName = unitsToReturn[1]
        val secondAdUnit = AdmonMediation.instance.mediation.getAdUnitForName(secondAdUnitName)
        // With no priority list the second unit is never priority, so force close is always
        // requested. With a list starting with "-1", any found unit is priority and force close is
        // off.
        val secondIsPriority = secondAdUnit?.loadedNetwork?.let {
            getIsAdNetworkIsBasedOnPriority(it)
        } ?: false
        val shouldForceClose = !secondIsPriority
        AdmonMediation.instance.applicationData.setShouldForceCloseBackToBackAd(shouldForceClose)

        Logger.d("Feature:", "BackToBack: BackToBackAds: getSortedEligibleAdUnits: first=${unitsToReturn[0]}, " +
                "second=${unitsToReturn[1]}, forceCloseSecondAd=$shouldForceClose")
        return unitsToReturn
    }

    /**
     * Resolves the (firstAdUnit, secondAdUnit) pair when priorityLogicChange is enabled.
     * Expects at least two units sorted by CPM (highest first).
     *
     * - Highest-CPM ad not on a priority network: keep CPM order.
     * - Otherwise: the highest-CPM non-priority ad goes first and the highest-CPM ad second;
     *   without such an ad the CPM order is kept.
     *
     * @return an array of (firstAdUnitName, secondAdUnitName).
     */
    private fun resolveBackToBackAdUnitPositions(units: Array<Pair<String, Double>>): Array<String> {
        val first = units.first()
        val second = units[1]

        // When the highest-CPM ad is not priority, keep CPM ordering for both placements.
        if (!isAdUnitLoadedOnPriorityNetwork(first.first)) {
            return arrayOf(first.first,  second.first)
        }

        // First unit is priority: pick highest-CPM non-priority candidate for the first slot.
        val nonPriorityCandidate = units.drop(1).firstOrNull { candidate ->
            !isAdUnitLoadedOnPriorityNetwork(candidate.first)
        }
        // The name comparison covers the same ad unit name appearing twice in the list. Example: A
        // priority 5.0, B priority 4.0, C non-priority 3.0 → [C, A]; if every unit is priority →
        // [A, B].
        if (nonPriorityCandidate != null && nonPriorityCandidate.first != first.first) {
            return arrayOf(nonPriorityCandidate.first, first.first)
        }
        return arrayOf(first.first,  second.first)
    }

    private fun sendFirstSessionTracking(isFirstSession: Boolean) {
        if (isFirstSession) {
            val isFeatureStartedValue = isFeatureStarted
            val a =
                "$isFeatureStartedValue@${backToBackAdsRuntime.marginalCpmThreshold}@${backToBackAdsRuntime.frequencyGap}@${backToBackAdsRuntime.availableCpmThreshold}"
            val basePriorityNetworks = backToBackAdsRuntime.excludeNetworks?.joinToString("#") {
                it
            } ?: ""
            val bPriorityNetworks =
                backToBackAdsRuntime.priorityNetworks?.joinToString("#") { it } ?: ""
            val b = "$basePriorityNetworks@$bPriorityNetworks"
            val c = ""
            val d = ""
            TrackingManager.instance.track(
                "ad_tracking_admon",
                MediationUtil.getNameForGamePlacement(actualGamePlacement),
                "b2b_ads_eligibility", a, b, c, d
            )
        }
    }

    /**
     * Returns silently when decisionMaker is null or the unit is unknown. Position 1 sends the
     * first-ad event with "id@network@cpm", and any other position sends the second-ad event. A
     * close counts as "force_close" if either force-close feature reports one.
     */
    fun sendBackToBackAdShownTracking(adUnitName: String, adPosition: Int) {
        val adUnit =
            AdmonMediation.instance.mediation.decisionMaker?.getAdUnitForAdUnitName(adUnitName)
                ?: return
        val gamePlacement = MediationUtil.getNameForGamePlacement(actualGamePlacement)
        val closeType =
            if (AdmonMediation.instance.featureController.forceCloseV2.didForceCloseAd || AdmonMediation.instance.featureController.forceClose.didForceCloseAd())
                "force_close" else "user_close"
        val c = if (adPosition == 1) "${adUnit.adUnitId}@${adUnit.loadedNetwork}@${adUnit.cpm}" else ""
        val event =
            if (adPosition == 1) "b2b_ads_first_ad_complete"
            else "b2b_ads_second_ad_complete"
        TrackingManager.instance.track(
            "ad_tracking_admon",
            gamePlacement,
            event,
            closeType,
            c,
            "",
            ""
        )
    }

    /**
     * The counter goes up before the lookups, so it counts even when a unit is missing and no
     * event is sent. The !! throws if decisionMaker is null. The trigger string reflects the last
     * canShowBackToBackAds evaluation.
     */
    fun sendViewTracking(firstAdUnitName: String, secondAdUnitName: String) {
        backToBackSeenToday +=1
        val mediation = AdmonMediation.instance.mediation.decisionMaker!!
        val firstAdUnit = mediation.getAdUnitForAdUnitName(firstAdUnitName)
        val secondAdUnit = mediation.getAdUnitForAdUnitName(secondAdUnitName)
        if (firstAdUnit == null || secondAdUnit == null) return
        val triggerConditionStatus = getLastTriggeredConditionStatus()

        val gamePlacement = MediationUtil.getNameForGamePlacement(actualGamePlacement)
        val d = "${firstAdUnit.adUnitId}@${firstAdUnit.loadedNetwork}@${firstAdUnit.cpm}"
        val e = "${secondAdUnit.adUnitId}@${secondAdUnit.loadedNetwork}@${secondAdUnit.cpm}"

        // Force close values for the first and second ad
        val firstAdForceCloseValue = AdmonMediation.instance.featureController.forceCloseV2.getPlacementsForceCloseTimeMap()["${MediationConstants.PLACEMENT_TYPE_ABBREVIATIONS[backToBackGamePlacement]}_${MediationConstants.AD_TYPE_ABBREVIATIONS[firstAdUnit.mediationAdType]}"]?.getOrNull(0)
            ?: "-1"
        val secondAdForceCloseValue = AdmonMediation.instance.featureController.forceCloseV2.getPlacementsForceCloseTimeMap()["${MediationConstants.PLACEMENT_TYPE_ABBREVIATIONS[backToBackGamePlacement]}_${MediationConstants.AD_TYPE_ABBREVIATIONS[secondAdUnit.mediationAdType]}"]?.getOrNull(1)
            ?: "-1"

        TrackingManager.instance.track(
            "ad_tracking_admon",
            gamePlacement,
            "b2b_ads_view",
            triggerConditionStatus,
            d,
            e,
            "$firstAdForceCloseValue@$secondAdForceCloseValue"
        )
    }

    /**
     * The order is fixed as MARGINAL@AVAILABLE@FREQUENCY_GAP; "0@1@0" means the available-CPM
     * condition fired last.
     */
    fun getLastTriggeredConditionStatus(): String {
        return listOf(
            TriggerCondition.MARGINAL_CPM_THRESHOLD,
            TriggerCondition.AVAILABLE_CPM_THRESHOLD,
            TriggerCondition.FREQUENCY_GAP
        ).joinToString("@") {
            if (lastTriggeredConditionStatus[it] == true) "1" else "0"
        }
    }

    // Check whether an ad unit loaded on one of the priority networks
    private fun isAdUnitLoadedOnPriorityNetwork(adUnitName: String): Boolean {
        // An unknown ad unit name counts as not priority.
        val adUnit = AdmonMediation.instance.mediation.getAdUnitForName(adUnitName)
            ?: return false

        return getIsAdNetworkIsBasedOnPriority(adUnit.loadedNetwork)
    }

    /**
     * A null or empty list → false. A first entry of "-1" → true for every network. Otherwise the
     * lowercased network's abbreviation must be in the list, so entries have to be abbreviations;
     * an empty abbreviation never matches.
     */
    fun getIsAdNetworkIsBasedOnPriority(network: String): Boolean {
        // Check null and empty condition first
        val listOfPriorityNetwork = backToBackAdsRuntime.priorityNetworks
        if (listOfPriorityNetwork.isNullOrEmpty()) {
            return false
        }

        // Check for "-1" which indicates all networks are priority
        if (listOfPriorityNetwork[0] == "-1") {
            Logger.d("Feature:", "BackToBack: BackToBackAds: getIsAdNetworkIsBasedOnPriority: all networks are priority (-1)")
            return true
        }

        // Check if the ad unit is loaded with one of the network mentioned in runtime
        val adName = network.lowercase()
        val abv = MediationUtil.getNetworkAbbreviation(adName)
        if (abv != "" && listOfPriorityNetwork.contains(abv)) {
            Logger.d("Feature:", "BackToBack: BackToBackAds: getIsAdNetworkIsBasedOnPriority: networks is in priority list")
            return true
        }

        return false
    }

    /**
     * The same matching as priority, but here a first entry of "-1" means nothing is excluded.
     * This mirrors the inline exclusion tests in sortEligibleAdUnits and getTotalLoadedAdUnits.
     */
    private fun getIsNetworkBasedOnExclude(network: String): Boolean {
        // Check null condition first
        val listOfExcludeNetwork = backToBackAdsRuntime.excludeNetworks
        if (listOfExcludeNetwork.isNullOrEmpty()) {
            return false
        }

        // "-1" means no network is excluded
        if (listOfExcludeNetwork[0] == "-1") {
            return false
        }

        // Check if the passed network is in exclude list
        val adName = network.lowercase()
        val abv = MediationUtil.getNetworkAbbreviation(adName)
        if (abv != "" && listOfExcludeNetwork.contains(abv)) {
            return true
        }

        return false
    }
}
