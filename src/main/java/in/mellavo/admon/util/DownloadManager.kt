/*
 * Hands file downloads and server requests to the platform utility held by the mediation instance,
 * launching each on the default executor so the caller does not block, and logging any exception
 * raised there without calling the callback. A second, suspending path builds a form-encoded POST
 * itself with a fresh Ktor client, merges extra JSON parameters into the caller's map, and reports
 * the outcome through the same callback type via onSuccess or onFailure.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sends file downloads and server requests through the platform utilities.
 */
object DownloadManager {
    fun downloadFile(source: String, callback: DownloadManagerCallback) {
        ExecutorUtil.launchDefault(
            codeBlock = {
                AdmonMediation.instance.utilPlatform.downloadFile(source, callback)
            },
            exceptionHandler = { e: Exception ->
                Logger.e("Mediation: Max:", "Could not send request to download file", e)
            }
        )
    }

    /**
     * Sends a request to a URL as a form-encoded POST using a plain Ktor client.
     * The body is a single "data" field holding {"c": controller, "a": action, "d": data}.
     */
    suspend fun sendInsecureRequest(
        url: String,
        controller: String,
        action: String,
        data: MutableMap<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        // A new client is created for each call and closed in the finally block, so no connection
        // state is shared between requests.
        val client = HttpClient()
        try {
            // Merge user hash params into data
            if (userHashParams.isNotEmpty()) {
                try {
                    // A parse failure only logs a warning, and the request is still sent with the
                    // data as passed in.
                    val jsonObj = Json.decodeFromString(JsonObject.serializer(), userHashParams)
                    for ((key, value) in jsonObj) {
                        // Keys already in data take precedence and the JSON only fills gaps,
                        // changing the caller's map in place. For example, data {"id":"1"} with
                        // {"id":"9","u":"x"} becomes {"id":"1","u":"x"}.
                        if (!data.containsKey(key)) {
                            // A JSON string's content is used without its quotes, so "\"abc\"" becomes abc.
                            // Numbers such as 5 become "5".
                            data[key] = if (value is JsonPrimitive) value.content else value.toString().trim('"')
                        }
                    }
                } catch (e: Exception) {
                    Logger.w("Util:", "DownloadManager: Failed to parse userHashParams: ${e.message}")
                }
            }

            // Build the JSON body
            val requestJson = buildJsonObject {
                put("c", controller)
                put("a", action)
                put("d", buildJsonObject {
                    for ((key, value) in data) {
                        put(key, value)
                    }
                })
            }

            // Send as form-encoded POST
            val response = client.submitForm(
                url = url,
                formParameters = Parameters.build {
                    // The whole JSON object is serialized into the single form field named data.
                    append("data", requestJson.toString())
                }
            )

            // Any status outside 200..299 goes to onFailure with text such as "HTTP 404".
            if (response.status.value in 200..299) {
                val body = response.bodyAsText()
                Logger.d("Util:", "DownloadManager: Insecure request successful for $url")
                callback.onSuccess(body)
            } else {
                Logger.w("Util:", "DownloadManager: Insecure request failed with status ${response.status.value}")
                callback.onFailure("HTTP ${response.status.value}")
            }
        } catch (e: Exception) {
            Logger.e("Util:", "DownloadManager: Insecure request failed", e)
            // e.message can be null, so onFailure may receive null here.
            callback.onFailure(e.message)
        } finally {
            client.close()
        }
    }

    /**
     * This method does not suspend, and it passes the data map and userHashParams unchanged to the
     * platform utility.
     */
    fun sendRequest(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        ExecutorUtil.launchDefault(
            codeBlock = {
                AdmonMediation.instance.utilPlatform
                    .sendRequest(url, controller, action, data, userHashParams, callback)
            },
            exceptionHandler = { e: Exception ->
                Logger.e("Mediation: Max:", "Could not send request to fetch from server", e)
            }
        )
    }
}
