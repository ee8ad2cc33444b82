/*
 * Runs a daily watch-to-earn mystery box. Per-user config is chosen by experiment variant and
 * payer status, and eligibility plus history-based user metrics decide whether the feature runs.
 * Each completed rewarded video from the "mystery_box" source advances a counter toward a
 * precomputed reward. initialize must run first: it loads the runtime, checks eligibility,
 * computes metrics and buckets, then either restores today's persisted state or starts a fresh
 * day, pushes a JSON snapshot to the host listener and schedules itself for the next local
 * midnight. onRvCompleted and clearComputedRewardAndStartCooldown then change the shared progress,
 * grant, cooldown and reward fields, and write them back as one colon-separated string under one
 * settings key.
 */
package `in`.mellavo.admon.feature.mysteryBox

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlin.math.max

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Holds the per-day state in plain mutable fields; the mutating paths in onRvCompleted and
 * clearComputedRewardAndStartCooldown end in saveState, so the stored string follows the fields.
 */
internal class MysteryBox : FeatureInterface {

    /** Runtime parsing and derived values. */
    private val mysteryBoxRuntime = MysteryBoxRuntime()

    /** Pending midnight re-initialize task. */
    private var midnightReinitJob: Job? = null

    // Experiment variant (0 = control, 1-3 = variants)
    private var experimentVariant = 0

    // Computed values
    private var userRvIpd = 0.0
    /**
     * Stays 0.0 until calculateActualUserValues runs with an initialized historical client.
     */
    private var userAvgWalletBalance = 0.0
    /**
     * Set by updateEligibility, cleared by initialize or calculateUserBuckets when the feature
     * must stay off; gates onRvCompleted and pushSessionData and backs isFeatureEnabled.
     */
    private var isUserEligible = false

    // User bucket indexes (computed from user metrics + runtime boundaries)
    private var userRvIpdBucket = 0
    /**
     * Copied from the runtime after bucketing and reported only through pushSessionData.
     */
    private var userWalletBucket = 0

    // State tracking
    private var rvWatchedProgress = 0
    /**
     * Reset to 0 whenever initialize computes a fresh day's state.
     */
    private var dailyGrantCount = 0

    // Cooldown end time (0 = no cooldown)
    var cooldownEndTime = 0L
        /**
         * Absolute end time on the same seconds clock as getCurrentTimestamp, written by
         * clearComputedRewardAndStartCooldown.
         */
        private set
    /**
     * Local midnight of the day the state belongs to; initialize treats the state as stale once
     * this is older than today's midnight.
     */
    private var stateTimestamp = 0L
    /**
     * Required RV count frozen for the current cycle; every reader here falls back to the
     * runtime's resolvedRequiredRvCount when this is 0 or less.
     */
    private var storedRequiredRvCount = 0

    // Computed reward (null when no active reward)
    var computedReward: ComputedReward? = null
        /**
         * Null before a reward is computed or restored and after the daily grant limit is reached.
         */
        private set

    /**
     * Clamped at zero, so a limit of 3 with 4 recorded grants reports 0, not -1.
     */
    val remainingDailyGrants: Int get() = max(0, mysteryBoxRuntime.dailyGrantLimit - dailyGrantCount)

    /**
     * An end time of 0 means no cooldown; otherwise it is active only while now is strictly before
     * the end, so end 1000 and now 1000 is inactive.
     */
    val isCooldownActive: Boolean
        get() = cooldownEndTime > 0 && MediationUtil.getCurrentTimestamp() < cooldownEndTime

    val isFeatureEnabled: Boolean get() = isUserEligible

    /**
     * Get computed reward as colon-separated type:count:burstCount:timedHintType:timedHintDurationMinutes
     * Returns empty string if no reward
     */
    val computedRewardString: String
        get() {
            val reward = computedReward ?: return ""
            // Example: type 2, count 3, burst 3, timed type 1, 30 minutes gives "2:3:3:1:30";
            // tierAdjustment is left out, unlike the persisted form.
            return "${reward.rewardType}:${reward.rewardCount}:${reward.burstCount}:${reward.timedHintType}:${reward.timedHintDurationMinutes}"
        }

