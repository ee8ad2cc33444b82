/*
 * Decides when to show a full-screen ad as the user moves between screens, and keeps the
 * per-puzzle and per-transition counters that pace those ads. The host calls initialize to load a
 * runtime config and check user eligibility, then reports events: onScreenChange for navigation,
 * onAdDisplayed when an ad shows, onPuzzleClear when a puzzle is solved, and onAppPause.
 * onScreenChange first schedules a show if the screen pair is eligible, waits out any expected
 * popup, and then runs checkTriggerConditions, which applies cooldowns, pacing counters, ad
 * availability and a payer check before asking the mediation layer to show. The puzzle gap and
 * ads-seen counters are saved to Settings under fixed keys and reloaded on later eligibility
 * checks.
 */
package `in`.mellavo.admon.feature.screenTransitionAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import com.russhwolf.settings.Settings

class ScreenTransitionAds : FeatureInterface {

    // List of all screen tracking variables
    private var lastScreenName = ""
    /**
     * Popup state carried from the previous onScreenChange call; the time limit is -1 when no
     * popup is expected.
     */
    private var wasExpectingPopup = false
    private var wasExpectingPopupTimeLimit: Long = -1
    /**
     * Set when the latest screen pair was eligible; it stays set across popup screens so the ad
     * can show once the popup flow ends.
     */
    private var isShowScheduled = false
    /**
     * Number of eligible puzzle clears still needed before ads resume on a fresh puzzle;
     * onAdDisplayed raises it and onPuzzleClear lowers it.
     */
    private var puzzleGap = 0

    // numAdsSeenOnAPuzzle is reset on every puzzle clear and on day change
    private var numAdsSeenOnAPuzzle = 0
    private var settings: Settings? = null
    /**
     * Once set by a day reset, later loads in this instance skip reading Settings, so the zeroed
     * counters are not overwritten.
     */
    private var dataResetForTheDay = false
    /**
     * Counted screen changes still needed after the last ad; checkTriggerConditions blocks while
     * it is above zero.
     */
    private var transitionCount = 0

    // List of all feature info tracking variables
    var featureEligibility = false
        private set
    private var initDone = false
    private var isEligibleForItAds = false

    /**
     * Every method that reads this before loadRuntime has succeeded throws
     * UninitializedPropertyAccessException, so the public getters assume initialize ran with a
     * valid config.
     */
    private lateinit var screenTransitionAdsRuntime: ScreenTransitionAdsRuntime

    /**
     * Sends a tracking event only for a rejected pair, keyed as "current@previous"; eligible pairs
     * send nothing here.
     */
    private fun checkAndFireTransitionFailTrackingForEligibleScreen(
        prevScreen: String,
        isEligible: Boolean,
        curScreen: String
    ) {
        if (!isEligible) {
            TrackingManager.instance.track(
                "ad_tracking_max",
                "screen_transition",
                "transition_eligibility_fail",
                "$curScreen@$prevScreen",
                "screen_switch",
                "",
                ""
            )
        }
    }

    /**
     * Expects settings to be assigned, as updateEligibility does just before calling this; a null
     * settings throws inside the try and is only logged.
     */
    private fun checkAndLoadFeatureData() {
        try {
            // resetData does nothing unless featureEligibility is true, so this reset depends on
            // being called after the flag is set.
            if (AdmonMediation.instance.applicationData.firstSessionOfTheDay)
                resetData()

            if (!dataResetForTheDay) {
                loadData(settings!!)
            }

        } catch (e: Exception) {
            Logger.e("Feature:", "sta: checkAndUpdateFeatureEligibility", e)
        }
    }

    /**
     * Only the trigger check gates the show; whether the mediation layer then shows an ad is its
     * own decision.
     */
    private suspend fun checkAndShowAd(prevScreen: String, curScreen: String) {
        if (checkTriggerConditions(prevScreen, curScreen))
            AdmonMediation.instance.mediation.showScreenTransitionAds()
    }

