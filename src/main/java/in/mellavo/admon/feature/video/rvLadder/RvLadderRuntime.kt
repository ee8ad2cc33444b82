package `in`.mellavo.admon.feature.video.rvLadder

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * RvLadderRuntime - holds all configuration and parsed values for RV Ladder feature.
 * Uses bucket matrix for adaptive configuration based on user characteristics.
 *
 * Runtime string format (at least 14 ":"-separated elements):
 * "cohortBuckets:autoPopup:excludeMinDiff:lookBackPeriod:w2eBuckets:
 *  numberOfLadderSteps:freeRewardTypeOfLadderSteps:freeRewardIncrementalTimer:
 *  rewardTypeOfLadderSteps:rewardValueOfLadderSteps:showIconAfterCompletion:autoApplySwitchMatrix:
 *  ladderDailyLimit:rvLadderNotif"
 *
 * Fields:
 * - cohortBuckets: cohort bucket thresholds ("-1" alone disables the feature)
 * - autoPopup: "_"-separated integers
 * - excludeMinDiff: stored as-is
 * - lookBackPeriod: integer, defaults to 7
 * - w2eBuckets: w2e_per_dau_day bucket thresholds
 *
 * Bucket Matrix Fields (use @ for cohorts, _ for w2e buckets):
 * - numberOfLadderSteps: rows=cohorts, cols=w2e buckets (capped at 6)
 * - freeRewardTypeOfLadderSteps: "timer^coins" per cell, timer -1 to disable
 * - freeRewardIncrementalTimer: single value per cell
 * - rewardTypeOfLadderSteps: "^"-separated values per step
 * - rewardValueOfLadderSteps: "^"-separated values per step
 * - showIconAfterCompletion: integer, defaults to 1
 * - autoApplySwitchMatrix: 1=auto-apply rewards
 * - ladderDailyLimit: "count@cooldown"
 * - rvLadderNotif: stored as-is
 */
class RvLadderRuntime {

    // Raw runtime config values
    var cohortBucketThresholds: List<Int> = emptyList()
        private set
    var autoPopup: List<Int> = emptyList()
        private set
    var excludeMinDiff: String = ""
        private set
    var lookBackPeriod: Int = 7
        private set
    private var w2ePerDauDayBucketThresholds: List<Double> = emptyList()

    // Raw bucket matrices
    private var numberOfLadderStepsMatrix: String = ""
    private var freeRewardTypeOfLadderStepsMatrix: String = ""
    private var freeRewardIncrementalTimerMatrix: String = ""
    private var rewardTypeOfLadderStepsMatrix: String = ""
    private var rewardValueOfLadderStepsMatrix: String = ""
    var showIconAfterCompletion: Int = 1
        private set
    private var autoApplySwitchMatrix: String = ""
    private var ladderDailyLimit: String = ""
    var rvLadderNotif: String = ""
        private set

    // Computed user-specific values (after bucket matching)
    private var userCohortBucketIndex: Int = 0
    /**
     * Both indices and every resolved value below keep their defaults until calculateUserBuckets
     * runs; each later call overwrites all of them.
     */
    private var userW2eBucketIndex: Int = 0
    var resolvedLadderSteps: Int = 0
        private set
    var resolvedFreeRewardEnabled: Boolean = false
        private set
    var resolvedFreeRewardTimer: Int = 0
        private set
    var resolvedFreeRewardCoins: Int = 0
        private set
    var resolvedIncrementalTimer: Int = 0
        private set
    var resolvedRewardTypes: List<Int> = emptyList()
        private set
    var resolvedRewardValues: List<Int> = emptyList()
        private set
    private var resolvedAutoApply: Boolean = false
    var resolvedDailyLimitCount: Int = 0
        private set
    var resolvedDailyLimitCooldown: Int = 0
        private set

    // Matrix dimension validation
    var matrixDimensionMismatch: String = ""
        private set