    override suspend fun initialize() {
        try {
            Logger.d("Feature:", "mysteryBox: initialize")

            // The variant must be read before loadRuntime, which picks the runtime name from it;
            // variant 0 makes loadRuntime return false.
            experimentVariant =
                AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_mystery_box")

            val runtimeSuccess = loadRuntime()
            if (!runtimeSuccess) {
                Logger.d("Feature:", "mysteryBox: Runtime parsing failed")
                // Mismatch details come from the runtime parser and are reported only when it
                // recorded some.
                if (mysteryBoxRuntime.matrixDimensionMismatch.isNotEmpty()) {
                    sendMatrixMismatchTracking(mysteryBoxRuntime.matrixDimensionMismatch)
                }
            }

            // Eligibility is recomputed only for a non-control variant with a parsed runtime;
            // otherwise isUserEligible keeps its current value, which starts as false.
            if (experimentVariant != 0 && runtimeSuccess) {
                updateEligibility()
            }

            // Metrics are computed before the eligibility exit so sendEligibilityTracking can
            // report them for ineligible users too.
            calculateActualUserValues()

            if (!isUserEligible) {
                Logger.d("Feature:", "mysteryBox: User not eligible, skipping initialization")
                sendEligibilityTracking()
                return
            }

            // An ss_position of -1 stops here without tracking, loading state or arming the
            // midnight timer.
            if (mysteryBoxRuntime.ssPosition == -1) {
                Logger.d("Feature:", "mysteryBox: Feature disabled via runtime (ss_position = -1)")
                return
            }

            // Buckets are computed before the required RV count is checked, and this step can also
            // clear eligibility when historical data is unavailable.
            calculateUserBuckets()

            if (mysteryBoxRuntime.resolvedRequiredRvCount == -1) {
                Logger.d("Feature:", "mysteryBox: Feature disabled for user's bucket (w2e_to_unlock resolved to -1)")
                isUserEligible = false
                return
            }

            loadPersistedState()

            val todayMidnight = MediationUtil.localMidnightTimestamp
            // Saved state carries the midnight of its own day, so yesterday's value is below
            // todayMidnight and forces a reset; on first run stateTimestamp is still 0 and is also
            // stale.
            val isStateValid = stateTimestamp >= todayMidnight
            Logger.d(
                "Feature:",
                "mysteryBox: State validity check - stateTimestamp=$stateTimestamp, todayMidnight=$todayMidnight, isValid=$isStateValid"
            )
            if (!isStateValid) {
                Logger.d("Feature:", "mysteryBox: State expired or first time, computing fresh state")
                rvWatchedProgress = 0
                dailyGrantCount = 0
                cooldownEndTime = 0L
                stateTimestamp = todayMidnight
                // The day's required count is frozen here and refreshed from the runtime only when
                // resetRvProgress ends a cycle.
                storedRequiredRvCount = mysteryBoxRuntime.resolvedRequiredRvCount

                // computeReward stores its result in computedReward; the return value is not
                // needed here.
                computeReward()
                saveState()
                // Eligible users are tracked only on the fresh-day path, not when today's
                // persisted state is reused.
                sendEligibilityTracking()
            } else {
                Logger.d(
                    "Feature:",
                    "mysteryBox: Using persisted state - requiredRvCount=$storedRequiredRvCount, progress=$rvWatchedProgress, dailyGrants=$dailyGrantCount, cooldownEnd=$cooldownEndTime, reward=$computedReward"
                )
            }

            // Both the fresh and the restored paths push the snapshot and re-arm the midnight
            // timer.
            pushSessionData()
            scheduleMidnightReinitialize()
        } catch (e: Exception) {
            Logger.e("Feature:", "mysteryBox: initialize", e)
        }
    }

    override suspend fun updateEligibility() {
        val calendarDay = AdmonMediation.instance.applicationData.calendarDay
        val featureMinDiff = mysteryBoxRuntime.featureMinDiff
        // Example: featureMinDiff 3 with calendarDay 2 gives false; featureMinDiff -1 disables the
        // feature whatever the day.
        isUserEligible = featureMinDiff != -1 &&
            calendarDay >= featureMinDiff &&
            experimentVariant != 0

        Logger.d(
            "Feature:",
            "mysteryBox: isUserEligible=$isUserEligible (calendarDay=$calendarDay, featureMinDiff=$featureMinDiff)"
        )
    }

