/*
 * Downloads a runtime JSON config, stores only its "psg" object in a local file, and later turns
 * that file into a map from network name to ad unit placement data. downloadAndSaveAdUnitJson
 * builds the URL from the game id and test mode, fetches it on a background coroutine and writes
 * the file under fileReadWriteLock. getAdUnits reads the same file under the same lock, then
 * parses the "bn", "it", "rv" and "ao" arrays in that order. For each array an experiment variant
 * picks an entry, with a fallback chosen by minimum build version. Results accumulate in the
 * companion-level finalAdUnits map, which all instances share.
 */
package `in`.mellavo.admon.multiMediation.abInfra

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AbJsonDownloader{

    companion object {
        private const val STAGING = "staging"
        private const val PROD = "prod"
        /** Where runtime.json is served; a setting, so tests and runs can point it at a local stand-in. */
        var RUNTIME_PATH = "https://config.example/ps_core_web/runtime/<gid>/<buildType>/runtime.json"
        private const val DOWNLOAD_INTERVAL_MINUTES = 15L
        /**
         * Written only by getAdUnitDataForAdType and never cleared here, so entries from earlier
         * calls stay; a network name seen under several placements or ad types keeps the last
         * value written.
         */
        private var finalAdUnits: MutableMap<String?, AdUnitPlacementData> = mutableMapOf()
        /**
         * Makes the file write in downloadAndSaveAdUnitJson and the read in loadAdUnitDataFromFile
         * run one at a time, never overlapping.
         */
        val fileReadWriteLock = Mutex()

        /**
         * Creates a new client per call and closes it in finally; yields the body only for a 2xx
         * status, and null for any other status or a thrown exception.
         */
        suspend fun downloadString(urlString: String): String? {
            val client = HttpClient()
            try {
                val response = client.request(urlString) {
                    method = HttpMethod.Get
                }

                // Any 2xx status counts as success
                if (response.status.value in 200..299) {
                    return response.bodyAsText()
                } else {
                    println("HTTP Error: ${response.status.value}")
                    return null
                }
            } catch (e: Exception) {
                println("Download failed: ${e.message}")
            } finally {
                client.close()
            }
            return null
        }


        fun downloadAndSaveAdUnitJson(){
            try {
                Logger.d("MultiMediation:","parsing json: Downloading json")
                val gameId = AdmonMediation.instance.admonConfig.gameId()
                val isStaging = AdmonMediation.instance.admonConfig.testMode()
                val runtime =
                    if (isStaging) STAGING else PROD
                // For example, game id 42 in test mode gives
                // ".../runtime/42/staging/runtime.json".
                val url = RUNTIME_PATH.replace("<gid>", gameId.toString())
                    .replace("<buildType>", runtime)

                // The download runs inside the launched block, so this method returns before the
                // file is written; the outer try only covers the config lookup and URL building.
                ExecutorUtil.launchDefault({
                    val response = downloadString(url) ?: return@launchDefault

                    try {
                        val json = Json.decodeFromString(JsonElement.serializer(), response).jsonObject
                        // A body without "psg" leaves the stored file as it was; a body that is
                        // not a JSON object throws and is logged below.
                        val psg = json["psg"] ?: return@launchDefault
                        Logger.d("MultiMediation:","parsing json: value downloaded: $psg.")
                        // Re-encoding keeps only the psg subtree, which getAdUnits later reads as
                        // the root object.
                        val psgString = Json.encodeToString(psg)
                        fileReadWriteLock.withLock {
                            DataBaseHelper.saveToFile("AD_UNIT_JSON_STORE.json", psgString)
                        }
                    } catch (e: Exception) {
                        Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
                    }
                })
            }catch (e: Exception) {
                Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
            }
        }
    }

    /**
     * Uses the AB entry when its "ver" is 0 or at most the build, else entry 0's "d", else entry
     * 0's "bd" with no version check. Example: entry 2 has ver "120" and the build is 118, so it
     * falls back; "d" has ver "100", so "d" is used. An adAbValue of 0 always takes the fallback
     * path.
     */
    private fun getAdUnitDataBasedOnMinBuild(
        jsonArray: JsonArray,
        buildVersion: Int,
        adAbValue: Int
    ): Map<String, JsonElement>? {

        var metaDataMap: JsonObject? = null

        // Try the data from the AB'ed ver
        val version = try {
            // The try absorbs the exception thrown when the element is not a JSON object, treating
            // it as having no version.
            jsonArray.getOrNull(adAbValue)?.jsonObject?.get("ver")?.jsonPrimitive?.content?.toIntOrNull()
        } catch (e: Exception) { null }

        if (adAbValue != 0 && version != null && (version == 0 || version <= buildVersion)) {
            metaDataMap = jsonArray.getOrNull(adAbValue)?.jsonObject
        } else {
            // else, fallback to the default data
            val defaultVersion = try {
                jsonArray.getOrNull(0)?.jsonObject?.get("d")?.jsonObject?.get("ver")?.jsonPrimitive?.content?.toIntOrNull()
            } catch (e: Exception) { null }

            metaDataMap = if (defaultVersion != null && (defaultVersion == 0 || defaultVersion <= buildVersion)) {
                jsonArray.getOrNull(0)?.jsonObject?.get("d")?.jsonObject
            } else {
                jsonArray.getOrNull(0)?.jsonObject?.get("bd")?.jsonObject
            }
        }

        // Dropping "ver" leaves only placement keys, which the caller loops over.
        return metaDataMap?.toMutableMap()?.apply { remove("ver") }

    }


    private fun getAdUnitDataForAdType(jsonArray: JsonArray?, buildVersionStr: String, adAbIndex: Int) {
        try{
            if (jsonArray.isNullOrEmpty()) return

            // An index past the end falls back to 0, e.g. index 3 with size 2. A negative index
            // passes through, but getOrNull then returns null and the default branch is used.
            val adAbValue = if(jsonArray.size > adAbIndex) adAbIndex else 0
            // A non-numeric build version skips this ad type entirely.
            val buildVersion = buildVersionStr.toIntOrNull() ?: return

            val buildMetadata = getAdUnitDataBasedOnMinBuild(jsonArray,buildVersion,adAbValue) ?: return

            buildMetadata.keys.forEach { placement ->
                val placementData = buildMetadata[placement]?.jsonObject ?: return@forEach
                try {
                    placementData.keys.forEach {networkName ->
                        val networkData = placementData[networkName]?.jsonObject ?: return@forEach
                        // A missing "d" becomes an empty string.
                        val d = (networkData["d"]?.jsonPrimitive?.content) ?: ""
                        val fl = mutableMapOf<Double, String>()
                        networkData["fl"]?.jsonArray?.forEach { floorText ->
                            val splits = floorText.jsonPrimitive.content.split(":")
                            if(splits.size == 2){
                                try {
                                    fl[splits[1].trim().toDouble()] = splits[0].trim()
                                }catch (e: NumberFormatException){
                                    Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
                                }
                            }
                        }
                        // Keyed by network name alone, so the same network under another placement
                        // replaces this entry.
                        finalAdUnits[networkName] = AdUnitPlacementData(d,fl)
                    }

                }catch (e: Exception){
                    // A failure stops the remaining networks of this placement only; other
                    // placements still run.
                    Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
                }
            }
        }catch (e: Exception){
            Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
        }
    }

    private suspend fun loadAdUnitDataFromFile(): JsonObject?{
        return fileReadWriteLock.withLock {
            val adUnitJsonText = DataBaseHelper.getFromFile("AD_UNIT_JSON_STORE.json")
            Logger.d("MultiMediation:", "abInfra: file loaded value is: $adUnitJsonText")
            val adUnitJson: JsonObject?
            adUnitJson = if(adUnitJsonText.isNullOrEmpty()) null else try {
                Json.decodeFromString<JsonObject>(adUnitJsonText)
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
                null
            }
            adUnitJson
        }
    }

    /**
     * Returns the shared map itself, so callers see later changes. Because ad types run in this
     * order, "ao" data wins over earlier ones for the same network name.
     */
    suspend fun getAdUnits(mAppBuildVersion: String): MutableMap<String?, AdUnitPlacementData>? {
        val adUnitJson = loadAdUnitDataFromFile() ?: return null
        getAdUnitDataForAdType(adUnitJson["bn"]?.jsonArray, mAppBuildVersion,
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_banner_psg"))
        getAdUnitDataForAdType(adUnitJson["it"]?.jsonArray, mAppBuildVersion,
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_inter_psg"))
        getAdUnitDataForAdType(adUnitJson["rv"]?.jsonArray, mAppBuildVersion,
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_w2e_psg"))
        getAdUnitDataForAdType(adUnitJson["ao"]?.jsonArray, mAppBuildVersion,
            AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_appopen_psg"))
        Logger.d("MultiMediation:", "abInfra: final parsed adUnits are: $finalAdUnits")
        return finalAdUnits
    }
}
