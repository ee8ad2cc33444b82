/*
 * Owns the rewarded-video caching controller. initialize sets it up with 3 and the
 * multiple-rewarded-videos object, but only when the config flag is on and that object can be
 * reached. After that, each video impression can switch on dynamic bids.
 */
package `in`.mellavo.admon.mediation.max.feature.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.caching.FullScreenAdsCachingController
import `in`.mellavo.admon.util.Logger

class MaxRewardedVideoFeatureController {
    var rvCachingV3 : FullScreenAdsCachingController = FullScreenAdsCachingController()
        private set

    suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "$TAG: initialize")
        if(AdmonMediation.instance.admonConfig.featureRVCachingV3Enabled()) {
            val multipleRewardedVideos =
                AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController?.rewardedVideosController?.maxMultipleRewardedVideos
            if (multipleRewardedVideos != null) {
                rvCachingV3.initialize(3, multipleRewardedVideos)
            }
        }
    }

    fun onVideoImpressionReceived() {
        // The recheck runs synchronously on the caller's thread and stops once dynamic bids are
        // enabled.
        if (rvCachingV3.isFeatureEnabled && !rvCachingV3.isDynamicBidsEnabled) {
            rvCachingV3.updateDynamicBidsEligibility()
        }
    }

    companion object {
        private const val TAG: String = "MaxRVFeatureController"
    }
}
