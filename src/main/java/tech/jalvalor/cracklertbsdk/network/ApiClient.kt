package tech.jalvalor.cracklertbsdk.network

import app.network2.ApiRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plain HTTP calls of the RTB SDK to the URLs an ad gives (trackers, assets). */
object ApiClient {
    suspend fun makeRequest(
        url: String,
        method: String,
        headers: Map<String, String>? = null,
        queryParams: Map<String, String>? = null,
        body: Any? = null,
    ): DataState<String> = withContext(Dispatchers.IO) {
        ApiRequest(url, queryParams, body, headers, method).execute()
    }
}
