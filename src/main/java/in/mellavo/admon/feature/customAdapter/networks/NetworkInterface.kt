package `in`.mellavo.admon.feature.customAdapter.networks

import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo

/**
 * One ad network of the custom adapter's own waterfall: an instance loads one placement, reports
 * to the listener of its ad type, and is destroyed when shown, expired or replaced.
 */
interface NetworkInterface {
    /** Each load returns false when the network refuses the request (not initialized, no id). */
    fun loadAdViewAd(placementInfo: PlacementInfo): Boolean
    fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean
    fun loadRewardedAd(placementInfo: PlacementInfo): Boolean

    fun showInterstitialAd(placementId: String)
    fun showRewardedAd(placementId: String)

    fun destroyBanner()
    fun destroyInterstitial()
    fun destroyRewarded()

    fun getBannerView(): Any?

    /** Ids of the loaded creative that the mediation reports on (empty when none). */
    fun getExtraInfo(): Map<String, String>

    fun setLoadRequestTime()
    fun getLoadRequestTime(): Long
    fun setLoadSuccessTime()
    fun getLoadSuccessTime(): Long

    fun incrementNotShownCount()
    fun getNotShowCount(): Int

    /**
     * The price the network reports for the shown ad of an ad format (1 interstitial, 2 banner,
     * 3 rewarded); -1 when it reports none, and the placement's configured cpm is used.
     */
    fun getActualShownCpm(adFormat: Int): Double = -1.0

    /** Networks whose banner must be told it is on screen do it here; others have nothing to do. */
    fun sendBannerShowCall() {}
}
