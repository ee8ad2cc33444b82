/*
 * Loads interstitial ads for one request. Usable SSPs run either as a bid-first waterfall
 * (concurrency 1) or as parallel batches, then the flow falls back to the in-house SSP "13" and a
 * backed-off reload. loadAd checks the frequency cap and enters loadSspSequence, which filters and
 * orders SSPs and calls loadFromSsp for each slot; loadFromSsp resolves an ad unit and reaches
 * loadSspAd, which builds an AdRequestState and starts the SSP load. Each attempt's AdRequestState
 * and the timers armed by createRequestState share one AtomicBoolean, so only the first of load,
 * failure or timeout acts on that attempt. Failures and timeouts either advance to the next SSP
 * through handleSspTimeout or are counted in ParallelAdCounter until loadWithParallelCount sees
 * the batch finish and calls loadNextOrFallback.
 */
package ad.loader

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
import ads.cache.Utils
import ads.cache.isValid
import ads.cache.addToCache
import ads.cache.resetIfSameSsp
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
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
private typealias SspAdListener = SspInteractionTask
/**
 * Both aliases are constructed fresh for each SSP attempt in loadSspAd and handed to
 * loadInterstitialAd next to that attempt's AdRequestState.
 */
private typealias SspLoadRequest = RevenueCallback

/**
 * Orchestrates the interstitial ad load flow: SSP selection, bidding,
 * timeouts, retries and the in-house fallback.
 */
class InterstitialLoader {

