/*
 * Runs the single MAX banner placement "BANNER" and an optional Flutter banner that shares its ad
 * unit id, and can make the main banner compete against a Prebid banner. Ad units live in
 * maxPlatform's maps, so each change made here is written back through updateNameToAdUnitMap.
 * initialize creates the view and sends the first load. show and hide record the wanted visibility
 * in shouldShow or shouldShowFlutterBanner and then act, and onAdLoaded uses those flags to decide
 * what to do with a new ad. Once initPrebidBannerHandler has run, main-banner loads go through
 * handleAdLoaded, compareAndShow and showSource, which put the higher-revenue source on screen and
 * restart a refresh timer. show, hide and changePosition do nothing until initialize has finished.
 */
package `in`.mellavo.admon.mediation.max.model.banner.singleBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MaxPlatform
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.banner.BannerController
import `in`.mellavo.admon.mediation.max.model.banner.prebid.PrebidBannerHandler
import `in`.mellavo.admon.mediation.max.model.banner.prebid.PrebidBannerHost
import `in`.mellavo.admon.model.BannerAdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job

/**
 * Tracks two variants, the main banner and the Flutter banner. The Flutter ad unit is always found
 * through the main unit's adUnitId, so the main "BANNER" unit must exist before a Flutter banner
 * can load, show or hide.
 */
