/*
 * Runs the rewarded-video placement: it sets up caching, initializes ad units, retries failed
 * loads with exponential backoff, picks which loaded unit to show, and decides whether to grant
 * the reward when an ad closes. Two caching paths exist. `rvCachingV3` is used when its feature
 * reports enabled, otherwise `rewardedCaching` is used, and most methods branch on this same
 * order. `initialize` runs at most once, and it sets up caching before any ad unit is initialized
 * because the unit lists come from the caching objects. `onAdDisplayed` records a start time and
 * `setVideoSeenCompletely` sets a flag, and `checkAndGrantReward` reads both when the ad is
 * hidden.
 */
package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.caching.FullScreenAdsCachingController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.placementController.backToBack.BackToBackAdMultiController
import `in`.mellavo.admon.multiMediation.placementController.backToBackController.BackToBackAdMultiInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow

class RewardedController(private val decisionMaker: MultiMediationDecisionMaker) : BackToBackAdMultiInterface {
    private var rewardedVariant = 0
    private val rewardedCaching: RewardedCaching = RewardedCaching()
    val rvCachingV3: FullScreenAdsCachingController = FullScreenAdsCachingController()
    /**
     * The back-to-back controller receives this instance as its `BackToBackAdMultiInterface`, so
     * the overridden display and hide callbacks below can be reached through it.
     */
    internal val backToBackMultiController: BackToBackAdMultiController = BackToBackAdMultiController(
        this, 3, 9
    )
    /**
     * Guards `initialize` so caching and ad-unit setup happen only once per controller.
     */
    private var isInitialized = false
    /**
     * Starts true and is set false the first time `isAnyAdAvailable` sees a loaded unit; no shown
     * code sets it back to true.
     */
    private var xPromoAdsEligibility = true
    private var videoSeenCompletely = false
    private var videoStartedTime: Long = 0
    /**
     * V3 caching is initialized only when the config flag is on. The fallback then checks
     * `rvCachingV3.isFeatureEnabled` rather than the flag, so legacy caching loads whenever V3 did
     * not end up enabled. It is loaded with the current `rewardedVariant`, which stays 0 unless
     * `updateVariant` ran first.
     */
    private suspend fun initCachingFeatures() {
        if (AdmonMediation.instance.admonConfig.featureRVCachingV3Enabled()) {
            val rvCachingV3Instance = RewardedCachingV3(decisionMaker)
            rvCachingV3.initialize(3, rvCachingV3Instance)
        }
        
        //if rvCachingV3 is not enabled, fall back to rewarded caching
        if (!rvCachingV3.isFeatureEnabled) {
            rewardedCaching.loadRewardedCaching(
                rewardedVariant
            )
        }
    }

    /**
     * The first unit is initialized at once, and each later one first waits for free memory. Type
     * 1 units go to the interstitial model, type 3 to the rewarded model, and any other type is
     * skipped. When `initAdUnit` returns true, the loop pauses `timeToInitialize` seconds before
     * the next unit; for example, 30 gives a 30000 ms delay.
     */
    private suspend fun initializeAdUnits(aids: List<String>, timeToInitialize: Int) {
        Logger.d("MultiMediation:", "rewardedController: initializing rewarded adUnits.")
        if (aids.isEmpty()) {
            Logger.d("MultiMediation:", "rewardedController: adUnits empty, returning. ")
            return
        }
        Logger.d("MultiMediation:", "rewardedController: starting adUnit initialization")
        var index = 0
        for (adUnitName in aids) {
            Logger.d("MultiMediation:", "rewardedController: initializing adUnit: $adUnitName")
            if (index != 0) {
                MediationUtil.waitForMinMemoryAvailable(timeToInitialize)
            }
            val adUnitDelay = timeToInitialize
            val adType = MediationUtil.getAdTypeForAdUnitName(adUnitName)
            val delay: Boolean = when (adType) {
                1 -> {
                    decisionMaker.interstitialModel.initAdUnit(adUnitName, adUnitDelay)
                }
                3 -> {
                    decisionMaker.rewardedModel.initAdUnit(adUnitName, adUnitDelay)
                }
                else -> {
                    false
                }
            }
            if(delay) delay(adUnitDelay.toLong() * 1000)
            index++
        }
    }

