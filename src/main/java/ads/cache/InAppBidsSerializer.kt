/*
 * Serializes InAppBids as a structure with one optional element "a", an AdUnitCollection whose
 * items use MeasurementSerializer. Decoding builds a presence mask (1 when "a" was read, otherwise
 * 0) and the collection, then constructs InAppBids from the mask, the collection or null, and a
 * trailing null. Encoding hands the fields to InAppBids.write$Self.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.InAppBids

/**
 * Serializer for InAppBids, with one element "a" holding an AdUnitCollection of AdUnitInfoSerializer
 * items.
 */
@OptIn(InternalSerializationApi::class)
object InAppBidsSerializer : GeneratedSerializer<InAppBids> {

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "tech.jalvalor.core_sdk.core.b2",
        this,
        1
    ).apply {
        // true marks "a" as optional, so the input may omit it; the result then has mask 0 and a
        // null collection.
        addElement("a", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // This must match the serializer passed in both decode branches below, or the descriptor
        // and the data would disagree.
        return arrayOf(AdUnitCollection.serializer(MeasurementSerializer))
    }

    override fun deserialize(decoder: Decoder): InAppBids {
        val input = decoder.beginStructure(descriptor)
        // Starts at 1 because the sequential path always reads element 0; the indexed path resets
        // it to 0.
        var seen = 1
        var collection: Any?
        if (input.decodeSequentially()) {
            collection = input.decodeSerializableElement(
                descriptor,
                0,
                AdUnitCollection.serializer(MeasurementSerializer),
                null
            )
        } else {
            var reading = true
            seen = 0
            collection = null
            while (reading) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> reading = false
                    0 -> {
                        // On a repeated "a", the value decoded earlier is passed as previousValue
                        // to decodeSerializableElement.
                        collection = input.decodeSerializableElement(
                            descriptor,
                            0,
                            AdUnitCollection.serializer(MeasurementSerializer),
                            collection
                        )
                        seen = 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // The cast does not check the type argument, and a null collection stays null.
        return InAppBids(seen, collection as AdUnitCollection<*>?, null)
    }

    override fun serialize(encoder: Encoder, value: InAppBids) {
        val output = encoder.beginStructure(descriptor)
        InAppBids.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }
}
