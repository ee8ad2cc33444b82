/*
 * Matches map entries whose numeric key is at most maxTimestamp.
 */
package ads.cache

internal class ExpiredEntryFilter(private val maxTimestamp: Long) : (Map.Entry<*, *>) -> Boolean {
    override fun invoke(entry: Map.Entry<*, *>): Boolean = (entry.key as Number).toLong() <= maxTimestamp
}
