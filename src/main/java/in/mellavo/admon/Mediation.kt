/*
 * Routes every ad request to one of two decision makers, chosen once per object: the
 * multi-mediation one when the config flag and the eligibility check both pass, otherwise the
 * single-mediation one. getIsMultiMediationEnabled makes that choice on its first call, creates
 * only the chosen decision maker and caches the answer. Nearly every method then branches on that
 * answer and dereferences the matching field with !!. initialize must run before ads are shown so
 * the chosen path can download its data and set up, and most availability and show methods return
 * false until AdmonMediation.instance reports itself initialized. Tracking helpers forward fixed
 * event keys to TrackingManager, and lifecycle hooks pass app pause and resume on to the active
 * path, post-bid ads and custom adapters.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.data.ApplicationData
import `in`.mellavo.admon.data.MediationData
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.mediation.MediationDecisionMaker
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
import `in`.mellavo.admon.mediation.config.ConfigDownloadManager
import `in`.mellavo.admon.mediation.config.MediationConfig
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbJsonDownloader
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * Holds the mode choice and the per-mode decision makers. This class assigns only one of the two
 * decision maker fields, so code must go through getIsMultiMediationEnabled before touching
 * either.
 */
class Mediation {
    /**
     * Created only when getIsMultiMediationEnabled picks single mode; every single-mode branch
     * below dereferences it with !!.
     */
    var singleMediationDecisionMaker: SingleMediationDecisionMaker? = null

    /**
     * Set from MultiMediationDecisionMaker.instance only when multi mode is picked.
     */
    var multiMediationDecisionMaker: MultiMediationDecisionMaker? = null

    /**
     * Constructed eagerly, but initialized only in multi mode with the post-bid flag on; its pause
     * and resume hooks are still called in both modes.
     */
    var postBidAds: PostBidAds = PostBidAds()

    val mediationConfig = MediationConfig()
    val mediationData = MediationData()
    /**
     * Mirrors the last consent value passed to initialize, grantConsent or revokeConsent;
     * getConsentStatus reports false before initialization whatever this holds.
     */
    private var consentStatus: Boolean = false
    private var isMultiMediationEnabled: Boolean = false
    /**
     * Guards the one-time mode decision. Once it is true, isMultiMediationEnabled is never
     * recomputed, so later config changes do not switch modes within this object.
     */
    private var isMultiMediationEligibilityChecked: Boolean = false

    /**
     * The mode check runs first because it is what creates the decision maker that the later !!
     * calls need.
     */
    suspend fun initialize(consentStatus: Boolean) {
        Logger.d("Mediation:", "initialize")
        //Call initialize for multi mediation decision maker if multi mediation is enabled
        if (getIsMultiMediationEnabled()) {
            AdmonMediation.instance.featureController.updateFeatureEligibilityForMultiMediation()

            AbJsonDownloader.downloadAndSaveAdUnitJson()
            multiMediationDecisionMaker!!.initialize()

            // Post-bid ads join only when their feature flag is on, and they take the multi
            // decision maker and the historical client, so they are never initialized in single
            // mode.
            if (AdmonMediation.instance.admonConfig.featurePostBidEnabled()
                && AdmonMediation.instance.mediation.getIsMultiMediationEnabled()
                && AdmonMediation.instance.mediation.multiMediationDecisionMaker != null) {
                AdmonMediation.instance.mediation.postBidAds
                    .initialize(
                        AdmonMediation.instance.mediation.multiMediationDecisionMaker!!,
                        AdmonMediation.instance.featureController.historicalClient
                    )
            }
        } else {
            //Call initialize for single mediation decision maker if multi mediation is disabled
            mediationData.initialize()
            // A fresh download manager is initialized before updateConfig reads from it, so the
            // config reflects this download.
            val configDownloadManager = ConfigDownloadManager()
            configDownloadManager.initialize()
            mediationConfig.updateConfig(configDownloadManager)
            // initializeMediationFeatures runs before maxController is read; if the controller is
            // still null, updateSessionConfig receives null through the ?. call.
            singleMediationDecisionMaker!!.initializeMediationFeatures()
            val maxController = singleMediationDecisionMaker!!.maxController
            mediationConfig.updateSessionConfig(maxController?.getFeatureControllerInstance())
            // Consent reaches the single-mode path here at init, while the multi path only
            // receives it through later grantConsent or revokeConsent calls.
            singleMediationDecisionMaker!!.initializeMediation(consentStatus)
        }

        // Stored after setup, so getConsentStatus called while this suspended function is still
        // running shows the previous value.
        this.consentStatus = consentStatus
    }