    /**
     * Load runtime configuration from the runtime string.
     *
     * @param runtimeString The ":"-separated runtime configuration string
     * @return true if loading was successful, false if runtime should be disabled
     */
    fun loadRuntimes(runtimeString: String): Boolean {
        if (!MediationUtil.isValidString(runtimeString)) {
            Logger.d("Feature:", "rvLadder: Runtime string is invalid")
            return false
        }

        try {
            // Each element is trimmed, so spaces around ":" are tolerated. Elements past the
            // fourteenth are ignored.
            val elements = runtimeString.split(":").map { it.trim() }
            if (elements.size < 14) {
                Logger.d("Feature:", "rvLadder: Runtime length insufficient ${elements.size}")
                return false
            }

            // Parse indexed config values
            cohortBucketThresholds = MediationUtil.parseBucketThresholdsAsInt(elements[0])
            // Returning here leaves every field after this one as an earlier load set it, while
            // cohortBucketThresholds already holds [-1].
            if (cohortBucketThresholds.size == 1 && cohortBucketThresholds[0] == -1) {
                Logger.d("Feature:", "rvLadder: Cohort bucket disabled (length=1, value=-1)")
                return false
            }

            // toInt throws on any non-integer token, including the single empty token of an empty
            // element; the catch below then makes the whole load return false.
            autoPopup = elements[1].split("_").map { it.toInt() }
            excludeMinDiff = elements[2]
            // A missing or non-integer value falls back to 7 instead of failing the load.
            lookBackPeriod = elements[3].toIntOrNull() ?: 7
            w2ePerDauDayBucketThresholds = MediationUtil.parseBucketThresholdsAsDouble(elements[4])

            // Parse bucket matrices (store raw for later matching)
            numberOfLadderStepsMatrix = elements[5]
            freeRewardTypeOfLadderStepsMatrix = elements[6]
            freeRewardIncrementalTimerMatrix = elements[7]
            rewardTypeOfLadderStepsMatrix = elements[8]
            rewardValueOfLadderStepsMatrix = elements[9]
            // A missing or non-integer value falls back to 1 instead of failing the load.
            showIconAfterCompletion = elements[10].toIntOrNull() ?: 1
            autoApplySwitchMatrix = elements[11]
            ladderDailyLimit = elements[12]
            rvLadderNotif = elements[13]

            Logger.d("Feature:", "rvLadder: cohortBucketThresholds=$cohortBucketThresholds")
            Logger.d("Feature:", "rvLadder: autoPopup=$autoPopup")
            Logger.d("Feature:", "rvLadder: excludeMinDiff=$excludeMinDiff")
            Logger.d("Feature:", "rvLadder: lookBackPeriod=$lookBackPeriod")
            Logger.d("Feature:", "rvLadder: w2ePerDauDayBucketThresholds=$w2ePerDauDayBucketThresholds")
            Logger.d("Feature:", "rvLadder: numberOfLadderStepsMatrix=$numberOfLadderStepsMatrix")
            Logger.d("Feature:", "rvLadder: freeRewardTypeOfLadderStepsMatrix=$freeRewardTypeOfLadderStepsMatrix")
            Logger.d("Feature:", "rvLadder: freeRewardIncrementalTimerMatrix=$freeRewardIncrementalTimerMatrix")
            Logger.d("Feature:", "rvLadder: rewardTypeOfLadderStepsMatrix=$rewardTypeOfLadderStepsMatrix")
            Logger.d("Feature:", "rvLadder: rewardValueOfLadderStepsMatrix=$rewardValueOfLadderStepsMatrix")
            Logger.d("Feature:", "rvLadder: showIconAfterCompletion=$showIconAfterCompletion")
            Logger.d("Feature:", "rvLadder: autoApplySwitchMatrix=$autoApplySwitchMatrix")
            Logger.d("Feature:", "rvLadder: ladderDailyLimit=$ladderDailyLimit")
            Logger.d("Feature:", "rvLadder: rvLadderNotifPayer=$rvLadderNotif")

            // Validate matrix dimensions
            if (!validateMatrixDimensions()) {
                Logger.d("Feature:", "rvLadder: Matrix dimension mismatch - $matrixDimensionMismatch")
                return false
            }

            return true
        } catch (e: Exception) {
            // Any exception while parsing makes the load return false; fields assigned before the
            // throw keep their new values.
            Logger.e("Feature:", "rvLadder: Exception in parsing runtimes", e)
            return false
        }
    }

