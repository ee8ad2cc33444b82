/*
 * Fetches a URL's response body as text on the IO dispatcher, making up to five attempts. fetch
 * returns an empty string for null or empty input and lets a malformed URL throw. retryingFetch
 * loops over requestOnce, and each call makes one GET bounded by a 30 second coroutine timeout.
 */
package tracker

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object TrackingFetcher {

    @Throws(MalformedURLException::class)
    suspend fun fetch(url: String?): String {
        if (url == null || url.isEmpty()) return ""
        val url = URL(url)
        return withContext(Dispatchers.IO) {
            retryingFetch(url)
        }
    }

    // Retries failed or timed-out requests with exponential backoff
    private suspend fun retryingFetch(url: URL): String {
        var attempt = 0
        val maxAttempts = 5

        while (attempt < maxAttempts) {
            // Any exception, including the timeout, counts as a failure. A non-200 response
            // returns "", which is not null, so it ends the loop without a retry.
            val result: String? = runCatching { requestOnce(url) }.getOrNull()
            if (result != null) return result
            // Delays double with each attempt: 1, 2, 4, 8 and 16 seconds, and the last one still
            // runs after the fifth failure.
            val delayMs = 1000L * 2.0.pow(attempt.toDouble()).toLong()
            delay(delayMs)
            attempt++
        }
        // Reached only when all five attempts threw.
        return ""
    }

    private suspend fun requestOnce(url: URL): String? {
        return withTimeout(30_000) {
            val connection = (FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection).apply {
                addRequestProperty("Connection", "close")
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 15_000
            }

            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val stringBuilder = StringBuilder()
                    // Lines are joined with no separator, so the response's line breaks are
                    // dropped.
                    reader.forEachLine { stringBuilder.append(it) }
                    reader.close()
                    stringBuilder.toString()
                } else {
                    ""
                }
            } finally {
                connection.disconnect()
            }
        }
    }


}
