/*
 * Decides which audio ad placements can be cached for this user, and exposes the sound limits and
 * rewarded multiplier that go with them. initialize() first loads a runtime config into an
 * AudioAdsCachingRuntime, then checks eligibility. Only when that runtime parsed and
 * limited-ad-types init is below phase 1 does it mark the feature started and apply the
 * calendar-day gates to the placement list. All state lives in this singleton. The runtime-backed
 * getters use !!, so they need initialize() to have got past the feature flag check.
 */
package `in`.mellavo.admon.multiMediation.placementController.audioController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.util.Logger

object AudioAdsCaching {

    private val TAG = "Audio: Caching"

    /**
     * Last config string read, and whether AudioAdsCachingRuntime parsed it.
     */
    private var runtimeString = ""
    private var runtimeStatus = false
    /**
     * Set only after every eligibility check passes; disableAudioAdsCachingFeature clears it
     * again.
     */
    private var isFeatureStarted = false

    /**
     * filterEligibleAudioPlacements only appends to this list and never clears it.
     */
    private var eligibleAudioAdUnits = mutableListOf<String>()

    // runtime
    private var audioAdsCachingRuntime : AudioAdsCachingRuntime? = null

    // eligibility
    private var skippableMinDiff = false
    /**
     * Each flag is true once the user's calendar day reaches the configured minimum for that ad
     * type.
     */
    private var rewardedInSkippableMinDiff = false

    /**
     * Returns false before any runtime object exists when the flag is off. Otherwise it creates
     * the runtime and reports health whether or not parsing succeeded.
     */
    private fun loadRuntime(): Boolean {

        // feature flag
        if (!AdmonMediation.instance.admonConfig.featureAudioAdsCaching()) {
            Logger.d(TAG, "AudioAdsCaching: audio ads feature flag is turned off")
            return false
        }

        // Load runtime
        runtimeString = getRuntimeString()

        audioAdsCachingRuntime = AudioAdsCachingRuntime()
        Logger.d(TAG, "AudioAdsCaching: runtimeString = $runtimeString")
        runtimeStatus = audioAdsCachingRuntime!!.loadRuntimes(runtimeString)

        // if runtime is not valid then no need to proceed for other params
        if (!runtimeStatus) {
            Logger.d(TAG, "AudioAdsCaching: runtime are not loaded properly so returning")
        }

        FeatureHealth.checkRuntime(
                "AudioAdsCaching",
                runtimeStatus,
                runtimeString,
                audioAdsCachingRuntime.toString()
        )

        return runtimeStatus
    }