    /**
     * The backoff exponent starts as the unit's retry count. With cap -1 it stays there. When the
     * count is within the cap, it stays too, unless the immediate-reload switch makes it 0. Above
     * the cap, only the excess counts. Examples: cap 2 and count 5 gives exponent 3, an 8 s delay.
     * Cap 2 and count 1 with the switch on gives exponent 0, a 1 s delay.
     */
    private fun scheduleAdUnitReload(unit: AdUnit, bucketReloadCap: Int) {
        var retryDelay = unit.reloadBucketRetryCount
        if (bucketReloadCap != -1) {
            if (bucketReloadCap >= unit.reloadBucketRetryCount) {
                if(rewardedCaching.immediateReloadSwitch){
                    retryDelay = 0
                }
            } else {
                retryDelay = unit.reloadBucketRetryCount - bucketReloadCap
            }
        }

        Logger.d(
            "MultiMediation:",
            "rewardedController: scheduling reload, bucketReloadCap: $bucketReloadCap, retryAttempt: ${unit.reloadBucketRetryCount}, retryDelay: $retryDelay"
        )

        // Clamping the exponent at 6 caps the wait at 2^6 = 64 seconds however many retries pile
        // up.
        retryDelay = min(6, retryDelay)
        val delay = (2.0.pow(retryDelay.toDouble())).toInt()
        val adUnitName = unit.name

        // The reload runs in a coroutine, so the failure callback returns at once. Only the name
        // is captured, and the model resolves the unit again when the delay ends.
        ExecutorUtil.launchDefault {
            delay(delay.toLong() * 1000)
            decisionMaker.rewardedModel.calculateFloorAndLoad(
                adUnitName,
                "retry_request"
            )
        }
    }

    val variant: Int
        get() = rewardedVariant

    private fun getVideoSeenCompletely(): Boolean {
        return videoSeenCompletely
    }

    fun setVideoSeenCompletely(videoSeenCompletely: Boolean) {
        this.videoSeenCompletely = videoSeenCompletely
    }

    private fun getVideoStartTime(): Long {
        return videoStartedTime
    }

    private fun setVideoStartTime() {
        videoStartedTime = MediationUtil.getCurrentTimestamp()
    }

    /**
     * The reward is granted if the video was seen completely and played at least 5 units of the
     * timestamp clock, if it played at least 15 regardless, or if it was seen completely on a type
     * 1 unit. On a grant, the flag is cleared and the start time is moved to now, so an immediate
     * second call falls into the not-rewarded branch. The listener is told either way.
     */
    fun checkAndGrantReward(adUnit: AdUnit) {
        val rvPlayTime = MediationUtil.getCurrentTimestamp() - getVideoStartTime()
        if ((getVideoSeenCompletely() && rvPlayTime >= 5) || rvPlayTime >= 15 || (getVideoSeenCompletely() && adUnit.mediationAdType == 1)) {
            setVideoSeenCompletely(false)
            setVideoStartTime()
            AdmonMediation.instance.featureController.unifiedTracking.grantTracking(adUnit)
            val rvFeatures: String =
                AdmonMediation.instance.featureController.rewardedVideoFeatureController.onRewardedVideoCompleted(
                    false
                )
            AdmonMediation.instance.mediationListeners?.onRewardedVideoAdHidden(true, rvFeatures)
        } else {
            AdmonMediation.instance.mediationListeners?.onRewardedVideoAdHidden(false, "")
        }
    }


