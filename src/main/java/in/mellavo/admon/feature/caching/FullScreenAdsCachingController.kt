package `in`.mellavo.admon.feature.caching

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FullScreenAdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.delay

/**
 * Caching v3 of one full-screen ad type: keeps several ad units of the type loaded at once, each
 * with a floor and ceiling from the user's historic CPM and the bucket of how many are loaded, and
 * reloads them. The per-mediation work (create, load, show, track) is done by the
 * FullScreenAdsCachingInterface given to initialize.
 */
class FullScreenAdsCachingController : FullScreenAdModelInterface {
    private var adType = 0
    private var caching: FullScreenAdsCachingInterface? = null
    private var runtime: FullScreenAdsCachingRuntime? = null

    var isFeatureEnabled = false
        private set
    var isDynamicBidsEnabled = false
        private set
    var isViEligible = false
        private set
    var maxAdUnitsForSession = 0
        private set

    /** Historic average CPM of the ad type and of interstitials; 0 until enough impressions. */
    private var userAvgCpm = 0.0
    private var userAvgCpmForIt = 0.0

    private val adTypeRuntime: FullScreenAdsCachingAdTypeRuntime?
        get() = runtime?.adTypeRuntime

    private val isPayer: Boolean
        get() = AdmonMediation.instance.applicationData.payerStatus

    suspend fun initialize(adType: Int, caching: FullScreenAdsCachingInterface) {
        this.adType = adType
        this.caching = caching
        caching.setCachingController(this)
        val adTypeData = caching.getAdTypeRuntimeData() ?: ""
        val placementData = caching.getPlacementRuntimeData() ?: ""
        val loadedRuntime = FullScreenAdsCachingRuntime(adType)
        val isLoaded = loadedRuntime.loadRuntime(adTypeData, placementData)
        FeatureHealth.checkRuntime("FullScreenAdsCaching$adType", isLoaded, "$adTypeData&&$placementData", loadedRuntime.toString())
        if (!isLoaded) return
        runtime = loadedRuntime
        updateEligibility(loadedRuntime.adTypeRuntime)
        if (isFeatureEnabled) updateDynamicBidsEligibility()
    }

    private fun updateEligibility(rt: FullScreenAdsCachingAdTypeRuntime) {
        val reasons = StringBuilder()
        // [payer, non payer] minimum calendar day; -1 keeps the group out.
        val minDiff = rt.payerNonPayerMinDiff.getOrElse(if (isPayer) 0 else 1) { -1 }
        if (minDiff < 0 || !FeatureUtil.isUserCalendarDayEligible(minDiff)) reasons.append("min_diff@")
        val memory = DeviceUtil.getAvailableMemory()
        if (rt.minMemoryAvailable >= 0 && memory < rt.minMemoryAvailable) reasons.append("memory@")
        isFeatureEnabled = reasons.isEmpty()
        FeatureHealth.checkEligibility("FullScreenAdsCaching$adType", isFeatureEnabled, reasons.toString(), "$minDiff@$memory")
        if (!isFeatureEnabled) return
        val viDiff = rt.payerEligibleDiffForVi.getOrElse(if (isPayer) 0 else 1) { -1 }
        isViEligible = viDiff >= 0 && FeatureUtil.isUserCalendarDayEligible(viDiff)
        // The memory bucket: the highest whose minimum the device reaches; [-1] means one bucket.
        var bucket = 0
        for (i in rt.minMemoryBucket.indices) if (rt.minMemoryBucket[i] < 0 || memory >= rt.minMemoryBucket[i]) bucket = i
        maxAdUnitsForSession = rt.maxAdUnitsBucket.getOrElse(bucket) { rt.maxAdUnitsBucket.last() }
    }

    /**
     * Floors and ceilings follow the user's CPM once priceHistImps impressions of the type exist.
     */
    fun updateDynamicBidsEligibility() {
        val rt = adTypeRuntime ?: return
        ExecutorUtil.launchDefault({
            val historicalClient = AdmonMediation.instance.featureController.historicalClient
            val (imps, revenue) = historicalClient.getImpsRevenueSumForAdType(adType, rt.priceHistImps)
            val (itImps, itRevenue) = historicalClient.getImpsRevenueSumForAdType(1, rt.priceHistImps)
            if (itImps > 0) userAvgCpmForIt = itRevenue / itImps * 1000
            if (imps >= rt.priceHistImps && imps > 0) {
                userAvgCpm = revenue / imps * 1000
                isDynamicBidsEnabled = true
            }
            Logger.d("Feature:", "FullScreenAdsCaching($adType): dynamic bids $isDynamicBidsEnabled, avg cpm $userAvgCpm")
        })
    }

