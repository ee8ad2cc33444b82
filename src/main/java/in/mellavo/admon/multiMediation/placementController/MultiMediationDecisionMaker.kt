/*
 * Routes ad work between the network wrappers (MaxAds, AdmobAds and the post-bid ads held by
 * AdmonMediation) and the per-type models and placement controllers, as one shared instance. Load
 * and show requests go down by an ad unit's mediationSource. Network callbacks come back up,
 * update that AdUnit's state (loaded, cpm, times, currentlyUsedAs), send tracking, and are then
 * dispatched to the banner, interstitial, rewarded or app-open controller by mediationAdType or
 * currentlyUsedAs. Name and id lookups search the banner, interstitial, rewarded and app-open
 * models, which the getters at the end build on first access. Setup runs once, through initialize,
 * and a grant or revoke consent call starts it.
 */
package `in`.mellavo.admon.multiMediation.placementController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.DecisionMakerInterFace
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.features.DataBaseHelper
import `in`.mellavo.admon.model.adTypeModel.AppOpenAdModel
import `in`.mellavo.admon.model.adTypeModel.AudioAdRewardedModel
import `in`.mellavo.admon.model.adTypeModel.AudioAdSkippableModel
import `in`.mellavo.admon.model.adTypeModel.BannerAdModel
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.adTypeModels.BannerModel
import `in`.mellavo.admon.multiMediation.adTypeModels.InterstitialModel
import `in`.mellavo.admon.multiMediation.adTypeModels.RewardedModel
import `in`.mellavo.admon.multiMediation.placementController.appOpenController.AppOpenController
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerController
import `in`.mellavo.admon.multiMediation.placementController.interstitialController.InterstitialController
import `in`.mellavo.admon.multiMediation.placementController.midPuzzleController.MidPuzzleController
import `in`.mellavo.admon.multiMediation.placementController.rewardedController.RewardedController
import `in`.mellavo.admon.networks.NetworkCallbackInterface
import `in`.mellavo.admon.networks.NetworkInterface
import `in`.mellavo.admon.util.CoroutineManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * A private constructor plus the companion instance means every caller shares this one object, so
 * the full-screen flag, pause flag and lazily built models are process-wide state.
 */
class MultiMediationDecisionMaker private constructor() : DecisionMakerInterFace() {

    /**
     * Backing fields for the getters at the bottom of the class. Each stays null until its getter
     * is first read, and the getter then builds it and keeps it for later reads.
     */
    private var bannerModelOrNull: BannerModel? = null
    private var interstitialModelOrNull: InterstitialModel? = null
    private var rewardedModelOrNull: RewardedModel? = null
    private var bannerControllerOrNull: BannerController? = null
    private var interstitialControllerOrNull: InterstitialController? = null
    private var rewardedControllerOrNull: RewardedController? = null
    private var appOpenControllerOrNull: AppOpenController? = null
    private var appOpenAdModelOrNull: AppOpenAdModel? = null
    private var midPuzzleControllerOrNull: MidPuzzleController? = null
    /**
     * Set true by onAdDisplayed for any non-banner unit, and cleared by onAdDisplayFailed and
     * onAdHidden. isAnyFullScreenAdPlaying() returns it.
     */
    private var isAnyFullScreenAdPlaying: Boolean = false
    /**
     * Toggled only by onPause and onResume, and read through getIsAppPaused.
     */
    private var isAppPaused = false
    /**
     * Checked and set inside a synchronized block in initialize and never reset. After the first
     * initialize call, later calls return at once, so consent changes after that point only update
     * consentStatus.
     */
    private var isInitialized: Boolean = false

    /**
     * Built on first read of maxAds, with this decision maker passed in. Kotlin's default lazy is
     * synchronized, so concurrent first reads still create only one wrapper.
     */
    private val maxxAds: MaxAds by lazy {
        Logger.d("mediation log: adsSdk: multiMediation: maxAds: creating new instance now")
        MaxAds(this)
    }
    private val adMobbAds: AdmobAds by lazy {
        AdmobAds(this)
    }

    /**
     * Read-only views of the lazy wrappers. Reading either one, even just to check preload status,
     * forces that wrapper to be constructed.
     */
    val maxAds: MaxAds
        get() = maxxAds

    val adMobAds: AdmobAds
        get() = adMobbAds

    companion object {
        /**
         * Kotlin's default synchronized lazy creates the singleton once, on first access.
         */
        val instance: MultiMediationDecisionMaker by lazy {
            MultiMediationDecisionMaker()
        }
    }


    /**
     * Called after a unit is hidden. Preload units are skipped because the AdMob wrapper handles
     * them. Only interstitial and rewarded units are reloaded, through their model's floor
     * calculation. Banner units and any other type fall through the when and are not reloaded
     * here.
     */
    private suspend fun checkAndReloadAdUnit(unit: AdUnit, reason: String) {
        if(adMobAds.isPreloadAdUnit(unit.name)) return
        // mediation ad type: 1 = interstitial, 2 = banner, 3 = rewarded
        when (unit.mediationAdType) {
            1 -> interstitialModel.calculateFloorAndLoad(
                unit.name,
                reason
            )
            3 -> rewardedModel.calculateFloorAndLoad(unit.name, reason)
        }
    }

    /**
     * Returns whatever the chosen wrapper's initialize returns. Post-bid (3) and any unknown
     * source are not started here and report false.
     */
    override fun initMediation(source: Int): Boolean {
        // mediation source: 1 = MAX, 3 = post bid, 5 = AdMob
        return when (source) {
            5 -> {

                adMobAds.initialize()
            }
            1 -> maxAds.initialize()
            else -> false
        }
    }

