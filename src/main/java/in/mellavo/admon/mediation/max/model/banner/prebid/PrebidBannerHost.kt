package `in`.mellavo.admon.mediation.max.model.banner.prebid

import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner

/**
 * The banner model that holds the Prebid banner unit for PrebidBannerHandler and shows it when it
 * loads while a banner should be on screen.
 */
interface PrebidBannerHost {
    val nameToAdUnitMap: HashMap<String, AdUnitBanner?>
    val shouldShow: Boolean

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?)
    fun registerAdUnitIdToName(adUnitId: String, name: String)
    fun onPrebidAdLoaded(adUnit: AdUnitBanner)
}
