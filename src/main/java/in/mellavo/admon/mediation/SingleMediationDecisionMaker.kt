/*
 * Routes ad work between a Max-based controller and two directly integrated audio networks, and
 * passes their results on to the app's listeners and tracking. Most query and show methods forward
 * to maxController only when maxMediationRunning() holds. Otherwise they return a neutral value
 * such as false, 0.0, an empty list or null. Audio units are found by name and then requested or
 * shown through AudioMobAds or OdeeoAds, chosen by each unit's mediationSource. The network
 * callbacks update the same AdUnit objects' loaded flag, revenue, counters and timestamps that
 * sendRequestForAdUnit and checkAndShowAd read and reset, so a shown unit is marked unloaded and
 * is requested again once it is hidden.
 */
package `in`.mellavo.admon.mediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.adTypeModels.AudioAdRewardedModel
import `in`.mellavo.admon.multiMediation.adTypeModels.AudioAdSkippableModel
import `in`.mellavo.admon.multiMediation.audio.audioMobAds.AudioMobAds
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoAds
import `in`.mellavo.admon.multiMediation.placementController.audioController.AudioCachingController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Holds at most one MaxController plus lazily built audio models and a caching controller; its
 * state lives in these fields and in the AdUnit objects they hand out.
 */
class SingleMediationDecisionMaker: MediationDecisionMaker {

    /**
     * Created in init when maxMediationEnabled() is true and left null otherwise; every Max
     * delegation below re-checks it through maxMediationRunning() before dereferencing with !!.
     */
    var maxController: MaxController? = null

    // audio
    private var _audioCachingController: AudioCachingController? = null

    //hybrid models and controllers
    private var _audioAdSkippableModel: AudioAdSkippableModel? = null
    private var _audioAdRewardedModel: AudioAdRewardedModel? = null


    /**
     * Because maxMediationEnabled() returns true, the controller is built eagerly whenever this
     * class is constructed.
     */
    init {
        if(maxMediationEnabled()) {
            maxController = MaxController()
        }
    }

    private fun maxMediationEnabled() : Boolean {
        return true
    }

    /**
     * Gate used by all the Max delegations; with enabled fixed to true it reduces to maxController
     * != null, so a null controller makes each caller fall back to its default result.
     */
    private fun maxMediationRunning() : Boolean {
        return maxMediationEnabled() && maxController != null
    }

    /**
     * Runs on the default executor; reading audioCachingController here creates the controller on
     * first use, and the ?. only answers the getter's nullable declared type.
     */
    override fun initAudioCachingController() {
        ExecutorUtil.launchDefault {
            audioCachingController?.initialize()
        }

    }

