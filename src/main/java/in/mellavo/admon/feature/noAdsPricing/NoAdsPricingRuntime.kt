/*
 * Parses a colon-separated pricing string into parallel per-pack lists and keeps them ordered by
 * position. loadRuntimes fills all five lists. checkAndSortRuntimes then validates four of them
 * and reorders them with one shared index permutation, so entry i of each list describes the same
 * pack. Callers read the lists through public getters, and only this class assigns them.
 */
package `in`.mellavo.admon.feature.noAdsPricing

import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class NoAdsPricingRuntime {
    var noAdsPackPos: List<Int> = emptyList()
    private set

    var noAdsPackDuration: List<Int> = emptyList()
    private set

    var noAdsPackCoins: List<Int> = emptyList()
    private set

    var noAdsPackPrice: List<Double> = emptyList()
    private set

    var noAdsPopupSwitch: List<Int> = emptyList()
    private set

    /**
     * Rejects the data if the four lists differ in length or hold any -1 entry, then sorts them
     * together by position; for example, pos [3,1] with duration [30,7] becomes [1,3] and [7,30].
     * sortedBy is stable, so packs with equal positions keep their input order.
     */
    private fun checkAndSortRuntimes(): Boolean {
        val listSize = noAdsPackPos.size
        if (noAdsPackDuration.size !=   listSize ||
            noAdsPackCoins.size != listSize ||
            noAdsPackPrice.size != listSize) {
            return false
        }
        // Check for invalid values
        if (noAdsPackPos.any { it == -1 }) return false
        if (noAdsPackDuration.any { it == -1 }) return false
        if (noAdsPackCoins.any { it == -1 }) return false
        if (noAdsPackPrice.any { it == -1.0 }) return false
        try{
            val sortedIndices = noAdsPackPos.indices.sortedBy { noAdsPackPos[it] }
            noAdsPackPos = sortedIndices.map { noAdsPackPos[it] }
            noAdsPackDuration = sortedIndices.map { noAdsPackDuration[it] }
            noAdsPackCoins = sortedIndices.map { noAdsPackCoins[it] }
            noAdsPackPrice = sortedIndices.map { noAdsPackPrice[it] }
        } catch (e: Exception) {
            Logger.e("Feature:","noAdsPricing: exception while parsing runtimes ${e}")
            return false
        }

        return true
    }

    fun loadRuntimes(runtimeString: String): Boolean {
        // The expected shape is five underscore-separated sections, such as
        // "1_2:30_7:100_50:0.99_0.49:1"; any sections after the fifth are ignored.
        if (!MediationUtil.isValidString(runtimeString)) return false
        try {
            val params = runtimeString.split(":")
            if (params.size < 5) {
                Logger.d("Feature:","noAdsPricing: runtime length less ${params.size}")
                return false
            } else {
                noAdsPackPos = params[0].split("_").map { it.toInt() }
                noAdsPackDuration = params[1].split("_").map { it.toInt() }
                noAdsPackCoins = params[2].split("_").map { it.toInt() }
                noAdsPackPrice = params[3].split("_").map { it.toDouble() }
                noAdsPopupSwitch = params[4].split("_").map { it.toInt() }
            }
            Logger.d("Feature:","noAdsPricing: noAdsPackPos: ${this.noAdsPackPos}")
            Logger.d("Feature:","noAdsPricing: noAdsPackDuration ${this.noAdsPackDuration}")
            Logger.d("Feature:","noAdsPricing: noAdsPackCoins ${this.noAdsPackCoins}")
            Logger.d("Feature:","noAdsPricing: noAdsPackPrice ${this.noAdsPackPrice}")
            Logger.d("Feature:","noAdsPricing: noAdsPopupSwitch ${this.noAdsPopupSwitch}")
            return checkAndSortRuntimes()

        } catch (e: Exception) {
            Logger.e("Feature:","noAdsPricing: exception in parsing runtimes ${e}")
            return false
        }
    }

    /**
     * Joins the lists' default string forms with colons, such as "[1, 2]:[30, 7]:...", for health
     * reporting.
     */
    override fun toString(): String {
        return "$noAdsPackPos:$noAdsPackDuration:$noAdsPackCoins:$noAdsPackPrice:$noAdsPopupSwitch"
    }

    /**
     * Holds one pack's values, matching one index across the four sorted lists.
     */
    data class NoAdsPackData(
        val pos: Int,
        val duration: Int,
        val coins: Int,
        val price: Double
    )
}