    /**
     * Validate that all bucket matrices have consistent dimensions.
     * All matrices should have the same number of cohort buckets as numberOfLadderSteps.
     * All cohort buckets should have the same number of w2e bucket values.
     */
    private fun validateMatrixDimensions(): Boolean {
        // The auto-apply matrix is not in this map, so its shape is not checked here; its cells
        // are read through the same last-row/last-column fallback as the others.
        val matrices = mapOf(
            "numberOfLadderSteps" to numberOfLadderStepsMatrix,
            "freeRewardTypeOfLadderSteps" to freeRewardTypeOfLadderStepsMatrix,
            "freeRewardIncrementalTimer" to freeRewardIncrementalTimerMatrix,
            "rewardTypeOfLadderSteps" to rewardTypeOfLadderStepsMatrix,
            "rewardValueOfLadderSteps" to rewardValueOfLadderStepsMatrix
        )

        // Get cohort and w2e bucket counts from numberOfLadderSteps (primary matrix)
        val firstMatrix = numberOfLadderStepsMatrix.split("@").map { it.trim() }
        val cohortBucketCount = firstMatrix.size
        // String.split always returns at least one element, so an empty matrix counts as one row
        // with one column and both counts are at least 1. "3_4@5_6" gives 2 cohort rows by 2 w2e
        // columns.
        val w2eBucketCount = firstMatrix.firstOrNull()?.split("_")?.size ?: 0

        // Validate firstMatrix itself has consistent row lengths
        for (i in firstMatrix.indices) {
            // Each row must have as many "_"-separated cells as the first row; "3_4@5" fails at
            // row 1 with 1 vs 2.
            val rowCols = firstMatrix[i].split("_").size
            if (rowCols != w2eBucketCount) {
                matrixDimensionMismatch = "numberOfLadderSteps row $i w2e count mismatch: $rowCols vs expected $w2eBucketCount"
                return false
            }
        }

        // Validate all other matrices match
        for ((matrixName, matrixValue) in matrices) {
            val rows = matrixValue.split("@").map { it.trim() }

            // Every matrix must match numberOfLadderSteps in row count and per-row column count.
            // Nothing compares these counts with the number of thresholds; the lookups rely on the
            // fallback to the last row or column instead.
            if (rows.size != cohortBucketCount) {
                matrixDimensionMismatch = "$matrixName cohort count mismatch: ${rows.size} vs expected $cohortBucketCount"
                return false
            }

            for (i in rows.indices) {
                val rowCols = rows[i].split("_").size
                if (rowCols != w2eBucketCount) {
                    matrixDimensionMismatch = "$matrixName row $i w2e count mismatch: $rowCols vs expected $w2eBucketCount"
                    return false
                }
            }
        }

        Logger.d("Feature:", "rvLadder: Matrix dimensions validated - ${cohortBucketCount}x${w2eBucketCount}")
        return true
    }

