/*
 * Enables the reduced rewarded video feature on devices whose total memory is within a configured
 * limit. initialize loads the limit from the "admon_w2e_multi_deinit" runtime, which is skipped
 * when that experiment's variant is 0. Only after that does it check eligibility. A failure at
 * either step leaves isFeatureEnabled false.
 */
package `in`.mellavo.admon.feature.video.reducedRewardedVideo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ReducedRewardedVideo : FeatureInterface {
    var isFeatureEnabled: Boolean = false
        private set
    private val reducedRewardedVideoRuntime: ReducedRewardedVideoRuntime = ReducedRewardedVideoRuntime()

    override suspend fun initialize() {
        Logger.d("Feature:", "ReducedRewardedVideo: initialize")

        if(!loadRuntime()) {
            return
        }
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        // Variant 0 returns before the runtime is read, so no health report is sent in that case.
        if(AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_multi_deinit") == 0) return false

        val runtime = AdmonMediation.instance.admonConfig.getRuntime("admon_w2e_multi_deinit")
        if (!MediationUtil.isValidString(runtime)) return false
        val isValidRuntime = reducedRewardedVideoRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime("ReducedRewardedVideo", isValidRuntime, runtime, reducedRewardedVideoRuntime.toString())
        return isValidRuntime
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "ReducedRewardedVideo: updateEligibility")
        val eligibilityFailedReason = StringBuilder()
        val eligibilityFailedValue = StringBuilder()
        var passedEligibility = true

        // Example: with minMemory 3, a total memory of 3 passes and 4 fails, and a minMemory of -1
        // fails for any device. The unit is whatever DeviceUtil.getTotalMemory returns.
        val totalMemory = DeviceUtil.getTotalMemory()
        // Eligible only when a memory limit is set and the device does not exceed it
        if (reducedRewardedVideoRuntime.minMemory == -1L || totalMemory > reducedRewardedVideoRuntime.minMemory) {
            // The reason and the value are each terminated by "@" and reported to FeatureHealth
            // along with the pass flag.
            passedEligibility = false
            eligibilityFailedReason.append("memory@")
            eligibilityFailedValue.append(totalMemory).append("@")
        }

        FeatureHealth.checkEligibility("ReducedRewardedVideo", passedEligibility, eligibilityFailedReason.toString(), eligibilityFailedValue.toString())
        if(!passedEligibility) return

        isFeatureEnabled = true
        Logger.d("Feature:", "ReducedRewardedVideo: feature enabled")
    }
}
