/*
 * Connects AdMob ad loading and display to the multi-mediation decision maker. Load, show,
 * availability and hide requests first check the shared SDK initialization status. They are then
 * routed by the ad unit's mediation type to a banner, interstitial or rewarded controller, each
 * created on first use. The controllers receive this object, and its on* methods log each event,
 * record network details through updateAdInfo and forward the event to the decision maker under
 * source 5. While initializationStatus is false, requests return false or do nothing, so
 * initialize has to be called first.
 */
package `in`.mellavo.admon.adSources.admob

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.banners.AdmobBannerController
import `in`.mellavo.admon.adSources.admob.interstitial.AdmobInterstitialController
import `in`.mellavo.admon.adSources.admob.rewarded.AdmobRewardedController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class AdmobAds(private val decisionMaker: MultiMediationDecisionMaker) {
    companion object {

        /**
         * Shared by every AdmobAds object and created on the first read of admobFunctionality, so
         * all of them see the same initialization status.
         */
        private var instance: AdmobFunctionality? = null
        val admobFunctionality: AdmobFunctionality
            get() {
                if (instance == null) {
                    instance = AdmobFunctionality()
                }
                return instance!!
            }
    }

    private var bannerController: AdmobBannerController? = null
    /**
     * Created on the first call and reused after that. Only the banner controller also receives
     * the decision maker; the interstitial and rewarded controllers get just this object.
     */
    fun getAdmobBannerController(): AdmobBannerController {
        if (bannerController == null) {
            bannerController = AdmobBannerController(this, decisionMaker)
        }
        return bannerController!!
    }

    private var interstitialController: AdmobInterstitialController? = null

    fun getAdmobInterstitialController(): AdmobInterstitialController {
        if (interstitialController == null) {
            interstitialController = AdmobInterstitialController(this)
        }
        return interstitialController!!
    }

    private var rewardedController: AdmobRewardedController? = null

    fun getAdmobRewardedController(): AdmobRewardedController {
        if (rewardedController == null) {
            rewardedController = AdmobRewardedController(this)
        }
        return rewardedController!!
    }

    fun getSdkInitStatus(): Boolean {
        return admobFunctionality.initializationStatus
    }

    /**
     * Returns false without creating or touching the banner controller while the SDK is not
     * initialized; otherwise it returns the controller's result.
     */
    fun hideBanner(adUnitName: String): Boolean {
        if (!admobFunctionality.initializationStatus) {
            return false
        }
        Logger.d("MultiMediation:", "admobAds: hideBanner: $adUnitName")
        return getAdmobBannerController().hideBannerAd(adUnitName)
    }

    /**
     * Consent from the decision maker is applied before the SDK start call. True only means
     * nothing threw; the initialization outcome is handed to AdmobInitCallback.
     */
    fun initialize(): Boolean {
        return try {
            setUserConsentStatus(MultiMediationDecisionMaker.instance.consentStatus)
            val callback = AdmobInitCallback(decisionMaker)
            admobFunctionality.initializeGoogleSdk(callback)
            true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            false
        }
    }

    /**
     * A mediation type other than 1, 2 or 3 matches no branch, so the method reports false.
     */
    fun isAdAvailable(adUnit: AdUnit): Boolean {
        if (!admobFunctionality.initializationStatus) {
            return false
        }
        var isAdAvailable = false
        // mediation ad types: 1 = interstitial, 2 = banner, 3 = rewarded
        when (adUnit.mediationAdType) {
            2 -> isAdAvailable =
                getAdmobBannerController().isAdAvailable(adUnit.name)

            1 -> isAdAvailable =
                getAdmobInterstitialController().isAdAvailable(adUnit.name)

            3 -> isAdAvailable =
                getAdmobRewardedController().isAdAvailable(adUnit.name)
        }
        return isAdAvailable
    }

    /**
     * Case-insensitive substring test: "inter_pre_1" becomes "INTER_PRE_1", which contains "PRE",
     * so it counts as preload. Any name with those letters in a row, such as "express", matches
     * too.
     */
    fun isPreloadAdUnit(adUnitName: String): Boolean {
        return adUnitName.uppercase().contains("PRE")
    }

    // 5 identifies AdMob as the source in the decision maker callbacks
    fun onAdClicked(adUnitName: String) {
        Logger.d("MultiMediation:", "admobAds: onAdClicked: $adUnitName")
        decisionMaker.onAdClicked(
            5, adUnitName
        )
    }

    fun onAdClosed(adUnitName: String) {
        Logger.d("MultiMediation:", "admobAds: onAdClosed: $adUnitName")
        decisionMaker.onAdHidden(5, adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        Logger.d("MultiMediation:", "admobAds: onAdDisplayFailed: $adUnitName")
        decisionMaker.onAdDisplayFailed(
            5, adUnitName, errorString
        )
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        Logger.d("MultiMediation:", "admobAds: onAdLoadFailed: $adUnitName")
        decisionMaker.onAdLoadFailed(
            5, adUnitName, errorString
        )
    }

    /**
     * The CPM comes from the configured ad unit, not from the network, and an unknown unit reports
     * 0. Dividing by 1000 turns the per-thousand price into a per-impression value, so a CPM of
     * 2.5 is sent as 0.0025.
     */
    fun onAdImpression(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "admobAds: onAdImpression: $adUnitName")
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
        var cpm = 0.0
        if (adUnit != null) {
            cpm = adUnit.cpm
        }
        decisionMaker.updateAdInfo(
            adUnitName,
            adData.networkName,
            adData.networkPlacement,
            adData.creativeId,
            adData.creativeId,
            null
        )
        decisionMaker.onAdDisplayed(5, adUnitName, cpm / 1000)
    }

    /**
     * An unknown ad unit drops the load event entirely, whereas an impression for an unknown unit
     * still goes through. The reported price starts from the unit's CPM floor rather than its CPM.
     */
    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "admobAds: onAdLoaded: $adUnitName")
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName)
        if (adUnit == null) {
            return
        }
        var cpm = adUnit.cpmFloor.toDouble()
        val isPreLoadAdUnit = isPreloadAdUnit(adUnitName)
        // -1 means no load bucket is set
        if (adUnit.loadBucketIndex != -1) {
            // With a load bucket set, interstitial and rewarded floors are scaled by a controller
            // multiplier, while banners keep the raw floor. For example, a floor of 4.0 with
            // multiplier 0.5 gives 2.0, which is reported as 0.002.
            when (adUnit.mediationAdType) {
                1 -> {
                    // Only the interstitial multiplier also depends on whether the unit name marks
                    // it as preload.
                    val factor = decisionMaker.interstitialController
                        .getAdmobFloorFixMultiplier(adUnit.loadBucketIndex, isPreLoadAdUnit)
                    cpm *= factor
                }

                3 -> {
                    val factor =
                        decisionMaker.rewardedController.getAdmobFloorFixMultiplier(adUnit.loadBucketIndex)
                    cpm *= factor
                }
            }
        }

        decisionMaker.updateAdInfo(
            adUnitName,
            adData.networkName,
            adData.networkPlacement,
            adData.creativeId,
            adData.creativeId,
            null
        )
        decisionMaker.onAdLoaded(5, adUnitName, cpm / 1000)
    }

    /**
     * Open events are accepted here but nothing is forwarded to the decision maker.
     */
    fun onAdOpened(adUnitName: String, adData: AdData) {
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        Logger.d("MultiMediation:", "admobAds: onRevenuePaid: $adUnitName revenue:$revenue ")
        decisionMaker.updateAdInfo(
            adUnitName,
            adData.networkName,
            adData.networkPlacement,
            adData.creativeId,
            adData.creativeId,
            null
        )
        // Revenue is passed on as received, without dividing by 1000, together with its
        // non-scientific string form. The true flag and the three empty strings are the same for
        // every AdMob payment.
        decisionMaker.onRevenuePaid(
            5,
            adUnitName,
            revenue,
            true,
            MediationUtil.toNonScientificString(revenue),
            "", "", ""
        )
    }

    /**
     * The amount and reward type are not used; only the unit name reaches the decision maker.
     */
    fun onUserEarnedReward(adUnitName: String, amount: Double, rewardType: String) {
        Logger.d("MultiMediation:", "admobAds: onUserEarnedReward: $adUnitName")
        decisionMaker.onUserRewarded(adUnitName)
    }

    /**
     * Only interstitial loads also pass the request reason. The method returns false when the SDK
     * is not initialized or when the ad type is unknown.
     */
    fun requestAdUnit(adUnit: AdUnit, requestReason: String): Boolean {
        if (!admobFunctionality.initializationStatus) {
            return false
        }
        when (adUnit.mediationAdType) {
            2 -> return getAdmobBannerController().loadBannerAd(adUnit)
            1 -> return getAdmobInterstitialController().loadInterstitialAd(
                adUnit, requestReason
            )

            3 -> return getAdmobRewardedController().loadRewardedAd(
                adUnit
            )
        }
        return false
    }

    /**
     * Consent is set through AdmobFunctionality's companion rather than on the shared instance.
     */
    fun setUserConsentStatus(consentStatus: Boolean) {
        AdmobFunctionality.setConsentStatus(consentStatus)
    }

    /**
     * The log line comes after the initialization check, so shows attempted before the SDK is
     * ready leave no log entry.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        if (!admobFunctionality.initializationStatus) {
            return false
        }
        Logger.d("MultiMediation:", "admobAds: showAdUnit: " + adUnit.name)
        when (adUnit.mediationAdType) {
            2 -> return getAdmobBannerController().showAd(adUnit)

            1 -> return getAdmobInterstitialController().showAd(
                adUnit
            )

            3 -> return getAdmobRewardedController().showAd(adUnit)
        }
        return false
    }

    /**
     * Does nothing until the SDK reports that it is initialized.
     */
    fun showMediationDebugger() {
        if (!admobFunctionality.initializationStatus) {
            return
        }
        Logger.d("MultiMediation:", "admobAds: showMediationDebugger")
        admobFunctionality.showMediationDebugger()
    }
}