    /**
     * Decides the mode lazily and, as a side effect, creates the chosen decision maker, so any
     * method here can be the first caller. Both the config flag and MultiMediationEligibility must
     * agree for multi mode; a false from either leaves the object in single mode for its lifetime.
     */
    fun getIsMultiMediationEnabled(): Boolean {
        //Get isMultiMediationEnabled value only once
        if (!isMultiMediationEligibilityChecked) {
            //Multi mediation needs the feature flag in the config and a passed eligibility check
            if (AdmonMediation.instance.admonConfig.featureMultiMediationEnabled() &&
                MultiMediationEligibility.instance.checkIsMultiMediationEnabled()
            ) {
                isMultiMediationEnabled = true
            }

            // Marked as checked even when the result is false, so a failed check is not retried.
            isMultiMediationEligibilityChecked = true
            if (isMultiMediationEnabled) {
                //Init multi mediation decision maker once
                multiMediationDecisionMaker = MultiMediationDecisionMaker.instance

                // Unified tracking is tied to the historical client only if that client is already
                // initialized when the mode is decided; otherwise this step is skipped and never
                // repeated.
                if (AdmonMediation.instance.featureController.historicalClient.isInitialized) {
                    val unifiedTracking = AdmonMediation.instance.featureController.unifiedTracking
                    unifiedTracking.initialize(AdmonMediation.instance.featureController.historicalClient)
                }
            } else {
                //Only init single mediation decision maker if multi mediation is not enabled
                singleMediationDecisionMaker = SingleMediationDecisionMaker()
            }
        }

        return isMultiMediationEnabled
    }

    fun isRewardedVideoAvailable(isUserInitiated: Boolean): Boolean {
        // Checked before the mode so that, when the SDK is not yet initialized, this call does not
        // trigger the one-time mode decision.
        if(!AdmonMediation.instance.isInitialized) {
            return false
        }

        var rvAvailable = false
        Logger.d("Mediation:", "isRewardedVideoAvailable")
        if(getIsMultiMediationEnabled()) {
            // Type 3 is the same code showRewardedVideo passes in multi mode and
            // getTimeSinceLastClose maps to timeSinceLastRV.
            rvAvailable = multiMediationDecisionMaker!!.isAnyAdAvailable(3, isUserInitiated)
        } else {
            rvAvailable = singleMediationDecisionMaker!!.isRewardedVideoAvailable()
        }

        return rvAvailable
    }

    fun isInterstitialAvailable(isUserInitiated: Boolean): Boolean {
        if(!AdmonMediation.instance.isInitialized) {
            return false
        }

        var interstitialAvailable = false
        Logger.d("Mediation:", "isInterstitialAvailable")
        if(getIsMultiMediationEnabled()) {
            // Type 1 pairs with showInterstitial and with timeSinceLastIT in
            // getTimeSinceLastClose.
            interstitialAvailable = multiMediationDecisionMaker!!.isAnyAdAvailable(
                1,
                isUserInitiated
            )
        } else {
            interstitialAvailable = singleMediationDecisionMaker!!.isInterstitialAvailable()
        }
        return interstitialAvailable
    }