    /**
     * Calculate user-specific values based on install_date_diff and w2e_per_dau_day.
     *
     * @param installDateDiff Value matched against the cohort bucket thresholds
     * @param w2ePerDauDay W2E per DAU per day ratio
     */
    fun calculateUserBuckets(installDateDiff: Int, w2ePerDauDay: Double) {
        // Calculate cohort bucket index
        userCohortBucketIndex = MediationUtil.getBucketIndex(
            installDateDiff.toDouble(),
            cohortBucketThresholds.map { it.toDouble() }
        )

        // Calculate w2e bucket index
        userW2eBucketIndex = MediationUtil.getBucketIndex(
            w2ePerDauDay,
            w2ePerDauDayBucketThresholds
        )

        // The lookups below read the matrices stored by loadRuntimes, so the resolved values
        // reflect the configuration only after a load that returned true.
        Logger.d("Feature:", "rvLadder: userDiff=$installDateDiff, userCohortBucketIndex=$userCohortBucketIndex")
        Logger.d("Feature:", "rvLadder: w2ePerDauDay=$w2ePerDauDay, userW2eBucketIndex=$userW2eBucketIndex")

        // Resolve all values for this user
        resolveUserValues()
    }

    /**
     * Resolve all user-specific values from bucket matrices.
     */
    private fun resolveUserValues() {
        // 1. Resolve number of ladder steps
        val stepsValue = parseBucketMatrixValue(numberOfLadderStepsMatrix, userCohortBucketIndex, userW2eBucketIndex)
        // toInt truncates, so a cell of "3.7" gives 3 steps. Only the upper bound is enforced; a
        // negative count makes take in parseRewardArray throw, and that catch yields an empty
        // list.
        resolvedLadderSteps = stepsValue.toInt()

        // Enforce max 6 ladder steps
        if (resolvedLadderSteps > MAX_LADDER_STEPS) {
            resolvedLadderSteps = MAX_LADDER_STEPS
        }

        // 2. Resolve free reward config (format: "timer^coins")
        val freeRewardConfig = parseFreeRewardConfig(freeRewardTypeOfLadderStepsMatrix, userCohortBucketIndex, userW2eBucketIndex)
        // Enabled only for a positive timer; 0, an unparsable timer and -1 (turned into (0, 0) by
        // parseFreeRewardConfig) all leave it false.
        resolvedFreeRewardEnabled = freeRewardConfig.first > 0
        resolvedFreeRewardTimer = freeRewardConfig.first
        resolvedFreeRewardCoins = freeRewardConfig.second

        // 3. Resolve incremental timer
        val timerValue = parseBucketMatrixValue(freeRewardIncrementalTimerMatrix, userCohortBucketIndex, userW2eBucketIndex)
        resolvedIncrementalTimer = timerValue.toInt()

        // 4. Resolve reward types (per step)
        resolvedRewardTypes = parseRewardArray(rewardTypeOfLadderStepsMatrix, userCohortBucketIndex, userW2eBucketIndex, resolvedLadderSteps)

        // 5. Resolve reward values (per step)
        resolvedRewardValues = parseRewardArray(rewardValueOfLadderStepsMatrix, userCohortBucketIndex, userW2eBucketIndex, resolvedLadderSteps)

        // 6. Resolve auto-apply
        val autoApplyValue = parseBucketMatrixValue(autoApplySwitchMatrix, userCohortBucketIndex, userW2eBucketIndex)
        // The cell is parsed as a Double and truncated, so "1" and "1.5" both enable auto-apply;
        // an empty or unparsable cell gives 0 and leaves it off.
        resolvedAutoApply = autoApplyValue.toInt() == 1

        // 7. Resolve daily limit config (format: "count@cooldown")
        val limitConfig = parseDailyLimitConfig(ladderDailyLimit)
        resolvedDailyLimitCount = limitConfig.first
        resolvedDailyLimitCooldown = limitConfig.second

        Logger.d("Feature:", "rvLadder: resolvedLadderSteps=$resolvedLadderSteps")
        Logger.d("Feature:", "rvLadder: resolvedFreeRewardEnabled=$resolvedFreeRewardEnabled")
        Logger.d("Feature:", "rvLadder: resolvedFreeRewardTimer=$resolvedFreeRewardTimer")
        Logger.d("Feature:", "rvLadder: resolvedFreeRewardCoins=$resolvedFreeRewardCoins")
        Logger.d("Feature:", "rvLadder: resolvedIncrementalTimer=$resolvedIncrementalTimer")
        Logger.d("Feature:", "rvLadder: resolvedRewardTypes=$resolvedRewardTypes")
        Logger.d("Feature:", "rvLadder: resolvedRewardValues=$resolvedRewardValues")
        Logger.d("Feature:", "rvLadder: resolvedAutoApply=$resolvedAutoApply")
        Logger.d("Feature:", "rvLadder: resolvedDailyLimitCount=$resolvedDailyLimitCount")
        Logger.d("Feature:", "rvLadder: resolvedDailyLimitCooldown=$resolvedDailyLimitCooldown")
    }

