/*
 * Loads rewarded caching runtimes from three remote config entries, decides whether the current
 * user qualifies, and serves bucketed multipliers and reload caps keyed by a total load count.
 * loadRewardedCaching should run first: it feeds the joined config to RewardedCachingRuntimes and
 * enables caching only when loading succeeds and the eligibility check passes. Both bucket lookups
 * share one index calculation over the load buckets and return neutral pairs on bad config or
 * exceptions.
 */
package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

class RewardedCaching {
    /**
     * Set true only by a successful loadRewardedCaching; nothing here sets it back to false.
     */
    var rewardedCachingEnabled = false
    private val rewardedCachingRuntimes: RewardedCachingRuntimes

    private var reloadBucketCapIndex = -1

    constructor() {
        rewardedCachingRuntimes = RewardedCachingRuntimes()
    }

    /**
     * Returns the index just before the first bucket bound greater than loadCount. With buckets 0,
     * 5, 10, a count of 3 stops at 5 (index 1) and yields 0, and a count of 12 passes every bound
     * and yields 2. A count below the first bound, or an empty bucket list, yields -1.
     */
    private fun calculateFinalIndexForLoadCount(loadCount: Int): Int {
        // find the bucket the loadCount falls in

        var index = 0
        var currentIndex = -1
        for (i in rewardedCachingRuntimes.adLoadedBucket) {

            // if loadCount is less than current buck break out of loop
            // as we have found out the correct index
            if (loadCount < rewardedCachingRuntimes.adLoadedBucket.get(index)) {
                currentIndex = index
                break
            }
            index++
        }

        // if currentIndex is still -1 it means the loadCount value is greater than last bucket
        var finalIndex = 0
        if (currentIndex == -1) {
            finalIndex = rewardedCachingRuntimes.adLoadedBucket.size - 1
        } else {
            finalIndex = currentIndex - 1
        }
        return finalIndex
    }

    private fun checkEligibility(): Boolean {
        val data = AdmonMediation.instance.applicationData
        val isPayer = data.payerStatus
        val calendarDay = data.calendarDay

        // should we mark this eligible or wait for admon runtimes to load
        if (isPayer && rewardedCachingRuntimes.payerMinDiff == -1) return false
        if (!isPayer && rewardedCachingRuntimes.nonPayerMinDiff == -1) return false

        // Eligible once the calendar day reaches the min diff for the user's payer status; for
        // example, a non-payer with min diff 3 qualifies from day 3.
        return (isPayer && rewardedCachingRuntimes.payerMinDiff <= calendarDay) ||
                (!isPayer && rewardedCachingRuntimes.nonPayerMinDiff <= calendarDay)
    }

    val immediateReloadSwitch: Boolean
        get() = rewardedCachingRuntimes.immediateReloadSwitch

    val timeToInitialize: Int
        get() = rewardedCachingRuntimes.timeToInitialize

    fun loadRewardedCaching(totalLoadCount: Int): Boolean {
        Logger.d(
            "MultiMediation:",
            "rewardedCaching: loading runtimes"
        )
        val admonConfig = AdmonMediation.instance.admonConfig
        val runtime1 = admonConfig.getRuntime("admon_multi_w2e_set1")
        val runtime2 = admonConfig.getRuntime("admon_multi_w2e_set2")
        val runtime3 = admonConfig.getRuntime("admon_multi_w2e_set3")

        // The entries are joined with # into one string for loadRuntimes; if the load fails, the
        // eligibility check is skipped and caching stays disabled.
        val runtimes = runtime1 + "#" + runtime2 + "#" + runtime3

        if (rewardedCachingRuntimes.loadRuntimes(runtimes, totalLoadCount)) {
            Logger.d(
                "MultiMediation:",
                "rewardedCaching: runtime loading success, checking eligibility"
            )
            if (this.checkEligibility()) {
                Logger.d(
                    "MultiMediation:",
                    "rewardedCaching: userEligible"
                )
                rewardedCachingEnabled = true
                return true
            } else {
                Logger.d("MultiMediation:", "rewardedCaching: user not eligible")
            }
        }
        return false
    }

    val adUnitsToInit: List<String>
        get() = rewardedCachingRuntimes.adUnitsToInit

    val admobDefaultShowMultiplier: Double
        get() = rewardedCachingRuntimes.admobDefaultShowMultiplier

    fun getAdmobFloorFixMultiplier(index: Int): Double {
        try {
            // An index past the end falls back to a neutral 1.0. A missing list, a null entry or a
            // negative index throws and is caught below with the same result.
            if (rewardedCachingRuntimes.admobFloorFixMultiplier!!.size <= index) {
                return 1.0
            }
            return rewardedCachingRuntimes.admobFloorFixMultiplier!!
                .get(index)!!
        } catch (mye: Exception) {
            Logger.e("MultiMediation:", "Exception occurred",mye)
            return 1.0
        }
    }

    fun getBucketFloorMultiplier(totalLoadCount: Int): Pair<Double, Double> {
        try {
            val finalIndex = this.calculateFinalIndexForLoadCount(totalLoadCount)
            // An index of -1 means the count is below the first bucket or there are no buckets,
            // and the zero pair also serves as the result for missing config.
            if (finalIndex == -1 || finalIndex >= rewardedCachingRuntimes.bucketFloorMultiplier!!.size) {
                return Pair(0.0, 0.0)
            }
            val reloadCapFloor: List<String> =
                rewardedCachingRuntimes.bucketFloorMultiplier!!.get(finalIndex).split("_")
            if (reloadCapFloor.size != 2) {
                return Pair(0.0, 0.0)
            }
            return Pair(reloadCapFloor[0].toDouble(), reloadCapFloor[1].toDouble())
        } catch (me: Exception) {
            Logger.e(
                "MultiMediation:",
                "rewardedCaching: getBucketFloorMultiplier: exception in reloadCapIndex", me)
            return Pair(0.0, 0.0)
        }
    }

    fun getBucketReloadCapValueIndex(totalLoadCount: Int): Pair<Int, Int> {
        try {
            val finalIndex = this.calculateFinalIndexForLoadCount(totalLoadCount)
            if (finalIndex == -1 || finalIndex >= rewardedCachingRuntimes.bucketReloadCap.size) {
                return Pair(-1, -1)
            } else {
                // Returns the cap value together with the bucket index it came from; -1, -1
                // signals no bucket or a failed conversion.
                return Pair(rewardedCachingRuntimes.bucketReloadCap[finalIndex].toInt(), finalIndex)
            }
        } catch (me: Exception) {
            Logger.e(
                "MultiMediation:",
                "rewardedCaching: getBucketReloadCapValueIndex: exception in reloadCapIndex", me)
            return Pair(-1, -1)
        }
    }
}
