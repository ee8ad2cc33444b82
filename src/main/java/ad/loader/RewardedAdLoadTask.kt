/*
 * Starts a full-screen load for a rewarded ad through FullScreenAdCache, reading the price, spec
 * and listener from the ad and wrapping the ad in success, failure and cache-hit callbacks.
 */
package ad.loader

import loader.RewardedCacheHitCallback
import loader.AdFailureCallback
import loader.AdSuccessCallback

import ads.cache.FullScreenAdCache
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

internal class RewardedAdLoadTask(
    private val rewardedAd: CrackleRewardedAd,
    private val adUnitId: String
) : () -> Unit {

    override fun invoke() {
        // Each invocation builds three new callback objects, all bound to the same rewardedAd.
        FullScreenAdCache.loadFullScreenAd(
            rewardedAd.bidPrice,
            adUnitId,
            AdSuccessCallback(rewardedAd),
            AdFailureCallback(rewardedAd),
            RewardedCacheHitCallback(rewardedAd),
            rewardedAd.adSpec,
            rewardedAd.adListener
        )
    }
}
