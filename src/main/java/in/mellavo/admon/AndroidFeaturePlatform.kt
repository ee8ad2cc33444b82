/*
 * Implements FeaturePlatform by routing calls to four objects. Force-close calls go to
 * AndroidForceClose and AndroidForceCloseV2, back-to-back ad overlays to AndroidBackToBackAds, and
 * UID token work to AndroidUIDIntegration. The BrightSdk members hold no logic: the setters do
 * nothing and both queries return false, so this class never reports BrightSdk as enabled.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.feature.AndroidBackToBackAds
import `in`.mellavo.admon.feature.AndroidForceClose
import `in`.mellavo.admon.feature.AndroidForceCloseV2
import `in`.mellavo.admon.feature.AndroidUIDIntegration
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import org.json.JSONException

class AndroidFeaturePlatform : FeaturePlatform {
    override fun closeCurrentAd() = AndroidForceCloseV2.closeCurrentAd()
    override fun forceCloseAd() = AndroidForceClose.forceCloseAd()
    /**
     * The V2 property is read on each call, so callers see its current value rather than one
     * captured when this object was built.
     */
    override fun getDidForceCloseAdNative(): Int = AndroidForceCloseV2.didForceCloseAdNative

    //Back To Back ads
    override fun hideAdCounterForBackToBack() = AndroidBackToBackAds.hideAdCounterForBackToBack()
    override fun hideAdLoadingBlackScreen() = AndroidBackToBackAds.hideAdLoadingBlackScreen()
    /**
     * Returns false without initializing anything.
     */
    override fun initBrightSdk(): Boolean {
        return false
    }

    // BrightSdk
    override fun setConsentStatus(consentStatus: Boolean) {}
    override fun notifyBrightSdkForConsentPopup() {}
    override fun onAdHiddenNative() = AndroidForceCloseV2.onAdHiddenNative()

    override fun optInForBrightSdk() {}
    override fun optOutForBrightSdk() {}

    override fun getUserOptInStatusForBrightSdk(): Boolean {
        return false
    }

    @Throws(UIDInitializationException::class)
    override fun initializeUID() = AndroidUIDIntegration.initialize()

    //UID
    override fun getUIDToken(): String? = AndroidUIDIntegration.getToken()

    override fun setUIDTokenAppLovin() = AndroidUIDIntegration.setTokenAppLovin()
    override fun setUIDTokenFyber() = AndroidUIDIntegration.setUIDTokenFyber()

    /**
     * As with initializeUID, this declares JSONException for Java callers of the InMobi setter.
     */
    @Throws(JSONException::class)
    override fun setUIDTokenInMobi() = AndroidUIDIntegration.setTokenInMobi()
    override fun setUIDTokenMobileFuse() = AndroidUIDIntegration.setTokenMobileFuse()
    override fun setUIDTokenPrebid() = AndroidUIDIntegration.setTokenPrebid()
    override fun setUIDTokenPubMatic() = AndroidUIDIntegration.setUIDTokenPubMatic()
    /**
     * adC goes straight to the counter display, with no range check in this class.
     */
    override fun showAdCounterForBackToBack(adC: Int) = AndroidBackToBackAds.showAdCounterForBackToBack(adC)
    override fun showAdLoadingBlackScreen() = AndroidBackToBackAds.showAdLoadingBlackScreen()

    // Force Close Features
    override fun showForceCloseXButton(countDown: Int, adUnit: AdUnit, xButtonShowTime: Int) =
        AndroidForceCloseV2.showForceCloseXButton(countDown, adUnit, xButtonShowTime)

    override fun updateUIDAdvertisingToken() = AndroidUIDIntegration.updateAdvertisingToken()
}
