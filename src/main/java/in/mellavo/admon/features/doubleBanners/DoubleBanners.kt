/*
 * Runs two banner placements, "left" and "right", for tablet users, plus an optional pool of extra
 * banner ad units. initialize() decides eligibility, and updateAdUnit() registers ad units from
 * config and starts a delayed chain that creates their views. checkAndLoad() requests ads,
 * attaching a price ceiling or floor when one is set, and the show path picks the highest-cpm
 * loaded unit not already in view, then schedules reload and refresh tasks for it. Per-placement
 * state lives in maps keyed by placement name: shouldShow, placementNameInView, bannerShownAt,
 * nextBannerAt and lastShownBannerRefreshInterval. Every change to an ad unit's flags is written
 * back to the banner model with updateNameToAdUnitMap so later lookups see it.
 */
package `in`.mellavo.admon.features.doubleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdsSdkConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class DoubleBanners {

    /**
     * Set to true only by checkFeatureEligibility and never set back; the show, hide and load
     * methods and the ad callbacks return early while it is false.
     */
    private var featureEnabled = false
    private val doubleBannersModelObj = DoubleBannersModel()
    /**
     * -1 turns off the memory check in scheduleBannerAdUnitInitializer; any other value must be
     * strictly below the available memory before a unit is initialised.
     */
    private var minMemoryAvailable = 0
    /**
     * Set once updateAdUnit accepts a config with at least two entries; from then on init() does
     * nothing, because updateAdUnit already created the first two views.
     */
    private var updateAdUnitsCalled = false
    private var maxBannerUnits = 2
    /**
     * Extra units beyond the first two that the background chain may still initialise, set to
     * maxBannerUnits - 2; for example 5 gives 3, and each success lowers it by one.
     */
    private var totalAdUnitsAllowedInSession = 0
    /**
     * Counts consecutive memory failures in the background chain and drives its backoff; it is
     * reset to 0 after each success.
     */
    private var initRetryCount = 0
    /**
     * Set to true only by setMultipleBannersCachingData; it turns on reload and refresh
     * scheduling, retries after a failed load and the background init chain.
     */
    internal var isMultipleBannersEnabled: Boolean = false
    private var bannerRefreshInterval = 0
    private var bannerReloadInterval = 0
    /**
     * Maps a network abbreviation to [refresh, reload] in seconds; each list built by
     * setMultipleBannersCachingData has exactly two elements, which getRefreshInterval and
     * getReloadInterval index as 0 and 1.
     */
    private var networkReloadAndRefreshData = mutableMapOf<String, List<Int>>()
    /**
     * In checkAndLoad, once the number of loaded units reaches this value only a floor is sent,
     * unless a ceiling is forced.
     */
    private var bannerThreshold = 0
    private var sequentialLoading = 0
    private var isPriceCeilBannerEnabled = false
    private var cpmCeilToSet: String = ""
    private var cpmFloorToSet: String = ""
    private var cpmCeilPostImpression: String = ""
    private var avgCpm: String = ""
    private var sendTrackingFlag = 0
    /**
     * The show intent for each placement; checks elsewhere compare with == true or == false, so
     * only the two keys set here are expected.
     */
    internal var shouldShow: MutableMap<String, Boolean> = mutableMapOf("left" to false, "right" to false)
    /**
     * The name of the ad unit in view for each placement, with an empty string meaning none;
     * getAdUnitIdWithBestLoadedCpm skips these names, so one unit is not shown in both placements.
     */
    internal var placementNameInView : MutableMap<String, String> = mutableMapOf()
    /**
     * The timestamp of the last show for each placement; adding lastShownBannerRefreshInterval to
     * it gives the earliest time the unit in view may be replaced.
     */
    private var bannerShownAt : MutableMap<String, Long> = mutableMapOf()
    /**
     * Set by refreshCall to the last show time plus the refresh interval, and passed to
     * refreshTask.
     */
    internal var nextBannerAt : MutableMap<String, Long> = mutableMapOf()
    private var lastShownBannerRefreshInterval : MutableMap<String, Int> = mutableMapOf()
    /**
     * mutex1 serialises checkAndShowPlacement and mutex2 serialises refreshCall; refreshCall runs
     * while mutex1 is held, so these locks are always taken in that order. A kotlinx Mutex is not
     * reentrant, so code holding mutex1 must not call checkAndShowPlacement again.
     */
    private val mutex1 = Mutex()
    private val mutex2 = Mutex()

    /**
     * Returns true when nothing is in view or the unit in view was hidden. It returns false when
     * the feature is off, or when the name in view has no unit in the model; in that case the
     * stale name stays in placementNameInView.
     */
    private fun checkAndHide(placement: String): Boolean {
        Logger.d("mediation log: max: double banners: hide")
        if (!featureEnabled) return false
        shouldShow[placement] = false
        Logger.d("mediation log: max: double banners: Coming here to hide banner ad $placementNameInView")
        // An empty placement counts as already hidden.
        if (!MediationUtil.isStringValid(placementNameInView[placement])) {
            return true
        }
        val bannerName = placementNameInView[placement] ?: ""
        val adUnit: AdUnitBanner?  =
            AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForName(bannerName)
        if (adUnit != null) {
            // The name is cleared first, so getAdUnitIdWithBestLoadedCpm can choose this unit
            // again.
            placementNameInView[placement] = ""
            doubleBannersModelObj.bannerHide(adUnit)
            return true
        } else {
            Logger.w("mediation log: max: double banners: adUnit not present for banner in hide $placementNameInView")
        }
        return false
    }

    /*
    1. if loadInProgress for adUnitToShow is true for some reason, don't refresh and return false
    2. if adUnitToShow is not the same as 'placement' in view, don't refresh and return false
    3. if adUnitToShow is the same adUnit as 'placement' in view, show it directly and return true
     */
    internal suspend fun checkAndShowPlacement(
        adUnitToShow: AdUnitBanner?,
        placement: String
    ): Boolean = mutex1.withLock {
        Logger.d("mediation log: max: double banners: checkAndShowPlacement: adUnitToShow - $adUnitToShow $placement")
        if (!featureEnabled) {
            return false
        }
        // A null unit means show() was called from the game; if the placement is already meant to
        // show, this returns true without swapping the banner.
        if (adUnitToShow == null && shouldShow[placement] == true) {
            // same refresh adUnit
            return true
        }
        // Set before any unit is chosen, so later loads see the intent even when nothing can be
        // shown yet; onAdLoaded acts only while both placements are true.
        shouldShow[placement] = true
        // Returns an empty id when no loaded unit is free; if the model then finds no unit, the
        // method returns false with shouldShow still set to true.
        val ceiledAdUnitId = getAdUnitIdWithBestLoadedCpm()
        var adUnit: AdUnitBanner
        var adShown: Boolean

        Logger.d("mediation log: max: double banners: show: $adUnitToShow $ceiledAdUnitId $placementNameInView")
        val adUnitFromEdgeCeil = AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForAdUnitId(ceiledAdUnitId)
        if (adUnitFromEdgeCeil == null) return false
        adUnit = adUnitFromEdgeCeil

        adShown = false
        Logger.d("mediation log: max: double banners: show: ${adUnit.JSONObject}")
        // Holds the current timestamp; it serves both as the new shown time and as the moment
        // compared against the refresh window.
        val pendingSecForNextBanner  = MediationUtil.getCurrentTimestamp()

        if (MediationUtil.isStringValid(placementNameInView[placement])) {
            // another ad unit is in view: hide it when there is no adUnitToShow or its refresh interval has passed,
            // show adUnitToShow directly if it is the one in view, otherwise show nothing
            val bannerShownEpoch = bannerShownAt[placement] ?: 0L
            val minBetweenBannerShown = lastShownBannerRefreshInterval[placement] ?: 0
            // && binds tighter than ||, so the test is: no unit was given, or multiple banners are
            // on and the window has passed. Example: shown at 100 with an interval of 30, so from
            // 130 on the old unit is hidden and the best-cpm unit replaces it.
            if (adUnitToShow == null || isMultipleBannersEnabled && pendingSecForNextBanner >= (bannerShownEpoch + minBetweenBannerShown)) {
                val prevAdUnit: AdUnitBanner? =
                    AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForName(placementNameInView[placement] ?: "")
                if (prevAdUnit != null) {
                    doubleBannersModelObj.bannerHide(prevAdUnit)
                }
            } else if (placementNameInView[placement] == adUnitToShow.name){
                adUnit = AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForName(placementNameInView[placement] ?: "") ?: return false//directly show
                //remove refresh
                adUnit.showScheduled = false
                AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.updateNameToAdUnitMap(adUnit.name, adUnit)
            } else {
                //banner can't be shown
                return false
            }
            bannerShownAt[placement] = pendingSecForNextBanner
            adShown = showPlacement(adUnit.adUnitId, placement)
        }else {
            if (shouldShow[placement] == true) {
                bannerShownAt[placement] = pendingSecForNextBanner
                adShown = showPlacement(adUnit.adUnitId, placement)
            }
        }

        // After a successful show with multiple banners on, the reload and refresh tasks are each
        // scheduled at most once per unit; the loadScheduled and showScheduled flags guard them.
        if (adShown) {
            if (isMultipleBannersEnabled) {
                lastShownBannerRefreshInterval[placement] = getRefreshInterval(adUnit.networkServed)
                if (!adUnit.loadScheduled) {
                    adUnit.loadScheduled = true
                    AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.updateNameToAdUnitMap(adUnit.name, adUnit)
                    val loadInterval: Long =
                        (getReloadInterval(adUnit.networkServed) * 1000).toLong()

                    ExecutorUtil.scheduleTask(reloadTask(adUnit, placement, this@DoubleBanners), loadInterval) { e -> Logger.e("mediation log: max: double banners: exception while performing reload call", e) }

                }
                if (!adUnit.showScheduled) {
                    adUnit.showScheduled = true
                    AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.updateNameToAdUnitMap(adUnit.name, adUnit)
                    refreshCall(adUnit, placement)
                }
            }

            return true
        }
        return false
    }

    /**
     * The checks run in order: tablet device, runtimeId of 0 or more, then minDiff not -1 and the
     * calendar day at least minDiff. For example, minDiff 3 on calendar day 2 leaves the feature
     * off.
     */
    private fun checkFeatureEligibility() {
        val calenderDay: Int = AdmonMediation.getInstance().featureController.historicClient.calenderDayForUser
        if (!AdmonMediation.getInstance().admonConfig.isTabletOrIPad) {
            Logger.d("mediation log: max: double banners: user is not tablet or iPad user")
            return
        }
        if (doubleBannersModelObj.runtimeId < 0) {
            Logger.d("mediation log: max: double banners: user not eligible because of variants")
            return
        }
        if (doubleBannersModelObj.minDiff == -1 || calenderDay < doubleBannersModelObj.minDiff) {
            Logger.d("mediation log: max: double banners: user not eligible because of min diff")
            return
        }
        Logger.d("mediation log: max: double banners: user eligible for feature")
        featureEnabled = true
    }

    private fun createBannerAdUnit(adUnitName: String, adUnitId: String ): AdUnitBanner? {
        Logger.d("mediation log: max: double banners: createBannerAdUnit: name - $adUnitName adUnitId - $adUnitId")

        // "BANNER".lowercase() is "banner", so a name such as banner_3 passes, and an empty or
        // invalid id yields null.
        if (MediationUtil.isStringValid(adUnitName) && adUnitName.contains("BANNER".lowercase())) {
            if (MediationUtil.isStringValid(adUnitId)) {
                return doubleBannersModelObj.createBannerAdUnit(
                    adUnitName,
                    adUnitId
                )
            }
        }
        return null
    }

    private fun createBannerAdView(adUnit: AdUnitBanner?) {
        Logger.d("mediation log: max: double banners: createBannerAdView: adUnit - $adUnit")
        if (adUnit == null) return
        doubleBannersModelObj.bannerCreateAdView(adUnit)
    }

    /**
     * Considers only loaded units not already in view. Because the test is <=, on equal cpm the
     * later unit in allAdUnits wins, and a loaded unit with cpm 0.0 still qualifies; the result is
     * empty when nothing qualifies.
     */
    private fun getAdUnitIdWithBestLoadedCpm(): String {
        var maxCPM = 0.0
        var bestAdUnitId= ""

        for(adUnit in AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.allAdUnits) {
            if (adUnit.loaded && !placementNameInView.containsValue(adUnit.name)) {
                if (maxCPM <= adUnit.cpm) {
                    maxCPM = adUnit.cpm
                    bestAdUnitId = adUnit.adUnitId
                }
                Logger.d("mediation log: max: double banners: getAdUnitIdWithBestLoadedCpm: ${adUnit.name} ${adUnit.cpm}")
            }
        }
        return bestAdUnitId
    }

    /**
     * Looks up banner_0 and banner_1 and skips any that are missing, so the list holds zero to two
     * units.
     */
    private fun getFirst2BannerAdUnits(): List<AdUnitBanner> {
        val firstAdUnit = AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForName("${"BANNER".lowercase()}_0")
        val secondAdUnit = AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForName("${"BANNER".lowercase()}_1")
        val arr = ArrayList<AdUnitBanner>()
        if (firstAdUnit != null) {
            arr.add(firstAdUnit)
        }
        if (secondAdUnit != null) {
            arr.add(secondAdUnit)
        }
        return arr
    }

    private fun getFirstBannerName(): String {
        return "${"BANNER".lowercase()}_0"
    }

    /*
    1. get adUnit from model if not present create adUnit
    2. create view if 'createView' is true
     */
    private fun initialiseAdUnit(bannerName: String, bannerAdUnitId: String, createView: Boolean) {
        Logger.d("mediation log: max: double banners: initialiseAdUnit: bannerName - $bannerName bannerAdUnitId - $bannerAdUnitId view - $createView")

        var adUnit: AdUnitBanner? = AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForName(bannerName)
        if (adUnit == null) {
            // create
            adUnit = createBannerAdUnit(bannerName, bannerAdUnitId)
            if (adUnit == null) {
                Logger.d("mediation log: max: double banners: Banner could not assign ad unit Id")
                return
            }

            // add to model
            AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.updateNameToAdUnitMap(bannerName, adUnit)
            AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.updateAdUnitIdToNameMap(bannerAdUnitId, bannerName)
        }

        Logger.d("mediation log: max: double banners: init logic: initialiseAdUnit adUnit - ${adUnit.JSONObject} createView - $createView")

        if (createView) {
            createBannerAdView(adUnit)
        }
    }

    /*
    1. Check totalMaxBannerAdUnit is > 0 and banner ad unit with null ad view also exist
    if not completed init for all adUnits
    2. calculate delay based on retry attempt
    3. then recursively call the same method
     */
    private fun scheduleBannerAdUnitInitializer() {
        if (!isMultipleBannersEnabled) return
        Logger.d("mediation log: max: double banners: scheduleBannerAdUnitInitializer")

        val attemptCount = initRetryCount
        var delay: Long = 0//milliseconds
        if (initRetryCount != 0) {
            // The delay in seconds doubles from 10 and is capped at 160: attempt 1 gives 10,
            // attempt 3 gives 40, and attempt 5 or later gives 160. Attempt 0 runs at once.
            val secExponentialBackoff = min(160.0, 10 * 2.0.pow(attemptCount - 1))
            delay = (secExponentialBackoff * 1000.0).toLong()
        }
        Logger.d("mediation log: max: double banners: init logic: maxBannerAdUnitsAllowed: $totalAdUnitsAllowedInSession delayMillis: $delay")

        // The next unit still without a view; when there is none, or the allowance is used up, the
        // chain ends with a "complete" counter.
        var adUnit: AdUnitBanner? = doubleBannersModelObj.getAdUnitWithNullAdView()
        // Captured at scheduling time, so the tracked counts are those from before the task runs.
        val previousTemplate  = "${maxBannerUnits}" + "@" + "${doubleBannersModelObj.numberOfAdUnitsInitialised}";
        var failureReason = "${initRetryCount}@${delay}@";

        if (totalAdUnitsAllowedInSession > 0 && adUnit != null) {
            val localAdUnitRef = adUnit
            // Incremented before the task runs, so a retry after a memory failure uses the next
            // backoff step.
            initRetryCount++
            ExecutorUtil.scheduleTask({

                val availableMemory: Double = AdmonMediation.getInstance().admonConfig.availableMemory.toDouble()
                // Read when the task runs, so a value set by setMultipleBannersCachingData in the
                // meantime is used.
                val minMemoryAvailable = minMemoryAvailable
                val adUnitIdName = "${localAdUnitRef.adUnitId}@${localAdUnitRef.name}";
                failureReason += "$availableMemory";

                Logger.d("mediation log: max: double banners: init logic: availableMemory: $availableMemory $minMemoryAvailable");
                if (minMemoryAvailable == -1 || availableMemory > minMemoryAvailable) {
                    Logger.d("mediation log: max: double banners: init logic")
                    initialiseAdUnit(localAdUnitRef.name, localAdUnitRef.adUnitId, true)
                    AdmonMediation.getInstance().admonConfig.trackCounter("ad_tracking_max", "multiple_banners", "ad_unit_init", previousTemplate, "success", failureReason, adUnitIdName)
                    // A success schedules the next unit with no delay, and a memory failure
                    // schedules a retry with backoff.
                    totalAdUnitsAllowedInSession--
                    initRetryCount = 0
                    scheduleBannerAdUnitInitializer()
                } else {
                    AdmonMediation.getInstance().admonConfig.trackCounter("ad_tracking_max", "multiple_banners", "ad_unit_init", previousTemplate, "fail", failureReason, adUnitIdName)
                    // The allowance is not lowered on failure, so the chain keeps retrying the
                    // same kind of step, with the delay held at 160 seconds once capped.
                    scheduleBannerAdUnitInitializer()
                }
            }, delay) { e  ->  Logger.d("mediation log: max: double banners: exception while scheduling banner init retry $e") }
        } else {
            Logger.d("mediation log: max: double banners: init logic: init completed for all adUnits")
            failureReason += "${AdmonMediation.getInstance().admonConfig.availableMemory}"
            AdmonMediation.getInstance().admonConfig.trackCounter("ad_tracking_max", "multiple_banners", "ad_unit_init", previousTemplate, "complete", failureReason, "")
        }
    }

    //set price data for an adView
    private fun setDynamicBidForAdView(adUnit: AdUnitBanner, ceilCPM: String, floorCPM: String, averageCPM: String) {
        // The values are copied onto the unit and written back only when the model's
        // setDynamicBids reports success; sequentialLoading 1 is passed as true.
        if (doubleBannersModelObj.setDynamicBids(adUnit, ceilCPM, floorCPM, sequentialLoading == 1)) {
            adUnit.setCpmCeil(ceilCPM);
            adUnit.setCpmFloor(floorCPM);
            adUnit.userAvgCpmAtRequest = averageCPM;

            AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.updateNameToAdUnitMap(adUnit.name, adUnit);
        }
    }

    /**
     * Needs the feature on and the unit known, not loading and loaded. An unloaded unit triggers a
     * load with reason "force_retry_request" and the method returns false, so the caller shows
     * nothing this time.
     */
    internal fun showPlacement(adUnitId : String, placementName: String): Boolean {
        Logger.d("mediation log: max: double banners: showPlacement: adUnitId - $adUnitId")
        if (!featureEnabled) {
            return false
        }
        Logger.d("mediation log: max: double banners: Coming here to show banner ad for $adUnitId")

        val adUnit: AdUnitBanner? = AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            Logger.d("mediation log: max: double banners: adUnit not present for banner in show $adUnitId")
            return false
        }

        if (adUnit.loadInProgress) {
            Logger.d("mediation log: max: double banners: Load already in progress $adUnitId")
            return false
        }
        if (!adUnit.loaded) {
            Logger.d("mediation log: max: double banners: adUnit not loaded $adUnitId")
            checkAndLoad(adUnitId, false, "force_retry_request")
            return false
        }

        // Recorded before bannerShow, so the unit is excluded from best-cpm selection from this
        // point on.
        placementNameInView[placementName] = adUnit.name
        doubleBannersModelObj.bannerShow(adUnit, isMultipleBannersEnabled, placementName)
        return true
    }

    fun checkAndLoad(
            adUnitId: String?,
            forceSetCeil: Boolean,
            requestReason: String
    ): Boolean {
        Logger.d("mediation log: max: double banners: checkAndLoad: adUnitId - $adUnitId forceSetCeil - $forceSetCeil")
        if (!featureEnabled) {
            return false
        }
        Logger.d("mediation log: max: double banners: Calling to load banner $adUnitId")

        // An invalid or empty id falls back to banner_0.
        val adUnit: AdUnitBanner? = if (!MediationUtil.isStringValid(adUnitId)) {
            AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForName(getFirstBannerName())
        } else {
            AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForAdUnitId(adUnitId!!)
        }
        if (adUnit == null) {
            Logger.d("mediation log: max: double banners: adUnit not present for multiple banner in load $adUnitId")
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d("mediation log: max: double banners: Load is already scheduled $adUnitId")
            return false
        }
        // A loaded unit is not requested again; it must first be shown or cleared elsewhere.
        if (adUnit.loaded) {
            Logger.d("mediation log: max: double banners: Banner load already in progress")
            return false
        }
        adUnit.updateDataBeforeRequest(requestReason)
        adUnit.setAdRequestTime()
        // Marked and written back before the request, so a concurrent call sees the load and
        // returns false.
        adUnit.loadInProgress = true
        AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.updateNameToAdUnitMap(adUnit.name, adUnit)
        Logger.d("mediation log: max: double banners: Load call for $adUnitId")

        //code for setting price data to loader
        if (isPriceCeilBannerEnabled) {
            val ceilCPM = cpmCeilToSet
            val floorCPM = cpmFloorToSet
            val loadedAdUnits = doubleBannersModelObj.numberOfAdUnitsLoaded
            val bannerThreshold = bannerThreshold
            if (isMultipleBannersEnabled) {
                Logger.d("mediation log: max: double banners: Call to set price data for multiple banners: $loadedAdUnits $bannerThreshold $forceSetCeil $ceilCPM $floorCPM")
                // Example: threshold 2 with 2 units loaded and no forced ceiling sends only the
                // floor, with an empty ceiling; otherwise only the ceiling is sent. onAdLoadFailed
                // forces the ceiling on its retries.
                if (loadedAdUnits >= bannerThreshold && !forceSetCeil) {
                    if (MediationUtil.isStringValid(floorCPM)) {
                        setDynamicBidForAdView(adUnit, "", floorCPM, avgCpm)
                    }
                } else {
                    if (MediationUtil.isStringValid(ceilCPM)) {
                        setDynamicBidForAdView(adUnit, ceilCPM, "", avgCpm)
                    }
                }
            } else {
                Logger.d("mediation log: max: double banners: Call to set price data for normal banners: $ceilCPM")
                if (MediationUtil.isStringValid(ceilCPM)) {
                    // With a single banner, the ceiling is sent with a floor of "-1".
                    setDynamicBidForAdView(adUnit, ceilCPM, "-1", avgCpm)
                }
            }
        }
        AdmonMediation.getInstance().admonConfig.sendDataBeforeAdLoad()

        Logger.d("mediation log: max: double banners: Request banner placement")
        val loadRequested = this.doubleBannersModelObj.load(adUnit)
        // hide both placements unless both are set to show
        if (shouldShow["left"] == false || shouldShow["right"] == false) {
            // checkAndHide also sets shouldShow to false, so after this both placements stay
            // hidden until a show call sets them again.
            checkAndHide("left")
            checkAndHide("right")
        }
        // Reports only whether the model accepted the load, not the result of the hide.
        return loadRequested
    }

    fun getIsFeatureEnabled(): Boolean {
        return featureEnabled
    }

    fun getNewCPMCeilAfterBannerImpressionReceived(): String {
        return cpmCeilPostImpression
    }

    /**
     * A positive config override wins as is, without the additional interval. Otherwise the
     * network name is matched against the abbreviation keys by substring in either direction, and
     * the first match counts. Example: an entry of [30, 60] with an additional interval of 5 gives
     * 35.
     */
    fun getRefreshInterval(networkName: String): Int {
        if (AdmonMediation.getInstance().admonConfig.limitedAdTypesInitBannerRefreshInterval != -1 &&
            AdmonMediation.getInstance().admonConfig.limitedAdTypesInitBannerRefreshInterval > 0) {

            //change refresh interval
          return AdmonMediation.getInstance().admonConfig.limitedAdTypesInitBannerRefreshInterval;
        }
        if (MediationUtil.isStringValid(networkName)) {
            val sanitizedNetworkName = MediationUtil.sanitizeData(networkName.lowercase())

            var abbrev:String = ""

            for (networkKey in AdsSdkConstants.NETWORK_NAMES_ABBREVIATIONS.keys) {
                if (networkKey.contains(sanitizedNetworkName) || sanitizedNetworkName.contains(networkKey)) {
                    abbrev = AdsSdkConstants.NETWORK_NAMES_ABBREVIATIONS[networkKey] ?: ""
                    break
                }
            }
            if (MediationUtil.isStringValid(abbrev) && networkReloadAndRefreshData.containsKey(abbrev) && networkReloadAndRefreshData[abbrev] !== null) {
                return networkReloadAndRefreshData[abbrev]?.let { it[0] + doubleBannersModelObj.additionalRefreshInterval } ?: (bannerRefreshInterval + doubleBannersModelObj.additionalRefreshInterval)
            }
        }
        return bannerRefreshInterval + doubleBannersModelObj.additionalRefreshInterval
    }

    /**
     * Follows the same path as getRefreshInterval but uses index 1 and the additional reload
     * interval, so [30, 60] with 5 added gives 65. The refresh override value is returned here
     * too.
     */
    fun getReloadInterval(networkName: String): Int {
        if (AdmonMediation.getInstance().admonConfig.limitedAdTypesInitBannerRefreshInterval != -1 &&
            AdmonMediation.getInstance().admonConfig.limitedAdTypesInitBannerRefreshInterval > 0) {

            //change refresh interval
          return AdmonMediation.getInstance().admonConfig.limitedAdTypesInitBannerRefreshInterval;
        }
        if (MediationUtil.isStringValid(networkName)) {
            val sanitizedNetworkName = MediationUtil.sanitizeData(networkName.lowercase())

            var abbrev = ""
            for (networkKey in AdsSdkConstants.NETWORK_NAMES_ABBREVIATIONS.keys) {
                if (networkKey.contains(sanitizedNetworkName) || sanitizedNetworkName.contains(networkKey)) {
                    abbrev = AdsSdkConstants.NETWORK_NAMES_ABBREVIATIONS[networkKey] ?: ""
                    break
                }
            }
            if (MediationUtil.isStringValid(abbrev) && networkReloadAndRefreshData.containsKey(abbrev) && networkReloadAndRefreshData[abbrev] !== null) {
                return networkReloadAndRefreshData[abbrev]?.let { it[1] + doubleBannersModelObj.additionalReloadInterval} ?: (bannerReloadInterval + doubleBannersModelObj.additionalReloadInterval)
            }
        }
        return bannerReloadInterval + doubleBannersModelObj.additionalReloadInterval
    }

    fun getSendingTrackingFlag(): Boolean {
        return sendTrackingFlag == 1
    }

    fun hide(): Boolean {
        Logger.d("mediation log: max: double banners: hide from game")
        // Both placements are always processed, and the result is true only if both were hidden.
        return checkAndHide("left") and checkAndHide("right")
    }

    /**
     * Creates views for banner_0 and banner_1 only when updateAdUnit has not already done so.
     */
    fun init() {
        if (updateAdUnitsCalled) {
            return
        }
        val adUnits = getFirst2BannerAdUnits()
        for (adUnit in adUnits) {
            createBannerAdView(adUnit)
        }
    }

    fun initialize() {
        // The cast throws if the flag holds a value that is not a Boolean; null or false leaves
        // the feature off.
        val doubleBannerFeatureEnabled: Boolean? =
                AdmonMediation.getInstance().admonConfig.featureFlags["dbft"] as Boolean?
        if (doubleBannerFeatureEnabled == true) {
            val runtimeSet1 = AdmonMediation.getInstance().admonConfig.getRuntime("admon_2_banner_on_tablets_set1")
            val runtimeSet2 = AdmonMediation.getInstance().admonConfig.getRuntime("admon_2_banner_on_tablets_set2")
            // When either runtime string is invalid, parsing is skipped but eligibility is still
            // checked; a parse failure returns before the check, so the feature stays off.
            if (MediationUtil.isStringValid(runtimeSet1) && MediationUtil.isStringValid(runtimeSet2)) {
                val runtimeParsedCorrectly: Boolean = doubleBannersModelObj.loadRuntimes(runtimeSet1 + "##" + runtimeSet2);
                if (!runtimeParsedCorrectly) {
                    Logger.w("mediation log: max: doubleBanners: Runtimes not parsed correctly");
                    return;
                }
            }

            checkFeatureEligibility()
        } else {
            Logger.d("mediation log: max: doubleBanners: Feature not enabled in game")
        }
    }

    fun isMultipleBannersEnabled(): Boolean {
        return isMultipleBannersEnabled
    }

    fun newCPMCeilAfterBannerImpressionReceived(value: String) {
        cpmCeilPostImpression = value
    }

    fun onAdLoadFailed(adUnitName: String) {
        if (!getIsFeatureEnabled()) {
            return
        }

        Logger.d("mediation log: max: double banners: Banner load failed $adUnitName")

        val adUnit: AdUnitBanner? =
                AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.w("mediation log: max: double banners: adUnit not present for banner in onAdLoadFailed $adUnitName")
            return
        }
        if (isMultipleBannersEnabled) {
            // The retry delay is 2^min(6, retryAttempt) seconds: 0 gives 1 s, 3 gives 8 s and 6 or
            // more gives 64 s. Retries happen only with multiple banners on, and they force the
            // price ceiling.
            val delay: Long = (2.0.pow(min(6.0, adUnit.retryAttempt.toDouble())) * 1000).toLong()
            ExecutorUtil.scheduleTask({ checkAndLoad(adUnit.adUnitId, true, "retry_request") }, delay) { e  ->  
                Logger.e(
                    "mediation log: max: double banners: exception while scheduling load call after load fail",
                    e
                )              
            }
        }
    }

    /*
    Handles a loaded ad unit only while both placements are set to show.
   */
    @Throws(InterruptedException::class)
    fun onAdLoaded(adUnitName: String) {
        if (!getIsFeatureEnabled()) {
            return
        }
        Logger.d("mediation log: max: double banners: adsSdk: onAdLoaded: $adUnitName")
        val adUnit: AdUnitBanner? = AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForName(adUnitName)

        if (adUnit == null) {
            Logger.w("mediation log: max: double banners: adUnit not present for banner in onAdLoaded $adUnitName")
            return
        }
        Logger.d("mediation log: max: double banners: adsSdk: onAdLoaded: $shouldShow and $placementNameInView")
        if (shouldShow["left"] == false || shouldShow["right"] == false) {
            return
        }
        // Blocks the calling thread until onAdLoadedTask finishes on the Default dispatcher.
        runBlocking(Dispatchers.Default) {
            onAdLoadedTask(adUnit, this@DoubleBanners)
        }
    }

    fun onAppPause() {
        if (!getIsFeatureEnabled()) {
            return
        }

        // Only the show intent is cleared; views in view are not hidden here.
        shouldShow["left"] = false
        shouldShow["right"] = false
    }

    fun onAppResume() {
        if (!getIsFeatureEnabled()) {
            return
        }
        // show() passes null units, so a placement already set to true returns true at once, and
        // only a placement set to false tries a new unit.
        if (shouldShow["left"] == true || shouldShow["right"] == true) {
            show()
        }
    }

    /*
   Removes the first two banner ad units from the model.
   */
    fun removeDefaultAdUnits() {
        val adUnits: List<AdUnitBanner> = getFirst2BannerAdUnits()
        Logger.d("mediation log: max: multiple banners: double banners not enabled, removing $adUnits")
        for (adUnit in adUnits) {
            Logger.d("mediation log: max: multiple banners: double banners not enabled, removing $adUnit")
            AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.deInitAdUnit(adUnit)
        }
    }

    fun resetMultipleBannersEligibility() {
        // Only the flag is cleared; scheduleBannerAdUnitInitializer checks it on entry, so the
        // init chain stops at its next step.
        isMultipleBannersEnabled = false
    }

    fun setDoubleBannerNative(obj: DoubleBannersInterface) {
        doubleBannersModelObj.setDoubleBannerNative(obj)

    }

    /*
    networkLevelRefreshReload: entries separated by "^", each entry is "network@refreshInterval@reloadInterval"
    the parsed data is used only if every entry is well formed
 */
    fun setMultipleBannersCachingData(
            minMemoryAvailable: Int,
            maxBannerUnits: Int,
            bannerRefreshInterval: Int,
            bannerReloadInterval: Int,
            bannerThreshold: Int,
            sendTrackingFlag: Int,
            sequentialLoading: Int,
            networkLevelRefreshReload : String
    ) {
        this.minMemoryAvailable = minMemoryAvailable
        this.maxBannerUnits = maxBannerUnits
        this.bannerRefreshInterval = bannerRefreshInterval
        this.bannerReloadInterval = bannerReloadInterval
        this.bannerThreshold = bannerThreshold
        this.sendTrackingFlag = sendTrackingFlag
        this.sequentialLoading = sequentialLoading
        // Example: "abc@30@60^xyz@20@40" gives {abc=[30, 60], xyz=[20, 40]}. An empty entry, such
        // as one left by a trailing "^", or any entry with fewer than three fields keeps the old
        // map; a repeated network keeps its first entry.
        if (MediationUtil.isStringValid(networkLevelRefreshReload) && networkLevelRefreshReload != "-1") {
            var preparedData: MutableMap<String, List<Int>> = mutableMapOf()
            run parse@{
                for (level1 in networkLevelRefreshReload.split("^")) {
                    if (level1 == "") {
                        return@parse
                    }
                    val level1Data = level1.split("@")
                    if (level1Data.size < 3) {
                        return@parse
                    }
                    if (!preparedData.containsKey(level1Data[0])) {
                        // toInt() throws on a field that is not numeric; the exception leaves this
                        // method, so the allowance and the flag below are not set.
                        preparedData[level1Data[0]] = listOf(level1Data[1].toInt(), level1Data[2].toInt())
                    }
                }
                if (!preparedData.isEmpty()) {
                    networkReloadAndRefreshData = preparedData
                    Logger.d("mediation log max: double banner: custom refresh & reload data $preparedData")
                }
            }
        }

        // The first two units are the defaults, so 4 gives 2 extra units; 2 or less gives an
        // allowance that ends the init chain at once.
        totalAdUnitsAllowedInSession = this.maxBannerUnits  - 2

        isMultipleBannersEnabled = true


    }

    fun setPriceCeilingFloorCPM(cpmCeilToSet: String, cpmFloorToSet: String, avgCpm: String) {
        this.cpmCeilToSet = cpmCeilToSet
        this.cpmFloorToSet = cpmFloorToSet
        this.avgCpm = avgCpm
        // Once set, price data is sent with every later checkAndLoad; nothing in this class turns
        // it off.
        isPriceCeilBannerEnabled = true
    }

    fun show(): Boolean {
        // Both placements are always tried in turn on the Default dispatcher while the caller
        // blocks; the result is true if either one shows.
        return runBlocking(Dispatchers.Default) {Logger.d("mediation log: max: double banners: show: placement from game")
            val isLeftShown: Boolean = checkAndShowPlacement(null, "left")
            val isRightShown: Boolean = checkAndShowPlacement(null, "right")
            return@runBlocking isLeftShown || isRightShown
        }
    }

    fun updateAdUnit(adUnitsObj : Map<String, String>) {
        //reset all banner ad units
        AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.removeAdUnitData("BANNER")

        val adUnits: String? = adUnitsObj["BANNER_TABLET"];
        // The literal string "null" is treated as absent too; the earlier reset has already
        // cleared the old units.
        if (adUnits == null || adUnits == "null" || adUnits == "") {
            return;
        }
        // Malformed JSON makes decodeFromString throw, after the banner data has already been
        // reset.
        val adUnitsJSON = Json.decodeFromString<Map<String, String>>(adUnits)
        Logger.d("mediation log: max: double banners: updateAdUnit $adUnitsJSON");
        if (adUnitsJSON.size < 2) {
            Logger.w("mediation log: max: double banners: less than 2 adUnits in config")
            return
        }
        updateAdUnitsCalled = true

        var shouldLoop = true
        var count = 0

        // Reads banner_0, banner_1 and so on, and stops at the first missing name or at
        // maxBannerUnits. With banner_0, banner_1 and banner_3 present, banner_3 is never read. An
        // entry with an invalid id still advances the count.
        do{
            val bannerName = "${"BANNER".lowercase()}_${count}"
            val adUnit = AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.getAdUnitForName(bannerName)
            if (adUnitsJSON.containsKey(bannerName)) {
                val adUnitIdFromMap: String = adUnitsJSON[bannerName] ?: ""
                    if (MediationUtil.isStringValid(adUnitIdFromMap)) {
                    if (adUnit != null) {
                        adUnit.adUnitId = adUnitIdFromMap
                        AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.updateNameToAdUnitMap(bannerName, adUnit)
                        AdmonMediation.getInstance().decisionMakerInstance!!.bannerModel.updateAdUnitIdToNameMap(adUnitIdFromMap, bannerName)
                        initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)
                    } else {
                        // New units get a view only as banner_0 or banner_1; the rest get their
                        // views later from scheduleBannerAdUnitInitializer.
                        val createView = bannerName == "${"BANNER".lowercase()}_0" || bannerName == "${"BANNER".lowercase()}_1"
                        //create
                        //check if new adUnit is runtime eligible and then create
                        if (doubleBannersModelObj.checkAndVerifyAdUnitBasedOnSelectiveInit(adUnitIdFromMap)) {
                            initialiseAdUnit(bannerName, adUnitIdFromMap, createView)
                        }
                    }

                }

                count++
                if (count >= maxBannerUnits) {
                    shouldLoop = false
                }

            } else {
                shouldLoop = false
            }

        }while (shouldLoop)

        //call scheduler
        Logger.d("mediation log: max: double banners: init logic: scheduleBannerAdUnitInitializer")
        // The background init chain starts after 30000 ms.
        ExecutorUtil.scheduleTask({ scheduleBannerAdUnitInitializer() }, 30000){ e  ->  Logger.e("mediation log: max: double banners: exception while scheduling banner init", e)}
    }

    internal suspend fun refreshCall(adUnit: AdUnitBanner, placement: String) {
       mutex2.withLock {
           val bannerShown = bannerShownAt[placement] ?: 0L
           // Example: shown at T with a refresh interval of 30, so nextBannerAt is T + 30 and
           // refreshTask runs after 30000 ms.
           nextBannerAt[placement] = bannerShown + getRefreshInterval(adUnit.networkServed)
           val nextBannerCallAt = nextBannerAt[placement] ?: 0L
           val delayTime: Long = (getRefreshInterval(adUnit.networkServed) * 1000).toLong()
           ExecutorUtil.scheduleTask(refreshTask(placement, this@DoubleBanners, adUnit, nextBannerCallAt), delayTime) {e  ->  Logger.e("mediation log: max: double banners: exception while performing refresh call", e)}
       }
    }

}
