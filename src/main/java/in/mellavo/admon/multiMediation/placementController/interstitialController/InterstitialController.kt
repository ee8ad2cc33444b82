/*
 * Manages interstitial ad units: it decides which ones to initialize, retry, show and recycle,
 * working between the decision maker's interstitial model and an InterstitialCaching
 * configuration. initialize() must run first. It loads the caching configuration for the current
 * variant, initializes the model, then initializes ad units one at a time with memory waits and
 * delays. Load callbacks update a per-unit retry count and bucket index, and these set an
 * exponential retry delay. Show requests try the back-to-back controller, then possibly
 * default-unit ads, then loaded units by descending cpm. After an ad is hidden, a background pass
 * may destroy and reload one low-cpm unit. The caching-enabled flag switches most paths between
 * the configured unit list and a single default unit.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.placementController.backToBack.BackToBackAdMultiController
import `in`.mellavo.admon.multiMediation.placementController.backToBackController.BackToBackAdMultiInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.delay

/**
 * Implements the back-to-back callback interface so the controller built below, which receives
 * this instance, can report display, failure and hide events back here.
 */
class InterstitialController(val decisionMaker: MultiMediationDecisionMaker) :
    BackToBackAdMultiInterface {
    private val interstitialCaching: InterstitialCaching = InterstitialCaching()
    /**
     * Stays 0 until updateVariant runs. initialize passes it to loadInterstitialCaching only once,
     * so updateVariant has to run before initialize for the variant to shape the caching
     * configuration.
     */
    private var interstitialVariant: Int = 0
    /**
     * Set before any suspending call, so a repeat call made while the first is still suspended in
     * unit initialization returns at once.
     */
    private var isInitialized: Boolean = false

    /**
     * showAnyAdAvailable asks this controller first and only falls back to single-ad showing when
     * it declines.
     */
    internal val backToBackMultiController =
        BackToBackAdMultiController(this, 1, 8)

    /**
     * Returns the cpm unchanged, so units of ad type 3 rank in sortedAdUnitNames by plain cpm like
     * every other unit.
     */
    private fun getRvInItAdjustedCpm(adUnit: AdUnit): Double {
        return adUnit.cpm
    }

    /**
     * Works through the list in order. Ad type 1 goes to the model's initAdUnit, type 3 is
     * skipped, and any other type counts as a failed init. Each successful init is followed by a
     * delay of timeToInit seconds, so three successes with timeToInit 30 add 90 s of waiting.
     */
    private suspend fun initializeAdUnits(
        adUnitsToInit: List<String>,
        timeToInit: Int
    ) {
        Logger.d("MultiMediation:", "interstitialController: initializing interstitial adUnits.")
        if (adUnitsToInit.isEmpty()) {
            Logger.d("MultiMediation:", "interstitialController: adUnits empty, returning. ")
            return
        }
        Logger.d("MultiMediation:", "interstitialController: starting adUnit initialization")
        adUnitsToInit.forEachIndexed { index, adUnitName ->
            if (index != 0)
                // Skipped for the first unit. Every later unit first waits for minimum free
                // memory, with timeToInit passed as the wait parameter.
                MediationUtil.waitForMinMemoryAvailable(timeToInit)
            Logger.d("MultiMediation:", "interstitialController: initializing adUnit: $adUnitName")
            val adType = MediationUtil.getAdTypeForAdUnitName(adUnitName)
            val initStatus = when (adType) {
                1 -> {
                    decisionMaker.interstitialModel.initAdUnit(adUnitName, timeToInit)
                }
                3 -> {
                    // Ends only this lambda call, so the unit is skipped without a log or delay
                    // and the loop moves on to the next name.
                    return@forEachIndexed
                }
                else -> {
                    false
                }
            }
            Logger.d(
                "MultiMediation:",
                "interstitialController: InitStatus: $adUnitName::$initStatus"
            )
            if (initStatus) {
                delay(1000L * timeToInit)
            }
        }
    }

    /**
     * An index of -1 uses the retry count as the exponent. An index at or above the retry count
     * keeps the retry count, or uses 0 when the immediate-reload switch is on. A lower index uses
     * retryCount minus index. The delay is 2^min(6, exponent) seconds: retry count 3 with index 1
     * gives 4 s, with index -1 gives 8 s, and retry count 10 caps at 64 s.
     */
    private fun scheduleAdUnitReload(adUnitIt: AdUnitIt,index:Int) {
        var reloadExponent = adUnitIt.reloadBucketRetryCount
		if(index!=-1)
		{
			if(index>=adUnitIt.reloadBucketRetryCount)
			{
				if(interstitialCaching.getImmediateReloadSwitch())
					reloadExponent = 0//immediate reload
			}
			else
			{
				reloadExponent = adUnitIt.reloadBucketRetryCount - index
			}
		}
        var scheduleTime = 2.0.pow(min(6,reloadExponent))
        val adUnitName = adUnitIt.name
        // Runs detached, so the failure callback returns at once. The reload goes through the
        // model's floor calculation, labelled "retry_request".
        ExecutorUtil.launchDefault {
            delay(scheduleTime.toLong() * 1000)
            decisionMaker.interstitialModel.calculateFloorAndLoad(
                adUnitName,
                "retry_request"
            )
        }
    }

    val cachingInstance get() = interstitialCaching

    /**
     * Recomputed on every read: takes the eligible names, drops any that have no ad unit or are
     * not loaded, then sorts by cpm, highest first. Eligible [A, B, C] with B unloaded, A at cpm 2
     * and C at cpm 5 gives [C, A]. Ties keep the eligible-list order because the sort is stable.
     */
    val sortedAdUnitNames: List<String>
        get() {
            val adUnitNames = eligibleAdUnits

            // Mutating here touches only this read's list, because eligibleAdUnits builds a new
            // list each time it is read.
            adUnitNames.removeAll {
                val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)
                adUnit == null || !adUnit.loaded
            }
            adUnitNames.sortByDescending {
                val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)
                if (adUnit == null) 0.0
                else {
                    if (adUnit.mediationAdType == 3)
                        getRvInItAdjustedCpm(adUnit)
                    else adUnit.cpm
                }
            }
            return adUnitNames
        }

    val isInterstitialCachingEnabled: Boolean
        get() {
            return interstitialCaching.interstitialCachingEnabled
        }

    val admobDefaultShowMultiplier: Double
        get() = interstitialCaching.getAdmobDefaultShowMultiplier()

    /**
     * With caching disabled, the list holds just the default unit name for ad type 1. Otherwise it
     * is a mutable copy of the configured init list.
     */
    val eligibleAdUnits: MutableList<String>
        get() {
            return if (!interstitialCaching.interstitialCachingEnabled) {
                mutableListOf(
                    MultiMediationEligibility.instance.getDefaultAdUnitName(
                        1
                    )
                )
            } else
                interstitialCaching.getAdUnitsToInit().toMutableList()
        }

    val variant: Int get() = interstitialVariant

    /**
     * True exactly when sortedAdUnitNames holds at least one loaded eligible unit.
     */
    fun isAnyAdAvailable(checkForLowBrr: Boolean): Boolean {
        Logger.d(
            "MultiMediation:",
            "interstitialController: loadedAdUnits:" + sortedAdUnitNames
        )
        if (sortedAdUnitNames.isNotEmpty()) {
            return true
        }
        return false
    }

    suspend fun initialize() {
        if (isInitialized)
            return

        isInitialized = true

        Logger.d("MultiMediation:", "interstitialController: controller initialize")
        // Must come first, because the caching-enabled flag, the init list and the init time read
        // below all come from this loaded configuration.
        interstitialCaching.loadInterstitialCaching(interstitialVariant)
        Logger.d("MultiMediation:", "interstitialController: initializing adModel")
        decisionMaker.interstitialModel.initialize()
        if (interstitialCaching.interstitialCachingEnabled) {
            initializeAdUnits(
                interstitialCaching.getAdUnitsToInit(),
                interstitialCaching.getTimeToInitialize()
            )
        } else {
            // With caching off, only the default ad type 1 unit is initialized, using a fixed
            // timeToInit of 30.
            initializeAdUnits(
                mutableListOf(
                    MultiMediationEligibility.instance.getDefaultAdUnitName(1)
                ), 30
            )
        }
    }

    /**
     * A successful load clears the retry count, so the next failure starts again from a short
     * backoff. The cast throws if the unit is some other AdUnit subtype.
     */
    fun onAdLoaded(adUnitName: String) {
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
        if(adUnit==null)
            return
        (adUnit as AdUnitIt).resetReloadBucketRetryCount()
    }

    /**
     * With caching on, the reload-cap pair is chosen by how many units are currently loaded. Its
     * first value is passed as the scheduling index and its second as the bucket index. With
     * caching off, the retry count is bumped and the delay depends on it alone, through the -1
     * index.
     */
    fun onAdLoadFailed(adUnitName: String) {
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
        if(adUnit==null)
            return
        adUnit as AdUnitIt
        if(interstitialCaching.interstitialCachingEnabled)
        {
            val reloadCapDetails= getBucketReloadCapValueIndex(decisionMaker.interstitialModel.getNumberOfLoadedAdUnits())

            Logger.d("MultiMediation:", "interstitialController: onAdLoadFailed: currentBucketReloadCap: ${reloadCapDetails.first}")
            // When the second value is -1, a reload is scheduled without changing the retry count
            // or the stored bucket index.
            if(reloadCapDetails.second.toInt()==-1)
            {
                Logger.d("MultiMediation:", "interstitialController: onAdLoadFailed: error in getting reloadCpm, scheduling exponential retry")
                scheduleAdUnitReload(adUnit,reloadCapDetails.first.toInt())
            }
            else
            {
                // A change of bucket since the last failure resets the retry count before the
                // increment below, so the backoff restarts for the new bucket.
                if(reloadCapDetails.second.toInt()!=adUnit.loadBucketIndex)
                {
                    Logger.d("MultiMediation:", "interstitialController: onAdLoadFailed: reloadCapIndex has changed, resetting retry attempt:")
                    adUnit.resetReloadBucketRetryCount()
                }
                adUnit.loadBucketIndex = reloadCapDetails.second.toInt()
                adUnit.incReloadBucketRetryCount()
                scheduleAdUnitReload(adUnit,reloadCapDetails.first.toInt())
            }
        }
        else
        {
            Logger.d("MultiMediation:", "interstitialController: caching disabled, scheduling exponential retry")
            adUnit.incReloadBucketRetryCount()
            scheduleAdUnitReload(adUnit,-1)
        }
    }

    override fun onAdDisplayFailed(adUnitName: String, error: String) {
        AdmonMediation.instance.mediationListeners?.onInterstitialAdDisplayFailed(error)
    }

    override fun onAdDisplayed(adUnitName: String) {
        Logger.d("MultiMediation:", "interstitialController: onAdDisplayed received for $adUnitName")
        // Records "IT" in mediationData.screenAfterAppPause before listeners are told the ad was
        // displayed.
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "IT"

        AdmonMediation.instance.mediationListeners?.onInterstitialAdDisplayed()
    }

    /**
     * Listeners hear about the hide and the close time is stored first. The low-cpm check then
     * runs in the background, so this callback does not wait for any destroy or reload.
     */
    override fun onAdHidden(adUnitName: String) {
        AdmonMediation.instance.mediationListeners?.onInterstitialAdHidden()
        Logger.d("MultiMediation:", "interstitialController: onAdHidden received for $adUnitName")
        AdmonMediation.instance.applicationData.setLastInterstitialCloseTime()
        ExecutorUtil.launchDefault {
            checkAndDestroyLowestCpmAd()
        }
    }

    // Destroys and reloads at most one cached ad unit whose cpm falls below the historic-average threshold.
    internal suspend fun checkAndDestroyLowestCpmAd() {
        Logger.d(
            "MultiMediation:",
            "interstitialController: checkAndDestroyLowestCpmAd 1"
        )
        if (!interstitialCaching.interstitialCachingEnabled) {
            return
        }

        Logger.d(
            "MultiMediation:",
            "interstitialController: checkAndDestroyLowestCpmAd 2"
        )
        // Both the caching flag and the reload flag must be on for a unit to be destroyed.
        if (!interstitialCaching.getReloadAdUnitFlag()) {
            return
        }
        Logger.d(
            "MultiMediation:",
            "interstitialController: checkAndDestroyLowestCpmAd 3"
        )
        // Candidates are the model's sorted interstitial units, minus any whose mediationSource is
        // 3. Names with no ad unit stay in the list and are skipped later by the loop.
        val adUnitNames = decisionMaker.interstitialModel.getSortedInterstitialAdUnits().toMutableList()

        adUnitNames.removeAll {
            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)
            adUnit != null && adUnit.mediationSource == 3
        }
        Logger.d(
            "MultiMediation:",
            "interstitialController: checkAndDestroyLowestCpmAd 4: $adUnitNames"
        )

        if (adUnitNames.isEmpty())
            return

        // The highest cpm comes from the eligible loaded list, which is a different list from the
        // candidates above. Both lists must be non-empty.
        val sortedAdUnitNames = sortedAdUnitNames

        if (sortedAdUnitNames.isEmpty())
            return

        val highestAdUnitName = sortedAdUnitNames[0]
        val highestAdUnitCpm = decisionMaker.getAdUnitForAdUnitName(highestAdUnitName)?.cpm ?: 0.0
        val historicCpm = decisionMaker.interstitialModel.getAvgHistoricCpm()
        val defaultHistoricCpm = decisionMaker.interstitialModel.getAvgHistoricCpm(5)

        Logger.d(
            "MultiMediation:",
            "interstitialController: checkAndDestroyLowestCpmAd 5: $historicCpm, $defaultHistoricCpm, $highestAdUnitCpm"
        )
        // A zero historic average ends the pass, since every threshold below is a multiple of it.
        if (historicCpm == 0.0) {
            return
        }
        // Reversing makes the loop start from the last entry of the model's list, and the first
        // match ends it.
        adUnitNames.reverse()

        for (adUnitName in adUnitNames) {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: continue
            // A unit with mediationSource 5 and cpm 0.0 is judged only against the default
            // historic average and is never checked against the general threshold. With
            // defaultHistoricCpm 1.0, a destroy multiplier of 1.5 and a highest cpm of 2.0, the
            // test 2.0 ≥ 1.5 passes and the unit is destroyed.
            if (adUnit.mediationSource == 5) {
                if (adUnit.cpm == 0.0) {
                    if (defaultHistoricCpm == 0.0)
                        continue
                    if (highestAdUnitCpm >= defaultHistoricCpm * interstitialCaching.getAdmobDefaultDestroyMultiplier()) {
                        Logger.d(
                            "MultiMediation:",
                            "interstitialController: checkAndDestroyLowestCpmAd 6: destroying ${adUnit.name}"
                        )
                        destroyAndReloadAdUnit(adUnit, "ADMOB_DEFAULT_DESTROY")
                        break
                    }
                    continue
                }
            }

            // With historicCpm 2.0 and a threshold of 0.5, any unit whose cpm is below 1.0 is
            // destroyed.
            if (adUnit.cpm < historicCpm * interstitialCaching.getReloadCpmThreshold()) {
                Logger.d(
                    "MultiMediation:",
                    "interstitialController: checkAndDestroyLowestCpmAd 7: destroying ${adUnit.name}"
                )
                destroyAndReloadAdUnit(adUnit, "IT_THRESHOLD_HIGHER")
                break
            }
        }
    }

    /**
     * The unit is marked unloaded first, so sortedAdUnitNames drops it at once. The destroy is
     * tracked with the reason, and only ad type 1 units are reloaded, with the reason used as the
     * load label.
     */
    suspend fun destroyAndReloadAdUnit(adUnit: AdUnit, reason: String) {
        adUnit.loaded = false
        adUnit.revenue = 0.0
        AdmonMediation.instance.featureController.unifiedTracking.destroyTracking(
            adUnit,
            "multiMediationItCaching", reason, 1
        )

        if (adUnit.mediationAdType == 1) {
            decisionMaker.interstitialModel.calculateFloorAndLoad(
                adUnit.name,
                reason
            )
        }
    }

    suspend fun showAnyAdAvailable(): Boolean {
        // A back-to-back sequence takes priority, and starting one counts as a successful show.
        if (backToBackMultiController.showAnyAdAvailable()) {
            Logger.d("MultiMediation:", "interstitialController: back-to-back sequence started")
            return true
        }
        val sortedAdUnitNames = sortedAdUnitNames
        if (sortedAdUnitNames.isEmpty()) {
            return false
        }
        var showStatus = false
        val admobDefaultAdUnits = decisionMaker.interstitialModel.getAdmobDefaultLoadedAdUnits()
        Logger.d(
            "MultiMediation:",
            "interstitialController: admobDefaultAdUnits:" + admobDefaultAdUnits
        )
        if (admobDefaultAdUnits.isNotEmpty()) {
            val historicCpm = decisionMaker.interstitialModel.getAvgHistoricCpm()
            val defaultShowMultiplier = interstitialCaching.getAdmobDefaultShowMultiplier()
            val highestLoadedAdCpm =
                decisionMaker.getAdUnitForAdUnitName(sortedAdUnitNames[0])?.cpm ?: 0.0
            Logger.d(
                "MultiMediation:",
                "interstitialController: historicAvg:" + historicCpm + ", defaultShowMultiplier:" + defaultShowMultiplier + ", highestLoadedAdCpm: " + highestLoadedAdCpm
            )
            // Default-unit ads go first when the historic average times the show multiplier
            // reaches the best loaded cpm. For example, 1.0 × 1.2 = 1.2 ≥ 1.1 tries defaults
            // first. If none of them shows, the sorted list is tried next.
            if (historicCpm * defaultShowMultiplier >= highestLoadedAdCpm) {
                for (it in admobDefaultAdUnits) {
                    Logger.d(
                        "MultiMediation:",
                        "interstitialController: sending showCall default: ${it}"
                    )
                    if (MultiMediationDecisionMaker.instance.checkAndShowAd(it, 1)) {
                        showStatus = true
                        break
                    }
                }
            }
        }
        if (showStatus == false) {
            Logger.d("MultiMediation:", "interstitialController: sending showCall: $sortedAdUnitNames")
            for (it in sortedAdUnitNames) {
                Logger.d(
                    "MultiMediation:",
                    "interstitialController: sending showCall Normal: ${it}"
                )
                // Units are tried in cpm order, and the first one that checkAndShowAd accepts ends
                // the loop.
                if(MultiMediationDecisionMaker.instance.checkAndShowAd(it, 1)) {
                    showStatus = true
                    break
                }
            }
        }
        Logger.d("MultiMediation:", "interstitialController: showStatus: $showStatus")
        return showStatus
    }

    fun setTimeForNextInterstitial(timeInSeconds: String) {

    }

    /**
     * Reads the experiment variant from config. Once initialize has run, a new value changes only
     * what the variant getter returns.
     */
    fun updateVariant() {
        interstitialVariant =
            AdmonMediation.instance.admonConfig
                .getExperimentVariant("admon_multi_mediation_inter_psg")
        Logger.d(
            "MultiMediation:",
            "interstitialController: interstitial variant is: " + interstitialVariant
        )
    }

    fun updateUserCoolDownTimeNative(userCooldownTime: String) {

    }

    fun checkAndScheduleNextItCall(excludeDefault: Boolean) {
    }

    fun sendITAvailableTrackingNative(puzzleType: String, userCooldownTime: String, puzzleClearTime: String) {

    }

    fun sendITGameViewRequestTrackingNative(puzzleType: String) {

    }

    /**
     * With caching disabled, the multiplier is a neutral 1.0.
     */
    fun getAdmobFloorFixMultiplier(calledCount: Int, variantTrackOnly: Boolean): Double {
        return if (isInterstitialCachingEnabled) interstitialCaching.getAdmobFloorFixMultiplier(
            calledCount,
            variantTrackOnly
        ) else 1.0
    }

    fun getFloorMultipliers(adType: Int) = interstitialCaching.getBucketFloorMultiplier(adType)

    /**
     * onAdLoadFailed reads the first value as the scheduling index and the second as the bucket
     * index.
     */
    fun getBucketReloadCapValueIndex(numLoadedAdUnits: Int): Pair<Int,Int>
    {
        return interstitialCaching.getBucketReloadCapValueIndex(numLoadedAdUnits)
    }

    /**
     * Unlike the onAdHidden path, this runs the check in the caller's coroutine and finishes
     * before returning.
     */
    suspend fun checkAndDestroyLowestCpmInterstitialAd()
    {
        checkAndDestroyLowestCpmAd()
    }

    /**
     * Produces the same lists as eligibleAdUnits, exposed as a read-only type.
     */
    fun getEligibleAdUnitNames(): List<String> {
        return if (!interstitialCaching.interstitialCachingEnabled) {
            mutableListOf(
                MultiMediationEligibility.instance.getDefaultAdUnitName(
                    1
                )
            )
        } else
            interstitialCaching.getAdUnitsToInit().toMutableList()
    }

    /**
     * Cpm of the top entry in sortedAdUnitNames. The result is 0.0 when nothing is loaded or the
     * unit lookup fails.
     */
    fun getMaxItPlacementCpm(): Double {
        return if(sortedAdUnitNames.isNotEmpty())
        {
            val adUnitName = sortedAdUnitNames[0]
        decisionMaker.getAdUnitForAdUnitName(adUnitName)?.cpm?:0.0
        }
        else
            0.0
    }
}
