/*
 * Decides whether an interstitial ad may be shown, using a per-user frequency rule. initialize()
 * reads a feature flag, an experiment variant and the payer status to pick a runtime config and
 * loads it into the model. It then computes seven-day puzzle-clear averages from the historic
 * client, and only after that sets isFeatureEnabled. Until then canUserViewItAd returns false and
 * onPuzzleClear and resetParameters do nothing. onPuzzleClear counts main-puzzle clears,
 * canUserViewItAd compares that count and the elapsed time with the model's interval and cooldown,
 * and resetParameters restarts both after a show. getSessionData and loadData carry the counter
 * and the last show time across sessions as JSON.
 */
package `in`.mellavo.admon.features.itAdsPersonalisation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.math.floor

internal class ItAdsPersonalisationController() {
    internal final val itAdsPersonalisationModel: ItAdsPersonalisationModel = ItAdsPersonalisationModel()

    /**
     * Timestamp of the last counted show, in the unit of MediationUtil.getCurrentTimestamp. A
     * value of 0 makes the elapsed time huge, so the cooldown check passes at once.
     */
    private var lastItPlacementShowTime: Long = 0L

    /**
     * Incremented on a background coroutine and reset in resetParameters, both under the lock on
     * this instance.
     */
    private var numPuzzleCompleteSinceInterstitial: Int = 0

    private var isFeatureEnabled: Boolean = false

    /**
     * resetParameters only acts while this is true, and clears it afterwards, so each show must be
     * flagged again.
     */
    private var itViewCallFromMainPuzzle: Boolean = false

    /**
     * Only initialize reads this, so it must be set before initialize; setting it later does not
     * turn off an already enabled feature.
     */
    private var isAnyInorganicItRuntimesActive: Boolean = false

    private var isAvgPuzzleLimitReached: Boolean = false

    private var avgPuzClearsLast7Days: Double = 0.0
    private var avgClearTimeLast7Days: Double = 0.00
    private var totalPuzzleClearLast7Days: Long = 0L
    private var dauDaysInLast7Days: Int = 0

    /**
     * The seven-day window runs from the midnight seven days back to the midnight one day back, so
     * today is left out. Today's count is a separate query with start and end both at today's
     * midnight.
     */
    private suspend fun prepareCalculationData() {
        val todayMidNightTimeStamp = MediationUtil.getTodayMidNightTimeStampLocalMs()
        val dMinus1dayTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(1)
        val dMinus7DayTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestampLocalMs(7)
        val pairData = AdmonMediation.getInstance().featureController.getHistoricClient().getPuzzleClearDetailsLastNDays(
            dMinus7DayTimeStamp,
            dMinus1dayTimeStamp,
            "main"
        )
        val todayClearPuzzleCount = AdmonMediation.getInstance()
            .featureController
            .getHistoricClient()
            .getPuzzleClearDetailsLastNDays(
                todayMidNightTimeStamp,
                todayMidNightTimeStamp,
                "main"
            ).first

        // pairData.first is the clear count; pairData.second is divided by it below to give
        // avgClearTimeLast7Days.
        totalPuzzleClearLast7Days = pairData.first

        dauDaysInLast7Days = AdmonMediation.getInstance()
            .featureController
            .getHistoricClient()
            .getDauDaysLastNDays(
                dMinus7DayTimeStamp,
                dMinus1dayTimeStamp
            )

        // Example: 21 clears over 3 active days gives 7.0. With no active days the average is 0.0,
        // so any clear today exceeds it.
        avgPuzClearsLast7Days = if(dauDaysInLast7Days!=0)
            totalPuzzleClearLast7Days / dauDaysInLast7Days.toDouble()
        else
            0.0


        avgClearTimeLast7Days = if(totalPuzzleClearLast7Days!=0L)
            pairData.second / totalPuzzleClearLast7Days.toDouble()
        else
            0.0

        // Example: an average of 6.5 floors to 6, so 7 clears today sets the flag. Nothing in this
        // class sets it back to false.
        if(todayClearPuzzleCount > floor(avgPuzClearsLast7Days))
            isAvgPuzzleLimitReached = true
    }

    private fun sendFeatureEligibility() {
        AdmonMediation.getInstance().admonConfig.makeGameCall("mediationObj", "updateItAdPersonalisationStatus", "")
    }

