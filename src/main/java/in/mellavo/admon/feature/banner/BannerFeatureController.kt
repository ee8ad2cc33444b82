/*
 * Groups the banner features behind one controller: initialize starts each in a fixed order, with
 * most gated by config flags, and getSessionData passes session JSON through the ad-surfacing
 * feature.
 */
package `in`.mellavo.admon.feature.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.banner.adSurfacingBanner.AdSurfacingBanner
import `in`.mellavo.admon.feature.banner.bannerPosition.BannerPosition
import `in`.mellavo.admon.feature.banner.bannerRequestTrackingFraction.BannerRequestTrackingFraction
import `in`.mellavo.admon.feature.banner.flutterBannerFlowV2.FlutterBannerFlowV2
import kotlinx.serialization.json.JsonObject

class BannerFeatureController {
    /**
     * Private, so callers reach it only through getSessionData and the two lifecycle methods.
     */
    private val adSurfacingBanner = AdSurfacingBanner()
    val bannerPosition = BannerPosition()
    val bannerRequestTrackingFraction = BannerRequestTrackingFraction()
    val flutterBannerFlowV2 = FlutterBannerFlowV2()

    fun getSessionData(data: JsonObject): JsonObject = adSurfacingBanner.getSessionData(data)

    /**
     * Ad surfacing and flow V2 start only when their flags are on, and the tracking-fraction
     * feature always starts; the early return skips only banner positioning, so that step must
     * stay last.
     */
    suspend fun initialize() {
        if (AdmonMediation.instance.admonConfig.featureAdSurfacingBannerEnabled()) {
            adSurfacingBanner.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureFlutterBannerFlowV2Enabled()) {
            flutterBannerFlowV2.initialize()
        }
        bannerRequestTrackingFraction.initialize()
        if (!AdmonMediation.instance.admonConfig.featureBannerPositioningEnabled()) {
            return
        }
        bannerPosition.initialize()
    }

    /**
     * Re-runs ad-surfacing setup only if it is already enabled, so a feature that was off at
     * startup stays off here, and no other feature is touched.
     */
    suspend fun onRuntimeUpdated() {
        if (adSurfacingBanner.isFeatureEnabled) {
            adSurfacingBanner.initialize()
        }
    }
}
