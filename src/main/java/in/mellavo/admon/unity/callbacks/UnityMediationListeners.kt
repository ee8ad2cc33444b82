/*
 * Declares callbacks for mediation initialization, ad availability, display events for each ad
 * format, ad revenue and cross-promotion requests.
 */
package `in`.mellavo.admon.unity.callbacks

interface UnityMediationListeners {
    fun onInitialized(data: String) {}
    /**
     * Unlike every other member here, this one has no body, so each implementer must override it.
     */
    fun onInitializationFailed()
    fun onAdAvailabilityChanged(rvAdAvailable: Boolean, interstitialAdAvailable: Boolean) {}
    
    fun onRewardedVideoAdDisplayed() {}
    /**
     * Callers may omit mysteryBoxProgress and get the default; an override inherits that default
     * and cannot declare another.
     */
    fun onRewardedVideoAdHidden(rewardGranted: Boolean, mysteryBoxProgress: String = "") {}
    fun onRewardedVideoAdDisplayFailed(error: String) {}
    fun onRewardedVideoAdClicked() {}
    
    fun onInterstitialAdDisplayed() {}
    fun onInterstitialAdHidden() {}
    fun onInterstitialAdDisplayFailed(error: String) {}
    fun onInterstitialAdClicked() {}
    
    fun onBannerAdExpanded() {}
    fun onBannerAdCollapsed() {}
    fun onBannerAdClicked() {}
    fun onBannerAdDisplayFailed(error: String) {}
    
    fun onAppOpenAdDisplayed() {}
    fun onAppOpenAdHidden() {}
    fun onAppOpenAdDisplayFailed(error: String) {}
    fun onAppOpenAdClicked() {}
    
    /**
     * Revenue arrives as a String, so any numeric use needs parsing by the implementer.
     */
    fun onAdRevenuePaid(
        adName: String,
        adUnitId: String,
        networkName: String,
        networkPlacement: String,
        revenue: String,
        formatLabel: String
    ) {}
    
    fun showXPromoAd() {}
}
