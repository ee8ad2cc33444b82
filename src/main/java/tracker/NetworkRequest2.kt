/*
 * Performs one HTTP request and turns its outcome into a DataState<String> rather than throwing.
 * invoke first opens the connection, which builds the URL from the query parameters, sets the
 * headers and, for POST or PUT, writes the body. It then reads the response and disconnects in a
 * finally block. Whether an Encryptor or Decryptor is supplied decides if the body is encrypted
 * before sending and if the response is decrypted. Failures in either step are logged through
 * BidService and end as error states.
 */
package tracker

import bidding.BidService
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import crypto.Decryptor
import crypto.Encryptor
import device.info.QueryBuilder
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.coroutineScope
import tech.jalvalor.core_sdk.network.DataState

class NetworkRequest2(
    private val url: String,
    private val queryParams: Map<String, String>?,
    private val decryptor: Decryptor?,
    private val method: String,
    private val headers: Map<String, String>?,
    private val encryptor: Encryptor?,
    private val body : Any?
) {

    suspend operator fun invoke(): DataState<String> = coroutineScope {

        // Any exception from opening, writing the body or connecting ends the call early with an
        // error state, before the try block is reached.
        val connection = runCatching { openConnection() }
            .getOrElse { return@coroutineScope DataStateFactory.errorState(DataState.Companion, "Unexpected error occurred: ${it.message}") }

        try {
            runCatching { readResponse(connection) }
                .getOrElse {
                    DataStateFactory.errorState(DataState.Companion, "Unexpected error occurred: ${it.message}")
                }
        } finally {
            // Runs whether reading succeeded or failed, releasing the connection opened above.
            connection.disconnect()
        }

    }


    private fun openConnection(): HttpURLConnection {
        DataState<String>(null, null, true)
        // Appends the query parameters to the base URL before the connection is opened.
        val body = QueryBuilder.appendQuery(url, queryParams)

        return  (FirebasePerfUrlConnection.instrument(URL(body).openConnection()) as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds, so connecting and reading may each wait up to 10
            // seconds.
            connectTimeout = 10000
            readTimeout = 10000
            headers?.forEach { (k, v) ->
                setRequestProperty(k, v)
            }

            // Only POST and PUT send a body; any other method skips writing even when body is set.
            if (method == "POST"|| method=="PUT") {
                doOutput = true
                // Failures while writing the body are passed on to the caller
                runCatching {
                    writeBody(this)
                }.onFailure { disconnect() }.getOrThrow()
            }

            // For bodiless methods this is what opens the connection; after getOutputStream has
            // already connected, it has no further effect.
            connect()
        }
    }


    private fun writeBody(connection: HttpURLConnection) {
        connection.outputStream.use { out ->
            if (encryptor != null) {
                // Reuses the stream if it is already buffered and otherwise wraps it; closing the
                // wrapper also closes the underlying output stream.
                val stream = out as? BufferedOutputStream ?: BufferedOutputStream(out, DEFAULT_BUFFER_SIZE)
                stream.use {
                    // On this path a null body becomes the text "null" before it is encrypted.
                    val json = body.toString()
                    val encryptedBytes = runCatching { Encryptor.encrypt(json, encryptor.key) }
                        .getOrElse {
                            // If encryption fails, the error is logged and passed on.
                            BidService.instance.logError("", it.toString(), "encrypt"); throw it
                        }
                    it.write(encryptedBytes)
                }
            } else {
                // Without an encryptor the body is written as UTF-8 text, and a null body sends an
                // empty string.
                BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use {
                    it.write(body?.toString()?:"")
                }
            }
        }
    }


    private fun readResponse(connection: HttpURLConnection): DataState<String>{
        val code = connection.responseCode

        // Any code outside 2xx reads the error stream, if there is one, and returns its text as
        // the error message.
        if (code !in 200..299) {
            val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }
            return DataStateFactory.errorState(DataState.Companion, errorBody ?: "Unknown error")
        }

        if (decryptor == null) {
            // A missing input stream gives empty data instead of an error.
            val body = connection.inputStream?.bufferedReader()?.use { it.readText() }
            val state = DataState(data =body ?: "")
            return  state;
        } else {
            val bytes = connection.inputStream?.use { it.readBytes() }
            // When decrypting, only an exact 200 with a non-empty payload counts as success; a
            // 204, or a 200 with an empty body, gives the "No Fill" error.
            if (code != 200 || bytes == null || bytes.isEmpty())
                return DataStateFactory.errorState(DataState.Companion, "No Fill")

            val decoded = runCatching { Decryptor.decrypt(bytes, decryptor.key) }
                .getOrElse {
                    // A decryption failure is logged and yields an error state.
                    BidService.instance.logError("", it.toString(), "decrypt")
                    return DataStateFactory.errorState(DataState.Companion, "Unexpected error occurred: ${it.message}")
                }
            val state = DataState(data =decoded)
            return  state;
        }
    }

}