    /**
     * Starts a directly integrated SDK by source id: 7 goes to AudioMobAds and 2 to OdeeoAds. Any
     * other id, including the 1 that getInitStatusOfSource maps to Max, returns false without
     * starting anything.
     */
    override fun initMediation(mediationSource: Int): Boolean {
        when (mediationSource) {
            7 -> {
                return AudioMobAds.initialize()
            }
            2 -> {
                return OdeeoAds.initialize()
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Forwards the consent flag to Max initialization; nothing happens when the controller is
     * null.
     */
    fun initializeMediation(isConsentGiven: Boolean) {
        if(maxMediationRunning()) {
            maxController!!.mediationInitialize(isConsentGiven)
        }
    }

    suspend fun initializeMediationFeatures() {
        if(maxMediationRunning()) {
            maxController!!.featureInitialize()
        }
    }

    /**
     * Maps a placement name to its click listener; names outside the listed cases match nothing
     * and are ignored, and a null listener set turns every call into a no-op.
     */
    fun onAdClicked(adPlacement: String) {
        when (adPlacement) {
            "BANNER" -> {
                AdmonMediation.instance.mediationListeners?.onBannerAdClicked()
            }
            "INTERSTITIAL" -> {
                AdmonMediation.instance.mediationListeners?.onInterstitialAdClicked()
            }
            "REWARDED" -> {
                AdmonMediation.instance.mediationListeners?.onRewardedVideoAdClicked()
            }
            "SCREEN_TRANSITION" -> {
                AdmonMediation.instance.mediationListeners?.onScreenTransitionAdClicked()
            }
            "AD_ON_INACTIVITY" -> {
                AdmonMediation.instance.mediationListeners?.onAdOnInactivityClicked()
            }
            "MID_INTERSTITIAL" -> {
                AdmonMediation.instance.mediationListeners?.onMidPuzzleAdClicked()
            }
            "APP_OPEN" -> {
                AdmonMediation.instance.mediationListeners?.onAppOpenAdClicked()
            }
        }
    }

    /**
     * Uses the same placement mapping as onAdClicked and passes the error text through unchanged;
     * unknown placements are dropped.
     */
    fun onAdDisplayFailed(adPlacement: String, error: String) {
        when(adPlacement) {
            "BANNER" -> {
                AdmonMediation.instance.mediationListeners?.onBannerAdDisplayFailed(error)
            }
            "INTERSTITIAL" -> {
                AdmonMediation.instance.mediationListeners?.onInterstitialAdDisplayFailed(error)
            }
            "REWARDED" -> {
                AdmonMediation.instance.mediationListeners?.onRewardedVideoAdDisplayFailed(error)
            }
            "SCREEN_TRANSITION" -> {
                AdmonMediation.instance.mediationListeners?.onScreenTransitionAdDisplayFailed(error)
            }
            "AD_ON_INACTIVITY" -> {
                AdmonMediation.instance.mediationListeners?.onAdOnInactivityDisplayFailed(error)
            }
            "MID_INTERSTITIAL" -> {
                AdmonMediation.instance.mediationListeners?.onMidPuzzleAdDisplayFailed(error)
            }
            "APP_OPEN" -> {
                AdmonMediation.instance.mediationListeners?.onAppOpenAdDisplayFailed((error))
            }
        }
    }


    /**
     * BANNER has no case here, so a banner display notifies no listener; the iOS step below skips
     * banners as well.
     */
    fun onAdDisplayed(adPlacement: String) {
        when(adPlacement) {
            "INTERSTITIAL" -> {
                AdmonMediation.instance.mediationListeners?.onInterstitialAdDisplayed()
            }
            "REWARDED" -> {
                AdmonMediation.instance.mediationListeners?.onRewardedVideoAdDisplayed()
            }
            "SCREEN_TRANSITION"-> {
                AdmonMediation.instance.mediationListeners?.onScreenTransitionAdDisplayed()
            }
            "AD_ON_INACTIVITY" -> {
                AdmonMediation.instance.mediationListeners?.onAdOnInactivityDisplayed()
            }
            "MID_INTERSTITIAL" -> {
                AdmonMediation.instance.mediationListeners?.onMidPuzzleAdDisplayed()
            }
            "APP_OPEN" -> {
                AdmonMediation.instance.mediationListeners?.onAppOpenAdDisplayed()
            }
        }

        // On iOS every non-banner display records app-pause parameters, and onAdHidden records the
        // matching resume parameters, so the two calls pair up for each full-screen ad.
        if(adPlacement != "BANNER" && MediationUtil.isIOS()) {
            AdmonMediation.instance.checkAndSetAppPauseParams()
        }
    }

    /**
     * didFailToDisplay defaults to false and is used only by the REWARDED branch.
     */
    fun onAdHidden(adPlacement:String, didFailToDisplay: Boolean = false) {
        when(adPlacement) {
            "INTERSTITIAL" -> {
                AdmonMediation.instance.mediationListeners?.onInterstitialAdHidden()
            }
            "REWARDED" -> {
                // The rewarded feature controller is told the video completed with false, and the
                // model it returns goes to the listener together with the hidden event.
                val rewardedVideoModel = AdmonMediation.instance.featureController.rewardedVideoFeatureController.onRewardedVideoCompleted(false)
                AdmonMediation.instance.mediationListeners?.onRewardedVideoAdHidden(didFailToDisplay, rewardedVideoModel)
            }
            "SCREEN_TRANSITION"-> {
                // Coins stay 0 unless the feature is eligible, its reward flow switch is on and
                // the reward value is positive. For example, eligible with the switch on and value
                // 50 gives 50, while value 0 or a switched-off flow gives 0.
                var coins = 0
                val screenTransitionModel = AdmonMediation.instance.featureController.screenTransitionAds
                if (screenTransitionModel.featureEligibility) {
                    if (screenTransitionModel.getRewardFlowSwitch() && screenTransitionModel.getRewardValue() > 0) {
                        coins = screenTransitionModel.getRewardValue()
                    }
                }
                AdmonMediation.instance.mediationListeners?.onScreenTransitionAdHidden(coins)
            }
            "AD_ON_INACTIVITY" -> {
                AdmonMediation.instance.mediationListeners?.onAdOnInactivityHidden()
            }
            "MID_INTERSTITIAL" -> {
                AdmonMediation.instance.mediationListeners?.onMidPuzzleAdHidden()
            }
            "APP_OPEN" -> {
                AdmonMediation.instance.mediationListeners?.onAppOpenAdHidden()
            }
        }
        // Mirrors the pause step in onAdDisplayed for the same set of non-banner placements.
        if(adPlacement != "BANNER" && MediationUtil.isIOS()) {
            AdmonMediation.instance.checkAndSetAppResumeParams()
        }
    }

    /**
     * A load of either full-screen type re-queries both availabilities with false and reports the
     * pair in one call, so the listener gets the interstitial and rewarded state together.
     */
    fun onAdLoaded(adPlacement: String) {
        when(adPlacement) {
            "BANNER" -> {
                AdmonMediation.instance.mediationListeners?.onBannerAdLoaded()
            }
            "INTERSTITIAL", "REWARDED" -> {
                val isInterstitialAvailable = AdmonMediation.instance.mediation.isInterstitialAvailable(false)
                val isRewardedVideoAvailable = AdmonMediation.instance.mediation.isRewardedVideoAvailable(false)
                AdmonMediation.instance.mediationListeners?.onAdAvailabilityChanged(isInterstitialAvailable, isRewardedVideoAvailable)
            }
        }
    }


    /**
     * Only BANNER is handled here and in onAdExpanded; any other placement is ignored.
     */
    fun onAdCollapsed(adPlacement: String) {
        when(adPlacement) {
            "BANNER" -> {
                AdmonMediation.instance.mediationListeners?.onBannerAdCollapsed()
            }
        }
    }

    fun onAdExpanded(adPlacement: String) {
        when(adPlacement) {
            "BANNER"-> {
                AdmonMediation.instance.mediationListeners?.onBannerAdExpanded()
            }
        }
    }

    /**
     * Builds a new list and copies the controller's names into it, so callers may change it
     * freely; it is empty when Max is not running.
     */
    suspend fun getInterstitialPlacementNames(): MutableList<String> {
        val adNames = mutableListOf<String>()
        if(maxMediationRunning()) {
            adNames.addAll(maxController!!.getInterstitialPlacementNames())
        }
        return adNames
    }

    /**
     * Same copy-into-new-list pattern as the interstitial names, but without suspending.
     */
    fun getRewardedVideoPlacementNames(): MutableList<String> {
        val adNames = mutableListOf<String>()
        if(maxMediationRunning()) {
            adNames.addAll(maxController!!.getRewardedVideoPlacementNames())
        }
        return adNames
    }

    fun getMidPuzzleAdsPlacementNames(): MutableList<String> {
        val adNames = mutableListOf<String>()
        if(maxMediationRunning()) {
            adNames.addAll(maxController!!.getMidPuzzlePlacementNames())
        }
        return adNames
    }

    /**
     * Falls back to 0.0 when Max is not running.
     */
    suspend fun getReloadCpmThreshold(adSource: Int) : Double {
        if(maxMediationRunning()) {
            return maxController!!.getReloadCpmThreshold(adSource)
        }
        return 0.0
    }

    /**
     * Only the Max controller is asked; audio units are not checked here.
     */
    override fun isAdAvailable(adUnit: AdUnit): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.isAdAvailable(adUnit)
        }
        return false
    }

    fun isRewardedVideoAvailable(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.isRewardedVideoPlacementAvailable()
        }
        return false
    }

