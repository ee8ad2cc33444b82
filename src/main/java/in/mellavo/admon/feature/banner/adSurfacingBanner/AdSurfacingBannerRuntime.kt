/*
 * Holds the start-puzzle number parsed from the ad-surfacing runtime string.
 */
package `in`.mellavo.admon.feature.banner.adSurfacingBanner

import `in`.mellavo.admon.util.Logger

class AdSurfacingBannerRuntime {
    /**
     * Stays -1 until a load succeeds; a failed parse keeps the previous value.
     */
    var bannerStartPuzzle = -1

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "AdSurfacing: Banner: loadRuntime: runtimeData - $runtimeData")
        return try {
            // toInt accepts only a whole number such as "12"; "12.5" or "abc" throws
            // NumberFormatException, which is caught below.
            bannerStartPuzzle = runtimeData.toInt()
            Logger.d("Feature:", "AdSurfacing: Banner: bannerStartPuzzle $bannerStartPuzzle")
            true
        } catch (e: Exception) {
            Logger.e("Feature:", "AdSurfacing: Banner: error while reading runtime values ", e)
            false
        }
    }

    override fun toString(): String = bannerStartPuzzle.toString()
}
