/*
 * Keeps a per-request counter of parallel full screen requests in a concurrent map, keyed by the
 * request id parsed as a Long. Ids that do not parse are ignored on increment and removal and read
 * as 0. Every read first schedules a background sweep of expired entries, and any exception is
 * reported instead of thrown.
 */
package ads.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.core.TaskExecutor

object ParallelAdCounter {

    // Number of parallel full screen requests, keyed by the numeric ad request id
    val counters = ConcurrentHashMap<Long, AtomicInteger>()

    fun clearExpiredCounters() {
        try {
            // With counterExpiryMinutes of 30 the deadline is now minus 1,800,000 ms; entries
            // ExpiredKeyFilter accepts for it are removed.
            val deadline = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AdCache.config.counterExpiryMinutes)
            counters.entries.removeAll(ExpiredKeyFilter(deadline))
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "CLEAR_FULL_SCREEN_EXCEPTION")
        }
    }

    fun getParallelCount(adRequestId: String): Int {
        // The sweep runs asynchronously, so this read may still see entries it is about to remove.
        TaskExecutor.runBackgroundTask(::clearExpiredCounters)
        return try {
            adRequestId.toLongOrNull()?.let { id -> counters[id]?.get() } ?: 0
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "GET_FULL_SCREEN_PARALLEL_EXCEPTION"
            )
            0
        }
    }

    fun incrementParallelCount(adRequestId: String) {
        try {
            // getOrPut creates the counter at 0 on first use, so the first increment yields 1.
            adRequestId.toLongOrNull()?.let { id ->
                counters.getOrPut(id) { AtomicInteger(0) }.incrementAndGet()
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "INC_FULL_SCREEN_PARALLEL_EXCEPTION"
            )
        }
    }

    fun removeParallelCount(adRequestId: String) {
        try {
            adRequestId.toLongOrNull()?.let { counters.remove(it) }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "REMOVE_FULL_SCREEN_PARALLEL_EXCEPTION"
            )
        }
    }
}
