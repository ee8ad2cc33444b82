/*
 * Implements AudioPlatform as a stateless pass-through: every override forwards its arguments to
 * one of four singleton objects and returns that object's result unchanged. Calls named
 * audioMobCaching and odeeoCaching go to the multiMediation caching objects. The plain audioMob
 * and odeeo calls go to AndroidAudioMobMediation and AndroidOdeeoMediation, so the caching and
 * non-caching families are driven separately. Any required order, such as initializing before
 * showing, is left to those objects.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audio.audioMob.AndroidAudioMobMediation
import `in`.mellavo.admon.audio.odeeo.AndroidOdeeoMediation
import `in`.mellavo.admon.multiMediation.audio.audioMobAds.AndroidCachingAudioMobMediation
import `in`.mellavo.admon.multiMediation.audio.odeeo.AndroidCachingOdeeoMediation

class AndroidAudioPlatform : AudioPlatform {
    // Audio Mob Caching
    override fun audioMobCachingForceCloseAd() = AndroidCachingAudioMobMediation.forceCloseAd()
    override fun audioMobCachingInitialize(key: String, debugLog: Boolean) {
        AndroidCachingAudioMobMediation.initialize(key, debugLog)
    }

    override fun audioMobCachingPauseAd() = AndroidCachingAudioMobMediation.pauseAd()
    override fun audioMobCachingResumeAd() {
        AndroidCachingAudioMobMediation.resumeAd()
    }

    // AudioMob
    override fun audioMobForceCloseAd() = AndroidAudioMobMediation.forceCloseAd()
    override fun audioMobGetEstimatedCpm(): Float = AndroidAudioMobMediation.getEstimatedCpm()
    override fun audioMobInitialize(key: String, debugLog: Boolean) {
        AndroidAudioMobMediation.initialize(key, debugLog)
    }

    override fun audioMobIsAdAvailable(): Boolean = AndroidAudioMobMediation.isAdAvailable()
    override fun audioMobPauseAd() = AndroidAudioMobMediation.pauseAd()
    override fun audioMobResumeAd() = AndroidAudioMobMediation.resumeAd()
    /**
     * The step value and the Boolean result pass through untouched; AndroidAudioMobMediation.show
     * alone decides what counts as success.
     */
    override fun audioMobShow(step: Int): Boolean = AndroidAudioMobMediation.show(step)

    /**
     * Although it sits among the caching methods, this availability check asks the non-caching
     * Odeeo object.
     */
    override fun odeeoAdAvailable(): Boolean = AndroidOdeeoMediation.isAdAvailable()
    override fun odeeoCachingGrantConsent() = AndroidCachingOdeeoMediation.grantConsent()
    override fun odeeoCachingInitialize(key: String, optimizedFormat: Int) {
        AndroidCachingOdeeoMediation.initialize(key, optimizedFormat)
    }

    /**
     * This reports initialization of the caching Odeeo object only; no matching initialization
     * query exists here for the non-caching Odeeo path.
     */
    override fun odeeoCachingIsInitialized(): Boolean = AndroidCachingOdeeoMediation.getIsOdeeoInitialized()
    override fun odeeoCachingPauseAd() {
        AndroidCachingOdeeoMediation.pauseAd()
    }

    override fun odeeoCachingResumeAd() {
        AndroidCachingOdeeoMediation.resumeAd()
    }

    override fun odeeoCachingRevokeConsent() = AndroidCachingOdeeoMediation.revokeConsent()

    // Odeeo
    override fun odeeoDestroyAd(closeCallback: Boolean): Boolean = AndroidOdeeoMediation.destroy(closeCallback)
    override fun odeeoForceCloseAd() {
        AndroidOdeeoMediation.forceCloseAd()
    }

    override fun odeeoGrantConsent() = AndroidOdeeoMediation.grantConsent()
    override fun odeeoInitialize(key: String, optimizedFormat: Int) {
        AndroidOdeeoMediation.initialize(key, optimizedFormat)
    }

    override fun odeeoPauseAd() {
        AndroidOdeeoMediation.pauseAd()
    }

    override fun odeeoResumeAd() {
        AndroidOdeeoMediation.resumeAd()
    }

    override fun odeeoRevokeConsent() = AndroidOdeeoMediation.revokeConsent()
    override fun odeeoShow() = AndroidOdeeoMediation.show()
    /**
     * The interface calls this a variant update, but it maps to updateLogoAds with the same
     * optimizedFormat value.
     */
    override fun odeeoUpdateVariant(optimizedFormat: Int) = AndroidOdeeoMediation.updateLogoAds(optimizedFormat)
}
