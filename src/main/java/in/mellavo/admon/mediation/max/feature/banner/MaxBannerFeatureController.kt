/*
 * Groups the four banner features and passes lifecycle, persistence and revenue events to them.
 * Each feature is created up front but is initialized only when its config switch is on.
 * Multiple-banner caching also depends on confirmed-click state, so confirmedClick must be
 * initialized first. Only confirmed-click state goes into or comes out of the shared save map,
 * under the key "cc".
 */
package `in`.mellavo.admon.mediation.max.feature.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.doubleBanners.DoubleBanners
import `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick.ConfirmedClickController
import `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners.MultipleBanner
import `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner.PriceCeilingBanner
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class MaxBannerFeatureController {

    val confirmedClick = ConfirmedClickController()
    val multipleBanner = MultipleBanner()
    val priceCeilingBanner = PriceCeilingBanner()
    val doubleBanners = DoubleBanners()

    /**
     * Features initialize one after another in this order.
     */
    suspend fun initialize() {
        if (AdmonMediation.instance.admonConfig.featureConfirmedClickEnabled()) {
            confirmedClick.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureMultipleBannerCachingEnabled()) {
            // Caching is skipped only when confirmed click is enabled and its alternate ad unit is
            // active; if either check is false, it initializes.
            if (!confirmedClick.isFeatureEnabled() || !confirmedClick.isAlternateAdUnitActive()) {
                multipleBanner.initialize()
            }
        }
        if (AdmonMediation.instance.admonConfig.featurePriceCeilingBannerEnabled()) {
            priceCeilingBanner.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureDoubleBannersEnabled()) {
            doubleBanners.initialize()
        }
    }
    fun appResume() {
        this.doubleBanners.onAppResume()
    }
    /**
     * Price-ceiling data is saved on every pause, before double banners pause.
     */
    fun appPause() {
        this.priceCeilingBanner.saveData()
        this.doubleBanners.onAppPause()
    }
    /**
     * Writes into the caller's map and returns that same map. When confirmed click is off, the map
     * comes back unchanged and any existing cc entry stays.
     */
    fun saveData(data: MutableMap<String, String>): Map<String, String> {
        if (this.confirmedClick.isFeatureEnabled()) {
            data["cc"] = this.confirmedClick.saveData()
        }
        return data
    }

    fun loadData(jsonObject: JsonObject) {
        // Loads only when cc holds a non-null primitive. A JSON null is skipped, while a
        // non-primitive cc value makes jsonPrimitive throw.
        jsonObject["cc"]?.jsonPrimitive?.contentOrNull?.let {
            this.confirmedClick.loadData(jsonObject["cc"]?.jsonPrimitive?.contentOrNull)
        }
    }

    /**
     * Revenue goes only to the price-ceiling feature.
     */
    fun onBannerImpressionReceived(revenue: Double) {
        priceCeilingBanner.updateBannerImpressionReceived(revenue)
    }
}
