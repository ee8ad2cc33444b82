/*
 * Lists the settings, feature switches and callbacks that the ad mediation reads from the host
 * game. Abstract members have no fallback and every subclass must supply them, while open members
 * return defaults when not overridden. Among the open ones, the feature* switches return false and
 * the four mediation*Enabled switches return true. String properties return an empty string,
 * numeric properties return 0 apart from bannerTopMargin, and every open method that returns
 * nothing has an empty body.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audioMediation.audio.model.AudioMobUiConfig
import `in`.mellavo.admon.model.adUnitModel.AdUnit

abstract class AdmonConfig {

    // Members the game implements (AdsManager's config); the open ones default to off.
    abstract fun amazonBuild(): Boolean
    abstract fun applicationId(): String
    abstract fun countryCode(): String
    abstract fun dtBuild(): Boolean
    abstract fun dtBuildNumber(): Int
    abstract fun gameId(): Int
    abstract fun hasConsent(): Boolean
    abstract fun installSource(): String
    abstract fun installTimestamp(): Long
    abstract fun isSubscriber(): Boolean
    abstract fun purchaseTimestamp(): Long
    abstract fun syncId(): String
    abstract fun testMode(): Boolean
    abstract fun totalIAPAmount(): Double
    abstract fun trackingId(): String
    abstract fun userEmail(): String
    abstract fun userHashParams(): String
    abstract fun walletBalance(): Int
    abstract fun getVideoLimit(): Int
    abstract fun getGameStatusToShowAppOpen(): Boolean
    /**
     * The three screen and popup lists may contain null entries, as the element type String?
     * allows.
     */
    abstract fun getAudioTriggerScreens(): Array<out String?>
    abstract fun getAudioContinueScreens(): Array<out String?>
    abstract fun getAudioDiscontinuePopups(): Array<out String?>
    /**
     * Must be implemented; the seven-argument trackCounter overload further down is open and does
     * nothing unless overridden.
     */
    abstract fun trackCounter(k: String, p: String, c: String, o: String, f: String, g: String, s: String, co: String, oid: String)
    open fun isUserNoAdsBuyer(): Boolean = false
    open fun getIsAnyInorganicItRuntimesActive(): Boolean = false
    /**
     * Returns null for every position unless overridden.
     */
    open fun getAudioMobUIConfig(position: Int): AudioMobUiConfig? = null

    /**
     * These feature switches have no default, so each subclass must decide every one.
     */
    abstract fun featureAdSurfacingBannerEnabled(): Boolean
    abstract fun featureAdSurfacingInterstitialEnabled(): Boolean
    abstract fun featureAdSurfacingVideoEnabled(): Boolean
    abstract fun featureAppOpenEnabled(): Boolean
    abstract fun featureAudioAdsEnabled(): Boolean
    abstract fun featureDTBuildEnabled(): Boolean
    abstract fun featureEarlyCohortEnabled(): Boolean
    abstract fun featureForceClose(): Boolean
    abstract fun featureITCachingV3Enabled(): Boolean
    abstract fun featureLimitedAdTypesInit(): Boolean
    abstract fun featureMultiMediationEnabled(): Boolean
    abstract fun featureMultipleBannerCachingEnabled(): Boolean
    abstract fun featurePostBidEnabled(): Boolean
    abstract fun featurePriceCeilingBannerEnabled(): Boolean
    abstract fun featureRVAfterReward(): Boolean
    abstract fun featureRVCachingEnabled(): Boolean
    abstract fun featureRVCoolDownPayersEnabled(): Boolean
    abstract fun featureSelectiveInitEnabled(): Boolean
    abstract fun featureSoundTracking(): Boolean
    abstract fun featureUIDIntegration(): Boolean
    /**
     * Unlike the abstract switches above, subclasses may omit these.
     */
    open fun featureAdsOnInactivityEnabled(): Boolean = false
    open fun featureAudioAdsCaching(): Boolean = false
    open fun featureBackToBackAdsEnabled(): Boolean = false
    open fun featureBannerPositioningEnabled(): Boolean = false
    open fun featureBrightSdkEnabled(): Boolean = false
    open fun featureConfirmedClickEnabled(): Boolean = false
    open fun featureCustomAdapterEnabled(): Boolean = false
    open fun featureDoubleBannersEnabled(): Boolean = false
    open fun featureFlutterBannerFlowV2Enabled(): Boolean = false
    open fun featureItAdsPersonalisationEnabled(): Boolean = false
    open fun featureMemoryTrackingEnabled(): Boolean = false
    open fun featureMysteryBoxEnabled(): Boolean = false
    open fun featureNoAdsPricingEnabled(): Boolean = false
    open fun featurePrebidEnabled(): Boolean = false
    open fun featureRVCachingV3Enabled(): Boolean = false
    open fun featureReducedRewardedVideoEnabled(): Boolean = false
    open fun featureRvLadderEnabled(): Boolean = false
    open fun featureScreenTransitionAdsEnabled(): Boolean = false
    open fun featureW2eLetterRevealV2Enabled(): Boolean = false
    open fun featureWordMasterWithAdsEnabled(): Boolean = false

    // Ad types run through the mediation unless the host turns one off.
    open fun mediationAppOpenEnabled(): Boolean = true
    open fun mediationBannerEnabled(): Boolean = true
    open fun mediationInterstitialEnabled(): Boolean = true
    open fun mediationRewardedVideoEnabled(): Boolean = true
    /**
     * Defaults to false, independent of isBannerAtTop, which has its own false default.
     */
    open fun mediationBannerPlacementAtTop(): Boolean = false
    /** -1 keeps the banner's own margin. */
    open val bannerTopMargin: Int get() = -1
    open val xButtonPositionFromTop: Int get() = 0
    open val isGameOnFlutterActivity: Boolean get() = false
    /**
     * Defaults to true, unlike the other open Boolean properties here.
     */
    open val isLevelBasedGame: Boolean get() = true
    open fun isLatUser(): Boolean = false
    /**
     * Defaults to true even though featureAdsOnInactivityEnabled defaults to false; each is
     * overridden separately.
     */
    open fun canShowAdOnInactivity(): Boolean = true
    open fun canShowXPromoAds(): Boolean = false
    /** The QA automation server may run in test mode only (AutomationController checks both). */
    open fun automationEnabled(): Boolean = testMode()

    open fun isAndroid(): Boolean = false
    open val screen: String get() = ""
    open val applicationBundleId: String get() = ""
    open val userCountry: String get() = ""
    open val buildNo: String get() = ""
    open val userInstallSource: String get() = ""
    open val userInstallTime: Long get() = 0L
    /**
     * Both lookups are abstract, so each subclass must answer for any key it is given.
     */
    abstract fun getRuntime(key: String): String
    abstract fun getExperimentVariant(key: String): Int
    /**
     * The empty default means any key lookup on this map yields null.
     */
    open val featureFlags: Map<String, Boolean> get() = emptyMap()
    /**
     * Returns false whatever screen and list are passed, unless overridden.
     */
    open fun getIsScreenValidForW2eVariableGrant(screen: String, screens: List<String>): Boolean = false
    open val bannerVariant: Int get() = 0
    open val gid: Int get() = 0

    open val deviceHeight: Int get() = 0
    open val deviceWidth: Int get() = 0
    open fun getIsTablet(): Boolean = false
    open fun getIsStagingBuild(): Boolean = false
    open fun getIsDtBuild(): Boolean = false
    open fun getIsRvButtonFillEnabled(): Boolean {
      return false
    }
    /**
     * Volume is exposed as a String, not a number.
     */
    open val deviceVolumePercentage: String get() = ""
    open val audioAdsStatus: Boolean get() = false
    open val userConsentStatus: Boolean get() = false
    open val uidToken: String get() = ""
    open val userSyncId: String get() = ""
    open val forceCloseTime: Long get() = 0L
    open val limitedAdTypesInitBannerRefreshInterval: Int get() = 0
    open val availableMemory: Long get() = 0L

    open fun turnOffPspnRewardedFlow() {}
    /**
     * Ignores isEligibleForPspn by default and returns false.
     */
    open fun canShowPspnAds(isEligibleForPspn: Boolean): Boolean = false
    open fun checkAndShowPspnAd(): Boolean = false
    open fun sendDataBeforeAdLoad() {}
    /**
     * Receives rows of Double values; the default discards them.
     */
    open fun sendHistoricalClientDataToNative(array: List<List<Double>>) {}
    /**
     * Revenue and precision arrive as Strings; nothing is computed unless the host overrides this.
     */
    open fun calculateAndStoreAdRevenueOnClientForMax(
        adUnitId: String, networkName: String, adFormat: String, revenue: String,
        currency: String, precision: String, placement: String
    ) {}
    /**
     * A separate switch from getIsTablet; each defaults to false and must be overridden on its
     * own.
     */
    open val isTabletOrIPad: Boolean get() = false
    open fun isBannerAtTop(): Boolean = false

    open fun updateForceCloseAdClick() {}

    open fun rvGrantRewardCallback() {}

    open fun rvClosedCallback() {}

    /**
     * Exceptions passed here are dropped unless the host overrides it.
     */
    open fun logException(e: Exception){}

    open fun checkAndInitAppOpenAds(){}

    /**
     * Returns 0 for every ad type unless overridden.
     */
    open fun getTimeSinceLastClose(adTypeInternal: Int): Long {
      return 0
    }

    open fun sendInterstitialAdDismissCallback() {}

    /**
     * By default both this and showAnyAdAvailableNative return false, whatever their arguments.
     */
    open fun isAnyAdAvailableNative(adUnitIndex: Int, screen: String, storeAnalytics: Boolean): Boolean {
      return false
    }

    open fun showAnyAdAvailableNative(
      adUnitIndex: Int,
      screen: String,
      puzzleInfo: String
    ): Boolean {
      return false
    }

    open fun updateForAdView(adUnit: AdUnit) {}

    open fun updateAdUnitLoadStatus(isLoadSuccess: Boolean, adUnit: AdUnit) {}

    open fun updateForceCloseAdDisplayed(adUnit: AdUnit) {}

    open fun updateForceCloseAdHidden() {}

    open fun updateForceCloseGrantApproved() {}

    /**
     * Pairs with the force-close update hooks above; by default it reports false.
     */
    open fun didForceCloseAd(): Boolean = false

    /**
     * Seven-argument overload of the abstract trackCounter; overriding it is optional.
     */
    open fun trackCounter(
      appID: String, platform: String, build: String, trackerType: String,
      param1: String, param2: String, param3: String
    ) {}

    open fun makeGameCall(type: String, method: String, data: String) {}

    /**
     * Both this and setAdAppPauseStatus take a placement name; by default neither changes any
     * state.
     */
    open fun setFlagNotShowAppOpenAdOnResume(placement: String) {}

    open fun setAdAppPauseStatus(isPauseOn: Boolean, placement: String) {}

    open fun setAudioMobUiConfig(flashingTimer: Int) {}

    open fun initBrightSdk(){}

    open fun optInForBrightSdk(){}

    open fun optOutForBrightSdk(){}

    open fun notifyBrightSdkForConsentPopup(){}

    /**
     * Defaults to false, matching the empty opt-in and opt-out hooks above.
     */
    open val userOptInStatusForBrightSdk: Boolean
      get() = false
}