    /**
     * Called when an RV completes. Only RVs from the mystery box source advance progress.
     * Returns: "currentProgress:requiredCount:goalReached" (goalReached = 1/0)
     */
    fun onRvCompleted(source: String): String {
        // Both guards return an empty string instead of a progress triple, so callers must read
        // empty as "not counted".
        if (!isUserEligible) return ""

        if (source != "mystery_box") return ""

        // The goal check uses the pre-increment progress plus one, which matches what
        // incrementRvProgress computes next.
        val requiredCount = if (storedRequiredRvCount <= 0) mysteryBoxRuntime.resolvedRequiredRvCount else storedRequiredRvCount
        val newProgress = rvWatchedProgress + 1
        val isGoalReached = newProgress >= requiredCount

        // incrementRvProgress also resets progress to 0 when the goal is hit, which is why
        // newProgress is computed before this call.
        incrementRvProgress()

        if (isGoalReached) {
            // This branch saves state itself, so saveState is called directly only in the else
            // branch.
            clearComputedRewardAndStartCooldown()
        } else {
            saveState()
        }

        // Example with a required count of 3: "1:3:0" on the first RV, "3:3:1" on the completing
        // one.
        return "$newProgress:$requiredCount:${if (isGoalReached) "1" else "0"}"
    }

    /**
     * Each call clears the reward, counts one grant and restarts the cooldown, whether reached
     * from onRvCompleted or called directly.
     */
    fun clearComputedRewardAndStartCooldown() {
        Logger.d("Feature:", "mysteryBox: Clearing reward and starting cooldown")

        computedReward = null
        dailyGrantCount++

        val timedCooldownMinutes = mysteryBoxRuntime.cooldownDurationMinutes
        // Minutes are turned into seconds, so 30 minutes gives now + 1800.
        cooldownEndTime = MediationUtil.getCurrentTimestamp() + timedCooldownMinutes * 60
        Logger.d(
            "Feature:",
            "mysteryBox: Grant count=$dailyGrantCount, cooldown ends at $cooldownEndTime seconds (${timedCooldownMinutes}m from now)"
        )

        val grantLimit = mysteryBoxRuntime.dailyGrantLimit
        // Example: with a limit of 3 the third grant makes the count 3, so no new reward is
        // computed and computedReward stays null for the rest of the day.
        if (dailyGrantCount < grantLimit) {
            Logger.d("Feature:", "mysteryBox: Grants remaining (${grantLimit - dailyGrantCount}), computing next reward")
            computeReward()
        } else {
            Logger.d("Feature:", "mysteryBox: Daily limit reached ($dailyGrantCount/$grantLimit)")
        }
        // State is saved and pushed even at the limit, so the host sees remainingDailyGrants 0 and
        // no computedReward.
        saveState()
        pushSessionData()
    }

    override fun loadRuntime(): Boolean {
        return try {
            val isPayer = AdmonMediation.instance.applicationData.payerStatus
            val variant = experimentVariant
            val runtimeToUse: String

            // Only variants 1 to 3 map to a runtime name, split by payer status; any other variant
            // returns false before a runtime is read.
            when (variant) {
                1 -> runtimeToUse =
                    if (isPayer) "admon_w2e_mystery_box_var1_payer" else "admon_w2e_mystery_box_var1_non_payer"
                2 -> runtimeToUse =
                    if (isPayer) "admon_w2e_mystery_box_var2_payer" else "admon_w2e_mystery_box_var2_non_payer"
                3 -> runtimeToUse =
                    if (isPayer) "admon_w2e_mystery_box_var3_payer" else "admon_w2e_mystery_box_var3_non_payer"
                else -> {
                    Logger.d("Feature:", "mysteryBox: Unknown variant $variant")
                    return false
                }
            }

            Logger.d("Feature:", "mysteryBox: Loading runtime for variant=$variant, isPayer=$isPayer, runtimeName=$runtimeToUse")
            val runtimeJson = AdmonMediation.instance.admonConfig.getRuntime(runtimeToUse)
            Logger.d("Feature:", "mysteryBox: Raw runtime data - $runtimeJson")

            // loadRuntimes fills the runtime's resolved fields; the result and the runtime's
            // string form go to FeatureHealth before the result is returned.
            val success = mysteryBoxRuntime.loadRuntimes(runtimeJson)
            FeatureHealth.checkRuntime("admon_w2e_mystery_box", success, runtimeJson, mysteryBoxRuntime.toString())
            success
        } catch (e: Exception) {
            Logger.e("Feature:", "mysteryBox: Error loading runtimes ", e)
            false
        }
    }

