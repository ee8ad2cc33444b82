package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerCaching
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerPriceCeiling
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * PCB calculation for banner ads.
 * Uses historical revenue data from database with last N impressions:
 * - 80,85,90,9,10,11 percentile of historic impressions for ad cpm ceil and floor calculation
 *   (least 3 of them are used to "floor" most of the fluctuations)
 * - avg historic ecpms of the user
 *
 * Formulas:
 * Average Percentile CPM = (avg of 80th, 85th, 90th percentiles)
 * Average Floor Percentile CPM = (avg of 9th, 10th, 11th percentiles)
 * Final CPM Ceil = max(userAvg × ceil1, avgPercentile × ceil2, minCpmCeil)
 * Final CPM Floor = min(userAvg × floor1, avgFloorPercentile × floor2, maxCpmFloor)
 */
class PcbCalculation(private val decisionMaker: MultiMediationDecisionMaker) {

        /**
     * Data class to hold revenue percentile calculations
     */
    private data class RevenuePercentileData(
        val userHistoricAvg: Double,
        val avgCeilPercentileCpm: Double,
        val avgFloorPercentileCpm: Double
    )

    /**
     * Data class to hold final calculation results
     */
    private data class CalculationResult(
        val finalCeil: Double,
        val finalFloor: Double,
        val ceilType: String,
        val floorType: String,
        val effectiveCeilMultiplier: Double,
        val effectiveFloorMultiplier: Double,
        val userHistoricAvg: Double,
        val avgCeilPercentileCpm: Double,
        val userHistoricAvgForFloor: Double,
        val avgFloorPercentileCpm: Double
    )

    /**
     * Apply no ceiling/floor values to banner
     */
    private fun applyNoCeilFloor(banner: AdUnitBanner) {
        banner.setNoFloor(0.0)
        banner.setNoCeil()
    }

