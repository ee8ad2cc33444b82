package ad.loader

import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Sorts [AdFormat] entries by the position of their name in [order]. Entries not in the
 * list get index -1 and therefore sort first.
 */
internal class NetworkOrderComparator(private val order: List<String>) : Comparator<AdFormat> {
    override fun compare(o: AdFormat, o1: AdFormat): Int {
        val index1 = order.indexOfFirst { it == o.a }
        val index2 = order.indexOfFirst { it == o1.a }
        // Ties return 0, including two unlisted entries, so a stable sort keeps their input order.
        return compareValues(index1, index2)
    }
}
