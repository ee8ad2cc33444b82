/*
 * Parses the colon-separated Prebid runtime string into read-only settings that PrebidManager uses
 * for eligibility, the bid floor, the ad unit id and SDK init. The setters are private, so
 * loadRuntimes is the only writer. Before a successful load the fields keep their declared
 * defaults, and a rejected string leaves earlier values unchanged.
 */
package `in`.mellavo.admon.adSources.prebid

import `in`.mellavo.admon.util.Logger

class PrebidRuntimes {
    var featureSwitch = false
        private set
    var minMemAvailable = 0
        private set
    var eligibleGeos = ""
        private set
    var reloadInterval = -1
        private set
    var refreshInterval = -1
        private set
    var countryLevelFloors = "-1"
        private set
    var adUnitId = ""
        private set
    var sendWinNotifAtView = false
        private set

    fun loadRuntimes(runtimeData: String): Boolean {
        Logger.d("Feature:", "PrebidRuntimes: loadRuntimes, data=$runtimeData")
        if (runtimeData.isEmpty()) {
            Logger.d("Feature:", "PrebidRuntimes: runtime data empty")
            return false
        }
        try {
            val vals = runtimeData.split(":")
            // Colon-separated: six required fields, then optional ad unit id and win-notification flag
            if (vals.size < 6) {
                Logger.d("Feature:", "PrebidRuntimes: invalid format, parts=${vals.size}")
                return false
            }
            featureSwitch = vals[0] == "1"
            minMemAvailable = vals[1].toIntOrNull() ?: 0
            eligibleGeos = vals[2]
            reloadInterval = vals[3].toIntOrNull() ?: -1
            refreshInterval = vals[4].toIntOrNull() ?: -1
            countryLevelFloors = vals[5]
            adUnitId = if (vals.size > 6) vals[6] else ""
            sendWinNotifAtView = if (vals.size > 7) vals[7] == "1" else false

            Logger.d("Feature:", "PrebidRuntimes: featureSwitch: $featureSwitch")
            Logger.d("Feature:", "PrebidRuntimes: minMemAvailable: $minMemAvailable")
            Logger.d("Feature:", "PrebidRuntimes: eligibleGeos: $eligibleGeos")
            Logger.d("Feature:", "PrebidRuntimes: reloadInterval: $reloadInterval")
            Logger.d("Feature:", "PrebidRuntimes: refreshInterval: $refreshInterval")
            Logger.d("Feature:", "PrebidRuntimes: countryLevelFloors: $countryLevelFloors")
            Logger.d("Feature:", "PrebidRuntimes: adUnitId: $adUnitId")
            Logger.d("Feature:", "PrebidRuntimes: sendWinNotifAtView: $sendWinNotifAtView")
            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "PrebidRuntimes: runtime parsing error", e)
            return false
        }
    }

    /**
     * Compact @-joined form that loadRuntime passes to FeatureHealth alongside the raw string.
     */
    override fun toString(): String =
        "featureSwitch=$featureSwitch@minMem=$minMemAvailable@geos=$eligibleGeos" +
                "@reloadInterval=$reloadInterval@refreshInterval=$refreshInterval" +
                "@countryLevelFloors=$countryLevelFloors@adUnitId=$adUnitId"
}
