/*
 * Parses a remote tuning string into per-ad-type settings for the external custom-adapter flow and
 * holds the result. loadRuntimes walks "##"-separated candidate entries, skips those whose ad-type
 * list excludes the requested id, and applies the first entry that parses completely. When no
 * entry qualifies, every field is left untouched. Fields start at built-in defaults and keep their
 * last applied values across later calls, so optional fields missing from a new entry inherit the
 * previous load. toString renders the current state as "@"-joined key=value pairs.
 */
package `in`.mellavo.admon.feature.customAdapter.config.runtime

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class CustomAdapterExternalFlowRuntimeData {
    var waterfallStartTimeGap = 30
        private set
    var nextLineRequestGap = 5
        private set
    var maxLiveRequest = 2
        private set
    var loadedAdNotShownCount = 4
        private set
    var loadedAdFlushTime = 3600
        private set
    var trackingSamplingRate = 1.0
        private set
    /**
     * floorMultiplier and ceilMultiplier start at -1.0 and change only when an applied entry
     * carries a two-part "floor_ceil" field.
     */
    var floorMultiplier = -1.0
        private set
    var ceilMultiplier = -1.0
        private set
    var restartOnClose = false
        private set
    var loadSuccessSentIncrementValue = 0
        private set

    /**
     * Returns true only when an entry is applied. It returns false on null or empty input, on
     * fewer than two "##" parts, or when no entry both matches adTypeId and parses. Entries are
     * tried in order, so an earlier matching entry wins over a later one.
     */
    fun loadRuntimes(runtimes: String?, adTypeId: Int): Boolean {
        try {
            if (runtimes.isNullOrEmpty()){
                return false
            }

            val items = runtimes.split("##")
            // A string without "##" yields a single part and is rejected, even if that part alone
            // would be a valid entry.
            if (items.size < 2){
                return false
            }

            for (item in items) {
                if(item.isEmpty()){
                    continue
                }

                try {
                    val data = item.split(":")
                    // Fields 1 to 6 are required and fields 7 to 9 are optional, so an entry with
                    // fewer than seven ":" fields is skipped silently.
                    if(data.size < 7) {
                        continue
                    }

                    //if any id provided then check for matching Ad Type
                    if(MediationUtil.isValidString(data[0])){
                        // An entry whose field 0 is "1_3" applies to adTypeId 1 or 3 but is
                        // skipped for 2. A field 0 that MediationUtil.isValidString rejects makes
                        // the entry apply to every ad type.
                        if(!data[0].split("_").contains("$adTypeId")) {
                            continue
                        }
                    }

                    // Everything is parsed into locals first. A malformed number therefore throws
                    // into the inner catch before any field is assigned, leaving the object
                    // unchanged and moving on to the next entry.
                    val newWaterfallStartTimeGap = data[1].toInt()
                    val newNextLineRequestGap = data[2].toInt()
                    val newMaxLiveRequest = data[3].toInt()
                    val newLoadedAdNotShownCount = data[4].toInt()
                    val newLoadedAdFlushTime = data[5].toInt()
                    val newTrackingSamplingRate = data[6].toDouble()
                    // Optional values start from the current fields, so an entry with only seven
                    // fields keeps the multipliers, restart flag and increment from an earlier
                    // load.
                    var newFloorMultiplier = floorMultiplier
                    var newCeilMultiplier = ceilMultiplier
                    var newRestartOnClose = restartOnClose
                    var newLoadSuccessSentIncrementValue = loadSuccessSentIncrementValue

                    if (data.size > 7) {
                        val floorCeilData = data[7].split("_")
                        // A field 7 that splits into anything other than exactly two parts is
                        // ignored. Two parts that are not numbers instead throw and discard the
                        // whole entry.
                        if (floorCeilData.size == 2) {
                            newFloorMultiplier = floorCeilData[0].toDouble()
                            newCeilMultiplier = floorCeilData[1].toDouble()
                        }
                    }

                    if (data.size > 8) {
                        // Any value other than "1", including "true", turns restartOnClose off.
                        newRestartOnClose = data[8] == "1"
                    }

                    if (data.size > 9) {
                        newLoadSuccessSentIncrementValue = data[9].toInt()
                    }

                    waterfallStartTimeGap = newWaterfallStartTimeGap
                    nextLineRequestGap = newNextLineRequestGap
                    maxLiveRequest = newMaxLiveRequest
                    loadedAdNotShownCount = newLoadedAdNotShownCount
                    loadedAdFlushTime = newLoadedAdFlushTime
                    trackingSamplingRate = newTrackingSamplingRate
                    floorMultiplier = newFloorMultiplier
                    ceilMultiplier = newCeilMultiplier
                    restartOnClose = newRestartOnClose
                    loadSuccessSentIncrementValue = newLoadSuccessSentIncrementValue

                    // Clamped to at least 1 after assignment. For example, entry
                    // "1_3:20:0:2:4:3600:0.5" with adTypeId 3 stores nextLineRequestGap as 1
                    // instead of 0, while the other values are stored as given, negatives
                    // included.
                    if (nextLineRequestGap <= 0) {
                        nextLineRequestGap = 1
                    }

                    Logger.d("Debug:", "mediation log: max: customAdapter: external flow loadRuntimes: waterfallStartTimeGap: $waterfallStartTimeGap")
                    Logger.d("Debug:", "mediation log: max: customAdapter: external flow loadRuntimes: nextLineRequestGap: $nextLineRequestGap")
                    Logger.d("Debug:", "mediation log: max: customAdapter: external flow loadRuntimes: maxLiveRequest: $maxLiveRequest")
                    Logger.d("Debug:", "mediation log: max: customAdapter: external flow loadRuntimes: loadedAdNotShownCount: $loadedAdNotShownCount")
                    Logger.d("Debug:", "mediation log: max: customAdapter: external flow loadRuntimes: loadedAdFlushTime: $loadedAdFlushTime")
                    Logger.d("Debug:", "mediation log: max: customAdapter: external flow loadRuntimes: trackingSamplingRate: $trackingSamplingRate")
                    Logger.d("Debug:", "mediation log: max: customAdapter: external flow loadRuntimes: floorMultiplier: $floorMultiplier")
                    Logger.d("Debug:", "mediation log: max: customAdapter: external flow loadRuntimes: ceilMultiplier: $ceilMultiplier")
                    Logger.d("Debug:", "mediation log: max: customAdapter: external flow loadRuntimes: restartOnClose: $restartOnClose")
                    Logger.d("Debug:", "mediation log: max: customAdapter: external flow loadRuntimes: loadSuccessSentIncrementValue: $loadSuccessSentIncrementValue")

                    // Returning here means later entries are never examined once one is applied.
                    return true
                } catch (e: Exception) {
                    // A parse failure in one entry is logged with the full input string, and the
                    // loop continues with the next entry.
                    AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: error in parsing runtimes for runtimes: $runtimes in external flow: $e"))
                }
            }

            // Reached when every entry was empty, too short, meant for another ad type, or failed
            // to parse.
            return false
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: error in parsing runtimes for external flow: $e"))
            return false
        }
    }

    /**
     * For a fresh instance this yields
     * "waterfallStartTimeGap=30@nextLineRequestGap=5@maxLiveRequest=2@..." ending in
     * "loadSuccessSentIncrementValue=0".
     */
    override fun toString(): String {
        var str = ""

        str += "waterfallStartTimeGap=$waterfallStartTimeGap" +
        "@nextLineRequestGap=$nextLineRequestGap" +
        "@maxLiveRequest=$maxLiveRequest" +
        "@loadedAdNotShownCount=$loadedAdNotShownCount" +
        "@loadedAdFlushTime=$loadedAdFlushTime" +
        "@trackingSamplingRate=$trackingSamplingRate" +
        "@floorMultiplier=$floorMultiplier" +
        "@ceilMultiplier=$ceilMultiplier" +
        "@restartOnClose=$restartOnClose" +
        "@loadSuccessSentIncrementValue=$loadSuccessSentIncrementValue"

        return str
    }
}
