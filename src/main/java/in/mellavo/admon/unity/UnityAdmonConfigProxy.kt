/*
 * Declares the calls the Kotlin ad code makes into the Unity side: keyed runtime and experiment
 * lookups, exception and counter reporting, then plain getters for feature and mediation switches,
 * ids, timestamps, purchase totals and audio screen lists. The interface holds no state and sets
 * no call order. Each value is whatever the implementation answers when the function is called, so
 * two calls may differ.
 */
package `in`.mellavo.admon.unity

/**
 * The Unity game's side of the config, handed in by the Unity host (an AndroidJavaProxy) and read
 * through UnityAdmonConfig on every call.
 */
interface UnityAdmonConfigProxy {
    /**
     * Looks up a runtime string by key; what an unknown key yields is left to the implementation.
     */
    fun getRuntime(key: String): String
    fun getExperimentVariant(key: String): Int
    fun logException(e: Exception)
    /**
     * Takes the seven counter fields in the same k, p, c, o, f, g, s order as Track.trackCounter,
     * without its co and app fields.
     */
    fun trackCounter(k: String, p: String, c: String, o: String, f: String, g: String, s: String)
    fun amazonBuild(): Boolean
    fun applicationId(): String
    fun canShowXPromoAds(): Boolean
    fun countryCode(): String
    fun dtBuild(): Boolean
    fun dtBuildNumber(): Int
    fun featureAdSurfacingBannerEnabled(): Boolean
    fun featureAdSurfacingInterstitialEnabled(): Boolean
    fun featureAdSurfacingVideoEnabled(): Boolean
    fun featureAppOpenEnabled(): Boolean
    fun featureAudioAdsEnabled(): Boolean
    fun featureConfirmedClickEnabled(): Boolean
    fun featureCustomAdapterEnabled(): Boolean
    fun featureDTBuildEnabled(): Boolean
    fun featureEarlyCohortEnabled(): Boolean
    fun featureForceClose(): Boolean
    fun featureITCachingV3Enabled(): Boolean
    fun featureLimitedAdTypesInit(): Boolean
    fun featureMemoryTrackingEnabled(): Boolean
    fun featureMultiMediationEnabled(): Boolean
    fun featureMultipleBannerCachingEnabled(): Boolean
    fun featureNoAdsPricingEnabled(): Boolean
    fun featurePostBidEnabled(): Boolean
    fun featurePriceCeilingBannerEnabled(): Boolean
    fun featureRVAfterReward(): Boolean
    fun featureRVCachingEnabled(): Boolean
    fun featureRVCoolDownPayersEnabled(): Boolean
    fun featureReducedRewardedVideoEnabled(): Boolean
    fun featureSelectiveInitEnabled(): Boolean
    fun featureSoundTracking(): Boolean
    fun featureUIDIntegration(): Boolean
    fun featureWordMasterWithAdsEnabled(): Boolean
    fun gameId(): Int
    /**
     * Array elements are nullable, so callers have to skip or handle null screen names in all
     * three audio lists.
     */
    fun getAudioContinueScreens(): Array<String?>
    fun getAudioDiscontinuePopups(): Array<String?>
    fun getAudioTriggerScreens(): Array<String?>
    fun getGameStatusToShowAppOpen(): Boolean
    fun getVideoLimit(): Int
    fun hasConsent(): Boolean
    fun installSource(): String
    fun installTimestamp(): Long
    fun isSubscriber(): Boolean
    fun isUserNoAdsBuyer(): Boolean
    fun mediationAppOpenEnabled(): Boolean
    fun mediationBannerEnabled(): Boolean
    fun mediationBannerPlacementAtTop(): Boolean
    fun mediationInterstitialEnabled(): Boolean
    fun mediationRewardedVideoEnabled(): Boolean
    fun purchaseTimestamp(): Long
    fun syncId(): String
    fun testMode(): Boolean
    fun totalIAPAmount(): Double
    fun trackingId(): String
    fun userEmail(): String
    fun userHashParams(): String
    fun walletBalance(): Int
}
