/*
 * Reads and writes ListPair as two required list elements: index 0 holds ListPairEntrySerializer
 * items and index 1 holds InHouseInfoPayloadSerializer items. deserialize reads both in order
 * under sequential decoding, or loops over the reported indices otherwise. It sets bit 1 or 2 in i
 * for each list read, then passes both lists and the mask to the ListPair constructor. serialize
 * brackets ListPair's own writer with beginStructure and endStructure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.ListPair

object ListPairSerializer : GeneratedSerializer<ListPair> {
    /**
     * Both elements are marked non-optional, and the descriptor is typed as
     * PluginGeneratedSerialDescriptor rather than the SerialDescriptor interface.
     */
    override val descriptor: PluginGeneratedSerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.i1", ListPairSerializer, 2).apply {
            addElement("a", false)
            addElement("b", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(ListSerializer(ListPairEntrySerializer), ListSerializer(InHouseInfoPayloadSerializer))
    }

    override fun deserialize(decoder: Decoder): ListPair {
        val descriptor = descriptor
        
        val dec: CompositeDecoder =
            decoder.beginStructure(descriptor)
        
        var list: List<Any?>? = null
        var list1: List<Any?>? = null
        // Bit mask of the element indices that were present in the input
        var i = 0
        
        if (dec.decodeSequentially()) {
            list = dec.decodeSerializableElement(descriptor, 0, ListSerializer(ListPairEntrySerializer), null)
            list1 = dec.decodeSerializableElement(descriptor, 1, ListSerializer(InHouseInfoPayloadSerializer), null)
            i = 3
        }
        else {
            // i1 stays 1 while elements remain and drops to 0 once decodeElementIndex returns -1.
            var i1 = 1
            
            while (i1 != 0) {
                val index = dec.decodeElementIndex(descriptor)
                
                if (index != -1) {
                    if (index != 0) {
                        if (index != 1) {
                            // An index past 1 means the input names an element this descriptor
                            // lacks.
                            throw UnknownFieldException(index)
                        }
                        
                        // The list read so far goes in as the previous value for a repeated key.
                        list1 = dec.decodeSerializableElement(descriptor, 1, ListSerializer(InHouseInfoPayloadSerializer), list1)
                        i = i or 2
                    }
                    else {
                        list =
                            dec.decodeSerializableElement(descriptor, 0, ListSerializer(ListPairEntrySerializer), list)
                        i = i or 1
                    }
                }
                else {
                    i1 = 0
                }
            }
        }
        
        dec.endStructure(descriptor)
        
        // If only index 0 was read, i is 1 and list1 reaches the constructor as null.
        return ListPair(i, list, list1, null)
    }

    override fun serialize(encoder: Encoder, value: ListPair) {
        val descriptor = descriptor
        
        val enc = encoder.beginStructure(descriptor)
        
        ListPair.`write$Self`(value, enc, descriptor)
        
        enc.endStructure(descriptor)
    }
}
