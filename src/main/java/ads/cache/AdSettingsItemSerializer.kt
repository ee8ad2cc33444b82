/*
 * Converts AdSettingsItem to and from a structure of three optional long elements named "a", "b"
 * and "c". Decoding reads the elements either in one fixed pass or through an index loop, records
 * which ones appeared in a bit mask, and passes that mask with the values to the constructor.
 * Encoding delegates writing the elements to the class's own write$Self, between begin and end
 * structure calls.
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
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.AdSettingsItem

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
internal object AdSettingsItemSerializer : GeneratedSerializer<AdSettingsItem> {
    /**
     * Each element is marked optional, so input without a key still decodes; indices 0, 1 and 2
     * must match the order in childSerializers and deserialize.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d5", this, 3).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        LongSerializer,
        LongSerializer,
        LongSerializer,
    )

    override fun deserialize(decoder: Decoder): AdSettingsItem {
        val desc = descriptor
        val dec = decoder.beginStructure(desc)
        // Bit mask of the elements present in the input
        var seen = 0
        var a = 0L
        var b = 0L
        var c = 0L
        // In sequential mode every element arrives in index order, so the mask is set to 7 (binary
        // 111, all three present).
        if (dec.decodeSequentially()) {
            a = dec.decodeLongElement(desc, 0)
            b = dec.decodeLongElement(desc, 1)
            c = dec.decodeLongElement(desc, 2)
            seen = 7
        } else {
            // Despite its name, this flag is true while elements remain and becomes false on
            // DECODE_DONE.
            var done = true
            while (done) {
                // Each decoded index sets its own bit: 0 sets 1, 1 sets 2, 2 sets 4, so input
                // holding only "a" and "c" ends with a mask of 5.
                when (val i = dec.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> done = false
                    0 -> {
                        a = dec.decodeLongElement(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        b = dec.decodeLongElement(desc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        c = dec.decodeLongElement(desc, 2)
                        seen = seen or 4
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        dec.endStructure(desc)
        // Elements absent from the input are passed as 0L, with the mask first and null as the
        // last argument.
        return AdSettingsItem(seen, a, b, c, null)
    }

    override fun serialize(encoder: Encoder, value: AdSettingsItem) {
        val enc = encoder.beginStructure(descriptor)
        AdSettingsItem.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }
}
