/*
 * Shows a cached full screen ad when it is passed one, otherwise reports the error and tells the
 * listener the ad does not exist. After showing, it compares the decremented count against the
 * parallel limit and the in-flight value returned by FullScreenAdCache.decrementCounter to decide
 * whether to call onExhausted.
 */
package ads.cache

import tech.jalvalor.core_sdk.ssp.SSP

import android.app.Activity
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class ShowCachedAdAction(
    val config: AdUnitInfo,
    val activity: Activity,
    val price: Double,
    val listener: CrackleAdListener?,
    val onExhausted: () -> Unit,
    val onShown: (SSP, CacheAd) -> Unit
) : Function2<Int, CacheAd?, Unit> {
    override fun invoke(p1: Int, p2: CacheAd?) {
        var count = p1
        val cached = p2
        if (cached != null) {
            // The ad leaves the cache before it is shown, so it cannot be handed out a second
            // time.
            AdCache.cachedAds.remove(cached)
            val priorInFlight = FullScreenAdCache.decrementCounter(config.adUnitId)
            FullScreenAdCache.showFullScreenAd(
                activity,
                cached,
                config,
                price,
                listener,
                onExhausted,
                onShown
            )
            val maxParallel = config.parallelLimit
            // A limit of 0 means no parallel loading
            if (maxParallel != 0) {
                // Example: p1 = 3, limit 3, returned value 4 gives count 2, which is below both,
                // so onExhausted runs.
                count--
                if (count < maxParallel && count < priorInFlight) {
                    onExhausted.invoke()
                }
            }
        } else {
            ErrorReporter.reportError(
                "adNotExist?count=$count",
                "SHOW_AD_WITH_CACHE_EXCEPTION"
            )
            listener?.onAdFailedToShow(AdErrors.adNotExist)
        }
    }
}