    /**
     * Resetting the retry count here means the next load failure starts its backoff again from a 1
     * s delay.
     */
    fun onAdLoaded(adUnitName: String) {
        Logger.d("MultiMediation:", "rewardedController: onAdLoaded: $adUnitName")
        val unit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        unit.resetReloadBucketRetryCount()

        rvCachingV3.onAdLoaded(adUnitName)
    }

    /**
     * With V3 enabled, the failure is handed to V3 and nothing is rescheduled here. With legacy
     * caching, the reload cap and bucket index come from how many rewarded units are loaded. With
     * no caching, the unit backs off purely by its growing retry count, passing cap -1.
     */
    fun onAdLoadFailed(adUnitName: String) {
        val unit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        if(rvCachingV3.isFeatureEnabled){
            rvCachingV3.onAdLoadFailed(unit.adUnitId, "", "")
        }
        else if(isRewardedCachingEnabled){
            val rewardedCtr = getBucketReloadCapValueIndex(decisionMaker.rewardedModel.getNumberOfLoadedAdUnits())
            Logger.d("MultiMediation:", "rewardedController: onAdLoadFailed: currentBucketReloadCap: ${rewardedCtr.first}")
            // An index of -1 reschedules with the current retry count and does not increment it or
            // store the index.
            if (rewardedCtr.second == -1) {
                Logger.d("MultiMediation:", "rewardedController: onAdLoadFailed: error in getting reloadCpm, scheduling exponential retry")
                scheduleAdUnitReload(unit, rewardedCtr.first)
                return
            }
            // If the bucket index moved since the last failure, the count restarts so the new
            // bucket's backoff is not inflated by old retries.
            if(rewardedCtr.second != unit.loadBucketIndex){
                Logger.d("MultiMediation:", "interstitialController: onAdLoadFailed: reloadCapIndex has changed, resetting retry attempt:")
                unit.resetReloadBucketRetryCount()
            }
            unit.loadBucketIndex = rewardedCtr.second
            unit.incReloadBucketRetryCount()
            scheduleAdUnitReload(unit, rewardedCtr.first)
            return
        }
        else{
            Logger.d("MultiMediation:", "interstitialController: caching disabled, scheduling exponential retry.")
            unit.incReloadBucketRetryCount()
            scheduleAdUnitReload(unit, -1)
        }
        return
    }

    /**
     * A type 1 unit reports the user reward to the decision maker before the reward check. For
     * such a unit, `checkAndGrantReward` needs only the completion flag.
     */
    override fun onAdHidden(adUnitName: String) {
        val unit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        if(unit.mediationAdType == 1){
            decisionMaker.onUserRewarded(adUnitName)
        }
        checkAndGrantReward(unit)
        rvCachingV3.onAdHiddenLogic(adUnitName, "")
        Logger.d("MultiMediation:", "rewardedController: onAdHidden: $adUnitName")
    }

    /**
     * Returns the V3 multiplier if V3 is enabled, otherwise the hour-based legacy value, otherwise
     * the neutral 1.0.
     */
    fun getAdmobFloorFixMultiplier(hourOfDay: Int): Double {
        if(rvCachingV3.isFeatureEnabled) return rvCachingV3.admobFloorFixMultiplier
        if(isRewardedCachingEnabled) return rewardedCaching.getAdmobFloorFixMultiplier(hourOfDay)
        return 1.0
    }

    /**
     * Unlike `eligibleAdUnits`, this ignores V3 and looks only at legacy caching or the default
     * type 3 unit.
     */
    val eligibleAdUnitNames: List<String>
        get() = if (rewardedCaching.rewardedCachingEnabled) {
            rewardedCaching.adUnitsToInit.toMutableList()
        } else {
            mutableListOf(
                MultiMediationEligibility.instance.getDefaultAdUnitName(
                    3
                )
            )
        }

