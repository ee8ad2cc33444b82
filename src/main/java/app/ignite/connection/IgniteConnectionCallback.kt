package app.ignite.connection

/**
 * Where IgniteServiceConnection reports that the app is connected and authorised, or not.
 */
interface IgniteConnectionCallback {
    fun onConnected()

    fun onDisconnected(error: String?)
}
