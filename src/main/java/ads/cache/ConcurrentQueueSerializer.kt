/*
 * Serializes a ConcurrentQueueCollection as a plain list. Encoding snapshots the wrapped queue
 * with toList in iteration order, and decoding reads the list back and wraps it in a new
 * ConcurrentLinkedQueue, so the wire format is identical to ListSerializer of the element type.
 */
package ads.cache

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class ConcurrentQueueSerializer<T>(
    elementSerializer: KSerializer<T>
) : KSerializer<ConcurrentQueueCollection<T>> {

    val listSerializer = ListSerializer(elementSerializer)

    /**
     * Reusing the list descriptor makes formats treat the value as an ordinary list.
     */
    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun deserialize(decoder: Decoder): ConcurrentQueueCollection<T> {
        val list = listSerializer.deserialize(decoder)
        return ConcurrentQueueCollection(ConcurrentLinkedQueue(list))
    }

    override fun serialize(encoder: Encoder, value: ConcurrentQueueCollection<T>) {
        listSerializer.serialize(encoder, value.queue.toList())
    }
}
