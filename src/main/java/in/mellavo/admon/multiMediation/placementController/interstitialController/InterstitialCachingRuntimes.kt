package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.util.Logger

/**
 * Multi-mediation interstitial caching runtime: "#"-separated sets, each ":"-separated, the first
 * set whose field 0 ("_" list) holds the user's variant applies. Fields: 0 variants, 1
 * payer_nonPayer min day, 2 ad units "_", 3 seconds between inits, 4 loaded-count buckets "_",
 * 5 floor multiplier_cpm per bucket "@", 6 reload cap per bucket "_", 7 immediate request (1/0),
 * 8 reload ad units (1/0), 9 reload CPM threshold, 10 AdMob default show multiplier, and
 * optionally 11 AdMob default destroy multiplier, 12 and 13 AdMob floor fix multipliers per bucket
 * "_" (normal, preload), 14-18 the AdMob preload runtimes (retries before floor decrease, floor
 * decrease multiplier, multiplier thresholds "@", destroy thresholds "_", max preloads "_").
 */
class InterstitialCachingRuntimes {
    var payerMinDiff = -1
    var nonPayerMinDiff = -1
    var adUnitsToInit: List<String> = listOf()
    var timeToInitialize = 30
    var adLoadedBucket: List<Int> = listOf()
    var bucketFloorMultiplier: List<String> = listOf()
    var bucketReloadCap: List<String> = listOf()
    var immediateRequestSwitch = false
    private var reloadAdUnitFlag = false
    var reloadCpmThreshold = 0.0
    var admobDefaultShowMultiplier = 1.0
    private var admobDefaultDestroyMultiplier = 1.0
    var admobFloorFixMultiplier: List<String> = listOf()
    var admobFloorFixMultiplierPreload: List<String> = listOf()
    private val admobPreloadRuntimes = AdmobPreloadRuntimes()

    fun getAdmobDefaultDestroyMultiplier(): Double = admobDefaultDestroyMultiplier

    fun getAdmobPreloadRuntimes(): AdmobPreloadRuntimes = admobPreloadRuntimes

    fun getReloadAdUnitFlag(): Boolean = reloadAdUnitFlag

    fun loadRuntimes(runtimeString: String, variant: Int): Boolean {
        try {
            for (set in runtimeString.split("#")) {
                val f = set.split(":")
                if (f.size < 11 || !f[0].split("_").contains(variant.toString())) continue
                val diffs = f[1].split("_").map { it.toInt() }
                payerMinDiff = diffs[0]
                nonPayerMinDiff = diffs[1]
                adUnitsToInit = f[2].split("_").filter { it.isNotEmpty() }
                timeToInitialize = f[3].toInt()
                adLoadedBucket = f[4].split("_").map { it.toInt() }
                bucketFloorMultiplier = f[5].split("@")
                bucketReloadCap = f[6].split("_")
                immediateRequestSwitch = f[7] == "1"
                reloadAdUnitFlag = f[8] == "1"
                reloadCpmThreshold = f[9].toDouble()
                admobDefaultShowMultiplier = f[10].toDouble()
                if (f.size > 11) admobDefaultDestroyMultiplier = f[11].toDouble()
                if (f.size > 13) {
                    admobFloorFixMultiplier = f[12].split("_")
                    admobFloorFixMultiplierPreload = f[13].split("_")
                }
                if (f.size > 18) with(admobPreloadRuntimes) {
                    retryCountBeforeFloorDecrease = f[14].toInt()
                    floorDecreaseMultiplier = f[15].toDouble()
                    preloadMultiplierThreshold = f[16].split("@").toMutableList()
                    preloadDestroyThreshold = f[17].split("_").toMutableList()
                    maxAdsToPreload = f[18].split("_").map { it.toInt() }.toMutableList()
                }
                Logger.d("MultiMediation:", "interstitialCaching: loadRuntimes: $set")
                return true
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitialCaching: loadRuntimes: error parsing runtimes", e)
        }
        return false
    }
}
