/*
 * Defers ClearSessionAction to ServiceExecutor, so the callback lookup happens when the executor
 * runs it.
 */
package app.ignite.connection

import executor.ServiceExecutor

internal class ClearSessionScheduler(private val owner: IgniteServiceConnection) : () -> Unit {
    override fun invoke() {
        ServiceExecutor.execute(
            ClearSessionAction(owner)
        )
    }
}