    fun canUserViewItAd() : Boolean {

        if(!isFeatureEnabled) {
            Logger.d("mediation log: itAdPersonalisation: feature not eligible")
            return false
        }

        // With frequencyIncSwitch on and today's clears above the average, the interval and
        // cooldown checks are skipped.
        if(itAdsPersonalisationModel.frequencyIncSwitch)
        {
            if (isAvgPuzzleLimitReached)
            {
                Logger.d("mediation log: itAdPersonalisation: frequency inc switch is on and user cleared more puzzles than average")
                return true
            }
        }

        val currentTimestamp = MediationUtil.getCurrentTimestamp()
        Logger.d("mediation log: itAdPersonalisation: num puzzle cleared since IT: " + numPuzzleCompleteSinceInterstitial + " last IT show time: " + lastItPlacementShowTime + " current time: " + currentTimestamp)
        // With frequencyLogicSwitch on, either condition is enough; with it off, both are needed.
        // Example: interval 3 and cooldown 60000, with 3 clears 10000 after the last show, passes
        // the first rule but not the second.
        if(itAdsPersonalisationModel.frequencyLogicSwitch)
        {
            if(numPuzzleCompleteSinceInterstitial >= itAdsPersonalisationModel.puzzleInterval || (currentTimestamp-lastItPlacementShowTime >= itAdsPersonalisationModel.coolDownTime))
                return true
        }
        else {
            if (numPuzzleCompleteSinceInterstitial >= itAdsPersonalisationModel.puzzleInterval && (currentTimestamp - lastItPlacementShowTime >= itAdsPersonalisationModel.coolDownTime))
                return true
        }

        return false
        
    }

    /**
     * Uses the same keys that loadData reads back.
     */
    fun getSessionData(): String {
        return buildJsonObject {
            put("numPuzzleCompleteSinceInterstitial", JsonPrimitive(numPuzzleCompleteSinceInterstitial))
            put("lastItPlacementShowTime", JsonPrimitive(lastItPlacementShowTime))
        }.toString()
    }

    suspend fun initialize() {
        val enableFeatureAdmon = AdmonMediation.getInstance().admonConfig.featureFlags["itAdsPer"]
        if(enableFeatureAdmon == null || enableFeatureAdmon == false) {
            Logger.d("mediation log: itAdPersonalisation: Feature not enabled in game" )
            return //admon flag not true, do not start feature
        }

        if(isAnyInorganicItRuntimesActive) {
            Logger.d("mediation log: itAdPersonalisation: user is eligible for any inorganic IT runtimes, do not start the feature" )
            return
        }

        val currentExperimentVariant = AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_it_personalization")

        // Only variants 1 to 3 choose a runtime key, and payer status picks the payer or non-payer
        // one.
        if(currentExperimentVariant==0) {
            Logger.d("mediation log: itAdPersonalisation: Feature in control")
            return
        }

        var runtimeKeyToUse = ""
        if (currentExperimentVariant==1) {
            //select if payer or non payer
            if(AdmonMediation.getInstance().featureController.getHistoricClient().getUserPayerStatus())
                runtimeKeyToUse = "admon_it_personalisation_payer_var1"
            else
                runtimeKeyToUse = "admon_it_personalisation_non_payer_var1"
        }
        else if (currentExperimentVariant==2) {
            if(AdmonMediation.getInstance().featureController.getHistoricClient().getUserPayerStatus())
                runtimeKeyToUse = "admon_it_personalisation_payer_var2"
            else
                runtimeKeyToUse = "admon_it_personalisation_non_payer_var2"
        }
        else if (currentExperimentVariant==3) {
            if(AdmonMediation.getInstance().featureController.getHistoricClient().getUserPayerStatus())
                runtimeKeyToUse = "admon_it_personalisation_payer_var3"
            else
                runtimeKeyToUse = "admon_it_personalisation_non_payer_var3"
        }


        val runtimeSelected = AdmonMediation.getInstance().admonConfig.getRuntime(runtimeKeyToUse)
        // If the runtime fails to parse, the method returns before isFeatureEnabled is set, so the
        // feature stays off.
        if(itAdsPersonalisationModel.loadRuntimes(runtimeSelected) == false) {
            Logger.d("mediation log: itAdPersonalisation: Runtimes not parsed correctly")
            return
        }


        //data ready at this stage
        sendFeatureEligibility()
        // This must finish before isFeatureEnabled is set, because onPuzzleClear and
        // canUserViewItAd read the averages it fills in.
        prepareCalculationData()

        // The eligibility counter is only tracked in the first session of the day. Paired values
        // are joined with '@'.
        if (AdmonMediation.getInstance().featureController.getHistoricClient().getUserCurrDaySessionCount() == 1) {
            AdmonMediation.getInstance().admonConfig.trackCounter("ad_tracking_max", "it_personalization"
                ,"user_eligibility",
                "" + avgClearTimeLast7Days + "@" + totalPuzzleClearLast7Days, "" + dauDaysInLast7Days, "" + itAdsPersonalisationModel.puzzleInterval + "@" + itAdsPersonalisationModel.coolDownTime, ""+itAdsPersonalisationModel.frequencyLogicSwitch+"@"+itAdsPersonalisationModel.frequencyIncSwitch
            )
        }

        isFeatureEnabled = true
    }

