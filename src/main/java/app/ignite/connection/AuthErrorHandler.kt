/*
 * Forwards an authentication Error by queuing an AuthErrorRequest on ServiceExecutor; if the
 * weakly held callback was collected, the error is dropped.
 */
package app.ignite.connection

import client.AuthErrorRequest
import client.ClientConnectionCallback
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import executor.ServiceExecutor

internal class AuthErrorHandler(
    private val owner: IgniteServiceConnection,
) : (Error) -> Unit {
    override fun invoke(error: Error) {
        owner.connectionCallback.get()?.let {
            ServiceExecutor.execute(AuthErrorRequest(it as ClientConnectionCallback, error))
        }
    }
}