    /**
     * Builds '@'-terminated lists naming each failed check and its value for the health report.
     * For example, limited-ad-types phase 2 gives "LimitedAdTypesInit@" and "2@".
     */
    private fun updateEligibility() {
        var eligibility = ""
        var eligibilityVal = ""
        var eligibilityStatus = true

        // Runtime loaded
        if (!runtimeStatus) {
            eligibilityStatus = false
            eligibility += "feature_runtime@"
            eligibilityVal += "${runtimeStatus}@"
        }

        var limitedAdTypesStatus = AdmonMediation.instance.featureController
                .limitedAdTypesInit.getCurrentPhase()
        // Any phase of 1 or above blocks the feature.
        if (limitedAdTypesStatus >= 1) {
            eligibility += "LimitedAdTypesInit@"
            eligibilityVal += "${limitedAdTypesStatus}@"
            eligibilityStatus = false
        }

        FeatureHealth.checkEligibility(
                "AudioAdsCaching",
                eligibilityStatus,
                eligibility,
                eligibilityVal
        )

        // When ineligible, the feature stays unstarted and the skippable and rewarded day gates
        // keep their false defaults.
        if (!eligibilityStatus) {
            return
        }

        isFeatureStarted = true
        updateAudioAdsEligibility()
    }
    public fun disableAudioAdsCachingFeature() {
        isFeatureStarted = false
    }
    /**
     * A name with both "RA" and "SK" is skipped, and a name with neither is never added. With both
     * gates false, ["SK1","SK2","RA1"] adds only "SK1", because the first skippable placement
     * bypasses its gate.
     */
    fun filterEligibleAudioPlacements(audioPlacements: List<String>) {
        var skHardCodedValueHandled = false
        for (audioPlacement in audioPlacements) {
            var isRewarded = audioPlacement.contains("RA")
            var isSkippable = audioPlacement.contains("SK")

            // Invalid placement
            if (isRewarded && isSkippable) {
                Logger.d(TAG, "AudioAdsCaching: invalid placement Name = $audioPlacement")
                continue
            }

            // Rewarded ad unit
            if (isRewarded && rewardedInSkippableMinDiff) {
                eligibleAudioAdUnits.add(audioPlacement)
            }

            // Skippable ad unit
            if (isSkippable) {
                if (skippableMinDiff) {
                    eligibleAudioAdUnits.add(audioPlacement)
                } else if (!skHardCodedValueHandled) {
                    // the first skippable placement is always eligible
                    eligibleAudioAdUnits.add(audioPlacement)
                    skHardCodedValueHandled = true
                }
            }
        }
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public fun getEligibleAdUnits(): List<String> {
        return eligibleAudioAdUnits
    }

    public fun getIsFeatureEnabled() : Boolean {
        return isFeatureStarted
    }
    public fun getRewardedMultiplier() : Double {
        return  audioAdsCachingRuntime!!.getRewardedMultiplierRuntime()
    }
    /**
     * Joins two remote config values as "set1#set2". The runtime uses the first set whose variant
     * list matches, so set1 wins when both match.
     */
    fun getRuntimeString() : String {

        val dRuntimeString = "admon_audio_caching_new_set1"
        val cRuntimeString = "admon_audio_caching_new_set2"

        var runtimeString = AdmonMediation.instance.admonConfig.getRuntime(dRuntimeString) +
                "#" + AdmonMediation.instance.admonConfig.getRuntime(cRuntimeString)
        return runtimeString
    }
    public fun getSoundLimitForRewardedAds() : List<Int> {
        return audioAdsCachingRuntime!!.getSoundLimitForRewarded()
    }
    public fun getSoundLimitForSkippableAds() : List<Int> {

        return audioAdsCachingRuntime!!.getSoundLimitForSkippable()
    }
    /**
     * Stops after loadRuntime on failure, so updateEligibility only runs once a runtime object
     * exists.
     */
    fun initialize() {
        Logger.d(TAG, "AudioAdsCaching: initialize")

        // feature runtime loaded
        var featureRuntimeStatus = loadRuntime()
        if (!featureRuntimeStatus) {
            return
        }

        // update eligibility for audio caching
        updateEligibility()
    }

    /**
     * A configured minimum of -1 disables that gate. Otherwise, with a minimum of 3, calendar day
     * 5 passes and day 2 does not.
     */
    public fun updateAudioAdsEligibility() {
        var userCalendarDay = AdmonMediation.instance.applicationData.calendarDay

        skippableMinDiff = if (audioAdsCachingRuntime!!.getSkippableMinDiffRuntime() == -1)
                    false else
                    userCalendarDay >= audioAdsCachingRuntime!!.getSkippableMinDiffRuntime()

        rewardedInSkippableMinDiff = if (audioAdsCachingRuntime!!.getRewardedInSkippableMinDiffRuntime() == -1)
                    false else
                    userCalendarDay  >= audioAdsCachingRuntime!!.getRewardedInSkippableMinDiffRuntime()

        // eligible ad units
        var eligibleAudioPlacements = audioAdsCachingRuntime!!.getEligibleAudioPlacements()
        filterEligibleAudioPlacements(eligibleAudioPlacements)

        Logger.d(TAG, "AudioAdsCaching: userCalendarDay  = $userCalendarDay")
        Logger.d(TAG, "AudioAdsCaching: skippableMinDiff = $skippableMinDiff")
        Logger.d(TAG, "AudioAdsCaching: rewardedInSkippableMinDiff = $rewardedInSkippableMinDiff")
    }
}
