/*
 * Parses a colon-separated runtime string into a reload flag, a day threshold for eligibility and
 * an underscore-separated integer list. For example, "1:3:2_5" gives rvReload 1, eligibleDiff 3
 * and itInclusionSwitch [2, 5]. toString prints that as "1:3:[2, 5]".
 */
package `in`.mellavo.admon.feature.video.rvCaching

import `in`.mellavo.admon.util.Logger

class RVCachingRuntime {
    var rvReload : Int = 0
    var eligibleDiff : Int = 0
    var itInclusionSwitch : List<Int> = listOf()

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "RVCaching: loadRuntime: runtimeData - $runtimeData")
        try {
            val runtimeList = runtimeData.split(":")
            // Extra fields after the third are ignored.
            if (runtimeList.size < 3) {
                return false
            }

            // Fields are assigned in order, so "1:x:2" sets rvReload to 1 before toInt on "x"
            // throws and the method returns false.
            rvReload = runtimeList[0].toInt()
            eligibleDiff = runtimeList[1].toInt()
            itInclusionSwitch = runtimeList[2].split("_").map { it.toInt() }

            Logger.d("Feature:", "RVCaching: Runtime: rvReload $rvReload")
            Logger.d("Feature:", "RVCaching: Runtime: eligibleDiff $eligibleDiff")
            Logger.d("Feature:", "RVCaching: Runtime: itInclusionSwitch $itInclusionSwitch")

        } catch (e: Exception) {
            Logger.e("Feature:", "RVCaching: Could not parse runtime of RVCaching", e)
            return false
        }
        return true
    }

    override fun toString(): String {
        return "$rvReload:$eligibleDiff:$itInclusionSwitch"
    }
}
