/*
 * Runs a banner ad request as a waterfall over the configured SSPs: loadAds checks the frequency
 * cap and hands off to requestAds. requestAds filters and sorts the SSPs by floor price, may run
 * one bid round first, and starts loadFromSsp for one SSP (batch size 1) or for a batch of them.
 * loadFromSsp either bids for a single SSP or goes straight to loadBannerFromSsp, which builds a
 * TimeoutListener and asks the SSP to load. Failures and timeouts come back through
 * TimeoutListener, retryOnFailure and tryLoadWithCounter. These move on to the next SSP or the
 * in-app bid network, or, once enough slots have finished, call loadAdsWithFallback. State shared
 * across these callbacks is keyed by adRequestId in ParallelAdCounter and AdReturnTracker, plus
 * isFirstAdRequest for the whole request and one isAdStatusReturned flag per SSP attempt.
 */
package ad.loader

import android.content.Context
import ads.cache.AdCacheFinder
import ads.cache.AdHelper
import ads.cache.AdReturnTracker
import ads.cache.AdStatsTracker
import ads.cache.AdUnitUtils
import ads.cache.ErrorReporter
import ads.cache.FrequencyCapper
import ads.cache.FreqCapHelper
import ads.cache.MaxBidLoader
import ads.cache.ParallelAdCounter
import ads.cache.SspFloorPrice
import ads.cache.SspSelector
import ads.cache.Utils
import ads.cache.isValid
import ads.cache.resetIfSameSsp
import ads.cache.addToCache
import ads.cache.AdCache
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/** MaxBidLoader's error callback of [AdWaterfallLoader.loadFromSsp]. */
private typealias BidSuccessCallback = AdViewFailureHandler

/** This loader's names for the SSP's impression record and its revenue record. */
private typealias BannerLoadListener = SspInteractionTask
/**
 * Both listeners are built once per attempt in loadBannerFromSsp. They get the ad unit and the
 * SSP, and the impression record also gets the context and any in-house info.
 */
private typealias BannerShowListener = RevenueCallback

/**
 * Holds no state of its own: each request's context travels through the parameter lists, and the
 * shared instance is reached as CrackleMediationAdView.adLoader, which the companion functions
 * call back into. Every entry point catches any Throwable and reports it with its own extra code.
 * When isBidding is set, it then invokes onAdLoadCompleted, so a caller waiting on the request
 * still gets its completion.
 */
internal class AdWaterfallLoader {

