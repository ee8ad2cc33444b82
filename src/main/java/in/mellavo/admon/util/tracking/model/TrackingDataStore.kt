package `in`.mellavo.admon.util.tracking.model

import kotlinx.serialization.Serializable

/**
 * This data class represents the tracking data that is stored at datastore level.
 */

@Serializable
data class TrackingDataStore(
    // Stores the metadata of the tracking data that is still pending.
    // It is initialised with an empty mutable list.
    val pendingTracking: MutableList<TrackingMetadata> = mutableListOf(),

    // Stores the timestamp of the last sync.
    // It is initialised to 0.
    val lastSync: Long = 0L,

    // Stores the local timestamp of the last sync.
    // It is initialised to 0.
    val localLastSync: Long = 0L,

    // Stores the current tracking index.
    // It is initialised to 0.
    val trackingIndex: Int = 0,

    // Stores the last N tracking events.
    // It is initialised to an empty mutable list.
    val lastNTracking: MutableList<TrackingEvent> = mutableListOf(),

    // Stores the count of the last N tracking events.
    // It is initialised to 0.
    val lastNTrackingCount: Int = 0
)
