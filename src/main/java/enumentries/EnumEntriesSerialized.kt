/*
 * Serialization proxy that stores only the enum's class and, on deserialization, rebuilds the
 * entries list from that class's constants.
 */
package enumentries

import java.io.Serializable

class EnumEntriesSerialized<E : Enum<E>>(entries: Array<E>) : Serializable {
    @Suppress("UNCHECKED_CAST")
    private val enumClass: Class<E> = entries.javaClass.componentType!! as Class<E>
    private companion object {
        private const val serialVersionUID: Long = 0
    }
    private fun readResolve(): Any = enumEntries(enumClass.enumConstants)
}
