/*
 * Decides whether audio ad surfacing is on for the current user and exposes its tuning values to
 * callers. initialize first loads a runtime string into an AudioSurfacingRuntime; the string is
 * chosen by experiment variant and platform. Only if that parse succeeds does initialize run the
 * eligibility checks that can set isFeatureEnabled. Every getter reads straight from the shared
 * runtime object, so each returns that object's defaults until a runtime has been parsed.
 * getSessionData adds a small audioSurfacing block to session JSON only while the feature is
 * enabled.
 */
package `in`.mellavo.admon.audioMediation.audio.feature.audioSurfacing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal class AudioSurfacing : FeatureInterface {
    private val audioSurfacingRuntime = AudioSurfacingRuntime()
    /**
     * Starts false and is only ever set to true, by updateEligibility; nothing in this class
     * resets it, so a later failed check does not turn the feature back off.
     */
    private var isFeatureEnabled = false
    private fun isFeatureEnabled(): Boolean {
        return isFeatureEnabled
    }

    fun getFeatureEnabled() = isFeatureEnabled

    @Suppress("RedundantSuspendModifier")
    override suspend fun initialize() {
        Logger.d("Audio: Feature:", "AudioSurfacing: initialize")
        val sessionInfoFetchedAlready = loadRuntime()
        // When no runtime was parsed, eligibility is never evaluated and the feature stays
        // disabled.
        if (!sessionInfoFetchedAlready) return
        updateEligibility()
    }

    /**
     * loads the runtime of the active experiment variant; returns whether it was parsed
     */
    override fun loadRuntime() : Boolean{
        Logger.d("Audio: Feature:", "AudioSurfacing: loadRuntime")
        try {
            val admonConfig = AdmonMediation.instance.admonConfig

            // Android and other platforms read differently named runtime keys; both variants are
            // fetched, but only the one matching the experiment variant is parsed.
            val audioAdRuntimeName = if(MediationUtil.isAndroid()) "admon_audio_var1" else "admon_audio_var1_ios"
            val audioVar2RTName = if(MediationUtil.isAndroid()) "admon_audio_var2" else "admon_audio_var2_ios"

            val runtimeAudioAd = admonConfig.getRuntime(audioAdRuntimeName)
            val runtimeAudioAdVar2 = admonConfig.getRuntime(audioVar2RTName)
            val audioAdExpVariant = admonConfig.getExperimentVariant("admon_audioads")
            var isRuntimeParsed = false
            var toCheckRuntime = ""
            // Variant 1 uses the var1 string and variant 2 the var2 string. Any other variant, or
            // a string that fails MediationUtil.isValidString, leaves isRuntimeParsed false and
            // toCheckRuntime empty, and the runtime keeps its current values.
            if (audioAdExpVariant == 1 && MediationUtil.isValidString(runtimeAudioAd)) {
                isRuntimeParsed = audioSurfacingRuntime.loadRuntime(runtimeAudioAd)
                toCheckRuntime = runtimeAudioAd
            } else if (audioAdExpVariant == 2 && MediationUtil.isValidString(runtimeAudioAdVar2)) {
                isRuntimeParsed = audioSurfacingRuntime.loadRuntime(runtimeAudioAdVar2)
                toCheckRuntime = runtimeAudioAdVar2
            }
            // The health report gets the raw string next to the runtime's toString; after a failed
            // parse that second value shows the values the runtime still holds, not the input.
            FeatureHealth.checkRuntime("AudioAd", isRuntimeParsed, toCheckRuntime, audioSurfacingRuntime.toString())
            return isRuntimeParsed
        } catch (processingRuntimeException: Exception) {
            Logger.e("Audio: Feature:", "AudioSurfacing: Could not get runtime or experiment for Audio Ads Surfacing", processingRuntimeException)
        }
        return false
    }

    /**
     * updates the variable isFeatureEnabled for eligibility of audio ads
     */
    override suspend fun updateEligibility() {
        Logger.d("Audio: Feature:", "AudioSurfacing: updateEligibility")
        var checkFailureString = StringBuilder()
        var checkFailureValue = StringBuilder()
        var toAdd = true
        // Every check runs even after one fails, so the health report lists all failures. Each
        // failure appends its name and the observed value, both ended by '@'. For example, failing
        // only the ad switch (value 0) and the puzzle check gives "ad_switch@puzzle_num@" and "0@"
        // followed by the user's puzzle value and '@'.
        if (audioSurfacingRuntime.adSwitch != 1) {
            checkFailureString.append("ad_switch@")
            checkFailureValue.append(audioSurfacingRuntime.adSwitch).append("@")
            toAdd = false
        }

        if (!FeatureUtil.isUserPayerFlagEligible(audioSurfacingRuntime.payerFlag)) {
            checkFailureString.append("payer_flag@")
            // The value recorded is the user's payer status from application data, not the
            // runtime's list of allowed flags.
            checkFailureValue.append(AdmonMediation.instance.applicationData.payerStatus).append("@")
            toAdd = false
        }

        if (!FeatureUtil.isUserPuzzleNumEligible(audioSurfacingRuntime.minPuzzle)) {
            checkFailureString.append("puzzle_num@")
            checkFailureValue.append(AdmonMediation.instance.applicationData.puzzle).append("@")
            toAdd = false
        }

        if (!FeatureUtil.isUserCalendarDayEligible(audioSurfacingRuntime.minCohort)) {
            checkFailureString.append("calendar_day@")
            checkFailureValue.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
            toAdd = false
        }

        FeatureHealth.checkEligibility("AudioAd", toAdd, checkFailureString.toString(), checkFailureValue.toString())

        if(!toAdd) return
        isFeatureEnabled = true
        Logger.d("Audio: Feature:", "AudioSurfacing: feature enabled")
    }

    fun getAudioAdsUIVariant() = audioSurfacingRuntime.uiSwitch

    fun getAudioCountdownTime() = audioSurfacingRuntime.optOutCoolDown

    fun getAudioPuzzleGap() = audioSurfacingRuntime.puzzleGap

    fun getMaxAudioAdsLimit() = audioSurfacingRuntime.maxAudioAds

    fun getLastAdsSwitch() = audioSurfacingRuntime.lastAdsSwitch

    fun getTimeLastAds() = audioSurfacingRuntime.timeLastAds

    fun getTimeFromPuzzleStart() = audioSurfacingRuntime.timeFromPuzzleStart

    /**
     * Sound counts as enabled only when soundSwitch is exactly 1; the default 0 and any other
     * value mean off.
     */
    fun isSoundSwitchEnabled() = audioSurfacingRuntime.soundSwitch == 1

    fun getScreenSwitch() = audioSurfacingRuntime.screenSwitch

    fun getPayerFlag() = audioSurfacingRuntime.payerFlag

    fun getGridCellOverlapSwitch() = audioSurfacingRuntime.gridCellOverlapCheck

    fun getFallbackSwitch() = audioSurfacingRuntime.fallbackSwitch

    fun getDetailedTrackingSwitch() = audioSurfacingRuntime.detailedTrackingSwitch

    /**
     * Returns the input unchanged when the feature is disabled or building fails. Otherwise it
     * returns a copy with an "audioSurfacing" object holding the UI value from GameSpecificUtil
     * and the puzzle completion threshold (70 by default). The copy replaces any existing key of
     * that name.
     */
    fun getSessionData(data : JsonObject) : JsonObject {
        return if (isFeatureEnabled()) {
            try {
                val audioAdFeatureData: JsonObject = buildJsonObject{
                    put("asui", JsonPrimitive(GameSpecificUtil.audioAdUi()))
                    put("apct", JsonPrimitive(audioSurfacingRuntime.puzzleCompletionThreshold))
                }

                val map: MutableMap<String, JsonElement> = data.toMutableMap()
                map.put("audioSurfacing", audioAdFeatureData)
                JsonObject(map)
            } catch (e: Exception) {
                Logger.e("Audio: Feature:", "AudioSurfacing: error in sending session data", e)
                data
            }
        } else {
            data
        }
    }
}
