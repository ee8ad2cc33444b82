package `in`.mellavo.admon.feature.p2eAdTuning

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Locale

/**
 * Runtime configuration for P2E Ad Tuning feature.
 * Parses and calculates personalized parameter values based on user cohort and install source.
 *
 * Responsibilities:
 * - Cohort bucketing: Maps user's calendar day to a cohort using day boundaries
 * - Network matching: Maps install source to correct network in multi-network configs
 * - Parameter calculation: Selects correct value for each parameter based on:
 *   - User's install source (network)
 *   - User's calendar day (cohort)
 * - Non-critical parameters accept "-1" as their value
 */
class P2EAdTuningRuntime {

    var itCooldown = 0
        private set
    var itFrequencyPuzzleCooldown = 0
        private set
    var itUnlockPuzzle = 0
        private set
    /**
     * -1 is the "not set" value that non-critical parameters may carry.
     */
    var w2eHourlyLimit = -1
        private set
    var w2eUnlockPuzzle = 0
        private set
    var w2eCoinGrant = 0
        private set
    var w2eCoinGrantOutro = 0
        private set

    // Internal state
    private var cohortBuckets: List<Int> = emptyList()  // e.g. [1, 7, 14, 30, 60, 90]
    private var installNetworks: List<String> = emptyList()  // lowercased network names
    private var userNetworkIndex = -1  // Matched network for this user
    private var userCohortIndex = -1   // Matched cohort for this user

    /**
     * Maps user's calendar day to cohort index using day boundaries.
     *
     * Example:
     *   cohortBuckets = [1, 7, 14, 30, 60, 90]
     *   calendarDay = 1  → returns 0 (d1 bucket)
     *   calendarDay = 8  → returns 1 (d7 bucket)
     *   calendarDay = 15 → returns 2 (d14 bucket)
     *   calendarDay = 100+ → returns 5 (d90 bucket)
     *
     * @param calendarDay User's days since install
     * @return Cohort index or -1 if cohort buckets not initialized
     */
    private fun calculateCohortBucket(calendarDay: Int): Int {
        if (cohortBuckets.isEmpty()) {
            return -1
        }

        // Find the highest bucket that is <= calendarDay
        for (i in cohortBuckets.size - 1 downTo 0) {
            // Scanning from the last bucket down returns the highest boundary not above
            // calendarDay, so this relies on cohortBuckets being in ascending order. With an
            // unsorted list the first match from the end wins instead.
            if (calendarDay >= cohortBuckets[i]) {
                return i
            }
        }

        // If calendarDay < first bucket, return first cohort
        return 0
    }

    /**
     * Parses and validates cohort string (first parameter in runtime).
     * Format: "1_7_14_30_60_90" (values separated by underscore)
     *
     * @param cohortString Unparsed cohort string from config
     * @return true if cohort was successfully parsed, false if invalid/missing
     */
    private fun parseAndValidateCohort(cohortString: String): Boolean {
        // Handle invalid/missing cohort
        if (!MediationUtil.isValidString(cohortString) || cohortString == "-1") {
            return false
        }

        return try {
            val cohortArray = cohortString.split("_")
            // map throws on a non-numeric or empty piece such as "1__7" before the assignment, so
            // the previous buckets are left unchanged.
            cohortBuckets = cohortArray.map { it.toInt() }
            cohortBuckets.isNotEmpty()
        } catch (e: Exception) {
            Logger.d("Feature:", "p2eAdTuning: exception parsing cohort: $e")
            false
        }
    }

    /**
     * Parses and validates install_network string (second parameter in runtime).
     * Format: "networkA^networkB^networkC" (networks separated by ^)
     *
     * @param networkString Unparsed network string from config
     * @return true if networks were successfully parsed, false if invalid
     */
    private fun parseAndValidateInstallNetworks(networkString: String): Boolean {
        if (!MediationUtil.isValidString(networkString) || networkString == "-1") {
            return false
        }

        val networks = networkString.split("^")
        installNetworks = networks.map { network ->
            network.trim().lowercase(Locale.ROOT)
        }
        return installNetworks.isNotEmpty()
    }

