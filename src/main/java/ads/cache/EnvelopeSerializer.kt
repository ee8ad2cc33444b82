/*
 * Reads and writes an Envelope with kotlinx.serialization as two optional elements: a string "a"
 * and a copy-on-write list "b" of AdUnitStats. Decoding records which elements arrived in a
 * bitmask and picks the constructor that lets the rest keep their defaults. Encoding hands the
 * fields to Envelope.writeSelf between beginStructure and endStructure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import tech.jalvalor.core_sdk.core.AdUnitStats
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.Envelope

@InternalSerializationApi
internal object EnvelopeSerializer : GeneratedSerializer<Envelope> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d2", this, 2).apply {
        // Both elements are marked optional, so an input with neither still decodes, to
        // Envelope().
        addElement("a", true)
        addElement("b", true)
    }
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(), CopyOnWriteListSerializer(AdUnitStatsSerializer)
    )
    override fun deserialize(decoder: Decoder): Envelope {
        val input = decoder.beginStructure(descriptor)
        var a: String? = null; var seen = 0
        var b: AdUnitCollection<AdUnitStats>? = null
        if (input.decodeSequentially()) {
            a = input.decodeStringElement(descriptor, 0)
            b = input.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(AdUnitStatsSerializer), null)
            // Bit 1 stands for "a" and bit 2 for "b"; a sequential read fills both, giving 3.
            seen = 3
        } else {
            var reading = true
            while (reading) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> reading = false
                    0 -> { a = input.decodeStringElement(descriptor, 0); seen = seen or 1 }
                    // If "b" appears again, the list read earlier is passed back in as the
                    // previous value.
                    1 -> { b = input.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(AdUnitStatsSerializer), b); seen = seen or 2 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Elements that were not read keep their default values.
        return when (seen) {
            // Example: input with only "b" leaves seen at 2 and builds Envelope(payload = b).
            3 -> Envelope(a!!, b!!)
            1 -> Envelope(a!!)
            2 -> Envelope(payload = b!!)
            else -> Envelope()
        }
    }
    override fun serialize(encoder: Encoder, value: Envelope) {
        val output = encoder.beginStructure(descriptor)
        Envelope.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }
}