    /**
     * Runs every check even after one fails, so that a single tracking event records each failing
     * check. Slots 0 to 10 of the two arrays hold a "1" flag and a detail value per check, joined
     * with "@". For example, a blocking screen-transition cooldown alone gives
     * "1@0@0@0@0@0@0@0@0@0@0".
     */
    private fun checkTriggerConditions(prevScreen: String, curScreen: String): Boolean {
        if (!featureEligibility) {
            return false
        }

        // Check if any other full screen ads is playing
        if (AdmonMediation.instance.mediation.isAnyFullScreenAdPlaying()) {
            return false
        }

        var shouldWeShow = true

        // Track our error
        val errorList = Array(11) { "0" }
        // Detail values for the same slots, such as remaining cooldown time or the current
        // counter.
        val errorValues = Array(11) { "0" }


        // *** 1. Check cool down since last ad show ***
        // A cooldown of -1 disables that check.
        var timeSinceLastClose: Long = AdmonMediation.instance.getTimeSinceLastClose(
            7
        )
        // remTime is only logged and recorded. With a cooldown of 30 and 10 elapsed, the check
        // fails and slot 0 gets "20". Equality also blocks, since the test is <=.
        var remTime = screenTransitionAdsRuntime.screenTransitionAdsCooldown - timeSinceLastClose
        Logger.d("Feature:", "sta: checkTriggerConditions: screen transition cooldown left $remTime")
        if ((screenTransitionAdsRuntime.screenTransitionAdsCooldown != -1)) {
            if (timeSinceLastClose <= screenTransitionAdsRuntime.screenTransitionAdsCooldown) {
                errorList[0] = "1"
                errorValues[0] = remTime.toString()
                shouldWeShow = false
            }
        }

        // *** 1.1 Check if the cooldown for app open ads is done ***
        timeSinceLastClose = AdmonMediation.instance.getTimeSinceLastClose(
            4
        )
        remTime = screenTransitionAdsRuntime.appOpenAdsCooldown - timeSinceLastClose
        Logger.d("Feature:", "sta: checkTriggerConditions: app open cooldown left $remTime")
        if ((screenTransitionAdsRuntime.appOpenAdsCooldown != -1)){
            if (timeSinceLastClose <= screenTransitionAdsRuntime.appOpenAdsCooldown) {
                errorList[1] = "1"
                errorValues[1] = remTime.toString()
                shouldWeShow = false
            }
        }

        // *** 1.2 Check if the cooldown for audio ads is done ***
        timeSinceLastClose = AdmonMediation.instance.getTimeSinceLastClose(
            6
        )
        remTime = screenTransitionAdsRuntime.audioAdsCooldown - timeSinceLastClose
        Logger.d("Feature:", "sta: checkTriggerConditions: audio ad cooldown left $remTime")
        if ((screenTransitionAdsRuntime.audioAdsCooldown != -1)){
            if (timeSinceLastClose <= screenTransitionAdsRuntime.audioAdsCooldown) {
                errorList[2] = "1"
                errorValues[2] = remTime.toString()
                shouldWeShow = false
            }
        }

        // *** 1.3 Check if the cooldown for it ads is done ***
        timeSinceLastClose = AdmonMediation.instance.getTimeSinceLastClose(
            1
        )
        remTime = screenTransitionAdsRuntime.itAdsCooldown - timeSinceLastClose
        Logger.d("Feature:", "sta: checkTriggerConditions: it ad cooldown left $remTime")
        if ((screenTransitionAdsRuntime.itAdsCooldown != -1)){
            if (timeSinceLastClose <= screenTransitionAdsRuntime.itAdsCooldown){
                errorList[3] = "1"
                errorValues[3] = remTime.toString()
                shouldWeShow = false
            }
        }

        // *** 1.4 Check if the cooldown for rv ads is done ***
        timeSinceLastClose = AdmonMediation.instance.getTimeSinceLastClose(
            3
        )
        remTime = screenTransitionAdsRuntime.rvAdsCooldown - timeSinceLastClose
        Logger.d("Feature:", "sta: checkTriggerConditions: rv ad cooldown left $remTime")
        if ((screenTransitionAdsRuntime.rvAdsCooldown != -1)){
            if(timeSinceLastClose <= screenTransitionAdsRuntime.rvAdsCooldown) {
                errorList[4] = "1"
                errorValues[4] = remTime.toString()
                shouldWeShow = false
            }
        }
        // *** 1.5 Check if the cooldown for mid puzzle ads is done ***
        timeSinceLastClose = AdmonMediation.instance.getTimeSinceLastClose(
            5
        )
        remTime = screenTransitionAdsRuntime.midPuzzleAdsCooldown - timeSinceLastClose
        Logger.d("Feature:", "sta: checkTriggerConditions: mid puzzle ad cooldown left $remTime")
        if ((screenTransitionAdsRuntime.midPuzzleAdsCooldown != -1)){
            if(timeSinceLastClose <= screenTransitionAdsRuntime.midPuzzleAdsCooldown){
                errorList[5] = "1"
                errorValues[5] = remTime.toString()
                shouldWeShow = false
            }
        }

        // *** 2. Check for puzzle gap ***
        Logger.d("Feature:", "sta: checkTriggerConditions: puzzle gap $puzzleGap")
        // Only blocks when no ad has been seen on the current puzzle, so the gap stops ads from
        // starting on a new puzzle, while ads on a puzzle that already had one are limited by the
        // next check instead.
        if (puzzleGap > 0 && numAdsSeenOnAPuzzle <= 0) {
            errorList[6] = "1"
            errorValues[6] = puzzleGap.toString()
            shouldWeShow = false
        }

        // *** 3. Check for max num ads per puzzle ***
        Logger.d("Feature:", "sta: checkTriggerConditions: ads seen $numAdsSeenOnAPuzzle")
        // numAdsSeenOnAPuzzle is zeroed by onPuzzleClear, so this caps ads within one puzzle; a
        // max of 0 blocks every show.
        if (numAdsSeenOnAPuzzle >= screenTransitionAdsRuntime.maxScreenTransitionAds) {
            errorList[7] = "1"
            errorValues[7] = numAdsSeenOnAPuzzle.toString()
            shouldWeShow = false
        }

        // *** 4. Check for transition count ***
        Logger.d("Feature:", "sta: checkTriggerConditions: transition count $transitionCount")
        // Example: with a threshold of 3, an ad sets the count to 3, and the next three counted
        // transitions bring it to 0. The decrement runs before this check in the same
        // onScreenChange call, so the third transition itself can show.
        if (transitionCount > 0) {
            errorList[8] = "1"
            errorValues[8] = transitionCount.toString()
            shouldWeShow = false
        }

        // *** 5. Check if an ad is available to show ***
        var isAdAvailable: Boolean =  AdmonMediation.instance.mediation.isScreenTransitionAdsAvailable()
        Logger.d("Feature:", "sta: checkTriggerConditions: ad available $isAdAvailable")
        if (!(isAdAvailable)) {
            // Ad was not available
            errorList[9] = "1"
            errorValues[9] = "0"
            shouldWeShow = false
        }


        // *** 6. PNP elibigibility check ***
        var calendarDayBased = AdmonMediation.instance.applicationData.calendarDay
        var payer = AdmonMediation.instance.applicationData.payerStatus
        // eligibleDiff holds the payer minimum at index 0 and the non-payer minimum at index 1.
        val index = if (payer) 0 else 1
        val minDiff = screenTransitionAdsRuntime.eligibleDiff[index]
        val summerLish: Boolean =
            AdmonMediation.instance.featureController.historicalClient.userNoAdsStatus
        Logger.d("Feature:", "sta: checkTriggerConditions: pnp: calendar - minDiff - noAdsStatus $calendarDayBased - $minDiff - $summerLish")


        // Failing here switches the feature off for the rest of the session, not just for this
        // show. saveData runs first because it returns without writing once featureEligibility is
        // false.
        if (calendarDayBased < minDiff || summerLish) {
            saveData()
            featureEligibility = false
            errorList[10] = "1"
            errorValues[10] = "${payer}_${minDiff}_${calendarDayBased}_${summerLish}"
            shouldWeShow = false
        }

        if(!shouldWeShow){
            // not showing
            Logger.d("Feature:", "sta: checkTriggerConditions: not showing ad: trigger fail state " + errorList.joinToString("@"))
            TrackingManager.instance.track("ad_tracking_max", "screen_transition", "trigger_fail", errorList.joinToString("@"), errorValues.joinToString("@"), "$curScreen@$prevScreen", "")
        }

        return shouldWeShow
    }

