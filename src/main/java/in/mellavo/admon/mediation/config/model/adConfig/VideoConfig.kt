/*
 * Holds VideoConfigUnit entries parsed from a JSON array and exposes their fields by position.
 * Each getter treats limit as an index into the list and returns a default once it runs past the
 * end.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class VideoConfig {
    private val config = ArrayList<VideoConfigUnit>()

    fun getBaseDefaultConfig(limit: Int): List<String>? {
        // An index at or past the size returns null, as with limit 2 and two units; a negative
        // limit passes this check and makes the list access throw.
        if(config.size <= limit) return null
        return config[limit].bd
    }

    fun getBaseDefaultDTConfig(limit: Int): List<String>? {
        if(config.size <= limit) return null
        return config[limit].bdDt
    }

    fun getBuildNum(limit: Int): Int {
        if(config.size <= limit) return -1
        return config[limit].buildNum
    }

    fun getDefaultConfig(limit: Int): List<String>? {
        if(config.size <= limit) return null
        return config[limit].d
    }

    fun getDefaultDTConfig(limit: Int): List<String>? {
        if(config.size <= limit) return null
        return config[limit].dDt
    }

    fun getEarlyCohortConfig(limit: Int): List<String>? {
        if(config.size <= limit) return null
        return config[limit].ec
    }

    fun getEarlyCohortDTConfig(limit: Int): List<String>? {
        if(config.size <= limit) return null
        return config[limit].ecDt
    }

    fun getOrder(limit: Int): String? {
        // Out of range gives an empty string here, unlike the null from the list getters and the
        // -1 from getBuildNum.
        if(config.size <= limit) return ""
        return config[limit].order
    }

    fun parseJson(configArray: JsonArray) {
        if (!MediationUtil.isValidJSONArray(configArray)) {
            return
        }
        val size = configArray.size
        // Units are appended without clearing, so a second call adds after the first call's
        // entries; an element that is not an object throws in jsonObject.
        for (i in 0..<size) {
            val videoConfigJSON = configArray[i].jsonObject
            val videoConfigUnit = VideoConfigUnit()
            videoConfigUnit.parseJson(videoConfigJSON)
            this.config.add(videoConfigUnit)
        }
    }
}
