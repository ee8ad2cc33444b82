/*
 * Holds banner price ceiling and floor settings, with defaults that
 * BannerCachingRuntimes.loadRuntimes overwrites when its fields are present.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

class BannerPriceCeiling {
    var minDiff = 2
    var bannerImpsForBucket: MutableList<String> = ArrayList<String>()
    var adLoadBucket: MutableList<Int> = mutableListOf(0, 1, 2)
    /**
     * Each default list has three entries, one per default adLoadBucket value.
     */
    var ceilMultipliers: MutableList<String> = mutableListOf("4.3_1.5", "4.3_1.5", "4.3_1.5")
    var floorMultipliers: MutableList<String> = mutableListOf("0_0", "0_0", "0_0")
    var minCpmCeil: Double = 0.0
    var maxCpmFloor: Double = 0.0
}
