/*
 * Parses the early cohort runtime string into three lists of variant numbers and a day limit. The
 * string has four colon-separated fields: the first three are underscore-separated integers, and
 * the fourth is one integer. For example, "1_2:3:4_5:10" gives banner [1, 2], interstitial [3],
 * video [4, 5] and diff 10.
 */
package `in`.mellavo.admon.mediation.max.feature.earlyCohort

import `in`.mellavo.admon.util.Logger

class EarlyCohortRuntime {
    var bannerVariant: List<Int> = ArrayList()
    var interstitialVariant: List<Int> = ArrayList()
    var videoVariant: List<Int> = ArrayList()
    /**
     * Defaults to 7 and is replaced only when a parse reaches the fourth field.
     */
    var diff = 7

    /**
     * Takes the runtime data from the server config and load the required values
     *
     * @param runtimeData Data sent by server containing Early Cohort variant
     * @return Boolean returns true if the loaded values are valid
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: loadRuntime: runtimeData - $runtimeData")
        return try {
            val properties = runtimeData.split(":")
            // Fewer than four parts, such as "1:2:3", returns false before any field changes.
            // Extra fields are ignored.
            if (properties.size < 4) return false
            // An empty or non-numeric token makes toInt throw, which the catch turns into false.
            // Fields already assigned before the failing one keep their new values.
            bannerVariant =
                properties[0].split("_").map { it.toInt() }
            interstitialVariant =
                properties[1].split("_").map { it.toInt() }
            videoVariant = properties[2].split("_").map { it.toInt() }
            diff = properties[3].toInt()

            Logger.d("Mediation: Max: Feature:", "EarlyCohort: Runtime: bannerVariant $bannerVariant")
            Logger.d("Mediation: Max: Feature:", "EarlyCohort: Runtime: interstitialVariant $interstitialVariant")
            Logger.d("Mediation: Max: Feature:", "EarlyCohort: Runtime: videoVariant $videoVariant")
            Logger.d("Mediation: Max: Feature:", "EarlyCohort: Runtime: diff $diff")
            true
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "EarlyCohort: Could not parse runtime of EarlyCohort Runtime", e)
            false
        }
    }

    /**
     * Produces the same colon layout as the input, for example "[1, 2]:[3]:[4, 5]:10".
     */
    override fun toString(): String {
        return "$bannerVariant:$interstitialVariant:$videoVariant:$diff"
    }
}
