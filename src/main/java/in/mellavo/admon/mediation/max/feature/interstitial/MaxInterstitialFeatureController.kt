/*
 * Routes interstitial events into one ITCachingV3 instance: setup happens only when the config
 * flag allows it, and each impression feeds its revenue to that instance.
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3.ITCachingV3
import `in`.mellavo.admon.util.ExecutorUtil

class MaxInterstitialFeatureController {

    val itCachingV3 = ITCachingV3()

    suspend fun initialize() {
        if (AdmonMediation.instance.admonConfig.featureITCachingV3Enabled()) {
            itCachingV3.initialize()
        }
    }

    fun onInterstitialImpressionReceived(revenue: Double) {
        itCachingV3.updateRevenueCache(revenue)

        // Revenue is cached whether or not the feature is on; the eligibility recheck runs on the
        // default executor only while dynamic bids are still off.
        if (itCachingV3.isFeatureEnabled() && !itCachingV3.isDynamicBidsEnabled) {
            ExecutorUtil.launchDefault({
                itCachingV3.updateDynamicBidsEligibility()
            })
        }
    }
}
