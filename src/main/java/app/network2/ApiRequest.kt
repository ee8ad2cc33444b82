/*
 * Runs one blocking HTTP request and turns the outcome into a DataState of the response text.
 * execute builds the URL from the query map, opens a Firebase-instrumented connection, writes the
 * body for POST and PUT, then reads either the success stream or the error stream. Non-2xx
 * responses and unexpected throwables are sent to ErrorReporter, while network-style exceptions
 * end in an Error without a report. The connection is disconnected in finally on every path.
 */
package app.network2

import ads.cache.ErrorReporter
import ads.cache.appendQuery
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import tech.jalvalor.core_sdk.network.DataState

class ApiRequest(
    private val url: String,
    private val queryParams: Map<String, String>?,
    private val body: Any?,
    private val headers: Map<String, String>?,
    private val method: String
) {

    fun execute(): DataState<String> {
        var connection: HttpURLConnection? = null
        return try {
            DataState.Loading<String>()

            val finalUrl = appendQuery(url, queryParams)
            // This local shadows the url property inside try, so the error report below uses
            // this.url to send the original string without the query.
            val url = URL(finalUrl)
            // Handed to the finally block as soon as it is opened
            val request = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            connection = request
            request.requestMethod = method
            // Both timeouts are 10000 ms, so each phase may take up to 10 s.
            request.connectTimeout = 10000
            request.readTimeout = 10000

            headers?.forEach { (key, value) -> request.setRequestProperty(key, value) }

            // The match is case-sensitive, so "post" sends no body. A null body writes an empty
            // string.
            if (method == "POST" || method == "PUT") {
                request.doOutput = true
                request.outputStream.use { os ->
                    BufferedWriter(OutputStreamWriter(os, Charsets.UTF_8), 8 * 1024).use { writer ->
                        writer.write(body?.toString() ?: "")
                    }
                }
            }
            request.connect()
            connection = request
            val responseCode = connection.responseCode
            // Any 2xx counts as success, so a 204 returns Success with the empty string read from
            // the stream.
            val success = responseCode in 200..299
            if (success) {
                val response = connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                DataState.Success(response)
            } else {
                // errorStream can be null; then the report carries "null" and the result falls
                // back to "Unknown error".
                val errorResponse = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ErrorReporter.reportError(
                    errorMessage = errorResponse.toString(),
                    type = "GET_API_NON_SUCCESS_CALLBACK",
                    errorCode = connection.responseCode.toString(),
                    requestBody = body?.toString() ?: "",
                    requestHeaders = headers?.toString() ?: "",
                    requestParams = queryParams?.toString() ?: "",
                    requestEndpoint = this.url
                )
                DataState.Error(errorResponse ?: "Unknown error")
            }
        } catch (e: Throwable) {
            // These I/O, assertion and index errors return Error silently. Any other throwable is
            // reported with its stack trace.
            when (e) {
                is SocketTimeoutException,
                is ConnectException,
                is SocketException,
                is UnknownHostException,
                is SSLHandshakeException,
                is SSLPeerUnverifiedException,
                is SSLException,
                is IOException,
                is AssertionError,
                is ArrayIndexOutOfBoundsException -> {
                    // Exception ignored, no logging
                }

                else -> {
                    // The try-local URL is out of scope here, so url is the constructor string.
                    ErrorReporter.reportError(
                        errorMessage = e.stackTraceToString(),
                        type = "GET_API_CALLING_EXCEPTION",
                        requestBody = body?.toString() ?: "",
                        requestHeaders = headers?.toString() ?: "",
                        requestParams = queryParams?.toString() ?: "",
                        requestEndpoint = url
                    )
                }
            }
            // e.message can be null, which yields "...occurred: null".
            DataState.Error("Unexpected error occurred: ${e.message}")
        } finally {
            connection?.disconnect()
        }
    }
}
