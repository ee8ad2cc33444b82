package `in`.mellavo.admon.util.tracking

import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.tracking.model.TrackingDataStore
import `in`.mellavo.admon.util.tracking.model.TrackingEvent
import `in`.mellavo.admon.util.tracking.model.TrackingMetadata
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Manages tracking data storage, metadata, and persistence.
 */
internal class TrackingDataManager {

    private var trackingDataStore = TrackingDataStore()
    private val saveMutex = Mutex()
    private val dataMutex = Mutex() // Separate mutex for data access

    // Duplicate detection
    private val recentTrackingCache = mutableListOf<String>() // Most recent computed values
    private var dupTrackingCount = 0
    private val dupTrackingMap = mutableMapOf<String, Int>()

    // Dirty flag to track if data needs saving
    @Volatile
    private var isDirty = false

    /**
     * Add tracking event and update metadata
     */
    suspend fun addTracking(event: TrackingEvent): Boolean = dataMutex.withLock {
        val compStr = event.toComparisonString()

        // Quick duplicate check
        if (recentTrackingCache.isNotEmpty() && recentTrackingCache.last() == compStr) {
            val eventName = event.k
            dupTrackingMap[eventName] = (dupTrackingMap[eventName] ?: 0) + 1
            dupTrackingCount++

            Logger.d(
                "Util:",
                "Tracking: TrackingDataManager: Duplicate tracking detected: ${event.k}"
            )
            return false
        }

        // Add to cache
        recentTrackingCache.add(compStr)
        // This keeps at most 100 entries, dropping the oldest, although only the last entry is
        // ever compared.
        if (recentTrackingCache.size > 100) {
            recentTrackingCache.removeAt(0)
        }

        // Update metadata
        val trackId = getNextTrackingIndex()
        val metadataEntry = TrackingMetadata(event, trackId)

        trackingDataStore.pendingTracking.add(metadataEntry)

        // Add to last N tracking cache
        addToLastNTracking(event)

        markDirty()
        return true
    }

    /**
     * Remove synced tracking data
     */
    suspend fun removeTracking(count: Int, trackId: Int) = dataMutex.withLock {
        if (trackingDataStore.pendingTracking.isNotEmpty()) {
            val firstTrackId = trackingDataStore.pendingTracking[0].trackId
            // Removal only happens when the queue head still has the trackId the synced batch
            // began with, so a stale or repeated sync result cannot drop events that were never
            // sent.
            if (firstTrackId == trackId) {
                val actualCount = minOf(count, trackingDataStore.pendingTracking.size)
                repeat(actualCount) {
                    if (trackingDataStore.pendingTracking.isNotEmpty()) {
                        trackingDataStore.pendingTracking.removeAt(0)
                    }
                }
                markDirty()
                Logger.d(
                    "Util:",
                    "Tracking: TrackingDataManager: Removed $actualCount tracking events. ${trackingDataStore.pendingTracking.size} remaining"
                )
            } else {
                Logger.w(
                    "Util:",
                    "Tracking: TrackingDataManager: TrackId mismatch. Expected $trackId, got $firstTrackId"
                )
            }
        }
    }

    /**
     * Update last sync timestamps
     */
    fun updateLastSync(timestamp: Long, localTimestamp: Long) {
        trackingDataStore = trackingDataStore.copy(
            lastSync = timestamp,
            localLastSync = localTimestamp
        )
    }

    /**
     * Get pending tracking data for syncing
     */
    fun getPendingTracking(maxCount: Int): List<TrackingMetadata> {
        val actualCount = minOf(maxCount, trackingDataStore.pendingTracking.size)
        // Returns the oldest events first, so the head trackId matches what removeTracking checks.
        return trackingDataStore.pendingTracking.take(actualCount)
    }

    /**
     * Get next tracking index for unique ID generation
     * Must be called within a locked context
     */
    private fun getNextTrackingIndex(): Int {
        val currentIndex = trackingDataStore.trackingIndex
        // Ids wrap at 10,000,000, so 9,999,999 is followed by 0.
        val nextIndex = (currentIndex + 1) % 10000000
        trackingDataStore = trackingDataStore.copy(trackingIndex = nextIndex)
        return nextIndex
    }

    /**
     * Add to last N tracking cache
     * Must be called within a locked context
     */
    private fun addToLastNTracking(event: TrackingEvent) {
        val currentCache = trackingDataStore.lastNTracking
        val currentCount = trackingDataStore.lastNTrackingCount
        var newCount = currentCount

        // A list over 500 entries can only come from loaded data. It is reset to this single event
        // and the count restarts at 0.
        if (currentCache.size > 500) {
            // Clear cache never should happen in usual Happy Path
            currentCache.clear()
            currentCache.add(event)
            newCount = 0
        } else if (currentCache.size == 500) {
            // Replace at circular position
            currentCache[newCount % 500] = event
            newCount++
        } else {
            // Still filling cache
            currentCache.add(event)
            newCount++
        }

        // The list was changed in place above, so this copy mainly stores the new count.
        trackingDataStore = trackingDataStore.copy(
            lastNTracking = currentCache,
            lastNTrackingCount = newCount
        )
    }

    fun getPendingCount(): Int = trackingDataStore.pendingTracking.size

    fun getLastSync(): Long = trackingDataStore.lastSync

    fun getLocalLastSync(): Long = trackingDataStore.localLastSync

    /**
     * Mark data as dirty - needs saving to disk
     */
    private fun markDirty() {
        isDirty = true
    }

    /**
     * Load tracking data from storage
     */
    fun loadData(): Boolean {
        return try {
            val data = FileManager.readFile("tracking_data.bin")
            // An empty file means nothing was saved, so this starts with a fresh store.
            if (data.isEmpty()) {
                Logger.d("Util:", "Tracking: TrackingDataManager: No persisted tracking data found")
                trackingDataStore = TrackingDataStore()
                return false
            }

            trackingDataStore = Json.decodeFromString<TrackingDataStore>(data)

            Logger.d(
                "Util:",
                "Tracking: TrackingDataManager: Loaded ${trackingDataStore.pendingTracking.size} pending tracking events"
            )
            true
        } catch (e: Exception) {
            // Unreadable data is discarded and an empty store is used instead.
            Logger.e("Util:", "Tracking: TrackingDataManager: Failed to load tracking data", e)
            trackingDataStore = TrackingDataStore()
            false
        }
    }

    /**
     * Save all tracking data to storage
     */
    suspend fun saveData() = saveMutex.withLock {
        // Skip if no changes
        if (!isDirty) {
            return
        }

        try {
            // Lock data while we copy it
            val dataToSave = dataMutex.withLock {
                // The flag is cleared under the data lock before copying, so an event added while
                // the file is being written sets it again and the next save persists it.
                isDirty = false

                // Both lists are copied so that encoding and writing can run outside the data lock
                // while new events keep being added.
                trackingDataStore.copy(
                    pendingTracking = trackingDataStore.pendingTracking.toMutableList(),
                    lastNTracking = trackingDataStore.lastNTracking.toMutableList()
                )
            }

            val jsonData = Json.encodeToString(dataToSave)
            FileManager.writeFile("tracking_data.bin", jsonData)

            Logger.d(
                "Util:",
                "Tracking: TrackingDataManager: Saved ${dataToSave.pendingTracking.size} pending tracking events"
            )
        } catch (e: Exception) {
            Logger.e("Util:", "Tracking: TrackingDataManager: Failed to save tracking data", e)
            isDirty = true // Mark as dirty to retry later
        }
    }
}
