/*
 * Holds mutable preload settings with defaults; InterstitialCaching reads each of the three lists
 * by the same load-count bucket index.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

class AdmobPreloadRuntimes {
    var retryCountBeforeFloorDecrease = 5
    var floorDecreaseMultiplier = 0.05
    var preloadMultiplierThreshold: MutableList<String> = mutableListOf("1.3_0.8","1.3_1","1.3_1.3")
    var preloadDestroyThreshold: MutableList<String> = mutableListOf("0.8","0.8","0.8")
    var maxAdsToPreload: MutableList<Int> = mutableListOf(2,3,2)

}
