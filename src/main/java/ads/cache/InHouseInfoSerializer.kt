/*
 * Converts InHouseInfo to and from any kotlinx.serialization format through a fifteen-element
 * descriptor with one-letter element names. The descriptor, childSerializers and deserialize all
 * share one index-to-type mapping, so a change to one must be made in the other two. Decoding
 * takes either a sequential path, where the format supplies every element in order, or an indexed
 * loop that accepts elements in any order and records which ones arrived in a bit mask. Both paths
 * end by building InHouseInfo from the values and that mask, while encoding hands the per-element
 * writes to InHouseInfo itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.InHouseInfo

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
internal object InHouseInfoSerializer : GeneratedSerializer<InHouseInfo> {
    /**
     * The element count 15 given here must equal the number of addElement calls below.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h4", this, 15).apply {
            // Every element is added with isOptional true, so input may omit any of them; the
            // names a to o are the keys that formats such as JSON read and write.
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
            addElement("d", true)
            addElement("e", true)
            addElement("f", true)
            addElement("g", true)
            addElement("h", true)
            addElement("i", true)
            addElement("j", true)
            addElement("k", true)
            addElement("l", true)
            addElement("m", true)
            addElement("n", true)
            addElement("o", true)
        }

    /**
     * Indexes 0 to 5 and 11 to 13 are strings, 6, 7 and 14 are ints, 8 and 9 are longs, and 10 is
     * a double; deserialize reads each index with the matching decode call, so this array and
     * those calls must change together.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        IntSerializer,
        IntSerializer,
        LongSerializer,
        LongSerializer,
        DoubleSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        IntSerializer,
    )

    override fun deserialize(decoder: Decoder): InHouseInfo {
        val desc = descriptor
        val dec = decoder.beginStructure(desc)
        // Bit mask of the elements present in the input
        var seen = 0
        // Each placeholder stays null or zero until its element is read; an element missing from
        // the input reaches the constructor with this value and with its bit in seen clear.
        var a: String? = null
        var b: String? = null
        var c: String? = null
        var d: String? = null
        var e: String? = null
        var f: String? = null
        var g = 0
        var h = 0
        var i = 0L
        var j = 0L
        var k = 0.0
        var l: String? = null
        var m: String? = null
        var n: String? = null
        var o: Int = 0
        // When decodeSequentially returns true, the format delivers all elements in index order
        // without index lookups, so each one is read in turn.
        if (dec.decodeSequentially()) {
            a = dec.decodeStringElement(desc, 0)
            b = dec.decodeStringElement(desc, 1)
            c = dec.decodeStringElement(desc, 2)
            d = dec.decodeStringElement(desc, 3)
            e = dec.decodeStringElement(desc, 4)
            f = dec.decodeStringElement(desc, 5)
            g = dec.decodeIntElement(desc, 6)
            h = dec.decodeIntElement(desc, 7)
            i = dec.decodeLongElement(desc, 8)
            j = dec.decodeLongElement(desc, 9)
            k = dec.decodeDoubleElement(desc, 10)
            l = dec.decodeStringElement(desc, 11)
            m = dec.decodeStringElement(desc, 12)
            n = dec.decodeStringElement(desc, 13)
            o = dec.decodeIntElement(desc, 14)
            // All fifteen elements were read, so bits 0 through 14 are all set: 2^15 - 1 = 32767,
            // or 0x7FFF.
            seen = 32767
        } else {
            // done stays true while elements remain, and DECODE_DONE clears it to end the loop.
            // Each index n sets bit 1 shl n, so index 3 sets 0x8 and index 14 sets 0x4000; a
            // repeated index overwrites the earlier value and leaves the mask unchanged.
            var done = true
            while (done) {
                // An index outside 0 to 14 throws UnknownFieldException instead of being skipped.
                when (val index = dec.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> done = false
                    0 -> {
                        a = dec.decodeStringElement(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        b = dec.decodeStringElement(desc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        c = dec.decodeStringElement(desc, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        d = dec.decodeStringElement(desc, 3)
                        seen = seen or 0x8
                    }
                    4 -> {
                        e = dec.decodeStringElement(desc, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        f = dec.decodeStringElement(desc, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        g = dec.decodeIntElement(desc, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        h = dec.decodeIntElement(desc, 7)
                        seen = seen or 0x80
                    }
                    8 -> {
                        i = dec.decodeLongElement(desc, 8)
                        seen = seen or 0x100
                    }
                    9 -> {
                        j = dec.decodeLongElement(desc, 9)
                        seen = seen or 0x200
                    }
                    10 -> {
                        k = dec.decodeDoubleElement(desc, 10)
                        seen = seen or 0x400
                    }
                    11 -> {
                        l = dec.decodeStringElement(desc, 11)
                        seen = seen or 0x800
                    }
                    12 -> {
                        m = dec.decodeStringElement(desc, 12)
                        seen = seen or 0x1000
                    }
                    13 -> {
                        n = dec.decodeStringElement(desc, 13)
                        seen = seen or 0x2000
                    }
                    14 -> {
                        o = dec.decodeIntElement(desc, 14)
                        seen = seen or 0x4000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Called after the last read so that the format can finish the structure, for example by
        // consuming a closing brace.
        dec.endStructure(desc)
        // The constructor receives the mask first, then the fifteen values in index order a to o,
        // then null.
        return InHouseInfo(seen, a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, null)
    }

    /**
     * Opens the structure, lets InHouseInfo.`write$Self` emit the elements, and then closes it;
     * these three calls must keep this order and use the same descriptor.
     */
    override fun serialize(encoder: Encoder, value: InHouseInfo) {
        val enc = encoder.beginStructure(descriptor)
        InHouseInfo.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }
}
