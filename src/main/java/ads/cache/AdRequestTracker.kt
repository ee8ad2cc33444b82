/*
 * Detects repeated ad request ids. The first call for a numeric id records it in a concurrent map
 * and returns false, and later calls return true. Every call also queues a background pass that
 * drops ids whose numeric value is at or below now minus config.ao minutes.
 */
package ads.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import tech.jalvalor.core_sdk.core.TaskExecutor

object AdRequestTracker {

    @JvmField
    val adRequestedIdMap: ConcurrentHashMap<Long, Boolean> = ConcurrentHashMap()

    fun isAdRequested(adRequestId: String): Boolean {
        scheduleCleanup()
        return try {
            // Non-numeric ids are never recorded, so they never count as repeats.
            val adRequestedIdLong = adRequestId.toLongOrNull() ?: return false
            val isRequested = adRequestedIdMap.putIfAbsent(adRequestedIdLong, true) != null
            if (!isRequested) {
                adRequestedIdMap[adRequestedIdLong] = true
            }
            isRequested
        } catch (ex: Throwable) {
            ex.stackTraceToString().reportError(type = "IS_AD_REQUESTED_OUTSIDE_EXCEPTION")
            false
        }
    }

    fun scheduleCleanup() {
        TaskExecutor.runBackgroundTask { removeExpiredAdRequests() }
    }

    /**
     * Clears the entries of the ad requested map that were added more than ao minutes before the current time
     */
    fun removeExpiredAdRequests() {
        try {
            // With ao = 5, the threshold is currentTimeMillis minus 300000.
            val threshold = (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AdCache.config.ao.toLong()))
            adRequestedIdMap.entries.removeAll { it.key <= threshold }
        } catch (ex: Throwable) {
            ex.stackTraceToString().reportError(type = "CLEAR_AD_REQUESTED_EXCEPTION")
        }
    }
}
