/*
 * Turns the colon-separated force close runtime strings of three ad types into AdTypeRuntime
 * records and answers the getters from them. Each load call replaces the record of its ad type,
 * and a string that fails to parse sets it to null. After that, the getters of that type fall back
 * to false, an empty list or "". Interstitial and mid puzzle share the seven-field layout with rv
 * times and an rv switch, while rewarded video uses the five-field layout without them.
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Runtimes of force close v1, one string per ad type, ":" between fields and "_" inside lists:
 * - interstitial: switch:cohortBuckets:payerFlags:closeTimes:rvInItCloseTimes:networks:rvInItSwitch
 * - rewarded video: switch:cohortBuckets:payerFlags:closeTimes:networks
 * - mid puzzle: switch:cohortBuckets:payerFlags:closeTimes:rvInMidItCloseTimes:networks:rvAsMidItSwitch
 * Switches are "1" for on; payer flags are [payer, non payer]; close times (seconds) follow the
 * cohort buckets (calendar days); networks is "all" or a key of the force close config.
 */
class ForceCloseRuntime {
    /**
     * hasRvTimes moves the networks field from index 4 to 5 and adds the rv switch at index 6. Any
     * list item that is not an integer throws from this constructor, and parse catches that.
     */
    private class AdTypeRuntime(info: List<String>, hasRvTimes: Boolean) {
        /**
         * Only exactly "1" turns a switch on; any other text counts as off.
         */
        val switch = info[0] == "1"
        /**
         * Example: "0_3_7" becomes [0, 3, 7], while an empty field makes toInt throw.
         */
        val cohortBucket = info[1].split("_").map { it.toInt() }
        val payerFlag = info[2].split("_").map { it.toInt() }
        val forceCloseTime = info[3].split("_").map { it.toInt() }
        val rvTime = if (hasRvTimes) info[4].split("_").map { it.toInt() } else listOf()
        val enabledNetworks = info[if (hasRvTimes) 5 else 4]
        /**
         * The && short-circuits, so the five-field rewarded layout never reads index 6.
         */
        val rvSwitch = hasRvTimes && info[6] == "1"
        override fun toString() = "$switch@$cohortBucket@$payerFlag@$forceCloseTime@$rvTime@$enabledNetworks@$rvSwitch"
    }

    private var interstitial: AdTypeRuntime? = null
    private var rv: AdTypeRuntime? = null
    private var midIt: AdTypeRuntime? = null

    /**
     * Returns null for a string isValidString rejects, for fewer fields than the layout needs, or
     * on a parse error. Fields past the layout are ignored. Example: six fields for an
     * interstitial layout are below 7, so the result is null.
     */
    private fun parse(runtime: String, hasRvTimes: Boolean): AdTypeRuntime? {
        if (!MediationUtil.isValidString(runtime)) return null
        return try {
            val info = runtime.split(":")
            if (info.size < (if (hasRvTimes) 7 else 5)) null else AdTypeRuntime(info, hasRvTimes)
        } catch (e: Exception) {
            Logger.e("Feature:", "ForceCloseRuntime: could not parse $runtime", e)
            null
        }
    }

    /**
     * A failed load also wipes the runtime loaded earlier, so the interstitial getters return
     * their defaults until a valid string is loaded.
     */
    fun loadItRuntime(runtime: String): Boolean {
        interstitial = parse(runtime, true)
        return interstitial != null
    }

    fun loadRvRuntime(runtime: String): Boolean {
        rv = parse(runtime, false)
        return rv != null
    }

    fun loadMidItRuntime(runtime: String): Boolean {
        midIt = parse(runtime, true)
        return midIt != null
    }

    fun getItSwitch() = interstitial?.switch ?: false
    fun getItPayerFlag() = interstitial?.payerFlag ?: listOf()
    fun getItCohortBucket() = interstitial?.cohortBucket ?: listOf()
    fun getItForceCloseTime() = interstitial?.forceCloseTime ?: listOf()
    fun getForceCloseRvInItTime() = interstitial?.rvTime ?: listOf()
    fun getItEnabledNetworks() = interstitial?.enabledNetworks ?: ""
    fun getForceCloseRvInIt() = interstitial?.rvSwitch ?: false

    fun getRvSwitch() = rv?.switch ?: false
    fun getRvPayerFlag() = rv?.payerFlag ?: listOf()
    fun getRvCohortBucket() = rv?.cohortBucket ?: listOf()
    fun getRvForceCloseTime() = rv?.forceCloseTime ?: listOf()
    fun getRvEnabledNetworks() = rv?.enabledNetworks ?: ""

    fun getMidItSwitch() = midIt?.switch ?: false
    fun getMidItPayerFlag() = midIt?.payerFlag ?: listOf()
    fun getMidItCohortBucket() = midIt?.cohortBucket ?: listOf()
    fun getMidItForceCloseTime() = midIt?.forceCloseTime ?: listOf()
    fun getForceCloseRvInMidItTime() = midIt?.rvTime ?: listOf()
    fun getMidItEnabledNetworks() = midIt?.enabledNetworks ?: ""
    fun getShowRvAsMidPuzzleAd() = midIt?.rvSwitch ?: false

    override fun toString() = "it=$interstitial&&rv=$rv&&midIt=$midIt"
}