    fun isAdsOnInactivityAvailable(): Boolean {
        if(!AdmonMediation.instance.isInitialized) {
            return false
        }

        var adsOnInactivityAvailable = false
        Logger.d("Mediation:", "isAdsOnInactivityAvailable")

        if(getIsMultiMediationEnabled()) {
            // Multi mode has no ads-on-inactivity path, so the answer is false there without
            // asking any decision maker.
            adsOnInactivityAvailable = false
        } else {
            adsOnInactivityAvailable = singleMediationDecisionMaker!!.isAdsOnInactivityAvailable()
        }
        return adsOnInactivityAvailable
    }

    fun isScreenTransitionAdsAvailable(): Boolean {
        Logger.d("Mediation:",  "sta: isScreenTransitionAdsAvailable called")

        if (!AdmonMediation.instance.isInitialized) {
            Logger.d("Mediation:", "sta: AdmonMediation not initialized")
            return false
        }

        // screen transition ads are not supported in multi mediation
        if (getIsMultiMediationEnabled()) {
            Logger.d("Mediation:", "sta: screen transition is off when multi mediation is on")
            return false
        }

        Logger.d("Mediation:", "sta: using singleMediationDecisionMaker flow")
        return singleMediationDecisionMaker!!.isScreenTransitionAdsAvailable()
    }

    fun isMidPuzzleAdAvailable(isUserInitiated: Boolean): Boolean {
        Logger.d("Mediation:", "MidPuzzleAds: isMidPuzzleAdAvailable called with isUserTriggered: ${isUserInitiated}")

        if (!AdmonMediation.instance.isInitialized) {
            Logger.d("Mediation:", "MidPuzzleAds: AdmonMediation not initialized")
            return false
        }

        if (getIsMultiMediationEnabled()) {
            // Mid puzzle ads are supported in multi mediation
            Logger.d("Mediation:", "MidPuzzleAds: using multiMediationDecisionMaker flow")
            // Type 5 matches showMidPuzzleAds and timeSinceLastMP in getTimeSinceLastClose.
            return multiMediationDecisionMaker!!
                .isAnyAdAvailable(5, isUserInitiated)
        }

        Logger.d("Mediation:", "MidPuzzleAds: using singleMediationDecisionMaker flow")
        return singleMediationDecisionMaker!!.isMidPuzzleAdAvailable()
    }

    /**
     * Unlike the other availability checks, this one does not wait for AdmonMediation
     * initialization; a null unit returns false before the mode decision is made.
     */
    fun isAdAvailable(unit: AdUnit?): Boolean {
        if (unit == null) {
            return false
        }
        var isAdAvailable = false
        if (getIsMultiMediationEnabled()) {
            isAdAvailable = multiMediationDecisionMaker!!.isAdAvailable(unit)
        } else {
            isAdAvailable = singleMediationDecisionMaker!!.isAdAvailable(unit)
        }

        return isAdAvailable
    }

    fun showBanner(): Boolean {
        if (!AdmonMediation.instance.isInitialized) {
            return false
        }

        // Under automation, a ShowBanner user value that passes MediationUtil.isValidString and is
        // anything other than "1" suppresses the banner. For example, "0" blocks it and "1" lets
        // it through. A value that fails the validity check lets the request proceed as usual.
        if (AdmonMediation.instance.isAutomationRunning) {
            val showBanner = AutomationData.instance.getPrimitiveUserData("ShowBanner")
            if (MediationUtil.isValidString(showBanner) && showBanner != "1") {
                return false
            }
        }

        Logger.d("Mediation:", "showBanner")
        var bannerShown = false
        if (getIsMultiMediationEnabled()) {
            // Type 2 is the code this banner path uses, and it is the one trackAdWithAdUnit
            // excludes from the screen suffix.
            bannerShown = multiMediationDecisionMaker!!.showAnyAdAvailable(
                2
            )
        } else {
            bannerShown = singleMediationDecisionMaker!!.showBanner()
        }
        return bannerShown
    }

