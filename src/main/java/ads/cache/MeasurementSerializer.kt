/*
 * Reads and writes a Measurement with kotlinx.serialization as six required elements: the strings
 * "a", "b", "c" and "f", a double "d" and a long "e". Decoding reads them in order or by index and
 * sets one bit per element. It throws if any bit is missing, so a Measurement is built only when
 * all six were read. Encoding delegates to Measurement.writeSelf.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException
import tech.jalvalor.core_sdk.core.Measurement

@InternalSerializationApi
internal object MeasurementSerializer : GeneratedSerializer<Measurement> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.b1", this, 6).apply {
        // false marks each element as required, which the bitmask check after decoding enforces.
        addElement("a", false)
        addElement("b", false)
        addElement("c", false)
        addElement("d", false)
        addElement("e", false)
        addElement("f", false)
    }
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(), String.serializer(), String.serializer(), Double.serializer(), Long.serializer(), String.serializer()
    )
    override fun deserialize(decoder: Decoder): Measurement {
        val input = decoder.beginStructure(descriptor)
        var a: String? = null; var b: String? = null; var c: String? = null
        // d and e start at 0.0 and 0L, but these values never reach a Measurement unless read,
        // because of the check below.
        var d = 0.0; var e = 0L; var f: String? = null; var seen = 0
        if (input.decodeSequentially()) {
            a = input.decodeStringElement(descriptor, 0); b = input.decodeStringElement(descriptor, 1)
            c = input.decodeStringElement(descriptor, 2); d = input.decodeDoubleElement(descriptor, 3)
            e = input.decodeLongElement(descriptor, 4); f = input.decodeStringElement(descriptor, 5)
            // 63 is all six bits, 1 through 0x20, set at once.
            seen = 63
        } else {
            var reading = true
            while (reading) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> reading = false
                    0 -> { a = input.decodeStringElement(descriptor, 0); seen = seen or 1 }
                    1 -> { b = input.decodeStringElement(descriptor, 1); seen = seen or 2 }
                    2 -> { c = input.decodeStringElement(descriptor, 2); seen = seen or 4 }
                    3 -> { d = input.decodeDoubleElement(descriptor, 3); seen = seen or 8 }
                    4 -> { e = input.decodeLongElement(descriptor, 4); seen = seen or 0x10 }
                    5 -> { f = input.decodeStringElement(descriptor, 5); seen = seen or 0x20 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // All six elements are required.
        if ((seen and 63) != 63) throwMissingFieldException(seen, 63, descriptor)
        return Measurement(a!!, b!!, c!!, d, e, f!!)
    }
    override fun serialize(encoder: Encoder, value: Measurement) {
        val output = encoder.beginStructure(descriptor)
        Measurement.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }
}