    // Filters the usable SSPs for the ad unit and loads them either through
    // bidding or in sequence; retries once after 200 ms when none is usable.
    fun loadSspSequence(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        notifyOnFailure: Boolean,
        onAdLoadCompleted: () -> Unit,
        retryCount: Int,
        sspIndex: Int,
        crackleInAppBid: MediationRecord,
        skipBids: Boolean,
        adsError: AdsError,
        parallelLimit: Int
    ) {
        // The last parameter, parallelLimit, is passed on as parallelCount to loadFromSsp and
        // loadNextOrFallback, where it is compared with maxRetries as the reload round; loadAd
        // fills it with its own retryCount.
        try {
            // SSP "13" is left out because it is reserved for the in-house fallback in
            // loadNextOrFallback. The floor check uses the highest of the three prices: bidPrice
            // 1.0, in-app bid 2.5 and unit floor 0.5 require an ad unit at 2.5.
            val sspsKeyName = Utils.sspMap.filterKeys { it in adUnitInfo.sspConfig.enabledSsps && it != "13" }
                .filter { it -> it.value.isInterstitialSupported || it.value.isBidSupported }
                .filter { AdUnitUtils.hasFloorPriceAdUnit(adUnitInfo, context, it.value, maxOf(bidPrice, crackleInAppBid.price, adUnitInfo.floorPrice)) }

            // The ifEmpty block always yields null, so when every SSP is capped the elvis return
            // ends this call and only the scheduled retry or the fallback continues the request.
            val filteredSsps = sspsKeyName.filter { !FreqCapHelper.isFrequencyCapped(it.key, adUnitInfo) }.ifEmpty {
                // retryLoadSequence adds one to retryCount, so the 200 ms retry happens at most
                // once per entry with retryCount 0; the second empty pass goes to the fallback.
                if (retryCount < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay(
                        { retryLoadSequence(this, context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex, crackleInAppBid, skipBids, adsError, parallelLimit) }, 200)
                } else {
                    // Positional arguments shift here: sspIndex lands in retryCount, the two zeros
                    // in sspIndex and parallelLimit, and this call's parallelLimit lands in
                    // parallelCount, which the fallback compares with maxRetries.
                    loadNextOrFallback(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, sspIndex, 0, 0, crackleInAppBid, skipBids, "", parallelLimit, null)
                }
                null
            } ?: return

            // With one slot at a time and bids not yet taken, the bidding SSPs are auctioned
            // first. The waterfall starts only from a bid callback, which re-enters with skipBids
            // true.
            if (adUnitInfo.concurrency==1 && !skipBids) {
                val biddingSsps = filteredSsps.filter { it.value.isBidSupported }.map { it.value }.toMutableList()
                if (biddingSsps.isNotEmpty()) {
                    // An empty request id is passed here, while the waterfall sort below passes
                    // the real adRequestId.
                    val sortedSsps = SspSelector.sortSsps(biddingSsps, adUnitInfo, "", crackleInAppBid, bidPrice)
                    // On error the sequence re-enters with the old in-app bid and the bid error.
                    // On success the returned bid replaces crackleInAppBid, so later steps can
                    // load the winner's SSP with its id and price.
                    MaxBidLoader.requestBids(
                    context,sortedSsps, listOf(AdFormat.InterstitialFormat),adUnitInfo,notifyOnFailure,
                    { error -> loadSspSequence(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex, crackleInAppBid, true, error, parallelLimit) },
                    { bid -> loadSspSequence(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex, bid, true, adsError, parallelLimit) }
                )
                    // Returning here keeps the waterfall from starting twice; it runs only from
                    // one of the two callbacks above.
                    return
                }
            }

            // Under concurrency 1 bidding SSPs already took part in the auction, so only
            // non-bidding SSPs enter the waterfall; with higher concurrency every filtered SSP is
            // a candidate.
            val sortedSsps = when (adUnitInfo.concurrency) {
                1 -> filteredSsps.filter { !it.value.isBidSupported }.map { it.value }.toMutableList()
                else -> filteredSsps.map { it.value }.toMutableList()
            }

            // sortSsps returns SspFloorPrice entries, pairing each SSP with the floor it is loaded
            // at.
            val sortedSspsList = SspSelector.sortSsps(sortedSsps, adUnitInfo, adRequestId, crackleInAppBid, bidPrice)
            var sspSequence =""
            // The sequence string is passed into each SSP's request bundle and describes the order
            // the SSPs are tried in.
            if (adUnitInfo.concurrency==1) {
                // Bidding SSPs other than the auction winner are appended after the waterfall,
                // since they only lost the auction.
                val waterFallSsps = filteredSsps.filter { it.value.isBidSupported && it.value.name != crackleInAppBid.network }.map { it.value }
                val builder = StringBuilder()
                // The winner's network comes first; it may be an empty string when no bid was
                // taken.
                builder.append(crackleInAppBid.network)
                for (ssp in sortedSspsList) {
                    // Names are concatenated with no separator.
                    builder.append(ssp.ssp.name)
                }
                for (ssp in waterFallSsps) {
                    builder.append(ssp.name)
                }
                sspSequence = builder.toString()
            } else {
                // Under concurrency above 1 the string uses SspOrderComparator's order, which may
                // differ from the order used for loading.
                sspSequence = sortedSspsList
                    .sortedWith(SspOrderComparator())
                    .joinToString("", transform = { it.ssp.name })
            }

            // Counts every slot the request may try: three waterfall SSPs plus a winning bid
            // network give 4. loadFromSsp receives it as parallelLimit, and loadWithParallelCount
            // waits for that many finished attempts under concurrency 1.
            val size =  sortedSspsList.size + if (crackleInAppBid.network.isNotEmpty()) 1 else 0
            when {
                // While the index is inside the waterfall, a batch of up to concurrency SSPs is
                // started from sspIndex.
                sspIndex < sortedSspsList.size -> {
                    // getOrNull skips positions past the end: sspIndex 2, concurrency 3 and 4 SSPs
                    // start positions 2 and 3 only.
                    for (i in sspIndex until sspIndex + adUnitInfo.concurrency) {
                        // Positional arguments: position i goes into loadFromSsp's retryCount, the
                        // list size into its sspIndex and the slot count into its parallelLimit.
                        // handleSspTimeout later compares these to find the next position.
                        sortedSspsList.getOrNull(i)?.let { sspFloorPrice ->
                            CrackleInterstitialAd.loader.loadFromSsp(sspFloorPrice.ssp, context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, i, sortedSspsList.size,size, sspFloorPrice.floorPrice,crackleInAppBid,skipBids,sspSequence,parallelLimit, null)
                        }
                    }
                }
                // Once the waterfall is exhausted, a valid in-app bid is loaded at its own price,
                // but only if its SSP survived the filters above.
                crackleInAppBid.isValid() -> {
                    // The lookup is in filteredSsps, so a frequency-capped or floor-filtered
                    // winner is not loaded and the fallback runs instead.
                    filteredSsps.firstNotNullOfOrNull { it.takeIf { it.key == crackleInAppBid.network }?.value }?.let {
                        CrackleInterstitialAd.loader.loadFromSsp(it, context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, sspIndex, sortedSspsList.size,size, crackleInAppBid.price,crackleInAppBid,skipBids,sspSequence,parallelLimit, null)
                    } ?: loadNextOrFallback(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, sspIndex, sortedSspsList.size,size,crackleInAppBid,skipBids,"",parallelLimit, null)
                }
                else -> loadNextOrFallback(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, sspIndex, sortedSspsList.size,size, crackleInAppBid,skipBids,"",parallelLimit, null)
            }

        } catch (e: Throwable) {
            // Any throw in the selection is reported with code "2"; the request is completed only
            // when the caller waits on it.
            val errorMsg = e.stackTraceToString()
            ErrorReporter.reportErrorWithDefaults(errorMsg,"CrackleInterstitialAd_static_Function","2")
            if (notifyOnFailure) onAdLoadCompleted.invoke()
        }
    }

