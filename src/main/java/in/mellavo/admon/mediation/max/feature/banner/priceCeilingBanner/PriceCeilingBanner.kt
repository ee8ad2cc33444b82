/*
 * Turns a rolling history of banner ad CPM values into a price ceiling and a price floor, which
 * are exposed as strings through getCpmCeilToSet and getCpmFloorToSet. PriceCeilingBannerData
 * holds the persisted state, including the per-bucket CPM lists, impression counters and flags.
 * PriceCeilingBannerRuntime holds the freshly loaded config, and updateSessionRuntime copies it
 * into the persisted runtime. initialize must run first: it loads the runtime, then the saved
 * file, then the session values, then checks eligibility. After that, each
 * updateBannerImpressionReceived call records the value and either tries to enable the feature or
 * recomputes both prices.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class PriceCeilingBanner : FeatureInterface {
    /**
     * Persisted state, read by loadData and written by saveData; its own runtime copy can keep an
     * older bucket layout than the fresh config.
     */
    private val priceCeilingBannerData = PriceCeilingBannerData()
    /**
     * Config parsed by loadRuntime on every initialize; the layout-dependent fields reach the
     * persisted copy only under the condition in updateSessionRuntime.
     */
    private val priceCeilingBannerRuntime = PriceCeilingBannerRuntime()
    /**
     * An empty string means no value is available, either before the first calculation or after
     * the user is found ineligible.
     */
    private var cpmCeilToSet = ""
    private var cpmFloorToSet = ""

    fun getCpmCeilToSet(): String {
        return cpmCeilToSet
    }

    fun getCpmFloorToSet(): String {
        return cpmFloorToSet
    }

    /**
     * Computes both prices from the sorted CPM list for today's impression bucket, keeping the old
     * outputs when a config map or list is missing. Only a move outside the refresh tolerance, or
     * a change of CPM bucket, replaces the stored prices.
     */
    private fun calculateValues() {
        if (!priceCeilingBannerData.isFeatureEligible || !priceCeilingBannerData.isFeatureEnabled) return
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: calculateValues")
        try {
            val impressionKey =
                getImpressionBucketKey(priceCeilingBannerData.userNumBannerImpsForTheDay)
            // The lower bound of the bucket key, for example "5" from "5_20" or "20" from "20_#",
            // selects which multiplier table to use.
            var impressionBucket = impressionKey.split("_").toTypedArray()[0]
            Logger.d(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: CalculateValues: userNumBannerImpsForTheDay - " + priceCeilingBannerData.userNumBannerImpsForTheDay + " impressionBucketKey - " + impressionKey
            )
            // Sort a copy so the stored impression order is kept
            val impressions: MutableList<Double>? =
                priceCeilingBannerData.bannerCPMPerImpressionForPCB[impressionKey]?.toMutableList()
            // Returning here leaves cpmCeilToSet and cpmFloorToSet at their previous values.
            if (!MediationUtil.isValidList(impressions)) {
                Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Invalid cpm list received")
                return
            }
            impressions!!.sort()
            Logger.d(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: CalculateValues: impressions - $impressions sortedImpressions - $impressions"
            )
            var sum = 0.0
            for (num in impressions) sum += num
            // The list is non-empty at this point, so the division cannot be by zero.
            val cpmAverage = sum / impressions.size
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: CalculateValues: cpmAverage - $cpmAverage")

            // Calculate cpm ceil value based on average
            val multiplier = priceCeilingBannerData.priceCeilingBannerRuntime!!.bannerCPMMultipliers
            // A bucket with no table of its own uses the table under "0"; this reassigned value is
            // also used by the floor lookup further down.
            if (!multiplier.containsKey(impressionBucket)) {
                impressionBucket = "0"
            }
            val auctionBucketCPMMultipliers = multiplier[impressionBucket]
            if (!MediationUtil.isValidMap(auctionBucketCPMMultipliers)) return
            // The CPM thresholds are taken in the map's iteration order, so the range search below
            // works only if the keys come out in ascending order.
            val auctionBucketKeys = ArrayList<Double>()
            for (key in auctionBucketCPMMultipliers!!.keys) {
                auctionBucketKeys.add(key.toDouble())
            }
            // Averages above every range fall into the last threshold. The bucket is kept as
            // Double.toString text, so the later lookup finds only keys written in that form, such
            // as "1.0".
            var cpmCeilBucket = auctionBucketKeys[auctionBucketKeys.size - 1].toString()
            for (i in 0 until auctionBucketKeys.size - 1) {
                if (cpmAverage >= auctionBucketKeys[i] && cpmAverage < auctionBucketKeys[i + 1]) {
                    cpmCeilBucket = auctionBucketKeys[i].toString()
                    break
                }
            }
            // This is compared against the stored bucket before it is overwritten, so that a
            // bucket change can force a new ceiling below.
            val cpmCeilBucketChanged =
                priceCeilingBannerData.currentCPMCeilBucket != cpmCeilBucket.toDouble()
            priceCeilingBannerData.currentCPMCeilBucket = cpmCeilBucket.toDouble()
            Logger.d(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: CalculateValues: cpmCeilBucketChanged - " + cpmCeilBucketChanged + " old - " + priceCeilingBannerData.currentCPMCeilBucket + " new - " + cpmCeilBucket.toDouble()
            )

            // Calculate ceil percentile value
            var value = (impressions.size * 0.88).roundToInt()
            // Each rank is round(n * p), and the value is read at index rank - 1 of the sorted
            // list. With 100 values the ranks 88, 89 and 90 read indices 87 to 89. With 10 values
            // all three round to 9, so the 9th value is used three times.
            val parameter1 = if (value > 0) impressions[value - 1] else 0.0
            value = (impressions.size * 0.89).roundToInt()
            val parameter2 = if (value > 0) impressions[value - 1] else 0.0
            value = (impressions.size * 0.9).roundToInt()
            val parameter3 = if (value > 0) impressions[value - 1] else 0.0
            var cpmCeilPercentileValue = (parameter1 + parameter2 + parameter3) / 3.0
            Logger.d(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: CalculateValues: ceilPercentileValue - $cpmCeilPercentileValue"
            )

            // Final cpmCeil value
            val auctionBucketCPMCeilMultipliers = multiplier[impressionBucket]
            if (!MediationUtil.isValidMap(auctionBucketCPMCeilMultipliers)) return
            val cpmCeilMultipliers = auctionBucketCPMCeilMultipliers!![cpmCeilBucket]
            if (!MediationUtil.isValidList(cpmCeilMultipliers)) return
            // Example: with an average of 2.0, a percentile value of 3.0, multipliers [1.5, 1.2]
            // and minCPMCeil of 1.0, the ceiling is max(3.0, 3.6, 1.0) = 3.6.
            val cpmCeilValue = max(
                max(
                    cpmCeilMultipliers!![0] * cpmAverage,
                    cpmCeilMultipliers[1] * cpmCeilPercentileValue
                ), priceCeilingBannerData.priceCeilingBannerRuntime!!.minCPMCeil
            ) //in case the calculated cpmCeil is less than the mincpm fetched from runtime config, this will cap and ensure cpmCeil is above that value

            Logger.d(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: CalculateValues: cpmCeilValue - $cpmCeilValue"
            )

            // calculate cpm floor value based on average
            val multipliers = priceCeilingBannerData.priceCeilingBannerRuntime!!.priceFloorCPMMultipliers
            // impressionBucket may already be "0" from the ceiling step, in which case the floor
            // table is looked up under "0" as well.
            if (!multipliers.containsKey(impressionBucket)) {
                impressionBucket = "0"
            }
            val auctionBucketCeilCPMFloorMultipliers = multipliers[impressionBucket]
            if (!MediationUtil.isValidMap(auctionBucketCeilCPMFloorMultipliers)) return
            val auctionBucketFloorKeys = ArrayList<Double>()
            for (key in auctionBucketCeilCPMFloorMultipliers!!.keys) {
                auctionBucketFloorKeys.add(key.toDouble())
            }
            // The floor uses the same threshold search as the ceiling, run on the keys of the
            // floor table.
            var cpmFloorBucket = auctionBucketFloorKeys[auctionBucketFloorKeys.size - 1].toString()
            for (i in 0 until auctionBucketFloorKeys.size - 1) {
                if (cpmAverage >= auctionBucketFloorKeys[i] && cpmAverage < auctionBucketFloorKeys[i + 1]) {
                    cpmFloorBucket = auctionBucketFloorKeys[i].toString()
                    break
                }
            }
            val cpmFloorBucketChanged =
                priceCeilingBannerData.currentCPMFloorBucket != cpmFloorBucket.toDouble()
            priceCeilingBannerData.currentCPMFloorBucket = cpmFloorBucket.toDouble()
            Logger.d(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: CalculateValues: cpmFloorBucketChanged - " + cpmFloorBucketChanged + " old - " + priceCeilingBannerData.currentCPMFloorBucket + " new - " + cpmFloorBucket.toDouble()
            )

            // Calculate floor percentile value
            value = (impressions.size * 0.09).roundToInt()
            // These are the 9th, 10th and 11th percentiles, using the same rank rule as above.
            // With 10 values each rank rounds to 1, which reads index 0. With 4 values each rank
            // rounds to 0, so all three are 0.0 and the floor percentile value is 0.
            val parameter0 = if (value > 0) impressions[value - 1] else 0.0
            value = (impressions.size * 0.1).roundToInt()
            val parameter01 = if (value > 0) impressions[value - 1] else 0.0
            value = (impressions.size * 0.11).roundToInt()
            val parameter02 = if (value > 0) impressions[value - 1] else 0.0
            var cpmFloorPercentileValue = (parameter0 + parameter01 + parameter02) / 3.0
            Logger.d(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: CalculateValues: floorPercentileValue - $cpmFloorPercentileValue"
            )

            // Final cpmFloor value
            val auctionBucketCPMFloorMultipliers = multipliers[impressionBucket]
            if (!MediationUtil.isValidMap(auctionBucketCPMFloorMultipliers)) return
            val cpmFloorMultipliers = auctionBucketCPMFloorMultipliers!![cpmFloorBucket]
            if (!MediationUtil.isValidList(cpmFloorMultipliers)) return
            // The mirror of the ceiling rule. Example: with an average of 2.0, a percentile value
            // of 0.5, multipliers [0.5, 1.0] and maxCPMFloor of 1.2, the floor is min(1.0, 0.5,
            // 1.2) = 0.5.
            val cpmFloorValue = min(
                min(cpmFloorMultipliers!![0] * cpmAverage, cpmFloorMultipliers[1] * cpmFloorPercentileValue),
                priceCeilingBannerData.priceCeilingBannerRuntime!!.maxCPMFloor
            ) //in case the calculated cpmFloor is greater than the maxcpm fetched from runtime config, this will cap and ensure cpmFloor is less than that value
            // A single tolerance from cpmCeilRefreshPercentage governs both the ceiling refresh
            // and the floor refresh.
            val cpmFloorCeilRefreshPercentage =
                priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage.toDouble()
            Logger.d(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: CalculateValues: cpmFloorValue - $cpmFloorValue"
            )
            // The ceiling is replaced when none is stored yet, when its bucket changed, or when
            // the new value is outside ±p% of the stored value. With p = 10 and a stored 3.0, a
            // new value of 3.2 (ratio 1.067) keeps 3.0, while 3.4 (ratio 1.133) replaces it.
            if (priceCeilingBannerData.currentCPMCeil == 0.0 || cpmCeilBucketChanged || cpmCeilValue / priceCeilingBannerData.currentCPMCeil < 1 - cpmFloorCeilRefreshPercentage / 100 || cpmCeilValue / priceCeilingBannerData.currentCPMCeil > 1 + cpmFloorCeilRefreshPercentage / 100) {
                cpmCeilToSet = cpmCeilValue.toString()
                priceCeilingBannerData.currentCPMCeil = cpmCeilValue
                // Only a replaced ceiling is reported as a tracking event; a floor change sends no
                // event.
                AdmonMediation.instance.mediation.trackAd(
                    "banner",
                    "price_ceiling_set",
                    cpmCeilToSet,
                    cpmAverage.toString(),
                    cpmCeilPercentileValue.toString(),
                    AdmonMediation.instance.mediation.mediationData.userConfig.bannerUserType
                )
            } else {
                // Inside the tolerance, the output is the stored ceiling, so small changes in the
                // average do not move the published price.
                cpmCeilToSet = priceCeilingBannerData.currentCPMCeil.toString()
            }
            // The floor follows the same replace-or-keep rule as the ceiling; a stored value of
            // 0.0 always counts as not yet set.
            if (priceCeilingBannerData.currentCPMFloor == 0.0 || cpmFloorBucketChanged || cpmFloorValue / priceCeilingBannerData.currentCPMFloor < 1 - cpmFloorCeilRefreshPercentage / 100 || cpmFloorValue / priceCeilingBannerData.currentCPMFloor > 1 + cpmFloorCeilRefreshPercentage / 100) {
                cpmFloorToSet = cpmFloorValue.toString()
                priceCeilingBannerData.currentCPMFloor = cpmFloorValue
            } else {
                cpmFloorToSet = priceCeilingBannerData.currentCPMFloor.toString()
            }
            Logger.d(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: CalculateValues: cpmCeilToSet: $cpmCeilToSet cpmFloorToSet: $cpmFloorToSet"
            )
        } catch (e: Exception) {
            // Any exception, such as a bad number in a key, ends the calculation. Fields already
            // assigned, such as the new bucket values, stay assigned.
            Logger.e(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: Error in calculation for price ceiling banner feature",
                e
            )
        }
    }

    /**
     * Maps a count to the key of the half-open range that contains it in the persisted layout.
     * With buckets ["0","5","20"], 7 gives "5_20" and 25 gives "20_#". Any count outside every
     * lower range gets the last bucket.
     */
    private fun getImpressionBucketKey(num: Int): String {
        val keys = priceCeilingBannerData.priceCeilingBannerRuntime!!.impressionBuckets
        var bucketKey = keys[keys.size - 1] + "_#"
        for (i in 0 until keys.size - 1) {
            if (num >= keys[i].toInt() && num < keys[i + 1].toInt()) {
                bucketKey = keys[i] + "_" + keys[i + 1]
                break
            }
        }
        return bucketKey
    }

    /**
     * Works the same way but reads the fresh config's layout, which can differ from the persisted
     * one while that layout is held fixed.
     */
    private fun getImpressionBucketKeyFromRuntime(num: Int): String {
        val keys = priceCeilingBannerRuntime.impressionBuckets
        var bucketKey = keys[keys.size - 1] + "_#"
        for (i in 0 until keys.size - 1) {
            if (num >= keys[i].toInt() && num < keys[i + 1].toInt()) {
                bucketKey = keys[i] + "_" + keys[i + 1]
                break
            }
        }
        return bucketKey
    }

    /**
     * Each game id has its own file, so data saved by one game is never read by another.
     */
    private fun getPcbFileName(): String {
        return AdmonMediation.instance.admonConfig.gameId().toString() + "-max_pcb.json"
    }

    /**
     * A missing or invalid file leaves the data at its defaults. Parse errors are logged together
     * with the raw content, read errors without it.
     */
    private fun loadData() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: loadData")
        try {
            val loaded = FileManager.readFile(getPcbFileName())
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: loadData: loaded - $loaded")
            if (MediationUtil.isValidString(loaded)) {
                try {
                    val data = Json.parseToJsonElement(loaded!!).jsonObject
                    priceCeilingBannerData.parseJson(data)
                } catch (e: Exception) {
                    Logger.e(
                        "Data:",
                        "PriceCeilingBanner: Could not parse data of loadData $loaded", e
                    )
                }
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: Could not parse data of loadData", e)
        }
    }

    /**
     * The feature is enabled only when every bucket of the persisted layout has a counter that has
     * reached its minimum since the eligible day. On success it computes prices straight away.
     */
    private fun updateEnabled() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateEnabled")
        val keys = priceCeilingBannerData.priceCeilingBannerRuntime!!.impressionBuckets
        try {
            var enableFeature = true
            for (i in keys.indices) {
                var bucketKey = keys[i].toString() + "_#"
                if (i < keys.size - 1) bucketKey = keys[i] + "_" + keys[i + 1]
                // A bucket with no recorded impressions at all keeps the feature disabled.
                if (!priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB.containsKey(bucketKey)) {
                    enableFeature = false
                    break
                } else {
                    val bucket = bucketKey.split("_").toTypedArray()[0]
                    // A missing minimum counts as 0, so that bucket only needs to appear in the
                    // counter map.
                    if ((priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[bucketKey] ?: 0) < (priceCeilingBannerData.priceCeilingBannerRuntime!!.minBannerImpsFromEligibleDay[bucket] ?: 0)) {
                        enableFeature = false
                        break
                    }
                }
            }
            // Eligibility is still required, so an ineligible user never becomes enabled, even
            // with full counts.
            priceCeilingBannerData.isFeatureEnabled =
                priceCeilingBannerData.isFeatureEligible && enableFeature
            if (priceCeilingBannerData.isFeatureEnabled) {
                Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: feature enabled")
                calculateValues()
            }
        } catch (e: Exception) {
            Logger.e(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: Error in check enable for price ceiling banner feature",
                e
            )
        }
    }

    /**
     * The first time, the persisted runtime is set to the fresh object itself, so both fields
     * point at one object and the copies below change nothing. Later, the bucket layout, minimums,
     * window sizes and multiplier tables are copied only when the feature is disabled or every
     * fresh bucket has met its minimum. This keeps an enabled user's bucket keys consistent with
     * the data already collected.
     */
    private fun updateSessionRuntime() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateSessionRuntime")
        if (priceCeilingBannerData.priceCeilingBannerRuntime == null) {
            priceCeilingBannerData.priceCeilingBannerRuntime = priceCeilingBannerRuntime
        }

        // Update the bucket runtime if the feature is not enabled or every bucket has reached its minimum impressions
        val keys = priceCeilingBannerRuntime.impressionBuckets
        // The check uses the fresh layout's bucket keys with the persisted minimums; these are
        // counts that updateBannerImpressionReceived has been collecting under the fresh keys.
        var update = true
        for (i in keys.indices) {
            var bucketKey = keys[i].toString() + "_#"
            if (i < keys.size - 1) bucketKey = keys[i] + "_" + keys[i + 1]
            if (!priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB.containsKey(bucketKey)) {
                update = false
                break
            } else {
                val bucket = bucketKey.split("_").toTypedArray()[0]
                if ((priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[bucketKey] ?: 0) < (priceCeilingBannerData.priceCeilingBannerRuntime!!.minBannerImpsFromEligibleDay[bucket] ?: 0)) {
                    update = false
                    break
                }
            }
        }
        if (!priceCeilingBannerData.isFeatureEnabled || update) {
            priceCeilingBannerData.priceCeilingBannerRuntime!!.impressionBuckets =
                priceCeilingBannerRuntime.impressionBuckets
            priceCeilingBannerData.priceCeilingBannerRuntime!!.minBannerImpsFromEligibleDay =
                priceCeilingBannerRuntime.minBannerImpsFromEligibleDay
            priceCeilingBannerData.priceCeilingBannerRuntime!!.lastNumBannerImpsForCPMCalculation =
                priceCeilingBannerRuntime.lastNumBannerImpsForCPMCalculation
            priceCeilingBannerData.priceCeilingBannerRuntime!!.bannerCPMMultipliers =
                priceCeilingBannerRuntime.bannerCPMMultipliers
            priceCeilingBannerData.priceCeilingBannerRuntime!!.priceFloorCPMMultipliers =
                priceCeilingBannerRuntime.priceFloorCPMMultipliers
        }
        // These scalar settings do not affect the bucket keys, so they are refreshed every session
        // without any condition.
        priceCeilingBannerData.priceCeilingBannerRuntime!!.eligibleDayNum =
            priceCeilingBannerRuntime.eligibleDayNum
        priceCeilingBannerData.priceCeilingBannerRuntime!!.cpmCeilRefreshPercentage =
            priceCeilingBannerRuntime.cpmCeilRefreshPercentage
        priceCeilingBannerData.priceCeilingBannerRuntime!!.minCPMCeil =
            priceCeilingBannerRuntime.minCPMCeil
        priceCeilingBannerData.priceCeilingBannerRuntime!!.maxCPMFloor =
            priceCeilingBannerRuntime.maxCPMFloor
    }

    /**
     * The daily counter is reset before the runtime merge, so bucket keys for today start again
     * from the first bucket.
     */
    private fun updateSessionValues() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateSessionValues")
        if (AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
            priceCeilingBannerData.userNumBannerImpsForTheDay = 0
        }
        updateSessionRuntime()
    }

    /**
     * The order matters: updateSessionValues sets the persisted runtime that updateEligibility
     * reads without a null check.
     */
    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: initialize")
        // Without both config strings, or if parsing fails, no saved data is loaded and no
        // eligibility check is made.
        if (!loadRuntime()) return
        loadData()
        updateSessionValues()
        // This runs after the runtime and data are in place, so a user who was previously enabled
        // gets the stored prices back at once.
        updateEligibility()
    }

    /**
     * Both flags are required; updateEligibility and updateEnabled keep isFeatureEnabled false
     * whenever the user is not eligible.
     */
    fun isFeatureEnabled(): Boolean {
        return (priceCeilingBannerData.isFeatureEligible
                && priceCeilingBannerData.isFeatureEnabled)
    }

    /**
     * The config keys depend on the platform. The control and variant strings are joined with "##"
     * and parsed together, and the parse result is reported to FeatureHealth.
     */
    override fun loadRuntime(): Boolean {
        val control = AdmonMediation.instance.admonConfig
            .getRuntime(if (MediationUtil.isAndroid()) "ampcb_control" else "ampcb_control_ios")
        val variant =
            AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "ampcb_var" else "ampcb_var_ios")
        if (MediationUtil.isValidString(control) && MediationUtil.isValidString(variant)) {
            val runtime = control + "##" + variant
            val loaded = priceCeilingBannerRuntime.loadRuntime(runtime)
            FeatureHealth.checkRuntime(
                "PriceCeilingBanner",
                loaded,
                runtime,
                priceCeilingBannerRuntime.toString()
            )
            return loaded
        }
        return false
    }

    /**
     * Writes the state that loadData reads back on the next initialize. Serialization or write
     * errors are only logged.
     */
    fun saveData() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: saveData")
        try {
            val data = priceCeilingBannerData.toJson()
            if (MediationUtil.isValidJSONObject(data)) {
                FileManager.writeFile(getPcbFileName(), data.toString())
            }
        } catch (e: Exception) {
            Logger.e(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: Could not parse data of saveData",
                e
            )
        }
    }

    /**
     * Records a banner impression and its value for the CPM calculation.
     */
    fun updateBannerImpressionReceived(adValue: Double) {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateBannerImpressionReceived")
        // The daily count goes up before the eligibility check, so even ineligible users move
        // through the buckets. The first impression of a day is counted as 1.
        priceCeilingBannerData.userNumBannerImpsForTheDay += 1
        if (!priceCeilingBannerData.isFeatureEligible) return
        // Consider banner impression to PCB only if user is eligible for the feature
        // Update banner impressions for CPM Average calculation
        val impressionKey = getImpressionBucketKey(priceCeilingBannerData.userNumBannerImpsForTheDay)
        // When the map already holds a list, it is changed in place here.
        val impressions =
            priceCeilingBannerData.bannerCPMPerImpressionForPCB[impressionKey] ?: arrayListOf()
        impressions.add(adValue)
        val impressionBucket = impressionKey.split("_").toTypedArray()[0]
        // The window size is looked up by the bucket's lower bound. A missing entry stops the
        // update before any counter changes.
        val impressionCount =
            priceCeilingBannerData.priceCeilingBannerRuntime!!.lastNumBannerImpsForCPMCalculation[impressionBucket]
        if (impressionCount == null) {
            Logger.e(
                "Mediation: Max: Feature:",
                "PriceCeilingBanner: Could not load lastNumBannerImpsForCPMCalculation runtime for impBucketKey"
            )
            return
        }
        // Drops the oldest values so that only the latest impressionCount remain. With a window of
        // 3, adding 4 to [1, 2, 3] gives [2, 3, 4].
        if (impressions.size > impressionCount) {
            impressions.subList(0, impressions.size - impressionCount).clear()
        }

        //updating for key
        priceCeilingBannerData.bannerCPMPerImpressionForPCB[impressionKey] = impressions
        Logger.d(
            "Mediation: Max: Feature:",
            "PriceCeilingBanner: updateBannerImpressionReceived bannerCPMPerImpressionForPCB=" + priceCeilingBannerData.bannerCPMPerImpressionForPCB[impressionKey].toString() + " corresponding to impBucketKey=" + impressionKey
        )
        // This counts impressions for each bucket since the eligible day, which is what
        // updateEnabled compares against the minimums.
        val numberBannerImpressions =
            priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impressionKey] ?: 0
        priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[impressionKey] =
            numberBannerImpressions + 1

        //updating for building element key given by runtime
        val currentKeyfromruntime =
            getImpressionBucketKeyFromRuntime(priceCeilingBannerData.userNumBannerImpsForTheDay)
        // When the fresh config's layout maps this count to a different key, the value is also
        // recorded under that key. Its data is then already filled in when updateSessionRuntime
        // adopts that layout.
        if (currentKeyfromruntime != impressionKey) {
            val impressionsnow =
                priceCeilingBannerData.bannerCPMPerImpressionForPCB[currentKeyfromruntime]
                    ?: arrayListOf()
            impressionsnow.add(adValue)
            // The window size from the persisted layout's bucket is used here, not one looked up
            // for the fresh key.
            if (impressionsnow.size > impressionCount) {
                impressionsnow.subList(0, impressionsnow.size - impressionCount).clear()
            }
            priceCeilingBannerData.bannerCPMPerImpressionForPCB[currentKeyfromruntime] =
                impressionsnow
            val nowdict =
                priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[currentKeyfromruntime]
                    ?: 0
            priceCeilingBannerData.userBannerImpsFromEligibleDayForPCB[currentKeyfromruntime] =
                nowdict + 1
        }
        // Until enabled, each impression retries the enable check; after that, each impression
        // recomputes the prices.
        if (!priceCeilingBannerData.isFeatureEnabled) {
            updateEnabled()
        } else {
            calculateValues()
        }
    }

    /**
     * A user who is already eligible and enabled skips every check and gets the stored prices
     * back.
     */
    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: updateEligibility")
        if (priceCeilingBannerData.isFeatureEligible && priceCeilingBannerData.isFeatureEnabled) {
            Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: feature eligible and enable")
            cpmCeilToSet = priceCeilingBannerData.currentCPMCeil.toString()
            cpmFloorToSet = priceCeilingBannerData.currentCPMFloor.toString()
            FeatureHealth.checkEligibility("PriceCeilingBanner", true, "", "")
        } else {
            val failedValidation = StringBuilder()
            val valuesChecked = StringBuilder()
            var eligible = true
            // A negative runtime id fails the "runtime_variant" check; each failed check name and
            // value checked is appended with "@" as the separator.
            if (priceCeilingBannerRuntime.runtimeId < 0) {
                failedValidation.append("runtime_variant").append("@")
                valuesChecked.append(priceCeilingBannerRuntime.runtimeId).append("@")
                eligible = false
            }
            // This reads the persisted runtime, which updateSessionRuntime must have set before
            // this runs.
            if (!FeatureUtil.isUserCalendarDayEligible(priceCeilingBannerData.priceCeilingBannerRuntime!!.eligibleDayNum)) {
                failedValidation.append("calendar_day").append("@")
                valuesChecked.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
                eligible = false
            }
            FeatureHealth.checkEligibility(
                "PriceCeilingBanner",
                eligible,
                failedValidation.toString(),
                valuesChecked.toString()
            )
            // Ineligibility clears both outputs and both flags, so no prices are published until
            // the feature is enabled again.
            if (!eligible) {
                cpmCeilToSet = ""
                cpmFloorToSet = ""
                priceCeilingBannerData.isFeatureEligible = false
                priceCeilingBannerData.isFeatureEnabled = false
            } else {
                priceCeilingBannerData.isFeatureEligible = true
                Logger.d("Mediation: Max: Feature:", "PriceCeilingBanner: feature eligible")
            }
        }
    }
}
