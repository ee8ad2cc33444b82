/*
 * Parses a placement runtime string and keeps the first entry whose population list the user is
 * eligible for. Entries are separated by "##", and each entry has at least four ":" fields. The
 * first field lists populations joined by "_". The second lists ad-type specs joined by "@", each
 * written as type_max_maxTotal. The third lists reload ad types joined by "_", and the fourth is
 * the reload unit count. The parsed values are exposed read-only through private setters.
 */
package `in`.mellavo.admon.feature.caching

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class FullScreenAdsCachingPlacementRuntime(placementType: Int) {
    val placementType: Int
    var adTypesToShow: Map<String, List<Int>> = emptyMap()
        private set
    var reloadAdTypes: List<String> = emptyList()
        private set
    var reloadAdUnitCount = 1
        private set
    var runtimeId = -1
        private set

    /**
     * Returns true only when an eligible entry was found. Any exception while parsing, such as a
     * non-numeric field or a missing "_" part, is caught and makes it return false.
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "CachingRuntimeInterface(" + placementType
                + "): loadRuntime: placement runtimeData - " + runtimeData)
        if (!MediationUtil.isValidString(runtimeData)) {
            return false
        }
        try {
            val runtimes = runtimeData.split("##").toTypedArray()
            var runtime: String?
            for (i in runtimes.indices) {
                runtime = runtimes[i]
                if (!MediationUtil.isValidString(runtime)) {
                    continue
                }
                val placementRuntimeData = runtime.split(":").toTypedArray()
                // An entry with fewer than four fields is skipped instead of failing the whole
                // load.
                if (placementRuntimeData.size < 4) {
                    continue
                }
                val adPopulations = placementRuntimeData[0].split("_").toTypedArray()
                val adPopulationList: MutableList<Int> = ArrayList<Int>()
                for (adPopulation in adPopulations) {
                    adPopulationList.add(adPopulation.toInt())
                }
                val isEligible = FeatureUtil.isUserVariantEligible(placementType, adPopulationList)
                if (isEligible) {
                    // The index is counted over the raw "##" split, which includes skipped
                    // entries. For example, in "##1:..." the first real entry gets runtimeId 1.
                    runtimeId = i
                    val adTypeUnitRuntimes = placementRuntimeData[1].split("@").toTypedArray()
                    // A LinkedHashMap keeps the ad types in listed order. A repeated ad type
                    // overwrites the earlier one.
                    val tmpAdTypesToShow: MutableMap<String, List<Int>> = LinkedHashMap()
                    for (adTypesToShow in adTypeUnitRuntimes) {
                        val adTypeUnitRuntime = adTypesToShow.split("_").toTypedArray()
                        val adType = adTypeUnitRuntime[0]
                        // For example, the spec "A_2_5" becomes the key "A" mapped to [2, 5].
                        val maxUnitsToShow = adTypeUnitRuntime[1].toInt()
                        val maxTotalUnitsToShow = adTypeUnitRuntime[2].toInt()
                        tmpAdTypesToShow[adType] = listOf(maxUnitsToShow, maxTotalUnitsToShow)
                    }
                    adTypesToShow = tmpAdTypesToShow
                    reloadAdTypes = placementRuntimeData[2].split("_").toMutableList()
                    reloadAdUnitCount = placementRuntimeData[3].toInt()

                    Logger.d("Feature:", "CachingRuntimeInterface(" + placementType
                            + "): " + "adUnitsToShow " + adTypesToShow)
                    Logger.d("Feature:", "CachingRuntimeInterface(" + placementType
                            + "): " + "reloadAdTypes " + reloadAdTypes)
                    Logger.d("Feature:", "CachingRuntimeInterface(" + placementType
                            + "): " + "reloadAdUnitCount " + reloadAdUnitCount)
                    // The first eligible entry wins, and later entries are never parsed.
                    break
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "CachingRuntimeInterface(" + placementType
                    + "): " + "Could not parse placement runtime ", e)
            return false
        }
        return runtimeId != -1
    }

    override fun toString(): String {
        // Joins the three parsed values with ":", for example {A=[2, 5]}:[A]:1.
        return adTypesToShow.toString() + ":" + reloadAdTypes +
                ":" + reloadAdUnitCount
    }

    init {
        this.placementType = placementType
    }
}
