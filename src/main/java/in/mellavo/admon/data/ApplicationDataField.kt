/*
 * Keeps the persisted app state as plain mutable fields in one top-level record and four
 * sub-records, and converts it to and from a kotlinx JsonObject. The JSON is flat: parseJson reads
 * every sub-record's keys from the same object as the top-level keys, and toJson writes them back
 * the same way. Because of this, a key name must be unique across all five groups. AdDataField
 * writes its own keys through putInto, while toJson writes the other groups inline. A load
 * followed by a save rewrites the session counters under their own names, after parseJson has
 * routed the stored ones into the prevSession fields.
 */
package `in`.mellavo.admon.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The app state behind ApplicationData, persisted as JSON between launches. Flags that only hold
 * while the process runs (pause, an ad on screen, popups, back-to-back playback) are not written,
 * so a new launch starts with them cleared. The session counters of the last launch are read back
 * as the prevSession values, and this launch counts its own from zero.
 */
internal class ApplicationDataField {
    /**
     * Read back as a JSON long. A missing key, or a value with no whole-number reading, gives 0.
     */
    var appPauseTime = 0L
    var buildNumber = 0
    /** -1 until the first launch computes it, so that launch counts as a new day. */
    var calendarDay = -1
    /**
     * Neither parseJson nor toJson touches this field, so every process starts with it false.
     */
    var firstSessionOfDay = false
    /**
     * Persisted both ways, and read back as 0 when the key is absent.
     */
    var sessionNumOfTheDay = 0
    var backToBackShownCount = 0
    var clientId = 0
    var screen = ""
    var lastScreen = ""
    var popup = false
    var appSoundStatus = false
    var appPause = false
    var adAppPauseStatus = ""
    /**
     * Like calendarDay, this uses -1 both as its initial value and as its parse default, so a
     * missing key keeps the "no purchase day" marker.
     */
    var lastPurchaseDay = -1
    var payerStatus = false
    var isBackToBackFirstAdPlaying = false
    var shouldForceCloseBackToBackAd = false
    var totalSoftLaunchInADay = 0
    /**
     * Not persisted: neither JSON method reads or writes it, so it starts empty on each launch.
     */
    var w2eTriggerSource = ""

    /**
     * The sub-records are vals, so parseJson fills the same instances in place and any reference
     * held elsewhere stays current.
     */
    val adDataField = AdDataField()
    val puzzleDataField = PuzzleDataField()
    val crashDataField = CrashDataField()
    val bannerTrackingField = BannerTrackingField()

