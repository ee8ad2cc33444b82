/*
 * Keeps one in-memory copy of mediation settings spread over six holder objects and moves it to
 * and from a flat JsonObject whose keys are the field names. parseJson checks each known key and
 * writes only those present, leaving the other fields as they were, so repeated calls layer
 * partial updates. toJson reads the holders back under the same key names but writes no userConfig
 * key, so parsing its output never changes the variants or user types. A malformed value throws
 * partway through parseJson, and fields written before it keep their new values.
 */
package `in`.mellavo.admon.data

import `in`.mellavo.admon.feature.video.rvAfterReward.RVAfterRewardData
import `in`.mellavo.admon.feature.video.rvCoolDownPayers.RVCoolDownPayersData
import `in`.mellavo.admon.mediation.config.model.AdUnitConfig
import `in`.mellavo.admon.mediation.config.model.UserConfig
import `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing.SurfacingAppOpenData
import `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners.MultipleBannerData
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Holds the mediation configuration and state (user config, ad units and feature data),
 * filled from and converted to JSON.
 */

internal class MediationDataField {
    // --- Configuration Holders ---
    var runtimeDownloadTime = -1L

    /**
     * The holders are created once and afterwards only mutated, so a caller holding one of them
     * sees every later parseJson update.
     */
    val userConfig = UserConfig()
    val adUnitConfig = AdUnitConfig()
    val multipleBannerData = MultipleBannerData()
    val rvAfterRewardData = RVAfterRewardData()
    val rvCoolDownPayersData = RVCoolDownPayersData()
    /**
     * Unlike the other holders this one is a var and can be replaced by a new instance; toJson
     * reads whichever instance is current when it runs.
     */
    var surfacingAppOpenData = SurfacingAppOpenData()

