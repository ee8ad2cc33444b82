/*
 * Decides whether a post-reward popup is offered (a meter popup or a watch-button-only variant)
 * and adds its settings to JSON payloads. initialize loads a runtime config picked by experiment
 * variant, resets daily counters on the first session of the day, then sets the eligibility flags.
 * Later, getRvAfterRewardData and getSessionData add fields only while a flag is set.
 * onPuzzleClear and onPopupDismissed update the puzzle gap and daily W2E counter held in the
 * shared mediationData.
 */
package `in`.mellavo.admon.feature.video.rvAfterReward

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class RVAfterReward : FeatureInterface {

    private var isDelayedCrossButtonEnabled = false
    private var isMeterPopupEnabled = false
    private var isW2eAdButtonOnlyEnabled = false
    /**
     * Stays true from a granted meter popup until onPopupDismissed sees a w2e_trigger, so one
     * popup adds at most one to the daily count.
     */
    private var showingMeterPopup = false
    /**
     * One-shot flag: set by canShowRvAfterRewardPopup and cleared by getRvAfterRewardPopupType, so
     * the two must run in that order.
     */
    private var showMeterPopup = false

    private val rvAfterRewardRuntime = RVAfterRewardRuntime()

    /**
     * Both the calendar-day and payer-flag checks must pass; the flag is only ever set to true,
     * never cleared.
     */
    private fun updateW2eAdButtonOnlyEnabled() {
        if (!FeatureUtil.isUserCalendarDayEligible(rvAfterRewardRuntime.wabEligibleDiff)) return
        if (!FeatureUtil.isUserPayerFlagEligible(rvAfterRewardRuntime.wabPayerFlag)) return
        this.isW2eAdButtonOnlyEnabled = true
    }

    private suspend fun updateMeterPopupEnabled() {
        if (!FeatureUtil.isUserCalendarDayEligible(rvAfterRewardRuntime.mpEligibleDiff)) return
        if (!FeatureUtil.isUserPayerFlagEligible(rvAfterRewardRuntime.mpPayerFlag)) return
        // Window bounds are the midnights of D-1 and D-engagementDays, with the older one passed
        // first to both history queries.
        val startTime = MediationUtil.getDMinusNthDayMidnightTimestamp(1L)
        val endTime = MediationUtil.getDMinusNthDayMidnightTimestamp(rvAfterRewardRuntime.engagementDays)

        val lastnDaysDau = AdmonMediation.instance.featureController.historicalClient
            .getDauDaysLastNDays(endTime, startTime)

        // Worked case: 12 impressions over 4 active days gives 3.0, so with w2eEligibility 3.0 the
        // user is rejected. With zero active days the ratio check is skipped and the user stays
        // eligible.
        val over3DaysAdcount = AdmonMediation.instance.featureController.historicalClient
            .getImpsCountLastNDays(3, endTime, startTime)

        // users whose impressions per active day already reach the threshold are not eligible
        if (lastnDaysDau > 0 && over3DaysAdcount.toDouble() / lastnDaysDau >= rvAfterRewardRuntime.w2eEligibility) return

        this.isMeterPopupEnabled = true
    }

    /**
     * Only called from initialize once the feature is enabled, so cross-delay values are never
     * sent for a disabled feature.
     */
    private fun updateDelayedCrossButtonEligibility() {
        if (!FeatureUtil.isUserCalendarDayEligible(rvAfterRewardRuntime.minDiffCrossDelay)) return
        if (!FeatureUtil.isUserPayerFlagEligible(rvAfterRewardRuntime.delayEnablePayerFlag)) return
        this.isDelayedCrossButtonEnabled = true
    }

    override fun loadRuntime(): Boolean {
        val matrixStr1 = AdmonMediation.instance.admonConfig.getRuntime("aw2e_multi_bonus_var1")
        val matrixStr2 = AdmonMediation.instance.admonConfig.getRuntime("aw2e_multi_bonus_var2")

        // Both variant strings must be valid, and only variants 1 and 2 select a matrix.
        if ( MediationUtil.isValidString(matrixStr1) && MediationUtil.isValidString(matrixStr2)) {
            var matrixToLoad = ""
            when(AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_multi_bonus")) {
                1 -> matrixToLoad = matrixStr1
                2 -> matrixToLoad = matrixStr2
            }
            // The health check only logs the load result and config; the return value passes
            // through unchanged.
            return rvAfterRewardRuntime.loadRuntime(matrixToLoad).also { isLoaded ->
                FeatureHealth.checkRuntime("RVAfterReward", isLoaded, matrixToLoad, rvAfterRewardRuntime.toString())
            }
        }

        return false
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "RVAfterReward: updateEligibility")
        updateMeterPopupEnabled()
        updateW2eAdButtonOnlyEnabled()

        if (isFeatureEnabled()){
            Logger.d("Feature:", "RVAfterReward: feature enabled")
        }
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "RVAfterReward: initialize")
        // If loading fails, every flag stays false and both payload methods return their input as
        // is.
        if (!loadRuntime()) return
        updateSessionValues()
        updateEligibility()
        if (isFeatureEnabled()) {
            updateDelayedCrossButtonEligibility()
        }
    }

    private fun updateSessionValues() {
        Logger.d("Feature:", "RVAfterReward: updateSessionValues")
        // Daily counters reset only on the first session of the day, before eligibility is
        // checked.
        if (AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
            AdmonMediation.instance.mediation.mediationData.numW2eDoneFromPopupForDay = 0
            AdmonMediation.instance.mediation.mediationData.popupShownPuzzleGap = 0
        }
    }

    fun onPuzzleClear() {
        // Counts the gap down by one per cleared puzzle; a negative gap is clamped back to 0.
        if (AdmonMediation.instance.mediation.mediationData.popupShownPuzzleGap > 0) {
            AdmonMediation.instance.mediation.mediationData.decPopupShownPuzzleGap()
        } else {
            AdmonMediation.instance.mediation.mediationData.popupShownPuzzleGap = 0
        }
    }

    fun onPopupDismissed(data: JsonObject) {
        // A missing key yields "" and a JSON null yields null, and both fall through to the
        // warning branch.
        val dismissAction  = if (data.containsKey("dismissAction")) data["dismissAction"]?.jsonPrimitive?.contentOrNull else ""
        if (dismissAction == "w2e_trigger") {
            //update popup params
            if (showingMeterPopup) {
                showingMeterPopup = false
                AdmonMediation.instance.mediation.mediationData.incNumW2eDoneFromPopupForDay()
            }
        }else if (dismissAction != "close") {
            Logger.w("Feature:", "Invalid key passed for dismiss action in rv after reward")
        }
    }
    private fun canShowRvAfterRewardPopup(): Boolean {

        // Both meter flags are reset on every call, so state from an earlier request cannot carry
        // over.
        this.showMeterPopup = false
        this.showingMeterPopup = false
        if (this.isMeterPopupEnabled) {
            if (AdmonMediation.instance.mediation.mediationData.popupShownPuzzleGap <= 0 &&
                AdmonMediation.instance.mediation.mediationData.numW2eDoneFromPopupForDay < rvAfterRewardRuntime.dailyPopupGrantLimit
            ) {
                // Example: popupGapPuzzle 2 sets the gap to 3, so three onPuzzleClear calls bring
                // it back to 0 before the meter popup can be granted again.
                AdmonMediation.instance.mediation.mediationData.popupShownPuzzleGap = rvAfterRewardRuntime.popupGapPuzzle + 1
                showMeterPopup = true
                showingMeterPopup = true
                return true
            }
        }

        // With no meter popup granted, the popup shows only if the watch-button-only flag is set.
        return this.isW2eAdButtonOnlyEnabled
    }

    private fun getRvAfterRewardPopupType(): Int {

        // Codes: 1 or 2 for the meter popup, 3 or 4 for watch-button-only, -1 for none.
        if (showMeterPopup) {
            showMeterPopup = false

            //meter popup: 1 or 2 depending on the meter UI switch
            return if (rvAfterRewardRuntime.uiMeterSwitch == 1) 1 else 2
        }
        val type = if (this.isW2eAdButtonOnlyEnabled) {//watch button only: 3 or 4 depending on the watch button UI switch
            if (rvAfterRewardRuntime.uiWatchButtonSwitch == 1) 3 else 4
        } else -1
        return type
    }

    fun isFeatureEnabled(): Boolean = this.isMeterPopupEnabled || this.isW2eAdButtonOnlyEnabled


    fun getRvAfterRewardData(data: JsonObject): JsonObject {
        return if (isFeatureEnabled())
            try {
                // The input is copied into a new map, so the caller's object is never changed, and
                // any exception falls back to the original data.
                val jsonData: MutableMap<String, JsonElement> = data.toMutableMap()
                // canShowRvAfterRewardPopup must be called before getRvAfterRewardPopupType,
                // because it sets the showMeterPopup flag that the type depends on.
                jsonData["rvAfterPopup"] = JsonPrimitive(canShowRvAfterRewardPopup())
                jsonData["rvAfterPopupType"] = JsonPrimitive(getRvAfterRewardPopupType())
                JsonObject(jsonData)

            } catch (e: Exception) {
                Logger.e("Feature:", "RVAfterReward error in sending json data", e)
                data
            }
        else
            data
    }

    fun getSessionData(data: JsonObject): JsonObject {
        return if (isFeatureEnabled())
            try {
                val rvAfterRewardObj = buildJsonObject {
                    put("rvAfterRewardMultipliers", JsonArray(rvAfterRewardRuntime.bonusRewardMultipliers.map { multiplier -> JsonPrimitive(multiplier) }))
                    put("rvAfterNeedleSpeed", JsonPrimitive(rvAfterRewardRuntime.bonusNeedleSpeed))
                    // Cross delay and button-only close go out as 0 unless the delayed cross
                    // button was made eligible during initialize.
                    put("rvAfterCrossDelay", JsonPrimitive(if (isDelayedCrossButtonEnabled) rvAfterRewardRuntime.crossDelay else 0))
                    put("rvAfterOnlyButtonClose", JsonPrimitive(if (isDelayedCrossButtonEnabled) rvAfterRewardRuntime.onlyButtonClose else 0))
                    put("rvAfterCoinGrantAnim", JsonPrimitive(rvAfterRewardRuntime.coinGrantAnimation))
                    put("rvAfterButtonPulsation", JsonPrimitive(rvAfterRewardRuntime.w2eButtonPulsation))
                 }

                // The settings sit under a single rvAfterReward key, and any other keys in the
                // input are kept.
                val jsonData: MutableMap<String, JsonElement> = data.toMutableMap()
                jsonData["rvAfterReward"] = rvAfterRewardObj

                JsonObject(jsonData)
            } catch (e: Exception) {
                Logger.e("Feature:", "RVAfterReward error in sending session data", e)
                data
            }
        else data
    }
}
