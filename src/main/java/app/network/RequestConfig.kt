/*
 * Connection settings for one request; the timeouts are in milliseconds and default to 30 seconds.
 */
package app.network

class RequestConfig(
    val followRedirects: Boolean = true,
    val readTimeout: Int = 30000,
    val connectTimeout: Int = 30000,
    val additionalHeaders: Map<String, String> = hashMapOf(),
)
