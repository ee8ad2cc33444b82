/*
 * Decides once per day which ad-backed puzzle flows a user gets, and which tile numbers each flow
 * uses, then adds them to the session payload. initialize stores the week's clear count in the
 * runtime. It then calls loadRuntime to pick the experiment variant and have the runtime parse its
 * config. Only on the first session of the day, and only if that parse succeeded, does it set the
 * three flow flags through updateEligibility and track an eligibility event. getSessionData reads
 * those flags and the runtime's tile lists, so it only sends tile arrays after initialize has set
 * the flags.
 */
package `in`.mellavo.admon.feature.wordMasterWithAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import kotlin.math.round

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

class WordMasterWithAds : FeatureInterface {
    /**
     * These three flags are set only by updateEligibility; while they are false, getSessionData
     * sends no tile array for that flow.
     */
    private var isUserEligibleForGatedFlow = false
    private var isUserEligibleForDoubleRewardFlow = false
    private var isUserEligibleForAutoTriggerFlow = false

    private val wordMasterWithAdsRuntime = WordMasterWithAdsRuntime()

    /**
     * Set by initialize from loadRuntime, and required by every flag in updateEligibility.
     */
    private var runtimesParsedCorrectly: Boolean = false
    /**
     * Set to true once a non-control variant is read; nothing in this class sets it back to false.
     */
    private var featureEnabled: Boolean = false

    /**
     * On the first session of the day, returns a copy of data with a "wordMasterWithAds" entry;
     * any exception while building it logs and returns data unchanged.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        if(AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
            try {
                val wordMasterJson = buildJsonObject {
                    if (!featureEnabled) {
                        // Returning from the builder leaves an empty object, which is still
                        // attached under "wordMasterWithAds".
                        return@buildJsonObject
                    }
                    // Tile numbers are only sent for the flows the user is eligible for
                    if (isUserEligibleForGatedFlow) {
                        val gtn = wordMasterWithAdsRuntime.getGateTileNumbers()
                        put("gtn", buildJsonArray {
                            gtn.forEach { value -> add(value) }
                        })
                    }

                    if (isUserEligibleForDoubleRewardFlow) {
                        val drtn = wordMasterWithAdsRuntime.getDoubleTileNumbers()
                        put("drtn", buildJsonArray {
                            drtn.forEach { value -> add(value) }
                        })
                    }

                    if (isUserEligibleForAutoTriggerFlow) {
                        val attn = wordMasterWithAdsRuntime.getAutoTriggerTileNumbers()
                        put("attn", buildJsonArray {
                            attn.forEach { value -> add(value) }
                        })
                    }
                }

                // JsonObject is read-only, so the entries are copied into a mutable map; an
                // existing "wordMasterWithAds" entry is replaced.
                val beforeDataMap = data.toMutableMap()
                beforeDataMap["wordMasterWithAds"] = wordMasterJson

                val afterJson = JsonObject(beforeDataMap)
                return afterJson
            } catch(e: Exception) {
                Logger.e("Feature:", "wordMaster: error in sending session data", e)
                return data
            }
        }
       return data
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "wordMaster: initialize")

        val yesterdayMidnightTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(1)
        val sevenDaysAgoMidnightTimestamp = MediationUtil.getDMinusNthDayMidnightTimestamp(7)

        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val result = historicalClient.getPuzzleClearDetailsLastNDays(sevenDaysAgoMidnightTimestamp, yesterdayMidnightTimestamp, "main")
        // Must run before loadRuntime, because loadRuntimes divides this total by DAU days when it
        // works out the clear bucket.
        wordMasterWithAdsRuntime.setTotalPuzzleClears(result.first.toLong())

        runtimesParsedCorrectly = loadRuntime()

        // On later sessions of the day the flags are not set here and no eligibility event is
        // tracked.
        if(AdmonMediation.instance.applicationData.firstSessionOfTheDay && runtimesParsedCorrectly) {
            updateEligibility()

            TrackingManager.instance.track(
                "ad_tracking_max",
                "word_master",
                "eligibility",
                wordMasterWithAdsRuntime.getGateTileNumbers().joinToString("@"),
                wordMasterWithAdsRuntime.getDoubleTileNumbers().joinToString("@"),
                "${round(wordMasterWithAdsRuntime.clearsPerDauDays * 100.0) / 100.0}@${wordMasterWithAdsRuntime.clearBucket}",
                wordMasterWithAdsRuntime.getAutoTriggerTileNumbers().joinToString("@")
            )
        }
    }

    override fun loadRuntime(): Boolean {
        // Variant 0 is control: it returns false and leaves featureEnabled false, so
        // getSessionData attaches an empty object.
        val whichVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_word_master")
        if(whichVariant == 0) {
            Logger.d("Feature:", "wordMaster: Feature in control")
            return false
        }

        featureEnabled = true

        // Variants 1 and 2 each read their own runtime string.
        val runtimeKey = if(whichVariant == 1) "admon_word_master_var1" else if(whichVariant == 2) "admon_word_master_var2" else ""
        val runtimes = AdmonMediation.instance.admonConfig.getRuntime(runtimeKey)

        val runtimesLoadedCorrectly = wordMasterWithAdsRuntime.loadRuntimes(runtimes)
        // Reports the parse result together with the raw runtime string and the parsed values from
        // the runtime's toString.
        FeatureHealth.checkRuntime(
            "WordMasterWithAds",
            runtimesLoadedCorrectly,
            runtimes,
            "$wordMasterWithAdsRuntime"
        )
        return runtimesLoadedCorrectly
    }

    /**
     * A flow is eligible when the parse succeeded, its minimum day is not -1 and calendarDay has
     * reached it; with gateLogicMinDiff 3, day 2 gives false and day 3 gives true.
     */
    override suspend fun updateEligibility() {
        val failureReason = StringBuilder()

        val failureTag = StringBuilder()

        val calendarDay = AdmonMediation.instance.applicationData.calendarDay

        isUserEligibleForGatedFlow =
            (runtimesParsedCorrectly && wordMasterWithAdsRuntime.gateLogicMinDiff != -1 && (calendarDay >= wordMasterWithAdsRuntime.gateLogicMinDiff))
        isUserEligibleForDoubleRewardFlow =
            (runtimesParsedCorrectly && wordMasterWithAdsRuntime.doubleLogicMinDiff != -1 && (calendarDay >= wordMasterWithAdsRuntime.doubleLogicMinDiff))
        isUserEligibleForAutoTriggerFlow =
            (runtimesParsedCorrectly && wordMasterWithAdsRuntime.autoTriggerLogicMinDiff != -1 && (calendarDay >= wordMasterWithAdsRuntime.autoTriggerLogicMinDiff))

        // The user counts as eligible if any one of the three flows passes; a failure reason is
        // recorded only when none do.
        val isEligible = isUserEligibleForGatedFlow || isUserEligibleForDoubleRewardFlow || isUserEligibleForAutoTriggerFlow
        if (!isEligible) {
            failureReason.append("not_eligible_any_flow")
            failureTag.append(false)
        }

        FeatureHealth.checkEligibility(
            "WordMasterWithAds",
            isEligible,
            failureReason.toString(),
            failureTag.toString()
        )

    }


}
