/*
 * Runs integration diagnostics that only write log lines: nothing is tracked and no state changes.
 * checkListenerIntegrationStatus warns once for each listener group on AdmonMediation.instance
 * that is still null. checkConfigIntegrationStatus prints a report in a fixed order: session
 * values, mediation ad-type switches, then one block per feature. Each block has a header and a
 * flag rendered by checkActionCallbackStatus, sometimes followed by supporting values. Entries
 * guarded by MediationUtil.isAndroid() are left out entirely on other platforms rather than
 * printed as off.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import java.util.Arrays

object IntegrationValidator {

    /**
     * The three checks are independent, so a caller with no listener groups set gets three
     * warnings. Nothing is thrown and no defaults are installed, so execution continues normally.
     */
    fun checkListenerIntegrationStatus() {

        if (AdmonMediation.instance.mediationListeners == null) {
            Logger.w("AdmonMediation:", "Mediation Callbacks not set - Use setCallbacks if required")
        }

        if (AdmonMediation.instance.featureListeners == null) {
            Logger.w("AdmonMediation:", "Feature Callbacks not set - Use setCallbacks if required")
        }

        if (AdmonMediation.instance.audioMediationListeners == null) {
            Logger.w("AdmonMediation:", "Audio Mediation Callbacks not set - Use setCallbacks if required")
        }
    }

    /**
     * Every value is read from the config at the moment of the call, so the report shows the state
     * at that point. Report lines use an empty tag.
     */
    fun checkConfigIntegrationStatus() {
        Logger.d("", "------------------------------------------------")
        Logger.d("", "---------- Ads SDK Integration Status ----------")
        Logger.d("", "------------------------------------------------")

        // The config is read once into this local variable, and every line below queries this same
        // object.
        val admonConfig = AdmonMediation.instance.admonConfig
        Logger.d("", "---------------- Session Config ----------------")
        Logger.d("", "------------------------------------------------")
        // Values are added with string concatenation, so each value prints through its toString
        // form, and a null prints as "null".
        Logger.d("", "    Test Mode -> " + admonConfig.testMode())
        Logger.d("", "    Has Consent -> " + admonConfig.hasConsent())
        Logger.d("", "    Game Id -> " + admonConfig.gameId())
        Logger.d("", "    Sync Id -> " + admonConfig.syncId())
        Logger.d("", "    Tracking Id -> " + admonConfig.trackingId())
        Logger.d("", "    User Hash Params -> " + admonConfig.userHashParams())
        Logger.d("", "    Install TimeStamp -> " + admonConfig.installTimestamp())
        Logger.d("", "    Purchase TimeStamp -> " + admonConfig.purchaseTimestamp())
        Logger.d("", "    Subscriber Status -> " + admonConfig.isSubscriber())
        Logger.d("", "    Total IAP Amount -> " + admonConfig.totalIAPAmount())
        Logger.d("", "    Wallet Balance -> " + admonConfig.walletBalance())
        Logger.d("", "    No Ads Status -> " + admonConfig.isUserNoAdsBuyer())
        // Android
        if (MediationUtil.isAndroid()) {
            // This line is printed only on Android. On other platforms it is omitted rather than
            // shown as false.
            Logger.d("", "    Amazon Build -> " + admonConfig.amazonBuild())
        }

        Logger.d("", "------------------------------------------------")
        Logger.d("", "------------- Mediation Integration ------------")
        Logger.d("", "------------------------------------------------")

        // Each ad-type switch is shown as INTEGRATED or NOT INTEGRATED. The banner-on-top entry is
        // a placement flag, so INTEGRATED there only means the flag is true.
        checkActionCallbackStatus("Mediation Banner", admonConfig.mediationBannerEnabled())
        checkActionCallbackStatus("Mediation Interstitial", admonConfig.mediationInterstitialEnabled())
        checkActionCallbackStatus("Mediation RewardedVideo", admonConfig.mediationRewardedVideoEnabled())
        checkActionCallbackStatus("Mediation AppOpen", admonConfig.mediationAppOpenEnabled())
        checkActionCallbackStatus("Banner Placement on Top", admonConfig.mediationBannerPlacementAtTop())

        Logger.d("", "------------------------------------------------")
        Logger.d("", "-------------- Feature Integration -------------")
        Logger.d("", "------------------------------------------------")

        // Every feature block uses the same "Feature Switch" label, so the header line just before
        // it is the only thing that tells which feature a status belongs to.
        Logger.d("", "Ad Surfacing Banner Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureAdSurfacingBannerEnabled())

        Logger.d("", "Ad Surfacing Interstitial Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureAdSurfacingInterstitialEnabled())

        Logger.d("", "Ad Surfacing Video Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureAdSurfacingVideoEnabled())

        Logger.d("", "App Open Ads Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureAppOpenEnabled())

        Logger.d("", "Audio Ads Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureAudioAdsEnabled())
        if (MediationUtil.isAndroid()) {
            // The application id and the AudioMob UI config appear only on Android. The audio
            // screen lists below print on every platform.
            Logger.d("", "    Application Id -> " + admonConfig.applicationId())
            Logger.d("", "    AudioMob UI Config -> " + admonConfig.getAudioMobUIConfig(-1))
        }
        // Arrays.toString prints the contents as "[a, b]", an empty array as "[]" and a null array
        // as "null".
        Logger.d("", "    Audio Trigger Screens -> " + Arrays.toString(admonConfig.getAudioTriggerScreens()))
        Logger.d("", "    Audio Continue Screens -> " + Arrays.toString(admonConfig.getAudioContinueScreens()))
        Logger.d("", "    Audio Discontinue Popups -> " + Arrays.toString(admonConfig.getAudioDiscontinuePopups()))

        Logger.d("", "Confirmed Click Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureConfirmedClickEnabled())

        if (MediationUtil.isAndroid()) {
            // The header sits inside the Android check, so the entire DT Build block, flag
            // included, is missing from the report on other platforms.
            Logger.d("", "DT Build Feature")
            checkActionCallbackStatus("Feature Switch", admonConfig.featureDTBuildEnabled())
            Logger.d("", "    DT Build -> " + admonConfig.dtBuild())
            Logger.d("", "    DT Build Number -> " + admonConfig.dtBuildNumber())
        }

        Logger.d("", "Early Cohort Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureEarlyCohortEnabled())

        if (MediationUtil.isAndroid()) {
            // Force Close is Android-only in the same way as DT Build: both header and flag are
            // skipped elsewhere.
            Logger.d("", "Force Close Feature")
            checkActionCallbackStatus("Feature Switch", admonConfig.featureForceClose())
        }

        Logger.d("", "IT Caching V3 Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureITCachingV3Enabled())
        // The country code is printed under both this feature and Limited AdTypes Init, so the
        // same value appears twice.
        Logger.d("", "    Country Code -> " + admonConfig.countryCode())

        Logger.d("", "Limited AdTypes Init Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureLimitedAdTypesInit())
        Logger.d("", "    Country Code -> " + admonConfig.countryCode())

        Logger.d("", "Memory Tracking Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureMemoryTrackingEnabled())

        Logger.d("", "Multiple Banner Caching Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureMultipleBannerCachingEnabled())

        Logger.d("", "Multi-Mediation Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureMultiMediationEnabled())

        Logger.d("", "Price Ceiling Banner Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featurePriceCeilingBannerEnabled())

        Logger.d("", "PostBid Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featurePostBidEnabled())

        Logger.d("", "Reduced Rewarded Video Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureReducedRewardedVideoEnabled())

        Logger.d("", "RV After Reward Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureRVAfterReward())

        Logger.d("", "RV Caching Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureRVCachingEnabled())

        Logger.d("", "RV Payer CoolDown Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureRVCoolDownPayersEnabled())
        // The video limit is listed under the payer cooldown feature.
        Logger.d("", "    Video Limit -> " + admonConfig.getVideoLimit())

        Logger.d("", "Selective Init Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureSelectiveInitEnabled())

        Logger.d("", "Sound Tracking Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureSoundTracking())

        Logger.d("", "UID Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureUIDIntegration())
        // The user email returned by the config is written to the log as-is.
        Logger.d("", "    User Email -> " + admonConfig.userEmail())

        Logger.d("", "Screen Transition Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureScreenTransitionAdsEnabled())

        Logger.d("", "Custom Adapter")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureCustomAdapterEnabled())

        Logger.d("", "Banner Positioning Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureBannerPositioningEnabled())

        Logger.d("", "Word Master With Ads")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureWordMasterWithAdsEnabled())

        Logger.d("", "No Ads Pricing")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureNoAdsPricingEnabled())

        Logger.d("", "IT Ads Personalisation")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureItAdsPersonalisationEnabled())

        Logger.d("", "W2E Letter Reveal V2")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureW2eLetterRevealV2Enabled())

        Logger.d("", "RV Ladder")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureRvLadderEnabled())

        Logger.d("", "Double Banners")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureDoubleBannersEnabled())
        // isTabletOrIPad is read as a property, not called like the getters around it.
        Logger.d("", "    Tablet or iPad User -> " + admonConfig.isTabletOrIPad)

        Logger.d("", "Bright SDK")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureBrightSdkEnabled())

        Logger.d("", "Back To Back Ads Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureBackToBackAdsEnabled())

        Logger.d("", "RV Caching V3 Feature")
        checkActionCallbackStatus("Feature Switch", admonConfig.featureRVCachingV3Enabled())

        // The closing rule marks the end of the report, so the whole report can be found between
        // the opening and closing banners.
        Logger.d("", "------------------------------------------------")
    }

    /**
     * Only formats a boolean as INTEGRATED or NOT INTEGRATED. It uses a four-space indent so
     * statuses line up with the value lines printed under each header.
     */
    private fun checkActionCallbackStatus(featureName: String, status: Boolean) {
        if (status) {
            Logger.d("", "    $featureName -> INTEGRATED")
        } else {
            Logger.d("", "    $featureName -> NOT INTEGRATED")
        }
    }
}
