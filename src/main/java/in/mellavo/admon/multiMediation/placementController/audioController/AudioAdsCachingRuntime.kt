/*
 * Parses the audio-caching config into fields. The string holds '#'-separated sets, each split by
 * ':' into at least seven fields whose values are separated by '_'. The first set whose variant
 * list contains the user's "admon_audio_psg" experiment variant fills every field and returns
 * true. The min-day and multiplier fields hold one value per payer group and pick index 0 for
 * payers, 1 for non-payers. Fields keep their defaults until a set matches.
 */
package `in`.mellavo.admon.multiMediation.placementController.audioController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

private const val TAG = "Audio: Caching"

public class AudioAdsCachingRuntime {

    /**
     * -1 means "no minimum configured", which AudioAdsCaching treats as the gate being off.
     */
    private var eligibleVariants = emptyList<Int>()
    private var soundLimitForSkippable = emptyList<Int>()
    private var skippableMinDiff = -1
    private var rewardedInAudioMinDiff = -1
    private var rewardedMultiplier = 1.0
    private var eligibleAudioPlacements = emptyList<String>()
    private var soundLimitForRewardedAd = emptyList<Int>()

    /**
     * Example: set "1_2:SK1_RA1:3_5:2_4:6_8:1.5_2.0:2_3" for a non-payer in variant 2 gives
     * placements [SK1, RA1], skippableMinDiff 4, rewardedInAudioMinDiff 8 and multiplier 2.0. The
     * sound-limit lists stay whole: [3, 5] and [2, 3].
     */
    fun loadRuntimes(runtimeString : String) : Boolean {

        Logger.d(TAG, "AudioAdsCachingRuntime: runtimeString = $runtimeString")

        //check for null and empty
        if (!MediationUtil.isValidString(runtimeString)) {
            Logger.d(TAG, "AudioAdsCachingRuntime: string not valid runtimeString = $runtimeString")
            return false
        }

        // A non-numeric value or too few per-payer values throws, which the catch turns into
        // false. Fields assigned before the error keep their new values.
        try {

            // runtime sets are separated by '#'
            var runtimeCombinations = runtimeString.split("#")

            for (runtime in runtimeCombinations) {

                // each set has at least 7 ':'-separated params
                if (!MediationUtil.isValidString(runtime)) continue
                var runtimeData = runtime.split(":")
                Logger.d(TAG, "AudioAdsCachingRuntime: runtimeData = $runtimeData")

                // runtimeData missing some param
                if (runtimeData.size < 7) continue

                // index into the per-payer values: 0 for payers, 1 for non-payers
                var payerStatus = if (!AdmonMediation.instance.applicationData.payerStatus) 1  else 0
                Logger.d(TAG, "AudioAdsCachingRuntime: payerStatus = ${AdmonMediation.instance.applicationData.payerStatus }")

                // list of eligible variants
                eligibleVariants = runtimeData[0].split("_").map { it.toInt() }

                var userVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_audio_psg")
                if (eligibleVariants.contains(userVariant)) {

                    // list of eligible audio units
                    eligibleAudioPlacements = runtimeData[1].split("_")
                    if(eligibleAudioPlacements.isEmpty()) return false

                    // list of max audios for skippable placement
                    soundLimitForSkippable = runtimeData[2].split("_").map { it.toInt() }

                    // min calendar day for skippable audio ads
                    skippableMinDiff = runtimeData[3].split("_").map { it.toInt() }.get(payerStatus)

                    // min calendar day for rewarded audio ads
                    rewardedInAudioMinDiff = runtimeData[4].split("_").map { it.toInt() }.get(payerStatus)

                    // rewarded multiplier
                    rewardedMultiplier = runtimeData[5].split("_").map { it.toDouble() }.get(payerStatus)

                    // list of max audios for rewarded placements
                    soundLimitForRewardedAd = runtimeData[6].split("_").map { it.toInt() }


                    Logger.d(TAG, "AudioAdsCachingRuntime: eligibleVariants = $eligibleVariants")
                    Logger.d(TAG, "AudioAdsCachingRuntime: eligibleAudioPlacements = $eligibleAudioPlacements")
                    Logger.d(TAG, "AudioAdsCachingRuntime: soundLimitForSkippable = $soundLimitForSkippable")
                    Logger.d(TAG, "AudioAdsCachingRuntime: skippableMinDiff = $skippableMinDiff")
                    Logger.d(TAG, "AudioAdsCachingRuntime: rewardedInSkippableMinDiff = $rewardedInAudioMinDiff")
                    Logger.d(TAG, "AudioAdsCachingRuntime: rewardedMultiplier = $rewardedMultiplier")
                    Logger.d(TAG, "AudioAdsCachingRuntime: soundLimitForRewardedAd = $soundLimitForRewardedAd")

                    return true

                }
            }

        } catch (e: Exception) {
            Logger.d(TAG, "AudioAdsCachingRuntime: error in runtime loaded error = $e")
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
        // Reached when no set matched the user's variant, leaving placements and limits as they
        // were.
        return false
    }

    public fun getRewardedMultiplierRuntime() : Double {
        return rewardedMultiplier;
    }
    public fun getEligibleAudioPlacements() : List<String> {
        return eligibleAudioPlacements;
    }
    public fun getSkippableMinDiffRuntime() : Int {
        return skippableMinDiff;
    }
    /**
     * Returns rewardedInAudioMinDiff, the rewarded-ad calendar-day minimum.
     */
    public fun getRewardedInSkippableMinDiffRuntime() : Int {
        return rewardedInAudioMinDiff;
    }
    public fun getSoundLimitForSkippable() : List<Int> {
        return soundLimitForSkippable
    }
    public fun getSoundLimitForRewarded() : List<Int> {
        return soundLimitForRewardedAd
    }

    /**
     * Passed into the health report by AudioAdsCaching.loadRuntime.
     */
    override fun toString(): String {
        return "AudioAdsCachingRuntime(eligibleVariants=$eligibleVariants, soundLimitForSkippable=$soundLimitForSkippable, " +
                "skippableMinDiff=$skippableMinDiff, rewardedInAudioMinDiff=$rewardedInAudioMinDiff, " +
                "rewardedMultiplier=$rewardedMultiplier, eligibleAudioPlacements=$eligibleAudioPlacements, " +
                "soundLimitForRewardedAd=$soundLimitForRewardedAd)"
    }
}
