package loader

import ad.loader.showCachedAd
import android.app.Activity
import ads.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ssp.SSP

/** Loads one more rewarded ad into the cache for the ad's unit. */
internal class AdSuccessCallback(private val ad: CrackleRewardedAd) : () -> Unit {
    override fun invoke() {
        CrackleRewardedAd.adLoader.loadAd(
            ad.context, ad.adSpec, System.currentTimeMillis().toString(), ad.adListener, ad.rewardListener, ad.bidPrice
        )
    }
}

/** Nothing cached: loads from the network for this request. */
internal class AdFailureCallback(private val ad: CrackleRewardedAd) : (String) -> Unit {
    override fun invoke(requestId: String) = ad.requestAd(requestId)
}

/** A cached ad was handed to this instance. */
internal class RewardedCacheHitCallback(private val ad: CrackleRewardedAd) : (CacheAd) -> Unit {
    override fun invoke(cached: CacheAd) {
        ad.cachedAd = cached
    }
}

/** Shows the cached ad with the reward listener; it is no longer held by the instance. */
internal class RewardedCachedShowCallback(private val activity: Activity, private val ad: CrackleRewardedAd) : (SSP, CacheAd) -> Unit {
    override fun invoke(ssp: SSP, cached: CacheAd) {
        ad.cachedAd = null
        showCachedAd(activity, ssp, cached, ad.adListener, ad.rewardListener)
    }
}
