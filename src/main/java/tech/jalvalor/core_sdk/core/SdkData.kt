package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.DefaultConfigs
import ads.cache.SdkDataSerializer
import ads.cache.writeElements
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults run per instance, so a missing "a" or "d" gets the current time or a fresh sessionKey.
 */
@Keep
@Serializable(with = SdkDataSerializer::class)
data class SdkData(
    @SerialName("a")
    var timestamp: Long = System.currentTimeMillis(),
    @SerialName("b")
    var payload: AdUnitCollection<TrackingEntry> = AdUnitCollection(),
    @SerialName("c")
    var label: String = "",
    @SerialName("d")
    var sessionKey: String = DefaultConfigs.generateRandomId(),
) {
    /** Called by SdkDataSerializer: a value is kept when its bit is set, else the default stays. */
    constructor(seen0: Int, timestamp: Long, payload: AdUnitCollection<TrackingEntry>?, label: String?, sessionKey: String?, marker: Any?) : this() {
        if (seen0 and 0x1 != 0) this.timestamp = timestamp
        if (seen0 and 0x2 != 0) this.payload = payload!!
        if (seen0 and 0x4 != 0) this.label = label!!
        if (seen0 and 0x8 != 0) this.sessionKey = sessionKey!!
    }

    /** The random id of this install, sent as the user id with stats and reports. */
    val d get() = sessionKey
    val deviceId get() = sessionKey
    val eventType get() = sessionKey
    val appInForeground get() = sessionKey
    /** When stats were last synced to the backend. */
    var lastSyncTime
        get() = timestamp
        set(value) { timestamp = value }
    val envelopes get() = payload

    companion object {
        @JvmStatic
        fun `write$Self`(self: SdkData, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, SdkDataSerializer.childSerializers(), self.timestamp, self.payload, self.label, self.sessionKey)
    }
}

/** A day's stats bucket. */
typealias TrackingEntry = Envelope
