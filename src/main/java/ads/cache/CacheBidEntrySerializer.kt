/*
 * Hand-written kotlinx serializer for CacheBidEntry that writes and reads three required elements
 * named a (String), b (Int) and c (Int), in that index order. The descriptor, childSerializers and
 * both encode paths must keep the same indexes, since each element is addressed by its position.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException
import tech.jalvalor.core_sdk.core.CacheBidEntry

@OptIn(InternalSerializationApi::class)
object CacheBidEntrySerializer : GeneratedSerializer<CacheBidEntry> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.i6", this, 3).apply {
        addElement("a", false)
        addElement("b", false)
        addElement("c", false)
    }

    /**
     * Array order matches element indexes 0, 1 and 2 declared in the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), Int.serializer(), Int.serializer())

    /**
     * Reads either sequentially or by index, records each element found as a bit in seen, and
     * throws if any of the three is absent.
     */
    override fun deserialize(decoder: Decoder): CacheBidEntry {
        val dec = decoder.beginStructure(descriptor)
        var a: String? = null
        var b = 0
        var c = 0
        // Bit mask of the elements that were read
        var seen = 0

        // A decoder that reports sequential mode supplies all three elements in order, so they are
        // read without index lookups and every bit is marked at once.
        if (dec.decodeSequentially()) {
            a = dec.decodeStringElement(descriptor, 0)
            b = dec.decodeIntElement(descriptor, 1)
            c = dec.decodeIntElement(descriptor, 2)
            seen = 7
        } else {
            var cont = true
            while (cont) {
                // Any index beyond 2 throws UnknownFieldException rather than being skipped.
                when (val i = dec.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> cont = false
                    0 -> {
                        a = dec.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        b = dec.decodeIntElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        c = dec.decodeIntElement(descriptor, 2)
                        seen = seen or 4
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }

        dec.endStructure(descriptor)
        // Each missing element leaves its bit clear: input with only a and c gives seen = 1 or 4 =
        // 5, and 5 and 7 is not 7, so the missing-field exception is raised.
        if ((seen and 7) != 7) {
            throwMissingFieldException(seen, 7, descriptor)
        }
        // a is non-null here because bit 1 must be set to pass the check above.
        return CacheBidEntry(a!!, b, c)
    }

    override fun serialize(encoder: Encoder, value: CacheBidEntry) {
        val enc = encoder.beginStructure(descriptor)
        enc.encodeStringElement(descriptor, 0, value.a)
        enc.encodeIntElement(descriptor, 1, value.b)
        enc.encodeIntElement(descriptor, 2, value.c)
        enc.endStructure(descriptor)
    }
}
