package loader

import ad.loader.InterstitialLoader
import ad.loader.showCachedAd
import android.app.Activity
import ads.cache.CacheAd
import ads.cache.FullScreenAdCache
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ssp.SSP

/** Loads one more interstitial into the cache for the ad's unit. */
internal class InterstitialLoadedCallback(private val ad: CrackleInterstitialAd) : () -> Unit {
    override fun invoke() {
        InterstitialLoader.loadAd(ad.context, ad.adConfig, System.currentTimeMillis().toString(), ad.listener, ad.bidPrice)
    }
}

/** Nothing cached: loads from the network for this request. */
internal class InterstitialErrorCallback(private val ad: CrackleInterstitialAd) : (String) -> Unit {
    override fun invoke(requestId: String) = ad.loadAdForUnit(requestId)
}

/** A cached ad was handed to this instance. */
internal class InterstitialCacheHitCallback(private val ad: CrackleInterstitialAd) : (CacheAd) -> Unit {
    override fun invoke(cached: CacheAd) {
        ad.adHolder = cached
    }
}

/** After a network load for [requestId] ends, serves the request from the cache (or reports no fill). */
internal class FallbackCallback(private val ad: CrackleInterstitialAd, private val requestId: String) : () -> Unit {
    override fun invoke() {
        FullScreenAdCache.loadFullScreenAd(
            ad.bidPrice, requestId, InterstitialLoadedCallback(ad), InterstitialErrorCallback(ad),
            InterstitialCacheHitCallback(ad), ad.adConfig, ad.listener
        )
    }
}

/** Refills the cache after a show used up an ad. */
internal class InterstitialDismissCallback(private val ad: CrackleInterstitialAd) : () -> Unit {
    override fun invoke() = InterstitialLoadedCallback(ad).invoke()
}

/** Shows the cached ad; it is no longer held by the instance. */
internal class InterstitialShowCallback(private val activity: Activity, private val ad: CrackleInterstitialAd) : (SSP, CacheAd) -> Unit {
    override fun invoke(ssp: SSP, cached: CacheAd) {
        ad.adHolder = null
        showCachedAd(activity, ssp, cached, ad.listener, null)
    }
}
