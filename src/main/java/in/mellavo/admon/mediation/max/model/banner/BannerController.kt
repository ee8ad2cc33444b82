/*
 * Routes banner ad work to one of three banner implementations and tracks banner state around that
 * choice. The three implementations are single banners, multiple banners and double banners, the
 * last reached through an adapter. The implementation is picked again from the feature flags on
 * each call, so every forwarding method reaches whichever mode is enabled at that moment.
 * `initialize` sets the initialized flag and the stored top-placement state, which `show`, `hide`,
 * `getAdTimeSinceLoad` and `showOrHideFlutterBanners` rely on. The class also adjusts iOS banner
 * height for the banner-position feature and drives the Flutter v2 flow, which switches the
 * banner's attached activity before showing or hiding.
 */
package `in`.mellavo.admon.mediation.max.model.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MaxPlatform
import `in`.mellavo.admon.feature.banner.bannerPosition.BannerPosition
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.banner.doubleBanner.DoubleBannerAdapter
import `in`.mellavo.admon.mediation.max.model.banner.doubleBanner.MaxDoubleBanners
import `in`.mellavo.admon.mediation.max.model.banner.multipleBanner.MaxMultipleBanners
import `in`.mellavo.admon.mediation.max.model.banner.singleBanner.MaxBanners
import `in`.mellavo.admon.model.BannerAdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.HashMap

class BannerController(private val _maxController: MaxController) {
    /**
     * Set only by `initialize`, and only when banners are enabled in the config; it stays false
     * otherwise, so the guarded methods log an error and return early.
     */
    private var isInitialized = false

    /**
     * Current banner placement at top state.
     */
    var isBannerPlacementAtTop: Boolean = false
        private set
    /**
     * All three implementations are built eagerly and each receives this controller. Switching
     * modes later does not create new instances.
     */
    private val maxBanners: MaxBanners = MaxBanners(_maxController, this)
    internal val maxMultipleBanners: MaxMultipleBanners = MaxMultipleBanners(_maxController, this)
    private val maxDoubleBanners: MaxDoubleBanners = MaxDoubleBanners(_maxController, this)
    /**
     * Wraps the double-banner implementation with its feature controller so it fits
     * `BannerAdModelInterface` like the other two modes.
     */
    private val doubleBannerAdapter: BannerAdModelInterface =
        DoubleBannerAdapter(_maxController.maxFeatureControllerInstance.doubleBanners, maxDoubleBanners)

