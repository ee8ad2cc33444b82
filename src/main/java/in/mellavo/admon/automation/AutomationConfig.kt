/*
 * Wraps a real AdmonConfig and hands every call on to it, except that five getters (user email,
 * runtime values, experiment variants, country code and purchase time) first look for an override
 * in AutomationData while automation is running. An override counts only when its stored string is
 * non-empty, so an empty value falls back to the wrapped config. Values that the QA tools post to
 * the loopback server reach ad logic through these getters without changing the wrapped config.
 * When automation is off, AutomationData is never read and the wrapper answers exactly as the
 * wrapped config does.
 */
package `in`.mellavo.admon.automation

import `in`.mellavo.admon.AdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil

/**
 * The class also extends AdmonConfig, so it can stand wherever an AdmonConfig is expected while
 * admonConfig holds the config it forwards to.
 */
class AutomationConfig(val admonConfig: AdmonConfig) : AdmonConfig() {
    override fun getVideoLimit(): Int {
        return admonConfig.getVideoLimit()
    }

    override fun getGameStatusToShowAppOpen(): Boolean {
        return admonConfig.getGameStatusToShowAppOpen()
    }

    override fun featureLimitedAdTypesInit(): Boolean {
        return admonConfig.featureLimitedAdTypesInit()
    }

    override fun featureSoundTracking(): Boolean {
        return admonConfig.featureSoundTracking()
    }

    override fun mediationBannerEnabled(): Boolean {
        return admonConfig.mediationBannerEnabled()
    }

    override fun mediationInterstitialEnabled(): Boolean {
        return admonConfig.mediationInterstitialEnabled()
    }

    override fun mediationRewardedVideoEnabled(): Boolean {
        return admonConfig.mediationRewardedVideoEnabled()
    }

    override fun mediationAppOpenEnabled(): Boolean {
        return admonConfig.mediationAppOpenEnabled()
    }


    override fun featureMultiMediationEnabled(): Boolean {
        return admonConfig.featureMultiMediationEnabled()
    }

    override fun featureReducedRewardedVideoEnabled(): Boolean {
        return admonConfig.featureReducedRewardedVideoEnabled()
    }

    override fun userEmail(): String {
        // The running check comes first, so with automation off the stored override data is
        // ignored even if it holds values.
        if(AdmonMediation.instance.isAutomationRunning) {
            // The override is looked up under the fixed key "userEmail"; an empty string means it
            // is not set.
            if (AutomationData.instance.getPrimitiveUserData("userEmail").isNotEmpty()) {
                return AutomationData.instance.getPrimitiveUserData("userEmail")
            }
        }
        return admonConfig.userEmail()
    }

    override fun isSubscriber(): Boolean {
        return admonConfig.isSubscriber()
    }

    override fun getAudioTriggerScreens(): Array<out String?> {
        return admonConfig.getAudioTriggerScreens()
    }

    override fun getAudioContinueScreens(): Array<out String?> {
        return admonConfig.getAudioContinueScreens()
    }

    override fun getAudioDiscontinuePopups(): Array<out String?> {
        return admonConfig.getAudioDiscontinuePopups()
    }

    override fun getRuntime(key: String): String {
        // The caller's key is used unchanged as the AutomationData key, so runtime values and
        // experiment variants share one key space there.
        if(AdmonMediation.instance.isAutomationRunning) {
            if (AutomationData.instance.getPrimitiveUserData(key).isNotEmpty()) {
                return AutomationData.instance.getPrimitiveUserData(key)
            }
        }
        return admonConfig.getRuntime(key)
    }

    override fun getExperimentVariant(key: String): Int {
        if(AdmonMediation.instance.isAutomationRunning) {
            // The stored string is converted with toInt, so "2" returns 2, while a non-numeric
            // value such as "b" throws NumberFormatException to the caller instead of falling
            // back.
            if (AutomationData.instance.getPrimitiveUserData(key).isNotEmpty()) {
                return AutomationData.instance.getPrimitiveUserData(key).toInt()
            }
        }
        return admonConfig.getExperimentVariant(key)
    }

    override fun logException(e: Exception) {
        admonConfig.logException(e)
    }

    override fun trackCounter(
        k: String,
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String,
        co: String,
        oid: String
    ) {
        // All nine tracking arguments are passed on unchanged and in the same order; automation
        // does not alter tracking.
        admonConfig.trackCounter(k, p, c, o, f, g, s, co, oid)
    }

    override fun userHashParams(): String {
        return admonConfig.userHashParams()
    }

