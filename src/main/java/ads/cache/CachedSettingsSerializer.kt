/*
 * Reads and writes CachedSettings as a three-element structure: two Long elements at indices 0 and
 * 2 around a list of InHouseInfo at index 1. deserialize either reads all three in fixed order
 * when the decoder allows sequential decoding, or loops over the indices the format reports,
 * recording each one in a bit mask. The values and the mask then go to the CachedSettings
 * constructor. serialize opens a structure, lets CachedSettings write its own fields, then closes
 * it, so both methods pair beginStructure with endStructure.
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
import tech.jalvalor.core_sdk.core.CachedSettings
import tech.jalvalor.core_sdk.core.InHouseInfo

object CachedSettingsSerializer : GeneratedSerializer<CachedSettings> {
    /**
     * All three elements are marked optional, so the input may omit any of them.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.h3", CachedSettingsSerializer, 3).apply {
            addElement("a", true)
            addElement("b", true)
            addElement("c", true)
        }

    /**
     * The order matches element indices 0, 1 and 2 of the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(LongSerializer, CopyOnWriteListSerializer(InHouseInfoSerializer), LongSerializer)
    }

    override fun deserialize(decoder: Decoder): CachedSettings {
        val descriptor = descriptor
        
        val dec: CompositeDecoder =
            decoder.beginStructure(descriptor)
        val decodeSequentially = dec.decodeSequentially()
        
        var adUnitCollection: AdUnitCollection<InHouseInfo>? = null
        var lastSyncTime: Long = 0L
        var nextFetchAt: Long = 0L
        // Bit mask of the element indices that were present in the input
        var seen = 0
        
        if (decodeSequentially) {
            lastSyncTime = dec.decodeLongElement(descriptor, 0)
            adUnitCollection =
                dec.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(InHouseInfoSerializer), null) as AdUnitCollection<InHouseInfo>
            nextFetchAt = dec.decodeLongElement(descriptor, 2)
            // Sequential mode reads every element, so all three bits (1 | 2 | 4) are set.
            seen = 7
        }
        else {
            nextFetchAt = 0L
            var reading = 1
            
            while (reading != 0) {
                // An index of -1 means the format has no more elements, and any index above 2 is
                // rejected with UnknownFieldException.
                val index = dec.decodeElementIndex(descriptor)
                
                if (index != -1) {
                    if (index != 0) {
                        if (index != 1) {
                            if (index != 2) {
                                throw UnknownFieldException(index)
                            }
                            
                            nextFetchAt = dec.decodeLongElement(descriptor, 2)
                            seen = seen or 4
                        }
                        else {
                            // Passing in the list already held means a repeated key is decoded
                            // with the earlier list as the previous value.
                            adUnitCollection =
                                dec.decodeSerializableElement(descriptor, 1, CopyOnWriteListSerializer(InHouseInfoSerializer), adUnitCollection) as AdUnitCollection<InHouseInfo>
                            seen = seen or 2
                        }
                    }
                    else {
                        lastSyncTime = dec.decodeLongElement(descriptor, 0)
                        seen = seen or 1
                    }
                }
                else {
                    reading = 0
                }
            }
        }
        
        dec.endStructure(descriptor)
        
        // For input holding only "c", seen is 4, so the constructor receives 0 for lastSyncTime
        // and a null collection, together with a mask marking both as absent.
        return CachedSettings(seen, lastSyncTime, adUnitCollection, nextFetchAt, null)
    }

    override fun serialize(encoder: Encoder, value: CachedSettings) {
        val descriptor = descriptor
        
        val enc = encoder.beginStructure(descriptor)
        
        CachedSettings.`write$Self`(value, enc, descriptor)
        
        enc.endStructure(descriptor)
    }
}
