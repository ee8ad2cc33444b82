/*
 * Drives the interstitial and rewarded-video-backfill placements through the Max controller, whose
 * maxPlatform holds the name-to-unit and id-to-name maps and performs the real load, show and
 * readiness calls. This class keeps only the placement list and an initialized flag. updateAdUnit
 * builds AdUnitIt records from configured ids and stores them on the platform. initializeAdUnits
 * then creates each placement's ad object, starts its first load and sets the flag that show and
 * isAvailable require. Platform callbacks feed back into the *Logic methods (app data and decision
 * maker) and the *Properties and load methods (ad unit flags, saved back to the platform map),
 * which start the next load after a close, a display failure or a load failure with backoff.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial.singleInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.backToBackAds.BackToBackAds
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.FullScreenAdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.pow

/**
 * Wraps the given controller; the interface methods are called by the wider mediation layer and by
 * platform callbacks.
 */
class MaxInterstitials(maxController: MaxController) : FullScreenAdModelInterface {
    /**
     * Assigned once in init; every map access and SDK call below goes through its maxPlatform, and
     * feature flags through maxFeatureControllerInstance.
     */
    private var _maxController: MaxController

    /**
     * init fills both placement names; initializeAdUnits may replace this with INTERSTITIAL alone,
     * which also narrows what resetInterpretedAdType touches.
     */
    private var placementNames: List<String> = ArrayList()
    /**
     * Becomes true only at the end of a full initializeAdUnits run; show and isAvailable return
     * false until then, while load does not check it.
     */
    private var isInitialized = false

    init {
        this._maxController = maxController
        val interstitialPlacements: MutableList<String> = ArrayList()
        interstitialPlacements.add("INTERSTITIAL")
        interstitialPlacements.add("RV_BACKFILL")
        this.placementNames = interstitialPlacements
    }

    /**
     * A null unit is logged and ignored; otherwise the platform is asked to create the ad object
     * for the unit.
     */
    private fun createInterstitialAdObj(adUnit: AdUnitIt?) {
        Logger.d("Mediation: Max:", "MaxInterstitials: createInterstitialAdObj: adUnit - $adUnit")
        adUnit ?: return
        _maxController.maxPlatform.interstitialCreateAdObj(adUnit)
    }

    /**
     * Returns null for any name other than the two placements or for an invalid id; e.g.
     * ("RV_BACKFILL", "abc") yields adType 3 and referrer "w2e", ("INTERSTITIAL", "abc") yields 1
     * and "interstitial".
     */
    private fun createInterstitialAdUnit(name: String, adUnitId: String?): AdUnitIt? {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: createInterstitialAdUnit: name - $name adUnitId - $adUnitId"
        )
        if (!MediationUtil.isValidString(name) ||
            (name != "INTERSTITIAL" && name != "RV_BACKFILL")
        ) {
            return null
        }

