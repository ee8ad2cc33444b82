/*
 * Drives an app-open ad request through a list of SSPs. loadAd passes a frequency-cap check and
 * calls loadAdFromSsps, which filters and orders the SSPs, asks bidders for a bid when one slot is
 * configured, and hands SSPs to loadSsp in windows of adUnitInfo.concurrency. loadSsp either
 * requests a bid for that one SSP or calls loadSingleSsp, whose AppOpenLoadState receives the
 * result. Failures and timeouts go to retryNextSsp, which moves further down the list, and to
 * loadIfSequenceMatches, which counts finished attempts per request id and calls loadWithFallback
 * once all attempts have reported. loadWithFallback tries the SSP keyed "13" with in-house info
 * and then may schedule a whole new loadAd with backoff. Each attempt has an AtomicBoolean shared
 * by its timeout task and its callbacks, so that only the first of them acts.
 */
package ad.loader

import android.content.Context
import ads.cache.AdCache
import ads.cache.AdReturnTracker
import ads.cache.AdStatsTracker
import ads.cache.AdUnitUtils
import ads.cache.ErrorReporter
import ads.cache.FreqCapHelper
import ads.cache.FrequencyCapper
import ads.cache.MaxBidLoader
import ads.cache.ParallelAdCounter
import ads.cache.SspFloorPrice
import ads.cache.AdHelper
import ads.cache.addToCache
import ads.cache.SspSelector
import ads.cache.isValid
import ads.cache.resetIfSameSsp
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/** This loader's names for the SSP's impression record and its revenue record. */
private typealias SspLoadListener = SspInteractionTask
/** A factory, as AdViewLoader's SspLoadCallback is another class. */
private fun SspLoadCallback(adUnitInfo: AdUnitInfo, ssp: SSP) = RevenueCallback(adUnitInfo, ssp)

/** Helper class for loading an App Open ad. */
internal class AppOpenAdLoader {

