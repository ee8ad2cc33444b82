/*
 * Turns a colon-separated runtime string into two parallel groups of force-close settings: one for
 * normal close and one for x-button close. loadRuntime needs at least 12 fields. For each group it
 * picks a cohort index from the current calendar day with getCohortIndex and checks that the payer
 * flags hold two values. It then calls updateForceCloseTimeMap to fill that group's
 * key-to-operations map. The returned Pair says whether each map was built. All settings stay in
 * fields between calls, and the getters read them.
 */
package `in`.mellavo.admon.feature.forceCloseV2

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ForceCloseV2Runtime {

    private var placementSwitch = false
    private var placementXButtonSwitch = false

    /**
     * Stays -1 until loadRuntime sets it, and is used to pick one slot from each
     * underscore-separated operation list.
     */
    private var placementCohortIndex = - 1
    /**
     * size 2 list of payer flags
     */
    private var placementPayerFlag = listOf<Int>()
    private var placementNetworkConsideration = ""
    /**
     * Maps a lowercased key to the operation strings chosen for the current cohort. Entries are
     * added or overwritten by each load but never removed.
     */
    private var placementForceCloseTime = mutableMapOf<String, List<String>>()
    private var placementExcludeNetworks = listOf<String>()
    /**
     * Set to false when the normal-close string is empty or has a cohort count mismatch. Nothing
     * in this class sets it back to true, and it becomes the first value of loadRuntime's result.
     */
    private var normalForceCloseRuntime = true


    private var placementXButtonCohortIndex = -1
    /**
     * size 2 list of payer flags
     */
    private var placementXButtonPayerFlag = listOf<Int>()
    private var placementXButtonNetworkConsideration = ""
    private var placementXButtonForceCloseTime = mutableMapOf<String, List<String>>()
    private var placementXButtonExcludeNetworks = listOf<String>()
    private var xButtonForceCloseRuntime = true

    /**
     * Parses entries shaped like key@ops_ops, separated by '#'. cohortSize is the number of cohort
     * buckets, and each entry must carry that many underscore-separated slots.
     */
    private fun updateForceCloseTimeMap(
        forceCloseString: String,
        cohortIndex: Int,
        cohortSize: Int,
        adType: String
    ) {
        // An empty string splits into one empty item, so the emptiness check below is what catches
        // a missing value.
        val forceCloseHaveOperations = forceCloseString.split("#")

        // An empty force-close field switches off that group's runtime flag and leaves its map
        // unchanged.
        if(forceCloseString.isEmpty()) {
            if(adType == "normal_close") {
                normalForceCloseRuntime = false
            } else {
                xButtonForceCloseRuntime = false
            }
            return
        }

        forceCloseHaveOperations.forEach { forceCloseHaveOperation ->
            val (haveInfo, operationS) = forceCloseHaveOperation.split("@").takeIf { it.size == 2 } ?: return@forEach
            var have = haveInfo.lowercase()
            if(adType == "x_button_close") {
                // X-button keys get a suffix, so they never share a name with normal-close keys.
                have += "_x_button"
            }

            // last item i.e operation is array of operations
            val operations = operationS.split("_").toMutableList()

            // A mismatch ends parsing of the whole string. Entries stored before it stay in the
            // map.
            if(operations.size != cohortSize) {
                Logger.d("Feature:", "ForceCloseRuntime: cohort size mismatch for $adType key=$have expected=${cohortSize} actual=${operations.size}")
                if(adType == "normal_close") {
                    normalForceCloseRuntime = false
                } else {
                    xButtonForceCloseRuntime = false
                }
                return
            }

            // With "Banner@5*10_20*30", cohortSize 2 and cohortIndex 1, the slot is "20*30". It is
            // stored as banner -> [20, 30].
            val selectedOperation = operations[cohortIndex]

            // split to get operations
            val operationArray = selectedOperation.split("*")
            if(adType == "normal_close") {
                placementForceCloseTime[have] = operationArray
            } else {
                placementXButtonForceCloseTime[have] = operationArray
            }
        }
    }

    // find cohort index based on the current calendar day
    fun getCohortIndex(cohortBuckets: List<Int>): Int {
        val currentDay = AdmonMediation.instance.applicationData.calendarDay
        for (i in cohortBuckets.size - 1 downTo 0) {
            if (currentDay >= cohortBuckets[i]) {
                return i
            }
        }
        return 0
    }

    /**
     * configSource is only used in log lines.
     */
    fun loadRuntime(runtime: String, configSource: String?): Pair<Boolean, Boolean> {
        Logger.d("Feature:","ForceCloseRuntime: runtime = $runtime")
        try {
            // A string rejected here returns (false, false) and changes no state.
            if (MediationUtil.isValidString(runtime)) {
                val info = runtime.split(":")
                // Fields 0-4 are the normal group (switch, cohort buckets, payer flags,
                // force-close string, network consideration). Fields 5-9 are the same for the
                // x-button group, and 10 and 11 are their exclude lists. Any fields after these
                // are ignored.
                val expectedSplitSize = 12
                if (info.size < expectedSplitSize) {
                    Logger.d("Feature:",
                        "ForceCloseRuntime: runtime split size is not $expectedSplitSize info.size = ${info.size}"
                    )
                    return Pair(false, false)
                }
                placementSwitch = (info[0] == "1")
                // A non-numeric bucket throws NumberFormatException, which the catch below turns
                // into (false, false). Fields already assigned keep their new values.
                val placementCohortInfo = info[1].split("_").map { it.toInt() }
                placementCohortIndex = getCohortIndex(placementCohortInfo)
                val placementPayerFlagInfo = info[2].split("_").map { it.toInt() }
                placementPayerFlag = placementPayerFlagInfo
                // Returns before any x-button field is read, so the x-button settings keep their
                // earlier values.
                if(placementPayerFlag.size != 2){
                    return Pair(false, false)
                }

                val placementForceCloseTimeInfo = info[3]
                updateForceCloseTimeMap(
                    placementForceCloseTimeInfo,
                    placementCohortIndex,
                    placementCohortInfo.size,
                    "normal_close"
                )

                val placementNetworkConsiderationInfo = info[4]
                placementNetworkConsideration = placementNetworkConsiderationInfo.lowercase()
                // Network names are lowercased so comparisons elsewhere can ignore case. An empty
                // field gives a list with one empty string.
                placementExcludeNetworks = info[10].split("_").map { it.lowercase() }

                placementXButtonSwitch = (info[5] == "1")
                val placementXButtonCohortInfo = info[6].split("_").map { it.toInt() }
                placementXButtonCohortIndex = getCohortIndex(placementXButtonCohortInfo)

                val placementXButtonPayerFlagInfo = info[7].split("_").map { it.toInt() }
                placementXButtonPayerFlag = placementXButtonPayerFlagInfo
                // Failing here leaves the normal-close settings already updated, but the result
                // still reports (false, false).
                if(placementXButtonPayerFlag.size != 2){
                    return Pair(false, false)
                }

                val placementXButtonForceCloseTimeInfo = info[8]
                updateForceCloseTimeMap(
                    placementXButtonForceCloseTimeInfo,
                    placementXButtonCohortIndex,
                    placementXButtonCohortInfo.size,
                    "x_button_close"
                )

                val placementXButtonNetworkConsiderationInfo = info[9]
                placementXButtonNetworkConsideration = placementXButtonNetworkConsiderationInfo.lowercase()
                placementXButtonExcludeNetworks = info[11].split("_").map { it.lowercase() }

                Logger.d("Feature:","ForceCloseRuntime: $configSource switch = $placementSwitch")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementCohortIndex = $placementCohortIndex")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementPayerFlag = $placementPayerFlag")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementNetworkConsideration = $placementNetworkConsideration")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementLevelForceCloseTimeMap = $placementForceCloseTime")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementXButtonSwitch = $placementXButtonSwitch")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementXButtonCohortIndex = $placementXButtonCohortIndex")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementXButtonPayerFlag = $placementXButtonPayerFlag")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementXButtonNetworkConsideration = $placementXButtonNetworkConsideration")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementXButtonForceCloseTime = $placementXButtonForceCloseTime")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementExcludeNetworks = $placementExcludeNetworks")
                Logger.d("Feature:","ForceCloseRuntime: $configSource placementXButtonExcludeNetworks = $placementXButtonExcludeNetworks")

                // Reports each group's runtime flag. The switch fields are reported separately
                // through their getters.
                return Pair(normalForceCloseRuntime, xButtonForceCloseRuntime)
            }
        } catch (e: Exception) {
            // Any parse error during loading is logged and reported as both groups failed.
            Logger.e("Feature:", "ForceCloseRuntime: exception while loading runtimes", e)
            return Pair(false, false)
        }
        return Pair(false, false)
    }

    override fun toString(): String {
        // '@' separates fields and '&&' separates the normal group from the x-button group. Both
        // exclude lists come last.
        return "placementSwitch=$placementSwitch@" +
                "placementCohortIndex=$placementCohortIndex@" +
                "placementPayerFlag=$placementPayerFlag@" +
                "placementNetworkConsideration=$placementNetworkConsideration@" +
                "placementForceCloseTime=$placementForceCloseTime@" +
                "normalForceCloseRuntime=$normalForceCloseRuntime&&" +
                
                "placementXButtonSwitch=$placementXButtonSwitch@" +
                "placementXButtonCohortIndex=$placementXButtonCohortIndex@" +
                "placementXButtonPayerFlag=$placementXButtonPayerFlag@" +
                "placementXButtonNetworkConsideration=$placementXButtonNetworkConsideration@" +
                "placementXButtonForceCloseTime=$placementXButtonForceCloseTime@" +
                "xButtonForceCloseRuntime=$xButtonForceCloseRuntime@" +
                "placementExcludeNetworks=$placementExcludeNetworks@" +
                "placementXButtonExcludeNetworks=$placementXButtonExcludeNetworks"
    }

    fun getPlacementXButtonSwitchRuntime (): Boolean {
        return placementXButtonSwitch
    }

    fun getPlacementSwitchRuntime(): Boolean {
        return placementSwitch
    }

    /**
     * Returns the live backing map as a read-only view, so later loads show through to callers.
     */
    fun getPlacementForceCloseTimeRuntime(): Map<String, List<String>> {
        return placementForceCloseTime
    }

    fun getPlacementForceCloseXButtonTimeRuntime(): Map<String, List<String>> {
        return placementXButtonForceCloseTime
    }

    /**
     * Holds two values after a load that passes the check above. Before that, or if a load fails
     * the check, it may hold any number.
     */
    fun getPlacementPayerFlagRuntime(): List<Int> {
        return placementPayerFlag
    }

    fun getPlacementXButtonPayerRuntime(): List<Int> {
        return placementXButtonPayerFlag
    }

    fun getPlacementExcludeNetworks(): List<String> {
        return placementExcludeNetworks
    }

    fun getPlacementXButtonExcludeNetworks(): List<String> {
        return placementXButtonExcludeNetworks
    }
}
