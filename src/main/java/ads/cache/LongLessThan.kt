/*
 * Predicate that is true when the given Long is strictly less than the threshold fixed at
 * construction.
 */
package ads.cache

internal class LongLessThan(private val threshold: Long) : (Long) -> Boolean {
    override fun invoke(state: Long): Boolean = state < threshold
}
