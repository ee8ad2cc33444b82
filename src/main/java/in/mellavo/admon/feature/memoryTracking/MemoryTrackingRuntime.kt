/*
 * Holds the sampling rate, which defaults to 5, and the view switch, which defaults to 0, for
 * MemoryTracking. It parses both from a colon-separated runtime string.
 */
package `in`.mellavo.admon.feature.memoryTracking

import `in`.mellavo.admon.util.Logger

class MemoryTrackingRuntime {
    var underSamplingRate = 5
    var viewSwitch = 0

    fun loadRuntime(runtimeData: String) : Boolean {
        Logger.d("Feature:", "MemoryTracking: loadRuntime: runtimeData - " + runtimeData)

        try {
            // "underSamplingRate:viewSwitch", the form toString gives back, e.g. "5:1".
            val runtimeDataSplit = runtimeData.split(":")
            // If there are fewer than two fields, the call returns false and the current values
            // are kept. Fields after the second are ignored.
            if (runtimeDataSplit.size < 2) {
                return false
            }

            underSamplingRate = runtimeDataSplit[0].toInt()
            // If this parse throws, underSamplingRate has already been overwritten even though the
            // call returns false.
            viewSwitch = runtimeDataSplit[1].toInt()

            Logger.d("Feature:", "MemoryTracking: underSamplingRate " + underSamplingRate)
            Logger.d("Feature:", "MemoryTracking: viewSwitch " + viewSwitch)

            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "MemoryTracking: Could not parse runtime", e)
            return false
        }
    }

    override fun toString(): String{
        return underSamplingRate.toString() + ":" + viewSwitch
    }
}
