/*
 * Tracks interstitial ad units for multi-mediation. It registers each unit in a name map and an id
 * map, works out a CPM floor from historic revenue and the controller's multipliers, and then asks
 * the decision maker to send the load request. initAdUnit runs under initializationLock. If the
 * unit's mediation source is not initialized yet, it starts a wait job that ends on timeout or
 * when cancelled, and then either loads the unit or queues it in pendingLoadAdUnits. The wait job
 * and onSdkInitialized both take pendingLoadLock, so queuing and draining the pending list never
 * interleave.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.placementController.interstitialController.InterstitialController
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

/**
 * Holds per-instance state only. The decision maker supplies unit lookup, init status and request
 * sending.
 */
class InterstitialModel(internal val decisionMaker: MultiMediationDecisionMaker) {


    /**
     * Wait job of the latest initAdUnit that found its source uninitialized. It is cancelled by a
     * matching onSdkInitialized or replaced by the next such initAdUnit.
     */
    @Volatile
    private var initWaitJob: Job? = null
    /**
     * Source id the current wait job is waiting on, or -1 when none. Only an onSdkInitialized for
     * this id cancels the wait.
     */
    @Volatile
    private var waitingForMediationInit = -1
    /**
     * Held for the whole of initAdUnit, including the join on the wait job, so unit registrations
     * run one at a time.
     */
    private val initializationLock = Mutex()
    /**
     * Guards pendingLoadAdUnits in the wait job's completion and in onSdkInitialized.
     */
    private val pendingLoadLock = Mutex()

    private val adUnitIdToNameMap: HashMap<String, String> = HashMap()
    private val nameToAdUnitMap: HashMap<String, AdUnitIt> = HashMap()
    /**
     * Names whose source was still uninitialized when their wait ended. They are loaded later by
     * checkAndLoadPendingAdUnits.
     */
    internal val pendingLoadAdUnits = mutableListOf<String>()
    /**
     * Sources whose init has already been handled. A second call for the same source returns
     * before looking at the pending list.
     */
    private val mediationInitReceived = mutableListOf<Int>()


    /**
     * Builds two candidate floors: multiplier 1 times historic CPM, and multiplier 2 times the
     * maximum placement CPM. It sets no floor when both are zero, and otherwise uses the smaller
     * non-zero one. Example: multipliers (0.5, 0.8), historic 2.0 and max 3.0 give floor1 = 1.0
     * and floor2 = 2.4, so floor1 is used. With historic 6.0, floor1 = 3.0 is greater than 2.4, so
     * floor2 is used.
     */
    private fun calculateAndSetFloor(
        adUnit: AdUnitIt,
        currentInterstitialController: InterstitialController,
        loadedAdUnits: Int,
        historicCpmValue: Double
    ) {
        val floorMultiplier =
            currentInterstitialController.getFloorMultipliers(loadedAdUnits)

        val calculatedFloor2: Double =
            floorMultiplier.second.toDouble() * currentInterstitialController.getMaxItPlacementCpm()
        val calculatedFloor1: Double = floorMultiplier.first.toDouble() * historicCpmValue

        when {
            calculatedFloor1 == 0.0 && calculatedFloor2 == 0.0 -> {
                adUnit.setNoFloor(historicCpmValue)
            }
            // Parsed as floor1 == 0 || (floor2 != 0 && floor1 > floor2). When floor2 is zero and
            // floor1 is not, the else branch keeps floor1.
            calculatedFloor1 == 0.0 || calculatedFloor2 != 0.0 && calculatedFloor1 > calculatedFloor2 -> {
                setFloor(
                    adUnit,
                    "floor_multiplier_2",
                    floorMultiplier.second.toDouble(),
                    calculatedFloor2,
                    MediationUtil.toNonScientificString(historicCpmValue)
                )
            }
            else -> {
                setFloor(
                    adUnit,
                    "floor_multiplier_1",
                    floorMultiplier.first.toDouble(),
                    calculatedFloor1,
                    MediationUtil.toNonScientificString(historicCpmValue)
                )
            }
        }

    }

