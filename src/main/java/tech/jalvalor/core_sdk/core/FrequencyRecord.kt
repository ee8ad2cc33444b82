package tech.jalvalor.core_sdk.core

import ads.cache.ConcurrentQueueCollection
import ads.cache.FrequencyRecordSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Impression times of one ad unit inside its capping window (wire "f2").
 */
@Keep
@Serializable(with = FrequencyRecordSerializer::class)
class FrequencyRecord(
    var adUnitId: String = "",
    var timestamps: ConcurrentQueueCollection<Long> = ConcurrentQueueCollection(),
) {
    /** Called by FrequencyRecordSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, adUnitId: String?, timestamps: ConcurrentQueueCollection<Long>?, marker: Any?) : this() {
        this.adUnitId = if (seen0 and 0x1 != 0) adUnitId!! else this.adUnitId
        this.timestamps = if (seen0 and 0x2 != 0) timestamps!! else this.timestamps
    }

    val a get() = adUnitId
    val b get() = timestamps

    companion object {
        @JvmStatic
        fun `write$Self`(self: FrequencyRecord, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, FrequencyRecordSerializer.childSerializers(), self.adUnitId, self.timestamps)
    }
}
