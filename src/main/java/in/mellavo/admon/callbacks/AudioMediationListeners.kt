/*
 * Callback interface for audio ad events; every member has a default body that does nothing or
 * returns false.
 */
package `in`.mellavo.admon.callbacks

interface AudioMediationListeners {
    fun onAudioAdLoaded() {}
    fun onAudioAdDisplayed() {}
    fun onAudioAdClosed() {}
    fun updateAudioAdsGameSideRuntime(str: String) {}
    /**
     * Unless overridden, this reports no game-specific trigger failure.
     */
    fun isGameSpecificAudioTriggerFail(): Boolean { return false }
    fun showAudioAdToasterOnStart(adBreakType: Int, duration: Int) {}
    fun showAudioAdToasterOnEnd(adBreakType: Int) {}
}
