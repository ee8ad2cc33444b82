/*
 * Wraps a private MediationDataField and exposes its user config, ad units and feature values as
 * forwarding properties, so every read and write goes straight to one in-memory record. The file
 * name is built from AdmonMediation's game id on each access, so that config must be available
 * before initialize or saveData runs. initialize parses the file into the record, and saveData
 * serializes the whole record back over the file. Nothing writes to disk between these two calls.
 */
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
    /**
     * Private, so outside code reaches the record only through the properties and helpers below.
     */
    private val dataField = MediationDataField()

    /**
     * Computed on every access, never cached. A game id of 42 gives "42-MediationData.json", and a
     * different id would point reads and writes at a different file.
     */
    private val dataFileName: String
        get() = AdmonMediation.instance.admonConfig.gameId().toString() + "-MediationData.json"

    /**
     * Both return the live config objects, so changes callers make to them are saved by the next
     * saveData.
     */
    val userConfig get() = dataField.userConfig
    val adUnitConfig get() = dataField.adUnitConfig
    /**
     * Each variant and user-type property reads and writes the same userConfig object that
     * userConfig returns.
     */
    var bannerVariant get() = dataField.userConfig.bannerVariant; set(v) { dataField.userConfig.bannerVariant = v }
    var interstitialVariant get() = dataField.userConfig.interstitialVariant; set(v) { dataField.userConfig.interstitialVariant = v }
    var videoVariant get() = dataField.userConfig.videoVariant; set(v) { dataField.userConfig.videoVariant = v }
    var appOpenVariant get() = dataField.userConfig.appOpenVariant; set(v) { dataField.userConfig.appOpenVariant = v }
    var bannerUserType get() = dataField.userConfig.bannerUserType; set(v) { dataField.userConfig.bannerUserType = v }
    var interstitialUserType get() = dataField.userConfig.interstitialUserType; set(v) { dataField.userConfig.interstitialUserType = v }
    var videoUserType get() = dataField.userConfig.videoUserType; set(v) { dataField.userConfig.videoUserType = v }
    var appOpenUserType get() = dataField.userConfig.appOpenUserType; set(v) { dataField.userConfig.appOpenUserType = v }
    /**
     * The setter copies the given list with toMutableList, so later changes to the caller's list
     * do not reach the stored config. The getter returns the stored list itself.
     */
    var bannerAdUnit: List<String>
        get() = dataField.adUnitConfig.bannerAdUnit
        set(value) { dataField.adUnitConfig.bannerAdUnit = value.toMutableList() }
    var interstitialAdUnit: List<String>
        get() = dataField.adUnitConfig.interstitialAdUnit
        set(value) { dataField.adUnitConfig.interstitialAdUnit = value.toMutableList() }
    var rvBackfillAdUnit: List<String>
        get() = dataField.adUnitConfig.rvBackfillAdUnit
        set(value) { dataField.adUnitConfig.rvBackfillAdUnit = value.toMutableList() }
    var videoAdUnit: List<String>
        get() = dataField.adUnitConfig.videoAdUnit
        set(value) { dataField.adUnitConfig.videoAdUnit = value.toMutableList() }
    var appOpenAdUnit: List<String>
        get() = dataField.adUnitConfig.appOpenAdUnit
        set(value) { dataField.adUnitConfig.appOpenAdUnit = value.toMutableList() }

    /**
     * Read-only here; only setRuntimeDownloadTime changes it.
     */
    val runtimeDownloadTime get() = dataField.runtimeDownloadTime
    var multipleBannerTrackingFlag get() = dataField.multipleBannerData.multipleBannerTrackingFlag; set(v) { dataField.multipleBannerData.multipleBannerTrackingFlag = v }
    var multipleBannerTrackingFraction get() = dataField.multipleBannerData.multipleBannerTrackingFraction; set(v) { dataField.multipleBannerData.multipleBannerTrackingFraction = v }
    /**
     * Counted down by decPopupShownPuzzleGap, which stops at zero.
     */
    var popupShownPuzzleGap get() = dataField.rvAfterRewardData.popupShownPuzzleGap; set(v) { dataField.rvAfterRewardData.popupShownPuzzleGap = v }
    /**
     * Raised only by incNumW2eDoneFromPopupForDay, which has no upper bound and does not reset the
     * count by day.
     */
    var numW2eDoneFromPopupForDay get() = dataField.rvAfterRewardData.numW2eDoneFromPopupForDay; set(v) { dataField.rvAfterRewardData.numW2eDoneFromPopupForDay = v }
    var dsModelFirstPayerPrediction get() = dataField.rvCoolDownPayersData.dsModelFirstPayerPrediction; set(v) { dataField.rvCoolDownPayersData.dsModelFirstPayerPrediction = v }
    var dsModelCurrentPayerPrediction get() = dataField.rvCoolDownPayersData.dsModelCurrentPayerPrediction; set(v) { dataField.rvCoolDownPayersData.dsModelCurrentPayerPrediction = v }
    var rvCoolDownPayersTrackingFlag get() = dataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFlag; set(v) { dataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFlag = v }
    var rvCoolDownPayersTrackingFraction get() = dataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFraction; set(v) { dataField.rvCoolDownPayersData.rvCoolDownPayersTrackingFraction = v }
    var appOpenPuzzleGap: Int
        get() = dataField.surfacingAppOpenData.appOpenPuzzleGap
        set(value) { dataField.surfacingAppOpenData.appOpenPuzzleGap = value }
    var appOpenTrackingFlag: Int
        get() = dataField.surfacingAppOpenData.appOpenTrackingFlag
        set(value) { dataField.surfacingAppOpenData.appOpenTrackingFlag = value }
    var appOpenTrackingFraction: Double
        get() = dataField.surfacingAppOpenData.appOpenTrackingFraction
        set(value) { dataField.surfacingAppOpenData.appOpenTrackingFraction = value }
    /** The screen the game shows after a pause; set by the game for the app-open decision. */
    var screenAfterAppPause: String
        get() = dataField.surfacingAppOpenData.screenAfterAppPause
        set(value) { dataField.surfacingAppOpenData.screenAfterAppPause = value }

    /**
     * Stamps MediationUtil's current timestamp into the record. Like every other change here, it
     * reaches the file only on saveData.
     */
    fun setRuntimeDownloadTime() {
        dataField.runtimeDownloadTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Counts down with a floor at zero: 1 becomes 0 and 0 stays 0. A negative stored value is left
     * unchanged.
     */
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
        // A failed read or parse is logged and not rethrown, so callers go on with the values the
        // record already holds.
        try {
            val dataStr = FileManager.readFile(dataFileName)
            if (MediationUtil.isValidString(dataStr)) {
                // jsonObject throws when the top-level JSON is not an object, and the catch below
                // handles it like any other parse failure.
                dataField.parseJson(Json.parseToJsonElement(dataStr).jsonObject)
            }
        } catch (e: Exception) {
            Logger.e("Data:", "MediationData: Could not parse data of loadData", e)
        }
    }

    fun saveData() {
        try {
            // Overwrites the file with the whole record each time. A write failure is logged and
            // the in-memory values stay unchanged.
            FileManager.writeFile(dataFileName, dataField.toJson().toString())
        } catch (e: Exception) {
            Logger.e("Data:", "MediationData: Could not save data", e)
        }
    }
}
