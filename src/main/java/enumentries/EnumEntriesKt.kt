/*
 * Builds EnumEntries lists from an enum array, given either directly or through a provider lambda
 * that is invoked once when the list is created.
 */
package enumentries

// The type-only variant cannot be called directly
public inline fun <reified T : Enum<T>> enumEntries(): EnumEntries<T> = throw NotImplementedError()

public fun <E : Enum<E>> enumEntries(entriesProvider: () -> Array<E>): EnumEntries<E> = EnumEntriesList(entriesProvider())

public fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
