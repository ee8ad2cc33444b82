/*
 * Decides whether banner, interstitial and video ad variants may use the DT build setting. It
 * combines a server runtime string, parsed by DTBuildRuntime into three lists of variant numbers,
 * with a config flag. initialize must run first: it loads the runtime and, only if that succeeds,
 * evaluates eligibility. A passing check sets the build number on the application data and enables
 * the feature. The three getters then accept only variants listed for their ad type.
 */
package `in`.mellavo.admon.mediation.max.feature.dtBuild

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class DTBuild : FeatureInterface {
    /**
     * Starts false and is set true only at the end of updateEligibility, so every getter returns
     * false until initialize has fully succeeded.
     */
    private var isFeatureEnabled = false
    private val dtBuildRuntime = DTBuildRuntime()
    /**
     * Example: with a parsed banner list of [1, 2] and the feature enabled, variant 2 returns true
     * and variant 3 returns false.
     */
    fun getBannerEligibility(variant: Int): Boolean {
        return isFeatureEnabled && dtBuildRuntime.bannerVariant.contains(variant)
    }

    fun getInterstitialEligibility(variant: Int): Boolean {
        return isFeatureEnabled && dtBuildRuntime.interstitialVariant.contains(variant)
    }

    fun getVideoEligibility(variant: Int): Boolean {
        return isFeatureEnabled && dtBuildRuntime.videoVariant.contains(variant)
    }

    /**
     * Initializes the DTBuild, it loads the runtime and updates eligibility
     */
    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "DTBuild: initialize")
        // A missing or unparseable runtime skips the eligibility check entirely, so the feature
        // stays disabled.
        if (!loadRuntime()) return
        updateEligibility()
    }

    /**
     * Loads the Runtime of the DTBuild for the Application
     *
     * @return Boolean for whether DTBuild is loaded properly
     */
    override fun loadRuntime(): Boolean {
        // This local holds the raw config string and shadows the field, so `this.dtBuildRuntime`
        // below refers to the parser instance.
        val dtBuildRuntime =
            AdmonMediation.instance.admonConfig.getRuntime("adm_seg_dt")
        if (!MediationUtil.isValidString(dtBuildRuntime)) return false
        val isRuntimeLoaded = this.dtBuildRuntime.loadRuntime(dtBuildRuntime)
        // Passes the raw string together with the parsed form, so the health report can compare
        // what arrived with what was understood.
        FeatureHealth.checkRuntime(
            "DTBuild",
            isRuntimeLoaded,
            dtBuildRuntime,
            this.dtBuildRuntime.toString()
        )
        return isRuntimeLoaded
    }

    /**
     * Updates the eligibility of the DTBuild Feature
     */
    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "DTBuild: updateEligibility")
        // The local flag starts true, and each failed check clears it, adding a tag to reason and
        // the checked value to info, each ending with "@".
        var isFeatureEnabled = true
        val reasonBuilder = StringBuilder()
        val infoBuilder = StringBuilder()

        if (!AdmonMediation.instance.admonConfig.dtBuild()) {
            isFeatureEnabled = false
            reasonBuilder.append("dt_flag@")
            infoBuilder.append(AdmonMediation.instance.admonConfig.dtBuild()).append("@")
        }

        val reason = reasonBuilder.toString()
        val info = infoBuilder.toString()
        FeatureHealth.checkEligibility("DTBuild", isFeatureEnabled, reason, info)
        if (!isFeatureEnabled) return

        // The build number is applied only after the flag check passes, just before the feature is
        // marked enabled.
        AdmonMediation.instance.applicationData.setBuildNumber(
            AdmonMediation.instance.admonConfig.dtBuildNumber())
        this.isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "DTBuild: feature enabled")
    }
}