    /**
     * Only AdMob-sourced units (source 5) can count as preloading. For example, a MAX unit (source
     * 1) returns false without the wrapper being asked.
     */
    fun isAdmobPreloadingAdUnit(adUnit: AdUnit) : Boolean {
        if(adUnit.mediationSource != 5){
            return false
        }
        return adMobAds.isPreloadAdUnit(adUnit.name)
    }

    /**
     * A null unit is ignored. adType picks the model and the matching AdUnit subtype for the cast.
     * A unit whose class does not match, such as an AdUnitBanner sent with adType 1, throws
     * ClassCastException, which is caught and logged, and no map changes. Types other than 1–3 do
     * nothing.
     */
    override fun updateNameToAdUnitMap(adType: Int, adUnitName: String, unit: AdUnit?) {
        if(unit == null) return
        try {
            when (adType) {
                1 -> interstitialModel.updateNameToAdUnitMap(adUnitName, unit as AdUnitIt)
                2 -> bannerAdModel.updateNameToAdUnitMap(adUnitName, unit as AdUnitBanner)
                3 -> rewardedModel.updateNameToAdUnitMap(adUnitName, unit as AdUnitRv)
            }
        }
        catch (e: Exception){
            AdmonMediation.instance.admonConfig.logException(e)
        }

    }

    /**
     * Returns false when the name matches no model. Returns true without a new request when the
     * unit is already loaded, so callers can treat a cached ad as a successful request.
     */
    override fun sendRequestForAdUnit(adUnitName: String, requestReason: String): Boolean {
        Logger.d("mediation log: adsSdk: multiMediation: sending load call to adUnit $adUnitName")
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return false
        if (adUnit.loaded) {
            Logger.d("mediation log: adsSdk: multiMediation: $adUnitName adUnit already loaded, returning ")
            return true
        }

        // Runs before routing on every call that gets this far, even when the source is
        // unsupported and the request then returns false.
        sendDataBeforeAdLoad()
        // Post-bid units (source 3) are not requested here and fall to false with all other
        // unknown sources.
        val status = when (adUnit.mediationSource) {
            1 -> maxAds.requestAdUnit(adUnit)
            5 -> adMobAds.requestAdUnit(
                adUnit,
                requestReason
            )
            else -> false
        }
        // The unit's bookkeeping changes only when the network accepted the request. A refused
        // request leaves loaded, cpm and the request time as they were.
        if (status) {
            // Preload units skip the per-request update and request tracking. They still get the
            // reset below.
            if(!adMobAds.isPreloadAdUnit(adUnitName)) {
                adUnit.updateDataBeforeRequest(requestReason)
                AdmonMediation.instance.featureController.unifiedTracking.requestTracking(
                    adUnit,
                    requestReason
                )
            }
            // Clears the old load state so the unit's previous price is not compared until
            // onAdLoaded sets a fresh cpm.
            adUnit.loaded = false
            adUnit.cpm = 0.0
            // Retries keep the time of the earlier request. Only a non-retry request restarts the
            // request clock.
            if(requestReason != "retry_request") {
                adUnit.setAdRequestTime()
            }
        }
        return status
    }

    /**
     * Each non-null argument overwrites its field and each null keeps the earlier value, so a
     * partial update from a network leaves the other fields intact. An unknown or null unit name
     * does nothing.
     */
    override fun updateAdInfo(
        adUnitName: String?,
        network: String?,
        networkPlacement: String?,
        creativeId: String?,
        adReviewCreativeId: String?,
        waterFallName: String?
    ) {
        if (adUnitName == null) return
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        Logger.d(
            "mediation log: adsSdk:  updating ad data for adUnit: ${adUnit.name} network: $network networkPlacement: $networkPlacement" +
                    " creativeId: $creativeId"
        )
        if (network != null) {
            adUnit.networkServed = network
        }
        if (networkPlacement != null) {
            adUnit.networkPlacement = networkPlacement
        }
        if (creativeId != null) {
            adUnit.creativeId = creativeId
        }
        if (adReviewCreativeId != null) {
            adUnit.adReviewCreativeId = adReviewCreativeId
        }
        if (waterFallName != null) {
            adUnit.waterFallName = waterFallName
        }
    }

    /**
     * Shows the unit by name in the game placement given by usedAs and returns whether the wrapper
     * accepted the show. Post-bid units (source 3) are shown by passing the name to the post-bid
     * ads. An unknown name or source returns false.
     */
    fun checkAndShowAd(adUnitName: String, usedAs : Int): Boolean {
        Logger.d("mediation log: adsSdk: multiMediation: DM: showAdUnitForAdUnitName: $adUnitName")
        val adUnit = getAdUnitForAdUnitName(adUnitName)
        if (adUnit != null) {
            val mediationSource = adUnit.mediationSource
            adUnit.resetCurrentlyUsedAs()//if already some ad displaying, if should be never called unless ad is hidden
            // Set before the show call so that display callbacks, which route on currentlyUsedAs,
            // find the placement already recorded.
            adUnit.currentlyUsedAs = usedAs
            Logger.d("mediation log: adsSdk: multiMediation: DM: sending show call: ${adUnit.name}")
            val status = when (mediationSource) {
                5 -> adMobAds.showAd(adUnit)
                1 -> maxAds.showAd(adUnit)
                3 -> AdmonMediation.instance.posBidAds.showAnyAdUnitAvailable(adUnitName)
                else -> false
            }
            // A shown ad cannot be served again, so cpm and loaded are cleared. On failure the
            // placement is reset so the unit counts as free again.
            if (status) {
                AdmonMediation.instance.featureController.unifiedTracking.viewRequest(adUnit)
                adUnit.cpm = 0.0
                adUnit.loaded = false
                adUnit.currentlyUsedAs = usedAs
                return true
            }
            else {
                adUnit.resetCurrentlyUsedAs()
            }
        }


        return false
    }