    /**
     * The bucket of how many units are loaded now, with its floor, ceiling (CPM) and reload cap.
     */
    fun calculateAndGetCachingBucketData(): CachingBucketData? {
        val rt = adTypeRuntime ?: return null
        val loaded = getLoadedAdUnitCount()
        var index = 0
        for (i in rt.adLoadedBuckets.indices) if (loaded >= rt.adLoadedBuckets[i]) index = i
        val group = if (isPayer) 0 else 1
        val floor = userAvgCpm * rt.bucketFloorMultiplier[index].getOrElse(group) { 0.0 }
        val ceiling = userAvgCpm * rt.bucketCeilMultiplier[index].getOrElse(group) { 0.0 }
        return CachingBucketData(
            index, MediationUtil.toNonScientificString(floor), MediationUtil.toNonScientificString(ceiling),
            rt.bucketReloadCap[index], "$index@$loaded@$maxAdUnitsForSession"
        )
    }

    private fun setBidsForRequest(adUnit: AdUnit) {
        val data = calculateAndGetCachingBucketData() ?: return
        adUnit.requestBucket = data.bucketIndex
        if (!isDynamicBidsEnabled || adTypeRuntime?.floorSwitch != true) {
            adUnit.setNoFloor(userAvgCpm)
            adUnit.setNoCeil()
            return
        }
        adUnit.floorType = "bucket_floor"
        adUnit.cpmFloor = data.floor
        adUnit.ceilType = "bucket_ceil"
        adUnit.cpmCeil = data.ceiling
        adUnit.userAvgCpmAtRequest = MediationUtil.toNonScientificString(userAvgCpm)
    }

    // ================ Ad units ================

    override fun initializeAdUnits() {
        val rt = runtime ?: return
        val names = caching!!.getAdUnitNamesToInit(rt.adTypeRuntime.adUnitsToInit).take(maxAdUnitsForSession)
        ExecutorUtil.launchDefault({ runScheduleAdUnitInitializer(this@FullScreenAdsCachingController, names) })
    }

    /**
     * Creates the ad units one after the other, waiting for memory between them, and loads them.
     */
    suspend fun scheduleAdUnitInitializer(adUnitNames: List<String>) {
        val rt = adTypeRuntime ?: return
        adUnitNames.forEachIndexed { index, name ->
            if (index > 0) MediationUtil.waitForMinMemoryAvailable(rt.timeToInitialize)
            caching!!.initializeAdUnit(name, "${index + 1}@${adUnitNames.size}", false)
            load(name)
        }
        caching!!.sendInitTracking("success", "${adUnitNames.size}", "$maxAdUnitsForSession")
    }

    override fun load(adUnitName: String): Boolean = load(adUnitName, "fresh_request")

    private fun load(adUnitName: String, reason: String): Boolean {
        val adUnit = caching?.getAdUnitForName(adUnitName) ?: return false
        if (adUnit.loadInProgress) return false
        setBidsForRequest(adUnit)
        caching!!.updateNameToAdUnitMap(adUnitName, adUnit)
        return caching!!.setDynamicBidsAndLoadAd(adUnitName, reason)
    }

    override fun reload(adUnitName: String, reason: String) {
        val adUnit = caching?.getAdUnitForName(adUnitName) ?: return
        ExecutorUtil.launchDefault({
            if (adUnit.loaded) caching!!.destroyAd(adUnit, "reload")
            load(adUnitName, if (reason.isEmpty()) "reload_request" else reason)
        })
    }

    /**
     * Loads again the units that are neither loaded nor loading, at most the placement's reload
     * count.
     */
    fun checkAndReload() {
        val count = runtime?.placementRuntime?.reloadAdUnitCount ?: return
        nameToAdUnitMap.values.filter { !it.loaded && !it.loadInProgress }.take(count).forEach { load(it.name, "reload_request") }
    }

    override fun show(adUnitName: String): Boolean = caching?.show(adUnitName) ?: false

    /** Full-screen ads close themselves; there is nothing to hide. */
    override fun hide(): Boolean = false

    override fun isAvailable(placementName: String): Boolean = caching?.isAvailable(placementName) ?: false

    /**
     * The i-th id is the unit "<placement>_i" (video_0, video_1, ...), the names the placement
     * lookups and getAdUnitNamesToInit read; a known unit only takes the new id.
     */
    override fun updateAdUnit(adUnitName: String, adUnitIds: List<String>) {
        adUnitIds.forEachIndexed { i, id ->
            val name = adUnitName.lowercase() + "_" + i
            val adUnit = caching?.getAdUnitForName(name)?.also { it.adUnitId = id } ?: caching?.createAdUnit(name, id) ?: return
            caching!!.updateNameToAdUnitMap(name, adUnit)
        }
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnit?) {
        caching?.updateNameToAdUnitMap(name, adUnit)
    }

    val nameToAdUnitMap: HashMap<String, AdUnit>
        get() = caching?.nameToAdUnitMap ?: HashMap()

    fun getInitializedPlacementNames(): List<String> = caching?.getInitializedPlacementNames() ?: emptyList()

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? = caching?.getAdUnitForAdUnitId(adUnitId)

    override fun getNameForAdUnitId(adUnitId: String): String? = getAdUnitForAdUnitId(adUnitId)?.name

