/*
 * Parses a JSON array into BannerConfigUnit entries indexed by platform and exposes their fields
 * through getters. When the index is past the end, the getters fall back to an empty string, -1 or
 * null. Only getBuildNum consults state outside this class: while automation runs, a build number
 * from automation user data takes precedence.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class BannerConfig {
    private val config: MutableList<BannerConfigUnit>

    init {
        config = mutableListOf<BannerConfigUnit>()
    }

    /**
     * Adds to earlier units rather than replacing them, so parsing twice grows the list and shifts
     * no existing indices; each entry must be a JSON object or jsonObject throws.
     */
    fun parseJson(configArray: JsonArray) {
        if (!MediationUtil.isValidJSONArray(configArray)) {
            return
        }
        val len = configArray.size
        for (i in 0..<len) {
            val configJson = configArray[i].jsonObject
            val buf = BannerConfigUnit()
            buf.parseJson(configJson)
            config.add(buf)
        }
    }

    fun getOrder(platform: Int): String? {
        return if (config.size <= platform) "" else config[platform].order
    }

    fun getDefaultConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].d
    }

    fun getBaseDefaultConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].bd
    }

    fun getPriceCeilingConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].pc
    }

    fun getDoubleBannersConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].tb
    }

    fun getBuildNum(platform: Int): Int {
        // The automation value wins even for a platform index past the end: "42" returns 42
        // whatever the parsed units hold, and text that is not an integer makes toInt throw
        // NumberFormatException.
        if (AdmonMediation.instance.isAutomationRunning) {
            val buildNum = AutomationData.instance.getPrimitiveUserData("BuildNum")
            if (buildNum.isNotEmpty()) {
                return buildNum.toInt()
            }
        }
        return if (config.size <= platform) -1 else config[platform].buildNum
    }

    fun getEarlyCohortConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].ec
    }

    fun getDefaultDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].dDt
    }

    fun getBaseDefaultDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].bdDt
    }

    fun getPriceCeilingDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].pcDt
    }

    fun getEarlyCohortDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else config[platform].ecDt
    }
}
