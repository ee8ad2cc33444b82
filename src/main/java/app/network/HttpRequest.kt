/*
 * Makes one HTTP call over an HttpURLConnection instrumented by Firebase Performance. It applies
 * the config's redirect rule, timeouts and headers, writes a body when the method carries one, and
 * passes the response stream to the caller's block. The block's result becomes the payload of a
 * SuccessResponse. Any exception becomes an ErrorResponse holding the exception text and the last
 * status code read.
 */
package app.network

import android.webkit.WebSettings
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

internal class HttpRequest(
    private val url: String,
    private val config: RequestConfig,
    private val method: String,
    private val client: HttpClient,
    private val body: String?,
    private val block: suspend (stream: InputStream) -> Any?
) {
    suspend fun execute(): Response {
        // This stays 0 when no status was read, for example when URL() rejects a malformed
        // address.
        var responseCode = 0
        return try {
            val connection = FirebasePerfUrlConnection.instrument(
                URL(url).openConnection()
            ) as HttpURLConnection
            connection.let {
                try {
                    it.instanceFollowRedirects = config.followRedirects
                    it.readTimeout = config.readTimeout
                    it.connectTimeout = config.connectTimeout
                    if ("PATCH" != method) it.requestMethod = method
                    val isPatch = "PATCH" == method
                    // HttpURLConnection does not accept PATCH, so it is sent as POST with an override header
                    if (isPatch) {
                        it.requestMethod = "POST"
                        it.setRequestProperty(
                            "X-HTTP-Method-Override",
                            "PATCH"
                        )
                    }
                    it.setRequestProperty(
                        "User-Agent",
                        WebSettings.getDefaultUserAgent(client.context)
                    )
                    it.setRequestProperty("Accept", "*/*")
                    it.setRequestProperty("Accept-Language", "en-us")
                    // Extra headers are set after the defaults, so an entry such as Accept
                    // replaces the default value.
                    config.additionalHeaders.forEach { (k, v) ->
                        it.setRequestProperty(k, v)
                    }
                    // method still reads PATCH here even though the request goes out as POST, so a
                    // PATCH body is written. A null body sends nothing.
                    if (method in arrayOf(
                            "POST",
                            "PUT",
                            "PATCH"
                        ) && body != null
                    ) {
                        val bodyBytes = body.toByteArray(Charsets.UTF_8)
                        // The fixed length is the UTF-8 byte count, so a body of "é" declares 2
                        // bytes, not 1 character.
                        it.setFixedLengthStreamingMode(bodyBytes.size)
                        it.doOutput = true
                        OutputStreamWriter(it.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
                    }
                    val lengthOfFile: Long = it.contentLengthLong
                    val statusCode = it.responseCode
                    // getInputStream throws for statuses of 400 and above, so such responses end
                    // as an ErrorResponse that carries that status code.
                    SuccessResponse(
                        statusCode,
                        block(it.inputStream),
                        it.headerFields
                    )
                } finally {
                    // The status code is kept for the error response if anything above failed
                    responseCode = it.responseCode
                    it.disconnect()
                }
            }
        } catch (e: Exception) {
            ErrorResponse(e.toString(), responseCode)
        }
    }
}
