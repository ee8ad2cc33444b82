/*
 * Called with the number of cached ads and a candidate cached ad, it chooses between reporting a
 * result to the listener, serving the ad through onCacheHit, or falling back to onCacheMiss. A
 * cached ad counts only if its eCpm beats a ceiling taken from the matching bidder's price. When
 * the ad unit has a nonzero maxCacheSize and the ad beats the ceiling, that branch returns before
 * the plain cache-hit path.
 */
package ads.cache

import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class AdCacheLoader(
    private val floorPrice: Double,
    private val placementId: String,
    private val onComplete: () -> Unit,
    private val onCacheMiss: (String) -> Unit,
    private val onCacheHit: (CacheAd) -> Unit,
    private val adUnit: AdUnitInfo,
    private val listener: CrackleAdListener?
) : (Int, CacheAd?) -> Unit {

    override fun invoke(numCached: Int, cached: CacheAd?) {
        // Discounted price of the bidder matching this ad unit; a cached ad is only served above it.
        val projectedCeiling = if (
            AdCache.config.bidderCeilingEnabled && adUnit.useBidderCeiling && floorPrice == 0.0
        ) {
            // Example: ceilingDiscount 0.2 and a bidder price of 5.0 give a ceiling of 4.0, so a
            // cached ad at 4.5 passes and one at 3.9 does not.
            val bidders = AdCache.timeoutConfig.bidders.items
            val matchedBidder = bidders.firstOrNull { it.adUnitId == adUnit.adUnitId }
            val bidderPrice = matchedBidder?.price ?: 0.0
            (1 - adUnit.ceilingDiscount) * bidderPrice
        } else {
            0.0
        }

        if (adUnit.maxCacheSize != 0) {
            // A null cached ad counts as 0.0, so with a ceiling of 0.0 the block below is skipped,
            // because 0.0 < 0.0 is false.
            val cachedCPM = cached?.crackleAd?.eCpm ?: 0.0
            if (projectedCeiling < cachedCPM) {
                // Below the cache limit, an untracked placement asks for a fresh ad instead.
                if (numCached < adUnit.maxCacheSize) {
                    if (!FullScreenAdCache.markReturnedAd(placementId)) {
                        onCacheMiss(placementId)
                        return
                    }
                }
                // Reached once the count is at or above maxCacheSize, or when the placement mark
                // call returned true; the listener is told only if this call returns false.
                if (!AdReturnTracker.markAdReturned(placementId)) {
                    val adUnitId = adUnit.adUnitId
                    try {
                        // A failed counter update is reported but does not stop the listener call
                        // below.
                        val loadCounts = FullScreenAdCache.adUnitCounts
                        loadCounts[adUnitId] = (loadCounts[adUnitId] ?: 0) + 1
                    } catch (e: Throwable) {
                        ErrorReporter.report(e.stackTraceToString(), "incrementCounter_EXCEPTION")
                    }
                    if (cached != null) {
                        listener?.onAdLoaded(
                            if (AdCache.config.ecpmReportingEnabled) {
                                SspSelector.computeEcpm(
                                    cached,
                                    floorPrice
                                )
                            } else 0.0
                        )
                    } else {
                        listener?.onAdFailedToLoad(AdErrors.noFill)
                        ErrorReporter.report(
                            "Max Cache Size = " +
                                    "${adUnit.maxCacheSize} & Ad Count = $numCached",
                            "NO_FILL_EXCEPTION"
                        )
                    }
                }
                return
            }
        }

        // Also reached with a nonzero maxCacheSize when the cached ad fails the ceiling, which
        // then ends in onCacheMiss.
        if (cached != null && projectedCeiling < cached.crackleAd.eCpm) {
            if (AdReturnTracker.markAdReturned(placementId)) return

            onCacheHit(cached)
            // The served ad leaves AdCache.cachedAds before the listener is told.
            AdCache.cachedAds.remove(cached)
            listener?.onAdLoaded(
                if (AdCache.config.ecpmReportingEnabled) SspSelector.computeEcpm(cached, floorPrice) else 0.0
            )
            if (AdCache.shouldCacheAd(adUnit)) onComplete()
        } else {
            onCacheMiss(placementId)
        }
    }
}
