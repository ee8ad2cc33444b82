/*
 * Decides whether interstitial caching is enabled for the user and answers bucketed lookups for
 * floors, reload caps and preload limits. loadInterstitialCaching joins three remote runtime
 * strings, hands them with the install age to InterstitialCachingRuntimes, and then checks payer
 * status and app age. Only if both pass does it set interstitialCachingEnabled. The bucket getters
 * map an ad load count to an index through calculateFinalIndexForLoadCount and read the entry at
 * that index. They return a fallback value when the index is out of range or parsing throws. All
 * getters share one runtimes object, so they see whatever the latest load stored.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

class InterstitialCaching {
    /**
     * Created once per instance and never replaced, so every getter reads the same runtimes state
     * that loadRuntimes fills.
     */
    private val interstitialCachingRuntimes: InterstitialCachingRuntimes =
        InterstitialCachingRuntimes()
    var interstitialCachingEnabled = false

    /**
     * Returns the bucket whose lower bound adLoadCount has reached. It finds the first bucket
     * value greater than the count and steps back one. For example, with buckets [0,5,10], a count
     * of 7 stops at index 2 and returns 1, and a count of 12 matches nothing and returns the last
     * index, 2. A count below the first value returns -1, and so does an empty bucket list, which
     * is why callers check for -1.
     */
    private fun calculateFinalIndexForLoadCount(adLoadCount: Int): Int {
        // check in which bucket it falls and return that index
        var indexFound = -1
        for ((index, bucket) in interstitialCachingRuntimes.adLoadedBucket.withIndex()) {
            if (adLoadCount < interstitialCachingRuntimes.adLoadedBucket[index]) {
                // adLoadCount < bucket value
                indexFound = index
                break
            }
        }

        if (indexFound == -1) {
            // adLoadCount doesn't fall in any bucket, means it has crossed the limits, using last index
            indexFound = interstitialCachingRuntimes.adLoadedBucket.size - 1
        } else {
            // adLoadCount falls in bucket indexFound, use indexFound - 1
            // e.g. if adLoadCount < v[1], then it was only greater than v[0], means use index -> 0
            indexFound--
        }

        return indexFound
    }

    /**
     * Eligibility needs a configured minimum for the user's type, and calendarDay must be at least
     * that minimum. For example, with payerMinDiff 3, a payer on day 2 is rejected and a payer on
     * day 3 is accepted.
     */
    private fun checkEligibility(): Boolean {
        val isPayer: Boolean = AdmonMediation.instance.applicationData.payerStatus
        val currentAppAge: Int = AdmonMediation.instance.applicationData.calendarDay

        // A value of -1 marks that user type as excluded, so the age check is skipped entirely.
        if ((isPayer && interstitialCachingRuntimes.payerMinDiff == -1) || (!isPayer && interstitialCachingRuntimes.nonPayerMinDiff == -1)
        ) {
            // no minimum configured for this user type
            return false
        }

        // app age needs to be at least the minimum for the user type
        var eligibleUser = true
        if (isPayer) {
            if (currentAppAge < interstitialCachingRuntimes.payerMinDiff) {
                // app age below payer minimum
                eligibleUser = false
            }
        } else {
            if (currentAppAge < interstitialCachingRuntimes.nonPayerMinDiff) {
                // app age below non payer minimum
                eligibleUser = false
            }
        }
        return eligibleUser
    }

    fun getAdUnitsToInit(): List<String> {
        return interstitialCachingRuntimes.adUnitsToInit
    }

    fun getAdmobDefaultDestroyMultiplier(): Double {
        return interstitialCachingRuntimes.getAdmobDefaultDestroyMultiplier()
    }

    fun getAdmobDefaultShowMultiplier(): Double {
        return interstitialCachingRuntimes.admobDefaultShowMultiplier
    }

    fun getAdmobFloorFixMultiplier(indexFound: Int, isPreloadRun: Boolean): Double {
        try {
            if (isPreloadRun) {
                if (interstitialCachingRuntimes.admobFloorFixMultiplierPreload.size <= indexFound) {
                    return 1.0
                }
                return interstitialCachingRuntimes.admobFloorFixMultiplierPreload[indexFound].toDouble()
            } else {
                if (interstitialCachingRuntimes.admobFloorFixMultiplier.size <= indexFound) {
                    return 1.0
                }
                return interstitialCachingRuntimes.admobFloorFixMultiplier[indexFound].toDouble()
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return 1.0
        }
    }

    fun getAdmobPreloadRuntimes(): AdmobPreloadRuntimes {
        return interstitialCachingRuntimes.getAdmobPreloadRuntimes()
    }

    /**
     * Each entry has the form "multiplier_cpm" and is split on "_". For example, "1.2_0.5" gives
     * (1.2, 0.5). Any miss, whether a -1 index, an index past the list or a bad number, gives
     * (0.0, 0.0).
     */
    fun getBucketFloorMultiplier(adLoadCount: Int): Pair<Double, Double> {
        try {
            val indexFound = calculateFinalIndexForLoadCount(adLoadCount)

            if (indexFound != -1 && indexFound < interstitialCachingRuntimes.bucketFloorMultiplier.size) {
                // adLoadCount falls in "reloadCapIndex"
                val splittedMultiplierCPMImpression =
                    interstitialCachingRuntimes.bucketFloorMultiplier[indexFound].split("_")

                // Entries without exactly one "_" are treated as unusable rather than partly
                // parsed.
                if (splittedMultiplierCPMImpression.size != 2) return Pair(
                    0.0,
                    0.0
                )

                val floorMultiplier: Double = splittedMultiplierCPMImpression[0].toDouble()
                val floorCPMImpression: Double = splittedMultiplierCPMImpression[1].toDouble()


                return Pair(floorMultiplier, floorCPMImpression)
            }
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "interstitialCaching: getBucketFloorMultiplier: exception in reloadCapIndex: $e")
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return Pair(0.0, 0.0)
    }

    /**
     * Returns the reload cap together with the bucket index it came from. On any miss or parse
     * failure both values are -1, so callers can detect the failure from either value.
     */
    fun getBucketReloadCapValueIndex(adLoadCount: Int): Pair<Int, Int> {
        try {
            val indexFound = calculateFinalIndexForLoadCount(adLoadCount)

            if (indexFound != -1 && indexFound < interstitialCachingRuntimes.bucketReloadCap.size) {
                // adLoadCount falls in "reloadCapIndex"
                return Pair(
                    interstitialCachingRuntimes.bucketReloadCap[indexFound].toInt(),
                    indexFound
                )
            }
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "interstitialCaching: getBucketReloadCapValueIndex: exception in reloadCapIndex: $e")
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return Pair(-1, -1)
    }

    fun getImmediateReloadSwitch(): Boolean {
        return interstitialCachingRuntimes.immediateRequestSwitch
    }

    /**
     * Reads from the preload runtimes object, not from the caching lists. With the list [2,3,2], a
     * count in bucket 1 gives 3. It returns -1 when no bucket applies.
     */
    fun getMaxAdsToPreload(adLoadCount: Int): Int {
        try {
            val indexFound: Int = calculateFinalIndexForLoadCount(adLoadCount)

            if (indexFound != -1 && indexFound < interstitialCachingRuntimes.getAdmobPreloadRuntimes().maxAdsToPreload.size) {
                // adLoadCount falls in "reloadCapIndex"
                return interstitialCachingRuntimes.getAdmobPreloadRuntimes().maxAdsToPreload[indexFound]
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:","interstitialCaching: getMaxAdsToPreload", e)
        }
        return -1
    }

    /**
     * Parses the threshold string at the bucket index. A miss or parse failure returns index -1
     * with 0.0.
     */
    fun getPreloadDestroyThresholdWithIndex(adLoadCount: Int): Pair<Double, Int> {
        try {
            val indexFound: Int = calculateFinalIndexForLoadCount(adLoadCount)

            if (indexFound != -1 && indexFound < interstitialCachingRuntimes.getAdmobPreloadRuntimes().preloadDestroyThreshold.size) {
                // adLoadCount falls in "reloadCapIndex"
                return Pair(
                    interstitialCachingRuntimes.getAdmobPreloadRuntimes().preloadDestroyThreshold[indexFound].toDouble(),
                    indexFound
                )
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:","interstitialCaching: getPreloadDestroyThresholdWithIndex", e)
        }
        return Pair(0.0, -1)
    }

    /**
     * Returns the raw threshold string unparsed, for example "1.3_0.8", so the caller must split
     * it. A miss is signalled by index -1.
     */
    fun getPreloadMultiplierThresholdWithIndex(adLoadCount: Int): Pair<String, Int> {
        try {
            val indexFound: Int = calculateFinalIndexForLoadCount(adLoadCount)

            if (indexFound != -1 && indexFound < interstitialCachingRuntimes.getAdmobPreloadRuntimes().preloadMultiplierThreshold.size) {
                // adLoadCount falls in indexFound
                return Pair(
                    interstitialCachingRuntimes.getAdmobPreloadRuntimes().preloadMultiplierThreshold[indexFound],
                    indexFound
                )
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:","interstitialCaching: getPreloadMultiplierThresholdWithIndex", e)
        }
        return Pair("", -1)
    }

    fun getReloadAdUnitFlag(): Boolean {
        return interstitialCachingRuntimes.getReloadAdUnitFlag()
    }

    fun getReloadCpmThreshold(): Double {
        return interstitialCachingRuntimes.reloadCpmThreshold
    }

    fun getTimeToInitialize(): Int {
        return interstitialCachingRuntimes.timeToInitialize
    }

    fun loadInterstitialCaching(installAge: Int): Boolean {
        // read values from AdmonConfig
        Logger.d("MultiMediation:", "interstitialCaching: loading runtimes")


        val set1 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_multi_inter_set1")
        val set2 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_multi_inter_set2")
        val set3 =
            AdmonMediation.instance.admonConfig.getRuntime("admon_multi_inter_set3")


        // The three runtime values are joined with "#" in a fixed order, set1 then set2 then set3,
        // and passed to loadRuntimes as one string.
        val retrieveFromJson = "$set1#$set2#$set3"

        val loadSuccess: Boolean =
            interstitialCachingRuntimes.loadRuntimes(retrieveFromJson, installAge)


        // Eligibility is checked only after the runtimes load, because checkEligibility reads the
        // minimums that loadRuntimes sets.
        if (loadSuccess) {
            Logger.d(
                "MultiMediation:",
                "interstitialCaching: runtime loading success, checking eligibility"
            )
            val eligibleUser = checkEligibility()

            if (eligibleUser) {
                Logger.d("MultiMediation:", "interstitialCaching: userEligible")
                // Nothing in this class sets the flag back to false, so a later failed or
                // ineligible load leaves an earlier true value in place.
                interstitialCachingEnabled = true
                return true
            } else {
                Logger.d("MultiMediation:", "interstitialCaching: user not eligible")
            }
        }

        return false
    }
}
