/*
 * Runs a consent-popup feature for the bright SDK. initialize picks a runtime config by experiment
 * variant, which fills the lateinit brightSdkModel. It then checks the feature switch and restores
 * counters that are stored as one JSON PersistedData string under the "BRD_DATA" key of Settings.
 * From those counters it works out whether the user may see an auto-surfaced popup, and tells the
 * game through featureListeners. Lifecycle, wallet, puzzle, popup and opt-in callbacks update the
 * in-memory counters and send tracking counters. Opted-in users get a timer that fires one ILRD
 * tracking event per day. initialize must succeed before anything else does real work, because
 * saveData needs the stored settings and each method that reads brightSdkModel returns early while
 * featureEligibility is false.
 */
package `in`.mellavo.admon.feature.brightSdk

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import com.russhwolf.settings.Settings

internal class BrightSdkController {

    /**
     * Shape of the "BRD_DATA" JSON. Its defaults are what loadData falls back to when nothing is
     * stored, and what delUnwantedDataInControl writes for every field it does not keep. Note that
     * canShowFirstTimePopup defaults to true here, while the in-memory field starts as false.
     */
    @Serializable
    private data class PersistedData(
        val canShowFirstTimePopup: Boolean = true,
        val walletBalanceResurfacingVal: Long = -1,
        val puzzleClearCountForResurfacing: Int = 0,
        val popupFreqDayCountForResurfacing: Int = 0,
        val autoSurfacePopupCountOfTheDay: Int = 0,
        val autoSurfacePopupLifeTimeCount: Int = 0,
        val puzzleGapControllerCountOfTheDay: Int = 0,
        val coinGrantIdx: Int = 0,
        val coinDeductIdx: Int = 0,
        val popupShownOnQuestCenter: Boolean = false,
        val ilrdTrackingFiredToday: Boolean = false,
        val ilrdTrackingScheduleTime: Long = -1
    )

    //persisted data
    private var canShowFirstTimePopup = false
    /**
     * -1 means there is no pending wallet-balance resurfacing. A positive value is the low balance
     * that armed it.
     */
    private var walletBalanceResurfacingVal = -1L
    /**
     * Counts puzzles cleared since the last reset. Puzzle-gap resurfacing arms once this exceeds
     * the configured gap.
     */
    private var puzzleClearCountForResurfacing = 0
    /**
     * Counts first sessions of a day since the last reset. It is compared with the popupFreqDay
     * config.
     */
    private var popupFreqDayCountForResurfacing = 0
    /**
     * Counts auto-surface popups viewed today. It is reset on the first session of each day and
     * checked against maxPopupPerDay.
     */
    private var autoSurfacePopupCountOfTheDay = 0
    /**
     * Counts every auto-surface popup viewed except the first-time popup. It is compared with the
     * lifetime cap, and it is one of only two fields that survive the control variant's cleanup.
     */
    private var autoSurfacePopupLifeTimeCount = 0
    /**
     * Counts puzzles cleared since the last auto-surface view. It is set to gap+1 at the start of
     * each day, so the first auto-trigger of a day is not held back by the puzzle gap.
     */
    private var puzzleGapControllerCountOfTheDay = 0
    /**
     * Index into the grant value list. It is clamped to the last entry when read, so values past
     * the end reuse the final price.
     */
    private var coinGrantIdx = 0
    /**
     * Index into the deduct value list. It is clamped in the same way as coinGrantIdx.
     */
    private var coinDeductIdx = 0
    /**
     * Set once an opt-in is accepted from the quest center. After that shouldSurfaceBrightSDKOnQC
     * returns false.
     */
    private var popupShownOnQuestCenter = false
    /**
     * Together with ilrdTrackingScheduleTime, this limits the ILRD event to one firing per day
     * boundary.
     */
    private var ilrdTrackingFiredToday = false
    /**
     * Timestamp at which the current ILRD timer was scheduled, or -1 when none. Comparing its day
     * bucket with today's bucket decides whether to fire or reset.
     */
    private var ilrdTrackingScheduleTime = -1L

    /**
     * The result of computeAutoSurfacingEligibility. It is recomputed at setup and on the first
     * resume of a new day.
     */
    private var isEligibleForAutoSurfacing = true
    /**
     * This flag and the next two are the resurfacing triggers. They are not persisted; they are
     * rebuilt from the counters above.
     */
    private var canShowForWalletBalanceResurfacing = false
    private var canShowForPuzzleGapResurfacing = false
    private var canShowForPopUpFreqDaysResurfacing = false

    /**
     * Stays false until the feature switch passes. It is cleared again if SDK init fails, and
     * every public entry point checks it first.
     */
    var featureEligibility = false
        private set
    /**
     * Assigned only in loadRuntimes, after the control-variant return. Reading it before then
     * throws.
     */
    private lateinit var brightSdkModel: BrightSdkModel

    private var initDone = false
    private var isUserOptedIn = false
    /**
     * Records where the currently open popup came from. Opt-in and cash callbacks read it, and
     * most popup outcomes reset it to "".
     */
    private var popupDisplaySource = ""
    private var popupDisplayReason = ""
    /**
     * Set by computeAutoSurfacingEligibility and reported with the init_callback counter. It stays
     * -1.0 if an earlier gate returns before the session-time step.
     */
    private var avgMaxSession = -1.0
    /**
     * -1 until the first onAppResume seeds it from applicationData.calendarDay. It then tracks the
     * latest day index seen.
     */
    private var currentCalendarDay = -1
    private var settings: Settings? = null
    private var trackingTimer: Job? = null

    // check and update if feature is eligible
    private suspend fun checkAndUpdateFeatureEligibility(settings: Settings) {
        // Eligibility currently depends only on the feature switch. The reason and count strings
        // are passed to FeatureHealth with "@" as the value separator.
        var isEligible: Boolean
        var eligibilityReasons = ""
        var eligibilityCounts = ""

        //feature switch check
        isEligible = brightSdkModel.featureSwitch
        if (!isEligible) {
            Logger.d("Feature:", "bright sdk: feature switch is off")
            eligibilityReasons += "feature_switch"
            eligibilityCounts += "off@"
        }

        FeatureHealth.checkEligibility(
            "BrightSdk",
            isEligible,
            eligibilityReasons,
            eligibilityCounts,
        )
        // update feature eligibility
        if(!isEligible) {
            return
        }
        // Set before setupFeatureState on purpose, because saveData and
        // sendAutoSurfacingStatusToGame both return early while it is false.
        featureEligibility = true
        // setup feature state based on data persisted on disk
        setupFeatureState(settings)
    }

