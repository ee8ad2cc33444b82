/*
 * Runs the banner request flow for one ad unit, from loadAd through to a loaded ad or the final
 * fallback. loadAd passes the frequency-cap check into requestAds, which filters the registered
 * SSPs, may run an auction through MaxBidLoader for strategy 1, and then loads a sorted list of
 * SSPs. Under strategy 1 they load one at a time; under other strategies a batch of up to strategy
 * SSPs loads in parallel. Each attempt goes through loadForSsp and loadBannerForSsp, where its
 * AdCallback and an optional timer share one AtomicBoolean. Failures advance the list through
 * fallbackToNextSsp or count toward ParallelAdCounter in continueAdRequest. Once the list is
 * spent, loadAdOrFallback tries the in-house SSP "13", refreshes, schedules a backoff generation
 * and signals completion.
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
import ads.cache.SspFloorPrice
import ads.cache.SspSelector
import ads.cache.getSspList
import ads.cache.isValid
import ads.cache.resetIfSameSsp
import ads.cache.addToCache
import ads.cache.ParallelAdCounter
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/** MaxBidLoader's error callback of [AdViewLoader.loadForSsp]: the parallel batch counts this SSP as done. */
private typealias BidSuccessCallback2 = AdViewRetryTask

/** This loader's names for the SSP's impression record and its revenue record. */
private typealias SspLoadCallback = SspInteractionTask
private typealias SspBidCallback = RevenueCallback

/**
 * Has no fields, so all request state travels as parameters. Companion functions reach the
 * instance methods through CrackleAdView.adLoader, which means any instance behaves the same.
 */
