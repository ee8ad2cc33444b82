package ads.cache

/**
 * Wraps a Boolean-returning function and forwards calls to it.
 */
class BooleanSupplierAdapter(
    private val delegate: () -> Boolean
) : () -> Boolean {
    /**
     * The delegate is evaluated on every call and its result is never cached.
     */
    override fun invoke(): Boolean = delegate.invoke()
}