    // update if runtimes are correct
    private fun loadRuntimes(settings: Settings?): Boolean {
        // Variant 0 is control and stops here. Variant 2 uses the set2 runtime, and any other
        // value, 1 included, uses set1.
        val experimentVariant =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_bright_sdk")
        if (experimentVariant == 0) {
            // In control, stored data is trimmed but brightSdkModel is never assigned. initialize
            // therefore returns before eligibility is set, and initDone stays false, so a later
            // initialize call tries again.
            delUnwantedDataInControl(settings)
            Logger.d("Feature:", "bright sdk: Feature in control, returning")
            return false
        }

        var runtime = AdmonMediation.instance.admonConfig.getRuntime("admon_bright_sdk_set1")
        if (experimentVariant == 2) {
            runtime = AdmonMediation.instance.admonConfig.getRuntime("admon_bright_sdk_set2")
        }
        brightSdkModel = BrightSdkModel()
        val isSuccess = brightSdkModel.loadRuntimes(runtime)

        // Reports the load result along with the raw runtime and the parsed model to
        // FeatureHealth, whether or not loading succeeded.
        FeatureHealth.checkRuntime("BrightSdk", isSuccess, runtime, brightSdkModel.toString())

        return isSuccess
    }

    /**
     * Resets every stored field to its PersistedData default except the lifetime auto-trigger
     * count and the quest-center flag. For example, stored {coinGrantIdx=4,
     * autoSurfacePopupLifeTimeCount=2} becomes {coinGrantIdx=0, autoSurfacePopupLifeTimeCount=2,
     * canShowFirstTimePopup=true}.
     */
    private fun delUnwantedDataInControl(settings: Settings?) {
        // keep only lifetime auto trigger popup count and quest center flag
        if (settings?.hasKey("BRD_DATA") == true) {
            try {
                val dataString = settings.getString("BRD_DATA", "")
                if (dataString.isEmpty()) {
                    return
                }
                val persistedDataLF: PersistedData = Json.decodeFromString<PersistedData>(
                    PersistedData.serializer(),
                    dataString
                )
                val persistedDataFinal: PersistedData = PersistedData(
                    autoSurfacePopupLifeTimeCount = persistedDataLF.autoSurfacePopupLifeTimeCount,
                    popupShownOnQuestCenter = persistedDataLF.popupShownOnQuestCenter
                )
                settings.putString(
                    "BRD_DATA", Json.encodeToString(
                        PersistedData.serializer(),
                        persistedDataFinal
                    )
                )
            } catch (e: Exception) {
                // If the stored JSON cannot be decoded or rewritten, the key is removed entirely
                // rather than left unreadable.
                settings.remove("BRD_DATA")
            }
        }
    }

    // setup data for feature based on persisted data on disk
    private suspend fun setupFeatureState(settings: Settings?) {
        // Keeps settings for saveData, which dereferences it with !!. Any saveData call therefore
        // has to come after this assignment.
        this.settings = settings
        val isUserPayer =
            AdmonMediation.instance.featureController.historicalClient.userPayerStatus
        Logger.d("Feature:", "bright sdk: Feature eligible")
        // load persisted data
        loadData(this.settings!!)
        // On the first session of a day, today's popup count resets. For example, a gap config of
        // 3 sets the puzzle-gap counter to 4, so the check 4 <= 3 fails and that cap does not
        // block.
        if (AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
            autoSurfacePopupCountOfTheDay = 0
            puzzleGapControllerCountOfTheDay =
                (if (isUserPayer) brightSdkModel.payerPuzzleGapController else brightSdkModel.nonPayerPuzzleGapController) + 1
            saveData()
        }
        // Runs after loadData so it compares against the restored ILRD flags, and before any timer
        // is scheduled.
        checkAndUpdateIlrdData()

        // get if user is opted in or not and other sdk init data
        val isInitSuccess =
            AdmonMediation.instance.featureController.featurePlatform.initBrightSdk()
        // eligibility is cleared, but initialize still sets initDone afterwards, so it will not
        // retry init in this instance.
        if (!isInitSuccess) {
            // if bright sdk init is not successful then disable the feature
            featureEligibility = false
            return
        }
        isUserOptedIn =
            AdmonMediation.instance.featureController.featurePlatform.userOptInStatusForBrightSdk

        // Must finish before the branch below, which reads isEligibleForAutoSurfacing, and before
        // the tracking call, which reports avgMaxSession.
        computeAutoSurfacingEligibility()

        val interactionCount =
            if (isUserPayer) brightSdkModel.payerSessionDauDays else brightSdkModel.nonPayerSessionDauDays
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "init_callback",
            if (isUserOptedIn) "opt_in" else "opt_out",
            interactionCount.toString() + "@" + avgMaxSession,
            "", "", "", ""
        )

