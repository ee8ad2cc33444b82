/*
 * Holds default settings for a rewarded-video cooldown scheme and overwrites them from a
 * colon-separated string of ten fields. Fields 3 to 8 are underscore-separated lists. Their
 * defaults each hold seven entries, but parsing checks neither their lengths nor that they match.
 * On any parse exception, loadRuntime logs the error and returns false. Fields assigned before the
 * failure keep their new values.
 */
package `in`.mellavo.admon.feature.video.rvCoolDownPayers

import `in`.mellavo.admon.util.Logger

class RVCoolDownPayersRuntime {

    /**
     * These defaults stay in effect until loadRuntime reaches them. A string with fewer than ten
     * fields changes none of them.
     */
    var minDaysFromInstall: Int = 7
    var dSModelSwitch: Int = 0
    var additionalCapSwitch: Int = 1
    /**
     * The defaults are built with mutableListOf but typed as List, so callers see them as
     * read-only. The lists parsed in loadRuntime replace them.
     */
    var purchaseDiffDays: List<Int> = mutableListOf(0, 7, 14, 30, 45, 60, 120)
    var baseRVCaps: List<Int> = mutableListOf(0, 0, 2, 2, 2, 2, 2)
    var dSRVCaps: List<Int> = mutableListOf(1, 2, 3, 4, 5, 6, 7)
    var dSModelThreshold: List<Double> = mutableListOf(0.9, 0.8, 0.7, 0.6, 0.5, 0.4, 0.3)
    var additionalCapsCount: List<Int> = mutableListOf(0, 0, 2, 2, 2, 2, 2)
    var additionalCapsReward: List<Int> = mutableListOf(5, 5, 10, 10, 10, 10, 10)
    var failureSamplingRate: Double = 0.1

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "RVCoolDownPayers: loadRuntime: runtimeData - $runtimeData")
        try {
            val runtimeList = runtimeData.split(":")
            // Fewer than ten fields returns false before any assignment. Fields after the tenth
            // are ignored.
            if (runtimeList.size < 10) {
                return false
            }

            // Assignment follows field order. A bad sixth field such as "0.9_x" throws after
            // fields 0 to 5 are already overwritten, and fields 6 to 9 keep their earlier values.
            minDaysFromInstall = runtimeList[0].toInt()
            dSModelSwitch = runtimeList[1].toInt()
            additionalCapSwitch = runtimeList[2].toInt()
            purchaseDiffDays = runtimeList[3].split("_").map { it.toInt() }
            baseRVCaps = runtimeList[4].split("_").map { it.toInt() }
            dSRVCaps = runtimeList[5].split("_").map { it.toInt() }
            // Thresholds parse as Double, so "0.9_0.8" gives [0.9, 0.8]. Whole numbers such as "1"
            // are accepted too.
            dSModelThreshold = runtimeList[6].split("_").map { it.toDouble() }
            additionalCapsCount = runtimeList[7].split("_").map { it.toInt() }
            additionalCapsReward = runtimeList[8].split("_").map { it.toInt() }
            // No range check is applied, so any value that parses as a Double is stored.
            failureSamplingRate = runtimeList[9].toDouble()

            Logger.d("Feature:", "RVCoolDownPayers: Runtime: minDaysFromInstall: $minDaysFromInstall")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: dSModelSwitch: $dSModelSwitch")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: additionalCapSwitch: $additionalCapSwitch")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: purchaseDiffDays: $purchaseDiffDays")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: baseRVCaps: $baseRVCaps")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: dSRVCaps: $dSRVCaps")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: dSModelThreshold: $dSModelThreshold")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: additionalCapsCount: $additionalCapsCount")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: additionalCapsReward: $additionalCapsReward")
            Logger.d("Feature:", "RVCoolDownPayers: Runtime: failureSamplingRate: $failureSamplingRate")

        } catch (e: Exception) {
            Logger.e("Feature:", "RVCoolDown: Error in loading runtimes", e)
            return false
        }
        return true
    }

    /**
     * Lists print with brackets and commas, so the defaults begin "7:0:1:[0, 7, 14, 30, 45, 60,
     * 120]:". This differs from the underscore format that loadRuntime reads.
     */
    override fun toString(): String {
        return "$minDaysFromInstall:$dSModelSwitch:$additionalCapSwitch:$purchaseDiffDays:$baseRVCaps:" +
            "$dSRVCaps:$dSModelThreshold:$additionalCapsCount:$additionalCapsReward:" +
            "$failureSamplingRate"
    }
}
