/*
 * Bundles a serializable tracking event with its integer track id.
 */
package `in`.mellavo.admon.util.tracking.model

import kotlinx.serialization.Serializable

@Serializable
data class TrackingMetadata(
    val trackingEvent: TrackingEvent,
    val trackId: Int
)
