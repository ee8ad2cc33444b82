/*
 * Takes one ad request through the registered SSPs. It filters them for the ad unit, can gather
 * bids first, orders the rest by floor price and starts loads either one at a time or in batches.
 * When a load fails or times out it moves to the next SSP, retries later or, on the format path
 * only, tries the in-house SSP "13" first. The native path and the format path mirror each other.
 * State passes between calls as arguments, through callback objects and delayed tasks, and through
 * AdReturnTracker, ParallelAdCounter, FreqCapHelper and per-handler AtomicBoolean flags.
 */
package ad.loader

import android.content.Context
import ads.cache.AdCache
import ads.cache.AdCacheFinder
import ads.cache.AdHelper
import ads.cache.AdReturnTracker
import ads.cache.AdStatsTracker
import ads.cache.AdUnitUtils
import ads.cache.ErrorReporter
import ads.cache.FreqCapHelper
import ads.cache.FrequencyCapper
import ads.cache.MaxBidLoader
import ads.cache.ParallelAdCounter
import ads.cache.SspFloorPrice
import ads.cache.SspSelector
import ads.cache.isValid
import ads.cache.resetIfSameSsp
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/** This loader's names for the SSP's impression record and its revenue record. */
private typealias NativeLoadSuccessCallback = SspInteractionTask
private typealias NativeLoadFailureCallback = RevenueCallback
/**
 * The unified aliases name the same two types as the native ones. The load sites build them with
 * different arguments: the unified success record also gets the InHouseInfo.
 */
private typealias UnifiedLoadSuccessCallback = SspInteractionTask
private typealias UnifiedLoadFailureCallback = RevenueCallback

/**
 * Declares no fields, so all request state travels in arguments. The inner callback classes need
 * an instance only because they re-enter the instance methods here; the companion's helpers reach
 * the instance methods through CrackleAdLoader.adRequester.
 */
class SspLoadSequencer {

