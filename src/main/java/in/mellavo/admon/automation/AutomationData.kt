/*
 * Keeps automation settings as one JSON object in automation_data.json and answers
 * ad-configuration lookups from it. The writers updateUserLevelData, saveSessionLevelConfig and
 * updateRuntimeAndExperimentData parse an incoming JSON string and pass each accepted field to
 * saveToStorage. saveToStorage rewrites the whole file and stores every value as a JSON string, so
 * nested objects are kept as their serialized text. The readers, getPrimitiveUserData and
 * getJsonUserData, reread and reparse the file on every call, so each lookup sees the latest
 * write. Two in-memory CPM lists are seeded from stored history strings and grow as ads load, and
 * handleActions maps short command strings to mediation show calls or a data reset.
 */
package `in`.mellavo.admon.automation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The class has a public constructor, so instances other than the companion singleton can exist.
 * Those instances share the same file but keep separate in-memory CPM lists.
 */
@Suppress("unused")
class AutomationData {
    /**
     * This list holds historical CPMs for ads whose mediationAdType is 3. It is filled from the
     * stored Historical_RV string and from onAdLoadedForHistoricalCpm.
     */
    private var rvAdHistoricCpm = mutableListOf<Double>()
    /**
     * This list holds historical CPMs for ads whose mediationAdType is 1. It is filled from the
     * stored Historical_IT string and from onAdLoadedForHistoricalCpm.
     */
    private var itAdHistoricCpm = mutableListOf<Double>()

    /**
     * Each list is replaced with a new list object rather than cleared, so a reference obtained
     * earlier from a getter keeps the old values. A missing or empty stored string leaves the
     * current list untouched.
     */
    fun updateHistoricCpmList() {
        getPrimitiveUserData("Historical_IT").let {
            if (it.isNotEmpty()) {
                // The code removes brackets and whitespace, splits on commas and drops entries
                // that are not numbers. For example, "[1.2, 0.8, x]" becomes "1.2,0.8,x" and then
                // [1.2, 0.8].
                itAdHistoricCpm =
                    it.replace("[\\[\\]\\s]".toRegex(), "").split(",").mapNotNull { cpm ->
                        cpm.toDoubleOrNull()
                    }.toMutableList()
            }
        }
        getPrimitiveUserData("Historical_RV").let {
            if (it.isNotEmpty()) {
                rvAdHistoricCpm =
                    it.replace("[\\[\\]\\s]".toRegex(), "").split(",").mapNotNull { cpm ->
                        cpm.toDoubleOrNull()
                    }.toMutableList()
            }
        }
    }

    /**
     * This getter returns the live list behind a read-only type, so later appends from
     * onAdLoadedForHistoricalCpm show up through it.
     */
    val itAdTypeHistoricalCpm: List<Double>
        get() = itAdHistoricCpm
    val rvAdTypeHistoricalCpm: List<Double>
        get() = rvAdHistoricCpm

    /**
     * The delay is looked up by adUnit.name, whereas the network and CPM lookups use adUnitId. For
     * example, a stored LoadAfter of {"bannerA":"5"} gives 5 for the unit named bannerA. A missing
     * key, a non-numeric value or any exception gives 0.
     */
    fun getDelayTimeForBanner(adUnit: AdUnit): Int {
        return try {
            val loadDelayData = getJsonUserData("LoadAfter")
            if (loadDelayData.isEmpty()) {
                return 0
            }
            if (loadDelayData.containsKey(adUnit.name)) {
                loadDelayData[adUnit.name]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
            } else {
                0
            }
        } catch (e: Exception) {
            Logger.e("Automation:", "exception getDelayTimeForBanner", e)
            0
        }
    }

    /**
     * The value comes from the postBidAdUnitCpm object, keyed by the given name. It is returned as
     * the raw string, with no numeric parsing. The result is "" when the key is missing, the value
     * is null or the value is not a primitive.
     */
    fun getPostBidAdUnitCpm(adUnitName: String): String {
        val postBidAdUnitCpmData = getJsonUserData("postBidAdUnitCpm")
        if (postBidAdUnitCpmData.isEmpty()) {
            return ""
        }
        return try {
            if (postBidAdUnitCpmData.containsKey(adUnitName)) {
                postBidAdUnitCpmData[adUnitName]?.jsonPrimitive?.contentOrNull
                    ?: ""
            } else {
                ""
            }
        } catch (e: Exception) {
            Logger.e("Automation:", "exception while getting post bid data $e")
            ""
        }
    }