    /**
     * Recursive method to load an app open ad.
     */
    fun loadAdFromSsps(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        useCacheWaterfall: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        sspIndex: Int,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        adsError: AdsError,
        requestIndex: Int
    ) {
        // The index, sspIndex and sspCount slots change meaning with the caller. Here, index
        // counts empty-list retries and sspIndex is the start of the window. loadSsp receives the
        // list position, the floor-list size and the initial size in those same slots.
        try {
            // Candidates are the cached SSPs that are active in this ad unit's config and support
            // app-open or bidding. The key "13" is left out, and only loadWithFallback loads it,
            // together with in-house info.
            val sspList = AdCache.sspsByName.entries.filter {
                adUnitInfo.sspConfig.activeSsps.contains(it.key) && it.key != "13"
            }.mapNotNull {
                it.takeIf {
                    it.value.isAppOpenSupported || it.value.isBidSupported
                }
            }
            
            // An SSP stays only if it has a floor-priced ad unit at the highest of the caller's
            // bid price, the in-app bid price and the unit floor, and it is not frequency-capped.
            // For example, a bid of 0.4, an in-app bid of 0.9 and a floor of 0.6 test each SSP at
            // 0.9. ifEmpty turns an empty result into null for the check below.
            val filteredSsps = sspList.filter {
                AdUnitUtils.hasFloorPriceAdUnit(
                    adUnitInfo,
                    context,
                    it.value,
                    max(bidPrice, max(crackleInAppBid.price, adUnitInfo.floorPrice))
                )
            }.filter { !FreqCapHelper.isFrequencyCapped(it.key, adUnitInfo) }.ifEmpty { null }

            // When no SSP is eligible, the first pass (index 0) runs this method once more after
            // 200 ms with index 1. An empty second pass goes to loadWithFallback, passing sspIndex
            // as its index, zero for both counts and an empty sequence.
            val ssps =  filteredSsps ?: if (index < 1) {
                TaskExecutor.runBackgroundTaskWithDelay({
                    loadAdFromSsps(
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        useCacheWaterfall,
                        onAdLoadCompleted,
                        index + 1,
                        sspIndex,
                        crackleInAppBid,
                        skipBidding,
                        adsError,
                        requestIndex
                    )
                }, 200L)
                return
            } else {
                return loadWithFallback(context, adUnitInfo, adRequestId,
                    listener, bidPrice, useCacheWaterfall, onAdLoadCompleted, sspIndex, 0, 0,
                    crackleInAppBid, skipBidding, "", requestIndex, null)
            }

            // In single-slot mode without a bid yet, bid-capable SSPs are sorted and asked for
            // bids first. A bid re-enters this method as crackleInAppBid with skipBidding true, so
            // this branch is skipped on that pass. A failure goes to AppOpenLoadFailureTask, and
            // in both cases this pass returns without loading anything.
            if (adUnitInfo.concurrency == 1 && !skipBidding) {
                val bidSsps = ssps.filter { it.value.isBidSupported }.map { it.value }
                    .toMutableList()
                if (bidSsps.isNotEmpty()) {
                    val sortedMediationSsps = SspSelector.sortSsps(
                        bidSsps,
                        adUnitInfo,
                        "",
                        crackleInAppBid,
                        bidPrice
                    )
                    MaxBidLoader.requestBids(
                        context,
                        sortedMediationSsps,
                        listOf(AdFormat.AO),
                        adUnitInfo,
                        useCacheWaterfall,
                        AppOpenLoadFailureTask(
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            useCacheWaterfall,
                            onAdLoadCompleted,
                            index,
                            sspIndex,
                            crackleInAppBid,
                            requestIndex
                        ),
                        { bid -> loadAdFromSsps(context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall, onAdLoadCompleted, index, sspIndex, bid, true, adsError, requestIndex) }
                    )
                    return
                }
            }
            // In single-slot mode the bidders were already handled through the bid above, so only
            // non-bidders enter the floor waterfall. With several slots, every SSP enters it, and
            // bidders bid one by one inside loadSsp.
            val nonBidSsps = if (adUnitInfo.concurrency == 1) {
                ssps.filter {
                    !it.value.isBidSupported
                }.map { it.value }.toMutableList()
            } else {
                ssps.map { it.value }.toMutableList()
            }
            // Each SspFloorPrice entry pairs an SSP with the floor price it is loaded at. The list
            // order is the waterfall order that positions refer to.
            val sspFloorPriceList = SspSelector.sortSsps(
                nonBidSsps,
                adUnitInfo,
                adRequestId,
                crackleInAppBid,
                bidPrice
            )

            // sspSequence is the SSP names joined with no separator, and it goes into each request
            // bundle. In single-slot mode it lists the in-app bid's SSP, then the floor list, then
            // the other bidders. Otherwise it is the floor list ordered by
            // SspFloorPriceComparator.
            val sspSequence = if (adUnitInfo.concurrency == 1) {
                val bidSsps = ssps.filter {
                    it.value.isBidSupported && it.value.name != crackleInAppBid.sspName
                }.map { it.value }.toMutableList()
                buildString {
                    append(crackleInAppBid.sspName)
                    sspFloorPriceList.forEach {
                        append(it.ssp.name)
                    }
                    bidSsps.forEach {
                        append(it.name)
                    }
                }
            } else {
                sspFloorPriceList.sortedWith(SspFloorPriceComparator()).joinToString("") { it.ssp.name }
            }

            // Four floor-list SSPs plus an in-app bid naming an SSP give 5. This value is passed
            // as sspCount and sets how many reports loadIfSequenceMatches waits for.
            val initialSize = sspFloorPriceList.size + if (crackleInAppBid.sspName.isNotEmpty()) { 1 } else { 0 }
            val nextIndex = sspIndex + adUnitInfo.concurrency

            // Each SSP in the window receives its list position as index, the list size as
            // sspIndex and initialSize as sspCount. retryNextSsp later compares the first two to
            // decide whether more floor SSPs remain.
            if (sspIndex < sspFloorPriceList.size) {
                // The window is [sspIndex, sspIndex + concurrency). With concurrency 3 and
                // sspIndex 3 over a list of 5, positions 3 and 4 load, and getOrNull skips
                // position 5.
                for (i in sspIndex until nextIndex) {
                    sspFloorPriceList.getOrNull(i)?.let { sspWithFloorPrice ->
                        CrackleAppOpenAd.loader.loadSsp(
                            sspWithFloorPrice.ssp,
                            context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall,
                            onAdLoadCompleted, i, sspFloorPriceList.size,
                            initialSize, sspWithFloorPrice.floorPrice,
                            crackleInAppBid, skipBidding, sspSequence, requestIndex, null)
                    }
                }
                // Later positions are reached only when retryNextSsp restarts this method after a
                // failure or a timeout.
                return
            }
            // Once the floor list is used up, the SSP of a valid in-app bid loads at the bid's
            // price. This happens only if that SSP is still among the eligible candidates.
            if (crackleInAppBid.isValid()) {
                ssps.find { it.key == crackleInAppBid.sspName }?.value?.let {
                    CrackleAppOpenAd.loader.loadSsp(
                        it,
                        context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall,
                        onAdLoadCompleted, sspIndex,
                        sspFloorPriceList.size, initialSize, crackleInAppBid.price,
                        crackleInAppBid, skipBidding, sspSequence, requestIndex, null
                    )
                    return
                }
            }
            // With no floor SSP and no loadable in-app bid left, the request moves to the in-house
            // and retry path.
            CrackleAppOpenAd.loader.loadWithFallback(
                context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall,
                onAdLoadCompleted, sspIndex,
                sspFloorPriceList.size, initialSize, crackleInAppBid, skipBidding, "", requestIndex, null)
        } catch (ex: Throwable) {
            // Each catch reports under its own site code. In cache-waterfall mode it also invokes
            // onAdLoadCompleted, so the caller waiting on it is released.
            ErrorReporter.reportException(ex.stackTraceToString(), "CrackleAppOpenAd_static_Function", "2")
            if (useCacheWaterfall) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    // Public entry point. A missing request id defaults to the current time in milliseconds. index
    // becomes requestIndex, the count of whole-request retries that loadWithFallback compares with
    // maxRetries.
    fun loadAd(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String = "${System.currentTimeMillis()}",
        listener: CrackleAdListener? = null,
        bidPrice: Double = 0.0,
        useCacheWaterfall: Boolean = false,
        onAdLoadCompleted: () -> Unit = {},
        index: Int = 0
    ) {
        try {
            // FrequencyCapper decides which starter runs. The first uses a fresh time-based
            // request id and turns cache-waterfall mode off; the second keeps the caller's id and
            // mode. Both start with retry counter 0, window start 0, an empty MediationRecord and
            // bidding allowed.
            FrequencyCapper.checkFrequencyCap(adUnitInfo, null, listener, useCacheWaterfall, CrackleAppOpenAd.initialized,
                { CrackleAppOpenAd.loader.loadAdFromSsps(context, adUnitInfo, System.currentTimeMillis().toString(), listener, bidPrice, false, onAdLoadCompleted, 0, 0, MediationRecord(), false, AdErrors.internalError, index) },
                { CrackleAppOpenAd.loader.loadAdFromSsps(context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall, onAdLoadCompleted, 0, 0, MediationRecord(), false, AdErrors.internalError, index) })
            // The request is counted once per loadAd call, unless the check above throws.
            AdStatsTracker.trackRequest(adUnitInfo.adUnitId)
        } catch (ex: Throwable) { ErrorReporter.reportException(ex.stackTraceToString(), "CrackleAppOpenAd_static_Function", "1"); if (useCacheWaterfall) { onAdLoadCompleted.invoke() } }
    }

    // Issues the actual SSP load for one attempt. sspLabel is the ad unit or tag id to load,
    // floorPrice is the price it loads at, and sspList goes into the request bundle.
    fun loadSingleSsp(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        useCacheWaterfall: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        sspIndex: Int,
        sspCount: Int,
        skipBidding: Boolean,
        sspSequence: String,
        requestIndex: Int,
        inHouseInfo: InHouseInfo?,
        sspLabel: String,
        floorPrice: Double,
        crackleInAppBid: MediationRecord,
        sspList: List<String>,
        recordFrequencyCap: Boolean
    ) {
        try {
            // isPending true makes createLoadState arm the load timeout in cache-waterfall mode.
            // The returned state is the listener that receives this attempt's loaded or failed
            // result.
            val loadState = CrackleAppOpenAd.loader.createLoadState(
                ssp.name, context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall,
                onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, skipBidding,
                sspSequence, requestIndex, System.currentTimeMillis(), inHouseInfo, isPending = true)
            val loadListener = SspLoadListener(context, adUnitInfo, ssp, inHouseInfo)
            // Ad parameters come from the in-house info's six text fields in a fixed order when
            // that info is present, and otherwise from the in-app bid's adParams. Add-on ad units
            // are looked up only when the SSP supports them for the AO format.
            ssp.loadAppOpenAd(context, sspLabel, loadState, loadListener, SspLoadCallback(adUnitInfo, ssp), floorPrice,
                inHouseInfo?.let { listOf(it.title, it.description, it.imageUrl, it.clickUrl, it.impressionUrl, it.callToAction) } ?: crackleInAppBid.adParams,
                if (ssp.isAddOnAdUnitIdSupported(AdFormat.AO)) AdUnitUtils.getAddOnAdUnits(
                    adUnitInfo, context, ssp, floorPrice
                ) else mapOf(), adUnitInfo.loadTimeout, AdCache.buildRequestBundle(context, ssp, sspLabel, bidPrice, sspSequence, useCacheWaterfall, sspList),
                adUnitInfo.displayTimeLimit, adUnitInfo.adUnitId)
            // loadSsp passes true only for non-bidding SSPs, and the bid callback passes false. As
            // a result, only loads of non-bidders are recorded for the frequency cap.
            if (recordFrequencyCap) {
                FreqCapHelper.recordLoad(ssp.name, adUnitInfo)
            }
            // The SSP request is counted only after the load call has returned without throwing.
            AdStatsTracker.trackSspRequest(adUnitInfo.adUnitId, ssp.name, useCacheWaterfall)
        } catch (ex: Throwable) {
            ErrorReporter.reportException(ex.stackTraceToString(), "CrackleAppOpenAd_static_Function", "3F")
            if (useCacheWaterfall) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    // Final step of the SSP path for one request: in-house info is tried once, then a later
    // whole-request retry may be scheduled.
    fun loadWithFallback(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        useCacheWaterfall: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        sspIndex: Int,
        sspCount: Int,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        sspSequence: String,
        requestIndex: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // A non-null inHouseInfo means an in-house attempt has already run and reported. It is
            // not chosen again, and the method goes straight to the retry step.
            if (inHouseInfo == null) {
                // In-house info is selected at the higher of the bid price and the unit floor; for
                // example, 0.3 and 0.8 give 0.8. It loads through SSP "13" at that same price, and
                // the method returns, leaving the retry to that attempt's own fallback.
                AdUnitUtils.selectInHouseInfo(adUnitInfo,
                    max(bidPrice, adUnitInfo.floorPrice)
                )?.let { inHouseInfo ->
                    AdCache.sspsByName["13"]?.let { ssp ->
                        CrackleAppOpenAd.loader.loadSsp(ssp, context, adUnitInfo, adRequestId,
                            listener, bidPrice, useCacheWaterfall, onAdLoadCompleted,
                            index, sspIndex, sspCount, max(bidPrice,
                                adUnitInfo.floorPrice), crackleInAppBid, skipBidding, sspSequence, requestIndex, inHouseInfo)
                        return
                    }
                }
            }
            // A new whole request is scheduled only when the unit caches ads, no ad has been
            // returned for this request id, and requestIndex is below maxRetries. For example,
            // maxRetries 2 allows retries with requestIndex 1 and 2.
            if (AdCache.shouldCacheAd(adUnitInfo) && !AdReturnTracker.isAdReturned(adRequestId) && requestIndex < adUnitInfo.maxRetries) {
                TaskExecutor.runBackgroundTaskWithDelay({
                    // The retry keeps the request id but omits useCacheWaterfall and
                    // onAdLoadCompleted, so it runs with loadAd's defaults of false and a no-op.
                    // Its delay comes from computeBackoffDelay for the new index.
                    CrackleAppOpenAd.loader.loadAd(
                        context, adUnitInfo, adRequestId, listener, bidPrice, index = requestIndex + 1)
                }, CrackleAdManager.computeBackoffDelay(requestIndex + 1))
            }
            // The current caller is released right away, whether or not a retry was scheduled.
            if (useCacheWaterfall) {
                onAdLoadCompleted.invoke()
            }
        } catch (ex: Throwable) {
            ErrorReporter.reportException(ex.stackTraceToString(), "CrackleAppOpenAd_static_Function", "7")
            if (useCacheWaterfall) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    // Builds the result receiver for one attempt. In cache-waterfall mode it may also arm a
    // timeout that shares the attempt's isAdStatusReturned flag.
    fun createLoadState(
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        useCacheWaterfall: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        sspIndex: Int,
        sspCount: Int,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        sspSequence: String,
        requestIndex: Int,
        createTime: Long,
        inHouseInfo: InHouseInfo?,
        isPending: Boolean
    ): AppOpenLoadState {
        // The timeout task and the returned state share this flag. getAndSet(true) lets only the
        // first of load, failure or timeout act on the attempt.
        val isAdStatusReturned = AtomicBoolean(false)
        if (useCacheWaterfall) {
            try {
                // No timeout is armed when loadTimeout is 0, for in-house attempts, or for states
                // made alongside a bid request (isPending false).
                if (adUnitInfo.loadTimeout != 0L && inHouseInfo == null && isPending) {
                    if (adUnitInfo.concurrency == 1) {
                        // In single-slot mode the next SSP is tried after loadTimeout.
                        // retryNextSsp claims the flag itself and stops if the attempt has already
                        // reported.
                        TaskExecutor.runBackgroundTaskWithDelay({
                            CrackleAppOpenAd.loader.retryNextSsp(
                                isAdStatusReturned, sspName, context,
                                adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall, onAdLoadCompleted,
                                index, sspIndex, sspCount, crackleInAppBid, skipBidding,
                                sspSequence, requestIndex, inHouseInfo
                            )
                        }, adUnitInfo.loadTimeout)
                    } else if (index == 0) {
                        // With several slots, only the attempt at position 0 arms a timeout. It
                        // sends the request to loadWithFallback unless an ad was returned or that
                        // attempt has already reported.
                        TaskExecutor.runBackgroundTaskWithDelay({
                            if (!AdReturnTracker.isAdReturned(adRequestId)
                                && !isAdStatusReturned.getAndSet(true)
                            ) {
                                CrackleAppOpenAd.loader.loadWithFallback(
                                    context,
                                    adUnitInfo,
                                    adRequestId,
                                    listener,
                                    bidPrice,
                                    useCacheWaterfall,
                                    onAdLoadCompleted,
                                    index,
                                    sspIndex,
                                    sspCount,
                                    crackleInAppBid,
                                    skipBidding,
                                    sspSequence,
                                    requestIndex,
                                    inHouseInfo
                                )
                            }
                        }, adUnitInfo.loadTimeout)
                    }
                }
            } catch (ex: Throwable) {
                // This catch sits inside the cache-waterfall branch, so completion is invoked
                // without a mode check. The state is still built and returned after the error.
                ErrorReporter.reportException(ex.stackTraceToString(), "CrackleAppOpenAd_static_Function", "4")
                onAdLoadCompleted.invoke()
            }
        }
        return AppOpenLoadState(
            adRequestId,
            crackleInAppBid,
            sspName,
            useCacheWaterfall,
            onAdLoadCompleted,
            isAdStatusReturned,
            adUnitInfo,
            createTime,
            context,
            listener,
            bidPrice,
            index,
            sspIndex,
            sspCount,
            skipBidding,
            sspSequence,
            requestIndex,
            inHouseInfo
        )
    }

    // Counts one finished attempt per request id. When the count reaches the expected total, it
    // clears the count and calls loadWithFallback, so the last attempt to report drives the
    // fallback.
    fun loadIfSequenceMatches(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        useCacheWaterfall: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int, sspIndex: Int, sspCount: Int,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        sspSequence: String,
        requestIndex: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            ParallelAdCounter.incrementParallelCount(adRequestId)
            /** Calculate total number ssps; a pending in-house load reports alone and always reaches it. */
            val totalSspCount =
                if (inHouseInfo != null) {
                    ParallelAdCounter.getParallelCount(adRequestId)
                } else if (adUnitInfo.concurrency == 1) {
                    sspCount
                } else {
                    // With concurrency 3 and sspCount 5 the total is 3, so the third report
                    // triggers the fallback. In single-slot mode, all sspCount reports are
                    // awaited.
                    min(sspCount, adUnitInfo.concurrency)
                }

            // Equality, not at-least, is tested, so only the report that brings the count to the
            // total falls back.
            if (ParallelAdCounter.getParallelCount(adRequestId) == totalSspCount) {
                /** Remove parallel ad count. */
                ParallelAdCounter.removeParallelCount(adRequestId)

                loadWithFallback(context, adUnitInfo, adRequestId,
                    listener, bidPrice, useCacheWaterfall, onAdLoadCompleted, index,
                    sspIndex, sspCount, crackleInAppBid, skipBidding, sspSequence, requestIndex, inHouseInfo)
            }
        } catch (ex: Throwable) { ErrorReporter.reportException(ex.stackTraceToString(), "CrackleAppOpenAd_static_Function", "6"); if (useCacheWaterfall) { onAdLoadCompleted.invoke() } }
    }

    // Loads one SSP at one position. The index, sspIndex and sspCount it receives pass unchanged
    // to the state, the callbacks and the retries.
    fun loadSsp(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        useCacheWaterfall: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        sspIndex: Int,
        sspCount: Int,
        floorPrice: Double,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        sspSequence: String,
        requestIndex: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // In single-slot mode the in-app bid's own SSP loads the ad unit id from the bid. In
            // any other case the ad unit priced for floorPrice is looked up, and that result may
            // be empty.
            val sspLabel =
                if (crackleInAppBid.sspName == ssp.name && adUnitInfo.concurrency == 1) {
                    crackleInAppBid.adUnitId
                } else {
                    AdUnitUtils.getFloorPriceAdUnit(
                        adUnitInfo, context, ssp, ssp.name, floorPrice
                    )
                }
            val adFormat = AdFormat.AO
            /** Get list of supported SSPs */
            val sspLists = AdHelper.getSspList(context, adFormat)
            // sspLists.second holds the SSP names usable for this format, and sspLists.first is
            // forwarded to the request bundle. The SSP loads only if it is listed and has either a
            // label or in-house info. With several slots, a bid-capable SSP bids alone at
            // floorPrice; a failed bid counts toward the parallel total, and a winning bid loads
            // through loadSingleSsp.
            if (ssp.name in sspLists.second &&
                (sspLabel.isNotEmpty() || inHouseInfo != null)
            ) {
                /** Bid-capable SSP outside single-slot mode: request a bid first. */
                if (ssp.isBidSupported && adUnitInfo.concurrency != 1) {
                    /** Create ad load state. */
                    createLoadState(
                        ssp.name, context, adUnitInfo, adRequestId, listener,
                        bidPrice, useCacheWaterfall, onAdLoadCompleted, index, sspIndex,
                        sspCount, crackleInAppBid, skipBidding, sspSequence, requestIndex,
                        System.currentTimeMillis(), inHouseInfo, isPending = false
                    )
                    /** Build list of ssps for bid loading. */
                    val sspFloorPriceList = listOf(
                        SspFloorPrice(ssp, floorPrice)
                    )
                    /** Request bids. */
                    MaxBidLoader.requestBids(context, sspFloorPriceList,
                        listOf(adFormat), adUnitInfo, useCacheWaterfall,
                        BidFailureCallback(
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            useCacheWaterfall,
                            onAdLoadCompleted,
                            index,
                            sspIndex,
                            sspCount,
                            crackleInAppBid,
                            skipBidding,
                            sspSequence,
                            requestIndex,
                            inHouseInfo
                        ),
                        BidSuccessCallback(
                            sspLists, ssp, context, adUnitInfo, adRequestId, listener,
                            bidPrice, useCacheWaterfall, onAdLoadCompleted,
                            index, sspIndex, sspCount, skipBidding, sspSequence, requestIndex, inHouseInfo)


                    )
                } else {
                    // In-house info supplies its own tag id; otherwise the label found above is
                    // used.
                    val sspTagId = inHouseInfo?.tagId ?: sspLabel
                    loadSingleSsp(ssp, context, adUnitInfo, adRequestId, listener,
                        bidPrice, useCacheWaterfall, onAdLoadCompleted, index, sspIndex, sspCount,
                        skipBidding, sspSequence, requestIndex, inHouseInfo, sspTagId, floorPrice,
                        crackleInAppBid, sspLists.first, !ssp.isBidSupported)
                }
            } else {
                // For an SSP that cannot load, single-slot mode tries the next SSP at once with a
                // fresh flag, so only a returned ad stops it. In every mode the attempt still
                // counts as reported.
                if (adUnitInfo.concurrency == 1) {
                    /** Retry next SSP */
                    retryNextSsp(AtomicBoolean(false), ssp.name,
                        context, adUnitInfo, adRequestId, listener, bidPrice,
                        useCacheWaterfall, onAdLoadCompleted, index, sspIndex, sspCount,
                        crackleInAppBid, skipBidding, sspSequence, requestIndex,
                        inHouseInfo)
                }
                loadIfSequenceMatches(context, adUnitInfo, adRequestId, listener, bidPrice,
                    useCacheWaterfall, onAdLoadCompleted, index, sspIndex,
                    sspCount, crackleInAppBid, skipBidding, sspSequence, requestIndex, inHouseInfo)
            }
        } catch (ex: Throwable) { ErrorReporter.reportException(ex.stackTraceToString(), "CrackleAppOpenAd_static_Function", "3"); if (useCacheWaterfall) { onAdLoadCompleted.invoke() } }
    }

    // Chooses what follows a failed, timed-out or unusable attempt: the in-app bid's SSP, the next
    // floor SSP, or nothing. When nothing follows, the paired loadIfSequenceMatches call ends the
    // request.
    fun retryNextSsp(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        useCacheWaterfall: Boolean,
        onAdLoadCompleted: () -> Unit,
        index: Int,
        sspIndex: Int,
        sspCount: Int,
        crackleInAppBid: MediationRecord,
        skipBidding: Boolean,
        sspSequence: String,
        requestIndex: Int,
        inHouseInfo: InHouseInfo?
    ) {
        // Claiming the flag here makes later calls for this attempt return early. In
        // cache-waterfall mode, a valid in-app bid from another SSP is then tried before any
        // remaining floor SSP.
        try {
            /** Check if ad has already been returned. */
            if (AdReturnTracker.isAdReturned(adRequestId)
                || isAdStatusReturned.getAndSet(true)
            ) {
                return
            }
            /** Waterfall load that did not come from the in-app bid's SSP. */
            if (useCacheWaterfall && crackleInAppBid.isValid() && crackleInAppBid.sspName != sspName) {
                /** Fall back to the in-app bid's SSP. */
                AdCache.sspsByName[crackleInAppBid.sspName]?.let { ssp ->
                    CrackleAppOpenAd.loader.loadSsp(ssp,
                        context, adUnitInfo, adRequestId, listener, bidPrice, true,
                        onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid.price,
                        crackleInAppBid, skipBidding, sspSequence, requestIndex, inHouseInfo)
                }
            } else if (index < sspIndex - 1) {
                // This condition holds while floor SSPs remain after this one. In a list of 4, a
                // failure at position 2 restarts the waterfall at 3, while position 3 falls
                // through to the in-app bid. The retry counter resets to 0, and resetIfSameSsp is
                // applied to the bid with this SSP's name.
                loadAdFromSsps(
                    context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall,
                    onAdLoadCompleted, 0, index + 1,
                    crackleInAppBid.resetIfSameSsp(sspName), skipBidding, AdErrors.internalError, requestIndex)
            } else if (crackleInAppBid.isValid() && crackleInAppBid.sspName != sspName) {
                /** Fall back to the in-app bid's SSP. */
                AdCache.sspsByName[crackleInAppBid.sspName]?.let { ssp ->
                    CrackleAppOpenAd.loader.loadSsp(ssp, context, adUnitInfo, adRequestId, listener, bidPrice,
                        useCacheWaterfall, onAdLoadCompleted, index, sspIndex, sspCount,
                        crackleInAppBid.price, crackleInAppBid, skipBidding, sspSequence, requestIndex, inHouseInfo)
                }
            }
        } catch (ex: Throwable) { ErrorReporter.reportException(ex.stackTraceToString(), "CrackleAppOpenAd_static_Function", "5"); if (useCacheWaterfall) { onAdLoadCompleted.invoke() } }
    }


    /**
     * Receives one SSP attempt's load result. A load puts the in-app bid back for later and,
     * when the caller waits, completes the request (the ad is served from the cache). A failure
     * moves on like a timeout, and counts toward the parallel total.
     */
    inner class AppOpenLoadState(
        private val adRequestId: String, private val crackleInAppBid: MediationRecord, private val sspName: String,
        private val useCacheWaterfall: Boolean, private val onAdLoadCompleted: () -> Unit,
        private val isAdStatusReturned: AtomicBoolean, private val adUnitInfo: AdUnitInfo, private val createTime: Long,
        private val context: Context, private val listener: CrackleAdListener?, private val bidPrice: Double,
        private val index: Int, private val sspIndex: Int, private val sspCount: Int, private val skipBidding: Boolean,
        private val sspSequence: String, private val requestIndex: Int, private val inHouseInfo: InHouseInfo?,
    ) : CrackleAdListener {
        /**
         * The flag is claimed first, so a load that arrives after a timeout or failure has already
         * acted is ignored.
         */
        override fun onAdLoaded(eCPM: Double) {
            if (isAdStatusReturned.getAndSet(true)) return
            ParallelAdCounter.removeParallelCount(adRequestId)
            crackleInAppBid.addToCache(sspName)
            AdStatsTracker.trackSspLoaded(createTime, inHouseInfo != null, adUnitInfo.adUnitId, sspName)
            if (useCacheWaterfall) onAdLoadCompleted.invoke()
        }

        /**
         * Every failure is tracked, including one that arrives after a timeout.
         */
        override fun onAdFailedToLoad(adsError: AdsError) {
            AdStatsTracker.trackSspFailedToLoad(createTime, adUnitInfo.adUnitId, sspName)
            // In single-slot mode, retryNextSsp decides on the next SSP, and the failure is
            // counted toward the total even if the flag was already claimed. With several slots,
            // the failure is counted only if nothing else has reported for this attempt first.
            if (adUnitInfo.concurrency == 1) {
                retryNextSsp(isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, skipBidding, sspSequence, requestIndex, inHouseInfo)
                loadIfSequenceMatches(context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, skipBidding, sspSequence, requestIndex, inHouseInfo)
            } else if (!isAdStatusReturned.getAndSet(true)) {
                loadIfSequenceMatches(context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, skipBidding, sspSequence, requestIndex, inHouseInfo)
            }
        }

        /**
         * Display, click, dismiss and show-failure events pass straight to the caller's listener,
         * if there is one.
         */
        override fun onAdDisplayed() { listener?.onAdDisplayed() }
        override fun onAdClicked() { listener?.onAdClicked() }
        override fun onAdDismissed() { listener?.onAdDismissed() }
        override fun onAdFailedToShow(adsError: AdsError) { listener?.onAdFailedToShow(adsError) }
    }


    /** MaxBidLoader's error callback of [loadSsp]: this SSP is counted as done without a bid. */
    private inner class BidFailureCallback(
        val context: Context, val adUnitInfo: AdUnitInfo, val adRequestId: String, val listener: CrackleAdListener?,
        val bidPrice: Double, val useCacheWaterfall: Boolean, val onAdLoadCompleted: () -> Unit, val index: Int,
        val sspIndex: Int, val sspCount: Int, val crackleInAppBid: MediationRecord, val skipBidding: Boolean,
        val sspSequence: String, val requestIndex: Int, val inHouseInfo: InHouseInfo?
    ) : (AdsError) -> Unit {
        /**
         * The error value is ignored; only the count toward the parallel total matters.
         */
        override fun invoke(error: AdsError) = loadIfSequenceMatches(context, adUnitInfo, adRequestId, listener, bidPrice,
            useCacheWaterfall, onAdLoadCompleted, index, sspIndex, sspCount, crackleInAppBid, skipBidding, sspSequence, requestIndex, inHouseInfo)
    }

    /** MaxBidLoader's bid callback of [loadSsp]: the SSP loads the winning bid's ad unit. */
    private inner class BidSuccessCallback(
        val sspLists: Pair<List<String>, List<*>>, val ssp: SSP, val context: Context, val adUnitInfo: AdUnitInfo,
        val adRequestId: String, val listener: CrackleAdListener?, val bidPrice: Double, val useCacheWaterfall: Boolean,
        val onAdLoadCompleted: () -> Unit, val index: Int, val sspIndex: Int, val sspCount: Int, val skipBidding: Boolean,
        val sspSequence: String, val requestIndex: Int, val inHouseInfo: InHouseInfo?
    ) : (MediationRecord) -> Unit {
        /**
         * The bid's id becomes the load label and its price becomes the floor, and the bid
         * replaces crackleInAppBid for this attempt. The final false keeps bid loads out of the
         * frequency-cap record.
         */
        override fun invoke(bid: MediationRecord) = loadSingleSsp(ssp, context, adUnitInfo, adRequestId, listener, bidPrice, useCacheWaterfall,
            onAdLoadCompleted, index, sspIndex, sspCount, skipBidding, sspSequence, requestIndex, inHouseInfo, bid.id, bid.price, bid, sspLists.first, false)
    }
}