    /**
     * The loaded units that may show, by the placement's ad types: each type (a prefix of the
     * unit name) gives at most its unit count, all together at most the total of the first type.
     */
    val adUnitsToShow: List<String>
        get() {
            val adTypesToShow = runtime?.placementRuntime?.adTypesToShow ?: return emptyList()
            val names = nameToAdUnitMap.values.filter { it.loaded }.sortedByDescending { it.revenue }.map { it.name }
            val result = mutableListOf<String>()
            val total = adTypesToShow.values.firstOrNull()?.getOrNull(1) ?: Int.MAX_VALUE
            // A unit is of a type by its name's prefix, or when the type's runtime name maps to it
            // (single MAX: "RV<n>" is video_<n>).
            fun isOfType(name: String, type: String) = name.startsWith(type, ignoreCase = true) ||
                AdmonMediation.instance.mediation.getPlacementNameForRuntimeName(type + name.substringAfterLast('_')) == name
            for ((type, limits) in adTypesToShow) {
                result.addAll(names.filter { isOfType(it, type) && it !in result }.take(limits[0]))
            }
            return result.take(total)
        }

    val admobFloorFixMultiplier: Double
        get() {
            val rt = adTypeRuntime ?: return 1.0
            return rt.admobFloorFixMultiplier.getOrElse(calculateAndGetCachingBucketData()?.bucketIndex ?: 0) { 1.0 }
        }

    val admobDefaultShowMultiplier: Double
        get() = adTypeRuntime?.admobDefaultShowMultiplier ?: 1.0

    /** Revenue (USD) a reloaded ad should reach: the runtime's share of the user's CPM. */
    val reloadCpmThreshold: Double
        get() = (adTypeRuntime?.reloadCpmThreshold ?: 0.0) * userAvgCpm / 1000

    val reloadCpmThresholdForIt: Double
        get() = (adTypeRuntime?.reloadCpmThreshold ?: 0.0) * userAvgCpmForIt / 1000

    // ================ FullScreenAdModelInterface ================

    override fun getLoadedAdUnitCount(): Int = caching?.getLoadedAdUnitCount() ?: 0
    override fun getNumberOfAdUnitsInitialised(): Int = caching?.getNumberOfAdUnitsInitialised() ?: 0
    override fun getMaxApplicableAdUnits(): Int = maxAdUnitsForSession
    override fun getMaxLoadedRevenue(): Double = nameToAdUnitMap.values.filter { it.loaded }.maxOfOrNull { it.revenue } ?: 0.0
    override fun getCPMDataForAllAdUnits(): String = caching?.cPMDataForAllAdUnits ?: ""

    private fun forUnit(adUnitName: String, block: (AdUnit) -> Unit) {
        caching?.getAdUnitForName(adUnitName)?.let(block)
    }

    override fun onAdLoaded(adUnitName: String) = forUnit(adUnitName) { caching!!.onAdLoaded(it) }

    override fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        val adUnit = caching?.getAdUnitForAdUnitId(adUnitId) ?: return
        caching!!.onAdLoadFailed(adUnit)
        val retryGap = adTypeRuntime?.retryTimeGap ?: return
        // Retries wait the first gap, the second once the unit failed more than once.
        val gap = if (adUnit.retryCount > 1) retryGap[1] else retryGap[0]
        ExecutorUtil.launchDefault({
            delay(gap * 1000L)
            load(adUnit.name, "retry_request")
        })
    }

    override fun onAdDisplayedProperties(adUnitName: String) = forUnit(adUnitName) { caching!!.onAdDisplayedProperties(it) }
    override fun onAdDisplayedLogic(adUnitName: String) = caching?.onAdDisplayedLogic(adUnitName) ?: Unit
    override fun onAdDisplayFailedProperties(adUnitName: String) = forUnit(adUnitName) { caching!!.onAdDisplayFailedProperties(it) }
    override fun onAdDisplayFailedLogic(adUnitName: String, error: String) {
        caching?.onAdDisplayFailedLogic(adUnitName, error)
        load(adUnitName, "display_failed")
    }
    override fun onAdClickedProperties(adUnitName: String) = forUnit(adUnitName) { caching!!.onAdClickedProperties(it) }
    override fun onAdClickedLogic(adUnitName: String) = caching?.onAdClickedLogic(adUnitName) ?: Unit
    override fun onAdHiddenProperties(adUnitName: String) = forUnit(adUnitName) { caching!!.onAdHiddenProperties(it) }

    /** After a show the unit is loaded again for the next one. */
    override fun onAdHiddenLogic(adUnitName: String, waterfallName: String) {
        caching?.onAdHiddenLogic(adUnitName)
        load(adUnitName, "show_reload")
    }

    override fun onUserRewardedProperties(adUnitId: String) = caching?.onUserRewardedProperties(adUnitId) ?: Unit
    override fun onUserRewardedLogic(adUnitId: String) = caching?.onUserRewardedLogic(adUnitId) ?: Unit
}
