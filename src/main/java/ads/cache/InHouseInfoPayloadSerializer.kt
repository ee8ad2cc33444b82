/*
 * Converts InHouseInfoPayload to and from any kotlinx.serialization format as one structure of 25
 * string elements named "a" to "y". The descriptor fixes each element's name and index, and
 * childSerializers reports a string serializer for every index. deserialize reads the values into
 * 25 locals and records in one Int which indices arrived. The decoder picks the path: either a
 * fixed read of all 25 elements in index order, or a loop over whatever index decodeElementIndex
 * reports next. Both paths close the structure, then pass the mask and the 25 values to the
 * payload's constructor, while encoding is left to the payload's write$Self between beginStructure
 * and endStructure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.InHouseInfoPayload

/**
 * Reads and writes InHouseInfoPayload as 25 string elements named "a" to "y".
 */
object InHouseInfoPayloadSerializer : GeneratedSerializer<InHouseInfoPayload> {
    /**
     * Element indices 0 to 24 follow the addElement order, and decoding, mask bits and constructor
     * arguments all rely on that order. The false flag marks every element as required.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.i3", this, 25).apply {
            // Index 0. Each name is the key used in encoded data, so renaming an element means
            // data written under the old name no longer maps to this index. Adding or removing a
            // call here shifts the index of every later element.
            addElement("a", false)
            addElement("b", false)
            addElement("c", false)
            addElement("d", false)
            addElement("e", false)
            addElement("f", false)
            addElement("g", false)
            addElement("h", false)
            addElement("i", false)
            addElement("j", false)
            addElement("k", false)
            addElement("l", false)
            addElement("m", false)
            addElement("n", false)
            addElement("o", false)
            addElement("p", false)
            addElement("q", false)
            addElement("r", false)
            addElement("s", false)
            addElement("t", false)
            addElement("u", false)
            addElement("v", false)
            addElement("w", false)
            addElement("x", false)
            // Index 24, the last element. The count 25 passed to the descriptor must equal the
            // number of addElement calls. Index 24 also owns the highest mask bit, 0x1000000, so
            // one more element would need a 26th bit plus matching entries in childSerializers,
            // both decode paths and the constructor call.
            addElement("y", false)
        }

    /**
     * One serializer for each element, in descriptor order. All of them are strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
        )

    /**
     * Collects the element values and a bit mask of the indices seen, then builds the payload from
     * them.
     */
    override fun deserialize(decoder: Decoder): InHouseInfoPayload {
        // Held in a local so that the same descriptor instance goes to beginStructure, every
        // element read and endStructure.
        val serialDesc = descriptor
        // Every element read below goes through this composite decoder rather than the outer
        // decoder, and it is used only until endStructure is called on it.
        val compositeDecoder: CompositeDecoder = decoder.beginStructure(serialDesc)
        // All 25 locals start as null. In the loop path a local stays null when its element never
        // arrives, so the constructor receives null for exactly the elements whose mask bits are
        // clear.
        var element0: String? = null
        var element1: String? = null
        var element2: String? = null
        var element3: String? = null
        var element4: String? = null
        var element5: String? = null
        var element6: String? = null
        var element7: String? = null
        var element8: String? = null
        var element9: String? = null
        var element10: String? = null
        var element11: String? = null
        var element12: String? = null
        var element13: String? = null
        var element14: String? = null
        var element15: String? = null
        var element16: String? = null
        var element17: String? = null
        var element18: String? = null
        var element19: String? = null
        var element20: String? = null
        var element21: String? = null
        var element22: String? = null
        var element23: String? = null
        var element24: String? = null
        // Bit mask of the elements that were present in the input
        var seenMask: Int
        // In sequential mode the decoder supplies every element in index order, so no index lookup
        // is needed and every element is read.
        if (compositeDecoder.decodeSequentially()) {
            // Here the decoder hands values out by position, so the calls must stay in index order
            // 0 to 24. Swapping two lines would store each value in the other's local without any
            // error, because every element has the same String type.
            element0 = compositeDecoder.decodeStringElement(serialDesc, 0)
            element1 = compositeDecoder.decodeStringElement(serialDesc, 1)
            element2 = compositeDecoder.decodeStringElement(serialDesc, 2)
            element3 = compositeDecoder.decodeStringElement(serialDesc, 3)
            element4 = compositeDecoder.decodeStringElement(serialDesc, 4)
            element5 = compositeDecoder.decodeStringElement(serialDesc, 5)
            element6 = compositeDecoder.decodeStringElement(serialDesc, 6)
            element7 = compositeDecoder.decodeStringElement(serialDesc, 7)
            element8 = compositeDecoder.decodeStringElement(serialDesc, 8)
            element9 = compositeDecoder.decodeStringElement(serialDesc, 9)
            element10 = compositeDecoder.decodeStringElement(serialDesc, 10)
            element11 = compositeDecoder.decodeStringElement(serialDesc, 11)
            element12 = compositeDecoder.decodeStringElement(serialDesc, 12)
            element13 = compositeDecoder.decodeStringElement(serialDesc, 13)
            element14 = compositeDecoder.decodeStringElement(serialDesc, 14)
            element15 = compositeDecoder.decodeStringElement(serialDesc, 15)
            element16 = compositeDecoder.decodeStringElement(serialDesc, 16)
            element17 = compositeDecoder.decodeStringElement(serialDesc, 17)
            element18 = compositeDecoder.decodeStringElement(serialDesc, 18)
            element19 = compositeDecoder.decodeStringElement(serialDesc, 19)
            element20 = compositeDecoder.decodeStringElement(serialDesc, 20)
            element21 = compositeDecoder.decodeStringElement(serialDesc, 21)
            element22 = compositeDecoder.decodeStringElement(serialDesc, 22)
            element23 = compositeDecoder.decodeStringElement(serialDesc, 23)
            element24 = compositeDecoder.decodeStringElement(serialDesc, 24)
            // 33554431 is 2^25 − 1, so bits 0 to 24 are all set and every element counts as
            // present.
            seenMask = 33554431
        } else {
            // Cleared only by the end marker. A malformed index leaves the loop by exception
            // instead, and a repeated index simply runs its case again.
            var readingElements = true
            // Starts with no bits and gains one for each element read. With input holding only
            // "a", "c" and "y", it ends as 0x1 or 0x4 or 0x1000000, which is 0x1000005, and the
            // other 22 locals stay null.
            var foundMask = 0
            while (readingElements == true) {
                // Elements may arrive in any order. If an index repeats, the later value
                // overwrites the earlier one and its bit stays set.
                var index = compositeDecoder.decodeElementIndex(serialDesc)
                // -1 ends the structure. Any index outside 0 to 24 throws UnknownFieldException.
                when (index) {
                    -1 -> {
                        // Leaving the loop here reads nothing more, so any element not yet seen
                        // keeps its null local and its clear bit.
                        readingElements = false
                    }
                    0 -> {
                        element0 = compositeDecoder.decodeStringElement(serialDesc, 0)
                        // Bit n marks element n. For example, element 4 sets 0x10, which is 1 shl
                        // 4.
                        foundMask = foundMask or 0x1
                    }
                    // Element 1 ("b") sets bit 1, value 0x2. From here to case 24, each case's
                    // constant is double the one before it, so the constant always equals 1 shl
                    // index.
                    1 -> {
                        element1 = compositeDecoder.decodeStringElement(serialDesc, 1)
                        foundMask = foundMask or 0x2
                    }
                    2 -> {
                        element2 = compositeDecoder.decodeStringElement(serialDesc, 2)
                        foundMask = foundMask or 0x4
                    }
                    3 -> {
                        element3 = compositeDecoder.decodeStringElement(serialDesc, 3)
                        foundMask = foundMask or 0x8
                    }
                    4 -> {
                        element4 = compositeDecoder.decodeStringElement(serialDesc, 4)
                        foundMask = foundMask or 0x10
                    }
                    5 -> {
                        element5 = compositeDecoder.decodeStringElement(serialDesc, 5)
                        foundMask = foundMask or 0x20
                    }
                    6 -> {
                        element6 = compositeDecoder.decodeStringElement(serialDesc, 6)
                        foundMask = foundMask or 0x40
                    }
                    7 -> {
                        element7 = compositeDecoder.decodeStringElement(serialDesc, 7)
                        foundMask = foundMask or 0x80
                    }
                    8 -> {
                        element8 = compositeDecoder.decodeStringElement(serialDesc, 8)
                        foundMask = foundMask or 0x100
                    }
                    9 -> {
                        element9 = compositeDecoder.decodeStringElement(serialDesc, 9)
                        foundMask = foundMask or 0x200
                    }
                    10 -> {
                        element10 = compositeDecoder.decodeStringElement(serialDesc, 10)
                        foundMask = foundMask or 0x400
                    }
                    11 -> {
                        element11 = compositeDecoder.decodeStringElement(serialDesc, 11)
                        foundMask = foundMask or 0x800
                    }
                    12 -> {
                        element12 = compositeDecoder.decodeStringElement(serialDesc, 12)
                        foundMask = foundMask or 0x1000
                    }
                    13 -> {
                        element13 = compositeDecoder.decodeStringElement(serialDesc, 13)
                        foundMask = foundMask or 0x2000
                    }
                    14 -> {
                        element14 = compositeDecoder.decodeStringElement(serialDesc, 14)
                        foundMask = foundMask or 0x4000
                    }
                    // Element 15 ("p") sets 0x8000, the top bit of the low 16. The next case moves
                    // into the upper half of the Int.
                    15 -> {
                        element15 = compositeDecoder.decodeStringElement(serialDesc, 15)
                        foundMask = foundMask or 0x8000
                    }
                    16 -> {
                        element16 = compositeDecoder.decodeStringElement(serialDesc, 16)
                        foundMask = foundMask or 0x10000
                    }
                    17 -> {
                        element17 = compositeDecoder.decodeStringElement(serialDesc, 17)
                        foundMask = foundMask or 0x20000
                    }
                    18 -> {
                        element18 = compositeDecoder.decodeStringElement(serialDesc, 18)
                        foundMask = foundMask or 0x40000
                    }
                    19 -> {
                        element19 = compositeDecoder.decodeStringElement(serialDesc, 19)
                        foundMask = foundMask or 0x80000
                    }
                    20 -> {
                        element20 = compositeDecoder.decodeStringElement(serialDesc, 20)
                        foundMask = foundMask or 0x100000
                    }
                    21 -> {
                        element21 = compositeDecoder.decodeStringElement(serialDesc, 21)
                        foundMask = foundMask or 0x200000
                    }
                    22 -> {
                        element22 = compositeDecoder.decodeStringElement(serialDesc, 22)
                        foundMask = foundMask or 0x400000
                    }
                    23 -> {
                        element23 = compositeDecoder.decodeStringElement(serialDesc, 23)
                        foundMask = foundMask or 0x800000
                    }
                    24 -> {
                        element24 = compositeDecoder.decodeStringElement(serialDesc, 24)
                        // 0x1000000 is 1 shl 24, for element 24 ("y"). Once all 25 cases have run
                        // at least once, foundMask equals 33554431, the value the sequential path
                        // assigns, so a complete input gives the same mask on either path.
                        foundMask = foundMask or 0x1000000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
            // The mask is passed on so the payload can tell which elements were absent.
            seenMask = foundMask
        }
        // Called only after every element has been read and before the payload is built.
        compositeDecoder.endStructure(serialDesc)
        // The mask comes first, followed by the elements in index order. The trailing null fills
        // the final constructor parameter.
        return InHouseInfoPayload(
            seenMask,
            element0,
            element1,
            element2,
            element3,
            element4,
            element5,
            element6,
            element7,
            element8,
            element9,
            element10,
            element11,
            element12,
            element13,
            element14,
            element15,
            element16,
            element17,
            element18,
            element19,
            element20,
            element21,
            element22,
            element23,
            element24,
            null
        )
    }

    /**
     * The payload has no type parameters, so the inherited default is kept.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> =
        super.typeParametersSerializers()

    /**
     * Writing goes through the payload's write$Self, which uses the same descriptor indices as
     * decoding.
     */
    override fun serialize(encoder: Encoder, value: InHouseInfoPayload) {
        // The same descriptor object that deserialize uses, so writing and reading share element
        // names and indices.
        val serialDesc = descriptor
        // The structure is opened here. write$Self receives it already open and writes the
        // elements into it.
        val compositeEncoder: CompositeEncoder = encoder.beginStructure(serialDesc)
        // Which of the 25 elements are written, and how, is decided inside write$Self and not in
        // this serializer.
        InHouseInfoPayload.`write$Self`(value, compositeEncoder, serialDesc)
        // Must come after write$Self so that every element lands inside the structure. Without it,
        // a format such as JSON would leave the object unclosed.
        compositeEncoder.endStructure(serialDesc)
    }
}
