/*
 * Success action with no effect, for callers needing no follow-up.
 */
package app.ignite.connection

internal object NoOpSuccessAction : () -> Unit {
    override fun invoke() = Unit
}
