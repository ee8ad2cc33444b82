/*
 * Runs the two rewarded video placements, VIDEO_1 and VIDEO_2, on the Max platform. Ad unit state
 * is not held here: every lookup and write-back goes through maps owned by
 * maxController.maxPlatform, and each mutation is followed by updateNameToAdUnitMap. updateAdUnit
 * first builds ad units from configured ids. initializeAdUnits then creates platform ad objects
 * and starts loads. Platform callbacks for load, display, hide and reward update the unit flags
 * and trigger reloads, and show only plays an ad when isAvailable agrees. When the
 * reducedRewardedVideo feature is on, VIDEO_2 is left out of initialization, availability, show,
 * the CPM string and the unit counts.
 */
package `in`.mellavo.admon.mediation.max.model.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.callbacks.FeatureListeners
import `in`.mellavo.admon.feature.backToBackAds.BackToBackAds
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.FullScreenAdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlin.math.pow

/**
 * Implements FullScreenAdModelInterface for rewarded video on top of the given controller. It
 * keeps only two flags of its own; all per-unit data lives in the platform maps.
 */
class MaxRewardedVideos(// controller
    private val maxController: MaxController
) : FullScreenAdModelInterface {
    /**
     * Set true by onUserRewardedLogic and read by onAdHiddenLogic, which clears it only when a
     * grant is tracked. If the hide does not grant, the true value carries over to the next hide.
     */
    private var videoSeenCompletely = false
    /**
     * Set once at the end of initializeAdUnits; isAvailable and show return false until then, and
     * nothing shown here resets it.
     */
    private var isInitialized = false

    // placement names
    private val placementNames = listOf("VIDEO_1", "VIDEO_2")
    // Rewarded video specific create functions
    private fun createRewardedVideoAdObj(adUnit: AdUnitRv?) {
        //----- ad unit ready-----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: createRewardedVideoAdObj: adUnit - $adUnit")
        // A null unit means creation failed, so there is nothing for the platform to build an ad
        // object for.
        if (adUnit == null) {
            return
        }
        maxController.maxPlatform.videoCreateAdObj(adUnit)
    }

    private fun createRewardedVideoAdUnit(name: String, adUnitId: String?): AdUnitRv? {
        //----- create ad unit ready-----
        Logger.d(
            "Mediation: Max:",
            "MaxRewardedVideos: createRewardedVideoAdUnit: name - $name adUnitId - $adUnitId"
        )
        // Only the two known placement names are accepted. Any other name, or a name rejected by
        // isValidString, yields no unit.
        if (!MediationUtil.isValidString(name) ||
            (name != placementNames[0] && name != placementNames[1])
        ) {
            return null
        }
        if (!MediationUtil.isValidString(adUnitId)) {
            return null
        }
        return AdUnitRv(name, 3, 3, adUnitId!!, "w2e", 1)
    }

    private fun getAdUnitForName(name: String): AdUnitRv? {
        //----- get ad unit -----
        return maxController.maxPlatform.getVideoAdUnitForName(name)
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        //----- ad unit id to ad unit -----
        return maxController.maxPlatform.getVideoAdUnitForAdUnitId(adUnitId)
    }

    /**
     * Builds a string such as "RV1-500.0@RV2-0.0": each revenue is multiplied by 1000, and a
     * missing unit contributes 0.0. For example, a VIDEO_1 revenue of 0.5 with no VIDEO_2 unit
     * gives "RV1-500.0@RV2-0.0".
     */
    override fun getCPMDataForAllAdUnits(): String {
        var cpmData = "RV1-"
        val rv1 = getAdUnitForName(placementNames[0])
        cpmData += if (rv1 != null) rv1.revenue * 1000 else 0.0
        // With reducedRewardedVideo on, the "@RV2-" part is omitted entirely, leaving only
        // "RV1-<cpm>".
        if (!AdmonMediation.instance.featureController
                .reducedRewardedVideo.isFeatureEnabled
        ) {
            cpmData += "@RV2-"
            val rv2 = getAdUnitForName(placementNames[1])
            cpmData += if (rv2 != null) rv2.revenue * 1000 else 0.0
        }
        return cpmData
    }

    /**
     * Counts the placements that isAvailable reports ready, so the result is 0, 1 or 2. VIDEO_2
     * can only be counted while reducedRewardedVideo is off.
     */
    override fun getLoadedAdUnitCount(): Int {
        // rv1
        // rv2
        return listOfNotNull(
            if (isAvailable(placementNames[0])) placementNames[0] else {
                null
            },
            if (!AdmonMediation.instance.featureController
                    .reducedRewardedVideo.isFeatureEnabled && isAvailable(
                    placementNames[1]
                )
            ) placementNames[1] else {
                null
            }
        ).count()
    }

    /**
     * Returns 1 when only VIDEO_1 is in use (reducedRewardedVideo on) and 2 otherwise, matching
     * the placements initializeAdUnits sets up.
     */
    override fun getMaxApplicableAdUnits(): Int {
        return if (AdmonMediation.instance.featureController
                .reducedRewardedVideo.isFeatureEnabled
        ) {
            1
        } else {
            2
        }
    }

    /**
     * Returns the highest revenue over both placements, starting from 0.0, so a missing unit
     * counts as 0.0. For example, revenues 0.3 and 0.7 give 0.7. It looks units up through
     * maxController rather than maxPlatform, and it includes VIDEO_2 even when
     * reducedRewardedVideo is on.
     */
    override fun getMaxLoadedRevenue(): Double {
        var revenue = 0.0
        for (placementName in placementNames) {
            val adUnit = maxController.getAdUnitForName(placementName)
            revenue = Math.max(revenue, if (adUnit != null) adUnit.revenue else 0.0)
        }
        return revenue
    }

    override fun getNameForAdUnitId(adUnitId: String): String? {
        //----- ad unit id to ad name -----
        return maxController.maxPlatform.getVideoNameForAdUnitId(adUnitId)
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnitRv?> {
        return maxController.maxPlatform.getVideoNameToAdUnitMap()
    }

    /**
     * Same 1-or-2 rule as getMaxApplicableAdUnits, based only on the feature flag and not on how
     * many units were actually created.
     */
    override fun getNumberOfAdUnitsInitialised(): Int {
        return if (AdmonMediation.instance.featureController
                .reducedRewardedVideo.isFeatureEnabled
        ) {
            1
        } else {
            2
        }
    }

    /**
     * Rewarded video has nothing to hide here, so this always reports false.
     */
    override fun hide(): Boolean {
        return false
    }

    override fun initializeAdUnits() {
        // The integration check runs before the enabled check, so it reports even when rewarded
        // video is disabled in the config.
        MediationHealth.checkIntegration(
            "REWARDED",
            AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled()
        )
        if (!AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled()) {
            return
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: initialize")
        for (placementName in placementNames) {
            // Under reducedRewardedVideo, VIDEO_2 gets neither an ad object nor a load.
            if (AdmonMediation.instance.featureController
                    .reducedRewardedVideo.isFeatureEnabled && placementName == placementNames[1]
            ) {
                continue
            }
            // A unit registered earlier by updateAdUnit is reused as is. The creation path below
            // is only a fallback, and it is called with a null ad unit id.
            var adUnit = getAdUnitForName(placementName)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxRewardedVideos: adUnit not created till initialize")
                adUnit = createRewardedVideoAdUnit(placementName, null)
                if (adUnit == null) {
                    Logger.w(
                        "Mediation: Max:",
                        "MaxRewardedVideos: Rewarded video initialization skipped $placementName"
                    )
                    // The fail event is tracked once per skipped placement. The loop still
                    // continues, and the success event below is still sent afterwards.
                    AdmonMediation.instance.mediation
                        .trackAd("w2e", "w2e_init", "", "fail", "", "")
                    continue
                }
                // A unit built here must be registered in both maps so that later lookups by name
                // and by ad unit id can find it.
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }
            // The platform ad object has to exist before load, because load hands this unit to
            // maxPlatform.videoLoad.
            createRewardedVideoAdObj(adUnit)
            load(adUnit.name)
        }
        // Tracked and followed by isInitialized = true even if every placement was skipped above.
        AdmonMediation.instance.mediation
            .trackAd("w2e", "w2e_init", "", "success", "", "")
        MediationHealth.checkInitialization("REWARDED")
        isInitialized = true
    }

    /**
     * A placement is available only after initialization, when it is not a disabled VIDEO_2, and
     * when both the unit's loaded flag and the platform's videoIsReady agree.
     */
    override fun isAvailable(placementName: String): Boolean {
        //----- is ad availale -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: isAvailable: placement - $placementName")
        if (!isInitialized) {
            return false
        }
        if (AdmonMediation.instance.featureController.reducedRewardedVideo
                .isFeatureEnabled && placementName == placementNames[1]
        ) {
            return false
        }
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in isAvailable"
            )
            return false
        }
        return adUnit.loaded && maxController.maxPlatform.videoIsReady(adUnit)
    }

    /**
     * Returns true without a new request when a load is already running or the unit is already
     * loaded, so callbacks may call this repeatedly. It returns false only for a missing unit or
     * an immediate platform refusal.
     */
    override fun load(placementName: String): Boolean {
        //----- load ad -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: load: placement - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in load $placementName"
            )
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video load already in progress")
            return true
        }
        if (adUnit.loaded) {
            Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video loaded already")
            return true
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Calling to load rewarded video")
        // Request count, in-progress flag and timestamp are set and stored before the platform
        // call. The count and timestamp still record the attempt when videoLoad returns false.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Sets the uid tokens on the networks just before the platform request is made.
        AdmonMediation.instance.featureController.uidIntegration
            .setUidTokenToNetworks()
        if (!maxController.maxPlatform.videoLoad(
                adUnit, maxController.maxAmazon.isRewardedVideoEligible
            )
        ) {
            // Clearing the in-progress flag after an immediate refusal lets a later load try
            // again. No retry is scheduled on this path.
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            return false
        }
        // Only a retryCount above 1 is tagged "retry", so a count of 1 is still "fresh". The tag
        // then takes the form "retry@<cpmCeil>@<cpmFloor>".
        val retryAdd = if (adUnit.retryCount > 1) "retry" else "fresh"
        val tag: String =
            retryAdd + "@" + adUnit.cpmCeil.toString() + "@" + adUnit.cpmFloor.toString()
        // The tracking id joins the ad unit id and the request count, for example "abc@@@4" on the
        // fourth request.
        val trackingId: String =
            adUnit.adUnitId.toString() + "@@@" + adUnit.requestCount.toString()
        AdmonMediation.instance.mediation
            .trackAdWithAdUnit(
                adUnit,
                "request",
                java.lang.Long.toString(adUnit.adTimeSinceView),
                tag,
                trackingId
            )
        return true
    }

    /**
     * Expects singleMediationDecisionMaker to be set; the !! throws NullPointerException
     * otherwise. The same holds for every other callback that forwards to it.
     */
    override fun onAdClickedLogic(adUnitName: String) {
        //----- ad clicked logic -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video clicked $adUnitName")

        // mediation logic
        val mDM: SingleMediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mDM.onAdClicked("REWARDED")
    }

    override fun onAdClickedProperties(adUnitName: String) {
        //----- ad clicked property -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video clicked property $adUnitName")
    }

    /**
     * Passes the platform's error text through to the decision maker under the "REWARDED" type.
     */
    override fun onAdDisplayFailedLogic(adUnitName: String, error: String) {
        //----- ad display failed logic -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view failed $adUnitName")

        // mediation logic
        val mDM: SingleMediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mDM.onAdDisplayFailed("REWARDED", error)
    }

    /**
     * After a failed display, the unit is treated as spent: revenue is zeroed, loaded is cleared,
     * gamePlacement is reset on every unit, and a fresh load is started.
     */
    override fun onAdDisplayFailedProperties(adUnitName: String) {
        //----- ad display failed properties -----
        Logger.d(
            "Mediation: Max:",
            "MaxRewardedVideos: Rewarded Video view failed property $adUnitName"
        )
        val adUnit = getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in onAdDisplayedFailed"
            )
            return
        }
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        resetInterpretedAdType()
        // Falls back to the unit's own name when adUnitName fails isValidString.
        load(if (!MediationUtil.isValidString(adUnitName)) adUnit.name else adUnitName)
    }

    override fun onAdDisplayedLogic(adUnitName: String) {
        //----- ad displayed logic -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view $adUnitName")

        // reload VIDEO_1 when another unit was shown while RV caching is on
        if (AdmonMediation.instance.featureController
                .rvCaching.isFeatureEnabled
            && !maxController.maxFeatureControllerInstance
                .maxRewardedVideoFeatureController.rvCachingV3.isFeatureEnabled
        ) {
            val adUnitApillon: AdUnitRv? = getAdUnitForName(adUnitName)
            // If the shown name has no unit, the lookup yields null, and null != "VIDEO_1" holds,
            // so VIDEO_1 is reloaded in that case as well. reload itself does nothing while
            // VIDEO_1 is still loading.
            if (AdmonMediation.instance.featureController
                    .rvCaching.getRvReloadSwitch() && adUnitApillon?.name != "VIDEO_1"
            ) {
                reload("VIDEO_1")
            }
        }
        // Records that a rewarded video was viewed and stamps its show time in application data.
        AdmonMediation.instance.applicationData
            .setRewardedVideoView(true)
        AdmonMediation.instance.applicationData
            .setLastRewardedVideoShowTime()

        // mediation logic
        val mDM: SingleMediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mDM.onAdDisplayed("REWARDED")

        // after reward function callback
        val featureListeners: FeatureListeners? = AdmonMediation.instance.featureListeners
        // Only called when featureListeners is set; it receives grantApprovedData as a string.
        featureListeners?.rvAfterRewardData(
            AdmonMediation.instance.featureController
                .grantApprovedData.toString()
        )
        // Marks rewarded video as the screen to account for when the app comes back from pause.
        AdmonMediation.instance.mediation.mediationData
            .screenAfterAppPause = "RV"
    }

    /**
     * Marks a shown unit as consumed: revenue goes to 0.0, loaded to false, the view count goes up
     * and the view timestamp is set. The hide callback is what starts the next load.
     */
    override fun onAdDisplayedProperties(adUnitName: String) {
        //----- ad displayed property -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view property $adUnitName")
        val adUnit = getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in onAdDisplayed"
            )
            return
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: view placement name " + adUnit.name)
        adUnit.revenue = 0.0
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    override fun onAdHiddenLogic(adUnitName: String, waterfallName: String) {
        //----- ad hidden logic -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video hidden $adUnitName")
        val adUnit = maxController.getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in onAdHidden"
            )
            return
        }
        // Elapsed time is the current timestamp minus the unit's adTimeSinceView, in whatever unit
        // MediationUtil.getCurrentTimestamp returns.
        val timeInactive: Long =
            MediationUtil.getCurrentTimestamp() - adUnit.adTimeSinceView
        // && binds tighter than ||, so the grant holds in three cases: (seen and at least 5), more
        // than 15, or (seen and mediationAdType == 1). For example, seen=false with 20 grants;
        // seen=true with 3 and type 1 grants; seen=true with 3 and type 0 does not.
        val grant =
            (videoSeenCompletely && timeInactive >= 5 || timeInactive > 15 || (videoSeenCompletely) && adUnit.mediationAdType == 1)
        if (grant) {
            // The grant tag uses retryCount, while the video_completed tag below uses requestCount
            // in the same position.
            val tag = adUnit.adUnitId.toString() + "@" + adUnit.name + "@" +
                    waterfallName + "@" + adUnit.retryCount + "@" + adUnit.gameViewRequestCount
            AdmonMediation.instance
                .mediation
                .trackAdWithAdUnit(adUnit, "grant", "", adUnit.loadedNetwork, tag)
            videoSeenCompletely = false
        }
        // video_completed is tracked on every hide with a known unit, whether or not a grant was
        // given.
        val view_completed_tag = adUnit.adUnitId.toString() + "@" + adUnit.name + "@" +
                waterfallName + "@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
        AdmonMediation.instance
            .mediation
            .trackAdWithAdUnit(
                adUnit,
                "video_completed",
                "",
                adUnit.loadedNetwork,
                view_completed_tag
            )
        AdmonMediation.instance.applicationData
            .setLastRewardedVideoCloseTime()

        // mediation logic
        val mDM: SingleMediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        // The decision maker receives the grant result as a boxed Boolean.
        mDM.onAdHidden(
            "REWARDED",
            java.lang.Boolean.valueOf(grant)
        )
    }

    override fun onAdHiddenProperties(adUnitName: String) {
        //----- ad hidden properties -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video hidden property $adUnitName")


        Logger.d("Mediation: Max:", "forceClose: Backtoback: Rewarded Video hidden property $adUnitName")

        val adUnit = getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in onAdHiddenProperties $adUnitName"
            )
            return
        }


        // A back-to-back placement keeps its gamePlacement so the next ad in the sequence can use
        // it; any other placement resets all units.
        if (!BackToBackAds.isBackToBackPlacement(adUnit.gamePlacement)) {
            resetInterpretedAdType()
        }
        // Reloads the hidden placement right away, with the same name fallback as in
        // onAdDisplayFailedProperties.
        load(if (!MediationUtil.isValidString(adUnitName)) adUnit.name else adUnitName)
    }

    override fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        //----- ad load fail logic -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video load failed $adUnitId")
        // The cast assumes the platform stores AdUnitRv for video ids; any other AdUnit type would
        // throw ClassCastException.
        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitRv?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in onAdLoadFailed"
            )
            return
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: load fail placement name " + adUnit.name)
        // Incrementing before computing the delay means the first failure already uses retryCount
        // 1.
        adUnit.incRetryCount()
        adUnit.loadInProgress = false
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // retry functionality
        val pow = 2.0.pow(min(6, adUnit.retryCount).toDouble())
        val delay: Long = (pow * 1000).toLong()
        ExecutorUtil.scheduleTask(
            {
                val tag = adUnit.adUnitId.toString() + "@" + waterfallName
                AdmonMediation.instance.mediation.trackAdWithAdUnit(
                    adUnit,
                    "retry",
                    adUnit.retryCount.toString() + "",
                    "",
                    tag
                )
                load(adUnit.name)
            },
            delay
        ) { e: Exception ->
            Logger.e(
                "Mediation: Max:",
                "Could not schedule retrying load",
                e
            )
        }
    }

    override fun onAdLoaded(adUnitName: String) {
        //----- ad loaded logic -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video loaded $adUnitName")
        val adUnit = getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in onAdLoaded"
            )
            return
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: loaded placement name " + adUnit.name)
        // Clearing the in-progress flag and resetting the retry count restarts the backoff and
        // lets a later reload proceed. The loaded flag is not touched here.
        adUnit.loadInProgress = false
        adUnit.resetRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // mediation logic
        val mDM: SingleMediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mDM.onAdLoaded("REWARDED")
    }

    /**
     * Tracks grant_approved and sets videoSeenCompletely. The hide callback uses that flag, so the
     * reward must arrive before onAdHiddenLogic to count there.
     */
    override fun onUserRewardedLogic(adUnitName: String) {
        //----- ad rewarded logic -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video rewarded $adUnitName")
        val adUnit = maxController.getAdUnitForName(adUnitName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxController: adUnit not present  in onUserRewarded. AdUnitName - $adUnitName"
            )
            return
        }
        Logger.d("Mediation: Max:", "MaxController: Ad video rewarded - " + adUnit.name)
        val adUnitId = adUnit.adUnitId
        // A null waterfall name becomes an empty segment in the tag.
        val waterfall = if (adUnit.waterFallName != null) adUnit.waterFallName else ""
        val grant_tag = adUnitId + "@" + adUnitName + "@" +
                waterfall + "@" + adUnit.retryCount + "@" + adUnit.gameViewRequestCount
        AdmonMediation.instance
            .mediation
            .trackAdWithAdUnit(
                adUnit,
                "grant_approved",
                "",
                adUnit.loadedNetwork,
                grant_tag
            )
        videoSeenCompletely = true
    }

    override fun onUserRewardedProperties(adUnitName: String) {
        //----- ad rewarded property -----
        Logger.d(
            "Mediation: Max:",
            "MaxRewardedVideos: Rewarded Video rewarded property $adUnitName"
        )
    }

    /**
     * Destroys the platform ad object, clears revenue and loaded, recreates the object and loads
     * again. The reason parameter is not used.
     */
    override fun reload(placementName: String, reason: String) {
        //------ reload ad -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: reload - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in reload"
            )
            return
        }

        // A request in flight is never interrupted; the reload is simply skipped.
        if (adUnit.loadInProgress) {
            return
        }
        // destroy the current video ad object
        maxController.maxPlatform.videoDestroy(adUnit)
        // recreate the video ad object and load it
        adUnit.revenue = 0.00
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        createRewardedVideoAdObj(adUnit)
        load(placementName)
    }

    /**
     * Applies gamePlacement 3 to every non-null unit in the name map and writes each one back.
     */
    override fun resetInterpretedAdType() {
        //----- update all video ad units -----
        for (entrySet in getNameToAdUnitMap().entries) {
            val adUnitApillon = entrySet.value
            if (adUnitApillon != null) {
                adUnitApillon.gamePlacement = 3
                updateNameToAdUnitMap(adUnitApillon.name, adUnitApillon)
            }
        }
    }

    /**
     * Stores the given placement type on the unit; a name with no unit is silently ignored.
     */
    override fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        //----- placement name to update interpreted ad type -----
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            return
        }
        adUnit.gamePlacement = interpretedAdType
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Returns true only when isAvailable passes and maxPlatform.videoShow accepts the unit. Every
     * other path returns false.
     */
    override fun show(placementName: String): Boolean {
        //----- show ad -----
        Logger.d("Mediation: Max:", "MaxRewardedVideos: show: placement - $placementName")
        Logger.d("Feature:", "MaxRewardedVideos: backtoback: show: call for show rewarded gameplacement = $placementName")
        if (!isInitialized) {
            return false
        }
        if (AdmonMediation.instance.featureController
                .reducedRewardedVideo.isFeatureEnabled && placementName == placementNames[1]
        ) {
            return false
        }
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: adUnit not present for rewarded video in load $placementName"
            )
            return false
        }

        // show video
        if (isAvailable(placementName)) {
            // A successful show tracks view_request; a refusal from the platform tracks
            // request_fail.
            return if (maxController.maxPlatform.videoShow(adUnit)) {
                val tag = (adUnit.adUnitId.toString() + "@@@" + adUnit.requestCount.toString() +
                        "@" + adUnit.gameViewRequestCount.toString())
                AdmonMediation.instance.mediation
                    .trackAdWithAdUnit(adUnit, "view_request", "", "", tag)
                true
            } else {
                AdmonMediation.instance.mediation
                    .trackAdWithAdUnit(adUnit, "request_fail", "", "", "")
                false
            }
        } else {
            Logger.e(
                "Mediation: Max:",
                "MaxRewardedVideos: ad is not ready to show $placementName"
            )
        }
        return false
    }

    /**
     * VIDEO_1 takes adUnitIds[0] and VIDEO_2 takes adUnitIds[1], the latter only if at least two
     * ids exist. For example, ["a","b"] gives "b" for VIDEO_2, while ["a"] leaves it with the
     * initial value.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        //------ update ad unit id -----
        var adUnitId: String = ""
        // Nothing is created or registered while rewarded video is disabled in the config.
        if (!AdmonMediation.instance.admonConfig
                .mediationRewardedVideoEnabled()
        ) {
            return
        }

        if (placementName == placementNames[0] && !adUnitIds.isEmpty()) {
            adUnitId = adUnitIds[0]
        } else if (placementName == placementNames[1] && adUnitIds.size >= 2) {
            adUnitId = adUnitIds[1]
        }
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)
        Logger.d("Mediation: Max:", "MaxRewardedVideos: updateAdUnit $adUnitId")
        // Builds a fresh AdUnitRv with the chosen id and registers it in both maps. Unknown
        // placement names come back null and are skipped.
        val adUnit = createRewardedVideoAdUnit(placementName, adUnitId)
        if (adUnit == null) {
            Logger.w(
                "Mediation: Max:",
                "MaxRewardedVideos: Rewarded video could not assign ad unit Id"
            )
            return
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }

    /**
     * Write-back used after every mutation, so the platform map holds each unit's current flags
     * and counters.
     */
    fun updateNameToAdUnitMap(name: String, rvAdUnitApillon: AdUnitRv?) {
        maxController.maxPlatform.updateVideoNameToAdUnitMap(name, rvAdUnitApillon)
    }

    /**
     * Keeps the id-to-name map in step, which getNameForAdUnitId and id lookups depend on.
     */
    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        maxController.maxPlatform.updateVideoAdUnitIdToNameMap(adUnitId, name)
    }
}