    fun isInterstitialAvailable(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.isInterstitialPlacementAvailable()
        }
        return false
    }

    fun isScreenTransitionAdsAvailable(): Boolean {
        if(maxMediationRunning()) {
            return maxController!!.isScreenTransitionAdsPlacementAvailable()
        }
        return false
    }

    /**
     * Logs the result before returning it, with false when Max is not running.
     */
    fun isMidPuzzleAdAvailable(): Boolean {
        val midPuzzleAdAvailable:Boolean
        if(maxMediationRunning()) {
            midPuzzleAdAvailable =  maxController!!.isMidPuzzlePlacementAvailable()
        } else {
            midPuzzleAdAvailable = false
        }
        Logger.d("Mediation: Max:", "MidPuzzle: isMidPuzzleAdAvailable returning: $midPuzzleAdAvailable")
        return midPuzzleAdAvailable
    }

    fun isAdsOnInactivityAvailable(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.isAdsOnInactivityAvailable()
        }
        return false
    }

    /**
     * Each show method returns the controller's result, or false without showing anything when Max
     * is not running.
     */
    fun showInterstitial(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.showInterstitialPlacement()
        }
        return false
    }

    fun showRewardedVideo(): Boolean {
        if (maxMediationRunning()) {
            return maxController!!.showRewardedVideoPlacement()
        }
        return false
    }

    suspend fun showScreenTransitionAds(): Boolean {
        if(maxMediationRunning()) {
            return maxController!!.showScreenTransitionAdsPlacement()
        }
        return false
    }

    fun showAdsOnInactivity(): Boolean {
        if(maxMediationRunning()) {
            return maxController!!.showAdsOnInactivity()
        }
        return false
    }

    fun showMidPuzzleAd(): Boolean {
        val midPuzzleAdShown:Boolean
        if(maxMediationRunning()) {
            midPuzzleAdShown = maxController!!.showMidPuzzlePlacement()
        } else {
            midPuzzleAdShown = false
        }
        Logger.d("Mediation: Max:", "MidPuzzle: showMidPuzzleAd returning: $midPuzzleAdShown")
        return midPuzzleAdShown
    }

    fun showBanner(): Boolean {
        if(maxMediationRunning()) {
            return maxController!!.showBanner()
        }
        return false
    }

    fun hideBanner(): Boolean {
        if(maxMediationRunning()) {
            return maxController!!.hideBanner()
        }
        return false
    }

    fun showOrHideFlutterBanner(show: Boolean): Boolean {
        if(maxMediationRunning()) {
            return maxController!!.showOrHideFlutterBanner(show)
        }
        return false
    }

    /**
     * Reports false when Max is not running, so callers see no full-screen ad playing.
     */
    fun isAnyFullScreenAdPlaying(): Boolean {
        if(maxMediationRunning()) {
            return maxController!!.isAnyFullScreenAdPlaying()
        }
        return false
    }

    fun showMediationDebugger() {
        if(maxMediationRunning()) {
            maxController!!.showMediationDebugger()
        }
    }

    fun revokeConsent() {
        if(maxMediationRunning()) {
            maxController!!.revokeConsent()
        }
    }

    fun grantConsent() {
        if(maxMediationRunning()) {
            maxController!!.grantConsent()
        }
    }

    fun onPuzzleClear() {
        if(maxMediationRunning()) {
            maxController!!.onPuzzleClear()
        }
    }

    /**
     * The return only forwards the Unit result of the controller call; with Max not running this
     * is a no-op.
     */
    override fun onAppPause() {
        if(maxMediationRunning()) {
            return maxController!!.onAppPause()
        }
    }

    override fun onAppResume(didCountReset: Boolean) {
        if(maxMediationRunning()) {
            return maxController!!.onAppResume(didCountReset)
        }
    }

    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        if(maxMediationRunning()) {
            return maxController!!.updateNameToAdUnitMap(adUnit)
        }
    }

    fun updateUserIdentifier(userId: String) {
        if(maxMediationRunning()) {
            maxController!!.updateUserIdentifier(userId)
        }
    }

    /**
     * Scans the controller's units for the ad type and keeps the id of the loaded unit with the
     * highest revenue. Because maxCpm starts at 0.0 and the comparison is strict, units with
     * revenue 0 or less are never chosen and the earlier unit wins a tie. Example: loaded A at
     * 0.5, loaded B at 1.2 and unloaded C at 3.0 give B's id. No candidate, Max not running, or an
     * exception during the scan all give an empty string.
     */
    override fun getAdUnitIdWithBestLoadedCpm(adType: Int): String {
        if (!maxMediationRunning()) {
            return ""
        }
        try {
            var maxCpm = 0.0
            var resultAdUnitId = ""
            for (adUnit in maxController!!.getAdUnitsForAdType(adType)) {
                // Null entries and units that are not loaded are skipped.
                if (adUnit != null && adUnit.loaded) {
                    val cpm = adUnit.revenue
                    if (cpm > maxCpm) {
                        maxCpm = cpm
                        resultAdUnitId = adUnit.adUnitId
                    }
                }
            }
            return resultAdUnitId
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "Exception while calculating best cpm adUnit", e)
            return ""
        }
    }

    /**
     * Returns quietly when Max is not running; prevLoadCallType defaults to null and is passed on
     * unchanged.
     */
    fun reloadAdUnit(adTypeConst: Int, adUnitName: String, prevLoadCallType: String? = null) {
        if(!maxMediationRunning()) {
            return;
        }
        maxController!!.reloadAdUnit(adTypeConst, adUnitName, prevLoadCallType)
    }

    /**
     * Records a prebid impression. Both feature controllers get the cpm, mediationAdType 2 gets a
     * delayed no_ad check, the last viewed ad name and time are stored, and the listener receives
     * a revenue event. An exception at any step is logged and the remaining steps are skipped.
     */
    fun updatePrebidImpressionData(adUnit: AdUnit, cpm: Double) {
        try {
            // Returns before any bookkeeping when there is no Max controller, because the Max
            // feature controller is needed two lines below.
            if (maxController == null) return
            AdmonMediation.instance.featureController.onImpressionReceived(adUnit, cpm, 6, adUnit.showMultiplier)
            maxController!!.maxFeatureControllerInstance.onImpressionReceived(adUnit.mediationAdType, cpm)
            //schedule a tracking call on adSession view timeout to track no_ad

            if(adUnit.mediationAdType == 2) {
                // When the task runs, it stops if the banner controller reports a time since load
                // under 30 for this unit. Otherwise it tracks no_ad with the unit's
                // adTimeSinceLoad as text. The trailing lambda logs an error handed back by
                // scheduleTask.
                ExecutorUtil.scheduleTask({
                    if(maxController!!.bannerController.getAdTimeSinceLoad(adUnit) < 30) return@scheduleTask
                    val mediation = AdmonMediation.instance.mediation
                    mediation.trackAdWithAdUnit(adUnit, "no_ad", adUnit.adTimeSinceLoad.toString(),"","")
                }
                , 30000) { error -> Logger.e("Mediation: Max:", "Could not schedule no ad tracking", error)  }
            }
            AdmonMediation.instance.applicationData.setLastAdViewName(MediationUtil.getTrackAdType(adUnit.mediationAdType))
            AdmonMediation.instance.applicationData.setLastAdViewTime()
            // The cpm is formatted with twelve decimals, so 0.0015 becomes 0.001500000000; the
            // label argument is empty for this path.
            AdmonMediation.instance.mediationListeners?.onAdRevenuePaid(adUnit.name,
                adUnit.adUnitId, adUnit.loadedNetwork, adUnit.networkPlacement,
                MediationUtil.formatStringDouble(cpm, "%.12f"), "", adUnit.mediationSource, MediationUtil.getNameForGamePlacement(adUnit.gamePlacement))

        } catch (e: Exception) {
            Logger.e("Feature:", "Prebid: Exception in updatePrebidImpressionData: $e", e)
        }

    }


    /**
     * method to return AdUnit for corresponding name of adUnit
     */
    override fun getAdUnitForAdUnitName(name: String): AdUnit? {
        // Search order is the Max controller, then the rewarded audio model, then the skippable
        // one, and the first non-null match wins, so a name present in several places resolves to
        // the earliest. Reading the two model properties creates them if needed.
        var adUnit: AdUnit? = null
        if(maxMediationRunning()) {
            adUnit = maxController!!.getAdUnitForName(name)
        }
        if(adUnit == null) adUnit = audioAdRewardedModel.getAdUnitForName(name)
        if(adUnit == null) adUnit = audioAdSkippableModel.getAdUnitForName(name)
        return adUnit
    }

    /**
     * Only Max units are searched by id; audio units resolve to null here.
     */
    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        if(maxMediationRunning()) {
            return maxController!!.getAdUnitForAdUnitId(adUnitId)
        }
        return null
    }

    override fun getAdUnitNamesForAdType(adType: String): List<String> {
        if(maxMediationRunning()) {
            return maxController!!.getAdUnitNamesForAdType(adType)
        }
        return emptyList<String>()
    }

    /**
     * Created on first read and reused afterwards; the !! relies on the assignment just above.
     */
    override val audioAdSkippableModel: AudioAdSkippableModel get() {
        if(_audioAdSkippableModel == null) {
            _audioAdSkippableModel = AudioAdSkippableModel()
        }
        return _audioAdSkippableModel!!
    }

    override val audioAdRewardedModel: AudioAdRewardedModel get() {
        if(_audioAdRewardedModel == null) {
            _audioAdRewardedModel = AudioAdRewardedModel()
        }
        return _audioAdRewardedModel!!
    }

    /**
     * Built on first read with this decision maker as its constructor argument, then reused.
     */
    override val audioCachingController: AudioCachingController? get() {
        if(_audioCachingController == null) {
            _audioCachingController = AudioCachingController(this)
        }
        return _audioCachingController
    }

    override suspend fun sendRequestForAdUnit(
        adUnitName: String,
        callType: String
    ): Boolean {
        Logger.d("Mediation:", "sending load call to adUnit $adUnitName")
        // An unknown name yields false. An already loaded unit yields true without a new request,
        // so true means either already loaded or just requested.
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return  false
        if(adUnit.loaded) {
            Logger.d("Mediation:", "$adUnitName adUnit already loaded, returning ")
            return true
        }
        val requestSent:Boolean
        // Only units whose mediationSource is 7 or 2 are requested here; any other source returns
        // false and leaves the unit untouched.
        when(adUnit.mediationSource) {
            7 -> {
                requestSent = AudioMobAds.requestAdUnit(adUnit)
            }
            2 -> {
                requestSent = OdeeoAds.requestAdUnit(adUnit)
            }
            else -> {
                requestSent = false
            }
        }

        // State changes only after the network accepts the request: request data and tracking
        // first, then loaded and revenue cleared until onAdLoaded sets them again. A new request
        // timestamp follows unless callType is retry_request, so a retry keeps the time of the
        // first attempt.
        if(requestSent) {
           adUnit.updateDataBeforeRequest(callType)
            AdmonMediation.instance.featureController.unifiedTracking.requestTracking(
                adUnit,
                callType
            )
            adUnit.loaded  = false
            adUnit.revenue = 0.0
            if(callType != "retry_request") {
                adUnit.setRequestTimeStamp()
            }
        }
        return requestSent
    }

    /**
     * Placement 1 returns the interstitial max loaded CPM divided by 1000, so 2.5 becomes 0.0025,
     * while 3 returns the rewarded value unchanged. Any other placement, or Max not running, gives
     * 0.0.
     */
    override fun getMaxLoadedRevenueForGamePlacement(gamePlacement: Int): Double {
        if(!maxMediationRunning()) return 0.0
        when(gamePlacement) {
            1 -> {
                return maxController!!.getInterstitialMaxLoadedCpm() / 1000
            }

            3 -> {
                return maxController!!.getRewardedVideoMaxLoadedRevenue()
            }

            else -> return 0.0
        }
    }

    override fun checkAndShowAd(adUnitName: String, gameAdTypeConst: Int): Boolean {
        Logger.d("Audio: Caching", "SingleMediationDecisionMaker: checkAndShowAd: $adUnitName gamePlacement: $gameAdTypeConst")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return false
        // The placement is cleared and then set before showing, so the unit carries
        // gameAdTypeConst while the network shows it; onRevenuePaid reads it to name the placement
        // in the revenue event.
        adUnit.resetGamePlacement()
        adUnit.gamePlacement = gameAdTypeConst
        val adShown:Boolean
        when(adUnit.mediationSource) {
            7 -> {
                adShown = AudioMobAds.showAnyAdUnitAvailable(adUnit)
            }
            2 -> {
                adShown = OdeeoAds.showAnyAdUnitAvailable(adUnit)
            }
            else -> {
                adShown = false
            }
        }

        // On success the unit is marked unloaded with zero revenue until a later load. On failure
        // the placement set above is cleared again, so the unit keeps no placement for an ad that
        // did not show.
        if(adShown) {
            //send the view request tracking call
            AdmonMediation.instance.featureController.unifiedTracking.viewRequest(adUnit)
            adUnit.revenue = 0.0
            adUnit.loaded  = false
            adUnit.gamePlacement = gameAdTypeConst
        } else {
            adUnit.resetGamePlacement()
        }
        return adShown
    }

    override fun onRevenuePaid(
        mediationSource: Int,
        adUnitName: String,
        adRevenue: Double,
        isHighImpression: Boolean,
        revenueData: String,
        customAdapterNetwork: String,
        adLabel: String,
        networkName: String
    ) {
        try {
            Logger.d("Audio: Caching", "SingleMediationDecisionMaker: onRevenuePaid. mediationSource: $mediationSource adUnitName: $adUnitName adRevenue: $adRevenue")
            // Unknown names return quietly. The revenue timestamp is set for every known unit, but
            // the listener gets a revenue event only when isHighImpression is true, using
            // adRevenue's default toString form rather than the twelve-decimal form of
            // updatePrebidImpressionData.
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return

            adUnit.setRevenueReceivedTimeStamp()

            if (isHighImpression) {
                //send the revenue event
                AdmonMediation.instance.mediationListeners?.onAdRevenuePaid(adUnit.name, adUnit.adUnitId,
                    adUnit.loadedNetwork, adUnit.networkPlacement,
                    adRevenue.toString(), adLabel, mediationSource, MediationUtil.getNameForGamePlacement(adUnit.gamePlacement))
            }
        } catch (e: Exception) {
            Logger.e("Audio: Caching", "SingleMediationDecisionMaker: Exception occurred in onRevenuePaid:", e)
        }
    }

    override fun onAdDisplayed(mediationSource: Int, adUnitName: String, cpm: Double) {
        Logger.d("Audio: Caching", "SingleMediationDecisionMaker: onAdDisplayed. mediationSource: $mediationSource adUnitName: $adUnitName revenue: $cpm")
        // View tracking receives the cpm with -1 as its third argument, and the view timestamp and
        // view count are updated afterwards.
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        AdmonMediation.instance.featureController.unifiedTracking.viewTracking(
            adUnit,
            cpm,
            -1
        )
        adUnit.setViewTimeStamp()
        adUnit.incViewCount()
    }

    override fun onAdDisplayFailed(mediationSource: Int, adUnitName: String, reason: String) {
        Logger.d("Audio: Caching", "SingleMediationDecisionMaker: onAdDisplayFailed. mediationSource: $mediationSource adUnitName: $adUnitName reason: $reason")
        // Unknown names are ignored; only view-fail tracking runs, and the unit's loaded state is
        // left as it is.
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        AdmonMediation.instance.featureController.unifiedTracking.viewFailTracking(
            adUnit, reason
        )
    }

    override fun onAdClicked(mediationSource: Int, adUnitName: String) {
        Logger.d("Audio: Caching", "SingleMediationDecisionMaker: onAdClicked. mediationSource: $mediationSource adUnitName: $adUnitName")
        // Sets the click timestamp before click tracking is sent.
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        adUnit.setClickTimeStamp()
        AdmonMediation.instance.featureController.unifiedTracking.clickTracking(adUnit)
    }

    override fun onAdHidden(mediationSource: Int, adUnitName: String) {
        // Runs on the default executor because it ends by calling the suspending
        // sendRequestForAdUnit. The order is close timestamp, force-close check, close tracking,
        // placement reset, then a reload of the same unit with call type view.
        ExecutorUtil.launchDefault{
            Logger.d("Audio: Caching", "SingleMediationDecisionMaker: onAdHidden. mediationSource: $mediationSource adUnitName: $adUnitName")
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault
            adUnit.setCloseTimeStamp()
            val isForceClose = AdmonMediation.instance.featureController.forceClose.didForceCloseAd()
            // send the close tracking call
            AdmonMediation.instance.featureController.unifiedTracking.closeTracking(
                adUnit,
                isForceClose
            )
            adUnit.resetGamePlacement()

            //reload the ad unit
            val adTypeName = adUnit.name
            sendRequestForAdUnit(adTypeName, "view")
        }
    }

    override fun onAdLoaded(mediationSource: Int, adUnitName: String, revenue: Double) {
        // Runs on the default executor. Revenue, loadInProgress and loaded are set before load
        // tracking is sent, and the retry count is reset after a successful load.
        ExecutorUtil.launchDefault {
            Logger.d(
                "Audio: Caching",
                "SingleMediationDecisionMaker: onAdLoaded. mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue")
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault
            adUnit.revenue = revenue
            adUnit.loadInProgress = false
            adUnit.loaded = true
            //send the load tracking call
            AdmonMediation.instance.featureController.unifiedTracking.loadTracking(
                adUnit
            )
            adUnit.setLoadTimeStamp()
            adUnit.resetRetryCount()
        }
    }

    override fun onAdLoadFailed(mediationSource: Int, adUnitName: String, error: String) {
        // Unlike onAdLoaded, this runs on the calling thread; the unit ends up neither loaded nor
        // loading and its request count is incremented.
        Logger.d("Audio: Caching", "SingleMediationDecisionMaker: onAdLoadFailed. mediationSource: $mediationSource adUnitName: $adUnitName error: $error")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        //call the load failed tracking call
        AdmonMediation.instance.featureController.unifiedTracking.loadFail(
            adUnit, error
        )

        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.incRequestCount()
    }

    override fun showAnyAdAvailable(adTypeConst: Int): Boolean {
        // Only adTypeConst 6 is handled, through the caching controller; any other value, or a
        // null controller, returns false.
        Logger.d("Audio: Caching", "SingleMediationDecisionMaker: showAnyAdAvailable: $adTypeConst")
        var adShown = false
        when(adTypeConst) {
            // audio ads
            6 -> {
                adShown = audioCachingController?.showAnyAdAvailable() ?: false
            }
        }
        return adShown
    }

    override fun getInitStatusOfSource(sourceId: Int): Boolean {
        when(sourceId) {
            7 -> {
                return AudioMobAds.getIsSdkInitialized()
            }
            2 -> {
                return OdeeoAds.getIsSdkInitialized()
            }
            1 -> {
                // The elvis binds tighter than &&, so this reads as running && (isSdkInitialized()
                // ?: false); 7 and 2 ask the audio SDKs, and other ids return false.
                return maxMediationRunning() && maxController?.isSdkInitialized() ?: false
            }
            else -> {
                return false
            }
        }
    }

    //Callback params
    override fun onMediationSdkInitialized(mediationSource: Int) {
        // Sends init tracking on the calling thread, then informs the rewarded model and then the
        // skippable model of the source on the default executor, creating the models if needed.
        Logger.d("Audio: Caching", "SingleMediationDecisionMaker: onMediationSdkInitialized. mediationSource: $mediationSource")
        AdmonMediation.instance.featureController.unifiedTracking.initCallback()
        ExecutorUtil.launchDefault {
            audioAdRewardedModel.onSdkInitialized(mediationSource)
            audioAdSkippableModel.onSdkInitialized(mediationSource)
        }
    }

}