        if (isUserOptedIn) {
            checkAndScheduleTrackingTimer()
        } else {
            if (!isEligibleForAutoSurfacing) {
                sendAutoSurfacingStatusToGame(false)
            }
            // The first-time popup is reported directly here. checkAndSendAutoTriggerPopupUpdate
            // returns early while canShowFirstTimePopup is true, so it cannot send this.
            if (canShowFirstTimePopup && isEligibleForAutoSurfacing) {
                sendAutoSurfacingStatusToGame(true)
            }
            // determine which resurfacing is correct
            val walletBalanceThreshold =
                if (isUserPayer) brightSdkModel.payerWalletBalanceThreshold else brightSdkModel.nonPayerWalletBalanceThreshold
            // Keeps a stored low balance only while it is still below the current threshold. For
            // example, with a threshold of 100, a stored 40 arms the flag, and a stored -1 keeps
            // -1 with the flag off. If the threshold is lowered to 30, a stored 40 resets to -1.
            if (walletBalanceThreshold >= 0 && (walletBalanceResurfacingVal <= 0 || walletBalanceResurfacingVal < walletBalanceThreshold)) {
                canShowForWalletBalanceResurfacing = walletBalanceResurfacingVal > 0
            } else {
                walletBalanceResurfacingVal = -1
                canShowForWalletBalanceResurfacing = false
            }

            val puzzleGapForResurfacing =
                if (isUserPayer) brightSdkModel.payerPuzzleGapForResurfacing else brightSdkModel.nonPayerPuzzleGapForResurfacing
            // The flag arms once the count strictly exceeds the gap. For example, gap 5 with 6
            // clears arms it, and gap 5 with 5 clears does not. A negative gap disables this
            // trigger.
            if (puzzleGapForResurfacing >= 0 && puzzleGapForResurfacing < puzzleClearCountForResurfacing) {
                canShowForPuzzleGapResurfacing = true
            }

            val popupFreqDay =
                if (isUserPayer) brightSdkModel.payerPopupFreqDay else brightSdkModel.nonPayerPopupFreqDay
            // Counts one per first session of the day. With popupFreqDay 3, the third counted day
            // sets the flag, and a value of 0 or below disables it.
            if (AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
                popupFreqDayCountForResurfacing += 1
            }
            canShowForPopUpFreqDaysResurfacing =
                popupFreqDay > 0 && popupFreqDayCountForResurfacing >= popupFreqDay

            // Called last, so the resurfacing flags computed above are all in place when the caps
            // are evaluated.
            checkAndSendAutoTriggerPopupUpdate()
        }
    }

    /**
     * timerDuration is in the same unit as ilrdActiveTime and is scaled by 1000 before scheduling.
     * A value of 0 or below means use the full ilrdActiveTime.
     */
    private fun checkAndScheduleTrackingTimer(timerDuration: Long = -1) {
        if(!featureEligibility) return
        if(!isUserOptedIn) return
        if(ilrdTrackingFiredToday) return
        try {
            // Cancelling first keeps at most one pending timer. Repeated resume or opt-in calls
            // therefore replace the timer rather than stack a second one.
            trackingTimer?.cancel()
            trackingTimer = null
            Logger.d("Feature:", "bright sdk: scheduleTrackingTimer for ilrd")
            // Recording the schedule time lets the callback, and checkAndUpdateIlrdData on a later
            // launch, tell whether the day bucket has changed.
            ilrdTrackingScheduleTime = MediationUtil.getCurrentTimestamp()
            var timeLeftDurationMilliSeconds = if(timerDuration > 0L) timerDuration else brightSdkModel.ilrdActiveTime.toLong()
            timeLeftDurationMilliSeconds *= 1000L

            trackingTimer = ExecutorUtil.scheduleTask({
                // Both timestamps are floored to a multiple of DAY_UNIX_TIME_INTERVAL. With
                // interval I, a time of 2.5I gives 2I, so two times compare equal only when they
                // fall in the same bucket.
                val todayMidNightTimestamp = (MediationUtil.getCurrentTimestamp() / MediationConstants.DAY_UNIX_TIME_INTERVAL) * MediationConstants.DAY_UNIX_TIME_INTERVAL
                val lastIlrdScheduleMidnightTimestamp = (ilrdTrackingScheduleTime / MediationConstants.DAY_UNIX_TIME_INTERVAL) * MediationConstants.DAY_UNIX_TIME_INTERVAL
                Logger.d("Feature:", "bright sdk: checkAndScheduleTrackingTimer todayMidNightTimestamp $todayMidNightTimestamp lastIlrdScheduleMidnightTimestamp $lastIlrdScheduleMidnightTimestamp")
                if(todayMidNightTimestamp == lastIlrdScheduleMidnightTimestamp) {
                    fireIlrdTracking()
                    ilrdTrackingFiredToday = true
                    saveData()
                } else {
                    // new day has already started, reset the timer for remaining time from today
                    val timeLeft = brightSdkModel.ilrdActiveTime - (MediationUtil.getCurrentTimestamp() - todayMidNightTimestamp)
                    if(timeLeft > 0L) {
                        Logger.d("Feature:", "bright sdk: scheduleTrackingTimer for ilrd time left $timeLeft")
                        checkAndScheduleTrackingTimer(timeLeft)
                    }
                }
            }, timeLeftDurationMilliSeconds)
        } catch (e: Exception) {
            Logger.e("Feature:", "bright sdk: checkAndScheduleTrackingTimer exception", e)
        }
    }

    private fun fireIlrdTracking() {
        if(!featureEligibility) return
        Logger.d("Feature:", "bright sdk: fireIlrdTracking")
        val countryCode = AdmonMediation.instance.admonConfig.countryCode()
        // The revenue is sent as a string. It is "-1" when the country is unknown ("" or "-").
        // Otherwise it is the value mapped to the upper-cased country code, or the default when
        // that code has no entry.
        val estimatedRevenue = if (countryCode.isEmpty() || countryCode == "-") "-1" else {
            (FeatureConstants.BRIGHT_SDK_COUNTRY_TO_REV_MAP[countryCode.uppercase()] ?: FeatureConstants.BRIGHT_SDK_DEFAULT_REV_IN_CENTS).toString()
        }
        AdmonMediation.instance.admonConfig.trackCounter(
            "bright_ilrd",
            "",
            "",
            "",
            "",
            "",
            estimatedRevenue,
            "",
            ""
        )
    }

    // compute if user falls in eligible criteria
    private suspend fun computeAutoSurfacingEligibility(calendarDayParam: Int = -1) {
        // The gates run in a fixed order and the first one that fails sets the flag false and
        // returns. The order is: install age or puzzle progress, then geo, then days with session
        // data, then average max session length.
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val isUserPayer = historicalClient.userPayerStatus

        // A non-negative parameter overrides the day from applicationData. onAppResume passes the
        // freshly computed day, because applicationData may still hold the day the app started on.
        val calendarDay = if (calendarDayParam >= 0) calendarDayParam else AdmonMediation.instance.applicationData.calendarDay

        // Determine minDiff and minPuzzle based on payer status
        val minDiff = if (isUserPayer) brightSdkModel.payerMinDiff else brightSdkModel.nonPayerMinDiff
        val minPuzzle = if (isUserPayer) brightSdkModel.payerMinPuzzle else brightSdkModel.nonPayerMinPuzzle

        // Check if user has played enough diffs (days since install) OR solved enough puzzles
        val isDiffEligible = minDiff != -1 && calendarDay >= minDiff
        val isPuzzleEligible = historicalClient.puzzleNumber != -1 && historicalClient.puzzleNumber >= minPuzzle

        if (!(isDiffEligible || isPuzzleEligible)) {
            isEligibleForAutoSurfacing = false
            Logger.d("Feature:", "bright sdk: auto-surfacing ineligible: minDiff($calendarDay < $minDiff) & minPuzzle(${historicalClient.puzzleNumber} < $minPuzzle) both failed")
            return
        }

        // check if user's geo is eligible
        val countryCode = AdmonMediation.instance.admonConfig.countryCode()
        // An entry of "-1" allows every geo. Otherwise the lower-cased country code must be in the
        // list, so the list entries have to be lower case to match.
        if (!brightSdkModel.eligibleGeos.contains("-1") && !brightSdkModel.eligibleGeos.contains(
                countryCode.lowercase()
            )
        ) {
            isEligibleForAutoSurfacing = false
            Logger.d("Feature:", "bright sdk: auto-surfacing ineligible: geo $countryCode not eligible")
            return
        }

        //check for session time eligibility
        val currentTimestamp = MediationUtil.getCurrentTimestamp()
        val todayMidnightTimestampLocal = (currentTimestamp / MediationConstants.DAY_UNIX_TIME_INTERVAL) * MediationConstants.DAY_UNIX_TIME_INTERVAL
        Logger.d("Feature:", "bright sdk: auto-surfacing todayMidnightTimestampLocal $todayMidnightTimestampLocal")
        // Counts days with session data from 0 up to the start of today's bucket, so today's own
        // partial session is left out.
        val daysSessionTimeEligible: Int = historicalClient.getSessionDataDayCount(0, todayMidnightTimestampLocal)
        if(daysSessionTimeEligible < brightSdkModel.minEligibleSessionTimeDays) {
            isEligibleForAutoSurfacing = false
            Logger.d("Feature:", "bright sdk: auto-surfacing ineligible: session days insufficient $daysSessionTimeEligible < ${brightSdkModel.minEligibleSessionTimeDays}")
            return
        }


        // Determine day count and threshold based on payer status
        val daysSessionTimeCount = if (isUserPayer) brightSdkModel.payerSessionDauDays else brightSdkModel.nonPayerSessionDauDays
        val sessionTimeThreshold = if (isUserPayer) brightSdkModel.payerSessionTimeThreshold else brightSdkModel.nonPayerSessionTimeThreshold
        //session time eligible
        avgMaxSession = historicalClient.getAvgMaxSessionDuration(daysSessionTimeCount, 0, todayMidnightTimestampLocal)
        if (avgMaxSession < sessionTimeThreshold) {
            isEligibleForAutoSurfacing = false
            Logger.d("Feature:", "bright sdk: auto-surfacing ineligible: avg max session $avgMaxSession < threshold $sessionTimeThreshold")
            return
        }

        isEligibleForAutoSurfacing = true
        Logger.d("Feature:", "bright sdk: auto-surfacing eligible for the session")
    }

    private fun checkAndUpdateIlrdData() {
        val todayMidNightTimestamp = (MediationUtil.getCurrentTimestamp() / MediationConstants.DAY_UNIX_TIME_INTERVAL) * MediationConstants.DAY_UNIX_TIME_INTERVAL
        // A negative schedule time maps to -1, so the reset condition below cannot fire when no
        // timer was ever scheduled.
        val lastIlrdScheduleMidnightTimestamp = if(ilrdTrackingScheduleTime < 0) -1L else (ilrdTrackingScheduleTime / MediationConstants.DAY_UNIX_TIME_INTERVAL) * MediationConstants.DAY_UNIX_TIME_INTERVAL
        Logger.d("Feature:", "bright sdk: checkAndUpdateIlrdData todayMidNightTimestamp $todayMidNightTimestamp lastIlrdScheduleMidnightTimestamp $lastIlrdScheduleMidnightTimestamp")
        // Clears the fired flag only when the last schedule fell in an earlier bucket. For
        // example, scheduled at 5I+10 with today at 7I gives 5I < 7I, so the flag resets and a
        // timer can run again today.
        if(lastIlrdScheduleMidnightTimestamp > 0 && lastIlrdScheduleMidnightTimestamp < todayMidNightTimestamp && ilrdTrackingFiredToday) {
            Logger.d("Feature:", "bright sdk: checkAndUpdateIlrdData reset params for ilrd since it's a new day based on UTC midnight")
            ilrdTrackingFiredToday = false
            ilrdTrackingScheduleTime = -1
        }
    }

    // load data from disk into memory
    private fun loadData(settings: Settings) {
        try {
            val dataString = settings.getString("BRD_DATA", "")
            // An empty or missing key loads PersistedData defaults, which sets
            // canShowFirstTimePopup to true for a fresh user. A decode error leaves the in-memory
            // defaults in place and only logs it.
            val persistedData = if(dataString.isNotEmpty()) Json.decodeFromString<PersistedData>(
                PersistedData.serializer(),
                dataString
            ) else PersistedData()

            canShowFirstTimePopup = persistedData.canShowFirstTimePopup
            walletBalanceResurfacingVal = persistedData.walletBalanceResurfacingVal
            puzzleClearCountForResurfacing = persistedData.puzzleClearCountForResurfacing
            popupFreqDayCountForResurfacing = persistedData.popupFreqDayCountForResurfacing
            autoSurfacePopupCountOfTheDay = persistedData.autoSurfacePopupCountOfTheDay
            autoSurfacePopupLifeTimeCount = persistedData.autoSurfacePopupLifeTimeCount
            puzzleGapControllerCountOfTheDay = persistedData.puzzleGapControllerCountOfTheDay
            coinGrantIdx = persistedData.coinGrantIdx
            coinDeductIdx = persistedData.coinDeductIdx
            popupShownOnQuestCenter = persistedData.popupShownOnQuestCenter
            ilrdTrackingFiredToday = persistedData.ilrdTrackingFiredToday
            ilrdTrackingScheduleTime = persistedData.ilrdTrackingScheduleTime

            Logger.d("Feature:", "bright sdk: data loaded: $persistedData")
        } catch (e: Exception) {
            Logger.e("Feature:", "bright sdk: loadData exception", e)
        }
    }

    // save data from memory into disk
    private fun saveData() {
        // Writes are skipped until eligibility is set, and also after init failure clears it.
        // State changed in those periods stays in memory only.
        if(!featureEligibility) return
        try {
            // Saves every persisted field from memory in one go. Counters changed by callbacks
            // that do not call saveData reach disk on the next save, for example in onAppPause.
            val persistedData = PersistedData(
                canShowFirstTimePopup = canShowFirstTimePopup,
                walletBalanceResurfacingVal = walletBalanceResurfacingVal,
                puzzleClearCountForResurfacing = puzzleClearCountForResurfacing,
                popupFreqDayCountForResurfacing = popupFreqDayCountForResurfacing,
                autoSurfacePopupCountOfTheDay = autoSurfacePopupCountOfTheDay,
                autoSurfacePopupLifeTimeCount = autoSurfacePopupLifeTimeCount,
                puzzleGapControllerCountOfTheDay = puzzleGapControllerCountOfTheDay,
                coinGrantIdx = coinGrantIdx,
                coinDeductIdx = coinDeductIdx,
                popupShownOnQuestCenter = popupShownOnQuestCenter,
                ilrdTrackingFiredToday = ilrdTrackingFiredToday,
                ilrdTrackingScheduleTime = ilrdTrackingScheduleTime
            )
            settings!!.putString(
                "BRD_DATA", Json.encodeToString(
                    PersistedData.serializer(),
                    persistedData
                )
            )
            Logger.d("Feature:", "bright sdk: data saved")
        } catch (e: Exception) {
            Logger.e("Feature:", "bright sdk: saveData exception", e)
        }
    }

    // reset resurfacing params
    private fun resetResurfacingData() {
        // Called after a confirmed opt-out. It clears every resurfacing counter and flag and
        // today's caps, but keeps the lifetime count, the first-time flag and the coin indexes.
        walletBalanceResurfacingVal = -1
        puzzleClearCountForResurfacing = 0
        popupFreqDayCountForResurfacing = 0
        autoSurfacePopupCountOfTheDay = 0
        puzzleGapControllerCountOfTheDay = 0
        canShowForWalletBalanceResurfacing = false
        canShowForPuzzleGapResurfacing = false
        canShowForPopUpFreqDaysResurfacing = false
        saveData()
    }

    // get trigger reason for the popup
    private fun getTriggerReasonForAutoSurfaceFlow(): String {
        if(!featureEligibility) return ""
        // Checks the flags in the same priority order that resetHighestPriorityResurfacingFlag
        // clears them. The reason recorded at view time is therefore the trigger that a later
        // decline or close switches off.
        return if (canShowFirstTimePopup) {
            "first_surfacing"
        } else if (canShowForWalletBalanceResurfacing) {
            "wallet_balance"
        } else if (canShowForPuzzleGapResurfacing) {
            "puzzle_gap"
        } else if (canShowForPopUpFreqDaysResurfacing) {
            "popup_freq"
        } else {
            ""
        }
    }

    private fun checkAndSendAutoTriggerPopupUpdate() {
        // Only a not-yet-opted-in user who is past the first-time popup and passed
        // computeAutoSurfacingEligibility gets an update. In every other case nothing is sent to
        // the game.
        if (!featureEligibility) return
        // don't send update while first time popup can still be shown
        if (canShowFirstTimePopup) return
        // don't send update if user is opted in
        if (isUserOptedIn) return

        // don't send update if user is not eligible for auto surfacing
        if (!isEligibleForAutoSurfacing) {
            return
        } else {
            val isUserPayer = AdmonMediation.instance.featureController.historicalClient.userPayerStatus
            var finalResult = true
            // Each cap that fails appends its tag. For example, failing lifetime and puzzle gap
            // gives "@lifetime_freq_gap@puzzle_gap", and the leading "@" is stripped further down.
            var triggerFails = "@"
            val lifeTimeCount = if (isUserPayer) brightSdkModel.payerLifetimeCapForAutoTriggers else brightSdkModel.nonPayerLifetimeCapForAutoTriggers
            // check lifetime cap for auto triggers
            if (lifeTimeCount >= 0 && lifeTimeCount <= autoSurfacePopupLifeTimeCount) {
                finalResult = false
                triggerFails += "lifetime_freq_gap@"
                Logger.d("Feature:", "bright sdk: checkAndSendAutoTriggerPopupUpdate: lifetime count limit reached - $autoSurfacePopupLifeTimeCount")
            }

            // check max popup per day for auto triggers.. this is a hard cap on auto triggers
            val maxPopupPerDay = if (isUserPayer) brightSdkModel.payerMaxPopupPerDay else brightSdkModel.nonPayerMaxPopupPerDay
            // hard cap
            if (autoSurfacePopupCountOfTheDay >= maxPopupPerDay) {
                finalResult = false
                triggerFails += "max_popup_per_day@"
                Logger.d("Feature:", "bright sdk: checkAndSendAutoTriggerPopupUpdate: max popup per day limit reached - $autoSurfacePopupCountOfTheDay")
            }

            // check if puzzle gap is satisfied for auto popup to show
            val puzzleGap = if (isUserPayer) brightSdkModel.payerPuzzleGapController else brightSdkModel.nonPayerPuzzleGapController
            // Passes only when more puzzles than the gap have been cleared since the last
            // auto-surface view. For example, gap 3 needs a count of 4.
            if (puzzleGapControllerCountOfTheDay <= puzzleGap) {
                finalResult = false
                triggerFails += "puzzle_gap"
                Logger.d("Feature:", "bright sdk: checkAndSendAutoTriggerPopupUpdate: puzzle gap controller limit reached - $puzzleGapControllerCountOfTheDay")
            }

            if (triggerFails.startsWith("@")) triggerFails = triggerFails.removeRange(0, 1)

            val autoSurfaceCounts =
                "$autoSurfacePopupLifeTimeCount@$autoSurfacePopupCountOfTheDay@$puzzleGapControllerCountOfTheDay"

            // check the resurfacing counters for popup to be triggered
            finalResult = finalResult && (canShowFirstTimePopup || canShowForWalletBalanceResurfacing || canShowForPuzzleGapResurfacing || canShowForPopUpFreqDaysResurfacing)

            // for reporting purpose send update to game
            sendAutoSurfacingStatusToGame(finalResult)
            Logger.d(
                "Feature:",
                "bright sdk: checkAndSendAutoTriggerPopupUpdate: trigger condition canShowFirstTimePopup - $canShowFirstTimePopup canShowForWalletBalanceResurfacing - $canShowForWalletBalanceResurfacing canShowForPuzzleGapResurfacing - $canShowForPuzzleGapResurfacing canShowForPopUpFreqDaysResurfacing - $canShowForPopUpFreqDaysResurfacing"
            )
            Logger.d(
                "Feature:",
                "bright sdk: checkAndSendAutoTriggerPopupUpdate: eligible to show auto trigger popup - $finalResult"
            )

            // track fail reasons
            if (!finalResult) {
                AdmonMediation.instance.admonConfig.trackCounter(
                    "ad_tracking_admon_bright",
                    "brightsdk_popup",
                    "trigger_fail",
                    triggerFails, autoSurfaceCounts, "", "", "", ""
                )
            }
        }
    }

    // whether popup can be surfaced on quest center
    fun shouldSurfaceBrightSDKOnQC(): Boolean {
        if (!featureEligibility) return false
        // The quest-center popup is offered at most once, and never to users who have already
        // opted in.
        return this.brightSdkModel.questSwitch && !popupShownOnQuestCenter && !isUserOptedIn
    }

    // function to get deduct price
    fun getCoinDeductVal(source: String): Int {
        // Returns 0 when the feature is off or the user is not opted in. It returns -1 when the
        // wallet is empty or negative.
        if (!featureEligibility || !isUserOptedIn) return 0
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val userIsPayer =historicalClient.userPayerStatus
        val currentBalance = historicalClient.walletBalance
        val deductVals = (if (userIsPayer) brightSdkModel.payerCoinDeductVal else brightSdkModel.nonPayerCoinDeductVal)
        // The index is clamped to the last entry. For example, with 3 prices and coinDeductIdx 5,
        // the price at index 2 is used. The list needs at least one entry.
        val coinDeductIdxLocal = min(coinDeductIdx, deductVals.size - 1)
        val deductVal = deductVals[coinDeductIdxLocal]
        if(currentBalance <= 0L) return -1
        // Never deducts more than the wallet holds. For example, a balance of 30 against a price
        // of 50 gives 30. Every source currently gets the same value.
        val result = min(currentBalance, deductVal.toLong()).toInt()
        return when (source) {
            "auto_surface" -> result
            "help_center" -> result
            else -> result
        }
    }

    // function to get grant price
    fun getCoinGrantVal(source: String): Int {
        // The grant applies only to users who have not opted in yet, and is 0 otherwise.
        if (!featureEligibility || isUserOptedIn) return 0

        // get base value
        val userIsPayer =
            AdmonMediation.instance.featureController.historicalClient.userPayerStatus
        val grantVals = (if (userIsPayer) brightSdkModel.payerCoinGrantVal else brightSdkModel.nonPayerCoinGrantVal)
        // The index is clamped to the last entry, the same way as in getCoinDeductVal.
        val coinGrantIdxLocal = min(coinGrantIdx, grantVals.size - 1)
        var grantVal = grantVals[coinGrantIdxLocal]

        // if quest center use it else use the default grant
        val questCoinGrantVal = if (brightSdkModel.questSwitch) brightSdkModel.coinGrantValOnQuest else 0
        // Only "quest_center" replaces the value. All other sources keep the indexed grant.
        when (source) {
            "quest_center" -> {
                grantVal = questCoinGrantVal
            }
            "auto_surface" -> {
                grantVal = grantVal
            }
            "help_center" -> {
                grantVal = grantVal
            }
        }

        return grantVal
    }

    // function to get opt in status
    val optInStatus: Boolean get() = isUserOptedIn

    // send data about eligibility to game
    private fun sendAutoSurfacingStatusToGame(canSurfaceBrightSdkOnAutoSurface: Boolean) {
        // Sends {"canShow": true|false} as a JSON string. The safe call means nothing is sent when
        // no listener is registered.
        if(!featureEligibility) return
        Logger.d("Feature:","bright sdk: sendAutoSurfacingStatusToGame: canShow - $canSurfaceBrightSdkOnAutoSurface")
        val jsonObj = buildJsonObject {
            put("canShow", JsonPrimitive(canSurfaceBrightSdkOnAutoSurface))
        }
        AdmonMediation.instance.featureListeners?.updateAutoSurfacingEligibilityForBrightSdk(Json.encodeToString(JsonObject.serializer(), jsonObj))
    }

    fun getSessionData(data: JsonObject): JsonObject {
        // Builds a new object with a "brightSdk" entry added, so the caller's map is not changed.
        // An ineligible feature returns the input as it is.
        if (!this.featureEligibility) return data
        try {
            val brightSdkData = buildJsonObject {
                put("featureEligibility", JsonPrimitive(featureEligibility))
            }
            return JsonObject(data.toMutableMap().apply {
                put("brightSdk", brightSdkData)
            })
        } catch (e: Exception) {
            Logger.e("Feature:", "noAdsPricing: error in sending session data", e)
        }
        return data
    }

    suspend fun initialize(settings: Settings) {
        // The guards run in this order: already initialized, feature disabled in config, runtime
        // load failed. Only a completed eligibility check marks init as done.
        if (initDone) return
        if (!AdmonMediation.instance.admonConfig.featureBrightSdkEnabled()) return
        if (!this.loadRuntimes(settings)) {
            return
        }
        checkAndUpdateFeatureEligibility(settings)
        initDone = true
    }

    fun onAppPause() {
        if(!featureEligibility) return
        // Saves on every pause and cancels the ILRD timer so it cannot fire in the background.
        // onAppResume schedules it again.
        saveData()
        trackingTimer?.cancel()
        trackingTimer = null
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup", "app_minimize", "", "", "", "", "", ""
        )
    }

    fun onAppResume() {
        if(!featureEligibility) return
        val todayTimestamp =
            MediationUtil.getLocalMidnightTimestampUsingUtc(AdmonMediation.instance.admonConfig.installTimestamp())
        val calendarDayLatest =
            ((MediationUtil.getLocalMidnightTimestampUsingUtc(MediationUtil.getCurrentTimestamp()) - todayTimestamp) / MediationConstants.DAY_UNIX_TIME_INTERVAL).toInt()
        Logger.d("Feature:", "bright sdk: onAppResume: calendarDay $calendarDayLatest")
        var firstSessionOfNewCurrentDay = false
        // On the first resume, the stored day is seeded from applicationData. This stops the
        // launch day itself from being treated as a new day.
        if (currentCalendarDay == -1) {
            currentCalendarDay = AdmonMediation.instance.applicationData.calendarDay
        }
        if (currentCalendarDay < calendarDayLatest) {
            currentCalendarDay = calendarDayLatest
            firstSessionOfNewCurrentDay = true
            Logger.d("Feature:", "bright sdk: onAppResume: new day")
        }

        // Capture state in local vals as this is used in ExecutorUtil.launchDefault { }
        val currentCalendarDayLocal = currentCalendarDay
        // The daily caps reset straight away, matching the reset in setupFeatureState for a first
        // session of the day. The eligibility recompute and popupFreqDay counting run inside
        // ExecutorUtil.launchDefault.
        if (firstSessionOfNewCurrentDay) {
            val isUserPayer = AdmonMediation.instance.featureController.historicalClient.userPayerStatus
            autoSurfacePopupCountOfTheDay = 0
            puzzleGapControllerCountOfTheDay =
                (if (isUserPayer) brightSdkModel.payerPuzzleGapController else brightSdkModel.nonPayerPuzzleGapController) + 1

            ExecutorUtil.launchDefault({
                computeAutoSurfacingEligibility(currentCalendarDayLocal)
                if (!isUserOptedIn) {
                    val isUserPayerLocal = AdmonMediation.instance.featureController.historicalClient.userPayerStatus
                    val popupFreqDay =
                        if (isUserPayerLocal) brightSdkModel.payerPopupFreqDay else brightSdkModel.nonPayerPopupFreqDay
                    popupFreqDayCountForResurfacing += 1
                    canShowForPopUpFreqDaysResurfacing =
                        popupFreqDay > 0 && popupFreqDayCountForResurfacing >= popupFreqDay
                    // Re-checks the caps after the day's flags change, but only for users who have
                    // not opted in.
                    checkAndSendAutoTriggerPopupUpdate()
                }
            })
        }
        // The ILRD reset runs before rescheduling. Otherwise a flag set in an earlier bucket would
        // block today's timer, which then restarts with the full ilrdActiveTime.
        checkAndUpdateIlrdData()
        checkAndScheduleTrackingTimer()
    }

    fun onCashGrant(cashGranted: Int, isGrantSuccess: Boolean) {
        if(!featureEligibility) return
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "grant",
            if (isGrantSuccess) "success" else "fail",
            cashGranted.toString(), "", "", "", ""
        )
        // The opt-in status is re-read from the platform rather than trusted from the earlier
        // opt-in callback.
        isUserOptedIn = AdmonMediation.instance.featureController.featurePlatform.userOptInStatusForBrightSdk
        // increase idx only if grant is success and user is opted in
        if (isGrantSuccess && isUserOptedIn) {
            // if popup source was quest center then don't increase idx
            if(popupDisplaySource != "quest_center") {
                coinGrantIdx++
            }
        }
        popupDisplaySource = ""
        popupDisplayReason = ""
    }

    fun onCashDeduct(cashDeducted: Int, isDeductSuccess: Boolean) {
        if(!featureEligibility) return
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "deduct",
            if (isDeductSuccess) "success" else "fail",
            cashDeducted.toString(), "", "", "", ""
        )
        isUserOptedIn = AdmonMediation.instance.featureController.featurePlatform.userOptInStatusForBrightSdk
        // increase idx only if deduct is success and user is not opted in
        if (isDeductSuccess && !isUserOptedIn) {
            // The deduct index moves forward only on a successful deduct while the user is not
            // opted in, and it is saved on a later saveData.
            coinDeductIdx++
        }
        popupDisplaySource = ""
        popupDisplayReason = ""
    }

    fun onWalletBalanceUpdate(currentWalletBalance: Long) {
        if (!featureEligibility || isUserOptedIn) return
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val isUserPayer = historicalClient.userPayerStatus
        val minWalletBalance =
            if (isUserPayer) brightSdkModel.payerWalletBalanceThreshold else brightSdkModel.nonPayerWalletBalanceThreshold
        val currentWalletBalanceFinal = historicalClient.walletBalance
        // Arms the trigger only when the new balance is both below the threshold and below the
        // balance held in historicalClient. For example, threshold 100 with a stored 120 and a new
        // 80 stores 80 and arms the trigger. A new balance of 0 stores 0 but does not arm it.
        if(minWalletBalance >= 0 && currentWalletBalance < minWalletBalance && currentWalletBalance < currentWalletBalanceFinal) {
            walletBalanceResurfacingVal = currentWalletBalance
            canShowForWalletBalanceResurfacing = walletBalanceResurfacingVal > 0
        } else if(currentWalletBalance >= minWalletBalance) {
            walletBalanceResurfacingVal = -1
            canShowForWalletBalanceResurfacing = false
        }
        Logger.d("Feature:", "bright sdk: onWalletBalanceUpdate: canShowForWalletBalanceResurfacing - $canShowForWalletBalanceResurfacing")
        checkAndSendAutoTriggerPopupUpdate()
    }

    fun onPuzzleClear(puzzleNumber: Int) {
        if (!featureEligibility || isUserOptedIn) return
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        // Ignores puzzle numbers at or below historicalClient.puzzleNumber, so replayed puzzles
        // count toward neither counter.
        if(puzzleNumber <= historicalClient.puzzleNumber) return
        puzzleClearCountForResurfacing += 1
        puzzleGapControllerCountOfTheDay += 1
        val isUserPayer = historicalClient.userPayerStatus
        val puzzleGapForResurfacing =
            if (isUserPayer) brightSdkModel.payerPuzzleGapForResurfacing else brightSdkModel.nonPayerPuzzleGapForResurfacing
        // The cap check runs only when this clear arms the puzzle-gap trigger. The daily gap
        // counter still rises on every clear.
        if(puzzleGapForResurfacing >= 0 && puzzleGapForResurfacing < puzzleClearCountForResurfacing) {
            canShowForPuzzleGapResurfacing = true
            checkAndSendAutoTriggerPopupUpdate()
        }
        Logger.d("Feature:", "bright sdk: onPuzzleClear: canShowForPuzzleGapResurfacing - $canShowForPuzzleGapResurfacing")
    }

    fun onPopUpClose(type: String, source: String) {
        if(!featureEligibility) return
        // Closing the popup pushes the current status back to the platform, opting out when the
        // user is not opted in and in otherwise. It does not change it.
        if(!isUserOptedIn) {
            AdmonMediation.instance.featureController.featurePlatform.optOutForBrightSdk()
            // Only an auto-surfaced popup uses up its trigger on close. For example, if
            // wallet-balance and puzzle-gap triggers are both armed, only the wallet one is
            // cleared.
            if(popupDisplaySource == "auto_surface") {
                resetHighestPriorityResurfacingFlag()
            }
            checkAndSendAutoTriggerPopupUpdate()
        } else {
            AdmonMediation.instance.featureController.featurePlatform.optInForBrightSdk()
        }
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "close",
            type,
            popupDisplayReason,
            "", "", "", ""
        )
        popupDisplaySource = ""
        popupDisplayReason = ""
    }

    fun onPopUpView(type: String, source: String) {
        if(!featureEligibility) return
        popupDisplaySource = source
        // For auto-surface views the reason is the highest-priority armed trigger. Other sources
        // report the source name itself.
        popupDisplayReason = if (source == "auto_surface") {
            getTriggerReasonForAutoSurfaceFlow()
        } else {
            source
        }
        // Viewing the first-time popup does not count toward the caps. Other auto-surface views
        // increase both counts and restart the puzzle gap count at 0.
        if (source == "auto_surface" && !canShowFirstTimePopup) {
            autoSurfacePopupLifeTimeCount += 1
            autoSurfacePopupCountOfTheDay += 1
            puzzleGapControllerCountOfTheDay = 0
        }
        AdmonMediation.instance.featureController.featurePlatform.notifyBrightSdkForConsentPopup()
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "view",
            type,
            popupDisplayReason,
            "", "", "", ""
        )
    }

    fun onOptInAccept(balanceUpdate: Int): Boolean {
        if (!featureEligibility) return false
        AdmonMediation.instance.featureController.featurePlatform.optInForBrightSdk()
        isUserOptedIn = AdmonMediation.instance.featureController.featurePlatform.userOptInStatusForBrightSdk
        // Success is judged by the status the platform reports after optInForBrightSdk, not by the
        // call itself.
        if (isUserOptedIn) {
            // user is opted in, no more auto surfacing
            sendAutoSurfacingStatusToGame(false)
            AdmonMediation.instance.admonConfig.trackCounter(
                "ad_tracking_admon_bright",
                "brightsdk_popup",
                "accept",
                "opt_in",
                "",
                balanceUpdate.toString(), "", "", ""
            )
            // On success popupDisplaySource is left set, and a later onCashGrant reads it to
            // decide whether to advance coinGrantIdx. The first-time flag clears only when that
            // popup was auto-surfaced.
            if(popupDisplaySource == "quest_center") {
                popupShownOnQuestCenter = true
            } else if(popupDisplaySource == "auto_surface" && canShowFirstTimePopup) {
                canShowFirstTimePopup = false
            }
            // now user is opted in, setup tracking timer for ilrd
            checkAndScheduleTrackingTimer()
        } else {
            popupDisplaySource = ""
            popupDisplayReason = ""
        }
        return isUserOptedIn
    }

    fun onOptInDecline(balanceUpdate: Int) {
        if(!featureEligibility) return
        AdmonMediation.instance.featureController.featurePlatform.optOutForBrightSdk()
        // A decline is handled the same way as a close without opt-in: the platform is set to
        // opted out, an auto-surfaced popup clears its trigger, and the caps are re-evaluated.
        if(popupDisplaySource == "auto_surface") {
            resetHighestPriorityResurfacingFlag()
        }
        checkAndSendAutoTriggerPopupUpdate()
        popupDisplaySource = ""
        popupDisplayReason = ""
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "reject",
            "opt_in",
            "",
            balanceUpdate.toString(), "", "", ""
        )
    }

    /**
     * Clears only the first armed trigger in priority order, along with the counter behind it. The
     * change is not saved here.
     */
    private fun resetHighestPriorityResurfacingFlag() {
        if(!featureEligibility) return
        when {
            canShowFirstTimePopup -> {
                canShowFirstTimePopup = false
            }
            canShowForWalletBalanceResurfacing -> {
                canShowForWalletBalanceResurfacing = false
                walletBalanceResurfacingVal = -1
            }
            canShowForPuzzleGapResurfacing -> {
                canShowForPuzzleGapResurfacing = false
                puzzleClearCountForResurfacing = 0
            }
            canShowForPopUpFreqDaysResurfacing -> {
                canShowForPopUpFreqDaysResurfacing = false
                popupFreqDayCountForResurfacing = 0
            }
        }
    }


    fun onOptOutAccept(balanceUpdate: Int): Boolean {
        if (!featureEligibility) return false
        AdmonMediation.instance.featureController.featurePlatform.optOutForBrightSdk()
        isUserOptedIn = AdmonMediation.instance.featureController.featurePlatform.userOptInStatusForBrightSdk
        // If the platform still reports opted in, the opt-out did not take effect. Only the popup
        // source and reason are cleared, and the method returns false.
        if (isUserOptedIn) {
            popupDisplaySource = ""
            popupDisplayReason = ""
        } else {
            // A confirmed opt-out stops ILRD tracking and restarts every resurfacing counter from
            // zero. The caps are checked again afterwards.
            trackingTimer?.cancel()
            trackingTimer = null
            resetResurfacingData()
            AdmonMediation.instance.admonConfig.trackCounter(
                "ad_tracking_admon_bright",
                "brightsdk_popup",
                "accept",
                "opt_out",
                "",
                balanceUpdate.toString(), "", "", ""
            )
            checkAndSendAutoTriggerPopupUpdate()
        }
        // this can be only when user don't want to optin means user wants to optout
        return !isUserOptedIn
    }

    fun onOptOutDecline(balanceUpdate: Int) {
        if (!featureEligibility) return
        // Declining the opt-out sets the platform back to opted in, and the controller's own flags
        // are left as they were.
        AdmonMediation.instance.featureController.featurePlatform.optInForBrightSdk()
        popupDisplaySource = ""
        popupDisplayReason = ""
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "reject",
            "opt_out",
            "",
            balanceUpdate.toString(), "", "", ""
        )
    }

    fun onClickOnLink(linkType: String) {
        if(!featureEligibility) return
        AdmonMediation.instance.admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "click",
            linkType,
            "", "", "", "", ""
        )
    }
}
