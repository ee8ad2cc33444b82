/*
 * Keeps a JSON config in memory, filled from a local file and from a server download, and serves
 * its arrays by key. initialize reads the stored file into runtimeData first, then starts a
 * download. A valid download is written back to the file, and it is used in memory only while
 * runtimeData is still empty. Each fetch schedules the next one whatever its outcome, so fetches
 * keep repeating on that timer. Health checks are reported at each stage: attempt, download,
 * failure, save and load.
 */
package `in`.mellavo.admon.mediation.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.ConfigHealth
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class ConfigDownloadManager {
    /**
     * Starts as an empty object; fetchRuntime treats emptiness as the sign that nothing was read
     * from the file.
     */
    private var runtimeData: JsonObject = buildJsonObject {}

    private fun fetchRuntime() {
        Logger.d("Config:", "ConfigDownloadManager: fetchRuntime")
        try {
            ConfigHealth.checkRuntimeDownloadAttempt()
            DownloadManager.downloadFile(
                getRuntimeUrlName(),
                object : DownloadManagerCallback {
                    override fun onSuccess(data: String) {
                        try {
                            val tempJSON: JsonObject =
                                Json.parseToJsonElement(data).jsonObject
                            // Both checks must pass before anything is saved; text that is not
                            // JSON, or JSON that is not an object, throws here and is caught below
                            // as a failed download.
                            if (MediationUtil.isValidJSONObject(tempJSON) && MediationUtil.isValidConfig(
                                    tempJSON
                                )
                            ) {
                                Logger.d(
                                    "Config:",
                                    "ConfigDownloadManager: fetchRuntime: config is successfully downloaded"
                                )
                                ConfigHealth.checkRuntimeDownloaded()
                                // The file is always updated; runtimeData takes the download only
                                // while empty, else keeps what loadRuntime read until it runs again.
                                saveRuntime(tempJSON)
                                if (runtimeData.isEmpty()) {
                                    runtimeData = tempJSON
                                }
                            } else {
                                Logger.w(
                                    "Config:",
                                    "ConfigDownloadManager: Downloaded config is invalid"
                                )
                                ConfigHealth.checkRuntimeDownloadFailed("Admon: Successful but invalid config")
                            }
                        } catch (e: Exception) {
                            Logger.e("Config:", "failed to download config: ", e)
                            ConfigHealth.checkRuntimeDownloadFailed(e.message)
                        }
                    }

                    override fun onFailure(error: String?) {
                        Logger.w(
                            "Config:",
                            "ConfigDownloadManager: Config failed to download. Reason - $error"
                        )
                        ConfigHealth.checkRuntimeDownloadFailed(error)
                    }
                })
        } catch (e: Exception) {
            ConfigHealth.checkRuntimeDownloadFailed(e.message)
        }
        // Reached after success, after failure and after a caught exception, so one outcome does
        // not stop the repeating fetch.
        retryFetchRuntime()
    }

    /**
     * Names the local file from the game id and the environment: game id 42 with env string e
     * gives 42-e-config.json. loadRuntime and saveRuntime both build the name here, so they read
     * and write the same file.
     */
    private fun getRuntimeFileName(): String {
        return AdmonMediation.instance
            .admonConfig
            .gameId().toString() + "-" + MediationUtil.getEnvString() + "-config" + ".json"
    }

    /**
     * Built on each call from CONFIG_HOST, the env string and the game config string, so a change
     * to CONFIG_HOST takes effect on the next fetch.
     */
    private fun getRuntimeUrlName(): String {
        return CONFIG_HOST + "/misc_web_server/configs/" + MediationUtil.getEnvString() + "/admon/" + GameSpecificUtil.gameConfigString() + "/config.json"
    }

    private fun loadRuntime() {
        Logger.d("Config:", "ConfigDownloadManager: loadRuntime")
        try {
            val fileData: String = FileManager.readFile(getRuntimeFileName())
            Logger.d("Config:", "ConfigDownloadManager: loadRuntime: loaded - $fileData")
            if (MediationUtil.isValidString(fileData)) {
                ConfigHealth.checkRuntimeLoaded()
                // Replaces runtimeData outright; a parse error jumps to the catch and leaves the
                // earlier value in place.
                runtimeData = Json.parseToJsonElement(fileData).jsonObject
                AdmonMediation.instance.mediation.mediationData.setRuntimeDownloadTime()
            }
        } catch (e: java.lang.Exception) {
            Logger.e(
                "Config:",
                "ConfigDownloadManager: Could not parse runtime of loadRuntime to JSON",
                e
            )
        }
    }

    private fun retryFetchRuntime() {
        Logger.d("Config:", "ConfigDownloadManager: retryFetchRuntime")
        // fetch the config again after 10 minutes
        ExecutorUtil.scheduleTask(
            { fetchRuntime() },
            600000L,
            { error ->
                Logger.e(
                    "Config:",
                    "Could not schedule retrying fetch for admon config",
                    error
                )
            })
    }

    private fun saveRuntime(jsonObject: JsonObject?) {
        Logger.d("Config:", "ConfigDownloadManager: saveRuntime")
        // When the check fails nothing is written, so the stored file keeps its previous content.
        if (MediationUtil.isValidJSONObject(jsonObject)) {
            ConfigHealth.checkRuntimeSaved()
            FileManager.writeFile(
                getRuntimeFileName(),
                jsonObject.toString()
            )
        }
    }

    /**
     * Returns null when the key is absent or its value is not a JSON array. A key mapping to an
     * object or a number throws inside jsonArray, is logged, and also yields null.
     */
    fun getRuntimeArray(key: String): JsonArray? {
        Logger.d("Config:", "ConfigDownloadManager: getRuntimeArray: key - $key")
        var jsonArray: JsonArray? = null
        try {
            if (runtimeData.containsKey(key)) {
                jsonArray = runtimeData[key]?.jsonArray
            }
        } catch (e: java.lang.Exception) {
            Logger.e(
                "Config:",
                "ConfigDownloadManager: Could not get runtime JSONArray $key",
                e
            )
        }
        return jsonArray
    }

    /**
     * Loading before fetching lets a stored config fill runtimeData first. A download then takes
     * its place in memory only when no file was read, but it still rewrites the file for the next
     * load.
     */
    fun initialize() {
        Logger.d("Config:", "ConfigDownloadManager: initialize")
        loadRuntime()
        fetchRuntime()
    }

    companion object {
        /** The config server; a setting, so tests and runs can point it at a local stand-in. */
        var CONFIG_HOST = "https://config-host.example"
    }
}