    fun parseJson(data: JsonObject) {
        // Gives the default both when the key is absent and when its value has no Int reading,
        // such as a fraction or null. For example, int("calendarDay", -1) on {} gives -1, so a
        // fresh install still counts as a new day. A value that is an object or an array makes
        // jsonPrimitive throw out of parseJson.
        fun int(key: String, default: Int) = if (data.containsKey(key)) data[key]?.jsonPrimitive?.intOrNull ?: default else default
        fun long(key: String, default: Long) = if (data.containsKey(key)) data[key]?.jsonPrimitive?.longOrNull ?: default else default
        // These helpers take no default: an absent key or an unreadable value gives false, "" or
        // 0.0, which match the fields' initial values.
        fun bool(key: String) = data[key]?.jsonPrimitive?.booleanOrNull ?: false
        fun str(key: String) = data[key]?.jsonPrimitive?.contentOrNull ?: ""
        fun double(key: String) = data[key]?.jsonPrimitive?.doubleOrNull ?: 0.0

        // parseJson only assigns fields; flags it does not name keep whatever value they held
        // before the call.
        appPauseTime = long("appPauseTime", 0L)
        buildNumber = int("buildNumber", 0)
        calendarDay = int("calendarDay", -1)
        sessionNumOfTheDay = int("sessionNumOfTheDay", 0)
        backToBackShownCount = int("backToBackShownCount", 0)
        clientId = int("clientId", 0)
        screen = str("screen")
        lastScreen = str("lastScreen")
        appSoundStatus = bool("appSoundStatus")
        lastPurchaseDay = int("lastPurchaseDay", -1)
        payerStatus = bool("payerStatus")
        totalSoftLaunchInADay = int("totalSoftLaunchInADay", 0)
        // Inside each with block, the local helpers still read the outer data object, while the
        // assignments land on the sub-record.
        with(adDataField) {
            capRVCount = int("capRVCount", 0)
            // This reads the key toJson wrote for the last launch's counter. A stored
            // "sessionCoinGranted": 5 becomes prevSessionCoinGranted = 5, and sessionCoinGranted
            // stays 0 for the new launch.
            prevSessionCoinGranted = int("sessionCoinGranted", 0)
            prevSessionRVCapHit = int("sessionRVCapHit", 0)
            prevSessionRVWatched = int("sessionRVWatched", 0)
            interstitialGameViewRequestCount = int("interstitialGameViewRequestCount", 0)
            rewardedVideoGameViewRequestCount = int("rewardedVideoGameViewRequestCount", 0)
            lastAdViewName = str("lastAdViewName")
            lastAdViewTime = long("lastAdViewTime", 0L)
            timeSinceLastAudio = long("timeSinceLastAudio", 0L)
            timeSinceLastAO = long("timeSinceLastAO", 0L)
            timeSinceLastIT = long("timeSinceLastIT", 0L)
            timeSinceLastMP = long("timeSinceLastMP", 0L)
            timeSinceLastRV = long("timeSinceLastRV", 0L)
            timeSinceLastSTA = long("timeSinceLastSTA", 0L)
            lastInterstitialCloseTime = long("lastInterstitialCloseTime", 0L)
            lastInterstitialShowTime = long("lastInterstitialShowTime", 0L)
            lastRewardedVideoCloseTime = long("lastRewardedVideoCloseTime", 0L)
            lastRewardedVideoShowTime = long("lastRewardedVideoShowTime", 0L)
            lastAudioCloseTime = long("lastAudioCloseTime", 0L)
            lastAudioViewTime = long("lastAudioViewTime", 0L)
            lastAudioCloseTimestamp = long("lastAudioCloseTimestamp", 0L)
        }
        with(puzzleDataField) {
            puzzle = int("puzzle", 0)
            puzzleOpenTime = long("puzzleOpenTime", 0L)
            puzzleType = str("puzzleType")
            puzzleClearTime = int("puzzleClearTime", 0)
            // The -1 default matches the field's initial value, so a missing key and an untouched
            // record look the same.
            puzzleLeftWords = int("puzzleLeftWords", -1)
        }
        with(crashDataField) {
            currentPhase = int("currentPhase", 0)
            previousPhase = int("previousPhase", 0)
            phaseLogicToRun = int("phaseLogicToRun", 0)
        }
        with(bannerTrackingField) {
            // -1 keeps the flag unsampled when the file predates these keys. A missing fraction
            // reads as 0.0.
            bannerPositionTrackingFlag = int("bannerPositionTrackingFlag", -1)
            bannerPositionTrackingFraction = double("bannerPositionTrackingFraction")
            bannerRequestTrackingFlag = int("bannerRequestTrackingFlag", -1)
            bannerRequestTrackingFraction = double("bannerRequestTrackingFraction")
        }
    }

    /**
     * Every key written here is one parseJson reads; the session counters go out under the names
     * that parseJson turns into the prevSession values.
     */
    fun toJson(): JsonObject = buildJsonObject {
        // Keys here must match the parseJson names exactly. A renamed key on one side only makes
        // the value fall back to its default on the next launch.
        put("appPauseTime", appPauseTime)
        put("buildNumber", buildNumber)
        put("calendarDay", calendarDay)
        put("sessionNumOfTheDay", sessionNumOfTheDay)
        put("backToBackShownCount", backToBackShownCount)
        put("clientId", clientId)
        put("screen", screen)
        put("lastScreen", lastScreen)
        put("appSoundStatus", appSoundStatus)
        put("lastPurchaseDay", lastPurchaseDay)
        put("payerStatus", payerStatus)
        put("totalSoftLaunchInADay", totalSoftLaunchInADay)
        // Writes into this same builder. If an ad key shared a name with a top-level key, the
        // later put would replace the earlier value.
        adDataField.putInto(this)
        // puzzleClearThresholdStatus is left out, so it is not carried across launches.
        with(puzzleDataField) {
            put("puzzle", puzzle)
            put("puzzleOpenTime", puzzleOpenTime)
            put("puzzleType", puzzleType)
            put("puzzleClearTime", puzzleClearTime)
            put("puzzleLeftWords", puzzleLeftWords)
        }
        with(crashDataField) {
            put("currentPhase", currentPhase)
            put("previousPhase", previousPhase)
            put("phaseLogicToRun", phaseLogicToRun)
        }
        with(bannerTrackingField) {
            put("bannerPositionTrackingFlag", bannerPositionTrackingFlag)
            put("bannerPositionTrackingFraction", bannerPositionTrackingFraction)
            put("bannerRequestTrackingFlag", bannerRequestTrackingFlag)
            put("bannerRequestTrackingFraction", bannerRequestTrackingFraction)
        }
    }
}

