/*
 * Declares the native calls that the audio mediation makes on the AudioMob and Odeeo SDKs. Each
 * network has a plain set of operations and a parallel "Caching" set of the same operations.
 * AudioController reaches them through the shared audioPlatform below.
 */
package `in`.mellavo.admon

/**
 * The platform side of the mediation, implemented by AndroidAudioPlatform.
 */
interface AudioPlatform {
    fun audioMobCachingForceCloseAd()
    fun audioMobCachingInitialize(key: String, debugLog: Boolean)
    fun audioMobCachingPauseAd()
    fun audioMobCachingResumeAd()
    fun audioMobForceCloseAd()
    fun audioMobGetEstimatedCpm(): Float
    fun audioMobInitialize(key: String, debugLog: Boolean)
    fun audioMobIsAdAvailable(): Boolean
    fun audioMobPauseAd()
    fun audioMobResumeAd()
    fun audioMobShow(step: Int): Boolean
    fun odeeoAdAvailable(): Boolean
    fun odeeoCachingGrantConsent()
    fun odeeoCachingInitialize(key: String, optimizedFormat: Int)
    fun odeeoCachingIsInitialized(): Boolean
    fun odeeoCachingPauseAd()
    fun odeeoCachingResumeAd()
    fun odeeoCachingRevokeConsent()
    fun odeeoDestroyAd(closeCallback: Boolean): Boolean
    fun odeeoForceCloseAd()
    fun odeeoGrantConsent()
    fun odeeoInitialize(key: String, optimizedFormat: Int)
    fun odeeoPauseAd()
    fun odeeoResumeAd()
    fun odeeoRevokeConsent()
    fun odeeoShow()
    fun odeeoUpdateVariant(optimizedFormat: Int)
}

/**
 * The default synchronized lazy builds one AndroidAudioPlatform on the first read, from any
 * thread, and every later read gets that same instance.
 */
val audioPlatform: AudioPlatform by lazy { AndroidAudioPlatform() }
