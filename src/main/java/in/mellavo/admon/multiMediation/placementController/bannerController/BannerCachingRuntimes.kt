/*
 * Parses a runtime config string and fills in the banner caching settings for the bucket the
 * caller passes. The string holds '#'-separated buckets, each with ':'-separated fields. The first
 * field of a bucket lists the bucket ids it applies to, and only the first bucket whose list
 * contains netBucket is applied. A field overwrites its default only when it is non-empty, and
 * price-ceiling fields go into the shared BannerPriceCeiling that getPcbRuntimes returns. Fields
 * assigned before loadRuntimes returns false keep their new values.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.util.Logger

class BannerCachingRuntimes {
    var payerMinDiff = 0
    var nonPayerMinDiff = 0
    var adUnitsToInit: MutableList<String> = ArrayList<String>()
    var timeToInitialize = 30
    var showEarliestLoadedFlag = false

    var refreshInterval: MutableList<String> = ArrayList<String>()
    var reloadInterval: MutableList<String> = ArrayList<String>()

    /**
     * Maps a network name to two ints read from field 7. loadRuntimes only adds entries, so keys
     * from earlier calls remain.
     */
    var networksToConsider : MutableMap<String, Pair<Int, Int>?> = LinkedHashMap<String, Pair<Int, Int>?>()
    var bannerPriceCeiling = BannerPriceCeiling()

    /**
     * Returns true only when a matching bucket parses fully and its per-ad-unit lists agree in
     * length. Any parse exception outside the network block is caught below and gives false.
     */
    fun loadRuntimes(runtimeString: String, netBucket: Int): Boolean {
        try {
            val buckets = runtimeString.split("#")
            for (i in buckets.indices) {
                // Skips empty pieces, such as the one left by a trailing '#'.
                if (buckets[i].length == 0) continue
                val runtimeSegment: List<String> = buckets[i].split(":")
                // Buckets with fewer than 15 fields are skipped, and fields past index 14 are
                // ignored.
                if (runtimeSegment.size < 15) continue
                val confBucket = runtimeSegment[0].split("_")
                val netBucketStr = netBucket.toString()
                // Matches by exact string. With netBucket 5, "3_5" matches but "05" does not.
                if (!confBucket.contains(netBucketStr)) continue

                if (runtimeSegment[1].isNotEmpty()) {
                    val diffs = runtimeSegment[1].split("_")
                    // A single value such as "10" has one part and turns the feature off. A
                    // non-numeric part throws and ends in the outer catch.
                    if (diffs.size < 2) {
                        Logger.d("Mediation:", "bannerCaching: loadRuntimes: payer min diff incorrect, turning off feature")
                        return false
                    }
                    payerMinDiff = Integer.valueOf(diffs[0])
                    nonPayerMinDiff = Integer.valueOf(diffs[1])
                }
                if (runtimeSegment[2].isNotEmpty()) {
                    adUnitsToInit = runtimeSegment[2].split("_").toMutableList()
                }
                if (runtimeSegment[3].isNotEmpty()) {
                    timeToInitialize = Integer.valueOf(runtimeSegment[3])
                }
                if (runtimeSegment[4].isNotEmpty()) {
                    // Any non-empty value other than "1" sets the flag to false.
                    showEarliestLoadedFlag = runtimeSegment[4] == "1"
                }
                if (runtimeSegment[5].isNotEmpty()) {
                    refreshInterval = runtimeSegment[5].split("_").toMutableList()
                }
                if(runtimeSegment[6].isNotEmpty()) {
                    reloadInterval = runtimeSegment[6].split("_").toMutableList()
                }
                // A bad number here is logged and parsing goes on with field 8. Entries put before
                // the failure stay in the map.
                try {
                    // "-1" means no network entries.
                    if (runtimeSegment[7].isNotEmpty() && runtimeSegment[7] != "-1") {
                        var networkRuntimes = runtimeSegment[7].split("^").toMutableList()
                        for (networkRuns in networkRuntimes) {
                            var networks = networkRuns.split("@").toMutableList()
                            // Entries have the form name@a@b, so "x@2@5" maps x to (2, 5). Entries
                            // with any other part count are skipped.
                            if (networks.size != 3) continue
                            networksToConsider.put(networks[0], Pair(Integer.valueOf(networks[1]), Integer.valueOf(networks[2])))
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception in bannerCaching", e)
                }
                if (runtimeSegment[8].isNotEmpty()) {
                    bannerPriceCeiling.minDiff = Integer.valueOf(runtimeSegment[8])
                }
                if (runtimeSegment[9].isNotEmpty()) {
                    bannerPriceCeiling.bannerImpsForBucket = runtimeSegment[9].split("@").toMutableList()
                }
                if (runtimeSegment[10].isNotEmpty()) {
                    // Any part that is not an integer throws, and the outer catch returns false.
                    bannerPriceCeiling.adLoadBucket = runtimeSegment[10].split("_").map { s: String -> s.toInt() }.toMutableList()
                }
                if (runtimeSegment[11].isNotEmpty()) {
                    bannerPriceCeiling.ceilMultipliers = runtimeSegment[11].split("@").toMutableList()
                }
                if (runtimeSegment[12].isNotEmpty()) {
                    bannerPriceCeiling.floorMultipliers = runtimeSegment[12].split("@").toMutableList()
                }
                if (runtimeSegment[13].isNotEmpty()) {
                    bannerPriceCeiling.minCpmCeil = runtimeSegment[13].toDouble()
                }
                if (runtimeSegment[14].isNotEmpty()) {
                    bannerPriceCeiling.maxCpmFloor = runtimeSegment[14].toDouble()
                }
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: payerMinDiff: $payerMinDiff")
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: nonPayerMinDiff: $nonPayerMinDiff")
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: adUnitsToInit: $adUnitsToInit")
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: timeToInitialize: $timeToInitialize")
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: showEarliestLoadedFlag: $showEarliestLoadedFlag")
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: refreshInterval: $refreshInterval")
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: reloadInterval: $reloadInterval")
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: networks: $networksToConsider")
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: pcbRuntimes.minDiff: " + bannerPriceCeiling.minDiff)
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: pcbRuntimes.bannerImpsForBucket: " + bannerPriceCeiling.bannerImpsForBucket)
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: pcbRuntimes.adLoadBucket: " + bannerPriceCeiling.adLoadBucket)
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: pcbRuntimes.ceilMultipliers: " + bannerPriceCeiling.ceilMultipliers)
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: pcbRuntimes.floorMultipliers: " + bannerPriceCeiling.floorMultipliers)
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: pcbRuntimes.minCpmCeil: " + bannerPriceCeiling.minCpmCeil)
                Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: pcbRuntimes.maxCpmFloor: " + bannerPriceCeiling.maxCpmFloor)

                // The three lists are read per ad unit, so three ad units need three refresh and
                // three reload values. If all three are left empty, their sizes are 0 and the
                // check passes.
                if(reloadInterval.size != refreshInterval.size || reloadInterval.size != adUnitsToInit.size) {
                    Logger.d("MultiMediation:", "bannerCaching: loadRuntimes: runtimes length do not match, turning off feature")
                    return false
                }
                // Returns after the first matching bucket, so later matching buckets are ignored.
                return true
            }
            // Reached only when no bucket with enough fields lists netBucket.
            Logger.d("Mediation:", "bannerCaching: loadRuntimes: user Not in any eligible set of variant, turning off feature.")
            return false
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "bannerCaching: loadRuntimes: error parsing runtimes, turning feature off", e)
            return false
        }
    }

    /**
     * Returns the same instance loadRuntimes fills, so later loads show through it.
     */
    fun getPcbRuntimes(): BannerPriceCeiling {
        return bannerPriceCeiling
    }
}