    /**
     * Entry point of the native sequence. It filters the SSPs, runs an optional bid stage, orders
     * the rest and starts the load for position sspIndex (or a batch starting there). With nothing
     * left, it falls to the winning bid or a later retry. `attempt` only counts the quick re-check
     * made when no SSP qualifies. `retryCount` is the attempt number handed on to scheduleAdRetry.
     */
    fun loadAdsForSsps(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        minPrice: Double,
        notifyOnFail: Boolean,
        onAdLoadCompleted: () -> Unit,
        attempt: Int,
        sspIndex: Int,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        adsError: AdsError,
        retryCount: Int,
    ) {
        // Any Throwable in the filtering or the dispatch is reported under this method's label.
        // The caller is then released when notifyOnFail is set.
        try {
            // SSP "13" is left out here; it is only loaded as the in-house fallback
            val filteredSsps = mutableListOf<Pair<String, SSP>>()
            // The pairs keep the registry key as well as the SSP, because the frequency cap check
            // and the bid lookup below go by the key, not by ssp.name.
            for ((name, ssp) in AdCache.sspsByName.entries) {
                if (adUnitInfo.collection.allowedSsps.contains(name) && name != "13") {
                    filteredSsps.add(Pair(name, ssp))
                }
            }

            val filteredByNative = mutableListOf<Pair<String, SSP>>()
            for (entry in filteredSsps) {
                // Bidders stay in even without native support, because their ads arrive through
                // the bid stage rather than a plain native load.
                if (entry.second.isNativeAdSupported || entry.second.isBidSupported) {
                    filteredByNative.add(entry)
                }
            }

            val filteredByFloor = mutableListOf<Pair<String, SSP>>()
            for (entry in filteredByNative) {
                // The floor check uses the highest of the three prices. For example, with minPrice
                // 0.5, a bid at 1.2 and a unit floor of 0.8, each SSP must offer an ad unit for
                // 1.2.
                if (AdUnitUtils.hasFloorPriceAdUnit(
                        adUnitInfo,
                        context,
                        entry.second,
                        maxOf(minPrice, crackleInAppBid.price, adUnitInfo.floorPrice)
                    )) {
                    filteredByFloor.add(entry)
                }
            }

            val filteredByFreqCap = mutableListOf<Pair<String, SSP>>()
            for (entry in filteredByFloor) {
                // Keeps only SSPs that FreqCapHelper does not report as capped for this ad unit.
                // Loads record against the same cap later through FreqCapHelper.recordLoad.
                if (!FreqCapHelper.isFrequencyCapped(entry.first, adUnitInfo)) {
                    filteredByFreqCap.add(entry)
                }
            }

            // An empty result becomes null, so one null check selects between dispatching and the
            // no-SSP path further down.
            val eligibleSsps = filteredByFreqCap.ifEmpty { null as List<Pair<String, SSP>>? }
            if (eligibleSsps != null) {
                // With single loads and no bid stage run yet, bidders are asked first. Once their
                // callback re-enters this method with skipBidding true, this block is skipped.
                if (adUnitInfo.batchSize == 1 && !skipBidding) {
                    val bidCapableSsps = mutableListOf<Pair<String, SSP>>()
                    for (entry in eligibleSsps) {
                        if (entry.second.isBidSupported) {
                            bidCapableSsps.add(entry)
                        }
                    }

                    val bidCapableSspList = mutableListOf<SSP>()
                    for (entry in bidCapableSsps) {
                        bidCapableSspList.add(entry.second)
                    }

                    if (bidCapableSspList.isNotEmpty()) {
                        // The bidders are ordered with an empty request id, unlike the main
                        // ordering below, which passes adRequestId.
                        val sortedBidSsps = SspSelector.sortSsps(bidCapableSspList, adUnitInfo, "", crackleInAppBid, minPrice)
                        // The error callback (BidSuccessCallback) and the bid callback
                        // (BidFailureCallback) both call loadAdsForSsps again with skipBidding
                        // true. They differ only in whether a winning bid or an error is carried.
                        MaxBidLoader.requestBids(
                            context,
                            sortedBidSsps,
                            listOf(AdFormat.NativeFormat),
                            adUnitInfo,
                            notifyOnFail,
                            BidSuccessCallback(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, attempt, sspIndex, crackleInAppBid, retryCount),
                            BidFailureCallback(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, attempt, sspIndex, adsError, retryCount)
                        )
                        // Returns here so no other SSP is loaded until the bid stage has called
                        // back.
                        return
                    }
                }

                // For single loads only non-bidders take part in the ordered sequence, because
                // bidders were already covered by the bid stage. In batches every eligible SSP
                // does, and bidders bid on their own inside loadSspAd.
                val selectedSspList: MutableList<SSP> = if (adUnitInfo.batchSize == 1) {
                    val nonBidSsps = mutableListOf<Pair<String, SSP>>()
                    for (entry in eligibleSsps) {
                        if (!entry.second.isBidSupported) {
                            nonBidSsps.add(entry)
                        }
                    }
                    val nonBidList = mutableListOf<SSP>()
                    for (entry in nonBidSsps) {
                        nonBidList.add(entry.second)
                    }
                    nonBidList
                } else {
                    val allSspList = mutableListOf<SSP>()
                    for (entry in eligibleSsps) {
                        allSspList.add(entry.second)
                    }
                    allSspList
                }

                // Each entry pairs an SSP with the floor price it is loaded at. The same list size
                // becomes sspCount for every load started below.
                val sortedSsps = SspSelector.sortSsps(selectedSspList, adUnitInfo, adRequestId, crackleInAppBid, minPrice)

                var sspSequence: String
                // For single loads the sequence text is the bid's network name, then the ordered
                // SSP names, then every other bidder's name, all joined with no separator. The bid
                // network string goes in even when it is empty.
                if (adUnitInfo.batchSize == 1) {
                    val skippedSsps = mutableListOf<Pair<String, SSP>>()
                    for (entry in eligibleSsps) {
                        if (entry.second.isBidSupported && entry.second.name != crackleInAppBid.network) {
                            skippedSsps.add(entry)
                        }
                    }
                    val skippedSspList = mutableListOf<SSP>()
                    for (entry in skippedSsps) {
                        skippedSspList.add(entry.second)
                    }
                    val builder = StringBuilder()
                    builder.append(crackleInAppBid.network)
                    for (sspFloorPrice in sortedSsps) {
                        builder.append(sspFloorPrice.ssp.name)
                    }
                    for (ssp in skippedSspList) {
                        builder.append(ssp.name)
                    }
                    sspSequence = builder.toString()
                } else {
                    // In batches the sequence is ordered by each floor price's text form and
                    // written as price followed by name. For example, 1.5 for "a" and 2.0 for "b"
                    // give "1.5a2.0b".
                    sspSequence = sortedSsps.sortedWith(compareBy<SspFloorPrice> { it.floorPrice.toString() })
                        .joinToString(separator = "") { "${it.floorPrice}${it.ssp.name}" }
                }

                // Counts one extra slot for a bid from a named network. For example, three ordered
                // SSPs plus a bid give 4. Counting in loadAdWithDelayCheck compares against this
                // total.
                val totalCount = sortedSsps.size + if (crackleInAppBid.network.isNotEmpty()) 1 else 0
                // An index past the ordered list means every ordered SSP has had its turn. Only
                // the winning bid, if any, is left.
                if (sspIndex < sortedSsps.size) {
                    // Starts every position in the window [sspIndex, sspIndex + batchSize). For
                    // example, 5 ordered SSPs, batchSize 3 and sspIndex 3 load positions 3 and 4;
                    // position 5 has no entry and is skipped.
                    for (idx in sspIndex until sspIndex + adUnitInfo.batchSize) {
                        val sspFloorPrice = sortedSsps.getOrNull(idx)
                        if (sspFloorPrice != null) {
                            CrackleAdLoader.adRequester.loadSspAd(
                                sspFloorPrice.ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                listener,
                                minPrice,
                                notifyOnFail,
                                onAdLoadCompleted,
                                idx,
                                sortedSsps.size,
                                totalCount,
                                sspFloorPrice.floorPrice,
                                crackleInAppBid,
                                skipBidding,
                                sspSequence,
                                retryCount
                            )
                        }
                    }
                } else if (crackleInAppBid.isValid()) {
                    // The bid's SSP is looked up in the filtered pairs by registry key. A bidder
                    // that failed the floor or frequency cap check is therefore not loaded even
                    // with a valid bid.
                    val matchedSsp = filteredByFreqCap.find { it.first == crackleInAppBid.network }
                    if (matchedSsp != null) {
                        CrackleAdLoader.adRequester.loadSspAd(
                            matchedSsp.second,
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            minPrice,
                            notifyOnFail,
                            onAdLoadCompleted,
                            sspIndex,
                            sortedSsps.size,
                            totalCount,
                            crackleInAppBid.price,
                            crackleInAppBid,
                            skipBidding,
                            sspSequence,
                            retryCount
                        )
                    } else {
                        // A valid bid whose network did not pass the filters ends this sequence
                        // like an exhausted list: a backoff retry is scheduled, if allowed, and
                        // the caller is notified.
                        scheduleAdRetry(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, retryCount)
                    }
                } else {
                    scheduleAdRetry(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, retryCount)
                }
            } else {
                // When no SSP qualifies, the filters are re-run once after 200 ms; retryLoadAds
                // raises attempt to 1. A second empty result goes to scheduleAdRetry.
                if (attempt < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay(Runnable { retryLoadAds(this@SspLoadSequencer, context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, attempt, sspIndex, crackleInAppBid, skipBidding, adsError, retryCount) }, 200L)
                } else {
                    scheduleAdRetry(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, retryCount)
                }
            }
        } catch (e: Throwable) {
            // The error label differs per method, so reports can be told apart. Notification
            // depends on notifyOnFail as everywhere else in this class.
            ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "2")
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Moves a single-load sequence on after one SSP failed or timed out. The flag makes sure only
     * the first of the SSP's failure report and its timeout acts. The bid's SSP gets priority when
     * the caller waits, then the next ordered SSP, then the bid's SSP as the last resort.
     */
    fun retryNextSsp(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        minPrice: Double,
        notifyOnFail: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalCount: Int,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        sspSequence: String,
        retryCount: Int,
    ) {
        try {
            // Stops if any SSP already returned an ad for this request id, so a late failure does
            // not start more loads.
            if (AdReturnTracker.isAdReturned(adRequestId)) return
            // getAndSet makes the check and the claim one atomic step. If the timeout task and the
            // load listener share this flag and both arrive, only the first goes on.
            if (isAdStatusReturned.getAndSet(true)) return
            // When the caller is waiting and a valid bid came from a different SSP, that SSP is
            // loaded straight away at the bid price with notifyOnFail true, ahead of the remaining
            // ordered SSPs.
            if (notifyOnFail && crackleInAppBid.isValid() && crackleInAppBid.network != sspName) {
                // A bid network missing from AdCache.sspsByName makes this branch do nothing, and
                // the request is not moved on.
                AdCache.sspsByName[crackleInAppBid.network]?.let {
                    CrackleAdLoader.adRequester.loadSspAd(it, context, adUnitInfo, adRequestId, listener, minPrice, true, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid.price, crackleInAppBid, skipBidding, sspSequence, retryCount)
                }
            } else if (sspIndex < sspCount - 1) {
                // Starts the next position with attempt reset to 0 and bidding still skipped. The
                // bid record goes through resetIfSameSsp with the failed SSP's name before it is
                // passed on.
                loadAdsForSsps(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, 0, sspIndex + 1, crackleInAppBid.resetIfSameSsp(sspName), skipBidding, AdErrors.internalError, retryCount)
            } else if (crackleInAppBid.isValid() && crackleInAppBid.network != sspName) {
                AdCache.sspsByName[crackleInAppBid.network]?.let {
                    CrackleAdLoader.adRequester.loadSspAd(it, context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid.price, crackleInAppBid, skipBidding, sspSequence, retryCount)
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "5")
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /**
     * The format-path twin of retryNextSsp. It passes the format list and InHouseInfo on, loads
     * through loadUnifiedSspAd and re-enters loadAdsForFormats. The branch order is the same.
     */
    fun retryNextSspWithFormats(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        minPrice: Double,
        notifyOnFail: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalCount: Int,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        sspSequence: String,
        retryCount: Int,
        inHouseInfo: InHouseInfo?,
    ) {
        try {
            if (AdReturnTracker.isAdReturned(adRequestId)) return
            if (isAdStatusReturned.getAndSet(true)) return
            if (notifyOnFail && crackleInAppBid.isValid() && crackleInAppBid.network != sspName) {
                AdCache.sspsByName[crackleInAppBid.network]?.let {
                    CrackleAdLoader.adRequester.loadUnifiedSspAd(it, context, adFormat, adUnitInfo, adRequestId, listener, minPrice, true, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid.price, crackleInAppBid, skipBidding, sspSequence, retryCount, inHouseInfo)
                }
            } else if (sspIndex < sspCount - 1) {
                loadAdsForFormats(context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, 0, sspIndex + 1, crackleInAppBid.resetIfSameSsp(sspName), skipBidding, AdErrors.internalError, retryCount)
            } else if (crackleInAppBid.isValid() && crackleInAppBid.network != sspName) {
                AdCache.sspsByName[crackleInAppBid.network]?.let {
                    CrackleAdLoader.adRequester.loadUnifiedSspAd(it, context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid.price, crackleInAppBid, skipBidding, sspSequence, retryCount, inHouseInfo)
                }
            }
        } catch (e: Throwable) {
            // Reported under its own label. The caller is notified only when notifyOnFail is set.
            ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "12")
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Format-path twin of loadAdsForSsps. SSPs qualify by support for the first requested format.
     * Every dead end goes to loadAdWithFormatsAndFallback instead of scheduleAdRetry, which lets
     * the in-house SSP "13" be tried before a timed retry.
     */
    fun loadAdsForFormats(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        minPrice: Double,
        notifyOnFail: Boolean,
        onAdLoadCompleted: () -> Unit,
        attempt: Int,
        sspIndex: Int,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        adsError: AdsError,
        retryCount: Int,
    ) {
        try {
            // SSP "13" is left out here; it is only loaded as the in-house fallback
            val filteredSsps = mutableListOf<Pair<String, SSP>>()
            for ((name, ssp) in AdCache.sspsByName.entries) {
                if (adUnitInfo.collection.allowedSsps.contains(name) && name != "13") {
                    filteredSsps.add(Pair(name, ssp))
                }
            }

            val filteredByFormat = mutableListOf<Pair<String, SSP>>()
            for (entry in filteredSsps) {
                // Only the first format is checked. An empty format list throws here and lands in
                // the catch below; loadAdsForFormatsWithDefaults rejects empty lists before this
                // point.
                if (entry.second.isBannerAdSupported(adFormat[0]) || entry.second.isBidSupported) {
                    filteredByFormat.add(entry)
                }
            }

            val filteredByFloor = mutableListOf<Pair<String, SSP>>()
            for (entry in filteredByFormat) {
                if (AdUnitUtils.hasFloorPriceAdUnit(
                        adUnitInfo,
                        context,
                        entry.second,
                        maxOf(minPrice, crackleInAppBid.price, adUnitInfo.floorPrice)
                    )) {
                    filteredByFloor.add(entry)
                }
            }

            val filteredByFreqCap = mutableListOf<Pair<String, SSP>>()
            for (entry in filteredByFloor) {
                if (!FreqCapHelper.isFrequencyCapped(entry.first, adUnitInfo)) {
                    filteredByFreqCap.add(entry)
                }
            }

            val eligibleSsps = filteredByFreqCap.ifEmpty { null as List<Pair<String, SSP>>? }
            if (eligibleSsps != null) {
                if (adUnitInfo.batchSize == 1 && !skipBidding) {
                    val bidCapableSsps = mutableListOf<Pair<String, SSP>>()
                    for (entry in eligibleSsps) {
                        if (entry.second.isBidSupported) {
                            bidCapableSsps.add(entry)
                        }
                    }

                    val bidCapableSspList = mutableListOf<SSP>()
                    for (entry in bidCapableSsps) {
                        bidCapableSspList.add(entry.second)
                    }

                    if (bidCapableSspList.isNotEmpty()) {
                        // Same bid stage as the native path, but the bids are requested for all
                        // the caller's formats rather than the native format alone.
                        val sortedBidSsps = SspSelector.sortSsps(bidCapableSspList, adUnitInfo, "", crackleInAppBid, minPrice)
                        // UnifiedBidSuccessCallback receives the error and
                        // UnifiedBidFailureCallback receives the bid. Both call loadAdsForFormats
                        // again with skipBidding true.
                        MaxBidLoader.requestBids(
                            context,
                            sortedBidSsps,
                            adFormat,
                            adUnitInfo,
                            notifyOnFail,
                            UnifiedBidSuccessCallback(context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, attempt, sspIndex, crackleInAppBid, retryCount),
                            UnifiedBidFailureCallback(context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, attempt, sspIndex, adsError, retryCount)
                        )
                        return
                    }
                }

                val selectedSspList: MutableList<SSP> = if (adUnitInfo.batchSize == 1) {
                    val nonBidSsps = mutableListOf<Pair<String, SSP>>()
                    for (entry in eligibleSsps) {
                        if (!entry.second.isBidSupported) {
                            nonBidSsps.add(entry)
                        }
                    }
                    val nonBidList = mutableListOf<SSP>()
                    for (entry in nonBidSsps) {
                        nonBidList.add(entry.second)
                    }
                    nonBidList
                } else {
                    val allSspList = mutableListOf<SSP>()
                    for (entry in eligibleSsps) {
                        allSspList.add(entry.second)
                    }
                    allSspList
                }

                val sortedSsps = SspSelector.sortSsps(selectedSspList, adUnitInfo, adRequestId, crackleInAppBid, minPrice)

                var sspSequence: String
                if (adUnitInfo.batchSize == 1) {
                    val skippedSsps = mutableListOf<Pair<String, SSP>>()
                    for (entry in eligibleSsps) {
                        if (entry.second.isBidSupported && entry.second.name != crackleInAppBid.network) {
                            skippedSsps.add(entry)
                        }
                    }
                    val skippedSspList = mutableListOf<SSP>()
                    for (entry in skippedSsps) {
                        skippedSspList.add(entry.second)
                    }
                    val builder = StringBuilder()
                    builder.append(crackleInAppBid.network)
                    for (sspFloorPrice in sortedSsps) {
                        builder.append(sspFloorPrice.ssp.name)
                    }
                    for (ssp in skippedSspList) {
                        builder.append(ssp.name)
                    }
                    sspSequence = builder.toString()
                } else {
                    sspSequence = sortedSsps.sortedWith(compareBy<SspFloorPrice> { it.floorPrice.toString() })
                        .joinToString(separator = "") { "${it.floorPrice}${it.ssp.name}" }
                }

                val totalCount = sortedSsps.size + if (crackleInAppBid.network.isNotEmpty()) 1 else 0
                if (sspIndex < sortedSsps.size) {
                    for (idx in sspIndex until sspIndex + adUnitInfo.batchSize) {
                        val sspFloorPrice = sortedSsps.getOrNull(idx)
                        if (sspFloorPrice != null) {
                            // The trailing null means no in-house data, so each ordered SSP loads
                            // with its own placement.
                            CrackleAdLoader.adRequester.loadUnifiedSspAd(
                                sspFloorPrice.ssp,
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                listener,
                                minPrice,
                                notifyOnFail,
                                onAdLoadCompleted,
                                idx,
                                sortedSsps.size,
                                totalCount,
                                sspFloorPrice.floorPrice,
                                crackleInAppBid,
                                skipBidding,
                                sspSequence,
                                retryCount,
                                null
                            )
                        }
                    }
                } else if (crackleInAppBid.isValid()) {
                    val matchedSsp = filteredByFreqCap.find { it.first == crackleInAppBid.network }
                    if (matchedSsp != null) {
                        CrackleAdLoader.adRequester.loadUnifiedSspAd(
                            matchedSsp.second,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            minPrice,
                            notifyOnFail,
                            onAdLoadCompleted,
                            sspIndex,
                            sortedSsps.size,
                            totalCount,
                            crackleInAppBid.price,
                            crackleInAppBid,
                            skipBidding,
                            sspSequence,
                            retryCount,
                            null
                        )
                    } else {
                        // A valid bid whose network did not pass the filters goes to the fallback
                        // with an empty sequence string and no in-house data, so the in-house SSP
                        // can still be tried.
                        loadAdWithFormatsAndFallback(
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            minPrice,
                            notifyOnFail,
                            onAdLoadCompleted,
                            sspIndex,
                            sortedSsps.size,
                            totalCount,
                            crackleInAppBid,
                            skipBidding,
                            "",
                            retryCount,
                            null
                        )
                    }
                } else {
                    // No ordered SSP left and no valid bid: the in-house SSP is tried, if it
                    // qualifies, before any timed retry.
                    loadAdWithFormatsAndFallback(
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        minPrice,
                        notifyOnFail,
                        onAdLoadCompleted,
                        sspIndex,
                        sortedSsps.size,
                        totalCount,
                        crackleInAppBid,
                        skipBidding,
                        "",
                        retryCount,
                        null
                    )
                }
            } else {
                // Same single quick re-check as the native path, through retryLoadAdsWithFormats.
                if (attempt < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay(Runnable { retryLoadAdsWithFormats(this@SspLoadSequencer, context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, attempt, sspIndex, crackleInAppBid, skipBidding, adsError, retryCount) }, 200L)
                } else {
                    // Passes zero for both counts because nothing was ordered. The in-house SSP,
                    // if loaded, runs with these counts.
                    loadAdWithFormatsAndFallback(context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, 0, 0, crackleInAppBid, skipBidding, "", retryCount, null)
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "9")
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Starts one native load for one ordered position. It chooses the placement and checks that
     * the SSP is listed for the native format. Then it either loads directly, has a bidder in a
     * batch bid first, or counts the SSP as finished when it cannot load.
     */
    fun loadSspAd(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        minPrice: Double,
        notifyOnFail: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalCount: Int,
        sspPrice: Double,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        sspSequence: String,
        retryCount: Int,
    ) {
        try {
            // A single load of the bid's own SSP uses the placement id from the bid record. Every
            // other case asks AdUnitUtils for the SSP's ad unit at sspPrice.
            val placementId = if (crackleInAppBid.network == ssp.name && adUnitInfo.batchSize == 1) crackleInAppBid.id else AdUnitUtils.getFloorPriceAdUnit(adUnitInfo, context, ssp, ssp.name, sspPrice)
            // The second list decides whether this SSP may load the native format. The first list
            // is passed to the load as class names for the request bundle.
            val sspLists = AdHelper.getSspList(context, AdFormat.NativeFormat)
            if (sspLists.second.contains(ssp.name) && placementId.isNotEmpty()) {
                // Inside a batch, a bidder still bids once at its own floor before loading. The
                // status handler is created before the bid is requested; it arms no timeout,
                // because the load after a winning bid arms its own.
                if (ssp.isBidSupported && adUnitInfo.batchSize != 1) {
                    // Its handler is discarded and notifyOnFail false means nothing is scheduled.
                    // The loaded ad gets its own handler later, in loadNativeAdFromSsp.
                    createAdStatusHandler(ssp.name, context, adUnitInfo, adRequestId, listener, minPrice, false, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, System.currentTimeMillis())
                    // The bid request carries only this SSP at sspPrice. AdViewLoadFailureTask
                    // gets the error and BidFallbackCallback loads the winning bid.
                    MaxBidLoader.requestBids(
                        context,
                        listOf(SspFloorPrice(ssp, sspPrice)),
                        listOf(AdFormat.NativeFormat),
                        adUnitInfo,
                        notifyOnFail,
                        AdViewLoadFailureTask(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, retryCount, totalCount),
                        BidFallbackCallback(sspLists, ssp, context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, skipBidding, sspSequence, retryCount)
                    )
                } else {
                    // The last flag is true only for non-bidders. Only their loads are recorded
                    // against the frequency cap here.
                    loadNativeAdFromSsp(ssp, context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, skipBidding, sspSequence, retryCount, placementId, sspPrice, crackleInAppBid, sspLists.first, !ssp.isBidSupported)
                }
            } else {
                // In a single load, an unusable SSP immediately moves the sequence on. A fresh
                // flag is used, so the once-only check in retryNextSsp passes.
                if (adUnitInfo.batchSize == 1) {
                    retryNextSsp(AtomicBoolean(false), ssp.name, context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount)
                }
                // Counts this SSP as finished for the request in every case. When all loads in the
                // batch or sequence are counted, a retry is scheduled.
                loadAdWithDelayCheck(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, retryCount, totalCount)
            }
        } catch (e: Throwable) {
            // Reported under its own label; the caller is notified only when notifyOnFail is set.
            ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "3")
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Format-path twin of loadSspAd. A load also counts as possible with no placement id when
     * in-house data is given. SSPs that cannot load go through retryLoadIfSspsExhausted, so the
     * in-house fallback can follow.
     */
    fun loadUnifiedSspAd(
        ssp: SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        minPrice: Double,
        notifyOnFail: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalCount: Int,
        sspPrice: Double,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        sspSequence: String,
        retryCount: Int,
        inHouseInfo: InHouseInfo?,
    ) {
        try {
            // Same placement rule as the native path: the bid's id for a single load of the bid's
            // SSP, otherwise the floor-price ad unit.
            val placementId = if (crackleInAppBid.network == ssp.name && adUnitInfo.batchSize == 1) crackleInAppBid.id else AdUnitUtils.getFloorPriceAdUnit(adUnitInfo, context, ssp, ssp.name, sspPrice)
            // The SSP list is looked up for the first format only.
            val sspLists = AdHelper.getSspList(context, adFormat[0])
            if (sspLists.second.contains(ssp.name) && (placementId.isNotEmpty() || inHouseInfo != null)) {
                if (ssp.isBidSupported && adUnitInfo.batchSize != 1) {
                    // In batches a bidder bids once at sspPrice first, and the status handler is
                    // created before the bid is requested without arming a timeout.
                    createUnifiedStatusHandler(ssp.name, context, adFormat, adUnitInfo, adRequestId, listener, minPrice, false, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, System.currentTimeMillis(), inHouseInfo)
                    // UnifiedBidPassCallback counts this SSP as finished when the bid fails.
                    // UnifiedBidFallbackCallback loads the winning bid's ad unit.
                    MaxBidLoader.requestBids(
                        context,
                        listOf(SspFloorPrice(ssp, sspPrice)),
                        adFormat,
                        adUnitInfo,
                        notifyOnFail,
                        UnifiedBidPassCallback(context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, inHouseInfo),
                        UnifiedBidFallbackCallback(sspLists, ssp, context, adUnitInfo, adFormat, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, skipBidding, sspSequence, retryCount, inHouseInfo)
                    )
                } else {
                    // The in-house ssp key, when present, replaces the placement id.
                    loadUnifiedAdFromSsp(ssp, context, adUnitInfo, adFormat, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, skipBidding, sspSequence, retryCount, inHouseInfo, inHouseInfo?.sspKey ?: placementId, sspPrice, crackleInAppBid, sspLists.first, !ssp.isBidSupported)
                }
            } else {
                if (adUnitInfo.batchSize == 1) {
                    // As on the native path, a single load moves on at once with a fresh flag. It
                    // then also counts the SSP as finished below.
                    retryNextSspWithFormats(AtomicBoolean(false), ssp.name, context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, inHouseInfo)
                }
                retryLoadIfSspsExhausted(context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, inHouseInfo)
            }
        } catch (e: Throwable) {
            // Reported under its own label; the caller is notified only when notifyOnFail is set.
            ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "10")
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /** MaxBidLoader's error callback of [loadAdsForSsps]: the load goes on as bidding, with the error. */
    private inner class BidSuccessCallback(
        val context: Context, val adUnitInfo: AdUnitInfo, val adRequestId: String, val listener: CrackleAdViewAdListener?,
        val minPrice: Double, val notifyOnFail: Boolean, val onAdLoadCompleted: () -> Unit, val attempt: Int,
        val sspIndex: Int, val crackleInAppBid: MediationRecord, val retryCount: Int
    ) : (AdsError) -> Unit {
        /**
         * Re-enters with skipBidding true so the bid stage does not run again. It keeps the
         * caller's bid record and carries the bid error on.
         */
        override fun invoke(err: AdsError) = loadAdsForSsps(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail,
            onAdLoadCompleted, attempt, sspIndex, crackleInAppBid, true, err, retryCount)
    }

    /** MaxBidLoader's bid callback of [loadAdsForSsps]: the load goes on as bidding, with the winning bid. */
    private inner class BidFailureCallback(
        val context: Context, val adUnitInfo: AdUnitInfo, val adRequestId: String, val listener: CrackleAdViewAdListener?,
        val minPrice: Double, val notifyOnFail: Boolean, val onAdLoadCompleted: () -> Unit, val attempt: Int,
        val sspIndex: Int, val adsError: AdsError, val retryCount: Int
    ) : (MediationRecord) -> Unit {
        /**
         * The winning bid becomes crackleInAppBid for the rest of the sequence. That makes the
         * bid's SSP the fallback when the ordered SSPs run out.
         */
        override fun invoke(bid: MediationRecord) = loadAdsForSsps(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail,
            onAdLoadCompleted, attempt, sspIndex, bid, true, adsError, retryCount)
    }

    /** MaxBidLoader's bid callback of [loadSspAd]: the SSP loads the winning bid's ad unit at its price. */
    private class BidFallbackCallback(
        val sspLists: Pair<List<String>, List<*>>, val ssp: SSP, val context: Context, val adUnitInfo: AdUnitInfo,
        val adRequestId: String, val listener: CrackleAdViewAdListener?, val minPrice: Double, val notifyOnFail: Boolean,
        val onAdLoadCompleted: () -> Unit, val sspIndex: Int, val sspCount: Int, val totalCount: Int, val skipBidding: Boolean,
        val sspSequence: String, val retryCount: Int
    ) : (MediationRecord) -> Unit {
        /**
         * Loads the bid's id at the bid's price with the frequency cap recording turned off. This
         * class is nested, not inner, because it only calls a companion function.
         */
        override fun invoke(bid: MediationRecord) = loadNativeAdFromSsp(ssp, context, adUnitInfo, adRequestId, listener, minPrice,
            notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, skipBidding, sspSequence, retryCount,
            bid.id, bid.price, bid, sspLists.first, false)
    }

    /** MaxBidLoader's error callback of [loadAdsForFormats]: the load goes on as bidding, with the error. */
    private inner class UnifiedBidSuccessCallback(
        val context: Context, val adFormat: List<AdFormat>, val adUnitInfo: AdUnitInfo, val adRequestId: String,
        val listener: CrackleAdViewAdListener?, val minPrice: Double, val notifyOnFail: Boolean, val onAdLoadCompleted: () -> Unit,
        val attempt: Int, val sspIndex: Int, val crackleInAppBid: MediationRecord, val retryCount: Int
    ) : (AdsError) -> Unit {
        /**
         * Same as BidSuccessCallback for the format path, keeping the caller's formats.
         */
        override fun invoke(err: AdsError) = loadAdsForFormats(context, adFormat, adUnitInfo, adRequestId, listener, minPrice,
            notifyOnFail, onAdLoadCompleted, attempt, sspIndex, crackleInAppBid, true, err, retryCount)
    }

    /** MaxBidLoader's bid callback of [loadAdsForFormats]: the load goes on as bidding, with the winning bid. */
    private inner class UnifiedBidFailureCallback(
        val context: Context, val adFormat: List<AdFormat>, val adUnitInfo: AdUnitInfo, val adRequestId: String,
        val listener: CrackleAdViewAdListener?, val minPrice: Double, val notifyOnFail: Boolean, val onAdLoadCompleted: () -> Unit,
        val attempt: Int, val sspIndex: Int, val adsError: AdsError, val retryCount: Int
    ) : (MediationRecord) -> Unit {
        /**
         * Same as BidFailureCallback for the format path: the winning bid is carried into
         * loadAdsForFormats.
         */
        override fun invoke(bid: MediationRecord) = loadAdsForFormats(context, adFormat, adUnitInfo, adRequestId, listener, minPrice,
            notifyOnFail, onAdLoadCompleted, attempt, sspIndex, bid, true, adsError, retryCount)
    }

    /** MaxBidLoader's error callback of [loadUnifiedSspAd]: this SSP is counted as done without a bid. */
    private class UnifiedBidPassCallback(
        val context: Context, val adFormat: List<AdFormat>, val adUnitInfo: AdUnitInfo, val adRequestId: String,
        val listener: CrackleAdViewAdListener?, val minPrice: Double, val notifyOnFail: Boolean, val onAdLoadCompleted: () -> Unit,
        val sspIndex: Int, val sspCount: Int, val totalCount: Int, val crackleInAppBid: MediationRecord, val skipBidding: Boolean,
        val sspSequence: String, val retryCount: Int, val inHouseInfo: InHouseInfo?
    ) : (AdsError) -> Unit {
        /**
         * A failed bid is handled like an SSP that could not load: it is counted, and when all are
         * counted the in-house fallback or a retry follows.
         */
        override fun invoke(error: AdsError) = retryLoadIfSspsExhausted(context, adFormat, adUnitInfo, adRequestId, listener, minPrice,
            notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, inHouseInfo)
    }

    /** MaxBidLoader's bid callback of [loadUnifiedSspAd]: the SSP loads the winning bid's ad unit at its price. */
    private class UnifiedBidFallbackCallback(
        val sspLists: Pair<List<String>, List<*>>, val ssp: SSP, val context: Context, val adUnitInfo: AdUnitInfo,
        val adFormat: List<AdFormat>, val adRequestId: String, val listener: CrackleAdViewAdListener?, val minPrice: Double,
        val notifyOnFail: Boolean, val onAdLoadCompleted: () -> Unit, val sspIndex: Int, val sspCount: Int, val totalCount: Int,
        val skipBidding: Boolean, val sspSequence: String, val retryCount: Int, val inHouseInfo: InHouseInfo?
    ) : (MediationRecord) -> Unit {
        /**
         * Loads the bid's id at the bid's price with frequency cap recording off, keeping any
         * in-house data given to loadUnifiedSspAd.
         */
        override fun invoke(bid: MediationRecord) = loadUnifiedAdFromSsp(ssp, context, adUnitInfo, adFormat, adRequestId, listener, minPrice,
            notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, skipBidding, sspSequence, retryCount, inHouseInfo,
            bid.id, bid.price, bid, sspLists.first, false)
    }

    /** The cached-request branch of the frequency cap check: a fresh request id that does not wait. */
    private class UnifiedFrequencyCappedCallback(
        val context: Context, val adFormat: List<AdFormat>, val adUnitInfo: AdUnitInfo, val listener: CrackleAdViewAdListener?,
        val minPrice: Double, val onAdLoadCompleted: () -> Unit, val attempt: Int
    ) : () -> Unit {
        /**
         * Starts a new sequence at index 0 with an empty bid record, a new timestamp request id
         * and notifyOnFail false. The attempt number is passed on as retryCount.
         */
        override fun invoke() = CrackleAdLoader.adRequester.loadAdsForFormats(context, adFormat, adUnitInfo, System.currentTimeMillis().toString(),
            listener, minPrice, false, onAdLoadCompleted, 0, 0, MediationRecord(), false, AdErrors.internalError, attempt)
    }

    /** The load branch of the frequency cap check: the caller's request from the first SSP. */
    private class UnifiedFrequencyCapPassCallback(
        val context: Context, val adFormat: List<AdFormat>, val adUnitInfo: AdUnitInfo, val adRequestId: String,
        val listener: CrackleAdViewAdListener?, val minPrice: Double, val notifyOnFail: Boolean, val onAdLoadCompleted: () -> Unit,
        val attempt: Int
    ) : () -> Unit {
        /**
         * Same start as the capped branch, but with the caller's request id and notifyOnFail. A
         * waiting caller is therefore released by this sequence.
         */
        override fun invoke() = CrackleAdLoader.adRequester.loadAdsForFormats(context, adFormat, adUnitInfo, adRequestId,
            listener, minPrice, notifyOnFail, onAdLoadCompleted, 0, 0, MediationRecord(), false, AdErrors.internalError, attempt)
    }

    /**
     * Holds no state. Delayed tasks and callbacks reach the instance methods through
     * CrackleAdLoader.adRequester or an explicit sequencer argument.
     */
    companion object {
        /**
         * Target of the 200 ms re-check. It takes the sequencer explicitly because the companion
         * has no instance, and raises attempt by one so the re-check happens only once.
         */
        fun retryLoadAds(
            sequencer: SspLoadSequencer,
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String,
            listener: CrackleAdViewAdListener?, minPrice: Double, notifyOnFail: Boolean,
            onAdLoadCompleted: () -> Unit, attempt: Int, sspIndex: Int,
            crackleInAppBid: MediationRecord, skipBidding: Boolean, adsError: AdsError, retryCount: Int,
        ) = sequencer.loadAdsForSsps(
            context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail,
            onAdLoadCompleted, attempt + 1, sspIndex, crackleInAppBid, skipBidding, adsError, retryCount
        )

        /**
         * The format-path re-check, also raising attempt by one.
         */
        fun retryLoadAdsWithFormats(
            sequencer: SspLoadSequencer,
            context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitInfo,
            adRequestId: String, listener: CrackleAdViewAdListener?, minPrice: Double,
            notifyOnFail: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int,
            sspIndex: Int, crackleInAppBid: MediationRecord, skipBidding: Boolean, adsError: AdsError,
            retryCount: Int,
        ) = sequencer.loadAdsForFormats(
            context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail,
            onAdLoadCompleted, attempt + 1, sspIndex, crackleInAppBid, skipBidding, adsError, retryCount
        )

        /**
         * Target of the single-load timeout task. It hands the handler's flag on, so retryNextSsp
         * acts only if the SSP has not reported yet.
         */
        fun retryLoadAdIfUnreturned(
            isAdStatusReturned: AtomicBoolean, sspName: String, context: Context,
            adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdViewAdListener?,
            minPrice: Double, notifyOnFail: Boolean, onAdLoadCompleted: () -> Unit,
            sspIndex: Int, sspCount: Int, totalCount: Int, crackleInAppBid: MediationRecord,
            skipBidding: Boolean, sspSequence: String, retryCount: Int,
        ) = CrackleAdLoader.adRequester.retryNextSsp(
            isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, listener,
            minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount,
            crackleInAppBid, skipBidding, sspSequence, retryCount
        )

        /**
         * Format-path timeout target; in-house data is passed through unchanged.
         */
        fun retryLoadUnifiedIfUnreturned(
            isAdStatusReturned: AtomicBoolean, sspName: String, context: Context,
            adFormat: List<AdFormat>, adUnitInfo: AdUnitInfo, adRequestId: String,
            listener: CrackleAdViewAdListener?, minPrice: Double, notifyOnFail: Boolean,
            onAdLoadCompleted: () -> Unit, sspIndex: Int, sspCount: Int,
            totalCount: Int, crackleInAppBid: MediationRecord, skipBidding: Boolean,
            sspSequence: String, retryCount: Int, inHouseInfo: InHouseInfo?,
        ) = CrackleAdLoader.adRequester.retryNextSspWithFormats(
            isAdStatusReturned, sspName, context, adFormat, adUnitInfo, adRequestId,
            listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount,
            totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, inHouseInfo
        )

        /**
         * Batch timeout target, armed only for the first position of a batch. The claimed flag or
         * a returned ad stops it; otherwise the whole request goes to a scheduled retry.
         */
        fun retryAdIfNotReturned(
            adRequestId: String, isAdStatusReturned: AtomicBoolean, context: Context,
            adUnitInfo: AdUnitInfo, listener: CrackleAdViewAdListener?, minPrice: Double,
            notifyOnFail: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int,
        ) {
            // Thanks to the short-circuit, the flag is left unclaimed when an ad was already
            // returned.
            val skip = AdReturnTracker.isAdReturned(adRequestId) || isAdStatusReturned.getAndSet(true)
            if (!skip) scheduleAdRetry(
                context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail,
                onAdLoadCompleted, attempt
            )
        }

        /**
         * Format-path batch timeout. It goes to loadAdWithFormatsAndFallback instead, so the
         * in-house SSP may still be tried.
         */
        fun retryUnifiedAdIfNotReturned(
            adRequestId: String, isAdStatusReturned: AtomicBoolean, context: Context,
            adFormat: List<AdFormat>, adUnitInfo: AdUnitInfo, listener: CrackleAdViewAdListener?,
            minPrice: Double, notifyOnFail: Boolean, onAdLoadCompleted: () -> Unit,
            sspIndex: Int, sspCount: Int, totalCount: Int, crackleInAppBid: MediationRecord,
            skipBidding: Boolean, sspSequence: String, retryCount: Int, inHouseInfo: InHouseInfo?,
        ) {
            val skip = AdReturnTracker.isAdReturned(adRequestId) || isAdStatusReturned.getAndSet(true)
            if (!skip) loadAdWithFormatsAndFallback(
                context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail,
                onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding,
                sspSequence, retryCount, inHouseInfo
            )
        }

        /**
         * Counts finished SSPs per request id. When the count reaches the limit, the counter is
         * removed and one retry is scheduled. Single loads wait for the total count; batches wait
         * for the smaller of the total and the batch size. For example, totalCount 5 with
         * batchSize 3 gives a limit of 3.
         */
        fun loadAdWithDelayCheck(
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String,
            listener: CrackleAdViewAdListener?, minPrice: Double, notifyOnFail: Boolean,
            onAdLoadCompleted: () -> Unit, attempt: Int, totalCount: Int,
        ) {
            try {
                ParallelAdCounter.incrementParallelCount(adRequestId)
                val limit = if (adUnitInfo.batchSize == 1) totalCount else minOf(totalCount, adUnitInfo.batchSize)
                // The test is for equality, so only the call that reaches the limit triggers the
                // retry.
                if (ParallelAdCounter.getParallelCount(adRequestId) == limit) {
                    ParallelAdCounter.removeParallelCount(adRequestId)
                    scheduleAdRetry(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, attempt)
                }
            } catch (e: Throwable) {
                ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "6")
                if (notifyOnFail) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Public start of a native load. Defaults give a timestamp request id, no listener, a zero
         * price and no caller notification. The `attempt` value reaches the sequence as its
         * retryCount.
         */
        fun loadAdWithDefaults(
            context: Context, adUnitInfo: AdUnitInfo,
            adRequestId: String = System.currentTimeMillis().toString(),
            listener: CrackleAdViewAdListener? = null, minPrice: Double = 0.0,
            notifyOnFail: Boolean = false, onAdLoadCompleted: () -> Unit = {},
            attempt: Int = 0,
        ) {
            try {
                // FrequencyCapper chooses between the two lambdas. The first starts a fresh
                // request id with notifyOnFail false; the second keeps the caller's id and
                // notifyOnFail. Both start at index 0 with an empty bid.
                FrequencyCapper.checkFrequencyCap(
                    adUnitInfo, listener, null, notifyOnFail,
                    CrackleAdLoader.loadInProgress,
                    { CrackleAdLoader.adRequester.loadAdsForSsps(context, adUnitInfo, System.currentTimeMillis().toString(), listener, minPrice, false, onAdLoadCompleted, 0, 0, MediationRecord(), false, AdErrors.internalError, attempt) },
                    { CrackleAdLoader.adRequester.loadAdsForSsps(context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, 0, 0, MediationRecord(), false, AdErrors.internalError, attempt) }
                )
                // Counted after the cap check returns, whichever branch it took, unless the check
                // threw.
                AdStatsTracker.trackRequest(adUnitInfo.adUnitId)
            } catch (e: Throwable) {
                ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "1")
                if (notifyOnFail) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Runs a new load with a new timestamp id and the default notification settings. Only the
         * listener and price carry over, and attempt goes up by one.
         */
        fun retryAdAfterDelay(
            context: Context, adUnitInfo: AdUnitInfo, listener: CrackleAdViewAdListener?,
            minPrice: Double, attempt: Int,
        ) = loadAdWithDefaults(
            context, adUnitInfo, System.currentTimeMillis().toString(), listener,
            minPrice, attempt = attempt + 1
        )

        /**
         * Ends a failed sequence. It schedules a new load after a backoff only if caching applies,
         * no ad was returned for this id and attempt is below maxRetries. The caller is released
         * either way when notifyOnFail is set. For example, with maxRetries 3, attempts 0, 1 and 2
         * schedule a retry and attempt 3 does not.
         */
        fun scheduleAdRetry(
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String,
            listener: CrackleAdViewAdListener?, minPrice: Double, notifyOnFail: Boolean,
            onAdLoadCompleted: () -> Unit, attempt: Int,
        ) {
            try {
                if (AdCache.shouldCacheAd(adUnitInfo) && !AdReturnTracker.isAdReturned(adRequestId) && attempt < adUnitInfo.maxRetries) {
                    val retryTask = Runnable { retryAdAfterDelay(context, adUnitInfo, listener, minPrice, attempt) }
                    // The delay is computed for the next attempt number, so the first retry uses
                    // computeBackoffDelay(1).
                    TaskExecutor.runBackgroundTaskWithDelay(retryTask, CrackleAdManager.computeBackoffDelay(attempt + 1))
                }
                if (notifyOnFail) onAdLoadCompleted.invoke()
            } catch (e: Throwable) {
                ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "7")
                if (notifyOnFail) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Format-path counterpart of retryAdAfterDelay: a new id, default notification settings
         * and attempt plus one.
         */
        fun retryAdFormatsAfterDelay(
            context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitInfo,
            listener: CrackleAdViewAdListener?, minPrice: Double, attempt: Int,
        ) = loadAdsForFormatsWithDefaults(
            context, adFormat, adUnitInfo, System.currentTimeMillis().toString(),
            listener, minPrice, attempt = attempt + 1
        )

        /**
         * Public start of a format load. An empty format list returns here because the format path
         * reads the first format. The caller is released if waiting.
         */
        fun loadAdsForFormatsWithDefaults(
            context: Context, adFormat: List<AdFormat>, adUnitInfo: AdUnitInfo,
            adRequestId: String = System.currentTimeMillis().toString(),
            listener: CrackleAdViewAdListener? = null, minPrice: Double = 0.0,
            notifyOnFail: Boolean = false, onAdLoadCompleted: () -> Unit = {},
            attempt: Int = 0,
        ) {
            try {
                if (adFormat.isEmpty()) {
                    if (notifyOnFail) onAdLoadCompleted.invoke()
                    return
                }
                // Uses CrackleAdLoader.requestInProgress where the native entry uses
                // loadInProgress. The two callback objects play the roles of the native entry's
                // lambdas.
                FrequencyCapper.checkFrequencyCap(
                    adUnitInfo, listener, null, notifyOnFail, CrackleAdLoader.requestInProgress,
                    UnifiedFrequencyCappedCallback(
                        context, adFormat, adUnitInfo, listener, minPrice, onAdLoadCompleted,
                        attempt
                    ),
                    UnifiedFrequencyCapPassCallback(
                        context, adFormat, adUnitInfo, adRequestId, listener, minPrice,
                        notifyOnFail, onAdLoadCompleted, attempt
                    )
                )
                AdStatsTracker.trackRequest(adUnitInfo.adUnitId)
            } catch (e: Throwable) {
                ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "8")
                if (notifyOnFail) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Builds everything one SSP needs for a format load and calls ssp.loadUnifiedAd. It
         * records the frequency cap load and the SSP request in the stats after that call returns.
         */
        fun loadUnifiedAdFromSsp(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adFormat: List<AdFormat>,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            minPrice: Double,
            notifyOnFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalCount: Int,
            skipBidding: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseInfo: InHouseInfo?,
            placementId: String,
            sspPrice: Double,
            crackleInAppBid: MediationRecord,
            classNames: List<String>,
            runFreqCapCheck: Boolean,
        ) {
            try {
                // Unless the formats are fixed, unified formats are passed on as fresh instances
                val formatList = if (adUnitInfo.isFixedFormats) {
                    adFormat
                } else {
                    // The three unified formats are rebuilt as new objects; an adaptive one keeps
                    // its w and t values. Any other format is passed on as the same object.
                    val newFormats = mutableListOf<AdFormat>()
                    for (format in adFormat) {
                        val mappedFormat = when (format) {
                            is AdFormat.UnifiedBannerFormat -> AdFormat.UnifiedBannerFormat()
                            is AdFormat.LargeUnifiedFormat -> AdFormat.LargeUnifiedFormat()
                            is AdFormat.AdaptiveUnifiedFormat -> AdFormat.AdaptiveUnifiedFormat(format.w, format.t)
                            else -> format
                        }
                        newFormats.add(mappedFormat)
                    }
                    newFormats
                }

                // Its status handler gets the caller's original format list, not the rebuilt one.
                // With notifyOnFail it also arms the unit's timeout unless in-house data is
                // present.
                val factoryListener = createUnifiedStatusHandler(ssp.name, context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, System.currentTimeMillis(), inHouseInfo)
                val successListener = UnifiedLoadSuccessCallback(context, adUnitInfo, ssp, inHouseInfo)
                val failureListener = UnifiedLoadFailureCallback(adUnitInfo, ssp)
                // In-house loads pass their six keys in a list as the payload. Other loads pass
                // the bid record's payload, which for a non-bid load is whatever the caller's
                // record holds.
                val payload: Any = if (inHouseInfo != null) listOf(inHouseInfo.key1, inHouseInfo.key2, inHouseInfo.key3, inHouseInfo.key4, inHouseInfo.key5, inHouseInfo.key6)
                else crackleInAppBid.payload
                // Add-on ad units are looked up at sspPrice only when the SSP supports them for
                // the first format; otherwise an empty map is passed.
                val addOnAdUnits = if (ssp.isAddOnAdUnitIdSupported(adFormat[0])) {
                    AdUnitUtils.getAddOnAdUnits(adUnitInfo, context, ssp, sspPrice)
                } else {
                    emptyMap()
                }
                val delay: Long = adUnitInfo.delayMillis
                val networkBundle: android.os.Bundle = AdCache.buildRequestBundle(context, ssp, placementId, minPrice, sspSequence, notifyOnFail, classNames)
                val variant = adUnitInfo.variant
                val isNormalBanner = AdCacheFinder.isNormalBannerAdCall(ssp.name, adUnitInfo)
                val crackleAdUnitId = adUnitInfo.adUnitId
                // Uses the extras of the first order entry with this SSP's name, or an empty
                // string if the unit's order lists none.
                val extras = adUnitInfo.sspOrder.items.find { it.sspName == ssp.name }?.extras ?: ""
                ssp.loadUnifiedAd(
                    context,
                    placementId,
                    formatList,
                    factoryListener,
                    successListener,
                    failureListener,
                    sspPrice,
                    payload,
                    addOnAdUnits,
                    delay,
                    networkBundle,
                    variant,
                    isNormalBanner,
                    crackleAdUnitId,
                    extras,
                    adRequestId
                )
                // Recorded after the load call has been made, so a load call that throws is
                // neither recorded nor counted in the stats.
                if (runFreqCapCheck) FreqCapHelper.recordLoad(ssp.name, adUnitInfo)
                AdStatsTracker.trackSspRequest(adUnitInfo.adUnitId, ssp.name, notifyOnFail)
            } catch (e: Throwable) {
                // Reported under its own label; the caller is notified only when notifyOnFail is
                // set.
                ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "10F")
                if (notifyOnFail) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Native counterpart of loadUnifiedAdFromSsp. It has no format rebuilding, no add-on ad
         * units and no in-house data, and always sends the bid record's payload.
         */
        fun loadNativeAdFromSsp(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            minPrice: Double,
            notifyOnFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalCount: Int,
            skipBidding: Boolean,
            sspSequence: String,
            retryCount: Int,
            placementId: String,
            sspPrice: Double,
            crackleInAppBid: MediationRecord,
            classNames: List<String>,
            runFreqCapCheck: Boolean,
        ) {
            try {
                // This handler, built with the caller's notifyOnFail, is the one that can arm the
                // timeout for this load.
                val loadListener = createAdStatusHandler(ssp.name, context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, System.currentTimeMillis())
                val successListener = NativeLoadSuccessCallback(context, adUnitInfo, ssp)
                val failureListener = NativeLoadFailureCallback(adUnitInfo, ssp)
                val delay: Long = adUnitInfo.delayMillis
                val networkBundle: android.os.Bundle = AdCache.buildRequestBundle(context, ssp, placementId, minPrice, sspSequence, notifyOnFail, classNames)
                val variant = adUnitInfo.variant
                val crackleAdUnitId = adUnitInfo.adUnitId
                ssp.loadNativeAd(
                    context,
                    placementId,
                    loadListener,
                    successListener,
                    failureListener,
                    sspPrice,
                    crackleInAppBid.payload,
                    delay,
                    networkBundle,
                    variant,
                    crackleAdUnitId,
                    adRequestId
                )
                // Same order as the format path: the cap load and the stats request are recorded
                // once ssp.loadNativeAd has returned.
                if (runFreqCapCheck) FreqCapHelper.recordLoad(ssp.name, adUnitInfo)
                AdStatsTracker.trackSspRequest(adUnitInfo.adUnitId, ssp.name, notifyOnFail)
            } catch (e: Throwable) {
                // Reported under its own label; the caller is notified only when notifyOnFail is
                // set.
                ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "3F")
                if (notifyOnFail) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Creates the listener for one native load and, for a waiting caller, may arm its timeout.
         * The same AtomicBoolean goes to the timeout task and to the returned forwarder. Whichever
         * of them claims it first decides the outcome, and the other is ignored.
         */
        fun createAdStatusHandler(
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            minPrice: Double,
            notifyOnFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalCount: Int,
            crackleInAppBid: MediationRecord,
            skipBidding: Boolean,
            sspSequence: String,
            retryCount: Int,
            startTime: Long,
        ): AdViewListenerForwarder {
            val returnedFlag = AtomicBoolean(false)
            if (notifyOnFail) {
                try {
                    // After the unit's delay, move on if this SSP has not reported back yet
                    if (adUnitInfo.delayMillis != 0L) {
                        // A single load arms a timeout that moves to the next SSP. In a batch only
                        // position 0 arms one, and it schedules a retry for the whole request. The
                        // other batch positions arm none.
                        if (adUnitInfo.batchSize == 1) {
                            val retryTask = Runnable { retryLoadAdIfUnreturned(returnedFlag, sspName, context, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount) }
                            TaskExecutor.runBackgroundTaskWithDelay(retryTask, adUnitInfo.delayMillis)
                        } else if (sspIndex == 0) {
                            val retryTask = Runnable { retryAdIfNotReturned(adRequestId, returnedFlag, context, adUnitInfo, listener, minPrice, notifyOnFail, onAdLoadCompleted, retryCount) }
                            TaskExecutor.runBackgroundTaskWithDelay(retryTask, adUnitInfo.delayMillis)
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "4")
                    // This sits inside the notifyOnFail check, so calling onAdLoadCompleted
                    // without a test matches the other catch blocks.
                    onAdLoadCompleted.invoke()
                }
            }
            // The forwarder is returned even when arming the timeout threw, so the load can still
            // report.
            return AdViewListenerForwarder(adRequestId, crackleInAppBid, sspName, notifyOnFail, onAdLoadCompleted, returnedFlag, adUnitInfo, startTime, context, listener, minPrice, sspIndex, sspCount, totalCount, skipBidding, sspSequence, retryCount)
        }

        /**
         * Format-path twin of createAdStatusHandler that also carries the formats and in-house
         * data to its timeout targets and forwarder.
         */
        fun createUnifiedStatusHandler(
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            minPrice: Double,
            notifyOnFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalCount: Int,
            crackleInAppBid: MediationRecord,
            skipBidding: Boolean,
            sspSequence: String,
            retryCount: Int,
            startTime: Long,
            inHouseInfo: InHouseInfo?,
        ): UnifiedAdViewListenerForwarder {
            val returnedFlag = AtomicBoolean(false)
            if (notifyOnFail) {
                try {
                    // After the unit's delay, move on if this SSP has not reported back yet
                    if (adUnitInfo.delayMillis != 0L && inHouseInfo == null) {
                        if (adUnitInfo.batchSize == 1) {
                            val retryTask = Runnable { retryLoadUnifiedIfUnreturned(returnedFlag, sspName, context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, inHouseInfo) }
                            TaskExecutor.runBackgroundTaskWithDelay(retryTask, adUnitInfo.delayMillis)
                        } else if (sspIndex == 0) {
                            val retryTask = Runnable { retryUnifiedAdIfNotReturned(adRequestId, returnedFlag, context, adFormat, adUnitInfo, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, inHouseInfo) }
                            TaskExecutor.runBackgroundTaskWithDelay(retryTask, adUnitInfo.delayMillis)
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "11")
                    onAdLoadCompleted.invoke()
                }
            }
            // Returned whether or not a timeout was armed, sharing returnedFlag with any task
            // armed above.
            return UnifiedAdViewListenerForwarder(adRequestId, crackleInAppBid, sspName, notifyOnFail, onAdLoadCompleted, returnedFlag, adUnitInfo, startTime, context, adFormat, listener, minPrice, sspIndex, sspCount, totalCount, skipBidding, sspSequence, retryCount, inHouseInfo)
        }

        /**
         * Ends a failed format sequence. If no in-house data has been used yet and AdUnitUtils
         * picks some at the higher of minPrice and the unit floor, SSP "13" loads it and the
         * method returns. Otherwise a backoff retry is scheduled under the same conditions as
         * scheduleAdRetry, and the caller is released.
         */
        fun loadAdWithFormatsAndFallback(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            minPrice: Double,
            notifyOnFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalCount: Int,
            crackleInAppBid: MediationRecord,
            skipBidding: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseInfo: InHouseInfo?,
        ) {
            try {
                // Before retrying, try the in-house SSP "13" once when an in-house ad is available
                if (inHouseInfo == null) {
                    val freshInHouse = AdUnitUtils.selectInHouseInfo(adUnitInfo, maxOf(minPrice, adUnitInfo.floorPrice))
                    if (freshInHouse != null) {
                        val inHouseSsp = AdCache.sspsByName["13"]
                        if (inHouseSsp != null) {
                            // The in-house load inherits the counts and sequence of the failed
                            // sequence, and its price is the higher of minPrice and the unit
                            // floor.
                            CrackleAdLoader.adRequester.loadUnifiedSspAd(inHouseSsp, context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, maxOf(minPrice, adUnitInfo.floorPrice), crackleInAppBid, skipBidding, sspSequence, retryCount, freshInHouse)
                            // The retry and the caller's release are skipped here. The in-house
                            // load's own failure comes back through this method to do both.
                            return
                        }
                    }
                }
                // Same gate as scheduleAdRetry, tested against retryCount.
                if (AdCache.shouldCacheAd(adUnitInfo) && !AdReturnTracker.isAdReturned(adRequestId) && retryCount < adUnitInfo.maxRetries) {
                    val retryTask = Runnable { retryAdFormatsAfterDelay(context, adFormat, adUnitInfo, listener, minPrice, retryCount) }
                    TaskExecutor.runBackgroundTaskWithDelay(retryTask, CrackleAdManager.computeBackoffDelay(retryCount + 1))
                }
                if (notifyOnFail) onAdLoadCompleted.invoke()
            } catch (e: Throwable) {
                ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "14")
                if (notifyOnFail) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Format-path counterpart of loadAdWithDelayCheck. When all SSPs are counted it hands the
         * request to loadAdWithFormatsAndFallback, passing the in-house data on.
         */
        fun retryLoadIfSspsExhausted(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            minPrice: Double,
            notifyOnFail: Boolean,
            onAdLoadCompleted: () -> Unit,
            sspIndex: Int,
            sspCount: Int,
            totalCount: Int,
            crackleInAppBid: MediationRecord,
            skipBidding: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseInfo: InHouseInfo?,
        ) {
            try {
                ParallelAdCounter.incrementParallelCount(adRequestId)
                // This uses the same counting as loadAdWithDelayCheck, but reaching the limit
                // leads to the in-house fallback and then the retry. A pending in-house load
                // reports alone, so it always reaches the limit.
                val limit = if (inHouseInfo != null) ParallelAdCounter.getParallelCount(adRequestId) else if (adUnitInfo.batchSize == 1) totalCount else minOf(totalCount, adUnitInfo.batchSize)
                if (ParallelAdCounter.getParallelCount(adRequestId) == limit) {
                    // The counter is removed before the fallback, so a later in-house load starts
                    // counting for this id from nothing.
                    ParallelAdCounter.removeParallelCount(adRequestId)
                    loadAdWithFormatsAndFallback(context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding, sspSequence, retryCount, inHouseInfo)
                }
            } catch (e: Throwable) {
                // Reported under its own label; the caller is notified only when notifyOnFail is
                // set.
                ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CrackleAdLoader_static_Function", "13")
                if (notifyOnFail) onAdLoadCompleted.invoke()
            }
        }
    }
}
