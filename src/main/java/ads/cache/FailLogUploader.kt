package ads.cache

import kotlinx.serialization.builtins.ListSerializer
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import tech.jalvalor.core_sdk.network.ApiClient

object FailLogUploader {
    suspend fun uploadFailLogs() {
        // Any failure other than cancellation is swallowed. The logs then stay in pendingLogs for a later call.
        try {
            // Snapshot of the fail logs waiting to be sent
            val allData = ErrorReporter.pendingLogs.toList()

            // "Connection: close" asks the server to close the connection after this single
            // request.
            val headers = mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json",
                "Connection" to "close",
                "requestId" to "sdk_request"
            )

            val jsonBody = SdkStorage.json.encodeToString(
                ListSerializer(ErrorInfoSerializer),
                allData
            )
            val response = ApiClient.request(
                url = "https://adlogs.example/logger/v1/saveAdFailLog",
                method = "POST",
                headers = headers,
                body = JSONArray(jsonBody)
            )

            // Drop the sent logs once the server answered with data
            if (response.data != null) {
                allData.forEach { ErrorReporter.pendingLogs.remove(it) }
            }

        } catch (e: Throwable) {
            if (e is CancellationException) throw e
        }
    }
}
