/*
 * Tracks whether a user may see a data-sharing consent popup, what they chose, and when the popup
 * may surface again on its own, and reports the result to the game through makeGameCall.
 * initialize must run first: it loads the runtime config into brightSdkModel, applies
 * payer-specific day, puzzle and geo rules, sets featureEligibility, restores persisted counters
 * from PrimitiveSettings and sends the first status. Nearly every public method returns early
 * while featureEligibility is false. Game events such as wallet updates, puzzle clears, popup
 * views and answers, and the daily reset update the trigger flags and counters, and
 * checkAndSendAutoTriggerPopupUpdate then recomputes the auto-surface decision. saveData writes
 * the state back under BRD_ keys, and for opted-in users a coroutine timer fires a bright_ilrd
 * counter once a daily cooldown runs out.
 */
package `in`.mellavo.admon.features.brightSdk

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import r5.PrimitiveSettings

/**
 * State lives in plain fields; the only background work is the tracking coroutine, which writes
 * ilrdTrackingCooldownLeft from Dispatchers.Default.
 */
class BrightSdkController {

    /**
     * Assigned in loadRuntimes. Every reader is behind featureEligibility or initDone, and both
     * become true only after this has been set.
     */
    private lateinit var brightSdkModel: BrightSdkModel

    /**
     * Set only once the user passes eligibility, together with featureEligibility, which is why
     * saveData can use it with !! after its own eligibility check.
     */
    private var settings: PrimitiveSettings? = null

    /**
     * Set by resetData. When it is set before initialize, checkAndUpdateFeatureEligibility applies
     * the daily reset and counts one more frequency day.
     */
    private var resetDataForTheDay = false

    /**
     * The gate for almost every public method; true only after the day-or-puzzle check and the geo
     * check both pass.
     */
    private var featureEligibility = false

    private var isUserOptedIn = false
    private var initDone = false

    /**
     * Loaded with a default of true, so a new user starts with the first-time popup pending. While
     * it is true, the resurfacing check is skipped and auto-surfaced views don't count toward the
     * caps.
     */
    private var canShowFirstTimePopup = false
    /**
     * -1 means no wallet trigger is stored; 0 may be stored but does not raise the flag.
     */
    private var walletBalanceResurfacingVal = -1L
    private var puzzleClearCountForResurfacing = 0
    private var popupFreqDayCountForResurfacing = 0
    private var autoSurfacePopupCountOfTheDay = 0

    /**
     * Puzzles cleared since the last counted auto-surfaced view today; an auto popup needs this to
     * exceed the puzzle gap controller.
     */
    private var puzzleGapControllerCountOfTheDay = 0
    /**
     * Indexes into the payer or non-payer grant and deduct tier arrays; past the end, the last
     * tier is used.
     */
    private var coinGrantIdx = 0
    private var coinDeductIdx = 0
    private var popupShownOnQuestCenter = false

    /**
     * Timestamp taken when the timer was scheduled; onAppPause measures elapsed time from here.
     */
    private var scheduledTrackingTime = -1L
    /**
     * Seconds left before the tracking counter fires; -1 means today's tracking has finished or
     * none was started.
     */
    private var ilrdTrackingCooldownLeft = -1

    private var autoSurfacePopupLifeTimeCount = 0

    /**
     * Context of the popup on screen, cleared when its flow ends; the cash handlers read the
     * source before clearing it.
     */
    private var popupDisplaySource = ""
    private var popupDisplayReason = ""

    /**
     * The three resurfacing triggers; any one of them is enough, subject to the caps in
     * checkAndSendAutoTriggerPopupUpdate.
     */
    private var canShowForWalletBalanceResurfacing = false
    private var canShowForPuzzleGapResurfacing = false
    private var canShowForPopUpFreqDaysResurfacing = false

    private var trackingTimer: Job? = null

    /**
     * Example with threshold 500 and actual balance 800: a value of 300 is stored and raises the
     * flag, while 600 clears it. A value of 300 with a balance of 200 matches neither branch and
     * leaves the state as it was. A negative threshold fails the first test and clears the trigger
     * for any value of zero or more.
     */
    fun onWalletBalanceUpdate(walletBalanceResurfacingVal: Long) {
        if (!featureEligibility) {
            return
        }

        /// Note: wallet balance is only used to show the popup on resurfacingg
        if (isUserOptedIn) {
            return
        }

        val isPayerUser = AdmonMediation.getInstance().featureController.historicClient.getUserPayerStatus()

        val walletBalanceThreshold = if (isPayerUser) {
            brightSdkModel.payerWalletBalanceThreshold
        } else {
            brightSdkModel.nonPayerWalletBalanceThreshold
        }

        val actualWalletBalance = AdmonMediation.getInstance().featureController.historicClient.walletBalance

        if (walletBalanceThreshold >= 0L && walletBalanceResurfacingVal < walletBalanceThreshold && walletBalanceResurfacingVal < actualWalletBalance) {
            this.walletBalanceResurfacingVal = walletBalanceResurfacingVal
            canShowForWalletBalanceResurfacing = walletBalanceResurfacingVal > 0L
        } else if (walletBalanceResurfacingVal >= walletBalanceThreshold) {
            this.walletBalanceResurfacingVal = -1L
            canShowForWalletBalanceResurfacing = false
        }

        /// Check and send update
        checkAndSendAutoTriggerPopupUpdate()
    }

