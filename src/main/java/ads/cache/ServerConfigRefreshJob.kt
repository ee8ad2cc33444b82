/*
 * Sends locally counted in-house ad stats to the server config endpoint when a full or light fetch
 * is due, then refreshes stored config. Only records with a non-zero count are reported, and their
 * reported counts are subtracted afterwards, so counts added during the request survive. Any
 * failure is reported and leaves the counts untouched.
 */
package ads.cache

import android.content.Context
import org.json.JSONObject
import tech.jalvalor.core_sdk.core.CacheBidEntry
import tech.jalvalor.core_sdk.core.ServerConfigRequest
import tech.jalvalor.core_sdk.network.ApiClient

class ServerConfigRefreshJob(
    val fullRefresh: Boolean,
    val force: Boolean,
    val context: Context
) {
    suspend fun run() {
        try {
            // A full fetch needs both the fullRefresh flag and an elapsed full-fetch time, while a
            // light fetch runs when its time has elapsed or force is set.
            val shouldFull = AdCache.expiryConfig.nextFullFetchAt <= System.currentTimeMillis() && fullRefresh
            val shouldLight = AdCache.expiryConfig.nextFetchAt <= System.currentTimeMillis() || force
            if (shouldFull || shouldLight) {
                val entries = AdStatsTracker.inHouseData.current.records
                    .filter { it.primaryCount != 0 || it.secondaryCount != 0 }
                    .map { CacheBidEntry(it.key, it.primaryCount, it.secondaryCount) }
                val request = ServerConfigRequest(
                    context.packageName.toString(),
                    AdCache.countryCode.get(),
                    "1.2.4",
                    entries
                )
                // The path suffix is the shouldFull boolean, so the server is told which kind of
                // fetch this is.
                val endpoint = "https://hb.example/user-module/getServerConfig/${shouldFull}"
                val resp = ApiClient.request(
                    url = endpoint,
                    method = "POST",
                    headers = mapOf(
                        "Content-Type" to "application/json",
                        "Accept" to "application/json",
                        "Connection" to "close",
                        "requestId" to "sdk_request"
                    ),
                    body = JSONObject(ConfigStore.json.encodeToString(ServerConfigRequest.serializer(), request))
                )
                val payload = resp.data
                // With no data in the response nothing is subtracted, so the same counts are sent
                // again on the next run.
                if (payload != null) {
                    val byName = entries.associateBy { it.a }
                    // Take the counts that were just reported off the local records
                    AdStatsTracker.inHouseData.current.records.forEach { record ->
                        byName[record.key]?.let {
                            /**
                             * Subtracting rather than zeroing keeps new events: a reported
                             * primaryCount of 5 that grew to 7 meanwhile ends at 2.
                             */
                            record.primaryCount -= it.b
                            record.secondaryCount -= it.c
                        }
                    }

                    val store = ConfigStore(context)
                    store.updateValues()
                    // An empty body or "[]" skips saving the payload, though updateValues has
                    // already run.
                    if (payload != "[]" && payload.isNotEmpty()) {
                        store.saveInHouseApi(payload)
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "IN_HOUSE_API_EXCEPTION")
        }
    }
}
