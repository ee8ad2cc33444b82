/*
 * Keeps the registry of rewarded ad units for multi-mediation: it creates each unit once, decides
 * its CPM floor, and asks the decision maker to send its load request. initAdUnit builds a unit
 * after eligibility and source checks. If the unit's mediation SDK is ready it loads straight
 * away; otherwise it starts the SDK, waits up to a timeout, and then loads or queues the unit.
 * onSdkInitialized ends that wait early and drains queued units of the finished source through
 * checkAndLoadPendingAdUnits. Floors come from historic impressions and the rewarded controller's
 * bucket caps and multipliers, and are written onto the AdUnitRv before the request.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.placementController.rewardedController.RewardedController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RewardedModel {

    /**
     * Held for the whole of initAdUnit, including the join on the init wait. A second initAdUnit
     * call therefore waits until the first has loaded, queued or rejected its unit.
     */
    private val initializationLock = Mutex()

    /** Guards pendingLoadAdUnits and mediationInitReceived. */
    private val pendingLock = Mutex()

    /**
     * Reverse lookup from network ad unit id to unit name, kept in step with nameToAdUnitMap by
     * updateNameToAdUnitMap.
     */
    private val adUnitIdToNameMap = HashMap<String, String>()

    /**
     * Units registered with this model, keyed by name. initAdUnit uses it to create each name only
     * once, and getNumberOfLoadedAdUnits and getNameToAdUnitMap read it.
     */
    private val nameToAdUnitMap = HashMap<String, AdUnitRv>()

    /**
     * Names whose SDK was still uninitialised when their wait ended; checkAndLoadPendingAdUnits
     * removes and loads them when that source reports init.
     */
    internal val pendingLoadAdUnits = mutableListOf<String>()

    /**
     * Sources whose init callback has already been handled; a repeated callback for the same
     * source returns early and does not drain the queue again.
     */
    private val mediationInitReceived = mutableListOf<Int>()

    /** MediationSource we're currently waiting on, or -1 if not waiting */
    @Volatile
    private var waitingForMediationInit = -1

    /** Cancellable wait job - cancelled when SDK init callback fires */
    @Volatile
    private var initWaitJob: Job? = null

    /**
     * Supplies the ad unit lookup, SDK init status, rewarded controller and load requests used
     * throughout.
     */
    internal val decisionMaker: MultiMediationDecisionMaker

    constructor(decisionMaker: MultiMediationDecisionMaker) {
        this.decisionMaker = decisionMaker
    }

    /**
     * Only logs; no state is set up here.
     */
    fun initialize() {
        Logger.d("MultiMediation:", "rewardedModel: model initialize")
    }

    /**
     * Unified callback invoked when a mediation SDK init completes.
     * Cancels the expected source's wait job, then loads pending ad units.
     */
    suspend fun onSdkInitialized(mediationSource: Int) {
        // Only the source initAdUnit is waiting on ends the wait early. Cancelling the job runs
        // its finally block, which loads or queues that unit; other sources go straight to the
        // pending-queue check.
        if (mediationSource == waitingForMediationInit) {
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }
        // Runs for the awaited source as well, so units of that source queued by earlier timed-out
        // waits are loaded too.
        checkAndLoadPendingAdUnits(mediationSource)
    }

    private suspend fun checkAndLoadPendingAdUnits(
        mediationSource: Int
    ) {
        try {
            pendingLock.withLock {
            // The first callback per source wins; later ones for the same source leave the queue
            // untouched.
            if (mediationInitReceived.contains(mediationSource)) {
                return
            }

            mediationInitReceived.add(mediationSource)

            if (pendingLoadAdUnits.isEmpty()) {
                return
            }

            // Use iterator to safely modify list during iteration
            val iterator = pendingLoadAdUnits.toMutableList().iterator()
            while (iterator.hasNext()) {
                val adUnitName = iterator.next()
                val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
                val adUnitSource = adUnit?.mediationSource
                if ((adUnit != null) && (adUnitSource != null) && (adUnitSource == mediationSource)) {
                    pendingLoadAdUnits.remove(adUnitName)
                    // Called while pendingLock is still held, and the mutex is not reentrant, so
                    // this load path must not take pendingLock again.
                    calculateFloorAndLoad(adUnitName, "initial_request")
                }
            }
            }
        } catch (exception : Exception) {
            Logger.e("MultiMediation:", "Exception occurred", exception)
        }
    }

    /**
     * Registers the post-bid rewarded unit under its constant name with mediation source 3, only
     * when the user is enabled for it. No load is requested here, and calculateFloorAndLoad skips
     * this source anyway.
     */
    fun initPostBidAdUnits() {
        try {
            if (AdmonMediation.instance.mediation.postBidAds.isRvEnabledForUser) {
                val adUnitId = "pb_rv_adUnit"
                val postBidAdUnit = AdUnitRv(
                    PostBidConstants.PB_REWARDED_AD_UNIT_NAME,
                    3,
                    3,
                    adUnitId,
                    "w2e",
                    3
                )
                updateNameToAdUnitMap(PostBidConstants.PB_REWARDED_AD_UNIT_NAME, postBidAdUnit)
                AdmonMediation.instance.featureController.unifiedTracking.multiMedAdUnitInit(
                    postBidAdUnit
                )
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * getBucketReloadCapValueIndex returns (reload cap, bucket index) for the current loaded
     * count; a bucket index of -1 or an average CPM of 0.0 means no floor. With a valid bucket,
     * the unit is floored only while its reloadBucketRetryCount is within the cap, where -1 means
     * uncapped. For example, cap 2 with retry count 3 gives setNoFloor.
     */
    private suspend fun setFloorForAdUnit(adUnit: AdUnitRv, rewardedController: RewardedController) {
        val numberOfLoadedAdUnits : Int = getNumberOfLoadedAdUnits()
        val bucketReloadCapValueIndex = rewardedController.getBucketReloadCapValueIndex(
            numberOfLoadedAdUnits)

        val avgHistoricCpm : Double = getAvgHistoricCpm()

        // if the historic CPM is available (number of historic impressions has crossed minThreshold) &
        // the bucket data is properly configured, we calculate and set the floors, else we dont set the floors
        // indicated by the -1 value in the bucketReloadCapValueIndex second
        if(bucketReloadCapValueIndex.second != -1 && avgHistoricCpm != 0.0) {
            Logger.d("MultiMediation:", "rewardedModel: loadedCount:$numberOfLoadedAdUnits bucketReloadCap:${bucketReloadCapValueIndex.first}::${bucketReloadCapValueIndex.second}")
            // The bucket index is recorded whenever the bucket is valid, even when the retry cap
            // then forces no floor.
            adUnit.loadBucketIndex = bucketReloadCapValueIndex.second
            if(bucketReloadCapValueIndex.first == -1 ||
                adUnit.reloadBucketRetryCount <= bucketReloadCapValueIndex.first){
                // setting floors based on the adUnit value for the floor set in loadBucketIndex
                calculateAndSetFloor(adUnit, rewardedController, numberOfLoadedAdUnits, avgHistoricCpm)
            }
            else{
                adUnit.setNoFloor(avgHistoricCpm)
            }
        }
        else{
            Logger.d("MultiMediation:", "rewardedModel: historicImps not available/ bucket check error, not setting floors")
            adUnit.setNoFloor(avgHistoricCpm)
        }
    }

    /**
     * Takes the smaller nonzero of two candidates: the historic average times the first
     * multiplier, and maxRvPlacementCpm times the second. Example: 2.0 × 0.8 = 1.6 against 3.0 ×
     * 0.5 = 1.5, so 1.5 wins as floor_multiplier_2. With the second multiplier at 0, the historic
     * 1.6 is used.
     */
    private fun calculateAndSetFloor(
        adUnit: AdUnitRv,
        rewardedController: RewardedController,
        numberOfLoadedAdUnits: Int,
        avgHistoricCpm: Double
    ) {
        val floorValues = rewardedController.getFloorMultipliers(numberOfLoadedAdUnits)
        val cfgCpm : Double = rewardedController.maxRvPlacementCpm * floorValues.second.toDouble()
        val historicCpm : Double = avgHistoricCpm * floorValues.first.toDouble()

        when {
            historicCpm == 0.0 && cfgCpm == 0.0 -> {
                adUnit.setNoFloor(avgHistoricCpm)
            }

            // A tie goes to the historic value. The caller has already checked that the average is
            // nonzero, so historicCpm is 0.0 here only when the first multiplier is 0.
            historicCpm != 0.0 && (cfgCpm == 0.0 || historicCpm <= cfgCpm) -> {
                setFloor(adUnit, "floor_multiplier_1", floorValues.first.toDouble(), historicCpm, MediationUtil.toNonScientificString(avgHistoricCpm))
            }

            else -> {
                // Reached when the historic candidate is 0.0 but the configured one is not, or
                // when the configured one is lower.
                setFloor(adUnit, "floor_multiplier_2", floorValues.second.toDouble(), cfgCpm, MediationUtil.toNonScientificString(avgHistoricCpm))
            }
        }
    }

    /**
     * Counts every registered unit whose loaded flag is set, including the post-bid unit when
     * present; this count selects the bucket and the multipliers.
     */
    fun getNumberOfLoadedAdUnits(): Int {
        var loadedCount = 0
        for (adUnitName in nameToAdUnitMap.keys) {
            val adUnit = nameToAdUnitMap[adUnitName]
            if (adUnit?.loaded == true) {
                loadedCount++
            }
        }
        return loadedCount
    }

    /**
     * Creates and starts loading one unit, at most once per name. Returns false when the name is
     * already known, is not ad type 3, is not the default unit while caching is off, is not
     * mediation eligible, has source -1, or has an empty ad unit id. Returns true once a load was
     * requested or the unit was queued. timeToInitialize is in seconds.
     */
    suspend fun initAdUnit(
        adUnitName: String,
        timeToInitialize: Int
    ): Boolean {
        initializationLock.withLock {
            if (!nameToAdUnitMap.containsKey(adUnitName)) {
                if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == 3) {
                    // With caching disabled, only the default ad unit name for ad type 3 is
                    // created.
                    if (!decisionMaker.rewardedController.isRewardedCachingEnabled &&
                        adUnitName != MultiMediationEligibility.instance.getDefaultAdUnitName(
                            3)
                    ) {
                        Logger.d(
                            "MultiMediation:",
                            "rewardedModel: caching disabled, adUnit: $adUnitName, Not Initializing.."
                        )
                    } else {
                        val adUnitType: Int = MediationUtil.getAdTypeForAdUnitName(adUnitName)

                        if (adUnitType == 3) {
                            val mediationEligible: Boolean =
                                MultiMediationEligibility.instance.isAdUnitMediationEligible(
                                    adUnitName)

                            if (!mediationEligible) {
                                Logger.d(
                                    "MultiMediation:",
                                    "rewardedModel: Mediation not eligible for adUnit: $adUnitName, Not Initializing.."
                                )
                            } else {
                                val mediationSource = (MediationUtil.getMediationSourceForAdUnitName(
                                    adUnitName)).toInt()
                                if (mediationSource == -1) {
                                    Logger.d(
                                        "MultiMediation:",
                                        "rewardedModel: invalid mediationSource/AdUnitId fetch for adUnit: $adUnitName, adUnitId:$adUnitName not initializing"
                                    )
                                } else {
                                    val adUnitId = AbInfra.instance.getDefaultAdUnitIdForAdUnit(adUnitName)

                                    // adUnitId validity check
                                    if (!(adUnitId.isEmpty())) {
                                        val rewardedAdUnit = AdUnitRv(
                                            adUnitName,
                                            adUnitType,
                                            3,
                                            adUnitId,
                                            "w2e",
                                            mediationSource
                                        )
                                        updateNameToAdUnitMap(adUnitName, rewardedAdUnit)
                                        AdmonMediation.instance.featureController.unifiedTracking.multiMedAdUnitInit(
                                            rewardedAdUnit
                                        )
                                        // The source is already initialised, so the unit loads at
                                        // once with reason initial_request.
                                        if (decisionMaker.getInitStatusOfSource(mediationSource)) {
                                            calculateFloorAndLoad(
                                                rewardedAdUnit.name,
                                                "initial_request"
                                            )
                                            return true
                                        } else {
                                            Logger.d(
                                                "MultiMediation:",
                                                "rewardedModel: checking initStatus: initializing mediation: $mediationSource"
                                            )
                                            // Set before initMediation, so that a callback fired
                                            // during that call is recognised by onSdkInitialized.
                                            waitingForMediationInit = mediationSource
                                            // Initialize SDK - callback will trigger load when ready
                                            decisionMaker.initMediation(mediationSource)

                                            // Wait with timeout - cancelled on success, or times out
                                            initWaitJob?.cancel()
                                            // Delays timeToInitialize seconds (5 gives 5000 ms).
                                            // The job ends either by timing out or by being
                                            // cancelled in onSdkInitialized, and both paths reach
                                            // the finally block.
                                            val waitJob = ExecutorUtil.launchDefault {
                                                try {
                                                    delay(timeToInitialize.toLong() * 1000)
                                                    Logger.d("MultiMediation:", "rewardedModel: wait timeout reached")
                                                } catch (e: CancellationException) {
                                                    Logger.d("MultiMediation:", "rewardedModel: wait cancelled - SDK initialized early")
                                                } finally {
                                                    // NonCancellable lets the finally block suspend on
                                                    // pendingLock even after cancellation. Without it,
                                                    // the lock acquisition in a cancelled job would
                                                    // throw, and the unit would be neither loaded nor
                                                    // queued.
                                                    withContext(NonCancellable) {
                                                        try {
                                                            pendingLock.withLock {
                                                            val sourceInitialized =
                                                                decisionMaker.getInitStatusOfSource(
                                                                    mediationSource)
                                                            // Init status is checked again under pendingLock
                                                            // because reaching the timeout does not mean the SDK
                                                            // stayed uninitialised; if it did, the name is
                                                            // queued.
                                                            if (!sourceInitialized) {
                                                                // send queue to be pushed on complete SDK init
                                                                pendingLoadAdUnits.add(adUnitName)
                                                            } else {
                                                                calculateFloorAndLoad(
                                                                    rewardedAdUnit.name,
                                                                    "initial_request"
                                                                )
                                                            }
                                                            }
                                                        } catch (exception: Exception) {
                                                            Logger.e("MultiMediation:", "Exception occurred", exception)
                                                        }
                                                    }
                                                }
                                            }
                                            initWaitJob = waitJob
                                            // An init callback that fired before this point found no job to cancel.
                                            if (waitingForMediationInit != mediationSource) {
                                                // Cancelling here sends the job straight to its
                                                // finally block, which then loads or queues the
                                                // unit.
                                                waitJob?.cancel()
                                            }
                                            // Joining keeps initializationLock held until the unit
                                            // is loaded or queued, so the returned true follows a
                                            // finished decision.
                                            waitJob?.join()
                                            return true
                                        }
                                    } else {
                                        Logger.d("MultiMediation:", "rewardedModel: invalid AdUnitId, not initializing")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * Updates hashMap containing adUnitId & adUnit Mapping to later fetch
     */
    fun updateNameToAdUnitMap(adUnitName: String, adUnit: AdUnitRv) {
        // Overwrites any earlier entry with the same name or id, so the last registration wins.
        nameToAdUnitMap[adUnitName] = adUnit
        adUnitIdToNameMap[adUnit.adUnitId] = adUnitName
    }

    /**
     * Looks the unit up through the decision maker rather than nameToAdUnitMap, and returns
     * quietly when it is absent. Floors are recomputed only with rewarded caching enabled;
     * otherwise the request carries whatever floor fields the unit already holds.
     */
    suspend fun calculateFloorAndLoad(adUnitName: String, loadReason: String) {
        Logger.d("MultiMediation:", "rewardedModel: calculating floor")

        // The cast assumes the decision maker stores an AdUnitRv under this name.
        val adUnit: AdUnitRv = (decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return) as AdUnitRv

        val mediationSource: Int = adUnit.mediationSource

        // ad units with mediation source 3 (post-bid) are not loaded here
        if (mediationSource == 3) {
            return
        }

        val rewardedController = decisionMaker.rewardedController
        //set only if caching is enabled
        if (rewardedController.isRewardedCachingEnabled) {
            setFloorForAdUnit(adUnit, rewardedController)
        }
        Logger.d("MultiMediation:",
            "rewardedModel: finalValuesAssigned to adUnit floorType:${adUnit.floorType}, floorMultiplier:${adUnit.cpmFloorMultiplier} floorValue:${adUnit.cpmFloor}")

        //send request
        decisionMaker.sendRequestForAdUnit(adUnit.name, loadReason)
    }

    /**
     * Stores the numbers as non-scientific strings, so the floor type, multiplier, floor value and
     * the user's average CPM at request time travel together on the unit.
     */
    private fun setFloor(
        adUnit: AdUnitRv,
        floorType: String,
        floorMultiplier: Double,
        floorValue: Double,
        userAvgCpm: String
    ) {
        adUnit.floorType = floorType
        adUnit.cpmFloorMultiplier = MediationUtil.toNonScientificString(floorMultiplier)
        adUnit.cpmFloor = MediationUtil.toNonScientificString(floorValue)
        adUnit.userAvgCpmAtRequest = userAvgCpm
    }

    /** Average historic rewarded CPM, or 0.0 when fewer than 5 impressions are recorded **/
    suspend fun getAvgHistoricCpm(mediationSource : Int = -1) : Double {
        val historicImpsRevenueCount = AdmonMediation.instance.featureController.historicalClient.getImpsRevenueSumForAdType(
            3,
            25,
            -1,
            mediationSource)

        if(historicImpsRevenueCount.first < 5){
            return 0.0
        }
        return (historicImpsRevenueCount.second * 1000) / historicImpsRevenueCount.first
    }

    /**
     * Two-step lookup, id to name and then name to unit; null when either step misses or throws.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitRv? {
        try {
            val adUnitName = getNameForAdUnitId(adUnitId)
            if (adUnitName != null) {
                return getAdUnitForName(adUnitName)
            }
        } catch (e : Exception){
            Logger.e("MultiMediation:", "Exception occurred", e)
        }

        return null
    }

    fun getAdUnitForName(adUnitName: String?): AdUnitRv? {
        if (!nameToAdUnitMap.containsKey(adUnitName)) {
            return null
        }

        return nameToAdUnitMap[adUnitName]
    }

    fun getNameForAdUnitId(adUnitId: String?): String? {
        if (!adUnitIdToNameMap.containsKey(adUnitId)) {
            return null
        }

        return adUnitIdToNameMap[adUnitId]
    }

    /**
     * Collects units of mediation source 5 that are loaded with a cpm of 0.0, reading each through
     * the decision maker. They are then ordered by the number after the first two characters:
     * rv10, rv2 and rvX sort as rvX, rv2, rv10, since an unparsable suffix counts as 0.
     */
    fun getAdmobDefaultLoadedAdUnits(): MutableList<String> {
        try {
            val adUnitNames = mutableListOf<String>()
            for (adUnitName in nameToAdUnitMap.keys) {
                val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
                if (adUnit == null) {
                    continue
                }

                if ((adUnit.mediationSource == 5) && (adUnit.loaded) && (adUnit.cpm == 0.0)) {
                    adUnitNames.add(adUnitName)
                }
            }

            // Sort by the numeric part after the first two characters
            try {
                // A name shorter than two characters makes substring throw. The inner catch keeps
                // the collected list, which is returned without a guaranteed order.
                adUnitNames.sortWith(compareBy {
                    (it.substring(2).toIntOrNull() ?: 0)
                })
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }

            return adUnitNames
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return mutableListOf()
        }
    }

    /** return a copy of the adUnitMap **/
    fun getNameToAdUnitMap(): HashMap<String, AdUnitRv> {
        // The map is new but holds the same AdUnitRv instances, so changes made to a returned unit
        // are seen by this model.
        val map = HashMap<String, AdUnitRv>()
        for (adUnitName in nameToAdUnitMap.keys) {
            val adUnit = nameToAdUnitMap[adUnitName]
            if (adUnit == null) {
                continue
            }
            map[adUnitName] = adUnit
        }
        return map
    }
}