    /**
     * A pair involving a listed puzzle screen uses puzzleTransitionSwitch and checks only the
     * non-puzzle side's type. Other pairs need both screens in eligibleScreensData and use
     * otherScreensTransitionSwitch. Invalid names and screens missing from the map give false
     * without tracking.
     */
    private fun isCurTransitionEligibleToShowAd(prevScreen: String, curScreen: String): Boolean {

        // Screen type -1 blocks the transition; 0 makes a screen eligible as the previous screen, 1 as the current screen, 2 as both
        if (!MediationUtil.isValidString(curScreen) || !MediationUtil.isValidString(prevScreen)) {
            return false
        }

        var isEligibleTransition = false
        var type: Int? = -1
        val puzzleScreens = GameSpecificUtil.staEligiblePuzzleScreens()
        val isCurPuzzleScreen = puzzleScreens.contains(curScreen)
        val isPrevPuzzleScreen = puzzleScreens.contains(prevScreen)


        if (isCurPuzzleScreen || isPrevPuzzleScreen) {
            if (!screenTransitionAdsRuntime.puzzleTransitionSwitch) {
                Logger.d("Feature:", "sta: puzzle transition switch is off")
                return false
            }

            Logger.d("Feature:", "sta: puzzle screen transition switch is on, $isPrevPuzzleScreen - $prevScreen - $isCurPuzzleScreen - $curScreen - ${screenTransitionAdsRuntime.eligibleScreensData[curScreen]}")

            // When the current screen is a puzzle, the previous screen must allow leaving it (type
            // 0 or 2). If the previous screen is not in the map, the next branch is tried, which
            // can match when both screens are puzzle screens.
            if (isCurPuzzleScreen && screenTransitionAdsRuntime.eligibleScreensData.containsKey(prevScreen)) {
                type = screenTransitionAdsRuntime.eligibleScreensData[prevScreen]
                isEligibleTransition = (type == 0 || type == 2)

                checkAndFireTransitionFailTrackingForEligibleScreen(
                    prevScreen,
                    isEligibleTransition,
                    curScreen
                )

            } else if (isPrevPuzzleScreen && screenTransitionAdsRuntime.eligibleScreensData.containsKey(
                    curScreen
                )
            ) {
                type = screenTransitionAdsRuntime.eligibleScreensData[curScreen]
                // Here the previous screen is the puzzle and the current screen must allow
                // arriving (type 1 or 2).
                isEligibleTransition = (type == 1 || type == 2)

                checkAndFireTransitionFailTrackingForEligibleScreen(
                    prevScreen,
                    isEligibleTransition,
                    curScreen
                )
            }
        } else {
            if (screenTransitionAdsRuntime.eligibleScreensData.containsKey(prevScreen)) {
                if (screenTransitionAdsRuntime.eligibleScreensData.containsKey(curScreen)) {

                    if (!screenTransitionAdsRuntime.otherScreensTransitionSwitch) {
                        Logger.d("Feature:", "sta: other screen transition switch is off")
                        return false
                    }

                    val curScreenType = screenTransitionAdsRuntime.eligibleScreensData[curScreen]
                    type =
                        screenTransitionAdsRuntime.eligibleScreensData[prevScreen]
                    // Only the previous screen's -1 is checked here. A current screen of -1 does
                    // not set isCurEligible, but the pair can still pass through the previous
                    // screen.
                    if (type == -1) {
                        checkAndFireTransitionFailTrackingForEligibleScreen(
                            prevScreen,
                            false,
                            curScreen
                        )
                        return false
                    }

                    var isCurEligible = false
                    var isPrevEligible = false

                    if (curScreenType == 1 || curScreenType == 2) {
                        isCurEligible = true
                    }

                    if (type == 0 || type == 2) {
                        isPrevEligible = true
                    }
                    // Either side is enough. Previous 0 with current 1 passes, and so does
                    // previous 2 with current 0. Previous 1 with current 0 fails.
                    isEligibleTransition = (isCurEligible || isPrevEligible)

                    checkAndFireTransitionFailTrackingForEligibleScreen(
                        prevScreen,
                        isEligibleTransition,
                        curScreen
                    )
                }
            }
        }
        Logger.d("Feature:", "sta: isCurTransitionEligible: $isEligibleTransition")
        return isEligibleTransition
    }

