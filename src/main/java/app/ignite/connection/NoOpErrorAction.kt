/*
 * Error action with no effect, for callers needing no error handling.
 */
package app.ignite.connection

import com.welsavel.ignite.cl.aidl.client.models.error.Error

internal object NoOpErrorAction : (Error) -> Unit {
    override fun invoke(error: Error) = Unit
}
