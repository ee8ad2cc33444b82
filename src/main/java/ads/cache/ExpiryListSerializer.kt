/*
 * Converts ExpiryList to and from a two-element structure: a Long element a and a list element b
 * of BidderInfo values, both optional. deserialize collects the values and a bit mask of which
 * elements arrived, then passes both to ExpiryList's constructor. serialize delegates field
 * writing to ExpiryList's static write$Self, called between beginStructure and endStructure. The
 * file-level Suppress lets the file use kotlinx.serialization's internal descriptor and serializer
 * classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import tech.jalvalor.core_sdk.core.BidderInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import tech.jalvalor.core_sdk.core.ExpiryList

/**
 * Serializer for [ExpiryList]. It serializes `a` (Long) and `b` (list of BidderInfo).
 */
object ExpiryListSerializer : GeneratedSerializer<ExpiryList> {
    /**
     * The element count 2 must match the addElement calls below. The position of each addElement
     * is the index that deserialize and childSerializers use for that element.
     */
    private val desc = PluginGeneratedSerialDescriptor(
        "tech.jalvalor.core_sdk.core.h5", this, 2
    ).apply {
        // The true flag marks the element optional, so input may leave it out.
        addElement("a", true)
        addElement("b", true)
    }

    private val bidderInfoSerializer = BidderInfoSerializer

    override val descriptor: SerialDescriptor = desc

    override fun childSerializers(): Array<KSerializer<*>> {
        // a: Long, b: list of BidderInfo
        return arrayOf(LongSerializer, CopyOnWriteListSerializer(bidderInfoSerializer))
    }

    override fun deserialize(decoder: Decoder): ExpiryList {
        val dec = decoder.beginStructure(descriptor)

        var v0: Long = 0L
        var v1: AdUnitCollection<BidderInfo>? = null
        // bit mask of the elements that were read
        var seen = 0

        // When the decoder reads sequentially it delivers every element in index order. Both
        // elements are therefore read directly, and seen gets both bits (1 or 2 = 3).
        if (dec.decodeSequentially()) {
            v0 = dec.decodeLongElement(descriptor, 0)
            v1 = dec.decodeSerializableElement(
                descriptor, 1, CopyOnWriteListSerializer(bidderInfoSerializer), null
            )
            seen = 3
        } else {
            var loop = true
            while (loop) {
                when (val idx = dec.decodeElementIndex(descriptor)) {
                    -1 -> loop = false
                    // Each element sets its own bit. Input holding only b ends with seen = 2 and
                    // leaves v0 at 0.
                    0 -> {
                        v0 = dec.decodeLongElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        v1 = dec.decodeSerializableElement(
                            descriptor, 1, CopyOnWriteListSerializer(bidderInfoSerializer), v1
                        )
                        seen = seen or 2
                    }
                    else -> throw UnknownFieldException(idx)
                }
            }
        }

        // endStructure must follow the reads so the decoder finishes the structure before
        // ExpiryList is built.
        dec.endStructure(descriptor)
        return ExpiryList(seen, v0, v1, null)
    }

    override fun serialize(encoder: Encoder, value: ExpiryList) {
        val enc = encoder.beginStructure(descriptor)
        // Use the generated static helper to serialize the fields of ExpiryList
        ExpiryList.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }
}
