package `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MultipleBannerRuntime {
    var eligibleDiff: Int = 0
    var minMemoryAvailable: Int = -1
    var maxBannerAdUnits = 3 // Default number of banner ad units that can be loaded at a time
    var refreshInterval = 10 // Default refresh interval for the banner ad units
    var reloadInterval = 10 // Default reload interval for the banner ad units
    var bannerThreshold = 2  // Default banner threshold for the banner ad units
    var trackingFraction = 1.0 // Default tracking fraction for the banner ad units
    var payerFlag: List<Int> = mutableListOf(0,1)
    var runtimeId: Int = -1 // variant for which the runtime is applied

    /**
     * this function loads the runtime string and assigns the values to the variables
     * @param runtimeData the runtime string with the following format.
     * i.e. inited_at_variant:eligibleDiff:minMemoryAvailable:maxBannerAdUnits:refreshInterval:reloadInterval:bannerThreshold:trackingFraction:payerFlag##inited_at_variant:eligibleDiff:minMemoryAvailable:maxBannerAdUnits:refreshInterval:reloadInterval:bannerThreshold:trackingFraction:payerFlag
     * @return boolean value of whether the runtime is parsed successfully or not
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "MultipleBanner: loadRuntime: runtimeData - $runtimeData")

        try {
            // Trailing empty entries from a trailing "##" are dropped, so "a##" counts as one
            // entry and fails the two-entry minimum.
            val runtimeStr = runtimeData.split("##").dropLastWhile { it.isEmpty() }
            if (runtimeStr.size< 2) { return false}

            //Loop through the strings and take the first one whose variant is eligible
            for(i in runtimeStr.indices) {
                // Blank entries are skipped, but a short entry below ends the whole load with
                // false, even when a later entry would match.
                if(!MediationUtil.isValidString(runtimeStr[i])) { continue }
                val runtimeStringArray = runtimeStr[i].split(":")
                /**
                 * The runtime string split using ":" must always have 9 or more elements.
                 * If it has less than 9 elements, the string has not been created as per the agreed format.
                 */
                if (runtimeStringArray.size < 9) { return false }

                val variants = runtimeStringArray[0].split("_").map{ it.toInt() }

                // check if the variant is eligible for the runtime
                if(FeatureUtil.isUserVariantEligible(2, variants)){
                    // set the runtime id to the index of the runtimeStr
                    runtimeId = i

                    // Fields are assigned in turn, so a parse error partway leaves runtimeId and
                    // the earlier fields updated while false is returned.
                    eligibleDiff = runtimeStringArray[1].toInt()
                    minMemoryAvailable = runtimeStringArray[2].toInt()
                    maxBannerAdUnits = runtimeStringArray[3].toInt()
                    refreshInterval = runtimeStringArray[4].toInt()
                    reloadInterval = runtimeStringArray[5].toInt()
                    bannerThreshold = runtimeStringArray[6].toInt()
                    trackingFraction = runtimeStringArray[7].toDouble()

                    // "0_1" parses to [0, 1], the default.
                    payerFlag = runtimeStringArray[8].split("_").map { it.toInt() }

                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: eligibleDiff $eligibleDiff")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: minMemoryAvailable $minMemoryAvailable")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: maxBannerAdUnits $maxBannerAdUnits")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: refreshInterval $refreshInterval")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: reloadInterval $reloadInterval")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: bannerThreshold $bannerThreshold")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: trackingFraction $trackingFraction")
                    Logger.d("Mediation: Max: Feature:", "MultipleBanner: Runtime: payerFlag $payerFlag")

                    break
                }
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "MultipleBanner: Could not parse runtime of CachingMultipleBanner", e)
            return false
        }
        // runtimeId is not reset per call. With no match on a fresh instance it stays -1 and the
        // defaults above remain.
        return runtimeId != -1
    }

    /**
     * This mirrors fields 1 to 8 of an entry for the health report. The variant and runtimeId are
     * left out, and payerFlag prints as a list such as [0, 1], not "0_1".
     */
    override fun toString(): String {
        return "$eligibleDiff:$minMemoryAvailable:$maxBannerAdUnits:$refreshInterval:$reloadInterval:$bannerThreshold:$trackingFraction:$payerFlag"
    }
}
