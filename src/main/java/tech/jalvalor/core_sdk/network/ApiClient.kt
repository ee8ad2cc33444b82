package tech.jalvalor.core_sdk.network

import app.network2.ApiRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Calls the SDK's backend. The system property "crackle.server" (an origin such as
 * "http://127.0.0.1:8080") replaces the origin of every backend URL, so a local server can
 * stand in for the backend.
 */
object ApiClient {
    suspend fun request(
        url: String,
        method: String,
        headers: Map<String, String>?,
        queryParams: Map<String, String>? = null,
        body: Any? = null,
    ): DataState<String> = withContext(Dispatchers.IO) {
        ApiRequest(resolve(url), queryParams, body, headers, method).execute()
    }

    fun resolve(url: String): String =
        System.getProperty("crackle.server")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it) } ?: url
}
