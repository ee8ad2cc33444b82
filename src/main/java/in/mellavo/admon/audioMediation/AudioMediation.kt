/*
 * Turns audio ads on or off from feature config and the user's no-ads status, then passes app
 * lifecycle, screen, puzzle-clear and word-clear events to an AudioController. Events are passed
 * on only after initialize has run and while the controller reports eligibility. The tracking
 * helpers add the current screen and puzzle to each event, either as a category key or a dotted
 * network string, before calling TrackingManager. Time since the last audio ad is kept as a
 * running total across sessions: updateTimeSinceLastCloseOfEligibleAds adds a finished session's
 * share to the stored total, and getTimeSinceLastAudio adds the live stretch of the current
 * session on top of it.
 */
package `in`.mellavo.admon.audioMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.data.AudioMediationData
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class AudioMediation {

    /**
     * Stays null until initialize gets past its gates, and onAppPause uses !! on it. That is only
     * sound because isInitialized is set after this is assigned.
     */
    var audioMediationData: AudioMediationData? = null
    var isInitialized = false
    val audioController: AudioController = AudioController()

    /**
     * Sends a fixed "audio" category; the six-argument overload lets the caller pass it instead.
     */
    fun trackAd(c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.instance.track("ad_tracking_audio", "audio", c, o, f, g, s)
    }

    fun trackAdWithNetwork(network: String, c: String, f: String) {
        val screen = AdmonMediation.instance.applicationData.screen
        val puzzle = AdmonMediation.instance.applicationData.puzzle
        // Joins screen and puzzle with "@", so screen "home" and puzzle "12" give "home@12"; this
        // overload sends the last field empty.
        val categoryKey =
            screen + "@" + puzzle
        TrackingManager.instance.track(
            "ad_tracking_audio",
            "audio",
            c,
            categoryKey,
            f,
            network,
            "")
    }

    fun trackAd(p: String, c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.instance.track("ad_tracking_audio", p, c, o, f, g, s)
    }

    fun trackAdWithNetwork(
        network: String,
        c: String,
        f: String,
        s: String
    ) {
        val screen = AdmonMediation.instance.applicationData.screen
        val puzzle = AdmonMediation.instance.applicationData.puzzle
        val categoryKey =
            screen + "@" + puzzle
        TrackingManager.instance.track(
            "ad_tracking_audio",
            "audio",
            c,
            categoryKey,
            f,
            network,
            s
        )
    }

    fun getSessionData(data: JsonObject): JsonObject =
        audioController.getSessionData(data)

    /**
     * Worked example: stored total 30000, resume at 1000, last audio close at 4000, now 10000
     * gives 10000 - 4000 + 30000 = 36000. Any exception is logged and 0 is returned instead.
     */
    fun getTimeSinceLastAudio(): Long {
        return try {
            val pref = DataBaseHelper.instance.primitiveSettings
            val cfAds = AdmonMediation.instance.applicationData

            val timeSinceLastAudio = cfAds.getTimeSinceLastAudio()
            // The later of the last resume and the last audio close marks where the current
            // uncounted stretch begins.
            val lastResumeOrLastAudioCloseTime = Math.max(
                pref.getLong("last_app_resume_time", 0),
                cfAds.getLastAudioCloseTimestamp()
            )
            val diff = (MediationUtil.getCurrentTimestamp()
                    - lastResumeOrLastAudioCloseTime
                    + timeSinceLastAudio)
            diff
        } catch (e: Exception) {
            Logger.e(
                "Audio:",
                "getTimeSinceLastClose, caught exception while getting time since last close for audio",
                e
            )
            return 0L
        }
    }

    /**
     * If either gate fails, isInitialized stays false and every event hook below is a no-op. The
     * flag is set only after the suspending controller init returns.
     */
    suspend fun initialize(idAudioAlreadyInitialized: Boolean) {
        if (!AdmonMediation.instance.admonConfig.featureAudioAdsEnabled() || AdmonMediation.instance.featureController.historicalClient.userNoAdsStatus) {
            return
        }
        audioMediationData = AudioMediationData()
        audioController.initialize(idAudioAlreadyInitialized)
        isInitialized = true
    }

    fun onAppPause() {
        if (isInitialized && audioController.audioAdsEligibility) {
            // Data is saved before the controller is told the activity went to the background.
            audioMediationData!!.saveData()
            audioController.handleActivityState(false)
        }
    }

    fun onAppResume() {
        if (isInitialized && audioController.audioAdsEligibility) {
            audioController.handleActivityState(true)
        }
    }

    fun onPuzzleClear() {
        if (isInitialized && audioController.audioAdsEligibility) {
            val screen = AdmonMediation.instance.applicationData.screen
            val triggerResetAudioScreens =
                AdmonMediation.instance.admonConfig.getAudioTriggerScreens()
            // The match is a substring test on the configured entry, so entry "levelSelect"
            // matches screen "level". Null entries are skipped, and the first match resets the
            // params once and stops the loop.
            for (triggerScreenName in triggerResetAudioScreens) {
                if (triggerScreenName?.contains(screen) == true) {
                    audioController.resetAudioAdsParams()
                    break
                }
            }
        }
    }

    fun onScreenChange(data: JsonObject) {
        if (isInitialized && audioController.audioAdsEligibility) {
            try {
                val map = data
                // A missing key means 0; a present but unreadable value means -1
                val wordGemVoucherOnRatingUiVariant = if (map.containsKey("gridCellOverlapClearedUiVariant"))
                    map["gridCellOverlapClearedUiVariant"]?.jsonPrimitive?.
                        intOrNull ?: -1 else 0
                // Unlike the value above, a missing key here also yields -1, so missing and
                // unreadable both become -1.
                val wordGemVoucherOnRatingUiVariantOnWords = if (map.containsKey("gridCellOverlapClearedUiVariantOnWords"))
                    map["gridCellOverlapClearedUiVariantOnWords"]?.jsonPrimitive?.
                        intOrNull ?: -1 else -1
                audioController.onScreenChange(wordGemVoucherOnRatingUiVariant, wordGemVoucherOnRatingUiVariantOnWords)
            } catch (e: Exception) {
                Logger.e("Audio:", "Could not parse data on screen change", e)
            }
        }
    }

    fun onWordClear(data: JsonObject) {
        if (isInitialized && audioController.audioAdsEligibility) {
            try {
                val map = data
                // Uses the same missing-or-unreadable-means -1 rule as in onScreenChange.
                val wordGemVoucherOnRatingUiVariantOnWords = if (
                    map.containsKey("gridCellOverlapClearedUiVariantOnWords"))
                    map["gridCellOverlapClearedUiVariantOnWords"]?.jsonPrimitive?.
                        intOrNull ?: -1 else -1
                audioController.onWordClear(wordGemVoucherOnRatingUiVariantOnWords)
            } catch (e: Exception) {
                Logger.e("Audio:", "Could not parse data on word clear", e)
            }
        }
    }

    fun setIsAudioAdCanceledByUser() {
        if (isInitialized && audioController.audioAdsEligibility) {
            audioController.setIsAudioAdCanceledByUser()
        }
    }

    /**
     * Builds a dotted key such as "netA.home.12" from network, screen and puzzle, and sends the
     * revenue value as a string.
     */
    fun trackILRDWithNetwork(
        networkName: String,
        placementId: String,
        o: String,
        g: String,
        value: Double
    ) {
        val screen = AdmonMediation.instance.applicationData.screen
        val puzzle = AdmonMediation.instance.applicationData.puzzle
        val networkScreenPuzzle = (networkName
                + "." + screen
                + "." + puzzle)
        TrackingManager.instance.track(
            "audio_ilrd", placementId, "audio", o, networkScreenPuzzle, g, "" + value
        )
    }

    /**
     * Worked example: resume at 1000, pause at 9000, last audio close at 4000, stored total 30000
     * gives 30000 + (9000 - 4000) = 35000.
     */
    fun updateTimeSinceLastCloseOfEligibleAds() {
        try {
            val pref = DataBaseHelper.instance.primitiveSettings
            val cfAds = AdmonMediation.instance.applicationData

            val lastAppResumeTime = pref.getLong("last_app_resume_time", 0)
            val lastAppPauseTime = pref.getLong("last_app_pause_time", 0)
            val diff = lastAppPauseTime - lastAppResumeTime

            // Skips the update when the stored pause is not after the stored resume, for example
            // when a newer resume has been recorded since the last pause.
            if (diff > 0) {
                val previousTimeSinceLastClose = cfAds.getTimeSinceLastAudio()
                val lastResumeOrLastAudioCloseTime = Math.max(
                    lastAppResumeTime,
                    cfAds.getLastAudioCloseTimestamp()
                )
                cfAds.setTimeSinceLastAudio(previousTimeSinceLastClose + (lastAppPauseTime - lastResumeOrLastAudioCloseTime))
            }
        } catch (e: Exception) {
            Logger.e(
                "Audio:",
                "getTimeSinceLastClose, caught exception while updating time since last close for audio",
                e
            )
        }
    }
}
