package client

/**
 * Runs once the session is clear to use: the app is told it is connected.
 */
class SessionClearRequest(private val callback: ClientConnectionCallback) : () -> Unit {
    override fun invoke() {
        callback.onConnected()
    }
}
