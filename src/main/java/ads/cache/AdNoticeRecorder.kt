package ads.cache

import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.BidderInfo

/**
 * Records win and loss notices into the per-ad-unit [BidderInfo] statistics. Failures
 * are reported through [ErrorReporter] and never thrown.
 */
object AdNoticeRecorder {
    /**
     * Handles a loss notice. A known [winningAd] is put back into [SdkConfig.cachedAds],
     * which is then sorted with [EcpmDescComparator]; otherwise the ad unit is passed to
     * [FullScreenAdCache.decrementCounter]. A non-zero [price] increments the ad unit's
     * loss count and stores [price] as its last loss price, creating the [BidderInfo]
     * entry if needed.
     */
    fun recordLoss(adFormat: AdFormat, adUnitId: String, price: Double, winningAd: CachedAd?) {
        try {
            // Resolved before any change, so if the lookup throws, neither the cache nor the stats
            // are touched.
            val adUnitData = SdkConfig.findAdUnitInfo(adFormat, adUnitId)
            if (winningAd != null) {
                // The winning ad goes back into the cache. Sorting keeps the highest eCPM first; a
                // single entry needs no sort.
                SdkConfig.cachedAds.add(winningAd)
                if (SdkConfig.cachedAds.size > 1) {
                    SdkConfig.cachedAds.sortWith(EcpmDescComparator())
                }
            } else {
                FullScreenAdCache.decrementCounter(adUnitData.unitId)
            }

            // A zero price leaves loss stats unchanged, even though the cache was already updated
            // above.
            if (price != 0.0) {
                val bidderStats = SdkConfig.statsStore.bidderStats
                // Entries are keyed by the resolved unitId, not the raw adUnitId; the first match
                // is used.
                val bidder = bidderStats.items.find {
                    it.unitId == adUnitData.unitId
                }

                if (bidder == null) {
                    bidderStats.items.add(
                        BidderInfo(
                            unitId = adUnitData.unitId,
                            lossCount = 1L,
                            lastLossPrice = price
                        )
                    )
                } else {
                    // For example, lossCount 3 becomes 4, and lastLossPrice is overwritten rather
                    // than accumulated.
                    bidder.lossCount += 1
                    bidder.lastLossPrice = price
                }
            }
        } catch (throwable: Throwable) {
            // Reported with the stack trace and never rethrown to the caller.
            ErrorReporter.reportError(
                throwable.stackTraceToString(),
                "SEND_LOSS_NOTICE_EXCEPTION"
            )
        }
    }

    /**
     * Handles a win notice. With a known [winningAd], its eCPM (via
     * [SspSelector.computeEcpm]) is added to the ad unit's win total and the win count is
     * incremented; without one, only the win count is incremented. The [BidderInfo]
     * entry is created if needed.
     */
    fun recordWin(adFormat: AdFormat, adUnitId: String, price: Double, winningAd: CachedAd?) {
        try {
            if (winningAd != null) {
                // For example, a winEcpmSum of 2.5 plus an eCPM of 1.0 gives 3.5, and winCount
                // rises by one.
                val ecpm = SspSelector.computeEcpm(winningAd, price)
                val adUnitData = SdkConfig.findAdUnitInfo(adFormat, adUnitId)
                val bidderStats = SdkConfig.statsStore.bidderStats
                val bidder = bidderStats.items.find {
                    it.unitId == adUnitData.unitId
                }

                if (bidder == null) {
                    bidderStats.items.add(
                        BidderInfo(
                            unitId = adUnitData.unitId,
                            winCount = 1L,
                            winEcpmSum = ecpm
                        )
                    )
                } else {
                    bidder.winEcpmSum += ecpm
                    bidder.winCount += 1
                }
            } else {
                // Without a winning ad, price is ignored and only the win count changes.
                val adUnitData = SdkConfig.findAdUnitInfo(adFormat, adUnitId)
                val bidderStats = SdkConfig.statsStore.bidderStats
                val bidder = bidderStats.items.find {
                    it.unitId == adUnitData.unitId
                }

                if (bidder == null) {
                    bidderStats.items.add(
                        BidderInfo(
                            unitId = adUnitData.unitId,
                            winCount = 1L
                        )
                    )
                } else {
                    bidder.winCount += 1
                }
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(
                throwable.stackTraceToString(),
                "SEND_WIN_NOTICE_EXCEPTION"
            )
        }
    }
}
