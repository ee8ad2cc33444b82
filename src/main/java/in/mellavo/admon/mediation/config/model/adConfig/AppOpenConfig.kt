/*
 * Parses a JSON array into one AppOpenConfigUnit per entry and serves per-platform lookups, where
 * the platform is the entry's index; before parseJson runs, every getter returns its fallback.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class AppOpenConfig {
    private val config: MutableList<AppOpenConfigUnit>

    init {
        config = ArrayList<AppOpenConfigUnit>()
    }

    /**
     * Appends to any earlier units instead of replacing them; a non-object entry makes jsonObject
     * throw.
     */
    fun parseJson(configArray: JsonArray) {
        if (!MediationUtil.isValidJSONArray(configArray)) {
            return
        }
        val len = configArray.size
        for (i in 0 until len) {
            val configJson = configArray[i].jsonObject
            val buf = AppOpenConfigUnit()
            buf.parseJson(configJson)
            config.add(buf)
        }
    }

    /**
     * An index at or past the end yields an empty string, unlike a unit without order, which
     * yields null.
     */
    fun getOrder(platform: Int): String? {
        return if (config.size <= platform) "" else config[platform].order
    }

    fun getBuildNum(platform: Int): Int {
        return if (config.size <= platform) -1 else config[platform].buildNum
    }

    fun getBaseDefaultConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].bd
    }

    fun getDefaultConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].d
    }
}
