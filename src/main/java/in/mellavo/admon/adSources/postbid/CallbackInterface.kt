/*
 * Lists the ad lifecycle events a post-bid source reports: load, load failure, display, display
 * failure, click, hide, reward and SDK start.
 */
package `in`.mellavo.admon.adSources.postbid

interface CallbackInterface {
    fun onAdLoaded(adUnitId: String, rev: Double, network: String, networkPlacement: String, creativeId: String?, networkName: String? = null)
    fun onAdLoadFailed(adUnitId: String, network: String, error: String)
    fun onAdDisplayed(adUnitId: String, rev: Double, network: String, networkPlacement: String, requestId: Int) {}
    /**
     * Five-argument calls resolve to the overload above, not this one; both have empty bodies, so
     * implementors override only what they need.
     */
    fun onAdDisplayed(adUnitId: String, rev: Double, network: String, networkPlacement: String, requestId: Int, cpm: Double = -1.0) {}
    fun onAdDisplayFailed(adUnitId: String, networkPlacement: String, requestId: Int, error: String)
    fun onAdClicked(adUnitId: String, networkPlacement: String, requestId: Int)
    fun onAdHidden(adUnitId: String, networkPlacement: String, requestId: Int)
    fun onUserRewarded(adUnitId: String, networkPlacement: String, requestId: Int)
    fun onSdkInitialized(sdk: String)
}
