/*
 * Runs HTTP calls on the IO dispatcher. Each call is handed to a new HttpRequest, and this client
 * supplies the Context used for the User-Agent header. Failures that HttpRequest catches come back
 * as an ErrorResponse.
 */
package app.network

import android.content.Context
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpClient(val context: Context) {
    suspend fun fetch(
        url: String,
        block: suspend (stream: InputStream) -> Any?
    ): Response = withContext(Dispatchers.IO) {
        // A plain GET with default settings and no body.
        HttpRequest(url, RequestConfig(), "GET", this@HttpClient, null, block).execute()
    }

    /** A call with any method; [body] is sent for POST, PUT and PATCH. */
    suspend fun request(
        url: String,
        method: String,
        body: String?,
        config: RequestConfig = RequestConfig(),
        block: suspend (stream: InputStream) -> Any?
    ): Response = withContext(Dispatchers.IO) {
        HttpRequest(url, config, method, this@HttpClient, body, block).execute()
    }
}