        // 1 for interstitial placements, 3 for rewarded video backfill
        val adType =
            if (name == "INTERSTITIAL")
                1
            else
                3
        val referrer =
            if (name == "INTERSTITIAL")
                "interstitial"
            else
                "w2e"
        // The non-null assertion below depends on this check returning false for a null id.
        if (!MediationUtil.isValidString(adUnitId)) return null
        return AdUnitIt(
            name, 1, adType,
            adUnitId!!, referrer, 1
        )
    }

    /**
     * Skipped when interstitial mediation is disabled in config; only the first id in the list is
     * used, and an empty list is passed on as "" to the validity check in
     * createInterstitialAdUnit.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }
        val adUnitId = if (adUnitIds.isNotEmpty()) adUnitIds[0] else ""
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId);
        Logger.d("Mediation: Max:", "MaxInterstitials: updateAdUnit $adUnitId")
        val adUnitIt = createInterstitialAdUnit(placementName, adUnitId)
        if (adUnitIt == null) {
            Logger.w("Mediation: Max:", "MaxInterstitial: Interstitial could not assign ad unit Id")
            return
        }

        // Both maps are written so that callbacks keyed by name (load, display, hide) and by id
        // (load failure) can find this unit.
        updateNameToAdUnitMap(adUnitIt.name, adUnitIt)
        updateAdUnitIdToNameMap(adUnitIt.adUnitId, adUnitIt.name)
    }

    override fun initializeAdUnits() {
        MediationHealth.checkIntegration(
            "INTERSTITIAL", AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()
        );
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }
        Logger.d("Mediation: Max:", "MaxInterstitials: initialize")
        // When rvCachingV3 is enabled and its isViEligible flag is false, placementNames is
        // replaced for good, not just filtered for this call, so RV_BACKFILL is never initialized
        // or reset afterwards.
        if(_maxController.maxFeatureControllerInstance.maxRewardedVideoFeatureController.rvCachingV3.isFeatureEnabled &&
            !_maxController.maxFeatureControllerInstance.maxRewardedVideoFeatureController.rvCachingV3.isViEligible) {
            placementNames = listOf("INTERSTITIAL")
        }
        placementNames.forEach {
            // With reducedRewardedVideo on, the backfill placement gets no ad object or load; show
            // and isAvailable apply the same check.
            if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled && it == "RV_BACKFILL") {
                return@forEach
            }

            var adUnit = getAdUnitForName(it)
            // Units normally come from an earlier updateAdUnit; if none exists one is built
            // without an id, and if that fails initialization is abandoned.
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxInterstitials: adUnit not created till initialize")
                adUnit = this.createInterstitialAdUnit(it, null)
                if (adUnit == null) {
                    Logger.w(
                        "Mediation: Max:", "MaxInterstitial: Interstitial initialization skipped $it"
                    )
                    AdmonMediation.instance.mediation.trackAd(
                        "interstitial", "interstitial_init",
                        "", "fail", "", ""
                    )
                    // Inside the inline forEach this return leaves initializeAdUnits itself, so
                    // later placements are skipped, no success is tracked and isInitialized stays
                    // false.
                    return
                } else {
                    this.updateNameToAdUnitMap(adUnit.name, adUnit)
                    this.updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
                }
            }

            // The ad object is created before the first load; load needs the unit in the name map,
            // which the branch above guarantees.
            this.createInterstitialAdObj(adUnit)
            load(it)
        }
        // Reached only when no placement aborted above.
        AdmonMediation.instance.mediation.trackAd(
            "interstitial",
            "interstitial_init",
            "",
            "success",
            "",
            ""
        )
        MediationHealth.checkInitialization("INTERSTITIAL")

        isInitialized = true
    }

    /**
     * Returns true when a load is already running, the ad is already loaded, or a new platform
     * load started; false when the unit is missing or the platform refuses.
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxInterstitials: load: placement - $placementName")
        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in load $placementName"
            )
            return false
        }

        //Check if the interstitial is already in progress
        if (adUnit.loadInProgress == true) {
            Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial load already in progress")
            return true
        }

        //check if the interstitial is already loaded
        if (adUnit.loaded) {
            Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial loaded already")
            return true
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: Calling to load interstitial")
        // Request count, in-progress flag and timestamp are recorded and saved before the platform
        // call; on refusal only the flag is rolled back, so the request count still grows.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        AdmonMediation.instance.featureController.uidIntegration.setUidTokenToNetworks()
        if (!_maxController.maxPlatform.interstitialLoad(adUnit, _maxController.maxAmazon.isInterstitialEligible)) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            return false
        }
        val extraParams = (if (adUnit.retryCount > 1) "retry" else "fresh") +
                "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
        val requestId = adUnit.adUnitId + "@@@" + adUnit.requestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit, "request", "" + adUnit.adTimeSinceView, extraParams, requestId
        )
        return true
    }

    /**
     * These three delegate to the platform, which owns the interstitial maps; code here writes a
     * unit back through updateNameToAdUnitMap after changing it.
     */
    fun getNameToAdUnitMap(): HashMap<String, AdUnitIt?> {
        return _maxController.maxPlatform.getInterstitialNameToAdUnitMap();
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitIt?) {
        _maxController.maxPlatform.updateInterstitialNameToAdUnitMap(name, adUnit)
    }

    fun getAdUnitForName(name: String): AdUnitIt? {
        return _maxController.maxPlatform.getInterstitialAdUnitForName(name)
    }

    /**
     * Restores each placement's default gamePlacement, 1 or 3, the same codes used as adType in
     * createInterstitialAdUnit; the return on a missing unit ends the whole method, so later
     * placements are not reset.
     */
    override fun resetInterpretedAdType() {
        this.placementNames.forEach {
            val adUnit = getAdUnitForName(it) ?: return
            if (it == "INTERSTITIAL") {
                adUnit.gamePlacement = 1
            } else if (it == "RV_BACKFILL") {
                adUnit.gamePlacement = 3
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * This and getNumberOfAdUnitsInitialised report a fixed count of one, whatever the placements
     * or state.
     */
    override fun getMaxApplicableAdUnits(): Int {
        return 1;
    }

    override fun getNumberOfAdUnitsInitialised(): Int {
        return 1;
    }

    /**
     * Overrides the named unit's gamePlacement and saves it; missing units are ignored. The
     * override lasts until resetInterpretedAdType runs after a non-back-to-back close or display
     * failure.
     */
    override fun setInterpretedAdType(placementName: String, adType: Int) {
        val adUnit = getAdUnitForName(placementName) ?: return
        adUnit.gamePlacement = adType
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Returns true only when the ad is available and the platform accepts the show; otherwise
     * tracks request_fail when the platform refuses, or view_error with the online state and
     * adUnitId when not ready.
     */
    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxInterstitials: show: placement - $placementName")
        if (!isInitialized) return false

        if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled && placementName == "RV_BACKFILL") {
            return false
        }
        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in show"
            )
            return false
        }

        //Show this loaded interstitial
        if (isAvailable(placementName)) {
            if (_maxController.maxPlatform.interstitialShow(adUnit)) {
                // Extends the load request id with gameViewRequestCount, e.g. "abc@@@3@2" for
                // requestCount 3 and gameViewRequestCount 2.
                val requestId =
                    adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
                AdmonMediation.instance.mediation.trackAdWithAdUnit(
                    adUnit, "view_request", "", "", requestId
                )
                return true
            }
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit, "request_fail", "", "", ""
            )
        } else {
            Logger.e("Mediation: Max:", "MaxInterstitial: ad is not ready to show $placementName")
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "view_error",
                "",
                "" + DeviceUtil.isOnline(),
                adUnit.adUnitId
            )
        }

        return false
    }

    /**
     * Interstitials are not hidden on request here; always false.
     */
    override fun hide(): Boolean {
        return false
    }

    /**
     * Needs both the local loaded flag and platform readiness; either alone reports not available.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxInterstitials: isAvailable: placement - $placementName")
        if (!isInitialized) return false

        if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled && placementName == "RV_BACKFILL") {
            return false
        }
        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in isAvailable"
            )
            return false
        }

        return adUnit.loaded && _maxController.maxPlatform.interstitialIsReady(adUnit)
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getInterstitialAdUnitForAdUnitId(adUnitId);
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        _maxController.maxPlatform.updateInterstitialAdUnitIdToNameMap(adUnitId, name);
    }

    override fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.maxPlatform.getInterstitialNameForAdUnitId(adUnitId)
    }

    /**
     * Only INTERSTITIAL counts, and only while available; otherwise 0.0.
     */
    override fun getMaxLoadedRevenue(): Double {
        var revenue = 0.0
        if (isAvailable("INTERSTITIAL")) {
            val adUnitIt = getAdUnitForName("INTERSTITIAL")
            if (adUnitIt != null) {
                revenue = adUnitIt.revenue
            }
        }
        return revenue
    }

    /**
     * Unlike getMaxLoadedRevenue this ignores availability and scales by 1000; e.g. revenue 0.5
     * gives "IT-500.0", a missing unit "IT-0.0".
     */
    override fun getCPMDataForAllAdUnits(): String {
        var data = "IT-"
        var revenue = 0.0
        val adUnitIt = getAdUnitForName("INTERSTITIAL");
        if (adUnitIt != null) {
            revenue = adUnitIt.revenue
        }
        revenue *= 1000
        data += "$revenue"
        return data
    }

    /**
     * Either 0 or 1, based only on INTERSTITIAL availability.
     */
    override fun getLoadedAdUnitCount(): Int {
        var adCount = 0
        if (isAvailable("INTERSTITIAL")) adCount++
        return adCount
    }

    /**
     * App-level bookkeeping on display; the decision maker is told "INTERSTITIAL" for either
     * placement, and singleMediationDecisionMaker must be set or the !! throws, as in the other
     * *Logic callbacks.
     */
    override fun onAdDisplayedLogic(adUnitName: String) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial view $adUnitName")
        AdmonMediation.instance.applicationData.setInterstitialView(true)
        AdmonMediation.instance.applicationData.setLastInterstitialShowTime()
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayed(
            "INTERSTITIAL"
        )
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "IT"
    }

    override fun onAdDisplayFailedLogic(adUnitName: String, error: String) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial view failed $adUnitName")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
            "INTERSTITIAL", error
        )
    }

    override fun onAdHiddenLogic(adUnitName: String, waterfallName: String) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial hidden $adUnitName")
        AdmonMediation.instance.applicationData.setLastInterstitialCloseTime()
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdHidden(
            "INTERSTITIAL"
        );
    }

    override fun onAdClickedLogic(adUnitName: String) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial clicked $adUnitName")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdClicked(
            "INTERSTITIAL"
        );
    }

    /**
     * Interstitial placements give no reward, so this and onUserRewardedProperties do nothing.
     */
    override fun onUserRewardedLogic(adUnitName: String) {
    }

    /**
     * A shown ad is spent: revenue and loaded are cleared, view count and timestamp recorded; the
     * next load starts from onAdHiddenProperties, not here.
     */
    override fun onAdDisplayedProperties(adUnitName: String) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial view property $adUnitName")
        val adUnitIt = getAdUnitForName(adUnitName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdDisplayed"
            )
            return
        }

        adUnitIt.revenue = 0.0
        adUnitIt.incViewCount()
        adUnitIt.loaded = false
        adUnitIt.setViewTimeStamp()
        updateNameToAdUnitMap(adUnitIt.name, adUnitIt)
    }

    override fun onAdDisplayFailedProperties(adUnitName: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial view failed property $adUnitName"
        )
        val adUnitIt = getAdUnitForName(adUnitName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdDisplayedFailed"
            )
            return
        }

        adUnitIt.revenue = 0.0
        adUnitIt.loaded = false
        // The reload name falls back to the stored unit name when adUnitName is not a valid
        // string.
        var newAdUnitName: String? = null
        if (!MediationUtil.isValidString(adUnitName)) {
            newAdUnitName = adUnitIt.name
        } else {
            newAdUnitName = adUnitName
        }
        updateNameToAdUnitMap(adUnitIt.name, adUnitIt)
        // Back-to-back placements keep their gamePlacement; others get the default code, and
        // resetInterpretedAdType then resets all placements and saves them.
        if (!BackToBackAds.isBackToBackPlacement(adUnitIt.gamePlacement)) {
            if (newAdUnitName == "INTERSTITIAL") {
                adUnitIt.gamePlacement = 1
            } else if (newAdUnitName == "RV_BACKFILL") {
                adUnitIt.gamePlacement = 3
            }
            resetInterpretedAdType()
        }
        // A failed display starts a fresh load for the same placement straight away.
        load(newAdUnitName!!)
    }

    override fun onAdHiddenProperties(adUnitName: String) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial hidden property $adUnitName")
        Logger.d(
            "Mediation: Max:",
            "forceClose: Backtoback: Interstitial hidden property $adUnitName"
        )
        val adUnitIt = getAdUnitForName(adUnitName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdHiddenProperties $adUnitName"
            )
            return
        }
        var newAdUnitName: String? = null;
        if (!MediationUtil.isValidString(adUnitName)) {
            newAdUnitName = adUnitIt.name;
        } else {
            newAdUnitName = adUnitName;
        }
        // Same default-restoring step as after a display failure, so a back-to-back placement
        // keeps its gamePlacement across the close.
        if (!BackToBackAds.isBackToBackPlacement(adUnitIt.gamePlacement)) {
            if (newAdUnitName == "INTERSTITIAL") {
                adUnitIt.gamePlacement = 1
            } else if (newAdUnitName == "RV_BACKFILL") {
                adUnitIt.gamePlacement = 3
            }
            resetInterpretedAdType()
        }
        // Closing the ad starts loading the next one.
        load(newAdUnitName!!)
    }

    override fun onUserRewardedProperties(adUnitName: String) {
    }

    override fun onAdClickedProperties(adUnitName: String) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial clicked property $adUnitName")
    }

    /**
     * Clears the in-progress flag and the retry backoff; this method does not set loaded, which
     * isAvailable also needs.
     */
    override fun onAdLoaded(adUnitName: String) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial loaded $adUnitName")
        val adUnitIt = getAdUnitForName(adUnitName) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdLoaded"
            )
            return
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: loaded placement name " + adUnitIt.name)
        adUnitIt.loadInProgress = false
        adUnitIt.resetRetryCount()
        updateNameToAdUnitMap(adUnitIt.name, adUnitIt)
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded(
            "INTERSTITIAL"
        )
    }

    /**
     * Looked up by id, since this callback carries an ad unit id; the cast is needed because the
     * platform returns the base AdUnit type.
     */
    override fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial load failed $adUnitId")
        val adUnitIt = getAdUnitForAdUnitId(adUnitId) as AdUnitIt? ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdLoadFailed"
            )
            return
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: load fail placement name " + adUnitIt.name)
        adUnitIt.incRetryCount()
        adUnitIt.loadInProgress = false
        adUnitIt.loaded = false
        updateNameToAdUnitMap(adUnitIt.name, adUnitIt)
        // retryCount is reset only in onAdLoaded, so the delay keeps doubling over consecutive
        // failures until the cap; e.g. retryCount 9 still gives 2^6*1000 = 64000 ms.
        val retryDelay =
            2.0.pow(Math.min(6, adUnitIt.retryCount).toDouble()) * 1000
        // Retry delay is capped to 64 seconds and progressive with the following values
        // 1st failure: 2 sec, 2nd failure: 4 secs, 3rd failure: 8 secs, 4th failure: 16 secs, 5th failure: 32 secs, 6th failure: 64 secs
        ExecutorUtil.scheduleTask({
            // Runs after the delay: tracks the retry with retryCount and adUnitId@waterfallName
            // (empty name when null), then calls load, which returns early if a load started
            // meanwhile.
            val fullAdUnitId =
                adUnitIt.adUnitId + "@" + (if (waterfallName == null) "" else waterfallName)
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnitIt,
                "retry",
                "" + adUnitIt.retryCount, "",
                fullAdUnitId
            )
            load(adUnitIt.name)
        }, retryDelay.toLong(), { e: Exception ->
            Logger.e("Mediation: Max:", "Could not schedule retrying load", e)
        })
    }

    /**
     * Does nothing; reloads come from the hide, display-failure and load-failure callbacks
     * instead.
     */
    override fun reload(placementName: String, reason: String) {
    }
}
