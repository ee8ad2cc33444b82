/*
 * Keeps a custom-adapter JSON config in local storage and refreshes it from the config server in
 * the background. loadCustomAdapterConfigFromFile is the entry point: it parses the stored file
 * into CustomAdapterController, then starts a polling coroutine that waits 10 seconds and then
 * downloads every 900 seconds. Each download runs as network request, JSON parse, tracking event,
 * then save to the same local file; failures are logged and tracked but not thrown to the caller.
 * A downloaded config reaches the controller only when a later entry-point call reads the stored
 * file again. downloadJob is the one piece of shared state, replaced on each schedule and cleared
 * by cancelDownloads.
 */
package `in`.mellavo.admon.feature.customAdapter.config.downloadManager

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.config.ConfigDownloadManager
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.tracking.TrackingManager
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object CustomAdapterConfigDownloader {

    /**
     * Remote file name; the local copy is stored under a different name,
     * custom_adapter_wc_v2.json, by both the load and save helpers.
     */
    private const val FILE_NAME_TO_DOWNLOAD = "custom_adapter_wc_v2_0.json"
    /**
     * 900 seconds is 15 minutes between the end of one download attempt and the start of the next.
     */
    private const val JSON_REFRESH_INTERVAL_SECONDS = 900

    /**
     * The running polling coroutine, or null when none has been scheduled or after
     * cancelDownloads.
     */
    private var downloadJob: Job? = null

    // JSON download call
    private suspend fun downloadCustomAdapterConfig(url: String) {
        try {
            // Runs the request, the parse and the file save on the IO dispatcher, so callers on
            // other dispatchers are not blocked.
            withContext(Dispatchers.IO) {
                val response = performNetworkRequest(url)

                if (response != null) {
                    try {
                        // A body that is valid JSON but not an object, such as a top-level array,
                        // fails here in jsonObject and is tracked as JSON_PARSE_ERROR like
                        // malformed text.
                        val jsonObject = Json.parseToJsonElement(response).jsonObject
                        Logger.d("Debug:", "mediation log: max: customAdapter: downloadCustomAdapterConfig: JSON download success")
                        TrackingManager.instance.track(
                            "ad_tracking_dev",
                            "ps_custom_adapter",
                            "json_download_success",
                            "",
                            "",
                            "",
                            ""
                        )
                        // The save helper swallows its own errors, so a success event has already
                        // been tracked even if writing the file then fails.
                        saveCustomAdapterConfigToFile(jsonObject)
                    } catch (e: Exception) {
                        Logger.d("Debug:", "mediation log: max: customAdapter: downloadCustomAdapterConfig: JSON parsing failed: ${e.message}")
                        TrackingManager.instance.track(
                            "ad_tracking_dev",
                            "ps_custom_adapter",
                            "json_download_error",
                            "JSON_PARSE_ERROR: ${e.message}",
                            url,
                            "",
                            ""
                        )
                    }
                } else {
                    Logger.d("Debug:", "mediation log: max: customAdapter: downloadCustomAdapterConfig: JSON download failed: null response")
                    TrackingManager.instance.track(
                        "ad_tracking_dev",
                        "ps_custom_adapter",
                        "json_download_error",
                        "NULL_RESPONSE",
                        url,
                        "",
                        ""
                    )
                }
            }
        } catch (e: Exception) {
            // Catches anything thrown outside the inner parse block, reporting it both to the
            // config's exception logger and as a tracking event with the URL.
            AdmonMediation.instance.admonConfig.logException(e)
            TrackingManager.instance.track(
                "ad_tracking_dev",
                "ps_custom_adapter",
                "json_download_error",
                e.message ?: "Unknown error",
                url,
                "",
                ""
            )
        }
    }

    // URL create karega
    private fun getCustomAdapterConfigURL(gameId: Int, env: String): String {
        // For example, gameId 42 and env "prod" give
        // .../runtime/42/prod/custom_adapter_wc_v2_0.json.
        // The host is the config server setting (ConfigDownloadManager.CONFIG_HOST).
        return "${ConfigDownloadManager.CONFIG_HOST}/ps_core_web/runtime/$gameId/$env/$FILE_NAME_TO_DOWNLOAD"
    }

    // Local storage
    private fun loadConfigFromLocalStorage(): String? {
        return try {
            // A null result is treated by the entry point as file not found, the same as a read
            // that throws here.
            DataBaseHelper.getFromFile("custom_adapter_wc_v2.json")
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            null
        }
    }

    // Network request
    private suspend fun performNetworkRequest(url: String): String? {
        // A new client is created per request and closed in finally, so no connection state is
        // kept between the 15-minute polls.
        val client = HttpClient()

        return try {
            val response = client.get(url)

            // Only 2xx counts as success; for example a 304 or 404 returns null and is tracked as
            // NULL_RESPONSE, while a 204 with an empty body passes here and then fails JSON
            // parsing.
            if (response.status.value in 200..299) {
                response.bodyAsText()
            } else {
                Logger.d("Debug:", "HTTP Error: ${response.status.value}")
                null
            }
        } catch (e: Exception) {
            Logger.d("Debug:", "Download failed: ${e.message}")
            null
        } finally {
            client.close()
        }
    }

    // Save to local storage
    private fun saveConfigToLocalStorage(content: String) {
        try {
            DataBaseHelper.saveToFile("custom_adapter_wc_v2.json", content)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    private fun saveCustomAdapterConfigToFile(jsonObject: JsonObject) {
        try {
            saveConfigToLocalStorage(jsonObject.toString())
            Logger.d("Debug:", "mediation log: max: customAdapter: saveCustomAdapterConfigToFile: JSON data saved to file: custom_adapter_wc_v2.json")
        } catch (e: Exception) {
            Logger.d("Debug:", "mediation log: max: customAdapter: saveCustomAdapterConfigToFile: error in saving JSON data to file: ${e.message}")
        }
    }

    // Scheduling
    private fun scheduleDownloadCustomAdapterConfig(gameId: Int, env: String) {
        try {
            // Cancelling any earlier job first means repeated entry-point calls leave one polling
            // loop, with the latest gameId and env.
            downloadJob?.cancel()

            downloadJob = ExecutorUtil.launchIO {
                // With this delay and the interval, downloads start at about 10 s, 910 s, 1810 s
                // and so on, plus the time each download takes.
                delay(10.seconds) // Initial 10 seconds wait

                // isActive turns false once the job is cancelled, ending the loop; the delay calls
                // below also stop at cancellation.
                while (isActive) {
                    try {
                        Logger.d("Debug:", "mediation log: max: customAdapter: scheduleDownloadCustomAdapterConfig: download call made now")
                        val url = getCustomAdapterConfigURL(gameId, env)
                        downloadCustomAdapterConfig(url)
                    } catch (e: Exception) {
                        Logger.d("Debug:", "mediation log: max: customAdapter: scheduleDownloadCustomAdapterConfig: error in download: ${e.message}")
                    }

                    // The wait runs after every attempt, whether it succeeded or failed, so errors
                    // do not cause faster retries.
                    delay(JSON_REFRESH_INTERVAL_SECONDS.seconds)
                }
            }
        } catch (e: Exception) {
            // Wraps the cause in a new Exception so the logged message names this scheduling step.
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: scheduleDownloadCustomAdapterConfig: error in scheduling the json download call: ${e}"))
        }
    }

    // Cancel downloads
    fun cancelDownloads() {
        downloadJob?.cancel()
        // Clearing the reference makes a second cancel call a no-op through the safe call above.
        downloadJob = null
    }

    // Main entry point
    fun loadCustomAdapterConfigFromFile(gameId: Int, env: String) {
        try {
            val jsonData = loadConfigFromLocalStorage()

            if (jsonData != null) {
                try {
                    val jsonObject = Json.parseToJsonElement(jsonData).jsonObject
                    CustomAdapterController.instance.setCustomAdapterConfig(jsonObject)
                } catch (e: Exception) {
                    Logger.d("Debug:", "mediation log: max: customAdapter: loadCustomAdapterConfigFromFile: error in parsing JSON file with error: ${e.message}")
                }
            } else {
                Logger.d("Debug:", "mediation log: max: customAdapter: loadCustomAdapterConfigFromFile: file not found")
            }
        } catch (e: Exception) {
            Logger.d("Debug:", "mediation log: max: customAdapter: loadCustomAdapterConfigFromFile: error in reading file from local: ${e.message}")
        } finally {
            // In finally, so polling is scheduled even when the stored file is missing, unreadable
            // or holds invalid JSON.
            scheduleDownloadCustomAdapterConfig(gameId, env)
        }

    }
}
