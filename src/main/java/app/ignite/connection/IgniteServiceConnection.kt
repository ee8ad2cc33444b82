/*
 * Holds the state for one service connection: the context and callback held weakly, the api key,
 * the client secret and the current session, which ConnectionCallbacks sets and clearSession
 * resets.
 */
package app.ignite.connection

import android.content.Context
import android.os.Bundle
import client.RequestContext
import com.welsavel.ignite.cl.aidl.client.models.Session
import log.IgniteLogger
import request.BaseRequest
import java.lang.ref.WeakReference

internal class IgniteServiceConnection(
    logger: IgniteLogger?,
    requestContext: RequestContext?,
    val context: WeakReference<Context>,
    val connectionCallback: WeakReference<IgniteConnectionCallback>,
    val apiKey: String?,
    val clientSecret: String,
) : BaseRequest(
    requestContext,
    logger,
) {

    var session: Session? = null

    val hasSession: Boolean get() = session != null

    fun clearSession() {
        session = null
    }

    fun addSdkVersionMetadata(metadata: Bundle): Bundle {
        // Mutates the given Bundle and returns the same instance, letting AuthorizeAction chain it
        // with let.
        metadata.putString("com.welsavel.ignite.service.extras.SDK_VERSION_NAME", "4.1.3")
        return metadata
    }
}
