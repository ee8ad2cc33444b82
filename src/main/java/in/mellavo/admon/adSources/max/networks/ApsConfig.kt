/*
 * Groups the app id and the banner phone, banner tablet, video interstitial and rewarded video
 * slot ids for one configuration.
 */
package `in`.mellavo.admon.adSources.max.networks

data class ApsConfig(
    val appId: String,
    val bannerPhoneSlotId: String,
    val bannerTabletSlotId: String,
    val videoInterstitialSlotId: String,
    val rewardedVideoSlotId: String,
)
