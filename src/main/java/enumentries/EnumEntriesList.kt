/*
 * Wraps an enum array as a read-only, random-access list whose lookups rely on each constant's
 * ordinal matching its position in the array. Java serialization goes through a proxy, and a
 * direct deserialization is refused.
 */
package enumentries

import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.Serializable
import java.util.RandomAccess
import kotlin.collections.AbstractList

internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>(), EnumEntries<E>, RandomAccess,
    Serializable {
    override val size: Int get() = entries.size

    /**
     * Checks only the slot at the element's ordinal, so a constant held at a different position
     * yields false.
     */
    override fun contains(element: E) = entries.getOrNull(element.ordinal) == element

    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        return entries[index]
    }

    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) != element) -1 else ordinal
    }

    /**
     * Ordinals are unique within an enum, so the first and last index are the same.
     */
    override fun lastIndexOf(element: E): Int = indexOf(element)

    private fun readObject(stream: ObjectInputStream) {
        throw InvalidObjectException("Deserialization is supported via proxy only")
    }
    /**
     * Serialization writes the proxy in place of this list, which pairs with readObject rejecting
     * a direct stream.
     */
    private fun writeReplace(): Any = EnumEntriesSerialized(entries)
}
