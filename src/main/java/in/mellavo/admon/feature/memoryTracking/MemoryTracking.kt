/*
 * Reports device memory, battery and network state alongside ad lifecycle events, sampled per ad
 * type. initialize must run first: it loads the "amtus" runtime, then checks the experiment
 * variant and sends one session-start event when the feature is enabled. Callers then use
 * sendTracking for each ad event. That method drops the event while the feature is disabled, and
 * drops views when viewSwitch is 0. It then counts each (mediationAdType, lifecycleStatus) pair
 * and forwards only the sampled events through trackAd.
 */
package `in`.mellavo.admon.feature.memoryTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MemoryTracking: FeatureInterface {
    /**
     * Turned on only by updateEligibility when the variant is 1, and nothing in this class turns
     * it off again.
     */
    private var isFeatureEnabled = false

    private var memoryTrackingRuntime = MemoryTrackingRuntime()

    /**
     * One count for each distinct ad type and status pair seen; entries are never removed.
     */
    private var counter = mutableMapOf<Pair<Any?, String>, Int>()

    private fun sendSessionStartTracking() {
        val timezone = MediationUtil.getTimezoneOffset().toString()
        val networkType = DeviceUtil.getNetworkType() + "@" + DeviceUtil.getNetworkConnectionSpeed()
        val airplaneModeStatus = if (DeviceUtil.isAirplaneModeOn()) "airplane_mode_on" else "airplane_mode_off"

        AdmonMediation.instance.mediation.trackAd("memory_tracking_session_start", timezone, networkType, airplaneModeStatus, "", "")
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "MemoryTracking: initialize")

        // If the runtime is missing or fails to parse, eligibility is never checked, so the
        // feature stays disabled.
        if (!loadRuntime()) {
            return
        }
        updateEligibility()
        if (isFeatureEnabled) {
            sendSessionStartTracking()
        }
    }

    override fun loadRuntime(): Boolean {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime("amtus")

        if (!MediationUtil.isValidString(runtime)) {
            return false
        }
        val loadStatus = memoryTrackingRuntime.loadRuntime(runtime)

        // Reports the load result to FeatureHealth together with the raw string and the parsed
        // values.
        FeatureHealth.checkRuntime("MemoryTracking", loadStatus, runtime, memoryTrackingRuntime.toString())

        return loadStatus
    }

    fun sendTracking(adUnit: AdUnit, lifecycleStatus: String, adUnitCounts: List<Int>) {
        if(!isFeatureEnabled) {
            return
        }

        if (lifecycleStatus == "view") {
            if (memoryTrackingRuntime.viewSwitch == 0) {
                return
            }
        }

        val cpmImpressionPair = Pair<Any?, String>(adUnit.mediationAdType, lifecycleStatus)
        var counts = counter.get(cpmImpressionPair)
        if (counts == null) {
            counts = 0
        }
        // The check below uses the count from before this increment. With a rate of 5, the 1st,
        // 6th and 11th events of each pair are therefore sent.
        counter[cpmImpressionPair] = counts+1


        // Only every underSamplingRate-th event per ad type and lifecycle status is tracked
        if (counts % memoryTrackingRuntime.underSamplingRate > 0) {
            return
        }

        val memoryData = "" + DeviceUtil.getAvailableMemory() +
                "@" + DeviceUtil.getMemoryUsedByApplication() +
                "@" + DeviceUtil.getRemainingMemoryForApplication()


        val impressionCount = StringBuilder()

        // Every count is followed by "@", including the last, so [2, 3] becomes "2@3@".
        for(adUnitCount in adUnitCounts) {
            impressionCount.append(adUnitCount).append("@")
        }

        val uniqueString = adUnit.name + "@" + adUnit.adUnitId

        val batteryStatus = "" + DeviceUtil.getBatteryPercentage() + "@" +
                DeviceUtil.isBatteryGettingCharged() + "@" +
                if (DeviceUtil.isAirplaneModeOn()) "airplane_mode_on" else "airplane_mode_off"

        // The event name comes first, followed by five payload strings in a fixed order: memory,
        // impression counts, ad unit identity, lifecycle status and battery.
        AdmonMediation.instance.mediation.trackAd("memory_tracking", memoryData, impressionCount.toString(), uniqueString, lifecycleStatus, batteryStatus)
    }

    override suspend fun updateEligibility() {
        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_memory_tracking")
        if(experimentVariant == 1) {
            isFeatureEnabled = true
        }
    }
}
