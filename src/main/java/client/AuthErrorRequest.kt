package client

import com.welsavel.ignite.cl.aidl.client.models.error.Error

/**
 * Runs when authorisation failed: the app is told it is not connected, with the reason.
 */
class AuthErrorRequest(
    private val callback: ClientConnectionCallback,
    private val error: Error,
) : () -> Unit {
    override fun invoke() {
        callback.onDisconnected(error.message)
    }
}
