package `in`.mellavo.admon.feature.customAdapter.interfaces

/**
 * Rewarded events of the custom adapter's own waterfall, passed on to the mediation (MAX or
 * AdMob) that asked for the ad. Error codes: 204 no fill, -5602 nothing to show, -5209 internal.
 */
interface EcaRewardedAdListener {
    fun onRewardedAdLoaded(extraInfo: Map<String, String>?)
    fun onRewardedAdLoadFailed(errorCode: Int)
    fun onRewardedAdDisplayed(extraInfo: Map<String, String>?)
    fun onRewardedAdDisplayFailed(errorCode: Int)
    fun onRewardedAdClicked()
    fun onRewardedAdHidden()
    fun onRewardedAdVideoStarted()
    fun onRewardedAdVideoCompleted()
    fun onUserRewarded(amount: Int?)
}
