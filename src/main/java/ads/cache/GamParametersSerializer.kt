/*
 * Reads and writes GamParameters as two nullable Boolean elements, both optional. deserialize
 * fills them in fixed order under sequential decoding, or by reported index otherwise. It tracks
 * the elements present in a bit mask that is passed to the GamParameters constructor. Unlike the
 * other serializers here, serialize writes each field itself, and it skips a field holding false
 * unless the encoder asks for defaults.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ads.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object GamParametersSerializer : GeneratedSerializer<GamParameters> {
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.GamParameters", GamParametersSerializer, 2).apply {
            addElement("a", true)
            addElement("b", true)
        }

    override fun childSerializers(): Array<KSerializer<*>> {
        val a = BooleanSerializer
        // The same nullable Boolean serializer serves both indices, so null is a valid value for
        // each.
        return arrayOf<KSerializer<*>>(a.nullable, a.nullable)
    }

    override fun deserialize(decoder: Decoder): GamParameters {
        
        val descriptor = descriptor
        
        val dec: CompositeDecoder =
            decoder.beginStructure(descriptor)
        val decodeSequentially = dec.decodeSequentially()
        
        var personalizedAds: Boolean? = null
        
        var childDirected: Boolean? = null
        
        // Bit mask of the element indices that were present in the input
        var seen = 0
        
        if (decodeSequentially) {
            val a = BooleanSerializer
            // decodeNullableSerializableElement accepts an explicit null from the input as well as
            // true or false.
            personalizedAds = dec.decodeNullableSerializableElement(descriptor, 0, a, null)
            childDirected = dec.decodeNullableSerializableElement(descriptor, 1, a, null)
            seen = 3
        }
        else {
            var reading = 1
            
            while (reading != 0) {
                val index = dec.decodeElementIndex(descriptor)
                
                if (index != -1) {
                    if (index != 0) {
                        if (index != 1) {
                            // Indices other than 0, 1 and the end marker -1 fail here.
                            throw UnknownFieldException(index)
                        }
                    
                        // The previous childDirected value is passed in, so a repeated key decodes
                        // against it.
                        childDirected = dec.decodeNullableSerializableElement(descriptor, 1, BooleanSerializer, childDirected)
                        seen = seen or 2
                    }
                    else {
                        personalizedAds = dec.decodeNullableSerializableElement(descriptor, 0, BooleanSerializer, personalizedAds)
                        seen = seen or 1
                    }
                }
                else {
                    reading = 0
                }
            }
        }
        
        dec.endStructure(descriptor)
        
        // With only "a" in the input, seen is 1 and childDirected is passed as null.
        return GamParameters(seen, personalizedAds, childDirected)
    }

    override fun serialize(encoder: Encoder, value: GamParameters) {
        
        val descriptor = descriptor
        
        val enc = encoder.beginStructure(descriptor)
        
        // false is treated as the default. With personalizedAds false and an encoder that does not
        // encode defaults, element 0 is left out, while true and null are always written.
        if (enc.shouldEncodeElementDefault(descriptor, 0) || value.personalizedAds != false) {
            enc.encodeNullableSerializableElement(descriptor, 0, BooleanSerializer, value.personalizedAds)
        }
        
        if (enc.shouldEncodeElementDefault(descriptor, 1) || value.childDirected != false) {
            // This applies the same rule as element 0 to childDirected.
            enc.encodeNullableSerializableElement(descriptor, 1, BooleanSerializer, value.childDirected)
        }
        
        enc.endStructure(descriptor)
    }
}
