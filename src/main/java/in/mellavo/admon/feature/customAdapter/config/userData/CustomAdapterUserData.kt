package `in`.mellavo.admon.feature.customAdapter.config.userData

import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.random.Random

/**
 * The custom adapter's per-user data: the flow each ad type runs ("" none, "external_flow" the own
 * waterfall), request ids per MAX ad unit and per ad type (1 interstitial, 2 banner, 3 rewarded),
 * and whether this user's external-flow events are tracked, drawn once per sampling rate. Saved to
 * the file custom_adapter_user_data.json.
 */
class CustomAdapterUserData {
    @Serializable
    private data class StoredData(
        val adUnitRequestIds: MutableMap<String, Int> = mutableMapOf(),
        val adTypeWFRequestIds: MutableMap<Int, Int> = mutableMapOf(),
        val samplingRates: MutableMap<Int, Double> = mutableMapOf(),
        val trackingFlags: MutableMap<Int, Boolean> = mutableMapOf()
    )

    private var data = StoredData()

    var customAdapterFlowForBanners: String = ""
    var customAdapterFlowForInterstitial: String = ""
    var customAdapterFlowForRewarded: String = ""

    /**
     * With userDataFlag the saved data is read back; otherwise the user starts afresh.
     */
    fun loadCustomAdapterUserData(userDataFlag: Boolean) {
        data = StoredData()
        if (!userDataFlag) return
        val stored = DataBaseHelper.getFromFile(FILE_NAME) ?: return
        try {
            data = Json.decodeFromString(StoredData.serializer(), stored)
        } catch (e: Exception) {
            Logger.e("customAdapter: ", "ECA: could not read user data", e)
        }
    }

    fun saveCustomAdapterUserDataToFile() {
        DataBaseHelper.saveToFile(FILE_NAME, Json.encodeToString(StoredData.serializer(), data))
    }

    fun incrementRequestIdForAdUnit(adUnitId: String) {
        data.adUnitRequestIds[adUnitId] = (data.adUnitRequestIds[adUnitId] ?: 0) + 1
    }

    fun getEncodedRequestIdForAdUnit(adUnitId: String): String = (data.adUnitRequestIds[adUnitId] ?: 0).toString()

    fun incrementExternalWFRequestIdForAdType(adType: Int) {
        data.adTypeWFRequestIds[adType] = getExternalWFRequestIdForAdType(adType) + 1
    }

    fun getExternalWFRequestIdForAdType(adType: Int): Int = data.adTypeWFRequestIds[adType] ?: 0

    /**
     * The tracking draw is kept while the rate stays the same; a new rate draws again.
     */
    fun setExternalFlowSamplingRate(samplingRate: Double, adType: Int) {
        if (data.samplingRates[adType] == samplingRate && data.trackingFlags.containsKey(adType)) return
        data.samplingRates[adType] = samplingRate
        data.trackingFlags[adType] = samplingRate > 0.0 && Random.nextDouble() < samplingRate
    }

    /**
     * trackAdType is the tracking name of the ad type: "interstitial", "banner" or "w2e".
     */
    fun getShouldTrackExternalFlow(trackAdType: String): Boolean {
        val adType = when (trackAdType) {
            "interstitial" -> 1
            "banner" -> 2
            "w2e" -> 3
            else -> return false
        }
        return data.trackingFlags[adType] ?: false
    }

    private companion object {
        const val FILE_NAME = "custom_adapter_user_data.json"
    }
}