    /**
     * Returns the appropriate banner feature controller. Uses double banner feature controller in double banner mode
     * or multiple banner feature controller if enabled, or default banner feature controller otherwise.
     *
     * @return The active BannerAdModelInterface for the current mode.
     */
    private fun getActiveBannerFunctionality(): BannerAdModelInterface {
        // Precedence is double, then multiple, then single. For example, with both the double and
        // multiple flags on, calls go to `doubleBannerAdapter`.
        return if (_maxController.maxFeatureControllerInstance.doubleBanners.getIsFeatureEnabled()) {
            doubleBannerAdapter
        } else if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners
        } else {
            maxBanners
        }
    }

    fun appPause() {
        getActiveBannerFunctionality().appPause()
    }

    fun appResume(isAdPaused: Boolean) {
        // Resuming is forwarded only when ads were paused.
        if (isAdPaused) getActiveBannerFunctionality().appResume()
        // When ads were not paused and the v2 flow is on, the banner is re-attached with false,
        // the same value `showOrHideFlutterBanners` passes when not going to background.
        if (!isAdPaused && AdmonMediation.instance.featureController.bannerFeatureController.flutterBannerFlowV2.shouldUseV2Flow()) {
            _maxController.maxPlatform.bannerSwitchAttachedActivity(false)
        }
    }

    fun getAdTimeSinceLoad(adUnit: AdUnit): Long {
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "BannerController: getAdTimeSinceLoad: Banner not initialized")
            // Before initialization this reports the largest possible age instead of asking an
            // implementation.
            return Long.MAX_VALUE
        }
        return getActiveBannerFunctionality().getAdTimeSinceLoad(adUnit)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return getActiveBannerFunctionality().getAdUnitForAdUnitId(adUnitId)
    }

    fun getDynamicBidTrackValues(adUnit: AdUnit): String {
        // Callers must pass an `AdUnitBanner`; any other `AdUnit` makes this cast throw
        // `ClassCastException`.
        val bannerAdUnit = adUnit as AdUnitBanner
        val cpmCeil = bannerAdUnit.cpmCeil
        val cpmFloor = bannerAdUnit.cpmFloor
        val cpmCeilPostImpression = bannerAdUnit.cpmCeilPostImpression

        var bannerDynamicBidTrackValues = ""
        // The result is an empty string unless both the ceiling and the post-impression ceiling
        // are valid strings. Otherwise each value is formatted to six decimals with a trailing
        // comma. For example, ceil "1.5", floor "0.2" and post-impression "0.8" with multiple
        // banners on give "1.500000,0.200000,0.800000,".
        if (MediationUtil.isValidString(cpmCeil) &&
            MediationUtil.isValidString(cpmCeilPostImpression)
        ) {
            bannerDynamicBidTrackValues += MediationUtil.formatStringDouble(cpmCeil.toDouble(), "%.6f") + ","
            //If multiple banner feature is enabled, we enable cpmFloor also for bids track
            if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
                bannerDynamicBidTrackValues += MediationUtil.formatStringDouble(cpmFloor.toDouble(), "%.6f") + ","
            }

            bannerDynamicBidTrackValues +=
                MediationUtil.formatStringDouble(cpmCeilPostImpression.toDouble(), "%.6f") + ","
        }
        return bannerDynamicBidTrackValues
    }

    fun getFlutterBannerAdUnit(adUnitId: String): AdUnitBanner? {
        return getActiveBannerFunctionality().getFlutterBannerAdUnit(adUnitId)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return getActiveBannerFunctionality().getNameForAdUnitId(adUnitId)
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnitBanner?> {
        return getActiveBannerFunctionality().nameToAdUnitMap
    }

    fun getNumberOfAdUnitsInitialised(): Int {
        return getActiveBannerFunctionality().numberOfAdUnitsInitialised
    }

    fun handleBannerPositionOnAdLoad(
        maxPlatform: MaxPlatform,
        adUnitBanner: AdUnitBanner,
        maxAdInfo: MaxAdInfo,
        isFlutterBanner: Boolean,
    ) {
        // Position handling applies only on iOS with bottom placement; top placement returns
        // immediately.
        if (!MediationUtil.isIOS() || AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()) {
            return
        }
        // A non-positive reported height means there is nothing to adjust.
        if (maxAdInfo.adHeight <= 0) return

        val bannerPosition: BannerPosition = AdmonMediation.instance.featureController.bannerPosition
        // Check if control variant tracking should be sent
        val isControlTracking = (bannerPosition.isControlVariant()
                && bannerPosition.shouldSendControlTracking().also {
            if (it) {
                // Mark control tracking as done to prevent sending again
                bannerPosition.resetControlTracking()
            }
        })

        // Check if regular tracking should be sent for the experiment variant
        val isExperimentTracking = !isControlTracking && bannerPosition.isFeatureEnabled &&
                bannerPosition.shouldSendTracking()

        // The control variant gets a height adjustment even with the feature disabled, but only on
        // a load where control tracking is due.
        if (bannerPosition.isFeatureEnabled || isControlTracking) {
            maxPlatform.bannerAdjustHeight(
                adUnitBanner,
                maxAdInfo.adHeight,
                bannerPosition.userVariant,
                bannerPosition.flexiBottomPadding,
                maxAdInfo.networkName,
                maxAdInfo.waterfallName ?: "",
                isControlTracking || isExperimentTracking,
                isFlutterBanner
            )
        }
    }

    /**
     * Re-applies the position after a change, using the height and network stored from the last
     * load. It passes an empty waterfall name and never requests tracking.
     */
    fun handleBannerPositionOnChange(
        maxPlatform: MaxPlatform,
        adUnitBanner: AdUnitBanner,
        isFlutterBanner: Boolean,
    ) {
        if (!MediationUtil.isIOS() || AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()) return
        val bannerPosition: BannerPosition = AdmonMediation.instance.featureController.bannerPosition
        // Skipped until some ad has loaded with a positive height.
        if (bannerPosition.isFeatureEnabled && adUnitBanner.lastLoadedAdHeight > 0) {
            maxPlatform.bannerAdjustHeight(
                adUnitBanner,
                adUnitBanner.lastLoadedAdHeight,
                bannerPosition.userVariant,
                bannerPosition.flexiBottomPadding,
                adUnitBanner.loadedNetwork,
                "",
                false,
                isFlutterBanner,
            )
        }
    }

    fun hide(isFlutterBanner: Boolean = false): Boolean {
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "BannerController: hide: Banner not initialized")
            return false
        }
        return getActiveBannerFunctionality().hide(isFlutterBanner)
    }

    fun initPrebidBannerHandler() {
        // Prebid handling goes only to the multiple or single implementation, even when double
        // banners are enabled.
        if (_maxController.maxFeatureControllerInstance.multipleBanner.isFeatureEnabled) {
            maxMultipleBanners.initPrebidBannerHandler()
        } else {
            maxBanners.initPrebidBannerHandler()
        }
    }

    /**
     * Initialize the banner ads.
     */
    fun initialize() {
        // The health check records the enabled state even when banners are disabled and nothing
        // else is initialized.
        MediationHealth.checkIntegration("BANNER", AdmonMediation.instance.admonConfig.mediationBannerEnabled())
        if (AdmonMediation.instance.admonConfig.mediationBannerEnabled()) {
            getActiveBannerFunctionality().initialize()
            // Stores the placement used at startup; `show` compares against it to detect later
            // config changes.
            isBannerPlacementAtTop = AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()
            isInitialized = true
        }
    }

    fun onAdClicked(ad: MaxAdInfo) {
        getActiveBannerFunctionality().onAdClicked(ad)
        // Set after forwarding the click so the next app pause is attributed to a banner click.
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "banner_click"
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        getActiveBannerFunctionality().onAdCollapsed(ad)
    }

    fun onAdDisplayFailed(ad: MaxAdInfo, errorCode: String) {
        getActiveBannerFunctionality().onAdDisplayFailed(ad, errorCode)
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        getActiveBannerFunctionality().onAdExpanded(ad)
    }

    fun onAdLoadFailed(adUnitId: String, adValue: String) {
        getActiveBannerFunctionality().onAdLoadFailed(adUnitId, adValue)
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        getActiveBannerFunctionality().onAdLoaded(ad)
    }

    fun onAdRevenuePaid(ad: MaxAdInfo) {
        getActiveBannerFunctionality().onAdRevenuePaid(ad)
    }

    fun onFlutterAdLoadFailed(adUnitId: String, errorCode: String) {
        getActiveBannerFunctionality().onFlutterAdLoadFailed(adUnitId, errorCode)
    }

    fun show(isFlutterBanner: Boolean = false): Boolean {
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "BannerController: show: Banner not initialized")
            return false
        }

        // Check if banner placement configuration has changed
        val bannerPlacementAtTop = AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()
        // When the config placement differs from the stored one, the banner is moved first and the
        // new value is stored. The move therefore happens once per change, before showing.
        if (isBannerPlacementAtTop != bannerPlacementAtTop) {
            getActiveBannerFunctionality().changePosition(bannerPlacementAtTop, isFlutterBanner)
            isBannerPlacementAtTop = bannerPlacementAtTop
        }

        return getActiveBannerFunctionality().show(isFlutterBanner, true)
    }

    fun showOrHideFlutterBanners(isGoingBg: Boolean): Boolean {
        if (!isInitialized) {
            Logger.e("Mediation: Max:", "BannerController: showOrHideFlutterBanners: Banner not initialized")
            return false
        }
        val flutterBannerFlowV2 = AdmonMediation.instance.featureController.bannerFeatureController.flutterBannerFlowV2
        val useV2Flow = flutterBannerFlowV2.shouldUseV2Flow()

        // If the activity switch fails in the v2 flow, nothing is shown or hidden and false is
        // returned.
        if (useV2Flow) {
            // v2 flow, switch activity first, then show or hide banner
            val didSwitch = _maxController.maxPlatform.bannerSwitchAttachedActivity(isGoingBg)
            if (!didSwitch) {
                Logger.d("Mediation: Max:", "BannerController: showOrHideFlutterBanners: could not switch banner activity")
                return false
            }
        }
        // A true `isGoingBg` leads to `show` and false to `hide`. The Flutter flag is the inverse
        // of the v2 flag, so the v1 flow passes true and the v2 flow passes false.
        return if (isGoingBg) {
            show(!useV2Flow)
        } else {
            hide(!useV2Flow)
        }
    }

    fun updateAdUnit(adUnitName: String, adUnitIds: List<String>) {
        // Ignored when banners are disabled in the config; `updateNameToAdUnitMap` has no such
        // check.
        if (!AdmonMediation.instance.admonConfig.mediationBannerEnabled()) return

        getActiveBannerFunctionality().updateAdUnit(adUnitName, adUnitIds)
    }

    fun updateNameToAdUnitMap(adUnitId: String, adUnit: AdUnitBanner) {
        getActiveBannerFunctionality().updateNameToAdUnitMap(adUnitId, adUnit)
    }
}
