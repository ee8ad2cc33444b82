/*
 * Routes load, availability, show and hide requests for an ad unit to a per-format controller
 * chosen by its mediationAdType. It also relays SDK events back to the shared
 * MultiMediationDecisionMaker, passing the constant 1 as the source argument. The helper objects
 * are created lazily on first use and reused afterwards. Most request methods first check
 * MaxFunctionality.initializationStatus and report false until it is set. initialize copies the
 * user id and consent from the decision maker singleton before starting the SDK with a
 * MaxInitCallback.
 */
package `in`.mellavo.admon.adSources.max

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.banner.MaxBannerController
import `in`.mellavo.admon.adSources.max.interstitial.MaxInterstitialController
import `in`.mellavo.admon.adSources.max.rewarded.MaxRewardedController
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

class MaxAds(private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * These backing fields stay null until the matching get method builds them, and nothing here
     * resets them afterwards.
     */
    private var _maxFunctionality: MaxFunctionality?
    private var _maxRewardedController: MaxRewardedController?
    private var _maxBannerController: MaxBannerController?
    private var _maxInterstitialController: MaxInterstitialController?
    public fun requestAdUnit( adUnit : AdUnit) : Boolean {
        // Before the SDK is initialized, nothing is loaded and the caller gets false.
        if (!getMaxFunctionality().initializationStatus) {
            return false
        }
        Logger.d("MultiMediation:", "sending load call to adUnit " + adUnit.name + " going to do it")
        // ad types: 1 = interstitial, 2 = banner, 3 = rewarded
        when (adUnit.mediationAdType) {
            // Any mediationAdType other than 1, 2 or 3 falls to else, so, for example, type 4 is
            // never loaded and yields false.
            2 -> return getMaxBannerController().loadBannerAd(adUnit)
            1 -> return getMaxInterstitialController().loadInterstitialAd(adUnit)
            3 -> return getMaxRewardedController().loadRewardedAd(adUnit)
            else -> return false
        }
    }
    /**
     * A null id keeps the previous value, initially the empty string, so initialize then passes
     * that to the SDK.
     */
    private fun setUserId( userId : String?) {
        if (userId != null) {
            this.userId = userId
        }
    }
    public fun hideBanner( adUnitName : String) : Boolean {
        if (!getMaxFunctionality().initializationStatus) {
            return false
        }
        return getMaxBannerController().hideBannerAd(adUnitName)
    }
    public fun showMediationDebugger() {
        // This returns silently rather than reporting failure, because the method has no result.
        if (!getMaxFunctionality().initializationStatus) {
            return
        }
        getMaxFunctionality().showMediationDebugger()
    }
    /**
     * There is no initialization guard, so consent can be recorded before the SDK starts, which
     * initialize relies on.
     */
    public fun setUserConsentStatus( userConsentStatus : Boolean) {
        getMaxFunctionality().setConsentStatus(userConsentStatus)
    }
    public fun getSdkInitStatus() : Boolean {
        return getMaxFunctionality().initializationStatus
    }
    /**
     * Every guard in this class calls this getter, so the first guarded call also creates the
     * MaxFunctionality.
     */
    public fun getMaxFunctionality() : MaxFunctionality {
        if (_maxFunctionality == null) {
            _maxFunctionality = MaxFunctionality()
        }
        return _maxFunctionality as MaxFunctionality
    }
    public fun onAdLoaded( adUnitName : String,  adInfo :  AdData,  revenue : Double) {
        var revenue = revenue
        // When automation is running and the ad unit is known, a non-empty automation CPM replaces
        // the SDK revenue. For example, a CPM of "2.5" with an SDK revenue of 0.8 reports 2.5.
        if (AdmonMediation.instance.isAutomationRunning) {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
            if (adUnit != null) {
                val automationCpm = AutomationData.instance.getAdUnitCpm(adUnit)
                revenue = if (automationCpm.isNotEmpty()) {
                    automationCpm.toDouble()
                } else revenue
            }
        }
        Logger.d("MultiMediation:", "maxAds: onAdLoaded: $adUnitName, revenue:$revenue")
        // Ad details are recorded before the load is reported, so the decision maker holds the
        // network data when it handles onAdLoaded.
        decisionMaker.updateAdInfo(adUnitName, adInfo.networkName, adInfo.networkPlacement, adInfo.creativeId, adInfo.creativeId, null)
        decisionMaker.onAdLoaded(1, adUnitName, revenue)
    }
    public fun onAdDisplayFailed( adUnitName : String,  errorString : String) {
        Logger.d("MultiMediation:", "maxAds: onAdDisplayFailed: $adUnitName")
        decisionMaker.onAdDisplayFailed(1, adUnitName, errorString)
    }
    public fun onAdFailedToLoad( adUnitName : String,  errorString : String) {
        Logger.d("MultiMediation:", "maxAds: onAdLoadFailed: $adUnitName")
        decisionMaker.onAdLoadFailed(1, adUnitName, errorString)
    }
    public fun onAdClicked( adUnitName : String) {
        Logger.d("MultiMediation:", "maxAds: onAdClicked: $adUnitName")
        decisionMaker.onAdClicked(1, adUnitName)
    }
    /**
     * Open events are not forwarded; display is reported through onAdImpression instead.
     */
    public fun onAdOpened( adUnitName : String) {}
    public fun onAdImpression( adUnitName : String,  adData :  AdData,  revenue : Double) {
        Logger.d("MultiMediation:", "maxAds: onAdImpression: $adUnitName, revenue: $revenue")
        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement, adData.creativeId, adData.creativeId, null)
        // Impression revenue is passed through unchanged, without the automation override applied
        // in onAdLoaded.
        decisionMaker.onAdDisplayed(1, adUnitName, revenue)
    }
    public fun onAdClosed( adUnitName : String) {
        Logger.d("MultiMediation:", "maxAds: onAdClosed: $adUnitName")
        decisionMaker.onAdHidden(1, adUnitName)
    }
    public fun onUserEarnedReward( adUnitName : String) {
        Logger.d("MultiMediation:", "maxAds: onUserEarnedReward: $adUnitName")
        // Unlike the other relays, the reward event carries no source number.
        decisionMaker.onUserRewarded(adUnitName)
    }
    public fun onRevenuePaid( adUnitName : String,  revenue : Double, isRevenueNonEncrypted : Boolean,  revenueData : String,  adLabel : String,  networkName : String) {
        Logger.d("MultiMediation:", "maxAds: onRevenuePaid: $adUnitName, revenue:$revenue isRevenueNonEncrypted: $isRevenueNonEncrypted")
        // Values from the listener pass through unchanged, with an empty string placed between
        // revenueData and adLabel.
        decisionMaker.onRevenuePaid(1, adUnitName, revenue, isRevenueNonEncrypted, revenueData, "", adLabel, networkName)
    }
    private var userId : String  = ""
    public fun getMaxBannerController() : MaxBannerController {
        if (_maxBannerController == null) {
            // Only the banner controller also receives the decision maker; the other controllers
            // get just this instance.
            _maxBannerController = MaxBannerController(this, decisionMaker)
        }
        return _maxBannerController as MaxBannerController
    }
    public fun initialize() : Boolean {
        try {
            // User id and consent are set before initializeMaxSdk, so the SDK starts with them.
            // Any exception is logged and turns into a false result.
            setUserId(MultiMediationDecisionMaker.instance.userId)
            setUserConsentStatus(MultiMediationDecisionMaker.instance.consentStatus)
            val maxInitCallback = MaxInitCallback(decisionMaker)
            return getMaxFunctionality().initializeMaxSdk(maxInitCallback, userId)
        } catch ( e : Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }
    public fun getMaxInterstitialController() : MaxInterstitialController {
        if (_maxInterstitialController == null) {
            _maxInterstitialController = MaxInterstitialController(this)
        }
        return _maxInterstitialController as MaxInterstitialController
    }
    public fun isAdAvailable( adUnit : AdUnit) : Boolean {
        if (!getMaxFunctionality().initializationStatus) {
            return false
        }
        when (adUnit.mediationAdType) {
            // Availability is looked up by ad unit name, while showAd passes the whole AdUnit.
            2 -> return getMaxBannerController().isAdAvailable(adUnit.name)
            1 -> return getMaxInterstitialController().isAdAvailable(adUnit.name)
            3 -> return getMaxRewardedController().isAdAvailable(adUnit.name)
            else -> return false
        }
    }
    public fun showAd( adUnit : AdUnit) : Boolean {
        if (!getMaxFunctionality().initializationStatus) {
            return false
        }
        return when (adUnit.mediationAdType) {
            2 -> getMaxBannerController().showAd(adUnit)
            1 -> getMaxInterstitialController().showAd(adUnit)
            3 -> getMaxRewardedController().showAd(adUnit)
            else -> false
        }
    }
    public fun getMaxRewardedController() : MaxRewardedController {
        if (_maxRewardedController == null) {
            _maxRewardedController = MaxRewardedController(this)
        }
        return _maxRewardedController as MaxRewardedController
    }
    init {
        _maxFunctionality = null
        _maxRewardedController = null
        _maxBannerController = null
        _maxInterstitialController = null
    }
}
