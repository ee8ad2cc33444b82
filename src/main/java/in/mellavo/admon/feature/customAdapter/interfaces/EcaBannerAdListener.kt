package `in`.mellavo.admon.feature.customAdapter.interfaces

/**
 * Banner events of the custom adapter's own waterfall, passed on to the mediation (MAX or AdMob)
 * that asked for the banner. Error codes: 204 no fill, -5602 nothing to show, -5209 internal.
 */
interface EcaBannerAdListener {
    fun onAdViewAdLoaded(adView: Any?, extraInfo: Map<String, String>?)
    fun onAdViewAdLoadFailed(errorCode: Int)
    fun onAdViewAdDisplayed()
    fun onAdViewAdDisplayFailed(errorCode: Int)
    fun onAdViewAdClicked()
    fun onAdViewAdHidden()
}
