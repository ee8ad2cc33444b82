package `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Interstitial caching v3 for single mediation: several interstitial ad units loaded at once, with
 * floors and ceilings from the user's recent interstitial CPMs by the bucket of how many are
 * loaded, rewarded placements and the RV backfill unit admitted to interstitial slots for eligible
 * users, and reloads of cheap units. The runtime is the three "admon_caching_inter_set" runtimes.
 */
class ITCachingV3 : FeatureInterface {
    /** The bucket of the current loaded count with its floor and ceiling (CPM), reload cap and the inputs. */
    data class ITCachingV3BucketData(val bucket: Int, val cpmFloor: String, val cpmCeil: String, val reloadCap: Int, val trackingData: String)

    private val runtime = ITCachingV3Runtime()
    private var featureEnabled = false
    /** Recent interstitial CPMs, newest first, at most priceHistImps of them. */
    private val cpmCache = ArrayDeque<Double>()
    private var avgRvCpm = 0.0

    var isDynamicBidsEnabled = false
        private set
    var isRewardedVideoInclusionEnabled = false
        private set
    var isRewardedVideoBackfillInclusionEnabled = false
        private set
    var rewardedVideoInclusionMultipliers = 1.0
        private set
    var maxInterstitialAdUnits = 1
        private set
    val isMultipleInterstitialsEnabled get() = featureEnabled && maxInterstitialAdUnits > 1
    val floorSwitch get() = runtime.floorSwitch == 1
    val minFloorSwitchForRv get() = runtime.minFloorSwitchForRv == 1
    val minMemoryAvailable get() = runtime.minMemoryAvailable
    val timeToInitialize get() = runtime.timeToInitialize
    val retryTimeGap get() = runtime.retryTimeGap
    val reloadNotShownCooldown get() = runtime.reloadNotShownCooldown
    /** ((from hour, to hour), floor multiplier) of the user's local time. */
    val localTimeFloorModifier get() = runtime.localTimeFloorModifier

    fun isFeatureEnabled(): Boolean = featureEnabled

    private val isPayer get() = AdmonMediation.instance.applicationData.payerStatus
    private fun <T> List<T>.forUser(default: T): T = getOrElse(if (isPayer) 0 else 1) { default }

    override fun loadRuntime(): Boolean {
        val config = AdmonMediation.instance.admonConfig
        val data = (1..3).joinToString("##") { config.getRuntime("admon_caching_inter_set$it") }
        val loaded = runtime.loadRuntime(data)
        FeatureHealth.checkRuntime("ITCachingV3", loaded, data, runtime.toString())
        return loaded
    }

    override suspend fun initialize() {
        if (!loadRuntime()) return
        updateEligibility()
        if (!featureEnabled) return
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val itRevenues = historicalClient.getRevenueLatestNImps(1, runtime.priceHistImps)
        synchronized(cpmCache) { itRevenues.forEach { cpmCache.addLast(it * 1000) } }
        val rvRevenues = historicalClient.getRevenueLatestNImps(3, runtime.priceHistImps)
        if (rvRevenues.size >= MIN_IMPRESSIONS) avgRvCpm = rvRevenues.average() * 1000
        updateDynamicBidsEligibility()
        updateRewardedVideoInclusion()
    }

    override suspend fun updateEligibility() {
        val reasons = StringBuilder()
        if (!FeatureUtil.isPayerEligibleDiffEligible(runtime.payerEligibleDiff)) reasons.append("payer_diff@")
        val memory = DeviceUtil.getAvailableMemory()
        if (runtime.minMemoryAvailable >= 0 && memory < runtime.minMemoryAvailable) reasons.append("memory@")
        val country = AdmonMediation.instance.admonConfig.countryCode().lowercase()
        if (runtime.excludeCountry.any { it.lowercase() == country }) reasons.append("country@")
        featureEnabled = reasons.isEmpty()
        // The memory bucket is the highest whose minimum the device reaches.
        var bucket = 0
        for (i in runtime.minMemoryBucket.indices) if (runtime.minMemoryBucket[i] < 0 || memory >= runtime.minMemoryBucket[i]) bucket = i
        maxInterstitialAdUnits = runtime.maxInterstitialAdUnitsBucket.getOrElse(bucket) { 1 }
        isRewardedVideoBackfillInclusionEnabled = featureEnabled && FeatureUtil.isPayerEligibleDiffEligible(runtime.payerEligibleDiffForVi)
        FeatureHealth.checkEligibility("ITCachingV3", featureEnabled, reasons.toString(), "$memory@$maxInterstitialAdUnits")
    }

    /**
     * Rewarded placements compete for interstitial slots when the user watches few rewarded videos:
     * enough DAU days in the last 14, a low rewarded average per DAU day, and a low RV to IT ratio,
     * combined by the rvToItRatio mode (-1 average only, 0 both, 1 either).
     */
    private suspend fun updateRewardedVideoInclusion() {
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        val from = MediationUtil.getDMinusNthDayMidnightTimestamp(14L)
        val to = MediationUtil.getDMinusNthDayMidnightTimestamp(1L)
        val dauDays = historicalClient.getDauDaysLastNDays(from, to)
        val rvImps = historicalClient.getImpsCountLastNDays(3, from, to)
        val rvPlacementImps = historicalClient.getPlacementImpsCountLastNDays(3, from, to)
        val itPlacementImps = historicalClient.getPlacementImpsCountLastNDays(1, from, to)
        val maxPlacementAvg = runtime.maxAvgRvPlacementDauDayForRv.forUser(-1.0)
        val avgValid = if (dauDays <= 0) false else if (maxPlacementAvg == -1.0) {
            rvImps.toDouble() / dauDays < runtime.maxAvgW2eDauDaysForRv.forUser(0.0)
        } else {
            rvPlacementImps.toDouble() / dauDays < maxPlacementAvg
        }
        val ratio = if (itPlacementImps > 0) rvPlacementImps.toDouble() / itPlacementImps else -1.0
        val ratioValid = ratio != -1.0 && ratio < runtime.rvToItRatio.getOrElse(0) { 0.0 }
        var eligible = FeatureUtil.isPayerEligibleDiffEligible(runtime.payerEligibleDiffForRv) &&
                dauDays >= runtime.minW2eDauDaysForRv.forUser(Int.MAX_VALUE)
        when (runtime.rvToItRatio.getOrElse(1) { -1.0 }.toInt()) {
            -1 -> eligible = eligible && avgValid
            0 -> eligible = eligible && avgValid && ratioValid
            1 -> eligible = eligible && (avgValid || ratioValid)
        }
        isRewardedVideoInclusionEnabled = eligible
        rewardedVideoInclusionMultipliers = runtime.payerMultiplierForRv.forUser(1.0)
        AdmonMediation.instance.mediation.trackAd(
            "multiple_interstitials", "rv_in_it_eligibility", eligible.toString(),
            "$dauDays@${runtime.minW2eDauDaysForRv}", "$rvImps@$rvPlacementImps@$itPlacementImps@$ratio", "$isPayer"
        )
    }

    /** Adds an interstitial impression's CPM to the recent CPMs. */
    fun updateRevenueCache(cpm: Double) {
        synchronized(cpmCache) {
            cpmCache.addFirst(cpm)
            while (cpmCache.size > runtime.priceHistImps.coerceAtLeast(MIN_IMPRESSIONS)) cpmCache.removeLast()
        }
    }

    /** Dynamic bids start once enough recent interstitial CPMs are known. */
    fun updateDynamicBidsEligibility() {
        isDynamicBidsEnabled = featureEnabled && synchronized(cpmCache) { cpmCache.size } >= MIN_IMPRESSIONS
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: dynamic bids $isDynamicBidsEnabled")
    }

    private val recentCpms: List<Double>
        get() = synchronized(cpmCache) { cpmCache.take(runtime.priceHistImps.coerceAtLeast(0)) }

    /**
     * Floor: the smaller of the average CPM and the best loaded CPM, each by its bucket multiplier
     * (the caller applies the local-time modifier). Ceiling: the larger of the average CPM and the mean of the
     * 80th, 85th and 90th percentiles, each by its bucket multiplier.
     */
    val adLoadedBucketData: ITCachingV3BucketData?
        get() {
            val maxController = AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController ?: return null
            val loaded = maxController.getInterstitialAdTypeLoadedCount()
            var bucket = -1
            for (i in runtime.adLoadedBuckets.indices) {
                if (runtime.adLoadedBuckets[i] > loaded) break
                bucket = i
            }
            val cpms = recentCpms
            val floorMultiplier = runtime.bucketFloorMultiplier.getOrNull(bucket)
            val ceilMultiplier = runtime.bucketCeilMultiplier.getOrNull(bucket)
            if (cpms.isEmpty() || floorMultiplier == null || ceilMultiplier == null || floorMultiplier.size < 2 || ceilMultiplier.size < 2) return null
            val avg = cpms.average()
            val maxLoadedCpm = maxController.getInterstitialMaxLoadedCpm()
            val floor1 = avg * floorMultiplier[0]
            val floor2 = maxLoadedCpm * floorMultiplier[1]
            val floor = if (maxLoadedCpm == 0.0 || floor1 <= floor2) floor1 else floor2
            val sorted = cpms.sorted()
            val percentile = listOf(0.8, 0.85, 0.9).map { sorted.getOrElse((Math.round(it * sorted.size) - 1).toInt()) { 0.0 } }.average()
            val ceil = maxOf(avg * ceilMultiplier[0], percentile * ceilMultiplier[1])
            return ITCachingV3BucketData(bucket, floor.toString(), ceil.toString(), runtime.bucketReloadCap.getOrElse(bucket) { 0 }, "$avg@$maxLoadedCpm@$percentile")
        }

    /** The reload candidates as ad unit names: "IT<n>" is interstitial_<n>, "RV<n>" is VIDEO_<n>. */
    fun getReloadAdUnits(): List<String> = runtime.reloadAdUnits.mapNotNull {
        val index = it.drop(2).toIntOrNull()
        when {
            index == null -> null
            it.startsWith("IT") -> "interstitial_$index"
            it.startsWith("RV") -> "VIDEO_$index"
            else -> null
        }
    }

    fun getReloadAdUnitCount(): Int = runtime.reloadAdUnitCount

    /** A loaded unit below this CPM is reloaded: the average CPM of the type times the threshold. */
    fun getReloadCpmThresholdForIt(): Double = (recentCpms.takeIf { it.size >= MIN_IMPRESSIONS }?.average() ?: 0.0) * runtime.reloadCpmThreshold

    fun getReloadCpmThresholdForRv(): Double = avgRvCpm * runtime.reloadCpmThreshold

    companion object {
        private const val MIN_IMPRESSIONS = 5
    }
}
