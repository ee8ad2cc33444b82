/*
 * Places a freshly loaded banner on a screen side, checking left before right. When multiple
 * banners are enabled, the ad unit goes through checkAndShowPlacement. Otherwise showPlacement is
 * called with only its id. If neither side qualifies, nothing is shown.
 */
package `in`.mellavo.admon.features.doubleBanners

import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.MediationUtil

suspend fun DoubleBanners.onAdLoadedPlacements(adUnit: AdUnitBanner) {
    when {
        // A side qualifies if this ad already occupies it or the side has no valid placement name,
        // whether the name is missing or invalid.
        adUnit.name == placementNameInView.getOrDefault("left", "") || !(MediationUtil.isStringValid(
            placementNameInView.getOrDefault("left", "")
        )) -> {
            if (isMultipleBannersEnabled) {
                checkAndShowPlacement(adUnit, "left")
            } else {
                showPlacement(adUnit.adUnitId, "left")
            }
        }

        adUnit.name == placementNameInView.getOrDefault("right", "") || !(MediationUtil.isStringValid(
            placementNameInView.getOrDefault("right", "")
        )) -> {
            if (isMultipleBannersEnabled) {
                checkAndShowPlacement(adUnit, "right")
            } else {
                showPlacement(adUnit.adUnitId, "right")
            }
        }
    }
}
