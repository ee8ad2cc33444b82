/*
 * Decides whether an interstitial ad may be shown, based on main-puzzle clears and the time since
 * the last interstitial, under an experiment variant and remote runtime settings. initialize
 * stores last week's puzzle details, loads the runtime for the variant and payer status, and then
 * runs updateEligibility, which turns the feature on and computes the 7-day averages.
 * onPuzzleClear and resetParameters update the counters under a lock on the instance. saveData and
 * loadData carry the counters between sessions as one JSON string under "itAdsPer".
 */
package `in`.mellavo.admon.feature.itAdsPersonalisation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.util.Locale
import kotlin.math.floor

class ItAdsPersonalisation : FeatureInterface {

    private val itAdsPersonalisationRuntime = ItAdsPersonalisationRuntime()
    /**
     * Mean main-puzzle clears per active day over the window, e.g. 21 clears over 5 active days
     * gives 4.2.
     */
    private var avgPuzClearsLast7Days = 0.0
    private var dauDaysInLast7Days = 0
    private var numPuzzleCompleteSinceInterstitial = 0
    /**
     * Timestamp from MediationUtil.getCurrentTimestamp, set by resetParameters;
     * canShowInterstitialAd compares it against the cool-down time.
     */
    private var lastItPlacementShowTime: Long = 0L
    private var totalPuzzleClearLast7Days: Long = 0
    private var puzzleClearedToday = 0
    /**
     * Set to true only in updateEligibility, and no shown code sets it back to false; most public
     * methods return early while it is false.
     */
    private var isFeatureEnabled = false
    private var avgClearTimeLast7Days = 0.0
    /**
     * Latches to true once today's clears pass the floor of the 7-day average, and nothing here
     * sets it back to false.
     */
    private var isAvgPuzzleLimitReached = false

    /**
     * The window runs from midnight seven days back to midnight one day back. details.first is the
     * clear count, and details.second is divided by it to give an average clear time.
     */
    private suspend fun prepareCalculationData() {
        val endDay = MediationUtil.getDMinusNthDayMidnightTimestamp(1)
        val startDay = MediationUtil.getDMinusNthDayMidnightTimestamp(7)
        val details =
            AdmonMediation.instance.featureController.historicalClient.getPuzzleClearDetailsLastNDays(
                startDay,
                endDay,
                "main"
            )
        totalPuzzleClearLast7Days = details.first
        dauDaysInLast7Days =
            AdmonMediation.instance.featureController.historicalClient.getDauDaysLastNDays(
                startDay,
                endDay
            )
        // Both averages guard against a zero divisor and fall back to 0.0. A 0.0 average makes any
        // single clear today exceed the limit.
        avgPuzClearsLast7Days =
            if (dauDaysInLast7Days == 0) 0.0 else (totalPuzzleClearLast7Days.toDouble()).div(
                dauDaysInLast7Days.toDouble()
            )
        avgClearTimeLast7Days =
            if (totalPuzzleClearLast7Days == 0L) 0.0 else (details.second).toDouble().div(
                totalPuzzleClearLast7Days.toDouble()
            )
        // puzzleClearedToday comes from loadData, so loadData must run before updateEligibility
        // for this check to see today's count. For example, an average of 4.2 floors to 4, and 5
        // clears today sets the latch.
        if (puzzleClearedToday > floor(avgPuzClearsLast7Days)) {
            isAvgPuzzleLimitReached = true
        }
    }

    /**
     * The checks run in a fixed order. A disabled feature always blocks, and the
     * frequency-increase latch returns true without looking at interval or cool-down.
     */
    fun canShowInterstitialAd(): Boolean {
        if (!isFeatureEnabled) {
            Logger.d(
                "Feature:", "itAdPersonalisation: feature not eligible"
            )
            return false
        }
        if (itAdsPersonalisationRuntime.getFrequencyIncSwitch() && isAvgPuzzleLimitReached) {
            Logger.d(
                "Feature:",
                "itAdPersonalisation: frequency inc switch is on and user cleared more puzzles than average"
            )
            return true
        }
        val currentTime = MediationUtil.getCurrentTimestamp()
        Logger.d(
            "Feature:",
            "itAdPersonalisation: num puzzle cleared since IT: $numPuzzleCompleteSinceInterstitial last IT show time: $lastItPlacementShowTime current time: $currentTime"
        )
        // With the logic switch on, either condition is enough; otherwise both are needed. With
        // interval 3 and cool-down 60000, three clears 30000 after the last show pass the first
        // branch but fail the second.
        if (itAdsPersonalisationRuntime.getFrequencyLogicSwitch()) {
            if ((numPuzzleCompleteSinceInterstitial >= itAdsPersonalisationRuntime.getPuzzleInterval() || currentTime - lastItPlacementShowTime >= itAdsPersonalisationRuntime.getCoolDownTime())) {
                return true
            }
        } else {
            if (numPuzzleCompleteSinceInterstitial >= itAdsPersonalisationRuntime.getPuzzleInterval() && currentTime - lastItPlacementShowTime >= itAdsPersonalisationRuntime.getCoolDownTime()) {
                return true
            }
        }
        return false
    }