    // --- Parsing and Utility Functions ---
    /**
     * Fills the config data from the given json. Only keys present in the json are updated;
     * a present key without a usable value falls back to its default.
     */
    fun parseJson(data: JsonObject) {
        // runtimeDownloadTime
        if (data.containsKey("runtimeDownloadTime")) {
            // longOrNull parses the primitive's content, so both 1700 and "1700" give 1700, while
            // 12.5 or JSON null give -1; an object or array value makes jsonPrimitive throw
            // instead.
            runtimeDownloadTime = data["runtimeDownloadTime"]?.jsonPrimitive?.longOrNull ?: -1L
        }

        // userConfig
        if (data.containsKey("bannerVariant")) {
            // intOrNull also parses quoted text, so "2" becomes 2, while 2.5, true or JSON null
            // fall back to 0.
            userConfig.bannerVariant = data["bannerVariant"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("interstitialVariant")) {
            userConfig.interstitialVariant = data["interstitialVariant"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("videoVariant")) {
            userConfig.videoVariant = data["videoVariant"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("appOpenVariant")) {
            userConfig.appOpenVariant = data["appOpenVariant"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("bannerUserType")) {
            // contentOrNull is null only for JSON null, so null resets this to "d", while a number
            // such as 3 is stored as the text "3".
            userConfig.bannerUserType = data["bannerUserType"]?.jsonPrimitive?.contentOrNull ?: "d"
        }

        if (data.containsKey("interstitialUserType")) {
            userConfig.interstitialUserType = data["interstitialUserType"]?.jsonPrimitive?.contentOrNull ?: "d"
        }

        if (data.containsKey("videoUserType")) {
            userConfig.videoUserType = data["videoUserType"]?.jsonPrimitive?.contentOrNull ?: "d"
        }

        if (data.containsKey("appOpenUserType")) {
            userConfig.appOpenUserType = data["appOpenUserType"]?.jsonPrimitive?.contentOrNull ?: "d"
        }

        // adUnitConfig
        if (data.containsKey("bannerAdUnit")) {
            // The key only has to be present, but a JSON null or non-array value makes jsonArray
            // throw, so the empty-list fallback does not cover it. A parsed list replaces the old
            // one rather than merging with it.
            adUnitConfig.bannerAdUnit = data["bannerAdUnit"]?.jsonArray?.let { jsonArray ->
                jsonArray.toStringList()
            } ?: mutableListOf()
        }
        if (data.containsKey("interstitialAdUnit")) {
            // toStringList turns [1, "a"] into ["1", "a"]. For ["a", null] it throws, leaving this
            // list and every later field unchanged.
            adUnitConfig.interstitialAdUnit = data["interstitialAdUnit"]?.jsonArray?.let { jsonArray ->
                jsonArray.toStringList()
            } ?: mutableListOf()
        }
        if (data.containsKey("rvBackfillAdUnit")) {
            adUnitConfig.rvBackfillAdUnit = data["rvBackfillAdUnit"]?.jsonArray?.let { jsonArray ->
                jsonArray.toStringList()
            } ?: mutableListOf()
        }
        if (data.containsKey("videoAdUnit")) {
            adUnitConfig.videoAdUnit = data["videoAdUnit"]?.jsonArray?.let { jsonArray ->
                jsonArray.toStringList()
            } ?: mutableListOf()
        }
        if (data.containsKey("appOpenAdUnit")) {
            adUnitConfig.appOpenAdUnit = data["appOpenAdUnit"]?.jsonArray?.let { jsonArray ->
                jsonArray.toStringList()
            } ?: mutableListOf()
        }

        // multipleBanner
        if (data.containsKey("multipleBannerTrackingFlag")) {
            // Tracking flags fall back to -1 when the value is not an integer. The gap and count
            // fields below fall back to 0 instead.
            multipleBannerData.multipleBannerTrackingFlag = data["multipleBannerTrackingFlag"]?.jsonPrimitive?.intOrNull ?: -1
        }
        if (data.containsKey("multipleBannerTrackingFraction")) {
            // doubleOrNull accepts integers and quoted text too, so 1 is stored as 1.0 and "0.25"
            // as 0.25.
            multipleBannerData.multipleBannerTrackingFraction = data["multipleBannerTrackingFraction"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        }

        // rvAfterReward
        if (data.containsKey("popupShownPuzzleGap")) {
            // A missing key keeps the current count, while a present but non-integer value such as
            // "x" resets it to 0.
            rvAfterRewardData.popupShownPuzzleGap = data["popupShownPuzzleGap"]?.jsonPrimitive?.intOrNull ?: 0
        }
        if (data.containsKey("numW2eDoneFromPopupForDay")) {
            rvAfterRewardData.numW2eDoneFromPopupForDay = data["numW2eDoneFromPopupForDay"]?.jsonPrimitive?.intOrNull ?: 0
        }

        // rvCoolDownPayers
        if (data.containsKey("dsModelFirstPayerPrediction")) {
            // Predictions fall back to -1.0 rather than 0.0 when the value is null or not numeric.
            rvCoolDownPayersData.dsModelFirstPayerPrediction = data["dsModelFirstPayerPrediction"]?.jsonPrimitive?.doubleOrNull ?: -1.0
        }
        if (data.containsKey("dsModelCurrentPayerPrediction")) {
            rvCoolDownPayersData.dsModelCurrentPayerPrediction = data["dsModelCurrentPayerPrediction"]?.jsonPrimitive?.doubleOrNull ?: -1.0
        }
        if (data.containsKey("rvCoolDownPayersTrackingFlag")) {
            rvCoolDownPayersData.rvCoolDownPayersTrackingFlag = data["rvCoolDownPayersTrackingFlag"]?.jsonPrimitive?.intOrNull ?: -1
        }
        if (data.containsKey("rvCoolDownPayersTrackingFraction")) {
            rvCoolDownPayersData.rvCoolDownPayersTrackingFraction = data["rvCoolDownPayersTrackingFraction"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        }

        // surfacingAppOpen
        if (data.containsKey("appOpenPuzzleGap")) {
            // The surfacing values are written into the current surfacingAppOpenData instance, so
            // a replaced instance loses what was parsed into the old one.
            surfacingAppOpenData.appOpenPuzzleGap = data["appOpenPuzzleGap"]?.jsonPrimitive?.intOrNull ?: 0
        }
        if (data.containsKey("appOpenTrackingFlag")) {
            surfacingAppOpenData.appOpenTrackingFlag = data["appOpenTrackingFlag"]?.jsonPrimitive?.intOrNull ?: -1
        }
        if (data.containsKey("appOpenTrackingFraction")) {
            surfacingAppOpenData.appOpenTrackingFraction = data["appOpenTrackingFraction"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        }
    }

    /**
     * Reads every element as a string primitive; a null element fails the whole parse.
     */
    private fun JsonArray.toStringList(): MutableList<String> =
        map { element ->
            element.jsonPrimitive.contentOrNull
                ?: throw IllegalArgumentException("Null value found for type: ${String::class.simpleName}")
        }.toMutableList()

    /**
     * Converts the config data to a JsonObject
     */
    fun toJson(): JsonObject {
        // Convert List<String> properties to JsonArray for proper JSON serialization
        val bannerAdUnitArray = MediationUtil.toJsonArray(adUnitConfig.bannerAdUnit)
        // The lists are converted before buildJsonObject runs, and the builder only places the
        // finished arrays under their keys.
        val interstitialAdUnitArray = MediationUtil.toJsonArray(adUnitConfig.interstitialAdUnit)
        val rvBackfillAdUnitArray = MediationUtil.toJsonArray(adUnitConfig.rvBackfillAdUnit)
        val videoAdUnitArray = MediationUtil.toJsonArray(adUnitConfig.videoAdUnit)
        val appOpenAdUnitArray = MediationUtil.toJsonArray(adUnitConfig.appOpenAdUnit)

        // Keys match the ones parseJson reads, and numbers are put as JSON numbers, so this output
        // can be passed back to parseJson.
        return buildJsonObject {
            // Written even while it is still -1, so a reader cannot tell an unset time from a
            // stored -1.
            put("runtimeDownloadTime", runtimeDownloadTime)
            put("bannerAdUnit", bannerAdUnitArray)
            put("interstitialAdUnit", interstitialAdUnitArray)
            put("rvBackfillAdUnit", rvBackfillAdUnitArray)
            put("videoAdUnit", videoAdUnitArray)
            put("appOpenAdUnit", appOpenAdUnitArray)
            // The flag is written as a plain integer and comes back through intOrNull unchanged,
            // including the -1 fallback.
            put("multipleBannerTrackingFlag", multipleBannerData.multipleBannerTrackingFlag)
            put("multipleBannerTrackingFraction", multipleBannerData.multipleBannerTrackingFraction)
            put("popupShownPuzzleGap", rvAfterRewardData.popupShownPuzzleGap)
            put("numW2eDoneFromPopupForDay", rvAfterRewardData.numW2eDoneFromPopupForDay)
            put("dsModelFirstPayerPrediction", rvCoolDownPayersData.dsModelFirstPayerPrediction)
            put("dsModelCurrentPayerPrediction", rvCoolDownPayersData.dsModelCurrentPayerPrediction)
            put("rvCoolDownPayersTrackingFlag", rvCoolDownPayersData.rvCoolDownPayersTrackingFlag)
            put("rvCoolDownPayersTrackingFraction", rvCoolDownPayersData.rvCoolDownPayersTrackingFraction)
            // Gaps are written as integers, so a gap parsed from "3" comes back as the number 3,
            // not a string.
            put("appOpenPuzzleGap", surfacingAppOpenData.appOpenPuzzleGap)
            put("appOpenTrackingFlag", surfacingAppOpenData.appOpenTrackingFlag)
            // Fractions are written as doubles, so a value parsed from "0.25" is emitted as the
            // number 0.25.
            put("appOpenTrackingFraction", surfacingAppOpenData.appOpenTrackingFraction)
        }
    }

}
