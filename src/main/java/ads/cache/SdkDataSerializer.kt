/*
 * Decodes and encodes SdkData as a structure of four optional elements: a Long timestamp, a
 * copy-on-write list of envelopes, and two strings. The file-level suppression permits use of
 * kotlinx.serialization's internal GeneratedSerializer and PluginGeneratedSerialDescriptor.
 * Decoding takes either a sequential path or an indexed loop, and both build a bit mask of the
 * elements read. That mask goes to the SdkData constructor along with the values. Encoding is
 * handed to SdkData's own write$Self between beginStructure and endStructure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import tech.jalvalor.core_sdk.core.TrackingEntry
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.SdkData

/**
 * Serializer for [SdkData]. All four elements (`a`, `b`, `c`, `d`) are optional;
 * elements missing from the input keep the class defaults.
 */
object SdkDataSerializer : GeneratedSerializer<SdkData> {
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d1", this, 4)
        .apply {
            // The true flag marks the element optional, so a format may leave it out without
            // failing decoding.
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
            addElement("d", true)
        }

    /**
     * Array positions must line up with element indices 0 to 3, so reordering either this array or
     * the addElement calls breaks the pairing.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            Long.serializer(),
            CopyOnWriteListSerializer(EnvelopeSerializer),
            String.serializer(),
            String.serializer()
        )
    }

    override fun deserialize(decoder: Decoder): SdkData {
        val descriptor = descriptor
        val compositeDecoder = decoder.beginStructure(descriptor)

        // Bit i is set once element i has been read.
        var seenMask = 0
        var timestamp = 0L
        var payload: AdUnitCollection<TrackingEntry>? = null
        var property = ""
        var value = ""

        // In sequential mode the format guarantees all four elements in index order, so each is
        // read once and the mask is 15 (binary 1111).
        if (compositeDecoder.decodeSequentially()) {
            timestamp = compositeDecoder.decodeLongElement(descriptor, 0)
            payload = compositeDecoder.decodeSerializableElement(
                descriptor,
                1,
                CopyOnWriteListSerializer(EnvelopeSerializer),
                null
            ) as AdUnitCollection<TrackingEntry>?
            property = compositeDecoder.decodeStringElement(descriptor, 2)
            value = compositeDecoder.decodeStringElement(descriptor, 3)
            seenMask = 15
        } else {
            // Here elements can come in any order or be absent, and each read sets its own bit;
            // reading only indices 0 and 2 gives 1 or 4 = 5.
            while (true) {
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        timestamp = compositeDecoder.decodeLongElement(descriptor, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        // The earlier payload is passed as the previous value, so a repeated
                        // element can be merged with it.
                        payload = compositeDecoder.decodeSerializableElement(
                            descriptor,
                            1,
                            CopyOnWriteListSerializer(EnvelopeSerializer),
                            payload
                        ) as AdUnitCollection<TrackingEntry>?
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        property = compositeDecoder.decodeStringElement(descriptor, 2)
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        value = compositeDecoder.decodeStringElement(descriptor, 3)
                        seenMask = seenMask or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        compositeDecoder.endStructure(descriptor)
        // The mask records which of the four values were actually read.
        return SdkData(seenMask, timestamp, payload, property, value, null)
    }

    override fun serialize(encoder: Encoder, value: SdkData) {
        val descriptor = descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        SdkData.`write$Self`(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }
}