    override fun countryCode(): String {
        if(AdmonMediation.instance.isAutomationRunning) {
            // The lookup result is kept in a local, so AutomationData is read once here rather
            // than twice as in the getters above.
            val primitiveUserData = AutomationData.instance.getPrimitiveUserData("countryCode")
            if (primitiveUserData.isNotEmpty()) {
                return primitiveUserData
            }
        }
        return admonConfig.countryCode()
    }

    override fun syncId(): String {
        return admonConfig.syncId()
    }

    override fun trackingId(): String {
        return admonConfig.trackingId()
    }

    override fun testMode(): Boolean {
        return admonConfig.testMode()
    }

    override fun gameId(): Int {
        return admonConfig.gameId()
    }

    override fun featureUIDIntegration(): Boolean {
        return admonConfig.featureUIDIntegration()
    }

    override fun canShowXPromoAds(): Boolean {
        return admonConfig.canShowXPromoAds()
    }

    override fun hasConsent(): Boolean {
        return admonConfig.hasConsent()
    }

    override fun applicationId(): String {
        return admonConfig.applicationId()
    }

    override fun walletBalance(): Int {
        return admonConfig.walletBalance()
    }

    override fun featureAdSurfacingInterstitialEnabled(): Boolean {
        return admonConfig.featureAdSurfacingInterstitialEnabled()
    }

    override fun featureAdSurfacingBannerEnabled(): Boolean {
        return admonConfig.featureAdSurfacingBannerEnabled()
    }

    override fun featureAdSurfacingVideoEnabled(): Boolean {
        return admonConfig.featureAdSurfacingVideoEnabled()
    }

    override fun installSource(): String {
        return admonConfig.installSource()
    }

    override fun installTimestamp(): Long {
        return admonConfig.installTimestamp()
    }

    override fun featureAppOpenEnabled(): Boolean {
        return admonConfig.featureAppOpenEnabled()
    }

    override fun featureAudioAdsEnabled(): Boolean {
        return admonConfig.featureAudioAdsEnabled()
    }

    override fun featureITCachingV3Enabled(): Boolean {
        return admonConfig.featureITCachingV3Enabled()
    }

    override fun featureRVCachingEnabled(): Boolean {
        return admonConfig.featureRVCachingEnabled()
    }

    override fun featureMultipleBannerCachingEnabled(): Boolean {
        return admonConfig.featureMultipleBannerCachingEnabled()
    }

    override fun featureEarlyCohortEnabled(): Boolean {
        return admonConfig.featureEarlyCohortEnabled()
    }

    override fun featureSelectiveInitEnabled(): Boolean {
        return admonConfig.featureSelectiveInitEnabled()
    }

    override fun dtBuild(): Boolean {
        return admonConfig.dtBuild()
    }

    override fun dtBuildNumber(): Int {
        return admonConfig.dtBuildNumber()
    }

    override fun amazonBuild(): Boolean {
        return admonConfig.amazonBuild()
    }

    override fun featureDTBuildEnabled(): Boolean {
        return admonConfig.featureDTBuildEnabled()
    }

    override fun mediationBannerPlacementAtTop(): Boolean {
        return admonConfig.mediationBannerPlacementAtTop()
    }

    override fun totalIAPAmount(): Double {
        return admonConfig.totalIAPAmount()
    }

    override fun featureRVCoolDownPayersEnabled(): Boolean {
        return admonConfig.featureRVCoolDownPayersEnabled()
    }

    override fun purchaseTimestamp(): Long {
        if(AdmonMediation.instance.isAutomationRunning) {
            // An empty payerStatus falls through to the wrapped config, while any non-empty value
            // other than "1", such as "0" or "yes", yields 0L.
            if (AutomationData.instance.getPrimitiveUserData("payerStatus").isNotEmpty()) {
                // Payers get today's midnight as purchase time, non-payers none
                return if(AutomationData.instance.getPrimitiveUserData("payerStatus") == "1") {
                    MediationUtil.getMidnightTimestamp()
                } else {
                    0L
                }
            }
        }
        return admonConfig.purchaseTimestamp()
    }

    override fun featurePostBidEnabled(): Boolean {
        return admonConfig.featurePostBidEnabled()
    }

    override fun featurePriceCeilingBannerEnabled(): Boolean {
        return admonConfig.featurePriceCeilingBannerEnabled()
    }

    override fun featureForceClose(): Boolean {
        return admonConfig.featureForceClose()
    }

    override fun featureRVAfterReward(): Boolean {
        return admonConfig.featureRVAfterReward()
    }
}