    /**
     * Calculate user bucket indexes for RV IPD and average wallet balance via the runtime.
     * Disables the feature if the historical client is not initialized.
     */
    private suspend fun calculateUserBuckets() {
        val client = AdmonMediation.instance.featureController.historicalClient
        if (!client.isInitialized) {
            Logger.d("Feature:", "mysteryBox: HistoricalClient not initialized, disabling feature")
            isUserEligible = false
            return
        }
        // The runtime derives both bucket indexes from the user metrics and its own boundaries;
        // they are copied here for pushSessionData.
        mysteryBoxRuntime.calculateUserBuckets(userRvIpd, userAvgWalletBalance)
        userRvIpdBucket = mysteryBoxRuntime.userRvIpdBucket
        userWalletBucket = mysteryBoxRuntime.userWalletBucket
    }

    /**
     * Compute the next reward from runtime values plus the tier adjustment.
     *
     *  - final_hint_count = resolvedHintGrant + tierAdjustment, falling back to
     *    resolvedHintGrant when not positive (min 1)
     *  - each hint counts as burst when the burst hint probability exceeds 0.52
     */
    private fun computeReward(): ComputedReward {
        val resolvedHintGrant = mysteryBoxRuntime.resolvedHintGrant
        // extraHintGrantProbability is read as an underscore-separated string and feeds only the
        // tier adjustment.
        val depositCutoffPosition = mysteryBoxRuntime.extraHintGrantProbability
        val burstHintProbability = mysteryBoxRuntime.resolvedBurstHintProbability
        val rewardType = mysteryBoxRuntime.resolvedRewardSystem

        // Tier adjustment from the extra hint grant probability config
        val tierAdjustment = calculateTierAdjustment(depositCutoffPosition)

        // Apply tier adjustment: adjustment can be negative or positive
        val finalHintCount = resolvedHintGrant + tierAdjustment
        // Ensure at least 1 hint
        val finalCount = if (finalHintCount > 0) finalHintCount else resolvedHintGrant
        // Example: grant 2 and adjustment -1 give 1; grant 1 and -1 give 0, so the base 1 is used;
        // grant 0 and adjustment 0 fall through to the floor of 1.
        val finalCountClamped = if (finalCount > 0) finalCount else 1

        var burstCount = 0
        // The threshold test does not depend on i, so burstCount is either 0 or equal to
        // finalCountClamped; 3 hints with probability 0.6 give 3 bursts.
        for (i in 0 until finalCountClamped) {
            if (0.52 < burstHintProbability) {
                burstCount++
            }
        }

        val reward = ComputedReward(
            rewardType = rewardType,
            rewardCount = finalCountClamped,
            burstCount = burstCount,
            timedHintType = mysteryBoxRuntime.timedHintType,
            timedHintDurationMinutes = mysteryBoxRuntime.timedHintDurationMinutes,
            tierAdjustment = tierAdjustment
        )

        // The reward is stored as a side effect, which is what initialize and
        // clearComputedRewardAndStartCooldown rely on.
        computedReward = reward
        Logger.d(
            "Feature:",
            "mysteryBox: Computed reward - base=$resolvedHintGrant, tierAdj=$tierAdjustment, finalCount=$finalCountClamped, burstCount=$burstCount, type=$rewardType"
        )

        return reward
    }

    /**
     * Calculate tier adjustment from an underscore-separated deposit config.
     *
     * Algorithm:
     * 1. Split the config by "_"; at least 3 parts are required
     * 2. The first two parts are deposit1 and deposit2
     * 3. If deposit1 > 0.62, user is top depositor (+1)
     * 4. Else if (deposit1 + deposit2) > 0.62, user is median depositor (0)
     * 5. Otherwise, user is bottom depositor (-1)
     *
     * @param depositConfig The extra hint grant probability string
     * @return adjustment value (can be negative), 0 on empty or malformed input
     */
    private fun calculateTierAdjustment(depositConfig: String): Int {
        if (depositConfig.isEmpty()) return 0

        return try {
            // Split by "_"
            val values = depositConfig.split("_")
            // Fewer than three parts gives 0, so "0.7_0.1" returns 0 even though its first value
            // passes the cutoff.
            if (values.size < 3) return 0

            // Unparseable parts count as 0.0 instead of failing, so "x_0.7_0" gives a sum of 0.7
            // and returns 0.
            val deposit1 = values[0].toDoubleOrNull() ?: 0.0
            val deposit2 = values[1].toDoubleOrNull() ?: 0.0

            // Apply rules
            val topDepositorCutoff = 0.62

            when {
                // Examples: "0.7_0.1_0.2" gives 1, "0.5_0.2_0.3" gives 0 because the sum 0.7
                // passes the cutoff, and "0.1_0.2_0.7" gives -1.
                deposit1 > topDepositorCutoff -> 1
                (deposit1 + deposit2) > topDepositorCutoff -> 0
                else -> -1
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "mysteryBox: Error calculating tier adjustment", e)
            0
        }
    }