    private fun loadData(settings: Settings) {
        // Missing keys default to 0, which leaves both the gap check and the per-puzzle cap open
        // on a first run.
        puzzleGap = settings.getInt("STA_PUZ_GAP", 0)
        numAdsSeenOnAPuzzle = settings.getInt("STA_SEEN", 0)
        Logger.d("Feature:", "sta: load: puzzleGap $puzzleGap")
        Logger.d("Feature:", "sta: load: numAdsSeenOnAPuzzle $numAdsSeenOnAPuzzle")
    }

    /**
     * The counters are zeroed and written only while the feature is eligible; otherwise the stored
     * values are kept.
     */
    private fun resetData() {
        if (!featureEligibility) {
            return
        }
        puzzleGap = 0
        numAdsSeenOnAPuzzle = 0
        saveData()
        dataResetForTheDay = true
        Logger.d("Feature:", "sta: resetting data on day change")
    }

    /**
     * reset restarts the countdown from the runtime threshold. Otherwise the count drops by one
     * and is clamped at 0, so extra transitions never push it negative.
     */
    private fun updateTransitionCount(reset: Boolean) {

        if (reset) {
            transitionCount = screenTransitionAdsRuntime.transitionFreqThreshold
        } else if (transitionCount > 0) {
            transitionCount--
        } else {
            transitionCount = 0
        }
        Logger.d("Feature:", "sta: transition count $transitionCount")
    }

