/*
 * Enforces a per-ad-unit cap on impressions within a sliding time window, using impression
 * timestamps kept in the shared store. recordImpression appends the current time to the record for
 * an ad unit id, and creates that record on first use. checkFrequencyCap and
 * isInHouseFrequencyCapped first remove timestamps older than the window from that record, then
 * compare the remaining count with the cap. When an ad unit is over its cap, checkFrequencyCap can
 * schedule one delayed call of cacheFunc, guarded by the caller's AtomicBoolean, and can report
 * the cap to listeners. A negative cap turns capping off in all three methods.
 */
package ads.cache

import app.functions.RequestClosure
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.FrequencyRecord
import tech.jalvalor.core_sdk.core.FrequencyStore
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

object FrequencyCapper {

    /**
     * Volatile so that every thread sees a replaced store; each method reads the records from it
     * again on every call.
     */
    @Volatile
    var store: FrequencyStore = FrequencyStore()

    fun checkFrequencyCap(
        adUnitInfo: AdUnitInfo,
        crackleAdViewAdListener: CrackleAdViewAdListener?,
        crackleAdListener: CrackleAdListener?,
        failEvent: Boolean,
        isAdRequestInitiated: AtomicBoolean,
        cacheFunc: RequestClosure,
        func: RequestClosure,
    ) {
        // Set once the cap decision has been made; the catch block calls func only while this is
        // false, so an exception thrown inside func or after it never runs func a second time.
        var capChecked = false
        try {
            // A negative cap means uncapped; a cap of 0 goes on to the count, and since 0 < 0 is
            // false, every request is capped.
            if (adUnitInfo.frequencyCap < 0) {
                capChecked = true
                func.invoke()
                return
            }

            val currentTime = System.currentTimeMillis()
            // 1000L keeps the product in Long; for example, a 3600 second window becomes 3600000
            // ms.
            val windowMs = adUnitInfo.frequencyCapWindowSeconds * 1000L

            val record = store.frequencyData.records.firstOrNull { it.adUnitId == adUnitInfo.adUnitId }
            // Drop impressions that have left the capping window
            record?.timestamps?.removeAll { currentTime - it >= windowMs }

            // Example: cap 3, window 60 s, timestamps 70 s, 30 s and 10 s old; pruning drops the
            // first, 2 < 3 holds, so func runs.
            val validCount = record?.timestamps?.queue?.size ?: 0
            capChecked = true

            if (validCount < adUnitInfo.frequencyCap) {
                func.invoke()
            } else {
                // Timestamps are appended in time order, so the head is the oldest; with a 60000
                // ms window and the head 45000 ms old, the retry waits 15000 ms. With no record
                // (cap 0), the fallback makes it wait the full window.
                val oldestTimestamp = record?.timestamps?.firstOrNull() ?: currentTime
                val timeUntilNextAvailable = windowMs - (currentTime - oldestTimestamp)

                if (CrackleConfigAccess.shouldCacheAd(adUnitInfo)) {
                    // Only the caller that flips the flag from false to true schedules a retry;
                    // later capped checks skip scheduling until resetRequestFlag clears the flag.
                    if (isAdRequestInitiated.compareAndSet(false, true)) {
                        // Retry caching once the oldest impression leaves the window
                        TaskExecutor.runBackgroundTaskWithDelay(
                            { resetRequestFlag(isAdRequestInitiated, cacheFunc) },
                            timeUntilNextAvailable
                        )
                    }
                }

                // failEvent decides whether the listeners hear about the cap; either listener may
                // be null and is then skipped.
                if (failEvent) {
                    crackleAdViewAdListener?.onAdFailedToLoad(AdErrors.frequencyCappingReached)
                    crackleAdListener?.onAdFailedToLoad(AdErrors.frequencyCappingReached)
                }
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CHECK_FREQ_CAP_EXCEPTION")
            if (!capChecked) func.invoke()
        }
    }

    /**
     * Clears the flag before calling cacheFunc, so the next capped check can schedule a fresh
     * retry.
     */
    private fun resetRequestFlag(isAdRequestInitiated: AtomicBoolean, cacheFunc: RequestClosure) {
        isAdRequestInitiated.set(false)
        cacheFunc.invoke()
    }

    fun recordImpression(frequencyCap: Int, adUnitId: String) {
        if (frequencyCap < 0) return
        try {
            val currentTime = System.currentTimeMillis()
            // The first record with a matching id receives the timestamp; otherwise a new record
            // starts with a one-element queue holding the current time.
            val existingRecord = store.frequencyData.records.firstOrNull { it.adUnitId == adUnitId }
            if (existingRecord != null) {
                existingRecord.timestamps.queue.add(currentTime)
            } else {
                val newTimestamps = ConcurrentQueueCollection(ConcurrentLinkedQueue(listOf(currentTime)))
                store.frequencyData.records.add(FrequencyRecord(adUnitId = adUnitId, timestamps = newTimestamps))
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "UPDATE_FREQ_CAP_EXCEPTION")
        }
    }

    fun isInHouseFrequencyCapped(inHouseInfo: InHouseInfo): Boolean {
        if (inHouseInfo.frequencyCap < 0) return false
        try {
            val currentTime = System.currentTimeMillis()
            val windowMs = inHouseInfo.frequencyCapWindowSeconds * 1000L

            val record = store.frequencyData.records.firstOrNull { it.adUnitId == inHouseInfo.adUnitId }
            // Drop impressions that have left the capping window
            record?.timestamps?.removeAll { currentTime - it >= windowMs }

            val validCount = record?.timestamps?.queue?.size ?: 0
            // Returns true at or above the cap, for example cap 2 with 2 live timestamps; any
            // exception is reported and counted as not capped.
            return validCount >= inHouseInfo.frequencyCap
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CHECK_IN_HOUSE_FREQ_CAP_EXCEPTION")
        }
        return false
    }
}
