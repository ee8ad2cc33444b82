/*
 * With now 10000 and ttlMillis 3000, any value below 7000 is stale.
 */
package ads.cache

class StaleTimestampPredicate(
    val now: Long,
    val ttlMillis: Long
) : (Any?) -> Boolean {
    override fun invoke(p1: Any?): Boolean {
        return (p1 as Number).toLong() < now - ttlMillis
    }
}