    /**
     * Runs on a default coroutine, so the unit's state changes after this method has returned.
     * revenue is per impression and cpm is per thousand: a revenue of 0.0025 gives a cpm of 2.5.
     */
    override fun onAdLoaded(source: Int, adUnitName: String, revenue: Double) {
            CoroutineManager.launchDefault{
                Logger.d(
                        "mediation log: adsSdk: multiMediation: decisionMaker: onAdLoaded. mediationSource: $source " +
                                "adUnitName: $adUnitName revenue: $revenue"
                )
                val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault
                adUnit.cpm = revenue * 1000
                // State is updated before tracking and the controller call, so the controller
                // already sees loaded true and the new cpm. The retry counter that onAdLoadFailed
                // raises is reset here on success.
                adUnit.loadInProgress = false
                adUnit.loaded = true
                AdmonMediation.instance.featureController.unifiedTracking.loadTracking(adUnit)
                AdmonMediation.instance.admonConfig.updateAdUnitLoadStatus(true, adUnit)
                adUnit.setAdLoadTime()
                adUnit.resetRetryAttempt()
                // Post-bid units (source 3) skip the historic client and the post-bid callbacks.
                // Units whose psAdType is 2 skip only the post-bid callbacks.
                if(adUnit.mediationSource != 3) {
                    AdmonMediation.instance.featureController.historicClient.onAdLoaded(adUnit.name)
                    if(adUnit.psAdType != 2) {
                        AdmonMediation.instance.posBidAds.adLoadedOtherSourcesCallback(adUnit.psAdType)
                        AdmonMediation.instance.posBidAds.checkReloadRequired()
                    }
                }
                Logger.d(
                        "mediation log: adsSdk: multiMediation: onAdLoaded4 mediationSource: $source " +
                                "adUnitName: $adUnitName revenue: $revenue"
                )
                // Dispatch uses the unit's own ad type, not currentlyUsedAs, because a loaded ad
                // is not yet tied to any placement.
                when (adUnit.mediationAdType) {
                    2 -> {
                        bannerController.onAdLoaded(adUnitName)
                    }
                    1 -> {
                        interstitialController.onAdLoaded(adUnitName)
                    }
                    3 -> {
                        rewardedController.onAdLoaded(adUnitName)
                    }
                }
            }
    }

    /**
     * Unlike onAdLoaded, this runs on the caller's thread. Each failure raises the retry count,
     * which the next successful load resets.
     */
    override fun onAdLoadFailed(source: Int, adUnitName: String, error: String) {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        AdmonMediation.instance.featureController.unifiedTracking.loadFail(adUnit, error)
        AdmonMediation.instance.admonConfig.updateAdUnitLoadStatus(false, adUnit)
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.incRetryAttempt()

        if(adUnit.mediationSource != 3) {
            AdmonMediation.instance.featureController.historicClient.onAdLoadFailed(adUnit.name)
        }
        // Preload units stop here after bookkeeping. Their controller is never told, so no
        // controller-driven reload follows.
        if(adMobAds.isPreloadAdUnit(adUnit.name)){
            Logger.d("mediation log: adsSdk: multiMediation: onAdLoadFailed: current adUnit is PRELOAD adUnit, not forwarding request to controllers to reload")
            return
        }
        Logger.d(
                "mediation log: adsSdk: multiMediation: onAdLoadFailed: mediationSource:$source adUnitName:$adUnitName"
        )
        when (adUnit.mediationAdType) {
            2 -> {
                bannerController.onAdLoadFailed(adUnitName)
            }
            1 -> {
                interstitialController.onAdLoadFailed(adUnitName)
            }
            3 -> {
                rewardedController.onAdLoadFailed(adUnitName)
            }
        }
    }

    /**
     * A banner click marks the app as paused under "BANNER" and tells the config not to show an
     * app-open ad on resume for the banner placement name. Clicks on any other ad type go to the
     * force-close click tracker instead. Every click then updates the last click time, the
     * historic client and click tracking.
     */
    override fun onAdClicked(source: Int, adUnitName: String) {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        adUnit.setLastClickTime()
        if (adUnit.mediationAdType == 2) {
            AdmonMediation.instance.admonConfig.setAdAppPauseStatus(true, "BANNER")
            AdmonMediation.instance.admonConfig.setFlagNotShowAppOpenAdOnResume(
                    MediationUtil.getNameForGamePlacement(2)
            )
        } else {
            AdmonMediation.instance.admonConfig.updateForceCloseAdClick()
        }
        AdmonMediation.instance.featureController.historicClient.onAdClick(
                adUnit.psAdType,
                adUnit.currentlyUsedAs,
                source,
                adUnit.name
        )
        AdmonMediation.instance.featureController.unifiedTracking.clickTracking(adUnit)

    }

