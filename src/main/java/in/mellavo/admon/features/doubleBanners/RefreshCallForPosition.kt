/*
 * Handles a refresh tick for one position. A right tick can first refresh the right-side ad in
 * view, provided that left is due and allowed to show. Next the shown ad's showScheduled flag is
 * cleared and saved back to bannerModel. Finally the ad is shown again, but only once its
 * position's time has come.
 */
package `in`.mellavo.admon.features.doubleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

suspend fun DoubleBanners.refreshCallForPosition(
    position: String, adUnitShown: AdUnitBanner, nextBannerAtCurrentPosition: Long
) {
    if (position == "right" && nextBannerAt.getOrDefault("left", 0) <= MediationUtil.currentTimestamp && shouldShow.getOrDefault(
            "left", false
        )
    ) {
        // The !! throws NullPointerException if no decision maker exists.
        AdmonMediation.instance.decisionMakerInstance!!.bannerModel.getAdUnitForName(
            placementNameInView.getOrDefault(
                "right", ""
            )
        )?.let {
            refreshCall(it, "right")
        }
    }


    adUnitShown.showScheduled = false
    AdmonMediation.instance.decisionMakerInstance!!.bannerModel.updateNameToAdUnitMap(
        adUnitShown.name, adUnitShown
    )
    // A position missing from shouldShow gives null, not false, so the show still goes ahead.
    if (nextBannerAtCurrentPosition > MediationUtil.currentTimestamp || shouldShow[position] == false) {
        return
    }

    Logger.d("mediation log: max: double banners: refresh call for $position position ${adUnitShown.name}")
    checkAndShowPlacement(adUnitShown, position)
}
