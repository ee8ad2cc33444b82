/*
 * Closes a showing interstitial, rewarded or mid puzzle ad after a delay set per ad kind, but only
 * once a grant condition has also been met. initialize loads runtime strings from admonConfig,
 * picking one of two sets per ad kind by experiment variant. It then runs each kind's eligibility
 * checks and resolves that kind's delays by cohort bucket, before calling
 * forceCloseConfig.initialize. onAdDisplayed schedules a grant job for rewarded ads and a
 * force-close job; those jobs and onUserRewarded all lead into closeCurrentAd, which acts only
 * when both flags are set. onAppResume cancels the jobs and clears the per-ad flags, and
 * onAdHidden clears the close result and the stored ad unit.
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Locale
import kotlinx.coroutines.Job

class ForceClose : FeatureInterface {
    /**
     * Holds the parsed runtime per ad kind: switches, payer flags, cohort buckets, delay lists and
     * enabled-network strings, all read by the eligibility and session steps.
     */
    private val forceCloseRuntime = ForceCloseRuntime()
    private val forceCloseConfig = ForceCloseConfig()
    /**
     * Set only when a rewarded ad is displayed; onAppResume cancels it if still active and nulls
     * it.
     */
    private var runningAdGrantJob: Job? = null
    private var runningForceCloseJob: Job? = null
    /**
     * Results of the runtime loaders in loadRuntime; updateEligibility runs a kind's eligibility
     * checks only when its status is true.
     */
    private var itRuntimeStatus: Boolean = false
    private var rvRuntimeStatus: Boolean = false
    private var midItRuntimeStatus: Boolean = false
    /**
     * Once true, closeCurrentAd returns early for the rest of the ad; only onAppResume clears it.
     */
    private var isAdClicked = false
    /**
     * Set by the force-close job; closeCurrentAd needs it and isGrantApproved both true, and
     * clears both after closing.
     */
    private var isForceCloseTimeReached: Boolean = false
    private var isGrantApproved: Boolean = false
    /**
     * Set at display time and used only to log the elapsed time when an ad is closed.
     */
    private var timeStampAfterAdStarted: Long = -1L
    /**
     * Delay in seconds for the current ad; -1 before any display and also when the placement gets
     * no delay, in which case no close job is scheduled.
     */
    private var forceCloseTime: Int = -1
    /**
     * True from a force close until onAdHidden resets it.
     */
    private var didForceCloseAd: Boolean = false
    // Track which AdUnit was force closed for tracking purposes
    private var forceCloseAdUnit: AdUnit? = null

    /**
     * Returns the delay computed at the last display, so it can still hold a previous ad's value;
     * it is -1 before any display.
     */
    fun getForceCloseTime(): Int {
        return forceCloseTime
    }

    /**
     * Called by the grant job, the force-close job and onUserRewarded, so whichever call comes
     * last with both flags set does the close. Example: a rewarded ad with a 10 s delay sets
     * time-reached at 10 s but returns because grant is still false; at 15 s the grant job sets
     * grant and the ad closes.
     */
    private fun closeCurrentAd() {
        Logger.d(
            "Feature:",
            "ForceClose: closing current ad " +
                    "isAdClicked - $isAdClicked " +
                    "isAppPause - ${AdmonMediation.instance.applicationData.appPause} " +
                    "grantApproved - $isGrantApproved " +
                    "onForceCloseTimeReached - $isForceCloseTimeReached"
        )
        if (isAdClicked) {
            return
        }
        // On Android the ad is closed only while the app is paused; on other platforms this check
        // is skipped.
        if (MediationUtil.isAndroid() && !AdmonMediation.instance.applicationData.appPause) {
            return
        }
        if (!isGrantApproved || !isForceCloseTimeReached) {
            return
        }
        Logger.d(
            "Feature:",
            "ForceClose: ad force closed at " + (MediationUtil.getCurrentTimestamp() - timeStampAfterAdStarted) + "s"
        )
        // Both flags are cleared after the close, so a later job or reward call returns at the
        // flag check and cannot close a second time.
        AdmonMediation.instance.featureController.featurePlatform.forceCloseAd()
        didForceCloseAd = true
        isGrantApproved = false
        isForceCloseTimeReached = false
    }

    /**
     * Maps the placement type to a delay in seconds, using values resolved by updateSessionValues;
     * any type other than 1, 3, 5 or 10 gets -1.
     */
    private fun forceCloseTimeBasedOnPlacement(
        adPlacementAsGameStateValue: Int,
        inAdPlacementType: Int,
        rvInIt: Boolean,
        rvAsMidIt: Boolean,
        fromInactivityAd: Boolean
    ): Int {
        when (inAdPlacementType) {
            // interstitial
            1 -> {
                // An interstitial shown in rewarded game state uses its own delay list instead of
                // the plain interstitial one.
                if (rvInIt) {
                    return rvInItForceCloseTime
                }
                return itForceCloseTime
            }

            // rewarded video
            3 -> {
                return rvForceCloseTime
            }

            // mid puzzle ads
            5 -> {
                // A stored value of -1 for the rewarded-as-mid-puzzle delay falls back to the
                // plain mid puzzle delay.
                if (rvAsMidIt && rvInMidItForceCloseTime != -1) {
                    return rvInMidItForceCloseTime
                }
                return midItForceCloseTime
            }

            // ads on inactivity
            10 -> {
                // Delays for inactivity ads come from the adsOnInactivity feature, keyed by the
                // game state value.
                return AdmonMediation.instance.featureController.adsOnInactivity.getForceCloseTime(
                    adPlacementAsGameStateValue
                )
            }

            else -> return -1
        }
    }

    fun didForceCloseAd(): Boolean {
        return this.didForceCloseAd
    }

    /**
     * Read live from the runtime each time, not cached in this class.
     */
    val rvShownAsMidPuzzleFlag: Boolean
        get() = forceCloseRuntime.getShowRvAsMidPuzzleAd()

    /**
     * These three flags are only ever set to true, by the matching eligibility method; any one of
     * them counts as the feature being started.
     */
    private var isItFeatureEnabled: Boolean = false

    private var isRvFeatureEnabled: Boolean = false

    private var isMidItFeatureEnabled: Boolean = false

    /**
     * Delays stay 0 for kinds that are not enabled, but shouldCloseAd rejects those kinds before
     * these values are read.
     */
    private var itForceCloseTime: Int = 0

    private var rvForceCloseTime: Int = 0

    private var midItForceCloseTime: Int = 0

    private var rvInItForceCloseTime: Int = 0

    private var rvInMidItForceCloseTime: Int = 0

    /**
     * Gates onAdClicked and onUserRewarded; true when any one of the three kinds passed
     * eligibility.
     */
    private fun isFeatureStarted(): Boolean {
        return isItFeatureEnabled || isRvFeatureEnabled || isMidItFeatureEnabled
    }

    /**
     * A kind qualifies when it is enabled and either its runtime network string equals "all" (any
     * case, so "ALL" matches every network) or the network name is in that kind's JSON list.
     * Inactivity ads skip both checks, and unknown types are rejected.
     */
    private fun shouldCloseAd(inAdPlacementType: Int, networkName: String): Boolean {
        return when (inAdPlacementType) {
            // rewarded video
            3 -> {
                isRvFeatureEnabled && (forceCloseRuntime.getRvEnabledNetworks()
                    .equals("all", ignoreCase = true) || forceCloseConfig.getRvEnabledNetworkFromJson()
                    .contains(networkName))
            }

            // interstitial
            1 -> {
                isItFeatureEnabled && (forceCloseRuntime.getItEnabledNetworks()
                    .equals("all", ignoreCase = true) || forceCloseConfig.getItEnabledNetworkFromJson()
                    .contains(networkName))
            }

            // mid puzzle ads
            5 -> {
                isMidItFeatureEnabled && (forceCloseRuntime.getMidItEnabledNetworks()
                    .equals("all", ignoreCase = true) || forceCloseConfig.getMidItEnabledNetworkFromJson()
                    .contains(networkName))
            }

            // ads on inactivity
            10 -> true
            else -> false
        }
    }

    /**
     * Uses the cohort bucket index to pick an entry from the delay list; the eligibility checks
     * require the bucket list and each delay list to have equal sizes, so the slots line up.
     */
    private fun updateForceCloseTime(cohortsFromApi: List<Int>, forceCloseTimesFromApi: List<Int>): Int {
        return forceCloseTimesFromApi[FeatureUtil.getCohortBucketIndex(cohortsFromApi)]
    }

    /**
     * Every check runs even after one fails, so all failing reasons are reported together.
     * Example: a disabled switch plus excluded payers gives state "ad_switch@payer_flag@" and two
     * matching detail entries.
     */
    private fun updateItEligibility() {
        var eligibility = true
        val featureEligibilityState = StringBuilder()
        val featureEligibilityDetails = StringBuilder()

        val validAdPlacementVariant =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_force_close_x_button")
        // Any non-zero variant of this experiment turns off this version for interstitials.
        if (validAdPlacementVariant != 0) {
            featureEligibilityState.append("feature_override@")
            featureEligibilityDetails.append(validAdPlacementVariant.toString() + "@")
            eligibility = false
            Logger.d("Feature:", "ForceCloseV2: force close v1 is stopped")
        }

        if (!forceCloseRuntime.getItSwitch()) {
            eligibility = false
            Logger.d("Feature:", "forceCloseV1: IT switch disabled")
            featureEligibilityState.append("ad_switch@")
            featureEligibilityDetails.append(forceCloseRuntime.getItSwitch().toString() + "@")
        }

        if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.getItPayerFlag())) {
            Logger.d(
                "Feature:",
                "forceCloseV1: IT payer flag" + forceCloseRuntime.getItPayerFlag() + ": payers excluded"
            )
            eligibility = false
            featureEligibilityState.append("payer_flag@")
            featureEligibilityDetails.append(AdmonMediation.instance.applicationData.payerStatus.toString() + "@")
        }

        // The bucket list must match each delay list in size. Example: 3 buckets and 2 delays adds
        // "3_2@" to the details and disables the kind.
        if (forceCloseRuntime.getItCohortBucket().size != forceCloseRuntime.getItForceCloseTime().size) {
            eligibility = false
            featureEligibilityState.append("feature_runtime@")
            featureEligibilityDetails.append(
                forceCloseRuntime.getItCohortBucket().size.toString() + "_" + forceCloseRuntime.getItForceCloseTime().size + "@"
            )
        }

        if (forceCloseRuntime.getItCohortBucket().size != forceCloseRuntime.getForceCloseRvInItTime().size) {
            eligibility = false
            featureEligibilityState.append("feature_runtime@")
            featureEligibilityDetails.append(
                forceCloseRuntime.getItCohortBucket().size.toString() + "_" + forceCloseRuntime.getForceCloseRvInItTime().size + "@"
            )
        }

        // Health is reported whether the kind passes or fails, before the enabled flag is set.
        FeatureHealth.checkEligibility(
            "ForceCloseIT",
            eligibility,
            featureEligibilityState.toString(),
            featureEligibilityDetails.toString()
        )

        if (!eligibility) {
            Logger.d("Feature:", "ForceCloseV1: IT: feature disabled for user")
            return
        }

        isItFeatureEnabled = true
        Logger.d("Feature:", "ForceClose: interstitial: feature enabled")
    }

    /**
     * Same checks as the interstitial path, using the mid puzzle runtime values and its own
     * experiment key.
     */
    private fun updateMidItEligibility() {
        var eligibility = true
        val featureEligibilityState = StringBuilder()
        val featureEligibilityDetails = StringBuilder()

        val mpa: String = "admon_mid_puzzle_it"
        val validInterstitialVariant = AdmonMediation.instance.admonConfig.getExperimentVariant(mpa)
        if (validInterstitialVariant != 0) {
            featureEligibilityState.append("feature_override@")
            featureEligibilityDetails.append(validInterstitialVariant.toString() + "@")
            eligibility = false
            Logger.d("Feature:", "ForceCloseV2: force close v1 is stopped")
        }

        if (!forceCloseRuntime.getMidItSwitch()) {
            eligibility = false
            featureEligibilityState.append("ad_switch@")
            featureEligibilityDetails.append(forceCloseRuntime.getMidItSwitch().toString() + "@")
        }

        if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.getMidItPayerFlag())) {
            eligibility = false
            featureEligibilityState.append("payer_flag@")
            featureEligibilityDetails.append(
                AdmonMediation.instance.applicationData.payerStatus.toString() + "@"
            )
        }

        if (forceCloseRuntime.getMidItCohortBucket().size != forceCloseRuntime.getMidItForceCloseTime().size) {
            eligibility = false
            featureEligibilityState.append("feature_runtime@")
            featureEligibilityDetails.append(
                forceCloseRuntime.getMidItCohortBucket().size.toString() + "_" + forceCloseRuntime.getMidItForceCloseTime().size + "@"
            )
        }

        // The rewarded-in-mid-puzzle delay list must also match the mid puzzle buckets, since
        // updateSessionValues indexes it with the same bucket index.
        if (forceCloseRuntime.getMidItCohortBucket().size != forceCloseRuntime.getForceCloseRvInMidItTime().size) {
            eligibility = false
            featureEligibilityState.append("feature_runtime@")
            featureEligibilityDetails.append(
                forceCloseRuntime.getMidItCohortBucket().size.toString() + "_" + forceCloseRuntime.getForceCloseRvInMidItTime().size + "@"
            )
        }

        FeatureHealth.checkEligibility(
            "ForceCloseMP",
            eligibility,
            featureEligibilityState.toString(),
            featureEligibilityDetails.toString()
        )

        if (!eligibility) {
            return
        }

        isMidItFeatureEnabled = true
        Logger.d("Feature:", "ForceClose: midPuzzleAds: feature enabled")
    }

    /**
     * Unlike the other two kinds, only one size check is needed here, because rewarded ads have a
     * single delay list.
     */
    private fun updateRvEligibility() {
        var eligibility = true
        val featureEligibilityState = StringBuilder()
        val featureEligibilityDetails = StringBuilder()

        val validVideoVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_force_close_x_button")
        if (validVideoVariant != 0) {
            featureEligibilityState.append("feature_override@")
            featureEligibilityDetails.append(validVideoVariant.toString() + "@")
            eligibility = false
            Logger.d("Feature:", "ForceCloseV2: force close v1 is stopped")
        }

        if (!forceCloseRuntime.getRvSwitch()) {
            eligibility = false
            Logger.d("Feature:", "forceCloseV1: RV switch disabled")
            featureEligibilityState.append("ad_switch@")
            featureEligibilityDetails.append(forceCloseRuntime.getRvSwitch().toString() + "@")
        }
        if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.getRvPayerFlag())) {
            Logger.d(
                "Feature:",
                "forceCloseV1: RV payer flag" + forceCloseRuntime.getRvPayerFlag() + ": payers excluded"
            )
            eligibility = false
            featureEligibilityState.append("payer_flag@")
            featureEligibilityDetails.append(AdmonMediation.instance.applicationData.payerStatus.toString() + "@")
        }

        if (forceCloseRuntime.getRvCohortBucket().size != forceCloseRuntime.getRvForceCloseTime().size) {
            eligibility = false
            featureEligibilityState.append("feature_runtime@")
            featureEligibilityDetails.append(
                forceCloseRuntime.getRvCohortBucket().size
                    .toString() + "_" + forceCloseRuntime.getRvForceCloseTime().size + "@"
            )
        }

        FeatureHealth.checkEligibility(
            "ForceCloseRV",
            eligibility,
            featureEligibilityState.toString(),
            featureEligibilityDetails.toString()
        )

        if (!eligibility) {
            Logger.d("Feature:", "ForceCloseV1: RV: feature disabled for user")
            return
        }

        isRvFeatureEnabled = true
        Logger.d("Feature:", "ForceClose: video: feature enabled")
    }

    /**
     * Must run after updateEligibility: the enabled flags gate each block, and the size checks
     * there keep the shared bucket index valid for both lists.
     */
    private fun updateSessionValues() {
        if (isItFeatureEnabled) {
            itForceCloseTime = updateForceCloseTime(
                forceCloseRuntime.getItCohortBucket(), forceCloseRuntime.getItForceCloseTime()
            )
            rvInItForceCloseTime = updateForceCloseTime(
                forceCloseRuntime.getItCohortBucket(), forceCloseRuntime.getForceCloseRvInItTime()
            )
        }

        if (isRvFeatureEnabled) {
            rvForceCloseTime = updateForceCloseTime(
                forceCloseRuntime.getRvCohortBucket(), forceCloseRuntime.getRvForceCloseTime()
            )
        }

        if (isMidItFeatureEnabled) {
            midItForceCloseTime = updateForceCloseTime(
                forceCloseRuntime.getMidItCohortBucket(), forceCloseRuntime.getMidItForceCloseTime()
            )
            rvInMidItForceCloseTime = updateForceCloseTime(
                forceCloseRuntime.getMidItCohortBucket(), forceCloseRuntime.getForceCloseRvInMidItTime()
            )
        }
    }

    /**
     * If no runtime loads, the method stops here, so every kind stays disabled and shouldCloseAd
     * rejects every type except 10.
     */
    override suspend fun initialize() {
        Logger.d("Feature:", "ForceClose: initialize")
        if (!loadRuntime()) {
            return
        }
        updateEligibility()
        updateSessionValues()
        forceCloseConfig.initialize()
    }

    /**
     * For each kind, both runtime sets must be valid strings; variant 1 selects set one, variant 2
     * selects set two, and any other variant passes an empty string to the loader. Returns true
     * when any kind loaded.
     */
    override fun loadRuntime(): Boolean {
        var validAdPlacementROS =
            AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_set1")
                .orEmpty()
        val validAdPlacementROM =
            AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_set2")
                .orEmpty()

        // check valid ROS and ROM
        val interstitialAdABKey: Int =
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_force_close")

        // When a set is invalid the loader is not called, so that kind's status stays false and it
        // is reported as an empty string.
        if (MediationUtil.isValidString(validAdPlacementROS) &&
            MediationUtil.isValidString(validAdPlacementROM)
        ) {
            validAdPlacementROS = when (interstitialAdABKey) {
                1 -> validAdPlacementROS
                2 -> validAdPlacementROM
                else -> ""
            }
            // Example: both strings valid and variant 2 loads the second interstitial set.
            itRuntimeStatus = forceCloseRuntime.loadItRuntime(validAdPlacementROS)
        } else {
            validAdPlacementROS = ""
        }

        var batteryAdValueStringSetOne =
            AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_w2e_set1").orEmpty()
        val batteryAdValueStringSetTwo =
            AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_w2e_set2")
                .orEmpty()
        if (MediationUtil.isValidString(batteryAdValueStringSetOne) &&
            MediationUtil.isValidString(batteryAdValueStringSetTwo)
        ) {
            val validVideoVariant =
                AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_force_close")
            batteryAdValueStringSetOne = when (validVideoVariant) {
                1 -> batteryAdValueStringSetOne
                2 -> batteryAdValueStringSetTwo
                else -> ""
            }

            // Rewarded ads follow their own experiment, not the interstitial variant.
            rvRuntimeStatus = forceCloseRuntime.loadRvRuntime(batteryAdValueStringSetOne)
        } else {
            batteryAdValueStringSetOne = ""
        }

        // mid puzzle ads follow the interstitial experiment variant
        var mpaSetOne =
            AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_mid_set1")
                .orEmpty()
        val mpaSetTwo =
            AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_mid_set2")
                .orEmpty()

        // Mid puzzle sets are chosen with the interstitial variant read above.
        if (MediationUtil.isValidString(mpaSetOne) && MediationUtil.isValidString(mpaSetTwo)) {
            mpaSetOne = when (interstitialAdABKey) {
                1 -> mpaSetOne
                2 -> mpaSetTwo
                else -> ""
            }
            midItRuntimeStatus = forceCloseRuntime.loadMidItRuntime(mpaSetOne)
        } else {
            mpaSetOne = ""
        }

        // The chosen strings are joined with "&&" in the order interstitial, rewarded, mid puzzle
        // for the health report.
        FeatureHealth.checkRuntime(
            "ForceClose",
            itRuntimeStatus || rvRuntimeStatus || midItRuntimeStatus,
            validAdPlacementROS + "&&" + batteryAdValueStringSetOne + "&&" + mpaSetOne,
            forceCloseRuntime.toString()
        )
        return itRuntimeStatus || rvRuntimeStatus || midItRuntimeStatus
    }

    /**
     * Ignored unless some kind is enabled.
     */
    fun onAdClicked() {
        if (!isFeatureStarted()) {
            return
        }
        isAdClicked = true
    }

    /**
     * Handles ad display events and initiates force-close logic for eligible ad types.
     *
     * @param inAdPlacementType The type of ad (IT, RV, MID_PUZZLES_ADS, etc.)
     * @param networkName The network that displays the ad
     * @param adPlacementAsGameStateValue The game state when ad was displayed
     * @param forceCloseAdUnit The AdUnit being displayed, kept for attempt tracking
     */
    fun onAdDisplayed(
        inAdPlacementType: Int, networkName: String, adPlacementAsGameStateValue: Int, forceCloseAdUnit: AdUnit? = null
    ) {
        // On iOS, networks on the constant list are never force closed; the name is lowercased and
        // sanitized before the lookup.
        if (MediationUtil.isIOS()) {
            val iosNetworksHardcodedOff = MediationConstants.FORCE_CLOSE_IOS_NETWORKS_HARDCODED_OFF
            if (iosNetworksHardcodedOff.contains(MediationUtil.sanitizeData(networkName.lowercase(Locale.ROOT)))) {
                Logger.d("Feature:", "ForceClose: networks is hardcoded off for force close $networkName")
                return
            }
        }

        // Store adUnit for tracking purposes
        this.forceCloseAdUnit = forceCloseAdUnit

        // 3 is the rewarded video state/type, 1 interstitial, 5 mid puzzle ads, 10 ads on inactivity
        val isRV = adPlacementAsGameStateValue == 3 && inAdPlacementType == 3
        // Game state 3 combined with the placement type picks the case; for example state 3 with
        // type 1 is a rewarded ad shown in an interstitial slot.
        val isRvInIt = adPlacementAsGameStateValue == 3 && inAdPlacementType == 1
        val isRvAsMPA = adPlacementAsGameStateValue == 3 && inAdPlacementType == 5
        val fromInactivityAd = inAdPlacementType == 10

        // Such cases proceed only when the runtime allows them; otherwise the method returns
        // before any flag or job is set.
        if (isRvInIt && !forceCloseRuntime.getForceCloseRvInIt()) {
            return
        }

        if (isRvAsMPA && !forceCloseRuntime.getShowRvAsMidPuzzleAd()) {
            return
        }

        // For an allowed kind, the network must also qualify before any timing state changes.
        val eligibleForForceClose = shouldCloseAd(inAdPlacementType, networkName)

        if (!eligibleForForceClose) {
            return
        }

        val adName = if (inAdPlacementType == 1) "IT" else "RV"

        Logger.d("Feature:", "ForceClose: Ad eligible for force close")
        Logger.d("Feature:", "ForceCloseV1:$adName ad display started")

        // Stored before the jobs are scheduled so the close log can report the elapsed time.
        timeStampAfterAdStarted = MediationUtil.getCurrentTimestamp()
        // Rewarded ads wait 15000 ms, which is 15 seconds at the same millisecond unit the close
        // delay uses, before grant is set, unless onUserRewarded grants it sooner; other kinds are
        // granted at once.
        if (isRV) {
            val tempFixedRvGrantTime = 15000L
            runningAdGrantJob = ExecutorUtil.scheduleTask({
                isGrantApproved = true
                closeCurrentAd()
            }, tempFixedRvGrantTime, { error ->
                Logger.e("Feature:", "Could not schedule grant approved from force close", error)
            })
        } else {
            isGrantApproved = true
        }

        forceCloseTime = forceCloseTimeBasedOnPlacement(
            adPlacementAsGameStateValue, inAdPlacementType, isRvInIt, isRvAsMPA, fromInactivityAd
        )

        // Returns without scheduling the close job; any grant job already scheduled keeps running,
        // but closeCurrentAd will not close without the time flag.
        if (forceCloseTime == -1) {
            Logger.d("Feature:", "ForceClose this gamePlacement is not eligible for ForceClose")
            return
        }

        Logger.d("Feature:", "ForceClose: closing ad in $forceCloseTime seconds")

        // The delay is turned from seconds into milliseconds; for example 20 becomes 20000.
        runningForceCloseJob = ExecutorUtil.scheduleTask({
            isForceCloseTimeReached = true
            closeCurrentAd()
        }, forceCloseTime * 1000L, { error ->
            Logger.e("Feature:", "Could not schedule force close of ad", error)
        })
    }

    /**
     * Ends the per-ad tracking state; trackForceCloseAttempt skips tracking after this.
     */
    fun onAdHidden() {
        didForceCloseAd = false
        forceCloseAdUnit = null
    }

    /**
     * Cancels whichever jobs are still active and clears the click, grant and time flags so the
     * next ad starts fresh; didForceCloseAd is left for onAdHidden.
     */
    fun onAppResume() {
        runningAdGrantJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }

        runningForceCloseJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
        runningAdGrantJob = null
        runningForceCloseJob = null
        isAdClicked = false
        isForceCloseTimeReached = false
        isGrantApproved = false
    }

    /**
     * Grants early when the reward arrives, but closeCurrentAd still needs the force-close time to
     * have been reached.
     */
    fun onUserRewarded() {
        // Returns only when the app is not paused and no kind is enabled; in every other case
        // grant is set.
        if (!AdmonMediation.instance.applicationData.appPause && !isFeatureStarted()) {
            return
        }
        isGrantApproved = true
        closeCurrentAd()
    }

    /**
     * Tracks a force close attempt for the ad unit stored when the ad was displayed.
     */
    fun trackForceCloseAttempt() {
        // Uses the ad unit stored at display time; it is null if none was passed or after
        // onAdHidden, and any exception is caught and logged.
        try {
            val adUnit = forceCloseAdUnit
            if (adUnit == null) {
                Logger.e("Feature:", "forceClose: trackForceCloseAttempt: adUnit is null, skipping tracking")
                return
            }

            AdmonMediation.instance.mediation.track(
                "ad_tracking_max",  // eventName
                MediationUtil.getNameForGamePlacement(adUnit.gamePlacement),  // scene (from adUnit)
                "attempt",  // eventType
                AdmonMediation.instance.applicationData.screen,  // screen (context)
                "0",  // value
                adUnit.loadedNetwork,  // networkName
                adUnit.adUnitId + "@" + adUnit.networkPlacement + "@" + adUnit.name  // extra
            )
        } catch (e: Exception) {
            Logger.e("Feature:", "forceClose: trackForceCloseAttempt: exception occurred: $e")
        }
    }

    /**
     * Checks only the kinds whose runtime loaded, so a kind with no runtime stays disabled.
     */
    override suspend fun updateEligibility() {
        Logger.d("Feature:", "ForceClose: updateEligibility")

        if (itRuntimeStatus) {
            updateItEligibility()
        }

        if (rvRuntimeStatus) {
            updateRvEligibility()
        }

        if (midItRuntimeStatus) {
            updateMidItEligibility()
        }
    }
}
