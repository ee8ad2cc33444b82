/*
 * Runs a rotating set of MAX banner ad units (plus an optional prebid banner) for the non-Flutter
 * screen, and separately drives a single Flutter banner. Per-unit state lives in maps owned by
 * maxController.maxPlatform; this class keeps the session flags and moves units through a load,
 * show, reload and refresh cycle. A load goes checkAndLoad → loadMaxBanner or the prebid handler,
 * the SDK answers through onAdLoaded or onAdLoadFailed, and a loaded unit is put on screen by
 * checkAndShowPlacement → showPlacement. After a successful show, timers re-enter checkAndLoad and
 * checkAndShowPlacement. Extra ad units are brought up one at a time by
 * scheduleBannerAdUnitInitializer, and every public entry point returns false until initialize has
 * set isInitialized.
 */
package `in`.mellavo.admon.mediation.max.model.banner.multipleBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.prebid.PrebidManager
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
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
import java.util.HashMap
import java.util.Locale
import kotlin.math.pow

/**
 * Acts as the banner model the mediation layer talks to and as the host the prebid handler calls
 * back. Units are fetched from the platform maps and written back through updateNameToAdUnitMap
 * after every flag change.
 */
internal class MaxMultipleBanners(
    private val maxController: MaxController,
    val bannerController: BannerController
) : BannerAdModelInterface, PrebidBannerHost {
    /**
     * Time at which the current show cycle may rotate: bannerShownAt plus the refresh interval.
     * The refresh timer compares it with the current timestamp before showing again.
     */
    private var nextBannerAt: Long = 0
    /**
     * Non-Flutter intent to display banners. checkAndShowPlacement sets it and hide clears it.
     * When it is false, onAdLoaded does not show the unit and loadMaxBanner hides freshly loaded
     * banners.
     */
    override var shouldShow: Boolean = false
        private set
    /**
     * Flutter counterpart of shouldShow. showPlacement sets it for Flutter requests and hide(true)
     * clears it.
     */
    private var shouldShowFlutterBanner: Boolean = false
    /**
     * How many more ad units scheduleBannerAdUnitInitializer may still bring up this session. It
     * is decremented on each successful initialization.
     */
    private var totalAdUnitsAllowedInSession: Int = 0
    /**
     * Consecutive initialization attempts, used for the backoff delay. It is reset to 0 after a
     * successful initialization.
     */
    private var initRetryCount: Int = 0
    /**
     * Timestamp of the last non-Flutter show. It is the base for the refresh window check and for
     * nextBannerAt.
     */
    private var bannerShownAt: Long = 0
    /**
     * Gate checked by checkAndLoad, showPlacement, hide, load, isAvailable and
     * checkAndShowPlacement. It is set only in initialize.
     */
    private var isInitialized: Boolean = false
    /**
     * Pending position change recorded by changePosition. It is applied on each later show while
     * it stays true.
     */
    private var shouldChangeBannerPosition: Boolean = false
    private var bannerPlacementAtTop: Boolean = false
    /**
     * Receives this instance as its host, so prebid loads come back through onPrebidAdLoaded.
     */
    val prebidBannerHandler: PrebidBannerHandler = PrebidBannerHandler(this)
    /**
     * True while nothing is on screen. showPlacement fires its "show" event only when leaving this
     * state, so repeated rotations count as views, not as new shows.
     */
    private var isHidden: Boolean = true
    /**
     * Name of the non-Flutter unit currently on screen, or empty when none. hideBanners keeps this
     * one visible and hides the others.
     */
    private var placementNameInView: String = ""
    /**
     * Non-prebid load requests made while the app was paused, as (adUnitId, forceSetCeil). Being a
     * set, an identical request is kept once. handleBannerLoadResume replays and removes the
     * entries.
     */
    private val bannerRequestsPaused = mutableSetOf<Pair<String?, Boolean>>()
    private var placementScreen = ""

    /**
     * Applies the stored top/bottom choice to every unit in the name map. Each unit is moved on
     * the platform and the controller is then told to adjust for the new position.
     */
    private fun changeBannersPosition(isFlutter: Boolean = false) {
        for (value in nameToAdUnitMap.values) {
            value?.let {
                maxController.maxPlatform.bannerChangePosition(
                    it,
                    bannerPlacementAtTop,
                    isFlutter
                )
                bannerController.handleBannerPositionOnChange(
                    maxController.maxPlatform, it, isFlutter
                )
            }
        }
    }

    /**
     * Single entry point for requesting a load. It resolves the unit, refuses when a load is
     * scheduled, in flight or already waiting to be shown, and then either requests it or parks it
     * while the app is paused. It returns true only when a request was actually made.
     */
    private fun checkAndLoad(
        adUnitId: String?,
        forceSetCeil: Boolean,
        isFlutter: Boolean = false
    ): Boolean {
        val tag = if (isFlutter) "MaxMultipleFlutterBanners" else "MaxMultipleBanners"
        Logger.d("Mediation: Max:", "$tag: checkAndLoad: adUnitId - $adUnitId forceSetCeil - $forceSetCeil")
        if (!isInitialized)
            return false
        Logger.d("Mediation: Max:", "$tag: Calling to load banner $adUnitId")
        // An empty or invalid id falls back to the first banner, "banner_0". Flutter ids are
        // looked up in the separate Flutter store, because Flutter units are never written into
        // the name map.
        val adUnit: AdUnitBanner? = if (!MediationUtil.isValidString(adUnitId)) {
            getAdUnitForName(
                getFirstBannerName()
            )
        } else {
            if (isFlutter) getFlutterBannerAdUnit(adUnitId!!) else getAdUnitForAdUnitId(
                adUnitId!!
            ) as AdUnitBanner?
        }

        if (adUnit == null) {
            Logger.e("Mediation: Max:", "$tag: adUnit not present for multiple banner in load $adUnitId")
            return false
        }

        // These three flags keep one unit from having two requests at once. A unit that is loaded
        // but not yet shown is also not reloaded, since showPlacement clears loaded only after
        // display.
        if (adUnit.loadScheduled) {
            Logger.d("Mediation: Max:", "$tag: Load is already scheduled $adUnitId")
            return false
        }

        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "$tag: Banner load already in progress")
            return false
        }

        if ( adUnit.loaded) {
            Logger.d("Mediation: Max:", "$tag: Banner already loaded and not yet shown")
            return false
        }

        // While the app is in the foreground, UID tokens are pushed to the networks before each
        // request, and the request then goes to prebid or MAX.
        if (!AdmonMediation.instance.applicationData.appPause) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Load call for $adUnitId")
            AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()
            // A unit goes to prebid only when the handler is initialised and the unit's mediation
            // source is a prebid one. Otherwise it is a normal MAX load.
            val isBannerPrebid = prebidBannerHandler.getIsInitialised() &&
                    PrebidManager.isPrebidSource(adUnit.mediationSource)
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleBanners: checkAndLoad routing isPrebid=" + isBannerPrebid +
                    " adUnitId=" + adUnitId +
                    " loadInProgress=" + adUnit.loadInProgress
            )
            val isLoaded: Boolean = if (isBannerPrebid) {
                prebidBannerHandler.loadBannerAd()
            } else {
                Logger.d("Mediation: Max:", "$tag: Load call for $adUnitId")
                loadMaxBanner(adUnit, forceSetCeil, isFlutter)
            }

            // A refused request is tracked as "request_fail" and returns false, so callers such as
            // showPlacement do not assume a load is coming.
            if (!isLoaded) {
                AdmonMediation.instance.mediation.trackAdWithAdUnit(
                    adUnit,
                    "request_fail",
                    "",
                    "",
                    ""
                )
                return isLoaded
            }

            // The request event is sampled. Its optional field is
            // ceiling@floor@loaded@initialised, so a unit with ceiling "1.5", floor "" and 2 of 3
            // units loaded reports "1.5@@2@3".
            if (AdmonMediation.instance.featureController.bannerRequestTrackingFraction.shouldFireTracking()) {
                val optional = adUnit.cpmCeil.toString() + "@" + adUnit.cpmFloor + "@" +
                    getNumberOfAdUnitsLoaded() + "@" + numberOfAdUnitsInitialised
                val placementInfo = adUnit.adUnitId + "@" + adUnit.name
                AdmonMediation.instance.mediation.trackAd(
                    "banner",
                    "request",
                    AdmonMediation.instance.applicationData.screen,
                    adUnit.requestCount.toString(),
                    optional,
                    placementInfo
                )
            }
            return isLoaded
        }

        // When paused, only MAX requests are remembered for resume. Prebid units are skipped here;
        // the handler gets onAppPause and onAppResume separately.
        if (!PrebidManager.isPrebidSource(adUnit.mediationSource)) {
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleBanners: Pausing the request since app in background $adUnitId"
            )
            bannerRequestsPaused.add(Pair(adUnitId, forceSetCeil))
        }
        return false
    }

    private fun getAdUnitForName(name: String): AdUnitBanner? {
        return maxController.maxPlatform.getBannerAdUnitForName(name)
    }

    /**
     * Scans loaded units for the highest revenue and returns its adUnitId. The comparison is
     * strict and starts from 0.0, so when every loaded unit has revenue 0 it returns "" and
     * checkAndShowPlacement falls back to the first banner. Ties keep the unit met first in map
     * iteration order.
     */
    private fun getAdUnitIdWithBestLoadedCpm(): String {
        var cpm = 0.0
        var adUnitIdWithBestLoadedCpm = ""
        for ((_, value) in nameToAdUnitMap) {
            if (value != null && value.loaded) {
                // on a flutter activity, ad units of mediation source 6 are skipped
                if (AdmonMediation.instance.admonConfig.isGameOnFlutterActivity && value.mediationSource == 6)
                    continue
                if (cpm < value.revenue) {
                    cpm = value.revenue
                    adUnitIdWithBestLoadedCpm = value.adUnitId
                }
                Logger.d("Mediation: Max:", "MaxMultipleBanners: getAdUnitIdWithBestLoadedCpm: ${value.name} ${value.revenue}")
            }
        }
        return adUnitIdWithBestLoadedCpm
    }

    private fun getAdUnitWithNullAdView(): AdUnitBanner? {
        return maxController.maxPlatform.getBannerAdUnitWithNullAdView()
    }

    private fun getCPMDataForAllAdUnits(): String {
        val sb = java.lang.StringBuilder()
        for ((_, value) in nameToAdUnitMap) {
            if (value != null && value.loaded) {
                sb.append(value.revenue).append("@")
            }
        }
        val cpmData = if (sb.isNotEmpty()) sb.substring(0, sb.length - 1) else ""
        return cpmData
    }

    /**
     * Yields "banner_0", the name updateAdUnit gives index 0 of the "BANNER" placement. It serves
     * as the default and placeholder unit throughout.
     */
    private fun getFirstBannerName(): String {
        return "BANNER".lowercase() + "_0"
    }

    private fun getNumberOfAdUnitsLoaded(): Int {
        var loadedCount = 0
        for ((_, value) in nameToAdUnitMap) {
            if (value != null && value.loaded) loadedCount++
        }
        return loadedCount
    }

    /**
     * During phase 2 or later of the limited-ad-types feature, a positive banner refresh rate from
     * that feature overrides the multiple-banner refresh interval. The value is later multiplied
     * by 1000 for scheduling, so it is handled as seconds.
     */
    private fun getRefreshInterval(): Int {
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val currentPhase = AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
            val bannerRefreshRate = AdmonMediation.instance.featureController.limitedAdTypesInit.getBannerRefreshRate()
            if (currentPhase >= 2 && bannerRefreshRate > 0)
                return bannerRefreshRate
        }
        return maxController.maxFeatureControllerInstance.multipleBanner.refreshInterval
    }

    /**
     * Uses the same override rule as getRefreshInterval, falling back to the multiple-banner
     * reload interval.
     */
    private fun getReloadInterval(): Int {
        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val currentPhase = AdmonMediation.instance.featureController.limitedAdTypesInit.getCurrentPhase()
            val bannerRefreshRate = AdmonMediation.instance.featureController.limitedAdTypesInit.getBannerRefreshRate()
            if (currentPhase >= 2 && bannerRefreshRate > 0)
                return bannerRefreshRate
        }
        return maxController.maxFeatureControllerInstance.multipleBanner.reloadInterval
    }

    /**
     * Hides every unit except the one named by placementNameInView. When that name is empty, all
     * units are hidden. Prebid units are hidden through the prebid handler instead of the
     * platform.
     */
    private fun hideBanners() {
        for (value in nameToAdUnitMap.values) {
            value?.let { adUnit ->
                if (adUnit.name != placementNameInView) {
                    if (PrebidManager.isPrebidSource(adUnit.mediationSource)) {
                        prebidBannerHandler.hideBannerViewInWindow(true)
                    } else {
                        maxController.maxPlatform.bannerHide(adUnit)
                    }
                }
            }
        }
    }

    /**
     * Makes sure a unit with this name exists and is registered in both the name map and the
     * id-to-name map. With createView, it also builds the view, requests a load and chains the
     * next initialization pass.
     */
    private fun initialiseAdUnit(bannerName: String, bannerAdUnitId: String, createView: Boolean) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: initialiseAdUnit: bannerName - $bannerName bannerAdUnitId - $bannerAdUnitId view - $createView")
        var adUnit = getAdUnitForName(bannerName)
        if (adUnit == null) {
            adUnit = createBannerAdUnit(name = bannerName, adUnitId = bannerAdUnitId)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxMultipleBanners: Banner could not assign ad unit Id")
                return
            }
            updateNameToAdUnitMap(name = bannerName, banner = adUnit)
            updateAdUnitIdToNameMap(adunitid = bannerAdUnitId, adName = bannerName)
        }

        Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: initialiseAdUnit adUnit - ${adUnit.getJSONObject()} createView - $createView")
        // A unit registered without a view, as updateAdUnit does, is left for
        // scheduleBannerAdUnitInitializer, which picks units through getAdUnitWithNullAdView.
        if (createView) {
            createBannerAdView(banner = adUnit)
            checkAndLoad(adUnitId = bannerAdUnitId, forceSetCeil = false)
            Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: scheduleBannerAdUnitInitializer")
            // Each unit brought up with a view triggers the next initialization pass 30 seconds
            // later, so extra units come up one at a time.
            ExecutorUtil.scheduleTask({
                scheduleBannerAdUnitInitializer()
            }, 30000L) { e -> Logger.e("Mediation: Max:", "Could not schedule initialization", e) }
        }
    }

    /**
     * Only names containing "banner" are accepted, and a null or invalid id yields null. For
     * example, ("banner_1", "abc") gives a unit, while ("banner_1", null) or ("inter_0", "abc")
     * gives null.
     */
    private fun createBannerAdUnit(name: String, adUnitId: String?): AdUnitBanner? {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: createBannerAdUnit: name - $name adUnitId - $adUnitId")
        if (MediationUtil.isValidString(name) && name.contains("BANNER".lowercase(Locale.ROOT))) {
            return adUnitId?.takeIf { MediationUtil.isValidString(it) }?.let { AdUnitBanner(name, 2, 2, it, "banner", 1) }
        }
        return null
    }

    private fun createBannerAdView(banner: AdUnitBanner?) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: createBannerAdView: adUnit - $banner")
        if (banner == null)
            return
        // The view is created with the overlay flag when the confirmed-click feature is on.
        val isOverlayActive = maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled()

        maxController.maxPlatform.bannerCreateAdView(banner, isOverlayActive)
    }

    /**
     * Issues a MAX request. It counts and timestamps the request, marks it in flight, optionally
     * sets a price ceiling or floor, then asks the platform to load. It returns whether a load was
     * actually started.
     */
    private fun loadMaxBanner(banner: AdUnitBanner, forceSetCeil: Boolean, isFlutterBanner: Boolean): Boolean {
        val tag = if (isFlutterBanner) "MaxMultipleFlutterBanners" else "MaxMultipleBanners"
        // loadInProgress is set before the platform call, so a second checkAndLoad made meanwhile
        // is refused.
        banner.incRequestCount()
        banner.setRequestTimeStamp()
        banner.loadInProgress = true
        updateNameToAdUnitMap(banner.name, banner)
        var isCpmCeilSet = false
        var isCpmFloorSet = false
        if (maxController.maxFeatureControllerInstance.priceCeilingBanner.isFeatureEnabled()) {
            val cpmCeilToSet: String = maxController.maxFeatureControllerInstance.priceCeilingBanner.getCpmCeilToSet()
            val cpmFloorToSet: String = maxController.maxFeatureControllerInstance.priceCeilingBanner.getCpmFloorToSet()
            val numberOfAdUnitsLoaded = getNumberOfAdUnitsLoaded()
            val bannerThreshold = maxController.maxFeatureControllerInstance.multipleBanner.bannerThreshold
            // Once enough units are loaded, only a floor is set; otherwise a ceiling is set. With
            // bannerThreshold 2, two loaded units and no force, the floor is used. With one loaded
            // unit, or with forceSetCeil from a failure retry, the ceiling is used.
            if (numberOfAdUnitsLoaded >= bannerThreshold &&
                !forceSetCeil
            ) {
                if (MediationUtil.isValidString(cpmFloorToSet)) {
                    isCpmFloorSet = true
                    setDynamicBidForAdView(banner, "", cpmFloorToSet, isFlutterBanner)
                }
            } else if (MediationUtil.isValidString(cpmCeilToSet)) {
                isCpmCeilSet = true
                setDynamicBidForAdView(banner, cpmCeilToSet, "", isFlutterBanner)
            }
            if (AdmonMediation.instance.isAutomationRunning) {
                Logger.d("Mediation: Max:", "MaxMultipleBanners: Call to set price data " + banner.name + ": " + numberOfAdUnitsLoaded + " " + bannerThreshold + " " + forceSetCeil + " " + cpmFloorToSet + "@" + isCpmFloorSet + " " + cpmCeilToSet + "@" + isCpmCeilSet)
            }
        }

        // The "pcf_set" event is sent only when a ceiling or floor was really applied in this
        // call.
        if (maxController.maxFeatureControllerInstance.multipleBanner.shouldFireTrackingForFeature() && (isCpmCeilSet || isCpmFloorSet)) {
            val cpmComputedOptional = getNumberOfAdUnitsLoaded().toString() + "@" + numberOfAdUnitsInitialised
            val cpmComputedNetwork = banner.cpmCeil.toString() + "@" + banner.cpmFloor
            val cpmData = getCPMDataForAllAdUnits()
            val placementInfo = banner.adUnitId + "@" +  banner.name
            AdmonMediation.instance.mediation.trackAd("banner", "pcf_set", cpmComputedOptional, cpmComputedNetwork, cpmData, placementInfo)
        }

        Logger.d("Mediation: Max:", "$tag: Request banner placement")
        // If the platform does not start a load, the in-flight flag is cleared below. Otherwise
        // this unit would stay blocked in checkAndLoad.
        val isLoadBeingMade = maxController.maxPlatform.bannerLoad(
            banner, maxController.maxAmazon.isBannerEligible, true,
            if (isFlutterBanner) true else false
        )
        if (!isLoadBeingMade) {
            banner.loadInProgress = false
            updateNameToAdUnitMap(banner.name, banner)
        }

        //Hide the created banners initially
        if (if (isFlutterBanner) !shouldShowFlutterBanner else !shouldShow) {
            // Because hide clears shouldShow, a request that finishes after a hide does not put a
            // banner on screen.
            maxController.maxPlatform.bannerHide(banner, isFlutterBanner)
        }

        return isLoadBeingMade
    }

    /**
     * Brings up one more ad unit that has no view yet, with exponential backoff when memory is
     * low. It stops once the session allowance is used up or no unit lacks a view, and tracks
     * "completed" at that point.
     */
    private fun scheduleBannerAdUnitInitializer() {
        if (!maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            return
        }
        //try to initialise again
        Logger.d("Mediation: Max:", "MaxMultipleBanners: scheduleBannerAdUnitInitializer")
        var delayMillis: Long = 0
        if (initRetryCount == 0) {
            delayMillis = 0
        } else {
            // The delay is 10·2^(n−1) seconds, capped at 160. For n = 1,2,3,4,5,6 this gives 10,
            // 20, 40, 80, 160 and 160 seconds; n = 0 runs immediately.
            delayMillis = Math.min(160.0, 10 * (2.0.pow((initRetryCount - 1).toDouble()))).toLong() * (1000)
        }

        Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: maxBannerAdUnitsAllowed: $totalAdUnitsAllowedInSession delayMillis: $delayMillis")
        // The candidate is taken before scheduling, and the delayed task captures it.
        val adUnit = getAdUnitWithNullAdView()
        val placementInfoCcp = maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits
            .toString() + "@" + numberOfAdUnitsInitialised
        if (totalAdUnitsAllowedInSession > 0 && adUnit != null) {
            // The count is raised before the task runs, so the optional field reports the attempt
            // number that includes this try, while delayMillis was computed from the previous
            // value.
            initRetryCount++
            ExecutorUtil.scheduleTask({
                val availableMemory: Long = DeviceUtil.getAvailableMemory()
                val minBannerMemorySize = maxController.maxFeatureControllerInstance.multipleBanner.minMemoryAvailable
                val optional = initRetryCount.toString() + "@" + delayMillis + "@" + availableMemory
                val value = adUnit.adUnitId + "@" + adUnit.name
                Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: availableMemory: $availableMemory $minBannerMemorySize")
                // A minMemoryAvailable of -1 turns the memory check off. Otherwise, available
                // memory at or below the minimum records "failed" and schedules another pass with
                // a longer delay.
                if (minBannerMemorySize != -1 && availableMemory <= minBannerMemorySize) {
                    AdmonMediation.instance.mediation.trackAd(
                        "banner", "ad_unit_init",
                        placementInfoCcp, "failed",
                        optional, value
                    )
                    scheduleBannerAdUnitInitializer()
                } else {
                    Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic")
                    // Initializing with a view also schedules the next pass in 30 seconds, which
                    // keeps the chain going until the allowance reaches 0.
                    initialiseAdUnit(bannerName = adUnit.name, bannerAdUnitId = adUnit.adUnitId, createView = true)
                    AdmonMediation.instance.mediation.trackAd(
                        "banner",
                        "ad_unit_init",
                        placementInfoCcp,
                        "success",
                        optional,
                        value
                    )
                    totalAdUnitsAllowedInSession--
                    initRetryCount = 0
                }
            }, delayMillis) { e -> Logger.e("Mediation: Max:", "Could not schedule initialization", e) }
        } else {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: init logic: init completed for all adUnits")
            AdmonMediation.instance.mediation.trackAd(
                "banner",
                "ad_unit_init",
                placementInfoCcp,
                "completed",
                "",
                ""
            )
        }
    }

    /**
     * The ceiling and floor are copied onto the unit only when the platform accepted them. An
     * empty string leaves that side unset, as loadMaxBanner passes "" for the side it does not
     * set.
     */
    private fun setDynamicBidForAdView(banner: AdUnitBanner, cpmCeil: String, cpmFloor: String, isFlutterBanner: Boolean) {
        val isBidSet = maxController.maxPlatform.bannerSetDynamicBids(banner, cpmCeil, cpmFloor, true, isFlutterBanner)
        if (isBidSet) {
            banner.cpmCeil = cpmCeil
            banner.cpmFloor = cpmFloor
            updateNameToAdUnitMap(banner.name, banner)
        }
    }

    /**
     * Shows a loaded MAX unit. A pending position is applied first, custom-adapter loads are
     * signalled, the view is displayed, and the overlay state is set for this unit. It always
     * returns true.
     */
    private fun showMaxPlacement(banner: AdUnitBanner, isFlutter: Boolean): Boolean {
        if (shouldChangeBannerPosition) {
            maxController.maxPlatform.bannerChangePosition(banner, bannerPlacementAtTop, isFlutter)
            bannerController.handleBannerPositionOnChange(
                maxController.maxPlatform, banner, isFlutter
            )
        }
        val networkName = banner.loadedNetwork.lowercase()
        // The loaded network name is lower-cased before matching, so any casing of the custom
        // adapter's name triggers the external show call.
        if (networkName.contains("psmaxcustomadapter")) {
            ExternalCustomAdapterController.instance.sendBannerShowCall()
        }
        maxController.maxPlatform.bannerShow(
            banner, !isFlutter, isFlutter)
        // The overlay is shown only when confirmed click is enabled and active for this network
        // and unit. Otherwise it is hidden explicitly.
        if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled() &&
            maxController.maxFeatureControllerInstance.confirmedClick.isBannerOverlayActive(
                banner.loadedNetwork, banner.adUnitId)) {
            maxController.maxPlatform.bannerShowOverlay(isFlutter)
        } else {
            maxController.maxPlatform.bannerHideOverlay(isFlutter)
        }
        return true
    }

    private fun showPrebidPlacement(): Boolean {
        return prebidBannerHandler.showPrebidView()
    }

    private fun updateAdUnitIdToNameMap(adunitid: String, adName: String) {
        maxController.maxPlatform.updateBannerAdUnitIdToNameMap(adunitid, adName)
    }

    /**
     * A pause hides banners before the prebid handler is told. Loads requested while paused are
     * queued by checkAndLoad.
     */
    override fun appPause() {
        hide()
        prebidBannerHandler.onAppPause()
    }

    /**
     * Paused MAX requests are replayed before the prebid handler resumes.
     */
    override fun appResume() {
        handleBannerLoadResume()
        prebidBannerHandler.onAppResume()
    }

    /**
     * Only records the choice. It takes effect on the next showMaxPlacement, or through
     * changeBannersPosition when show is called while banners are already wanted.
     */
    override fun changePosition(placementAtTop: Boolean, isFlutter: Boolean) {
        shouldChangeBannerPosition = true
        bannerPlacementAtTop = placementAtTop
    }

    /**
     * Central show and rotation step. It picks the best loaded unit, decides whether to replace
     * the one in view, shows it, and then arms one reload timer and one refresh timer per unit.
     * The refresh timer calls back into this method, which keeps the rotation going.
     */
    internal fun checkAndShowPlacement(adUnitToShow: AdUnitBanner?): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: checkAndShowPlacement: adUnitToShow - $adUnitToShow")
        if (!isInitialized)
            return false

        if (AdmonMediation.instance.applicationData.appPause) {
            return false
        }

        // A plain show() while banners are already wanted does not restart the cycle. It only
        // applies a pending position change to banners already in view, and the existing timers
        // carry on.
        if (adUnitToShow == null) {
            if (shouldShow) {
                if (shouldChangeBannerPosition && MediationUtil.isValidString(placementNameInView)) {
                    changeBannersPosition()
                }
                return true
            }
        }

        // The show intent is set before any unit is found, so a unit that loads later is shown
        // from onAdLoaded.
        shouldShow = true
        Logger.d("Mediation: Max:", "MaxMultipleBanners: show: $adUnitToShow")
        val bestPlacement = getAdUnitIdWithBestLoadedCpm()

        Logger.d("Mediation: Max:", "MaxMultipleBanners: show: $adUnitToShow $bestPlacement $placementNameInView")

        // Without any loaded unit that has positive revenue, "banner_0" is used. showPlacement
        // will then request a load for it if it is not loaded.
        var adUnit: AdUnitBanner = (if (!MediationUtil.isValidString(bestPlacement)) getAdUnitForName(getFirstBannerName()) else getAdUnitForAdUnitId(bestPlacement) as AdUnitBanner?)
            ?: return false

        val timeStamp = MediationUtil.getCurrentTimestamp()
        Logger.d("Mediation: Max:",
            "MaxMultipleBanners: checkAndShowPlacement: placementInView=" + placementNameInView +
                " bestAdUnitId=" + bestPlacement +
                " adUnitName=" + adUnit.name +
                " loaded=" + adUnit.loaded +
                " loadInProgress=" + adUnit.loadInProgress)

        //if no placement in view then show this adUnit's view only
        val isShown: Boolean
        // With nothing on screen, the chosen unit is shown at once and the show time is recorded.
        if (!MediationUtil.isValidString(placementNameInView)) {
            if (!shouldShow) {
                return false
            }
            bannerShownAt = timeStamp
            isShown = showPlacement(bannerAdUnitId = adUnit.adUnitId)
        } else {
            //if placement in view and asked for same placement then check if the time elapsed is enough for that banner to be shown again or not.
            if (adUnitToShow != null && timeStamp < bannerShownAt + getRefreshInterval()) {
                // Inside the refresh window, only a call for the unit already in view can
                // continue. For example, with a refresh interval of 30 and a show at t, a call at
                // t+10 for a different unit returns false.
                if (placementNameInView != adUnitToShow.name) {
                    //placements don't match
                    return false
                }
                // With prebid active, the in-view unit is hidden and the best unit is shown even
                // inside the window.
                if (prebidBannerHandler.getIsInitialised()) {
                    Logger.d(
                        "Mediation: Max:",
                        "MaxMultipleBanners: hiding current shown adUnit post same adUnit reloaded: $adUnitToShow $placementNameInView ${adUnit.name}"
                    )
                    val adUnitToHide = getAdUnitForName(placementNameInView)
                    if (PrebidManager.isPrebidSource(adUnitToHide?.mediationSource ?: 0)) {
                        prebidBannerHandler.hideBannerViewInWindow()
                    } else {
                        val adUnitToHide1 = getAdUnitForName(placementNameInView)
                        if (adUnitToHide1 != null)
                            maxController.maxPlatform.bannerHide(adUnitToHide1)
                    }
                } else {
                    //same placement asked before its refresh interval: show the ad unit in view again
                    adUnit = getAdUnitForName(placementNameInView) ?: return false
                    //set show scheduled false as it is in show
                    adUnit.showScheduled = false
                    // The in-view unit is shown again with its showScheduled cleared, so a fresh
                    // refresh timer is armed for it below.
                    updateNameToAdUnitMap(adUnit.name, adUnit)
                    Logger.d(
                        "Mediation: Max:",
                        "MaxMultipleBanners: same adUnit load before refresh interval: $adUnitToShow $placementNameInView"
                    )
                }
            } else {
                //hide the current shown banner and show this ad unit as it is past refresh interval
                Logger.d(
                    "Mediation: Max:",
                    "MaxMultipleBanners: hiding current shown adUnit post refresh interval: $adUnitToShow $placementNameInView"
                )
                // Past the window, or on a call without a specific unit, the current banner is
                // hidden before the new one is shown.
                val adUnitToHide = getAdUnitForName(placementNameInView)
                if (PrebidManager.isPrebidSource(adUnitToHide?.mediationSource ?: 0)) {
                    //hide view for this prebid adUnit as it is past the refresh interval
                    prebidBannerHandler.hideBannerViewInWindow()
                } else {
                    val adUnitToHide1 = getAdUnitForName(placementNameInView)
                    // A MAX banner is hidden only when some unit is loaded. Otherwise the current
                    // banner stays up.
                    if (adUnitToHide1 != null && getNumberOfAdUnitsLoaded() > 0)
                        maxController.maxPlatform.bannerHide(adUnitToHide1)
                }
            }

            // Any overlay from the previous banner is removed before the next show.
            if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled())
                maxController.maxPlatform.bannerHideOverlay()
            bannerShownAt = timeStamp
            isShown = showPlacement(bannerAdUnitId = adUnit.adUnitId)
        }
        Logger.d("Mediation: Max:", "MaxMultipleBanners: checkAndShowPlacement: isShown=" + isShown + " for " + adUnit.name)

        //if placement is shown then reload and reshow will be handled
        return if (isShown) {
            val isPrebidBannerReq = PrebidManager.isPrebidSource(adUnit.mediationSource)
            // loadScheduled keeps a unit to one pending reload timer. Repeated shows inside the
            // reload period do not stack timers.
            if (!adUnit.loadScheduled) {
                adUnit.loadScheduled = true
                updateNameToAdUnitMap(adUnit.name, adUnit)
                val prebidReloadSec = AdmonMediation.instance.featureController.prebidManager?.prebidRuntimes?.reloadInterval ?: -1
                // Prebid units use the prebid runtime's reload interval when it is set, meaning
                // not -1. All other units use getReloadInterval.
                val reloadTime = if (isPrebidBannerReq && prebidReloadSec != -1) prebidReloadSec else getReloadInterval()
                // Seconds are converted to a millisecond delay: a reload time of 30 schedules the
                // load after 30000 ms.
                val reloadTimeLapse = (reloadTime * 1000).toLong()
                Logger.d("Mediation: Max:", "MaxMultipleBanners: Scheduling reload for ${adUnit.name} in ${reloadTimeLapse / 1000}s isPrebid=$isPrebidBannerReq")
                ExecutorUtil.scheduleTask(
                    {
                        // The flag is cleared before calling checkAndLoad, because checkAndLoad
                        // refuses units with loadScheduled set.
                        adUnit.loadScheduled = false
                        updateNameToAdUnitMap(adUnit.name, adUnit)
                        Logger.d("Mediation: Max:", "MaxMultipleBanners: Reload time elapsed for ${adUnit.name}: ${reloadTimeLapse / 1000} loadInProgress=${adUnit.loadInProgress} loaded=${adUnit.loaded}")
                        checkAndLoad(adUnitId = adUnit.adUnitId, forceSetCeil = false)
                    },
                    reloadTimeLapse
                ) { e -> Logger.e("Mediation: Max:", "Could not schedule banner load", e) }
            } else {
                Logger.d("Mediation: Max:", "MaxMultipleBanners: Reload already scheduled for ${adUnit.name}, skipping")
            }
            if (!adUnit.showScheduled) {
                adUnit.showScheduled = true
                updateNameToAdUnitMap(adUnit.name, adUnit)
                val prebidRefreshSec = AdmonMediation.instance.featureController.prebidManager?.prebidRuntimes?.refreshInterval ?: -1
                val refreshTime = if (isPrebidBannerReq && prebidRefreshSec != -1) prebidRefreshSec else getRefreshInterval()
                // nextBannerAt is kept in the same unit as bannerShownAt, while the timer itself
                // uses the millisecond delay below.
                nextBannerAt = bannerShownAt + refreshTime
                val refreshTimeLapse = (refreshTime * 1000).toLong()
                Logger.d("Mediation: Max:", "MaxMultipleBanners: Scheduling refresh for ${adUnit.name} in ${refreshTimeLapse / 1000}s isPrebid=$isPrebidBannerReq")
                ExecutorUtil.scheduleTask(
                    {
                        adUnit.showScheduled = false
                        updateNameToAdUnitMap(adUnit.name, adUnit)
                        // The refresh runs only if no later show has moved nextBannerAt forward,
                        // banners are still wanted, and at least one unit is loaded to rotate to.
                        if (nextBannerAt <= MediationUtil.getCurrentTimestamp() && shouldShow && getNumberOfAdUnitsLoaded() != 0) {
                            Logger.d(
                                "Mediation: Max:",
                                "MaxMultipleBanners: Refresh time elapsed for ${adUnit.name}: ${refreshTimeLapse / 1000}"
                            )
                            checkAndShowPlacement(adUnitToShow = adUnit)
                        }
                    }, refreshTimeLapse
                ) { e -> Logger.e("Mediation: Max:", "Could not schedule banner show", e) }
            }
            true
        } else
            false
    }

    /**
     * Returns the smallest adTimeSinceLoad over all units in the map, loaded or not, or
     * Long.MAX_VALUE when the map is empty.
     */
    override fun getAdTimeSinceLoad(unit: AdUnit?): Long {
        var adTime = Long.MAX_VALUE
        for ((_, value) in nameToAdUnitMap) {
            if (value != null && adTime > value.adTimeSinceLoad) {
                adTime = value.adTimeSinceLoad
            }
        }
        return adTime
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return maxController.maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
    }

    override fun getFlutterBannerAdUnit(adUnitId: String): AdUnitBanner? {
        return maxController.maxPlatform.getFlutterAdUnit(adUnitId)
    }

    override fun getNameForAdUnitId(adUnitId: String): String? {
        return maxController.maxPlatform.getBannerNameForAdUnitId(adUnitId)
    }

    /**
     * Read live from the platform on each access, so iterations here see the shared map rather
     * than a copy held by this class.
     */
    override val nameToAdUnitMap: HashMap<String, AdUnitBanner?>
        get() = maxController.maxPlatform.getBannerNameToAdUnitMap()

    override val numberOfAdUnitsInitialised: Int
        get() {
            val base = maxController.maxPlatform.getBannerNumberOfAdUnitsInitialised()
            // the prebid banner handler counts as one more ad unit when initialised
            return if (prebidBannerHandler.getIsInitialised()) base + 1 else base
        }

    /**
     * Each parked request is replayed through checkAndLoad with its original forceSetCeil and then
     * removed. Units already loading, loaded or scheduled are skipped by checkAndLoad's own
     * checks.
     */
    override fun handleBannerLoadResume() {
        val iterator = bannerRequestsPaused.iterator()
        while (iterator.hasNext()) {
            val (adUnitId, forceSetCeil) = iterator.next()
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Resuming paused request $adUnitId")
            checkAndLoad(adUnitId = adUnitId, forceSetCeil = forceSetCeil, isFlutter = false)
            iterator.remove()
        }
    }

    /**
     * Clears the show intent and, when a banner is in view (or for Flutter), hides it, hides the
     * overlay and tracks "hidden". It returns true even when nothing was on screen.
     */
    override fun hide(isFlutter: Boolean): Boolean {
        val tag = if (isFlutter) "MaxMultipleFlutterBanners" else "MaxMultipleBanners"
        Logger.d("Mediation: Max:", "$tag: hide")

        if (!isInitialized) {
            return false
        }

        if (isFlutter) shouldShowFlutterBanner = false else shouldShow = false
        Logger.d("Mediation: Max:", "$tag: Coming here to hide banner ad $placementNameInView")

        // A non-Flutter hide with nothing in view only clears shouldShow.
        if (isFlutter || MediationUtil.isValidString(placementNameInView)) {
            // The Flutter unit is found by the id of "banner_0", the same placeholder
            // showPlacement uses for Flutter.
            val adUnitId = getAdUnitForName(getFirstBannerName())?.adUnitId ?: ""
            val adUnit = if (isFlutter) getFlutterBannerAdUnit(adUnitId) else getAdUnitForName(placementNameInView)
            if (adUnit == null) {
                Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in hide $placementNameInView")
                return false
            }

            // placementNameInView is cleared before hideBanners, so that every unit is hidden,
            // including the one that was on screen.
            if (!isFlutter) {
                placementNameInView = ""
                hideBanners()
            }
            isHidden = true
            if (maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled()) {
                maxController.maxPlatform.bannerHideOverlay(isFlutter)
            }
            AdmonMediation.instance.mediation.trackAd(
                "banner",
                "hidden",
                AdmonMediation.instance.applicationData.screen,
                "",
                "",
                adUnit.adUnitId
            )
        }
        return true
    }

    /**
     * Initialises the prebid handler. After that, prebid-source units are loaded and shown through
     * it, and numberOfAdUnitsInitialised counts it as one more unit.
     */
    fun initPrebidBannerHandler() {
        Logger.d("Feature:", "MaxMultipleBanners: initPrebidBannerHandler")

        prebidBannerHandler.init(true)
    }

    /**
     * Marks the model ready and brings up "banner_0" with a view and a first load. That in turn
     * starts the chain that initializes further units.
     */
    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: initialize")
        // The first unit counts against the limit: with maxBannerAdUnits 3, two more units may be
        // initialized later.
        totalAdUnitsAllowedInSession = maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits - 1
        var adUnit = getAdUnitForName(getFirstBannerName())
        if (adUnit == null) {
            Logger.w("Mediation: Max:", "MaxMultipleBanners: adUnit not created till initialize")
            //AdUnit was not created at the time of initialization. Create now.
            adUnit = createBannerAdUnit(getFirstBannerName(), null)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxMultipleBanners: Banner initialization skipped")
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
        }
        MediationHealth.checkInitialization("BANNER")
        // isInitialized must be true before initialiseAdUnit, because the load it triggers goes
        // through checkAndLoad, which returns false otherwise.
        isInitialized = true
        initialiseAdUnit(bannerName = adUnit.name, bannerAdUnitId = adUnit.adUnitId, createView = true)

        //Track init
        val placementInfoCcp = maxController.maxFeatureControllerInstance.multipleBanner.maxBannerAdUnits
            .toString() + "@" + numberOfAdUnitsInitialised
        // The optional field is retries@delay@memory, with delay fixed at 0 for the first unit.
        val optional = initRetryCount.toString() + "@" + 0 + "@" + DeviceUtil.getAvailableMemory()
        val placementInfo = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.instance.mediation.trackAd(
            "banner", "ad_unit_init",
            placementInfoCcp, "success",
            optional, placementInfo
        )
    }

    /**
     * Reports whether the named non-Flutter unit has a loaded ad waiting. It is false once
     * showPlacement has displayed that ad.
     */
    fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: isAvailable: placement - $placementName")
        if (!isInitialized)
            return false

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in isAvailable")
            return false
        }
        return adUnit.loaded
    }

    /**
     * An empty placement name means "banner_0". The custom adapter controller is told about the
     * load before checkAndLoad runs.
     */
    fun load(placementName: String, isFlutter: Boolean): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: load")
        if (!isInitialized)
            return false

        val name = if (!MediationUtil.isValidString(placementName)) getFirstBannerName() else placementName
        val adUnit = getAdUnitForName(name)
        if (adUnit == null)
            return false
        ExternalCustomAdapterController.instance.processLoadAdEvent(adUnit.adUnitId, 2)
        return checkAndLoad(adUnit.adUnitId, false, false)
    }

    /**
     * Ad lifecycle callbacks forward to the single mediation decision maker under "BANNER" and
     * dereference it with !!, so it must exist before any banner event arrives.
     */
    override fun onAdClicked(ad: MaxAdInfo) {
        val adUnitId = ad.adUnitId
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner clicked $adUnitId")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdClicked("BANNER")
    }

    override fun onAdCollapsed(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner collapsed ${ad.adUnitId}")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdCollapsed("BANNER")
    }

    override fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner view failed ${ad.adUnitId}")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("BANNER", error)
    }

    override fun onAdExpanded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner expanded ${ad.adUnitId}")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdExpanded("BANNER")
    }

    /**
     * Clears the unit's in-flight and loaded state and its revenue, so it drops out of best-CPM
     * selection. It then retries with a backoff and a forced ceiling.
     */
    override fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner load failed $adUnitId - $error")
        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitBanner?

        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in onAdLoadFailed $adUnitId")
            return
        }

        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0
        adUnit.incRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // The delay is 2^min(6, retryCount) seconds: retryCount 1 gives 2000 ms, 3 gives 8000 ms,
        // and 6 or more stays at 64000 ms.
        val retryDelay = (2.0.pow(Math.min(6, adUnit.retryCount).toDouble()) * 1000).toLong()

        ExecutorUtil.scheduleTask(
            {
                // forceSetCeil true makes loadMaxBanner set the ceiling even when enough units are
                // already loaded.
                checkAndLoad(adUnitId, true)
            },
            retryDelay
        ) { e -> Logger.e("Mediation: Max:", "Could not schedule retrying load", e) }
    }

    /**
     * Records a successful load, updates the unit's state and dimensions, lets the controller
     * adjust position, and shows the unit if a show was requested. It then stamps the load time
     * and notifies the decision maker.
     */
    override fun onAdLoaded(ad: MaxAdInfo) {
        val isFlutterBanner = ad.isFlutterBanner
        val tag = if (isFlutterBanner) "MaxMultipleFlutterBanners" else "MaxMultipleBanners"
        Logger.d("Mediation: Max:", "$tag: Banner loaded: id ${ad.adUnitId}, network ${ad.networkName} revenue ${MediationUtil.formatStringDouble(ad.revenue * 1000, "%.6f")}")
        val adUnit = if (isFlutterBanner) getFlutterBannerAdUnit(ad.adUnitId) else getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "$tag: adUnit not present for banner in onAdLoaded ${ad.adUnitId}")
            return
        }

        if (AdmonMediation.instance.isAutomationRunning) {
            Logger.d(
                "Mediation: Max:", "MaxMultipleBanners: Banner loaded: id " + adUnit.adUnitId + ", network " + adUnit.loadedNetwork +
                    " revenue " + MediationUtil.formatStringDouble(adUnit.revenue, "%.6f")
            )
        }

        // This count is taken before the unit is marked loaded, so it excludes the unit that just
        // loaded.
        val placementInfo = AdmonMediation.instance.applicationData.screen + "@" + getNumberOfAdUnitsLoaded() + "@" + numberOfAdUnitsInitialised
        val timeInfo = adUnit.adTimeSinceRequest.toString() + "@" + adUnit.adTimeSinceLoad + "@" + adUnit.requestCount
        val adInfo = ad.networkName + "@" + MediationUtil.formatStringDouble(ad.revenue * 1000, "%.6f")
        val placementName = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.instance.mediation.trackAd(
            "banner",
            "load",
            placementInfo,
            timeInfo,
            adInfo,
            placementName
        )

        // Clearing loadInProgress and setting loaded here is what makes the unit eligible for
        // showing and blocks further loads until it is shown.
        adUnit.loadInProgress = false
        adUnit.loaded = true
        adUnit.resetRetryCount()
        adUnit.lastLoadedAdHeight = ad.adHeight
        adUnit.lastLoadedAdWidth = ad.adWidth
        updateNameToAdUnitMap(adUnit.name, adUnit)

        //handle placement position changes
        bannerController.handleBannerPositionOnAdLoad(maxController.maxPlatform, adUnit, ad, isFlutterBanner)

        //show banner if called by user earlier
        if (!isFlutterBanner && shouldShow) {
            // The unit must already be marked loaded here, since best-CPM selection and
            // showPlacement only accept loaded units.
            checkAndShowPlacement(adUnit)
        } else if (isFlutterBanner && shouldShowFlutterBanner) {
            showPlacement(bannerAdUnitId = adUnit.adUnitId, isFlutter = true)
        }
        // The load timestamp is set after any show, so a unit shown right away still has its load
        // time recorded.
        adUnit.setLoadTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded("BANNER")
    }

    /**
     * Stores the ceiling in effect at the moment revenue was paid for this unit.
     */
    override fun onAdRevenuePaid(ad: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in onAdRevenuePaid")
            return
        }
        adUnit.cpmCeilPostImpression = maxController.maxFeatureControllerInstance.priceCeilingBanner.getCpmCeilToSet()
    }

    /**
     * Resets the Flutter unit's state and raises its retry count. No retry is scheduled from this
     * method.
     */
    override fun onFlutterAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxMultipleFlutterBanners: Banner load failed $adUnitId - $error")
        val adUnit = getFlutterBannerAdUnit(adUnitId)

        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleFlutterBanners: adUnit not present for banner in onAdLoadFailed $adUnitId")
            return
        }
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0
        adUnit.incRetryCount()
    }

    /**
     * Prebid loads go through the same rotation logic as MAX loads.
     */
    override fun onPrebidAdLoaded(adUnit: AdUnitBanner) {
        //prebid banner ad loaded. Now check and show
        checkAndShowPlacement(adUnit)
    }

    override fun registerAdUnitIdToName(adUnitId: String, name: String) {
        maxController.maxPlatform.updateBannerAdUnitIdToNameMap(adUnitId, name)
    }

    fun reload(placementName: String) {

    }

    /**
     * A Flutter request shows the placeholder unit directly. Otherwise the rotation cycle is
     * started or kept going with no specific unit.
     */
    override fun show(isFlutterRequest: Boolean, fromPrebid: Boolean): Boolean {
        return if (isFlutterRequest) {
            showPlacement(bannerAdUnitId = "", isFlutter = true)
        } else {
            checkAndShowPlacement(adUnitToShow = null)
        }
    }

    /**
     * Displays one loaded unit and tracks it. On success it makes that unit the one in view, hides
     * the others, and marks it as consumed. It returns false when the unit is missing, still
     * loading, not loaded (a load is then requested) or failed to show.
     */
    fun showPlacement(bannerAdUnitId: String, isFlutter: Boolean = false): Boolean {
        val tag = if (isFlutter) "MaxMultipleFlutterBanners" else "MaxMultipleBanners"
        Logger.d("Mediation: Max:", "$tag: showPlacement: adUnitId - $bannerAdUnitId")
        if (!isInitialized)
            return false
        // Flutter shows record their intent here, since no rotation cycle runs for them.
        if (isFlutter) {
            shouldShowFlutterBanner = true
            if (shouldChangeBannerPosition) {
                changeBannersPosition(isFlutter = true)
            }
        }
        val isOverlayActive = maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled()

        // "banner_0" must exist even for non-Flutter shows. Without it the call returns false
        // before any unit is examined.
        val adUnitPlaceholder = getAdUnitForName(getFirstBannerName())
        if (adUnitPlaceholder == null)
            return false

        if (isFlutter) {
            // For Flutter, a view is created for the placeholder on every show, and the show is
            // abandoned if that fails.
            if (!maxController.maxPlatform.bannerCreateAdView(adUnitPlaceholder, isOverlayActive, true)) {
                Logger.e("Mediation: Max:", "$tag: adUnit not present for banner in show")
                return false
            }
        }
        Logger.d("Mediation: Max:", "$tag: Coming here to show banner ad for $bannerAdUnitId")
        var adUnitIdToShow = bannerAdUnitId
        // Flutter ignores bannerAdUnitId and shows the Flutter unit that shares the placeholder's
        // id.
        val adUnit = if (isFlutter) {
            adUnitIdToShow = adUnitPlaceholder.adUnitId
            getFlutterBannerAdUnit(adUnitPlaceholder.adUnitId)
        } else {
            getAdUnitForAdUnitId(bannerAdUnitId) as AdUnitBanner?
        }
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "$tag: adUnit not present for banner in show $adUnitIdToShow")
            return false
        }

        // A unit still loading cannot be shown, and no new load is requested for it.
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "$tag: Load already in progress $adUnitIdToShow")
            return false
        }

        // An unloaded unit gets a load request. Its onAdLoaded will re-enter the show path if
        // shows are still wanted.
        if (!adUnit.loaded) {
            checkAndLoad(adUnitIdToShow, false, isFlutter)
            return false
        }

        val isBannerShown: Boolean = if (prebidBannerHandler.getIsInitialised() &&
            PrebidManager.isPrebidSource(adUnit.mediationSource)
        ) {
            // prebid banners are shown in the next block
            true
        } else {
            showMaxPlacement(adUnit, isFlutter = isFlutter)
        }
        val isPrebidShown: Boolean = if (prebidBannerHandler.getIsInitialised() &&
            PrebidManager.isPrebidSource(adUnit.mediationSource)
        ) {
            showPrebidPlacement()
        } else {
            isBannerShown
        }
        //if failed to show banner -> return
        if (!isPrebidShown)
            return false

        // Flutter banners never become placementNameInView, so rotation and hideBanners ignore
        // them.
        if (!isFlutter)
            placementNameInView = adUnit.name
        // "show" is tracked only when moving out of the hidden state. "view" below is tracked on
        // every display.
        if (isHidden) {
            AdmonMediation.instance.mediation.trackAd(
                "banner",
                "show",
                AdmonMediation.instance.applicationData.screen,
                "",
                "",
                adUnit.adUnitId
            )
        }

        isHidden = false

        // The view event's placement field is screen@reloadInterval@requestCount, and its time
        // field is sinceLoad@sinceView@views, read before the view timestamp is updated.
        adUnit.incViewCount()
        val placementInfo = AdmonMediation.instance.applicationData.screen + "@" + getReloadInterval() + "@" + adUnit.requestCount
        val timeInfo = adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView + "@" + adUnit.viewCount
        val adInfo = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.instance.mediation.trackAd(
            "banner",
            "view",
            placementInfo,
            timeInfo,
            adUnit.loadedNetwork,
            adInfo
        )

        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Other non-Flutter units are hidden so only the new placementNameInView stays visible.
        if (!isFlutter) {
            //hide remaining banners
            hideBanners()
        }
        // The displayed ad is treated as used: loaded and revenue are cleared so checkAndLoad can
        // fetch a new one and best-CPM selection skips this unit.
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        return true
    }

    /**
     * Maps the server's id list onto units named after the placement. Existing units get the new
     * id and a load, and new ones are registered without a view.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: updateAdUnit $adUnitIds")
        MediationHealth.checkAdUnitsComputed(placementName, adUnitIds)
        if (!MediationUtil.isValidString(placementName) || !MediationUtil.isValidList(adUnitIds)) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: parameter name not valid for multiple banner in updateAdUnit")
            return
        }
        val numberOfAdUnits = adUnitIds.size
        for (i in 0 until numberOfAdUnits) {
            // Names are lower-cased with the index appended: placement "BANNER" with ids [a, b]
            // gives banner_0 → a and banner_1 → b.
            val name = placementName.lowercase() + "_" + i
            val adUnitId = adUnitIds[i]
            val adUnitAlreadyLoaded = getAdUnitForName(name)
            if (adUnitAlreadyLoaded != null) {
                adUnitAlreadyLoaded.adUnitId = adUnitId
                updateNameToAdUnitMap(name, adUnitAlreadyLoaded)
                checkAndLoad(adUnitAlreadyLoaded.adUnitId, false)
            } else {
                initialiseAdUnit(bannerName = name, bannerAdUnitId = adUnitId, createView = false)
            }
        }
    }

    /**
     * Only non-Flutter units are written into the platform name map, and a null banner is ignored.
     * Flutter units are reached only through getFlutterBannerAdUnit.
     */
    override fun updateNameToAdUnitMap(name: String, banner: AdUnitBanner?) {
        if (banner != null) {
            val isFlutter = banner.isFlutterBanner
            if (!isFlutter)
                maxController.maxPlatform.updateBannerNameToAdUnitMap(name, banner)
        }
    }
}
