/*
 * Keeps the ad mediation layer's per-game application state and session state. initialize() loads
 * a persisted ApplicationDataField record from a JSON file named after the game id, then
 * recomputes build number, calendar day, client id and payer status. onAppPause() writes the
 * record back. Game events (screen change, puzzle clear, word clear, coins granted) and many
 * setters change fields in that record, and other components read them through the getters.
 * Session timing is held only in memory: startNewSession resets it, the full-screen ad callbacks
 * add up time spent on ads, and getSessionData packages it. While automation is running, some
 * getters prefer override values from AutomationData.
 */
package `in`.mellavo.admon.data

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.historicalClient.SessionData
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ApplicationData {

    /**
     * Session timing fields are never written by saveData, so they last only for this process.
     * startNewSession resets them.
     */
    private var sessionAppStartTime: Long = 0
    private var sessionAppPauseTime: Long = 0
    private var sessionTimeSpentOnAds: Long = 0
    /**
     * Zero means no full-screen ad is on screen. onFullScreenAdHidden adds time only when this is
     * positive.
     */
    private var fullScreenAdDisplayTime: Long = 0
    private var isSessionSoftLaunch = false

    /**
     * The single persisted record. Every getter and setter below reads or writes it or one of its
     * nested groups, and loadData and saveData move it to and from disk.
     */
    private val applicationDataField: ApplicationDataField = ApplicationDataField()

    /**
     * Built again from the config's game id on each access, so each game id gets its own file; for
     * example, id 42 maps to "42-applicationData.json".
     */
    private val dataFileName: String
        get() = AdmonMediation.instance.admonConfig.gameId().toString() + "-applicationData.json"

    /**
     * Failures are only logged, never thrown. If the file is unreadable, empty or invalid, the
     * record keeps the values it already had.
     */
    private fun loadData() {
        Logger.d("Data:", "ApplicationData: loadData")
        try {
            val dataStr = FileManager.readFile(dataFileName)
            Logger.d("Data:", "ApplicationData: loadData: loaded - $dataStr")
            if (MediationUtil.isValidString(dataStr)) {
                // The inner try catches parse errors on their own so that the log line can include
                // the raw text that failed to parse.
                try {
                    val jsonObject = Json.parseToJsonElement(dataStr).jsonObject
                    // The record's own parseJson decides how each key maps onto its fields.
                    applicationDataField.parseJson(jsonObject)
                } catch (e: Exception) {
                    Logger.e("Data:", "ApplicationData: Could not parse data of loadData $dataStr", e)
                }
            }
        } catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not parse data of loadData", e)
        }
    }

    /**
     * Serializes the record and writes it only when MediationUtil accepts the object as valid.
     * Errors are logged, and the file on disk is left as it was.
     */
    private fun saveData() {
        Logger.d("Data:", "ApplicationData: saveRuntime")
        try {
            val jsonObject = applicationDataField.toJson()
            if (MediationUtil.isValidJSONObject(jsonObject)) {
                FileManager.writeFile(dataFileName, jsonObject.toString())
            }
        } catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not parse data of saveData", e)
        }
    }

    /**
     * Uses getCurrentTimestamp and stores into the persisted record. This is separate from
     * sessionAppPauseTime, which uses the local timestamp and is not saved.
     */
    private fun setAppPauseTime(){
        applicationDataField.appPauseTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Must run after loadData, because updateCalendarDay compares against the calendar day and
     * session count that were loaded from disk.
     */
    private fun updateApplicationData() {
        updateBuildNumber()
        updateCalendarDay()
        updateClientId()
        updatePayerStatus()
    }

    private fun updateBuildNumber() {
        try {
            applicationDataField.buildNumber = MediationUtil.getBuildNumber()
        } catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not get build number of the application", e)
        }
    }

    /**
     * The calendar day is the number of whole day intervals between the local midnight of the
     * install time and the local midnight of now. For example, if today's midnight is three
     * intervals after the install midnight, the value is 3. Integer division truncates any part of
     * a day.
     */
    private fun updateCalendarDay() {
        val currentMidnightTs = MediationUtil.getLocalMidnightTimestampUsingUtc(AdmonMediation.instance.admonConfig.installTimestamp())
        val afterMidnightTs = MediationUtil.getLocalMidnightTimestampUsingUtc(MediationUtil.getCurrentTimestamp())
        val currentCalendarDay = ((afterMidnightTs - currentMidnightTs) / MediationConstants.DAY_UNIX_TIME_INTERVAL).toInt()

        // A changed day, including the first run against a default stored value, starts a new day:
        // first-session flag on, session count 1, back-to-back ad count reset. On the same day,
        // the only change is that the session count goes up by one. For example, a stored day of 5
        // with count 2 becomes count 3.
        if (applicationDataField.calendarDay != currentCalendarDay) {
            applicationDataField.firstSessionOfDay = true
            applicationDataField.sessionNumOfTheDay = 1
            applicationDataField.calendarDay = currentCalendarDay
            applicationDataField.backToBackShownCount = 0
        } else {
            applicationDataField.sessionNumOfTheDay = applicationDataField.sessionNumOfTheDay + 1
        }

        Logger.d("Data:", "updateCalendarDay: calendarDay - " + applicationDataField.calendarDay +
                " sessionNumOfDay - " + applicationDataField.sessionNumOfTheDay +
                " firstSessionOfDay - " + applicationDataField.firstSessionOfDay)
    }

    /**
     * Android maps to 0 and iOS to 1. On any other platform, the value loaded from the file is
     * kept.
     */
    private fun updateClientId() {
      if(MediationUtil.isAndroid()){
          applicationDataField.clientId = 0
      }else if(MediationUtil.isIOS()){
          applicationDataField.clientId = 1
      }
    }

    /**
     * Forwards the event to featureController first, then applies only the keys that are present.
     * A key that is present but has the wrong type falls back to an empty string, false or 0. All
     * errors, including from the forwarded call, are caught and logged.
     */
    suspend fun onScreenChange(data: JsonObject) {
        try {
            AdmonMediation.instance.featureController.onScreenChange(data)
            if (data.containsKey("currScreen")) {
                // Copied before the overwrite, so lastScreen always holds the screen that came
                // before the most recent currScreen. For example, after "menu" then "game",
                // lastScreen is "menu".
                applicationDataField.lastScreen = applicationDataField.screen
                val screen = data["currScreen"]?.jsonPrimitive?.contentOrNull
                Logger.d("Data:", "onScreenChange: screen - ${screen}")
                applicationDataField.screen = data["currScreen"]?.jsonPrimitive?.contentOrNull ?: ""
            }
            if (data.containsKey("isPopup")) {
                val popup = data["isPopup"]?.jsonPrimitive?.booleanOrNull
                Logger.d("Data:", "onScreenChange: popup - ${popup}")
                applicationDataField.popup = data["isPopup"]?.jsonPrimitive?.booleanOrNull ?: false
            }
            if (data.containsKey("soundStatus")) {
                val soundStatus = data["soundStatus"]?.jsonPrimitive?.booleanOrNull
                Logger.d("Data:", "onScreenChange: soundStatus - ${soundStatus}")
                applicationDataField.appSoundStatus = data["soundStatus"]?.jsonPrimitive?.booleanOrNull ?: false
            }
            if (data.containsKey("puzzleNum")) {
                val puzzle = data["puzzleNum"]?.jsonPrimitive?.intOrNull
                Logger.d("Data:", "onScreenChange: puzzleNum - ${puzzle}")
                // A new puzzle number also stamps the open time, just as setPuzzle does, so the
                // open time always goes with the current puzzle.
                applicationDataField.puzzleDataField.puzzle = data["puzzleNum"]?.jsonPrimitive?.intOrNull ?: 0
                applicationDataField.puzzleDataField.puzzleOpenTime = MediationUtil.getCurrentTimestamp()
            }
            if (data.containsKey("puzzleClearThresholdStatus")) {
                val puzzleClearThresholdStatus = data["puzzleClearThresholdStatus"]?.jsonPrimitive?.booleanOrNull
                Logger.d("Data:", "onScreenChange: puzzleClearThresholdStatus - ${puzzleClearThresholdStatus}")
                applicationDataField.puzzleDataField.puzzleClearThresholdStatus = data["puzzleClearThresholdStatus"]?.jsonPrimitive?.booleanOrNull ?: false
            }
            if (data.containsKey("puzzleLeftWords")) {
                // A missing or non-integer value is stored as -1. It is written through the shared
                // AdmonMediation.instance.applicationData rather than directly into this record.
                val words = data["puzzleLeftWords"]?.jsonPrimitive?.intOrNull ?: -1
                AdmonMediation.instance.applicationData.setPuzzleLeftWords(words)
            }
        } catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not parse data on screen change", e)
        }
    }

    /**
     * The finally block clears the threshold status even when parsing throws, so a puzzle clear
     * always resets it. onScreenChange and onWordClear can set it again.
     */
    fun onPuzzleClear(data: JsonObject) {
        try {
            if (data.containsKey("puzzleType")) {
                val puzzleType = data["puzzleType"]?.jsonPrimitive?.contentOrNull
                Logger.d("Data:", "onPuzzleClear: puzzleType - ${puzzleType}")
                applicationDataField.puzzleDataField.puzzleType = data["puzzleType"]?.jsonPrimitive?.contentOrNull ?: ""
            }
            if (data.containsKey("puzzleTime")) {
                val time = data["puzzleTime"]?.jsonPrimitive?.intOrNull
                Logger.d("Data:", "onPuzzleClear: puzzleTime - ${time}")
                applicationDataField.puzzleDataField.puzzleClearTime = data["puzzleTime"]?.jsonPrimitive?.intOrNull ?: 0
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "ApplicationData: Could not parse data on puzzle clear", e)
        } finally {
            // Reset puzzle clear threshold status
            applicationDataField.puzzleDataField.puzzleClearThresholdStatus = false
        }
    }

    /**
     * Takes the same threshold and left-words keys as onScreenChange, and stores left words as -1
     * when the value is absent or not an integer.
     */
    fun onWordClear(data: JsonObject) {
        try {
            if (data.containsKey("puzzleClearThresholdStatus")) {
                val puzzleClearThresholdStatus = data["puzzleClearThresholdStatus"]?.jsonPrimitive?.booleanOrNull
                Logger.d("Data:", "onWordClear: puzzleClearThresholdStatus - ${puzzleClearThresholdStatus}")
                applicationDataField.puzzleDataField.puzzleClearThresholdStatus = data["puzzleClearThresholdStatus"]?.jsonPrimitive?.booleanOrNull ?: false
            }
            if (data.containsKey("puzzleLeftWords")) {
                val words = data["puzzleLeftWords"]?.jsonPrimitive?.intOrNull ?: -1
                Logger.d("Data:", "onWordClear: puzzleLeftWords - ${words}")
                AdmonMediation.instance.applicationData.setPuzzleLeftWords(words)
            }
        } catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not parse data on screen change", e)
        }
    }

    /**
     * Counts cap hits in the session counter kept in adDataField. The prevSession values come from
     * the loaded record and are not set in this class.
     */
    fun onRewardedVideoCapHit() {
        applicationDataField.adDataField.sessionRVCapHit = applicationDataField.adDataField.sessionRVCapHit + 1
    }

    /**
     * Clears only capRVCount, which incrementCapRVCount increases; the session cap-hit counter is
     * left alone.
     */
    fun onRewardedVideoCapReset() {
        applicationDataField.adDataField.capRVCount = 0
    }

    /**
     * Adds to a running session total, and a value that is not an integer adds 0. For example,
     * grants of 10 and then 5 leave the total 15 higher.
     */
    fun onRewardedVideoCoinGranted(data: JsonObject) {
        try {
            if (data.containsKey("coinGranted")) {
                applicationDataField.adDataField.sessionCoinGranted = applicationDataField.adDataField.sessionCoinGranted + (
                        data["coinGranted"]?.jsonPrimitive?.intOrNull ?: 0
                        )
            }
        } catch (e: Exception) {
            Logger.e("Data:", "ApplicationData: Could not parse data on rewarded video coin granted", e)
        }
    }

    val appOpenView: Boolean get() {
        return applicationDataField.adDataField.isAppOpenView
    }

    fun setAppOpenView(status: Boolean) {
        applicationDataField.adDataField.isAppOpenView = status
    }

    val appPause: Boolean get() {
        return applicationDataField.appPause
    }

    /**
     * Used by onAppPause and onAppResume. setAdAppPauseStatus also writes the same flag, together
     * with a status string.
     */
    private fun setAppPause(appPause: Boolean) {
        applicationDataField.appPause = appPause
    }

    fun getAppPauseStatus(): String {
        return applicationDataField.adAppPauseStatus
    }

    fun getAppPauseTime(): Long {
        return applicationDataField.appPauseTime
    }

    fun getAppSoundStatus(): Boolean {
        return applicationDataField.appSoundStatus
    }

    /**
     * During automation, a non-empty "BuildNum" override replaces the stored build number. toInt
     * throws NumberFormatException on non-numeric text, and this getter does not catch it.
     */
    val buildNumber: Int get() {
        return if (AdmonMediation.instance.isAutomationRunning) {
            val automationBuildNum = AutomationData.instance.getPrimitiveUserData("BuildNum")
            if (automationBuildNum.isNotEmpty()) {
                Logger.d("Automation:", "updated build number = $automationBuildNum")
                automationBuildNum.toInt()
            } else {
                applicationDataField.buildNumber
            }
        } else {
            applicationDataField.buildNumber
        }
    }

    fun setBuildNumber(buildNumber: Int) {
        applicationDataField.buildNumber = buildNumber
    }

    /**
     * The same override pattern as buildNumber, using the "calendarDayOfUser" key.
     * updateCalendarDay still compares against the stored value, not this override.
     */
    val calendarDay: Int get() {
        if (AdmonMediation.instance.isAutomationRunning) {
            val calendarDay = AutomationData.instance.getPrimitiveUserData("calendarDayOfUser")
            if (calendarDay.isNotEmpty()) {
                return calendarDay.toInt()
            } else {
                return applicationDataField.calendarDay
            }
        } else {
            return applicationDataField.calendarDay
        }
    }

    val clientId: Int get() {
        return applicationDataField.clientId
    }

    fun setClientId(clientId: Int) {
        applicationDataField.clientId = clientId
    }

    /**
     * The crash phase values live in crashDataField and are changed only through the setters here,
     * paired with previousPhase and phaseLogicToRun.
     */
    val currentPhase: Int get() {
        return applicationDataField.crashDataField.currentPhase
    }
    fun setCurrentPhase(phaseNumber: Int) {
        applicationDataField.crashDataField.currentPhase = phaseNumber
    }

    val firstSessionOfTheDay: Boolean get() {
        return applicationDataField.firstSessionOfDay
    }

    fun getInterstitialGameViewRequestCount(): Int {
        return applicationDataField.adDataField.interstitialGameViewRequestCount
    }


    val rewardedVideoView: Boolean get() {
        return applicationDataField.adDataField.isRewardedVideoView
    }

    fun setRewardedVideoView(status: Boolean) {
        applicationDataField.adDataField.isRewardedVideoView = status
    }

    val interstitialView: Boolean get() {
        return applicationDataField.adDataField.isInterstitialView
    }

    fun setInterstitialView(status: Boolean) {
        applicationDataField.adDataField.isInterstitialView = status
    }


    val lastAdViewName: String get() {
        return applicationDataField.adDataField.lastAdViewName
    }

    fun setLastAdViewName(value: String) {
        applicationDataField.adDataField.lastAdViewName = value
    }

    val lastAdViewTime: Long get() {
        return applicationDataField.adDataField.lastAdViewTime
    }

    /**
     * Takes no argument and always records the current time, as do the other no-argument
     * setLast...Time methods below.
     */
    fun setLastAdViewTime() {
        applicationDataField.adDataField.lastAdViewTime = MediationUtil.getCurrentTimestamp()
    }

    fun getTimeSinceLastAudio(): Long {
        return applicationDataField.adDataField.timeSinceLastAudio
    }

    fun setTimeSinceLastAudio(time: Long) {
        applicationDataField.adDataField.timeSinceLastAudio = time
    }

    val timeSinceLastAO: Long get() {
        return applicationDataField.adDataField.timeSinceLastAO
    }

    fun setTimeSinceLastAO(time: Long) {
        applicationDataField.adDataField.timeSinceLastAO = time
    }

    val timeSinceLastIT: Long get() {
        return applicationDataField.adDataField.timeSinceLastIT
    }

    fun setTimeSinceLastIT(time: Long) {
        applicationDataField.adDataField.timeSinceLastIT = time
    }

    val timeSinceLastMP: Long get() {
        return applicationDataField.adDataField.timeSinceLastMP
    }

    fun setTimeSinceLastMP(time: Long) {
        applicationDataField.adDataField.timeSinceLastMP = time
    }

    //RV = Rewarded Video Ad
    val timeSinceLastRV: Long get() {
        return applicationDataField.adDataField.timeSinceLastRV
    }

    fun setTimeSinceLastRV(time: Long) {
        applicationDataField.adDataField.timeSinceLastRV = time
    }

    val timeSinceLastSTA: Long get() {
        return applicationDataField.adDataField.timeSinceLastSTA
    }

    fun setTimeSinceLastSTA(time: Long) {
        applicationDataField.adDataField.timeSinceLastSTA = time
    }

    /**
     * When no pause has been recorded since startNewSession (pause time 0 or less), the start,
     * pause and ad-time fields are overwritten with -1 before packaging. This changes the fields
     * themselves, so the start time stays -1 until the next startNewSession.
     */
    fun getSessionData(): SessionData {
        if(sessionAppPauseTime <= 0) {
            sessionAppStartTime = -1
            sessionAppPauseTime = -1
            sessionTimeSpentOnAds = -1
        }
        Logger.d("Data:", "ApplicationData: getSessionData: sessionAppStartTime = "
                + sessionAppStartTime + " sessionAppPauseTime = " + sessionAppPauseTime +
                ", sessionTimeSpentOnAds = " + sessionTimeSpentOnAds + " isSessionSoftLaunch = "
                + isSessionSoftLaunch)
        return SessionData(sessionAppStartTime,sessionAppPauseTime, sessionTimeSpentOnAds, isSessionSoftLaunch)
    }

    val lastPurchaseDay: Int get() {
        return applicationDataField.lastPurchaseDay
    }

    val bannerPositionTrackingFlag: Int get() {
        return applicationDataField.bannerTrackingField.bannerPositionTrackingFlag
    }

    fun setBannerPositionTrackingFlag(flag: Int) {
        applicationDataField.bannerTrackingField.bannerPositionTrackingFlag = flag
    }

    val bannerPositionTrackingFraction: Double get() {
        return applicationDataField.bannerTrackingField.bannerPositionTrackingFraction
    }

    fun setBannerPositionTrackingFraction(fraction: Double) {
        applicationDataField.bannerTrackingField.bannerPositionTrackingFraction = fraction
    }

    val bannerRequestTrackingFlag: Int get() {
        return applicationDataField.bannerTrackingField.bannerRequestTrackingFlag
    }

    fun setBannerRequestTrackingFlag(flag: Int) {
        applicationDataField.bannerTrackingField.bannerRequestTrackingFlag = flag
    }

    val bannerRequestTrackingFraction: Double get() {
        return applicationDataField.bannerTrackingField.bannerRequestTrackingFraction
    }

    fun setBannerRequestTrackingFraction(fraction: Double) {
        applicationDataField.bannerTrackingField.bannerRequestTrackingFraction = fraction
    }

    fun getRewardedVideoGameViewRequestCount(): Int {
        return applicationDataField.adDataField.rewardedVideoGameViewRequestCount
    }

    fun incInterstitialGameViewRequestCount() {
        applicationDataField.adDataField.interstitialGameViewRequestCount = (applicationDataField.adDataField.interstitialGameViewRequestCount + 1)
    }

    fun incRewardedVideoGameViewRequestCount() {
        applicationDataField.adDataField.rewardedVideoGameViewRequestCount = (applicationDataField.adDataField.rewardedVideoGameViewRequestCount + 1)
    }

    val screen: String get() {
        return applicationDataField.screen
    }

    /**
     * Passes the raw screen name through MediationUtil's lowercase-letters sanitizer. The stored
     * value is left unchanged.
     */
    val sanitizeScreen: String get() {
        return MediationUtil.sanitizeToLowercaseAlphabets(applicationDataField.screen)
    }

    val lastSanitizeScreen: String get() {
        return MediationUtil.sanitizeToLowercaseAlphabets(applicationDataField.lastScreen)
    }

    fun getPopup(): Boolean {
        return applicationDataField.popup
    }

    val puzzle: Int get() {
        return applicationDataField.puzzleDataField.puzzle
    }

    /**
     * Also stamps the open time, matching what onScreenChange does for "puzzleNum".
     */
    fun setPuzzle(puzzle: Int) {
        applicationDataField.puzzleDataField.puzzle = puzzle
        applicationDataField.puzzleDataField.puzzleOpenTime = MediationUtil.getCurrentTimestamp()
    }

    fun getPuzzleOpenTime(): Long {
        return applicationDataField.puzzleDataField.puzzleOpenTime
    }

    fun getPuzzleClearTime(): Int {
        return applicationDataField.puzzleDataField.puzzleClearTime
    }

    fun getPuzzleType(): String {
        return applicationDataField.puzzleDataField.puzzleType
    }

    fun getPuzzleClearThresholdStatus(): Boolean {
        return applicationDataField.puzzleDataField.puzzleClearThresholdStatus
    }

    fun setPuzzleClearThresholdStatus(status: Boolean) {
        applicationDataField.puzzleDataField.puzzleClearThresholdStatus = status
    }

    fun getPuzzleLeftWords(): Int {
        return applicationDataField.puzzleDataField.puzzleLeftWords
    }

    fun setPuzzleLeftWords(value: Int) {
        applicationDataField.puzzleDataField.puzzleLeftWords = value
    }

    /**
     * During automation, a non-empty "isPayer" override returns true only for exactly "1"; any
     * other non-empty text returns false.
     */
    val payerStatus: Boolean get() {
        return if (AdmonMediation.instance.isAutomationRunning) {
            val playerType = AutomationData.instance.getPrimitiveUserData("isPayer")
            if (playerType.isNotEmpty()) {
                playerType == "1"
            } else {
                applicationDataField.payerStatus
            }
        } else {
            applicationDataField.payerStatus
        }
    }

    val phaseLogicToRun: Int get() {
        return applicationDataField.crashDataField.phaseLogicToRun
    }

    fun setPhaseLogicToRun(run: Int) {
        applicationDataField.crashDataField.phaseLogicToRun = run
    }

    val prevSessionCoinGranted: Int get() {
        return applicationDataField.adDataField.prevSessionCoinGranted
    }

    val prevSessionRVCapHit: Int get() {
        return applicationDataField.adDataField.prevSessionRVCapHit
    }

    val prevSessionRVWatched: Int get() {
        return applicationDataField.adDataField.prevSessionRVWatched
    }

    val previousPhase: Int get() {
        return applicationDataField.crashDataField.previousPhase
    }

    fun setPreviousPhase(phaseNumber: Int) {
        applicationDataField.crashDataField.previousPhase = phaseNumber
    }

    fun getLastInterstitialCloseTime(): Long {
        return applicationDataField.adDataField.lastInterstitialCloseTime
    }

    fun setLastInterstitialCloseTime() {
        applicationDataField.adDataField.lastInterstitialCloseTime = MediationUtil.getCurrentTimestamp()
    }

    val lastInterstitialShowTime: Long get() {
        return applicationDataField.adDataField.lastInterstitialShowTime
    }

    fun setLastInterstitialShowTime() {
        applicationDataField.adDataField.lastInterstitialShowTime = MediationUtil.getCurrentTimestamp()
    }

    fun getLastRewardedVideoCloseTime(): Long {
        return applicationDataField.adDataField.lastRewardedVideoCloseTime
    }

    fun setLastRewardedVideoCloseTime() {
        applicationDataField.adDataField.lastRewardedVideoCloseTime = MediationUtil.getCurrentTimestamp()
    }

    fun getLastRewardedVideoShowTime(): Long {
        return applicationDataField.adDataField.lastRewardedVideoShowTime
    }

    fun setLastRewardedVideoShowTime() {
        applicationDataField.adDataField.lastRewardedVideoShowTime = MediationUtil.getCurrentTimestamp()
    }

    fun getLastAudioCloseTime(): Long {
        return applicationDataField.adDataField.lastAudioCloseTime
    }

    fun setLastAudioCloseTime() {
        applicationDataField.adDataField.lastAudioCloseTime = MediationUtil.getCurrentTimestamp()
    }

    fun getLastAudioViewTime(): Long {
        return applicationDataField.adDataField.lastAudioViewTime
    }

    fun setLastAudioViewTime() {
        applicationDataField.adDataField.lastAudioViewTime = MediationUtil.getCurrentTimestamp()
    }

    fun getLastAudioCloseTimestamp() : Long {
        return applicationDataField.adDataField.lastAudioCloseTimestamp
    }

    fun setLastAudioCloseTimestamp(timestamp: Long) {
        applicationDataField.adDataField.lastAudioCloseTimestamp = timestamp
    }

    val sessionNumOfTheDay: Int get() {
        return applicationDataField.sessionNumOfTheDay
    }

    fun getIsBackToBackFirstAdPlaying(): Boolean {
        return applicationDataField.isBackToBackFirstAdPlaying
    }

    fun setIsBackToBackFirstAdPlaying(isPlaying: Boolean) {
        applicationDataField.isBackToBackFirstAdPlaying = isPlaying
    }

    val shouldForceCloseBackToBackAd: Boolean get() {
        return applicationDataField.shouldForceCloseBackToBackAd
    }

    fun setShouldForceCloseBackToBackAd(shouldForceClose: Boolean) {
        applicationDataField.shouldForceCloseBackToBackAd = shouldForceClose
    }

    val backToBackShownCount: Int get() {
        return applicationDataField.backToBackShownCount
    }

    /**
     * updateCalendarDay resets this count on each new calendar day, and resetBackToBackShownCount
     * resets it on request.
     */
    fun incrementBackToBackShownCount() {
        applicationDataField.backToBackShownCount = applicationDataField.backToBackShownCount + 1
    }

    val itViewCallFromMainPuzzle: Boolean get() {
        return applicationDataField.adDataField.itViewCallFromMainPuzzle
    }

    fun setItViewCallFromMainPuzzle(status: Boolean) {
        applicationDataField.adDataField.itViewCallFromMainPuzzle = status
    }

    /**
     * Reset to 0 by onRewardedVideoCapReset.
     */
    fun incrementCapRVCount() {
        applicationDataField.adDataField.capRVCount = applicationDataField.adDataField.capRVCount + 1
    }

    fun incrementSessionRVWatched() {
        applicationDataField.adDataField.sessionRVWatched = applicationDataField.adDataField.sessionRVWatched + 1
    }

    fun getTotalSoftLaunchInADay(): Int {
        return applicationDataField.totalSoftLaunchInADay
    }

    fun setTotalSoftLaunchInADay(value: Int) {
        applicationDataField.totalSoftLaunchInADay = value
    }

    fun incrementTotalSoftLaunchInADay() {
        applicationDataField.totalSoftLaunchInADay = applicationDataField.totalSoftLaunchInADay + 1
    }

    fun resetBackToBackShownCount() {
        applicationDataField.backToBackShownCount = 0
    }

    /**
     * Writes both the pause flag and its status string in one call, so getAppPauseStatus and
     * appPause stay in step.
     */
    fun setAdAppPauseStatus(appPause: Boolean, adAppPauseStatus : String) {
        applicationDataField.appPause = appPause
        applicationDataField.adAppPauseStatus = adAppPauseStatus
    }

    fun setW2eTriggerSource(source: String) {
        applicationDataField.w2eTriggerSource = source
    }

    /**
     * An empty string is the cleared state.
     */
    fun clearW2eTriggerSource() {
        applicationDataField.w2eTriggerSource = ""
    }

    val w2eTriggerSource: String get() {
        return applicationDataField.w2eTriggerSource
    }

    /**
     * With firstPurchaseInSession set, the purchase day is taken as today's midnight, which gives
     * 0 days since the last purchase. Otherwise the config's purchase timestamp is used. Only a
     * positive midnight value marks the user as a payer and notifies featureController; otherwise
     * the loaded payer status is kept.
     */
    fun updatePayerStatus(firstPurchaseInSession: Boolean = false) {
        val firstPayTs: Long
        if (firstPurchaseInSession) {
            firstPayTs = MediationUtil.getLocalMidnightTimestampUsingUtc(MediationUtil.getCurrentTimestamp())
        } else {
            firstPayTs = MediationUtil.getLocalMidnightTimestampUsingUtc(AdmonMediation.instance.admonConfig.purchaseTimestamp())
        }
        val afterMidnightTs = MediationUtil.getLocalMidnightTimestampUsingUtc(MediationUtil.getCurrentTimestamp())
        if (firstPayTs > 0) {
            applicationDataField.payerStatus = true
            // Dividing by 86400 treats the midnight values as seconds. For example, a purchase
            // midnight two days before today's midnight gives 172800 / 86400 = 2.
            applicationDataField.lastPurchaseDay = ((afterMidnightTs - firstPayTs) / 86400).toInt()
            AdmonMediation.instance.featureController.onPayerStatusUpdate()
        }

        Logger.d("Data:", "updatePayerStatus: payerStatus - " + applicationDataField.payerStatus + " days since last purchase: " + applicationDataField.lastPurchaseDay)
    }

    /**
     * Uses the local timestamp, like the other session fields. This is also called when a
     * full-screen ad appears, so an ad counts as a pause point for getSessionData.
     */
    fun updateSessionPauseTime() {
        sessionAppPauseTime = MediationUtil.getCurrentLocalTimestamp()
        Logger.d("Data:", "ApplicationData: updateSessionPauseTime: pauseTime="+sessionAppPauseTime)
    }



    //**********************************************
    //Pubic API
    //**********************************************
    fun initialize() {
        // Loads first so that the update step compares against persisted values, such as the
        // stored calendar day and session count.
        Logger.d("Data:", "ApplicationData: initialize")
        loadData()
        updateApplicationData()
    }

    /**
     * The flag and time are set before saveData, so the file written on pause contains the pause
     * state and the pause time.
     */
    fun onAppPause() {
        setAppPause(true)
        setAppPauseTime()
        saveData()
    }

    /**
     * Clears the ad view flags so that no ad is treated as still on screen after a resume. Nothing
     * is saved here.
     */
    fun onAppResume() {
        setAppPause(false)
        setInterstitialView(false)
        setRewardedVideoView(false)
        setAppOpenView(false)
    }

    /**
     * The pause time goes back to 0, so getSessionData reports -1 values until a pause or ad
     * display records one.
     */
    fun startNewSession(isSessionSoftLaunch: Boolean) {
        sessionAppStartTime = MediationUtil.getCurrentLocalTimestamp()
        sessionAppPauseTime = 0
        sessionTimeSpentOnAds = 0
        this.isSessionSoftLaunch = isSessionSoftLaunch
        fullScreenAdDisplayTime = 0
        Logger.d("Data:", "ApplicationData: startNewSession: isSoftLaunch="+isSessionSoftLaunch+", startTime="+sessionAppStartTime)
    }


    /**
     * Records a session pause point, then stamps the start of the ad for onFullScreenAdHidden to
     * measure.
     */
    fun onFullScreenAdDisplayed() {
        updateSessionPauseTime()
        fullScreenAdDisplayTime = MediationUtil.getCurrentLocalTimestamp()
        Logger.d("Data:", "ApplicationData: onFullScreenAdDisplayed: adStartTime="+fullScreenAdDisplayTime)
    }

    fun onFullScreenAdHidden() {
        // The guard means a hide with no matching display, or a second hide, adds nothing. For
        // example, display at 1000 and hide at 1030 add 30 to the total, and the start is then
        // cleared to 0.
        if(fullScreenAdDisplayTime > 0) {
            val adDuration = MediationUtil.getCurrentLocalTimestamp() - fullScreenAdDisplayTime
            sessionTimeSpentOnAds += adDuration
            Logger.d("Data:", "ApplicationData: onFullScreenAdHidden: adDuration="+adDuration+", totalTimeSpentOnAds="+sessionTimeSpentOnAds)
            fullScreenAdDisplayTime = 0
        }
    }

    //**********************************************
    //End Pubic API
    //**********************************************
}
