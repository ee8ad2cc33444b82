/*
 * Reads and writes FrequencyRecord as a string element followed by a queue of Long values.
 * deserialize reads both in order when the decoder supports sequential decoding. Otherwise it
 * loops over the reported indices until -1, rejects unknown ones and sets a bit for each element
 * seen. The values and the mask go to the FrequencyRecord constructor. serialize wraps
 * FrequencyRecord's own field writer between beginStructure and endStructure.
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
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.FrequencyRecord

object FrequencyRecordSerializer : GeneratedSerializer<FrequencyRecord> {
    /**
     * Element "a" is marked required and "b" optional, and their indices 0 and 1 are what
     * deserialize switches on.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.f2", FrequencyRecordSerializer, 2).apply {
            addElement("a", false)
            addElement("b", true)
        }

    /**
     * A string serializer serves index 0 and a queue serializer over longs serves index 1, in
     * descriptor order.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val a = LongSerializer
        val timestampsSerializer = ConcurrentQueueSerializer(a)
        return arrayOf<KSerializer<*>>(StringSerializer, timestampsSerializer)
    }

    override fun deserialize(decoder: Decoder): FrequencyRecord {
        
        val descriptor = descriptor
        
        val dec: CompositeDecoder =
            decoder.beginStructure(descriptor)
        
        var adUnitId: String? = null
        var timestamps: ConcurrentQueueCollection<Long>? = null
        // Bit mask of the element indices that were present in the input
        var seen = 0
        
        if (dec.decodeSequentially()) {
            adUnitId = dec.decodeStringElement(descriptor, 0)
            val a = LongSerializer
            timestamps = dec.decodeSerializableElement(descriptor, 1, ConcurrentQueueSerializer(a), null)
            // Both elements are read, so bits 1 and 2 together give 3.
            seen = 3
        }
        else {
            var reading = 1
            
            while (reading != 0) {
                val index = dec.decodeElementIndex(descriptor)
                
                if (index != -1) {
                    if (index != 0) {
                        if (index != 1) {
                            throw UnknownFieldException(index)
                        }
                    
                        val a = LongSerializer
                        // The queue decoded so far is passed in, so a repeated key decodes against
                        // it instead of starting from null.
                        timestamps = dec.decodeSerializableElement(descriptor, 1, ConcurrentQueueSerializer(a), timestamps)
                        seen = seen or 2
                    }
                    else {
                        adUnitId = dec.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                }
                else {
                    reading = 0
                }
            }
        }
        
        dec.endStructure(descriptor)
        
        // With only "b" in the input, seen is 2 and adUnitId arrives as null.
        return FrequencyRecord(seen, adUnitId, timestamps, null)
    }

    override fun serialize(encoder: Encoder, value: FrequencyRecord) {
        
        val descriptor = descriptor
        
        val enc = encoder.beginStructure(descriptor)
        // This must run between beginStructure and endStructure on the same descriptor, or the
        // format's structure is left open.
        FrequencyRecord.`write$Self`(value, enc, descriptor)
        enc.endStructure(descriptor)
    }
}