    /**
     * Parse a bucket matrix value.
     * Format: "cohort1@cohort2@cohort3" where each cohort has "w2e1_w2e2_w2e3"
     * Indices past the end fall back to the last row/column.
     *
     * @param matrix The matrix string
     * @param cohortIndex User's cohort bucket index (row)
     * @param w2eIndex User's w2e bucket index (column)
     * @return The value at [cohortIndex][w2eIndex]
     */
    private fun parseBucketMatrixValue(matrix: String, cohortIndex: Int, w2eIndex: Int): Double {
        val trimmed = matrix.trim()
        if (!MediationUtil.isValidString(trimmed)) return 0.0

        try {
            val rows = trimmed.split("@").map { it.trim() }
            // Only indices past the end are clamped to the last row; with "2@4@6", cohort index 5
            // reads "6". A negative index throws, and the catch returns 0.0.
            val row = rows[if (cohortIndex >= rows.size) rows.size - 1 else cohortIndex]
            val cols = row.split("_").map { it.trim() }
            val col = cols[if (w2eIndex >= cols.size) cols.size - 1 else w2eIndex]
            // A non-numeric cell reads as 0.0 instead of failing the lookup.
            return col.toDoubleOrNull() ?: 0.0
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error parsing bucket matrix: $matrix", e)
            return 0.0
        }
    }

