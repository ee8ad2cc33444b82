/*
 * Converts BidState to and from kotlinx.serialization structures with three optional elements: a
 * string a and two ints b and c. Encoding delegates to BidState.writeSelf. Decoding tracks which
 * elements arrived in a three-bit mask and takes every absent element from a default-constructed
 * BidState.
 */
@file:OptIn(kotlinx.serialization.ExperimentalSerializationApi::class, kotlinx.serialization.InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import tech.jalvalor.core_sdk.core.BidState

// Class serializer: tech.jalvalor.core_sdk.core.h2
object BidStateSerializer : kotlinx.serialization.internal.GeneratedSerializer<BidState> {
    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        kotlinx.serialization.internal.StringSerializer,
        kotlinx.serialization.internal.IntSerializer,
        kotlinx.serialization.internal.IntSerializer,
    )
    /**
     * Element indices 0 to 2 follow the addElement order, which must match childSerializers and
     * the decode branches.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h2", this, 3).apply {
            addElement("a", isOptional = true)
            addElement("b", isOptional = true)
            addElement("c", isOptional = true)
        }

    override fun serialize(
        encoder: kotlinx.serialization.encoding.Encoder,
        value: BidState,
    ) {
        val output = encoder.beginStructure(descriptor)
        // writeSelf writes with this descriptor, so it shares the index order defined above.
        BidState.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): BidState {
        val input = decoder.beginStructure(descriptor)
        var text: String? = null
        var firstValue: Int = 0
        var secondValue: Int = 0
        // Bit mask of the elements present in the input
        var seen = 0
        // When the format guarantees all elements in order, the three are read directly and all
        // three bits are marked present.
        if (input.decodeSequentially()) {
            text = input.decodeStringElement(descriptor, 0)
            firstValue = input.decodeIntElement(descriptor, 1)
            secondValue = input.decodeIntElement(descriptor, 2)
            seen = 0x7
        } else {
            // Out-of-order or partial input is read by index until DECODE_DONE, and any index
            // above 2 throws UnknownFieldException.
            while (true) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        text = input.decodeStringElement(descriptor, 0)
                        seen = seen or 0x1
                    }
                    1 -> {
                        firstValue = input.decodeIntElement(descriptor, 1)
                        seen = seen or 0x2
                    }
                    2 -> {
                        secondValue = input.decodeIntElement(descriptor, 2)
                        // Bit 1 shl index marks presence: index 2 sets 0x4.
                        seen = seen or 0x4
                    }
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Elements missing from the input keep the class defaults
        val defaults = BidState()
        // For input with only c, seen is 0x4, so c comes from the input while a and b keep their
        // defaults; the assertion on text runs only when bit 0x1 shows it was assigned.
        return BidState(
            a = if ((seen and 0x1) != 0) text!! else defaults.a,
            b = if ((seen and 0x2) != 0) firstValue else defaults.b,
            c = if ((seen and 0x4) != 0) secondValue else defaults.c,
        )
    }
}
