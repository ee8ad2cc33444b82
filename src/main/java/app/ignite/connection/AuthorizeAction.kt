/*
 * Calls authorize on the bound remote service with the connection's api key, the client id, a
 * metadata Bundle and the callback.
 */
package app.ignite.connection

import android.os.Bundle
import com.welsavel.ignite.aidl.sdk.R
import remote.AuthCallback

internal class AuthorizeAction(
    private val connection: IgniteServiceConnection,
    private val clientId: String,
    private val callback: AuthCallback,
) : () -> Unit? {
    override fun invoke(): Unit? {
        connection.logger?.info("[Ignite Svc Cxn API] authorising with api key: ${connection.apiKey}")
        val metadata = Bundle().apply {
            // Falls back to 0 when the context was collected or has no resources.
            val sdkType = connection.context.get()?.resources?.getInteger(R.integer.a) ?: 0
            putInt("sdkFlowTypeKey", sdkType)
        }.let(connection::addSdkVersionMetadata)

        // Yields null without calling anything when no service is bound.
        return connection.service?.run {
            authorize(
                connection.apiKey,
                clientId,
                metadata,
                callback,
            )
        }
    }
}