    fun getAppOpenAsStaReloadCpmThreshold(): Double {
        return screenTransitionAdsRuntime.appOpenReloadCpmThreshold
    }

    /**
     * Returns 0 while ineligible, so callers get no reload ad units. The other getters here read
     * the runtime regardless of eligibility.
     */
    fun getAppOpenReloadAdUnitCount(): Int {
        if (!featureEligibility) {
            return 0
        }

        return screenTransitionAdsRuntime.appOpenReloadCount
    }

    fun getAppOpenReloadAdUnits(): MutableList<String> {
        return screenTransitionAdsRuntime.appOpenReloadAdUnits
    }

    /**
     * Depends on isEligibleForItAds, which updateEligibility computes and onPayerStatusUpdate
     * refreshes.
     */
    fun getItAdsEligibility(): Boolean {
        if (!featureEligibility) {
            return false
        }
        return isEligibleForItAds
    }

    /**
     * The two multipliers are returned in a fixed order: multiplier 1, then multiplier 2.
     */
    fun getItCompareMultipliers(): DoubleArray {
        return doubleArrayOf(
            screenTransitionAdsRuntime.itCompareMultiplier1,
            screenTransitionAdsRuntime.itCompareMultiplier2,
        )
    }

    fun getRewardFlowSwitch(): Boolean {
        return screenTransitionAdsRuntime.rewardFlow
    }

    fun getRewardValue(): Int {
        return screenTransitionAdsRuntime.rewardValue
    }

    fun getShowCallDelayVal(): Int {
        return screenTransitionAdsRuntime.showCallDelay
    }

    fun getSplashScreenSwitch(): Boolean {
        return screenTransitionAdsRuntime.splashScreenSwitch
    }

    /**
     * initDone is set only after a runtime loads, so a failed or control-variant load leaves it
     * false and a later call tries again.
     */
    override suspend fun initialize() {

        if (initDone) {
            return
        }

        if (!loadRuntime()) {
            return
        }

        updateEligibility()

        initDone = true
    }

    /**
     * Variant 0 is the control group and disables the feature. Variants 1 and 2 pick a config set.
     * Any other value passes an empty string to loadRuntimes. The runtime object is replaced on
     * every successful non-control call.
     */
    override fun loadRuntime(): Boolean {
        val isControlInExperiment = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_screen_transition_ads")

        if (isControlInExperiment == 0) {
            Logger.d("Feature:", "sta: Feature in control, returning")
            return false
        }

        var stringRuntimes = ""
        if (isControlInExperiment == 1) {
            stringRuntimes = AdmonMediation.instance.admonConfig.getRuntime("admon_sta_set1")
        } else if (isControlInExperiment == 2) {
            stringRuntimes = AdmonMediation.instance.admonConfig.getRuntime("admon_sta_set2")
        }

        screenTransitionAdsRuntime = ScreenTransitionAdsRuntime()
        var out = screenTransitionAdsRuntime.loadRuntimes(stringRuntimes)

        // The parse result, raw config and parsed runtime are reported together, and the same
        // boolean is returned to initialize.
        FeatureHealth.checkRuntime(
            "ScreenTransition",
            out, stringRuntimes, screenTransitionAdsRuntime.toString()
        )

        return out
    }

