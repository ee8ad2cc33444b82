/*
 * Converts BidderInfo to and from an eight-element structure for kotlinx.serialization, mixing
 * String, Long and Double elements keyed "a", "d", "e", "f", "g", "i", "j" and "k". Decoding fills
 * typed locals that start at zero or null, records each element read as one bit of an 8-bit mask,
 * and passes the mask and values to the BidderInfo constructor. Encoding delegates element output
 * to BidderInfo.write$Self between beginStructure and endStructure. The descriptor,
 * childSerializers and both decode branches must stay aligned, because the element index selects
 * both the key and the decode call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.BidderInfo

object BidderInfoSerializer : GeneratedSerializer<BidderInfo> {
    /**
     * Each element is optional, and the keys skip letters, so key "j" is index 6 and "k" is index
     * 7; the indices, not the letters, line up with the decode branches below.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h6", BidderInfoSerializer, 8).apply {
        addElement("a", true)
        addElement("d", true)
        addElement("e", true)
        addElement("f", true)
        addElement("g", true)
        addElement("i", true)
        addElement("j", true)
        addElement("k", true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Entry i must match the type read at index i in deserialize: strings at 0 and 6, longs at
        // 1 and 3, and doubles at 2, 4, 5 and 7.
        return arrayOf(
            StringSerializer,
            LongSerializer,
            DoubleSerializer,
            LongSerializer,
            DoubleSerializer,
            DoubleSerializer,
            StringSerializer,
            DoubleSerializer
        )
    }

    override fun deserialize(decoder: Decoder): BidderInfo {
        val descriptor = descriptor
        val composite = decoder.beginStructure(descriptor)
        // Bit i is set when element i is read, and absent elements keep the defaults below with
        // their bit clear.
        var bitMask0 = 0
        var unitId: String? = null
        var lossCount = 0L
        var lastLossPrice = 0.0
        var winCount = 0L
        var winEcpmSum = 0.0
        var multiplier = 0.0
        var lastKey: String? = null
        var pendingBid = 0.0
        // Sequential input reads all eight elements in index order and sets every bit, giving 255.
        if (composite.decodeSequentially()) {
            unitId = composite.decodeStringElement(descriptor, 0)
            lossCount = composite.decodeLongElement(descriptor, 1)
            lastLossPrice = composite.decodeDoubleElement(descriptor, 2)
            winCount = composite.decodeLongElement(descriptor, 3)
            winEcpmSum = composite.decodeDoubleElement(descriptor, 4)
            multiplier = composite.decodeDoubleElement(descriptor, 5)
            lastKey = composite.decodeStringElement(descriptor, 6)
            pendingBid = composite.decodeDoubleElement(descriptor, 7)
            bitMask0 = 255
        } else {
            var loopFlag = true
            while (loopFlag) {
                // Elements may arrive in any order. For input holding only "a" and "k", the loop
                // sets bits 1 and 128 for a mask of 129 and stops on DECODE_DONE; an index above 7
                // throws UnknownFieldException.
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> loopFlag = false
                    0 -> {
                        unitId = composite.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        lossCount = composite.decodeLongElement(descriptor, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    2 -> {
                        lastLossPrice = composite.decodeDoubleElement(descriptor, 2)
                        bitMask0 = bitMask0 or 4
                    }
                    3 -> {
                        winCount = composite.decodeLongElement(descriptor, 3)
                        bitMask0 = bitMask0 or 8
                    }
                    4 -> {
                        winEcpmSum = composite.decodeDoubleElement(descriptor, 4)
                        bitMask0 = bitMask0 or 16
                    }
                    5 -> {
                        multiplier = composite.decodeDoubleElement(descriptor, 5)
                        bitMask0 = bitMask0 or 32
                    }
                    6 -> {
                        lastKey = composite.decodeStringElement(descriptor, 6)
                        bitMask0 = bitMask0 or 64
                    }
                    7 -> {
                        pendingBid = composite.decodeDoubleElement(descriptor, 7)
                        bitMask0 = bitMask0 or 128
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(descriptor)
        // unitId and lastKey stay null when their keys are absent, and the final null fills the
        // constructor's last argument.
        return BidderInfo(bitMask0, unitId, lossCount, lastLossPrice, winCount, winEcpmSum, multiplier, lastKey, pendingBid, null)
    }

    override fun serialize(encoder: Encoder, value: BidderInfo) {
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        BidderInfo.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    /**
     * Defers to the GeneratedSerializer default.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
}