    /**
     * Counts puzzles by the gap between the cleared number and historicClient.puzzleNumber; for
     * example, stored 40 and current 43 add 3 to both counters.
     */
    fun onPuzzleClear(currentPuzzleNumber: Int) {
        if (!featureEligibility) {
            return
        }

        /// Note: puzzle clear is only used to show the popup on resurfacingg
        if (isUserOptedIn) {
            return
        }

        val puzzleNumber = AdmonMediation.getInstance().featureController.historicClient.puzzleNumber

        // A repeat or older puzzle number adds nothing, so the counters can't go backwards.
        if (currentPuzzleNumber <= puzzleNumber) {
            return
        }

        val puzzleClearDiff = currentPuzzleNumber - puzzleNumber

        puzzleClearCountForResurfacing += puzzleClearDiff
        puzzleGapControllerCountOfTheDay += puzzleClearDiff

        val isPayerUser = AdmonMediation.getInstance().featureController.historicClient.getUserPayerStatus()

        val puzzleGapRequiredForResurfacing = if (isPayerUser) {
            brightSdkModel.payerPuzzleGapForResurfacing
        } else {
            brightSdkModel.nonPayerPuzzleGapForResurfacing
        }

        // Read as gap >= 0 and count > gap: with a gap of 5, six clears raise the flag, and a
        // negative gap never does. The flag is not cleared here, only by the reset helpers.
        if (puzzleGapRequiredForResurfacing in 0..puzzleClearCountForResurfacing - 1) {
            canShowForPuzzleGapResurfacing = true
            Logger.d("mediation log: adsSdk: bright sdk: onPuzzleClear: canShowForPuzzleGapResurfacing - $canShowForPuzzleGapResurfacing")
        }
        /// Check and send update
        checkAndSendAutoTriggerPopupUpdate()
    }

