/*
 * Predicate that is true for map entries whose Long key is at or below timestamp.
 */
package ads.cache

class ExpiredKeyFilter(
    private val timestamp: Long,
) : (Map.Entry<Long, *>) -> Boolean {

    override fun invoke(entry: Map.Entry<Long, *>): Boolean {
        // The bound is inclusive, so a key equal to timestamp also returns true.
        return entry.key <= timestamp
    }

}