    // Runs when an SSP attempt timed out or had no ad unit: falls back to the
    // in-app bid's SSP or moves on to the next SSP in the sequence.
    fun handleSspTimeout(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        notifyOnFailure: Boolean,
        onAdLoadCompleted: () -> Unit,
        retryCount: Int,
        sspIndex: Int,
        parallelLimit: Int,
        crackleInAppBid: MediationRecord,
        skipBids: Boolean,
        sspSequence: String,
        parallelCount: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // Acts only if no ad has come back for the request and this attempt's flag was still
            // false. getAndSet makes the per-SSP timer and a load failure handle the attempt once
            // between them.
            if (!AdReturnTracker.isAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                // When the caller waits and another network holds a valid bid, the bid's SSP is
                // loaded at once, before the remaining waterfall.
                if (notifyOnFailure && crackleInAppBid.isValid() && crackleInAppBid.network != sspName) {
                    Utils.sspMap[crackleInAppBid.network]?.let { managedSsp ->
                        CrackleInterstitialAd.loader.loadFromSsp(managedSsp, context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener, bidPrice = bidPrice, notifyOnFailure = true, onAdLoadCompleted = onAdLoadCompleted, retryCount = retryCount, sspIndex = sspIndex,parallelLimit = parallelLimit, floorPrice =  crackleInAppBid.price,crackleInAppBid = crackleInAppBid,skipBids = skipBids,sspSequence = sspSequence, parallelCount = parallelCount, inHouseInfo = inHouseInfo)
                    }
                } else if (retryCount < sspIndex - 1) {
                    // retryCount is reset to 0, so an empty filter result on this pass can retry
                    // once more. The in-app bid goes through resetIfSameSsp with the failed SSP's
                    // name.
                    loadSspSequence(
                        context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure,
                        onAdLoadCompleted, 0, retryCount + 1,
                        crackleInAppBid.resetIfSameSsp(sspName), skipBids, AdErrors.internalError, parallelCount
                    )
                } else if (crackleInAppBid.isValid() && crackleInAppBid.network != sspName) {
                    // If the bid's network is missing from sspMap, nothing is loaded here.
                    Utils.sspMap[crackleInAppBid.network]?.let { managedSsp ->
                        CrackleInterstitialAd.loader.loadFromSsp(managedSsp, context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener, bidPrice = bidPrice, notifyOnFailure = notifyOnFailure, onAdLoadCompleted = onAdLoadCompleted, retryCount = retryCount, sspIndex = sspIndex,parallelLimit = parallelLimit, floorPrice =  crackleInAppBid.price,crackleInAppBid = crackleInAppBid,skipBids = skipBids,sspSequence = sspSequence, parallelCount = parallelCount, inHouseInfo = inHouseInfo)
                    }
                }
            }
        } catch (e: Throwable) {
            val errorMsg = e.stackTraceToString()
            // Reported with code "5".
            ErrorReporter.reportErrorWithDefaults(errorMsg,"CrackleInterstitialAd_static_Function", "5")
            if (notifyOnFailure) onAdLoadCompleted.invoke()
        }
    }

    // Loads a single SSP. Bidding SSPs outside bid mode go through
    // MaxBidLoader first; the rest load directly.
    fun loadFromSsp(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        notifyOnFailure: Boolean,
        onAdLoadCompleted: () -> Unit,
        retryCount: Int,
        sspIndex: Int,
        parallelLimit: Int,
        floorPrice: Double,
        crackleInAppBid: MediationRecord,
        skipBids: Boolean,
        sspSequence: String,
        parallelCount: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // Under concurrency 1 the auction winner's SSP loads with the bid's own ad unit id;
            // every other case looks up an ad unit at the given floor, and that id may be empty.
            val adUnitId = if (crackleInAppBid.network == ssp.name && adUnitInfo.concurrency==1) crackleInAppBid.id else AdUnitUtils.getFloorPriceAdUnit(adUnitInfo, context, ssp, ssp.name, floorPrice)
            val adType = AdFormat.InterstitialFormat
            // The pair is used in two ways: the SSP name must be in the second list to load, and
            // the first list is passed into the request bundle.
            val sspLists = AdHelper.getSspList(context, adType)

            // An in-house load may go ahead with an empty ad unit id because inHouseInfo supplies
            // its own below.
            if (ssp.name in sspLists.second && (adUnitId.isNotEmpty() || inHouseInfo != null)) {
                // Under concurrency above 1, a bidding SSP bids on its own. The timer is set by
                // the load that follows a successful bid.
                if (ssp.isBidSupported && adUnitInfo.concurrency !=1) {
                    // Builds the state for this attempt before the bid request, without a timer.
                    createRequestState(
                        sspName = ssp.name,
                        context = context,
                        adUnitInfo = adUnitInfo,
                        adRequestId = adRequestId,
                        listener = listener,
                        bidPrice = bidPrice,
                        notifyOnFailure = notifyOnFailure,
                        onAdLoadCompleted = onAdLoadCompleted,
                        retryCount = retryCount,
                        sspIndex = sspIndex,
                        parallelLimit = parallelLimit,
                        crackleInAppBid = crackleInAppBid,
                        skipBids = skipBids,
                        sspSequence = sspSequence,
                        parallelCount = parallelCount,
                        initiationTime = System.currentTimeMillis(),
                        inHouseInfo = inHouseInfo,
                        setTimerAJob = false
                    )
                    // A single-SSP auction at this SSP's floor. A bid error counts the attempt as
                    // finished through loadWithParallelCount. A bid loads with the bid's id and
                    // price and records no frequency-cap load.
                    MaxBidLoader.requestBids(context, listOf(SspFloorPrice(ssp, floorPrice)), listOf(adType),
                        adUnitInfo, notifyOnFailure,{ loadWithParallelCount(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex, parallelLimit, crackleInAppBid, skipBids, sspSequence, parallelCount, inHouseInfo) }, { bid -> loadSspAd(ssp, context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex, parallelLimit, skipBids, sspSequence, parallelCount, inHouseInfo, bid.id, bid.price, bid, sspLists.first, false) })
                } else {
                    // The in-house ad unit id takes precedence over the looked-up one.
                    val forcedAdUnitId = inHouseInfo?.adUnitId ?: adUnitId
                    // Only non-bidding SSPs record a frequency-cap load on this path.
                    loadSspAd(ssp, context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener, bidPrice = bidPrice, notifyOnFailure = notifyOnFailure, onAdLoadCompleted = onAdLoadCompleted, count = retryCount, sspIndex = sspIndex,parallelLimit = parallelLimit, skipBids = skipBids,sspSequence = sspSequence, parallelCount = parallelCount, inHouseInfo = inHouseInfo, forcedAdUnitId = forcedAdUnitId,floorPrice = floorPrice,crackleInAppBid = crackleInAppBid,sspList = sspLists.first,recordingFreqCap = !ssp.isBidSupported)
                }
            } else {
                // No usable ad unit for this SSP: skip it.
                if (adUnitInfo.concurrency == 1) {
                    // A fresh flag lets handleSspTimeout advance the waterfall at once, unless the
                    // request already returned an ad.
                    handleSspTimeout(AtomicBoolean(false), ssp.name, context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener, notifyOnFailure = notifyOnFailure, onAdLoadCompleted = onAdLoadCompleted, bidPrice = bidPrice, retryCount = retryCount, sspIndex = sspIndex,parallelLimit = parallelLimit, crackleInAppBid = crackleInAppBid, skipBids = skipBids,sspSequence = sspSequence, parallelCount = parallelCount, inHouseInfo = inHouseInfo)
                }
                // The skipped SSP also counts as a finished parallel attempt, under any
                // concurrency.
                loadWithParallelCount(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex,parallelLimit,crackleInAppBid, skipBids,sspSequence, parallelCount, inHouseInfo)
            }

        } catch (e: Throwable) {
            val errorMsg = e.stackTraceToString()
            // Reported with code "3".
            ErrorReporter.reportErrorWithDefaults(errorMsg,"CrackleInterstitialAd_static_Function", "3")
            if (notifyOnFailure) onAdLoadCompleted.invoke()
        }
    }

    /**
     * These helpers are reached from the instance methods, from timer lambdas and from
     * AdRequestState. The instance methods they call are reached through
     * CrackleInterstitialAd.loader.
     */
    companion object {
        /**
         * Counts a finished parallel attempt and falls back once all parallel
         * attempts of the request have finished.
         */
        private fun loadWithParallelCount(
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, bidPrice: Double, notifyOnFailure: Boolean, onAdLoadCompleted: () -> Unit, retryCount: Int, sspIndex: Int,parallelLimit: Int, crackleInAppBid: MediationRecord, skipBids: Boolean,sspSequence: String, parallelCount: Int, inHouseInfo: InHouseInfo?
        ) {
            try {
                // Incrementing before reading makes the count include this attempt.
                ParallelAdCounter.incrementParallelCount(adRequestId)
                // With concurrency 1 the parallelLimit slot holds the total slot count passed from
                // loadSspSequence; otherwise it is capped by concurrency. Example: parallelLimit
                // 5, concurrency 3 gives 3. A pending in-house load reports alone, so it always
                // reaches the target.
                val bidFloor = if (inHouseInfo != null) ParallelAdCounter.getParallelCount(adRequestId) else if (adUnitInfo.concurrency == 1) parallelLimit else minOf(parallelLimit, adUnitInfo.concurrency)
                // Only the attempt that brings the count exactly to the target triggers the
                // fallback. Removing the counter lets the next round start from zero.
                if (ParallelAdCounter.getParallelCount(adRequestId) == bidFloor) {
                    ParallelAdCounter.removeParallelCount(adRequestId)
                    loadNextOrFallback(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex,parallelLimit, crackleInAppBid, skipBids,sspSequence, parallelCount, inHouseInfo)
                }
            } catch (e: Throwable) {
                val errorMsg = e.stackTraceToString()
                // Reported with code "6".
                ErrorReporter.reportErrorWithDefaults(errorMsg,"CrackleInterstitialAd_static_Function", "6")
                if (notifyOnFailure) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Tries the in-house ad via SSP "13" first; otherwise schedules a
         * delayed reload when caching applies and completes the request.
         */
        private fun loadNextOrFallback(
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?,
            bidPrice: Double, notifyOnFailure: Boolean, onAdLoadCompleted: () -> Unit,
            retryCount: Int, sspIndex: Int,parallelLimit: Int, crackleInAppBid: MediationRecord,
            skipBids: Boolean,sspSequence: String, parallelCount: Int, inHouseInfo: InHouseInfo?
        ) {
            try {
                // A non-null inHouseInfo marks an in-house attempt that has already run, so the
                // in-house SSP is tried at most once per round.
                if (inHouseInfo == null) {
                    // The in-house choice uses the higher of the bid price and the unit floor: bid
                    // 0.8 and floor 1.2 select at 1.2.
                    AdUnitUtils.selectInHouseInfo(adUnitInfo,maxOf(bidPrice,adUnitInfo.floorPrice))?.let {
                        Utils.sspMap["13"]?.let { ssp ->
                            CrackleInterstitialAd.loader.loadFromSsp(ssp, context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener, bidPrice = bidPrice, notifyOnFailure = notifyOnFailure, onAdLoadCompleted = onAdLoadCompleted, retryCount = retryCount, sspIndex = sspIndex,parallelLimit = parallelLimit, floorPrice =  maxOf(bidPrice,adUnitInfo.floorPrice),crackleInAppBid = crackleInAppBid, skipBids = skipBids,sspSequence = sspSequence, parallelCount = parallelCount, inHouseInfo = it)
                            // Returning keeps the request open; the in-house attempt reports
                            // through its own AdRequestState.
                            return
                        }
                    }
                }
                // A delayed reload is scheduled only when caching applies, no ad has returned and
                // the round is below maxRetries. With maxRetries 2, round 0 schedules round 1,
                // round 1 schedules round 2, and round 2 stops.
                if (Utils.shouldCacheAd(adUnitInfo)) {
                    if (!AdReturnTracker.isAdReturned(adRequestId) && parallelCount < adUnitInfo.maxRetries) {
                        // The reload keeps the request id but passes notifyOnFailure false, so it
                        // never completes the caller's callback; the delay grows with the round
                        // through computeBackoffDelay.
                        TaskExecutor.runBackgroundTaskWithDelay(
                            { loadAd(context, adUnitInfo, adRequestId, listener, bidPrice, false, retryCount = parallelCount + 1) },
                            CrackleAdManager.computeBackoffDelay(parallelCount + 1)
                        )
                    }
                }
                // The request is completed here whether or not a reload was scheduled.
                if (notifyOnFailure) onAdLoadCompleted.invoke()
            } catch (e: Throwable) {
                val errorMsg = e.stackTraceToString()
                // Reported with code "7".
                ErrorReporter.reportErrorWithDefaults(errorMsg,"CrackleInterstitialAd_static_Function", "7")
                if (notifyOnFailure) onAdLoadCompleted.invoke()
            }
        }

        // Starts the actual interstitial load on the SSP and records the request.
        private fun loadSspAd(
            ssp: SSP, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?,
            bidPrice: Double, notifyOnFailure: Boolean, onAdLoadCompleted: () -> Unit,
            count: Int, sspIndex: Int,parallelLimit: Int, skipBids: Boolean,sspSequence: String,
            parallelCount: Int, inHouseInfo: InHouseInfo?, forcedAdUnitId: String,
            floorPrice: Double, crackleInAppBid: MediationRecord,
            sspList: List<String>, recordingFreqCap: Boolean
        ) {
            try {

                // This state arms the timeout; its flag is the one the load and failure callbacks
                // test.
                val adRequestState = createRequestState(
                    sspName = ssp.name,
                    context = context,
                    adUnitInfo = adUnitInfo,
                    adRequestId = adRequestId,
                    listener = listener,
                    bidPrice = bidPrice,
                    notifyOnFailure = notifyOnFailure,
                    onAdLoadCompleted = onAdLoadCompleted,
                    retryCount = count,
                    sspIndex = sspIndex,
                    parallelLimit = parallelLimit,
                    crackleInAppBid = crackleInAppBid,
                    skipBids = skipBids,
                    sspSequence = sspSequence,
                    parallelCount = parallelCount,
                    initiationTime = System.currentTimeMillis(),
                    inHouseInfo = inHouseInfo,
                    setTimerAJob = true
                )

                val sspListener = SspAdListener(context, adUnitInfo, ssp,inHouseInfo)
                val loadRequest = SspLoadRequest(adUnitInfo, ssp)
                // An in-house ad supplies its six payload fields in this order; otherwise the
                // in-app bid's payload is used.
                val payload = inHouseInfo?.let {
                    listOf(it.firstPayload, it.secondPayload, it.thirdPayload, it.fourthPayload, it.fifthPayload, it.sixthPayload)
                } ?: crackleInAppBid.payload

                // Add-on ad units are sent only when the SSP supports them for the interstitial
                // format; otherwise an empty map is sent.
                ssp.loadInterstitialAd(
                    context,
                    forcedAdUnitId,
                    adRequestState,
                    sspListener,
                    loadRequest,
                    floorPrice,
                    payload,
                    if (ssp.isAddOnAdUnitIdSupported(AdFormat.InterstitialFormat)) AdUnitUtils.getAddOnAdUnits(adUnitInfo, context, ssp, floorPrice) else emptyMap(),
                    adUnitInfo.timeout,
                    Utils.buildRequestBundle(
                        context,
                        ssp,
                        forcedAdUnitId,
                        bidPrice,
                        sspSequence,
                        notifyOnFailure,
                        sspList
                    ),
                    adUnitInfo.displayTimeLimit,
                    adUnitInfo.adUnitId
                )

                // The frequency-cap record is made after the load call returns without throwing.
                if (recordingFreqCap) {
                    FreqCapHelper.recordLoad(ssp.name, adUnitInfo)
                }
                // The SSP request is tracked for every attempt that reached this point.
                AdStatsTracker.trackSspRequest(adUnitInfo.adUnitId, ssp.name, notifyOnFailure)
            } catch (e: Throwable) {
                val errorMsg = e.stackTraceToString()
                // Reported with code "3F".
                ErrorReporter.reportErrorWithDefaults(errorMsg,"CrackleInterstitialAd_static_Function", "3F")
                if (notifyOnFailure) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Public entry point. The default request id is the current time in milliseconds, and
         * retryCount is the reload round that later reaches maxRetries checks.
         */
        fun loadAd(
            context: Context, adUnitInfo: AdUnitInfo, adRequestId: String = System.currentTimeMillis().toString(),
            listener: CrackleAdListener? = null, bidPrice: Double = 0.0, notifyOnFailure: Boolean = false,
            onAdLoadCompleted: () -> Unit = {}, retryCount: Int = 0
        ) {
            try {
                // FrequencyCapper decides which callback runs. The first starts a new request id
                // with notifyOnFailure false, so a failure does not complete the caller's
                // callback; the second keeps the caller's id and flag. Both start at index 0 with
                // an empty MediationRecord.
                FrequencyCapper.checkFrequencyCap(
                    adUnitInfo, null, listener, notifyOnFailure,
                    CrackleInterstitialAd.initialized,
                    { CrackleInterstitialAd.loader.loadSspSequence(context, adUnitInfo, System.currentTimeMillis().toString(), listener, bidPrice, false, onAdLoadCompleted, 0, 0, MediationRecord(), false, AdErrors.internalError, retryCount) },
                    { CrackleInterstitialAd.loader.loadSspSequence(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, 0, 0, MediationRecord(), false, AdErrors.internalError, retryCount) }
                )
                // The request is tracked after the cap check whichever callback ran.
                AdStatsTracker.trackRequest(adUnitInfo.adUnitId)
            } catch (e: Throwable) {
                val errorMsg = e.stackTraceToString()
                // Reported with code "1".
                ErrorReporter.reportErrorWithDefaults(errorMsg,"CrackleInterstitialAd_static_Function", "1")
                if (notifyOnFailure) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Used by the 200 ms retry in loadSspSequence; bumping retryCount is what limits that
         * retry to one.
         */
        fun retryLoadSequence(loader: InterstitialLoader, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, bidPrice: Double, notifyOnFailure: Boolean, onAdLoadCompleted: () -> Unit, retryCount: Int, sspIndex: Int, crackleInAppBid: MediationRecord, skipBids: Boolean, adsError: AdsError, parallelLimit: Int) {
            loader.loadSspSequence(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount + 1, sspIndex,crackleInAppBid, skipBids, adsError, parallelLimit)
        }

        /**
         * Builds the request state and, when requested and no in-house ad is
         * used, schedules the timeout after the ad unit's timeout.
         */
        fun createRequestState(
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdListener?,
            bidPrice: Double,
            notifyOnFailure: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int,
            sspIndex: Int,
            parallelLimit: Int,
            crackleInAppBid: MediationRecord,
            skipBids: Boolean,
            sspSequence: String,
            parallelCount: Int,
            initiationTime: Long,
            inHouseInfo: InHouseInfo?,
            setTimerAJob: Boolean
        ): AdRequestState {
            // One flag per attempt, shared by the timer lambdas and the returned state; whichever
            // getAndSet runs first handles the outcome.
            val isAdStatusReturned = AtomicBoolean(false)
            // Timers are armed only when the caller waits for completion.
            if (notifyOnFailure) {
                try {
                    // A zero timeout, an in-house attempt, or the bid-only state built in
                    // loadFromSsp gets no timer.
                    if (adUnitInfo.timeout != 0L && inHouseInfo == null && setTimerAJob) {
                        if (adUnitInfo.concurrency == 1) {
                            // Under concurrency 1 each SSP gets its own timer, which advances the
                            // waterfall through handleSspTimeout.
                            TaskExecutor.runBackgroundTaskWithDelay({ onSspTimeout(isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex, parallelLimit, crackleInAppBid, skipBids, sspSequence, parallelCount, inHouseInfo) }, adUnitInfo.timeout)
                        } else if (retryCount == 0) {
                            // Under higher concurrency retryCount carries the SSP's position in
                            // the batch, so only position 0 arms a timer; that one timer ends the
                            // request by falling back.
                            TaskExecutor.runBackgroundTaskWithDelay({ onAdRequestTimeout(adRequestId, isAdStatusReturned, context, adUnitInfo, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex, parallelLimit, crackleInAppBid, skipBids, sspSequence, parallelCount, inHouseInfo) }, adUnitInfo.timeout)
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(),"CrackleInterstitialAd_static_Function", "4")
                    // This branch runs only when notifyOnFailure is true, so completing here
                    // without checking the flag matches the other handlers.
                    onAdLoadCompleted.invoke()
                }
            }

            // The state is returned even when arming the timer failed.
            return AdRequestState(adRequestId, crackleInAppBid, sspName, notifyOnFailure, onAdLoadCompleted, isAdStatusReturned, adUnitInfo, initiationTime, context, listener, bidPrice, retryCount, sspIndex,parallelLimit, skipBids,sspSequence, parallelCount, inHouseInfo)
        }

        /**
         * Receives one SSP attempt's load result. A load puts the in-app bid back for later and,
         * when the caller waits, completes the request (the ad is served from the cache). A
         * failure moves on like a timeout, and counts toward the parallel total.
         */
        class AdRequestState(
            private val adRequestId: String, private val crackleInAppBid: MediationRecord, private val sspName: String,
            private val notifyOnFailure: Boolean, private val onAdLoadCompleted: () -> Unit,
            private val isAdStatusReturned: AtomicBoolean, private val adUnitInfo: AdUnitInfo,
            private val initiationTime: Long, private val context: Context, private val listener: CrackleAdListener?,
            private val bidPrice: Double, private val retryCount: Int, private val sspIndex: Int,
            private val parallelLimit: Int, private val skipBids: Boolean, private val sspSequence: String,
            private val parallelCount: Int, private val inHouseInfo: InHouseInfo?,
        ) : CrackleAdListener {
            override fun onAdLoaded(eCPM: Double) {
                // Only the first result for the attempt counts; a later timeout or duplicate
                // callback sees the flag already set.
                if (isAdStatusReturned.getAndSet(true)) return
                // A loaded ad clears the request's parallel counter, so no fallback fires for it.
                ParallelAdCounter.removeParallelCount(adRequestId)
                // The in-app bid is cached under the SSP that served the ad.
                crackleInAppBid.addToCache(sspName)
                AdStatsTracker.trackSspLoaded(initiationTime, inHouseInfo != null, adUnitInfo.adUnitId, sspName)
                if (notifyOnFailure) onAdLoadCompleted.invoke()
            }

            override fun onAdFailedToLoad(adsError: AdsError) {
                AdStatsTracker.trackSspFailedToLoad(initiationTime, adUnitInfo.adUnitId, sspName)
                // Under concurrency 1, handleSspTimeout applies its own flag check, and the
                // attempt is always counted afterwards.
                if (adUnitInfo.concurrency == 1) {
                    CrackleInterstitialAd.loader.handleSspTimeout(isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex, parallelLimit, crackleInAppBid, skipBids, sspSequence, parallelCount, inHouseInfo)
                    loadWithParallelCount(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex, parallelLimit, crackleInAppBid, skipBids, sspSequence, parallelCount, inHouseInfo)
                } else if (!isAdStatusReturned.getAndSet(true)) {
                    loadWithParallelCount(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex, parallelLimit, crackleInAppBid, skipBids, sspSequence, parallelCount, inHouseInfo)
                }
            }

            /**
             * Show-time events are forwarded to the caller's listener when one was given.
             */
            override fun onAdDisplayed() { listener?.onAdDisplayed() }
            override fun onAdClicked() { listener?.onAdClicked() }
            override fun onAdDismissed() { listener?.onAdDismissed() }
            override fun onAdFailedToShow(adsError: AdsError) { listener?.onAdFailedToShow(adsError) }
        }

        /**
         * Timer target for per-SSP timeouts; it routes to the shared loader instance, so the
         * lambda holds no loader reference.
         */
        fun onSspTimeout(isAdStatusReturned: AtomicBoolean, sspName: String, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, bidPrice: Double, notifyOnFailure: Boolean, onAdLoadCompleted: () -> Unit, retryCount: Int, sspIndex: Int,parallelLimit: Int, crackleInAppBid: MediationRecord, skipBids: Boolean,sspSequence: String, parallelCount: Int, inHouseInfo: InHouseInfo?) {
            CrackleInterstitialAd.loader.handleSspTimeout(isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex,parallelLimit, crackleInAppBid, skipBids,sspSequence, parallelCount, inHouseInfo)
        }

        /**
         * Falls back only if the request has not returned an ad and its status
         * has not been reported yet.
         */
        fun onAdRequestTimeout(adRequestId: String, isAdStatusReturned: AtomicBoolean, context: Context, adUnitInfo: AdUnitInfo, listener: CrackleAdListener?, bidPrice: Double, notifyOnFailure: Boolean, onAdLoadCompleted: () -> Unit, retryCount: Int, sspIndex: Int,parallelLimit: Int, crackleInAppBid: MediationRecord, skipBids: Boolean,sspSequence: String, parallelCount: Int, inHouseInfo: InHouseInfo?) {
            // Both checks must pass: an ad returned for the request or an already handled attempt
            // leaves the fallback unrun.
            if (!AdReturnTracker.isAdReturned(adRequestId)){
                if (!isAdStatusReturned.getAndSet(true)){
                    loadNextOrFallback(context, adUnitInfo, adRequestId, listener, bidPrice, notifyOnFailure, onAdLoadCompleted, retryCount, sspIndex,parallelLimit, crackleInAppBid, skipBids,sspSequence, parallelCount, inHouseInfo)
                }
            }
        }
    }
}