    /**
     * Parses a parameter value based on user's network and cohort.
     *
     * Input format: "n1c1_n1c2_..._n1cN^n2c1_n2c2_..._n2cN^..."
     * - Each network contributes one group of cohort values
     * - Groups are separated by ^
     * - Values within group are separated by _
     *
     * Example:
     *   String: "90_120^80_100"  [first network group ^ second network group]
     *   User network index: 1, User cohort index: 1
     *   Result: 100
     *
     * Special handling:
     * - If value is "-1" and parameter is non-critical: return -1
     * - If value is "-1" and parameter is critical: return parsing failure (critical params must be set)
     *
     * @param paramValueString Full parameter value string
     * @param isCritical true for critical params
     * @return Parsed value, or Int.MIN_VALUE if invalid/failed
     */
    private fun parseParameterValue(paramValueString: String, isCritical: Boolean): Int {
        // toInt and the index lookups can throw. Any exception is reported as Int.MIN_VALUE rather
        // than propagated.
        return try {
            // Handle "-1" marker
            if (paramValueString == "-1") {
                if (!isCritical) {
                    // This returns -1, the same value a non-critical cell holding "-1" yields
                    // below.
                    return paramValueString.toInt()
                }
                // If critical param has "-1", that's a config error - treat as parsing failure
                return Int.MIN_VALUE
            }

            // Split by ^ to get network-specific groups
            val networkGroups = paramValueString.split("^")

            // Validate structure: group count should match network count
            if (networkGroups.size != installNetworks.size) {
                Logger.d(
                    "Feature:",
                    "p2eAdTuning: network count mismatch: expected ${installNetworks.size}, got ${networkGroups.size}"
                )
                // Int.MIN_VALUE is the failure sentinel for every caller, so a configured value
                // equal to Int.MIN_VALUE cannot be told apart from a parse failure.
                return Int.MIN_VALUE
            }

            // Get the group for user's network
            val userNetworkGroup = networkGroups[userNetworkIndex]

            // Split the group by _ to get cohort-specific values
            val cohortValues = userNetworkGroup.split("_")

            // Validate cohort structure: value count should match cohort count
            if (cohortValues.size != cohortBuckets.size) {
                Logger.d(
                    "Feature:",
                    "p2eAdTuning: cohort count mismatch: expected ${cohortBuckets.size}, got ${cohortValues.size}"
                )
                return Int.MIN_VALUE
            }

            // Select the value for user's cohort
            val finalValue = cohortValues[userCohortIndex].toInt()

            // For critical parameters, -1 is not allowed
            if (isCritical && finalValue == -1) {
                return Int.MIN_VALUE
            }

            finalValue
        } catch (e: Exception) {
            Logger.d("Feature:", "p2eAdTuning: exception parsing parameter value '$paramValueString': $e")
            Int.MIN_VALUE
        }
    }

