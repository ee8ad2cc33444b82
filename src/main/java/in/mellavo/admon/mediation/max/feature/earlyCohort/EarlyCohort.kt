/*
 * Limits banner, interstitial and video ad variants to users still within an early window of days.
 * initialize loads the "amec" runtime into EarlyCohortRuntime, which supplies the three variant
 * lists and the day limit diff. If loading succeeds, updateEligibility compares the application's
 * calendar day with diff. It reports the result to FeatureHealth and enables the feature only when
 * the day is within the limit. The getters then accept a variant only when the feature is enabled
 * and the variant is listed for that ad type.
 */
package `in`.mellavo.admon.mediation.max.feature.earlyCohort

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class EarlyCohort : FeatureInterface {
    /**
     * Set true only by a successful updateEligibility, so all getters return false before that.
     */
    private var isFeatureEnabled = false
    private val earlyCohortRuntime = EarlyCohortRuntime()
    /**
     * Example: with a parsed banner list of [4] and the feature enabled, variant 4 returns true
     * and any other variant returns false.
     */
    fun getBannerEligibility(variant: Int): Boolean {
        return isFeatureEnabled && earlyCohortRuntime.bannerVariant.contains(variant)
    }

    fun getInterstitialEligibility(variant: Int): Boolean {
        return isFeatureEnabled && earlyCohortRuntime.interstitialVariant.contains(variant)
    }

    fun getVideoEligibility(variant: Int): Boolean {
        return isFeatureEnabled && earlyCohortRuntime.videoVariant.contains(variant)
    }

    /**
     * Initializes the EarlyCohort, it loads the runtime and updates eligibility
     */
    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: initialize")
        // This order matters because updateEligibility reads diff, which holds the parsed value
        // only after loadRuntime succeeds.
        if (!loadRuntime()) return
        updateEligibility()
    }

    /**
     * Loads the Runtime of the EarlyCohort for the Application
     *
     * @return Boolean for whether EarlyCohort is loaded properly
     */
    override fun loadRuntime(): Boolean {
        // The local shadows the field: it is the raw string, while `this.earlyCohortRuntime` is
        // the parser.
        val earlyCohortRuntime =
            AdmonMediation.instance.admonConfig.getRuntime("amec")
        if (!MediationUtil.isValidString(earlyCohortRuntime)) return false
        val isRuntimeLoaded = this.earlyCohortRuntime.loadRuntime(earlyCohortRuntime)
        FeatureHealth.checkRuntime(
            "EarlyCohort",
            isRuntimeLoaded,
            earlyCohortRuntime,
            this.earlyCohortRuntime.toString()
        )
        return isRuntimeLoaded
    }

    /**
     * Updates the eligibility of the EarlyCohort Feature
     */
    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: updateEligibility")
        var isFeatureEnabled = true
        val reasonBuilder = StringBuilder()
        val infoBuilder = StringBuilder()

        // Example: with diff 7, calendar day 7 stays eligible and day 8 fails, recording
        // "calendar_day@" and "8@".
        if (AdmonMediation.instance.applicationData.calendarDay > earlyCohortRuntime.diff) {
            isFeatureEnabled = false
            reasonBuilder.append("calendar_day@")
            infoBuilder.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
        }

        val reason = reasonBuilder.toString()
        val info = infoBuilder.toString()
        FeatureHealth.checkEligibility("EarlyCohort", isFeatureEnabled, reason, info)
        if (!isFeatureEnabled) return

        this.isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: feature enabled")
    }
}
