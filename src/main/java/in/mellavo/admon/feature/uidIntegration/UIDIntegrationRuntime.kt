/*
 * Parses a runtime string of the form networks:flag into a list of network codes and an integer
 * flag, which UIDIntegration reads after loadRuntime reports success.
 */
package `in`.mellavo.admon.feature.uidIntegration

import `in`.mellavo.admon.util.Logger

class UIDIntegrationRuntime {

    var eligibleNetworks: List<String> = emptyList()
    var latFlag:Int = 0

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "UIDIntegration: loadRuntime: runtimeData - $runtimeData")
        var isRuntimeLoaded = false

        try {
            val runtimeParts = runtimeData.split(":")
            // An empty string splits into a single part and fails here. Extra parts, as in
            // "al:1:2", are ignored.
            if (runtimeParts.size < 2) {
                return false
            }
            // The network list is stored before the flag is parsed, so a non-numeric flag such as
            // "al|im:x" makes the call return false but keeps the new list.
            eligibleNetworks = runtimeParts[0].split("|")
            latFlag = runtimeParts[1].toInt()

            Logger.d("Feature:", "UIDIntegration: Runtime: eligibleVariants $eligibleNetworks")
            Logger.d("Feature:", "UIDIntegration: Runtime: latFlag $latFlag")
            isRuntimeLoaded = true
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not parse runtime of UIDIntegration", e)
            isRuntimeLoaded = false
        }

        return isRuntimeLoaded
    }

    override fun toString(): String {
        // Mirrors the input format for health reporting, for example [al, im]:1.
        return "$eligibleNetworks:$latFlag"
    }
}
