package loader

import ad.loader.RewardedInterstitialReloadTask
import ad.loader.showCachedAd
import android.app.Activity
import ads.cache.CacheAd
import ads.cache.FullScreenAdCache
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.ssp.SSP

/** Nothing cached: loads from the network for this request. */
internal class RewardedInterstitialFailureCallback(private val ad: CrackleRewardedInterstitialAd) : (String) -> Unit {
    override fun invoke(requestId: String) = ad.requestAd(requestId)
}

/** A cached ad was handed to this instance. */
internal class RewardedInterstitialCacheHitCallback(private val ad: CrackleRewardedInterstitialAd) : (CacheAd) -> Unit {
    override fun invoke(cached: CacheAd) {
        ad.cachedAd = cached
    }
}

/** After a network load for [requestId] ends, serves the request from the cache (or reports no fill). */
internal class RewardedInterstitialLoadTask(private val ad: CrackleRewardedInterstitialAd, private val requestId: String) : () -> Unit {
    override fun invoke() {
        FullScreenAdCache.loadFullScreenAd(
            ad.bidPrice, requestId, RewardedInterstitialReloadTask(ad), RewardedInterstitialFailureCallback(ad),
            RewardedInterstitialCacheHitCallback(ad), ad.adSpec, ad.adListener
        )
    }
}

/** Refills the cache after a show used up an ad. */
internal class RewardedInterstitialImpressionCallback(private val ad: CrackleRewardedInterstitialAd) : () -> Unit {
    override fun invoke() = RewardedInterstitialReloadTask(ad).invoke()
}

/** Shows the cached ad with the reward listener; it is no longer held by the instance. */
internal class RewardedInterstitialCachedShowCallback(private val activity: Activity, private val ad: CrackleRewardedInterstitialAd) : (SSP, CacheAd) -> Unit {
    override fun invoke(ssp: SSP, cached: CacheAd) {
        ad.cachedAd = null
        showCachedAd(activity, ssp, cached, ad.adListener, ad.rewardListener)
    }
}
