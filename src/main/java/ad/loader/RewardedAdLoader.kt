/*
 * Loads rewarded ads for one ad unit by walking a chain of SSPs. loadAd checks frequency caps and
 * starts a sequence that keeps the SSPs passing support, floor-price and cap filters. It may run a
 * bid auction first, then loads either one SSP at a time (when t is 1) or a window of t SSPs side
 * by side. Each SSP load gets an AdRequestResult listener and, for cache fills, a timer, and the
 * two share one AtomicBoolean that decides which of them acts on the attempt. Failures are counted
 * per request id in ParallelAdCounter; when the count reaches its limit, the chain falls back to
 * the in-house SSP and then to a delayed reload with growing backoff. The completion callback runs
 * on a load, when the fallback ends, and in each catch block when loadNextAdInCache is set.
 */
package ad.loader

import android.content.Context
import ads.cache.AdCache
import ads.cache.AdHelper
import ads.cache.AdReturnTracker
import ads.cache.AdStatsTracker
import ads.cache.ErrorReporter
import ads.cache.FreqCapHelper
import ads.cache.FrequencyCapper
import ads.cache.MaxBidLoader
import ads.cache.ParallelAdCounter
import ads.cache.SspFloorPrice
import ads.cache.SspSelector
import ads.cache.getAddOnAdUnits
import ads.cache.AdUnitUtils
import ads.cache.hasFloorPriceAdUnit
import ads.cache.addToCache
import ads.cache.isValid
import ads.cache.resetIfSameSsp
import ads.cache.selectInHouseInfo
import app.functions.ImpressionCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

/** This loader's names for the SSP's impression record, its revenue record and the shared no-op. */
private typealias RewardedAdEventCallback = SspInteractionTask
private typealias RewardedAdStatusCallback = RevenueCallback
private typealias NoOpLoadCallback = EmptyCallback

class RewardedAdLoader {

