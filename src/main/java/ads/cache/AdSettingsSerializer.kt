/*
 * Converts AdSettings to and from a structure of four optional Long elements keyed "a" to "d" for
 * kotlinx.serialization. Decoding collects the values into locals plus a bit mask of which keys
 * appeared, then builds AdSettings from both. Encoding hands element output to
 * AdSettings.write$Self inside a beginStructure/endStructure pair. The descriptor,
 * childSerializers and both decode branches must keep the same element order, since indices 0 to 3
 * are what tie a key to its local and its mask bit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.AdSettings

object AdSettingsSerializer : GeneratedSerializer<AdSettings> {
    /**
     * Elements are declared in index order 0 to 3, and the true flag marks each one as optional,
     * so the input may omit any of them.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.d4", AdSettingsSerializer, 4).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
            addElement("d", true)
        }

    override fun childSerializers(): Array<KSerializer<*>> {
        // One LongSerializer instance serves all four slots, matching the decodeLongElement calls
        // in deserialize; a change of element type here must be mirrored there.
        val a = LongSerializer
        return arrayOf<KSerializer<*>>(a, a, a, a)
    }

    override fun deserialize(decoder: Decoder): AdSettings {
        
        val descriptor = descriptor
        
        val dec: CompositeDecoder =
            decoder.beginStructure(descriptor)
        
        var total: Long = 0L
        var count: Long = 0L
        var max: Long = 0L
        var min: Long = 0L
        // Bit mask of the element indices that were present in the input
        var seen = 0
        
        // When the decoder reports sequential input, all four elements are read in index order
        // with no index lookups, and the mask is set to 15 (1|2|4|8) because every key counts as
        // present.
        if (dec.decodeSequentially()) {
            total = dec.decodeLongElement(descriptor, 0)
            count = dec.decodeLongElement(descriptor, 1)
            max = dec.decodeLongElement(descriptor, 2)
            min = dec.decodeLongElement(descriptor, 3)
            seen = 15
        }
        else {
            var reading = 1
            
            while (reading != 0) {
                // decodeElementIndex returns -1 (CompositeDecoder.DECODE_DONE) once the structure
                // is exhausted, and any index above 3 throws UnknownFieldException. For key "d"
                // the index is 3, so min is read and bit 8 is set.
                val index = dec.decodeElementIndex(descriptor)
                
                if (index != -1) {
                    if (index != 0) {
                        if (index != 1) {
                            if (index != 2) {
                                if (index != 3) {
                                    throw UnknownFieldException(index)
                                }
                            
                                min = dec.decodeLongElement(descriptor, 3)
                                seen = seen or 8
                            }
                            else {
                                max = dec.decodeLongElement(descriptor, 2)
                                seen = seen or 4
                            }
                        }
                        else {
                            count = dec.decodeLongElement(descriptor, 1)
                            seen = seen or 2
                        }
                    }
                    else {
                        total = dec.decodeLongElement(descriptor, 0)
                        seen = seen or 1
                    }
                }
                else {
                    reading = 0
                }
            }
        }
        
        // endStructure is called after the read loop and before AdSettings is built, so the
        // decoder finishes the structure first.
        dec.endStructure(descriptor)
        
        // Input holding "a" and "c" gives the mask 1|4 = 5. count and min stay 0, and their bits are
        // clear.
        return AdSettings(seen, total, count, max, min, null)
    }

    override fun serialize(encoder: Encoder, value: AdSettings) {
        
        val descriptor = descriptor
        
        val enc = encoder.beginStructure(descriptor)
        AdSettings.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }
}