    /**
     * The map is copied with toMutableMap, so the caller's object is left unchanged. When enabled,
     * an empty object is added under "itAdsPersonalisation".
     */
    fun getSessionData(data: JsonObject): JsonObject {
        if (!isFeatureEnabled) {
            return data
        }

        Logger.d(
            "Feature:",
            "itAdPersonalisation: sending eligibility to game"
        )
        val itAdsPer = buildJsonObject {

        }
        return data.toMutableMap().apply { this["itAdsPersonalisation"] = itAdsPer }.run {
            JsonObject(this)
        }
    }

    /**
     * Fetches the same 7-day details that prepareCalculationData fetches again later, and hands
     * them to the runtime before loadRuntime runs.
     */
    override suspend fun initialize() {
        Logger.d("Feature:", "itAdPersonalisation: initialize")
        val endDay = MediationUtil.getDMinusNthDayMidnightTimestamp(1)
        val startDay = MediationUtil.getDMinusNthDayMidnightTimestamp(7)
        val details =
            AdmonMediation.instance.featureController.historicalClient.getPuzzleClearDetailsLastNDays(
                startDay,
                endDay,
                "main"
            )
        itAdsPersonalisationRuntime.puzzleData = details
        // If no runtime loads, the method stops here, eligibility is never evaluated and the
        // feature stays disabled.
        if (!loadRuntime()) return
        updateEligibility()

        // Eligibility is tracked at most once a day, on the first session. Paired values are
        // packed into single fields with '@' separators.
        if (AdmonMediation.instance.applicationData.firstSessionOfTheDay && isFeatureEnabled) {
            TrackingManager.instance.track(
                "ad_tracking_max",
                "it_personalization",
                "eligibility",
                "$avgClearTimeLast7Days@$totalPuzzleClearLast7Days",
                dauDaysInLast7Days.toString(),
                "${itAdsPersonalisationRuntime.getPuzzleInterval()}@${itAdsPersonalisationRuntime.getCoolDownTime()}",
                "${itAdsPersonalisationRuntime.getFrequencyLogicSwitch()}@${itAdsPersonalisationRuntime.getFrequencyIncSwitch()}"
            )
        }
    }

    fun loadData(data: JsonObject?) {
        if (data == null) return
        try {
            // The stored value is itself a JSON string, so it is read as a primitive's content and
            // then parsed again.
            val itAdsPer = data["itAdsPer"]
            itAdsPer?.jsonPrimitive?.contentOrNull?.let { itAdsPerStr ->
                val itAdsPerData = Json.parseToJsonElement(itAdsPerStr).jsonObject

                // Missing or non-numeric fields fall back to zero. If parsing throws partway,
                // fields already assigned keep their new values and the rest keep their old ones.
                numPuzzleCompleteSinceInterstitial =
                    itAdsPerData["numPuzzleCompleteSinceInterstitial"]?.jsonPrimitive?.intOrNull
                        ?: 0

                lastItPlacementShowTime =
                    itAdsPerData["lastItPlacementShowTime"]?.jsonPrimitive?.longOrNull
                        ?: 0L

                puzzleClearedToday =
                    itAdsPerData["puzzleClearedToday"]?.jsonPrimitive?.intOrNull ?: 0

                // if it is first session of the day, reset puzzle clear count
                if (AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
                    puzzleClearedToday = 0
                }

                Logger.d(
                    "Feature:",
                    "itAdPersonalisation: load data: last session data num puzzle cleared: $numPuzzleCompleteSinceInterstitial " +
                            "last IT show time: $lastItPlacementShowTime puzzle cleared today: $puzzleClearedToday"
                )
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "itAdPersonalisation: exception in loading data $e")
        }
    }

    /**
     * Variant 0 is the control group and loads nothing. Variants 1 to 3 choose a payer or
     * non-payer runtime name.
     */
    override fun loadRuntime(): Boolean {
        val experimentVariant =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_it_personalization")
        if (experimentVariant == 0) {
            Logger.d(
                "Feature:", "itAdPersonalisation: Feature in control"
            )
            return false
        }
        val runtimeName = when (experimentVariant) {
            1 -> if (AdmonMediation.instance.applicationData.payerStatus) "admon_it_personalisation_payer_var1_new" else "admon_it_personalisation_non_payer_var1_new"
            2 -> if (AdmonMediation.instance.applicationData.payerStatus) "admon_it_personalisation_payer_var2_new" else "admon_it_personalisation_non_payer_var2_new"
            3 -> if (AdmonMediation.instance.applicationData.payerStatus) "admon_it_personalisation_payer_var3_new" else "admon_it_personalisation_non_payer_var3_new"
            else -> ""
        }

        val itAdsPersonalisationVariant =
            AdmonMediation.instance.admonConfig.getRuntime(runtimeName)
        val isRuntimeLoaded = itAdsPersonalisationRuntime.loadRuntimes(itAdsPersonalisationVariant)
        // The health check gets the load result, the raw runtime and the parsed runtime's string
        // form.
        FeatureHealth.checkRuntime(
            "ItAdsPersonalisation", isRuntimeLoaded, itAdsPersonalisationVariant, itAdsPersonalisationRuntime.toString()
        )
        return isRuntimeLoaded
    }

