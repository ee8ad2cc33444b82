/*
 * Holds the audio surfacing settings with built-in defaults and replaces them from a ':'-separated
 * runtime string. loadRuntime parses every field into locals before assigning any, so a malformed
 * field leaves all settings as they were. Fields 0 to 12 are required, and fields 13, 15, 16 and
 * 17 are optional, keeping their current value when absent. Field 14 is not stored here but
 * forwarded to the audio mediation listeners. toString writes the held values back, ':'-joined,
 * for health reporting.
 */
package `in`.mellavo.admon.audioMediation.audio.feature.audioSurfacing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

internal class AudioSurfacingRuntime {
    var adSwitch = 1
    /**
     * Read by the payer eligibility check in AudioSurfacing; defaults to 0 and 1 until a runtime
     * replaces it.
     */
    var payerFlag: List<Int> = ArrayList(mutableListOf(0, 1)) //User payer flag
    var minPuzzle = 100
    var maxAudioAds = 1
    var minCohort = 14
    /**
     * List settings come from '_'-separated fields, so their length follows the runtime string;
     * for example, "1_0_1" becomes [1, 0, 1].
     */
    var lastAdsSwitch = listOf(1, 1, 1)
    var timeLastAds = listOf(120, 60, 10)
    var timeFromPuzzleStart = 20
    var puzzleGap = 1
    var puzzleCompletionThreshold = 70
    var optOutCoolDown = 3
    var soundSwitch = 0
    var screenSwitch = listOf(1)
    var uiSwitch = 0
    var gridCellOverlapCheck: Int = 0
    var fallbackSwitch: Int = 0
    var detailedTrackingSwitch: Int = 0

    // Parses a ':'-separated runtime; list values inside it are '_'-separated
    fun loadRuntime(runtimeData: String) : Boolean {
        try {
            val runtimeArr = runtimeData.split(":")
            // Strings with fewer than 13 parts are rejected before any field is touched. For
            // example, "1:0_1:100" splits into 3 parts and returns false.
            if (runtimeArr.size < 13) {
                return false
            }

            // toInt throws on a non-numeric or empty part, including an empty list item such as
            // "1__2". The catch below turns that into false with all fields left unchanged.
            val newAdSwitch = runtimeArr[0].toInt()
            val newPayerFlag = runtimeArr[1].split("_").map { it.toInt() }
            val newMinPuzzle = runtimeArr[2].toInt()
            val newMaxAudioAds = runtimeArr[3].toInt()
            val newMinCohort = runtimeArr[4].toInt()
            val newLastAdsSwitch = runtimeArr[5].split("_").map { it.toInt() }
            val newTimeLastAds = runtimeArr[6].split("_").map { it.toInt() }
            val newTimeFromPuzzleStart = runtimeArr[7].toInt()
            val newPuzzleGap = runtimeArr[8].toInt()
            val newPuzzleCompletionThreshold = runtimeArr[9].toInt()
            val newOptOutCoolDown = runtimeArr[10].toInt()
            val newSoundSwitch = runtimeArr[11].toInt()
            val newScreenSwitch = runtimeArr[12].split("_").map { it.toInt() }
            // Index 14 is not read here. Absent optional fields fall back to the value currently
            // held, so a 14-part string keeps the earlier gridCellOverlapCheck, fallbackSwitch and
            // detailedTrackingSwitch.
            val newUiSwitch = if (runtimeArr.size > 13) runtimeArr[13].toInt() else uiSwitch
            val newGridCellOverlapCheck = if (runtimeArr.size > 15) runtimeArr[15].toInt() else gridCellOverlapCheck

            val newFallbackSwitch = if (runtimeArr.size > 16) runtimeArr[16].toInt() else fallbackSwitch

            val newDetailedTrackingSwitch = if (runtimeArr.size > 17) runtimeArr[17].toInt() else detailedTrackingSwitch

            // Reached only after every field parsed, so the settings are replaced together rather
            // than one by one.
            adSwitch = newAdSwitch
            payerFlag = newPayerFlag
            minPuzzle = newMinPuzzle
            maxAudioAds = newMaxAudioAds
            minCohort = newMinCohort
            lastAdsSwitch = newLastAdsSwitch
            timeLastAds = newTimeLastAds
            timeFromPuzzleStart = newTimeFromPuzzleStart
            puzzleGap = newPuzzleGap
            puzzleCompletionThreshold = newPuzzleCompletionThreshold
            optOutCoolDown = newOptOutCoolDown
            soundSwitch = newSoundSwitch
            screenSwitch = newScreenSwitch
            uiSwitch = newUiSwitch
            gridCellOverlapCheck = newGridCellOverlapCheck
            fallbackSwitch = newFallbackSwitch
            detailedTrackingSwitch = newDetailedTrackingSwitch
            // Field 14 is handed over as raw text without parsing; when audioMediationListeners is
            // null the call is skipped.
            if(runtimeArr.size > 14) {
                AdmonMediation.instance.audioMediationListeners?.updateAudioAdsGameSideRuntime(runtimeArr[14])
            }

            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: adSwitch $adSwitch")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: payerFlag $payerFlag")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: minPuzzle $minPuzzle")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: maxAudioAds $maxAudioAds")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: minCohort $minCohort")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: lastAdsSwitch $lastAdsSwitch")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: timeLastAds $timeLastAds")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: timeFromPuzzleStart $timeFromPuzzleStart")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: puzzleGap $puzzleGap")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: puzzleCompletionThreshold $puzzleCompletionThreshold")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: optOutCooldown $optOutCoolDown")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: soundSwitch $soundSwitch")
            Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: screenSwitch $screenSwitch")
            // Optional values are logged only when their field was present in the string.
            if (runtimeArr.size > 13) {
                Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: uiSwitch $uiSwitch")
            }
            if (runtimeArr.size > 15) {
                Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: gridCellOverlapCheck $gridCellOverlapCheck")
            }
            if (runtimeArr.size > 16) {
                Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: fallbackSwitch $fallbackSwitch")
            }
            if (runtimeArr.size > 17) {
                Logger.d("Audio: Feature:", "AudioSurfacing: Runtime: detailedTrackingSwitch $detailedTrackingSwitch")
            }

            return true
        } catch (processingRuntimeException: Exception) {
            Logger.e("Audio:", "AudioSurfacing: Could not parse runtime of Audio Ads Surfacing Runtime", processingRuntimeException)
        }

        return false
    }

    /**
     * Lists print with brackets and commas, such as "[0, 1]", unlike the '_'-separated input. The
     * output always has 17 values and omits the game-side field at input index 14, so positions
     * after 13 do not line up with the input.
     */
    override fun toString(): String {
        return adSwitch.toString() + ":" + payerFlag + ":" + minPuzzle + ":" + maxAudioAds + ":" + minCohort + ":" + lastAdsSwitch + ":" + timeLastAds + ":" + timeFromPuzzleStart + ":" + puzzleGap + ":" + puzzleCompletionThreshold + ":" + optOutCoolDown + ":" + soundSwitch + ":" + screenSwitch + ":" + uiSwitch + ":" + gridCellOverlapCheck + ":" + fallbackSwitch + ":" + detailedTrackingSwitch
    }
}