    /**
     * Parse free reward config for specific cohort/w2e bucket.
     * Format: "@" for cohorts, "_" for w2e buckets, "^" separates timer and coins, timer "-1" to disable
     *
     * @param rewardConfigStr The free reward config matrix
     * @param cohortIndex User's cohort bucket index (row)
     * @param w2eIndex User's w2e bucket index (column)
     * @return Pair of (timer, coins), (0, 0) if disabled or invalid
     */
    private fun parseFreeRewardConfig(rewardConfigStr: String, cohortIndex: Int, w2eIndex: Int): Pair<Int, Int> {
        try {
            // Split by cohort level first (@)
            val rows = rewardConfigStr.split("@").map { it.trim() }
            val row = rows[if (cohortIndex >= rows.size) rows.size - 1 else cohortIndex]
            // Split by w2e level (_)
            val cols = row.split("_").map { it.trim() }
            val col = cols[if (w2eIndex >= cols.size) cols.size - 1 else w2eIndex]

            // Split by "^" to get timer and coins
            val parts = col.split("^")

            // A cell without "^", such as "30", falls through to (0, 0). Parts after the second
            // are ignored: "30^100^5" gives (30, 100).
            if (parts.size >= 2) {
                val timer = parts[0].toIntOrNull() ?: 0
                val coins = parts[1].toIntOrNull() ?: 0
                // If timer is -1, feature is disabled
                return if (timer == -1) Pair(0, 0) else Pair(timer, coins)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error parsing free reward config: $rewardConfigStr", e)
        }
        return Pair(0, 0)
    }

    /**
     * Parse reward array for specific cohort/w2e bucket.
     * Format: "@" for cohorts, "_" for w2e buckets, "^" for steps
     *
     * @param matrix The reward type/value matrix
     * @param cohortIndex User's cohort bucket index (row)
     * @param w2eIndex User's w2e bucket index (column)
     * @param numSteps Number of steps to return
     * @return List of values for the steps
     */
    private fun parseRewardArray(matrix: String, cohortIndex: Int, w2eIndex: Int, numSteps: Int): List<Int> {
        try {
            // Split by cohort level first (@)
            val rows = matrix.split("@").map { it.trim() }
            val row = rows[if (cohortIndex >= rows.size) rows.size - 1 else cohortIndex]
            // Split by w2e level (_)
            val cols = row.split("_").map { it.trim() }
            val col = cols[if (w2eIndex >= cols.size) cols.size - 1 else w2eIndex]

            // Split by "^" to get step values
            val values = col.split("^").mapNotNull { it.toIntOrNull() }
            // The list is cut to the resolved step count and is shorter when the cell holds fewer
            // integers.
            return values.take(numSteps)
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error parsing reward array: $matrix", e)
            return emptyList()
        }
    }

    /**
     * Parse daily limit config.
     * Format: "limit@cooldown"
     *
     * @return Pair of (dailyLimit, cooldown)
     */
    private fun parseDailyLimitConfig(config: String): Pair<Int, Int> {
        try {
            val parts = config.split("@")
            // Without an "@" the limit and cooldown both resolve to 0; parts after the second are
            // ignored.
            if (parts.size >= 2) {
                val limit = parts[0].toIntOrNull() ?: 0
                val cooldown = parts[1].toIntOrNull() ?: 0
                return Pair(limit, cooldown)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "rvLadder: Error parsing daily limit config: $config", e)
        }
        return Pair(0, 0)
    }

    /**
     * Every value carries a label, so this output is for logging and cannot be passed back to
     * loadRuntimes.
     */
    override fun toString() = buildString {
        append("cohortBuckets=${cohortBucketThresholds.joinToString("_")}")
        append(":autoPopup=$autoPopup")
        append(":excludeMinDiff=$excludeMinDiff")
        append(":lookBackPeriod=$lookBackPeriod")
        append(":w2eBuckets=${w2ePerDauDayBucketThresholds.joinToString("_")}")
        append(":numberOfLadderSteps=$numberOfLadderStepsMatrix")
        append(":freeRewardType=$freeRewardTypeOfLadderStepsMatrix")
        append(":freeRewardTimer=$freeRewardIncrementalTimerMatrix")
        append(":rewardTypes=$rewardTypeOfLadderStepsMatrix")
        append(":rewardValues=$rewardValueOfLadderStepsMatrix")
        append(":showIconAfterCompletion=$showIconAfterCompletion")
        append(":autoApply=$autoApplySwitchMatrix")
        append(":dailyLimit=$ladderDailyLimit")
        append(":notif=$rvLadderNotif")
        append(":userCohortBucketIndex=$userCohortBucketIndex")
        append(":userW2eBucketIndex=$userW2eBucketIndex")
        append(":resolvedLadderSteps=$resolvedLadderSteps")
        append(":resolvedFreeRewardEnabled=$resolvedFreeRewardEnabled")
        append(":resolvedFreeRewardCoins=$resolvedFreeRewardCoins")
        append(":resolvedFreeRewardTimer=$resolvedFreeRewardTimer")
        append(":resolvedIncrementalTimer=$resolvedIncrementalTimer")
        append(":resolvedRewardTypes=${resolvedRewardTypes.joinToString("^")}")
        append(":resolvedRewardValues=${resolvedRewardValues.joinToString("^")}")
        append(":resolvedAutoApply=$resolvedAutoApply")
        append(":resolvedDailyLimitCount=$resolvedDailyLimitCount")
        append(":resolvedDailyLimitCooldown=$resolvedDailyLimitCooldown")
    }

    companion object {
        /**
         * Upper bound applied to resolvedLadderSteps after the matrix lookup; larger cells are
         * lowered to this value.
         */
        private const val MAX_LADDER_STEPS = 6
    }
}
