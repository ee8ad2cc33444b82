/*
 * Turns a runtime configuration string into tuning values for the limited-ad-types feature. The
 * string holds entries separated by "##", and each entry is a colon-separated list of at least
 * eight fields. loadRuntime overwrites the public fields from the first entry that qualifies and
 * returns true; until then the fields keep their defaults. toString joins the fields with colons,
 * but the list fields print as Kotlin lists such as "[0, 3]", so its output cannot be fed back
 * into loadRuntime.
 */
package `in`.mellavo.admon.feature.limitedAdTypesInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

class LimitedAdTypesInitRuntime {
    var dauDayWindow = 7
    var crashDayDiff = listOf(0)
    var bannerRefreshRate = 0
    var phase1Strength = 0
    var revertWindow = listOf(0)
    var phaseMemoryWindow = listOf(0)
    var runPhaseMemoryWindowLogic = 0
    /**
     * Set only by loadRuntime; outside this class it can be seen only through toString.
     */
    private var trackingConsideration = 0


    fun loadRuntime(runtimeData: String) : Boolean {
        Logger.d("Feature:", "LimitedAdTypes: loadRuntime: runtimeData - " + runtimeData)

        try {
            val runtimeDatasSplit = runtimeData.split("##")

            for (runtimeDatas in runtimeDatasSplit) {
                val runtimeDataSplit = runtimeDatas.split(":")
                // Entries with fewer than eight fields are skipped. An entry with ten or more
                // fields is still parsed from its first eight, and no country filter is applied to
                // it.
                if (runtimeDataSplit.size >= 8) {
                    // An optional ninth field restricts this entry to the listed country codes
                    if (runtimeDataSplit.size == 9) {
                        val countryFilter = runtimeDataSplit[8].split("_").filter { it.isNotEmpty() }

                        val countryCode = AdmonMediation.instance.admonConfig.countryCode()
                        // A blank ninth field such as "__" filters to an empty list, so the entry
                        // applies in every country; otherwise a country not listed moves parsing
                        // on to the next entry.
                        if (!countryFilter.isEmpty() && !countryFilter.contains(countryCode)) {
                            continue
                        }
                    }

                    // If any toInt here throws, the catch makes the call return false, but the
                    // fields assigned before the failing one keep their new values.
                    dauDayWindow = runtimeDataSplit[0].toInt()
                    crashDayDiff = runtimeDataSplit[1].split("_").map { it.toInt() }
                    bannerRefreshRate = runtimeDataSplit[2].toInt()
                    phase1Strength = runtimeDataSplit[3].toInt()
                    val tempRevertWindow = runtimeDataSplit[4].split("_").map { it.toInt() }
                    // A 0 is put in front of the parsed values, so "3_7" becomes [0, 3, 7] and the
                    // first configured value sits at index 1.
                    revertWindow = listOf(0) + tempRevertWindow
                    val tempPhaseMemoryWindow = runtimeDataSplit[5].split("_").map { it.toInt() }
                    phaseMemoryWindow = listOf(0) + tempPhaseMemoryWindow
                    runPhaseMemoryWindowLogic = runtimeDataSplit[6].toInt()
                    trackingConsideration = runtimeDataSplit[7].toInt()

                    Logger.d("Feature:", "LimitedAdTypes: dauDayWindow " + dauDayWindow)
                    Logger.d("Feature:", "LimitedAdTypes: crashDayDiff " + crashDayDiff)
                    Logger.d("Feature:", "LimitedAdTypes: bannerRefreshRate " + bannerRefreshRate)
                    Logger.d("Feature:", "LimitedAdTypes: phase1Strength " + phase1Strength)
                    Logger.d("Feature:", "LimitedAdTypes: revertWindow " + revertWindow)
                    Logger.d("Feature:", "LimitedAdTypes: phaseMemoryWindow " + phaseMemoryWindow)
                    Logger.d("Feature:", "LimitedAdTypes: runPhaseMemoryWindowLogic " + runPhaseMemoryWindowLogic)
                    Logger.d("Feature:", "LimitedAdTypes: trackingConsideration " + trackingConsideration)

                    // Only the first entry that qualifies is used, and the entries after it are
                    // never read.
                    return true
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "LimitedAdTypes: Could not parse runtime", e)
        }

        return false
    }

    override fun toString(): String{
        return dauDayWindow.toString() + ":" + crashDayDiff + ":" + bannerRefreshRate + ":" + phase1Strength + ":" + revertWindow + ":" + phaseMemoryWindow + ":" + runPhaseMemoryWindowLogic + ":"+ trackingConsideration
    }
}