    /**
     * Picks the SSPs for one step of the waterfall and starts them. waitForAdRequestCount counts
     * the 200 ms waits taken when no SSP qualifies. index is the position in the sorted
     * floor-price list to start from. isRetryAvailable is true once the bid round of a
     * batch-of-one request has run, and retryCount is the reload number that loadAds set.
     */
    fun requestAds(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        isBidding: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        waitForAdRequestCount: Int,
        index: Int,
        crackleInAppBid: MediationRecord,
        isRetryAvailable: Boolean,
        adsError: AdsError,
        retryCount: Int,
    ) {
        try {
            // sspMap entries pass three filters. First, the SSP must be configured for this ad
            // unit and able to serve the first format or to bid. Next, it must hold an ad unit at
            // the effective floor. Last, it must not be frequency capped. Key "13" is left out
            // here; loadAdsWithFallback reaches that entry directly with in-house info.
            val entries = Utils.sspMap.entries
            val filtered = entries.filter {
                val ssp = it.value
                it.key in adUnitInfo.sspConfig.sspNames && it.key != "13" && (ssp.isBannerAdSupported(
                    adFormat[0]
                ) || ssp.isBidSupported)
            }
            val sspList = filtered.filter {
                // The floor checked is the highest of the requested price, the in-app bid's floor
                // and the ad unit's floor. Example: price 0.5, bid floor 1.2 and unit floor 0.8
                // require an ad unit at 1.2.
                AdUnitUtils.hasFloorPriceAdUnit(
                    adUnitInfo, context, it.value, max(
                        price, max(
                            crackleInAppBid.floorPrice, adUnitInfo.floorPrice
                        )
                    )
                )
            }.filter {
                !FreqCapHelper.isFrequencyCapped(it.key, adUnitInfo)
            }

            if (sspList.isNotEmpty()) {
                // With a batch of one, the first pass runs a bid round across all bidding SSPs.
                // Both callbacks re-enter requestAds with isRetryAvailable true, so this branch
                // runs once per chain. The error callback keeps the current in-app bid and passes
                // the error. The success callback makes the winning bid the new crackleInAppBid.
                if (adUnitInfo.batchSize == 1 && !isRetryAvailable) {
                    val sspCanBid = sspList.filter {
                        it.value.isBidSupported
                    }.map {
                        it.value
                    }.toMutableList()

                    // When no SSP can bid, the bid round is skipped and the waterfall below runs
                    // in the same call, with isRetryAvailable still false.
                    if (sspCanBid.isNotEmpty()) {

                        val sspFloorPriceSorted =
                            SspSelector.sortSsps(
                                sspCanBid, adUnitInfo, "", crackleInAppBid, price
                            )
                        // This sort gets an empty request id, while the waterfall sort below gets
                        // adRequestId.
                        MaxBidLoader.requestBids(
                            context, sspFloorPriceSorted, adFormat, adUnitInfo, isBidding, { error ->
                                requestAds(
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    listener,
                                    price,
                                    isBidding,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    waitForAdRequestCount,
                                    index,
                                    crackleInAppBid,
                                    true,
                                    error,
                                    retryCount
                                )
                            }, { winningBid ->
                                requestAds(
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    listener,
                                    price,
                                    isBidding,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    waitForAdRequestCount,
                                    index,
                                    winningBid,
                                    true,
                                    adsError,
                                    retryCount
                                )
                            })
                        // Returning here leaves the waterfall to the bid callbacks; nothing else
                        // is started until MaxBidLoader answers.
                        return
                    }
                }

                // With a batch of one, bidding SSPs stay out of the sorted list and take part only
                // through the bid round and the in-app bid record. Larger batches put every
                // filtered SSP in the list, bidding or not.
                val sspFloorPriceList = if (adUnitInfo.batchSize == 1) {
                    sspList.filter {
                        !it.value.isBidSupported
                    }.map {
                        it.value
                    }.toMutableList()
                } else {
                    sspList.map {
                        it.value
                    }.toMutableList()
                }

                val sspFloorPriceSorted =
                    SspSelector.sortSsps(
                        sspFloorPriceList, adUnitInfo, adRequestId, crackleInAppBid, price
                    )

                var adSequenceTracking = ""
                // The tracking string travels to each SSP in its request bundle. Example for a
                // batch of one: in-app network A, sorted waterfall B then C, and bidding SSP D
                // give "ABCD", joined with no separator. A bidding SSP that is the in-app network
                // is not repeated at the end.
                if (adUnitInfo.batchSize == 1) {
                    val sspNames =
                        sspList.filter { (it.value.isBidSupported && (it.value.name != crackleInAppBid.network)) }
                            .map { it.value }.toMutableList()

                    // In-app bid network first, then the sorted waterfall, then the bidding networks
                    adSequenceTracking = buildString {
                        append(crackleInAppBid.network)
                        for (sspFloorPrice in sspFloorPriceSorted) {
                            append(sspFloorPrice.ssp.name)
                        }
                        for (ssp in sspNames) {
                            append(ssp.name)
                        }
                    }
                } else {
                    // Batches order the names with SspComparator, applied to the already sorted
                    // list, and join them with no separator.
                    adSequenceTracking = sspFloorPriceSorted.sortedWith(SspComparator())
                        .joinToString(separator = "") { it.ssp.name }
                }

                // sspCount adds one slot for the in-app bid network when one is named. Example:
                // three sorted SSPs plus network "A" give 4. tryLoadWithCounter uses this as the
                // number of finished slots that ends a batch-of-one round.
                val sspCount =
                    sspFloorPriceSorted.size + (if (crackleInAppBid.network.isNotEmpty()) 1 else 0)
                // While index is still inside the sorted list, up to batchSize SSPs starting at
                // index are loaded, and getOrNull skips positions past the end. Example: five
                // SSPs, batchSize 3 and index 3 load positions 3 and 4 only. Each load gets its
                // own position as index and its own floor price.
                if (index < sspFloorPriceSorted.size) {
                    for (i in index until adUnitInfo.batchSize + index) {
                        val sspFloorPrice = sspFloorPriceSorted.getOrNull(i)
                        if (sspFloorPrice != null) {
                            CrackleMediationAdView.adLoader.loadFromSsp(
                                sspFloorPrice.ssp,
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                listener,
                                price,
                                isBidding,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                i,
                                sspFloorPriceSorted.size,
                                sspCount,
                                sspFloorPrice.floorPrice,
                                crackleInAppBid,
                                isRetryAvailable,
                                adSequenceTracking,
                                retryCount,
                                null
                            )
                        }
                    }
                    return
                }

                // Past the end of the sorted list, a valid in-app bid is loaded from its network
                // at the bid's floor. The method returns even when that network is not among the
                // filtered SSPs, and then nothing is started from here.
                if (crackleInAppBid.isValid()) {
                    val ssp = sspList.firstOrNull {
                        (it.key == crackleInAppBid.network)
                    }?.value

                    if (ssp != null) {
                        CrackleMediationAdView.adLoader.loadFromSsp(
                            ssp,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            price,
                            isBidding,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            index,
                            sspFloorPriceSorted.size,
                            sspCount,
                            crackleInAppBid.floorPrice,
                            crackleInAppBid,
                            isRetryAvailable,
                            adSequenceTracking,
                            retryCount,
                            null
                        )
                    }
                    return
                }

                // With no sorted SSP left and no valid in-app bid, the request goes straight to
                // the fallback, and an empty sequence is passed instead of adSequenceTracking.
                loadAdsWithFallback(
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    price,
                    isBidding,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    index = index,
                    sspSize = sspFloorPriceSorted.size,
                    sspCount = sspCount,
                    crackleInAppBid = crackleInAppBid,
                    isRetryAvailable = isRetryAvailable,
                    sspSequence = "",
                    retryCount = retryCount,
                    cachedCpm = null
                )
            } else {
                // No SSP qualified. requestAds waits 200 ms and tries once more through
                // requestNextAttempt, which raises waitForAdRequestCount to 1. A second empty
                // result therefore falls back with sizes of zero instead of waiting again.
                if (waitForAdRequestCount < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay({
                        requestNextAttempt(
                            this@AdWaterfallLoader,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            price,
                            isBidding,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            waitForAdRequestCount,
                            index,
                            crackleInAppBid,
                            isRetryAvailable,
                            adsError,
                            retryCount
                        )
                    }, 200L)
                } else {
                    loadAdsWithFallback(
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        price,
                        isBidding,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        index = index,
                        sspSize = 0,
                        sspCount = 0,
                        crackleInAppBid = crackleInAppBid,
                        isRetryAvailable = isRetryAvailable,
                        sspSequence = "",
                        retryCount = retryCount,
                        cachedCpm = null
                    )
                }
            }
        } catch (error: Throwable) {
            // The extra codes tell the entry points apart in reports: 1 loadAds, 2 requestAds, 3
            // loadFromSsp, 3F loadBannerFromSsp, 4 the timer setup, 5 retryOnFailure, 6
            // tryLoadWithCounter, 7 loadAdsWithFallback.
            ErrorReporter.reportErrorWithDefaults(
                crash_stack = error.stackTraceToString(),
                function_name = "CrackleMediationAdView_static_Function",
                extra = "2",
            )
            if (isBidding) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Loads an ad from a specific [sspNetwork].
     *
     * @param sspNetwork       The [SSP] network to use for this request.
     * @param context          The Android [Context].
     * @param adFormat         Requested ad formats.
     * @param adUnitInfo       [AdUnitInfo] for this request.
     * @param adRequestId      Identifier of this ad request.
     * @param listener         Optional [CrackleAdViewAdListener] to receive ad events.
     * @param price            Requested price.
     * @param isBidding        If `true`, [onAdLoadCompleted] is invoked when the request ends or fails.
     * @param isFirstAdRequest `true` if this is the very first ad request.
     * @param onAdLoadCompleted Called when the request has completed.
     * @param refreshAd        Called when the current ad needs to be refreshed.
     * @param index            Position index in the waterfall sequence.
     * @param sspSize          Number of sorted SSPs in the waterfall.
     * @param sspCount         Number of SSPs in the waterfall, including the in-app bid network.
     * @param floorPrice       Floor price for this SSP.
     * @param crackleInAppBid  In-app bid record.
     * @param isRetryAvailable `true` if a retry may be attempted on failure.
     * @param sspSequence      Concatenated names of the SSPs in the waterfall.
     * @param retryCount       Number of reload attempts made so far.
     * @param cachedCpm        In-house info, if any.
     */
    fun loadFromSsp(
        sspNetwork: SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        isBidding: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        index: Int,
        sspSize: Int,
        sspCount: Int,
        floorPrice: Double,
        crackleInAppBid: MediationRecord,
        isRetryAvailable: Boolean,
        sspSequence: String,
        retryCount: Int,
        cachedCpm: InHouseInfo?,
    ) {
        try {
            // When this SSP is the in-app bid's network in a batch of one, the bid's own id is
            // used as the ad unit. Otherwise the ad unit matching floorPrice is looked up, and
            // that lookup can come back empty.
            val floorPriceAdUnitId =
                if (crackleInAppBid.network == sspNetwork.name && adUnitInfo.batchSize == 1) {
                    crackleInAppBid.id
                } else {
                    AdUnitUtils.getFloorPriceAdUnit(
                        adUnitInfo, context, sspNetwork, sspNetwork.name, floorPrice
                    )
                }

            // getSspList yields a pair for the first format. Its second list holds the names
            // checked below, and its first list goes into the request bundle as sspSDK.
            val sspLists = AdHelper.getSspList(context, adFormat[0])

            // The SSP gives up without a request when its name is missing from that list, or when
            // no ad unit was found and no in-house info can supply a key. In a batch of one it
            // first moves on through retryOnFailure with a fresh flag, so only AdReturnTracker can
            // stop that step. In either batch mode the slot is then counted in tryLoadWithCounter.
            if (!sspLists.second.contains(sspNetwork.name) || (floorPriceAdUnitId.isEmpty() && cachedCpm == null)) {
                if (adUnitInfo.batchSize == 1) {
                    retryOnFailure(
                        AtomicBoolean(false),
                        sspNetwork.name,
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        price,
                        isBidding,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        index,
                        sspSize,
                        sspCount,
                        crackleInAppBid,
                        isRetryAvailable,
                        sspSequence,
                        retryCount,
                        cachedCpm
                    )
                }
                tryLoadWithCounter(
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    price,
                    isBidding,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    index,
                    sspSize,
                    sspCount,
                    crackleInAppBid,
                    isRetryAvailable,
                    sspSequence,
                    retryCount,
                    cachedCpm
                )
                return
            }

            // Bidding SSPs inside a batch get a single-SSP bid at floorPrice. The listener built
            // here arms no timeout (isBidding false), since the load after a winning bid arms its
            // own.
            if (sspNetwork.isBidSupported && adUnitInfo.batchSize != 1) {
                createTimeoutListener(
                    sspNetwork.name,
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    price,
                    false,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    index,
                    sspSize,
                    sspCount,
                    crackleInAppBid,
                    isRetryAvailable,
                    sspSequence,
                    retryCount,
                    System.currentTimeMillis(),
                    cachedCpm
                )

                // The single-SSP bid is made at floorPrice. A winning bid reaches
                // SspBidFailureCallback, which loads the banner with the bid's id and price; the
                // other callback handles the bid failing.
                MaxBidLoader.requestBids(
                    context,
                    listOf(SspFloorPrice(sspNetwork, floorPrice)),
                    adFormat,
                    adUnitInfo,
                    isBidding,
                    BidSuccessCallback(
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        price,
                        isBidding,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        index,
                        sspSize,
                        sspCount,
                        crackleInAppBid,
                        isRetryAvailable,
                        sspSequence,
                        retryCount,
                        cachedCpm
                    ),
                    SspBidFailureCallback(
                        sspLists,
                        sspNetwork,
                        context,
                        isFirstAdRequest,
                        adUnitInfo,
                        adFormat,
                        adRequestId,
                        listener,
                        price,
                        isBidding,
                        onAdLoadCompleted,
                        refreshAd,
                        index,
                        sspSize,
                        sspCount,
                        isRetryAvailable,
                        sspSequence,
                        retryCount,
                        cachedCpm
                    )
                )
            } else {
                // Non-bidding SSPs load directly, and so does any SSP in a batch of one. An
                // in-house overrideKey, when present, replaces the looked-up ad unit. The
                // frequency cap is recorded only for non-bidding SSPs.
                loadBannerFromSsp(
                    sspNetwork,
                    context,
                    isFirstAdRequest,
                    adUnitInfo,
                    adFormat,
                    adRequestId,
                    listener,
                    price,
                    isBidding,
                    onAdLoadCompleted,
                    refreshAd,
                    index,
                    sspSize,
                    sspCount,
                    isRetryAvailable,
                    sspSequence,
                    retryCount,
                    cachedCpm,
                    cachedCpm?.overrideKey ?: floorPriceAdUnitId,
                    floorPrice,
                    crackleInAppBid,
                    sspLists.first,
                    !sspNetwork.isBidSupported,
                )
            }
        } catch (error: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                crash_stack = error.stackTraceToString(),
                function_name = "CrackleMediationAdView_static_Function",
                extra = "3",
            )
            if (isBidding) onAdLoadCompleted.invoke()
        }
    }

    /** MaxBidLoader's bid callback of [loadFromSsp]: the SSP loads the winning bid's ad unit at its price. */
    private class SspBidFailureCallback(
        val sspLists: Pair<List<String>, List<*>>, val sspNetwork: SSP, val context: Context, val isFirstAdRequest: AtomicBoolean,
        val adUnitInfo: AdUnitInfo, val adFormat: List<AdFormat>, val adRequestId: String, val listener: CrackleAdViewAdListener?,
        val price: Double, val isBidding: Boolean, val onAdLoadCompleted: () -> Unit, val refreshAd: () -> Unit, val index: Int,
        val sspSize: Int, val sspCount: Int, val isRetryAvailable: Boolean, val sspSequence: String, val retryCount: Int,
        val cachedCpm: InHouseInfo?
    ) : (MediationRecord) -> Unit {
        /**
         * The winning bid supplies the key, the floor and the in-app record, so its payload
         * reaches the SSP unless in-house info is set. updateFrequencyCap is false, as for every
         * load of a bidding SSP.
         */
        override fun invoke(bid: MediationRecord) = loadBannerFromSsp(sspNetwork, context, isFirstAdRequest, adUnitInfo, adFormat,
            adRequestId, listener, price, isBidding, onAdLoadCompleted, refreshAd, index, sspSize, sspCount, isRetryAvailable,
            sspSequence, retryCount, cachedCpm, bid.id, bid.price, bid, sspLists.first, false)
    }

    /**
     * Holds the entry point and the retry steps that timers and listeners call. The extension
     * functions among them run on the shared loader through CrackleMediationAdView.adLoader or
     * with(AdWaterfallLoader).
     */
    companion object {

        /**
         * Starts a request. The defaults give a fresh request id from the current time, a
         * non-bidding call and no-op callbacks. index is passed to requestAds as retryCount, not
         * as a waterfall position, because the waterfall always starts at position 0 from here.
         */
        internal fun loadAds(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = System.currentTimeMillis().toString(),
            listener: CrackleAdViewAdListener? = null,
            price: Double = 0.0,
            isBidding: Boolean = false,
            isFirstAdRequest: AtomicBoolean = AtomicBoolean(false),
            onAdLoadCompleted: () -> Unit = {},
            refreshAd: () -> Unit = {},
            index: Int = 0,
        ) {
            try {
                // With no format there is nothing to load, but a bidding caller is still
                // completed.
                if (adFormat.isEmpty()) {
                    if (isBidding) {
                        onAdLoadCompleted.invoke()
                    }
                    return
                }

                // FrequencyCapper decides which callback runs. The first reloads after
                // refreshInterval seconds (30 gives 30000 ms) with a new request id, default
                // isBidding and isFirstAdRequest, and index kept as the retry number. The second
                // starts the waterfall at position 0 with an empty MediationRecord, no bid round
                // done yet and a wait count of 0.
                FrequencyCapper.checkFrequencyCap(
                    adUnitInfo,
                    listener,
                    null,
                    isBidding,
                    CrackleMediationAdView.initialized,
                    {
                        TaskExecutor.runBackgroundTaskWithDelay({
                            loadAds(
                                context,
                                adFormat,
                                adUnitInfo,
                                listener = listener,
                                price = price,
                                onAdLoadCompleted = onAdLoadCompleted,
                                refreshAd = refreshAd,
                                index = index
                            )
                        }, adUnitInfo.refreshInterval * 1000L)
                    },
                    {
                        CrackleMediationAdView.adLoader.requestAds(
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            price,
                            isBidding,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            0,
                            0,
                            MediationRecord(),
                            false,
                            AdErrors.internalError,
                            index
                        )
                    })
                // The request is counted once the cap check returns, whatever it decided.
                AdStatsTracker.trackRequest(
                    adUnitInfo.adUnitId
                )
            } catch (error: Throwable) {
                ErrorReporter.reportErrorWithDefaults(
                    crash_stack = error.stackTraceToString(),
                    function_name = "CrackleMediationAdView_static_Function",
                    extra = "1",
                )
                if (isBidding) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Re-runs requestAds on the given instance with waitForAdRequestCount one higher, which is
         * what limits the empty-list wait in requestAds to a single round.
         */
        fun requestNextAttempt(
            thisRun: AdWaterfallLoader,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            price: Double,
            isBidding: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            waitForAdRequestCount: Int,
            index: Int,
            crackleInAppBid: MediationRecord,
            isRetryAvailable: Boolean,
            adsError: AdsError,
            retryCount: Int,
        ) {
            thisRun.requestAds(
                context,
                adFormat,
                adUnitInfo,
                adRequestId,
                listener,
                price,
                isBidding,
                isFirstAdRequest,
                onAdLoadCompleted,
                refreshAd,
                waitForAdRequestCount + 1,
                index,
                crackleInAppBid,
                isRetryAvailable,
                adsError,
                retryCount
            )
        }

        /**
         * Lets timers and TimeoutListener move a batch-of-one waterfall on through retryOnFailure
         * on the shared loader. isAdStatusReturned is the attempt's flag and decides whether the
         * move happens.
         */
        fun retryWithSsp(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            price: Double,
            isBidding: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            sspSize: Int,
            sspCount: Int,
            crackleInAppBid: MediationRecord,
            isRetryAvailable: Boolean,
            sspSequence: String,
            retryCount: Int,
            cachedCpm: InHouseInfo?,
        ) {
            CrackleMediationAdView.adLoader.retryOnFailure(
                isAdStatusReturned,
                sspName,
                context,
                adFormat,
                adUnitInfo,
                adRequestId,
                listener,
                price,
                isBidding,
                isFirstAdRequest,
                onAdLoadCompleted,
                refreshAd,
                index,
                sspSize,
                sspCount,
                crackleInAppBid,
                isRetryAvailable,
                sspSequence,
                retryCount,
                cachedCpm
            )
        }

        /**
         * Issues one SSP's banner load. sspKey is the ad unit to request and floorPrice its price.
         * sspSDK goes into the request bundle, and updateFrequencyCap says whether this load is
         * recorded against the SSP's cap. con_adFormat is the caller's list: the SSP may receive
         * re-created format objects, while the timeout listener and the add-on check keep the
         * caller's list.
         */
        fun loadBannerFromSsp(
            sspNetwork: SSP,
            context: Context,
            isFirstAdRequest: AtomicBoolean,
            adUnitInfo: AdUnitInfo,
            con_adFormat: List<AdFormat>,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            price: Double,
            isBidding: Boolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            sspSize: Int,
            sspCount: Int,
            isRetryAvailable: Boolean,
            sspSequence: String,
            retryCount: Int,
            cachedCpm: InHouseInfo?,
            sspKey: String,
            floorPrice: Double,
            crackleInAppBid: MediationRecord,
            sspSDK: List<String>,
            updateFrequencyCap: Boolean,
        ) {
            try {
                // Banner formats are re-created unless this is a first request with retry enabled
                val adFormat = if (!isFirstAdRequest.get() || !adUnitInfo.retryEnabled) {
                    val mutableAdFormat = mutableListOf<AdFormat>()
                    con_adFormat.forEach {
                        when (it) {
                            is AdFormat.B -> {
                                mutableAdFormat.add(AdFormat.B())
                            }

                            is AdFormat.LB -> {
                                mutableAdFormat.add(AdFormat.LB())
                            }

                            is AdFormat.AB -> {
                                // AB is rebuilt with the same w and t; any format other than B, LB
                                // or AB is reused as is.
                                mutableAdFormat.add(AdFormat.AB(it.w, it.t))
                            }

                            else -> {
                                mutableAdFormat.add(it)
                            }
                        }
                    }
                    mutableAdFormat
                } else {
                    con_adFormat
                }

                // The listener must exist before the load is issued because it is passed to the
                // SSP. If createTimeoutListener arms a timer, the timer runs from this moment, and
                // the same timestamp is used for the load-time stats.
                val timeoutListener = CrackleMediationAdView.adLoader.createTimeoutListener(
                    sspNetwork.name,
                    context,
                    con_adFormat,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    price,
                    isBidding,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    index,
                    sspSize,
                    sspCount,
                    crackleInAppBid,
                    isRetryAvailable,
                    sspSequence,
                    retryCount,
                    System.currentTimeMillis(),
                    cachedCpm
                )
                val bannerLoadListener =
                    BannerLoadListener(context, adUnitInfo, sspNetwork, cachedCpm)
                val bannerShowListener = BannerShowListener(adUnitInfo, sspNetwork)

                // When in-house info is set, its six ad unit ids replace the in-app bid's payload.
                // Add-on ad units are looked up only when the SSP supports them for the first
                // format; otherwise an empty map is sent.
                sspNetwork.loadBannerAd(
                    context,
                    sspKey,
                    adFormat,
                    timeoutListener,
                    bannerLoadListener,
                    bannerShowListener,
                    floorPrice,
                    cachedCpm?.run {
                        listOf(
                            adUnitIdA,
                            adUnitIdB,
                            adUnitIdC,
                            adUnitIdD,
                            adUnitIdE,
                            adUnitIdF
                        )
                    } ?: crackleInAppBid.payload,
                    if (sspNetwork.isAddOnAdUnitIdSupported(con_adFormat[0])) {
                        AdUnitUtils.getAddOnAdUnits(
                            adUnitInfo,
                            context,
                            sspNetwork,
                            floorPrice
                        )
                    } else {
                        mapOf()
                    },
                    adUnitInfo.timeoutMs,
                    Utils.buildRequestBundle(
                        context,
                        sspNetwork,
                        sspKey,
                        price,
                        sspSequence,
                        isBidding,
                        sspSDK
                    ),
                    adUnitInfo.refreshInterval,
                    AdCacheFinder.isNormalBannerAdCall(
                        sspNetwork.name, adUnitInfo
                    ),
                    adUnitInfo.adUnitId,
                    adRequestId
                )

                // The cap is recorded as soon as the load is issued, before any result, so a load
                // that later fails is recorded too.
                if (updateFrequencyCap) {
                    FreqCapHelper.recordLoad(sspNetwork.name, adUnitInfo)
                }

                AdStatsTracker.trackSspRequest(adUnitInfo.adUnitId, sspNetwork.name, isBidding)

            } catch (error: Throwable) {
                ErrorReporter.reportErrorWithDefaults(
                    crash_stack = error.stackTraceToString(),
                    function_name = "CrackleMediationAdView_static_Function",
                    extra = "3F",
                )
                if (isBidding) onAdLoadCompleted.invoke()
            }
        }

        /**
         * Starts a new request for a backed-off reload with a copy of the formats, a new request
         * id and retryCount + 1, which loadAds passes on as requestAds's retryCount. isBidding and
         * the callbacks stay at their defaults, so a reload never invokes the original caller's
         * onAdLoadCompleted or refreshAd.
         */
        fun retryLoadAfterDelay(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            listener: CrackleAdViewAdListener?,
            price: Double,
            retryCount: Int,
        ) {
            loadAds(
                context,
                adFormat.toList(),
                adUnitInfo,
                System.currentTimeMillis().toString(),
                listener,
                price,
                index = retryCount + 1
            )
        }

        /**
         * Ends a round that found no ad. It first tries in-house info, then may refresh, schedule
         * a reload and complete a bidding caller. The in-house attempt carries its info as
         * cachedCpm. When that attempt fails and tryLoadWithCounter calls back here, cachedCpm is
         * set, so the in-house step is skipped that time.
         */
        fun AdWaterfallLoader.loadAdsWithFallback(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            price: Double,
            isBidding: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            sspSize: Int,
            sspCount: Int,
            crackleInAppBid: MediationRecord,
            isRetryAvailable: Boolean,
            sspSequence: String,
            retryCount: Int,
            cachedCpm: InHouseInfo?
        ) {
            try {
                if (cachedCpm == null) {
                    // In-house info is chosen for the higher of the requested price and the unit
                    // floor, and that same value becomes the attempt's floorPrice. Example: price
                    // 0.4 and floor 0.6 select by 0.6.
                    val dynamicPriceInfo = AdUnitUtils.selectInHouseInfo(
                        adUnitInfo, max(price, adUnitInfo.floorPrice)
                    )

                    if (dynamicPriceInfo != null) {
                        val ssp = Utils.sspMap["13"]
                        if (ssp != null) {
                            CrackleMediationAdView.adLoader.loadFromSsp(
                                ssp,
                                context,
                                adFormat,
                                adUnitInfo,
                                adRequestId,
                                listener,
                                price,
                                isBidding,
                                isFirstAdRequest,
                                onAdLoadCompleted,
                                refreshAd,
                                index,
                                sspSize,
                                sspCount,
                                max(price, adUnitInfo.floorPrice),
                                crackleInAppBid,
                                isRetryAvailable,
                                sspSequence,
                                retryCount,
                                dynamicPriceInfo
                            )
                            return
                        }
                    }
                }

                // A refresh is requested only when retryCount is 0. When a tag is set, it also
                // requires isFirstAdRequest to be clear already. The flag is read here before the
                // bidding step below clears it, so a bidding first request with a tag gets no
                // refresh.
                if (retryCount == 0 && (!isFirstAdRequest.get() || CrackleAdManager.tag
                        .isEmpty())
                ) refreshAd.invoke()

                // caching
                if (Utils.shouldCacheAd(adUnitInfo) && !AdReturnTracker.isAdReturned(
                        adRequestId
                    ) && retryCount < adUnitInfo.maxRetries
                ) {
                    // Each reload raises retryCount by one, so maxRetries 3 allows reloads with
                    // retryCount 1, 2 and 3 and then stops. The backoff is computed for the number
                    // of the coming attempt, and no reload is scheduled once AdReturnTracker has
                    // an ad for this request.
                    TaskExecutor.runBackgroundTaskWithDelay({
                        retryLoadAfterDelay(
                            context, adFormat, adUnitInfo, listener, price, retryCount
                        )
                    }, CrackleAdManager.computeBackoffDelay(retryCount + 1))
                }

                // bids
                if (isBidding && (isFirstAdRequest.getAndSet(false) || CrackleAdManager.tag
                        .isEmpty())
                ) {
                    // getAndSet(false) is the first operand, so in a bidding request it always
                    // runs. The first fallback of the request both clears the flag and completes,
                    // and later fallbacks complete only when no tag is set.
                    onAdLoadCompleted.invoke()
                }
            } catch (error: Throwable) {
                ErrorReporter.reportErrorWithDefaults(
                    crash_stack = error.stackTraceToString(),
                    function_name = "CrackleMediationAdView_static_Function",
                    extra = "7",
                )
                if (isBidding) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Builds the listener for one SSP attempt and, for some bidding attempts, arms a timer
         * that shares the attempt's isAdStatusReturned flag. onAdLoaded, retryOnFailure and
         * retryIfNotReturned each return early when getAndSet(true) finds the flag already set. So
         * once one of them has acted for the attempt, the later ones do nothing; for example, a
         * load arriving after the timer moved on is ignored.
         */
        fun AdWaterfallLoader.createTimeoutListener(
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            price: Double,
            isBidding: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            sspSize: Int,
            sspCount: Int,
            crackleInAppBid: MediationRecord,
            isRetryAvailable: Boolean,
            sspSequence: String,
            retryCount: Int,
            currentTimeMillis: Long,
            cachedCpm: InHouseInfo?,
        ): TimeoutListener {
            val isAdStatusReturned = AtomicBoolean(false)

            // Handle timeout for bidding ads
            if (isBidding) {
                try {
                    // A zero timeoutMs disables the timer, and attempts carrying in-house info
                    // never get one, so they end only through the SSP's own callbacks.
                    if (adUnitInfo.timeoutMs != 0L && cachedCpm == null) {
                        if (adUnitInfo.batchSize == 1) {
                            TaskExecutor.runBackgroundTaskWithDelay({
                                retryWithSsp(
                                    isAdStatusReturned,
                                    sspName,
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    adRequestId,
                                    listener,
                                    price,
                                    isBidding,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    index,
                                    sspSize,
                                    sspCount,
                                    crackleInAppBid,
                                    isRetryAvailable,
                                    sspSequence,
                                    retryCount,
                                    cachedCpm
                                )
                            }, adUnitInfo.timeoutMs)
                        } else if ((index == 0)) {
                            // In a batch only the attempt at index 0 arms a timer, so one timer
                            // covers the whole batch. When it fires, it falls back for the request
                            // instead of moving to a next SSP.
                            TaskExecutor.runBackgroundTaskWithDelay({
                                retryIfNotReturned(
                                    adRequestId,
                                    isAdStatusReturned,
                                    context,
                                    adFormat,
                                    adUnitInfo,
                                    listener,
                                    price,
                                    isBidding,
                                    isFirstAdRequest,
                                    onAdLoadCompleted,
                                    refreshAd,
                                    index,
                                    sspSize,
                                    sspCount,
                                    crackleInAppBid,
                                    isRetryAvailable,
                                    sspSequence,
                                    retryCount,
                                    cachedCpm
                                )
                            }, adUnitInfo.timeoutMs)
                        }
                    }
                } catch (error: Throwable) {
                    ErrorReporter.reportErrorWithDefaults(
                        crash_stack = error.stackTraceToString(),
                        function_name = "CrackleMediationAdView_static_Function",
                        extra = "4",
                    )
                    // The callback is invoked without an isBidding check because this block only
                    // runs for bidding requests.
                    onAdLoadCompleted.invoke()
                }
            }
            return TimeoutListener(
                adRequestId,
                crackleInAppBid,
                sspName,
                isBidding,
                onAdLoadCompleted,
                isAdStatusReturned,
                adUnitInfo,
                currentTimeMillis,
                context,
                adFormat,
                listener,
                price,
                isFirstAdRequest,
                refreshAd,
                index,
                sspSize,
                sspCount,
                isRetryAvailable,
                sspSequence,
                retryCount,
                cachedCpm
            )
        }

        /**
         * Runs when a batch timer fires. It falls back for the whole request unless an ad has
         * already been returned for it or the index-0 attempt has already settled, and it marks
         * that attempt settled.
         */
        fun retryIfNotReturned(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            listener: CrackleAdViewAdListener?,
            price: Double,
            isBidding: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            sspSize: Int,
            sspCount: Int,
            crackleInAppBid: MediationRecord,
            isRetryAvailable: Boolean,
            sspSequence: String,
            retryCount: Int,
            cachedCpm: InHouseInfo?,
        ) {
            if (AdReturnTracker.isAdReturned(adRequestId) || isAdStatusReturned.getAndSet(true)) {
                return
            }
            CrackleMediationAdView.adLoader.loadAdsWithFallback(
                context,
                adFormat,
                adUnitInfo,
                adRequestId,
                listener,
                price,
                isBidding,
                isFirstAdRequest,
                onAdLoadCompleted,
                refreshAd,
                index,
                sspSize,
                sspCount,
                crackleInAppBid,
                isRetryAvailable,
                sspSequence,
                retryCount,
                cachedCpm
            )
        }

        /**
         * Counts one finished slot for adRequestId. When the count reaches the round's target, it
         * removes the entry and falls back. Slots are counted from loadFromSsp when an SSP cannot
         * even request, and from TimeoutListener when a load fails.
         */
        fun AdWaterfallLoader.tryLoadWithCounter(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            price: Double,
            isBidding: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            index: Int,
            sspSize: Int,
            sspCount: Int,
            crackleInAppBid: MediationRecord,
            isRetryAvailable: Boolean,
            sspSequence: String,
            retryCount: Int,
            cachedCpm: InHouseInfo?,
        ) {
            try {
                ParallelAdCounter.incrementParallelCount(adRequestId)

                // The number of finished slots that ends a round. With batchSize 1, every
                // waterfall entry plus the in-app bid network counts. Otherwise at most one batch
                // counts. Example: sspCount 4 and batchSize 3 give 3, so the third slot that gives
                // up triggers the fallback. A pending in-house load reports alone, so it always
                // reaches the count.
                val reqCount =
                    (if (cachedCpm != null) ParallelAdCounter.getParallelCount(adRequestId) else if (adUnitInfo.batchSize == 1) sspCount else min(
                        sspCount, adUnitInfo.batchSize
                    ))

                if (ParallelAdCounter.getParallelCount(adRequestId) == reqCount) {
                    ParallelAdCounter.removeParallelCount(adRequestId)
                    loadAdsWithFallback(
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        price,
                        isBidding,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        index,
                        sspSize,
                        sspCount,
                        crackleInAppBid,
                        isRetryAvailable,
                        sspSequence,
                        retryCount,
                        cachedCpm
                    )
                }
            } catch (error: Throwable) {
                ErrorReporter.reportErrorWithDefaults(
                    crash_stack = error.stackTraceToString(),
                    function_name = "CrackleMediationAdView_static_Function",
                    extra = "6",
                )
                if (isBidding) {
                    onAdLoadCompleted.invoke()
                }
            }
        }
    }

    /**
     * Moves a batch-of-one waterfall on after an SSP gives up, fails or times out, at most once
     * per attempt because of the flag. In a bidding request with a valid in-app bid from another
     * network, that bid loads next. Otherwise the next sorted SSP is requested, and after the last
     * one the in-app bid's network gets its turn.
     */
    fun retryOnFailure(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        isBidding: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        index: Int,
        sspSize: Int,
        sspCount: Int,
        crackleInAppBid: MediationRecord,
        isRetryAvailable: Boolean,
        sspSequence: String,
        retryCount: Int,
        cachedCpm: InHouseInfo?,
    ) {
        try {
            if (AdReturnTracker.isAdReturned(adRequestId) || isAdStatusReturned.getAndSet(true)) return

            // The in-app bid goes ahead of the rest of the waterfall, at the bid's floor and with
            // isBidding passed as true. Once its own network fails, sspName equals the network and
            // this step is skipped. If sspMap lacks the network, nothing loads and the method
            // still returns.
            if (isBidding && crackleInAppBid.isValid() && crackleInAppBid.network != sspName) {
                Utils.sspMap[crackleInAppBid.network]?.let {
                    CrackleMediationAdView.adLoader.loadFromSsp(
                        it,
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        price,
                        true,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        index,
                        sspSize,
                        sspCount,
                        crackleInAppBid.floorPrice,
                        crackleInAppBid,
                        isRetryAvailable,
                        sspSequence,
                        retryCount,
                        cachedCpm
                    )
                }
                return
            }

            // Example: with sspSize 3, index 0 moves to 1 and index 1 moves to 2, while index 2 is
            // the last sorted SSP and stops here. The wait count restarts at 0, and the failing
            // SSP's name goes to resetIfSameSsp before the record is passed on.
            if (index < sspSize - 1) {
                requestAds(
                    context,
                    adFormat,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    price,
                    isBidding,
                    isFirstAdRequest,
                    onAdLoadCompleted,
                    refreshAd,
                    0,
                    index + 1,
                    crackleInAppBid.resetIfSameSsp(sspName),
                    isRetryAvailable,
                    AdErrors.internalError,
                    retryCount
                )
                return
            }

            // Only a non-bidding request can reach this load with a valid bid from another
            // network. It happens after the last sorted SSP, and nothing is started when the bid
            // is invalid or belongs to the SSP that just failed.
            if (crackleInAppBid.isValid() && crackleInAppBid.network != sspName) {
                Utils.sspMap[crackleInAppBid.network]?.let {
                    CrackleMediationAdView.adLoader.loadFromSsp(
                        it,
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        price,
                        isBidding,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        index,
                        sspSize,
                        sspCount,
                        crackleInAppBid.floorPrice,
                        crackleInAppBid,
                        isRetryAvailable,
                        sspSequence,
                        retryCount,
                        cachedCpm
                    )
                }
            }
        } catch (error: Throwable) {
            ErrorReporter.reportErrorWithDefaults(
                crash_stack = error.stackTraceToString(),
                function_name = "CrackleMediationAdView_static_Function",
                extra = "5",
            )
            if (isBidding) {
                onAdLoadCompleted.invoke()
            }
        }
    }
}

/**
 * Receives one SSP attempt's banner load. A load puts the in-app bid back for later and, when the
 * caller waits, completes the request (the view then shows the ad from the cache). A failure
 * moves on to the next SSP (batch of one), and counts toward the request's total. Clicks reach the
 * publisher's listener on the main thread.
 */
internal class TimeoutListener(
    private val adRequestId: String, private val crackleInAppBid: MediationRecord, private val sspName: String,
    private val isBidding: Boolean, private val onAdLoadCompleted: () -> Unit, private val isAdStatusReturned: AtomicBoolean,
    private val adUnitInfo: AdUnitInfo, private val startTime: Long, private val context: Context,
    private val adFormat: List<AdFormat>, private val listener: CrackleAdViewAdListener?, private val price: Double,
    private val isFirstAdRequest: AtomicBoolean, private val refreshAd: () -> Unit, private val index: Int,
    private val sspSize: Int, private val sspCount: Int, private val isRetryAvailable: Boolean,
    private val sspSequence: String, private val retryCount: Int, private val cachedCpm: InHouseInfo?,
) : CrackleAdViewAdListener {
    /**
     * The flag check lets only the first settle of the attempt act. A load that arrives after the
     * timer or a retry has moved on is neither cached, tracked nor reported, and its slot count is
     * not removed.
     */
    override fun onAdLoaded(eCPM: Double) {
        if (isAdStatusReturned.getAndSet(true)) return
        ParallelAdCounter.removeParallelCount(adRequestId)
        crackleInAppBid.addToCache(sspName)
        // The stats time the load from the listener's creation and note whether it came from
        // in-house info.
        AdStatsTracker.trackSspLoaded(startTime, cachedCpm != null, adUnitInfo.adUnitId, sspName)
        if (isBidding) onAdLoadCompleted.invoke()
    }

    /**
     * Failures are tracked even after the attempt has settled. In a batch of one, retryWithSsp
     * moves on only if the flag was still clear, but the slot is counted either way. In a batch,
     * the slot is counted only by the failure that sets the flag, so no count is added once the
     * index-0 timer has already fallen back for that attempt.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
        AdStatsTracker.trackSspFailedToLoad(startTime, adUnitInfo.adUnitId, sspName)
        if (adUnitInfo.batchSize == 1) {
            AdWaterfallLoader.retryWithSsp(isAdStatusReturned, sspName, context, adFormat, adUnitInfo, adRequestId, listener, price, isBidding, isFirstAdRequest, onAdLoadCompleted, refreshAd, index, sspSize, sspCount, crackleInAppBid, isRetryAvailable, sspSequence, retryCount, cachedCpm)
            with(AdWaterfallLoader) { CrackleMediationAdView.adLoader.tryLoadWithCounter(context, adFormat, adUnitInfo, adRequestId, listener, price, isBidding, isFirstAdRequest, onAdLoadCompleted, refreshAd, index, sspSize, sspCount, crackleInAppBid, isRetryAvailable, sspSequence, retryCount, cachedCpm) }
        } else if (!isAdStatusReturned.getAndSet(true)) {
            with(AdWaterfallLoader) { CrackleMediationAdView.adLoader.tryLoadWithCounter(context, adFormat, adUnitInfo, adRequestId, listener, price, isBidding, isFirstAdRequest, onAdLoadCompleted, refreshAd, index, sspSize, sspCount, crackleInAppBid, isRetryAvailable, sspSequence, retryCount, cachedCpm) }
        }
    }

    /**
     * Of this listener's callbacks, only clicks reach the publisher's listener, posted to the main
     * thread; with a null listener they are dropped.
     */
    override fun onAdClicked() = TaskExecutor.runOnMainThread { listener?.onAdClicked() }
}
