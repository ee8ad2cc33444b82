/*
 * Builds the ad-surfacing video feature's part of the session data. initialize loads a runtime
 * string into AdSurfacingVideoRuntime, choosing it by platform, config flags and experiment
 * variant. Only if that load succeeds does it call updateEligibility, which always enables the
 * feature. Once the feature is enabled, getSessionData copies the runtime's key/value map into the
 * session object under the "asv" key. Before that, it returns its input unchanged.
 */
package `in`.mellavo.admon.feature.video.adSurfacingVideo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AdSurfacingVideo : FeatureInterface {
    var isFeatureEnabled: Boolean = false
        private set
    /**
     * Shared state between the methods: loadRuntime fills its map and getSessionData reads it, so
     * it must be loaded before the feature is enabled.
     */
    private val adSurfacingVideoRuntime: AdSurfacingVideoRuntime = AdSurfacingVideoRuntime()

    /**
     * Returns a new JsonObject rather than mutating data, and an existing "asv" entry in data is
     * replaced. If anything throws while building, the original data is returned.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        if (!isFeatureEnabled) {
            return data
        }
        try {
            val adSurfacingVideoObject = buildJsonObject {
                // Each runtime value is written as a JSON string primitive, so numeric-looking
                // values such as "3" stay strings in the session data.
                val entryIterator: Iterator<Map.Entry<String, String>> = adSurfacingVideoRuntime.runtimeMap.entries.iterator()
                while (entryIterator.hasNext()) {
                    val runtimeEntry: Map.Entry<String, String> = entryIterator.next()
                    put(runtimeEntry.key, JsonPrimitive(runtimeEntry.value))
                }
            }
            val currentSessionObject = data.toMutableMap()
            currentSessionObject["asv"] = adSurfacingVideoObject
            return JsonObject(currentSessionObject)
        } catch (e: Exception) {
            Logger.e("Feature:", "AdSurfacing: Interstitial: error in sending session data", e)
        }
        return data
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "AdSurfacing: Video: initialize")

        // A failed load leaves isFeatureEnabled false, so getSessionData keeps passing data
        // through untouched.
        if(!loadRuntime()) {
            return
        }
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime1: String
        val runtime2: String
        // The platform-specific keys are used only on iOS when adInfraVideoLat returns "1", and
        // then isLatUser picks the lat or non_lat pair. Every other case reads the two generic
        // keys.
        if(MediationUtil.isIOS() && GameSpecificUtil.adInfraVideoLat() == "1") {
            if (AdmonMediation.instance.admonConfig.isLatUser()) {
                runtime1 = AdmonMediation.instance.admonConfig.getRuntime("w2e_surfacing_var1_ios_lat")
                runtime2 = AdmonMediation.instance.admonConfig.getRuntime("w2e_surfacing_var2_ios_lat")
            } else {
                runtime1 = AdmonMediation.instance.admonConfig.getRuntime("w2e_surfacing_var1_ios_non_lat")
                runtime2 = AdmonMediation.instance.admonConfig.getRuntime("w2e_surfacing_var2_ios_non_lat")
            }
        } else {
            runtime1 = AdmonMediation.instance.admonConfig.getRuntime("w2e_surfacing_var1")
            runtime2 = AdmonMediation.instance.admonConfig.getRuntime("w2e_surfacing_var2")
        }
        // Both variant strings must be valid, even though at most one of them is used below.
        if (!(MediationUtil.isValidString(runtime1) && MediationUtil.isValidString(runtime2))) return false

        var runtime = ""

        // Experiment variant picks which runtime to use; any other variant leaves it empty
        when(AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_surfacing")) {
            1 -> runtime = runtime1
            2 -> runtime = runtime2
        }
        // For a variant other than 1 or 2, runtime is still empty here and is passed unchanged to
        // the runtime's loader, whose own validity check decides the result.
        val isValidRuntime = adSurfacingVideoRuntime.loadRuntime(runtime)
        // The outcome and the resulting map are reported to FeatureHealth whether the load
        // succeeded or not.
        FeatureHealth.checkRuntime("AdSurfacing_RV", isValidRuntime, runtime, adSurfacingVideoRuntime.toString())
        return isValidRuntime
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Video: updateEligibility")

        // Eligibility has no conditions here, so a successful runtime load always enables the
        // feature.
        val passedEligibility = true
        FeatureHealth.checkEligibility("AdSurfacing_RV", passedEligibility, "", "")

        isFeatureEnabled = true
        Logger.d("Feature:", "AdSurfacing: Video: feature enabled")
    }
}
