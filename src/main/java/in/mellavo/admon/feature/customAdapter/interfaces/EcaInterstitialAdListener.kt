package `in`.mellavo.admon.feature.customAdapter.interfaces

/**
 * Interstitial events of the custom adapter's own waterfall, passed on to the mediation (MAX or
 * AdMob) that asked for the ad. Error codes: 204 no fill, -5602 nothing to show, -5209 internal.
 */
interface EcaInterstitialAdListener {
    fun onInterstitialAdLoaded(extraInfo: Map<String, String>?)
    fun onInterstitialAdLoadFailed(errorCode: Int)
    fun onInterstitialAdDisplayed(extraInfo: Map<String, String>?)
    fun onInterstitialAdDisplayFailed(errorCode: Int)
    fun onInterstitialAdClicked()
    fun onInterstitialAdHidden()
}
