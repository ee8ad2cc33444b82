/*
 * Works out, once per session, which crash phase a user is in and stores it for the rest of the
 * mediation code. initialize loads a runtime chosen by the experiment variant, then asks for crash
 * data, recomputes the phase from historical crash counts, tracks the result and writes current
 * phase, previous phase and window logic back to applicationData. The phase moves up when crash
 * days in the DAU-day window reach the runtime threshold, and drops to 0 after a crash-free revert
 * window. With phase memory on, a dropped phase can come back if crashes reappear within the
 * memory window. FirebaseCrash sends the get and delete requests to the backend and defers a
 * delete that arrives while a request is in flight.
 */
package `in`.mellavo.admon.feature.limitedAdTypesInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Holds the session's phase state in private fields; they are filled from applicationData in
 * calculateUserPhaseForTheSession and written back only in checkAndUpdateUserPhaseForTheSession.
 */
class LimitedAdTypesInit : FeatureInterface {
    /**
     * Starts false and is set to true only in updateEligibility, which initialize reaches only
     * after the runtime loads successfully.
     */
    var isFeatureEnabled = false
        private set
    private var currentPhaseOfUser = 0
    private var previousPhaseOfUser = 0
    /**
     * Which window logic runs: 1 checks the revert window, 2 checks the phase memory window, and
     * -1 runs neither, leaving only the threshold check.
     */
    private var phaseLogicToRun = -1
    /**
     * Label sent as the action of the flow_logic tracking event; it stays default_phase unless a
     * phase check changes the phase or resets memory.
     */
    private var action = "default_phase"
    /**
     * Both counts are filled in calculateUserPhaseForTheSession and read only through getTrackO,
     * so they stay 0 until initialize has run.
     */
    private var numCrashesInDauDayWindow = 0
    private var numCrashDaysInDauDayWindow = 0
    /**
     * Holds the parsed runtime, whose thresholds and window lengths are looked up by phase number
     * as the index.
     */
    private var limitedAdTypesInitRuntime = LimitedAdTypesInitRuntime()
    /**
     * A single FirebaseCrash per feature instance, so its request flags are shared by every get
     * and delete this object starts.
     */
    private var firebaseCrash = FirebaseCrash()

    fun getCurrentPhase() = currentPhaseOfUser

    fun getBannerRefreshRate() = limitedAdTypesInitRuntime.bannerRefreshRate

    fun getPhase1Strength() = limitedAdTypesInitRuntime.phase1Strength

    /**
     * Joins crashes and crash days, e.g. 7 crashes on 3 days gives 7@3.
     */
    fun getTrackO(): String {
        return "$numCrashesInDauDayWindow@$numCrashDaysInDauDayWindow"
    }

    fun getTrackS(): String {
        return AdmonMediation.instance.applicationData.currentPhase.toString() + "@" +
                (if (AdmonMediation.instance.applicationData.currentPhase == 1) "${limitedAdTypesInitRuntime.phase1Strength}" else "") + "@" +
                AdmonMediation.instance.applicationData.previousPhase
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "LimitedAdTypes: initialize")
        // When the runtime fails to load, the phase is neither recalculated nor written, and
        // isFeatureEnabled stays false.
        val runtimeLoadSuccess = loadRuntime()
        if (!runtimeLoadSuccess) {
            return
        }
        // Phase work runs before updateEligibility, so the stored phase is already current when
        // the feature is marked enabled.
        checkAndUpdateUserPhaseForTheSession()
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtimeVar1 = AdmonMediation.instance.admonConfig.getRuntime("admon_limited_ad_types_init_var1")
        val runtimeVar2 = AdmonMediation.instance.admonConfig.getRuntime("admon_limited_ad_types_init_var2")
        val countryRuntimeVar1 = AdmonMediation.instance.admonConfig.getRuntime("admon_limited_ad_types_init_country_var1")
        val countryRuntimeVar2 = AdmonMediation.instance.admonConfig.getRuntime("admon_limited_ad_types_init_country_var2")
        // All four strings must pass; if any fails, the stored phase, previous phase and window
        // logic are cleared, while this object's own fields keep their values.
        if (!MediationUtil.isValidString(runtimeVar1) || !MediationUtil.isValidString(runtimeVar2) || !MediationUtil.isValidString(
                countryRuntimeVar1
            ) || !MediationUtil.isValidString(countryRuntimeVar2)) {
            resetPhaseValues()
            return false
        }
        val runtimeVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_limited_ad_types_init")
        var runtimeString = ""
        // Variant 1 or 2 joins the matching country string and general string with ##; variant 0
        // or any other number passes an empty string, and the runtime's own loadRuntime decides
        // whether that counts as valid.
        runtimeString = when (runtimeVariant) {
            0 -> ""
            1 -> countryRuntimeVar1 + "##" + runtimeVar1
            2 -> countryRuntimeVar2 + "##" + runtimeVar2
            else -> ""
        }
        val runtimeValid = limitedAdTypesInitRuntime.loadRuntime(runtimeString)
        FeatureHealth.checkRuntime("LimitedAdTypesInit",runtimeValid,runtimeString,limitedAdTypesInitRuntime.toString())