    /**
     * Caller must hold pendingLoadLock. The source is recorded before the list is checked, so it
     * counts as handled even when nothing was pending.
     */
    private suspend fun checkAndLoadPendingAdUnits(mediationSource: Int) {
        try {
            if (mediationInitReceived.contains(mediationSource))
                return

            mediationInitReceived.add(mediationSource)

            if (pendingLoadAdUnits.isEmpty())
                return

            // Iterates over a copy because matching names are removed from the list inside the
            // loop. Units of other sources stay queued.
            for (pendingAdUnitName in pendingLoadAdUnits.toMutableList()) {
                val adUnit = decisionMaker.getAdUnitForAdUnitName(pendingAdUnitName)
                if (adUnit != null && adUnit.mediationSource == mediationSource) {
                    pendingLoadAdUnits.remove(pendingAdUnitName)
                    calculateFloorAndLoad(pendingAdUnitName, "initial_request")
                }
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:","Exception occurred", e)
        }
    }


    /**
     * Numeric values are stored as non-scientific strings on the unit, along with which multiplier
     * won.
     */
    private fun setFloor(
        adUnit: AdUnitIt,
        floorType: String,
        floorMultiplier: Double,
        calculatedFloor: Double,
        avgRevenueString: String
    ) {
        adUnit.floorType = floorType
        adUnit.cpmFloorMultiplier = MediationUtil.toNonScientificString(floorMultiplier)
        adUnit.cpmFloor = MediationUtil.toNonScientificString(calculatedFloor)
        adUnit.userAvgCpmAtRequest = avgRevenueString
    }


    /**
     * The controller maps the loaded-unit count to a pair: first is the reload cap, second is the
     * bucket index. A missing index (-1) or no historic CPM means no floor.
     */
    private suspend fun setFloorForAdUnit(
        adUnit: AdUnitIt,
        currentInterstitialController: InterstitialController
    ) {
        val loadedAdUnits: Int = getNumberOfLoadedAdUnits()
        val indexPair =
            currentInterstitialController.getBucketReloadCapValueIndex(
                loadedAdUnits
            )
        val historicCpmValue: Double = getAvgHistoricCpm()

        if (indexPair.second.toInt() == -1 || historicCpmValue == 0.0) {
            // no historic cpm or no bucket index: assign base load without floor.
            Logger.d("MultiMediation:","interstitialModel: historicImps not available / bucket check error, not setting floors")
            adUnit.setNoFloor(historicCpmValue)
        } else {
            // historic data available, check whether this bucket's reload cap was exceeded.
            Logger.d("MultiMediation:","interstitialModel: loadedCount:" + loadedAdUnits + " bucketReloadCap:" + indexPair.first + "::" + indexPair.second)
            adUnit.loadBucketIndex = indexPair.second.toInt()
            // A cap of -1 always allows a floor. Otherwise the floor applies while the retry count
            // is at most the cap. Example: cap 2 and retry count 3 give no floor.
            if (indexPair.first.toInt() == -1 || adUnit.reloadBucketRetryCount <= indexPair.first.toInt()) {
                // if bucket cap value is -1, that implies it can never be skipped.
                calculateAndSetFloor(
                    adUnit,
                    currentInterstitialController,
                    loadedAdUnits,
                    historicCpmValue
                )

            } else {
                adUnit.setNoFloor(historicCpmValue)
            }
        }
    }

    /**
     * Unknown names return silently. Floors are computed only when caching is on and the decision
     * maker does not report the unit as preloading; otherwise the floor fields are left untouched.
     * The request is sent in both cases.
     */
    suspend fun calculateFloorAndLoad(adUnitName: String, loadReason: String) {

        Logger.d("MultiMediation:","interstitialModel: calculating floor")
        val adUnit: AdUnitIt =
            decisionMaker.getAdUnitForAdUnitName(adUnitName) as AdUnitIt? ?: return

        if (adUnit.mediationSource == 3)
            return   // postBid adUnit, not loaded here



        val currentInterstitialController: InterstitialController =
            decisionMaker.interstitialController

        if (currentInterstitialController.isInterstitialCachingEnabled && !decisionMaker.isAdmobPreloadingAdUnit(
                adUnit
            )
        )
            setFloorForAdUnit(adUnit, currentInterstitialController)


        Logger.d("MultiMediation:","interstitialModel: finalValuesAssigned to adUnit floorType:" + adUnit.floorType + ", floorMultiplier:" + adUnit.cpmFloorMultiplier + " floorValue:" + adUnit.cpmFloor)

        decisionMaker.sendRequestForAdUnit(adUnit.name, loadReason)

    }


    /**
     * Resolves id to name to unit through the two maps. Returns null for an unknown id or on any
     * exception.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitIt? {
        try {
            var adUnit: AdUnitIt? = null
            val adUnitName: String? = getNameForAdUnitId(adUnitId)
            if (adUnitName != null) {
                adUnit = getAdUnitForName(adUnitName)
            }
            return adUnit
        } catch (e: Exception) {
            Logger.e("MultiMediation:","Exception occurred", e)
            return null
        }
    }

    fun getAdUnitForName(adUnitName: String?): AdUnitIt? {
        // Returns null for a name that was never registered, including a null name.
        return if (!nameToAdUnitMap.containsKey(adUnitName)) null else nameToAdUnitMap[adUnitName]
    }





    /**
     * Collects registered names whose unit, as looked up through the decision maker, has source 5,
     * is loaded and has a CPM of exactly 0.0.
     */
    fun getAdmobDefaultLoadedAdUnits(): MutableList<String> {

        try {
            val valSet: Set<String> = nameToAdUnitMap.keys
            val loadedAdUnits:  MutableList<String> = ArrayList()
            for (adUnitName in valSet) {
                val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
                if (adUnit != null) {
                    if (adUnit.mediationSource == 5 && adUnit.loaded && adUnit.cpm == 0.0) {
                        loadedAdUnits.add(adUnitName)
                    }
                }
            }

            try {
                // Sorts by the integer after the first two characters. For example, "xx3" sorts
                // before "xx12", and a non-numeric suffix counts as 0. A sort failure is only
                // logged and the list is still returned.
                loadedAdUnits.sortBy {
                    it.substring(2).toIntOrNull() ?: 0
                }
            }catch (e: Exception) {
                Logger.e("MultiMediation:","Exception occurred", e)
            }
            return loadedAdUnits
        } catch (exc: Exception) {
            Logger.e("MultiMediation:","Exception occurred", exc)
        }
        // Reached only when the outer try fails, giving an empty list.
        return ArrayList()
    }






    /**
     * Gets an (impressions, revenue) pair for this ad type and returns revenue per thousand
     * impressions. With fewer than 5 impressions it returns 0.0. Example: 10 impressions and
     * revenue 0.02 give 1000 × 0.02 / 10 = 2.0.
     */
    suspend fun getAvgHistoricCpm(daysAgo:Int =-1): Double {
        val revenueForAdType =
            AdmonMediation.instance.featureController.historicalClient.getImpsRevenueSumForAdType(
                1,
                25,-1, daysAgo
            )
        var avgRevenue = 0.0
        if (revenueForAdType.first.toInt() < 5) return avgRevenue
        avgRevenue = 1000 * revenueForAdType.second.toDouble() / revenueForAdType.first.toDouble()
        return avgRevenue
    }


    fun getNameForAdUnitId(adUnitId: String?): String? {
        return if (!adUnitIdToNameMap.containsKey(adUnitId)) null else adUnitIdToNameMap[adUnitId]
    }

    /**
     * Returns a new map, so callers cannot add or remove entries here; the AdUnitIt objects
     * themselves are shared.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitIt> {
        val returnMap: HashMap<String, AdUnitIt> = HashMap()
        val valSet: Set<String> = nameToAdUnitMap.keys
        for (adUnitName in valSet) {
            val adUnit = nameToAdUnitMap[adUnitName]
            if (adUnit != null) {
                returnMap[adUnitName] = adUnit
            }
        }
        return returnMap
    }

    /**
     * Counts loaded units from this model's own map. This count drives the bucket and multiplier
     * lookups.
     */
    fun getNumberOfLoadedAdUnits(): Int {
        var loadedItCount = 0
        val valSet: Set<String> = nameToAdUnitMap.keys
        for (adUnit in valSet) {
            if (nameToAdUnitMap[adUnit] != null && nameToAdUnitMap[adUnit]!!.loaded) {
                loadedItCount++
            }
        }
        return loadedItCount
    }


    /**
     * Keeps only units reported loaded by the shared decision-maker instance, with units it cannot
     * find dropped. The rest are ordered by CPM, highest first, with a missing CPM counted as 0.0.
     */
    fun getSortedInterstitialAdUnits(): List<String> {
        val interstitialAdUnits =
            MutableList(nameToAdUnitMap.keys.size) { nameToAdUnitMap.keys.elementAt(it) }

        interstitialAdUnits.removeAll {
            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)
            !(adUnit?.loaded ?: false)
        }


        interstitialAdUnits.sortByDescending {
            MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)?.cpm ?: 0.0
        }
        return interstitialAdUnits
    }


    /**
     * Returns false without registering when the name is already known, is not ad type 1, belongs
     * to source 3 or an invalid source, has an empty id, or fails eligibility. It also returns
     * false when caching is off and the name is not the default interstitial unit. Otherwise it
     * registers and tracks the unit and returns true.
     */
    suspend fun initAdUnit(adUnitName: String, timeToInitialize: Int):Boolean {

        initializationLock.withLock {
            if (nameToAdUnitMap.containsKey(adUnitName))
                return false


            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) != 1)
                return false


            val mediationSource = MediationUtil.getMediationSourceForAdUnitName(adUnitName)

            if (mediationSource == 3) {
                Logger.d("MultiMediation:","interstitialModel: current adUnit is:" + adUnitName + ", not initializing postBid adUnits here.")
                return false
            }


            val currentInterstitialController =
                decisionMaker.interstitialController
            if (!currentInterstitialController.isInterstitialCachingEnabled && adUnitName != MultiMediationEligibility.instance
                    .getDefaultAdUnitName(1)
            )
                return false


            if (!MultiMediationEligibility.instance.isAdUnitMediationEligible(adUnitName)) {
                Logger.d("MultiMediation:","interstitialModel: Mediation not eligible for adUnit: " + adUnitName + ", Not Initializing..")
                return false
            }

            val adUnitId = AbInfra.instance.getDefaultAdUnitIdForAdUnit(adUnitName)
            if (adUnitId.isEmpty()) {
                Logger.d("MultiMediation:","interstitialModel: invalid adUnitId for adUnit: " + adUnitName + ", not initializing")
                return false
            }
            if (mediationSource == -1) {
                Logger.d("MultiMediation:","interstitialModel: invalid mediation source fetch for adUnit: " + adUnitName + ", not initializing")
                return false
            }

            // adding the created adUnit to map
            val adUnit = AdUnitIt(
                adUnitName,
                1,
                1,
                adUnitId,
                "interstitial",
                mediationSource
            )

            // Registered before the init check, so lookups by name or id work while the unit waits
            // for its source.
            updateNameToAdUnitMap(adUnitName, adUnit)

            AdmonMediation.instance.featureController.unifiedTracking.multiMedAdUnitInit(adUnit)

            val success = decisionMaker.getInitStatusOfSource(mediationSource)
            if (!success) {
                Logger.d("MultiMediation:","interstitialModel: checking initStatus: initializing mediation: " + mediationSource)
                // Set before the job starts and before initMediation, so an onSdkInitialized
                // arriving at any point can match and cancel this wait.
                waitingForMediationInit = mediationSource
                // A previous wait still runs its finally block, so its unit is loaded or queued at
                // once rather than waiting out its timeout.
                initWaitJob?.cancel()

                val waitJob = ExecutorUtil.launchDefault({
                    suspend fun onInitiationComplete() {
                        try {
                            pendingLoadLock.withLock {
                                // Re-checks the status because the wait may have ended by timeout.
                                // A still-uninitialized source leaves the unit queued for
                                // onSdkInitialized.
                                if (!decisionMaker.getInitStatusOfSource(mediationSource))
                                    pendingLoadAdUnits.add(adUnitName)
                                else
                                    calculateFloorAndLoad(adUnit.name, "initial_request")
                            }
                        } catch (e: Exception) {
                            Logger.e("MultiMediation:", "Exception occurred", e)
                        }
                    }

                    // wait for the SDK init or the timeout, whichever comes first
                    try {
                        // The timeout is in seconds; for example, 5 becomes 5000 ms.
                        delay(timeToInitialize.toLong() * 1000)
                        Logger.d("MultiMediation:", "interstitialModel: wait timeout reached")
                    } catch (e: CancellationException) {
                        Logger.d("MultiMediation:", "interstitialModel: wait cancelled - SDK initialized early")
                    } finally {
                        // NonCancellable lets the lock acquisition and the load still suspend
                        // inside a job that has already been cancelled.
                        withContext(NonCancellable) {
                            onInitiationComplete()
                        }
                    }
                })
                initWaitJob = waitJob
                // Called after the job is stored, so a completion callback can always find and
                // cancel it.
                decisionMaker.initMediation(mediationSource)
                // Waiting here keeps initializationLock held, so the unit is loaded or queued
                // before initAdUnit returns.
                waitJob.join()
                return true
            } else {
                calculateFloorAndLoad(adUnit.name, "initial_request")
                return true
            }

        }
    }

    /**
     * Registers the post-bid unit under source 3 only when post-bid is enabled for the user.
     * calculateFloorAndLoad skips source 3, so the unit is only registered and tracked here.
     */
    fun initPostBidAdUnits() {
        try {
            if (AdmonMediation.instance.mediation.postBidAds.isItEnabledForUser) {
                val postBidAdUnit = AdUnitIt(
                    PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME,
                    1,
                    1,
                    "pb_it_adUnit",
                    "interstitial",
                    3
                )
                updateNameToAdUnitMap(
                    PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME,
                    postBidAdUnit
                )
                AdmonMediation.instance.featureController.unifiedTracking.multiMedAdUnitInit(
                    postBidAdUnit
                )
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:","Exception occurred", e)
        }
    }

    /**
     * Only logs; it sets up no state.
     */
    fun initialize() {
        Logger.d("MultiMediation:","interstitialModel: model initialize")
    }


    /**
     * Cancels the wait only when it is for this source, which runs the wait job's completion
     * early. Pending units of the source are then drained under pendingLoadLock.
     */
    suspend fun onSdkInitialized(mediationSource:Int) {

        if(mediationSource == waitingForMediationInit) {
            // SDK init received while waiting - cancel the timeout
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1

        }
        pendingLoadLock.withLock { checkAndLoadPendingAdUnits(mediationSource) }
    }



    /**
     * Registering an existing name overwrites both maps' entries for it. An old id entry with a
     * different id is left in the id map.
     */
    fun updateNameToAdUnitMap(adUnitName: String, adUnit: AdUnitIt) {
        nameToAdUnitMap.put(adUnitName, adUnit)
        adUnitIdToNameMap.put(adUnit.adUnitId, adUnitName)
    }


}
