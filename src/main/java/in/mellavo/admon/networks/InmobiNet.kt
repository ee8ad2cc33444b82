/*
 * Drives InMobi through a fixed cycle. initialize starts the SDK and reports "im" to the
 * callbacks. load stores the request id, a new listener and a new ad, then either calls load on
 * the ad or hands both to the automation manager. show plays the stored ad. isAdLoaded and
 * getRevenue read the public per-type revenue fields, which within this class only destroy resets,
 * along with that type's ad and listener.
 */
package `in`.mellavo.admon.networks

import com.inmobi.ads.InMobiInterstitial
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.automation.PostBidAutomationAdsManager
import `in`.mellavo.admon.util.Logger
import org.json.JSONObject

/**
 * Network adapter for InMobi post-bid interstitial and rewarded ads (both are InMobiInterstitial).
 * It holds at most one ad and listener per type, and each load replaces them. The load reports
 * the bid; the post-bid logic compares it with the floor. instanceRequestId is shared by both types.
 */
class InmobiNet : NetworkInterface {
    private var interstitialAd: InMobiInterstitial? = null
    private var rewardedAd: InMobiInterstitial? = null
    private var interstitialListener: ImInterstitialListener? = null
    private var rewardedListener: ImRewardedListener? = null
    var itLoadedRevenue: Double = 0.0
    var rvLoadedRevenue: Double = 0.0
    /**
     * -1 means no request. load overwrites it, and destroy resets it for any type, so destroying
     * one type clears the other's id too.
     */
    var instanceRequestId = -1

    /**
     * Built from the current config on each call, so init and every load send the latest consent.
     */
    private fun consentObject(): JSONObject =
        JSONObject().put("partner_gdpr_consent_available", AdmonMediation.instance.admonConfig.hasConsent())

    // adType 1 is interstitial, 3 is rewarded
    override fun destroy(adType: Int) {
        when (adType) {
            1 -> {
                // Callbacks are detached from the listener before the references are dropped.
                interstitialListener?.setCallbacks(null)
                interstitialAd = null
                interstitialListener = null
                itLoadedRevenue = 0.0
            }
            3 -> {
                rewardedListener?.setCallbacks(null)
                rewardedAd = null
                rewardedListener = null
                rvLoadedRevenue = 0.0
            }
        }
        instanceRequestId = -1
    }

    override fun getRequestId(): Int = instanceRequestId

    override fun getRevenue(adType: Int): Double = when (adType) {
        1 -> itLoadedRevenue
        3 -> rvLoadedRevenue
        else -> 0.0
    }

    override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
        return try {
            // If the SDK is already started, this reports readiness at once and skips init.
            if (InMobiSdk.isSDKInitialized()) {
                networkCallbacks.onSdkInitialized("im")
                return true
            }
            // Without an activity nothing is started and false is returned.
            val activity = AdmonMediationSettings.instance.activity ?: return false
            Logger.d("PostBid:", "Inmobi: initializing now.")
            InMobiSdk.init(activity, PostBidConstants.ADMON_INMOBI_ACCOUNT_ID, consentObject(), object : SdkInitializationListener {
                override fun onInitializationComplete(error: Error?) {
                    // A failed init is only logged; onSdkInitialized is then never called, though
                    // initialize already returned true.
                    if (error == null) networkCallbacks.onSdkInitialized("im")
                    else Logger.d("PostBid:", "Inmobi: init failed: ${error.message}")
                }
            })
            true
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
            false
        }
    }

    override fun isAdActive(adType: Int): Boolean = when (adType) {
        1 -> interstitialAd != null
        3 -> rewardedAd != null
        else -> false
    }

    /** Under automation, an ad counts as loaded only once its revenue is recorded. */
    override fun isAdLoaded(adType: Int): Boolean {
        // Types other than 1 and 3 give null and so false.
        val ad = if (adType == 1) interstitialAd else if (adType == 3) rewardedAd else null
        if (ad == null) return false
        // Example: under automation with revenue 0.0 the ad is not loaded, even if the SDK reports
        // ready.
        return if (AdmonMediation.instance.isAutomationRunning) getRevenue(adType) != 0.0 else ad.isReady
    }

    override fun isNetworkInitialized(): Boolean = InMobiSdk.isSDKInitialized()

    override fun loadBannerAd(networkPlacementId: String): Boolean = false

    private fun load(networkPlacementId: String, instanceRequestId: Int, rewarded: Boolean, callbacks: NetworkCallbackInterface): Boolean {
        return try {
            // Loads are refused until the SDK is initialized.
            if (!InMobiSdk.isSDKInitialized()) return false
            val activity = AdmonMediationSettings.instance.activity ?: return false
            // Set before the ad is built, so it stays set even if a later step throws. With
            // interstitial id 5 and then rewarded id 6, getRequestId returns 6 for both.
            this.instanceRequestId = instanceRequestId
            InMobiSdk.setPartnerGDPRConsent(consentObject())
            if (rewarded) {
                val listener = ImRewardedListener(this, networkPlacementId).also { it.setCallbacks(callbacks) }
                rewardedListener = listener
                // A non-numeric placement id throws here, is caught below and gives false.
                val ad = InMobiInterstitial(activity, networkPlacementId.toLong(), listener)
                rewardedAd = ad
                // Under automation the manager receives the ad and listener instead of ad.load()
                // being called.
                if (AdmonMediation.instance.isAutomationRunning) PostBidAutomationAdsManager.sendInMobiRvLoadRequest(ad, listener) else ad.load()
            } else {
                val listener = ImInterstitialListener(this, networkPlacementId).also { it.setCallbacks(callbacks) }
                interstitialListener = listener
                val ad = InMobiInterstitial(activity, networkPlacementId.toLong(), listener)
                interstitialAd = ad
                if (AdmonMediation.instance.isAutomationRunning) PostBidAutomationAdsManager.sendInMobiItLoadRequest(ad, listener) else ad.load()
            }
            true
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
            false
        }
    }

    /**
     * price is not used by this adapter.
     */
    override fun loadInterstitialAd(networkPlacementId: String, price: Double, instanceRequestId: Int, networkCallbacks: NetworkCallbackInterface): Boolean =
        load(networkPlacementId, instanceRequestId, false, networkCallbacks)

    override fun loadRewardedAd(networkPlacementId: String, price: Double, instanceRequestId: Int, networkCallbacks: NetworkCallbackInterface): Boolean =
        load(networkPlacementId, instanceRequestId, true, networkCallbacks)

    /** InMobi takes no loss notice; the lost ad is only logged. */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, price: Double) {
        Logger.d("PostBid:", "Inmobi: lost adType $adType to $winnerNetwork at $price")
    }

    override fun showBannerAd(networkPlacementId: String): Boolean = false

    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        val ad = interstitialAd ?: return false
        // Automation shows go through the manager without the isReady check.
        if (AdmonMediation.instance.isAutomationRunning) return PostBidAutomationAdsManager.showInMobiItAd(ad)
        // If the ad is not ready, false is returned and nothing is shown.
        if (!ad.isReady) return false
        ad.show()
        return true
    }

    override fun showRewardedAd(networkPlacementId: String): Boolean {
        val ad = rewardedAd ?: return false
        if (AdmonMediation.instance.isAutomationRunning) return PostBidAutomationAdsManager.showInMobiRvAd(ad)
        if (!ad.isReady) return false
        ad.show()
        return true
    }

    companion object {
        /**
         * Reads SDK state directly, so no adapter instance is needed.
         */
        val isInitialized: Boolean
            get() = InMobiSdk.isSDKInitialized()
    }
}
