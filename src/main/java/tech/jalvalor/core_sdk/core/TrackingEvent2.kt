package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.DefaultConfigs
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults run per instance, so a missing "a" or "d" gets the current time or a fresh sessionKey.
 */
@Keep
@Serializable
data class TrackingEvent2(
    @SerialName("a")
    var timestamp: Long = System.currentTimeMillis(),
    @SerialName("b")
    var payload: AdUnitCollection<TrackingEntry> = AdUnitCollection(),
    @SerialName("c")
    var label: String = "",
    @SerialName("d")
    val sessionKey: String = DefaultConfigs.generateRandomId(),
)