    /**
     * Increment RV progress and check if threshold is reached
     * Returns new progress count
     */
    private fun incrementRvProgress(): Int {
        rvWatchedProgress++
        val requiredCount = if (storedRequiredRvCount <= 0) mysteryBoxRuntime.resolvedRequiredRvCount else storedRequiredRvCount

        Logger.d("Feature:", "mysteryBox: RV progress incremented - rvProgress=$rvWatchedProgress/$requiredCount")

        // Reaching the goal wipes progress and refreshes the required count from the runtime, so
        // onRvCompleted must capture the goal result before calling this.
        if (rvWatchedProgress >= requiredCount) {
            Logger.d("Feature:", "mysteryBox: Progress complete, auto-resetting progress (reward stays intact)")
            resetRvProgress()
        }

        return rvWatchedProgress
    }

    /**
     * Reset RV progress to 0 but keep computed reward
     * Called after goal is reached
     */
    private fun resetRvProgress() {
        rvWatchedProgress = 0
        storedRequiredRvCount = mysteryBoxRuntime.resolvedRequiredRvCount
        // A cycle finished without a day stamp is assigned today's midnight.
        if (stateTimestamp == 0L) {
            stateTimestamp = MediationUtil.localMidnightTimestamp
        }
        Logger.d("Feature:", "mysteryBox: RV progress reset (reward intact)")
    }

    /**
     * Push session data via FeatureListeners callback, JSON-encoded as a single string.
     */
    private fun pushSessionData() {
        // Ineligible users get no callback at all, which is why the payload always sets isEligible
        // to true.
        if (!isUserEligible) {
            Logger.d("Feature:", "mysteryBox: Not pushing session data - not eligible")
            return
        }
        try {
            val requiredRvCount = if (storedRequiredRvCount > 0) storedRequiredRvCount else mysteryBoxRuntime.resolvedRequiredRvCount
            val grantLimit = mysteryBoxRuntime.dailyGrantLimit

            val data = buildJsonObject {
                put("isEligible", JsonPrimitive(true))
                put("requiredRvCount", JsonPrimitive(requiredRvCount))
                put("dailyGrantLimit", JsonPrimitive(grantLimit))
                // Same clamped value as remainingDailyGrants.
                put("remainingDailyGrants", JsonPrimitive(max(0, grantLimit - dailyGrantCount)))
                put("cooldownEndTime", JsonPrimitive(cooldownEndTime))
                put("cooldownDurationMinutes", JsonPrimitive(mysteryBoxRuntime.cooldownDurationMinutes))
                put("ssPosition", JsonPrimitive(mysteryBoxRuntime.ssPosition))
                put("ssW2eIconSwitch", JsonPrimitive(mysteryBoxRuntime.ssW2eIconSwitch))
                put("notifAvailability", JsonPrimitive(mysteryBoxRuntime.notifAvailability))
                put("notifExpiry", JsonPrimitive(mysteryBoxRuntime.notifExpiry))
                put("rvWatchedProgress", JsonPrimitive(rvWatchedProgress))
                put("rvIpdBucket", JsonPrimitive(userRvIpdBucket))
                put("walletBucket", JsonPrimitive(userWalletBucket))
                val computedStr = computedRewardString
                // computedReward is left out, not sent empty, when no reward is pending, such as
                // after the daily limit.
                if (computedStr.isNotEmpty()) {
                    put("computedReward", JsonPrimitive(computedStr))
                }
            }

            Logger.d("Feature:", "mysteryBox: Pushing session data via callback - $data")
            // With no listener registered, the snapshot is only logged.
            AdmonMediation.instance.featureListeners?.onMysteryBoxSessionUpdated(data.toString())
        } catch (e: Exception) {
            Logger.e("Feature:", "mysteryBox: Error pushing session data", e)
        }
    }

