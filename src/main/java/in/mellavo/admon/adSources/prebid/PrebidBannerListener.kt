package `in`.mellavo.admon.adSources.prebid

/**
 * Events of one Prebid banner view, keyed by the Prebid ad unit id; cpm is the winning bid.
 */
interface PrebidBannerListener {
    fun onAdLoaded(adUnitId: String, cpm: Double)
    fun onAdDisplayed(adUnitId: String, cpm: Double)
    fun onAdFailed(adUnitId: String, error: String)
    fun onAdClicked(adUnitId: String)
    fun onAdClosed(adUnitId: String)
}
