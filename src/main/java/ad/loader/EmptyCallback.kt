/*
 * A singleton no-op, usable wherever a () -> Unit is required but nothing should happen.
 */
package ad.loader

internal object EmptyCallback : () -> Unit {
    override fun invoke() = Unit
}