/** Ad views, closes and counters. The view flags and itViewCallFromMainPuzzle are not persisted. */
internal class AdDataField {
    /**
     * These view flags are set only in memory; neither JSON method reads or writes them.
     */
    var isAppOpenView = false
    var isInterstitialView = false
    var isRewardedVideoView = false
    var itViewCallFromMainPuzzle = false
    var capRVCount = 0
    /**
     * Written under its own name and read back into prevSessionRVCapHit, so this launch's count
     * starts at 0.
     */
    var sessionRVCapHit = 0
    var sessionCoinGranted = 0
    var sessionRVWatched = 0
    /**
     * The prevSession values are set only by parseJson and are never written out, so each holds
     * exactly one launch's figure.
     */
    var prevSessionRVCapHit = 0
    var prevSessionCoinGranted = 0
    var prevSessionRVWatched = 0
    var interstitialGameViewRequestCount = 0
    var rewardedVideoGameViewRequestCount = 0
    var lastAdViewName = ""
    var lastAdViewTime = 0L
    var timeSinceLastAudio = 0L
    var timeSinceLastAO = 0L
    var timeSinceLastIT = 0L
    var timeSinceLastMP = 0L
    var timeSinceLastRV = 0L
    var timeSinceLastSTA = 0L
    var lastInterstitialCloseTime = 0L
    var lastInterstitialShowTime = 0L
    var lastRewardedVideoCloseTime = 0L
    var lastRewardedVideoShowTime = 0L
    var lastAudioCloseTime = 0L
    var lastAudioViewTime = 0L
    var lastAudioCloseTimestamp = 0L

    /**
     * Only the current-session counters go out here, never the prevSession ones.
     */
    fun putInto(json: JsonObjectBuilder) = with(json) {
        put("capRVCount", capRVCount)
        put("sessionRVCapHit", sessionRVCapHit)
        put("sessionCoinGranted", sessionCoinGranted)
        put("sessionRVWatched", sessionRVWatched)
        put("interstitialGameViewRequestCount", interstitialGameViewRequestCount)
        put("rewardedVideoGameViewRequestCount", rewardedVideoGameViewRequestCount)
        put("lastAdViewName", lastAdViewName)
        put("lastAdViewTime", lastAdViewTime)
        put("timeSinceLastAudio", timeSinceLastAudio)
        put("timeSinceLastAO", timeSinceLastAO)
        put("timeSinceLastIT", timeSinceLastIT)
        put("timeSinceLastMP", timeSinceLastMP)
        put("timeSinceLastRV", timeSinceLastRV)
        put("timeSinceLastSTA", timeSinceLastSTA)
        put("lastInterstitialCloseTime", lastInterstitialCloseTime)
        put("lastInterstitialShowTime", lastInterstitialShowTime)
        put("lastRewardedVideoCloseTime", lastRewardedVideoCloseTime)
        put("lastRewardedVideoShowTime", lastRewardedVideoShowTime)
        put("lastAudioCloseTime", lastAudioCloseTime)
        put("lastAudioViewTime", lastAudioViewTime)
        put("lastAudioCloseTimestamp", lastAudioCloseTimestamp)
    }
}

/** The puzzle in play; the clear-threshold status holds only until the puzzle is cleared. */
internal class PuzzleDataField {
    var puzzle = 0
    var puzzleOpenTime = 0L
    /**
     * Neither JSON method reads or writes this flag, so it is false after each launch.
     */
    var puzzleClearThresholdStatus = false
    var puzzleType = ""
    var puzzleClearTime = 0
    /**
     * -1 is both the initial value and the parse default for a missing key.
     */
    var puzzleLeftWords = -1
}

/** Crash phases of the limited-ad-types feature. */
internal class CrashDataField {
    /**
     * All three phases are persisted, and each reads back as 0 when absent.
     */
    var currentPhase = 0
    var previousPhase = 0
    var phaseLogicToRun = 0
}

/** Banner tracking flags (-1 until sampled) and their sampling fractions. */
internal class BannerTrackingField {
    var bannerPositionTrackingFlag = -1
    /**
     * 0.0 until a value is stored. parseJson gives 0.0 for a missing or non-numeric value.
     */
    var bannerPositionTrackingFraction = 0.0
    var bannerRequestTrackingFlag = -1
    var bannerRequestTrackingFraction = 0.0
}
