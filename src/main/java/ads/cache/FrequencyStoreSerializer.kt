/*
 * Converts FrequencyStore to and from a structure with one optional element "a". That element
 * holds a collection of FrequencyRecord handled by CopyOnWriteListSerializer wrapping
 * FrequencyRecordSerializer. Decoding reads it into an AdUnitCollection, sets mask 1 when it is
 * seen, and builds FrequencyStore from the mask and the collection. Encoding delegates to
 * FrequencyStore.write$Self.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import tech.jalvalor.core_sdk.core.FrequencyRecord
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.GeneratedSerializer
import tech.jalvalor.core_sdk.core.FrequencyStore

object FrequencyStoreSerializer : GeneratedSerializer<FrequencyStore> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.f1", FrequencyStoreSerializer, 1).apply {
        addElement("a", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The same serializer composition appears in both decode branches, so changing the element
        // type here means changing the casts there too.
        return arrayOf(CopyOnWriteListSerializer(FrequencyRecordSerializer))
    }

    override fun deserialize(decoder: Decoder): FrequencyStore {
        val descriptor = descriptor
        val composite = decoder.beginStructure(descriptor)
        var bitMask0 = 0
        var frequencyData: AdUnitCollection<FrequencyRecord>? = null
        if (composite.decodeSequentially()) {
            // The cast only adjusts the static type to a nullable collection. Since nothing has
            // been decoded yet, null is passed as the previous value.
            frequencyData = composite.decodeSerializableElement(descriptor, 0, CopyOnWriteListSerializer(FrequencyRecordSerializer) as DeserializationStrategy<AdUnitCollection<FrequencyRecord>?>, null)
            bitMask0 = 1
        } else {
            var loopFlag = true
            while (loopFlag) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> loopFlag = false
                    0 -> {
                        // frequencyData is passed back as the previous value, so a repeated "a"
                        // key gives the decoder the earlier collection. The mask stays 1 either
                        // way.
                        frequencyData = composite.decodeSerializableElement(descriptor, 0, CopyOnWriteListSerializer(FrequencyRecordSerializer) as DeserializationStrategy<AdUnitCollection<FrequencyRecord>?>, frequencyData)
                        bitMask0 = 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(descriptor)
        // If "a" never appears, frequencyData stays null and the mask is 0.
        return FrequencyStore(bitMask0, frequencyData, null)
    }

    override fun serialize(encoder: Encoder, value: FrequencyStore) {
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        FrequencyStore.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
}
