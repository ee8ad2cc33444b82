/*
 * Picks one of two colon-separated runtime strings by experiment variant, parses it into
 * AdSurfacingInterstitialRuntime and, on success, marks the feature enabled. The order is fixed by
 * initialize: loadRuntime first, and updateEligibility only if that load succeeds. getSessionData
 * adds the parsed values only once isFeatureEnabled is true; otherwise it returns its input
 * unchanged. Both the runtime result and the eligibility result are reported to FeatureHealth
 * under the same key.
 */
package `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AdSurfacingInterstitial : FeatureInterface {

    /**
     * Set only by updateEligibility, so it stays false whenever the runtime fails to load.
     */
    var isFeatureEnabled: Boolean = false
    private set
    private val adSurfacingInterstitialRuntime = AdSurfacingInterstitialRuntime()

    /**
     * Returns a copy of data with an "asi" object holding the four runtime values, replacing any
     * existing "asi" entry. When disabled or on error it returns the original object.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        if (isFeatureEnabled) {
            try {
                val adSurfacingInterstitialJsonObject = buildJsonObject {
                    put("itsp", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialStartPuzzle))
                    put("itpb", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialPuzzleBucket))
                    put("itf", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialFrequency))
                    put("itcd", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialCooldown))
                }
                val returnData = data.toMutableMap().also {
                    it["asi"] = adSurfacingInterstitialJsonObject
                }
                return JsonObject(returnData)
            } catch (e: Exception) {
                Logger.e("Feature:", "AdSurfacing: Interstitial: error in sending session data", e)
            }
        }
        return data
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "AdSurfacing: Interstitial: initialize")
        // A failed load leaves the feature disabled, so session data is passed through untouched.
        if (!loadRuntime()) {
            return
        }

        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        var runtime = AdmonMediation.instance.admonConfig.getRuntime(
            "interstitial_surfacing_var1"
        )
        val runtimeVar2 = AdmonMediation.instance.admonConfig.getRuntime(
            "interstitial_surfacing_var2"
        )

        // Both strings must pass validation, even though only the one matching the variant is
        // used.
        if (!MediationUtil.isValidString(runtime) || !MediationUtil.isValidString(runtimeVar2)) {
            return false
        }

        val variant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_surfacing")
        // Variants other than 1 or 2 give an empty string, which the runtime parser rejects:
        // splitting "" yields one item, fewer than four.
        runtime = when (variant) {
            1 -> runtime
            2 -> runtimeVar2
            else -> ""
        }

        val isRuntimeLoaded = adSurfacingInterstitialRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime(
            "AdSurfacing_IT",
            isRuntimeLoaded, runtime, adSurfacingInterstitialRuntime.toString()
        )
        return isRuntimeLoaded
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Interstitial: updateEligibility")
		// Eligibility has no conditions here, so reaching this point after a successful load
		// always enables the feature.
		FeatureHealth.checkEligibility("AdSurfacing_IT", true, "", "")
        isFeatureEnabled = true
        Logger.d("Feature:", "AdSurfacing: Interstitial: feature enabled")
    }
}