    /**
     * Counting happens on a background executor, so the counters may change after this method
     * returns.
     */
    fun onPuzzleClear(puzzleType: String) {
        if (!isFeatureEnabled) return

        ExecutorUtil.launchDefault({
            // Lowercases the type and strips everything but a to z, so "Main_Puzzle 2" becomes
            // "mainpuzzle". Any type containing "main" is counted.
            val puzzleTypeFinal =
                puzzleType.lowercase(Locale.ROOT).replace(Regex("[^a-z]"), "")
            if (puzzleTypeFinal.contains("main")) synchronized(this@ItAdsPersonalisation) {
                numPuzzleCompleteSinceInterstitial += 1
                puzzleClearedToday += 1
                // The !isAvgPuzzleLimitReached guard makes the frequency-increase event fire only
                // on the first crossing.
                if (itAdsPersonalisationRuntime.getFrequencyIncSwitch() && puzzleClearedToday > floor(
                        avgPuzClearsLast7Days
                    ) && !isAvgPuzzleLimitReached
                ) {
                    isAvgPuzzleLimitReached = true
                    TrackingManager.instance.track(
                        "ad_tracking_max",
                        "it_personalization",
                        "user_frequency_increase",
                        totalPuzzleClearLast7Days.toString(),
                        dauDaysInLast7Days.toString(),
                        puzzleClearedToday.toString(),
                        ""
                    )
                }
            }
        })
    }

    fun resetParameters() {
        if (!isFeatureEnabled) return

        // Counters reset only for interstitials shown from the main puzzle; other placements leave
        // the interval and cool-down running.
        if (!AdmonMediation.instance.applicationData.itViewCallFromMainPuzzle) return

        synchronized(this) {
            numPuzzleCompleteSinceInterstitial = 0
            lastItPlacementShowTime = MediationUtil.getCurrentTimestamp()
        }

        // The save runs outside the synchronized block and persists the new counters right away,
        // so a restart keeps the reset.
        AdmonMediation.instance.featureController.saveData()
    }

    fun saveData(data: MutableMap<String, String>): MutableMap<String, String> {
        try {
            // Takes the three counters as one consistent snapshot under the same lock the counter
            // updates use. Writes into the caller's map and returns that same map.
            val itAdsData = synchronized(this) { buildJsonObject {
                put(
                    "numPuzzleCompleteSinceInterstitial",
                    JsonPrimitive(numPuzzleCompleteSinceInterstitial)
                )

                put(
                    "lastItPlacementShowTime",
                    JsonPrimitive(lastItPlacementShowTime)
                )

                put(
                    "puzzleClearedToday",
                    JsonPrimitive(puzzleClearedToday)
                )

            } }
            data["itAdsPer"] = itAdsData.toString()

            // Reads the fields again outside the lock, so the logged values may differ from the
            // saved snapshot.
            Logger.d(
                "Feature:",
                "itAdPersonalisation: save data: last session data num puzzle cleared: " +
                        "$numPuzzleCompleteSinceInterstitial last IT show time: $lastItPlacementShowTime puzzle cleared today: $puzzleClearedToday"
            )
        } catch (e: Exception) {
            Logger.e("Feature:", "itAdPersonalisation: exception in saving data $e")
        }
        return data
    }

    /**
     * The only thing that makes the user ineligible is an active inorganic interstitial runtime.
     * denominator and den carry the reason and the flag to the health report.
     */
    override suspend fun updateEligibility() {
        var isEligible = true
        val denominator = StringBuilder()
        val den = StringBuilder()

        if (AdmonMediation.instance.admonConfig.getIsAnyInorganicItRuntimesActive()) {
            Logger.d(
                "Feature:",
                "itAdPersonalisation: user is eligible for any inorganic IT runtimes, do not start the feature"
            )
            denominator.append("in_organic_active")
            den.append(AdmonMediation.instance.admonConfig.getIsAnyInorganicItRuntimesActive())
            isEligible = false
        }

        FeatureHealth.checkEligibility(
            "ItAdsPersonalisation", isEligible, denominator.toString(), den.toString()
        )
        if (!isEligible) return
        // The flag is set before prepareCalculationData, so averages are computed only for
        // eligible users and stay zero otherwise.
        isFeatureEnabled = true

        prepareCalculationData()
    }

}
