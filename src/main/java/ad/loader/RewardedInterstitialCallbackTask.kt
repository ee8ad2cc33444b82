/*
 * Records an impression for a cached rewarded-interstitial ad, taking the unit, request info and
 * SSP from the cache holder and only the context from the ad.
 */
package ad.loader

import ads.cache.AdStatsTracker
import ads.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

internal class RewardedInterstitialCallbackTask(
    private val rewardedInterstitialAd: CrackleRewardedInterstitialAd,
    private val adHolder: CacheAd
) : () -> Unit {

    override fun invoke() {
        rewardedInterstitialAd.let {
            AdStatsTracker.trackImpression(
                adHolder.adUnitInfo.b,
                adHolder.inHouseInfo,
                it.context,
                adHolder.ssp
            )
        }
    }
}
