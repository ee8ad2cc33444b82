/*
 * Holds the double-banner runtime settings parsed from a config string and forwards banner
 * operations to a DoubleBannersInterface implementation. setDoubleBannerNative must be called
 * before any forwarding method is used. loadRuntimes picks the entry whose variant list contains
 * the configured banner variant. It then sets runtimeId, minDiff and the two additional intervals,
 * which callers read through public getters.
 */
package `in`.mellavo.admon.features.doubleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class DoubleBannersModel {
    /**
     * Accessing this before setDoubleBannerNative throws UninitializedPropertyAccessException.
     */
    private lateinit var doubleBannersNative: DoubleBannersInterface

    /**
     * Stays -1 until loadRuntimes matches an entry; after a match it holds that entry's zero-based
     * index in the "##" list.
     */
    var runtimeId: Int = -1
        private set
    var minDiff: Int = -1
        private set

    var additionalRefreshInterval: Int = 0
        private set
    var additionalReloadInterval: Int = 0
        private set

    /**
     * Returns false at the first part that fails isStringValid; an empty list returns true.
     */
    private fun areRuntimeStringsValid(list: List<String>): Boolean {
        list.forEach {
            if (!MediationUtil.isStringValid(it)) {
                return false
            }
        }
        return true
    }

    fun bannerCreateAdView(adUnit: AdUnitBanner) {
        doubleBannersNative.bannerCreateAdView(adUnit)
    }

    fun bannerHide(adUnit: AdUnitBanner) {
        doubleBannersNative.hideBanner(adUnit)
    }

    fun bannerShow(adUnit: AdUnitBanner, hideForceFully: Boolean, position: String) {
        doubleBannersNative.showBanner(adUnit, hideForceFully, position)
    }

    fun checkAndVerifyAdUnitBasedOnSelectiveInit(adUnitId: String) =
        doubleBannersNative.checkAndVerifyAdUnitBasedOnSelectiveInit(adUnitId)

    fun createBannerAdUnit(name: String, adUnitId: String?) =
        doubleBannersNative.createBannerAdUnit(name, adUnitId)

    fun getAdUnitWithNullAdView() = doubleBannersNative.getAdUnitWithNullAdView()

    fun getNumberOfAdUnitsInitialised() = doubleBannersNative.getNumberOfAdUnitsInitialised()

    fun getNumberOfAdUnitsLoaded() = doubleBannersNative.getNumberOfAdUnitsLoaded()

    fun load(adUnit: AdUnitBanner) = doubleBannersNative.load(adUnit)

    fun setDoubleBannerNative(doubleBannersNative: DoubleBannersInterface) {
        this.doubleBannersNative = doubleBannersNative
    }

    fun setDynamicBids(
        adUnit: AdUnitBanner, cpmCeil: String, cpmFloor: String, minTimeDiff: Boolean
    ) = doubleBannersNative.setDynamicBids(adUnit, cpmCeil, cpmFloor, minTimeDiff)

    // Entries are separated by "##", each as "variants:minDiffs:refreshInterval@reloadInterval"
    fun loadRuntimes(runtimeString: String): Boolean {
        if (!MediationUtil.isStringValid(runtimeString)) return false
        try {
            val rStringList = runtimeString.split("##")
            rStringList.forEachIndexed { index, s ->
                val list = s.split(":")
                // One malformed entry rejects the whole string, even if a later entry would match.
                if (list.size < 3) {
                    return false
                }
                if (!areRuntimeStringsValid(list)) {
                    return false
                }
                // A non-numeric id makes toInt throw, which the catch below turns into false.
                val unitIds = list[0].split("_").map { each -> each.toInt() }
                // Example: with "1_2:30_60:10@20##3:15_45:5@5" and bannerVariant 3, the second
                // entry matches, so runtimeId becomes 1.
                if (unitIds.contains(AdmonMediation.instance.admonConfig.bannerVariant)) {
                    runtimeId = index
                    val minDiff = list[1].split("_").map { each -> each.toInt() }
                    // Index 0 is used for payers and index 1 for others, so "15_45" gives 15 or
                    // 45. A single value with a non-payer throws, and the catch turns that into
                    // false.
                    this.minDiff = minDiff[if (!AdmonMediation.instance.payerStatus) 1 else 0]
                    val additionalIntervals = list[2].split("@").map { each -> each.toInt() }
                    // With a single value such as "10", both intervals keep their earlier values.
                    if (additionalIntervals.size >= 2) {
                        additionalRefreshInterval = additionalIntervals[0]
                        additionalReloadInterval = additionalIntervals[1]
                    }

                    Logger.d("mediation log: max: double banners: minDiff: ${this.minDiff}")
                    Logger.d("mediation log: max: double banners: additionalRefreshInterval: $additionalRefreshInterval")
                    Logger.d("mediation log: max: double banners: additionalReloadInterval: $additionalReloadInterval")
                    return true
                }
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            return false
        }
        // Reached when no entry lists the current variant; runtimeId and minDiff keep their
        // earlier values.
        return true
    }
}
