/*
 * Adds an ad-surfacing block to session data once the feature is enabled. initialize loads the
 * runtime value and calls updateEligibility only if loading succeeds; updateEligibility is what
 * sets isFeatureEnabled. Until then, getSessionData returns its input unchanged. The runtime
 * string comes from config and is parsed by AdSurfacingBannerRuntime, and every parse attempt is
 * reported to FeatureHealth.
 */
package `in`.mellavo.admon.feature.banner.adSurfacingBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AdSurfacingBanner : FeatureInterface {
    /**
     * Set only by updateEligibility and never cleared, so once true it stays true for this
     * instance.
     */
    var isFeatureEnabled = false
        private set
    private val adSurfacingBannerRuntime = AdSurfacingBannerRuntime()

    /**
     * With bannerStartPuzzle 5 and input {"a":1}, the result is {"a":1,"asb":{"bsp":5}}; an
     * existing "asb" key is replaced, and any exception returns the input as is.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        if (!isFeatureEnabled) {
            return data
        }
        return try {
            val bannerData = buildJsonObject {
                put("bsp", JsonPrimitive(adSurfacingBannerRuntime.bannerStartPuzzle))
            }
            // JsonObject cannot be changed, so the entries are copied into a mutable map and
            // wrapped again.
            JsonObject(data.toMutableMap().apply {
                put("asb", bannerData)
            })
        } catch (e: Exception) {
            Logger.e("Feature:", "AdSurfacing: Banner: error in sending session data", e)
            data
        }
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "AdSurfacing: Banner: initialize")
        if (!loadRuntime()) return
        updateEligibility()
    }

    /**
     * Returns false without reporting to FeatureHealth when the runtime string is invalid or the
     * experiment variant is 0; only a parse attempt is reported, with the raw string and the
     * parsed value.
     */
    override fun loadRuntime(): Boolean {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime("banner_surfacing_var1")
        if (!MediationUtil.isValidString(runtime)) return false
        if (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_banner_surfacing") == 0) {
            return false
        }
        var success = false
        if (adSurfacingBannerRuntime.loadRuntime(runtime)) {
            success = true
        }
        FeatureHealth.checkRuntime(
            "AdSurfacing_BN",
            success,
            runtime,
            adSurfacingBannerRuntime.toString()
        )
        return success
    }

    /**
     * Makes no checks of its own: eligibility is reported as passed and the flag is set, so all
     * gating happens in loadRuntime.
     */
    override suspend fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Banner: updateEligibility")
        FeatureHealth.checkEligibility("AdSurfacing_BN", true, "", "")
        isFeatureEnabled = true
        Logger.d("Feature:", "AdSurfacing: Banner: feature enabled")
    }
}