    private fun scheduleMidnightReinitialize() {
        // Cancelling first keeps a single pending timer when initialize runs repeatedly, including
        // from the timer itself.
        midnightReinitJob?.cancel()
        midnightReinitJob = null

        val secondsUntilMidnight =
            (MediationUtil.localMidnightTimestamp + 86_400L) - MediationUtil.getCurrentTimestamp()
        if (secondsUntilMidnight <= 0) {
            Logger.w("Feature:", "mysteryBox: Midnight re-init delay is non-positive ($secondsUntilMidnight s), skipping schedule")
            return
        }
        Logger.d(
            "Feature:",
            "mysteryBox: Scheduling midnight re-init in ${secondsUntilMidnight}s (~${secondsUntilMidnight / 3600}h ${(secondsUntilMidnight % 3600) / 60}m)"
        )
        midnightReinitJob = ExecutorUtil.scheduleTask({
            Logger.d("Feature:", "mysteryBox: Midnight timer fired, re-initializing")
            // After midnight, initialize finds the stored state stale, starts a fresh day and
            // schedules the following midnight.
            initialize()
        }, secondsUntilMidnight * 1000L, { error ->
            Logger.e("Feature:", "mysteryBox: Midnight re-init timer error", error)
        })
    }

    private fun loadPersistedState() {
        try {
            if (!DataBaseHelper.instance.isInitialized) return

            // A missing key becomes an empty string, which leaves every field unchanged.
            val stateStr = DataBaseHelper.instance.primitiveSettings.getStringOrNull("MYSTERY_BOX_DATA_STORE") ?: ""

            if (stateStr.isNotEmpty()) {
                val parts = stateStr.split(":")
                // Strings with fewer than five parts are ignored; five to ten parts restore
                // counters and cooldown but no reward.
                if (parts.size >= 5) {
                    stateTimestamp = parts[0].toLongOrNull() ?: 0L
                    storedRequiredRvCount = parts[1].toIntOrNull() ?: 0
                    rvWatchedProgress = parts[2].toIntOrNull() ?: 0
                    dailyGrantCount = parts[3].toIntOrNull() ?: 0
                    cooldownEndTime = parts[4].toLongOrNull() ?: 0L

                    // Reward fields (available in format with 11 entries); burst probability is runtime-only.
                    if (parts.size >= 11) {
                        val rewardType = parts[5].toIntOrNull() ?: -1
                        val rewardCount = parts[6].toIntOrNull() ?: 0
                        val burstCount = parts[7].toIntOrNull() ?: 0
                        val timedHintType = parts[8].toIntOrNull() ?: 0
                        val timedHintDurationMinutes = parts[9].toIntOrNull() ?: 0
                        val tierAdjustment = parts[10].toIntOrNull() ?: 0

                        // The no-reward placeholder written by saveState has type -1 and count 0,
                        // so no reward is restored and computedReward keeps its current value.
                        if (rewardType >= 0 && rewardCount > 0) {
                            computedReward = ComputedReward(
                                rewardType = rewardType,
                                rewardCount = rewardCount,
                                burstCount = burstCount,
                                timedHintType = timedHintType,
                                timedHintDurationMinutes = timedHintDurationMinutes,
                                tierAdjustment = tierAdjustment
                            )
                        }
                    }

                    Logger.d(
                        "Feature:",
                        "mysteryBox: Loaded state - timestamp=$stateTimestamp, requiredRvCount=$storedRequiredRvCount, progress=$rvWatchedProgress, dailyGrants=$dailyGrantCount, cooldownEnd=$cooldownEndTime, reward=$computedReward"
                    )
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "mysteryBox: Error loading persisted state", e)
        }
    }

    private fun saveState() {
        try {
            if (!DataBaseHelper.instance.isInitialized) return

            // Save to primitive settings
            val requiredRvCount = if (storedRequiredRvCount > 0) storedRequiredRvCount else mysteryBoxRuntime.resolvedRequiredRvCount
            // A zero stamp is saved as today's midnight so the record is not seen as stale on the
            // next initialize.
            val ts = if (stateTimestamp <= 0L) MediationUtil.localMidnightTimestamp else stateTimestamp
            val rewardPart = computedReward?.let { reward ->
                "${reward.rewardType}:${reward.rewardCount}:${reward.burstCount}:${reward.timedHintType}:${reward.timedHintDurationMinutes}:${reward.tierAdjustment}"
            } ?: "-1:0:0:0:0:0"

            // Layout: stamp, required count, progress, grants and cooldown end, then six reward
            // fields or "-1:0:0:0:0:0", giving the 11 parts loadPersistedState reads.
            val stateStr = "$ts:$requiredRvCount:$rvWatchedProgress:$dailyGrantCount:$cooldownEndTime:$rewardPart"
            DataBaseHelper.instance.primitiveSettings.putString("MYSTERY_BOX_DATA_STORE", stateStr)
            Logger.d("Feature:", "mysteryBox: Saved state - $stateStr")
        } catch (e: Exception) {
            Logger.e("Feature:", "mysteryBox: Error saving state", e)
        }
    }

    private suspend fun calculateActualUserValues() {
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        if (!historicalClient.isInitialized) {
            Logger.d("Feature:", "mysteryBox: HistoricalClient not initialized, skipping actual value calculation")
            return
        }

        // The window runs from the midnight returned for seven days back to the one returned for
        // one day back.
        val todayMidnight = MediationUtil.getDMinusNthDayMidnightTimestamp(1L)
        val windowStart = MediationUtil.getDMinusNthDayMidnightTimestamp(7L)

        // User RV IPD (last 7 completed days)
        val rvImps = historicalClient.getImpsCountLastNDays(
            -1, // All placements
            windowStart,
            todayMidnight,
            3
        )

        val dauDays = historicalClient.getDauDaysLastNDays(windowStart, todayMidnight)
        // Example: 21 impressions over 7 active days gives 3.0; zero active days gives 0.0 instead
        // of dividing.
        userRvIpd = if (dauDays > 0) rvImps.toDouble() / dauDays else 0.0

        Logger.d(
            "Feature:",
            "mysteryBox: RV IPD calculation - rvImps=$rvImps, dauDays=$dauDays, rvIpd=$userRvIpd"
        )

        // Avg wallet balance (last 7 days)
        userAvgWalletBalance = historicalClient.getAvgWalletBalanceLastNDays(
            windowStart,
            todayMidnight
        ).toDouble()

        Logger.d("Feature:", "mysteryBox: Avg wallet balance=$userAvgWalletBalance")
    }

    /**
     * Send eligibility tracking.
     * Format: action="is_eligible", placement="", then "true"/"false",
     *         "{dailyGrantLimit}@{cooldownDurationMinutes}" (empty for variant 0),
     *         "{rvIpd}@{avgWalletBalance}"
     */
    private fun sendEligibilityTracking() {
        try {
            val adUnitId = isUserEligible.toString()
            // Control users send an empty config field because no runtime was loaded for them.
            val e = if (experimentVariant == 0) {
                ""
            } else {
                "${mysteryBoxRuntime.dailyGrantLimit}@${mysteryBoxRuntime.cooldownDurationMinutes}"
            }

            val f = "${userRvIpd}@${userAvgWalletBalance}"

            AdmonMediation.instance.mediation.trackAd(
                "admon_w2e_mystery_box",
                "is_eligible",
                "",
                adUnitId,
                e,
                f
            )
            Logger.d("Feature:", "mysteryBox: Eligibility tracking sent - eligible=$isUserEligible, f=$adUnitId, g=$e, s=$f")
        } catch (e: Exception) {
            Logger.e("Feature:", "mysteryBox: Error sending eligibility tracking", e)
        }
    }

    private fun sendMatrixMismatchTracking(mismatchDetails: String) {
        try {
            // Sent only when loadRuntime failed and the parser recorded mismatch details; the
            // variant is included for context.
            AdmonMediation.instance.mediation.track(
                "admon_w2e_mystery_box",
                "feature_eligibility",
                "runtime_value_mismatch",
                mismatchDetails,
                "variant=$experimentVariant",
                "",
                ""
            )
            Logger.d("Feature:", "mysteryBox: Matrix mismatch tracking sent - $mismatchDetails")
        } catch (e: Exception) {
            Logger.e("Feature:", "mysteryBox: Error sending matrix mismatch tracking", e)
        }
    }
}
