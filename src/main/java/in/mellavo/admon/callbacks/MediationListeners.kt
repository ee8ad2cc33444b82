/*
 * Callback interface for ad lifecycle events, grouped by format: app-open, interstitial, rewarded,
 * banner, inactivity, mid-puzzle and screen-transition, each with displayed, failed, hidden or
 * clicked hooks. Every member except onInitializationFailed has an empty default body, so
 * implementers override only what they use.
 */
package `in`.mellavo.admon.callbacks

interface MediationListeners {
    /**
     * This is the only member without a default body, so every implementer must handle
     * initialization failure.
     */
    fun onInitializationFailed()
    fun onInitialized(data: String) {}
    fun onAppOpenAdDisplayed() {}
    fun onAppOpenAdDisplayFailed(error: String) {}
    fun onAppOpenAdHidden() {}
    fun onAppOpenAdClicked() {}
    fun onInterstitialAdDisplayed() {}
    fun onInterstitialAdDisplayFailed(error: String) {}
    fun onInterstitialAdHidden() {}
    fun onInterstitialAdClicked() {}
    fun onRewardedVideoAdDisplayed() {}
    fun onRewardedVideoAdDisplayFailed(error: String) {}
    /**
     * Callers may omit featureData. In Kotlin, overriding implementations inherit this default and
     * cannot redeclare it.
     */
    fun onRewardedVideoAdHidden(rewarded: Boolean, featureData: String = "") {}
    fun onRewardedVideoAdClicked() {}
    fun onBannerAdLoaded() {}
    fun onBannerAdDisplayFailed(error: String) {}
    fun onBannerAdClicked() {}
    fun onBannerAdCollapsed() {}
    fun onBannerAdExpanded() {}
    fun onAdOnInactivityDisplayed() {}
    fun onAdOnInactivityDisplayFailed(error: String) {}
    fun onAdOnInactivityHidden() {}
    fun onAdOnInactivityClicked() {}
    fun onMidPuzzleAdClicked() {}
    fun onMidPuzzleAdDisplayed() {}
    fun onMidPuzzleAdDisplayFailed(error: String) {}
    fun onMidPuzzleAdHidden() {}
    fun onScreenTransitionAdDisplayed() {}
    fun onScreenTransitionAdDisplayFailed(error: String) {}
    fun onScreenTransitionAdHidden(screenTransitionTrigger: Int) {}
    fun onScreenTransitionAdClicked() {}
    fun onAdAvailabilityChanged(isAdAvailable: Boolean, fromCache: Boolean) {}
    fun showXPromoAd() {}

    /**
     * The revenue value arrives as a String, so any numeric use requires parsing by the
     * implementer.
     */
    fun onAdRevenuePaid(adName: String, adUnitId: String, networkName: String, networkPlacement: String, revenue: String, formatLabel: String, id: Int, gamePlacement: String) {}
}