    /**
     * Each step of a sequence passes through here: the first call, the re-entry after an auction,
     * the move after a failed SSP, and the retry. It keeps SSPs whose key is in h.sspIds, that
     * support rewarded or bidding, that pass hasFloorPriceAdUnit and that are not frequency
     * capped. It then starts the auction, loads from index loadSequentially onward, loads the
     * mediation winner, or falls back. Here loadSequentially is the index of the next SSP in the
     * sorted list.
     */
    fun loadAdSequence(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        loadNextAdInCache: Boolean,
        onAdLoadTaskComplete: ImpressionCallback,
        retryCount: Int,
        loadSequentially: Int,
        mediationInfo: MediationRecord,
        hasRequestedOnToggleFail: Boolean,
        adsError: AdsError,
        parallelLoad: Int
    ) {
        try {
            // The in-house SSP ("13") is only used as a fallback
            val availableSsps = AdCache.sspsByName.entries
                .filter { adUnitInfo.h.sspIds.contains(it.key) && it.key != "13" }
                .filter { it.value.isRewardedSupported || it.value.isBidSupported }
                .filter {
                    // The floor is the largest of minBidPrice, mediationInfo.p and f; for example
                    // 0.5, 1.2 and 0.8 give 1.2, so after a won bid only SSPs that
                    // hasFloorPriceAdUnit accepts at the bid's price stay.
                    adUnitInfo.hasFloorPriceAdUnit(
                        context,
                        it.value,
                        maxOf(minBidPrice, maxOf(mediationInfo.p, adUnitInfo.f))
                    )
                }
                .filter { !FreqCapHelper.isFrequencyCapped(it.key, adUnitInfo) }
                .takeIf { it.isNotEmpty() }

            // takeIf turns an empty result into null, so no eligible SSP leads to the retry code
            // at the end of the try block.
            if (availableSsps != null) {
                // The auction runs at most once per sequence, because both of its callbacks
                // re-enter with hasRequestedOnToggleFail set to true; with no bidding SSP the code
                // falls through to the sequential list.
                if (adUnitInfo.t == 1 && !hasRequestedOnToggleFail) {
                    val biddingSsps = availableSsps
                        .filter { it.value.isBidSupported }
                        .map { it.value }
                        .toMutableList()
                    if (biddingSsps.isNotEmpty()) {
                        // Sorted with an empty request id, unlike the later sort, which gets
                        // adRequestId.
                        val sspFloorPrices = SspSelector.sortSsps(
                            biddingSsps,
                            adUnitInfo,
                            "",
                            mediationInfo,
                            minBidPrice
                        )
                        // Only the bidding SSPs are auctioned here, and either callback restarts
                        // this method with the same retryCount and loadSequentially.
                        MaxBidLoader.requestBids(
                            context,
                            sspFloorPrices,
                            listOf(AdFormat.InterstitialFormat2),
                            adUnitInfo,
                            loadNextAdInCache,
                            SequenceBidSuccessCallback(
                                context,
                                adUnitInfo,
                                adRequestId,
                                adListener,
                                rewardListener,
                                minBidPrice,
                                loadNextAdInCache,
                                onAdLoadTaskComplete,
                                retryCount,
                                loadSequentially,
                                mediationInfo,
                                parallelLoad
                            ),
                            SequenceBidFailureCallback(
                                context,
                                adUnitInfo,
                                adRequestId,
                                adListener,
                                rewardListener,
                                minBidPrice,
                                loadNextAdInCache,
                                onAdLoadTaskComplete,
                                retryCount,
                                loadSequentially,
                                adsError,
                                parallelLoad
                            ),
                        )
                        // Nothing is loaded now; the chosen callback continues the sequence.
                        return
                    }
                }

                // Under t == 1 the bidders already had their auction, so only non-bidding SSPs
                // enter the sequential list; with other t every available SSP enters it, and
                // bidders bid one by one in selectSspToLoad.
                val sspsToLoad = if (adUnitInfo.t == 1) {
                    availableSsps
                        .filter { !it.value.isBidSupported }
                        .map { it.value }
                        .toMutableList()
                } else {
                    availableSsps.map { it.value }.toMutableList()
                }
                // The returned order fixes each SSP's index, which loadSequentially walks, and
                // each entry carries the floorPrice its load uses.
                val selectedSsps = SspSelector.sortSsps(
                    sspsToLoad,
                    adUnitInfo,
                    adRequestId,
                    mediationInfo,
                    minBidPrice
                )

                // The string goes into each request bundle. With t == 1, mediation n "A", selected
                // "B" then "C" and another bidder "D", it is "ABCD"; with other t, selected "C"
                // and "A" give "AC", sorted by name.
                val sspSequence = if (adUnitInfo.t == 1) {
                    val otherBidders = availableSsps
                        .filter { it.value.isBidSupported && it.value.name != mediationInfo.n }
                        .map { it.value }
                        .toMutableList()
                    buildString {
                        append(mediationInfo.n)
                        for (selected in selectedSsps) {
                            append(selected.ssp.name)
                        }
                        for (ssp in otherBidders) {
                            append(ssp.name)
                        }
                    }
                } else {
                    selectedSsps.sortedBy { it.ssp.name }.joinToString("") { it.ssp.name }
                }

                // The mediation winner counts as one more SSP: 3 selected plus a non-empty n gives
                // 4. This reaches selectSspToLoad as sspSize and sets the failure limit in
                // waitForAllTasks under t == 1.
                val sspCount = selectedSsps.size + (if (mediationInfo.n.isNotEmpty()) 1 else 0)

                if (loadSequentially < selectedSsps.size) {
                    // Loads indexes loadSequentially up to loadSequentially + t, exclusive; with t
                    // 1 that is a single SSP. By position, the index becomes the callee's
                    // loadSequentially, selectedSsps.size its currentIndex and sspCount its
                    // sspSize.
                    for (index in loadSequentially until adUnitInfo.t + loadSequentially) {
                        // getOrNull skips indexes past the end: t 3 from index 2 with 3 selected
                        // SSPs loads only index 2.
                        selectedSsps.getOrNull(index)?.let { selected ->
                            CrackleRewardedAd.adLoader.selectSspToLoad(
                                selected.ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                adListener,
                                rewardListener,
                                minBidPrice,
                                loadNextAdInCache,
                                onAdLoadTaskComplete,
                                index,
                                selectedSsps.size,
                                sspCount,
                                selected.floorPrice,
                                mediationInfo,
                                hasRequestedOnToggleFail,
                                sspSequence,
                                parallelLoad,
                                null
                            )
                        }
                    }
                    // The window's results continue the chain through AdRequestResult, the timers
                    // and waitForAllTasks.
                    return
                }

                // All selected SSPs were used, so the mediation winner is tried at its price p,
                // but only if its name is still among the available SSPs.
                if (mediationInfo.isValid()) {
                    availableSsps.firstOrNull { it.key == mediationInfo.n }?.value?.let { mediatorSsp ->
                        CrackleRewardedAd.adLoader.selectSspToLoad(
                            mediatorSsp,
                            context,
                            adUnitInfo,
                            adRequestId,
                            adListener,
                            rewardListener,
                            minBidPrice,
                            loadNextAdInCache,
                            onAdLoadTaskComplete,
                            loadSequentially,
                            selectedSsps.size,
                            sspCount,
                            mediationInfo.p,
                            mediationInfo,
                            hasRequestedOnToggleFail,
                            sspSequence,
                            parallelLoad,
                            null
                        )
                        return
                    }
                }

                // No selected SSP is left and no mediator applies, so the chain goes to the
                // in-house fallback or a delayed reload, with no in-house info yet and an empty
                // sequence string.
                CrackleRewardedAd.adLoader.loadWithFallback(
                    context,
                    adUnitInfo,
                    adRequestId,
                    adListener,
                    rewardListener,
                    minBidPrice,
                    loadNextAdInCache,
                    onAdLoadTaskComplete,
                    loadSequentially,
                    selectedSsps.size,
                    sspCount,
                    mediationInfo,
                    hasRequestedOnToggleFail,
                    "",
                    parallelLoad,
                    null
                )
                return
            }

            // No SSP passed the filters. The first time, the sequence is retried after 200 ms;
            // after that it goes straight to fallback with index and size 0.
            if (retryCount < 1) {
                TaskExecutor.runBackgroundTaskWithDelay({
                    // retryCount lands in retryLoadAd's loadSequentially slot and loadSequentially
                    // in its sspSize slot, so the retried sequence runs with retryCount 1 and the
                    // same loadSequentially.
                    retryLoadAd(
                        this,
                        context,
                        adUnitInfo,
                        adRequestId,
                        adListener,
                        rewardListener,
                        minBidPrice,
                        loadNextAdInCache,
                        onAdLoadTaskComplete,
                        retryCount,
                        loadSequentially,
                        mediationInfo,
                        hasRequestedOnToggleFail,
                        adsError,
                        parallelLoad
                    )
                }, 200L)
            } else {
                loadWithFallback(
                    context,
                    adUnitInfo,
                    adRequestId,
                    adListener,
                    rewardListener,
                    minBidPrice,
                    loadNextAdInCache,
                    onAdLoadTaskComplete,
                    loadSequentially,
                    0,
                    0,
                    mediationInfo,
                    hasRequestedOnToggleFail,
                    "",
                    parallelLoad,
                    null
                )
            }
        } catch (e: Throwable) {
            // Any exception in this step is reported with its own code, and for a cache fill the
            // completion callback still runs.
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "CrackleRewardedAd_static_Function",
                "2"
            )
            if (loadNextAdInCache) onAdLoadTaskComplete()
        }
    }

    /**
     * Moves on after one SSP attempt failed, timed out or could not start. It first tries the
     * mediation winner for cache fills. Otherwise it tries the next SSP in the sorted list while
     * loadSequentially is below currentIndex - 1, and as a last step the mediation winner. If none
     * of these applies, nothing is started here.
     */
    fun retryOnFailure(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        loadNextAdInCache: Boolean,
        onAdLoadTaskComplete: ImpressionCallback,
        loadSequentially: Int,
        currentIndex: Int,
        sspSize: Int,
        mediationInfo: MediationRecord,
        hasRequestedOnToggleFail: Boolean,
        sspSequence: String,
        parallelLoad: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // Acts at most once per attempt: getAndSet claims the shared flag, so a timer and a
            // failure callback for the same attempt cannot both move on. Nothing happens once the
            // request's ad was returned.
            if (AdReturnTracker.isAdReturned(adRequestId) || isAdStatusReturned.getAndSet(
                    true
                )
            ) return

            // A mediator is never retried after its own failure, because its name must differ from
            // sspName; if sspsByName has no entry for it, the chain stops here.
            if (loadNextAdInCache && mediationInfo.isValid() && mediationInfo.n != sspName) {
                AdCache.sspsByName[mediationInfo.n]?.let { mediatorSsp ->
                    selectSspToLoad(
                        mediatorSsp,
                        context,
                        adUnitInfo,
                        adRequestId,
                        adListener,
                        rewardListener,
                        minBidPrice,
                        true,
                        onAdLoadTaskComplete,
                        loadSequentially,
                        currentIndex,
                        sspSize,
                        mediationInfo.p,
                        mediationInfo,
                        hasRequestedOnToggleFail,
                        sspSequence,
                        parallelLoad,
                        inHouseInfo
                    )
                }
            } else if (loadSequentially < currentIndex - 1) {
                // With 3 selected SSPs, currentIndex is 3, so a failure at index 0 or 1 restarts
                // the sequence at the next index, while index 2 falls through. retryCount resets
                // to 0, and resetIfSameSsp gets the failed SSP's name.
                loadAdSequence(
                    context,
                    adUnitInfo,
                    adRequestId,
                    adListener,
                    rewardListener,
                    minBidPrice,
                    loadNextAdInCache,
                    onAdLoadTaskComplete,
                    0,
                    loadSequentially + 1,
                    mediationInfo.resetIfSameSsp(sspName),
                    hasRequestedOnToggleFail,
                    AdErrors.internalError,
                    parallelLoad
                )
            } else if (mediationInfo.isValid() && mediationInfo.n != sspName) {
                // Reached for the last index, or when the index has no next SSP.
                AdCache.sspsByName[mediationInfo.n]?.let { mediatorSsp ->
                    selectSspToLoad(
                        mediatorSsp,
                        context,
                        adUnitInfo,
                        adRequestId,
                        adListener,
                        rewardListener,
                        minBidPrice,
                        loadNextAdInCache,
                        onAdLoadTaskComplete,
                        loadSequentially,
                        currentIndex,
                        sspSize,
                        mediationInfo.p,
                        mediationInfo,
                        hasRequestedOnToggleFail,
                        sspSequence,
                        parallelLoad,
                        inHouseInfo
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "CrackleRewardedAd_static_Function",
                "5"
            )
            if (loadNextAdInCache) onAdLoadTaskComplete()
        }
    }

    /**
     * Starts one SSP attempt. The attempt counts as failed at once if the SSP's name is missing
     * from the adapter list of AdHelper.getSspList, or if it has no ad unit and no in-house info.
     * Bidding SSPs outside t == 1 bid alone first, and all others load directly.
     */
    fun selectSspToLoad(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        loadNextAdInCache: Boolean,
        onAdLoadTaskComplete: ImpressionCallback,
        loadSequentially: Int,
        currentIndex: Int,
        sspSize: Int,
        sspFloorPrice: Double,
        mediationInfo: MediationRecord,
        hasRequestedOnToggleFail: Boolean,
        sspSequence: String,
        parallelLoad: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // Under t == 1 the mediation winner loads the ad unit i from its bid; every other SSP
            // gets the ad unit for its floor price.
            val adUnitId = if (mediationInfo.n == ssp.name && adUnitInfo.t == 1)
                mediationInfo.i
            else
                AdUnitUtils.getFloorPriceAdUnit(adUnitInfo, context, ssp, ssp.name, sspFloorPrice)

            // The name check uses the pair's second list; the first list goes into the request
            // bundle.
            val listOfAdapterClasses = AdHelper.getSspList(context, AdFormat.InterstitialFormat2)

            // An empty adUnitId is accepted for in-house loads, whose ad unit comes from
            // inHouseInfo.c.
            if (!listOfAdapterClasses.second.contains(ssp.name) || (adUnitId.isEmpty() && inHouseInfo == null)) {
                if (adUnitInfo.t == 1) {
                    // A fresh flag lets retryOnFailure act, since this attempt never got a timer
                    // or a listener.
                    retryOnFailure(
                        AtomicBoolean(false),
                        ssp.name,
                        context, adUnitInfo, adRequestId,
                        adListener, rewardListener, minBidPrice, loadNextAdInCache,
                        onAdLoadTaskComplete, loadSequentially, currentIndex, sspSize,
                        mediationInfo, hasRequestedOnToggleFail, sspSequence, parallelLoad, inHouseInfo
                    )
                }
                // Counted in every case, so the failure total can still reach its limit.
                waitForAllTasks(
                    context, adUnitInfo, adRequestId,
                    adListener, rewardListener, minBidPrice, loadNextAdInCache,
                    onAdLoadTaskComplete, loadSequentially, currentIndex, sspSize,
                    mediationInfo, hasRequestedOnToggleFail, sspSequence, parallelLoad, inHouseInfo
                )
            } else {
                if (ssp.isBidSupported && adUnitInfo.t != 1) {
                    // This call arms no timeout, since the load after a winning bid arms its own;
                    // the returned request is not used here.
                    createAdRequest(
                        ssp.name, context, adUnitInfo, adRequestId,
                        adListener, rewardListener, minBidPrice, loadNextAdInCache,
                        onAdLoadTaskComplete, loadSequentially, currentIndex, sspSize,
                        mediationInfo, hasRequestedOnToggleFail, sspSequence, parallelLoad,
                        System.currentTimeMillis(),
                        inHouseInfo, false
                    )
                    // Auctions this single SSP at its floor: the error callback only counts it as
                    // done, and the bid callback loads the bid's ad unit.
                    MaxBidLoader.requestBids(
                        context,
                        listOf(SspFloorPrice(ssp, sspFloorPrice)),
                        listOf(AdFormat.InterstitialFormat2),
                        adUnitInfo,
                        loadNextAdInCache,
                        SspBidSuccessCallback(
                            context,
                            adUnitInfo,
                            adRequestId,
                            adListener,
                            rewardListener,
                            minBidPrice,
                            loadNextAdInCache,
                            onAdLoadTaskComplete,
                            loadSequentially,
                            currentIndex,
                            sspSize,
                            mediationInfo,
                            hasRequestedOnToggleFail,
                            sspSequence,
                            parallelLoad,
                            inHouseInfo
                        ),
                        SspBidFailureCallback(
                            listOfAdapterClasses,
                            ssp,
                            context,
                            adUnitInfo,
                            adRequestId,
                            adListener,
                            rewardListener,
                            minBidPrice,
                            loadNextAdInCache,
                            onAdLoadTaskComplete,
                            loadSequentially,
                            currentIndex,
                            sspSize,
                            hasRequestedOnToggleFail,
                            sspSequence,
                            parallelLoad,
                            inHouseInfo
                        ),
                    )
                } else {
                    // In-house loads use inHouseInfo.c as the ad unit. loadNextAdOnFailure is true
                    // only for non-bidding SSPs, so only their loads are recorded in
                    // FreqCapHelper.
                    loadSspAd(
                        ssp,
                        context, adUnitInfo, adRequestId,
                        adListener, rewardListener, minBidPrice, loadNextAdInCache,
                        onAdLoadTaskComplete, loadSequentially, currentIndex, sspSize,
                        hasRequestedOnToggleFail, sspSequence, parallelLoad, inHouseInfo, inHouseInfo?.c ?: adUnitId,
                        sspFloorPrice,
                        mediationInfo,
                        listOfAdapterClasses.first,
                        !ssp.isBidSupported
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "CrackleRewardedAd_static_Function",
                "3"
            )
            if (loadNextAdInCache) onAdLoadTaskComplete()
        }
    }

    /**
     * Public entry for a load. adRequestId defaults to the current time in ms and keys the request
     * in ParallelAdCounter and AdReturnTracker. loadSequentially here is not an index: it reaches
     * the sequence as parallelLoad, the reload count that retryWithDelay raises.
     */
    fun loadAd(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String = System.currentTimeMillis().toString(),
        adListener: CrackleAdListener? = null,
        rewardListener: CrackleUserRewardListener? = null,
        minBidPrice: Double = 0.0,
        loadNextAdInCache: Boolean = false,
        onAdLoadTaskComplete: ImpressionCallback = NoOpLoadCallback,
        loadSequentially: Int = 0
    ) {
        try {
            // FrequencyCapper decides which lambda runs, if any. The first uses a new request id
            // and loadNextAdInCache false; the second keeps the caller's id and flag. Both start
            // at index 0 with an empty MediationRecord, no auction yet, and internalError as the
            // pending error.
            FrequencyCapper.checkFrequencyCap(
                adUnitInfo,
                null,
                adListener,
                loadNextAdInCache,
                CrackleRewardedAd.initialized,
                { CrackleRewardedAd.adLoader.loadAdSequence(context, adUnitInfo, System.currentTimeMillis().toString(), adListener, rewardListener, minBidPrice, false, onAdLoadTaskComplete, 0, 0, MediationRecord(), false, AdErrors.internalError, loadSequentially) },
                { CrackleRewardedAd.adLoader.loadAdSequence(context, adUnitInfo, adRequestId, adListener, rewardListener, minBidPrice, loadNextAdInCache, onAdLoadTaskComplete, 0, 0, MediationRecord(), false, AdErrors.internalError, loadSequentially) },)
            // The request is counted whenever checkFrequencyCap returns without throwing,
            // whichever lambda it ran.
            AdStatsTracker.trackRequest(adUnitInfo.b)
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "CrackleRewardedAd_static_Function",
                "1"
            )
            if (loadNextAdInCache) onAdLoadTaskComplete()
        }
    }

    /**
     * Runs a sequence again for the retry scheduled in loadAdSequence; that caller passes its
     * retryCount and loadSequentially in the slots named loadSequentially and sspSize.
     */
    fun retryLoadAd(
        thisRun: RewardedAdLoader,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        loadNextAdInCache: Boolean,
        onAdLoadTaskComplete: ImpressionCallback,
        loadSequentially: Int,
        sspSize: Int,
        mediationInfo: MediationRecord,
        hasRequestedOnToggleFail: Boolean,
        adsError: AdsError,
        parallelLoad: Int
    ) {
        // Adding 1 raises retryCount, which limits the empty-list retry to one.
        thisRun.loadAdSequence(
            context,
            adUnitInfo,
            adRequestId,
            adListener,
            rewardListener,
            minBidPrice,
            loadNextAdInCache,
            onAdLoadTaskComplete,
            loadSequentially + 1,
            sspSize,
            mediationInfo,
            hasRequestedOnToggleFail,
            adsError,
            parallelLoad
        )
    }

    /**
     * Loads one SSP with a known ad unit and price. The AdRequestResult from createAdRequest, with
     * its timer armed, goes to ssp.loadRewardedAd together with an impression task and a revenue
     * callback, and the bookkeeping follows the call.
     */
    fun loadSspAd(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        loadNextAdInCache: Boolean,
        onAdLoadTaskComplete: ImpressionCallback,
        loadSequentially: Int,
        currentIndex: Int,
        sspSize: Int,
        hasRequestedOnToggleFail: Boolean,
        sspSequence: String,
        parallelLoad: Int,
        inHouseInfo: InHouseInfo?,
        adUnitId: String,
        sspFloorPrice: Double,
        mediationRecord: MediationRecord,
        listOfSspAdapterClasses: List<String>,
        loadNextAdOnFailure: Boolean
    ) {
        try {
            // Built before the load call, so the flag and the timer exist before any result can
            // arrive; validateError true lets the timer be armed.
            val adRequest =
                CrackleRewardedAd.adLoader.createAdRequest(
                    ssp.name, context, adUnitInfo, adRequestId, adListener,
                    rewardListener, minBidPrice, loadNextAdInCache,
                    onAdLoadTaskComplete,
                    loadSequentially, currentIndex, sspSize, mediationRecord,
                    hasRequestedOnToggleFail, sspSequence,
                    parallelLoad,
                    System.currentTimeMillis(),
                    inHouseInfo, true
                )
            // One impression task and one revenue callback per attempt, bound to this SSP and to
            // the in-house info, if any.
            val eventCallback = RewardedAdEventCallback(context, adUnitInfo, ssp, inHouseInfo)
            val statusCallback = RewardedAdStatusCallback(adUnitInfo, ssp)
            ssp.loadRewardedAd(
                context,
                adUnitId,
                adRequest,
                eventCallback,
                statusCallback,
                sspFloorPrice,
                inHouseInfo?.let {
                    // In-house loads pass its six values d, e, f, l, m and n; other loads pass
                    // mediationRecord.o, which after a won bid comes from the bid.
                    listOf(
                        it.d,
                        it.e,
                        it.f,
                        it.l,
                        it.m,
                        it.n
                    )
                } ?: mediationRecord.o,
                if (ssp.isAddOnAdUnitIdSupported(AdFormat.InterstitialFormat2)) {
                    // Add-on ad units are looked up only when the SSP supports them for
                    // InterstitialFormat2, the format this loader uses for all of its requests.
                    adUnitInfo.getAddOnAdUnits(context, ssp, sspFloorPrice)
                } else {
                    emptyMap()
                },
                adUnitInfo.aq,
                AdCache.buildRequestBundle(
                    context,
                    ssp,
                    adUnitId,
                    minBidPrice,
                    sspSequence,
                    loadNextAdInCache,
                    listOfSspAdapterClasses
                ),
                adUnitInfo.v,
                adUnitInfo.b
            )

            // Counted only when the SSP is loaded directly as a non-bidder; loads won by a bid
            // pass false.
            if (loadNextAdOnFailure) {
                FreqCapHelper.recordLoad(ssp.name, adUnitInfo)
            }
            // Counted only if loadRewardedAd returned without throwing.
            AdStatsTracker.trackSspRequest(adUnitInfo.b, ssp.name, loadNextAdInCache)
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "CrackleRewardedAd_static_Function",
                "3F"
            )
            if (loadNextAdInCache) onAdLoadTaskComplete()
        }
    }

    /**
     * Builds the listener for one SSP attempt and, when validateError is set, may arm a timeout of
     * aq ms. The timer and the returned AdRequestResult share isAdStatusReturned, so whichever
     * claims it first decides how the attempt ends. The result is returned even if arming the
     * timer threw.
     */
    fun createAdRequest(
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        loadNextAdInCache: Boolean,
        onAdLoadTaskComplete: ImpressionCallback,
        loadSequentially: Int,
        currentIndex: Int,
        sspSize: Int,
        mediationInfo: MediationRecord,
        hasRequestedOnToggleFail: Boolean,
        sspSequence: String,
        parallelLoad: Int,
        bidRequestTimeStamp: Long,
        inHouseInfo: InHouseInfo?,
        validateError: Boolean
    ): AdRequestResult {
        val isAdStatusReturned = AtomicBoolean(false)
        try {
            // Only cache fills with a non-zero aq and no in-house info get a timer; with aq 0 no
            // timer is armed.
            if (validateError && loadNextAdInCache && adUnitInfo.aq != 0L && inHouseInfo == null) {
                if (adUnitInfo.t == 1) {
                    // Under t == 1 a timeout is handled like a failure of this SSP and moves to
                    // the next one.
                    TaskExecutor.runBackgroundTaskWithDelay(
                        {
                            CrackleRewardedAd.adLoader.onSspStatusReturned(
                                isAdStatusReturned,
                                sspName,
                                context, adUnitInfo, adRequestId,
                                adListener,
                                rewardListener,
                                minBidPrice, loadNextAdInCache, onAdLoadTaskComplete,
                                loadSequentially, currentIndex, sspSize,
                                mediationInfo, hasRequestedOnToggleFail, sspSequence,
                                parallelLoad,
                                inHouseInfo
                            )
                        },
                        adUnitInfo.aq
                    )
                } else if (loadSequentially == 0) {
                    // With other t only the attempt at index 0 arms a timer, and its timeout goes
                    // straight to fallback rather than counting one failure.
                    TaskExecutor.runBackgroundTaskWithDelay(
                        {
                            CrackleRewardedAd.adLoader.retryIfNotReturned(
                                adRequestId,
                                isAdStatusReturned,
                                context, adUnitInfo,
                                adListener,
                                rewardListener,
                                minBidPrice, loadNextAdInCache, onAdLoadTaskComplete,
                                loadSequentially, currentIndex, sspSize,
                                mediationInfo, hasRequestedOnToggleFail, sspSequence,
                                parallelLoad,
                                inHouseInfo
                            )
                        },
                        adUnitInfo.aq
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "CrackleRewardedAd_static_Function",
                "4"
            )
            if (loadNextAdInCache) onAdLoadTaskComplete()
        }

        return AdRequestResult(
            adRequestId = adRequestId,
            mediationInfo = mediationInfo,
            sspName = sspName,
            loadNextAdInCache = loadNextAdInCache,
            onAdLoadTaskComplete = onAdLoadTaskComplete,
            isAdStatusReturned = isAdStatusReturned,
            adUnitInfo = adUnitInfo,
            bidRequestTimeStamp = bidRequestTimeStamp,
            ctx = context,
            adListener = adListener,
            rewardListener = rewardListener,
            minBidPrice = minBidPrice,
            loadSequentially = loadSequentially,
            currentIndex = currentIndex,
            sspSize = sspSize,
            hasRequestedOnToggleFail = hasRequestedOnToggleFail,
            sspSequence = sspSequence,
            parallelLoad = parallelLoad,
            inHouseInfo = inHouseInfo
        )
    }

    /**
     * Timer target under t == 1. It forwards unchanged to retryOnFailure, whose flag check makes
     * it do nothing if the attempt already reported.
     */
    fun onSspStatusReturned(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        loadNextAdInCache: Boolean,
        onAdLoadTaskComplete: ImpressionCallback,
        loadSequentially: Int,
        currentIndex: Int,
        sspSize: Int,
        mediationInfo: MediationRecord,
        hasRequestedOnToggleFail: Boolean,
        sspSequence: String,
        parallelLoad: Int,
        inHouseInfo: InHouseInfo?
    ) {
        CrackleRewardedAd.adLoader.retryOnFailure(
            isAdStatusReturned,
            sspName,
            context, adUnitInfo, adRequestId,
            adListener,
            rewardListener,
            minBidPrice, loadNextAdInCache, onAdLoadTaskComplete,
            loadSequentially, currentIndex, sspSize,
            mediationInfo, hasRequestedOnToggleFail, sspSequence,
            parallelLoad,
            inHouseInfo
        )
    }

    /**
     * Timer target for other t. If neither the request's ad nor this attempt has reported by then,
     * it claims the flag and falls back at once, so the flag checks in AdRequestResult ignore this
     * attempt's later results.
     */
    fun retryIfNotReturned(
        adRequestId: String,
        isAdStatusReturned: AtomicBoolean,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        loadNextAdInCache: Boolean,
        onAdLoadTaskComplete: ImpressionCallback,
        loadSequentially: Int,
        currentIndex: Int,
        sspSize: Int,
        mediationInfo: MediationRecord,
        hasRequestedOnToggleFail: Boolean,
        sspSequence: String,
        parallelLoad: Int,
        inHouseInfo: InHouseInfo?
    ) {
        if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
            CrackleRewardedAd.adLoader.loadWithFallback(
                context, adUnitInfo, adRequestId,
                adListener, rewardListener, minBidPrice,
                loadNextAdInCache, onAdLoadTaskComplete,
                loadSequentially, currentIndex, sspSize,
                mediationInfo, hasRequestedOnToggleFail, sspSequence,
                parallelLoad,
                inHouseInfo
            )
        }
    }

    /**
     * Final step of a chain. On its first run it tries the in-house SSP "13" when
     * selectInHouseInfo finds an entry for the floor. That attempt carries inHouseInfo, so its own
     * failure skips the in-house step. Otherwise a reload may be scheduled, and the completion
     * callback runs.
     */
    fun loadWithFallback(
        ctx: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        loadNextAdInCache: Boolean,
        onAdLoadTaskComplete: ImpressionCallback,
        loadSequentially: Int,
        currentIndex: Int,
        sspSize: Int,
        mediationInfo: MediationRecord,
        hasRequestedOnToggleFail: Boolean,
        sspSequence: String,
        parallelLoad: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            if (inHouseInfo == null) {
                // Selected for the larger of minBidPrice and f; for example 0.3 and 0.5 give 0.5,
                // which is also the floor the in-house attempt gets.
                val inHouseInfo =
                    adUnitInfo.selectInHouseInfo(maxOf(minBidPrice, adUnitInfo.f))
                if (inHouseInfo != null) {
                    // If "13" is not in sspsByName, the chain goes on to the reload check as if no
                    // in-house entry existed.
                    AdCache.sspsByName["13"]?.let { ssp ->
                        CrackleRewardedAd.adLoader.selectSspToLoad(
                            ssp,
                            ctx,
                            adUnitInfo,
                            adRequestId,
                            adListener,
                            rewardListener,
                            minBidPrice,
                            loadNextAdInCache,
                            onAdLoadTaskComplete,
                            loadSequentially,
                            currentIndex,
                            sspSize,
                            maxOf(minBidPrice, adUnitInfo.f),
                            mediationInfo,
                            hasRequestedOnToggleFail,
                            sspSequence,
                            parallelLoad,
                            inHouseInfo
                        )
                        return
                    }
                }
            }
            // Reloads only while AdCache.isCached is true, the ad was not returned and
            // parallelLoad is below z. Each reload carries parallelLoad + 1, so with z 3 reloads
            // 1, 2 and 3 are scheduled in turn, each delayed by computeBackoffDelay of its number.
            if (AdCache.isCached(adUnitInfo)
                && !AdReturnTracker.isAdReturned(adRequestId)
                && parallelLoad < adUnitInfo.z
            ) {
                TaskExecutor.runBackgroundTaskWithDelay({
                    retryWithDelay(
                        ctx,
                        adUnitInfo,
                        adRequestId,
                        adListener,
                        rewardListener,
                        minBidPrice,
                        parallelLoad
                    )
                }, CrackleAdManager.computeBackoffDelay(parallelLoad + 1))
            }
            // Runs whether or not a reload was scheduled, because the reload is a separate chain
            // with the no-op completion callback.
            if (loadNextAdInCache) onAdLoadTaskComplete()
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "CrackleRewardedAd_static_Function",
                "7"
            )
            if (loadNextAdInCache) onAdLoadTaskComplete()
        }
    }

    /**
     * Starts a new chain for the same request id through loadAd with its defaults.
     * loadNextAdInCache is false, the completion callback is the no-op, and attempt + 1 becomes
     * the new parallelLoad.
     */
    fun retryWithDelay(
        ctx: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        attempt: Int
    ) {
        CrackleRewardedAd.adLoader.loadAd(
            ctx, adUnitInfo, adRequestId,
            adListener, rewardListener, minBidPrice,
            loadSequentially = attempt + 1
        )
    }

    /**
     * Counts one finished attempt for the request and falls back when the count reaches the limit.
     * Under t == 1 the limit is sspSize, the selected SSPs plus the mediator; for example 4 means
     * the fourth counted failure falls back.
     */
    fun waitForAllTasks(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        minBidPrice: Double,
        loadNextAdInCache: Boolean,
        onAdLoadTaskComplete: ImpressionCallback,
        loadSequentially: Int,
        currentIndex: Int,
        sspSize: Int,
        mediationInfo: MediationRecord,
        hasRequestedOnToggleFail: Boolean,
        sspSequence: String,
        parallelLoad: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // Keyed by adRequestId, so all attempts of one request share a single count.
            ParallelAdCounter.incrementParallelCount(adRequestId)

            // Under t == 1 every SSP must be skipped. Otherwise the limit is the window width; for
            // example, t 2 with 5 SSPs gives 2.
            // The in-house attempt is the only task left at that point, so it always reaches the
            // limit.
            val limit = if (inHouseInfo != null) {
                ParallelAdCounter.getParallelCount(adRequestId)
            } else if (adUnitInfo.t == 1) {
                sspSize
            } else {
                sspSize.coerceAtMost(adUnitInfo.t)
            }

            if (ParallelAdCounter.getParallelCount(adRequestId) == limit) {
                // The count is removed before falling back, so a later in-house failure starts a
                // new count at 1, which its limit matches.
                ParallelAdCounter.removeParallelCount(adRequestId)
                loadWithFallback(
                    context, adUnitInfo, adRequestId,
                    adListener, rewardListener, minBidPrice,
                    loadNextAdInCache, onAdLoadTaskComplete,
                    loadSequentially, currentIndex, sspSize,
                    mediationInfo, hasRequestedOnToggleFail, sspSequence,
                    parallelLoad,
                    inHouseInfo,
                )
            }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                e.stackTraceToString(),
                "CrackleRewardedAd_static_Function",
                "6"
            )
            if (loadNextAdInCache) onAdLoadTaskComplete()
        }
    }

    /** MaxBidLoader's error callback of [loadAdSequence]: the sequence goes on as bidding, with the error. */
    private inner class SequenceBidSuccessCallback(
        val context: Context, val adUnitInfo: AdUnitInfo, val adRequestId: String, val adListener: CrackleAdListener?,
        val rewardListener: CrackleUserRewardListener?, val minBidPrice: Double, val loadNextAdInCache: Boolean,
        val onAdLoadTaskComplete: ImpressionCallback, val retryCount: Int, val loadSequentially: Int,
        val mediationInfo: MediationRecord, val parallelLoad: Int
    ) : (AdsError) -> Unit {
        /**
         * hasRequestedOnToggleFail is true on re-entry, so the sequence continues without another
         * auction and keeps the previous mediationInfo.
         */
        override fun invoke(err: AdsError) = loadAdSequence(context, adUnitInfo, adRequestId, adListener, rewardListener, minBidPrice,
            loadNextAdInCache, onAdLoadTaskComplete, retryCount, loadSequentially, mediationInfo, true, err, parallelLoad)
    }

    /** MaxBidLoader's bid callback of [loadAdSequence]: the sequence goes on as bidding, with the winning bid. */
    private inner class SequenceBidFailureCallback(
        val context: Context, val adUnitInfo: AdUnitInfo, val adRequestId: String, val adListener: CrackleAdListener?,
        val rewardListener: CrackleUserRewardListener?, val minBidPrice: Double, val loadNextAdInCache: Boolean,
        val onAdLoadTaskComplete: ImpressionCallback, val retryCount: Int, val loadSequentially: Int,
        val adsError: AdsError, val parallelLoad: Int
    ) : (MediationRecord) -> Unit {
        /**
         * The bid becomes mediationInfo: its price p raises the floor filter, its name n leads the
         * sequence string, and its SSP is loaded with ad unit i after the selected SSPs.
         */
        override fun invoke(bid: MediationRecord) = loadAdSequence(context, adUnitInfo, adRequestId, adListener, rewardListener, minBidPrice,
            loadNextAdInCache, onAdLoadTaskComplete, retryCount, loadSequentially, bid, true, adsError, parallelLoad)
    }

    /** MaxBidLoader's error callback of [selectSspToLoad]: this SSP is counted as done without a bid. */
    private inner class SspBidSuccessCallback(
        val context: Context, val adUnitInfo: AdUnitInfo, val adRequestId: String, val adListener: CrackleAdListener?,
        val rewardListener: CrackleUserRewardListener?, val minBidPrice: Double, val loadNextAdInCache: Boolean,
        val onAdLoadTaskComplete: ImpressionCallback, val loadSequentially: Int, val currentIndex: Int, val sspSize: Int,
        val mediationInfo: MediationRecord, val hasRequestedOnToggleFail: Boolean, val sspSequence: String,
        val parallelLoad: Int, val inHouseInfo: InHouseInfo?
    ) : (AdsError) -> Unit {
        /**
         * The SSP's auction ended in an error, so the SSP only counts toward the failure total.
         */
        override fun invoke(error: AdsError) = waitForAllTasks(context, adUnitInfo, adRequestId, adListener, rewardListener, minBidPrice,
            loadNextAdInCache, onAdLoadTaskComplete, loadSequentially, currentIndex, sspSize, mediationInfo, hasRequestedOnToggleFail,
            sspSequence, parallelLoad, inHouseInfo)
    }

    /** MaxBidLoader's bid callback of [selectSspToLoad]: the SSP loads the winning bid's ad unit at its price. */
    private inner class SspBidFailureCallback(
        val listOfAdapterClasses: Pair<List<String>, List<*>>, val ssp: SSP, val context: Context, val adUnitInfo: AdUnitInfo,
        val adRequestId: String, val adListener: CrackleAdListener?, val rewardListener: CrackleUserRewardListener?,
        val minBidPrice: Double, val loadNextAdInCache: Boolean, val onAdLoadTaskComplete: ImpressionCallback,
        val loadSequentially: Int, val currentIndex: Int, val sspSize: Int, val hasRequestedOnToggleFail: Boolean,
        val sspSequence: String, val parallelLoad: Int, val inHouseInfo: InHouseInfo?
    ) : (MediationRecord) -> Unit {
        /**
         * The bid's id and price replace the ad unit and the floor, and the bid itself becomes the
         * mediation record passed to createAdRequest.
         */
        override fun invoke(bid: MediationRecord) = loadSspAd(ssp, context, adUnitInfo, adRequestId, adListener, rewardListener,
            minBidPrice, loadNextAdInCache, onAdLoadTaskComplete, loadSequentially, currentIndex, sspSize, hasRequestedOnToggleFail,
            sspSequence, parallelLoad, inHouseInfo, bid.id, bid.price, bid, listOfAdapterClasses.first, false)
    }

    /**
     * Receives one SSP attempt's load result. A load puts the in-app bid back for later and,
     * when the caller waits, completes the request (the ad is served from the cache). A failure
     * moves on like a timeout, and counts toward the parallel total.
     */
    inner class AdRequestResult(
        private val adRequestId: String, private val mediationInfo: MediationRecord, private val sspName: String,
        private val loadNextAdInCache: Boolean, private val onAdLoadTaskComplete: ImpressionCallback,
        private val isAdStatusReturned: AtomicBoolean, private val adUnitInfo: AdUnitInfo,
        private val bidRequestTimeStamp: Long, private val ctx: Context, private val adListener: CrackleAdListener?,
        private val rewardListener: CrackleUserRewardListener?, private val minBidPrice: Double,
        private val loadSequentially: Int, private val currentIndex: Int, private val sspSize: Int,
        private val hasRequestedOnToggleFail: Boolean, private val sspSequence: String,
        private val parallelLoad: Int, private val inHouseInfo: InHouseInfo?,
    ) : CrackleAdListener {
        override fun onAdLoaded(eCPM: Double) {
            // A load that arrives after a timeout or a failure claimed the attempt is ignored.
            if (isAdStatusReturned.getAndSet(true)) return
            // A load ends counting for this request id, so later attempts under it, such as a
            // delayed reload, count from zero.
            ParallelAdCounter.removeParallelCount(adRequestId)
            mediationInfo.addToCache(sspName)
            AdStatsTracker.trackSspLoaded(bidRequestTimeStamp, inHouseInfo != null, adUnitInfo.adUnitId, sspName)
            // Only cache fills signal completion here; other callers are not notified by this
            // method.
            if (loadNextAdInCache) onAdLoadTaskComplete.invoke()
        }

        override fun onAdFailedToLoad(adsError: AdsError) {
            AdStatsTracker.trackSspFailedToLoad(bidRequestTimeStamp, adUnitInfo.adUnitId, sspName)
            // Under t == 1 the failure always counts toward the total, while retryOnFailure moves
            // to the next SSP only if no timer claimed the attempt first.
            if (adUnitInfo.t == 1) {
                retryOnFailure(isAdStatusReturned, sspName, ctx, adUnitInfo, adRequestId, adListener, rewardListener, minBidPrice, loadNextAdInCache, onAdLoadTaskComplete, loadSequentially, currentIndex, sspSize, mediationInfo, hasRequestedOnToggleFail, sspSequence, parallelLoad, inHouseInfo)
                waitForAllTasks(ctx, adUnitInfo, adRequestId, adListener, rewardListener, minBidPrice, loadNextAdInCache, onAdLoadTaskComplete, loadSequentially, currentIndex, sspSize, mediationInfo, hasRequestedOnToggleFail, sspSequence, parallelLoad, inHouseInfo)
            } else if (!isAdStatusReturned.getAndSet(true)) {
                // With other t the failure counts only if no load or timeout claimed the attempt.
                waitForAllTasks(ctx, adUnitInfo, adRequestId, adListener, rewardListener, minBidPrice, loadNextAdInCache, onAdLoadTaskComplete, loadSequentially, currentIndex, sspSize, mediationInfo, hasRequestedOnToggleFail, sspSequence, parallelLoad, inHouseInfo)
            }
        }

        /**
         * Display, click, dismiss and show-failure events are passed to the caller's listener, if
         * one was given.
         */
        override fun onAdDisplayed() { adListener?.onAdDisplayed() }
        override fun onAdClicked() { adListener?.onAdClicked() }
        override fun onAdDismissed() { adListener?.onAdDismissed() }
        override fun onAdFailedToShow(adsError: AdsError) { adListener?.onAdFailedToShow(adsError) }
    }

}
