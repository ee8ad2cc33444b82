/*
 * Builds banner, interstitial and video placement lists from a JSON object whose sections map
 * underscore-joined ad type numbers to arrays of placement strings. Within each section, the
 * constructor's three type numbers choose which entry applies, and each string in that entry
 * becomes a PlacementInfo. Parse errors are logged rather than thrown, so any list not yet set
 * stays empty.
 */
package `in`.mellavo.admon.feature.customAdapter.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class ExternalFlowWCConfig(cfgJSONObject: JsonObject, bannerType: Int, interstitialType: Int, videoType: Int) {
    var bannerConfig: List<PlacementInfo> = emptyList()
        private set
    var interstitialConfig: List<PlacementInfo> = emptyList()
        private set
    var videoConfig: List<PlacementInfo> = emptyList()
        private set

    init {
        try {
            for ((key, value) in cfgJSONObject) {
                when (key) {
                    "banner" -> {
                        // A section that is not a JSON object throws here, and the catch then
                        // stops reading any later sections.
                        bannerConfig = checkAndLoadAdTypeConfig(value as JsonObject, bannerType, key)
                    }

                    "interstitial" -> {
                        interstitialConfig = checkAndLoadAdTypeConfig(value as JsonObject, interstitialType, key)
                    }

                    "video" -> {
                        videoConfig = checkAndLoadAdTypeConfig(value as JsonObject, videoType, key)
                    }

                    else -> {
                        Logger.d("Debug:", "mediation log: max: customAdapter: external_flow_wc config: no matching config name found for: $key")
                    }
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external_flow_wc config: error in parsing the config: $e"))
        }
    }

    /**
     * Returns the array under the first key, in iteration order, whose underscore parts include
     * adType exactly; for adType 3, key "1_3" matches while "13" and "31_4" do not. A matching key
     * with a non-array value yields an empty list without searching further, and a non-primitive
     * element discards the partly built list.
     */
    private fun checkAndLoadAdTypeConfig(cfgJSONObject: JsonObject, adType: Int, configName: String): List<PlacementInfo> {
        try {
            val placementTypeStr = "$adType"

            for ((key, value) in cfgJSONObject) {
                val keyParts: List<String> = key.split("_")

                if (keyParts.contains(placementTypeStr)) {
                    val placementInfoList = mutableListOf<PlacementInfo>()

                    if (value is JsonArray) {
                        for (placementInfo in value) {
                            placementInfoList.add(PlacementInfo(placementInfo.jsonPrimitive.content))
                        }
                    }

                    return placementInfoList
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: checkAndLoadAdTypeConfig: $configName: error: $e"))
        }

        return emptyList()
    }
}
