package `in`.mellavo.admon

import `in`.mellavo.admon.model.adUnitModel.AdUnit

/**
 * Host-side configuration and callbacks. Open members ship defaults of false, zero or no-op, so
 * implementers may leave them out.
 */
abstract class AdmonConfig {

    abstract fun isAndroid(): Boolean
    abstract val screen: String
    abstract val applicationBundleId: String
    abstract val userCountry: String
    abstract val buildNo: String
    abstract val userInstallSource: String
    abstract val userInstallTime: Long
    abstract fun getRuntime(key: String): String
    abstract fun getExperimentVariant(key: String): Int
    abstract val featureFlags: Map<String, Boolean>
    abstract fun getIsScreenValidForW2eVariableGrant(screen: String, screens: List<String>): Boolean
    abstract val bannerVariant: Int
    abstract val gid: Int

    abstract val deviceHeight: Int
    abstract val deviceWidth: Int
    abstract fun getIsTablet(): Boolean
    abstract fun getIsStagingBuild(): Boolean
    abstract fun getIsDtBuild(): Boolean
    /**
     * Defaults to disabled unless the host overrides it.
     */
    open fun getIsRvButtonFillEnabled(): Boolean {
      return false
    }
    abstract val deviceVolumePercentage: String
    abstract val audioAdsStatus: Boolean
    abstract val userConsentStatus: Boolean
    abstract val uidToken: String
    abstract val userSyncId: String
    abstract val forceCloseTime: Long
    abstract val limitedAdTypesInitBannerRefreshInterval: Int
    abstract val availableMemory: Long

    abstract fun turnOffPspnRewardedFlow()
    abstract fun canShowPspnAds(isEligibleForPspn: Boolean): Boolean
    abstract fun checkAndShowPspnAd(): Boolean
    abstract fun sendDataBeforeAdLoad()
    abstract fun sendHistoricalClientDataToNative(array: List<List<Double>>)
    abstract fun calculateAndStoreAdRevenueOnClientForMax(
        adUnitId: String, networkName: String, adFormat: String, revenue: String,
        currency: String, precision: String, placement: String
    )
    abstract val isTabletOrIPad: Boolean
    abstract fun isBannerAtTop(): Boolean

    abstract fun updateForceCloseAdClick()

    abstract fun rvGrantRewardCallback()

    abstract fun rvClosedCallback()

    /**
     * The default discards the exception. The catch blocks in DecisionMakerInterFace report only
     * through here, so errors there vanish unless this is overridden.
     */
    open fun logException(e: Exception){}

    open fun checkAndInitAppOpenAds(){}

    /**
     * Zero by default, meaning no elapsed time is known.
     */
    open fun getTimeSinceLastClose(adTypeInternal: Int): Long {
      return 0
    }

    abstract fun sendInterstitialAdDismissCallback()

    /**
     * Without an override, no native ad is ever reported available.
     */
    open fun isAnyAdAvailableNative(adUnitIndex: Int, screen: String, storeAnalytics: Boolean): Boolean {
      return false
    }

    /**
     * Without an override, nothing is shown and false signals that to the caller.
     */
    open fun showAnyAdAvailableNative(
      adUnitIndex: Int,
      screen: String,
      puzzleInfo: String
    ): Boolean {
      return false
    }

    abstract fun updateForAdView(adUnit: AdUnit)

    abstract fun updateAdUnitLoadStatus(isLoadSuccess: Boolean, adUnit: AdUnit)

    abstract fun updateForceCloseAdDisplayed(adUnit: AdUnit)

    abstract fun updateForceCloseAdHidden()

    abstract fun updateForceCloseGrantApproved()

    abstract fun didForceCloseAd(): Boolean

    abstract fun trackCounter(
      appID: String, platform: String, build: String, trackerType: String,
      param1: String, param2: String, param3: String
    )

    abstract fun makeGameCall(type: String, method: String, data: String)

    abstract fun setFlagNotShowAppOpenAdOnResume(placement: String)

    abstract fun setAdAppPauseStatus(isPauseOn: Boolean, placement: String)

    abstract fun setAudioMobUiConfig(flashingTimer: Int)

    open fun initBrightSdk(){}

    open fun optInForBrightSdk(){}

    open fun optOutForBrightSdk(){}

    open fun notifyBrightSdkForConsentPopup(){}

    /**
     * Defaults to not opted in.
     */
    open val userOptInStatusForBrightSdk: Boolean
      get() = false
}