    fun loadData(sessionDataString: String?) {
        // An invalid string leaves the current values as they are. Missing keys fall back to 0,
        // and text that is not a JSON object makes the parse throw.
        if(MediationUtil.isStringValid(sessionDataString) == false) return
        val sessionDataObject = Json.parseToJsonElement(sessionDataString.orEmpty()).jsonObject
        numPuzzleCompleteSinceInterstitial = sessionDataObject["numPuzzleCompleteSinceInterstitial"]?.jsonPrimitive?.int ?: 0
        lastItPlacementShowTime = sessionDataObject["lastItPlacementShowTime"]?.jsonPrimitive?.long ?: 0L
        Logger.d("mediation log: itAdPersonalisation: last session data num puzzle cleared: " + numPuzzleCompleteSinceInterstitial + " last IT show time: " + lastItPlacementShowTime)
    }

    fun onPuzzleClear(puzzleType: String) {
        if(isFeatureEnabled == false) return

        // The count runs on a background coroutine, so a canUserViewItAd call made right after may
        // not see the new clear yet.
        CoroutineManager.launchDefault {
            //ensure same name to the main puzzle
            val mainPuzzleNames = puzzleType.lowercase()
                .replace(Regex("[^a-z]"), "")
                .contains(
                    "main"
                )

            if (mainPuzzleNames) {
                synchronized(this@ItAdsPersonalisationController) { numPuzzleCompleteSinceInterstitial++ }

                val todayMidNightTimeStamp = MediationUtil.getTodayMidNightTimeStampLocalMs()

                val todayClearPuzzleCount = AdmonMediation.getInstance()
                    .featureController
                    .getHistoricClient()
                    .getPuzzleClearDetailsLastNDays(todayMidNightTimeStamp, 
                                        todayMidNightTimeStamp, "main").first

                if(itAdsPersonalisationModel.frequencyIncSwitch)
                {
                    // The counter is tracked only on the first crossing, since the flag then stays
                    // true. If initialize already set the flag, this event is never tracked.
                    if(todayClearPuzzleCount > floor(avgPuzClearsLast7Days) && !isAvgPuzzleLimitReached)
                    {
                        isAvgPuzzleLimitReached = true
                        AdmonMediation.getInstance().admonConfig.trackCounter("ad_tracking_max", "it_personalization",
                            "user_frequency_increase",
                            ""+totalPuzzleClearLast7Days, ""+dauDaysInLast7Days ,""+todayClearPuzzleCount, "")
                    }
                }
            }
        }
    }

    /**
     * The caller is expected to call setItViewCallFromMainPuzzle(true) before a show, so that only
     * those shows restart the counter and cooldown.
     */
    fun resetParameters() {
        if(isFeatureEnabled == false) return

        if(itViewCallFromMainPuzzle == false) return

        synchronized(this) {
            numPuzzleCompleteSinceInterstitial = 0
            lastItPlacementShowTime = MediationUtil.getCurrentTimestamp()
        }
        itViewCallFromMainPuzzle = false
    }

    fun setIsAnyInorganicItRuntimesActive(activeStatus: Boolean) {
        isAnyInorganicItRuntimesActive = activeStatus
    }

    fun setItViewCallFromMainPuzzle(status: Boolean) {
        itViewCallFromMainPuzzle = status

    }

}
