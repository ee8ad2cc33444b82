/*
 * Reads and writes RewardedAdHolder as a structure of seven required string elements named a to g.
 * The descriptor, childSerializers and the decode slots all use the same indices 0 to 6. Writing
 * goes through the holder's own write$Self between beginStructure and endStructure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.RewardedAdHolder

object RewardedAdHolderSerializer : GeneratedSerializer<RewardedAdHolder> {

    /**
     * The count 7 must match the addElement calls, and each element's index must match its
     * decodeStringElement index and its position in the RewardedAdHolder constructor.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "tech.jalvalor.core_sdk.core.o3", this, 7
    ).apply {
        addElement("a", isOptional = false)
        addElement("b", isOptional = false)
        addElement("c", isOptional = false)
        addElement("d", isOptional = false)
        addElement("e", isOptional = false)
        addElement("f", isOptional = false)
        addElement("g", isOptional = false)
    }

    /**
     * One string serializer per descriptor element, in the same order.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        Array(7) { StringSerializer }

    override fun deserialize(decoder: Decoder): RewardedAdHolder {
        val compositeDecoder = decoder.beginStructure(descriptor)
        var a: String? = null
        var b: String? = null
        var c: String? = null
        var d: String? = null
        var e: String? = null
        var f: String? = null
        var g: String? = null

        // Formats that decode sequentially supply all seven elements in descriptor order, so they
        // are read straight through without index lookups.
        if (compositeDecoder.decodeSequentially()) {
            a = compositeDecoder.decodeStringElement(descriptor, 0)
            b = compositeDecoder.decodeStringElement(descriptor, 1)
            c = compositeDecoder.decodeStringElement(descriptor, 2)
            d = compositeDecoder.decodeStringElement(descriptor, 3)
            e = compositeDecoder.decodeStringElement(descriptor, 4)
            f = compositeDecoder.decodeStringElement(descriptor, 5)
            g = compositeDecoder.decodeStringElement(descriptor, 6)
        } else {
            // Otherwise elements may arrive in any order. A repeated index overwrites the earlier
            // value, and an index outside 0 to 6 throws UnknownFieldException.
            while (true) {
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> a = compositeDecoder.decodeStringElement(descriptor, 0)
                    1 -> b = compositeDecoder.decodeStringElement(descriptor, 1)
                    2 -> c = compositeDecoder.decodeStringElement(descriptor, 2)
                    3 -> d = compositeDecoder.decodeStringElement(descriptor, 3)
                    4 -> e = compositeDecoder.decodeStringElement(descriptor, 4)
                    5 -> f = compositeDecoder.decodeStringElement(descriptor, 5)
                    6 -> g = compositeDecoder.decodeStringElement(descriptor, 6)
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        compositeDecoder.endStructure(descriptor)
        // Every element is required: an element missing from the input leaves its slot null, and
        // the !! then throws NullPointerException after endStructure has already run.
        return RewardedAdHolder(a!!, b!!, c!!, d!!, e!!, f!!, g!!)
    }

    override fun serialize(encoder: Encoder, value: RewardedAdHolder) {
        val compositeOutput = encoder.beginStructure(descriptor)
        RewardedAdHolder.`write$Self`(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }
}
