/*
 * Parses a colon-separated runtime string into four settings and renders them back in the same
 * format through toString, which is used in the runtime health report.
 */
package `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial

import `in`.mellavo.admon.util.Logger

class AdSurfacingInterstitialRuntime {

    var interstitialStartPuzzle = 0
    var interstitialPuzzleBucket = ""
    var interstitialFrequency = ""
    var interstitialCooldown = ""

    /**
     * At least four fields are required, and any extra ones are ignored. For example, "5:a:2:30"
     * gives start puzzle 5 and the strings "a", "2" and "30". A non-integer first field throws
     * before any field is assigned, so the previous values stay and the method returns false.
     */
    fun loadRuntime(runtimeData:String): Boolean {
        Logger.d("Feature:", "AdSurfacing: Interstitial: loadRuntime: runtimeData - $runtimeData")
        try {
            val runTimeItems = runtimeData.split(":")
            if (runTimeItems.size < 4) {
                return false
            }

            interstitialStartPuzzle = runTimeItems[0].toInt()
            interstitialPuzzleBucket = runTimeItems[1]
            interstitialFrequency = runTimeItems[2]
            interstitialCooldown = runTimeItems[3]

            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialStartPuzzle $interstitialStartPuzzle")
            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialPuzzleBucket $interstitialPuzzleBucket")
            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialFrequency $interstitialFrequency")
            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialCooldown $interstitialCooldown")

        } catch (e: java.lang.Exception) {
            Logger.e("Feature:", "AdSurfacing: Interstitial: error while reading runtime values ", e)
            return false
        }

        return true
    }

    /**
     * Only the four stored fields appear, so extra fields from the input are not shown here.
     */
    override fun toString(): String {
        return "$interstitialStartPuzzle:$interstitialPuzzleBucket:$interstitialFrequency:$interstitialCooldown"
    }

}
