/*
 * Handles the outcome of one SSP's ad-view load within a unified request. The AtomicBoolean
 * returnedFlag, passed in by the caller, decides which callback finishes the request. A load
 * caches the in-app bid and may run onAdLoadCompleted. A failure hands the request on to the
 * adRequester or to SspLoadSequencer, depending on the unit's batch size. Each outcome is also
 * logged to AdStatsTracker.
 */
package ad.loader

import android.content.Context
import ads.cache.AdStatsTracker
import ads.cache.ParallelAdCounter
import ads.cache.addToCache
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The unified-ad counterpart of [AdViewListenerForwarder]: a load caches the in-app bid and
 * completes the request, a failure moves on to the next SSP (batch of one) and counts toward the
 * parallel total, and clicks reach the publisher's listener on the main thread.
 */
class UnifiedAdViewListenerForwarder(
    private val adRequestId: String,
    private val crackleInAppBid: MediationRecord,
    private val sspName: String,
    private val notifyOnFail: Boolean,
    private val onAdLoadCompleted: () -> Unit,
    private val returnedFlag: AtomicBoolean,
    private val adUnitInfo: AdUnitInfo,
    private val startTime: Long,
    private val context: Context,
    private val adFormat: List<AdFormat>,
    private val listener: CrackleAdViewAdListener?,
    private val minPrice: Double,
    private val sspIndex: Int,
    private val sspCount: Int,
    private val totalCount: Int,
    private val skipBidding: Boolean,
    private val sspSequence: String,
    private val retryCount: Int,
    private val inHouseInfo: InHouseInfo?,
) : CrackleAdViewAdListener {

    /**
     * Only the publisher callback is posted to the main thread; the click is tracked on whatever
     * thread called this.
     */
    override fun onAdClicked() {
        TaskExecutor.runOnMainThread { listener?.onAdClicked() }
        AdStatsTracker.trackInHouseClick(context, sspName, inHouseInfo)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // With a batch of one, the flag is left as it is here and passed on, with sspIndex and
        // sspCount, to retryNextSspWithFormats.
        if (adUnitInfo.batchSize == 1) {
            CrackleAdLoader.adRequester.retryNextSspWithFormats(
                returnedFlag, sspName, context, adFormat, adUnitInfo, adRequestId, listener, minPrice,
                notifyOnFail, onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid,
                skipBidding, sspSequence, retryCount, inHouseInfo
            )
        } else if (!returnedFlag.getAndSet(true)) {
            // Only the callback that first flips the flag starts the retry. For example, with
            // batchSize 3 and two failures, the second failure finds the flag already true and
            // only logs.
            SspLoadSequencer.retryLoadIfSspsExhausted(
                context, adFormat, adUnitInfo, adRequestId, listener, minPrice, notifyOnFail,
                onAdLoadCompleted, sspIndex, sspCount, totalCount, crackleInAppBid, skipBidding,
                sspSequence, retryCount, inHouseInfo
            )
        }
        // The failure is logged in every branch, including when no retry was started.
        AdStatsTracker.trackSspFailedToLoad(startTime, adUnitInfo.adUnitId, sspName)
    }

    override fun onAdLoaded(eCPM: Double) {
        // getAndSet lets only one callback through. A later load, or a load after a failure has
        // claimed the flag, returns without caching or logging.
        if (returnedFlag.getAndSet(true)) return
        ParallelAdCounter.removeParallelCount(adRequestId)
        crackleInAppBid.addToCache(sspName)
        // onAdLoadCompleted is invoked only when notifyOnFail is true; otherwise the load is
        // cached and logged but nothing is called back.
        if (notifyOnFail) onAdLoadCompleted.invoke()
        AdStatsTracker.trackSspLoaded(startTime, inHouseInfo != null, adUnitInfo.adUnitId, sspName)
    }
}