    fun hideBanner(): Boolean {
        if (!AdmonMediation.instance.isInitialized) {
            return false
        }

        Logger.d("Mediation:", "hideBanner")
        var bannerHidden = false
        if (getIsMultiMediationEnabled()) {
            // Multi mode hides through its banner controller directly with true, rather than
            // through a generic per-type call.
            bannerHidden = multiMediationDecisionMaker!!.bannerController.hideBanner(true)
        } else {
            bannerHidden = singleMediationDecisionMaker!!.hideBanner()
        }
        return bannerHidden
    }

    fun showInterstitial(): Boolean {
        if(!AdmonMediation.instance.isInitialized){
            return false
        }

        var interstitialShown = false
        Logger.d("Mediation:", "showInterstitial")
        if (getIsMultiMediationEnabled()) {
            interstitialShown = multiMediationDecisionMaker!!.showAnyAdAvailable(
                1
            )
        } else {
            interstitialShown = singleMediationDecisionMaker!!.showInterstitial()
        }
        return interstitialShown
    }

    @JvmOverloads
    fun showRewardedVideo(data: String = ""): Boolean {
        if(!AdmonMediation.instance.isInitialized){
            return false
        }

        var rewardedVideoShown = false
        Logger.d("Mediation:", "showRewardedVideo - data: $data")

        //Set RV trigger parameters
        AdmonMediation.instance.featureController.rewardedVideoFeatureController.setRvTriggerParameters(data)

        if (getIsMultiMediationEnabled()) {
            rewardedVideoShown = multiMediationDecisionMaker!!.showAnyAdAvailable(
                3
            )
        } else {
            rewardedVideoShown =
                singleMediationDecisionMaker!!.showRewardedVideo()
        }

        // The cap and session counters move only when a video actually started; a failed show
        // leaves them untouched.
        if (rewardedVideoShown) {
            AdmonMediation.instance.applicationData.incrementCapRVCount()
            //increment session rv count
            AdmonMediation.instance.applicationData.incrementSessionRVWatched()
        }

        return rewardedVideoShown
    }

    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        if (getIsMultiMediationEnabled()) {
            // Multi mode keys the map by ad type and name, while single mode takes the whole unit.
            multiMediationDecisionMaker!!.updateNameToAdUnitMap(
                adUnit.mediationAdType,
                adUnit.name,
                adUnit
            )
        } else {
            singleMediationDecisionMaker!!.updateNameToAdUnitMap(adUnit)
        }
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        var adUnit: AdUnit? = null
        if (getIsMultiMediationEnabled()) {
            adUnit = multiMediationDecisionMaker!!.getAdUnitForAdUnitId(adUnitId)
        } else {
            adUnit = singleMediationDecisionMaker!!.getAdUnitForAdUnitId(adUnitId)
        }
        return adUnit
    }

    fun getAdUnitForName(name: String): AdUnit? {
        var adUnit: AdUnit? = null
        if (getIsMultiMediationEnabled()) {
            adUnit = multiMediationDecisionMaker!!.getAdUnitForAdUnitName(name)
        } else {
            adUnit = singleMediationDecisionMaker!!.getAdUnitForAdUnitName(name);
        }
        return adUnit;
    }

    fun getAdUnitIdWithBestLoadedCpm(mediationAdType: Int): String {
        // The empty string is only the initial value; both branches overwrite it with whatever the
        // decision maker returns.
        var adUnitId = ""

        if (getIsMultiMediationEnabled()) {
            adUnitId = multiMediationDecisionMaker!!.getAdUnitIdWithBestLoadedCpm(mediationAdType)
        } else {
            adUnitId = singleMediationDecisionMaker!!.getAdUnitIdWithBestLoadedCpm(mediationAdType)
        }

        return adUnitId
    }

    fun getAdUnitNamesForAdType(adType: String): List<String> {
        var namesForAdType: List<String> = ArrayList<String>()
        if (getIsMultiMediationEnabled()) {
            namesForAdType = multiMediationDecisionMaker!!.getAdUnitNamesForAdType(adType)
        } else {
            namesForAdType = singleMediationDecisionMaker!!.getAdUnitNamesForAdType(adType)
        }

        return namesForAdType
    }

    fun showAdsOnInactivity(): Boolean {
        if(!AdmonMediation.instance.isInitialized){
            return false
        }

        var adsOnInactivityShown = false
        Logger.d("Mediation:", "showAdsOnInactivity")
        if (getIsMultiMediationEnabled()) {
            adsOnInactivityShown = false
        } else {
            adsOnInactivityShown = singleMediationDecisionMaker!!.showAdsOnInactivity()
        }
        return adsOnInactivityShown
    }

    suspend fun showScreenTransitionAds(): Boolean {
        Logger.d("Mediation:", "sta: showScreenTransitionAds called")
        if (!AdmonMediation.instance.isInitialized) {
            Logger.d("Mediation:", "sta: AdmonMediation not initialized")
            return false
        }

        // screen transition ads are not supported in multi mediation
        if (getIsMultiMediationEnabled()) {
            Logger.d("Mediation:", "sta: screen transition is off when multi mediation is on")
            return false
        }

        Logger.d("Mediation:", "sta: using singleMediationDecisionMaker flow")
        return singleMediationDecisionMaker!!.showScreenTransitionAds()
    }

    fun showMidPuzzleAds(): Boolean {
        Logger.d("Mediation:", "MidPuzzleAds: showMidPuzzleAds called")

        if (!AdmonMediation.instance.isInitialized) {
            Logger.d("Mediation:", "MidPuzzleAds: AdmonMediation not initialized")
            return false
        }

        var midPuzzleAdShown = false
        if (getIsMultiMediationEnabled()) {
            Logger.d("Mediation:", "MidPuzzleAds: using multiMediationDecisionMaker flow")
            midPuzzleAdShown = multiMediationDecisionMaker!!.showAnyAdAvailable(
                5
            )
        } else {
            Logger.d("Mediation:", "MidPuzzleAds: using singleMediationDecisionMaker flow")
            midPuzzleAdShown = singleMediationDecisionMaker!!.showMidPuzzleAd()
        }
        return midPuzzleAdShown
    }

    /**
     * Suspends until the active decision maker's reload returns. There is no initialization guard,
     * so this call may be the one that makes the mode decision.
     */
    suspend fun reloadAdUnit(mediationAdType: Int, adFormat: String, adUnitId: String) {
        if (getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.reloadAdUnit(
                mediationAdType,
                adFormat,
                adUnitId
            )
        } else {
            singleMediationDecisionMaker!!.reloadAdUnit(
                mediationAdType,
                adFormat,
                adUnitId
            )
        }
    }

    fun showMediationDebugger() {
        if(!AdmonMediation.instance.isInitialized){
            return
        }

        Logger.d("Mediation:","showMediationDebugger")
        if (getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.showMediationDebugger(1)
        } else {
            singleMediationDecisionMaker!!.showMediationDebugger()
        }
    }

    fun showOrHideFlutterBanner(shouldShow: Boolean): Boolean {
        if(!AdmonMediation.instance.isInitialized){
            return false
        }

        Logger.d("Mediation:", "showOrHideFlutterBanner $shouldShow")
        if (getIsMultiMediationEnabled()) {
            return multiMediationDecisionMaker!!.showOrHideFlutterBanner(shouldShow)
        } else {
            return singleMediationDecisionMaker!!.showOrHideFlutterBanner(shouldShow)
        }
    }

    /**
     * Only single mode forwards the identifier; in multi mode the call does nothing beyond
     * logging.
     */
    fun updateUserIdentifier(userId: String) {
        if(!AdmonMediation.instance.isInitialized){
            return
        }

        Logger.d("Mediation:", "updateUserIdentifier")
        if(!getIsMultiMediationEnabled()) {
            singleMediationDecisionMaker!!.updateUserIdentifier(userId)
        }
    }

    /**
     * The local flag is set before dispatch so the two calls after the branch pass true. Before
     * initialization the method returns immediately, so consent granted then is not recorded here.
     */
    fun grantConsent() {
        if(!AdmonMediation.instance.isInitialized){
            return
        }

        Logger.d("Mediation:", "grantConsent")
        consentStatus = true
        if(getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.grantConsent(true)
        } else {
            singleMediationDecisionMaker!!.grantConsent()
        }

        //Update consent status in CustomAdapterController
        CustomAdapterController.instance.updateConsentStatus(consentStatus)
        //Update consent status in FeaturePlatform
        AdmonMediation.instance.featureController.featurePlatform.setConsentStatus(consentStatus)
    }

    /**
     * Same order as grantConsent with false: local flag first, then the active decision maker,
     * then the adapter controller and the feature platform.
     */
    fun revokeConsent() {
        if(!AdmonMediation.instance.isInitialized){
            return
        }

        Logger.d("Mediation:", "revokeConsent")
        consentStatus = false
        if(getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.revokeConsent(true)
        } else {
            singleMediationDecisionMaker!!.revokeConsent()
        }

        //Update consent status in CustomAdapterController
        CustomAdapterController.instance.updateConsentStatus(consentStatus)
        //Update consent status in FeaturePlatform
        AdmonMediation.instance.featureController.featurePlatform.setConsentStatus(consentStatus)
    }

    fun getConsentStatus(): Boolean {
        if(!AdmonMediation.instance.isInitialized){
            return false
        }

        Logger.d("Mediation:", "getConsentStatus - $consentStatus")
        return consentStatus
    }

    /**
     * No initialization guard, so an early call also makes the mode decision and creates a
     * decision maker.
     */
    fun isAnyFullScreenAdPlaying(): Boolean {
        var isFullScreenAdPlaying = false
        if(getIsMultiMediationEnabled()) {
            isFullScreenAdPlaying = multiMediationDecisionMaker!!.isAnyFullScreenAdPlaying
        } else {
            isFullScreenAdPlaying = singleMediationDecisionMaker!!.isAnyFullScreenAdPlaying()
        }

        return isFullScreenAdPlaying
    }

    /**
     * Returns whichever field getIsMultiMediationEnabled filled for this object's mode; it is
     * typed nullable because the fields are.
     */
    val decisionMaker: MediationDecisionMaker? get() {
        return if (getIsMultiMediationEnabled()) multiMediationDecisionMaker else singleMediationDecisionMaker
    }

    /**
     * Forwards the six strings unchanged and in order under the fixed key ad_tracking_max.
     * trackILRD, trackConsent, trackConsentSdk, trackId, trackDebug and trackException follow the
     * same pattern, each with its own key.
     */
    fun trackAd(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        TrackingManager.instance.track(
            "ad_tracking_max",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackAdWithAdUnit(adUnit: AdUnit, c: String, f: String, g: String, s: String) {
        // For units whose type is not 2 and a non-blank w2e trigger source, the reported screen is
        // the current screen plus "#" and that source. For example, screen Home with source shop
        // gives Home#shop for a type 1 unit, but plain Home for a type 2 unit or a blank source.
        val screen = AdmonMediation.instance.applicationData.screen
        // for non banner ads, the w2e trigger source is appended to the screen when present
        val screenName = if (adUnit.mediationAdType != 2
            && !AdmonMediation.instance.applicationData.w2eTriggerSource.isBlank()) {
            "$screen#${AdmonMediation.instance.applicationData.w2eTriggerSource}"
        } else {
            screen
        }

        // The first slot is derived from the unit's game placement rather than supplied by the
        // caller, and the computed screen name goes in the third slot.
        TrackingManager.instance.track(
            "ad_tracking_max",
            MediationUtil.getNameForGamePlacement(adUnit.gamePlacement),
            c,
            screenName,
            f,
            g,
            s
        )

    }

    /**
     * Uses the same placement derivation as trackAdWithAdUnit, but under ad_tracking_creative and
     * with the caller's o passed as is where trackAdWithAdUnit puts its computed screen name.
     */
    fun trackCreativeWithAdUnit(
        adUnit: AdUnit,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        TrackingManager.instance.track(
                "ad_tracking_creative",
                MediationUtil.getNameForGamePlacement(adUnit.gamePlacement),
                c,
                o,
                f,
                g,
                s)
    }

    fun trackHealth(
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        // The event is dropped entirely unless health tracking is enabled; when sent, the first
        // slot is the fixed string health.
        if (AdmonMediation.instance.isHealthTrackingEnabled) {
            TrackingManager.instance.track(
                "ad_tracking_max",
                "health",
                c,
                o,
                f,
                g,
                s
            )
        }
    }

    fun trackILRD(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        TrackingManager.instance.track(
            "max_ilrd",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackConsent(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        TrackingManager.instance.track(
            "consent",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackConsentSdk(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        TrackingManager.instance.track(
            "consent_sdk",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackId(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        TrackingManager.instance.track(
            "ad_tracking_id",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    /**
     * In this generic form, the caller chooses the event key, and all seven strings go straight to
     * TrackingManager.
     */
    fun track(
        k: String,
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        TrackingManager.instance.track(
            k,
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackDebug(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        TrackingManager.instance.track(
            "debug",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    fun trackException(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        TrackingManager.instance.track(
            "exception",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    /**
     * Both P2E checks defer to the feature controller's p2EAdTuning with the puzzle number and
     * never consult the mediation mode.
     */
    fun canShowP2EInterstitial(puzzleNumber: Int): Boolean {
        if(!AdmonMediation.instance.isInitialized) {
            return false
        }

        Logger.d("Mediation:", "canShowP2EInterstitial: puzzleNum: ${puzzleNumber}")
        return AdmonMediation.instance.featureController.p2EAdTuning.canShowIT(puzzleNumber)
    }

    fun canShowP2ERewardedVideo(puzzleNumber: Int): Boolean {
        if(!AdmonMediation.instance.isInitialized) {
            return false
        }

        Logger.d("Mediation:", "canShowP2ERewardedVideo: puzzleNum: ${puzzleNumber}")
        return AdmonMediation.instance.featureController.p2EAdTuning.canShowRewardedVideo(puzzleNumber)
    }

    /**
     * Returns whatever threshold the active decision maker gives, which may be null; there is no
     * initialization guard.
     */
    suspend fun getReloadCpmThreshold(mediationAdType: Int): Double? {
        return if (getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.getReloadCpmThreshold(mediationAdType)
        } else {
            singleMediationDecisionMaker!!.getReloadCpmThreshold(mediationAdType)
        }
    }

    /**
     * Only single mode reacts to a cleared puzzle.
     */
    fun onPuzzleClear() {
        if (!getIsMultiMediationEnabled()) {
            singleMediationDecisionMaker!!.onPuzzleClear()
        }
    }

    fun onAppResume(isAppLaunch: Boolean) {
        if(getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.onAppResume(isAppLaunch)
        } else {
            singleMediationDecisionMaker!!.onAppResume(isAppLaunch)
        }
        // Post-bid resume runs after the decision maker in both modes, even though post-bid ads
        // are only initialized in multi mode with the flag on.
        postBidAds.onAppResume()
    }

    fun onAppPause() {
        // Mediation data is saved first, before any decision maker or adapter pause work, so it is
        // written even if a later step throws.
        mediationData.saveData()
        if(getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.onAppPause()
        } else {
            singleMediationDecisionMaker!!.onAppPause()
        }
        postBidAds.onAppPause()
        CustomAdapterController.instance.onAppPause()
    }

    fun setScreenAfterAppPause(screen: String) {
        // Only records the screen on mediationData; nothing is sent to the decision makers.
        mediationData.screenAfterAppPause = screen
    }

    fun isAdBreakScreenVisibleForSta(): Boolean {
        if (getIsMultiMediationEnabled()) {
            // screen transition is off when multi mediation is on
            return false
        } else {
            // The lookup goes through the global AdmonMediation.instance.mediation rather than
            // this object, and any null link in the maxController chain yields false.
            return AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController?.maxFeatureControllerInstance?.mediationStaHandler?.isAdBreakScreenVisibleForSta() ?: false
        }
    }

    fun getPlacementNameForRuntimeName(runtimeAdUnitName: String): String {
        if(getIsMultiMediationEnabled()) {
            return runtimeAdUnitName
        } else {
            // In multi mode the runtime name comes back unchanged. In single mode, a missing
            // decision maker or controller gives an empty string rather than the input.
            return singleMediationDecisionMaker?.maxController?.getPlacementNameForRuntimeName(runtimeAdUnitName) ?: ""
        }
    }

    /**
     * Adds the last foreground span, the stored pause time minus the stored resume time, to each
     * of the five timeSinceLast counters. For example, a resume at 1000 and a pause at 61000 add
     * 60000 to IT, RV, AO, MP and STA alike. A span of zero or less changes nothing.
     */
    fun updateTimeSinceLastCloseOfEligibleAds() {
        val primitiveSettingsDb = DataBaseHelper.instance.primitiveSettings
        val lastAppResumeTime = primitiveSettingsDb.getLong("last_app_resume_time", 0L)
        val lastAppPauseTime = primitiveSettingsDb.getLong("last_app_pause_time", 0L)
        val timeSpentInForeground = lastAppPauseTime - lastAppResumeTime

        //Only if timeSpentInForeground value is greater than 0
        //Add it to the timeSinceLastClose values for eligible ads in ApplicationData
        if(timeSpentInForeground > 0L) {
            val applicationData: ApplicationData = AdmonMediation.instance.applicationData
            applicationData.setTimeSinceLastIT(applicationData.timeSinceLastIT + timeSpentInForeground)
            applicationData.setTimeSinceLastRV(applicationData.timeSinceLastRV + timeSpentInForeground)
            applicationData.setTimeSinceLastAO(applicationData.timeSinceLastAO + timeSpentInForeground)
            applicationData.setTimeSinceLastMP(applicationData.timeSinceLastMP + timeSpentInForeground)
            applicationData.setTimeSinceLastSTA(applicationData.timeSinceLastSTA + timeSpentInForeground)
        }
    }

    fun getTimeSinceLastClose(mediationAdType: Int): Long {
        if(getIsMultiMediationEnabled()) {
            // In multi mode this returns the current timestamp itself rather than an elapsed time.
            return MediationUtil.getCurrentTimestamp()
        } else {
            var timeSinceLastClose = 0L
            try {
                val primitiveSettingsDb =
                    DataBaseHelper.instance.primitiveSettings
                val applicationData: ApplicationData = AdmonMediation.instance.applicationData

                //Time spent in foreground since the last app resume
                val lastAppResumeTime =primitiveSettingsDb.getLong("last_app_resume_time", 0L)
                val currentTimestamp = MediationUtil.getCurrentTimestamp()
                val timeSpentInForeground = currentTimestamp - lastAppResumeTime

                timeSinceLastClose = when(mediationAdType) {
                    3 -> {
                        applicationData.timeSinceLastRV + timeSpentInForeground
                    }
                    1 -> {
                        applicationData.timeSinceLastIT + timeSpentInForeground
                    }
                    4 -> {
                        applicationData.timeSinceLastAO + timeSpentInForeground
                    }
                    5 -> {
                        applicationData.timeSinceLastMP + timeSpentInForeground
                    }
                    // Type 7 returns straight out of the try with the same kind of sum, instead of
                    // going through timeSinceLastClose.
                    7 ->
                        return applicationData.timeSinceLastSTA + timeSpentInForeground

                    else -> {
                        // Unmapped types, including 2, keep the initial 0.
                        timeSinceLastClose
                    }
                }
            } catch (exception: Exception) {
                // If reading the store or the application data throws, the error is logged and the
                // method returns 0, since the assignment never completed.
                Logger.e("AdmonMediation:", "getTimeSinceLastClose, caught exception $exception while getting time since last close for $mediationAdType")
            }
            return timeSinceLastClose
        }
    }
}
