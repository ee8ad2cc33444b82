/*
 * Declares audio-ad callbacks whose bodies are all empty, so an implementer overrides only the
 * events it needs.
 */
package `in`.mellavo.admon.unity.callbacks

interface UnityAudioMediationListeners {
    fun updateAudioAdsGameSideRuntime(str: String) {}
    fun onAudioAdDisplayed() {}
    fun showAudioAdToasterOnStart(audioAdMysteryBoxCount: Int, audioAdMysteryBoxThreshold: Int) {}
    fun showAudioAdToasterOnEnd(audioAdTotalXP: Int) {}
    fun onAudioAdLoaded() {}
    fun onAudioAdClosed() {}
}
