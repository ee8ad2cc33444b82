/*
 * Int callback that accepts a value and does nothing with it.
 */
package ads.cache

object IgnoreIntCallback : (Int) -> Unit {
    override fun invoke(value: Int) {
    }
}
