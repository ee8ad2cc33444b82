/*
 * Decides from remote runtime config which ad formats may use Amazon bids under MAX, and starts
 * Amazon once when any of them may. initialize checks the APS app ID, runs the three per-format
 * checks, and hands the app ID to the MAX controller's platform only if one check passed. Each
 * check reads a platform-specific runtime string, turns it into a list of integers, asks
 * FeatureUtil whether this user's variant qualifies, and requires that format's slot IDs. The
 * eligibility flags can only change from false to true.
 */
package `in`.mellavo.admon.mediation.max.network

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxAmazon {
    // region variables
    var isBannerEligible: Boolean = false
        private set
    var isInterstitialEligible: Boolean = false
        private set
    var isRewardedVideoEligible: Boolean = false
        private set
    /**
     * Set only after Amazon was handed to the platform. While no format is eligible it stays
     * false, so a later initialize reads the runtime config again.
     */
    private var initDone: Boolean = false
    // endregion

    fun initialize() {
        if (initDone) {
            return
        }
        // An invalid app ID returns before any check runs, leaving every eligibility flag false.
        val appId = GameSpecificUtil.maxApsAppId()
        if (!MediationUtil.isValidString(appId)) {
            return
        }
        loadRuntime()
        if (isBannerEligible || isInterstitialEligible || isRewardedVideoEligible) {
            val singleMediationDecisionMaker: SingleMediationDecisionMaker? =
                AdmonMediation.instance.mediation.singleMediationDecisionMaker
            val maxController: MaxController? = singleMediationDecisionMaker!!.maxController
            // Both !! throw if the decision maker or its MAX controller does not exist yet, so
            // initialize has to run after they are set up.
            maxController!!.maxPlatform.initializeAmazon(appId)
            initDone = true
        }
    }

    private fun loadRuntime() {
        loadBannerRuntime()
        loadInterstitialRuntime()
        loadRewardedVideoRuntime()
    }

    private fun loadBannerRuntime() {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "aapsev_bn" else "aapsev_bn_ios")
        if (!MediationUtil.isValidString(runtime)) {
            return
        }
        // A value such as "1_3" becomes [1, 3]. Any part that is not an integer makes toInt throw
        // NumberFormatException, which propagates out of initialize.
        val runtimeArr = runtime.split("_").map { it.toInt() }
        Logger.d("Feature:", "Amazon: Banner: Runtime: $runtimeArr")
        // Each format passes its own first argument to this check: 2 here, 1 for interstitial and
        // 3 for rewarded video.
        if (!FeatureUtil.isUserVariantEligible(2, runtimeArr)) {
            return
        }
        // Both slot IDs are required, since the banner bid call picks one of them by device type
        // at request time.
        if (!MediationUtil.isValidString(GameSpecificUtil.maxApsBannerPhoneSlotId()) || !MediationUtil.isValidString(GameSpecificUtil.maxApsBannerTabletSlotId())) {
            return
        }
        Logger.d("Feature:", "Amazon: Banner: Feature Enabled")
        isBannerEligible = true
    }

    private fun loadInterstitialRuntime() {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "aapsev_it" else "aapsev_it_ios")
        if (!MediationUtil.isValidString(runtime)) {
            return
        }
        val runtimeArr = runtime.split("_").map { it.toInt() }
        Logger.d("Feature:", "Amazon: Interstitial: Runtime: $runtimeArr")
        if (!FeatureUtil.isUserVariantEligible(1, runtimeArr)) {
            return
        }
        // Only the single video interstitial slot ID is checked, matching the one slot the
        // interstitial bid call uses.
        if (!MediationUtil.isValidString(GameSpecificUtil.maxApsVideoInterstitialSlotId())) {
            return
        }
        Logger.d("Feature:", "Amazon: Interstitial: Feature Enabled")
        isInterstitialEligible = true
    }

    private fun loadRewardedVideoRuntime() {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "aapsev_rv" else "aapsev_rv_ios")
        if (!MediationUtil.isValidString(runtime)) {
            return
        }
        val runtimeArr = runtime.split("_").map { it.toInt() }
        Logger.d("Feature:", "Amazon: Video: Runtime: $runtimeArr")
        if (!FeatureUtil.isUserVariantEligible(3, runtimeArr)) {
            return
        }
        // Mirrors the interstitial check with the rewarded video slot. Passing it is the last
        // condition before the flag turns true.
        if (!MediationUtil.isValidString(GameSpecificUtil.maxApsRewardedVideoSlotId())) {
            return
        }
        Logger.d("Feature:", "Amazon: Video: Feature Enabled")
        isRewardedVideoEligible = true
    }
}