    /**
     * Starts pacing again after a shown ad. The counters are changed only in memory and are stored
     * later by saveData.
     */
    fun onAdDisplayed() {

        if (!featureEligibility) {
            return
        }

        TrackingManager.instance.track(
            "ad_tracking_max",
            "screen_transition",
            "screen_change",
            "${AdmonMediation.instance.applicationData.lastSanitizeScreen}@${AdmonMediation.instance.applicationData.sanitizeScreen}",
            "",
            "",
            ""
        )

        updateTransitionCount(true)
        numAdsSeenOnAPuzzle++
        puzzleGap = screenTransitionAdsRuntime.puzzleGap
        puzzleGap++
        Logger.d("Feature:", "sta: onAdDisplayed: puzzleGap - adsSeen $puzzleGap - $numAdsSeenOnAPuzzle")
    }

    /**
     * Persists the counters on pause. saveData skips the write while the feature is ineligible.
     */
    fun onAppPause() {
        saveData()
    }

    fun onPayerStatusUpdate() {
        // Assumes the runtime is loaded, since it reads itCompareEligibleDiff without an
        // eligibility guard.
        isEligibleForItAds = FeatureUtil.isPayerEligibleDiffEligible(screenTransitionAdsRuntime.itCompareEligibleDiff)
    }

    /**
     * Puzzle types outside the game's eligible list change nothing, so they neither reset the
     * per-puzzle count nor shorten the gap.
     */
    fun onPuzzleClear(puzzleType: String) {

        if (!featureEligibility) {
            return
        }

        val puzzleTypes: List<String> = GameSpecificUtil.staEligiblePuzzleTypes()
        if (!puzzleTypes.contains(puzzleType)) {
            return
        }

        numAdsSeenOnAPuzzle = 0

        // A cleared puzzle counts down the puzzle gap
        if (puzzleGap > 0) {
            puzzleGap--
        } else {
            // Clamps a value at or below zero to exactly 0.
            puzzleGap = 0
        }

        Logger.d("Feature:", "sta: onPuzzleClear: puzzleGap - adsSeen $puzzleGap - $numAdsSeenOnAPuzzle")
    }

    /**
     * The parameters that share names with fields are this call's values; the fields keep the
     * previous call's state. Order matters: the stored popup expectation is read before it is
     * overwritten, so popup checks judge this screen against what the last call expected.
     */
    suspend fun onScreenChange(
        lastScreenName: String,
        isCurScreenPopup: Boolean,
        curScreenName: String,
        wasExpectingPopup: Boolean,
        isBlocked: Boolean,
        isTransitioning: Boolean
    ) {

        if (!featureEligibility) {
            return
        }

        // Count a transition only when an eligible screen differs from the last tracked screen
        if (screenTransitionAdsRuntime.eligibleScreensData.containsKey(lastScreenName) && this.lastScreenName != lastScreenName) {
            updateTransitionCount(false)
        }

        // A non-popup screen arrived while a popup was expected, so drop the scheduled show
        if (!isCurScreenPopup && this.wasExpectingPopup && isShowScheduled == true) {
            Logger.d("Feature:", "sta: onScreenChange reset show schedule isCurScreenPopup - wasExpectingPopup: $isCurScreenPopup - ${this.wasExpectingPopup}")
            isShowScheduled = false
        }

        // If it is a popup then do not update scrn name
        if (!isCurScreenPopup) {
            this.lastScreenName = lastScreenName
        } else if (isShowScheduled == true) {
            // The limit comes from the previous call as its timestamp plus 2, and is compared in
            // the same units as MediationUtil.getCurrentTimestamp().
            if (this.wasExpectingPopup && wasExpectingPopupTimeLimit < MediationUtil.getCurrentTimestamp()) {
                // The expected popup did not arrive in time
                isShowScheduled = false
            } else if (this.wasExpectingPopup) {
                // The popup shown is not one of the expected popups
                if (!screenTransitionAdsRuntime.popUpConsiderationVals.contains(lastScreenName)) {
                    Logger.d("Feature:", "sta: onScreenChange reset show schedule unmatched popup: $lastScreenName")
                    isShowScheduled = false
                    TrackingManager.instance.track(
                        "ad_tracking_max",
                        "screen_transition",
                        "transition_eligibility_fail",
                        "$curScreenName@${lastScreenName}",
                        lastScreenName,
                        "",
                        ""
                    )
                }
            }
        }
        // This saves the new expectation for the next call, and the time limit below is computed
        // from it.
        this.wasExpectingPopup = wasExpectingPopup

        // An expected popup has to show up within this time limit
        wasExpectingPopupTimeLimit = if (wasExpectingPopup) {
            (MediationUtil.getCurrentTimestamp() + 2)
        } else {
            -1
        }

        // A show that is already pending is kept rather than re-evaluated. Blocked, transitioning
        // and popup screens cannot start a new schedule.
        if (!isShowScheduled && !isBlocked && !isTransitioning && !isCurScreenPopup) {
            isShowScheduled = isCurTransitionEligibleToShowAd(lastScreenName, curScreenName)
        }

        Logger.d("Feature:", "sta: onScreenChange isShowScheduled: $isShowScheduled")

        // While a popup is expected or on screen, a scheduled show stays pending for a later call
        // instead of firing on top of the popup.
        if (wasExpectingPopup || isCurScreenPopup) {
            Logger.d("Feature:", "sta: onScreenChange expecting popup or current screen is popup, isShowScheduled: $isShowScheduled")
            return
        }

        // If we are not on a popup, not expecting a new popup, no blocked state is there & a scheduled show occured, then show ads
        if (isShowScheduled) {
            checkAndShowAd(lastScreenName, curScreenName)
            // We want to reset the show scheduled variable regardless of show
            isShowScheduled = false
        }
    }

