package ads.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import tech.jalvalor.core_sdk.core.TaskExecutor

/**
 * Tracks ad request IDs for which an ad has already been returned, so that each ad request ID
 * is marked as returned only once. Provides methods for marking ad returns, checking tracking status,
 * and scheduling cleanup of expired entries based on the configured timeout.
 */
object AdReturnTracker {
    /**
     * Keys are numeric ad request IDs. The expiry check compares the key itself with a time cutoff
     * in milliseconds.
     */
    val adReturnedIdMap = ConcurrentHashMap<Long, Boolean>()

    /**
     * Returns true when the ID was already marked and false on first marking. An ID that is not
     * numeric is never recorded and returns false.
     */
    fun markAdReturned(adRequestId: String): Boolean {
        // Every call queues a cleanup, even if an exception is thrown afterwards.
        scheduleCleanup()
        return try {
            val id = adRequestId.toLongOrNull() ?: return false
            return adReturnedIdMap.putIfAbsent(id, true) != null
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "GET_AND_SET IS_AD_RETURNED_EXCEPTION")
            return false
        }
    }

    fun isAdReturned(adRequestId: String): Boolean {
        scheduleCleanup()
        return try {
            adRequestId.toLongOrNull()?.let {
                adReturnedIdMap.containsKey(it)
            } ?: false
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "IS_AD_RETURNED_EXCEPTION")
            return false
        }
    }

    /**
     * Clears all entries from [adReturnedIdMap] that are older than the configured ad return timeout in minutes.
     */
    fun clearExpiredEntries() {
        try {
            val currentTime = System.currentTimeMillis()
            // For example, a 30-minute TTL gives a cutoff of now minus 1,800,000 ms. Keys at or
            // below it are removed.
            val threshold = currentTime - TimeUnit.MINUTES.toMillis(AdCache.config.adReturnedTtlMinutes)
            adReturnedIdMap.entries.removeAll { it.key <= threshold }
        } catch (e: Throwable) {
            ErrorReporter.reportErrorWithDefaults(e.stackTraceToString(), "CLEAR_AD_RETURNED_EXCEPTION")
        }
    }

    /**
     * Schedules a background task to clean up expired entries from [adReturnedIdMap].
     */
    fun scheduleCleanup() {
        TaskExecutor.runBackgroundTask {
            clearExpiredEntries()
        }
    }
}
