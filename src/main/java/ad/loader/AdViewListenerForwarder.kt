/*
 * Listens to one ad-view load and handles its three outcomes. A click is relayed to the app
 * listener on the main thread and counted as an in-house click. A failure hands the request on and
 * records the failed load. A load clears the parallel count, caches the settings and records the
 * success. The shared loaded flag is set true after every load, and after a failure only when
 * adUnit.t is 1.
 */
package ad.loader

import android.content.Context
import ads.cache.AdStatsTracker
import ads.cache.ParallelAdCounter
import ads.cache.addToCache
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.MediationRecord
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Ad-view listener for a single load: forwards clicks on the main thread, retries or
 * falls back on failure and records load statistics.
 */
class AdViewListenerForwarder(
    private val adUnitId: String,
    private val adSettings: MediationRecord,
    private val sessionId: String,
    private val bidding: Boolean,
    private val onLoaded: () -> Unit,
    private val loaded: AtomicBoolean,
    private val adUnit: AdUnitInfo,
    private val startTime: Long,
    private val context: Context,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val priority: Int,
    private val attempt: Int,
    private val maxAttempts: Int,
    private val cacheEnabled: Boolean,
    private val placement: String,
    private val adTypeIndex: Int
) : CrackleAdViewAdListener {

    override fun onAdClicked() {
        // Only the app callback is posted to the main thread; the stats call below runs on the
        // thread that delivered the click.
        TaskExecutor.runOnMainThread { deliverClick(listener) }
        AdStatsTracker.trackInHouseClick(context, sessionId, null)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // When adUnit.t is 1, the request first goes to the requester's next-SSP retry with the
        // full retry state: priority, attempt, maxAttempts, settings and cache flag.
        if (adUnit.t == 1) {
            CrackleAdLoader.adRequester.retryNextSsp(
                loaded, sessionId, context, adUnit,
                adUnitId, listener, price, bidding, onLoaded, priority,
                attempt, maxAttempts, adSettings, cacheEnabled, placement, adTypeIndex
            )
        }
        // Runs on every failure, whatever adUnit.t is, with adTypeIndex and maxAttempts in the two
        // trailing index slots.
        SspLoadSequencer.loadAdWithDelayCheck(
            context, adUnit, adUnitId, listener, price, bidding,
            onLoaded, adTypeIndex, maxAttempts
        )
        if (adUnit.t == 1) {
            // Set only after both hand-offs above have been called.
            loaded.set(true)
        }

        // startTime is passed as given, so the tracker receives the original start of this load
        // rather than the failure time.
        AdStatsTracker.trackSspFailedToLoad(
            startTime,
            adUnit.b,
            sessionId
        )
    }

    override fun onAdLoaded(eCPM: Double) {
        // The loaded eCPM is not used. The parallel count for adUnitId is dropped before caching.
        // onLoaded fires only for bidding loads, and bidding is reported as isCache.
        ParallelAdCounter.removeParallelCount(adUnitId)
        adSettings.addToCache(sessionId)
        // Non-bidding loads finish here without notifying the caller; only the shared flag
        // changes.
        if (bidding) onLoaded.invoke()
        loaded.set(true)
        AdStatsTracker.trackSspLoaded(
            startTime,
            bidding,
            adUnit.b,
            sessionId
        )
    }

    private companion object {
        /**
         * A null listener turns the click into a no-op.
         */
        fun deliverClick(listener: CrackleAdViewAdListener?) {
            listener?.onAdClicked()
        }
    }
}
