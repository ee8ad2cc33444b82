/*
 * Orders the SSPs for an ad request and assigns each one a floor price, using the per-ad-unit
 * statistics in StatsStore and the per-SSP settings on AdUnitInfo. sortSsps places SSPs with fewer
 * than 5 impressions first, in random order among themselves, and the rest by descending
 * computeValuation. It then prices each SSP through computeBidPrice, which can call
 * computeBidFloor. Results are kept in sortedCache by request id, and computeBidFloor can change
 * BidderInfo entries held in AdCache.timeoutConfig. Each method catches any Throwable, reports it
 * to ErrorReporter and returns a fallback value.
 */
package ads.cache

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.max
import kotlin.random.Random
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.BidderInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.core.SspStats
import tech.jalvalor.core_sdk.ssp.SSP

class SspSelector {

    companion object {
        /**
         * Finished sortSsps results keyed by ad request id, shared across threads; a later call
         * with the same id gets this list back unchanged.
         */
        val sortedCache: ConcurrentHashMap<String, List<SspFloorPrice>> = ConcurrentHashMap()

        fun computeEcpm(cacheAd: CachedAd, minEcpm: Double) = computePublisherEcpm(cacheAd, minEcpm)

        /**
         * The share is looked up by SSP name, falling back to the ad unit share. Example with
         * refresh on, share 0.3 and eCpm 2.0: the net is 1.4, so a minimum of 1.0 returns 1.4,
         * while a minimum of 1.5 returns the gross 2.0.
         */
        fun computePublisherEcpm(cacheAd: CachedAd, minEcpm: Double): Double {
            try {
                val share = cacheAd.adUnitInfo.sspSettings.items.firstOrNull { it.name == cacheAd.sspName }?.share
                    ?: cacheAd.adUnitInfo.share

                if (cacheAd.adUnitInfo.shouldRefresh()) {
                    // eCPM left after the share, used only when it stays above the given minimum
                    val netEcpm = (1 - share) * cacheAd.crackleAd.eCpm
                    if (netEcpm > minEcpm) {
                        return netEcpm
                    }
                    return cacheAd.crackleAd.eCpm
                }
                return cacheAd.crackleAd.eCpm
            }
            catch (e: Throwable) {
                ErrorReporter
                    .reportError(
                        e.stackTraceToString(),
                        "PUBLISHER_ECpm_EXCEPTION"
                    )
                return 0.0
            }
        }

        fun sortSsps(
            ssps: List<SSP>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            mediation: MediationRecord,
            cpmFloor: Double
        ): List<SspFloorPrice> {

            try {

                // A cache hit skips sorting and pricing entirely, so stats or settings that
                // changed since then do not affect this request.
                if (sortedCache.containsKey(adRequestId)) {
                    return sortedCache[adRequestId].orEmpty()
                }

                // Insertion order: SSPs with few impressions first (random among them), then by descending valuation
                val sspsSorted = mutableListOf<SSP>()
                for (item in ssps) {
                    val itemIsGod = isGod(item, adUnitInfo.adUnitId)
                    // Defaults to appending, which is where an item lands when no earlier entry
                    // meets any of the three conditions below.
                    var index = sspsSorted.size

                    for (i in sspsSorted.indices) {
                        val value = sspsSorted[i]

                        val valueIsGod = isGod(value, adUnitInfo.adUnitId)

                        // When both SSPs are new, a coin flip decides whether the newcomer goes
                        // ahead, so the order among new SSPs is random on each sort.
                        val isBothGod = itemIsGod && valueIsGod && Random.nextBoolean()
                        val isIGodNotGod = itemIsGod && !valueIsGod
                        // An established SSP goes ahead of the first established one with a
                        // strictly lower valuation, so ties keep arrival order. It never goes
                        // ahead of a new SSP. Example: A valued 0.5 and then B valued 0.8 gives
                        // [B, A].
                        val isNotGod = !itemIsGod && !valueIsGod && computeValuation(adUnitInfo, value) < computeValuation(adUnitInfo, item)

                        if (isBothGod || isIGodNotGod || isNotGod) {
                            index = i
                            break
                        }
                    }

                    sspsSorted.add(index, item)
                }

                val sspFloorPrice: ArrayList<SspFloorPrice> = ArrayList()
                for (item in sspsSorted) {
                    val share = adUnitInfo.sspSettings.items.firstOrNull { it.name == item.name }?.share
                        ?: adUnitInfo.share

                    val itemSspFloor = if (adUnitInfo.shouldRefresh()) {
                        // The floor is grossed up by the share and rounded up to cents. Example: a
                        // floor of 1.0 with share 0.3 gives 100 / 0.7 = 142.857, which is rounded
                        // up to 143, giving 1.43.
                        ceil(cpmFloor * 100 / (1 - share)) / 100
                    } else {
                        cpmFloor
                    }

                    sspFloorPrice.add(SspFloorPrice(
                        item,
                        computeBidPrice(item, mediation.basePrice, adUnitInfo, adRequestId, itemSspFloor)
                    ))
                }

                // Results for an empty request id are returned but not cached.
                if (adRequestId.isNotEmpty())
                    sortedCache[adRequestId] = sspFloorPrice

                return sspFloorPrice
            }
            catch (e: Throwable){
                ErrorReporter
                    .reportError(
                        e.stackTraceToString(),
                        "SORT_SSP_SELECTION_EXCEPTION"
                    )
                // On any error the caller gets an empty list and nothing is cached.
                return listOf()
            }
        }

        /**
         * The result is the largest of the mediation base price, the SSP floor, and either
         * computeBidFloor (with refresh on) or the configured bid. Example: base 0.5, floor 1.43
         * and computed 1.2 give 1.43.
         */
        fun computeBidPrice(ssp: SSP, baseBid: Double, adUnitInfo:AdUnitInfo, adRequestId: String, itemSspFloor: Double): Double {
            try {
                val sspSetting = adUnitInfo.sspSettings.items.find { it.name == ssp.name }

                val defaultBid = sspSetting?.bid ?: adUnitInfo.defaultBid

                val god = if(adUnitInfo.shouldRefresh()){
                    computeBidFloor(adUnitInfo, ssp.name, adRequestId, itemSspFloor, defaultBid)
                } else {
                    defaultBid
                }

                return max(baseBid, max(itemSspFloor, god))
            }
            catch (e: Throwable){
                ErrorReporter
                    .reportError(
                        e.stackTraceToString(),
                        "GET_BID_PRICE_EXCEPTION"
                    )
                return 0.0
            }
        }

        /**
         * The score is weight × bid price × CTR, with stats summed over every StatsStore record
         * for this ad unit and SSP. Example: revenue 3.0 over 1500 requests gives a bid of 2.0; 20
         * clicks over 1000 impressions gives a CTR of 0.02; with weight 1 the score is 0.04.
         */
        fun computeValuation(adUnitInfo: AdUnitInfo, ssp: SSP): Double {

            try {
                var items: MutableList<SspStats> = mutableListOf()
                for (item in StatsStore.data.payload.items){
                    val itemSspStats = item.payload.items.find { it.adUnitId == adUnitInfo.adUnitId }?.sspStats?.items?.find { it.name == ssp.name }
                    if (itemSspStats != null){
                        items.add(itemSspStats)
                    }
                }

                val impressions = items.sumOf { it.settings.impressions }
                val clicks = items.sumOf { it.settings.clicks }
                // With no clicks or no impressions, a CTR of 0.01 is assumed, so an untried SSP
                // still scores on its default bid.
                val ctr = if (clicks != 0L && impressions != 0L) {
                    clicks.toDouble() / impressions.toDouble()
                } else {
                    0.01
                }

                val revenueX1000 = items.sumOf { it.revenue }
                val requests = items.sumOf { it.requests }

                val defaultBid = adUnitInfo.sspSettings.items.find { it.name == ssp.name }?.bid ?: adUnitInfo.defaultBid

                // Base bid
                var bidPrice = if (requests > 0)
                    revenueX1000 * 1000 / requests
                else
                    defaultBid

                // Weights
                var weight: Double

                try {
                    val index = adUnitInfo.sspNames.items.indexOf(ssp.name)
                    if (index >= 0)
                        // Weights are matched to SSPs by position in sspNames. A name with no
                        // matching weight gets 1.0.
                        weight = adUnitInfo.weights.getOrNull(index)?.toDouble() ?: 1.0
                    else
                        weight = 1.0
                } catch (e: Throwable) {
                    ErrorReporter.reportError(
                        e.stackTraceToString(),
                        "WEIGHT_EXCEPTION"
                    )
                    // A failed weight lookup gives a score of 0, which sends this SSP behind the
                    // other established ones.
                    weight = 0.0
                }

                return weight * bidPrice * ctr
            }
            catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "VALUATION_EXCEPTION"
                )
                return 0.0
            }
        }

        /**
         * Sums impressions over all records, counting an SSP with no stats as 0. Fewer than 5
         * marks it as new. An error yields false.
         */
        fun isGod(ssp: SSP, adUnitId: String):Boolean {
            try {

                val impressions = StatsStore.data.payload.items.sumOf { mediation ->
                    val sspStatsItem = mediation.payload.items
                        .find { it.adUnitId == adUnitId }
                        ?.sspStats?.items
                        ?.find { it.name == ssp.name }
                    sspStatsItem?.settings?.impressions ?: 0L
                }

                if (impressions < 5) {
                    return true
                }
            }
            catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "IS_GOD_EXCEPTION"
                )
            }
            return false
        }

        /**
         * This method has two strategies. When the day ranges and discounts are non-empty and of
         * equal length, it returns the average discounted CPM per range. If those conditions fail
         * or that block throws, it falls through to the bidder-adjustment block below.
         */
        fun computeBidFloor(adUnitInfo: AdUnitInfo, sspName: String, adRequestId: String, itemSspFloor: Double, defaultBid: Double): Double {

            try {
                // Average of the discounted eCPM of each day range

                if (adUnitInfo.dayRanges.items.isNotEmpty() && adUnitInfo.discounts.items.isNotEmpty() && adUnitInfo.dayRanges.items.size == adUnitInfo.discounts.items.size) {

                    // For each day range, this collects this SSP's stats from the records that
                    // isDateWithinDays accepts for that range and the record label.
                    val groupedItems = adUnitInfo.dayRanges.items.map { day ->
                        StatsStore.data.payload.items.filter { isDateWithinDays(day, it.label) }.map { item ->
                            item.payload.items.find { it.adUnitId == adUnitInfo.adUnitId }?.sspStats?.items?.find { it.name == sspName }
                        }.filterNotNull()
                    }

                    val cumulativeRevenues = groupedItems.map { item -> item.sumOf { it.revenue } }
                    val cumulativeImpressions = groupedItems.map { item -> item.sumOf { it.settings.impressions } }

                    // Subtracting the previous range's totals leaves only the part added by this
                    // range, which holds when each range covers the one before. Example:
                    // cumulative revenues [2, 5] become [2, 3].
                    val dailyRevenues = cumulativeRevenues.mapIndexed { index, sum ->
                        sum - (if (index > 0) cumulativeRevenues[index - 1] else 0.0)
                    }

                    val dailyImpressions = cumulativeImpressions.mapIndexed { index, sum ->
                        sum - (if (index > 0) cumulativeImpressions[index - 1] else 0L)
                    }

                    // Example: revenue 3.0 over 1500 impressions gives a CPM of 2.0, and a
                    // discount of 0.2 turns it into 1.6. Ranges with zero impressions, or with a
                    // non-positive result, are dropped.
                    val values = dailyRevenues.mapIndexed { index, sum ->
                        val cpm: Double = if (dailyImpressions[index] > 0)
                            (sum / dailyImpressions[index]) * 1000
                        else
                            0.0

                        (1 - adUnitInfo.discounts.items[index]) * cpm
                    }.filter { it > 0 }

                    // If every range was dropped, this returns 0.0 rather than using the fallback
                    // below.
                    return if (values.isEmpty()) 0.0 else values.average()
                }
            }
            catch (e: Throwable) {
                ErrorReporter
                    .reportError(
                        e.stackTraceToString(),
                        "BID_PRICE_EXCEPTION"
                    )
            }

            try {
                val item = StatsStore.data.payload.items.map { item ->
                    item.payload.items.find { it.adUnitId == adUnitInfo.adUnitId }?.sspStats?.items?.find { it.name == sspName }
                }.filterNotNull()

                val revenue = item.sumOf { it.revenue }
                // Counts impressions, so the eCPM computed here is revenue per thousand
                // impressions.
                val requests = item.sumOf { it.settings.impressions }

                val eCpm: Double = if (requests > 0)
                    revenue / requests * 1000
                else
                    0.0

                // minBid keeps the bid at or above the SSP's eCPM net of its rate, which comes
                // from the SSP settings or the config default.
                val shareX10 = adUnitInfo.sspSettings.items.find { it.name == sspName }?.rate ?: AdCache.config.defaultShare
                val share = 1 - shareX10
                val minBid = share * eCpm

                val bid: Double

                // Adjustment runs only when it is enabled in config, the SSP floor is exactly 0
                // and bidStep is strictly between 0 and 1. Otherwise the default bid is used.
                if (AdCache.config.adjustEnabled && itemSspFloor == 0.0 && adUnitInfo.bidStep > 0 && adUnitInfo.bidStep < 1) {

                    val listItem = AdCache.timeoutConfig.bidders.items

                    // A missing BidderInfo is created and added to the shared list, so the
                    // multiplier and counters persist across calls and requests.
                    val item = listItem.find { it.adUnitId == adUnitInfo.adUnitId } ?: BidderInfo(adUnitInfo.adUnitId).also { listItem.add(it) }

                    if (item.multiplier == 0.0){
                        item.multiplier = defaultBid
                    }

                    // A pending bid is consumed once: it becomes adjustedBid after removing
                    // adjustShare, then it is cleared. Example: a pending bid of 2.0 with
                    // adjustShare 0.25 gives 1.5.
                    if (item.pendingBid != 0.0) {
                        item.adjustedBid = item.pendingBid * (1 - adUnitInfo.adjustShare)
                        item.pendingBid = 0.0
                    }

                    if (adUnitInfo.adjustEnabled && item.adjustedBid != 0.0) {
                        bid = ceil(item.adjustedBid * 100 / (1 - adUnitInfo.share)) / 100
                    }
                    else {
                        // lastKey limits the multiplier change to once per request id per ad unit,
                        // even though sortSsps calls this method for every SSP.
                        if (item.lastKey != adRequestId) {

                            item.lastKey = adRequestId

                            // Ad unit stats across all records
                            val adUnits = StatsStore.data.payload.items
                                .mapNotNull { mediation ->
                                    mediation.payload.items.find { it.adUnitId == adUnitInfo.adUnitId }
                                }

                            val impressions = adUnits.sumOf { it.settings.impressions }
                            val clicks = adUnits.sumOf { it.settings.clicks }
                            val hits = adUnits.sumOf { it.settings.hits }

                            val ctr: Double = if (impressions == 0L) 1.0 else clicks.toDouble() / impressions
                            // The win rate is used only when both wins and losses are non-zero.
                            // Otherwise the method uses hits per click, or 1.0 when there are no
                            // clicks.
                            val pBid: Double =
                                if (item.wins == 0L || item.losses == 0L) {
                                    if (clicks == 0L)
                                        1.0
                                    else
                                        hits.toDouble() / clicks
                                }
                                else {
                                    item.wins.toDouble() / (item.wins + item.losses)
                                }

                            // Adjustment logic
                            if (ctr > adUnitInfo.highThreshold && pBid < adUnitInfo.highRatioLimit) {
                                // A high CTR with a low pBid raises the multiplier by bidStep.
                                // Example: a step of 0.1 takes 1.0 to 1.1, and the lower branch
                                // would take it to 0.9.
                                item.multiplier = (1 + adUnitInfo.bidStep) * item.multiplier
                            } else if (ctr < adUnitInfo.lowThreshold && pBid > adUnitInfo.lowRatioLimit) {
                                item.multiplier = (1 - adUnitInfo.bidStep) * item.multiplier
                            }
                        }
                        // The adjusted bid never goes below the ad unit's floorBid.
                        bid = max(item.multiplier, adUnitInfo.floorBid)
                    }
                }
                else {
                    bid = defaultBid
                }

                return max(minBid, bid)
            }
            catch (e: Throwable) {
                ErrorReporter
                    .reportError(
                        e.stackTraceToString(),
                        "GET_BID_OLD_EXCEPTION"
                    )
            }

            // Reached only when the adjustment block throws.
            return defaultBid
        }
    }
}
