/*
 * Clears the shown banner's loadScheduled flag and saves it back to bannerModel's name map. It
 * then asks checkAndLoad to load a fresh ad for the same ad unit id, passing false and "view".
 */
package `in`.mellavo.admon.features.doubleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.Logger

fun DoubleBanners.reloadCallForPosition(adUnitShown: AdUnitBanner, position: String) {
    adUnitShown.loadScheduled = false
    AdmonMediation.instance.decisionMakerInstance!!.bannerModel.updateNameToAdUnitMap(
        adUnitShown.name,
        adUnitShown
    )
    Logger.d("mediation log: max: double banners: reload call for $position position ${adUnitShown.name}")
    checkAndLoad(adUnitShown.adUnitId, false, "view")
}
