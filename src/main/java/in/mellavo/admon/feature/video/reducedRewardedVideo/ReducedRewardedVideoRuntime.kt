/*
 * Holds the memory limit for the reduced rewarded video feature, parsed from an integer runtime
 * string.
 */
package `in`.mellavo.admon.feature.video.reducedRewardedVideo

import `in`.mellavo.admon.util.Logger

class ReducedRewardedVideoRuntime {
    /**
     * Keeps the default of 3 when parsing fails, because loadRuntime does not reset it.
     */
    var minMemory: Long = 3

    fun loadRuntime(runtimeData: String): Boolean {
        var runtimeRead = true
        Logger.d("Feature:", "ReducedRewardedVideo: loadRuntime: runtimeData - $runtimeData")
        try {
            // Parsed as Int and then widened, so text with decimals or beyond Int range throws and
            // is reported as unreadable.
            minMemory = runtimeData.toInt().toLong()
            Logger.d("Feature:", "ReducedRewardedVideo: Runtime: minMemory $minMemory")
        } catch (e: Exception) {
            runtimeRead = false
            Logger.e("Feature:", "ReducedRewardedVideo: Could not parse runtime of ReducedRewardedVideo Runtime", e)
        }
        return runtimeRead
    }

    override fun toString(): String {
        return minMemory.toString()
    }
}