    /**
     * Clears only the flag. Runtime, counters and initDone stay as they are, so initialize does
     * not reinstate eligibility.
     */
    fun resetFeatureEligibility() {
        featureEligibility = false
    }

    /**
     * Writes only while eligible. A null settings before eligibility is set is avoided by the
     * guard. Any exception from the store is logged and the in-memory values are kept.
     */
    fun saveData() {
        try {
            if (!featureEligibility) {
                return
            }
            this.settings!!.putInt("STA_PUZ_GAP", puzzleGap)
            this.settings!!.putInt("STA_SEEN", numAdsSeenOnAPuzzle)
            Logger.d("Feature:", "sta: data saved: puzzleGap - adsSeen $puzzleGap - $numAdsSeenOnAPuzzle")

        } catch (e: Exception) {
            Logger.e("Feature:", "sta: Could not parse save data", e)
        }
    }

    /**
     * A no-ads user returns before the checks and before FeatureHealth is told, leaving
     * featureEligibility unchanged. All failing checks are collected as "name@" keys and "value@"
     * values before reporting. An unknown puzzle number (-1) counts as a failure.
     */
    override suspend fun updateEligibility() {

        val failedKey: StringBuilder = StringBuilder()
        val failedValue: StringBuilder = StringBuilder()

        // Users with no-ads status skip the eligibility check
        var outbool = true

        if (AdmonMediation.instance.featureController.historicalClient.userNoAdsStatus) {
            return
        }

        // *** Calendar Day check for all users ***
        if (!FeatureUtil.isPayerEligibleDiffEligible(listOf(screenTransitionAdsRuntime.eligibleDiff[0], screenTransitionAdsRuntime.eligibleDiff[1]))) {
            outbool = false
            failedKey.append("calendar_day@")
            failedValue.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
        }
        // *** Puzzle number eligibility check ***
        if (AdmonMediation.instance.applicationData.puzzle != -1) {
            if (!FeatureUtil.isUserPuzzleNumEligible(screenTransitionAdsRuntime.minPuzzle)
            ) {
                outbool = false
                failedKey.append("puzzle_num@")
                failedValue.append(AdmonMediation.instance.applicationData.puzzle).append("@")
            }
        } else {
            outbool = false
            failedKey.append("puzzle_num@")
            failedValue.append(AdmonMediation.instance.applicationData.puzzle).append("@")
        }

        FeatureHealth.checkEligibility(
            "ScreenTransition", outbool, failedKey.toString(), failedValue.toString()
        )

        if (!outbool) {
            return
        }

        // Set before settings are assigned and data loaded, because resetData and saveData do
        // nothing while the flag is false.
        featureEligibility = true

        Logger.d("Feature:", "sta: Feature eligible")

        // Also set the transition to start from anywhere
        transitionCount = screenTransitionAdsRuntime.transitionFreqThreshold

        this.settings = DataBaseHelper.instance.primitiveSettings
        // Computed once here and refreshed only by onPayerStatusUpdate.
        isEligibleForItAds = FeatureUtil.isPayerEligibleDiffEligible(screenTransitionAdsRuntime.itCompareEligibleDiff)
        checkAndLoadFeatureData()
    }

}