    /**
     * The value is keyed by adUnitId in the adUnitNetwork object. If the value is an object or an
     * array, jsonPrimitive throws, and the catch returns "".
     */
    fun getNetworkName(adUnit: AdUnit): String {
        return try {
            val adUnitNetwork = getJsonUserData("adUnitNetwork")

            if (adUnitNetwork.isEmpty()) {
                return ""
            }
            Logger.d(
                "Automation:",
                "setting network name for adUnit id = ${adUnit.adUnitId} network name = ${
                    adUnitNetwork[adUnit.adUnitId]?.jsonPrimitive?.contentOrNull
                }"
            )
            if (adUnitNetwork.containsKey(adUnit.adUnitId)) {
                adUnitNetwork[adUnit.adUnitId]?.jsonPrimitive?.contentOrNull
                    ?: ""
            } else {
                ""
            }
        } catch (e: Exception) {
            Logger.e("Automation:", "exception getNetworkName", e)
            ""
        }
    }

    /**
     * In multi mode, the values of the matching MULTIPLE_* object are returned in map order, and a
     * null value turns into an empty string instead of being dropped. In single mode, the method
     * returns at most one non-empty string, except for VIDEO_1. Any type not listed, and
     * RV_BACKFILL in multi mode, gives an empty list.
     */
    fun getAdUnitConfig(adType: String, isMulti: Boolean): List<String> {
        val adUnitsData = getJsonUserData("automationAdUnits")

        if (adUnitsData.isEmpty()) {
            return emptyList()
        }

        return try {
            if (isMulti) {
                when (adType) {
                    "BANNER" -> adUnitsData["MULTIPLE_BANNER"]?.jsonObject?.values?.map { it.jsonPrimitive.contentOrNull ?: "" }
                        ?: emptyList()

                    "APP_OPEN" -> adUnitsData["MULTIPLE_APPOPEN"]?.jsonObject?.values?.map { it.jsonPrimitive.contentOrNull ?: "" }
                        ?: emptyList()

                    "VIDEO_1" -> adUnitsData["MULTIPLE_REWARDED"]?.jsonObject?.values?.map { it.jsonPrimitive.contentOrNull ?: "" }
                        ?: emptyList()

                    "INTERSTITIAL" -> adUnitsData["MULTIPLE_INTERSTITIAL"]?.jsonObject?.values?.map { it.jsonPrimitive.contentOrNull ?: "" }
                        ?: emptyList()

                    else -> emptyList()
                }

            } else {
                // VIDEO_1 reads the stored VIDEO key as an array and drops null and empty entries.
                // For example, ["a","",null] gives ["a"]. The other single types expect a string
                // and give an empty list for "".
                when (adType) {
                    "BANNER" -> adUnitsData["BANNER"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
                        ?.let { arrayListOf(it) } ?: emptyList()

                    "APP_OPEN" -> adUnitsData["APP_OPEN"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
                        ?.let { arrayListOf(it) } ?: emptyList()

                    "VIDEO_1" -> adUnitsData["VIDEO"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull.takeIf { adunit -> adunit?.isNotEmpty() == true } }
                        ?: emptyList()

                    "INTERSTITIAL" -> adUnitsData["INTERSTITIAL"]?.jsonPrimitive?.contentOrNull?.let {
                        if (it.isNotEmpty()) arrayListOf(it) else emptyList()
                    } ?: emptyList()

                    "RV_BACKFILL" -> adUnitsData["RV_BACKFILL"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
                        ?.let { arrayListOf(it) } ?: emptyList()

                    else -> emptyList()
                }
            }
        } catch (e: Exception) {
            Logger.e("Automation:", "exception while getting adunit config")
            emptyList()
        }
    }

    /**
     * The adUnitCpm object is keyed by adUnitId. An empty object simply fails containsKey, so no
     * separate empty check is needed. The CPM comes back as the stored string.
     */
    fun getAdUnitCpm(adUnit: AdUnit): String {
        return try {
            val adUnitCpmData = getJsonUserData("adUnitCpm")
            if (adUnitCpmData.containsKey(adUnit.adUnitId)) {
                adUnitCpmData[adUnit.adUnitId]?.jsonPrimitive?.contentOrNull
                    ?: ""
            } else {
                ""
            }
        } catch (e: Exception) {
            Logger.e("Automation:", "exception getAdUnitCpm", e)
            ""
        }
    }

    /**
     * Ad types other than 1 and 3 are ignored. The appended values are kept only in memory and are
     * not written to the file.
     */
    fun onAdLoadedForHistoricalCpm(adUnit: AdUnit, cpmUsd: Double) {
        when (adUnit.mediationAdType) {
            1 -> {
                itAdHistoricCpm.add(cpmUsd)
            }
            3 -> {
                rvAdHistoricCpm.add(cpmUsd)
            }
            else -> {}
        }
    }

    /**
     * This method has a side effect: adUnit.loaded is set to the opposite of isAutomationLoad. The
     * returned flag is true exactly when the unit is not an automation load.
     */
    fun getShouldDelayBanner(adUnit: AdUnit): Boolean {
        val flag: Boolean
        if (adUnit.isAutomationLoad) {
            adUnit.loaded = false
            flag = false
        } else {
            adUnit.loaded = true
            flag = true

        }
        return flag
    }

    /**
     * Fields are saved one at a time, and each save is a full read and rewrite of the file. String
     * fields are kept only when their content is non-empty. If a field throws, for example a
     * listed string field that holds an object, the remaining fields are skipped and false is
     * returned, but earlier saves stay in the file.
     */
    fun updateUserLevelData(userData: String): Boolean {
        return try {
            Logger.d("Automation:", "userLevelData json = $userData")
            val jsonUserLevelData = Json.parseToJsonElement(userData).jsonObject

            updateStringField(jsonUserLevelData, "countryCode")
            updateStringField(jsonUserLevelData, "calendarDayOfUser")
            updateStringField(jsonUserLevelData, "isPayer")
            updateStringField(jsonUserLevelData, "DauInLast14Days")
            updateStringField(jsonUserLevelData, "AvailableDeviceRAM")
            updateStringField(jsonUserLevelData, "Avg_w2e_dau_days")
            updateStringField(jsonUserLevelData, "BuildNum")
            updateStringField(jsonUserLevelData, "currentCrashPhase")
            updateStringField(jsonUserLevelData, "userEmail")
            updateStringField(jsonUserLevelData, "ShowBanner")
            updateJsonObjectField(jsonUserLevelData, "automationAdUnits")
            updateJsonObjectField(jsonUserLevelData, "postBidAdUnitCpm")
            updateJsonObjectField(jsonUserLevelData, "adUnitNetwork")
            updateJsonObjectField(jsonUserLevelData, "adUnitCpm")
            // The historical update runs inside ExecutorUtil.launchDefault, so this method does
            // not wait for it.
            updateHistoricalDataField(jsonUserLevelData)
            true
        } catch (e: Exception) {
            Logger.e(
                "Automation:",
                "got exception while updating user level data",
                e
            )
            false
        }
    }

    /**
     * Every top-level key is stored with its primitive content as a string. For example, 5 is
     * stored as "5", and JSON null is stored as the text "null". A non-primitive value stops the
     * loop, and the keys saved before it remain.
     */
    fun saveSessionLevelConfig(data: String): Boolean {
        return try {
            val jsonSessionData = Json.parseToJsonElement(data).jsonObject
            Logger.d("Automation:", "loadAfter session_data = $jsonSessionData")

            for (key in jsonSessionData.keys) {
                val value = jsonSessionData[key]?.jsonPrimitive?.content ?: ""
                saveToStorage(key, value)
            }
            true
        } catch (e: Exception) {
            Logger.d("Automation:", "loadAfter error = $e")
            false
        }
    }

    /**
     * This method behaves like saveSessionLevelConfig: each top-level primitive is stored as a
     * string. An object or array value ends the loop early and makes the method return false.
     */
    fun updateRuntimeAndExperimentData(data: String): Boolean {
        return try {
            val jsonExperimentData = Json.parseToJsonElement(data).jsonObject
            for (key in jsonExperimentData.keys) {
                val value = jsonExperimentData[key]?.jsonPrimitive?.content ?: ""
                saveToStorage(key, value)
            }
            true
        } catch (e: Exception) {
            Logger.e("Automation:", "exception changeExperimentData", e)
            false
        }
    }

    /**
     * All double quotes are removed and the result is trimmed, so "\"showIT\"" matches showIT. The
     * when expression is the return value, so each show call's Boolean result is passed back.
     * Unknown actions return false.
     */
    fun handleActions(action: String): Boolean {
        return try {
            val action1 = action.replace("\"", "").trim()
            Logger.d(
                "Automation:",
                "httpServer: got a action = $action1"
            )

            when (action1) {
                "showIT" -> {
                    Logger.d(
                        "Automation:",
                        "actually calling to show IT"
                    )

                    AdmonMediation.instance.mediation.showInterstitial()
                }

                "showBN" -> {
                    // The banner path depends on the mediation mode. If the required decision
                    // maker is null, the !! throws, and the catch turns that into false.
                    if (AdmonMediation.instance.mediation.getIsMultiMediationEnabled()) {
                        AdmonMediation.instance.mediation.multiMediationDecisionMaker!!.showAnyAdAvailable(
                            2
                        )

                    } else {
                        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.showBanner()
                    }
                }

                "showRV" -> AdmonMediation.instance.mediation.showRewardedVideo()
                "clearData" -> clearData()
                else -> false
            }
        } catch (e: Exception) {
            Logger.d(
                "Automation:",
                "error while handling action = $action error = $e"
            )
            false
        }
    }

    /**
     * historicalData must be a non-empty object. If so, the historical client's data is cleared,
     * and the CPM lists are then reloaded from the Historical_IT and Historical_RV strings already
     * in storage.
     */
    private fun updateHistoricalDataField(jsonObject: JsonObject) {
        ExecutorUtil.launchDefault({
            if (jsonObject.containsKey("historicalData")) {
                val historicalData =
                    jsonObject["historicalData"]?.jsonObject
                if (historicalData != null && historicalData.isNotEmpty()) {
                    AdmonMediation.instance.featureController.historicalClient.clearHistoricalData()
                    if (historicalData.containsKey("Historical_IT")) {
                    }
                    if (historicalData.containsKey("Historical_RV")) {
                    }
                    if (historicalData.containsKey("Historical_BN")) {
                    }

                    updateHistoricCpmList()
                    Logger.d(
                        "Automation:",
                        "Updating historical CPM list historical data = ${historicalData.toString()}"
                    )
                }
            }
        })
    }

    /**
     * A value that is missing, null or empty is skipped, so a blank field never overwrites stored
     * data. An object or array value throws inside jsonPrimitive, and that exception reaches the
     * caller.
     */
    private fun updateStringField(jsonObject: JsonObject, key: String) {
        if (jsonObject.containsKey(key)) {
            val value = jsonObject[key]?.jsonPrimitive?.contentOrNull ?: ""
            if (value.isNotEmpty()) {
                saveToStorage(key, value)
                Logger.d(
                    "Automation:",
                    "Updating $key to $value"
                )
            }
        }
    }

    /**
     * The object is stored as its serialized text, for example {"id1":"0.5"} becomes the string
     * "{\"id1\":\"0.5\"}". getJsonUserData parses that text back into an object. A non-object
     * value throws to the caller.
     */
    private fun updateJsonObjectField(jsonObject: JsonObject, key: String) {
        if (jsonObject.containsKey(key)) {
            val value = jsonObject[key]?.jsonObject
            if (value != null && value.isNotEmpty()) {
                saveToStorage(key, value.toString())
                Logger.d(
                    "Automation:",
                    "Updating $key to $value"
                )
            }
        }
    }

    /**
     * The file is reset to an empty JSON object, which keeps it parseable for saveToStorage. The
     * in-memory CPM lists are not touched.
     */
    private fun clearData(): Boolean {
        return try {
            FileManager.writeFile("automation_data.json", "{}")
            Logger.d("Automation:", "clearing data")
            true
        } catch (e: Exception) {
            Logger.d("Automation:", "error in clearing data $e")
            false
        }
    }

    /**
     * An empty key, a missing key, a null value or an unreadable file all give "". An object or
     * array value throws inside jsonPrimitive, and the catch also returns "".
     */
    @Suppress("unused")
    fun getPrimitiveUserData(key: String): String {
        return try {
            Logger.d("Automation:", "getting primitive user data for key = $key")
            val file = FileManager.readFile("automation_data.json")
            if (file.isEmpty()) {
                Logger.d("Automation:", "file is empty for key = $key")
                return ""
            }

            val jsonAutomationData = Json.parseToJsonElement(file).jsonObject
            if (jsonAutomationData.isEmpty() || key.isEmpty() || !jsonAutomationData.containsKey(
                    key
                )
            ) {
                ""
            } else jsonAutomationData[key]?.jsonPrimitive?.contentOrNull ?: ""
        } catch (e: Exception) {
            Logger.e("Automation:", "exception while getting user data", e)
            ""
        }
    }

    /**
     * A stored object is returned as it is, and a string value is parsed as a JSON object.
     * Numbers, booleans and null give an empty object, and so does any parse failure, so callers
     * never receive null.
     */
    @Suppress("unused")
    fun getJsonUserData(key: String): JsonObject {
        return try {
            Logger.d("Automation:", "getting user data for key = $key")
            val file = FileManager.readFile("automation_data.json")
            if (file.isEmpty()) {
                Logger.d("Automation:", "file is empty for key = $key")
                return JsonObject(emptyMap())
            }

            Logger.d("Automation:", "before automation data")
            val jsonAutomationData = Json.parseToJsonElement(file).jsonObject
            Logger.d("Automation:", "automation data = $jsonAutomationData")

            if (jsonAutomationData.isEmpty() || key.isEmpty()) {
                JsonObject(emptyMap())
            } else if (!jsonAutomationData.containsKey(key)) {
                JsonObject(emptyMap())
            } else {
                when (val element = jsonAutomationData[key]) {
                    is JsonObject -> {
                        element
                    }

                    is JsonPrimitive if element.isString -> {
                        Logger.d(
                            "Automation:",
                            "returning data = ${Json.parseToJsonElement(element.content).jsonObject}"
                        )
                        Json.parseToJsonElement(element.content).jsonObject
                    }

                    else -> {
                        JsonObject(emptyMap())
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("Automation:", "exception while getting user data", e)
            JsonObject(emptyMap())
        }
    }

    /**
     * The current file must parse as a JSON object. If it does not, the exception is caught and
     * logged, and nothing is written. The new pair replaces any existing value for that key, and
     * the value is always wrapped as a JSON string.
     */
    private fun saveToStorage(keyOfConfig: String, valueOfConfig: String) {
        try {
            Logger.d(
                "Automation:",
                " mediation log: automation: change user data for key = $keyOfConfig and value $valueOfConfig"
            )
            val file = FileManager.readFile("automation_data.json")
            val jsonAutomationData = Json.parseToJsonElement(file).jsonObject
            if (keyOfConfig.isEmpty()) {
                return
            }

            Logger.d(
                "Automation:",
                "mediation log: feature: automation: automation data = $jsonAutomationData"
            )
            val dataToAdd = jsonAutomationData.plus(keyOfConfig to JsonPrimitive(valueOfConfig))

            FileManager.writeFile(
                "automation_data.json",
                JsonObject(dataToAdd).toString()
            )
            Logger.d(
                "Automation:",
                "mediation log: feature: automation: after updating data automation data = ${
                    FileManager.readFile("automation_data.json")
                }"
            )
        } catch (e: Exception) {
            Logger.e(
                "Automation:",
                "exception while update user details status",
                e
            )
        }
    }

    companion object {
        /**
         * The shared instance is created on first access by a lazy delegate.
         */
        val instance: AutomationData by lazy { AutomationData() }
    }
}
