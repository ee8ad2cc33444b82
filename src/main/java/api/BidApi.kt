package api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.ErrorLog
import tech.jalvalor.cracklertbsdk.network.DataState

/**
 * The bid server's API: bid requests by ad format (1 banner, 2 interstitial, 3 rewarded, 4
 * native) and the SDK's error log. Like the other backends, the server is the one the
 * "crackle.server" setting names.
 */
object BidApi {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    private val headers = mapOf("Content-Type" to "application/json", "Accept" to "application/json")

    /** Sends a bid request whose JSON [body] the caller encoded from a [BidRequest]. */
    suspend fun sendBidRequest(adFormat: Int, body: String): DataState<String> {
        val response = ApiClient.request(
            "https://rtb.adsdk.example/rtb/v1/bid/$adFormat", "POST", headers,
            body = body
        )
        // An answer without a bid (204, empty body) is no fill.
        return if (response.data.isNullOrBlank()) DataState(null, response.error ?: "No Fill") else response
    }

    suspend fun sendErrorLogs(data: List<ErrorLog>): DataState<String> =
        ApiClient.request(
            "https://rtb.adsdk.example/rtb/v1/logs", "POST", headers,
            body = json.encodeToString(ListSerializer(ErrorLog.serializer()), data)
        )
}
