/*
 * Parses a JSON array into InterstitialConfigUnit entries, one per platform index, and reads them
 * back through paired getters. Apart from order and buildNum, each getter walks two levels. It
 * picks the unit by index, then one of its nested groups (d, bd, pc, ec and their DT
 * counterparts), and returns that group's rvb or it list. A missing level at either step returns
 * null rather than throwing.
 */
package `in`.mellavo.admon.mediation.config.model.adConfig

import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class InterstitialConfig {
    private val config: MutableList<InterstitialConfigUnit>

    init {
        config = ArrayList<InterstitialConfigUnit>()
    }

    /**
     * Units are appended after those from any earlier call, so the platform index is the position
     * across all calls combined; an element that is not a JSON object makes jsonObject throw and
     * stops the loop, with the entries before it kept.
     */
    fun parseJson(configArray: JsonArray) {
        if (!MediationUtil.isValidJSONArray(configArray)) return

        val len = configArray.size
        for (i in 0..<len) {
            val configJson = configArray[i].jsonObject
            val buf = InterstitialConfigUnit()
            buf.parseJson(configJson)
            config.add(buf)
        }
    }

    /**
     * Only the upper bound is checked, so a negative platform reaches the list access, which
     * throws IndexOutOfBoundsException.
     */
    fun getBuildNum(platform: Int): Int {
        return if (config.size <= platform) -1 else config[platform].buildNum
    }

    /**
     * Past the end this gives an empty string, whereas the list getters give null.
     */
    fun getOrder(platform: Int): String? {
        return if (config.size <= platform) "" else config[platform].order
    }

    fun getRvbDefaultConfig(platform: Int): MutableList<String>? {
        // Example: with two parsed units, platform 2 gives null from the size check, and platform
        // 0 gives null if that unit has no d group, otherwise the rvb list of that group.
        return if (config.size <= platform) null else (if (config[platform].d != null) config[platform].d!!.rvb else null)
    }

    fun getItDefaultConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].d != null) config[platform].d!!.it else null)
    }

    fun getRvbBaseDefaultConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].bd != null) config[platform].bd!!.rvb else null)
    }

    fun getItBaseDefaultConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].bd != null) config[platform].bd!!.it else null)
    }

    fun getRvbPriceCeilingConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].pc != null) config[platform].pc!!.rvb else null)
    }

    fun getItPriceCeilingConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].pc != null) config[platform].pc!!.it else null)
    }

    fun getRvbEarlyCohortConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].ec != null) config[platform].ec!!.rvb else null)
    }

    fun getItEarlyCohortConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].ec != null) config[platform].ec!!.it else null)
    }

    /**
     * The DT getters use the same two-step lookup on the dDt, bdDt, pcDt and ecDt groups.
     */
    fun getRvbDefaultDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].dDt != null) config[platform].dDt!!.rvb else null)
    }

    fun getItDefaultDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].dDt != null) config[platform].dDt!!.it else null)
    }

    fun getRvbBaseDefaultDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].bdDt != null) config[platform].bdDt!!.rvb else null)
    }

    fun getItBaseDefaultDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].bdDt != null) config[platform].bdDt!!.it else null)
    }

    fun getRvbPriceCeilingDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].pcDt != null) config[platform].pcDt!!.rvb else null)
    }

    fun getItPriceCeilingDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].pcDt != null) config[platform].pcDt!!.it else null)
    }

    fun getRvbEarlyCohortDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].ecDt != null) config[platform].ecDt!!.rvb else null)
    }

    fun getItEarlyCohortDTConfig(platform: Int): MutableList<String>? {
        return if (config.size <= platform) null else (if (config[platform].ecDt != null) config[platform].ecDt!!.it else null)
    }
}
