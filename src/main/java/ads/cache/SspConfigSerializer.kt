/*
 * Reads and writes SspConfig as a structure of eight optional elements named a through h.
 * childSerializers gives their types in order: a String, three Doubles, a Boolean, a String and
 * two Ints. deserialize reads all eight in order when the decoder supports sequential reading.
 * Otherwise it loops over element indices in whatever order they arrive, recording each element
 * read as one bit in a mask. The mask and values go to SspConfig's constructor. serialize wraps
 * SspConfig's static write$Self between beginStructure and endStructure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.SspConfig

/**
 * Serializer for [SspConfig].
 */
object SspConfigSerializer : GeneratedSerializer<SspConfig> {

    /**
     * The count 8 must equal the number of addElement calls. Each call's position is the index
     * used by childSerializers and deserialize.
     */
    private val desc = PluginGeneratedSerialDescriptor(
        "tech.jalvalor.core_sdk.core.g1", this, 8
    ).apply {
        // The true flag makes each element optional, so any of them may be missing from the input.
        addElement("a", true)
        addElement("b", true)
        addElement("c", true)
        addElement("d", true)
        addElement("e", true)
        addElement("f", true)
        addElement("g", true)
        addElement("h", true)
    }

    override val descriptor: SerialDescriptor = desc

    /**
     * Order must follow the element indices: 0 and 5 are Strings, 1 to 3 Doubles, 4 Boolean, and 6
     * and 7 Ints.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        DoubleSerializer,
        DoubleSerializer,
        DoubleSerializer,
        BooleanSerializer,
        StringSerializer,
        IntSerializer,
        IntSerializer
    )

    override fun deserialize(decoder: Decoder): SspConfig {
        val dec = decoder.beginStructure(descriptor)
        // These starting values remain for any element the non-sequential loop never sees: null
        // for the Strings, 0.0, false or 0 otherwise.
        var a: String? = null
        var b: Double = 0.0
        var c: Double = 0.0
        var d: Double = 0.0
        var e: Boolean = false
        var f: String? = null
        var g: Int = 0
        var h: Int = 0
        // bit mask of the elements that were read
        var seen = 0

        // When the decoder reads sequentially, all eight elements come in index order. seen
        // therefore becomes 255, with bits 1 through 0x80 all set.
        if (dec.decodeSequentially()) {
            a = dec.decodeStringElement(descriptor, 0)
            b = dec.decodeDoubleElement(descriptor, 1)
            c = dec.decodeDoubleElement(descriptor, 2)
            d = dec.decodeDoubleElement(descriptor, 3)
            e = dec.decodeBooleanElement(descriptor, 4)
            f = dec.decodeStringElement(descriptor, 5)
            g = dec.decodeIntElement(descriptor, 6)
            h = dec.decodeIntElement(descriptor, 7)
            seen = 255
        } else {
            // Bit n marks element n. Input holding only a and g gives seen = 1 or 0x40 = 0x41
            // (65), and b through f and h keep their starting values.
            loop@ while (true) {
                // A value of -1 ends the structure; any index above 7 throws
                // UnknownFieldException.
                when (val idx = dec.decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        a = dec.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        b = dec.decodeDoubleElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        c = dec.decodeDoubleElement(descriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        d = dec.decodeDoubleElement(descriptor, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        e = dec.decodeBooleanElement(descriptor, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        f = dec.decodeStringElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        g = dec.decodeIntElement(descriptor, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        h = dec.decodeIntElement(descriptor, 7)
                        seen = seen or 0x80
                    }
                    else -> throw UnknownFieldException(idx)
                }
            }
        }

        // endStructure is called before building SspConfig so the decoder finishes the structure.
        dec.endStructure(descriptor)
        return SspConfig(seen, a, b, c, d, e, f, g, h, null)
    }

    override fun serialize(encoder: Encoder, value: SspConfig) {
        val enc = encoder.beginStructure(descriptor)
        SspConfig.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }
}
