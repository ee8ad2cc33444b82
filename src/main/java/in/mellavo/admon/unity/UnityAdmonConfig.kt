/*
 * Adapts a UnityAdmonConfigProxy to the AdmonConfig base type, so configuration reads, feature
 * flags, exception logging and counter tracking all reach the proxy. Nearly every override
 * forwards its call unchanged and returns the proxy's result, and the class keeps no state beyond
 * the proxy reference. Two overrides differ: trackCounter passes on only part of its arguments,
 * and getRuntime rewrites three interstitial caching keys before the lookup.
 */
package `in`.mellavo.admon.unity

import `in`.mellavo.admon.AdmonConfig

/**
 * The proxy is fixed at construction and supplies every value returned here; nothing is cached, so
 * each call reads the proxy again.
 */
class UnityAdmonConfig(private val proxy: UnityAdmonConfigProxy) : AdmonConfig() {

    override fun gameId(): Int = proxy.gameId()
    override fun countryCode(): String = proxy.countryCode()
    override fun isSubscriber(): Boolean = proxy.isSubscriber()
    override fun amazonBuild(): Boolean = proxy.amazonBuild()
    override fun walletBalance(): Int = proxy.walletBalance()
    override fun applicationId(): String = proxy.applicationId()
    override fun userEmail(): String = proxy.userEmail()
    override fun hasConsent(): Boolean = proxy.hasConsent()
    override fun isUserNoAdsBuyer(): Boolean = proxy.isUserNoAdsBuyer()
    override fun testMode(): Boolean = proxy.testMode()
    override fun installSource(): String = proxy.installSource()
    override fun dtBuild(): Boolean = proxy.dtBuild()
    override fun dtBuildNumber(): Int = proxy.dtBuildNumber()
    override fun installTimestamp(): Long = proxy.installTimestamp()
    override fun syncId(): String = proxy.syncId()
    override fun trackingId(): String = proxy.trackingId()
    override fun canShowXPromoAds(): Boolean = proxy.canShowXPromoAds()
    override fun userHashParams(): String = proxy.userHashParams()
    override fun totalIAPAmount(): Double = proxy.totalIAPAmount()
    override fun purchaseTimestamp(): Long = proxy.purchaseTimestamp()
    override fun getVideoLimit(): Int = proxy.getVideoLimit()
    /**
     * The experiment key goes to the proxy as given, without the key rewriting that getRuntime
     * applies.
     */
    override fun getExperimentVariant(key: String): Int = proxy.getExperimentVariant(key)

    /**
     * The exception is handed to the proxy, and this override adds no handling of its own.
     */
    override fun logException(e: Exception) = proxy.logException(e)
    override fun trackCounter(k: String, p: String, c: String, o: String, f: String, g: String, s: String, co: String, oid: String) {
        // Only the first seven arguments reach the proxy; co and oid are accepted to match the
        // base signature but are not forwarded.
        proxy.trackCounter(k, p, c, o, f, g, s)
    }

    /**
     * The mediation and feature flags below are plain boolean reads from the proxy, evaluated
     * fresh on each call.
     */
    override fun mediationAppOpenEnabled(): Boolean = proxy.mediationAppOpenEnabled()
    override fun mediationBannerEnabled(): Boolean = proxy.mediationBannerEnabled()
    override fun mediationBannerPlacementAtTop(): Boolean = proxy.mediationBannerPlacementAtTop()
    override fun mediationRewardedVideoEnabled(): Boolean = proxy.mediationRewardedVideoEnabled()
    override fun mediationInterstitialEnabled(): Boolean = proxy.mediationInterstitialEnabled()

    override fun featureDTBuildEnabled(): Boolean = proxy.featureDTBuildEnabled()
    override fun featureITCachingV3Enabled(): Boolean = proxy.featureITCachingV3Enabled()
    override fun featureRVCachingEnabled(): Boolean = proxy.featureRVCachingEnabled()
    override fun featureMultipleBannerCachingEnabled(): Boolean = proxy.featureMultipleBannerCachingEnabled()
    override fun featureMultiMediationEnabled(): Boolean = proxy.featureMultiMediationEnabled()
    override fun featureAppOpenEnabled(): Boolean = proxy.featureAppOpenEnabled()
    override fun featureAudioAdsEnabled(): Boolean = proxy.featureAudioAdsEnabled()
    /**
     * The three audio screen arrays come straight from the proxy and may hold null entries, as
     * their element type allows.
     */
    override fun getAudioTriggerScreens(): Array<String?> = proxy.getAudioTriggerScreens()
    override fun getAudioDiscontinuePopups(): Array<String?> = proxy.getAudioDiscontinuePopups()
    override fun getAudioContinueScreens(): Array<String?> = proxy.getAudioContinueScreens()
    override fun featureSoundTracking(): Boolean = proxy.featureSoundTracking()
    override fun featureWordMasterWithAdsEnabled(): Boolean = proxy.featureWordMasterWithAdsEnabled()
    override fun featureForceClose(): Boolean = proxy.featureForceClose()
    override fun featureCustomAdapterEnabled(): Boolean = proxy.featureCustomAdapterEnabled()
    override fun featureReducedRewardedVideoEnabled(): Boolean = proxy.featureReducedRewardedVideoEnabled()
    override fun featureNoAdsPricingEnabled(): Boolean = proxy.featureNoAdsPricingEnabled()
    override fun featureRVAfterReward(): Boolean = proxy.featureRVAfterReward()
    override fun featureRVCoolDownPayersEnabled(): Boolean = proxy.featureRVCoolDownPayersEnabled()
    override fun featurePostBidEnabled(): Boolean = proxy.featurePostBidEnabled()
    override fun featureUIDIntegration(): Boolean = proxy.featureUIDIntegration()
    override fun featureConfirmedClickEnabled(): Boolean = proxy.featureConfirmedClickEnabled()
    override fun featurePriceCeilingBannerEnabled(): Boolean = proxy.featurePriceCeilingBannerEnabled()
    override fun featureMemoryTrackingEnabled(): Boolean = proxy.featureMemoryTrackingEnabled()
    override fun featureAdSurfacingBannerEnabled(): Boolean = proxy.featureAdSurfacingBannerEnabled()
    override fun featureAdSurfacingInterstitialEnabled(): Boolean = proxy.featureAdSurfacingInterstitialEnabled()
    override fun featureAdSurfacingVideoEnabled(): Boolean = proxy.featureAdSurfacingVideoEnabled()
    override fun featureEarlyCohortEnabled(): Boolean = proxy.featureEarlyCohortEnabled()
    override fun featureSelectiveInitEnabled(): Boolean = proxy.featureSelectiveInitEnabled()
    override fun featureLimitedAdTypesInit(): Boolean = proxy.featureLimitedAdTypesInit()

    override fun getGameStatusToShowAppOpen(): Boolean = proxy.getGameStatusToShowAppOpen()

    // Interstitial caching set keys are read from their "_compiled" variants.
    override fun getRuntime(key: String): String {
        // The list is rebuilt on every call and matched by exact string equality, so a key that
        // differs in case or spacing falls through to the plain lookup.
        val setKeys = mutableListOf("admon_caching_inter_set1", "admon_caching_inter_set2", "admon_caching_inter_set3")
        return if (setKeys.contains(key)) {
            // For example, admon_caching_inter_set2 is looked up as
            // admon_caching_inter_set2_compiled.
            proxy.getRuntime("${key}_compiled")
        } else {
            // Any other key, such as admon_caching_inter_set4, is passed on unchanged.
            proxy.getRuntime(key)
        }
    }
}