    /**
     * Records where the popup came from. For auto_surface, the reason is taken from the
     * highest-priority trigger at view time, so it is reported with the later close or answer
     * events.
     */
    fun onPopUpView(
        type: String,
        source: String,
    ) {
        if (!featureEligibility) {
            return
        }

        popupDisplaySource = source
        popupDisplayReason = if (source == "auto_surface") {
            getTriggerReasonForAutoSurfaceFlow()
        } else {
            source
        }

        // Only counted auto popups feed the lifetime and day caps. Zeroing the gap counter means
        // the next auto popup today needs more than puzzleGapController new clears.
        if (source == "auto_surface" && !canShowFirstTimePopup) {
            autoSurfacePopupLifeTimeCount += 1
            autoSurfacePopupCountOfTheDay += 1
            puzzleGapControllerCountOfTheDay = 0
        }

        AdmonMediation.getInstance().admonConfig.notifyBrightSdkForConsentPopup()
        AdmonMediation.getInstance().admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "view",
            type,
            popupDisplayReason,
            "",
            "",
        )
    }

    /**
     * Relies on isUserOptedIn as last set by the accept handlers and re-applies that choice to the
     * config.
     */
    fun onPopUpClose(
        type: String,
        source: String,
    ) {
        if (!featureEligibility) {
            return
        }

        when (isUserOptedIn) {
            true -> {
                AdmonMediation.getInstance().admonConfig.optInForBrightSdk()
            }
            false -> {
                AdmonMediation.getInstance().admonConfig.optOutForBrightSdk()
                // A dismissed auto popup uses up the trigger that caused it, so the same reason
                // doesn't surface it again right away.
                if (popupDisplaySource == "auto_surface") {
                    resetHighestPriorityResurfacingFlag()
                }
                /// Check and send update
                checkAndSendAutoTriggerPopupUpdate()
            }
        }

        // Tracking uses popupDisplayReason before the context is cleared below.
        AdmonMediation.getInstance().admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "close",
            type,
            popupDisplayReason,
            "",
            "",
        )

        popupDisplaySource = ""
        popupDisplayReason = ""
    }

    /**
     * The return value reflects the opt-in status read back from the config after the request, not
     * the request itself.
     */
    fun onOptInAccept(totalCashToClaim: Int): Boolean {
        if (!featureEligibility) {
            return false
        }

        AdmonMediation.getInstance().admonConfig.optInForBrightSdk()

        isUserOptedIn = AdmonMediation.getInstance().admonConfig.userOptInStatusForBrightSdk

        if (isUserOptedIn) {
            // Once opted in, the game is told to stop auto surfacing;
            // checkAndSendAutoTriggerPopupUpdate also returns early for opted-in users.
            sendAutoSurfacingStatusToGame(false)
            AdmonMediation.getInstance().admonConfig.trackCounter(
                "ad_tracking_admon_bright",
                "brightsdk_popup",
                "accept",
                "opt_in",
                "",
                totalCashToClaim.toString(),
                "",
            )

            // popupDisplaySource is kept on success so onCashGrant can still see quest_center.
            // Marking the quest center here makes shouldSurfaceBrightSDKOnQC return false from now
            // on.
            if (popupDisplaySource == "quest_center") {
                popupShownOnQuestCenter = true
            } else if (popupDisplaySource == "auto_surface") {
                if (canShowFirstTimePopup) {
                    canShowFirstTimePopup = false
                }
            }
        } else {
            popupDisplaySource = ""
            popupDisplayReason = ""
        }

        return isUserOptedIn
    }

    /**
     * Same consumption of the auto-surface trigger as a non-opted-in close, followed by a fresh
     * eligibility check.
     */
    fun onOptInDecline(totalCashToClaim: Int) {
        if (!featureEligibility) {
            return
        }

        AdmonMediation.getInstance().admonConfig.optOutForBrightSdk()

        if (popupDisplaySource == "auto_surface") {
            resetHighestPriorityResurfacingFlag()
        }

        /// Check and send update
        checkAndSendAutoTriggerPopupUpdate()

        popupDisplaySource = ""
        popupDisplayReason = ""

        AdmonMediation.getInstance().admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "reject",
            "opt_in",
            "",
            totalCashToClaim.toString(),
            "",
        )
    }

    /// Note: optout status is based on user choose in popup
    fun onOptOutAccept(totalCashToClaim: Int): Boolean {
        if (!featureEligibility) {
            return false
        }

        AdmonMediation.getInstance().admonConfig.optOutForBrightSdk()

        isUserOptedIn = AdmonMediation.getInstance().admonConfig.userOptInStatusForBrightSdk

        // Still opted in means the opt-out did not take, so only the popup context is dropped.
        if (isUserOptedIn) {
            popupDisplaySource = ""
            popupDisplayReason = ""
        } else {
            // Clears every trigger and the day counters. The check below then sends false, unless
            // the first-time popup is still pending, in which case it returns without sending.
            resetResurfacingData()
            AdmonMediation.getInstance().admonConfig.trackCounter(
                "ad_tracking_admon_bright",
                "brightsdk_popup",
                "accept",
                "opt_out",
                "",
                totalCashToClaim.toString(),
                "",
            )
            /// Check and send update
            checkAndSendAutoTriggerPopupUpdate()
        }

        return !isUserOptedIn
    }

    /**
     * The user keeps the opt-in, so the opt-in is applied again and no resurfacing state changes.
     */
    fun onOptOutDecline(totalCashToClaim: Int) {
        if (!featureEligibility) {
            return
        }

        AdmonMediation.getInstance().admonConfig.optInForBrightSdk()

        popupDisplaySource = ""
        popupDisplayReason = ""

        AdmonMediation.getInstance().admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "reject",
            "opt_out",
            "",
            totalCashToClaim.toString(),
            "",
        )
    }

    fun onCashGrant(
        cashGranted: Int,
        coolOff: Boolean,
    ) {
        if (!featureEligibility) {
            return
        }

        isUserOptedIn = AdmonMediation.getInstance().admonConfig.userOptInStatusForBrightSdk

        // The grant tier advances only on a cool-off grant to an opted-in user outside the quest
        // center, so the next getCoinGrantVal reads the next array entry.
        if (coolOff && isUserOptedIn && popupDisplaySource != "quest_center") {
            coinGrantIdx += 1
        }

        popupDisplaySource = ""
        popupDisplayReason = ""
    }

    fun onCashDeduct(
        cashDeducted: Int,
        coolOff: Boolean,
    ) {
        if (!featureEligibility) {
            return
        }

        isUserOptedIn = AdmonMediation.getInstance().admonConfig.userOptInStatusForBrightSdk

        // The deduct tier advances on a cool-off deduction once the user is no longer opted in.
        if (coolOff && !isUserOptedIn) {
            coinDeductIdx += 1
        }

        popupDisplaySource = ""
        popupDisplayReason = ""
    }

    fun onAppPause() {
        if (!featureEligibility) {
            return
        }

        // Subtracts the seconds elapsed since scheduling, or since local midnight if it was
        // scheduled before today. With 600 left and a pause 200 seconds later, 400 remain for
        // onAppResume.
        trackingTimer?.let {
            it.cancel()
            trackingTimer = null
            ilrdTrackingCooldownLeft -=
                (
                    MediationUtil.getCurrentTimestamp() -
                        maxOf(
                            scheduledTrackingTime,
                            MediationUtil.getTodayMidNightTimeStampLocalMs() / 1000,
                        )
                ).toInt()
        }
        // Runs even when no timer was active, so counters changed since the last save are
        // persisted.
        saveData()
    }

    fun onAppResume() {
        if (!featureEligibility) {
            return
        }

        // checkAndScheduleTrackingTimer also requires opt-in, so a positive cooldown alone does
        // not start a timer.
        if (ilrdTrackingCooldownLeft > 0) {
            checkAndScheduleTrackingTimer()
        }
    }

    fun resetData() {
        // After initialize, ineligible users are skipped. Before it, the flag below is recorded
        // regardless, because eligibility isn't known yet.
        if (initDone && !featureEligibility) {
            return
        }

        // Before initialize this only sets a flag, and the daily reset happens during eligibility
        // setup. After initialize the daily reset is applied here.
        resetDataForTheDay = true
        if (!initDone) {
            return
        }

        val isPayerUser = AdmonMediation.getInstance().featureController.historicClient.getUserPayerStatus()
        autoSurfacePopupCountOfTheDay = 0
        // Seeded to the controller plus 1 so the first auto popup of the day passes the gap check:
        // a controller of 3 gives 4, which is greater than 3.
        puzzleGapControllerCountOfTheDay = (
            if (isPayerUser) {
                brightSdkModel.payerPuzzleGapController
            } else {
                brightSdkModel.nonPayerPuzzleGapController
            }
        ) + 1
        // A fresh cooldown starts only when the last one has finished (-1); one still pending
        // carries on with its remaining seconds.
        if (ilrdTrackingCooldownLeft == -1) {
            ilrdTrackingCooldownLeft = brightSdkModel.ilrdActiveTime
            checkAndScheduleTrackingTimer()
        }
        // Counts days without opt-in. With a frequency of 3 and a count starting at 0, the third
        // reset raises the flag.
        if (!isUserOptedIn) {
            popupFreqDayCountForResurfacing++
            canShowForPopUpFreqDaysResurfacing = popupFreqDayCountForResurfacing >= if (isPayerUser) {
                brightSdkModel.payerPopupFreqDay
            } else {
                brightSdkModel.nonPayerPopupFreqDay
            }
        }
        saveData()
        checkAndSendAutoTriggerPopupUpdate()
    }

    /**
     * For opted-in users, returns the deduct tier clamped to the last entry: with tiers
     * [50,100,200] and index 5, the tier is 200. The result is -1 when the wallet is empty or
     * negative, otherwise the smaller of the wallet and the tier. For example, a wallet of 80
     * against a tier of 100 gives 80.
     */
    fun getCoinDeductVal(source: String): Int {
        if (!(featureEligibility && isUserOptedIn)) {
            return 0
        }

        val isPayerUser = AdmonMediation.getInstance().featureController.historicClient.getUserPayerStatus()
        val walletBalance = AdmonMediation.getInstance().featureController.historicClient.walletBalance

        val coinDeductValRequirement =
            if (isPayerUser) {
                brightSdkModel.payerCoinDeductVal
            } else {
                brightSdkModel.nonPayerCoinDeductVal
            }
        val deductVal =
            coinDeductValRequirement[
                if (coinDeductIdx >= (
                        coinDeductValRequirement.size
                        )
                ) {
                    coinDeductValRequirement.size - 1
                } else {
                    coinDeductIdx
                },
            ]

        /// values are compared as unsigned
        return if (walletBalance <= 0L) {
            -1
        } else if (source == "auto_surface" || source == "help_center") {
            minOf(walletBalance.toUInt(), deductVal.toUInt()).toInt()
        } else {
            minOf(walletBalance.toUInt(), deductVal.toUInt()).toInt()
        }
    }

    /**
     * For users not opted in: quest_center gets coinGrantValOnQuest, or 0 when questSwitch is off;
     * other sources get the grant tier clamped to the last array entry.
     */
    fun getCoinGrantVal(source: String): Int {
        if (!(featureEligibility && !isUserOptedIn)) {
            return 0
        }

        val isPayerUser = AdmonMediation.getInstance().featureController.historicClient.getUserPayerStatus()

        val coinGrantValRequirement =
            if (isPayerUser) {
                brightSdkModel.payerCoinGrantVal
            } else {
                brightSdkModel.nonPayerCoinGrantVal
            }
        val grantVal =
            coinGrantValRequirement[
                if (coinGrantIdx >= (
                        coinGrantValRequirement.size
                        )
                ) {
                    coinGrantValRequirement.size - 1
                } else {
                    coinGrantIdx
                },
            ]
        val questGrantVal = if (brightSdkModel.questSwitch) {
            brightSdkModel.coinGrantValOnQuest
        } else {
            0
        }
        return if (source == "quest_center") {
            questGrantVal
        } else {
            grantVal
        }
    }

    /**
     * Records which link the user opened, with no popup reason attached.
     */
    fun onClickOnLink(linkType: String) {
        if (!featureEligibility) {
            return
        }

        AdmonMediation.getInstance().admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "click",
            linkType,
            "",
            "",
            "",
        )
    }

    /**
     * Reports false for ineligible users whatever the config holds.
     */
    fun getOptInStatus(): Boolean {
        if (!featureEligibility) {
            return false
        }

        return isUserOptedIn
    }

    /**
     * Offered on the quest center only until the user opts in from there, or while they are not
     * opted in at all.
     */
    fun shouldSurfaceBrightSDKOnQC(): Boolean {
        if (!featureEligibility) {
            return false
        }
        return brightSdkModel.questSwitch && !popupShownOnQuestCenter && !isUserOptedIn
    }

    fun getFeatureEligibility(): Boolean {
        return featureEligibility
    }

    /**
     * initDone stays false when the feature flag is off or the runtime load fails, so a later call
     * retries. Once the runtime loads, it is set even if the user proves ineligible.
     */
    fun initialize(primitiveSettings: PrimitiveSettings) {
        if (initDone) {
            return
        }
        /// check if the feature switch is open or not
        val featureSwitch = AdmonMediation.getInstance().admonConfig.featureFlags["brightSdk"] ?: false

        if (!featureSwitch) {
            return
        }

        if (!loadRuntimes(primitiveSettings)) {
            return
        }

        checkAndUpdateFeatureEligibility(primitiveSettings)

        initDone = true
    }

    /**
     * Combines the lifetime cap, day cap and puzzle gap with the three triggers, and sends the
     * result each time it gets this far, including false.
     */
    private fun checkAndSendAutoTriggerPopupUpdate() {
        if (!featureEligibility) {
            return
        }

        /// this is applicable only to auto surfacing flow
        if (canShowFirstTimePopup) {
            return
        }

        if (isUserOptedIn) {
            return
        }

        val isPayerUser = AdmonMediation.getInstance().featureController.historicClient.getUserPayerStatus()

        val autoSurfaceDayCap = if (isPayerUser) {
            brightSdkModel.payerLifetimeCapForAutoTriggers
        } else {
            brightSdkModel.nonPayerLifetimeCapForAutoTriggers
        }

        /// a negative lifetime cap means no cap
        var autoTriggeredPopupEligible = !(autoSurfaceDayCap >= 0 && autoSurfaceDayCap <= autoSurfacePopupLifeTimeCount)

        val popupDayCap = if (isPayerUser) {
            brightSdkModel.payerMaxPopupPerDay
        } else {
            brightSdkModel.nonPayerMaxPopupPerDay
        }

        // Unlike the lifetime cap, a negative day cap is met by any count of zero or more, so it
        // always blocks.
        if (autoSurfacePopupCountOfTheDay >= popupDayCap) {
            autoTriggeredPopupEligible = false
        }

        val puzzleGapController = if (isPayerUser) {
            brightSdkModel.payerPuzzleGapController
        } else {
            brightSdkModel.nonPayerPuzzleGapController
        }

        // The gap counter must be strictly greater than the controller: with a controller of 3, a
        // counter of 3 blocks and 4 passes.
        autoTriggeredPopupEligible = if (puzzleGapControllerCountOfTheDay <= puzzleGapController) {
            false
        } else {
            autoTriggeredPopupEligible
        }

        autoTriggeredPopupEligible =
            autoTriggeredPopupEligible &&
                (
                    canShowForWalletBalanceResurfacing ||
                        canShowForPuzzleGapResurfacing ||
                        canShowForPopUpFreqDaysResurfacing
                    )

        sendAutoSurfacingStatusToGame(autoTriggeredPopupEligible)

        Logger.d("mediation log: adsSdk: bright sdk: checkAndSendAutoTriggerPopupUpdate: eligible to show auto trigger popup - $autoTriggeredPopupEligible")
    }

    /**
     * Runs only for eligible, opted-in users, and cancels any pending timer first so at most one
     * is active.
     */
    private fun checkAndScheduleTrackingTimer() {
        if (!featureEligibility || !isUserOptedIn) {
            return
        }

        // Only the scheduling is inside this try; code in the launched coroutine runs later,
        // outside it.
        try {
            trackingTimer?.cancel()
            trackingTimer = null

            if (ilrdTrackingCooldownLeft > 0) {
                scheduledTrackingTime = MediationUtil.getCurrentTimestamp()
                trackingTimer =
                    CoroutineScope(Dispatchers.Default).launch {
                        delay(ilrdTrackingCooldownLeft * 1_000L)
                        val todayMidNightTimeStampUtc = MediationUtil.getTodayMidNightTimeStampUtc()
                        // If the wait crossed UTC midnight, the old day fires only if its cooldown
                        // fitted before midnight. Today then fires if at least ilrdActiveTime has
                        // passed since midnight. For example, a 3600-second cooldown scheduled
                        // 1800 seconds before midnight fires for neither day.
                        if (scheduledTrackingTime < todayMidNightTimeStampUtc) {
                            if (todayMidNightTimeStampUtc - scheduledTrackingTime >= ilrdTrackingCooldownLeft) {
                                fireIlrdTracking()
                            }
                            ilrdTrackingCooldownLeft =
                                (
                                    MediationUtil.getCurrentTimestamp() -
                                        todayMidNightTimeStampUtc
                                ).toInt()
                            if (ilrdTrackingCooldownLeft >=
                                brightSdkModel.ilrdActiveTime
                            ) {
                                fireIlrdTracking()
                            }
                        } else {
                            fireIlrdTracking()
                        }

                        // Marks today's tracking as finished, which lets resetData start a new
                        // cooldown and stops onAppResume from rescheduling.
                        ilrdTrackingCooldownLeft = -1
                    }
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    private fun fireIlrdTracking() {
        if (!featureEligibility) {
            return
        }

        val userCountry = AdmonMediation.getInstance().admonConfig.userCountry
        // An unknown country ("" or "-") sends "-1". A country missing from the map falls back to
        // 0.0002, and map lookups use the upper-cased code.
        val userEstimatedRevenue: Any =
            if (userCountry.isEmpty() ||
                userCountry == "-"
            ) {
                "-1"
            } else {
                AdsSdkConstants.BRIGHT_SDK_COUNTRY_TO_REV_MAP[userCountry.uppercase()] ?: 0.0002
            }

        AdmonMediation.getInstance().admonConfig.trackCounter(
            "bright_ilrd",
            "",
            "",
            "",
            "",
            "",
            userEstimatedRevenue.toString(),
        )
    }

    /**
     * Eligibility needs either the minimum-day or the minimum-puzzle rule plus the geo rule. For
     * example, a payer with a minimum of 3 days on day 5 qualifies even below the puzzle minimum.
     * A minimum day setting of -1 turns that rule off.
     */
    private fun checkAndUpdateFeatureEligibility(settings: PrimitiveSettings) {
        if (!brightSdkModel.featureSwitch) {
            Logger.d("mediation log: adsSdk: bright sdk: feature switch is off")
            return
        }

        /// check if the user is eligible for the feature based on the min diff and min puzzle
        val isPayerUser = AdmonMediation.getInstance().featureController.historicClient.getUserPayerStatus()
        val calenderDayForUser = AdmonMediation.getInstance().featureController.historicClient.getCalenderDayForUser()

        val minDiffForEligibility = if (isPayerUser) {
            brightSdkModel.payerMinDiff
        } else {
            brightSdkModel.nonPayerMinDiff
        }

        val isMinDiffEligible = minDiffForEligibility != -1 &&
            calenderDayForUser >= minDiffForEligibility

        if (!isMinDiffEligible) {
            Logger.d(
                "mediation log: adsSdk: bright sdk: min eligibility not satisfied either min diff is -1 or " +
                    calenderDayForUser + " < " + minDiffForEligibility,
            )
        }

        val minPuzzleForEligibility = if (isPayerUser) {
            brightSdkModel.payerMinPuzzle
        } else {
            brightSdkModel.nonPayerMinPuzzle
        }

        val isMinPuzzleEligible =
            AdmonMediation.getInstance().featureController.historicClient.puzzleNumber != -1 &&
                AdmonMediation.getInstance().featureController.historicClient.puzzleNumber >= minPuzzleForEligibility

        if (!isMinPuzzleEligible) {
            Logger.d(
                "mediation log: adsSdk: bright sdk: min puzzle not satisfied either min puzzle is -1 or " +
                    AdmonMediation.getInstance().featureController.historicClient.puzzleNumber + " < " + minPuzzleForEligibility,
            )
        }

        // Returns only when both rules fail; one passing rule is enough.
        if (!isMinDiffEligible && !isMinPuzzleEligible) {
            return
        }

        /// Check eligiblity based on geo
        val userCountry = AdmonMediation.getInstance().admonConfig.userCountry

        // "-1" in eligibleGeos admits every country; otherwise the lower-cased country must be
        // listed.
        if (brightSdkModel.eligibleGeos.contains("-1") || brightSdkModel.eligibleGeos.contains(userCountry.lowercase())) {
            featureEligibility = true
            this.settings = settings
            Logger.d("mediation log: adsSdk: bright sdk: Feature eligible")
        } else {
            return
        }

        // Must come after featureEligibility is set, because loadData returns early without it.
        loadData(settings)

        // New-day handling for a resetData call made before initialize runs here. Later calls are
        // handled in resetData.
        if (resetDataForTheDay) {
            /// reset everything related to today
            autoSurfacePopupCountOfTheDay = 0
            puzzleGapControllerCountOfTheDay = (
                if (isPayerUser) {
                    brightSdkModel.payerPuzzleGapController
                } else {
                    brightSdkModel.nonPayerPuzzleGapController
                }
            ) + 1
            // The cooldown is only armed here; the timer starts below, and only for opted-in
            // users.
            if (ilrdTrackingCooldownLeft == -1) {
                ilrdTrackingCooldownLeft = brightSdkModel.ilrdActiveTime
            }
            saveData()
        }

        AdmonMediation.getInstance().admonConfig.initBrightSdk()
        // The opt-in status is read only after initBrightSdk, so it reflects the initialized
        // config.
        isUserOptedIn = AdmonMediation.getInstance().admonConfig.userOptInStatusForBrightSdk
        val eligibilityDataToSend =
            buildJsonObject {
                put("featureEligibility", JsonPrimitive(featureEligibility))
            }
        val jsonString = Json.encodeToString(JsonObject.serializer(), eligibilityDataToSend)
        AdmonMediation
            .getInstance()
            .admonConfig
            .makeGameCall(
                "mediationGameSpecificObj",
                "setBrightSdkFeatureStatus",
                jsonString,
            )

        AdmonMediation.getInstance().admonConfig.trackCounter(
            "ad_tracking_admon_bright",
            "brightsdk_popup",
            "init_callback",
            if (isUserOptedIn) "opt_in" else "opt_out",
            "",
            "",
            "",
        )

        if (!isUserOptedIn) {
            /// this is for non-opt in user
            if (canShowFirstTimePopup) {
                /// can show first time popup
                sendAutoSurfacingStatusToGame(true)
            }

            val walletBalanceThreshold = if (isPayerUser) {
                brightSdkModel.payerWalletBalanceThreshold
            } else {
                brightSdkModel.nonPayerWalletBalanceThreshold
            }

            if (walletBalanceThreshold >= 0L) {
                // A stored wallet trigger at or above the current threshold is dropped for good.
                if (walletBalanceResurfacingVal > 0 &&
                    walletBalanceResurfacingVal >= walletBalanceThreshold
                ) {
                    /// this is important if the wallet balance is more than threshold we should not show popup resurfacing anymore
                    walletBalanceResurfacingVal = -1L
                    canShowForWalletBalanceResurfacing = false
                } else {
                    canShowForWalletBalanceResurfacing = walletBalanceResurfacingVal > 0
                }
            } else {
                walletBalanceResurfacingVal = -1L
                canShowForWalletBalanceResurfacing = false
            }

            val puzzleGapForResurfacing =
                if (isPayerUser) {
                    brightSdkModel.payerPuzzleGapForResurfacing
                } else {
                    brightSdkModel.nonPayerPuzzleGapForResurfacing
                }

            if (puzzleGapForResurfacing in 0..puzzleClearCountForResurfacing - 1) {
                canShowForPuzzleGapResurfacing = true
            }

            val popUpFreqDaysForResurfacing =
                if (isPayerUser) {
                    brightSdkModel.payerPopupFreqDay
                } else {
                    brightSdkModel.nonPayerPopupFreqDay
                }

            /// Count one more day on a new day
            if (resetDataForTheDay) {
                // Counts the pending new day once here, because resetData returned before counting
                // it ahead of initialize.
                popupFreqDayCountForResurfacing++
            }

            canShowForPopUpFreqDaysResurfacing = if (popupFreqDayCountForResurfacing >= popUpFreqDaysForResurfacing) {
                true
            } else {
                false
            }

            /// Check and send update
            checkAndSendAutoTriggerPopupUpdate()
        } else {
            checkAndScheduleTrackingTimer()
        }
    }

    /**
     * Variant 0 deletes persisted state and disables the feature; variant 2 reads set2 and any
     * other variant reads set1. A false result from the model load stops initialize.
     */
    private fun loadRuntimes(settings: PrimitiveSettings): Boolean {
        val experimentVariant =
            AdmonMediation
                .getInstance()
                .admonConfig
                .getExperimentVariant("admon_bright_sdk")
        if (experimentVariant == 0) {
            delUnwantedDataInControl(settings)
            Logger.d("mediation log: adsSdk: bright sdk: Feature in control, returning")
            return false
        }

        val runtimeSettingsSet1 =
            AdmonMediation.getInstance().admonConfig.getRuntime(
                "admon_bright_sdk_set1",
            )

        val runtimeSettings =
            if (experimentVariant == 2) {
                AdmonMediation.getInstance().admonConfig.getRuntime(
                    "admon_bright_sdk_set2",
                )
            } else {
                runtimeSettingsSet1
            }

        brightSdkModel = BrightSdkModel()

        return brightSdkModel.loadRuntimes(
            runtimeSettings,
        )
    }

    /**
     * Removes only keys that are present, so control users keep no leftover counters from an
     * earlier variant.
     */
    private fun delUnwantedDataInControl(settings: PrimitiveSettings?) {
        val keys = arrayOf(
            "BRD_FIRST_TIME_POPUP",
            "BRD_WALLET_BALANCE_VAL",
            "BRD_PUZZLE_CLEAR_COUNT",
            "BRD_POPUP_FREQ_VAL",
            "BRD_AUTO_SURFACE_DAY_COUNT",
            "BRD_PUZZLE_CLEAR_DAY_COUNT",
            "BRD_COIN_GRANT_IDX",
            "BRD_COIN_DEDUCT_IDX",
            "BRD_TRACKING_COOLDOWN_LEFT",
        )

        for (key in keys) {
            if (settings != null && settings.hasKey(key)) {
                settings.remove(key)
            }
        }
    }

    /**
     * Clears only the first set trigger, in the order first-time, wallet, puzzle gap, then
     * frequency days, along with its counter. This is the same order
     * getTriggerReasonForAutoSurfaceFlow uses, so the reason reported on view is the one consumed
     * on dismissal.
     */
    private fun resetHighestPriorityResurfacingFlag() {
        if (!featureEligibility) {
            return
        }

        /// reset the top one
        if (canShowFirstTimePopup) {
            canShowFirstTimePopup = false
        } else if (canShowForWalletBalanceResurfacing) {
            canShowForWalletBalanceResurfacing = false
            walletBalanceResurfacingVal = -1L
        } else if (canShowForPuzzleGapResurfacing) {
            canShowForPuzzleGapResurfacing = false
            puzzleClearCountForResurfacing = 0
        } else if (canShowForPopUpFreqDaysResurfacing) {
            canShowForPopUpFreqDaysResurfacing = false
            popupFreqDayCountForResurfacing = 0
        }
    }

    /**
     * Leaves the lifetime count, the first-time flag, the coin indices and the cooldown untouched,
     * then persists.
     */
    private fun resetResurfacingData() {
        walletBalanceResurfacingVal = -1L
        puzzleClearCountForResurfacing = 0
        popupFreqDayCountForResurfacing = 0
        autoSurfacePopupCountOfTheDay = 0
        puzzleGapControllerCountOfTheDay = 0
        canShowForWalletBalanceResurfacing = false
        canShowForPuzzleGapResurfacing = false
        canShowForPopUpFreqDaysResurfacing = false
        saveData()
    }

    /**
     * Uses the same priority as resetHighestPriorityResurfacingFlag and returns "" when no trigger
     * is set.
     */
    private fun getTriggerReasonForAutoSurfaceFlow(): String {
        if (!featureEligibility) {
            return ""
        }

        if (canShowFirstTimePopup) {
            return "first_surfacing"
        } else if (canShowForWalletBalanceResurfacing) {
            return "wallet_balance"
        } else if (canShowForPuzzleGapResurfacing) {
            return "puzzle_gap"
        } else if (canShowForPopUpFreqDaysResurfacing) {
            return "popup_freq"
        } else {
            return ""
        }
    }

    private fun loadData(settings: PrimitiveSettings) {
        if (!featureEligibility) {
            return
        }

        try {
            // With the first-time default of true and a cooldown default of ilrdActiveTime, a user
            // with no saved data starts with both pending. If a read throws, the values read
            // before the failure are kept.
            canShowFirstTimePopup = settings.getBoolean("BRD_FIRST_TIME_POPUP", true)
            walletBalanceResurfacingVal = settings.getLong("BRD_WALLET_BALANCE_VAL", -1L)
            puzzleClearCountForResurfacing = settings.getInt("BRD_PUZZLE_CLEAR_COUNT", 0)
            popupFreqDayCountForResurfacing = settings.getInt("BRD_POPUP_FREQ_VAL", 0)
            autoSurfacePopupCountOfTheDay = settings.getInt("BRD_AUTO_SURFACE_DAY_COUNT", 0)
            autoSurfacePopupLifeTimeCount = settings.getInt("BRD_AUTO_SURFACE_LIFETIME_COUNT", 0)
            puzzleGapControllerCountOfTheDay = settings.getInt("BRD_PUZZLE_CLEAR_DAY_COUNT", 0)
            coinGrantIdx = settings.getInt("BRD_COIN_GRANT_IDX", 0)
            coinDeductIdx = settings.getInt("BRD_COIN_DEDUCT_IDX", 0)
            popupShownOnQuestCenter = settings.getBoolean("BRD_QUEST_CENTER_SURFACING", false)
            ilrdTrackingCooldownLeft = settings.getInt("BRD_TRACKING_COOLDOWN_LEFT", brightSdkModel.ilrdActiveTime)

            Logger.d("mediation log: adsSdk: bright sdk: load: canShowFirstTimePopup $canShowFirstTimePopup")
            Logger.d("mediation log: adsSdk: bright sdk: load: walletBalanceResurfacingVal $walletBalanceResurfacingVal")
            Logger.d("mediation log: adsSdk: bright sdk: load: puzzleClearCountForResurfacing $puzzleClearCountForResurfacing")
            Logger.d("mediation log: adsSdk: bright sdk: load: popupFreqDayCountForResurfacing $popupFreqDayCountForResurfacing")
            Logger.d("mediation log: adsSdk: bright sdk: load: autoSurfacePopupCountOfTheDay $autoSurfacePopupCountOfTheDay")
            Logger.d("mediation log: adsSdk: bright sdk: load: autoSurfacePopupLifeTimeCount $autoSurfacePopupLifeTimeCount")
            Logger.d("mediation log: adsSdk: bright sdk: load: puzzleGapControllerCountOfTheDay $puzzleGapControllerCountOfTheDay")
            Logger.d("mediation log: adsSdk: bright sdk: load: coinGrantIdx $coinGrantIdx")
            Logger.d("mediation log: adsSdk: bright sdk: load: coinDeductIdx $coinDeductIdx")
            Logger.d("mediation log: adsSdk: bright sdk: load: popupShownOnQuestCenter $popupShownOnQuestCenter")
            Logger.d("mediation log: adsSdk: bright sdk: load: trackingCooldownLeft $ilrdTrackingCooldownLeft")
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Writes the same keys that loadData reads, so a later initialize restores this state.
     */
    private fun saveData() {
        if (!featureEligibility) {
            return
        }

        try {
            settings!!.putBoolean("BRD_FIRST_TIME_POPUP", canShowFirstTimePopup)
            settings!!.putLong("BRD_WALLET_BALANCE_VAL", walletBalanceResurfacingVal)
            settings!!.putInt("BRD_PUZZLE_CLEAR_COUNT", puzzleClearCountForResurfacing)
            settings!!.putInt("BRD_POPUP_FREQ_VAL", popupFreqDayCountForResurfacing)
            settings!!.putInt("BRD_AUTO_SURFACE_DAY_COUNT", autoSurfacePopupCountOfTheDay)
            settings!!.putInt("BRD_AUTO_SURFACE_LIFETIME_COUNT", autoSurfacePopupLifeTimeCount)
            settings!!.putInt("BRD_PUZZLE_CLEAR_DAY_COUNT", puzzleGapControllerCountOfTheDay)
            settings!!.putInt("BRD_COIN_GRANT_IDX", coinGrantIdx)
            settings!!.putInt("BRD_COIN_DEDUCT_IDX", coinDeductIdx)
            settings!!.putBoolean("BRD_QUEST_CENTER_SURFACING", popupShownOnQuestCenter)
            settings!!.putInt("BRD_TRACKING_COOLDOWN_LEFT", ilrdTrackingCooldownLeft)
            Logger.d("mediation log: adsSdk: bright sdk: data saved")
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(e)
        }
    }

    /**
     * Sends {"canShow": status} to the game's auto-surfacing eligibility method.
     */
    private fun sendAutoSurfacingStatusToGame(
        status: Boolean,
    ) {
        if (!featureEligibility) {
            return
        }

        Logger.d("mediation log: adsSdk: bright sdk: sendAutoSurfacingStatusToGame: canShow - $status")

        val statusDataToSend =
            buildJsonObject {
                put("canShow", JsonPrimitive(status))
            }
        val jsonString = Json.encodeToString(JsonObject.serializer(), statusDataToSend)
        AdmonMediation
            .getInstance()
            .admonConfig
            .makeGameCall(
                "mediationGameSpecificObj",
                "updateAutoSurfacingEligibilityForBrightSdk",
                jsonString,
            )
    }
}
