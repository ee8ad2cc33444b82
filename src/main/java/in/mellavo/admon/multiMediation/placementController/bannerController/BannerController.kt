/*
 * Decides which banner ad unit is on screen, and when each unit is reloaded or refreshed, by
 * driving the shared MultiMediationDecisionMaker and its bannerAdModel. There are three modes,
 * picked in initialize(). With banner caching, checkAndShowBanner shows the first unit from
 * getSortedAdUnitNames and launches delayed reload and refresh coroutines. With prebid dual
 * source, compareAndShowBanner shows the loaded unit with the highest revenue and a refresh timer
 * repeats the comparison. Otherwise a single default unit is shown. adUnitNameInView,
 * bannerShownAt and shouldShow are shared by all paths, and show paths and the coroutines they
 * launch leave them alone until shouldShow is true. A separate Flutter path either lazily creates
 * a "_FL" unit or, in the V2 flow, moves the normal banner into the Flutter host.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.math.pow

class BannerController(val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Gates every non-Flutter show path, onAdLoaded and both refresh mechanisms. User-triggered
     * show calls set it to true, and only hideBanner(true) sets it back to false.
     */
    var shouldShow = false
    /**
     * Only showFlutterBanner(true) sets this to true, and only hideFlutterBanner clears it.
     * onAdLoaded and the end of initialize() read it to decide whether a Flutter unit should be
     * shown.
     */
    @Volatile
    private var shouldShowFlutterBanner = false
    /**
     * Recorded on each show attempt. Refresh checks add an interval to it and compare the sum with
     * MediationUtil.getCurrentTimestamp(). The same interval numbers are passed to delay() as
     * seconds.
     */
    var bannerShownAt = 0L

    /**
     * This is passed to loadBannerCaching in initialize(), so updateVariant() has to run before
     * initialize() for the experiment to take effect.
     */
    private var bannerVariant = 0
    /**
     * Set before any suspending work, so a second call returns at once even while the first is
     * still running or after it has thrown.
     */
    private var isInitialized = false
    private var refreshTimerJob: Job? = null
    /**
     * Kept from the last successful show whose refresh interval was not -1. checkAndShowBanner
     * uses it to tell whether a reload or refresh callback arrived inside the current refresh
     * window.
     */
    private var lastShownBannerRefreshInterval = 0L
    /**
     * Only enablePrebidDualSource sets this, and only while banner caching is disabled, so the
     * caching and dual-source modes never mix.
     */
    private var isPrebidDualSourceActive = false

    private val bannerCaching = BannerCaching()

    /**
     * An empty string means no banner is in view. It is set after a successful show and cleared
     * only when hideBanner actually hides the unit.
     */
    private var adUnitNameInView: String = ""

    /**
     * Stays empty until initializeAdUnits finishes with a non-empty list, and until then the
     * legacy Flutter path refuses to show.
     */
    @Volatile
    private var flutterBannerAdUnitName = ""

    /**
     * Together with the in-progress flag, this keeps repeated showFlutterBanner calls from
     * launching more than one lazy init while a previous one is still running.
     */
    @Volatile private var isFlutterAdUnitCreated = false
    @Volatile private var isFlutterAdUnitInitInProgress = false

    /**
     * Ignores its argument and always returns true, without touching any state.
     */
    protected fun showOrHideFlutterBanner(showBanner: String): Boolean = true

    /**
     * Delegates to the singleton decision maker rather than to the one passed to the constructor.
     */
    fun showOrHideFlutterBanner(show: Boolean) {
        MultiMediationDecisionMaker.instance.showOrHideFlutterBanner(show)
    }

    private fun cancelRefreshTimer() {
        refreshTimerJob?.cancel()
        refreshTimerJob = null
    }

    /**
     * Show path for caching mode. It takes the top unit from getSortedAdUnitNames and shows it
     * directly when nothing is in view. If a different unit is in view, it hides that one first.
     * It then schedules one reload and, unless the refresh interval is -1, one refresh for the
     * shown unit. Example: with refresh 30 and reload 20, a show at t=100 reloads the unit at 120
     * and runs the refresh check at 130.
     */
    internal fun checkAndShowBanner(adUnitForReloadOrRefresh: AdUnit?): Boolean {
        if (!shouldShow || decisionMaker.getIsAppPaused()) {
            return false
        }
        val adUnitNames = getSortedAdUnitNames()
        if (adUnitNames.isEmpty()) {
            return false
        }
        // The cast assumes every unit in the banner model is an AdUnitBanner. Any other type
        // throws ClassCastException.
        val adUnitForShowing = decisionMaker.getAdUnitForAdUnitName(adUnitNames[0]) ?: return false
        var adUnitBanner = adUnitForShowing as AdUnitBanner
        var result: Boolean
        val currTime = MediationUtil.getCurrentTimestamp()
        if (adUnitNameInView.isEmpty()) {
            if (!shouldShow) {
                return false
            }
            bannerShownAt = currTime
            result = decisionMaker.checkAndShowAd(adUnitBanner.name, 2)
            if (result) {
                adUnitNameInView = adUnitBanner.name
                AdmonMediation.instance.featureController.unifiedTracking.bannerShow(adUnitBanner)
            }
        } else {
            // This matches a reload or refresh callback that arrives before the refresh window of
            // the banner in view has passed. Every other case, including user-triggered calls with
            // a null argument, hides the current banner and shows the top sorted unit.
            if (adUnitForReloadOrRefresh != null
                && (currTime < bannerShownAt + lastShownBannerRefreshInterval || adUnitNameInView.isEmpty())
            ) {
                // Inside the window, callbacks for units other than the one in view are ignored,
                // so a freshly loaded cached unit cannot cut the current banner short.
                if (adUnitNameInView != adUnitForReloadOrRefresh.name) {
                    return false
                }
                val prebid = AdmonMediation.instance.featureController.prebidManager
                // With prebid eligible, the in-view banner is hidden and the top sorted unit is
                // shown instead of re-showing the current one.
                if (prebid?.getIsPrebidEligible() == true) {
                    hideBanner(false)
                } else {
                    val adUnitInView = decisionMaker.getAdUnitForAdUnitName(adUnitNameInView) ?: return false
                    adUnitBanner = adUnitInView as AdUnitBanner
                    // The in-view unit is re-shown. Clearing showScheduled lets the refresh block
                    // below schedule a new refresh task for it.
                    adUnitBanner.showScheduled = false
                }
            } else {
                // Passing false hides the banner without clearing shouldShow and without counting
                // it as a user hide.
                hideBanner(false)
            }
            // Updated even if the show below fails, which pushes back any pending refresh check
            // for this window.
            bannerShownAt = currTime
            Logger.d("MultiMediation:", "bannerController: sending show call from checkAndShow: ${adUnitBanner.name} 2");
            result = decisionMaker.checkAndShowAd(adUnitBanner.name, 2)
            if (result) {
                adUnitNameInView = adUnitBanner.name
            }
        }
        if (!result) {
            return false
        }
        // The first value is the refresh delay and the second is the reload delay, both in seconds
        // as used by delay() below.
        val refreshPair = bannerCaching.getRefreshReloadForAdUnit(adUnitBanner)
        if (refreshPair.first != -1) {
            // Only update if new refresh time is != -1
            lastShownBannerRefreshInterval = refreshPair.first.toLong()
        }
        // loadScheduled lets only one pending reload exist per unit. The task clears the flag
        // before asking the model to load again.
        if (!adUnitBanner.loadScheduled) {
            adUnitBanner.loadScheduled = true
            val taskName = adUnitBanner.name
            ExecutorUtil.launchDefault({
                try {
                    delay(refreshPair.second * 1000L)
                    // The unit is looked up again by name after the delay, and the task returns
                    // quietly if the name no longer resolves.
                    val adUnit = decisionMaker.getAdUnitForAdUnitName(taskName) ?: return@launchDefault
                    val adUnitBanner = adUnit as AdUnitBanner
                    adUnitBanner.loadScheduled = false
                    Logger.d("MultiMediation:", "bannerController: Reload: sending reload call ${adUnitBanner.name}");
                    decisionMaker.bannerAdModel.calculateCeilFloorAndLoad(adUnitBanner.name, "view")
                } catch (ex: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", ex)
                }
            })
        }
        // showScheduled works the same way for the refresh task. The reload branch above also
        // clears it so the unit can be rescheduled. A refresh interval of -1 means no refresh.
        if (refreshPair.first != -1 && !adUnitBanner.showScheduled) {
            adUnitBanner.showScheduled = true
            val taskName = adUnitBanner.name
            ExecutorUtil.launchDefault({
                try {
                    delay(refreshPair.first * 1000L)
                    val adUnit = decisionMaker.getAdUnitForAdUnitName(taskName) ?: return@launchDefault
                    val adUnitBanner = adUnit as AdUnitBanner
                    adUnitBanner.showScheduled = false
                    val shouldRefresh = bannerShownAt + refreshPair.first.toLong() <= MediationUtil.getCurrentTimestamp()
                    Logger.d("MultiMediation:", "bannerController: Execute Refresh: shouldRefresh: $shouldRefresh gameShowStatus:$shouldShow");
                    val loadedAdUnits = decisionMaker.bannerAdModel.getNumberOfAdUnitsLoaded()
                    // The refresh runs only if a full interval has passed since the last show. A
                    // later show moves bannerShownAt forward, so an older task does nothing.
                    // Example: shown at 100 with refresh 30, then re-shown at 115; the task waking
                    // at 130 sees 130 < 145 and skips.
                    if (bannerShownAt + refreshPair.first.toLong() <= MediationUtil.getCurrentTimestamp()
                        && shouldShow && loadedAdUnits > 0
                    ) {
                        Logger.d("MultiMediation:", "bannerController: Refresh: sending refresh call ${adUnitBanner.name}");
                        // The unit is passed in so that the recursive call takes the
                        // reload/refresh branch.
                        checkAndShowBanner(adUnitBanner)
                    }
                } catch (ex: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", ex)
                }
            })
        }
        return true
    }

    /**
     * Revenue comparison for dual-source mode. Among the loaded units it picks the one with the
     * highest revenue. The comparison is strict, so on a tie the first in map iteration order
     * wins. The start value of -1.0 lets a revenue of 0 still win. Example: default unit 0.5 and
     * PRBN0 0.8 makes PRBN0 the winner.
     */
    private fun compareAndShowBanner() {
        try {
            if (!shouldShow || decisionMaker.getIsAppPaused()) return

            val nameToAdUnitMap = decisionMaker.bannerAdModel.nameToAdUnitMap
            var highestRevenue = -1.0
            var winnerName: String? = null

            Logger.d("MultiMediation:", "bannerController: compareAndShowBanner Start ------------");
            for (name in nameToAdUnitMap.keys) {
                val adUnit = decisionMaker.getAdUnitForAdUnitName(name) ?: continue
                Logger.d(
                    "MultiMediation:",
                    "bannerController: adunitName: ${adUnit.name} isLoaded:${adUnit.loaded} loadedRevenue:${adUnit.revenue}"
                );
                if (!adUnit.loaded) continue
                val revenue = adUnit.revenue
                if (revenue > highestRevenue) {
                    highestRevenue = revenue
                    winnerName = name
                }
            }
            Logger.d("MultiMediation:", "bannerController: compareAndShowBanner END ------------");

            if (winnerName == null) return

            // Hide current banner if different and reload it
            val currentView = adUnitNameInView
            // The losing unit is hidden and reloaded so it can compete again on the next
            // comparison. If the winner is already in view, it is simply shown again.
            if (currentView.isNotEmpty() && currentView != winnerName) {
                hideBanner(false)
                val hiddenAdUnit = currentView
                ExecutorUtil.launchDefault({
                    decisionMaker.bannerAdModel.calculateCeilFloorAndLoad(
                        hiddenAdUnit,
                        "view"
                    )
                })
            }

            Logger.d("MultiMediation:", "bannerController: calling check and show for: $winnerName");
            // If this show fails, the previous banner stays hidden and nothing is recorded as in
            // view.
            val isShown = decisionMaker.checkAndShowAd(winnerName, 2)
            if (isShown) {
                adUnitNameInView = winnerName
                bannerShownAt = MediationUtil.getCurrentTimestamp()
                AdmonMediation.instance.featureController.unifiedTracking.bannerShow(decisionMaker.getAdUnitForAdUnitName(winnerName))
                // A successful show restarts the timer, so the next comparison is one full
                // interval after this show.
                startRefreshTimer() // Start/reset refresh timer on winning ad show
            }
            Logger.d("MultiMediation:", "bannerController: compareAndShowBanner winner=$winnerName revenue=$highestRevenue shown=$isShown");
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "bannerController: Error in compareAndShowBanner", ex)
        }
    }

    /**
     * Cancels any previous timer first, so at most one pending comparison exists. A missing prebid
     * runtime or a non-positive interval leaves no timer, and the banner then changes only through
     * onAdLoaded.
     */
    private fun startRefreshTimer() {
        cancelRefreshTimer()
        val prebidRuntimes = AdmonMediation.instance.featureController.prebidManager?.prebidRuntimes ?: return
        val refreshInterval = prebidRuntimes.refreshInterval
        if (refreshInterval <= 0) return
        Logger.d("MultiMediation:", "bannerController: startRefreshTimer ${refreshInterval}s")
        refreshTimerJob = ExecutorUtil.scheduleTask({
            Logger.d("MultiMediation:", "bannerController: executing refresh")
            if (shouldShow) {
                compareAndShowBanner()
            }
        }, refreshInterval * 1000L, { ex: Exception ->
            Logger.e("MultiMediation:", "bannerController: refresh timer error", ex)
        })
    }

    /**
     * Initializes units one at a time. Before each unit after the first it waits for free memory,
     * and after each successful init it waits `timeout` seconds, the last unit included. Example:
     * ["A","B"] with timeout 5 gives init A, 5s, memory wait, init B, 5s, and then a Flutter name
     * of "A_FL". An empty list returns before the Flutter name is set.
     */
    private suspend fun initializeAdUnits(adUnits: List<String>, timeout: Int) {
        Logger.d("MultiMediation:", "bannerModel: initializing banner adUnits.");
        if (adUnits.isEmpty()) {
            Logger.d("MultiMediation:", "bannerModel: adUnits empty, returning ");
            return
        }

        for ((i, value) in adUnits.withIndex()) {
            Logger.d("MultiMediation:", "bannerModel: initializing $value");
            if (i != 0) MediationUtil.waitForMinMemoryAvailable(timeout)
            val isInit = decisionMaker.bannerAdModel.initAdUnit(value, timeout)
            if (isInit) {
                delay(timeout * 1000L)
            }
        }

        // Store flutter banner adUnit name for lazy initialization
        flutterBannerAdUnitName = "${adUnits.first()}_FL"
        Logger.d("MultiMediation:", "bannerController: flutterBanner: storing flutter adUnit name $flutterBannerAdUnitName")
    }

    fun getIsBannerCachingEnabled(): Boolean {
        return bannerCaching.bannerCachingEnabled
    }

    fun isFlutterBanner(adUnitName: String): Boolean {
        // This matches the substring anywhere in the name, not only as a suffix.
        return adUnitName.contains("_FL")
    }

    private fun shouldUseFlutterBannerFlowV2(): Boolean {
        return AdmonMediation.instance
            .featureController
            .bannerFeatureController
            .flutterBannerFlowV2.shouldUseV2Flow()
    }

    /**
     * In non-caching mode only the default unit is returned, even when dual source also
     * initialized "PRBN0".
     */
    fun getEligibleAdUnitNames(): List<String> {
        if (bannerCaching.bannerCachingEnabled) {
            return bannerCaching.getAdUnitsToInit().toMutableList()
        }
        return mutableListOf(MultiMediationEligibility.instance.getDefaultAdUnitName(2))
    }

    fun getAdUnitNameInView(): String {
        return adUnitNameInView
    }

    fun getBannerCaching(): BannerCaching {
        return bannerCaching
    }

    fun onAdDisplayed(adUnitName: String) {
        Logger.d("MultiMediation:", "bannerController: onAdDisplayed received for $adUnitName");
    }

    /**
     * Routes a load callback by mode. Flutter units are gated by shouldShowFlutterBanner and every
     * other unit by shouldShow. The branch order matters: the Flutter check runs first, then
     * caching, then dual source, and only then the single-unit paths.
     */
    fun onAdLoaded(adUnitName: String) {
        val isFlutterAdUnitLoaded = isFlutterBanner(adUnitName)
        // For flutter adUnits, check flutterBanner flags; otherwise check game show status
        val shouldAttemptShow = if (isFlutterAdUnitLoaded) shouldShowFlutterBanner else shouldShow
        if (!shouldAttemptShow) return

        if (isFlutterAdUnitLoaded) {
            showFlutterBanner(false)
        } else if (bannerCaching.bannerCachingEnabled) {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
            checkAndShowBanner(adUnit)
        } else if (isPrebidDualSourceActive) {
            val prebidManager = AdmonMediation.instance.featureController.prebidManager
            val refreshInterval = prebidManager?.prebidRuntimes?.refreshInterval ?: 0
            // A load of a unit that is not in view is skipped until the prebid refresh interval
            // has passed since the last show. Example: interval 30 and shown at 100; a load at 110
            // returns here, while a load at 140 triggers a comparison.
            if (adUnitNameInView != adUnitName && refreshInterval > 0 && MediationUtil.getCurrentTimestamp() < bannerShownAt + refreshInterval) {
                return // Too soon to refresh, don't retry now
            }
            if (adUnitNameInView == adUnitName) {
                // The timer is cancelled here because compareAndShowBanner starts it again only
                // after a successful show.
                cancelRefreshTimer()
            }
            compareAndShowBanner()
        } else if (adUnitNameInView.isNotEmpty() && adUnitNameInView == adUnitName) {
            // Re-shows the same unit without updating bannerShownAt or tracking.
            decisionMaker.checkAndShowAd(adUnitName, 2)
        } else {
            showAnyAdAvailable(false)
        }
    }

    /**
     * Retries with exponential backoff of 2^min(6, retryCount) seconds. retryCount 0 waits 1s, 3
     * waits 8s, and 10 is capped at 64s. This method only reads retryCount and does not change it.
     */
    fun onAdLoadFailed(adUnitName: String) {
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        val retryCount = adUnit.retryCount
        val waitTimeSeconds = 2.0.pow(minOf(6, retryCount)).toLong()
        ExecutorUtil.launchDefault({
            delay(waitTimeSeconds * 1000L)
            decisionMaker.bannerAdModel.calculateCeilFloorAndLoad(adUnitName, "retry_request")
        })
    }

    /**
     * A user-triggered call records the request time, sets shouldShow and, in the V2 Flutter flow,
     * moves banners back to the normal host. Any call returns true as soon as a unit is already in
     * view, without showing anything new.
     */
    fun showAnyAdAvailable(userTriggered: Boolean): Boolean {
        if (userTriggered) {
            // User explicitly turned on banner
            MultiMediationDecisionMaker.instance.bannerAdModel.setGameViewRequestTime()
            shouldShow = true
            if (shouldUseFlutterBannerFlowV2()) {
                decisionMaker.switchAttachedActivityForBannerMediations(false)
            }
        }
        if (!shouldShow) {
            return false
        }
        // If ad already in view, we're done
        if (adUnitNameInView.isNotEmpty()) {
            return true
        }
        if (bannerCaching.bannerCachingEnabled) {
            return checkAndShowBanner(null)
        } else if (isPrebidDualSourceActive) {
            // Request a load for ad units that are neither loaded nor loading
            val nameToAdUnitMap = decisionMaker.bannerAdModel.nameToAdUnitMap
            for (name in nameToAdUnitMap.keys) {
                val adUnit = decisionMaker.getAdUnitForAdUnitName(name) ?: continue
                // Loads are requested only for units that are neither loaded nor loading, so
                // pending requests are not duplicated. The loads run asynchronously, so the
                // comparison below sees only units that are already loaded.
                if (!adUnit.loaded && !adUnit.loadInProgress) {
                    ExecutorUtil.launchDefault({
                        decisionMaker.bannerAdModel.calculateCeilFloorAndLoad(name, "force_retry_request")
                    })
                }
            }
            compareAndShowBanner()
            return adUnitNameInView.isNotEmpty()
        } else if (adUnitNameInView.isEmpty()) {
            val names = getSortedAdUnitNames()
            if (names.isEmpty()) {
                return false
            }
            var isShown = false;
            Logger.d("MultiMediation:", "bannerController: sending showCall: $names");
            // With caching disabled, getSortedAdUnitNames returns every non-Flutter unit in map
            // order, loaded or not. Each one is tried until a show succeeds.
            for (name in names) {
                isShown = MultiMediationDecisionMaker.instance.checkAndShowAd(name, 2)
                if (isShown) {
                    adUnitNameInView = name
                    AdmonMediation.instance.featureController.unifiedTracking.bannerShow(decisionMaker.getAdUnitForAdUnitName(adUnitNameInView))
                    break
                }
            }
            return isShown
        }
        return true
    }

    /**
     * Ignores its argument. The Flutter flag changes only through showFlutterBanner(true) and
     * hideFlutterBanner.
     */
    fun setShouldShowFlutterBanner(shouldShow: Boolean) {
        // Intentionally a no-op
    }

    /**
     * In the V2 flow the normal banner units are reused and moved into the Flutter host. In the
     * legacy flow a dedicated "_FL" unit is used. The first legacy call only starts its
     * initialization and returns false, and a later call, such as the one from onAdLoaded for that
     * unit, performs the show.
     */
    fun showFlutterBanner(userTriggered: Boolean): Boolean {
        if (shouldUseFlutterBannerFlowV2()) {
            if (userTriggered) {
                shouldShow = true
            }
            if (!shouldShow) {
                return false
            }
            if (!decisionMaker.switchAttachedActivityForBannerMediations(true)) {
                Logger.d("MultiMediation:", "flutterBannerV2: failed to switch banner host to flutter activity");
                return false
            }
            if (adUnitNameInView.isNotEmpty()) {
                // Hiding first is required because showAnyAdAvailable returns at once while a name
                // is in view, and the banner would then not be shown again in the new host.
                hideBanner(false)
            }
            return showAnyAdAvailable(false)
        }

        if (userTriggered) {
            shouldShowFlutterBanner = true
        }
        if (!shouldShowFlutterBanner) return false
        if (flutterBannerAdUnitName.isEmpty()) {
            Logger.d("MultiMediation:", "flutterBanner: flutter banner adUnit name is empty");
            return false
        }

        // Lazy initialize flutter adUnit on first show
        if (!isFlutterAdUnitCreated) {
            if (!isFlutterAdUnitInitInProgress) {
                isFlutterAdUnitInitInProgress = true
                Logger.d("MultiMediation:", "flutterBanner: initializing flutter adUnit $flutterBannerAdUnitName");
                ExecutorUtil.launchDefault({
                    try {
                        // Runs on a background coroutine. The created flag is written only when
                        // initAdUnit returns, and the in-progress flag is reset in finally and in
                        // the error handler, so a failed attempt can be retried on the next call.
                        isFlutterAdUnitCreated = decisionMaker.bannerAdModel.initAdUnit(flutterBannerAdUnitName, 5, true)
                        if (!isFlutterAdUnitCreated) {
                            Logger.d("MultiMediation:", "flutterBanner: failed to initialize flutter adUnit $flutterBannerAdUnitName");
                        }
                    } finally {
                        isFlutterAdUnitInitInProgress = false
                    }
                }, { ex: Exception ->
                    isFlutterAdUnitInitInProgress = false
                    Logger.e("MultiMediation:", "flutterBanner: exception while initializing flutter adUnit", ex)
                })
            }
            return false
        }

        Logger.d("MultiMediation:", "flutterBanners: sending show call to $flutterBannerAdUnitName");
        val isShown = MultiMediationDecisionMaker.instance.checkAndShowAd(flutterBannerAdUnitName, 2)
        if (isShown) {
            AdmonMediation.instance.featureController.unifiedTracking.bannerShow(decisionMaker.getAdUnitForAdUnitName(flutterBannerAdUnitName))
        }
        return isShown
    }

    /**
     * The Flutter flag is cleared first, so later onAdLoaded callbacks for the Flutter unit do not
     * show it again. The legacy path tracks a hide only when removeFromStack is true.
     */
    fun hideFlutterBanner(removeFromStack: Boolean): Boolean {
        shouldShowFlutterBanner = false
        if (shouldUseFlutterBannerFlowV2()) {
            decisionMaker.switchAttachedActivityForBannerMediations(false)
            return hideBanner(removeFromStack)
        }
        val isHidden = MultiMediationDecisionMaker.instance.hideBanner(flutterBannerAdUnitName)
        if (isHidden && removeFromStack) {
            AdmonMediation.instance.featureController.unifiedTracking.bannerHidden(decisionMaker.getAdUnitForAdUnitName(flutterBannerAdUnitName))
        }
        return isHidden
    }

    /**
     * Loads the caching config for the current variant. When caching is enabled it turns off the
     * model's auto refresh, since this controller schedules its own reloads and refreshes. It then
     * initializes the model and the units for the chosen mode. A Flutter show requested before
     * this point is replayed at the end.
     */
    suspend fun initialize() {
        if (isInitialized) {
            return
        }
        isInitialized = true
        Logger.d("MultiMediation:", "bannerController: controller initialize");

        // Load banner caching config for the current variant
        val isCachingEnabled = bannerCaching.loadBannerCaching(bannerVariant)
        if (isCachingEnabled) {
            decisionMaker.bannerAdModel.setAutoRefreshStatus(false)
        }

        // Initialize the ad model
        Logger.d("MultiMediation:", "bannerController: initializing adModel");
        decisionMaker.bannerAdModel.initialize()

        if (bannerCaching.bannerCachingEnabled) {
            val adUnitsToInit = bannerCaching.getAdUnitsToInit()
            val timeToInitialize = bannerCaching.getTimeToInitialize()

            // Initialize adUnits
            initializeAdUnits(adUnitsToInit, timeToInitialize)
        } else {
            // Single ad unit mode (caching disabled)
            val adUnits = mutableListOf<String>()
            adUnits.add(MultiMediationEligibility.instance.getDefaultAdUnitName(2))

            val prebid = AdmonMediation.instance.featureController.prebidManager
            if (prebid != null && prebid.getIsPrebidEligible()) {
                // Adding "PRBN0" next to the default unit is what gives dual-source mode two units
                // to compare.
                adUnits.add("PRBN0")
                enablePrebidDualSource()
            }
            initializeAdUnits(adUnits, 5)
        }

        if (shouldShowFlutterBanner) {
            showFlutterBanner(false)
        }
    }

    /**
     * Has to run before initialize() so that the banner caching config is loaded for this variant.
     */
    fun updateVariant() {
        bannerVariant = AdmonMediation.instance.admonConfig
            .getExperimentVariant("admon_multi_mediation_banner_psg")
        Logger.d("MultiMediation:", "bannerController: banner variant is: $bannerVariant")
    }

    fun getVariant(): Int {
        return bannerVariant
    }

    fun enablePrebidDualSource() {
        if (!bannerCaching.bannerCachingEnabled) {
            isPrebidDualSourceActive = true
            Logger.d("MultiMediation:", "bannerController: Prebid dual-source enabled for single banner")
        }
    }

    fun getSortedAdUnitNames(): List<String> {
        // Flutter units are removed by the name of the resolved unit, not by the map key. With
        // caching disabled the rest is returned unfiltered in map key order. With caching enabled,
        // unloaded units are dropped and the rest are sorted by loadTimeStamp. Example: A loaded
        // at 50 and B at 80 gives [A, B] with the earliest flag set and [B, A] without it.
        val adUnits = decisionMaker.bannerAdModel.nameToAdUnitMap.keys

        val loadedAdUnits = adUnits.toMutableList()

        // Remove flutter adUnits
        loadedAdUnits.removeAll { name ->
            MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(name)?.name?.contains("_FL") == true
        }

        // If caching is disabled, skip load-based filtering and sorting
        if (!bannerCaching.bannerCachingEnabled) {
            return loadedAdUnits
        }

        // Remove not-loaded adUnits
        loadedAdUnits.removeAll { name ->
            !(MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(name)?.loaded == true)
        }

        // Sort current adUnits
        if (bannerCaching.getEarliestLoadedShowFlag()) {
            // Ascending order puts the smallest (earliest) loadTimeStamp first. A unit with no
            // entry sorts as 0.0.
            loadedAdUnits.sortBy { name ->
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(name)?.loadTimeStamp ?: 0L
            }
        } else {
            // Without the earliest flag, the most recently loaded unit comes first.
            loadedAdUnits.sortByDescending { name ->
                MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(name)?.loadTimeStamp ?: 0L
            }
        }

        return loadedAdUnits
    }

    /**
     * isInternal is true when the game asks to hide. That clears shouldShow, so pending refreshes
     * stop re-showing, and records the hide count, the hide time and tracking. False is used for
     * swaps inside the controller. Whatever isInternal is, dual-source mode cancels its timer
     * here, and a call with nothing in view returns true.
     */
    fun hideBanner(isInternal: Boolean): Boolean {
        if (isInternal) {
            shouldShow = false
        }
        if (isPrebidDualSourceActive) {
            cancelRefreshTimer()
        }
        Logger.d("MultiMediation:", "bannerController: hideBanner, adUnitNameInView: $adUnitNameInView");
        if (adUnitNameInView.isNotEmpty()) {
            val hidden = MultiMediationDecisionMaker.instance.hideBanner(adUnitNameInView)
            if (hidden) {
                if (isInternal) {
                    decisionMaker.bannerAdModel.incrementBannerHiddenCount()
                    decisionMaker.bannerAdModel.setLastBannerHiddenTime()
                    AdmonMediation.instance.featureController.unifiedTracking.bannerHidden(decisionMaker.getAdUnitForAdUnitName(adUnitNameInView))
                }
                // Cleared only on a successful hide. If the hide fails, the name stays and show
                // paths still treat it as in view.
                adUnitNameInView = ""
            }
            return hidden
        }
        return true
    }

    fun addBannerToFlutterView() {
        MultiMediationDecisionMaker.instance.addBannerToFlutterView()
    }
}
