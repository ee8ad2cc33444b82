/*
 * Runs several banner ad units on the Max platform at once, on behalf of the double-banners and
 * multiple-banner features. At startup the units named banner_0 and banner_1 get views and a load
 * request. A timer chain then sets up any further units one at a time, with backoff and a
 * free-memory check. Load requests pass through loadBanner, which may defer them while the app is
 * paused or set a price ceiling or floor before asking the platform to load. Platform callbacks
 * update each unit's state and write it back to the platform's name-to-unit map, which most other
 * methods read; additionalAdUnits and initRetryCount belong to the timer chain.
 */
package `in`.mellavo.admon.mediation.max.model.banner.doubleBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.doubleBanners.DoubleBannersInterface
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.banner.BannerController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * Implements DoubleBannersInterface on top of maxController, which supplies the platform, feature
 * settings and Amazon eligibility; bannerController adjusts banner placement after loads and
 * position changes.
 */
class MaxDoubleBanners(
    val maxController: MaxController,
    val bannerController: BannerController
) : DoubleBannersInterface {
    /**
     * Number of units beyond the first two that the scheduled initializer may still set up; set to
     * maxBannerAdUnits minus 2 when multiple banners are on, otherwise 0, and lowered by one on
     * each scheduled success. Volatile because scheduled tasks read and write it.
     */
    @Volatile
    private var additionalAdUnits = 0

    /**
     * Scheduled attempts made since the last successful init; it sets the backoff delay, appears
     * in tracking strings and returns to 0 after a success.
     */
    @Volatile
    private var initRetryCount = 0

    /**
     * Loads deferred while the app is paused. Insertion order is kept so they replay in the order
     * they arrived, and an identical request added twice is held once because the entries are data
     * class values.
     */
    private val bannerRequestsPaused: MutableSet<PausedBannerRequest> = LinkedHashSet()

    init {
        // Registers this object as the DoubleBannersInterface of the double-banners feature
        // controller as soon as it is constructed.
        maxController.maxFeatureControllerInstance.doubleBanners.setDoubleBannersInterface(this)
    }

    private fun createBannerAdUnit(name: String, adUnitId: String?): AdUnitBanner? {
        Logger.d("Feature:", "doubleBanners: createBannerAdUnit: name - " + name + " adUnitId - " + adUnitId)
        // The check is case-sensitive against "banner", so "banner_2" passes while "BANNER_2" or
        // "inter_0" returns null.
        if (!MediationUtil.isValidString(name) || !name.contains("BANNER".lowercase())) return null

        if (!MediationUtil.isValidString(adUnitId)) return null

        return AdUnitBanner(
            name,
            2,
            2,
            adUnitId!!,
            "banner",
            1
        )
    }

    /**
     * Read from the platform on every access rather than cached here; values may be null.
     */
    val nameToAdUnitMap: HashMap<String, AdUnitBanner?>
        get() = maxController.maxPlatform.getBannerNameToAdUnitMap()

    /**
     * Looks in the platform's map first, then asks the decision maker for a unit of that name, and
     * accepts its answer only if it is an AdUnitBanner. A unit found the second way is not yet in
     * the map; initialiseAdUnit writes it in.
     */
    fun getAdUnitForName(name: String): AdUnitBanner? {
        val bannerAdUnit = getAdUnitForNameInternal(name)

        if (bannerAdUnit != null) return bannerAdUnit

        val decisionMaker = AdmonMediation.instance.mediation.decisionMaker
        val adUnit = decisionMaker?.getAdUnitForAdUnitName(name)

        if (adUnit is AdUnitBanner) return adUnit

        return null
    }

    /**
     * Example: with multiple banners on and maxBannerAdUnits 5, additionalAdUnits becomes 3 and
     * maxAdUnitsToCheck 5; with the feature off they are 0 and 2.
     */
    override fun initialiseAdUnits() {
        val adUnits = getFirst2BannerAdUnits()
        val multipleBannerEnabled = maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled
        additionalAdUnits = if (multipleBannerEnabled)
            maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits - 2 else 0
        val maxAdUnitsToCheck =
            if (maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits else 2

        MediationHealth.checkInitialization("BANNER")
        // Each of the up to two start units is set up with a view and tracked as "success" with a
        // retry field of "count@0@memory", since no delay applies here.
        for (adUnit in adUnits) {
            initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)
            val unitCounts = maxAdUnitsToCheck.toString() + "@" + numberOfAdUnitsInitialised
            val retryInfo = initRetryCount.toString() + "@0@" + DeviceUtil.getAvailableMemory()
            val adUnitInfo = adUnit.adUnitId + "@" + adUnit.name
            AdmonMediation.instance.mediation.trackAd(
                "banner", "ad_unit_init", unitCounts,
                "success", retryInfo, adUnitInfo
            )
        }

        // The scheduled initializer starts 30000 ms later; if scheduling fails it is only logged
        // and no further units are set up.
        ExecutorUtil.scheduleTask(
            {
                scheduleBannerAdUnitInitializer()
            },
            30000L,
            { e -> Logger.e("Mediation: Max:", "Could not schedule initialization", e) })
    }

    /**
     * Missing names are skipped, so the list can hold zero, one or two units.
     */
    private fun getFirst2BannerAdUnits(): List<AdUnitBanner> {
        val adUnit1 = getAdUnitForName("BANNER".lowercase() + "_" + 0)
        val adUnit2 = getAdUnitForName("BANNER".lowercase() + "_" + 1)
        val adUnits: MutableList<AdUnitBanner> = ArrayList()
        if (adUnit1 != null) adUnits.add(adUnit1)
        if (adUnit2 != null) adUnits.add(adUnit2)
        return adUnits
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Called before validation, so it also sees invalid input.
        MediationHealth.checkAdUnitsComputed(placementName, adUnitIds)
        if (!MediationUtil.isValidString(placementName) || !MediationUtil.isValidList(
                adUnitIds
            )
        ) {
            Logger.e(
                "Feature:",
                "doubleBanners: parameter name not valid for multiple banner in updateAdUnit"
            )
            return
        }
        Logger.d("Feature:", "doubleBanners: updateAdUnit " + adUnitIds)
        // With fewer than two ids, no unit is changed.
        if (adUnitIds.size < 2) {
            Logger.w("Feature:", "doubleBanners: less than 2 adUnits in config")
            return
        }
        // Each id is paired with its index and no view is created. Example: "BANNER" with ids a,
        // b, c gives banner_0=a, banner_1=b, banner_2=c. A name that does not contain "banner" can
        // only update a unit that already exists.
        for (i in adUnitIds.indices) {
            initialiseAdUnit(placementName.lowercase() + "_" + i, adUnitIds[i], false)
        }
    }

    private fun getAdUnitForNameInternal(name: String): AdUnitBanner? {
        return maxController.maxPlatform.getBannerAdUnitForName(name)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return maxController.maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return maxController.maxPlatform.getBannerNameForAdUnitId(adUnitId)
    }

    /**
     * The platform's choice of a unit still lacking a view is the next candidate for the scheduled
     * initializer.
     */
    private fun getAdUnitWithNullAdView(): AdUnitBanner? {
        return maxController.maxPlatform.getBannerAdUnitWithNullAdView()
    }

    private fun getCPMDataForAllAdUnits(): String {
        val loadedAdUnits = StringBuilder()
        val banners = nameToAdUnitMap
        for (banner in banners.values) {
            if (banner != null && banner.loaded) {
                loadedAdUnits.append(banner.revenue)
                loadedAdUnits.append("@")
            }
        }
        var loadedAdUnitsToTrack = ""
        if (loadedAdUnits.isNotEmpty()) loadedAdUnitsToTrack =
            loadedAdUnits.substring(0, loadedAdUnits.length - 1)
        return loadedAdUnitsToTrack
    }

    /**
     * An existing unit just receives the new id and is written back. Only a newly created unit is
     * also recorded in the id-to-name map. With createView set, the view is created and the
     * feature controller's checkAndLoad is asked to load it.
     */
    private fun initialiseAdUnit(bannerName: String, bannerAdUnitId: String, createView: Boolean) {
        Logger.d(
            "Feature:",
            "doubleBanners: initialiseAdUnit: bannerName - " + bannerName + " bannerAdUnitId - " + bannerAdUnitId + " view - " + createView
        )
        var bannerAdUnit = getAdUnitForName(bannerName)
        if (bannerAdUnit == null) {
            bannerAdUnit = createBannerAdUnit(bannerName, bannerAdUnitId)
            if (bannerAdUnit == null) {
                Logger.w("Feature:", "doubleBanners: Banner could not assign ad unit Id");
                return
            }
            // A new unit is stored under its name and its id is mapped to that name, so lookups
            // both by name and by id can find it afterwards.
            updateNameToAdUnitMap(bannerName, bannerAdUnit)
            updateAdUnitIdToNameMap(bannerAdUnitId, bannerName)
        } else {
            bannerAdUnit.adUnitId = bannerAdUnitId
            updateNameToAdUnitMap(bannerName, bannerAdUnit)
        }

        Logger.d(
            "Feature:",
            "doubleBanners: init logic: initialiseAdUnit adUnit - " + bannerAdUnit.getJSONObject() + " createView - " + createView
        )

        // True for the two start units and for units from the scheduled initializer; false for ids
        // from updateAdUnit.
        if (createView) {
            createBannerAdView(bannerAdUnit, false)
            maxController.maxFeatureControllerInstance.doubleBanners.checkAndLoad(
                bannerAdUnitId,
                false,
                ""
            )
            Logger.d("Feature:", "doubleBanners: init logic: scheduleBannerAdUnitInitializer");
        }
    }

    val numberOfAdUnitsInitialised: Int
        get() = maxController.maxPlatform.getBannerNumberOfAdUnitsInitialised()

    /**
     * Counts non-null units whose loaded flag is set; used for the price threshold and for
     * tracking strings.
     */
    private fun getNumberOfAdUnitsLoaded(): Int {
        var adUnitsLoaded = 0
        val banners = nameToAdUnitMap
        for (banner in banners.values) {
            if (banner != null && banner.loaded) adUnitsLoaded++
        }
        return adUnitsLoaded
    }

    override val bannerRefreshInterval: Int
        get() = maxController.maxFeatureControllerInstance.multipleBanner.refreshInterval

    override val bannerReloadInterval: Int
        get() = maxController.maxFeatureControllerInstance.multipleBanner.reloadInterval

    /**
     * Both conditions must hold: the double-banners controller must report eligibility and the
     * multiple-banner feature must be on.
     */
    override fun getIsUserEligibleForMultipleBanners(): Boolean {
        return (maxController.maxFeatureControllerInstance.doubleBanners.getIsMultipleBannersEligible() &&
                maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled)
    }

    private fun scheduleBannerAdUnitInitializer() {
        // When the user is not eligible, the chain ends at once with a "completed" event.
        if (!getIsUserEligibleForMultipleBanners()) {
            val unitInfo =
                maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits.toString() + "@" + numberOfAdUnitsInitialised

            TrackingManager.instance.track(
                "ad_tracking_max", "banner", "ad_unit_init", unitInfo,
                "completed", "", ""
            )
            return
        }

        // The delay below uses the retry count before this call raises it: 0 gives 0 ms, 1 gives
        // 10000, 2 gives 20000, 3 gives 40000, 4 gives 80000, and 5 or more stays at 160000.
        Logger.d("Feature:", "doubleBanners: scheduleBannerAdUnitInitializer")

        // Exponential backoff: 10s doubled per retry, capped at 160s
        val delay = if (initRetryCount == 0) 0L else (Math.min(
            160.0,
            (10 * Math.pow(
                2.0, (initRetryCount - 1).toDouble()
            ))
        ) * 1000).toLong()

        Logger.d(
            "Feature:",
            "doubleBanners: init logic: maxBannerAdUnitsAllowed: " + additionalAdUnits + " delayMillis: " + delay
        )

        // unitInfo is built now, so the events fired inside the task report the number of
        // initialised units as it was at scheduling time.
        val adUnit = getAdUnitWithNullAdView()
        val unitInfo =
            maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits.toString() + "@" + numberOfAdUnitsInitialised
        // The chain goes on only while slots remain and the platform has a unit without a view.
        // The count is raised before scheduling, so retryInfo inside the task shows the raised
        // value.
        if (additionalAdUnits > 0 && adUnit != null) {
            initRetryCount++
            ExecutorUtil.scheduleTask({
                val memory = DeviceUtil.getAvailableMemory()
                val memoryNeeded = maxController.maxFeatureControllerInstance.multipleBanner.minMemoryAvailable
                val retryInfo = initRetryCount.toString() + "@" + delay + "@" + memory
                val adUnitInfo = adUnit.adUnitId + "@" + adUnit.name
                Logger.d("Feature:", "doubleBanners: init logic: availableMemory: $memory $memoryNeeded")
                // A memoryNeeded of -1 turns the check off; otherwise free memory must be strictly
                // greater. Example: 150 available against 200 needed fires "fail" and leaves the
                // count raised, so the next try waits longer.
                if (!(memoryNeeded == -1 || memory > memoryNeeded)) {
                    TrackingManager.instance.track(
                        "ad_tracking_max",
                        "banner",
                        "ad_unit_init",
                        unitInfo,
                        "fail",
                        retryInfo,
                        adUnitInfo
                    )
                } else {
                    Logger.d("Feature:", "doubleBanners: init logic")
                    initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)
                    TrackingManager.instance.track(
                        "ad_tracking_max",
                        "banner", "ad_unit_init", unitInfo,
                        "success", retryInfo, adUnitInfo
                    )
                    // A success uses up one slot and resets the backoff, so the next candidate is
                    // tried with no delay.
                    additionalAdUnits--
                    initRetryCount = 0
                }
                // Every run, whether it failed or succeeded, schedules the next one. The chain
                // stops only when eligibility is lost, no slots remain or no unit lacks a view.
                scheduleBannerAdUnitInitializer()
            }, delay) { exception ->
                Logger.d("Feature:", "doubleBanners: exception while scheduling banner init retry $exception")
            }
        } else {
            Logger.d("Feature:", "doubleBanners: init logic: init completed for all adUnits")
            TrackingManager.instance.track(
                "ad_tracking_max", "banner", "ad_unit_init", unitInfo,
                "completed", "", ""
            )
        }
    }

    /**
     * Flutter units are looked up by id on the platform's own store, not in the name map.
     */
    override fun getFlutterBannerAdUnit(adUnitId: String): AdUnitBanner? {
        return maxController.maxPlatform.getFlutterAdUnit(adUnitId)
    }

    /**
     * Returns false when the request is deferred or the platform rejects the load; otherwise it
     * returns the platform's result after optional price setting and tracking.
     */
    override fun loadBanner(
        adUnit: AdUnitBanner,
        forceSetCeil: Boolean,
        requestReason: String,
        isFlutterAd: Boolean
    ): Boolean {
        val tag = if (isFlutterAd) "MaxDoubleFlutterBanners" else "MaxDoubleBanners"
        // Only eligible users are deferred. Their request is queued for handleBannerLoadResume,
        // while other users' requests go ahead even in the background.
        if (AdmonMediation.instance.applicationData.appPause && getIsUserEligibleForMultipleBanners()) {
            Logger.d("Feature:", "$tag: Pausing the request since app in background " + adUnit.adUnitId)
            bannerRequestsPaused.add(
                PausedBannerRequest(
                    adUnit.adUnitId,
                    forceSetCeil,
                    requestReason,
                    isFlutterAd
                )
            )
            return false
        }

        // Prices are applied only when the price-ceiling feature is on; otherwise the unit's
        // current prices stay as they are.
        if (maxController.maxFeatureControllerInstance.priceCeilingBanner.isFeatureEnabled()) {
            val cpmCeilToSet =
                maxController.maxFeatureControllerInstance.priceCeilingBanner.getCpmCeilToSet()
            val cpmFloorToSet =
                maxController.maxFeatureControllerInstance.priceCeilingBanner.getCpmFloorToSet()
            val adUnitsLoaded = getNumberOfAdUnitsLoaded()
            val bannerThreshold =
                maxController.maxFeatureControllerInstance.multipleBanner.bannerThreshold

            if (maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
                Logger.d(
                    "Feature:",
                    "$tag: Call to set price data for multiple banners: $adUnitsLoaded $bannerThreshold $forceSetCeil $cpmCeilToSet $cpmFloorToSet"
                )

                var ceilSet = false
                var floorSet = false

                // Example: with bannerThreshold 2 and one unit loaded, the ceiling is set with an
                // empty floor. With two loaded and no force, the floor is set with an empty
                // ceiling. If the chosen value is not a valid string, nothing is set and nothing
                // is tracked.
                if (adUnitsLoaded < bannerThreshold || forceSetCeil) {
                    if (MediationUtil.isValidString(cpmCeilToSet)) {
                        setDynamicBidForAdView(adUnit, cpmCeilToSet, "", isFlutterAd)
                        ceilSet = true
                    }
                } else {
                    if (MediationUtil.isValidString(cpmFloorToSet)) {
                        setDynamicBidForAdView(adUnit, "", cpmFloorToSet, isFlutterAd)
                        floorSet = true
                    }
                }

                // The unit's cpmCeil and cpmFloor show the new values only if the platform
                // accepted them in setDynamicBidForAdView.
                if (ceilSet || floorSet) {
                    val unitData = getNumberOfAdUnitsLoaded().toString() + "@" + numberOfAdUnitsInitialised
                    val adUnitData = adUnit.cpmCeil.toString() + "@" + adUnit.cpmFloor
                    val allAdUnitsData = getCPMDataForAllAdUnits()
                    val adUnitInfo = adUnit.adUnitId + "@" + adUnit.name

                    AdmonMediation.instance.mediation.trackAd(
                        "banner", "pcf_set", unitData,
                        adUnitData, allAdUnitsData, adUnitInfo
                    )
                }
            } else {
                Logger.d(
                    "Feature:",
                    "$tag: Call to set price data for normal banners: $cpmCeilToSet"
                )
                // Normal banners get only the ceiling, with "-1" passed as the floor.
                if (MediationUtil.isValidString(cpmCeilToSet)) setDynamicBidForAdView(
                    adUnit,
                    cpmCeilToSet,
                    "-1",
                    isFlutterAd
                )
            }
        }

        // UID tokens are pushed to the networks before each load.
        AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()

        val loadSuccess = maxController.maxPlatform.bannerLoad(
            adUnit,
            maxController.maxAmazon.isBannerEligible, true, isFlutterAd
        )
        // A rejected load is tracked as "request_fail" and skips the request event.
        if (!loadSuccess) {
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit, "request_fail", "",
                "", ""
            )
            return false
        }

        // Only the fraction of requests chosen by the tracking sampler is reported, as
        // "ceil@floor@loaded@initialised".
        if (AdmonMediation.instance.featureController.bannerRequestTrackingFraction.shouldFireTracking()) {
            val unitsData = adUnit.cpmCeil.toString() + "@" +
                    adUnit.cpmFloor + "@" + getNumberOfAdUnitsLoaded() + "@" + numberOfAdUnitsInitialised

            val adUnitData = adUnit.adUnitId + "@" + adUnit.name

            AdmonMediation.instance.mediation.trackAd(
                "banner",
                "request",
                AdmonMediation.instance.applicationData.screen, adUnit.requestCount.toString(),
                unitsData, adUnitData
            )
        }

        return loadSuccess
    }

    /**
     * Takes the smallest time since load across the mapped units, which means the most recent
     * load; Long.MAX_VALUE when the map has no non-null unit.
     */
    val adTimeSinceLoad: Long
        get() {
            var adTimeSinceLoad = Long.MAX_VALUE
            val banners = nameToAdUnitMap
            for (banner in banners.values) {
                if (banner != null && adTimeSinceLoad > banner.adTimeSinceLoad) adTimeSinceLoad =
                    banner.adTimeSinceLoad
            }
            return adTimeSinceLoad
        }

    /**
     * The hidden event is always tracked. With confirmed click on, the overlay at the unit's
     * position is hidden whether or not it was showing.
     */
    override fun hideBanner(adUnit: AdUnitBanner, isFlutterAd: Boolean) {
        val multipleBannerEligible = getIsUserEligibleForMultipleBanners()
        maxController.maxPlatform.bannerHide(adUnit, isFlutterAd, multipleBannerEligible)

        AdmonMediation.instance.mediation.trackAd(
            "banner", "hidden",
            AdmonMediation.instance.applicationData.screen, "", "", adUnit.adUnitId
        )

        // Hide the overlay when confirmed click is enabled
        if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled()) {
            maxController.maxPlatform.bannerHideOverlay(isFlutterAd, adUnit.position)
        }
    }

    override fun showBanner(adUnit: AdUnitBanner, isFlutterAd: Boolean, position: String, shouldTrackShow: Boolean) {
        if (shouldTrackShow) AdmonMediation.instance.mediation.trackAd(
            "banner",
            "show", AdmonMediation.instance.applicationData.screen,
            "", "", adUnit.adUnitId
        )

        // The reload interval is reported only for eligible users; -1 otherwise. The strings
        // follow "screen@interval@requests@position" and "sinceLoad@sinceView@views".
        val screenRefreshRate = if (getIsUserEligibleForMultipleBanners())
            maxController.maxFeatureControllerInstance.doubleBanners.getReloadInterval() else
            -1
        val unitInformation =
            AdmonMediation.instance.applicationData.screen + "@" + screenRefreshRate + "@" + adUnit.requestCount + "@" + position
        val timeInformation =
            adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView + "@" + adUnit.viewCount
        val adUnitInformation = adUnit.adUnitId + "@" + adUnit.name

        AdmonMediation.instance.mediation.trackAd(
            "banner", "view",
            unitInformation, timeInformation, adUnit.loadedNetwork, adUnitInformation
        )

        // Show the banner, then the overlay if confirmed click allows it
        maxController.maxPlatform.bannerShow(
            adUnit,
            getIsUserEligibleForMultipleBanners(),
            isFlutterAd,
            position
        )

        // The overlay is shown only when confirmed click is on and reports it active for this
        // network and unit. Otherwise it is hidden explicitly, so an overlay left from an earlier
        // show at this position is cleared.
        if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled() &&
            maxController.maxFeatureControllerInstance.confirmedClick.isBannerOverlayActive(
                adUnit.loadedNetwork,
                adUnit.adUnitId
            )
        ) {
            maxController.maxPlatform.bannerShowOverlay(isFlutterAd, position)
        } else {
            maxController.maxPlatform.bannerHideOverlay(isFlutterAd, position)
        }
    }

    /**
     * The unit's stored ceiling and floor change only when the platform reports the bids updated,
     * so they match what was set on the view. An empty string marks the side not being set.
     */
    private fun setDynamicBidForAdView(
        adUnit: AdUnitBanner,
        cpmCeil: String,
        cpmFloor: String,
        isFlutterAd: Boolean = false
    ) {
        val updated = maxController.maxPlatform
            .bannerSetDynamicBids(adUnit, cpmCeil, cpmFloor, true, isFlutterAd)
        if (updated) {
            adUnit.cpmCeil = cpmCeil
            adUnit.cpmFloor = cpmFloor
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * Null and Flutter units are never written to the name map; Flutter units are looked up
     * through getFlutterAdUnit instead.
     */
    fun updateNameToAdUnitMap(name: String, updatedAdUnit: AdUnitBanner?) {
        if (updatedAdUnit != null && !updatedAdUnit.isFlutterBanner) maxController.maxPlatform
            .updateBannerNameToAdUnitMap(name, updatedAdUnit)
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        maxController.maxPlatform.updateBannerAdUnitIdToNameMap(adUnitId, name)
    }

    /**
     * The confirmed-click flag is passed through so the platform can build the view for that
     * feature.
     */
    override fun createBannerAdView(adUnit: AdUnitBanner, isFlutterAd: Boolean) {
        val confirmedClickEnabled =
            maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled()
        maxController.maxPlatform.bannerCreateAdView(
            adUnit,
            confirmedClickEnabled,
            isFlutterAd,
            true
        )
    }

    /**
     * Records the ceiling the price feature would set now as the unit's post-impression ceiling.
     */
    fun onAdRevenuePaid(ad: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e("Feature:", "doubleBanners: adUnit not present for banner in onAdRevenuePaid")
            return
        }

        adUnit.cpmCeilPostImpression = maxController.maxFeatureControllerInstance.priceCeilingBanner.getCpmCeilToSet()
    }

    /**
     * Unknown ids and non-banner units are ignored. Otherwise the unit is marked not loaded with
     * zero revenue, its retry count is raised, and it is written back to the map.
     */
    fun onAdLoadFailed(adUnitIdentifier: String, error: String) {
        val adUnit: AdUnitBanner = getAdUnitForAdUnitId(adUnitIdentifier) as? AdUnitBanner ?: return
        Logger.d("Feature:", "doubleBanners: didFailToLoadAd: $adUnitIdentifier $error")
        adUnit.revenue = 0.0
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.incRetryCount()

        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Flutter units are found by ad unit id and others by placement name; an unmatched ad is
     * dropped before any state change or tracking.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        val isFlutterAd = ad.isFlutterBanner
        val tag = if (isFlutterAd) "MaxDoubleFlutterBanners" else "MaxDoubleBanners"
        Logger.d(
            "Feature:",
            "$tag: didLoadAd: " + ad.adUnitId + " " + ad.placement + " " + ad.revenue
        )


        val adUnit: AdUnitBanner? =
            if (isFlutterAd) getFlutterBannerAdUnit(ad.adUnitId) else getAdUnitForName(
                ad.placement
            )
        if (adUnit == null) return

        adUnit.loaded = true
        adUnit.loadInProgress = false
        adUnit.revenue = ad.revenue
        adUnit.loadedNetwork = ad.networkName
        adUnit.networkPlacement = ad.networkPlacement
        adUnit.waterFallName = ad.waterfallName ?: ""
        adUnit.creativeId = ad.adReviewCreativeId ?: ""
        adUnit.setLoadTimeStamp()
        adUnit.resetRetryCount()

        updateNameToAdUnitMap(adUnit.name, adUnit)

        val unitsInfo =
            AdmonMediation.instance.applicationData.screen + "@" + getNumberOfAdUnitsLoaded() + "@" + numberOfAdUnitsInitialised
        val timeToLoad =
            (adUnit.adTimeSinceRequest).toString() + "@" + adUnit.adTimeSinceLoad + "@" + adUnit.requestCount
        // Revenue is reported per thousand with six decimals. Example: 0.0015 becomes "1.500000".
        val revenueNetwork =
            ad.networkName + "@" + MediationUtil.formatStringDouble(ad.revenue * 1000, "%.6f")
        val adUnitInfo = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.instance.mediation.trackAd(
            "banner", "load", unitsInfo,
            timeToLoad, revenueNetwork, adUnitInfo
        )

        bannerController.handleBannerPositionOnAdLoad(
            maxController.maxPlatform,
            adUnit,
            ad,
            isFlutterAd
        )

        // Non-Flutter banners are hidden right after loading, so they appear only through
        // showBanner. For eligible users, auto refresh is also stopped until the next show.
        if (!isFlutterAd) {
            // hide non flutter banner ad views
            maxController.maxPlatform.bannerHide(adUnit)
            if (getIsUserEligibleForMultipleBanners()) {
                // Stop auto refresh until the banner is shown again
                maxController.maxPlatform.bannerStopAutoRefresh(adUnit)
            }
        }

        // The load is reported to the single mediation decision maker under "BANNER".
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded("BANNER")
    }

    fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        Logger.d(
            "Mediation: Max: Feature:",
            "mediation log: max: double banners: didFailToDisplayAd: " + ad.adUnitId
        )
        // Unlike the click, expand and collapse callbacks, this one requires the decision maker to
        // be present.
        val singleDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!

        singleDecisionMaker.onAdDisplayFailed("BANNER", error)
    }

    fun onAdClicked(ad: MaxAdInfo) {
        Logger.d("Feature:", "doubleBanners: didClickAd: " + ad.adUnitId)

        // When no decision maker exists, the click is only logged.
        val singleDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker
        singleDecisionMaker?.onAdClicked("BANNER")
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        Logger.d("Feature:", "doubleBanners: didExpandAd: " + ad.adUnitId)
        val singleDecisionMaker: SingleMediationDecisionMaker? =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker

        singleDecisionMaker?.onAdExpanded("BANNER")
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        Logger.d("Feature:", "doubleBanners: didCollapseAd: " + ad.adUnitId);
        val singleDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker
        singleDecisionMaker?.onAdCollapsed("BANNER")
    }

    /**
     * Only logs; view tracking is done in showBanner.
     */
    fun onAdShown(ad: MaxAdInfo) {
        Logger.d("Feature:", "doubleBanners: didDisplayAd: " + ad.adUnitId);
    }

    /**
     * Resets the same state as onAdLoadFailed but does not write back to the map, matching
     * updateNameToAdUnitMap's skip of Flutter units.
     */
    fun onFlutterAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Feature:", "MaxDoubleFlutterBanners: Banner load failed $adUnitId - $error")
        val adUnit = getFlutterBannerAdUnit(adUnitId)
        if (adUnit == null) {
            Logger.e(
                "Feature:",
                "MaxDoubleFlutterBanners: adUnit not present for flutter banner in onAdLoadFailed $adUnitId"
            )
            return;
        }

        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0
        adUnit.incRetryCount()
    }

    fun handleBannerLoadResume() {
        // For users who are not eligible, the queue is left untouched.
        if (!getIsUserEligibleForMultipleBanners()) return
        val iterator = bannerRequestsPaused.iterator()
        while (iterator.hasNext()) {
            val request = iterator.next()
            val adUnitId = request.adUnitId
            Logger.d("Feature:", "doubleBanners: Resuming paused request $adUnitId")
            // Each request is replayed only if its unit still resolves to an AdUnitBanner. Either
            // way it is removed, so a request is tried at most once per resume.
            if (adUnitId != null) {
                val adUnit =
                    if (request.isFlutterAd) getFlutterBannerAdUnit(adUnitId) else getAdUnitForAdUnitId(
                        adUnitId
                    )
                if (adUnit is AdUnitBanner) {
                    loadBanner(adUnit, request.forceSetCeil, request.requestReason, request.isFlutterAd)
                }
            }
            iterator.remove()
        }
    }

    override fun changeBannersPosition(isFlutterAd: Boolean, isTop: Boolean) {
        // Null entries are skipped. Each unit is moved on the platform first, then
        // bannerController adjusts it for the new side.
        for (adUnit in nameToAdUnitMap.values) {
            if (adUnit == null) continue

            maxController.maxPlatform.bannerChangePosition(adUnit, isFlutterAd, isTop)
            bannerController.handleBannerPositionOnChange(
                maxController.maxPlatform,
                adUnit,
                isTop
            )
        }
    }

    /**
     * Holds the arguments of a deferred loadBanner call except the unit itself, which is looked up
     * again by id on resume so the current object is used.
     */
    private data class PausedBannerRequest(
        val adUnitId: String?,
        val forceSetCeil: Boolean,
        val requestReason: String,
        val isFlutterAd: Boolean
    )
}