        if (!runtimeValid) {
            // The tracking string is the phase and @, followed by @previous only when the stored
            // logic is 2, e.g. 2@@1 in that case and 2@ otherwise.
            val trackS = AdmonMediation.instance.applicationData.currentPhase.toString() + "@" +
                    (if (AdmonMediation.instance.applicationData.phaseLogicToRun == 2) "@" + AdmonMediation.instance.applicationData.previousPhase else "")
            AdmonMediation.instance.mediation.track(
                "ad_crashes_bounce",
                "feature_eligibility",
                "selective_de_init",
                "",
                "runtime_value_mismatch",
                "",
                trackS
            )
        }

        return runtimeValid
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "LimitedAdTypes: updateEligibility")
        // Enables the feature with no further condition; all gating happens in loadRuntime before
        // this is reached.
        isFeatureEnabled = true
        Logger.d("Feature:", "LimitedAdTypes: feature enabled")
    }

    private fun calculateUserPhaseForTheSession() {
        // Starts from the values the previous session stored.
        phaseLogicToRun = AdmonMediation.instance.applicationData.phaseLogicToRun
        currentPhaseOfUser = AdmonMediation.instance.applicationData.currentPhase
        previousPhaseOfUser = AdmonMediation.instance.applicationData.previousPhase
        // Under automation a non-empty currentCrashPhase overrides the stored phase; toInt throws
        // if that text is not a whole number.
        if (AdmonMediation.instance.isAutomationRunning) {
            val reqPhase = AutomationData.instance.getPrimitiveUserData("currentCrashPhase")
            if (reqPhase.isNotEmpty()) {
                currentPhaseOfUser = reqPhase.toInt()
            }
        }

        // Both counts use the runtime's dauDayWindow and are taken before either window check
        // runs, so the threshold check below uses them even when a window check has just changed
        // the phase or cleared crash data.
        numCrashDaysInDauDayWindow = AdmonMediation.instance.featureController.historicalClient.getTotalCrashDaysForDauDays(
            limitedAdTypesInitRuntime.dauDayWindow,
            "default_logic"
        )
        numCrashesInDauDayWindow = AdmonMediation.instance.featureController.historicalClient.getTotalCrashesForDauDays(
            limitedAdTypesInitRuntime.dauDayWindow
        )

        // the window logic that was stored at session start decides the flow below
        val phaseLogicAtStart = phaseLogicToRun
        // Logic 1 may drop the phase to 0, and logic 2 may restore a remembered phase or clear
        // memory.
        when (phaseLogicAtStart) {
            1 -> {
                checkPhaseUpdateUsingPhaseRevertWindowLogic()
            }

            2 -> {
                checkPhaseUpdateUsingPhaseMemoryWindowLogic()
                Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser")
                Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser")
                Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun")
            }
        }

        // Decided on the value held before the window check, so a session that began in logic 2
        // skips the threshold check even when the memory logic has just set phaseLogicToRun to -1.
        if (phaseLogicAtStart == 2) {
            //current phase is already in memory
            Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser")
            Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser")
            Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun")
            return
        }
        // Phase 4 never advances through the threshold check, whatever the crash count.
        if (currentPhaseOfUser == 4) {
            //no phase update from phase 4
            Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser")
            Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser")
            Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun")
            return
        }
        Logger.d("Feature:", "LimitedAdTypes: total crash days for default window $numCrashDaysInDauDayWindow")
        // The threshold for the current phase is the crashDayDiff entry at that index, and a list
        // that is too short means there is no next step. With crashDayDiff of 2,3,4, phase 1 gives
        // a threshold of 3, while at phase 3 the index is past the end and the value is -1.
        val crashDayCount = if (limitedAdTypesInitRuntime.crashDayDiff.size > currentPhaseOfUser) {
            (limitedAdTypesInitRuntime.crashDayDiff[currentPhaseOfUser]).toInt()
        } else {
            -1
        }
        // Reaching the threshold moves the phase up by one. For example, 3 crash days against a
        // threshold of 3 turn phase 1 into 2 with previous 1, switch to the revert window logic
        // and clear crash data for the new phase.
        if (crashDayCount != -1 && (numCrashDaysInDauDayWindow >= crashDayCount)) {
            previousPhaseOfUser = currentPhaseOfUser
            currentPhaseOfUser = previousPhaseOfUser + 1
            phaseLogicToRun = 1
            action = "phase_change"
            firebaseCrash.deleteCrashDataFromServer()
        }
        Logger.d("Feature:", "LimitedAdTypes: current phase $currentPhaseOfUser")
        Logger.d("Feature:", "LimitedAdTypes: previous phase $previousPhaseOfUser")
        Logger.d("Feature:", "LimitedAdTypes: current window $phaseLogicToRun")
    }

    private fun checkAndUpdateUserPhaseForTheSession() {
        // The crash request is started first, but its result reaches historicalClient only through
        // the FirebaseCrash callback; the calculation reads historicalClient as it stands at that
        // point.
        getCrashDataFromServer()
        calculateUserPhaseForTheSession()
        // Tracking uses the freshly computed fields before they are written back.
        trackFlowLogicTracking()
        // Persisting here makes the result the starting state of the next session and the source
        // of what getTrackS reports.
        AdmonMediation.instance.applicationData.setPhaseLogicToRun(phaseLogicToRun)
        AdmonMediation.instance.applicationData.setCurrentPhase(currentPhaseOfUser)
        AdmonMediation.instance.applicationData.setPreviousPhase(previousPhaseOfUser)
    }

    private fun checkPhaseUpdateUsingPhaseMemoryWindowLogic() {
        // Memory turned off in the runtime wipes phase, previous phase and window logic, whatever
        // they held.
        if (limitedAdTypesInitRuntime.runPhaseMemoryWindowLogic == 0) {
            //reset everything phase memory reset
            currentPhaseOfUser = 0
            previousPhaseOfUser = 0
            phaseLogicToRun = -1
            action = "reset"
            return
        }
        // Memory only matters while the user sits in phase 0 after a revert.
        if (currentPhaseOfUser != 0) {
            //no need to check this.
            return
        }
        action = "default_reverted"
        // The window length is the phaseMemoryWindow entry for the remembered phase; e.g. a
        // remembered phase 2 with entry 5 counts crash days over the last 5 DAU days.
        val totalCrashDays = AdmonMediation.instance.featureController.historicalClient.getTotalCrashDaysForDauDays(
            (limitedAdTypesInitRuntime.phaseMemoryWindow[previousPhaseOfUser]).toInt(),
            "phase_logic",
        )
        Logger.d("Feature:", "LimitedAdTypes: total crash days for phase memory window $totalCrashDays")

        // Memory is dropped only once getTotalCrashesEntries exceeds the window length. With a
        // window of 5, 4 entries and no crash days leave logic 2 and the remembered phase in place
        // for another session, while 6 entries and no crash days reset them.
        if (AdmonMediation.instance.featureController.historicalClient
                .getTotalCrashesEntries() > (limitedAdTypesInitRuntime.phaseMemoryWindow[previousPhaseOfUser]).toInt()) {
            if (totalCrashDays == 0) {
                //user reverted to default phase
                previousPhaseOfUser = 0
                phaseLogicToRun = -1
                action = "reset"
            }
        }

        // Any crash day in the window restores the remembered phase. For example, previous 2
        // becomes current 2 with previous 0, back under the revert window logic, and crash data is
        // cleared.
        if (totalCrashDays > 0) {
            //crashes in the memory window bring back the remembered phase
            currentPhaseOfUser = previousPhaseOfUser
            previousPhaseOfUser = 0
            phaseLogicToRun = 1
            action = "phase_reverted_change"
            //need to delete server data
            firebaseCrash.deleteCrashDataFromServer()
        }

    }

    private fun checkPhaseUpdateUsingPhaseRevertWindowLogic() {
        if (currentPhaseOfUser == 0) {
            //current phase is default no need to do anything.
            return
        }
        // The window length is the revertWindow entry for the current phase.
        val totalCrashDays = AdmonMediation.instance.featureController.historicalClient.getTotalCrashDaysForDauDays(
            (limitedAdTypesInitRuntime.revertWindow[currentPhaseOfUser]).toInt(),
            "revert_logic"
        )
        Logger.d("Feature:", "LimitedAdTypes: total crash days for phase revert window $totalCrashDays")

        if (totalCrashDays > 0) {
            //no need to do anything current phase continue
            return
        }

        // With no crash day in the revert window the user drops to phase 0. With memory on, the
        // old phase is kept as previous and logic 2 watches for its return, so phase 2 becomes 0
        // with previous 2.
        if (limitedAdTypesInitRuntime.runPhaseMemoryWindowLogic == 1) {
            //phase memory true
            previousPhaseOfUser = currentPhaseOfUser
            phaseLogicToRun = 2
            action = "reverted"
        } else {
            //phase memory false
            previousPhaseOfUser = 0
            phaseLogicToRun = -1
            action = "reset"
        }
        currentPhaseOfUser = 0
        // Crash data is cleared after either outcome, so later windows count from the drop.
        firebaseCrash.deleteCrashDataFromServer()
    }

    /**
     * Only starts the fetch; the gameId and clientId read here feed the log line, and
     * FirebaseCrash reads its own copies.
     */
    private fun getCrashDataFromServer(): Unit {
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        val clientId = AdmonMediation.instance.applicationData.clientId
        Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer $gameId" + "_" + "$clientId")

        firebaseCrash.getCrashDataFromServer()
    }

    /**
     * Writes only to applicationData and leaves the private phase fields untouched.
     */
    private fun resetPhaseValues(): Unit {
        AdmonMediation.instance.applicationData.setCurrentPhase(0)
        AdmonMediation.instance.applicationData.setPreviousPhase(0)
        AdmonMediation.instance.applicationData.setPhaseLogicToRun(-1)
    }

    private fun trackFlowLogicTracking(): Unit {
        // Same form as getTrackS but built from this object's fields, e.g. 1@3@0 for phase 1 at
        // strength 3 with previous 0.
        val trackString = currentPhaseOfUser.toString() + "@" + (if (currentPhaseOfUser == 1) "${limitedAdTypesInitRuntime.phase1Strength}" else "") + "@" +
                previousPhaseOfUser

        AdmonMediation.instance.mediation.track(
            "ad_crashes_bounce",
            "flow_logic",
            "selective_de_init",
            action,
            "", "",
            trackString
        )
    }

    /**
     * Sends the backend get and delete requests with the game id, client id and tracking id as g,
     * c and tr. reqInProgress allows one request at a time. A delete asked for meanwhile sets
     * deletePending, and each callback of both requests sends that delete once it sees the flag.
     */
    class FirebaseCrash {
        private var reqInProgress = false
        private var deletePending = false

        public fun getCrashDataFromServer() {
            val params = AdmonMediation.instance.admonConfig.userHashParams()
            val gameId = AdmonMediation.instance.admonConfig.gameId()
            val clientId = AdmonMediation.instance.applicationData.clientId
            val trackingId = AdmonMediation.instance.admonConfig.trackingId()
            Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer $params $trackingId")
            // Without hash params and a tracking id no request is sent.
            if (!MediationUtil.isValidString(params) || !MediationUtil.isValidString(trackingId)) {
                return
            }
            // A get asked for while another request runs is dropped rather than deferred, unlike a
            // delete.
            if (reqInProgress) return
            // Test mode sends to the staging URL and otherwise to the production one, read from
            // the companion on every call.
            val url = if (AdmonMediation.instance.admonConfig.testMode()) STAGING_URL else PROD_URL

            val reqParams = mutableMapOf(
                "g" to gameId.toString(),
                "c" to clientId.toString(),
                "tr" to trackingId
            )

            Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer $url $reqParams $params")

            // Set before sending and cleared at the top of every callback, so a delete triggered
            // inside that callback can go out at once instead of being deferred again.
            reqInProgress = true
            DownloadManager.sendRequest(
                url,
                "firebaseCrashes",
                "get",
                reqParams,
                params,
                object : DownloadManagerCallback {
                    override fun onSuccess(data: String) {
                        Logger.d("Feature:", "LimitedAdTypes: getCrashDataFromServer: downloaded data $data")
                        reqInProgress = false
                        // An empty or invalid body skips parsing but still sends a pending delete.
                        if (!MediationUtil.isValidString(data)) {
                            if (deletePending) {
                                deletePending = false
                                deleteCrashDataFromServer()
                            }
                            return
                        }
                        // Malformed JSON, a top-level value that is not an object, or a d that is
                        // not an object all throw from the kotlinx accessors and end up in the
                        // catch.
                        try {
                            val parsedConfig = Json.parseToJsonElement(data).jsonObject
                            // The reply must be a valid object whose c is firebaseCrashes, whose a
                            // is get and whose d is an object; only then is crash data stored.
                            if (!MediationUtil.isValidJSONObject(parsedConfig)) {
                                Logger.w(
                                    "Feature:",
                                    "LimitedAdTypes: getCrashDataFromServer: Downloaded config is invalid $parsedConfig"
                                )
                            } else if ("firebaseCrashes" != parsedConfig["c"]?.jsonPrimitive?.contentOrNull || "get" != parsedConfig["a"]?.jsonPrimitive?.contentOrNull || parsedConfig["d"]?.jsonObject == null) {
                                Logger.w(
                                    "Feature:",
                                    "LimitedAdTypes: getCrashDataFromServer: Downloaded config is invalid $parsedConfig"
                                )
                            } else {
                                Logger.d(
                                    "Feature:",
                                    "LimitedAdTypes: getCrashDataFromServer: config is successfully downloaded $parsedConfig"
                                )
                                val config = parsedConfig["d"] as JsonObject
                                // A missing or non-numeric crc or lc falls back to 0. lc is read
                                // as a Long, and toInt keeps its low 32 bits, so values past the
                                // Int range wrap.
                                val crc = config["crc"]?.jsonPrimitive?.intOrNull ?: 0
                                val ld = config["lc"]?.jsonPrimitive?.longOrNull ?: 0L
                                AdmonMediation.instance.featureController.historicalClient.updateCrashesData(ld.toInt(), crc)
                            }
                        } catch (e: Exception) {
                            Logger.w(
                                "Feature:",
                                "LimitedAdTypes: getCrashDataFromServer: Error in Downloaded config"
                            )
                        }
                        // Runs after the stored, rejected and exception paths alike.
                        if (deletePending) {
                            deletePending = false
                            deleteCrashDataFromServer()
                        }
                    }

                    override fun onFailure(reason: String?) {
                        Logger.w("Feature:", "LimitedAdTypes: Config failed to download. Reason - $reason")
                        reqInProgress = false
                        if (deletePending) {
                            deletePending = false
                            deleteCrashDataFromServer()
                        }
                    }
                }
            )
        }

        fun deleteCrashDataFromServer() {
            Logger.d("Feature:", "LimitedAdTypes: deleteCrashDataFromServer")

            // Local crash history is cleared before the checks, so it is emptied even when the
            // request is skipped or deferred.
            AdmonMediation.instance.featureController.historicalClient.resetCrashesDataForUser()

            val params = AdmonMediation.instance.admonConfig.userHashParams()
            val gameId = AdmonMediation.instance.admonConfig.gameId()
            val clientId = AdmonMediation.instance.applicationData.clientId
            val trackingId = AdmonMediation.instance.admonConfig.trackingId()
            if (!MediationUtil.isValidString(params) || !MediationUtil.isValidString(trackingId)) {
                return
            }
            // A delete asked for during another request is deferred and sent when that request
            // finishes.
            if (reqInProgress) {
                // Several deletes during one request collapse into a single pending delete.
                deletePending = true
                return
            }
            val url = if (AdmonMediation.instance.admonConfig.testMode()) STAGING_URL else PROD_URL

            val reqParams = mutableMapOf(
                "g" to gameId.toString(),
                "c" to clientId.toString(),
                "tr" to trackingId
            )

            Logger.d("Feature:", "LimitedAdTypes: deleteCrashDataFromServer $url $reqParams $params")

            reqInProgress = true

            DownloadManager.sendRequest(
                url,
                "firebaseCrashes",
                "delete",
                reqParams,
                params,
                object : DownloadManagerCallback {
                    override fun onSuccess(data: String) {
                        Logger.d("Feature:", "LimitedAdTypes: deleteCrashDataFromServer: downloaded data $data")
                        reqInProgress = false
                        if (!MediationUtil.isValidString(data)) {
                            if (deletePending) {
                                deletePending = false
                                deleteCrashDataFromServer()
                            }
                            return
                        }
                        try {
                            // Same checks as for the get reply, except that a must be delete; the
                            // body is only logged and nothing is stored.
                            val parsedConfig = Json.parseToJsonElement(data).jsonObject
                            if (!MediationUtil.isValidJSONObject(parsedConfig)) {
                                Logger.w(
                                    "Feature:",
                                    "LimitedAdTypes: deleteCrashDataFromServer:  Downloaded config is invalid"
                                )
                            } else if ("firebaseCrashes" != parsedConfig["c"]?.jsonPrimitive?.contentOrNull || "delete" != parsedConfig["a"]?.jsonPrimitive?.contentOrNull || parsedConfig["d"]?.jsonObject == null) {
                                Logger.w(
                                    "Feature:",
                                    "LimitedAdTypes: deleteCrashDataFromServer:  Downloaded config is invalid"
                                )
                            } else {
                                Logger.d(
                                    "Feature:",
                                    "LimitedAdTypes: deleteCrashDataFromServer: config is successfully downloaded"
                                )
                            }
                        } catch (e: Exception) {
                            Logger.w(
                                "Feature:",
                                "LimitedAdTypes: deleteCrashDataFromServer: Error in Downloaded config"
                            )
                        }
                        if (deletePending) {
                            deletePending = false
                            deleteCrashDataFromServer()
                        }
                    }

                    override fun onFailure(reason: String?) {
                        Logger.w("Feature:", "LimitedAdTypes: Config failed to download. Reason - $reason")
                        reqInProgress = false
                        if (deletePending) {
                            deletePending = false
                            deleteCrashDataFromServer()
                        }
                    }
                }
            )
        }
    }

    /**
     * Both URLs are mutable vars, and each request reads them when it is built, so a new value
     * applies from the next request.
     */
    companion object {
        /** The mediation backend (crash data); settings, so tests and runs can point them at a local stand-in. */
        var PROD_URL = "https://prod.mediation-backend.example/admon/rest"
        var STAGING_URL = "https://staging.mediation-backend.example/admon/rest"
    }
}
