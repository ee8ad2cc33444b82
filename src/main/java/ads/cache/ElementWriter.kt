package ads.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/**
 * Writes element i of a config class with serializers[i], in index order: the write$Self that
 * the hand-written serializers call.
 */
@Suppress("UNCHECKED_CAST")
fun writeElements(output: CompositeEncoder, desc: SerialDescriptor, serializers: Array<KSerializer<*>>, vararg values: Any?) {
    values.forEachIndexed { i, v -> output.encodeSerializableElement(desc, i, serializers[i] as KSerializer<Any?>, v) }
}