    /**
     * Builds a new mutable list on every read, so `sortedAdUnitNames` can filter and sort it
     * without changing the caching objects' own lists.
     */
    val eligibleAdUnits: MutableList<String>
        get() {
            val eligibleAdUnits: MutableList<String>
            if(rvCachingV3.isFeatureEnabled) {
                eligibleAdUnits = rvCachingV3.adUnitsToShow.toMutableList()
            }
            else if (rewardedCaching.rewardedCachingEnabled) {
                eligibleAdUnits = rewardedCaching.adUnitsToInit.toMutableList()
            } else {
                eligibleAdUnits = mutableListOf(
                    MultiMediationEligibility.instance.getDefaultAdUnitName(
                        3
                    )
                )
            }

            return eligibleAdUnits
        }

    /**
     * A back-to-back sequence takes priority. Otherwise, if AdMob default units are loaded and the
     * historic average times the multiplier reaches the top loaded CPM, defaults are tried first;
     * for example, 2.0 × 1.5 = 3.0 ≥ 2.8. Then the sorted units are tried. If nothing shows, an
     * x-promo ad is requested and true is returned. False is returned only when no eligible unit
     * is loaded.
     */
    suspend fun showAnyAdAvailable() : Boolean{
        if (backToBackMultiController.showAnyAdAvailable()) {
            Logger.d("MultiMediation:", "rewardedController: back-to-back sequence started")
            return true
        }

        val adUnits = sortedAdUnitNames
        if(adUnits.isEmpty()) return false
        val admobDefaultUnits = decisionMaker.rewardedModel.getAdmobDefaultLoadedAdUnits()

        Logger.d("MultiMediation:", "rewardedController: admobDefaultAdUnits:" + admobDefaultUnits)
        var showStatus = false
        if(admobDefaultUnits.isNotEmpty()){
            val historicAvg: Double = decisionMaker.rewardedModel.getAvgHistoricCpm()
            val defaultShowMultiplier: Double = if(rvCachingV3.isFeatureEnabled) {
                rvCachingV3.admobDefaultShowMultiplier
            }
            else rewardedCaching.admobDefaultShowMultiplier


            // `adUnits` is known to be non-empty here and sorted by CPM descending, so index 0
            // holds the highest loaded CPM.
            val highestCpm = decisionMaker.getAdUnitForAdUnitName(adUnits[0])?.cpm ?: 0.0
            Logger.d(
                "MultiMediation:",
                "rewardedController: historicAvg:$historicAvg, defaultShowMultiplier:$defaultShowMultiplier, highestLoadedAdCpm: $highestCpm"
            )
            if (historicAvg * defaultShowMultiplier >= highestCpm) {
                for (adUnitName in admobDefaultUnits) {
                    Logger.d("MultiMediation:", "rewardedController: sending showCall default: $adUnitName")
                    showStatus = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnitName, 3)
                    if (showStatus) {
                        break
                    }
                }
            }
        }

