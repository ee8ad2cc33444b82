/*
 * Handles an authorization outcome: a new session is stored on the connection, tracked, then
 * followed by the success action, while an auth error is tracked and passed to the error action.
 */
package app.ignite.connection

import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import app.tracking.EventTracker

internal abstract class ConnectionCallbacks(
    private val connection: IgniteServiceConnection,
    private val performOnSuccess: () -> Unit,
    private val performOnError: (Error) -> Unit,
) {

    fun onSessionUpdated(newSession: Session) {
        val context = connection.context.get()
        connection.logger?.info("[Ignite Svc Cxn API] session for ${context?.packageName} was updated: $newSession")
        // Stored before performOnSuccess so the success action already sees hasSession as true.
        connection.session = newSession
        context?.let {
            EventTracker.track(it, 110003)
        }
        // Runs even if the context was collected; only tracking is skipped then.
        performOnSuccess()
    }

    fun onAuthError(error: Error) {
        val context = connection.context.get()
        connection.logger?.info("[Ignite Svc Cxn API] authorisation for ${context?.packageName} with client id: ${connection.apiKey} failed")
        context?.let {
            EventTracker.track(it, 110004, error.message)
        }
        performOnError(error)
    }
}
