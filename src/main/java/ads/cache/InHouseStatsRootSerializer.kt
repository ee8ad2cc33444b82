/*
 * Reads and writes an InHouseStatsRoot with kotlinx.serialization as one optional element "a", a
 * copy-on-write list of BidState. Decoding reads it either sequentially or by element index and
 * sets seen to 1 when it arrives; otherwise it builds the default InHouseStatsRoot(). Encoding
 * delegates the fields to InHouseStatsRoot.writeSelf.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import tech.jalvalor.core_sdk.core.BidState
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.InHouseStatsRoot

@InternalSerializationApi
internal object InHouseStatsRootSerializer : GeneratedSerializer<InHouseStatsRoot> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h1", this, 1).apply {
        // The element is optional, so an empty structure decodes without error.
        addElement("a", true)
    }
    /**
     * Element 0 is a copy-on-write list of items read with BidStateSerializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(CopyOnWriteListSerializer(BidStateSerializer))
    override fun deserialize(decoder: Decoder): InHouseStatsRoot {
        val input = decoder.beginStructure(descriptor)
        var seen = 0; var a: AdUnitCollection<BidState>? = null
        if (input.decodeSequentially()) {
            a = input.decodeSerializableElement(descriptor, 0, CopyOnWriteListSerializer(BidStateSerializer), null)
            seen = 1
        } else {
            var reading = true
            while (reading) {
                // Any index other than 0 or the end marker throws UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> reading = false
                    // A repeated element passes the earlier list back in as the previous value.
                    0 -> { a = input.decodeSerializableElement(descriptor, 0, CopyOnWriteListSerializer(BidStateSerializer), a); seen = 1 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // A missing element keeps its default value.
        return if (seen != 0) InHouseStatsRoot(a!!) else InHouseStatsRoot()
    }
    override fun serialize(encoder: Encoder, value: InHouseStatsRoot) {
        val output = encoder.beginStructure(descriptor)
        // writeSelf writes the fields into the structure that this method opens and closes.
        InHouseStatsRoot.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }
}
