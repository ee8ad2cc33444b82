package loader

import ad.loader.showCachedAd
import android.app.Activity
import ads.cache.CacheAd
import ads.cache.FullScreenAdCache
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ssp.SSP

/** Loads one more app-open ad into the cache for the ad's unit. */
internal class AdLoadedCallback(private val ad: CrackleAppOpenAd) : () -> Unit {
    override fun invoke() {
        CrackleAppOpenAd.loader.loadAd(ad.context, ad.adConfig, System.currentTimeMillis().toString(), ad.listener, ad.bidPrice)
    }
}

/** Nothing cached: loads from the network for this request. */
internal class AppOpenErrorCallback(private val ad: CrackleAppOpenAd) : (String) -> Unit {
    override fun invoke(requestId: String) = ad.loadAdForUnit(requestId)
}

/** A cached ad was handed to this instance. */
internal class AppOpenCacheHitCallback(private val ad: CrackleAppOpenAd) : (CacheAd) -> Unit {
    override fun invoke(cached: CacheAd) {
        ad.adHolder = cached
    }
}

/** After a network load for [requestId] ends, serves the request from the cache (or reports no fill). */
internal class AppOpenFallbackCallback(private val ad: CrackleAppOpenAd, private val requestId: String) : () -> Unit {
    override fun invoke() {
        FullScreenAdCache.loadFullScreenAd(
            ad.bidPrice, requestId, AdLoadedCallback(ad), AppOpenErrorCallback(ad), AppOpenCacheHitCallback(ad), ad.adConfig, ad.listener
        )
    }
}

/** Refills the cache after a show used up an ad. */
internal class ShowDismissCallback(private val ad: CrackleAppOpenAd) : () -> Unit {
    override fun invoke() = AdLoadedCallback(ad).invoke()
}

/** Shows the cached ad; it is no longer held by the instance. */
internal class AdShowCallback(private val activity: Activity, private val ad: CrackleAppOpenAd) : (SSP, CacheAd) -> Unit {
    override fun invoke(ssp: SSP, cached: CacheAd) {
        ad.adHolder = null
        showCachedAd(activity, ssp, cached, ad.listener, null)
    }
}
