package `in`.mellavo.admon.adSources.postbid

interface CallbackInterface {
    fun onAdLoaded(adUnitId: String, rev: Double, network: String, adId: String, type: String?, creativeId: String? = null)
    fun onAdLoadFailed(adId: String, type: String, error: String)
    /**
     * A five-argument call resolves to this overload, not the one below, because Kotlin prefers
     * the candidate that needs no defaults.
     */
    fun onAdDisplayed(adUnitId: String, rev: Double, network: String, networkPlacement: String, type: Int) {}
    /**
     * Reached only when cpm is passed explicitly; both overloads do nothing unless overridden.
     */
    fun onAdDisplayed(adUnitId: String, rev: Double, network: String, networkPlacement: String, type: Int, cpm: Double = -1.0) {}
    fun onAdDisplayFailed(adUinitId: String, network: String, type: Int, error: String)
    fun onAdClicked(adUinitId: String, network: String, type: Int)
    fun onAdHidden(adUinitId: String, network: String, type: Int)
    fun onUserRewarded(adUinitId: String, network: String, type: Int)
    fun onSdkInitialized(sdk: String)
}