    /**
     * Loads and parses all runtime parameters from the feature's runtime string.
     * Expected format (colon-separated):
     *   [0] cohort               - "1_7_14_30_60_90"
     *   [1] install_network      - networks separated by ^
     *   [2] it_cooldown          - per network/cohort values
     *   [3] it_frequency_cooldown - per network/cohort values
     *   [4] it_unlock            - per network/cohort values
     *   [5] w2e_hourly_limit     - per network/cohort values
     *   [6] w2e_unlock           - per network/cohort values
     *   [7] w2e_coin_grant       - per network/cohort values
     *   [8] w2e_coin_grant_outro - per network/cohort values
     *
     * @param runtimeString Colon-separated runtime configuration string
     * @return true if runtimes loaded successfully, false if invalid
     */
    fun loadRuntimes(runtimeString: String): Boolean {
        if (!MediationUtil.isValidString(runtimeString)) {
            Logger.d("Feature:", "p2eAdTuning: runtime string is not valid")
            return false
        }

        try {
            // Values can never contain ':'. Fields past index 8 are ignored.
            val splits = runtimeString.split(":")

            if (splits.size < 9) {
                Logger.d("Feature:", "p2eAdTuning: runtime has less than 9 parameters: ${splits.size}")
                return false
            }

            // Step 1: Parse and validate cohort
            if (!parseAndValidateCohort(splits[0])) {
                Logger.d("Feature:", "p2eAdTuning: cohort parsing failed")
                return false
            }

            // Step 2: Parse and validate install networks
            if (!parseAndValidateInstallNetworks(splits[1])) {
                Logger.d("Feature:", "p2eAdTuning: install_network parsing failed")
                return false
            }

            // Step 3: Match user's install source to network
            val userInstallSource = AdmonMediation.instance.admonConfig.installSource().lowercase(Locale.ROOT)
            // This is an exact match after trimming and lowercasing the config side only, so
            // surrounding spaces in the install source will not match. With duplicate network
            // names, the first one wins.
            userNetworkIndex = installNetworks.indexOf(userInstallSource)
            if (userNetworkIndex == -1) {
                Logger.d("Feature:", "p2eAdTuning: user install source '$userInstallSource' not in configured networks: $installNetworks")
                return false
            }

            // Step 4: Match user's calendar day to cohort
            val calendarDay = AdmonMediation.instance.applicationData.calendarDay
            // This only yields -1 when no buckets are parsed. A day below the first boundary still
            // maps to cohort 0.
            userCohortIndex = calculateCohortBucket(calendarDay)
            if (userCohortIndex == -1) {
                Logger.d("Feature:", "p2eAdTuning: could not calculate cohort bucket for day $calendarDay")
                return false
            }

            Logger.d(
                "Feature:",
                "p2eAdTuning: userNetworkIndex=$userNetworkIndex, userCohortIndex=$userCohortIndex, calendarDay=$calendarDay"
            )

            // Step 5: Parse all parameters
            val itCooldownStr = splits[2]
            val itFrequencyCooldownStr = splits[3]
            val itUnlockStr = splits[4]
            val w2eHourlyLimitStr = splits[5]
            val w2eUnlockStr = splits[6]
            val w2eCoinGrantStr = splits[7]
            val w2eCoinGrantOutroStr = splits[8]

            // Parse it_cooldown
            // For non-level-based games, critical; for level-based games, non-critical
            val isItCooldownCritical = !AdmonMediation.instance.admonConfig.isLevelBasedGame
            // Each property is assigned before its check. If a later parameter fails, the earlier
            // ones keep their new values while the rest keep their old ones, even though this
            // method returns false.
            itCooldown = parseParameterValue(itCooldownStr, isItCooldownCritical)
            if (itCooldown == Int.MIN_VALUE) {
                Logger.d("Feature:", "p2eAdTuning: it_cooldown is critical and invalid")
                return false
            }

            // Parse w2e_coin_grant (always critical)
            w2eCoinGrant = parseParameterValue(w2eCoinGrantStr, true)
            if (w2eCoinGrant == Int.MIN_VALUE) {
                Logger.d("Feature:", "p2eAdTuning: w2e_coin_grant is critical and invalid")
                return false
            }

            // Parse w2e_coin_grant_outro (always critical)
            w2eCoinGrantOutro = parseParameterValue(w2eCoinGrantOutroStr, true)
            if (w2eCoinGrantOutro == Int.MIN_VALUE) {
                Logger.d("Feature:", "p2eAdTuning: w2e_coin_grant_outro is critical and invalid")
                return false
            }

            // Parse non-critical parameters (may be -1)
            w2eHourlyLimit = parseParameterValue(w2eHourlyLimitStr, false)
            if (w2eHourlyLimit == Int.MIN_VALUE) {
                Logger.d("Feature:", "p2eAdTuning: w2eHourlyLimit is invalid")
                return false
            }

            itFrequencyPuzzleCooldown = parseParameterValue(itFrequencyCooldownStr, false)
            if (itFrequencyPuzzleCooldown == Int.MIN_VALUE) {
                Logger.d("Feature:", "p2eAdTuning: itFrequencyPuzzleCooldown is invalid")
                return false
            }

            itUnlockPuzzle = parseParameterValue(itUnlockStr, false)
            if (itUnlockPuzzle == Int.MIN_VALUE) {
                Logger.d("Feature:", "p2eAdTuning: itUnlockPuzzle is invalid")
                return false
            }

            // w2e_unlock is parsed as critical
            w2eUnlockPuzzle = parseParameterValue(w2eUnlockStr, true)
            if (w2eUnlockPuzzle == Int.MIN_VALUE) {
                Logger.d("Feature:", "p2eAdTuning: w2eUnlockPuzzle is invalid")
                return false
            }

            Logger.d("Feature:", "p2eAdTuning: Runtime: itCooldown $itCooldown")
            Logger.d("Feature:", "p2eAdTuning: Runtime: itFrequency $itFrequencyPuzzleCooldown")
            Logger.d("Feature:", "p2eAdTuning: Runtime: itUnlock $itUnlockPuzzle")
            Logger.d("Feature:", "p2eAdTuning: Runtime: w2eHourlyLimit $w2eHourlyLimit")
            Logger.d("Feature:", "p2eAdTuning: Runtime: w2eUnlock $w2eUnlockPuzzle")
            Logger.d("Feature:", "p2eAdTuning: Runtime: w2eCoinGrant $w2eCoinGrant")
            Logger.d("Feature:", "p2eAdTuning: Runtime: w2eCoinGrantOutro $w2eCoinGrantOutro")

            return true
        } catch (e: Exception) {
            Logger.d("Feature:", "p2eAdTuning: exception in parsing runtimes: $e")
            // Only exceptions escaping the per-step checks reach here. The result is still false.
            AdmonMediation.instance.admonConfig.logException(e)
        }

        return false
    }

    override fun toString(): String {
        // The field order matches config positions [2] through [8].
        return "$itCooldown:$itFrequencyPuzzleCooldown:$itUnlockPuzzle:" +
            "$w2eHourlyLimit:$w2eUnlockPuzzle:$w2eCoinGrant:$w2eCoinGrantOutro"
    }
}
