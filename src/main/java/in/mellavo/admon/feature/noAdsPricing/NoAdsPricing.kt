/*
 * Adds no-ads pack pricing parameters to session data once an experiment variant is active.
 * initialize loads the variant's runtime string into a NoAdsPricingRuntime. Only if that string
 * parses and validates does it call updateEligibility, which sets featureEnabled. getSessionData
 * reads featureEnabled and the runtime's lists, so until both steps succeed it returns the session
 * JSON untouched.
 */
package `in`.mellavo.admon.feature.noAdsPricing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

class NoAdsPricing: FeatureInterface {

    private var featureEnabled = false
    private val noAdsPricingRuntime = NoAdsPricingRuntime()
    /**
     * Returns a new JsonObject holding the input's keys plus a "noAdsPricing" object of five
     * arrays, in the runtime's current order; for example, positions [1,2] give "napp":[1,2]. Any
     * exception falls back to the unchanged input.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        if(!featureEnabled) return data

        return try{
            val noAdsPricingObj = buildJsonObject {
                putJsonArray("napp") { noAdsPricingRuntime.noAdsPackPos.forEach { add(it) } }
                putJsonArray("napd") { noAdsPricingRuntime.noAdsPackDuration.forEach { add(it) } }
                putJsonArray("napc") { noAdsPricingRuntime.noAdsPackCoins.forEach { add(it) } }
                putJsonArray("nappr") { noAdsPricingRuntime.noAdsPackPrice.forEach { add(it) } }
                putJsonArray("naps") { noAdsPricingRuntime.noAdsPopupSwitch.forEach { add(it) } }
            }
            data.toMutableMap().apply {
                put("noAdsPricing", noAdsPricingObj)
            }.let { JsonObject(it) }
        } catch (e: Exception) {
            Logger.e("Feature:","noAdsPricing: error in sending session data", e)
            data
        }
    }

    override suspend fun initialize() {
        Logger.d("Feature:","noAdsPricing: initialize")
        // A false result leaves featureEnabled false, so no pricing is added to session data.
        if(!loadRuntime()) return

        updateEligibility()

    }

    override fun loadRuntime(): Boolean {
        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_no_ads_pricing")
        // Variant 0 is the control arm; variants 1 to 3 each read their own runtime key.
        if(experimentVariant == 0) {
            Logger.d("Feature:","noAdsPricing: Feature in control")
            return false
        }
        val runtimeString:String = when (experimentVariant) {
            1 -> AdmonMediation.instance.admonConfig.getRuntime("admon_no_ads_pricing_set_1")
            2 -> AdmonMediation.instance.admonConfig.getRuntime("admon_no_ads_pricing_set_2")
            3 -> AdmonMediation.instance.admonConfig.getRuntime("admon_no_ads_pricing_set_3")
            else -> AdmonMediation.instance.admonConfig.getRuntime("")
        }

        val runtimeValid = noAdsPricingRuntime.loadRuntimes(runtimeString)
        FeatureHealth.checkRuntime("NoAdsPricing", runtimeValid, runtimeString, noAdsPricingRuntime.toString())
        return runtimeValid
    }

    override suspend fun updateEligibility() {
        val eligibilityString:String = ""
        val eligibilityToConsent  = ""
        // Eligibility is reported as passed with blank strings, and the feature is enabled with no
        // further check.
        FeatureHealth.checkEligibility("NoAdsPricing", true, eligibilityString, eligibilityToConsent)
        featureEnabled = true
    }



}
