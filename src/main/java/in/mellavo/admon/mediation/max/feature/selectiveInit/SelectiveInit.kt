/*
 * Keeps a session switch that limits which ad units are accepted, and reports what it collected.
 * updateEligibility turns the switch on unless the experiment variant is 0. getSessionAdUnitIds
 * fills the per-format lists from the mediation config, checkAndVerifyAdUnit checks ids against
 * those lists, and sendTracking reports the lists joined by '@'. The lists are only ever appended
 * to, so a second getSessionAdUnitIds call adds the same ids again. While the switch is on and the
 * lists are still empty, checkAndVerifyAdUnit rejects every id.
 */
package `in`.mellavo.admon.mediation.max.feature.selectiveInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.mediation.config.MediationConfig
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger

class SelectiveInit : FeatureInterface {

    /**
     * Starts false and is set only by updateEligibility; nothing in this class sets it back to
     * false.
     */
    var isFeatureEnabled = false
        private set

    /**
     * Per-format ids filled by getSessionAdUnitIds and read by checkAndVerifyAdUnit and
     * sendTracking; blank entries are removed after each fill.
     */
    private val bannerAdUnitIds: MutableList<String> = ArrayList()
    private val interstitialAdUnitIds: MutableList<String> = ArrayList()
    private val rewardedVideoAdUnitIds: MutableList<String> = ArrayList()
    private val appOpenAdUnitIds: MutableList<String> = ArrayList()

    /**
     * Returns true unconditionally.
     */
    override fun loadRuntime(): Boolean {
        return true
    }

    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: initialize")
        updateEligibility()
    }

    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: updateEligibility")
        var result = true

        val assignedExp = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_selective_init")

        // Any variant other than 0 enables the feature; for example, variant 2 falls through and
        // sets the flag, while 0 returns early and leaves the previous value unchanged.
        if (assignedExp == 0) {
            result = false
        }

        if (!result) {
            return
        }

        // Eligibility is reported to FeatureHealth before the flag is set.
        FeatureHealth.checkEligibility("SelectiveInit", true, "", "")
        isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: feature enabled")
    }

    /**
     * Checks if the ad unit is present in the session ad units
     *   and tracks a skip when it is not
     *
     * @param adUnitId
     * @return true - if the feature is disabled or the ad unit id passed is present in the session ad units
     *          else false
     */
    fun checkAndVerifyAdUnit(adUnitId: String): Boolean {
        // While the feature is off, every ad unit is accepted and nothing is tracked.
        if (!isFeatureEnabled) return true

        return  if (bannerAdUnitIds.contains(adUnitId) ||
                    interstitialAdUnitIds.contains(adUnitId) ||
                    rewardedVideoAdUnitIds.contains(adUnitId) ||
                    appOpenAdUnitIds.contains(adUnitId)) {
            true
        } else {
            // Only rejections are tracked; accepted ids produce no event.
            AdmonMediation.instance.mediation.trackDebug("SelectiveInit", "skip", adUnitId, "", "", "")
            false
        }
    }


    /**
     * Function creates session adUnits
     *
     * Logic:
     * collects the ad unit ids of every format from the mediation config and drops blank ones
     *
     * @return list of ad unit ids for that session
     */
    fun getSessionAdUnitIds(): List<String> {

        val mediationConfig: MediationConfig = AdmonMediation.instance.mediation.mediationConfig

        val bannerAdUnits: List<String> = mediationConfig.bannerAdUnit
        val interstitialAdUnits: List<String>  = mediationConfig.interstitialAdUnit
        val videoAdUnits: List<String>  = mediationConfig.videoAdUnit
        val backFillRvAdUnit: List<String>  = mediationConfig.rvBackfillAdUnit
        val appOpenAdUnits: List<String> = mediationConfig.appOpenAdUnit

        var sessionBannerAdUnits : List<String> = bannerAdUnits

        // An active confirmed-click alternate ad unit replaces the whole configured banner list;
        // if any link in this nullable chain is null, the configured list is used.
        val confirmedClick = AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController?.maxFeatureControllerInstance?.confirmedClick
        if (confirmedClick != null && confirmedClick.isFeatureEnabled() && confirmedClick.isAlternateAdUnitActive()
        ) {
            // use only the alternate adUnit while it is active
            sessionBannerAdUnits = listOf(confirmedClick.getAlternateAdUnit())
        }

        // Appends instead of replacing, so ids accumulate across calls and duplicates are kept.
        bannerAdUnitIds.addAll(sessionBannerAdUnits)
        // trim() makes whitespace-only ids count as blank; for example, " " is dropped.
        bannerAdUnitIds.removeAll { it.trim().isEmpty() }

        interstitialAdUnitIds.addAll(interstitialAdUnits)
        interstitialAdUnitIds.removeAll { it.trim().isEmpty() }

        rewardedVideoAdUnitIds.addAll(videoAdUnits)
        // Backfill rewarded ids share the rewarded list, so checkAndVerifyAdUnit accepts them and
        // sendTracking reports them together with the video ids.
        rewardedVideoAdUnitIds.addAll(backFillRvAdUnit)
        rewardedVideoAdUnitIds.removeAll { it.trim().isEmpty() }

        appOpenAdUnitIds.addAll(appOpenAdUnits)

        appOpenAdUnitIds.removeAll { it.trim().isEmpty() }

        // Builds a new list ordered banner, interstitial, rewarded, then app open; changing it
        // does not touch the stored lists.
        val sessionAdUnits : MutableList<String> = ArrayList()
        sessionAdUnits.addAll(bannerAdUnitIds)
        sessionAdUnits.addAll(interstitialAdUnitIds)
        sessionAdUnits.addAll(rewardedVideoAdUnitIds)
        sessionAdUnits.addAll(appOpenAdUnitIds)

        return sessionAdUnits
    }

    fun sendTracking() {
        // Nothing is sent unless the config flag is on; isFeatureEnabled then picks the
        // selective_init or normal_init label.
        if (!AdmonMediation.instance.admonConfig.featureSelectiveInitEnabled()) return

        val adUnitIdToInit = if (isFeatureEnabled) "selective_init" else "normal_init"

        // Convert the MutableLists to strings
        val bannerAdUnits = bannerAdUnitIds.joinToString(separator="@")
        val interstitialAdUnits = interstitialAdUnitIds.joinToString(separator="@")
        val rvAdUnits = rewardedVideoAdUnitIds.joinToString(separator="@")
        // App open ids are reported only when app open surfacing or screen transition ads are
        // eligible this session; otherwise an empty string is sent.
        val appOpenAdUnits = if (AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController?.maxFeatureControllerInstance?.surfacingAppOpen?.isAppOpenAdsEligibleInTheSession() == true ||
            AdmonMediation.instance.featureController.screenTransitionAds.featureEligibility) appOpenAdUnitIds.joinToString(separator="@") else ""

        AdmonMediation.instance.mediation.trackAd("selective_init", adUnitIdToInit,
            bannerAdUnits, interstitialAdUnits, rvAdUnits, appOpenAdUnits)
    }
}
