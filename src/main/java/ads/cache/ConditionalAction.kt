/*
 * Wraps a condition and two branches as an (Int) -> Unit function. Each call ignores its argument,
 * checks the condition again, then runs onTrue with the stored value or runs onFalse.
 */
package ads.cache

internal class ConditionalAction(

    private val condition: () -> Boolean,

    private val onTrue: (Int) -> Unit,

    private val value: Int,

    private val onFalse: () -> Unit,

    ) : (Int) -> Unit {

    override fun invoke(payload: Int) {
        if (condition()) onTrue(value) else onFalse()
    }
}
