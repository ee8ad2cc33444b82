package tech.jalvalor.core_sdk.core

import ads.cache.AdUnitCollection
import ads.cache.FrequencyStoreSerializer
import ads.cache.writeElements
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Frequency-cap records of all ad units (wire "f1").
 */
@Keep
@Serializable(with = FrequencyStoreSerializer::class)
class FrequencyStore(
    var frequencyData: AdUnitCollection<FrequencyRecord> = AdUnitCollection(),
) {
    /** Called by FrequencyStoreSerializer: element i is kept when its bit is set in the masks, else it keeps its default. */
    constructor(seen0: Int, frequencyData: AdUnitCollection<FrequencyRecord>?, marker: Any?) : this() {
        this.frequencyData = if (seen0 and 0x1 != 0) frequencyData!! else this.frequencyData
    }

    val a get() = frequencyData
    val records get() = frequencyData

    companion object {
        @JvmStatic
        fun `write$Self`(self: FrequencyStore, output: CompositeEncoder, serialDesc: SerialDescriptor) =
            writeElements(output, serialDesc, FrequencyStoreSerializer.childSerializers(), self.frequencyData)
    }
}
