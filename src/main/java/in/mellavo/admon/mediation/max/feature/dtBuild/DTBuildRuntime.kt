package `in`.mellavo.admon.mediation.max.feature.dtBuild

import `in`.mellavo.admon.util.Logger

class DTBuildRuntime {
    var bannerVariant: List<Int> = ArrayList()
    var interstitialVariant: List<Int> = ArrayList()
    var videoVariant: List<Int> = ArrayList()

    /**
     * Takes the runtime data from the server config and load the required values
     *
     * @param runtimeData Data sent by server containing build variants
     * @return Boolean returns true if the loaded values are valid
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "DTBuild: loadRuntime: runtimeData - $runtimeData")
        return try {
            // The format is "banner:interstitial:video", each list holding '_'-separated ints. For
            // example, "1_2:3:4_5" gives [1,2], [3], [4,5]. Extra fields are ignored.
            val properties = runtimeData.split(":")
            if (properties.size < 3) return false
            // An empty or non-numeric item throws and returns false. Lists assigned before the
            // failure keep their new values.
            bannerVariant = properties[0].split("_").map { it.toInt() }
            interstitialVariant =
                properties[1].split("_").map { it.toInt() }
            videoVariant = properties[2].split("_").map { it.toInt() }
            Logger.d("Mediation: Max: Feature:", "DTBuild: Runtime: bannerVariant $bannerVariant")
            Logger.d(
                "Mediation: Max: Feature:",
                "DTBuild: Runtime: interstitialVariant $interstitialVariant"
            )
            Logger.d("Mediation: Max: Feature:", "DTBuild: Runtime: videoVariant $videoVariant")
            true
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "DTBuild: Could not parse runtime of DTBuild Runtime", e)
            false
        }
    }

    override fun toString(): String {
        // The lists print in List form with a trailing colon, e.g. "[1, 2]:[3]:[4, 5]:".
        return "$bannerVariant:$interstitialVariant:$videoVariant:"
    }
}
