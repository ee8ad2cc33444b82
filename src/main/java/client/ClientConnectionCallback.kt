package client

import android.content.Context
import android.os.Handler
import app.ignite.connection.IgniteConnectionCallback
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback

/**
 * The app's connection callback with the app's context, delivered on the main thread.
 */
class ClientConnectionCallback(
    val context: Context,
    private val callback: IConnectionCallback,
) : IgniteConnectionCallback {
    override fun onConnected() {
        Handler(context.mainLooper).post { callback.onConnected() }
    }

    override fun onDisconnected(error: String?) {
        Handler(context.mainLooper).post { callback.onDisconnected(error) }
    }
}