        if (!showStatus) {
            Logger.d("MultiMediation:", "rewardedController: sending showCall: $adUnits")
            for (adUnitName in adUnits) {
                Logger.d("MultiMediation:", "rewardedController: sending showCall Normal: $adUnitName")
                showStatus = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnitName, 3)
                if (showStatus) {
                    break
                }
            }
        }

        Logger.d("MultiMediation:", "rewardedController: showStatus: $showStatus")
        if (!showStatus) {
            AdmonMediation.instance.mediationListeners?.showXPromoAd()
            return true
        }

        return showStatus
    }

    fun isAnyAdAvailable(isPlaceful: Boolean): Boolean {
        Logger.d("MultiMediation:", "rewardedController: loadedAdUnits:$sortedAdUnitNames")
        // Any loaded eligible unit makes x-promo ineligible from then on, even after the loaded
        // ads are used up.
        if (sortedAdUnitNames.isNotEmpty()) {
            xPromoAdsEligibility = false
            return true
        }

        return xPromoAdsEligibility && AdmonMediation.instance.admonConfig.canShowXPromoAds()
    }

    /**
     * Drops names that have no known unit or are not loaded, then orders the rest by CPM, highest
     * first. A name whose unit vanishes between the two steps sorts as CPM 0.0.
     */
    val sortedAdUnitNames: MutableList<String>
        get() {
            val adUnits = eligibleAdUnits

            adUnits.removeAll { adUnit -> !(MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnit)?.loaded ?: false) }

            // highest cpm first
            adUnits.sortWith(
                compareByDescending { adUnit ->
                    MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnit)?.cpm ?: 0.0
                })

            return adUnits
        }

    /**
     * The variant feeds legacy caching in `initCachingFeatures`, so this must run before
     * `initialize` to take effect there.
     */
    fun updateVariant() {
        rewardedVariant =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_w2e_psg")
        Logger.d(
            "MultiMediation:",
            "rewardedController: rewarded variant is: " + this.variant
        )
    }

    
    /**
     * Always delegates to legacy caching, even when V3 is enabled.
     */
    fun getFloorMultipliers(currentTime: Int) = rewardedCaching.getBucketFloorMultiplier(currentTime)

    fun getBucketReloadCapValueIndex(numAds: Int): Pair<Int, Int>{
        return rewardedCaching.getBucketReloadCapValueIndex(numAds)
    }

    /**
     * Starts the play timer that `checkAndGrantReward` measures against when the ad is later
     * hidden.
     */
    override fun onAdDisplayed(adUnitName: String) {
        Logger.d("MultiMediation:", "rewardedController: onAdDisplayed received for $adUnitName")

        setVideoStartTime()
        AdmonMediation.instance.featureListeners?.rvAfterRewardData(AdmonMediation.instance.featureController.grantApprovedData.toString())
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "RV"
        AdmonMediation.instance.mediationListeners?.onRewardedVideoAdDisplayed()
        rvCachingV3.onAdDisplayedLogic(adUnitName)
    }

    override fun onAdDisplayFailed(adUnitName: String, error: String) {
        Logger.d("MultiMediation:", "rewardedController: onAdDisplayFailed received for $adUnitName")
        AdmonMediation.instance.mediationListeners?.onRewardedVideoAdDisplayFailed(error)
        rvCachingV3.onAdDisplayFailedLogic(adUnitName, error)
    }

    /**
     * Gives 0.0 when no eligible unit is loaded or the top unit cannot be resolved.
     */
    val maxRvPlacementCpm: Double
        get() {
            val adUnits = sortedAdUnitNames
            val cpm =
                if (!adUnits.isEmpty()) decisionMaker.getAdUnitForAdUnitName(adUnits[0])?.cpm ?: 0.0 else 0.0
            return cpm
        }

    val isRewardedCachingEnabled : Boolean
    get() = rewardedCaching.rewardedCachingEnabled

    /**
     * The flag is set before any suspending work, so a second call made while this one is
     * suspended returns at once instead of repeating setup.
     */
    suspend fun initialize() {
        if (isInitialized) return
        isInitialized = true

        Logger.d("MultiMediation:", "rewardedController: controller initialize")
        // Caching must be set up before the model and the units, because the branches below read
        // `rvCachingV3.isFeatureEnabled` and the legacy unit list and spacing.
        initCachingFeatures()

        Logger.d("MultiMediation:", "rewardedController: initializing adModel")
        decisionMaker.rewardedModel.initialize()

        if(rvCachingV3.isFeatureEnabled)
        {
            rvCachingV3.initializeAdUnits()
        }
        else{
            if (rewardedCaching.rewardedCachingEnabled) {
                val adUnitsToInit = rewardedCaching.adUnitsToInit
                val timeToInitialize = rewardedCaching.timeToInitialize
                initializeAdUnits(adUnitsToInit, timeToInitialize)
            } else {
                val adUnitToInitialize = mutableListOf(
                    MultiMediationEligibility.instance.getDefaultAdUnitName(
                        3
                    )
                )
                // Without legacy caching, only the default type 3 unit is initialized, with 30 s
                // as its spacing value.
                initializeAdUnits(adUnitToInitialize, 30)
            }
        }
    }
}