    /**
     * Only non-banner units set the full-screen flag, read forceCloseTime, and send creative,
     * volume, force-close and app-open-suppression updates. Banners keep forceCloseTime at -1.
     * viewTracking receives revenue scaled per thousand, the same way onAdLoaded scales cpm.
     */
    override fun onAdDisplayed(source: Int, adUnitName: String, revenue: Double) {
        Logger.d(
                "mediation log: adsSdk: multiMediation: decisionMaker: onAdDisplayed received for source:$source " +
                        "name:$adUnitName, revenue:$revenue"
        )
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        var forceCloseTime: Long = -1
        if (adUnit.mediationAdType != 2) {
            isAnyFullScreenAdPlaying = true
            forceCloseTime = AdmonMediation.instance.admonConfig.forceCloseTime
            AdmonMediation.instance.featureController.unifiedTracking.creativeTracking(adUnit, revenue)
            // game placement 5 is the mid-puzzle interstitial
            val eventPlacement = if (adUnit.currentlyUsedAs == 5) {
                "MID_INTERSTITIAL"
            } else {
                adUnit.name
            }
            AdmonMediation.instance.featureController.unifiedTracking.trackDeviceVolumePercentage(
                    eventPlacement,
                    "start"
            )
            AdmonMediation.instance.admonConfig.updateForceCloseAdDisplayed(adUnit)
            AdmonMediation.instance.admonConfig.setFlagNotShowAppOpenAdOnResume(
                    MediationUtil.getNameForGamePlacement(adUnit.currentlyUsedAs)
            )
        }

        AdmonMediation.instance.featureController.unifiedTracking.viewTracking(adUnit, revenue * 1000, forceCloseTime)
        adUnit.setLastViewTime()
        adUnit.incViewCount()
        AdmonMediation.instance.admonConfig.updateForAdView(adUnit)
        // Routed by placement, not by ad type. For example, an interstitial unit shown in
        // placement 3 goes to rewardedController. Placement 5 matches no branch, so it gets only
        // the tracking above and the featureController call below.
        when (adUnit.currentlyUsedAs) {
            1 -> {
                interstitialController.onAdDisplayed(adUnitName)
            }
            2 -> {
                bannerController.onAdDisplayed(adUnitName)
            }
            3 -> {
                rewardedController.onAdDisplayed(adUnitName)
            }
            4 -> {
                appOpenController.onAdDisplayed()
            }
        }
        AdmonMediation.instance.featureController.onAdDisplayed(
            adUnit.currentlyUsedAs,
            AdmonMediation.instance.admonConfig.screen
        )
    }

    /**
     * A null or unknown name is ignored. For a full-screen unit, the flag and the pause status are
     * cleared here the same way onAdHidden clears them.
     */
    override fun onAdDisplayFailed(source: Int, adUnitName: String?, error: String) {
        if(adUnitName == null) return
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        AdmonMediation.instance.featureController.unifiedTracking.viewFailTracking(adUnit, error)
        if (adUnit.mediationAdType != 2) {
            isAnyFullScreenAdPlaying = false
            AdmonMediation.instance.admonConfig.setAdAppPauseStatus(false, "-1")
        }
        if (adUnit.currentlyUsedAs == 4) {
            appOpenController.onAdDisplayed()
        }
        AdmonMediation.instance.featureController.onAdDisplayFailed(adUnit.currentlyUsedAs)

    }

    /**
     * Runs on a default coroutine. Full-screen units get their close time, pause status, close
     * tracking and volume tracking here. The force-close result is read before
     * updateForceCloseAdHidden is called.
     */
    override fun onAdHidden(source: Int, adUnitName: String) {
        CoroutineManager.launchDefault {
            val unit = getAdUnitForAdUnitName(adUnitName) ?: return@launchDefault
            if (unit.mediationAdType != 2) {
                isAnyFullScreenAdPlaying = false

                unit.setLastCloseTime()
                AdmonMediation.instance.admonConfig.setAdAppPauseStatus(false, "-1")
                val forceClosed = AdmonMediation.instance.admonConfig.didForceCloseAd()
                AdmonMediation.instance.featureController.unifiedTracking.closeTracking(
                        unit,
                        forceClosed
                )


                val eventPlacement = if (unit.currentlyUsedAs == 5) {
                    "MID_INTERSTITIAL"
                } else {
                    unit.name
                }
                AdmonMediation.instance.featureController.unifiedTracking.trackDeviceVolumePercentage(
                        eventPlacement,
                        "end"
                )
                AdmonMediation.instance.admonConfig.updateForceCloseAdHidden()
                val client = AdmonMediation.instance.featureController.historicClient
                client.checkAndUpdatePendingImpression()
            }

            // Placement 2 (banner) and placement 5 have no branch, so no controller hears about
            // their hide.
            when (unit.currentlyUsedAs) {
                1 -> interstitialController.onAdHidden(adUnitName)
                3 -> {
                    // An interstitial-type unit shown in the rewarded placement is marked rewarded
                    // on close. onUserRewarded still ignores units flagged as rewarded video shown
                    // as interstitial.
                    if (unit.mediationAdType == 1) {
                        onUserRewarded(adUnitName)
                    }
                    rewardedController.checkAndGrantReward(unit)
                    rewardedController.onAdHidden(adUnitName)
                }
                4 -> appOpenController.onAdHidden()
            }

            // The placement is cleared only after the when above, which reads it. The reload then
            // runs with reason "view".
            unit.resetCurrentlyUsedAs()
            checkAndReloadAdUnit(unit, "view")
        }

    }

