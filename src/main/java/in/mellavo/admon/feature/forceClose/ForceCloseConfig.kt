/*
 * Builds three lists of network names that have force close enabled, one each for interstitials,
 * videos and mid puzzle ads, from a JSON runtime. initialize first reads a cached copy from a file
 * and derives the lists from it. It then starts a download; when a valid download arrives, the
 * cache is overwritten, runtimeData is replaced and the lists are rebuilt. The getters hand out
 * the backing lists themselves, so callers see them cleared and refilled whenever updateValues
 * runs.
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.config.ConfigDownloadManager
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ForceCloseConfig
{
    // Starts as an empty object, so updateValues run before any data is loaded finds no keys and
    // leaves every list empty.
    private var runtimeData:JsonObject = buildJsonObject { }
    private val itEnabledNetwork:ArrayList<String> = ArrayList()
    private val rvEnabledNetwork:ArrayList<String> = ArrayList()
    private val midItEnabledNetwork:ArrayList<String> = ArrayList()

    private fun getRuntimeFileName(): String
    {
        return AdmonMediation.instance.admonConfig.gameId().toString() + "-" + MediationUtil.getEnvString() + "-force_close_network_names.json"
    }

    // Uses the same game id and environment string as the cache file name, so each game and
    // environment downloads and caches its own copy.
    private val runtimeUrlName: String
        get() = ConfigDownloadManager.CONFIG_HOST + "/core_web/runtime/" + AdmonMediation.instance.admonConfig.gameId() + "/" + MediationUtil.getEnvString() + "/force_close_network_names.json"

    // If the file cannot be read or its content is not a JSON object, the error is logged and
    // runtimeData keeps its previous value.
    private fun loadRuntime()
    {
        Logger.d("Feature:", "ForceCloseConfig: loadRuntime")
        try
        {
            val str:String = FileManager.readFile(getRuntimeFileName())
            Logger.d("Config:", "ConfigDownloadManager: loadRuntime: loaded - $str")
            if(MediationUtil.isValidString(str)){runtimeData = Json.parseToJsonElement(str).jsonObject}
        }
        catch(e: Exception){Logger.e("Feature:", "ForceCloseConfig: Could not parse runtime of loadRuntime to JSON", e)}
    }

    // Writes only data that passes isValidJSONObject; otherwise the existing cache file stays as
    // it was.
    private fun saveRuntime(data: JsonObject)
    {
        Logger.d("Feature:", "ForceCloseConfig: saveRuntime")
        if(MediationUtil.isValidJSONObject(data))
            FileManager.writeFile(getRuntimeFileName(), data.toString())

    }
    // Clears all three lists first, then fills each section from its experiment variant. Variant 0
    // skips the section, 1 selects "set_1" and any other value selects "set_2". For example,
    // {"interstitials": {"set_1": {"a": 1, "b": 0}}} with variant 1 gives an interstitial list of
    // [a]. A missing section or set leaves that list empty.
    private fun updateValues()
    {
        itEnabledNetwork.clear()
        rvEnabledNetwork.clear()
        midItEnabledNetwork.clear()
        try
        {
            // This one variant selects the set for both the interstitial and the mid puzzle
            // sections.
            val variant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_force_close")
            var tempString = ""
            var jsonObject: JsonObject?
            if (variant != 0 && runtimeData.containsKey("interstitials"))
            {
                tempString = if(variant == 1){"set_1"} else{"set_2"}
                jsonObject = runtimeData["interstitials"]?.jsonObject
                if(jsonObject != null && jsonObject.containsKey(tempString))
                {
                    jsonObject = jsonObject[tempString]?.jsonObject
                    if (jsonObject != null) {
                        for(i in jsonObject)
                        {
                            // Only an integer value of 1 enables a network. A non-integer value
                            // throws, and the catch below then skips the remaining sections,
                            // leaving their lists empty.
                            if(i.value.jsonPrimitive.int == 1)
                            {
                                itEnabledNetwork.add(i.key)
                            }
                        }
                    }
                }
            }

            // A separate experiment controls the "videos" section, which fills the RV list.
            val w2eVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_force_close")
            if (w2eVariant != 0 && runtimeData.containsKey("videos"))
            {
                tempString = if(w2eVariant == 1){"set_1"} else{"set_2"}
                jsonObject = runtimeData["videos"]?.jsonObject
                if(jsonObject != null && jsonObject.containsKey(tempString))
                {
                    jsonObject = jsonObject[tempString]?.jsonObject
                    if (jsonObject != null) {
                        for(i in jsonObject)
                        {
                            if(i.value.jsonPrimitive.int == 1)
                            {
                                rvEnabledNetwork.add(i.key)
                            }
                        }
                    }
                }
            }

            // mid puzzle ads follow the interstitial experiment
            if (variant != 0 && runtimeData.containsKey("mid_puzzle_ads"))
            {
                tempString = if(variant == 1){"set_1"} else{"set_2"}
                jsonObject = runtimeData["mid_puzzle_ads"]?.jsonObject
                if(jsonObject != null && jsonObject.containsKey(tempString))
                {
                    jsonObject = jsonObject[tempString]?.jsonObject
                    if (jsonObject != null) {
                        for(i in jsonObject)
                        {
                            if(i.value.jsonPrimitive.int == 1)
                            {
                                midItEnabledNetwork.add(i.key)
                            }
                        }
                    }
                }
            }

            Logger.d("Feature:", "ForceClose: Network names for IT " + itEnabledNetwork.toString())
            Logger.d("Feature:", "ForceClose: Network names for RV " + rvEnabledNetwork.toString())
            Logger.d("Feature:", "ForceCloseV1: network configuration loaded")
        }
        catch (exception: Exception)
        {
            Logger.e("Feature:", "ForceClose: Error while getting the values for IT and RV network names", exception)
        }
    }

    // On success the data is saved to the cache before runtimeData is swapped and the lists are
    // rebuilt. Unparsable or invalid downloads, and download failures, are only logged and leave
    // the current lists untouched.
    private fun fetchRuntime()
    {
        Logger.d("Feature:", "ForceCloseConfig: fetchRuntime " + runtimeUrlName)
        try
        {
            DownloadManager.downloadFile(runtimeUrlName, object: DownloadManagerCallback
            {
                override fun onSuccess(result: String)
                {
                    try
                    {
                        val data: JsonObject = Json.parseToJsonElement(result).jsonObject
                        if(MediationUtil.isValidJSONObject(data))
                        {
                            Logger.d("Feature:", "forceCloseConfig: ForceCloseV1: JSON download successful")
                            Logger.d("Feature:", "ForceCloseConfig: fetchRuntime: config is successfully downloaded")
                            saveRuntime(data)
                            runtimeData = data
                            updateValues()
                        }
                        else{Logger.w("Feature:", "ForceCloseConfig: Downloaded config is invalid")}
                    }
                    catch(e: Exception){Logger.e("Feature:", "ForceCloseConfig: Could not parse runtime of fetchRuntime to JSON", e)}
                }

                override fun onFailure(reason: String?){Logger.w("Feature:", "ForceCloseConfig: Config failed to download. Reason - $reason")}
            })
        }
        catch (e: Exception){Logger.e("Feature:", "ForceCloseConfig: Config failed to download", e)}
    }

    // Loading the cache before fetching lets the lists be filled from the last saved copy without
    // waiting for the network.
    fun initialize()
    {
        Logger.d("Feature:", "ForceCloseConfig: initialize")
        loadRuntime()
        updateValues()
        fetchRuntime()
    }

    // Returns the live list rather than a copy, so its contents change when updateValues rebuilds
    // it.
    fun getItEnabledNetworkFromJson(): List<String>
    {
        return itEnabledNetwork
    }

    fun getRvEnabledNetworkFromJson(): List<String>
    {
        return rvEnabledNetwork
    }

    fun getMidItEnabledNetworkFromJson(): List<String>
    {
        return midItEnabledNetwork
    }
}
