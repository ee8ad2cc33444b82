/*
 * Keeps the banner ad units by name and by ad unit id, and decides when each one is loaded.
 * initAdUnit checks a name, creates and registers it, then loads it at once if its mediation
 * source is ready. Otherwise it starts that source and waits up to a timeout; after the wait the
 * unit is either loaded or parked in a pending list. onSdkInitialized ends the wait early and
 * drains that list, and requests made while the app is paused are held until onResume replays
 * them. The class also caches today's banner impression count and records hide, refresh and
 * game-view timings for other callers.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class BannerModel(private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Keyed by ad unit name and filled only through updateNameToAdUnitMap; it is public, so other
     * code can read it directly.
     */
    val nameToAdUnitMap = HashMap<String, AdUnitBanner>()
    /**
     * Reverse lookup from ad unit id to name. Flutter banners are left out, so an id shared with a
     * Flutter variant still resolves to the non-Flutter name.
     */
    private val adUnitIdToNameMap = HashMap<String, String>()
    /**
     * Names whose mediation source had not finished starting when their wait ended; guarded by
     * pendingLock and drained by checkAndLoadPendingAdUnits.
     */
    private val pendingLoadAdUnits = mutableListOf<String>()
    /**
     * Sources whose init notice has already been handled, so a repeated notice for the same source
     * does nothing.
     */
    private val mediationInitReceived = mutableListOf<Int>()
    /**
     * Pairs of ad unit name and load reason, held while the app is paused and replayed in order by
     * onResume.
     */
    private val loadRequestPaused = mutableListOf<Pair<String, String>>()
    
    /**
     * initializationLock serialises initAdUnit, pendingLock guards the pending and received lists,
     * and currDayBannerImpsLock guards the impression counter.
     */
    private val initializationLock = Mutex()
    private val pendingLock = Mutex()
    private val currDayBannerImpsLock = Mutex()
    
    /**
     * These three fields are volatile so the lock-free fast path in
     * initializeTodayBannerImpressions sees writes made under the lock.
     */
    @Volatile private var todayBannerImpressions = 0
    @Volatile private var currentDay: Long = -1
    @Volatile private var isImpressionInitialized = false
    
    private var isAutoRefreshEnabled = true
    private var bannerHiddenCount = 0
    private var lastBannerHiddenTime: Long = 0
    private var lastGameViewRequestTime: Long = 0
    
    val pcbCalculation = PcbCalculation(decisionMaker)

    /**
     * The wait started by the latest initAdUnit and the source it waits for; -1 means nothing is
     * being waited on.
     */
    @Volatile private var initWaitJob: Job? = null
    @Volatile private var waitingForMediationInit: Int = -1

    fun initialize() {
        Logger.d("MultiMediation:", "bannerModel: initializing")
    }

    suspend fun onSdkInitialized(mediationSource: Int) {
        // Cancelling the wait job makes its finally block run at once, so the waiting unit loads
        // without sitting out the full timeout.
        if (mediationSource == waitingForMediationInit) {
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }
        pendingLock.withLock { checkAndLoadPendingAdUnits(mediationSource) }
    }

    /**
     * Runs under pendingLock. Only the first notice for a source loads the matching pending units,
     * and each loaded unit is removed from the list.
     */
    private suspend fun checkAndLoadPendingAdUnits(mediationSource: Int) {
        // Check if we've already received this mediation source
        if (mediationInitReceived.contains(mediationSource)) {
            return
        }
        
        // Add to received list
        mediationInitReceived.add(mediationSource)
        
        // Check if there are any pending AdUnits
        if (pendingLoadAdUnits.isNotEmpty()) {
            // Create a copy to avoid concurrent modification
            val pendingCopy = pendingLoadAdUnits.toMutableList()
            
            // Iterates a copy because matching names are removed from pendingLoadAdUnits inside
            // the loop.
            pendingCopy.forEach { adUnitName ->
                // Get the AdUnit and check its mediation source
                val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
                if (adUnit != null && adUnit.mediationSource == mediationSource) {
                    // Remove from pending list
                    pendingLoadAdUnits.remove(adUnitName)
                    // Load the AdUnit
                    calculateCeilFloorAndLoad(adUnitName, "initial_request")
                }
            }
        }
    }

    /**
     * Double-checked refresh. The unlocked check skips the work when today's count is already
     * cached; the check is repeated under the lock because another coroutine may have refreshed
     * meanwhile.
     */
    private suspend fun initializeTodayBannerImpressions() {
        try {
            val currentDayMidnightTimestamp = MediationUtil.getLocalMidnightTimestamp()
            if (isImpressionInitialized && currentDay == currentDayMidnightTimestamp) {
                return
            }
            
            currDayBannerImpsLock.lock()
            try {
                if (!isImpressionInitialized || currentDay != currentDayMidnightTimestamp) {
                    // Reads the stored impression count for the day starting at local midnight and
                    // replaces the in-memory counter. A day change therefore resets the count to
                    // the stored figure.
                    val todaysImps = AdmonMediation.instance.featureController.historicalClient
                        .getImpsCountLastNDays(2, currentDayMidnightTimestamp, currentDayMidnightTimestamp)
                    todayBannerImpressions = todaysImps
                    currentDay = currentDayMidnightTimestamp
                    isImpressionInitialized = true
                }
            } finally {
                currDayBannerImpsLock.unlock()
            }
            Logger.d("MultiMediation:", "bannerModel: Initialized today's banner impressions: $todayBannerImpressions")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "bannerModel: Error initializing banner impressions", e)
        }
    }

    suspend fun getTodayBannerImpressions(): Int {
        initializeTodayBannerImpressions()
        return todayBannerImpressions
    }

    /**
     * The increment runs on a background coroutine, so a read made right after this call may not
     * include it yet.
     */
    fun onBannerRevenuePaid() {
        ExecutorUtil.launchDefault({
            currDayBannerImpsLock.lock()
            try {
                todayBannerImpressions++
                Logger.d("MultiMediation:", "bannerModel: Banner impression count updated: $todayBannerImpressions")
            } finally {
                currDayBannerImpsLock.unlock()
            }
        })
    }

    /**
     * Returns false and creates nothing if the name is already registered, its ad type is not 2,
     * or it fails the eligibility, caching, id or source checks. Otherwise it registers the unit
     * and returns true, even when the unit is only queued for later loading. The lock is held
     * through the whole SDK wait, so concurrent calls run one after another.
     */
    suspend fun initAdUnit(adUnitName: String, timeToInitialize: Int, isFlutterBanner: Boolean = false): Boolean {
        initializationLock.lock()
        try {
            val isInitSuccessful = false
            if (nameToAdUnitMap.containsKey(adUnitName)) {
                return false
            }
            
            // check for adType (2 is banner).
            val adType = MediationUtil.getAdTypeForAdUnitName(adUnitName)
            if (adType != 2) {
                return isInitSuccessful
            }
            
            if (!MultiMediationEligibility.instance.isAdUnitMediationEligible(adUnitName)) {
                Logger.d("MultiMediation:", "bannerModel: Mediation not eligible for adUnit: $adUnitName, Not Initializing..")
                return isInitSuccessful
            }

            //now check if banner caching is disabled
            val isBannerCachingEnabled = decisionMaker.bannerController.getIsBannerCachingEnabled()
            // With caching off, only the default banner unit, units of mediation source 6 and
            // Flutter banners get through. For example, a non-default, non-Flutter unit of source
            // 3 returns false here.
            if (!isBannerCachingEnabled && adUnitName != MultiMediationEligibility.instance.getDefaultAdUnitName(2)
                && MediationUtil.getMediationSourceForAdUnitName(adUnitName) != 6 && !isFlutterBanner) {
                return isInitSuccessful
            }
            
            // now check if banner adUnitId exists, if yes, creating banner
            val adUnitId = AbInfra.instance.getDefaultAdUnitIdForAdUnit(adUnitName.removeSuffix("_FL"))
            if (isFlutterBanner){
                Logger.d("MultiMediation:", "bannerController: flutterBanner: adUnit id is $adUnitId")
            }
            if (adUnitId.isEmpty()) {
                Logger.d("MultiMediation:", "bannerModel: invalid adUnitId for source adUnit: $adUnitName, not initializing")
                return isInitSuccessful
            }

            //check mediation source
            val mediationSource = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
            if (mediationSource == -1) {
                Logger.d("MultiMediation:", "bannerModel: invalid mediation source adUnit: $adUnitName, not initializing")
                return isInitSuccessful
            }
            
            Logger.d("MultiMediation:", "bannerModel: creating adUnit: $adUnitName")
            val adUnit = AdUnitBanner(adUnitName, 2, 2, adUnitId, "banner", mediationSource)
            updateNameToAdUnitMap(adUnitName, adUnit)
            if (isFlutterBanner){
                TrackingManager.instance.track("debug", "ad_tracking_admon", "flutter_banner", "ad_unit_initialize", "", "", "")
            } else {
                AdmonMediation.instance.featureController.unifiedTracking.multiMedAdUnitInit(adUnit)
            }
            
            //if source is already initialized, calculate ceil/floor and load adUnit
            //else initialize it and wait for it, at most timeToInitialize seconds
            if (decisionMaker.getInitStatusOfSource(mediationSource)) {
                Logger.d("MultiMediation:", "bannerModel: loading adUnit")
                calculateCeilFloorAndLoad(adUnitName, "initial_request")
            } else {
                Logger.d("MultiMediation:", "bannerModel: checking initStatus: initializing mediation: $mediationSource")
                // Recorded before the job starts, so onSdkInitialized can tell which source's init
                // should end this wait. Any earlier wait is cancelled, which runs that wait's own
                // finally block.
                waitingForMediationInit = mediationSource
                initWaitJob?.cancel()

                // onSdkInitialized cancels this job, which ends the wait early
                val waitJob = ExecutorUtil.launchDefault({
                    try {
                        // timeToInitialize is in seconds; for example, 5 gives a 5000 ms delay.
                        delay(timeToInitialize * 1000L)
                        Logger.d("MultiMediation:", "bannerModel: wait timeout reached")
                    } catch (e: CancellationException) {
                        Logger.d("MultiMediation:", "bannerModel: SDK initialized, loading adUnit")
                    } finally {
                        // The finally block runs both on timeout and on cancellation.
                        // NonCancellable lets it still take the lock and load after the job was
                        // cancelled. If the source is still not ready, the unit goes to the
                        // pending list for checkAndLoadPendingAdUnits.
                        withContext(NonCancellable) {
                            pendingLock.withLock {
                                if (!decisionMaker.getInitStatusOfSource(mediationSource)) {
                                    pendingLoadAdUnits.add(adUnit.name)
                                } else {
                                    calculateCeilFloorAndLoad(adUnitName, "initial_request")
                                }
                            }
                        }
                    }
                })
                // Stored before initMediation runs, so an init notice that arrives during that
                // call can still find and cancel the job.
                initWaitJob = waitJob
                decisionMaker.initMediation(mediationSource)
                // Suspends until the wait ends by timeout or cancellation, so the unit is loaded
                // or queued before initAdUnit returns.
                waitJob.join()
            }
            return true
        } finally {
            initializationLock.unlock()
        }
    }

    /**
     * PCB-eligible users get ceil and floor from pcbCalculation; everyone else gets a floor of 0.0
     * and no ceil. If an exception occurs, it is logged and the unit keeps its previous values.
     */
    private suspend fun setCeilFloorForAdUnit(myAdUnit: AdUnitBanner, bannerController: BannerController) {
        try {
            val bannerCaching = decisionMaker.bannerController.getBannerCaching()
            if (bannerCaching.isPcbEligible) {
                pcbCalculation.calculateAndSetCeilFloor(myAdUnit, bannerCaching)
            } else {
                Logger.d("MultiMediation:", "bannerModel: user not eligible for PCB, not setting ceil/floor")
                myAdUnit.setNoFloor(0.0)
                myAdUnit.setNoCeil()
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "bannerModel: error in setCeilFloorForAdUnit", e)
        }
    }

    /**
     * Central load path used by initial, pending and replayed requests. While the app is paused,
     * the request is stored and nothing is sent.
     */
    suspend fun calculateCeilFloorAndLoad(adUnitName: String, loadReason: String) {
        
        if (decisionMaker.getIsAppPaused()) {
            Logger.d("MultiMediation:", "bannerModel: app is currently paused, pausing request for $adUnitName")
            synchronized(loadRequestPaused) {
                loadRequestPaused.add(Pair(adUnitName, loadReason))
            }
            return
        }
        
        Logger.d("MultiMediation:", "bannerModel: calculating ceil/floor")
        // Returns silently if the decision maker has no unit with this name.
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) as AdUnitBanner? ?: return
        
        val bannerController = decisionMaker.bannerController
        // With caching off, the unit keeps whatever ceil and floor it already has.
        if (bannerController.getIsBannerCachingEnabled()) {
            setCeilFloorForAdUnit(adUnit, bannerController)
        }
        
        Logger.d("MultiMediation:", "bannerModel: finalValuesAssigned to adUnit ceilType:${adUnit.ceilType}, ceilMultiplier:${adUnit.cpmCeilMultiplier} ceilValue:${adUnit.cpmCeil}")
        Logger.d("MultiMediation:", "bannerModel: finalValuesAssigned to adUnit floorType:${adUnit.floorType}, floorMultiplier:${adUnit.cpmFloorMultiplier} floorValue:${adUnit.cpmFloor}")
        
        decisionMaker.sendRequestForAdUnit(adUnit.name, loadReason)
    }

    fun onResume() {
        // The unlocked emptiness check is only a shortcut. Copying and clearing happen under the
        // same lock, so a request added concurrently is neither lost nor replayed twice.
        if (loadRequestPaused.isNotEmpty()) {
            val pausedRequestCopy = synchronized(loadRequestPaused) {
                val copy = loadRequestPaused.toMutableList()
                loadRequestPaused.clear()
                copy
            }
            
            // Replays run in their original order. If the app is paused again by then,
            // calculateCeilFloorAndLoad queues them again.
            ExecutorUtil.launchDefault({
                // replay the requests paused while the app was paused
                for (pausedRequest in pausedRequestCopy) {
                    calculateCeilFloorAndLoad(pausedRequest.first, pausedRequest.second)
                }
            })
        }
    }


    /**
     * If either argument is null, nothing is stored, but any existing entry for the name is still
     * logged.
     */
    fun updateNameToAdUnitMap(adUnitName: String?, myAdUnit: AdUnitBanner?) {
        if(myAdUnit != null && adUnitName != null) {
            nameToAdUnitMap[adUnitName] = myAdUnit
            updateAdUnitIdToNameMap(myAdUnit.adUnitId, myAdUnit.name)
        }
        val adUnit: AdUnitBanner? = nameToAdUnitMap[adUnitName]
        if (adUnit != null) {
            Logger.d("MultiMediation:", "bannerModel: updateNameToAdUnitMap: " + adUnit.getJSONObject())
        }
    }

    fun updateAdUnitIdToNameMap(adUnitId: String?, adUnitName: String?) {
        if(adUnitId != null && adUnitName!=null) {
            if(decisionMaker.bannerController.isFlutterBanner(adUnitName)) {
                return
            }
            adUnitIdToNameMap[adUnitId] = adUnitName
            Logger.d("MultiMediation:", "bannerModel: updateAdUnitIdToNameMap: $adUnitIdToNameMap")
        }
    }

    /**
     * Two-step lookup: id to name, then name to unit. It returns null when the id is unmapped, and
     * exceptions are logged rather than thrown.
     */
    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitBanner? {
        try {
            val adUnitName = getNameForAdUnitId(adUnitId)
            if (adUnitName != null) {
                return getAdUnitForName(adUnitName)
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return null
    }

    /**
     * Returns null both for an unknown name and for a null name.
     */
    fun getAdUnitForName(adUnitName: String?): AdUnitBanner? {
        return if (!nameToAdUnitMap.containsKey(adUnitName)) null else nameToAdUnitMap[adUnitName]
    }
    
    /**
     * Returns the largest adTimeSinceLoad among registered units, or 0 when none are registered.
     */
    fun getLastBannerLoadTime(): Long {
        var lastBannerLoadTime: Long = 0
        for (key in nameToAdUnitMap.keys) {
            val adUnit: AdUnit? = nameToAdUnitMap[key]
            if (adUnit != null) {
                if (adUnit.adTimeSinceLoad > lastBannerLoadTime) {
                    lastBannerLoadTime = adUnit.adTimeSinceLoad
                }
            }
        }
        return lastBannerLoadTime
    }

    /**
     * Returns null for a null or unmapped id.
     */
    fun getNameForAdUnitId(adUnitId: String?): String? {
        return if (!adUnitIdToNameMap.containsKey(adUnitId)) {
            null
        } else adUnitIdToNameMap[adUnitId]
    }

    /**
     * Counts the registered units whose loaded flag is set.
     */
    fun getNumberOfAdUnitsLoaded(): Int {
        var numLoadedAdUnits = 0
        for ((_, value) in nameToAdUnitMap) {
            if (value.loaded) {
                numLoadedAdUnits++
            }
        }
        return numLoadedAdUnits
    }

    /**
     * Stores the flag that shouldAutoRefreshBanners reports; it starts as true.
     */
    fun setAutoRefreshStatus(status: Boolean) {
        isAutoRefreshEnabled = status
    }

    fun shouldAutoRefreshBanners(): Boolean {
        return isAutoRefreshEnabled
    }

    /**
     * Counts hides since this model was created; it is never reset here.
     */
    fun incrementBannerHiddenCount() {
        bannerHiddenCount++
    }

    fun getBannerHiddenCount(): Int {
        return bannerHiddenCount
    }

    /**
     * Stamped with MediationUtil.getCurrentTimestamp, in the same units that
     * getTimeFromLastBannerHide subtracts.
     */
    fun setLastBannerHiddenTime() {
        lastBannerHiddenTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * 0 means no hide has been recorded; otherwise it returns the time elapsed since the last
     * setLastBannerHiddenTime call.
     */
    fun getTimeFromLastBannerHide(): Long {
        if(lastBannerHiddenTime == 0L){
            return 0L
        }
        return MediationUtil.getCurrentTimestamp() - lastBannerHiddenTime
    }

    /**
     * Stamped the same way as the hide time and read back by getTimeFromLastGameViewRequest.
     */
    fun setGameViewRequestTime() {
        lastGameViewRequestTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * Returns 0 when no request has been recorded; otherwise it returns the time elapsed since the
     * last setGameViewRequestTime call.
     */
    fun getTimeFromLastGameViewRequest(): Long {
        if(lastGameViewRequestTime == 0L){
            return 0L
        }
        return MediationUtil.getCurrentTimestamp() - lastGameViewRequestTime
    }

    // Ad units served by the given mediation source
    fun getNameToAdUnitMap(mediationSource: Int): HashMap<String, AdUnitBanner> {
        // A new map is built on every call, so adding or removing entries does not change
        // nameToAdUnitMap. The AdUnitBanner objects themselves are shared with it.
        val filteredMap = HashMap<String, AdUnitBanner>()
        for (key in nameToAdUnitMap.keys) {
            val adUnit = nameToAdUnitMap[key]
            if (adUnit != null && adUnit.mediationSource == mediationSource) {
                filteredMap[key] = adUnit
            }
        }
        return filteredMap
    }
}
