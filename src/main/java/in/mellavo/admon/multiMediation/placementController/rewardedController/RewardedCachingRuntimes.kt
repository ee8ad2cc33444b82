package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.util.Logger

/**
 * Multi-mediation rewarded caching runtime: "#"-separated sets, each ":"-separated, the first set
 * whose field 0 ("_" list) holds the user's variant applies. Fields: 0 variants, 1
 * payer_nonPayer min day, 2 ad units "_", 3 seconds between inits, 4 loaded-count buckets "_",
 * 5 floor multiplier_cpm per bucket "@", 6 reload cap per bucket "_", 7 immediate reload (1/0),
 * 8 AdMob default show multiplier, and optionally 9 AdMob floor fix multipliers per bucket "_".
 */
class RewardedCachingRuntimes {
    var payerMinDiff = -1
    var nonPayerMinDiff = -1
    var adUnitsToInit: List<String> = listOf()
    var timeToInitialize = 30
    var adLoadedBucket: List<Int> = listOf()
    var bucketFloorMultiplier: List<String>? = listOf()
    var bucketReloadCap: List<String> = listOf()
    var immediateReloadSwitch = false
    var admobDefaultShowMultiplier = 1.0
    var admobFloorFixMultiplier: List<Double?>? = listOf()

    fun loadRuntimes(runtimeString: String, variant: Int): Boolean {
        try {
            for (set in runtimeString.split("#")) {
                val f = set.split(":")
                if (f.size < 9 || !f[0].split("_").contains(variant.toString())) continue
                val diffs = f[1].split("_").map { it.toInt() }
                payerMinDiff = diffs[0]
                nonPayerMinDiff = diffs[1]
                adUnitsToInit = f[2].split("_").filter { it.isNotEmpty() }
                timeToInitialize = f[3].toInt()
                adLoadedBucket = f[4].split("_").map { it.toInt() }
                bucketFloorMultiplier = f[5].split("@")
                bucketReloadCap = f[6].split("_")
                immediateReloadSwitch = f[7] == "1"
                admobDefaultShowMultiplier = f[8].toDouble()
                if (f.size > 9) admobFloorFixMultiplier = f[9].split("_").map { it.toDouble() }
                Logger.d("MultiMediation:", "rewardedCaching: loadRuntimes: $set")
                return true
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "rewardedCaching: loadRuntimes: error parsing runtimes", e)
        }
        return false
    }
}
