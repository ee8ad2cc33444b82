package `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner

import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Manages data for the Price Ceiling Banner feature, including loading from and saving to JSON,
 * and handling runtime configurations.
 */
internal class PriceCeilingBannerData {
    // Tracks if the user is eligible for the feature.
    var isFeatureEligible = false

    // Indicates if the feature has started.
    var isFeatureEnabled = false

    // The number of banner impressions for the current day.
    var userNumBannerImpsForTheDay = 0

    // Current CPM floor bucket.
    var currentCPMFloorBucket = 0.0
    var currentCPMFloor = 0.0

    // Current CPM ceiling bucket.
    var currentCPMCeilBucket = 0.0
    var currentCPMCeil = 0.0

    // Stores the list of CPM values per impression for each key.
    var bannerCPMPerImpressionForPCB: MutableMap<String, MutableList<Double>> = hashMapOf()

    // Stores user banner impression counts for each key.
    var userBannerImpsFromEligibleDayForPCB: MutableMap<String, Int> = hashMapOf()

    // Handles runtime data related to the feature.
    var priceCeilingBannerRuntime: PriceCeilingBannerRuntime? = null

    /**
     * Parses JSON data and initializes class properties.
     *
     * @param data The JSON data containing feature configurations.
     */
    fun parseJson(data: JsonObject) {
        // Fields are assigned in order, so a throw part-way leaves the earlier fields overwritten
        // and the later ones with their previous values; for example, a non-numeric CPM entry
        // keeps the old maps and runtime but the scalars are already replaced.
        try {
            // A missing or wrongly typed key resets the field to false or 0 instead of keeping its
            // current value.
            isFeatureEligible = data["isUserEligibleForPCBv2"]?.jsonPrimitive?.booleanOrNull ?: false
            isFeatureEnabled = data["hasFeatureStartedForPCBv2"]?.jsonPrimitive?.booleanOrNull ?: false
            userNumBannerImpsForTheDay = data["userNumBannerImpsForTheDay"]?.jsonPrimitive?.intOrNull ?: 0

            currentCPMCeilBucket = data["currentCPMCeilBucket"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            currentCPMFloorBucket = data["currentCPMFloorBucket"]?.jsonPrimitive?.doubleOrNull ?: 0.0

            currentCPMCeil = data["currentCPMCeil"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            currentCPMFloor = data["currentCPMFloor"]?.jsonPrimitive?.doubleOrNull ?: 0.0

            // Parses and initializes cpmPerImpression map.
            bannerCPMPerImpressionForPCB = data["bannerCPMPerImpressionForPCBv2"]?.jsonObject?.mapValues { (key, value) ->
                (value as? JsonArray)?.map { element ->
                    element.jsonPrimitive.doubleOrNull
                        ?: throw IllegalArgumentException("Null value found for type: ${Double::class.simpleName}")
                }?.toMutableList() ?: throw IllegalArgumentException("Expected JsonArray for key: $key")
            }?.toMutableMap<String, MutableList<Double>>() ?: hashMapOf()

            // Parses and initializes userBannerImpsFromEligibleDay map.
            userBannerImpsFromEligibleDayForPCB = data["userBannerImpsFromEligibleDayForPCBv2"]?.jsonObject?.mapValues { (_, value) ->
                value.jsonPrimitive.intOrNull
                    ?: throw IllegalArgumentException("Null value found for type: ${Int::class.simpleName}")
            }?.toMutableMap() ?: hashMapOf()

            // jsonObject throws on a JsonNull or primitive value here, which is caught below.
            if (data.containsKey("pcbv2RuntimeData") && data["pcbv2RuntimeData"]?.jsonObject != null) {
                // An existing runtime is reused and re-parsed, and it is left untouched when the
                // key is absent.
                if (priceCeilingBannerRuntime == null) priceCeilingBannerRuntime = PriceCeilingBannerRuntime()
                priceCeilingBannerRuntime!!.parseJson(data["pcbv2RuntimeData"]?.jsonObject!!)
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse price ceiling banner data from JSON", e)
        }
    }

    /**
     * Converts the current state of the object into a JSON object.
     *
     * @return JsonObject representing the current state.
     */
    fun toJson(): JsonObject {
        return buildJsonObject {
            // On an exception the builder still returns whatever keys were put before the failure.
            try {
                // The key names written here must match those read in parseJson so that saved
                // state round-trips.
                put("userBannerImpsFromEligibleDayForPCBv2", buildJsonObject {
                    userBannerImpsFromEligibleDayForPCB.forEach { (date, imps) ->
                        put(date, imps)
                    }
                })

                put("bannerCPMPerImpressionForPCBv2", buildJsonObject {
                    bannerCPMPerImpressionForPCB.forEach { (date, cpmList) ->
                        put(date, buildJsonArray {
                            cpmList.forEach { cpm -> add(cpm) }
                        })
                    }
                })

                put("isUserEligibleForPCBv2", isFeatureEligible)
                put("hasFeatureStartedForPCBv2", isFeatureEnabled)

                put("userNumBannerImpsForTheDay", userNumBannerImpsForTheDay)

                put("currentCPMCeilBucket", currentCPMCeilBucket)
                put("currentCPMFloorBucket", currentCPMFloorBucket)

                put("currentCPMCeil", currentCPMCeil)
                put("currentCPMFloor", currentCPMFloor)

                // The runtime key is omitted when no runtime exists, so parseJson keeps any
                // runtime it already holds.
                if (priceCeilingBannerRuntime != null) put("pcbv2RuntimeData", priceCeilingBannerRuntime!!.toJson())
            } catch (e: Exception) {
                Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse json data for PCB", e)
            }
        }
    }
}