    /**
     * Builds the ILRD source as networkServed + "." + screen, plus a suffix. For example, network
     * "netA" on screen "home" for an interstitial shown as app open gives "netA.home.app_open".
     * The app-open flags are checked first, so a unit with several flags set gets the first
     * matching suffix.
     */
    override fun onRevenuePaid(source: Int, adUnitName: String, revenue: Double, impressionReceived : Boolean, revenueData : String,customAdapterNetwork : String,adLabel : String,networkName:String) {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        val screen = AdmonMediation.instance.admonConfig.screen
        adUnit.setLastRevenueReceivedTime()
        var ilrdSource = adUnit.networkServed + "." + screen
        val suffix: String = if (adUnit.isInterstitialShownAsAppOpen || adUnit.isRvBackfillShownAsAppOpen) {
            "app_open"
        } else if (adUnit.isInterstitialShownAsRewardedVideo) {
            "w2e"
        } else if (adUnit.isRewardedVideoShownAsInterstitial || adUnit.isRvBackfillShownAsInterstitial) {
            "inter"
        } else {
            ""
        }

        if (suffix.isNotEmpty()) {
            ilrdSource = "$ilrdSource.$suffix"
        }

        val ilrdTrackK = MediationUtil.getIlrdTrackK(source)
        // The creative id is sent as "creativeId@unitName", so the same creative in two units can
        // be told apart.
        val creativeId = "${adUnit.creativeId}@${adUnit.name}"
        AdmonMediation.instance.admonConfig.trackCounter(
            ilrdTrackK,
            adUnit.networkPlacement,
            MediationUtil.getAdTypeTrackingNameForAdUnit(adUnit),
            adUnit.adUnitId,
            ilrdSource,
            creativeId,
            revenueData
        )

        val revenueNonScientific = MediationUtil.toNonScientificString(revenue)

        // Audio sources (2 and 7) skip the client-side revenue calculation. The source string
        // passed there never carries the suffix.
        if(!getIsAdMediationSourceIsAudio(adUnit.mediationSource)) {
           AdmonMediation.instance.admonConfig.calculateAndStoreAdRevenueOnClientForMax(
                adUnit.networkPlacement,
                adUnit.name,
                adUnit.adUnitId,
                "${adUnit.networkServed}.$screen",
                revenueNonScientific,
                adLabel,
                adUnit.mediationSource.toString()
            )
        }

        // The historic client and the banner model's revenue hook run only when an impression was
        // reported. sendImpressionInfoToFirebase below runs on every call.
        if(impressionReceived) {
            AdmonMediation.instance.featureController.historicClient.onImpressionReceived(
                adUnitName,
                adUnit.psAdType,
                adUnit.currentlyUsedAs,
                source,
                revenue,
                adUnit.showMultiplier
            )
            if(adUnit.mediationAdType == 2) {
                bannerAdModel.onBannerRevenuePaid()
            }
        }

        sendImpressionInfoToFirebase(adUnit, revenue)
    }

    override fun sendDataBeforeAdLoad() {
        AdmonMediation.instance.admonConfig.sendDataBeforeAdLoad()
    }

    /**
     * Forwards the initialized source to the banner, interstitial and rewarded models, in that
     * order. The app-open model is not notified.
     */
    override fun onMediationSdkInitialized(source: Int) {
        AdmonMediation.instance.featureController.unifiedTracking.initCallback()
        bannerAdModel.onSdkInitialized(source)
        interstitialModel.onSdkInitialized(source)
        rewardedModel.onSdkInitialized(source)
    }

    /**
     * Only the interstitial and rewarded models set up post-bid units. Banners have no post-bid
     * step here.
     */
    override fun postBidInitComplete() {
        interstitialModel.initPostBidAdUnits()
        rewardedModel.initPostBidAdUnits()
    }

    /**
     * Returns false for any source other than 5, 1 or 3.
     */
    override fun getInitStatusOfSource(source: Int): Boolean {
        when (source) {
            5 -> {
                return adMobAds.sdkInitStatus
            }
            1 -> {
                return maxAds.sdkInitStatus
            }
            3 -> {
                return AdmonMediation.instance.posBidAds.getIsInitialized()
            }
        }
        return false
    }

    override fun getIsAdUnitLoadedOnNetwork(adUnitName: String): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * Turns the controller's per-thousand CPM back into per-impression revenue. For example, 4.0
     * becomes 0.004. Placements other than 1 and 3 return 0.0 at once.
     */
    override fun getMaxLoadedRevenueForGamePlacement(gamePlacement: Int): Double {
        val cpm = when (gamePlacement) {
            1 -> interstitialController.maxItPlacementCpm
            3 -> rewardedController.maxRvPlacementCpm
            else -> return 0.0
        }
        return cpm / 1000
    }

    /**
     * Keeps the order the controller returns and formats each entry as "name:cpm", for example
     * "unitA:2.5". Names that no model knows are dropped. Placements outside 1–3 give an empty
     * array.
     */
    override fun getSortedCpmArray(gamePlacement: Int, descending: Boolean): Array<String> {
        val adUnitNames = when (gamePlacement) {
            1 -> interstitialController.getSortedAdUnitNames()
            2 -> bannerController.getSortedAdUnitNames()
            3 -> rewardedController.getSortedAdUnitNames()
            else -> null
        } ?: return emptyArray()

        val adUnitList = mutableListOf<String>()
        adUnitNames.forEach { adUnitName ->
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return@forEach
            adUnitList.add("${adUnit.name}:${MediationUtil.toNonScientificString(adUnit.cpm)}")
        }
        return adUnitList.toTypedArray()
    }

