/*
 * Queues a SessionClearRequest for the owner's callback and tracks an event with its context; does
 * nothing once the weak callback is cleared.
 */
package app.ignite.connection

import client.ClientConnectionCallback
import client.SessionClearRequest
import executor.ServiceExecutor
import app.tracking.EventTracker

internal class ClearSessionAction(private val owner: IgniteServiceConnection) : () -> Unit {
    override fun invoke() {
        owner.connectionCallback.get()?.let {
            val cb = it as ClientConnectionCallback
            ServiceExecutor.execute(SessionClearRequest(cb))
            EventTracker.track(cb.context, 110000, null)
        }
    }
}
