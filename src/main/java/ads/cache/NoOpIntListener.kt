/*
 * Int callback that discards its argument and does nothing.
 */
package ads.cache

public object NoOpIntListener : (Int) -> Unit {
    override fun invoke(value: Int) = Unit
}
