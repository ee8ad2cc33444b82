package `in`.mellavo.admon.data

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The single mediation's user config, ad units and feature data, kept as JSON in a per-game file.
 * initialize loads it; changes stay in memory until saveData.
 */
class MediationData {
    private val field = MediationDataField()

    private val dataFileName: String
        get() = AdmonMediation.instance.admonConfig.gameId().toString() + "-MediationData.json"

    val userConfig get() = field.userConfig
    val adUnitConfig get() = field.adUnitConfig
    var bannerVariant by field.userConfig::bannerVariant
    var interstitialVariant by field.userConfig::interstitialVariant
    var videoVariant by field.userConfig::videoVariant
    var appOpenVariant by field.userConfig::appOpenVariant
    var bannerUserType by field.userConfig::bannerUserType
    var interstitialUserType by field.userConfig::interstitialUserType
    var videoUserType by field.userConfig::videoUserType
    var appOpenUserType by field.userConfig::appOpenUserType
    var bannerAdUnit: List<String>
        get() = field.adUnitConfig.bannerAdUnit
        set(value) { field.adUnitConfig.bannerAdUnit = value.toMutableList() }
    var interstitialAdUnit: List<String>
        get() = field.adUnitConfig.interstitialAdUnit
        set(value) { field.adUnitConfig.interstitialAdUnit = value.toMutableList() }
    var rvBackfillAdUnit: List<String>
        get() = field.adUnitConfig.rvBackfillAdUnit
        set(value) { field.adUnitConfig.rvBackfillAdUnit = value.toMutableList() }
    var videoAdUnit: List<String>
        get() = field.adUnitConfig.videoAdUnit
        set(value) { field.adUnitConfig.videoAdUnit = value.toMutableList() }
    var appOpenAdUnit: List<String>
        get() = field.adUnitConfig.appOpenAdUnit
        set(value) { field.adUnitConfig.appOpenAdUnit = value.toMutableList() }

    val runtimeDownloadTime get() = field.runtimeDownloadTime
    var multipleBannerTrackingFlag by field.multipleBannerData::multipleBannerTrackingFlag
    var multipleBannerTrackingFraction by field.multipleBannerData::multipleBannerTrackingFraction
    var popupShownPuzzleGap by field.rvAfterRewardData::popupShownPuzzleGap
    var numW2eDoneFromPopupForDay by field.rvAfterRewardData::numW2eDoneFromPopupForDay
    var dsModelFirstPayerPrediction by field.rvCoolDownPayersData::dsModelFirstPayerPrediction
    var dsModelCurrentPayerPrediction by field.rvCoolDownPayersData::dsModelCurrentPayerPrediction
    var rvCoolDownPayersTrackingFlag by field.rvCoolDownPayersData::rvCoolDownPayersTrackingFlag
    var rvCoolDownPayersTrackingFraction by field.rvCoolDownPayersData::rvCoolDownPayersTrackingFraction
    var appOpenPuzzleGap: Int
        get() = field.surfacingAppOpenData.appOpenPuzzleGap
        set(value) { field.surfacingAppOpenData.appOpenPuzzleGap = value }
    var appOpenTrackingFlag: Int
        get() = field.surfacingAppOpenData.appOpenTrackingFlag
        set(value) { field.surfacingAppOpenData.appOpenTrackingFlag = value }
    var appOpenTrackingFraction: Double
        get() = field.surfacingAppOpenData.appOpenTrackingFraction
        set(value) { field.surfacingAppOpenData.appOpenTrackingFraction = value }
    /** The screen the game shows after a pause; set by the game for the app-open decision. */
    var screenAfterAppPause: String
        get() = field.surfacingAppOpenData.screenAfterAppPause
        set(value) { field.surfacingAppOpenData.screenAfterAppPause = value }

    fun setRuntimeDownloadTime() {
        field.runtimeDownloadTime = MediationUtil.getCurrentTimestamp()
    }

    fun decAppOpenPuzzleGap() {
        if (appOpenPuzzleGap > 0) appOpenPuzzleGap--
    }

    fun decPopupShownPuzzleGap() {
        if (popupShownPuzzleGap > 0) popupShownPuzzleGap--
    }

    fun incNumW2eDoneFromPopupForDay() {
        numW2eDoneFromPopupForDay++
    }

    /** Loads the file; an unreadable or invalid file leaves the defaults. */
    fun initialize() {
        try {
            val dataStr = FileManager.readFile(dataFileName)
            if (MediationUtil.isValidString(dataStr)) {
                field.parseJson(Json.parseToJsonElement(dataStr).jsonObject)
            }
        } catch (e: Exception) {
            Logger.e("Data:", "MediationData: Could not parse data of loadData", e)
        }
    }

    fun saveData() {
        try {
            FileManager.writeFile(dataFileName, field.toJson().toString())
        } catch (e: Exception) {
            Logger.e("Data:", "MediationData: Could not save data", e)
        }
    }
}
