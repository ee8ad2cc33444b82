/*
 * Encodes an AdUnitCollection as an ordinary list through ListSerializer and reuses its
 * descriptor, so the wire form is just the list of elements.
 */
package ads.cache

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class CopyOnWriteListSerializer<T>(
    elementSerializer: KSerializer<T>,
) : KSerializer<AdUnitCollection<T>> {
    private val listSerializer = ListSerializer(elementSerializer)

    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun deserialize(decoder: Decoder): AdUnitCollection<T> {
        val list = listSerializer.deserialize(decoder)
        // The decoded elements are copied into a CopyOnWriteArrayList before being wrapped.
        return AdUnitCollection(CopyOnWriteArrayList(list))
    }

    override fun serialize(encoder: Encoder, value: AdUnitCollection<T>) {
        // Encoding writes value.items, the same list type the deserializer wraps.
        listSerializer.serialize(encoder, value.items)
    }
}