    /**
     * Units flagged as rewarded video shown as interstitial are ignored, so they never mark the
     * video as completed or send grant-approved tracking.
     */
    override fun onUserRewarded(adUnitName: String) {
        val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        if (adUnit.isRewardedVideoShownAsInterstitial) return
        rewardedController.setVideoSeenCompletely(true)
        AdmonMediation.instance.featureController.unifiedTracking.grantApprovedTracking(adUnit)
        AdmonMediation.instance.admonConfig.updateForceCloseGrantApproved()
    }

    /**
     * Returns the model's unit names joined by ":", for example "a:b". Unknown types give "". Any
     * exception is logged, and "" is returned.
     */
    override fun getAdUnitsForAdType(adType: Int): String {
        try {
            val adUnits = when (adType) {
                2 -> bannerAdModel.nameToAdUnitMap.keys.toMutableList()
                1 -> interstitialModel.nameToAdUnitMap.keys.toMutableList()
                3 -> rewardedModel.nameToAdUnitMap.keys.toMutableList()
                else -> mutableListOf()
            }
            return adUnits.joinToString(":")
        }
        catch (e: Exception){
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return ""

    }

    /**
     * Returns the first match, searching banner, interstitial, rewarded, then app-open. A name
     * present in two models resolves to the earlier one. Every lookup that reaches the models
     * builds any of them not yet created.
     */
    override fun getAdUnitForAdUnitName(adUnitName: String): AdUnit? {
        if(!MediationUtil.isStringValid(adUnitName)) return null
        var adUnit : AdUnit? = null
        adUnit = bannerAdModel.getAdUnitForName(adUnitName)
        if (adUnit == null) adUnit = interstitialModel.getAdUnitForName(adUnitName)
        if (adUnit == null) adUnit = rewardedModel.getAdUnitForName(adUnitName)
        if (adUnit == null) adUnit = appOpenAdModel.getAdUnitForName(adUnitName)
        return adUnit
    }

    /**
     * The same ordered search as the name lookup, but by network ad unit id.
     */
    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        if(!MediationUtil.isStringValid(adUnitId)) return null
        var adUnit : AdUnit? = null
        adUnit = bannerAdModel.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) adUnit = interstitialModel.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) adUnit = rewardedModel.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) adUnit = appOpenAdModel.getAdUnitForAdUnitId(adUnitId)
        return adUnit
    }

    /**
     * Eligible names come joined by ":". Placements outside 1–3 give "".
     */
    override fun getEligibleAdUnitNamesForPlacement(gamePlacement: Int): String {
        val adUnits = when (gamePlacement) {
            1 -> interstitialController.getEligibleAdUnitNames()
            2 -> bannerController.getEligibleAdUnitNames()
            3 -> rewardedController.getEligibleAdUnitNames()
            else -> mutableListOf()
        }
        return adUnits.joinToString(":")
    }

    override fun getBannerHiddenCount(): Int {
       return bannerAdModel.getBannerHiddenCount()
    }

    /**
     * Reads the value stored by setUserPhaseForLimitedAdTypes. A missing or blank setting gives
     * -1. A non-numeric stored value makes toInt throw NumberFormatException.
     */
    override fun getUserPhaseLimitedAdTypes(): Int {
        val data = DataBaseHelper.getFromSettings("limited_ad_type_user_phase")
        if(data != null && data.isNotBlank()){
            return data.toInt()
        }
        else {
            return -1
        }
    }

    override fun getLastBannerLoadTime(): Long {
        return bannerAdModel.getLastBannerLoadTime()
    }

    override fun getTimeFromLastBannerViewRequest(): Long {
        return bannerAdModel.getTimeFromLastGameViewRequest()
    }

    override fun getTimeFromLastBannerHide(): Long {
        return bannerAdModel.getTimeFromLastBannerHide()
    }

    override fun isCachingMultipleItEnabledForUser(): Boolean {
        return interstitialController.isInterstitialCachingEnabled()
    }

    /**
     * Returns a new BannerAdModel on each call. It is separate from the BannerModel held by
     * bannerAdModel.
     */
    override fun getBannerModel(): BannerAdModel {
        return BannerAdModel()
    }

    override fun getAudioAdRewardedModel(): AudioAdRewardedModel {
        TODO("Not yet implemented")
    }

    override fun getAudioAdSkippableModel(): AudioAdSkippableModel {
        TODO("Not yet implemented")
    }

    /**
     * A fixed multiplier of 1.0 means every unit's cpm is compared unscaled.
     */
    override fun getCpmComparisonMultiplier(adUnit: AdUnit): Double {
        return 1.0
    }

    override fun isAnyFullScreenAdPlaying(): Boolean {
        return isAnyFullScreenAdPlaying
    }

    override fun forceCloseAudioAd() {
        TODO("Not yet implemented")
    }


    /**
     * The banner placement always reports available without asking its controller. Unknown
     * placements report false.
     */
    fun isAnyAdAvailable(gamePlacement: Int, checkLoadingState: Boolean): Boolean {
        Logger.d("mediation log: adsSdk: multiMediation: isAnyAdAvailable: $gamePlacement")
        return when (gamePlacement) {
            1 -> interstitialController.isAnyAdAvailable(checkLoadingState)
            2 -> true
            3 -> rewardedController.isAnyAdAvailable(checkLoadingState)
            else -> false
        }
    }

    /**
     * Blocks the calling thread for at most 2000 ms while the show runs on a default coroutine. An
     * exception inside the task completes the deferred with false, so the caller does not wait for
     * the timeout. On timeout, withTimeout throws, and the exception is logged. The task is
     * cancelled, and false is returned even if the controller's show is still under way.
     */
    fun showAnyAdAvailable(gamePlacement: Int): Boolean {

        val resultFuture = CompletableDeferred<Boolean>()

                val task = CoroutineManager.launchDefault {
                    try {
                        AdmonMediation.instance.featureController.historicClient.incGameRequestCountForPlacement(gamePlacement)
                        // The banner placement is counted in the historic client but not tracked
                        // as a game view request. It also does not set the pause status below.
                        if(gamePlacement!= 2) AdmonMediation.instance.featureController.unifiedTracking.gameViewRequest(gamePlacement)
                        val status = when (gamePlacement) {
                            1 -> interstitialController.showAnyAdAvailable()
                            2 -> bannerController.showAnyAdAvailable(true)
                            3 -> rewardedController.showAnyAdAvailable()
                            else -> false
                        }
                        if (status) {
                            // Set app pause status with the name of the game placement
                            if(gamePlacement != 2)
                                AdmonMediation.instance.admonConfig.setAdAppPauseStatus(
                                    true,
                                    MediationUtil.getNameForGamePlacement(gamePlacement)
                                )
                        }
                        resultFuture.complete(status) // Complete the future with the result
                    } catch (e: Exception) {
                        AdmonMediation.instance.admonConfig.logException(e)
                        resultFuture.complete(false) // In case of an exception, we complete with false
                    }
                }

                    try {
                        return runBlocking {
                            withTimeout(2000) {
                                resultFuture.await() // Wait for the result or timeout
                            }
                        }
                    }
                    catch (e: Exception) {
                        AdmonMediation.instance.admonConfig.logException(e)
                        task.cancel()
                        return false
                    }
    }

    override fun showAnyAdUnitAvailable(adUnitNames: Array<String>, source: Int): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * Only AdMob (5) and MAX (1) have a debugger here. Other sources do nothing.
     */
    fun showMediationDebugger(source: Int) {
        when (source) {
            5 -> adMobAds.showMediationDebugger()
            1 -> maxAds.showMediationDebugger()
        }
    }

    override fun getBidmachineNativeObj(): NetworkInterface {
        return object : NetworkInterface {
            override fun getRequestId(): Int {
                return -1
            }

            override fun isNetworkInitialized(): Boolean {
                return false
            }

            override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
                return false
            }

            override fun showBannerAd(networkPlacementId: String): Boolean {
                return false
            }

            override fun showInterstitialAd(networkPlacementId: String): Boolean {
                return false
            }

            override fun showRewardedAd(networkPlacementId: String): Boolean {
                return false
            }

            override fun loadBannerAd(networkPlacementId: String): Boolean {
                return false
            }

            override fun loadInterstitialAd(
                networkPlacementId: String,
                floor: Double,
                requestId: Int,
                networkCallbacks: NetworkCallbackInterface
            ): Boolean {
                return false
            }

            override fun loadRewardedAd(
                networkPlacementId: String,
                floor: Double,
                requestId: Int,
                networkCallbacks: NetworkCallbackInterface
            ): Boolean {
                return false
            }

            override fun isAdLoaded(requestId: Int): Boolean {
                return false
            }

            override fun isAdActive(requestId: Int): Boolean {
                return false
            }

            override fun getRevenue(requestId: Int): Double {
                return 0.0
            }

            override fun sendLossNotif(requestId: Int, winnerNetwork: String, winBid: Double) {
            }

            override fun destroy(requestId: Int) {
            }

        }
    }

    override fun getInmobiNativeObj(): NetworkInterface {
        return object : NetworkInterface {
            override fun getRequestId(): Int {
                return -1
            }

            override fun isNetworkInitialized(): Boolean {
                return false
            }

            override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
                return false
            }

            override fun showBannerAd(networkPlacementId: String): Boolean {
                return false
            }

            override fun showInterstitialAd(networkPlacementId: String): Boolean {
                return false
            }

            override fun showRewardedAd(networkPlacementId: String): Boolean {
                return false
            }

            override fun loadBannerAd(networkPlacementId: String): Boolean {
                return false
            }

            override fun loadInterstitialAd(
                networkPlacementId: String,
                floor: Double,
                requestId: Int,
                networkCallbacks: NetworkCallbackInterface
            ): Boolean {
                return false
            }

            override fun loadRewardedAd(
                networkPlacementId: String,
                floor: Double,
                requestId: Int,
                networkCallbacks: NetworkCallbackInterface
            ): Boolean {
                return false
            }

            override fun isAdLoaded(requestId: Int): Boolean {
                return false
            }

            override fun isAdActive(requestId: Int): Boolean {
                return false
            }

            override fun getRevenue(requestId: Int): Double {
                return 0.0
            }

            override fun sendLossNotif(requestId: Int, winnerNetwork: String, winBid: Double) {
            }

            override fun destroy(requestId: Int) {
            }

        }
    }

    fun onBackPressed() {

    }

    fun onCreate() {

    }

    fun onDestroy() {
    }

    fun onStart() {}
    fun onStop() {}
    /**
     * The source comes from the name through MediationUtil rather than from a looked-up unit.
     * Sources other than 5 and 1 return false.
     */
    fun hideBanner(adUnitName: String): Boolean {
        val source = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
        val status = when (source) {
            5 -> adMobAds.hideBanner(adUnitName)
            1 -> maxAds.hideBanner(adUnitName)
            else -> false
        }
        Logger.d("mediation log: adsSdk: multiMediation: bannerHideCall: status: $status")
        return status
    }
    /**
     * Marks the app as paused first, then hides the banner through the controller. onResume
     * reverses both steps, passing false where showAnyAdAvailable(2) passes true.
     */
    fun onPause() {
        isAppPaused = true
        bannerController.hideBanner(false)
    }

    fun onResume() {
        isAppPaused = false
        bannerController.showAnyAdAvailable(false)
    }

    fun getIsAppPaused(): Boolean {
        return isAppPaused
    }

    fun onRestart() {}
    fun handleOnLowMemoryWarning() {}
    fun addBannerToFlutterView() {}
    fun initMediationDefault() {}
    fun showOrHideFlutterBanner(show: Boolean) {}
    override fun checkAndInitAppOpenAds() {}
    /**
     * Updates consentStatus and then calls initialize on a background coroutine. Because
     * initialize runs only once, only the first grant or revoke call triggers setup. A later call
     * still changes consentStatus.
     */
    fun grantConsent(callback: Boolean) {
        CoroutineManager.launchDefault {
            Logger.d("mediation log: adsSdk: multiMediation: consent: got grant consent call")
            consentStatus = true
            initialize()
        }
    }
    /**
     * Setup is left to grantConsent or revokeConsent, so this only logs.
     */
    fun initProvider() {
        Logger.d("mediation log: adsSdk: multiMediation: consent: got initProvider, not initilaizing here, will init from grant/revoke consent ")
    }

    fun revokeConsent(callback: Boolean) {
        CoroutineManager.launchDefault {
            Logger.d("mediation log: adsSdk: multiMediation: consent: got revoke  consent call")
            consentStatus = false
            initialize()
        }
    }

    /**
     * userId is set by setMediationUid. consentStatus starts true and changes only through
     * grantConsent and revokeConsent.
     */
    var userId: String? = ""
    var consentStatus: Boolean = true

    fun setMediationUid(uid: String?) {
        userId = uid
    }

    /**
     * Sources 2 and 7 are the ones onRevenuePaid treats as audio.
     */
    fun getIsAdMediationSourceIsAudio(source: Int) : Boolean {
        return source == 2 || source == 7
    }

    /**
     * The check and the set happen together under the lock, so concurrent grant and revoke
     * coroutines start setup at most once. The flag is set before any work, so a failure later in
     * this method still leaves it true. Ad unit data is loaded before the three controllers
     * initialize, and the placement type info with the audio status is sent last.
     */
    suspend fun initialize() {
        synchronized(this) {
            if(isInitialized) return
            isInitialized = true
        }
        Logger.d("mediation log: adsSdk: multiMediation: got initialize call on DM, initializing banners")
        AbInfra.instance.loadAdUnitData()

        bannerController.initialize()
        interstitialController.initialize()
        rewardedController.initialize()

        val audioAds = AdmonMediation.instance.admonConfig.audioAdsStatus
        AdmonMediation.instance.featureController.unifiedTracking.multiMedPlacementTypeInfo(false, false, audioAds)
    }

    /**
     * The Long is narrowed with toInt, which keeps only the low 32 bits, before it is stored as
     * text. For example, 5L is stored as "5". The getter parses the text back as an Int.
     */
    fun setUserPhaseForLimitedAdTypes(adTypes: Long){
        DataBaseHelper.saveToSettings("limited_ad_type_user_phase", adTypes.toInt().toString())
    }

    /**
     * The model and controller getters build their object on first read and reuse it after that.
     * The three models and the banner, interstitial and rewarded controllers receive this decision
     * maker. The app-open controller, app-open model and mid-puzzle controller are built without
     * it.
     */
    val bannerAdModel: BannerModel
        get() {
            if (bannerModelOrNull == null) {
                bannerModelOrNull = BannerModel(this)
            }
            return bannerModelOrNull!!
        }

    val interstitialModel: InterstitialModel
        get() {
            if (interstitialModelOrNull == null) {
                interstitialModelOrNull = InterstitialModel(this)
            }
            return interstitialModelOrNull!!
        }

    val rewardedModel: RewardedModel
        get() {
            if (rewardedModelOrNull == null) {
                rewardedModelOrNull = RewardedModel(this)
            }
            return rewardedModelOrNull!!
        }


    val bannerController: BannerController
        get() {
            if (bannerControllerOrNull == null) {
                bannerControllerOrNull = BannerController(this)
            }
            return bannerControllerOrNull!!
        }

    val interstitialController: InterstitialController
        get() {
            if (interstitialControllerOrNull == null) {
                interstitialControllerOrNull = InterstitialController(this)
            }
            return interstitialControllerOrNull!!
        }

    val rewardedController: RewardedController
        get() {
            if (rewardedControllerOrNull == null) {
                rewardedControllerOrNull = RewardedController(this)
            }
            return rewardedControllerOrNull!!
        }

    val appOpenController: AppOpenController
        get() {
            if (appOpenControllerOrNull == null) {
                appOpenControllerOrNull = AppOpenController()
            }
            return appOpenControllerOrNull!!
        }


    val appOpenAdModel: AppOpenAdModel
        get() {
            if (appOpenAdModelOrNull == null) {
                appOpenAdModelOrNull = AppOpenAdModel()
            }
            return appOpenAdModelOrNull!!
        }

    val midPuzzleController: MidPuzzleController
        get() {
            if (midPuzzleControllerOrNull == null) {
                midPuzzleControllerOrNull = MidPuzzleController()
            }
            return midPuzzleControllerOrNull!!
        }

}