internal class AdViewLoader {
    /**
     * Runs one pass over the SSP list. pos is the list index to start from. retryCount counts the
     * delayed re-runs made when no SSP qualified. isBidding marks that the strategy-1 auction has
     * already run, so crackleInAppBid holds its result. curGenId is the backoff generation. The
     * waiting caller hears back through onAdLoadCompleted only when notifyOnFailure is set.
     */
    fun requestAds(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        bidFloor: Double,
        notifyOnFailure: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        retryCount: Int,
        pos: Int,
        crackleInAppBid: MediationRecord,
        isBidding: Boolean,
        adsError: AdsError,
        curGenId: Int
    ) {
        try {
            // An SSP qualifies when it is registered in AdCache, named in the ad unit's collection
            // and is not the in-house key "13", which loadAdOrFallback handles. It must also serve
            // the first format or bid, have an ad unit at the effective floor, and not be
            // frequency capped. The floor is the largest of bidFloor, the bid price and minFloor:
            // with 0.5, 1.2 and 0.8 it is 1.2.
            val sspList = AdCache.sspsByName.asSequence()
                .filter { (key, _) -> (adUnitInfo.collection.names.contains(key) && key != "13") }
                .toList()
                .filter { (_, ssp) ->
                    ssp.isBannerAdSupported(adFormat[0]) || ssp.isBidSupported
                }.filter { (_, ssp) ->
                    AdUnitUtils.hasFloorPriceAdUnit(
                        adUnitInfo,
                        context,
                        ssp,
                        maxOf(bidFloor, maxOf(crackleInAppBid.price, adUnitInfo.minFloor))
                    )
                }.filter { (key, _) ->
                    !FreqCapHelper.isFrequencyCapped(
                        key,
                        adUnitInfo
                    )
                }.takeIf {
                    // An empty result becomes null, which sends the pass to the delayed retry or
                    // the final fallback below.
                    it.isNotEmpty()
                }
            if (sspList != null) {
                // The auction runs only under strategy 1 and only while isBidding is false. Both
                // MaxBidLoader callbacks re-enter requestAds with isBidding true, so the second
                // pass goes to the list instead of bidding again. If no qualifying SSP bids,
                // sspsNew is null and the list starts at once.
                val sspsNew =
                    if (adUnitInfo.strategy == 1 && !isBidding) sspList.filter {
                        it.value.isBidSupported
                    }.map { it.value }.toMutableList().takeIf {
                        it.isNotEmpty()
                    }?.let {
                        // The bidders are sorted with an empty request id here, while the list
                        // sort below passes adRequestId.
                        SspSelector.sortSsps(it, adUnitInfo, "", crackleInAppBid, bidFloor)
                    } else null

                if (sspsNew != null) {
                    // This pass ends here. The request goes on only when MaxBidLoader calls one of
                    // the two callbacks, and each carries the full parameter set because
                    // requestAds keeps nothing between passes.
                    MaxBidLoader.requestBids(
                        context,
                        sspsNew,
                        adFormat,
                        adUnitInfo,
                        notifyOnFailure,
                        BidSuccessCallback(
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidFloor,
                            notifyOnFailure,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            retryCount,
                            pos,
                            crackleInAppBid,
                            curGenId
                        ),
                        BidFailureCallback(
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidFloor,
                            notifyOnFailure,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            retryCount,
                            pos,
                            adsError,
                            curGenId
                        )
                    )
                } else {
                    // Under strategy 1, bidders stay out of the list because crackleInAppBid
                    // stands for their result. Other strategies sort every qualifying SSP, bidders
                    // included.
                    val sspNames =
                        if (adUnitInfo.strategy == 1) sspList.filter { !it.value.isBidSupported }
                            .map { it.value }.toMutableList() else sspList.map { it.value }
                            .toMutableList()
                    // Each sorted item pairs an SSP with the floor price that SSP is loaded at.
                    val sortedList = SspSelector.sortSsps(
                        sspNames, adUnitInfo, adRequestId, crackleInAppBid, bidFloor
                    )

                    // Builds the SSP sequence string sent with each load. Under strategy 1, with
                    // bid network "A", sorted list "B", "C" and another bidder "D", it is "ABCD";
                    // an empty bid network adds nothing. Other strategies re-sort with
                    // SspComparator and join the names.
                    val name =
                        if (adUnitInfo.strategy == 1) buildString {
                            append(crackleInAppBid.network)
                            sortedList.forEach { append(it.ssp.name) }
                            // Bidders other than the bid network are appended to the name,
                            // although this list does not load them.
                            sspList.filter { it.value.isBidSupported && it.value.name != crackleInAppBid.network }
                                .map { it.value }.toMutableList().forEach { append(it.name) }
                        } else sortedList.sortedWith(
                            SspComparator()
                        ).joinToString("") { it.ssp.name }

                    // total counts each list entry plus one when a bid network is set, so 3 sorted
                    // SSPs and a bid give 4. continueAdRequest waits for this many completions
                    // under strategy 1.
                    val total =
                        (sortedList.size + if (crackleInAppBid.network.isNotEmpty()) 1 else 0)

                    // While pos lies inside the list, a batch starts at pos. Past the end, the
                    // list is spent and only the bid or the final fallback remains.
                    if (pos < sortedList.size) {
                        // Each SSP gets its index c as pos and sortedList.size as attempt, and
                        // getOrNull skips indices past the end. With pos 0, strategy 2 and 3 SSPs,
                        // indices 0 and 1 load in parallel; strategy 1 loads only index pos.
                        for (c in pos until pos + adUnitInfo.strategy) {
                            sortedList.getOrNull(c)?.let { sspItem ->
                                CrackleAdView.adLoader.loadForSsp(
                                    sspItem.ssp,
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    listener,
                                    bidFloor,
                                    notifyOnFailure,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    c,
                                    sortedList.size,
                                    total,
                                    sspItem.floorPrice,
                                    crackleInAppBid,
                                    isBidding,
                                    name,
                                    curGenId,
                                    null
                                )
                            }
                        }
                    } else {
                        // The bid's SSP loads last, at the bid price, and only if it is still
                        // among the qualifying entries, looked up by key.
                        if (crackleInAppBid.isValid()) {
                            (sspList.firstOrNull { it.key == crackleInAppBid.network })?.let { ssp ->
                                CrackleAdView.adLoader.loadForSsp(
                                    ssp.value,
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    listener,
                                    bidFloor,
                                    notifyOnFailure,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    pos,
                                    sortedList.size,
                                    total,
                                    crackleInAppBid.price,
                                    crackleInAppBid,
                                    isBidding,
                                    name,
                                    curGenId,
                                    null
                                )
                            }
                        } else {
                            // With no valid bid to try, the final step runs with an empty
                            // sequence.
                            loadAdOrFallback(
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                listener,
                                bidFloor,
                                notifyOnFailure,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                pos,
                                sortedList.size,
                                total,
                                crackleInAppBid,
                                isBidding,
                                "",
                                curGenId,
                                null
                            )
                        }
                    }
                }
            } else if (retryCount < 1) {
                // No eligible SSP yet: retry once after a short delay
                TaskExecutor.runBackgroundTaskWithDelay(
                    RetryAdRequest(
                        this,
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidFloor,
                        notifyOnFailure,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        retryCount,
                        pos,
                        crackleInAppBid,
                        isBidding,
                        adsError,
                        curGenId
                    ), 200L
                )
            } else {
                // If the delayed retry still finds no qualifying SSP, the final step runs directly
                // with attempt and total both 0.
                loadAdOrFallback(
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidFloor,
                    notifyOnFailure,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    pos,
                    0,
                    0,
                    crackleInAppBid,
                    isBidding,
                    "",
                    curGenId,
                    null
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                error = e.stackTraceToString(),
                source = "CrackleAdView_static_Function",
                funName = "2",
            )
            // A thrown error ends the pass. If the caller waits, it still gets its completion
            // call.
            if (notifyOnFailure) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Advances a strategy-1 list after one SSP failed or timed out. sspName is that SSP, pos its
     * index and attempt the list length. isAdStatusReturned is the flag shared with that attempt's
     * AdCallback and timer.
     */
    fun fallbackToNextSsp(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        bidFloor: Double,
        notifyOnFailure: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        pos: Int,
        attempt: Int,
        total: Int,
        crackleInAppBid: MediationRecord,
        isBidding: Boolean,
        sspSequence: String,
        curGenId: Int,
        pendingTask: InHouseInfo?
    ) {
        try {
            // Acts at most once per attempt: the timer and the failure callback both call
            // getAndSet, and only the first one goes through. If the request already returned an
            // ad, && short-circuits and the flag stays unset.
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                // When the caller waits and another SSP holds a valid bid, that bid is tried next,
                // ahead of the rest of the list, with notifyOnFailure forced true. If the bid's
                // SSP then fails, sspName equals the bid network, this branch is skipped and the
                // list resumes.
                if (notifyOnFailure && crackleInAppBid.isValid() && crackleInAppBid.network != sspName) {
                    val ssp = AdCache.sspsByName[crackleInAppBid.network]
                    if (ssp != null) {
                        CrackleAdView.adLoader.loadForSsp(
                            ssp,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidFloor,
                            true,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            pos,
                            attempt,
                            total,
                            crackleInAppBid.price,
                            crackleInAppBid, isBidding, sspSequence,
                            curGenId,
                            pendingTask
                        )
                    }
                } else if (pos < attempt - 1) {
                    // Entries remain: with attempt 3, pos 1 moves on to pos 2, while pos 2 falls
                    // through. requestAds rebuilds and re-sorts the list with retryCount reset to
                    // 0. The bid is passed through resetIfSameSsp with the failed SSP's name.
                    requestAds(
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidFloor,
                        notifyOnFailure,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        0,
                        pos + 1,
                        crackleInAppBid.resetIfSameSsp(sspName),
                        isBidding,
                        AdErrors.internalError, curGenId
                    )
                } else if (crackleInAppBid.isValid() && crackleInAppBid.network != sspName) {
                    // The list is spent and the bid belongs to another SSP, so the bid is tried
                    // last with the caller's notifyOnFailure, as requestAds does once pos passes
                    // the list.
                    val ssp = AdCache.sspsByName[crackleInAppBid.network]
                    if (ssp != null) {
                        CrackleAdView.adLoader.loadForSsp(
                            ssp,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidFloor,
                            notifyOnFailure,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            pos,
                            attempt,
                            total,
                            crackleInAppBid.price,
                            crackleInAppBid, isBidding, sspSequence,
                            curGenId, pendingTask
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                error = e.stackTraceToString(),
                source = "CrackleAdView_static_Function",
                funName = "5",
            )
            // Same error handling as requestAds: report, then complete if the caller waits.
            if (notifyOnFailure) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Starts one attempt on one SSP, which sspList holds. price is the floor for this attempt.
     * pendingTask is set only for the in-house attempt started by loadAdOrFallback, and it carries
     * that attempt's keys.
     */
    fun loadForSsp(
        sspList: SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        bidFloor: Double,
        notifyOnFailure: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        pos: Int,
        attempt: Int,
        total: Int,
        price: Double,
        crackleInAppBid: MediationRecord,
        isBidding: Boolean,
        sspSequence: String,
        curGenId: Int,
        pendingTask: InHouseInfo?
    ) {
        try {
            // Under strategy 1, the bid's own SSP loads with the bid's id. Every other case picks
            // the ad unit configured for price.
            val sspKey = if (crackleInAppBid.network == sspList.name && adUnitInfo.strategy == 1) {
                crackleInAppBid.id
            } else {
                AdUnitUtils.getFloorPriceAdUnit(adUnitInfo, context, sspList, sspList.name, price)
            }
            // The pair is used twice: second lists the SSP names allowed for this format, and
            // first is passed on as cachedPayload into the request bundle.
            val sspLists = AdHelper.getSspList(
                context, adFormat[0]
            )
            // A load needs an allowed SSP and either a key or an in-house task. With a task, its
            // fallbackId can supply the key below.
            val shouldLoadAd =
                sspLists.second.contains(sspList.name) && (sspKey.isNotEmpty() || pendingTask != null)
            if (shouldLoadAd) {
                // A bidding SSP outside strategy 1 runs a single-SSP auction at price before
                // loading. The outcome continues in BidSuccessCallback2 or BidFallbackCallback.
                // The callback built here arms no timeout (notifyOnFailure false), since the load
                // after a winning bid arms its own.
                if (sspList.isBidSupported && adUnitInfo.strategy != 1) {
                    createAdCallback(
                        sspList.name,
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidFloor,
                        false,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        pos,
                        attempt,
                        total,
                        crackleInAppBid,
                        isBidding,
                        sspSequence,
                        curGenId,
                        System.currentTimeMillis(),
                        pendingTask
                    )
                    // This single-entry auction asks only this SSP for a bid at price.
                    MaxBidLoader.requestBids(
                        context,
                        listOf(SspFloorPrice(sspList, price)),
                        adFormat,
                        adUnitInfo,
                        notifyOnFailure,
                        BidSuccessCallback2(
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidFloor,
                            notifyOnFailure,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            pos,
                            attempt,
                            total,
                            crackleInAppBid,
                            isBidding,
                            sspSequence,
                            curGenId,
                            pendingTask
                        ),
                        BidFallbackCallback(
                            sspLists,
                            sspList,
                            context,
                            isFirstAdRequest,
                            adUnitInfo,
                            adFormat,
                            adRequestId,
                            listener,
                            bidFloor,
                            notifyOnFailure,
                            onAdLoadCompleted,
                            refreshAd,
                            pos,
                            attempt,
                            total,
                            isBidding,
                            sspSequence,
                            curGenId,
                            pendingTask
                        )
                    )
                } else {
                    // An in-house task's fallbackId, when present, replaces the key. Otherwise the
                    // key from above stays.
                    var newKey = sspKey
                    if (pendingTask != null) newKey =
                        pendingTask.fallbackId ?: newKey
                    // recordLoad is true only for SSPs that do not bid, so only their loads on
                    // this path count toward frequency caps.
                    loadBannerForSsp(
                        sspList,
                        context,
                        isFirstAdRequest,
                        adUnitInfo,
                        adFormat,
                        adRequestId,
                        listener,
                        bidFloor,
                        notifyOnFailure,
                        onAdLoadCompleted,
                        refreshAd,
                        pos,
                        attempt,
                        total,
                        isBidding,
                        sspSequence,
                        curGenId,
                        pendingTask,
                        newKey,
                        price,
                        crackleInAppBid,
                        sspLists.first,
                        sspList.isBidSupported.not(),
                    )
                }
            } else {
                // An unusable SSP counts as a failed attempt. Under strategy 1 the list moves on
                // with a fresh flag, so only the request-level check inside fallbackToNextSsp can
                // stop it. For every strategy, continueAdRequest then counts this attempt toward
                // its target.
                if (adUnitInfo.strategy == 1) fallbackToNextSsp(
                    AtomicBoolean(false),
                    sspList.name,
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidFloor,
                    notifyOnFailure,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    pos,
                    attempt,
                    total,
                    crackleInAppBid,
                    isBidding,
                    sspSequence,
                    curGenId,
                    pendingTask
                )
                continueAdRequest(
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidFloor,
                    notifyOnFailure,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    pos,
                    attempt,
                    total,
                    crackleInAppBid,
                    isBidding,
                    sspSequence,
                    curGenId,
                    pendingTask
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                error = e.stackTraceToString(),
                source = "CrackleAdView_static_Function",
                funName = "3",
            )
            if (notifyOnFailure) onAdLoadCompleted.invoke()
        }
    }

    /** MaxBidLoader's error callback of [requestAds]: the load goes on as bidding, with the error. */
    private inner class BidSuccessCallback(
        val context: Context, val adFormat: List<AdFormat>, val adUnitInfo: AdUnitInfo, val adRequestId: String,
        val listener: CrackleAdViewAdListener?, val bidFloor: Double, val notifyOnFailure: Boolean,
        val isFirstAdRequest: AtomicBoolean, val onAdLoadCompleted: () -> Unit, val refreshAd: () -> Unit,
        val retryCount: Int, val pos: Int, val crackleInAppBid: MediationRecord, val curGenId: Int
    ) : (AdsError) -> Unit {
        /**
         * Keeps the original crackleInAppBid and passes the error on. isBidding true stops
         * requestAds from starting another auction.
         */
        override fun invoke(err: AdsError) = requestAds(context, adFormat, adUnitInfo, adRequestId, listener, bidFloor,
            notifyOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd, retryCount, pos, crackleInAppBid, true, err, curGenId)
    }

    /** MaxBidLoader's bid callback of [requestAds]: the load goes on as bidding, with the winning bid. */
    private inner class BidFailureCallback(
        val context: Context, val adFormat: List<AdFormat>, val adUnitInfo: AdUnitInfo, val adRequestId: String,
        val listener: CrackleAdViewAdListener?, val bidFloor: Double, val notifyOnFailure: Boolean,
        val isFirstAdRequest: AtomicBoolean, val onAdLoadCompleted: () -> Unit, val refreshAd: () -> Unit,
        val retryCount: Int, val pos: Int, val adsError: AdsError, val curGenId: Int
    ) : (MediationRecord) -> Unit {
        /**
         * The winning bid replaces crackleInAppBid. The next pass therefore adds one to total,
         * names its network first in the sequence, and loads it after the list or ahead of the
         * rest once an entry fails.
         */
        override fun invoke(bid: MediationRecord) = requestAds(context, adFormat, adUnitInfo, adRequestId, listener, bidFloor,
            notifyOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd, retryCount, pos, bid, true, adsError, curGenId)
    }

    /** MaxBidLoader's bid callback of [loadForSsp]: the SSP loads the winning bid's ad unit at its price. */
    private class BidFallbackCallback(
        val sspLists: Pair<List<String>, List<*>>, val sspList: SSP, val context: Context, val isFirstAdRequest: AtomicBoolean,
        val adUnitInfo: AdUnitInfo, val adFormat: List<AdFormat>, val adRequestId: String, val listener: CrackleAdViewAdListener?,
        val bidFloor: Double, val notifyOnFailure: Boolean, val onAdLoadCompleted: () -> Unit, val refreshAd: () -> Unit,
        val pos: Int, val attempt: Int, val total: Int, val isBidding: Boolean, val sspSequence: String, val curGenId: Int,
        val pendingTask: InHouseInfo?
    ) : (MediationRecord) -> Unit {
        /**
         * Loads with the bid's id as key and the bid's price. The bid is passed as
         * crackleInAppBid, so its payload is sent and AdCallback caches it on load. No
         * frequency-cap load is recorded.
         */
        override fun invoke(bid: MediationRecord) = loadBannerForSsp(sspList, context, isFirstAdRequest, adUnitInfo, adFormat,
            adRequestId, listener, bidFloor, notifyOnFailure, onAdLoadCompleted, refreshAd, pos, attempt, total, isBidding,
            sspSequence, curGenId, pendingTask, bid.id, bid.price, bid, sspLists.first, false)
    }

    companion object {
        /**
         * Re-entry used by RetryAdRequest. Raising retryCount from 0 to 1 makes a list that is
         * still empty take the final fallback instead of scheduling another retry.
         */
        fun loadNextAd(
            thisRun: AdViewLoader,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidFloor: Double,
            notifyOnFailure: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            retryCount: Int,
            pos: Int,
            crackleInAppBid: MediationRecord,
            isBidding: Boolean,
            adsError: AdsError,
            curGenId: Int
        ) {
            thisRun.requestAds(
                context,
                adFormat,
                adUnitInfo,
                adRequestId,
                listener,
                bidFloor,
                notifyOnFailure,
                isFirstAdRequest,
                onAdLoadCompleted,
                refreshAd,
                retryCount + 1,
                pos,
                crackleInAppBid,
                isBidding,
                adsError,
                curGenId
            )
        }

        /**
         * Timer target armed by createAdCallback for the pos-0 attempt under strategies other than
         * 1. If no ad has been returned and that attempt has not reported, it claims the attempt's
         * flag and jumps to the final fallback. A late result for that attempt then finds the flag
         * set: onAdLoaded returns at once and onAdFailedToLoad only records stats.
         */
        fun loadNextAds(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            listener: CrackleAdViewAdListener?,
            bidFloor: Double,
            notifyOnFailure: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            pos: Int,
            attempt: Int,
            total: Int,
            crackleInAppBid: MediationRecord,
            isBidding: Boolean,
            sspSequence: String,
            curGenId: Int,
            pendingTask: InHouseInfo?
        ) {
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                loadAdOrFallback(
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidFloor,
                    notifyOnFailure,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    pos,
                    attempt,
                    total,
                    crackleInAppBid,
                    isBidding,
                    sspSequence,
                    curGenId,
                    pendingTask
                )
            }
        }

        /**
         * Timer target for strategy-1 attempts. It shares the attempt's flag with its AdCallback,
         * so whichever of timeout and failure comes first advances the list. Unlike a failure, a
         * timeout is not counted in continueAdRequest.
         */
        fun fallbackAfterTimeout(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidFloor: Double,
            notifyOnFailure: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            pos: Int,
            attempt: Int,
            total: Int,
            crackleInAppBid: MediationRecord,
            isBidding: Boolean,
            sspSequence: String,
            curGenId: Int,
            pendingTask: InHouseInfo?
        ) {
            CrackleAdView.adLoader.fallbackToNextSsp(
                isAdStatusReturned,
                sspName,
                context,
                adFormat,
                adUnitInfo,
                adRequestId,
                listener,
                bidFloor,
                notifyOnFailure,
                isFirstAdRequest,
                onAdLoadCompleted,
                refreshAd,
                pos,
                attempt,
                total,
                crackleInAppBid,
                isBidding,
                sspSequence,
                curGenId,
                pendingTask
            )
        }

        /**
         * Called once for each attempt that failed or was skipped, with the counter keyed by
         * adRequestId. The count goes up before the check, so the check includes this completion.
         */
        fun continueAdRequest(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidFloor: Double,
            notifyOnFailure: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            pos: Int,
            attempt: Int,
            total: Int,
            crackleInAppBid: MediationRecord,
            isBidding: Boolean,
            sspSequence: String,
            curGenId: Int,
            pendingTask: InHouseInfo?
        ) {
            try {
                ParallelAdCounter.incrementParallelCount(adRequestId)
                // This is a counter barrier for one parallel batch. A pending in-house load reports
                // alone, so it always passes. Otherwise strategy 1 waits for total
                // completions, and other strategies wait for min(total, strategy). For example,
                // total 5 with strategy 2 waits for 2, and total 1 with strategy 3 waits for 1.
                val numberOfAdd =
                    if (pendingTask != null) ParallelAdCounter.getParallelCount(adRequestId) else if (adUnitInfo.strategy == 1) total else minOf(total, adUnitInfo.strategy)
                // Continue only once every parallel SSP request has finished
                if (ParallelAdCounter.getParallelCount(adRequestId) == numberOfAdd) {
                    // Removing the count resets the barrier for this request id before the final
                    // step runs. onAdLoaded also removes it after a success.
                    ParallelAdCounter.removeParallelCount(adRequestId)
                    loadAdOrFallback(
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidFloor,
                        notifyOnFailure,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        pos,
                        attempt,
                        total,
                        crackleInAppBid,
                        isBidding,
                        sspSequence,
                        curGenId,
                        pendingTask
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.reportErrorWithDefaults(
                    error = e.stackTraceToString(),
                    source = "CrackleAdView_static_Function",
                    funName = "6",
                )
                if (notifyOnFailure) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Builds one attempt's AdCallback and, for a waiting caller, its timeout. The
         * AtomicBoolean created here is the only link between the two. The callback and the timer
         * each claim it with getAndSet, so the steps it guards run once per attempt.
         */
        fun createAdCallback(
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidFloor: Double,
            notifyOnFailure: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            pos: Int,
            attempt: Int,
            total: Int,
            crackleInAppBid: MediationRecord,
            isBidding: Boolean,
            sspSequence: String,
            curGenId: Int,
            startTime: Long,
            pendingTask: InHouseInfo?
        ): AdCallback {
            val isAdStatusReturned = AtomicBoolean(false)
            if (notifyOnFailure) {
                try {
                    // A delayMillis of 0 turns the timeout off, and in-house attempts with
                    // pendingTask set never get one. Strategy 1 arms a timer for every attempt;
                    // other strategies arm one only for pos 0, the first of the batch.
                    if (adUnitInfo.delayMillis != 0L) {
                        if (pendingTask == null) {
                            if (adUnitInfo.strategy == 1) {
                                TaskExecutor.runBackgroundTaskWithDelay(
                                    { fallbackAfterTimeout(isAdStatusReturned, sspName, context, adFormat, adUnitInfo, adRequestId, listener, bidFloor, notifyOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd, pos, attempt, total, crackleInAppBid, isBidding, sspSequence, curGenId, pendingTask) }, adUnitInfo.delayMillis
                                )
                            } else if (pos == 0) {
                                TaskExecutor.runBackgroundTaskWithDelay(
                                    { loadNextAds(adRequestId, isAdStatusReturned, context, adFormat, adUnitInfo, listener, bidFloor, notifyOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd, pos, attempt, total, crackleInAppBid, isBidding, sspSequence, curGenId, pendingTask) }, adUnitInfo.delayMillis
                                )
                            }
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.reportErrorWithDefaults(
                        error = e.stackTraceToString(),
                        source = "CrackleAdView_static_Function",
                        funName = "4",
                    )
                    // If arming the timer throws, the request completes at once. This block runs
                    // only when notifyOnFailure is true.
                    onAdLoadCompleted.invoke()
                }
            }
            return AdCallback(
                adRequestId,
                crackleInAppBid,
                sspName,
                notifyOnFailure,
                onAdLoadCompleted,
                isAdStatusReturned,
                adUnitInfo,
                startTime,
                context,
                adFormat,
                listener,
                bidFloor,
                isFirstAdRequest,
                refreshAd,
                pos,
                attempt,
                total,
                isBidding,
                sspSequence,
                curGenId,
                pendingTask
            )
        }

        /**
         * Final step of a pass. It is reached when no SSP qualified, the list is spent without a
         * bid, a parallel batch completes, or the pos-0 timer fires. In that order, it tries the
         * in-house SSP, refreshes, schedules a backoff generation and signals completion.
         */
        fun loadAdOrFallback(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidFloor: Double,
            notifyOnFailure: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            pos: Int,
            attempt: Int,
            total: Int,
            crackleInAppBid: MediationRecord,
            isBidding: Boolean,
            sspSequence: String,
            curGenId: Int,
            pendingTask: InHouseInfo?
        ) {
            try {
                // The in-house SSP is tried once per pass. Its attempt carries the task as
                // pendingTask, so when that attempt reports back here this block is skipped.
                if (pendingTask == null) {
                    val task = AdUnitUtils.selectInHouseInfo(
                        adUnitInfo, maxOf(bidFloor, adUnitInfo.minFloor)
                    )
                    if (task != null) {
                        val ssp = AdCache.sspsByName["13"]
                        if (ssp != null) {
                            // With bidFloor 0.3 and minFloor 0.5, the in-house entry is selected
                            // and loaded at 0.5.
                            val lowestFloorPrice = maxOf(bidFloor, adUnitInfo.minFloor)
                            // return ends this call. Refresh, retry and completion wait until the
                            // in-house attempt reports through its callback or continueAdRequest.
                            return CrackleAdView.adLoader.loadForSsp(
                                ssp,
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                listener,
                                bidFloor,
                                notifyOnFailure,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                pos,
                                attempt,
                                total,
                                lowestFloorPrice,
                                crackleInAppBid,
                                isBidding,
                                sspSequence,
                                curGenId,
                                task
                            )
                        }
                    }
                }
                // Only generation 0 refreshes, and only if no first request is pending or
                // CrackleAdManager.tag is empty. This reads isFirstAdRequest before the getAndSet
                // below clears it.
                if (curGenId == 0) if (!isFirstAdRequest.get() || CrackleAdManager.tag.isEmpty()) refreshAd.invoke()
                if (AdCache.shouldCacheAd(adUnitInfo)) {
                    // Caching ad units schedule the next generation unless this request already
                    // returned an ad. With maxRetries 3, generations 0, 1 and 2 schedule one and
                    // generation 3 stops. The wait comes from computeBackoffDelay(curGenId + 1).
                    if (!AdReturnTracker.isAdReturned(adRequestId) && curGenId < adUnitInfo.maxRetries) {
                        TaskExecutor.runBackgroundTaskWithDelay({
                            retryAdLoad(
                                context,
                                adFormat,
                                adUnitInfo,
                                listener,
                                bidFloor,
                                curGenId
                            )
                        }, CrackleAdManager.computeBackoffDelay(curGenId + 1))
                    }
                }
                // Completion is signalled when isFirstAdRequest was still set, and the call clears
                // it, or whenever tag is empty. Otherwise a waiting caller gets no call from here.
                if (notifyOnFailure) if (isFirstAdRequest.getAndSet(false) || CrackleAdManager.tag.isEmpty()) onAdLoadCompleted.invoke()
            } catch (e: Throwable) {
                ErrorReporter.reportErrorWithDefaults(
                    error = e.stackTraceToString(),
                    source = "CrackleAdView_static_Function",
                    funName = "7",
                )
                if (notifyOnFailure) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Public entry for a new request. The defaults give a fresh time-based request id, a
         * caller that does not wait, and generation 0.
         */
        fun loadAd(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = System.currentTimeMillis().toString(),
            listener: CrackleAdViewAdListener? = null,
            bidFloor: Double = 0.0,
            notifyOnFailure: Boolean = false,
            isFirstAdRequest: AtomicBoolean = AtomicBoolean(false),
            onAdLoadCompleted: () -> Unit = {},
            refreshAd: () -> Unit = {},
            curGenId: Int = 0
        ) {
            try {
                // Every later step reads adFormat[0], so with no format the request ends before
                // anything else runs.
                if (adFormat.isEmpty()) {
                    if (notifyOnFailure) onAdLoadCompleted.invoke()
                    return
                }

                // FrequencyCapper decides which lambda runs. The first starts a separate request
                // with a new id, no waiting and a fresh first-request flag. The second goes on
                // with the caller's id, flags and completion. Both start at pos 0 and retry 0,
                // with an empty MediationRecord and isBidding false.
                FrequencyCapper.checkFrequencyCap(
                    adUnitInfo,
                    listener,
                    null,
                    notifyOnFailure,
                    CrackleAdView.initStarted,
                    { CrackleAdView.adLoader.requestAds(context, adFormat, adUnitInfo, System.currentTimeMillis().toString(), listener, bidFloor, false, AtomicBoolean(false), onAdLoadCompleted, refreshAd, 0, 0, MediationRecord(), false, AdErrors.internalError, curGenId) },
                    { CrackleAdView.adLoader.requestAds(context, adFormat, adUnitInfo, adRequestId, listener, bidFloor, notifyOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd, 0, 0, MediationRecord(), false, AdErrors.internalError, curGenId) },
                )

                // The request is counted once checkFrequencyCap returns, whichever lambda it
                // chose.
                AdStatsTracker.trackRequest(adUnitInfo.adId)
            } catch (e: Throwable) {
                ErrorReporter.reportErrorWithDefaults(
                    error = e.stackTraceToString(),
                    source = "CrackleAdView_static_Function",
                    funName = "1",
                )
                if (notifyOnFailure) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Starts one backoff generation: a new request id, the formats passed through toList(),
         * the default non-waiting flags, and curGenId one higher so loadAdOrFallback can stop at
         * maxRetries.
         */
        fun retryAdLoad(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            listener: CrackleAdViewAdListener?,
            bidFloor: Double,
            curGenId: Int
        ) {
            loadAd(
                context,
                adFormat.toList(),
                adUnitInfo,
                System.currentTimeMillis().toString(),
                listener,
                bidFloor,
                curGenId = curGenId + 1
            )
        }

        /**
         * Issues the banner load for one attempt once the key and price are settled. cachedPayload
         * goes into the request bundle, and recordLoad decides whether a frequency-cap load is
         * recorded.
         */
        fun loadBannerForSsp(
            sspList: SSP,
            context: Context,
            isFirstAdRequest: AtomicBoolean,
            adUnitInfo: AdUnitInfo,
            adFormat: List<AdFormat>,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidFloor: Double,
            notifyOnFailure: Boolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            pos: Int,
            attempt: Int,
            total: Int,
            isBidding: Boolean,
            sspSequence: String,
            curGenId: Int,
            pendingTask: InHouseInfo?,
            sspKey: String,
            price: Double,
            crackleInAppBid: MediationRecord,
            cachedPayload: List<String>,
            recordLoad: Boolean
        ) {
            try {
                var requestFormats: List<AdFormat> = adFormat
                // Request with fresh format instances unless a first request with retry enabled is in flight
                if (!isFirstAdRequest.get() || !adUnitInfo.isRetryEnabled) {
                    // AdFormat.AB keeps its width and t. Formats of any other kind pass through
                    // unchanged.
                    requestFormats = adFormat.map {
                        when (it) {
                            is AdFormat.B -> AdFormat.B()
                            is AdFormat.LB -> AdFormat.LB()
                            is AdFormat.AB -> AdFormat.AB(
                                it.width, it.t
                            )
                            else -> it
                        }
                    }
                }
                // Created before the load, so the timeout starts before the SSP is called. It gets
                // the original adFormat, not requestFormats, so later fallbacks reuse the caller's
                // list.
                val adCallback = createAdCallback(
                    sspList.name,
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidFloor,
                    notifyOnFailure,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    pos,
                    attempt,
                    total,
                    crackleInAppBid,
                    isBidding,
                    sspSequence,
                    curGenId,
                    System.currentTimeMillis(),
                    pendingTask
                )
                // The payload is the in-house task's six keys, or else the bid record's payload.
                // Add-on ad units are sent only when the SSP supports them for the first format.
                sspList.loadBannerAd(
                    context,
                    sspKey,
                    requestFormats,
                    adCallback,
                    SspLoadCallback(context, adUnitInfo, sspList, pendingTask),
                    SspBidCallback(adUnitInfo, sspList),
                    price,
                    pendingTask?.let { listOf(it.key1, it.key2, it.key3, it.key4, it.key5, it.key6) }
                        ?: crackleInAppBid.payload,
                    if (sspList.isAddOnAdUnitIdSupported(adFormat[0])) {
                        AdUnitUtils.getAddOnAdUnits(adUnitInfo, context, sspList, price)
                    } else {
                        emptyMap()
                    },
                    adUnitInfo.delayMillis,
                    AdCache.buildRequestBundle(
                        context, sspList, sspKey, bidFloor, sspSequence, notifyOnFailure, cachedPayload
                    ),
                    adUnitInfo.bannerRefresh,
                    AdCacheFinder.isNormalBannerAdCall(sspList.name, adUnitInfo),
                    adUnitInfo.adId, adRequestId
                )

                // Runs only if loadBannerAd returns without throwing. An exception skips both
                // records and goes to the catch.
                if (recordLoad) FreqCapHelper.recordLoad(sspList.name, adUnitInfo)
                AdStatsTracker.trackSspRequest(adUnitInfo.adId, sspList.name, notifyOnFailure)
            } catch (e: Throwable) {
                ErrorReporter.reportErrorWithDefaults(
                    error = e.stackTraceToString(),
                    source = "CrackleAdView_static_Function",
                    funName = "3F",
                )
                // Same error handling as the other entry points: report, then complete if the
                // caller waits.
                if (notifyOnFailure) onAdLoadCompleted.invoke()
            }
        }
    }
}

/**
 * Receives one SSP attempt's banner load. A load puts the in-app bid back for later and, when the
 * caller waits, completes the request (the view then shows the ad from the cache). A failure moves
 * on like a timeout, and counts toward the parallel total. Clicks reach the publisher's listener
 * on the main thread.
 */
internal class AdCallback(
    private val adRequestId: String, private val crackleInAppBid: MediationRecord, private val sspName: String,
    private val notifyOnFailure: Boolean, private val onAdLoadCompleted: () -> Unit,
    private val isAdStatusReturned: AtomicBoolean, private val adUnitInfo: AdUnitInfo, private val startTime: Long,
    private val context: Context, private val adFormat: List<AdFormat>, private val listener: CrackleAdViewAdListener?,
    private val bidFloor: Double, private val isFirstAdRequest: AtomicBoolean, private val refreshAd: () -> Unit,
    private val pos: Int, private val attempt: Int, private val total: Int, private val isBidding: Boolean,
    private val sspSequence: String, private val curGenId: Int, private val pendingTask: InHouseInfo?,
) : CrackleAdViewAdListener {
    override fun onAdLoaded(eCPM: Double) {
        // A load arriving after the timer or the failure path claimed the flag is ignored: no
        // count reset, no bid caching and no completion.
        if (isAdStatusReturned.getAndSet(true)) return
        // A success clears this request id's count, ending the barrier that continueAdRequest
        // would otherwise wait on.
        ParallelAdCounter.removeParallelCount(adRequestId)
        crackleInAppBid.addToCache(sspName)
        AdStatsTracker.trackSspLoaded(startTime, pendingTask != null, adUnitInfo.adUnitId, sspName)
        if (notifyOnFailure) onAdLoadCompleted.invoke()
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Stats are recorded for every failure, even one that arrives after a timeout.
        AdStatsTracker.trackSspFailedToLoad(startTime, adUnitInfo.adUnitId, sspName)
        // Under strategy 1, fallbackToNextSsp tries to advance the list under the flag, and the
        // failure is then always counted toward total. Other strategies count it only while the
        // flag is free, so a failure after the pos-0 timeout is not counted.
        if (adUnitInfo.strategy == 1) {
            CrackleAdView.adLoader.fallbackToNextSsp(isAdStatusReturned, sspName, context, adFormat, adUnitInfo, adRequestId, listener, bidFloor, notifyOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd, pos, attempt, total, crackleInAppBid, isBidding, sspSequence, curGenId, pendingTask)
            AdViewLoader.continueAdRequest(context, adFormat, adUnitInfo, adRequestId, listener, bidFloor, notifyOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd, pos, attempt, total, crackleInAppBid, isBidding, sspSequence, curGenId, pendingTask)
        } else if (!isAdStatusReturned.getAndSet(true)) {
            AdViewLoader.continueAdRequest(context, adFormat, adUnitInfo, adRequestId, listener, bidFloor, notifyOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd, pos, attempt, total, crackleInAppBid, isBidding, sspSequence, curGenId, pendingTask)
        }
    }

    override fun onAdClicked() = TaskExecutor.runOnMainThread { listener?.onAdClicked() }
}

/** The delayed second pass of [AdViewLoader.requestAds] when no SSP was eligible. */
internal class RetryAdRequest(
    private val loader: AdViewLoader, private val context: Context, private val adFormat: List<AdFormat>,
    private val adUnitInfo: AdUnitInfo, private val adRequestId: String, private val listener: CrackleAdViewAdListener?,
    private val bidFloor: Double, private val notifyOnFailure: Boolean, private val isFirstAdRequest: AtomicBoolean,
    private val onAdLoadCompleted: () -> Unit, private val refreshAd: () -> Unit, private val retryCount: Int,
    private val pos: Int, private val crackleInAppBid: MediationRecord, private val isBidding: Boolean,
    private val adsError: AdsError, private val curGenId: Int
) : Runnable {
    /**
     * Runs on the background executor after the 200 ms delay. It passes the stored retryCount,
     * which loadNextAd raises by one.
     */
    override fun run() = AdViewLoader.loadNextAd(loader, context, adFormat, adUnitInfo, adRequestId, listener, bidFloor,
        notifyOnFailure, isFirstAdRequest, onAdLoadCompleted, refreshAd, retryCount, pos, crackleInAppBid, isBidding, adsError, curGenId)
}
