/*
 * Decides whether the letter-reveal feature is on for this user and adds that decision to session
 * data. initialize runs four steps in order, each stopping the run on failure: loadRuntime picks a
 * runtime string from the experiment variant and payer segment, prepareData computes seven-day
 * averages from history, parseRuntimes hands those averages to the runtime, and updateEligibility
 * sets featureEnabled. getSessionData later reads featureEnabled and the parsed runtime, so it
 * only adds the feature's fields once parsing has succeeded.
 */
package `in`.mellavo.admon.feature.w2eLetterRevealV2

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class W2eLetterRevealV2: FeatureInterface {
    private val w2eLetterRevealV2Runtime = W2eLetterRevealV2Runtime()
    /**
     * Stays null until prepareData runs; parseRuntimes refuses to parse while it is null.
     */
    private var preloadedData: W2eLetterRevealV2PreloadedData? = null
    /**
     * Only updateEligibility changes this, and getSessionData reads it.
     */
    private var featureEnabled = false
    private var runtimeString: String? = null

    /**
     * Returns the input unchanged when the runtimes are unparsed or building throws; otherwise it
     * returns a copy with a "w2eLetterRevealV2" object, which holds runtime fields only when the
     * feature is enabled.
     */
    fun getSessionData(data : JsonObject): JsonObject {
        return if (w2eLetterRevealV2Runtime.areRuntimesParsedCorrectly) {
            try {
                val jsonObj = buildJsonObject {
                    put("fe", JsonPrimitive(featureEnabled))
                }
                val extObj = if (featureEnabled) {
                    w2eLetterRevealV2Runtime.getJsonObject() ?: emptyMap()
                } else emptyMap()

                val jsonData = data.toMutableMap()
                // With map plus, keys in extObj override "fe" on a clash, and any existing
                // "w2eLetterRevealV2" entry in data is replaced.
                jsonData["w2eLetterRevealV2"] = JsonObject(jsonObj + extObj)
                JsonObject(jsonData)
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
                data
            }
        } else {
            data
        }
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "w2eLetterRevealV2: initialize")
        // prepareData and parsing are skipped for control users or an unloadable runtime, so
        // featureEnabled keeps its prior value.
        if(!loadRuntime()){
            return
        }
        preloadedData = prepareData()
        if(!parseRuntimes()){
            return
        }
        updateEligibility()
    }

    override fun loadRuntime() :Boolean {
        val runtimeVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("w2e_letter_reveal_v2")
        // Variant 0 is the control group, so no runtime is fetched.
        if (runtimeVariant == 0) {
            Logger.d("Feature:", "w2eLetterRevealV2: Feature in control")
            return false
        }

        val segment = if (AdmonMediation.instance.applicationData.payerStatus) "payer" else "non_payer"

        // For example, a payer in variant 2 reads key "w2e_letter_reveal2_payer_var2".
        val runtimeKey = when (runtimeVariant) {
            1 -> "w2e_letter_reveal2_${segment}_var1"
            2 -> "w2e_letter_reveal2_${segment}_var2"
            3 -> "w2e_letter_reveal2_${segment}_var3"
            else -> ""
        }
        runtimeString = AdmonMediation.instance.admonConfig.getRuntime(runtimeKey)
        // A null runtime string is loaded as an empty string, not skipped.
        val runtimeStatus = w2eLetterRevealV2Runtime.loadRuntimes(runtimeString ?: "")
        // Health is reported here only on failure, whereas parseRuntimes reports every result.
        if(!runtimeStatus){
             FeatureHealth.checkRuntime(
                "W2eLetterRevealV2",
                runtimeStatus,
                runtimeString ?: "null",
                w2eLetterRevealV2Runtime.toString()
            )
        }
        return runtimeStatus
    }

    private suspend fun prepareData() : W2eLetterRevealV2PreloadedData {
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        // The window runs from midnight seven days back to midnight one day back.
        val startDayTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(7L)
        val endDayTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(1L)
        val dauDaysInLast7Days = historicalClient.getDauDaysLastNDays(startDayTimestamp, endDayTimestamp)
        val numberOfW2eInLast7Days = historicalClient.getImpsCountLastNDays(-1, startDayTimestamp, endDayTimestamp, 3).toInt()
        val numberOfMainPuzzleClears = historicalClient.getPuzzleClearDetailsLastNDays(
            startDayTimestamp,
            endDayTimestamp,
            "main"
        ).first.toLong()
        val avgWalletBalance = historicalClient.getAvgWalletBalanceLastNDays(startDayTimestamp, endDayTimestamp).toDouble()
        // Averages are per active day, so 14 impressions over 4 active days gives 3.5, and zero
        // active days gives 0.0 rather than dividing by zero.
        val avgImpsLast7Days = if (dauDaysInLast7Days > 0) numberOfW2eInLast7Days.toDouble().div(dauDaysInLast7Days) else 0.0
        // The interstitial average is derived from main-puzzle clears, not from an impression
        // count.
        val avgInterstitialCountLast7Days = if (dauDaysInLast7Days > 0) numberOfMainPuzzleClears.toDouble().div(dauDaysInLast7Days) else 0.0
        return W2eLetterRevealV2PreloadedData(
            avgWalletBalanceLast7Days = avgWalletBalance,
            avgImpsLast7Days = avgImpsLast7Days,
            avgInterstitialLast7Days = avgInterstitialCountLast7Days
        )
    }

    private fun parseRuntimes() : Boolean {
        // Returns false without a health report if prepareData has not run.
        val parseStatus = w2eLetterRevealV2Runtime.parseRuntimes(preloadedData ?: return false)
        FeatureHealth.checkRuntime(
            "W2eLetterRevealV2",
            parseStatus,
            runtimeString ?: "null",
            w2eLetterRevealV2Runtime.toString()
        )
        return parseStatus
    }

    override suspend fun updateEligibility() {
        // Every check runs even after one fails, so all failure reasons are collected.
        var eligibilityStatus = true
        val failureReason = StringBuilder()
        val failureDetails = StringBuilder()

        val runtimes = w2eLetterRevealV2Runtime.getW2eLetterRevealV2Runtimes()
        if (runtimes == null) {
            failureReason.append("runtime_invalid")
            failureDetails.append("runtime_data_null")
            FeatureHealth.checkEligibility(
                "W2eLetterRevealV2",
                false,
                failureReason.toString(),
                failureDetails.toString()
            )
            featureEnabled = false
            return
        }

        val ddCalendarDays = AdmonMediation.instance.applicationData.calendarDay
        // For example, calendarDay 3 with minDiff 5 fails with details "3@5".
        val minCalendarDays = runtimes.minDiff
        // A min diff of -1 also makes the user ineligible.
        if(minCalendarDays == -1 || ddCalendarDays < minCalendarDays) {
            eligibilityStatus = false
            failureReason.append("calendar_day")
            failureDetails.append("$ddCalendarDays@$minCalendarDays")
        }

        val walletBalanceCap = runtimes.walletBalanceCap
        val avgWalletBalanceLast7Days = w2eLetterRevealV2Runtime.getAvgWalletBalanceLast7Days()
        // A cap of -1 turns this check off; an average of 1200.0 against a cap of 1000 fails, and
        // if both checks fail the reason reads "calendar_day@wallet_balance_cap".
        if(walletBalanceCap != -1 && avgWalletBalanceLast7Days > walletBalanceCap) {
            eligibilityStatus = false
            if(failureReason.isNotEmpty()) {
                failureReason.append("@")
                failureDetails.append("@")
            }
            failureReason.append("wallet_balance_cap")
            failureDetails.append("$avgWalletBalanceLast7Days@$walletBalanceCap")
        }

        FeatureHealth.checkEligibility(
            "W2eLetterRevealV2",
            eligibilityStatus,
            failureReason.toString(),
            failureDetails.toString()
        )
        // Set only after every check, so a partial result is never exposed.
        featureEnabled = eligibilityStatus
    }

}
