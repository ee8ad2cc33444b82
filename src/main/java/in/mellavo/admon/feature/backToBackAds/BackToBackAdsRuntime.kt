/*
 * Parses a colon-separated runtime string into the public settings fields, using one layout per
 * game placement: placement 1 needs at least 13 segments and placement 3 at least 11.
 * getRuntimeKey picks a config key from the experiment variant, and loadRuntimes sends a runtime
 * string to one of two private parsers by placement. Both parsers write into the same mutable
 * fields, so the object holds whatever the most recent parse left, including a parse that failed
 * partway. toString joins the fields back with colons for logging.
 */
package `in`.mellavo.admon.feature.backToBackAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class BackToBackAdsRuntime {
    /**
     * Each field stays null (or empty) until a parser assigns it; the placement 3 parser never
     * sets minImps or rvMultiplier, so those keep any values from an earlier placement 1 parse.
     */
    var minDiff: Int? = null
    var minImps: Int? = null
    var eligibleAdUnits: List<String> = emptyList()
    var rvMultiplier: Double? = null
    var priorityNetworks: List<String>? = null
    var excludeNetworks: List<String>? = null
    var minAdsLoaded: Int? = null
    var frequencyGap: Int? = null
    var availableCpmThreshold: Double? = null
    var marginalCpmThreshold: Double? = null
    var triggerLogicChange: Boolean? = null
    var availableLogicChange: Boolean? = null
    var priorityLogicChange: Boolean? = null

    /**
     * Maps each game placement to exactly three keys, which getRuntimeKey indexes by experiment
     * variant 1 to 3; placements missing here give an empty key.
     */
    private val runtimeMap = mapOf(
        1 to listOf(
            "admon_b2b_it_ads_set1_new",
            "admon_b2b_it_ads_set2_new",
            "admon_b2b_it_ads_set3_new"
        ),
        3 to listOf(
            "admon_b2b_rv_ads_set1_new",
            "admon_b2b_rv_ads_set2_new",
            "admon_b2b_rv_ads_set3_new"
        )
    )

    /**
     * Reads the 13-segment layout: segments 0 and 1 are underscore pairs picked by payer status, 2
     * is an underscore list of ad units, 3 and 6 to 9 are numbers, 4 and 5 are @-lists, and 10 to
     * 12 are flags. Segments past 12 are ignored.
     */
    private fun loadItRuntimes(runtime: String): Boolean {
        try {
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: Starting to parse runtime string runtime = $runtime")
            val parts = runtime.split(":")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: Split runtime into ${parts.size} parts")

            if (parts.size < 13) {
                Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: Insufficient runtime parts, expected 10 but got ${parts.size}")
                return false
            }

            // Payers read the first half of each underscore pair and non-payers the second, so
            // with payerStatus false "30_60" gives 60.
            val payerIndex = if (!AdmonMediation.instance.applicationData.payerStatus) 1 else 0
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: Using payer index: $payerIndex")

            // A segment with no underscore has only index 0, so for non-payers this lookup throws
            // and the catch returns false; fields assigned before the throw keep their new values.
            minDiff = parts[0].split("_")[payerIndex].toInt()
            minImps = parts[1].split("_")[payerIndex].toInt()

            // Parse eligibleAdUnits, filtering out empty strings
            val parsedAdUnits = parts[2].split("_").filter { it.length > 0 }
            // Empty items are dropped, so "a__b_" yields [a, b]; the list is stored before the
            // emptiness check, so a rejected parse still overwrites it.
            eligibleAdUnits = parsedAdUnits

            if (parsedAdUnits.isEmpty()) {
                Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: eligibleAdUnits are empty, returning false")
                return false
            }

            rvMultiplier = parts[3].toDouble()
            // An empty segment splits into a list holding one empty string, not an empty list.
            priorityNetworks = parts[4].split("@")
            excludeNetworks = parts[5].split("@")
            minAdsLoaded = parts[6].toInt()
            frequencyGap = parts[7].toInt()
            availableCpmThreshold = parts[8].toDouble()
            marginalCpmThreshold = parts[9].toDouble()
            // Only a trimmed "1" turns a flag on; "true", "2" or an empty segment all give false,
            // and none of them throw.
            triggerLogicChange = parts[10].trim() == "1"
            availableLogicChange = parts[11].trim() == "1"
            priorityLogicChange = parts[12].trim() == "1"

            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: minDiff = $minDiff")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: minImps = $minImps")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: eligibleAdUnits = $eligibleAdUnits")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: rvMultiplier = $rvMultiplier")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: priorityNetworks = $priorityNetworks")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: excludeNetworks = $excludeNetworks")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: minAdsLoaded = $minAdsLoaded")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: frequencyGap = $frequencyGap")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: availableCpmThreshold = $availableCpmThreshold")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: marginalCpmThreshold = $marginalCpmThreshold")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: triggerLogicChange = $triggerLogicChange")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: availableLogicChange = $availableLogicChange")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: priorityLogicChange = $priorityLogicChange")

            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: error while parsing the runtime error ", e)
            return false
        }
    }

    /**
     * Reads the 11-segment layout, which is the 13-segment one without the minImps and
     * rvMultiplier segments: ad units at 1, @-lists at 2 and 3, numbers at 4 to 7, and flags at 8
     * to 10.
     */
    private fun loadRvRuntimes(runtime: String): Boolean {
        try {
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: Starting to parse runtime string runtime = $runtime")
            val parts = runtime.split(":")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: Split runtime into ${parts.size} parts")

            if (parts.size < 11) {
                Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: Insufficient runtime parts, expected 11 but got ${parts.size}")
                return false
            }

            val payerIndex = if (!AdmonMediation.instance.applicationData.payerStatus) 1 else 0
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: Using payer index: $payerIndex")

            // Only minDiff uses a payer pair here.
            minDiff = parts[0].split("_")[payerIndex].toInt()

            // Parse eligibleAdUnits, filtering out empty strings
            val parsedAdUnits = parts[1].split("_").filter { it.length > 0 }
            eligibleAdUnits = parsedAdUnits

            if (parsedAdUnits.isEmpty()) {
                Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: eligibleAdUnits are empty, returning false")
                return false
            }

            priorityNetworks = parts[2].split("@")
            excludeNetworks = parts[3].split("@")
            minAdsLoaded = parts[4].toInt()
            frequencyGap = parts[5].toInt()
            availableCpmThreshold = parts[6].toDouble()
            marginalCpmThreshold = parts[7].toDouble()
            triggerLogicChange = parts[8].trim() == "1"
            availableLogicChange = parts[9].trim() == "1"
            priorityLogicChange = parts[10].trim() == "1"

            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: minDiff = $minDiff")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: eligibleAdUnits = $eligibleAdUnits")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: priorityNetworks = $priorityNetworks")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: excludeNetworks = $excludeNetworks")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: minAdsLoaded = $minAdsLoaded")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: frequencyGap = $frequencyGap")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: availableCpmThreshold = $availableCpmThreshold")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: marginalCpmThreshold = $marginalCpmThreshold")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: triggerLogicChange = $triggerLogicChange")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: availableLogicChange = $availableLogicChange")
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: priorityLogicChange = $priorityLogicChange")

            return true
        } catch (e: Exception) {
            Logger.e("Feature:", "BackToBack: BackToBackModel: loadRvRuntimes: error while parsing the runtime error ", e)
            return false
        }
    }

    /**
     * Picks the key by placement and by the variant of the "admon_b2b_ads" experiment; for
     * example, variant 2 with placement 3 gives the second key listed for 3. An unknown placement
     * or a variant outside 1 to 3 gives an empty string.
     */
    fun getRuntimeKey(gamePlacement: Int): String {
        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant(
            "admon_b2b_ads"
        )

        // Fetch the runtime keys for this game placement
        val runtimeKeys = runtimeMap[gamePlacement] ?: run {
            Logger.e("Feature:", "BackToBack: BackToBackModel: getRuntimeKey: No runtime keys defined for gamePlacement: $gamePlacement")
            return ""
        }

        // Return the appropriate key based on experiment variant
        return when (experimentVariant) {
            1 -> runtimeKeys[0] // Variant 1 uses first key
            2 -> runtimeKeys[1] // Variant 2 uses second key
            3 -> runtimeKeys[2] // Variant 3 uses third key
            else -> "" // Any other variant has no key
        }
    }

    /**
     * Rejects strings that MediationUtil.isValidString refuses before any field changes, then
     * sends placements 1 and 3 to their parsers; any other placement returns false without
     * parsing.
     */
    fun loadRuntimes(gamePlacement: Int, runtimeString: String): Boolean {
        if (!MediationUtil.isValidString(runtimeString)) {
            Logger.d("Feature:", "BackToBack: BackToBackModel: loadItRuntimes: runtimes are empty returning")
            return false
        }
        return when (gamePlacement) {
            1 -> loadItRuntimes(runtimeString)
            3 -> loadRvRuntimes(runtimeString)
            else -> {
                Logger.e("Feature:", "BackToBack: BackToBackModel: loadRuntimes: No runtime loader defined for gamePlacement: $gamePlacement")
                false
            }
        }
    }

    /**
     * Joins all thirteen fields with colons, writing null fields as empty segments and lists in
     * Kotlin's [a, b] form, so the output keeps the 13-segment order even after a placement 3
     * parse.
     */
    override fun toString(): String {
        val minDiffStr = minDiff?.toString() ?: ""
        val minImpsStr = minImps?.toString() ?: ""
        val rvMultiplierStr = rvMultiplier?.toString() ?: ""
        val priorityNetworksStr = priorityNetworks?.toString() ?: ""
        val excludeNetworksStr = excludeNetworks?.toString() ?: ""
        val minAdsLoadedStr = minAdsLoaded?.toString() ?: ""
        val frequencyGapStr = frequencyGap?.toString() ?: ""
        val availableCpmThresholdStr = availableCpmThreshold?.toString() ?: ""
        val marginalCpmThresholdStr = marginalCpmThreshold?.toString() ?: ""
        val triggerLogicChangeStr = triggerLogicChange?.toString() ?: ""
        val availableLogicChangeStr = availableLogicChange?.toString() ?: ""
        val priorityLogicChangeStr = priorityLogicChange?.toString() ?: ""

        return "$minDiffStr:$minImpsStr:$eligibleAdUnits:" +
                "$rvMultiplierStr:$priorityNetworksStr:$excludeNetworksStr:$minAdsLoadedStr:" +
                "$frequencyGapStr:$availableCpmThresholdStr:" +
                "$marginalCpmThresholdStr:$triggerLogicChangeStr:$availableLogicChangeStr:$priorityLogicChangeStr"
    }
}
