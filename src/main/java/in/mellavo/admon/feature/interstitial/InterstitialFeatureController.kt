/*
 * Holds the interstitial features and starts ad surfacing only when its config flag is on and P2E
 * is not active. Session data passes through the surfacing feature, which adds its values only
 * after it has been enabled.
 */
package `in`.mellavo.admon.feature.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial.AdSurfacingInterstitial
import `in`.mellavo.admon.feature.interstitial.itAvailableTracking.ITAvailableTracking
import kotlinx.serialization.json.JsonObject

class InterstitialFeatureController {

    private val adSurfacingInterstitial = AdSurfacingInterstitial()
    val itAvailableTracking = ITAvailableTracking()

    fun getSessionData(data: JsonObject) = adSurfacingInterstitial.getSessionData(data)

    /**
     * Must run before getSessionData can add anything, because the surfacing feature reports only
     * after its own initialize succeeds.
     */
    suspend fun initialize() {
        val isP2EActive = AdmonMediation.instance.featureController.p2EAdTuning.isP2EActive()
        // Ad surfacing stays off while P2E is active
        if (AdmonMediation.instance.admonConfig.featureAdSurfacingInterstitialEnabled() && !isP2EActive) {
            adSurfacingInterstitial.initialize()
        }
    }

}