    /**
     * Calculate the average historic CPM from revenue data
     * @param revenueData List of revenue values from impressions
     * @return Average eCPM (revenue per 1000 impressions), or -1.0 if error, 0.0 if no data
     */
    private fun calculateAvgHistoricCpm(revenueData: List<Double>): Double {
        return try {
            // 0.0 marks no data and -1.0 marks an error. getRevenueAvgPercentile treats both as
            // unusable.
            if (revenueData.isEmpty()) return 0.0
            val sum = revenueData.sum()
            val count = revenueData.size
            // Revenue per impression is scaled to revenue per 1000. Example: [0.002, 0.004] gives
            // (0.006 * 1000) / 2 = 3.0.
            val avgCpm = (sum * 1000) / count
            Logger.d("MultiMediation:", "pcbCalculation: historic average CPM: $avgCpm (from $count impressions)")
            avgCpm
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "pcbCalculation: error calculating historic CPM", e)
            -1.0
        }
    }

    /**
     * Calculate the ceil and floor percentile CPM averages from revenue data
     * @param revenueData List of revenue values from impressions
     * @return Pair of (80th+85th+90th percentile average, least 3 Percentiles 9+10+11 Average)
     */
    private fun calculateCeilFloorPercentileCpm(revenueData: List<Double>): Pair<Double, Double> {
        return try {
            // calculatePercentile reads by position and needs ascending order. sorted() leaves
            // revenueData itself in its original order. Example: with 100 values, the ceil average
            // uses the 80th, 85th and 90th smallest, and the floor average uses the 9th, 10th and
            // 11th smallest, each scaled by 1000.
            val sortedData = revenueData.sorted()

            // Calculate percentiles of revenue per impression
            val percentile80 = calculatePercentile(sortedData, 80.0)
            val percentile85 = calculatePercentile(sortedData, 85.0)
            val percentile90 = calculatePercentile(sortedData, 90.0)

            val minPercentile9 = calculatePercentile(sortedData, 9.0)
            val minPercentile10 = calculatePercentile(sortedData, 10.0)
            val minPercentile11 = calculatePercentile(sortedData, 11.0)

            // Multiply by 1000 to get eCPM consistent with how CPM values are usually expressed
            val avgPercentileCeilCpm = ((percentile80 + percentile85 + percentile90) / 3.0) * 1000.0
            Logger.d("MultiMediation:", "pcbCalculation: ceil percentiles - 80th: ${percentile80 * 1000.0}, 85th: ${percentile85 * 1000.0}, 90th: ${percentile90 * 1000.0}, avg: $avgPercentileCeilCpm")

            // Multiply by 1000 to get eCPM consistent with how CPM values are usually expressed
            val avgPercentileFloorCpm = ((minPercentile9 + minPercentile10 + minPercentile11) / 3.0) * 1000.0
            Logger.d("MultiMediation:", "pcbCalculation: floor percentiles - 9th: ${minPercentile9 * 1000.0}, 10th: ${minPercentile10 * 1000.0}, 11th: ${minPercentile11 * 1000.0}, avg: $avgPercentileFloorCpm")

            Pair(avgPercentileCeilCpm, avgPercentileFloorCpm)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "pcbCalculation: error calculating percentiles", e)
            // Both averages are -1.0 when anything above throws.
            Pair(-1.0, -1.0)
        }
    }

    /**
     * Calculate final ceiling and floor values using multipliers
     * @param revenueData Revenue data containing calculated metrics
     * @param bucketIndex Index of bucket to determine which multipliers to use
     * @param bannerConfig Banner configuration containing multiplier values and min/max limits
     * @return CalculationResult object or null if no valid multipliers are configured
     */
    private fun calculateFinalCeilFloorValues(
        revenueData: RevenuePercentileData,
        bucketIndex: Int,
        bannerConfig: BannerPriceCeiling
    ): CalculationResult? {
        // Only proceed if using multipliers
        if (bannerConfig.ceilMultipliers.isEmpty() || bannerConfig.floorMultipliers.isEmpty() ||
            bucketIndex >= bannerConfig.ceilMultipliers.size ||
            bucketIndex >= bannerConfig.floorMultipliers.size) {
            // Reached when either multiplier list is empty or bucketIndex has no entry in one of
            // them. Returning null makes the caller apply no ceil/floor.
            Logger.d("MultiMediation:", "pcbCalculation: no multipliers available")
            return null
        }

        // Parse multipliers for current bucket
        val ceilMultipliers = bannerConfig.ceilMultipliers[bucketIndex].split("_")
        val floorMultipliers = bannerConfig.floorMultipliers[bucketIndex].split("_")

        // Ensure we have valid multiplier values
        if (ceilMultipliers.size != 2 || floorMultipliers.size != 2) {
            // Each entry must split into exactly two parts on "_", e.g. "1.5_1.2". Entries like
            // "1.5" or "1_2_3" are rejected here.
            Logger.d("MultiMediation:", "pcbCalculation: invalid multiplier format")
            return null
        }

        return calculateMultiplierBasedValues(
            revenueData,
            ceilMultipliers,
            floorMultipliers,
            bannerConfig
        )
    }

    /**
     * Calculate final values using multipliers
     */
    private fun calculateMultiplierBasedValues(
        revenueData: RevenuePercentileData,
        ceilMultipliers: List<String>,
        floorMultipliers: List<String>,
        bannerConfig: BannerPriceCeiling
    ): CalculationResult {
        // Parse multiplier values
        val ceilMultiplier1 = ceilMultipliers[0].toDoubleOrNull() ?: 1.0
        // A part that does not parse as a number counts as 1.0, so the entry is still used rather
        // than rejected.
        val ceilMultiplier2 = ceilMultipliers[1].toDoubleOrNull() ?: 1.0
        val floorMultiplier1 = floorMultipliers[0].toDoubleOrNull() ?: 1.0
        val floorMultiplier2 = floorMultipliers[1].toDoubleOrNull() ?: 1.0

        // Calculate base values
        val userAvgTimesCeil1 = revenueData.userHistoricAvg * ceilMultiplier1
        val percentileAvgTimesCeil2 = revenueData.avgCeilPercentileCpm * ceilMultiplier2
        val maxCeilCpm = max(userAvgTimesCeil1, percentileAvgTimesCeil2)

        val userAvgTimesFloor1 = revenueData.userHistoricAvg * floorMultiplier1
        val percentileAvgTimesFloor2 = revenueData.avgFloorPercentileCpm * floorMultiplier2
        val minFloorCpm = min(userAvgTimesFloor1, percentileAvgTimesFloor2)

        // Example: userAvg 2.0 and ceil percentile 3.0 with "1.5_1.2" give 3.0 and 3.6, so the max
        // is 3.6. With minCpmCeil 1.0 the ceil is 3.6 and its type is ceil_multiplier_2. Floor
        // percentile 0.5 with "0.5_1" gives 1.0 and 0.5, so the min is 0.5. With maxCpmFloor 0.8
        // the floor is 0.5 and its type is floor_multiplier_2.
        Logger.d("MultiMediation:", "pcbCalculation: ceil calculations - userAvg*$ceilMultiplier1=$userAvgTimesCeil1, percentileAvg*$ceilMultiplier2=$percentileAvgTimesCeil2, max=$maxCeilCpm")
        Logger.d("MultiMediation:", "pcbCalculation: floor calculations - userAvg*$floorMultiplier1=$userAvgTimesFloor1, floorPercentileAvg*$floorMultiplier2=$percentileAvgTimesFloor2, min=$minFloorCpm")

        // Apply min/max constraints
        val cpmCeil = max(maxCeilCpm, bannerConfig.minCpmCeil)
        // The limits only push outward: the ceil can rise to minCpmCeil, and the floor can drop to
        // maxCpmFloor.
        val cpmFloor = min(minFloorCpm, bannerConfig.maxCpmFloor)

        // Determine which value was used and set appropriate effective multipliers
        val (ceilType, effectiveCeilMultiplier) = if (cpmCeil == bannerConfig.minCpmCeil) {
            "min_ceil" to 0.0
        } else if (userAvgTimesCeil1 >= percentileAvgTimesCeil2) {
            "ceil_multiplier_1" to ceilMultiplier1
        } else {
            "ceil_multiplier_2" to ceilMultiplier2
        }

        // The limit check comes first, so a computed value exactly equal to the limit is reported
        // as the limit with multiplier 0.0. On a tie between the two products, multiplier 1 is
        // reported, for both the ceil and the floor.
        val (floorType, effectiveFloorMultiplier) = if (cpmFloor == bannerConfig.maxCpmFloor) {
            "max_floor" to 0.0
        } else if (userAvgTimesFloor1 <= percentileAvgTimesFloor2) {
            "floor_multiplier_1" to floorMultiplier1
        } else {
            "floor_multiplier_2" to floorMultiplier2
        }


        return CalculationResult(
            finalCeil = cpmCeil,
            finalFloor = cpmFloor,
            ceilType = ceilType,
            floorType = floorType,
            effectiveCeilMultiplier = effectiveCeilMultiplier,
            effectiveFloorMultiplier = effectiveFloorMultiplier,
            userHistoricAvg = userAvgTimesCeil1, // Store the actual value that was used
            avgCeilPercentileCpm = percentileAvgTimesCeil2, // Store the actual value that was used
            userHistoricAvgForFloor = userAvgTimesFloor1, // Store the actual value that was used
            avgFloorPercentileCpm = percentileAvgTimesFloor2 // Store the actual value that was used
        )
    }


    /**
     * Calculate percentile value from sorted list
     * @param sortedList List of sorted values
     * @param percentile Percentile to calculate (0-100)
     * @return Percentile value
     */
    private fun calculatePercentile(sortedList: List<Double>, percentile: Double): Double {
        try {
            // An empty list yields 0.0 rather than throwing, so both percentile averages come out
            // as 0.0.
            if (sortedList.isEmpty()) return 0.0
            // Maps the percentile to a 1-based rank in the sorted list. Example: 1000 values at
            // 80.0 give rank 800, so sortedList[799] is read. 5 values at 9.0 give floor(0.45) =
            // 0. Any percentile from 0 to 100 stays in bounds, and 100 reads the last element.
            val index = floor((percentile / 100.0) * sortedList.size).toInt()
            // A rank of 0 happens for low percentiles on short lists. Reading element 0 here
            // avoids reading index -1.
            if (index == 0) return sortedList[index]
            return sortedList[index - 1]
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
            return 0.0
        }
    }

    /**
     * Fetch revenue data from historical database if impressions are sufficient
     * @param bannerCachingEntry Banner caching data containing PCB runtimes configuration
     * @param mediationSource Mediation source filter (-1 by default)
     * @return List of revenue values or null if insufficient data
     */
    private suspend fun fetchRevenueData(
        bannerCachingEntry: BannerCaching,
        mediationSource: Int = -1
    ): List<Double>? {
        return try {
            val pcbRuntimes = bannerCachingEntry.bannerCachingRuntimes.getPcbRuntimes()
            val impressionCountToUse = getImpressionCountForBucket(pcbRuntimes)

            // -1 covers uninitialised impressions, no matching bucket and errors alike.
            if (impressionCountToUse == -1) {
                Logger.d("MultiMediation:", "pcbCalculation: impression bucket configuration invalid")
                return null
            }

            Logger.d("MultiMediation:", "pcbCalculation: fetching $impressionCountToUse impressions from database")


            val revenueData = AdmonMediation.instance
                .featureController
                .historicalClient
                .getRevenueLatestNImps(2, impressionCountToUse, -1, mediationSource)

            // Check if we have enough data
            if (revenueData.size < impressionCountToUse) {
                // Fewer rows than requested counts as not enough history. The caller then applies
                // no ceil/floor instead of computing from the short sample.
                Logger.d("MultiMediation:", "pcbCalculation: insufficient impressions - got ${revenueData.size}, needed $impressionCountToUse")
                return null
            }

            revenueData
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "pcbCalculation: error fetching revenue data", e)
            null
        }
    }

    /**
     * Determine which bucket index to use based on loaded ads count
     * Buckets work on lower bound:
     * - If loaded ads is between bucket boundaries, assign to lower bucket
     * - If loaded ads is beyond last bucket, assign to last bucket
     * - Negative values are clamped to bucket 0
     * Example: buckets [0, 5, 10]
     * - 0-4 → bucket 0
     * - 5-9 → bucket 1
     * - 10+ → bucket 2
     * - -1 → bucket 0
     *
     * @param numLoadedAds Current number of loaded ads
     * @param adLoadBuckets List of ad load bucket values from the PCB runtimes
     * @return Index of lower bound bucket to use
     */
    private fun getBucketIndex(numLoadedAds: Int, adLoadBuckets: List<Int>): Int {
        // Stays 0 when adLoadBuckets is empty or numLoadedAds is below every bound.
        var bucketIndex = 0

        // Start from the highest bucket and work down
        for (i in adLoadBuckets.size - 1 downTo 0) {
            // Scanning downward finds the highest bound that numLoadedAds reaches. This matches
            // the documented buckets only when adLoadBuckets is ascending. Example: [0, 5, 10]
            // with 7 gives index 1.
            if (numLoadedAds >= adLoadBuckets[i]) {
                bucketIndex = i
                break
            }
        }

        // Note: if numLoadedAds is less than the first bucket (e.g., -1 < 0),
        // the loop won't find a match and returns bucket 0, which is correct

        Logger.d("MultiMediation:", "pcbCalculation: numLoadedAds $numLoadedAds falls in bucket $bucketIndex")
        return bucketIndex
    }

    /**
     * Get the number of historical impressions to use for the current bucket
     * Finds the bucket where todaysImps falls in the range and returns the corresponding histImps
     * Bucket format: "todaysImps1_histImps1"
     * Example: "10000_1000" with todaysImps=18000 uses 1000 historical impressions
     * @param bannerCachingEntry PCB runtimes configuration
     * @return Number of historical impressions to use, or -1 if configuration is invalid
     */
    private suspend fun getImpressionCountForBucket(bannerCachingEntry: BannerPriceCeiling): Int {
        try {
            // Get today's banner impressions count
            val todaysImpressions = decisionMaker.bannerAdModel.getTodayBannerImpressions()
            // -1 from getTodayBannerImpressions is passed through, and fetchRevenueData treats it
            // as an invalid configuration.
            if (todaysImpressions == -1) {
                Logger.d("MultiMediation:", "pcbCalculation: Banner impressions not initialized")
                return -1
            }

            Logger.d("MultiMediation:", "pcbCalculation: Today's impressions: $todaysImpressions")

            // Find which bucket to use based on today's impressions
            // Buckets are expected in ascending order of the lower bound of the range
            // Then find the bucket where todaysImpressions falls in the range
            var bestHistImps = -1

            // Example: ["0_500", "10000_1000", "20000_2000"] with 18000 impressions today gives
            // 1000. With 25000 it gives 2000.
            for (bucket in bannerCachingEntry.bannerImpsForBucket) {
                val parts = bucket.split("_")
                // Malformed entries are skipped without stopping the scan.
                if (parts.size != 2) continue

                val todaysImpsThreshold = parts[0].toIntOrNull() ?: continue
                val histImps = parts[1].toIntOrNull() ?: continue

                // If todaysImpressions is at or past this threshold, use this bucket's histImps
                // We keep updating bestHistImps so we end up with the highest matching bucket
                if (todaysImpressions >= todaysImpsThreshold) {
                    bestHistImps = histImps
                } else {
                    // Since buckets are sorted, once we find a threshold we don't meet, we can stop
                    break
                }
            }
            // Stays -1 if no threshold is met, for example when the first threshold exceeds
            // today's impressions.
            Logger.d("MultiMediation:", "pcbCalculation: Using $bestHistImps historical impressions for bucket")
            return bestHistImps

        } catch (e: Exception) {
            Logger.e("MultiMediation:", "pcbCalculation: Error getting impression count", e)
            return -1
        }
    }

    /**
     * Get revenue percentile data from the database
     * Returns null if data is not available or insufficient
     */
    private suspend fun getRevenueAvgPercentile(
        bannerCachingEntry: BannerCaching
    ): RevenuePercentileData? {
        // Try to fetch revenue data
        val revenueData = fetchRevenueData(bannerCachingEntry)

        // If data is unavailable or insufficient, return null
        if (revenueData == null) {
            Logger.d("MultiMediation:", "pcbCalculation: could not fetch revenue data or required imps not available, not setting ceil/floor")
            return null
        }

        // Calculate metrics
        val userHistoricAvg = calculateAvgHistoricCpm(revenueData)
        // This also rejects a list whose revenues sum to zero, since that averages to 0.0 as well.
        if (userHistoricAvg == -1.0 || userHistoricAvg == 0.0) {
            Logger.d("MultiMediation:", "pcbCalculation: insufficient data for historic average, not setting ceil/floor")
            return null
        }

        val (avgCeilPercentileCpm, avgFloorPercentileCpm) = calculateCeilFloorPercentileCpm(revenueData)
        return RevenuePercentileData(
            userHistoricAvg = userHistoricAvg,
            avgCeilPercentileCpm = avgCeilPercentileCpm,
            avgFloorPercentileCpm = avgFloorPercentileCpm
        )
    }

    /**
     * Set ceiling values on the banner
     */
    private fun setCeil(banner: AdUnitBanner, ceilType: String, multiplier: Double, finalCeil: Double, userAvgCpm: String) {
        banner.ceilType = ceilType
        banner.cpmCeilMultiplier = MediationUtil.toNonScientificString(multiplier)
        banner.cpmCeil = MediationUtil.toNonScientificString(finalCeil)
        banner.userAvgCpmAtRequest = userAvgCpm
    }

    /**
     * Set floor values on the banner
     */
    private fun setFloor(banner: AdUnitBanner, floorType: String, multiplier: Double, finalFloor: Double, userAvgCpm: String) {
        banner.floorType = floorType
        banner.cpmFloorMultiplier = MediationUtil.toNonScientificString(multiplier)
        banner.cpmFloor = MediationUtil.toNonScientificString(finalFloor)
        banner.userAvgCpmAtRequest = userAvgCpm
    }

    /**
     * Calculate and set ceil and floor values for banner
     * @param banner Banner object to set values on
     * @param bannerCachingData Banner caching data containing PCB runtimes configuration
     */
        suspend fun calculateAndSetCeilFloor(banner: AdUnitBanner, bannerCachingData: BannerCaching) {
        try {
            // Get raw revenue percentile data or null if not available/insufficient
            val revenueAvgPercentile = getRevenueAvgPercentile(bannerCachingData)
            // Every path that cannot produce both values applies the no-ceil/no-floor settings,
            // including the catch below.
            if (revenueAvgPercentile == null) {
                applyNoCeilFloor(banner)
                return
            }

            // Get current number of loaded ads and find appropriate bucket index
            val pcbRuntimes = bannerCachingData.bannerCachingRuntimes.getPcbRuntimes()
            // The loaded-ads count is the number of names getSortedAdUnitNames returns. The
            // resulting index is checked against both multiplier lists before use.
            val bucketIndex = getBucketIndex(
                decisionMaker.bannerController.getSortedAdUnitNames().size,
                pcbRuntimes.adLoadBucket
            )

            // Calculate final ceiling and floor values
            val finalValues = calculateFinalCeilFloorValues(
                revenueAvgPercentile,
                bucketIndex,
                pcbRuntimes
            )

            // If no valid multipliers are available, apply no ceiling/floor values
            if (finalValues == null) {
                applyNoCeilFloor(banner)
                return
            }

            // Both setters write the same userAvgCpmAtRequest. It is the raw historic average, not
            // a multiplied value.
            setCeil(banner, finalValues.ceilType, finalValues.effectiveCeilMultiplier, finalValues.finalCeil, MediationUtil.toNonScientificString(revenueAvgPercentile.userHistoricAvg))
            setFloor(banner, finalValues.floorType, finalValues.effectiveFloorMultiplier, finalValues.finalFloor, MediationUtil.toNonScientificString(revenueAvgPercentile.userHistoricAvg))

        } catch (e: Exception) {
            Logger.e("MultiMediation:", "pcbCalculation: error in calculateAndSetCeilFloor", e)
            applyNoCeilFloor(banner)
        }
    }
}
