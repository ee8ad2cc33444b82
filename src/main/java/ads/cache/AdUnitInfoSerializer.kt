/*
 * Converts AdUnitInfo to and from a structure of 76 optional elements that are addressed by index.
 * The descriptor fixes each element's name and index, and childSerializers gives each index its
 * serializer. deserialize repeats that same layout in its own decode calls. deserialize fills one
 * local per element, starting from placeholders, and records which indexes arrived in three Int
 * bit masks. It then closes the structure and passes the masks, the 76 values and a trailing null
 * to the AdUnitInfo constructor. serialize opens the same descriptor and hands the writing to
 * AdUnitInfo.write$Self, so a change to any one of these layouts must be made in all of them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SspConfig

/**
 * This object reads and writes AdUnitInfo through the kotlinx.serialization internal API
 * (GeneratedSerializer, PluginGeneratedSerialDescriptor), so the opt-in is required. Those
 * internal APIs carry no stability promise across library releases.
 */
@OptIn(InternalSerializationApi::class)
object AdUnitInfoSerializer : GeneratedSerializer<AdUnitInfo> {
    /**
     * The descriptor lists 76 elements. That count must equal the number of addElement calls and
     * the number of childSerializers entries. Each name's index is its position in this list, and
     * that index is what decodeElementIndex returns and what the presence masks use. Every element
     * is marked optional (true), so input missing any key still decodes, leaving that field's
     * placeholder and its mask bit clear. Renaming or reordering entries stops data written under
     * the old layout from reading back correctly.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.g2", this, 76).apply {
            // Index 0 is the first of five String elements, indexes 0 to 4. Input keyed "a" makes
            // decodeElementIndex return 0.
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
            addElement("d", true)
            addElement("e", true)
            // Indexes 5 and 6 ("f" and "g") are the first two Double elements.
            addElement("f", true)
            addElement("g", true)
            // Index 7 is the only element whose serializer comes from ResultFactory.create. Its
            // decoded value is later cast to AdUnitCollection<String>?.
            addElement("h", true)
            // Index 8 is a list of Int, read through CopyOnWriteListSerializer.
            addElement("i", true)
            addElement("j", true)
            addElement("k", true)
            addElement("l", true)
            addElement("m", true)
            addElement("n", true)
            addElement("o", true)
            addElement("p", true)
            addElement("q", true)
            addElement("r", true)
            addElement("s", true)
            // Index 16 is the list of SspConfig entries, read with
            // CopyOnWriteListSerializer(SspConfigSerializer).
            addElement("t", true)
            addElement("u", true)
            // Indexes 20 and 22 ("u" and "w") are Booleans set among Int neighbours.
            addElement("v", true)
            addElement("w", true)
            // Index 23 is a String and the last single-letter name.
            addElement("x", true)
            // The names are not a contiguous letter run: element 24 is "z" and lands in localVarZ.
            // Match elements by index, not by letter.
            addElement("z", true)
            addElement("aa", true)
            addElement("ab", true)
            addElement("ac", true)
            addElement("ad", true)
            addElement("ae", true)
            addElement("af", true)
            addElement("ag", true)
            addElement("ah", true)
            addElement("ai", true)
            addElement("aj", true)
            addElement("ak", true)
            // Indexes 36 and 37 ("al" and "am") are lists, of Int and of Double respectively.
            addElement("al", true)
            addElement("am", true)
            addElement("an", true)
            addElement("ao", true)
            // Index 40 is the only Long element; in deserialize it is held in localVarAQ.
            addElement("aq", true)
            // Index 41 comes straight after 40 even though the names skip "ar" and "as".
            addElement("at", true)
            addElement("au", true)
            addElement("av", true)
            addElement("aw", true)
            addElement("ax", true)
            addElement("ay", true)
            // Index 47 is the last of the four Ints at 44 to 47, just before the Double block.
            addElement("az", true)
            // Indexes 48 to 55 are Doubles, except index 54 ("bg"), which is a Boolean.
            addElement("ba", true)
            addElement("bb", true)
            addElement("bc", true)
            addElement("bd", true)
            addElement("be", true)
            addElement("bf", true)
            addElement("bg", true)
            addElement("bh", true)
            // Index 56 is the first of 17 String elements that run through "cc" at index 72.
            addElement("bi", true)
            addElement("bj", true)
            addElement("bk", true)
            addElement("bl", true)
            addElement("bm", true)
            addElement("bn", true)
            addElement("bo", true)
            addElement("bp", true)
            addElement("bq", true)
            addElement("br", true)
            addElement("bs", true)
            addElement("bt", true)
            addElement("bu", true)
            addElement("bv", true)
            addElement("bw", true)
            // Index 71 is the last "b" name; in the non-sequential branch it sets bit 7 of the
            // third mask.
            addElement("bx", true)
            // Element 72 is "cc". The indexes continue from 71 with no gap, whatever the names.
            addElement("cc", true)
            // Indexes 73 to 75 ("cd", "ce", "cf") are the three closing Booleans.
            addElement("cd", true)
            addElement("ce", true)
            // "cf" is element 75, the 76th element. The count given to
            // PluginGeneratedSerialDescriptor has to be raised with any element added after it.
            addElement("cf", true)
        }

    /**
     * Entry i serializes descriptor element i. The order and types here must line up with the
     * descriptor above and with the decode calls in deserialize. Index 40 is the only Long, and it
     * is read with decodeLongElement.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // deserialize never calls this method; it builds its own serializer instances at each
        // index. A type change here therefore also needs the matching decode call changed in both
        // branches of deserialize. Indexes 7, 8, 16, 36 and 37 are the only ones that are not
        // plain primitive or String serializers.
        return arrayOf(
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            Double.serializer(),
            Double.serializer(),
            ResultFactory.create(String.serializer(), "typeSerial0", String.serializer()),
            CopyOnWriteListSerializer(Int.serializer()),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            String.serializer(),
            Int.serializer(),
            Int.serializer(),
            CopyOnWriteListSerializer(SspConfigSerializer),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Boolean.serializer(),
            Int.serializer(),
            Boolean.serializer(),
            String.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            String.serializer(),
            Int.serializer(),
            String.serializer(),
            Int.serializer(),
            String.serializer(),
            Int.serializer(),
            CopyOnWriteListSerializer(Int.serializer()),
            CopyOnWriteListSerializer(Double.serializer()),
            String.serializer(),
            Int.serializer(),
            Long.serializer(),
            Int.serializer(),
            Int.serializer(),
            String.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Int.serializer(),
            Double.serializer(),
            Double.serializer(),
            Double.serializer(),
            Double.serializer(),
            Double.serializer(),
            Double.serializer(),
            Boolean.serializer(),
            Double.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            String.serializer(),
            Boolean.serializer(),
            Boolean.serializer(),
            Boolean.serializer()
        )
    }

    /**
     * Decoding takes one of two branches, chosen by the decoder. Both fill the same locals and set
     * presence bits, so the constructor call at the end is shared. Any exception thrown while
     * reading leaves the structure unclosed and produces no AdUnitInfo.
     */
    override fun deserialize(decoder: Decoder): AdUnitInfo {
        // These are placeholder values for elements absent from the input. The masks, not these
        // values, record which elements were actually read, so an empty string, zero or false here
        // does not mean the input carried it.
        var localVarA: String = ""
        var localVarB: String = ""
        var localVarC: String = ""
        var localVarD: String = ""
        var localVarE: String = ""
        // Elements 5 and 6 default to 0.0 when absent; only bits 5 and 6 of the first mask show
        // whether they came in.
        var localVarF: Double = 0.0
        var localVarG: Double = 0.0
        // Elements read through decodeSerializableElement are held as Any? and cast at
        // construction. Each one keeps its previous value between repeated keys in the loop.
        var localVarH: Any? = null
        // Element 8 stays null if it never arrives. It is passed on as AdUnitCollection<Int>?, so
        // null reaches the constructor as is.
        var localVarI: Any? = null
        var localVarJ: Int = 0
        var localVarK: Int = 0
        var localVarL: Int = 0
        var localVarM: Int = 0
        var localVarN: String = ""
        var localVarO: Int = 0
        var localVarP: Int = 0
        // Element 16 holds the decoded SspConfig list, or null when the key is absent.
        var localVarQ: Any? = null
        var localVarR: Int = 0
        var localVarS: Int = 0
        var localVarT: Int = 0
        var localVarU: Boolean = false
        var localVarV: Int = 0
        var localVarW: Boolean = false
        var localVarX: String = ""
        // There is no localVarY; element 24 goes straight into this variable.
        var localVarZ: Int = 0
        var localVarAA: Int = 0
        var localVarAB: Int = 0
        var localVarAC: Int = 0
        var localVarAD: Int = 0
        var localVarAE: Int = 0
        var localVarAF: String = ""
        var localVarAG: Int = 0
        var localVarAH: String = ""
        var localVarAI: Int = 0
        var localVarAJ: String = ""
        var localVarAK: Int = 0
        // Elements 36 and 37 are kept untyped until the constructor call casts them to
        // AdUnitCollection of Int and of Double.
        var localVarAL: Any? = null
        var localVarAM: Any? = null
        var localVarAN: String = ""
        var localVarAO: Int = 0
        // This is the only Long local. It belongs to element 40 and defaults to 0L.
        var localVarAQ: Long = 0L
        var localVarAT: Int = 0
        var localVarAU: Int = 0
        var localVarAV: String = ""
        var localVarAW: Int = 0
        var localVarAX: Int = 0
        var localVarAY: Int = 0
        var localVarAZ: Int = 0
        var localVarBA: Double = 0.0
        var localVarBB: Double = 0.0
        var localVarBC: Double = 0.0
        var localVarBD: Double = 0.0
        var localVarBE: Double = 0.0
        var localVarBF: Double = 0.0
        // Element 54 is the one Boolean inside the run of Doubles.
        var localVarBG: Boolean = false
        var localVarBH: Double = 0.0
        var localVarBI: String = ""
        var localVarBJ: String = ""
        var localVarBK: String = ""
        var localVarBL: String = ""
        var localVarBM: String = ""
        var localVarBN: String = ""
        var localVarBO: String = ""
        var localVarBP: String = ""
        var localVarBQ: String = ""
        var localVarBR: String = ""
        var localVarBS: String = ""
        var localVarBT: String = ""
        var localVarBU: String = ""
        var localVarBV: String = ""
        var localVarBW: String = ""
        var localVarBX: String = ""
        // Element 72 is a String and takes the first bit above the "b" names in the third mask,
        // bit 8.
        var localVarCC: String = ""
        var localVarCD: Boolean = false
        var localVarCE: Boolean = false
        // Element 75 is the last value; its presence is bit 11 of localInput3.
        var localVarCF: Boolean = false
        // Bit masks of the decoded elements: 0-31, 32-63 and 64-75
        var localInput3 = 0
        // localInput1 holds the bits for elements 0 to 31 and localInput2 holds those for 32 to
        // 63. localInput3, declared before them, is the word for 64 to 75.
        var localInput1 = 0
        var localInput2 = 0
        // The descriptor is read once into a local, so the same instance serves beginStructure,
        // every element read and endStructure.
        val localDesc: SerialDescriptor = descriptor
        // Every element read and the final endStructure must go through this returned decoder, not
        // through the outer decoder.
        val localInput: CompositeDecoder = decoder.beginStructure(localDesc)
        // A format may declare that every element comes in index order and none is missing. Each
        // element is then read at its fixed index with no index lookup, which is correct only
        // while these calls match the descriptor order exactly.
        if (localInput.decodeSequentially()) {
            // Each read in this branch uses the same decode call and index as the matching case in
            // the loop below.
            localVarA = localInput.decodeStringElement(localDesc, 0)
            localVarB = localInput.decodeStringElement(localDesc, 1)
            localVarC = localInput.decodeStringElement(localDesc, 2)
            localVarD = localInput.decodeStringElement(localDesc, 3)
            localVarE = localInput.decodeStringElement(localDesc, 4)
            localVarF = localInput.decodeDoubleElement(localDesc, 5)
            localVarG = localInput.decodeDoubleElement(localDesc, 6)
            // In sequential mode each element is read exactly once, so no previous value is
            // passed.
            localVarH = localInput.decodeSerializableElement(
                localDesc, 7, ResultFactory.create(String.serializer(), "typeSerial0", String.serializer()), null
            )
            // Element 8 is read with a fresh CopyOnWriteListSerializer built here, not with the
            // instance from childSerializers.
            localVarI = localInput.decodeSerializableElement(
                localDesc, 8, CopyOnWriteListSerializer(Int.serializer()), null
            )
            localVarJ = localInput.decodeIntElement(localDesc, 9)
            localVarK = localInput.decodeIntElement(localDesc, 10)
            localVarL = localInput.decodeIntElement(localDesc, 11)
            localVarM = localInput.decodeIntElement(localDesc, 12)
            localVarN = localInput.decodeStringElement(localDesc, 13)
            localVarO = localInput.decodeIntElement(localDesc, 14)
            localVarP = localInput.decodeIntElement(localDesc, 15)
            // The SspConfig list is read at fixed index 16, after the two Ints at 14 and 15.
            localVarQ = localInput.decodeSerializableElement(
                localDesc, 16, CopyOnWriteListSerializer(SspConfigSerializer), null
            )
            localVarR = localInput.decodeIntElement(localDesc, 17)
            localVarS = localInput.decodeIntElement(localDesc, 18)
            localVarT = localInput.decodeIntElement(localDesc, 19)
            // Element 20 is read as a Boolean. A decodeIntElement here would not match the Boolean
            // serializer declared at index 20.
            localVarU = localInput.decodeBooleanElement(localDesc, 20)
            localVarV = localInput.decodeIntElement(localDesc, 21)
            localVarW = localInput.decodeBooleanElement(localDesc, 22)
            localVarX = localInput.decodeStringElement(localDesc, 23)
            localVarZ = localInput.decodeIntElement(localDesc, 24)
            localVarAA = localInput.decodeIntElement(localDesc, 25)
            localVarAB = localInput.decodeIntElement(localDesc, 26)
            localVarAC = localInput.decodeIntElement(localDesc, 27)
            localVarAD = localInput.decodeIntElement(localDesc, 28)
            localVarAE = localInput.decodeIntElement(localDesc, 29)
            localVarAF = localInput.decodeStringElement(localDesc, 30)
            localVarAG = localInput.decodeIntElement(localDesc, 31)
            localVarAH = localInput.decodeStringElement(localDesc, 32)
            localVarAI = localInput.decodeIntElement(localDesc, 33)
            localVarAJ = localInput.decodeStringElement(localDesc, 34)
            localVarAK = localInput.decodeIntElement(localDesc, 35)
            // Elements 36 and 37 are read back to back as two lists with different element types.
            localVarAL = localInput.decodeSerializableElement(
                localDesc, 36, CopyOnWriteListSerializer(Int.serializer()), null
            )
            localVarAM = localInput.decodeSerializableElement(
                localDesc, 37, CopyOnWriteListSerializer(Double.serializer()), null
            )
            localVarAN = localInput.decodeStringElement(localDesc, 38)
            localVarAO = localInput.decodeIntElement(localDesc, 39)
            // Element 40 is a Long, unlike its Int neighbours. Reading it with decodeIntElement
            // would not match the Long serializer declared for index 40.
            localVarAQ = localInput.decodeLongElement(localDesc, 40)
            localVarAT = localInput.decodeIntElement(localDesc, 41)
            localVarAU = localInput.decodeIntElement(localDesc, 42)
            localVarAV = localInput.decodeStringElement(localDesc, 43)
            localVarAW = localInput.decodeIntElement(localDesc, 44)
            localVarAX = localInput.decodeIntElement(localDesc, 45)
            localVarAY = localInput.decodeIntElement(localDesc, 46)
            localVarAZ = localInput.decodeIntElement(localDesc, 47)
            // Indexes 48 to 53 are six Doubles in a row, followed by the Boolean at 54.
            localVarBA = localInput.decodeDoubleElement(localDesc, 48)
            localVarBB = localInput.decodeDoubleElement(localDesc, 49)
            localVarBC = localInput.decodeDoubleElement(localDesc, 50)
            localVarBD = localInput.decodeDoubleElement(localDesc, 51)
            localVarBE = localInput.decodeDoubleElement(localDesc, 52)
            localVarBF = localInput.decodeDoubleElement(localDesc, 53)
            // The Boolean at 54 sits between Doubles, so a plain run of decodeDoubleElement calls
            // from 48 to 55 would misread it.
            localVarBG = localInput.decodeBooleanElement(localDesc, 54)
            localVarBH = localInput.decodeDoubleElement(localDesc, 55)
            // This starts the block of 17 String reads, indexes 56 to 72.
            localVarBI = localInput.decodeStringElement(localDesc, 56)
            localVarBJ = localInput.decodeStringElement(localDesc, 57)
            localVarBK = localInput.decodeStringElement(localDesc, 58)
            localVarBL = localInput.decodeStringElement(localDesc, 59)
            localVarBM = localInput.decodeStringElement(localDesc, 60)
            localVarBN = localInput.decodeStringElement(localDesc, 61)
            localVarBO = localInput.decodeStringElement(localDesc, 62)
            localVarBP = localInput.decodeStringElement(localDesc, 63)
            localVarBQ = localInput.decodeStringElement(localDesc, 64)
            localVarBR = localInput.decodeStringElement(localDesc, 65)
            localVarBS = localInput.decodeStringElement(localDesc, 66)
            localVarBT = localInput.decodeStringElement(localDesc, 67)
            localVarBU = localInput.decodeStringElement(localDesc, 68)
            localVarBV = localInput.decodeStringElement(localDesc, 69)
            localVarBW = localInput.decodeStringElement(localDesc, 70)
            localVarBX = localInput.decodeStringElement(localDesc, 71)
            // Index 72 ("cc") follows 71 directly, so its read keeps the running order.
            localVarCC = localInput.decodeStringElement(localDesc, 72)
            // The last three reads, indexes 73 to 75, are Booleans.
            localVarCD = localInput.decodeBooleanElement(localDesc, 73)
            localVarCE = localInput.decodeBooleanElement(localDesc, 74)
            localVarCF = localInput.decodeBooleanElement(localDesc, 75)
            // -1 has all 32 bits set, which marks elements 0 through 31 as present in the first
            // word.
            localInput1 = -1
            // The second word also gets all 32 bits, for elements 32 through 63.
            localInput2 = -1
            // In sequential mode every element is read, so all three masks are marked full. -1
            // sets all 32 bits of the first two words, and 4095 is 2^12 - 1, the 12 bits for
            // elements 64 through 75. If an element is added past 75, this constant must grow with
            // it; 13 elements would need 8191.
            localInput3 = 4095
        } else {
            // The loop ends only through the -1 branch or a thrown exception; every other branch
            // reads one value and sets one bit.
            while (true) {
                // This returns the descriptor index of the next element, not its position in the
                // input. Elements may arrive in any order, and any of them may be absent.
                val localInputElementIndex: Int = localInput.decodeElementIndex(localDesc)
                // -1 is CompositeDecoder.DECODE_DONE and ends the loop. Any index outside 0..75
                // throws UnknownFieldException.
                when (localInputElementIndex) {
                    -1 -> break
                    // Each case reads with the call that matches its childSerializers entry, then
                    // ORs in one bit of the word that covers its index range.
                    0 -> {
                        localVarA = localInput.decodeStringElement(localDesc, 0)
                        // Bits accumulate across cases. For example, if elements 0, 2 and 5
                        // arrive, localInput1 becomes 1 or 4 or 32 = 37, whatever the order they
                        // came in.
                        localInput1 = localInput1 or (1 shl 0)
                    }

                    1 -> {
                        localVarB = localInput.decodeStringElement(localDesc, 1)
                        localInput1 = localInput1 or (1 shl 1)
                    }

                    2 -> {
                        localVarC = localInput.decodeStringElement(localDesc, 2)
                        localInput1 = localInput1 or (1 shl 2)
                    }

                    3 -> {
                        localVarD = localInput.decodeStringElement(localDesc, 3)
                        localInput1 = localInput1 or (1 shl 3)
                    }

                    4 -> {
                        localVarE = localInput.decodeStringElement(localDesc, 4)
                        localInput1 = localInput1 or (1 shl 4)
                    }

                    // A repeated primitive key overwrites the value; the bit is already set, so
                    // the mask does not change.
                    5 -> {
                        localVarF = localInput.decodeDoubleElement(localDesc, 5)
                        localInput1 = localInput1 or (1 shl 5)
                    }

                    6 -> {
                        localVarG = localInput.decodeDoubleElement(localDesc, 6)
                        localInput1 = localInput1 or (1 shl 6)
                    }

                    7 -> {
                        // The value read so far goes in as the previous value, so a format that
                        // meets the same key twice can merge into or replace it. On first sight it
                        // is still null.
                        localVarH = localInput.decodeSerializableElement(
                            localDesc,
                            7,
                            ResultFactory.create(String.serializer(), "typeSerial0", String.serializer()),
                            localVarH
                        )
                        // Bit 7 is set even if the serializer returns null, so a set bit means the
                        // key was read, not that the value is non-null.
                        localInput1 = localInput1 or (1 shl 7)
                    }

                    // The list read so far is passed as the previous value, just as for element 7.
                    8 -> {
                        localVarI = localInput.decodeSerializableElement(
                            localDesc,
                            8,
                            CopyOnWriteListSerializer(Int.serializer()),
                            localVarI
                        )
                        // Bit 8 of the first word records element 8, the Int list.
                        localInput1 = localInput1 or (1 shl 8)
                    }

                    9 -> {
                        localVarJ = localInput.decodeIntElement(localDesc, 9)
                        localInput1 = localInput1 or (1 shl 9)
                    }

                    10 -> {
                        localVarK = localInput.decodeIntElement(localDesc, 10)
                        localInput1 = localInput1 or (1 shl 10)
                    }

                    11 -> {
                        localVarL = localInput.decodeIntElement(localDesc, 11)
                        localInput1 = localInput1 or (1 shl 11)
                    }

                    12 -> {
                        localVarM = localInput.decodeIntElement(localDesc, 12)
                        localInput1 = localInput1 or (1 shl 12)
                    }

                    13 -> {
                        localVarN = localInput.decodeStringElement(localDesc, 13)
                        localInput1 = localInput1 or (1 shl 13)
                    }

                    14 -> {
                        localVarO = localInput.decodeIntElement(localDesc, 14)
                        localInput1 = localInput1 or (1 shl 14)
                    }

                    15 -> {
                        localVarP = localInput.decodeIntElement(localDesc, 15)
                        localInput1 = localInput1 or (1 shl 15)
                    }

                    // The SspConfig list also takes its previous value, so a repeated key is
                    // handled by that serializer.
                    16 -> {
                        localVarQ = localInput.decodeSerializableElement(
                            localDesc,
                            16,
                            CopyOnWriteListSerializer(SspConfigSerializer),
                            localVarQ
                        )
                        localInput1 = localInput1 or (1 shl 16)
                    }

                    17 -> {
                        localVarR = localInput.decodeIntElement(localDesc, 17)
                        localInput1 = localInput1 or (1 shl 17)
                    }

                    18 -> {
                        localVarS = localInput.decodeIntElement(localDesc, 18)
                        localInput1 = localInput1 or (1 shl 18)
                    }

                    19 -> {
                        localVarT = localInput.decodeIntElement(localDesc, 19)
                        localInput1 = localInput1 or (1 shl 19)
                    }

                    // Element 20 is read as a Boolean and sets bit 20, which is 1048576.
                    20 -> {
                        localVarU = localInput.decodeBooleanElement(localDesc, 20)
                        localInput1 = localInput1 or (1 shl 20)
                    }

                    21 -> {
                        localVarV = localInput.decodeIntElement(localDesc, 21)
                        localInput1 = localInput1 or (1 shl 21)
                    }

                    22 -> {
                        localVarW = localInput.decodeBooleanElement(localDesc, 22)
                        localInput1 = localInput1 or (1 shl 22)
                    }

                    23 -> {
                        localVarX = localInput.decodeStringElement(localDesc, 23)
                        localInput1 = localInput1 or (1 shl 23)
                    }

                    // Element 24 fills localVarZ and sets bit 24.
                    24 -> {
                        localVarZ = localInput.decodeIntElement(localDesc, 24)
                        // Up to index 31 the bit number equals the element index.
                        localInput1 = localInput1 or (1 shl 24)
                    }

                    25 -> {
                        localVarAA = localInput.decodeIntElement(localDesc, 25)
                        localInput1 = localInput1 or (1 shl 25)
                    }

                    26 -> {
                        localVarAB = localInput.decodeIntElement(localDesc, 26)
                        localInput1 = localInput1 or (1 shl 26)
                    }

                    27 -> {
                        localVarAC = localInput.decodeIntElement(localDesc, 27)
                        localInput1 = localInput1 or (1 shl 27)
                    }

                    28 -> {
                        localVarAD = localInput.decodeIntElement(localDesc, 28)
                        localInput1 = localInput1 or (1 shl 28)
                    }

                    29 -> {
                        localVarAE = localInput.decodeIntElement(localDesc, 29)
                        localInput1 = localInput1 or (1 shl 29)
                    }

                    30 -> {
                        localVarAF = localInput.decodeStringElement(localDesc, 30)
                        localInput1 = localInput1 or (1 shl 30)
                    }

                    31 -> {
                        localVarAG = localInput.decodeIntElement(localDesc, 31)
                        // Shifting 1 by 31 sets the sign bit, so once element 31 is seen the first
                        // mask is negative; that bit alone is Int.MIN_VALUE, -2147483648. Test
                        // individual bits, never the sign or size of the mask.
                        localInput1 = localInput1 or (1 shl 31)
                    }

                    32 -> {
                        localVarAH = localInput.decodeStringElement(localDesc, 32)
                        // Element 32 starts the second word at bit 0. Element n sets bit n - 32
                        // here, so element 40 sets bit 8.
                        localInput2 = localInput2 or (1 shl 0)
                    }

                    // In the second word, element 33 sets bit 1; subtract 32 to get the bit.
                    33 -> {
                        localVarAI = localInput.decodeIntElement(localDesc, 33)
                        localInput2 = localInput2 or (1 shl 1)
                    }

                    34 -> {
                        localVarAJ = localInput.decodeStringElement(localDesc, 34)
                        localInput2 = localInput2 or (1 shl 2)
                    }

                    35 -> {
                        localVarAK = localInput.decodeIntElement(localDesc, 35)
                        localInput2 = localInput2 or (1 shl 3)
                    }

                    // Element 36 passes its previous value too; it sets bit 4 of the second word.
                    36 -> {
                        localVarAL = localInput.decodeSerializableElement(
                            localDesc,
                            36,
                            CopyOnWriteListSerializer(Int.serializer()),
                            localVarAL
                        )
                        localInput2 = localInput2 or (1 shl 4)
                    }

                    37 -> {
                        localVarAM = localInput.decodeSerializableElement(
                            localDesc,
                            37,
                            CopyOnWriteListSerializer(Double.serializer()),
                            localVarAM
                        )
                        localInput2 = localInput2 or (1 shl 5)
                    }

                    38 -> {
                        localVarAN = localInput.decodeStringElement(localDesc, 38)
                        localInput2 = localInput2 or (1 shl 6)
                    }

                    39 -> {
                        localVarAO = localInput.decodeIntElement(localDesc, 39)
                        localInput2 = localInput2 or (1 shl 7)
                    }

                    // Element 40 is the only case that calls decodeLongElement.
                    40 -> {
                        localVarAQ = localInput.decodeLongElement(localDesc, 40)
                        // Bit 8 of the second word is 256, so localInput2 and 256 is nonzero
                        // exactly when element 40 was read.
                        localInput2 = localInput2 or (1 shl 8)
                    }

                    41 -> {
                        localVarAT = localInput.decodeIntElement(localDesc, 41)
                        localInput2 = localInput2 or (1 shl 9)
                    }

                    42 -> {
                        localVarAU = localInput.decodeIntElement(localDesc, 42)
                        localInput2 = localInput2 or (1 shl 10)
                    }

                    43 -> {
                        localVarAV = localInput.decodeStringElement(localDesc, 43)
                        localInput2 = localInput2 or (1 shl 11)
                    }

                    44 -> {
                        localVarAW = localInput.decodeIntElement(localDesc, 44)
                        localInput2 = localInput2 or (1 shl 12)
                    }

                    45 -> {
                        localVarAX = localInput.decodeIntElement(localDesc, 45)
                        localInput2 = localInput2 or (1 shl 13)
                    }

                    46 -> {
                        localVarAY = localInput.decodeIntElement(localDesc, 46)
                        localInput2 = localInput2 or (1 shl 14)
                    }

                    47 -> {
                        localVarAZ = localInput.decodeIntElement(localDesc, 47)
                        localInput2 = localInput2 or (1 shl 15)
                    }

                    48 -> {
                        localVarBA = localInput.decodeDoubleElement(localDesc, 48)
                        localInput2 = localInput2 or (1 shl 16)
                    }

                    49 -> {
                        localVarBB = localInput.decodeDoubleElement(localDesc, 49)
                        localInput2 = localInput2 or (1 shl 17)
                    }

                    50 -> {
                        localVarBC = localInput.decodeDoubleElement(localDesc, 50)
                        localInput2 = localInput2 or (1 shl 18)
                    }

                    51 -> {
                        localVarBD = localInput.decodeDoubleElement(localDesc, 51)
                        localInput2 = localInput2 or (1 shl 19)
                    }

                    52 -> {
                        localVarBE = localInput.decodeDoubleElement(localDesc, 52)
                        localInput2 = localInput2 or (1 shl 20)
                    }

                    53 -> {
                        localVarBF = localInput.decodeDoubleElement(localDesc, 53)
                        localInput2 = localInput2 or (1 shl 21)
                    }

                    // Element 54 sets bit 22 of the second word, which is 4194304.
                    54 -> {
                        localVarBG = localInput.decodeBooleanElement(localDesc, 54)
                        localInput2 = localInput2 or (1 shl 22)
                    }

                    55 -> {
                        localVarBH = localInput.decodeDoubleElement(localDesc, 55)
                        localInput2 = localInput2 or (1 shl 23)
                    }

                    56 -> {
                        localVarBI = localInput.decodeStringElement(localDesc, 56)
                        localInput2 = localInput2 or (1 shl 24)
                    }

                    57 -> {
                        localVarBJ = localInput.decodeStringElement(localDesc, 57)
                        localInput2 = localInput2 or (1 shl 25)
                    }

                    58 -> {
                        localVarBK = localInput.decodeStringElement(localDesc, 58)
                        localInput2 = localInput2 or (1 shl 26)
                    }

                    59 -> {
                        localVarBL = localInput.decodeStringElement(localDesc, 59)
                        localInput2 = localInput2 or (1 shl 27)
                    }

                    60 -> {
                        localVarBM = localInput.decodeStringElement(localDesc, 60)
                        localInput2 = localInput2 or (1 shl 28)
                    }

                    61 -> {
                        localVarBN = localInput.decodeStringElement(localDesc, 61)
                        localInput2 = localInput2 or (1 shl 29)
                    }

                    62 -> {
                        localVarBO = localInput.decodeStringElement(localDesc, 62)
                        localInput2 = localInput2 or (1 shl 30)
                    }

                    // Element 63 sets bit 31 of the second word. That is the sign bit, so the
                    // remark about element 31 applies to localInput2 as well.
                    63 -> {
                        localVarBP = localInput.decodeStringElement(localDesc, 63)
                        // After element 63, localInput2 is negative whenever that key was present.
                        localInput2 = localInput2 or (1 shl 31)
                    }

                    64 -> {
                        localVarBQ = localInput.decodeStringElement(localDesc, 64)
                        // Element 64 starts the third word. Element n sets bit n - 64, so element
                        // 75 sets bit 11, the top bit of 4095.
                        localInput3 = localInput3 or (1 shl 0)
                    }

                    65 -> {
                        localVarBR = localInput.decodeStringElement(localDesc, 65)
                        localInput3 = localInput3 or (1 shl 1)
                    }

                    66 -> {
                        localVarBS = localInput.decodeStringElement(localDesc, 66)
                        localInput3 = localInput3 or (1 shl 2)
                    }

                    67 -> {
                        localVarBT = localInput.decodeStringElement(localDesc, 67)
                        localInput3 = localInput3 or (1 shl 3)
                    }

                    68 -> {
                        localVarBU = localInput.decodeStringElement(localDesc, 68)
                        localInput3 = localInput3 or (1 shl 4)
                    }

                    69 -> {
                        localVarBV = localInput.decodeStringElement(localDesc, 69)
                        localInput3 = localInput3 or (1 shl 5)
                    }

                    70 -> {
                        localVarBW = localInput.decodeStringElement(localDesc, 70)
                        localInput3 = localInput3 or (1 shl 6)
                    }

                    71 -> {
                        localVarBX = localInput.decodeStringElement(localDesc, 71)
                        localInput3 = localInput3 or (1 shl 7)
                    }

                    // Element 72 sets bit 8 of the third word, which is 256.
                    72 -> {
                        localVarCC = localInput.decodeStringElement(localDesc, 72)
                        localInput3 = localInput3 or (1 shl 8)
                    }

                    73 -> {
                        localVarCD = localInput.decodeBooleanElement(localDesc, 73)
                        localInput3 = localInput3 or (1 shl 9)
                    }

                    74 -> {
                        localVarCE = localInput.decodeBooleanElement(localDesc, 74)
                        localInput3 = localInput3 or (1 shl 10)
                    }

                    // Element 75 sets bit 11, which is 2048. If all of 64 to 75 arrive,
                    // localInput3 reaches 4095, the same value the sequential branch assigns.
                    75 -> {
                        localVarCF = localInput.decodeBooleanElement(localDesc, 75)
                        // The mask is complete only once DECODE_DONE arrives. Construction happens
                        // only after the loop, so an exception leaves no partial AdUnitInfo.
                        localInput3 = localInput3 or (1 shl 11)
                    }

                    else -> throw UnknownFieldException(localInputElementIndex)
                }
            }
        }
        // endStructure runs in both modes, before construction, so the decoder finishes consuming
        // this structure. Skipping it would leave the input positioned inside this object for
        // whatever reads next.
        localInput.endStructure(localDesc)
        // The three masks go first, in word order 0-31, 32-63, 64-75, then the 76 values in
        // element index order, then a trailing null. Arguments are positional and many neighbours
        // share a type, so swapping two adjacent Ints or Strings would still compile and silently
        // misassign fields.
        return AdUnitInfo(
            localInput1,
            localInput2,
            localInput3,
            localVarA,
            localVarB,
            localVarC,
            localVarD,
            localVarE,
            localVarF,
            localVarG,
            localVarH as AdUnitCollection<String>?,
            localVarI as AdUnitCollection<Int>?,
            localVarJ,
            localVarK,
            localVarL,
            localVarM,
            localVarN,
            localVarO,
            localVarP,
            localVarQ as AdUnitCollection<SspConfig>?,
            localVarR,
            localVarS,
            localVarT,
            localVarU,
            localVarV,
            localVarW,
            localVarX,
            localVarZ,
            localVarAA,
            localVarAB,
            localVarAC,
            localVarAD,
            localVarAE,
            localVarAF,
            localVarAG,
            localVarAH,
            localVarAI,
            localVarAJ,
            localVarAK,
            localVarAL as AdUnitCollection<Int>?,
            localVarAM as AdUnitCollection<Double>?,
            localVarAN,
            localVarAO,
            localVarAQ,
            localVarAT,
            localVarAU,
            localVarAV,
            localVarAW,
            localVarAX,
            localVarAY,
            localVarAZ,
            localVarBA,
            localVarBB,
            localVarBC,
            localVarBD,
            localVarBE,
            localVarBF,
            localVarBG,
            localVarBH,
            localVarBI,
            localVarBJ,
            localVarBK,
            localVarBL,
            localVarBM,
            localVarBN,
            localVarBO,
            localVarBP,
            localVarBQ,
            localVarBR,
            localVarBS,
            localVarBT,
            localVarBU,
            localVarBV,
            localVarBW,
            localVarBX,
            localVarCC,
            localVarCD,
            localVarCE,
            localVarCF,
            null,
        )
    }

    /**
     * Writing each element is delegated to AdUnitInfo.write$Self. It runs between beginStructure
     * and endStructure on this same descriptor, so the written element indexes and names are the
     * ones deserialize reads back.
     */
    override fun serialize(encoder: Encoder, value: AdUnitInfo) {
        // The same descriptor object that deserialize reads from is used here, so both sides share
        // one index layout.
        val localDesc: SerialDescriptor = descriptor
        // Values go through the returned localOutput, not through encoder, for the whole
        // structure.
        val localOutput: CompositeEncoder = encoder.beginStructure(localDesc)
        // The descriptor is passed along, so write$Self writes elements under the indexes declared
        // above.
        AdUnitInfo.`write$Self`(value, localOutput, localDesc)
        // endStructure closes this object; without it, output that follows would be written inside
        // this structure.
        localOutput.endStructure(localDesc)
    }
}