class MaxBanners(maxController: MaxController, val bannerController: BannerController) :
    BannerAdModelInterface, PrebidBannerHost {

    /**
     * Set only by initPrebidBannerHandler. While true, show, hide and onAdLoaded handle the main
     * banner through the revenue comparison instead of showing MAX directly.
     */
    private var isPrebidSourceActive = false
    /**
     * Receives this instance as its PrebidBannerHost; showSource and hide drive its view.
     */
    internal val prebidBannerHandler = PrebidBannerHandler(this)

    /**
     * Becomes true only as the last step of initialize; show, hide and changePosition return early
     * before that.
     */
    private var isInitialized = false
    /**
     * Starts true, so the first successful path through show fires the "show" tracking event; hide
     * sets it back to true.
     */
    private var isHidden = true
    /**
     * Position-sync flags read by shouldSyncBannerPosition; changePosition sets exactly one of
     * them.
     */
    private var isPrimaryBannerPositionChanged = false
    private var isSecondaryBannerPositionChanged = false
    /**
     * Wanted visibility of the Flutter banner; after a successful load request, load hides the
     * Flutter view while this is false.
     */
    private var shouldShowFlutterBanner = false
    private var placementScreen: String = ""

    // source currently displayed: 1 = MAX, 6 = Prebid, -1 = none
    @Volatile
    private var sourceInView = -1

    private var maxController = maxController

    /**
     * Read through to maxPlatform each time, so this class keeps no copy of the map.
     */
    override val nameToAdUnitMap: HashMap<String, AdUnitBanner?>
        get() = maxController.maxPlatform.getBannerNameToAdUnitMap()

    /**
     * Fixed at 1, since createBannerAdUnit only builds the "BANNER" unit.
     */
    override val numberOfAdUnitsInitialised: Int
        get() = 1

    /**
     * Wanted visibility of the main banner, set by show and hide and read by the refresh task
     * scheduled in startRefreshTimer.
     */
    @Volatile
    override var shouldShow: Boolean = false
        private set

    /**
     * Job of the pending refresh, replaced on every startRefreshTimer and cleared by
     * cancelRefreshTimer.
     */
    private var refreshTimerJob: Job? = null

    /**
     * Get banner object for Flutter adUnitId
     * @param adUnitId Flutter banner adUnitId
     * @return AdUnitBanner Object
     */
    override fun getFlutterBannerAdUnit(adUnitId: String): AdUnitBanner? {
        return maxController.maxPlatform.getFlutterAdUnit(adUnitId)
    }

    /**
     * Flutter units come from their own lookup and never enter the banner maps, so the flag must
     * choose the source; onAdLoaded relies on this.
     */
    fun getAdUnitForAdUnitId(adUnitId: String, isFlutterBanner: Boolean): AdUnit? {
        if (isFlutterBanner) return maxController.maxPlatform.getFlutterAdUnit(adUnitId)
        return maxController.maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
    }

    /**
     * Create Banner Ad View
     * @param adUnit banner ad unit
     */
    private fun createBannerAdView(adUnit: AdUnitBanner?) {
        Logger.d("Mediation: Max:", "MaxBanners: createBannerAdView: adUnit - $adUnit")
        if (adUnit == null)
            return
        // The confirmed-click flag is passed on so the platform can set up the view for it.
        val isConfirmedClick = maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled()
        maxController.maxPlatform.bannerCreateAdView(adUnit,isConfirmedClick)


    }

    private fun getAdUnitForName(name: String): AdUnitBanner? {
        return maxController.maxPlatform.getBannerAdUnitForName(name)
    }

    /**
     * Update Banner Name to AdUnit Map
     * @param name banner name
     * @param adUnit AdUnitBanner
     */
    override fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?) {
        // Flutter units are skipped, so changes to them are not stored in the name map.
        if (adUnit != null && !adUnit.isFlutterBanner) {
            maxController.maxPlatform.updateBannerNameToAdUnitMap(name, adUnit)
        }
    }

    /**
     * Update Ad Unit Id to Name Map
     * @param adUnitId Max adUnit Id
     * @param name banner name
     */
    override fun registerAdUnitIdToName(adUnitId: String, name: String) {
        return maxController.maxPlatform.updateBannerAdUnitIdToNameMap(adUnitId, name)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        return maxController.maxPlatform.updateBannerAdUnitIdToNameMap(adUnitId, name)
    }

    /**
     * Init Banner and create Ad Unit Object
     */
    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxBanners: initialize")
        // Uses the unit that updateAdUnit may already have registered, and only builds one if it
        // is missing.
        var adUnit = getAdUnitForName("BANNER")
        if (adUnit == null) {  //adUnit null till initialize
            Logger.w(
                "Mediation: Max:",
                "MaxBanners: adUnit not created till initialize"
            )
            // Fallback with no ad unit id. If it yields null, initialization stops and
            // isInitialized stays false, so show and hide keep returning false.
            adUnit = createBannerAdUnit("BANNER", null)
            if (adUnit == null) {
                Logger.w(
                    "Mediation: Max:",
                    "MaxBanners: Could not initialize banners"
                )
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
        }
        createBannerAdView(adUnit)
        load("BANNER", false)
        // Tracking fields are '@'-joined; cpm becomes "0@0@<available memory>" and id
        // "<adUnitId>@BANNER".
        val cpm = "0@0@" + DeviceUtil.getAvailableMemory()
        val id = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.instance.mediation.trackAd(
            "banner",
            "ad_unit_init",
            "1@1", "success", cpm, id
        )
        AdmonMediation.instance.mediation.trackAd(
            "banner",
            "ad_unit_init",
            "1@1", "completed", "", ""
        )
        MediationHealth.checkInitialization("BANNER")
        // Set last, after the view exists and the first load has been requested, so show never
        // runs on a unit without a view.
        isInitialized = true
    }

    override fun onPrebidAdLoaded(adUnit: AdUnitBanner) {
        // Prebid loads use source code 6 and always count as the main banner, never as Flutter.
        handleAdLoaded(6, false)
    }

    /**
     * Decides whether a fresh load from a source may replace what is on screen. A load from the
     * other source is ignored until refreshInterval has passed since bannerShownAt; the refresh
     * timer's compareAndShow takes it into account later. Example: interval 30, bannerShownAt 100,
     * and a MAX load at timestamp 120 while Prebid is in view: 120 < 130, so it returns.
     */
    private fun handleAdLoaded(source: Int, isFlutterBanner: Boolean) {
        Logger.d("Mediation: Max:", "MaxBanners: Prebid: onAdLoaded source=$source sourceInView=$sourceInView shouldShow=$shouldShow")
        if (!shouldShow) return
        val refreshInterval = AdmonMediation.instance.featureController.prebidManager?.prebidRuntimes?.refreshInterval ?: 0
        if (sourceInView != source && refreshInterval > 0 && MediationUtil.getCurrentTimestamp() < (bannerShownAt + refreshInterval)) return
        // The same source reloaded, so the pending refresh is dropped; compareAndShow starts a new
        // one.
        if (sourceInView == source) cancelRefreshTimer()
        compareAndShow(isFlutterBanner)
    }

    /**
     * Picks the winner between the "BANNER" unit and the "prebid_banner_a" unit by revenue.
     */
    private fun compareAndShow(isFlutterBanner: Boolean) {
        try {
            if (!shouldShow) return
            val maxAdUnit = getAdUnitForName("BANNER")
            val prebidAdUnit = getAdUnitForName("prebid_banner_a")
            val maxLoaded = maxAdUnit?.loaded == true
            val prebidLoaded = prebidAdUnit?.loaded == true
            // With neither loaded, nothing is shown and the refresh timer is not restarted.
            if (!maxLoaded && !prebidLoaded) return
            // An unloaded side gets -1.0 so any loaded side beats it, and a loaded unit with null
            // revenue counts as 0.0.
            val maxRevenue = if (maxLoaded) maxAdUnit?.revenue ?: 0.0 else -1.0
            val prebidRevenue = if (prebidLoaded) prebidAdUnit?.revenue ?: 0.0 else -1.0
            // A Flutter game activity forces MAX. Otherwise the strict < hands ties to Prebid.
            // Examples: max 0.002 and prebid 0.003 gives 6; both 0.002 gives 6; only MAX loaded
            // gives prebid -1.0 < max, so 1; only Prebid loaded gives 6.
            val winningSource = if (AdmonMediation.instance.admonConfig.isGameOnFlutterActivity || prebidRevenue < maxRevenue) 1 else 6
            Logger.d("Mediation: Max:", "MaxBanners: compareAndShow winner=${if (winningSource == 6) "prebid" else "max"} maxRev=$maxRevenue prebidRev=$prebidRevenue")
            showSource(winningSource, isFlutterBanner)
            // Restarted after every comparison, so the next refresh comes one interval after the
            // latest decision.
            startRefreshTimer(isFlutterBanner)
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "maxBanners: prebid: Error in compare and show: $e ", e)
        }
    }

    /**
     * Timestamp of the last successful showSource, read by handleAdLoaded to hold off a switch of
     * source.
     */
    private var bannerShownAt = 0L

    /**
     * Swaps to the winning source. The outgoing source is hidden and reloaded at once so it can
     * compete again. The winner's bid is then used up so it does not win the next comparison on a
     * stale value.
     */
    private fun showSource(source: Int, isFlutterBanner: Boolean) {
        try {
            // With nothing in view (-1) or the same source already in view, nothing is hidden.
            if (sourceInView != -1 && sourceInView != source) {
                if (sourceInView == 6) {
                    prebidBannerHandler.hideBannerViewInWindow()
                    prebidBannerHandler.loadBannerAd()
                } else {
                    getAdUnitForName("BANNER")?.also { maxAdUnit ->
                        maxController.maxPlatform.bannerHide(maxAdUnit)
                        load("BANNER", isFlutterBanner)
                    }
                }
            }
            val showSuccess = if (source == 6) {
                val success = prebidBannerHandler.showPrebidView()
                // After a Prebid show, loaded=false and revenue=0.0, so Prebid scores -1.0 until
                // its next load.
                if (success) getAdUnitForName("prebid_banner_a")?.also { prebidAdUnit ->
                    prebidAdUnit.loaded = false
                    prebidAdUnit.revenue = 0.0
                    updateNameToAdUnitMap(prebidAdUnit.name, prebidAdUnit)
                }
                success
            } else {
                // The main banner takes the current placement once, if changePosition last
                // targeted the Flutter banner.
                if (shouldSyncBannerPosition(isFlutterBanner)) changePosition(bannerController.isBannerPlacementAtTop, isFlutterBanner)
                // Without a MAX unit this returns from showSource, leaving sourceInView and
                // bannerShownAt unchanged.
                val maxAdUnit = getAdUnitForName("BANNER") ?: return
                val success = maxController.maxPlatform.bannerShow(maxAdUnit)
                if (success) {
                    // MAX keeps loaded=true but its revenue drops to 0.0, so any loaded Prebid
                    // bid, even 0.0 through the tie rule, wins the next comparison.
                    maxAdUnit.revenue = 0.0
                    updateNameToAdUnitMap(maxAdUnit.name, maxAdUnit)
                    maxAdUnit.incViewCount()
                    maxAdUnit.setViewTimeStamp()
                    updateNameToAdUnitMap(maxAdUnit.name, maxAdUnit)
                }
                success
            }
            // sourceInView, bannerShownAt and isHidden change only when the chosen source actually
            // showed.
            if (showSuccess) {
                sourceInView = source
                bannerShownAt = MediationUtil.getCurrentTimestamp()
                isHidden = false
                Logger.d("Mediation: Max:", "MaxBanners: showSource source=${if (source == 6) "prebid" else "max"}")
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "Exception in show function for Prebid: $e", e)
        }
    }

    /**
     * Reruns compareAndShow after the Prebid refresh interval, and compareAndShow restarts the
     * timer, which gives periodic refresh. A missing prebidManager or runtimes, or an interval <=
     * 0, leaves no timer. The interval is multiplied by 1000 for the delay, for example 30 becomes
     * 30000.
     */
    private fun startRefreshTimer(isFlutterBanner: Boolean) {
        try {
            cancelRefreshTimer()
            val refreshInterval = AdmonMediation.instance.featureController.prebidManager?.prebidRuntimes?.refreshInterval ?: return
            if (refreshInterval <= 0) return
            Logger.d("Mediation: Max:", "MaxBanners: startRefreshTimer ${refreshInterval}s")
            refreshTimerJob = ExecutorUtil.scheduleTask(
                {
                    Logger.d("Mediation: Max:", "MaxBanners: executing refresh")
                    // Skipped if the main banner was hidden in the meantime, which also ends the
                    // chain of timers.
                    if (shouldShow) compareAndShow(isFlutterBanner)
                },
                refreshInterval * 1000L,
                { e -> Logger.e("Mediation: Max:", "MaxBanners: refresh timer error", e) }
            )
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "Error scheduling refresh timer: $e ", e)
        }
    }

    private fun cancelRefreshTimer() {
        // Keeps at most one refresh pending.
        refreshTimerJob?.cancel()
        refreshTimerJob = null
    }
    /** Returns true once for the banner whose position was not set yet, so it takes the current position. */
    private fun shouldSyncBannerPosition(isFlutterBanner: Boolean): Boolean {
        // Equal flags mean there is nothing to sync: both false before any changePosition, or both
        // true once the other banner has caught up. Example: changePosition for the main banner
        // gives primary=true and secondary=false. The next Flutter show then returns true and sets
        // secondary=true, and after that every call returns false.
        if (isPrimaryBannerPositionChanged == isSecondaryBannerPositionChanged) return false
        return when {
            isFlutterBanner && !isSecondaryBannerPositionChanged -> { isSecondaryBannerPositionChanged = true; true }
            !isFlutterBanner && !isPrimaryBannerPositionChanged -> { isPrimaryBannerPositionChanged = true; true }
            else -> false
        }
    }

    /**
     * Moves the "BANNER" unit's view to the top or bottom, and records which variant received the
     * new position so the other one syncs on its next show.
     */
    override fun changePosition(
        isBannerPlacementAtTop: Boolean,
        isFlutterBanner: Boolean
    ) {

        Logger.d("Mediation: Max:", "MaxBanners: show: changePosition - BANNER")

        if (!isInitialized)
            return

        if (!MediationUtil.isValidString("BANNER"))
            Logger.e(
                "Mediation: Max:",
                "MaxBanners: placement name not valid for banner in show"
            ).also {
                return
            }

        val adUnit = getAdUnitForName("BANNER")
            ?: Logger.e(
                "Mediation: Max:",
                "MaxBanners: adUnit not present for banner in show"
            ).let { return }

        // Both flags are overwritten, so only the variant moved most recently counts as up to
        // date.
        isPrimaryBannerPositionChanged = !isFlutterBanner
        isSecondaryBannerPositionChanged = isFlutterBanner

        maxController.maxPlatform.bannerChangePosition(adUnit, isBannerPlacementAtTop, isFlutterBanner)
        // The platform move comes first, so the controller works from the view already
        // repositioned.
        bannerController.handleBannerPositionOnChange(maxController.maxPlatform, adUnit, isFlutterBanner)
    }

    /**
     * Create initial banner Ad Unit Object
     */
    private fun createBannerAdUnit(name: String, adUnitId: String?): AdUnitBanner? {
        Logger.d(
            "Mediation: Max:",
            "MaxBanners: createBannerAdUnit: name - $name adUnitId - $adUnitId"
        )
        // Only the placement name "BANNER" is accepted, so updateAdUnit ignores every other
        // placement with a warning.
        if (!MediationUtil.isValidString(name) || name != "BANNER")
            return null
        if (!MediationUtil.isValidString(adUnitId))
            return null
        // A new object with fresh counters and flags replaces any previous unit once it is written
        // to the maps.
        return AdUnitBanner(
            name,
            2,
            2,
            adUnitId!!,
            "banner",
            1
        )
    }

    override fun handleBannerLoadResume() {

    }

    /**
     * Load the banner on Max Sdk
     */
    fun load(placementName: String, isFlutterBanner: Boolean): Boolean {
        // Requests a new ad for the main banner or, with isFlutterBanner, for the Flutter unit
        // keyed by the main unit's adUnitId. It returns true when a request was sent or one is
        // already running, and false when the unit is missing or the platform refused.
        // loadInProgress is set before the platform call and cleared by onAdLoaded, onAdLoadFailed
        // or the failure branch below.
        var bannerType: String? = "MaxBanners"

        if (isFlutterBanner)
            bannerType = "MaxFlutterBanners"

        Logger.d("Mediation: Max:", "$bannerType: load")
        var adUnit = getAdUnitForName("BANNER")

        if (isFlutterBanner) {
            // An empty id is used when the main unit is missing, and the Flutter lookup then
            // decides whether a unit exists.
            val adUnitId = adUnit?.adUnitId ?: ""
            adUnit = getFlutterBannerAdUnit(adUnitId)
        }

        if (adUnit == null)
            Logger.e(
                "Mediation: Max:",
                "$bannerType: adUnit not present for banner in load $placementName"
            )
                .also { return false }

        // An in-flight request is not duplicated; the caller still gets true because onAdLoaded
        // will finish the work.
        if (adUnit!!.loadInProgress) {
            Logger.d("Mediation: Max:", "$bannerType: Banner load already in progress")
            return true
        } else
            Logger.d("Mediation: Max:", "$bannerType: Calling to load banner")

        adUnit!!.incRequestCount()
        adUnit!!.loadInProgress = true
        adUnit!!.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit!!.name, adUnit)


        if (maxController.maxFeatureControllerInstance.priceCeilingBanner.isFeatureEnabled()) {
            val cpm = maxController.maxFeatureControllerInstance.priceCeilingBanner.getCpmCeilToSet()

            // cpmCeil is stored only when the platform accepted the dynamic bid.
            if (maxController.maxPlatform.bannerSetDynamicBids(adUnit, cpm, null, false, isFlutterBanner)) {
                adUnit!!.cpmCeil = cpm
                updateNameToAdUnitMap(adUnit!!.name, adUnit)
            }
        }
        AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()

        if (maxController.maxPlatform.bannerLoad(adUnit,maxController.maxAmazon.isBannerEligible,false, isFlutterBanner)) {
            if (AdmonMediation.instance.featureController.bannerRequestTrackingFraction.shouldFireTracking()) {
                // Fields are "<cpmCeil>@<cpmFloor>@0@1", alongside the request count and
                // "<adUnitId>@<name>".
                val cpm = adUnit!!.cpmCeil.toString() + "@" + adUnit!!.cpmFloor + "@0@" + 1
                val id = adUnit!!.adUnitId + "@" + adUnit!!.name
                AdmonMediation.instance.mediation.trackAd(
                    "banner", "request",
                    AdmonMediation.instance.applicationData.screen,
                    adUnit!!.requestCount.toString(), cpm, id
                )
            }
            // A load must not make a banner visible that nobody asked for; the main view and the
            // Flutter view are checked separately.
            if (!shouldShow) {
                maxController.maxPlatform.bannerHide(adUnit)
            }
            if (!shouldShowFlutterBanner) {
                maxController.maxPlatform.bannerHide(adUnit, true)
            }
            return true
        } else {

            val cpm = ""
            val id = ""
            val meta = ""
            // Cleared so a later load or show can try again.
            adUnit!!.loadInProgress = false
            updateNameToAdUnitMap(adUnit!!.name, adUnit)
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "request_fail",
                cpm,
                id,
                meta
            )
            return false
        }
    }

    /**
     * Reload banner (no-op)
     */
    fun reload(placementName: String) {}

    /**
     * Show the banner Ad View
     * @return true if banner is showing
     */
    override fun show(isFlutterBanner: Boolean, fromPrebid: Boolean): Boolean {
        // Marks the variant as wanted and shows it if its ad is ready; otherwise it starts or
        // waits for a load, and onAdLoaded calls show again. In Prebid mode the main banner goes
        // through compareAndShow instead. It returns true when the banner is showing or a load is
        // under way.
        var bannerType: String? = "MaxBanners"

        if (isFlutterBanner)
            bannerType = "MaxFlutterBanners"

        Logger.d("Mediation: Max:", "$bannerType: show: placement - BANNER")

        // Prebid path is already showing the main banner
        if (isPrebidSourceActive && fromPrebid && shouldShow && !isFlutterBanner) return true
        // The flag is set before the isInitialized check, so a show before initialization is kept
        // and applied by onAdLoaded.
        if (isFlutterBanner) shouldShowFlutterBanner = true else shouldShow = true

        if (!isInitialized)
            return false

        // Prebid mode; if neither source could be shown, the MAX banner is loaded so that a
        // candidate exists.
        if (isPrebidSourceActive && !isFlutterBanner) {
            compareAndShow(isFlutterBanner)
            // No source shown yet: load the MAX banner
            if (sourceInView == -1) return load("BANNER", isFlutterBanner)
            return true
        }

        if (!MediationUtil.isValidString("BANNER"))
            Logger.e(
                "Mediation: Max:",
                "$bannerType: placement name not valid for banner in show"
            )
                .also { return false }

        val isConfirmedClick = maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled()

        // The main unit is required even for Flutter, because its adUnitId keys the Flutter
        // lookup.
        val adUnit1 = getAdUnitForName("BANNER") ?: return false
        // For Flutter, the Flutter view is created on this call, and failure ends the show.
        if (isFlutterBanner && !maxController.maxPlatform.bannerCreateAdView(adUnit1,isConfirmedClick,true))
            Logger.e("Mediation: Max:", "$bannerType: adUnit not present for banner in show")
                .also { return false }

        // call create here first time for flutter banner

        @Suppress("NAME_SHADOWING") var adUnit = getAdUnitForName("BANNER")
        if (isFlutterBanner) {
            val adUnitId: String = adUnit?.adUnitId ?: ""
            adUnit = getFlutterBannerAdUnit(adUnitId)
        }

        if (adUnit == null)
            Logger.e("Mediation: Max:", "$bannerType: adUnit not present for banner in show")
                .also { return false }

        // The ad arrives through onAdLoaded, which calls show again because the flag is already
        // set.
        if (adUnit!!.loadInProgress) {
            Logger.d("Mediation: Max:", "$bannerType: Banner load already in progress")
            return true
        }
        // Returns the result of load; showing happens later, in onAdLoaded.
        if (!adUnit!!.loaded) {
            Logger.d("Mediation: Max:", "$bannerType: Banner not loaded yet")
            return load("BANNER", isFlutterBanner)
        }

        // One "show" event per change from hidden to visible; repeated shows while visible fire
        // none.
        if (isHidden) {
            AdmonMediation.instance.mediation.trackAd(
                "banner",
                "show",
                AdmonMediation.instance.applicationData.screen,
                "",
                "",
                adUnit!!.adUnitId
            )
        }

        if (shouldSyncBannerPosition(isFlutterBanner)) changePosition(bannerController.isBannerPlacementAtTop, isFlutterBanner)
        val isShown = maxController.maxPlatform.bannerShow(adUnit,false, isFlutterBanner)

        isHidden = false
        if (!isShown)
            return false

        adUnit!!.incViewCount()
        adUnit!!.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit!!.name, adUnit)

        // The click overlay appears only when the feature is on and active for this unit's loaded
        // network and id; otherwise any overlay is removed.
        if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled() &&
            maxController.maxFeatureControllerInstance.confirmedClick.isBannerOverlayActive(
                adUnit.loadedNetwork, adUnit!!.adUnitId)
        ) {
            maxController.maxPlatform.bannerShowOverlay(isFlutterBanner)
        } else {
           maxController.maxPlatform.bannerHideOverlay(isFlutterBanner)
        }

        return true
    }

    /**
     * Hide the banner
     */
    override fun hide(isFlutterBanner: Boolean): Boolean {
        // Marks the variant as unwanted and hides its view, and returns true only when the
        // platform hide succeeded. wasShowing is read before the flag is cleared, and it only
        // decides whether a missing Flutter unit is logged as an error. Clearing the flag before
        // the isInitialized check cancels a pending show even before initialization.
        var bannerType: String? = "MaxBanners"

        if (isFlutterBanner)
            bannerType = "MaxFlutterBanners"

        Logger.d("Mediation: Max:", "$bannerType: hide")
        val wasShowing = if (isFlutterBanner) shouldShowFlutterBanner else shouldShow
        if (isFlutterBanner) shouldShowFlutterBanner = false else shouldShow = false

        if (!isInitialized) return false

        // Hiding the main banner also hides the Prebid view and stops the refresh timer
        if (!isFlutterBanner && isPrebidSourceActive) {
            // Hiding the main banner in Prebid mode stops the timer and resets sourceInView to -1,
            // so the next show compares from scratch.
            cancelRefreshTimer()
            prebidBannerHandler.hideBannerViewInWindow(true)
            sourceInView = -1
        }

        var adUnit = getAdUnitForName("BANNER")

        if (isFlutterBanner) {
            val adUnitId = adUnit?.adUnitId ?: ""
            adUnit = getFlutterBannerAdUnit(adUnitId)
        }

        // A missing Flutter unit that was never set to show returns false quietly; every other
        // missing unit is logged.
        if (adUnit == null) {
            // Flutter banner that was not set to show: no error log
            if (isFlutterBanner && !wasShowing) return false
            Logger.e("Mediation: Max:", "$bannerType: adUnit not present for banner in hide")
            return false
        }

        // The local value holds the platform result, while the field is set to true regardless.
        val isHidden = maxController.maxPlatform.bannerHide(adUnit, isFlutterBanner)
        this.isHidden = true
        if (!isHidden) return false

        if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled()) {
            maxController.maxPlatform.bannerHideOverlay(isFlutterBanner)
        }

        // "hidden" is tracked only after a successful platform hide.
        AdmonMediation.instance.mediation.trackAd(
            "banner",
            "hidden",
            AdmonMediation.instance.applicationData.screen,
            "",
            "",
            adUnit.adUnitId
        )
        return true
    }

    /**
     * Initialize the Prebid banner path
     */
    fun initPrebidBannerHandler() {
        // Must be called to turn on the Prebid path; until then the main banner is shown directly
        // on load.
        Logger.d("Mediation: Max:", "MaxBanners: initPrebidBannerHandler")
        isPrebidSourceActive = true
        prebidBannerHandler.init(false)
    }

    /**
     * Whether the banner for the placement is loaded
     */
    fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: isAvailable: placement - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxBanners: adUnit not present for banner in show"
            )
            return false
        }
        return adUnit.loaded
    }

    /**
     * Get Time since ad was last loaded
     */
    override fun getAdTimeSinceLoad(adUnit: AdUnit?): Long {
        // A null unit gives -1 instead of a time.
        return if (adUnit != null) adUnit.adTimeSinceLoad else -1L
    }

    /**
     * Get Banner Name corresponding to AdUnit Id
     */
    override fun getNameForAdUnitId(adUnitId: String): String? {
        return maxController.maxPlatform.getBannerNameForAdUnitId(adUnitId)
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return maxController.maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Only the first id is used; an empty list gives "", fails validation and is logged as an
        // error.
        val adUnitId = if (adUnitIds.isNotEmpty()) adUnitIds[0] else ""
        // The health check receives the id before validation, including an empty one.
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)
        Logger.d("Mediation: Max:", "MaxBanners: updateAdUnit $adUnitId")
        if (MediationUtil.isValidString(placementName) && MediationUtil.isValidString(adUnitId)) {
            // Builds a fresh unit for "BANNER" and registers it in both maps; any other placement
            // name yields null.
            val adUnit = createBannerAdUnit(placementName, adUnitId)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxBanners: Banner could not assign ad unit Id")
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            return
        }
        Logger.e("Mediation: Max:", "MaxBanners: parameter name not valid for banner in updateAdUnit")
    }

    override fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner load failed")
        // Looks up the main unit by MAX id; if it is missing, the failure is logged and the
        // callback ends.
        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitBanner? ?: Logger.e(
            "Mediation: Max:",
            "MaxBanners: adUnit not present for banner in onAdLoadFailed"
        )
            .let { return }
        // With loaded=false the unit counts as -1.0 in compareAndShow, and the next show sends a
        // new load.
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0
        updateNameToAdUnitMap(adUnit.name, adUnit)

    }

    override fun onFlutterAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner load failed")
        val adUnit = getFlutterBannerAdUnit(adUnitId) ?: Logger.e(
            "Mediation: Max:",
            "MaxFlutterBanners: adUnit not present for banner in onAdLoadFailed"
        )
            .let { return }
        // Changes are made on the Flutter object itself, since Flutter units are never written to
        // the name map.
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0
    }

    override fun onAdLoaded(ad: MaxAdInfo) {
        // Handles a finished load for either variant. It tracks "load" and "view" events, marks
        // the unit as loaded with its size, lets the controller place it, and then routes it to
        // show or to the Prebid comparison.
        var bannerType: String? = "MaxBanners"
        val isFlutterBanner = ad.isFlutterBanner

        if (isFlutterBanner)
            bannerType = "MaxFlutterBanners"

        Logger.d(
            "Mediation: Max:",
            bannerType + ": Banner loaded - " + ad.placement + " - cpm - " + ad.revenue * 1000
        )

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId, isFlutterBanner) as AdUnitBanner?
            ?: Logger.e(
                "Mediation: Max:",
                "$bannerType: adUnit not present for banner in onAdLoaded"
            )
                .let {
                    return
                }

        if (AdmonMediation.instance.isAutomationRunning) {
            Logger.d(
                "Mediation: Max:",
                "MaxBanners: Banner loaded - " + adUnit.adUnitId + " - cpm - " + adUnit.cpm
            )
        }

        run {
            val screenName =
                AdmonMediation.instance.applicationData.screen
            val cpm = "$screenName@1@1"
            val meta =
                (adUnit.adTimeSinceRequest.toString() + "@" + adUnit.adTimeSinceLoad + "@"
                        + adUnit.requestCount)
            // Revenue is multiplied by 1000 and formatted with "%.6f", after the network name.
            val id = ad.networkName + "@" + MediationUtil.formatStringDouble(
                ad.revenue * 1000,
                "%.6f"
            )
            val adUnitInformation = adUnit.adUnitId + "@" + adUnit.name
            AdmonMediation.instance.mediation.trackAd(
                "banner",
                "load",
                cpm,
                meta,
                id,
                adUnitInformation
            )

            val unitInformation =
                AdmonMediation.instance.applicationData.screen + "@0@" + adUnit.requestCount
            val timeInformation = (adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView
                    + "@" + adUnit.viewCount)
            AdmonMediation.instance.mediation.trackAd(
                "banner",
                "view",
                unitInformation,
                timeInformation,
                ad.networkName,
                adUnitInformation
            )

        }

        // loadInProgress is cleared here, which lets the next load or show through.
        adUnit.loadInProgress = false
        adUnit.loaded = true
        adUnit.setLoadTimeStamp()
        adUnit.lastLoadedAdHeight = ad.adHeight
        adUnit.lastLoadedAdWidth = ad.adWidth

        updateNameToAdUnitMap(adUnit.name, adUnit)

        // Runs after the size is stored, so the controller can use lastLoadedAdHeight and
        // lastLoadedAdWidth.
        bannerController.handleBannerPositionOnAdLoad(maxController.maxPlatform,adUnit, ad, isFlutterBanner)

        // In Prebid mode a main-banner load competes as source 1. Otherwise an unwanted banner has
        // its auto-refresh stopped instead of being shown.
        if (isPrebidSourceActive && !isFlutterBanner) {
            handleAdLoaded(1, isFlutterBanner)
        } else {
            val showMaxBanner = if (isFlutterBanner) shouldShowFlutterBanner else shouldShow
            if (showMaxBanner) show(isFlutterBanner, false) else
                maxController.maxPlatform.bannerStopAutoRefresh(adUnit)
        }
        val decisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker
        // The decision maker is notified of every successful load under the "BANNER" name,
        // whichever variant loaded.
        decisionMaker!!.onAdLoaded("BANNER")
    }

    /**
     * Ad Clicked event
     */
    override fun onAdClicked(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner clicked")
        val decisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker
        decisionMaker!!.onAdClicked("BANNER")
    }

    /**
     * Overlay Ad collapsed event
     */
    override fun onAdCollapsed(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner collapsed")
        val decisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker
        decisionMaker!!.onAdCollapsed("BANNER")
    }

    /**
     * Overlay ad expanded event
     */
    override fun onAdExpanded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner expanded")
        val decisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker
        decisionMaker!!.onAdExpanded("BANNER")
    }

    /**
     * Ad revenue event
     */
    override fun onAdRevenuePaid(ad: MaxAdInfo) {
        // Stores the price ceiling in force at payment time on the unit, without writing it to the
        // map.
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner?
            ?: Logger.e(
                "Mediation: Max:",
                "MaxBanners: adUnit not present for banner in onAdRevenuePaid"
            )
                .let {
                    return
                }
        adUnit.cpmCeilPostImpression =
            maxController.maxFeatureControllerInstance.priceCeilingBanner.getCpmCeilToSet()
    }

    /**
     * Ad displayed failed event
     */
    override fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner view failed")
        val decisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker
        decisionMaker!!.onAdDisplayFailed("BANNER", error)
    }

    override fun appResume() {
        // App lifecycle events are passed only to the Prebid handler; the MAX view gets no pause
        // or resume here.
        prebidBannerHandler.onAppResume()
    }

    override fun appPause() {
        prebidBannerHandler.onAppPause()
    }

}
