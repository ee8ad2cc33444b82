/*
 * Turns this feature on from remote configuration. initialize first loads runtime settings and
 * only checks eligibility if that load succeeds. loadRuntime chooses one of two platform-specific
 * config strings by experiment variant and hands it to RVCachingRuntime, whose parsed values back
 * the two getters. updateEligibility sets isFeatureEnabled to true once the calendar-day check
 * passes, and both steps report their outcome to FeatureHealth.
 */
package `in`.mellavo.admon.feature.video.rvCaching

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class RVCaching : FeatureInterface {

    /**
     * Only updateEligibility writes this, and only to true, so a failed load or check leaves the
     * earlier value in place.
     */
    var isFeatureEnabled : Boolean = false
        private set
    private val rvCachingRuntime = RVCachingRuntime()

    fun getItInclusionSwitch() : List<Int>{
        return rvCachingRuntime.itInclusionSwitch
    }
    fun getRvReloadSwitch() : Boolean{
        // rvReload is an integer flag, and only the exact value 1 counts as on; 0, 2 or the
        // unparsed default 0 all read as off.
        return rvCachingRuntime.rvReload == 1
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "RVCaching: initialize")
        // Returning here skips the eligibility check, so the feature stays disabled whenever the
        // runtime string is missing or malformed.
        if (!loadRuntime()) {
            return
        }
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        var runtimeData = ""
        val arvc_var1 =  AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "arvc_var1" else "arvc_var1_ios")
        val arvc_var2 =  AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "arvc_var2" else "arvc_var2_ios")
        // Both variant strings must be valid even though only one is used, so a missing second
        // string fails the load for variant 1 too.
        if (!MediationUtil.isValidString(arvc_var1) || !MediationUtil.isValidString(arvc_var2)) {
            return false
        }

        val variant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_caching")
        // Any variant other than 1 or 2 leaves runtimeData empty, and the parser rejects that
        // because it has fewer than three colon-separated parts.
        when (variant) {
            1 -> runtimeData = arvc_var1
            2 -> runtimeData = arvc_var2
        }
        val result = rvCachingRuntime.loadRuntime(runtimeData)
        FeatureHealth.checkRuntime("RVCaching", result, runtimeData, rvCachingRuntime.toString())
        return result
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "RVCaching: updateEligibility")
        val reasonKey = StringBuilder()
        val reason = StringBuilder()
        var isEligible = true

        if (!FeatureUtil.isUserCalendarDayEligible(rvCachingRuntime.eligibleDiff)) {
            isEligible = false
            // Each failed check appends its key and the observed value, each ended by '@', for
            // example "calendar_day@" with the calendar day and "@".
            reasonKey.append("calendar_day").append("@")
            reason.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
        }
        FeatureHealth.checkEligibility("RVCaching", isEligible, reasonKey.toString(), reason.toString())
        if(!isEligible) return

        isFeatureEnabled = true
        Logger.d("Feature:", "RVCaching: feature enabled")
    }
}
