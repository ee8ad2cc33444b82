/*
 * Holds the settings for a banner price ceiling and floor, and fills them from a delimited runtime
 * string, from JSON, or from the defaults set on the fields. loadRuntime splits a string of
 * several runtimes and picks the first one that FeatureUtil.isUserVariantEligible accepts. It then
 * copies that runtime's fields into the shared mutable properties. parseJson fills the same
 * properties from JSON keyed by property name, and toJson writes them back under those keys,
 * leaving out runtimeId. runtimeId stays -1 until loadRuntime selects a runtime.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PriceCeilingBannerRuntime {
    /**
     * Default day number; parseJson falls back to this same value when the key is missing or is
     * not an integer.
     */
    var eligibleDayNum: Int = 2
    /**
     * In loadRuntime these come from field 2 split on "_", so "a_b" gives ["a", "b"].
     */
    var impressionBuckets: List<String> = mutableListOf()
    /**
     * Built from field 3 of the runtime, e.g. "x^5&y^10" gives {x=5, y=10}; on a duplicate key,
     * associate keeps the last value.
     */
    var minBannerImpsFromEligibleDay: Map<String, Int> = hashMapOf()
    var lastNumBannerImpsForCPMCalculation: Map<String, Int> = hashMapOf()
    /**
     * Outer key, then inner name, then the multiplier list; loadRuntime always stores exactly two
     * values per list, while parseJson keeps every number given.
     */
    var bannerCPMMultipliers: Map<String, Map<String, List<Double>>> = hashMapOf()
    var priceFloorCPMMultipliers: Map<String, Map<String, List<Double>>> = hashMapOf()
    /**
     * These three defaults are repeated as the fallbacks in parseJson.
     */
    var cpmCeilRefreshPercentage: Int = 10
    var minCPMCeil: Double = 1.0
    var maxCPMFloor: Double = 0.0
    /**
     * Index of the chosen segment within the "##" split; empty or skipped segments still count
     * toward this index.
     */
    var runtimeId = -1

    // Runtimes are separated by "##"; the fields of one runtime by ":"
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: loadRuntime: runtimeData - $runtimeData")
        try {
            val runtimePriceCeilingBannerData = runtimeData.split("##")
            // A string with no "##" is rejected even if it holds one complete runtime; a trailing
            // "##" makes it two segments and lets it through.
            if(runtimePriceCeilingBannerData.size < 2){
                return false
            }

            for (runtimeIndex in runtimePriceCeilingBannerData.indices) {
                // Segments that MediationUtil.isValidString rejects are skipped, e.g. the empty
                // segment left by a trailing "##".
                if (!MediationUtil.isValidString(runtimePriceCeilingBannerData[runtimeIndex])) {
                    continue
                }

                val variantRollOutPercentageAndRuntimeData = runtimePriceCeilingBannerData[runtimeIndex].split(":")
                // A short segment aborts the whole load with false, even if a later segment would
                // be eligible; fields past index 9 are ignored.
                if(variantRollOutPercentageAndRuntimeData.size < 10){
                    return false
                }

                // Field 0 holds "_"-separated integers, e.g. "0_50" gives [0, 50]; a non-integer
                // throws, and the catch below turns that into false.
                val rollOutPercentageVariant = variantRollOutPercentageAndRuntimeData[0].split("_").map { it.toInt() }
                // The break at the end makes the first eligible segment win, so later segments are
                // never checked or parsed.
                if (FeatureUtil.isUserVariantEligible(2, rollOutPercentageVariant) ) {
                    // Properties are assigned one by one, so a parse error further down leaves
                    // runtimeId and the earlier properties already changed, even though the method
                    // returns false.
                    runtimeId = runtimeIndex
                    eligibleDayNum = variantRollOutPercentageAndRuntimeData[1].toInt()
                    impressionBuckets = variantRollOutPercentageAndRuntimeData[2].split("_")
                    // An entry without "^" or with a non-integer value throws and fails the load.
                    minBannerImpsFromEligibleDay = variantRollOutPercentageAndRuntimeData[3].split("&")
                        .associate {
                            val parts = it.split("^")
                            val key = parts[0]
                            val value = parts[1].toInt()
                            key to value
                        }
                    lastNumBannerImpsForCPMCalculation = variantRollOutPercentageAndRuntimeData[4].split("&")
                        .associate {
                            val parts = it.split("^")
                            val key = parts[0]
                            val value = parts[1].toInt()
                            key to value
                        }

                    // Field 5 has the form "key=name^n_n|name^n_n&key2=...", e.g.
                    // "g=a^1.2_0.8|b^1.0_1.0" gives {g={a=[1.2, 0.8], b=[1.0, 1.0]}}; fewer than
                    // two numbers in a pair throws.
                    bannerCPMMultipliers = variantRollOutPercentageAndRuntimeData[5]
                        .split("&")
                        .associate { mainGroup ->
                            val parts = mainGroup.split("=")
                            val key = parts[0]

                            val valuePairs = parts[1]
                                .split("|")
                                .associate { pair ->
                                    val pairs = pair.split("^")
                                    val name = pairs[0]

                                    val nums = pairs[1]
                                        .split("_")
                                        .map { it.toDouble() }

                                    // Only the first two multipliers are kept
                                    name to listOf(nums[0], nums[1]).toMutableList()
                                }

                            key to valuePairs
                        }

                    // Field 6 uses the same grammar as field 5.
                    priceFloorCPMMultipliers = variantRollOutPercentageAndRuntimeData[6]
                        .split("&")
                        .associate { mainGroup ->
                            val parts = mainGroup.split("=")
                            val key = parts[0]

                            val valuePairs = parts[1]
                                .split("|")
                                .associate { pair ->
                                    val pairs = pair.split("^")
                                    val name = pairs[0]

                                    val nums = pairs[1]
                                        .split("_")
                                        .map { it.toDouble() }

                                    // Only the first two multipliers are kept
                                    name to listOf(nums[0], nums[1]).toMutableList()
                                }

                            key to valuePairs
                        }
                    // Malformed numbers in fields 7 to 9 throw and end in false.
                    cpmCeilRefreshPercentage = variantRollOutPercentageAndRuntimeData[7].toInt()
                    minCPMCeil = variantRollOutPercentageAndRuntimeData[8].toDouble()
                    maxCPMFloor = variantRollOutPercentageAndRuntimeData[9].toDouble()

                    Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: eligibleDiff $eligibleDayNum")
                    Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: impressionBuckets $impressionBuckets")
                    Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: minBannerImpsFromEligibleDay $minBannerImpsFromEligibleDay")
                    Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: lastNumBannerImpsForCPMCalculation $lastNumBannerImpsForCPMCalculation")
                    Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: bannerCPMMultipliers $bannerCPMMultipliers")
                    Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: priceFloorCPMMultipliers $priceFloorCPMMultipliers")
                    Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: cpmCeilRefreshPercentage $cpmCeilRefreshPercentage")
                    Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: minCPMCeil $minCPMCeil")
                    Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: Runtime: maxCPMFloor $maxCPMFloor")
                    break
                }
            }

        } catch (exp: Exception) {
            // Every parse failure lands here, including failures after runtimeId was already set.
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse runtime of CachingMultipleBanner", exp)
            return false
        }
        // True only when some segment was selected in this or an earlier call.
        return runtimeId != -1
    }

    /**
     * Missing or mistyped scalar keys fall back to the defaults, and missing collections become
     * empty; bad elements inside a present collection throw IllegalArgumentException, which is not
     * caught here and reaches the caller.
     */
    fun parseJson(data: JsonObject) {
        eligibleDayNum = data["eligibleDayNum"]?.jsonPrimitive?.intOrNull ?: 2
        cpmCeilRefreshPercentage = data["cpmCeilRefreshPercentage"]?.jsonPrimitive?.intOrNull ?: 10
        minCPMCeil = data["minCPMCeil"]?.jsonPrimitive?.doubleOrNull ?: 1.0
        maxCPMFloor = data["maxCPMFloor"]?.jsonPrimitive?.doubleOrNull ?: 0.0

        // contentOrNull is null for a JSON null element, which throws; a numeric element is kept
        // as its text.
        impressionBuckets = data["impressionBuckets"]?.jsonArray?.map {
            it.jsonPrimitive.contentOrNull
                ?: throw IllegalArgumentException("Null value found for type: String")
        }?.toMutableList() ?: mutableListOf()

        // Expects an object such as {"x": 5}; a value like 5.5 gives a null intOrNull and throws.
        minBannerImpsFromEligibleDay = data["minBannerImpsFromEligibleDay"]?.jsonObject?.mapValues {
            it.value.jsonPrimitive.intOrNull
                ?: throw IllegalArgumentException("Null value found for type: Int")
        }?.toMutableMap() ?: hashMapOf()

        lastNumBannerImpsForCPMCalculation = data["lastNumBannerImpsForCPMCalculation"]?.jsonObject?.mapValues {
            it.value.jsonPrimitive.intOrNull
                ?: throw IllegalArgumentException("Null value found for type: Int")
        }?.toMutableMap() ?: hashMapOf()

        // Expects nested objects such as {"g": {"a": [1.2, 0.8]}}; a group that is not an object,
        // or a pair that is not an array, throws.
        bannerCPMMultipliers = data["bannerCPMMultipliers"]?.jsonObject?.mapValues { group ->
            val groupObject = group.value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: ${group.key}")
            groupObject.mapValues { pair ->
                val values = pair.value as? JsonArray
                    ?: throw IllegalArgumentException("Expected JsonArray for key: ${pair.key}")
                values.map {
                    it.jsonPrimitive.doubleOrNull
                        ?: throw IllegalArgumentException("Null value found for type: Double")
                }.toMutableList()
            }.toMutableMap()
        }?.toMutableMap() ?: hashMapOf()

        priceFloorCPMMultipliers = data["priceFloorCPMMultipliers"]?.jsonObject?.mapValues { group ->
            val groupObject = group.value as? JsonObject
                ?: throw IllegalArgumentException("Expected JsonObject for key: ${group.key}")
            groupObject.mapValues { pair ->
                val values = pair.value as? JsonArray
                    ?: throw IllegalArgumentException("Expected JsonArray for key: ${pair.key}")
                values.map {
                    it.jsonPrimitive.doubleOrNull
                        ?: throw IllegalArgumentException("Null value found for type: Double")
                }.toMutableList()
            }.toMutableMap()
        }?.toMutableMap() ?: hashMapOf()
    }

    /**
     * Writes the same keys that parseJson reads, so its output can be passed back to parseJson; on
     * a failure, only the error is logged, and the object keeps whatever keys were put before it.
     */
    fun toJson(): JsonObject {
        return buildJsonObject {
            try {
                put("impressionBuckets", Json.encodeToJsonElement(impressionBuckets))
                put("minBannerImpsFromEligibleDay", Json.encodeToJsonElement(minBannerImpsFromEligibleDay))
                put("lastNumBannerImpsForCPMCalculation", Json.encodeToJsonElement(lastNumBannerImpsForCPMCalculation))

                put("bannerCPMMultipliers", Json.encodeToJsonElement(bannerCPMMultipliers))
                put("priceFloorCPMMultipliers", Json.encodeToJsonElement(priceFloorCPMMultipliers))

                // Scalars are written as JSON numbers, which parseJson reads back through
                // intOrNull and doubleOrNull.
                put("eligibleDayNum", eligibleDayNum)
                put("cpmCeilRefreshPercentage", cpmCeilRefreshPercentage)
                put("minCPMCeil", minCPMCeil)
                put("maxCPMFloor", maxCPMFloor)
            } catch (exp: Exception) {
                Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Error while parsing data to json pcb runtimes")
            }
        }
    }

    override fun toString(): String {
        // Lists the values in the order of loadRuntime's fields 1 to 9, without the rollout field.
        // Collections print in Kotlin's form, e.g. [a, b] or {x=5}, so this string does not follow
        // the "_", "^" and "&" input format.
        return "$eligibleDayNum:$impressionBuckets:$minBannerImpsFromEligibleDay:$lastNumBannerImpsForCPMCalculation:$bannerCPMMultipliers:$priceFloorCPMMultipliers:$cpmCeilRefreshPercentage:$minCPMCeil:$maxCPMFloor"
    }
}
