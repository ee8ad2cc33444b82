/*
 * Wraps the BidMachine SDK as one network behind NetworkInterface, handling interstitial ads
 * (adType 1) and rewarded ads (adType 3) for a post-bid mediation flow. initialize starts the SDK.
 * Each load call then builds a request with a price floor, replaces the previous ad object and
 * listener, and either loads directly or hands the ad to PostBidAutomationAdsManager when
 * automation is running. The ad, request and listener fields for each type are shared state that
 * load, show, loss notification and destroy all read or reset. The automation flag is checked
 * again at load, readiness and show time, so each step takes the branch that matches the flag at
 * that moment.
 */
package `in`.mellavo.admon.networks

import android.app.Activity

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.automation.PostBidAutomationAdsManager
import `in`.mellavo.admon.util.Logger

import io.bidmachine.BidMachine
import io.bidmachine.CustomParams
import io.bidmachine.InitializationCallback
import io.bidmachine.PriceFloorParams
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedRequest

class BidmachineNet: NetworkInterface {

    /**
     * Backing storage for the public interstitialAd property, which reads and writes it directly.
     */
    private var interstitialAdField: InterstitialAd? = null
    private var interstitialListener: BdInterstitialListener?= null
    private var rewardedListener: BdRewardedListener?= null
    private var interstitialRequest: InterstitialRequest? = null
    private var rewardedRequest: RewardedRequest? = null
    var rewardedAd: RewardedAd?= null
    /**
     * Revenue figures for the current interstitial and rewarded ads. This class only reads them,
     * in getRevenue and in the automation branch of isAdLoaded, where 0.0 means not loaded.
     */
    var itLoadedRevenue: Double = 0.0
    var rvLoadedRevenue: Double = 0.0
    /**
     * Id of the request that produced the current ads. It is set on each load and set back to -1
     * by destroy.
     */
    var instanceRequestId = -1

    var interstitialAd: InterstitialAd?
        get() = interstitialAdField
        set(value) {
            interstitialAdField = value
        }

    /**
     * Makes a new listener bound to this network and placement, stores it so destroy and the next
     * load can detach its callbacks, and returns it.
     */
    private fun getInterstitialAdListener(placementId: String, callbacks: NetworkCallbackInterface): BdInterstitialListener {
        interstitialListener = BdInterstitialListener(this, placementId)
        interstitialListener!!.setCallbacks(callbacks)
        return interstitialListener!!
    }

    /**
     * Rewarded counterpart of getInterstitialAdListener, with the same replace-and-store
     * behaviour.
     */
    private fun getRewardedAdListener(placementId: String, callbacks: NetworkCallbackInterface): BdRewardedListener {
        rewardedListener = BdRewardedListener(this, placementId)
        rewardedListener!!.setCallbacks(callbacks)
        return rewardedListener!!
    }

    /**
     * Pushes the mediation consent flag to the SDK before every init and load, so a consent change
     * applies to the next request. It also picks one of two fixed US privacy strings from that
     * flag.
     */
    private fun updateConsentSettings(){
        val consent = AdmonMediation.instance.admonConfig.hasConsent()
        BidMachine.setConsentConfig(consent, null)
        BidMachine.setUSPrivacyString(if(consent) "1YN-" else "1YY-")
    }

    // adType 1 is interstitial, 3 is rewarded
    override fun destroy(adType: Int) {
        // Errors are logged and swallowed, so callers never see a failure from destroy.
        try {
            when(adType){
                1->{
                    Logger.d("PostBid:", "Bidmachine: interstitial: Destroying Ad.")
                    // Destroys the SDK ad first. Clearing the listener's callbacks then stops late
                    // SDK events from reaching the mediation layer after this point.
                    interstitialAd?.destroy()
                    interstitialListener?.setCallbacks(null)
                    interstitialAd = null
                    interstitialRequest = null
                    interstitialListener = null
                }
                3->{
                    Logger.d("PostBid:", "Bidmachine: rewarded: Destroying Ad.")
                    rewardedAd?.destroy()
                    rewardedListener?.setCallbacks(null)
                    rewardedAd = null
                    rewardedRequest = null
                    rewardedListener = null
                }
            }
            // Runs for any adType, including unknown ones, so the request id is reset even when no
            // ad was touched.
            instanceRequestId = -1
        } catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }
    }

    override fun isNetworkInitialized(): Boolean = isInitialized()

    override fun getRequestId(): Int {
        return instanceRequestId
    }

    override fun getRevenue(adType: Int): Double {
        return when(adType){
            1 -> itLoadedRevenue
            3 -> rvLoadedRevenue
            else -> 0.0
        }
    }

    override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
        // Local adapter that forwards the SDK's init completion to the mediation callbacks under
        // the network tag "bd".
        class BidmachineInitCallback(private val callbacks: NetworkCallbackInterface) : InitializationCallback {
            override fun onInitialized() {
                callbacks.onSdkInitialized("bd")
            }
        }

        return try {
            // If the SDK is already up, the callback fires at once and the call returns true.
            if (BidMachine.isInitialized()){
                networkCallbacks.onSdkInitialized("bd")
                return true
            }
            // Without a current activity the SDK cannot start, so the call returns false and no
            // callback fires.
            val activity: Activity = AdmonMediationSettings.instance.activity ?: return false
            updateConsentSettings()
            Logger.d("PostBid:", "Bidmachine: initializing now.")
            // A true result only means initialization has started. onSdkInitialized arrives later
            // through BidmachineInitCallback.
            BidMachine.initialize(activity, "YOUR_BIDMACHINE_SELLER_ID", BidmachineInitCallback(networkCallbacks))
            true
        } catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception occurred", ex)
            false
        }
    }

    override fun isAdActive(adType: Int): Boolean {
        return when(adType){
            1 -> interstitialAd != null
            3 -> rewardedAd != null
            else -> false
        }
    }

    override fun isAdLoaded(adType: Int): Boolean {
        var isLoaded = false
        try {
            // In automation mode, readiness means an ad object exists and its stored revenue is
            // non-zero, not the SDK's own state. For example, a rewarded ad with rvLoadedRevenue
            // 0.0 reports false.
            if (AdmonMediation.instance.isAutomationRunning) {
                when (adType) {
                    1 -> {
                        isLoaded = interstitialAd != null && itLoadedRevenue != 0.0
                    }
                    3 -> {
                        isLoaded = rewardedAd != null && rvLoadedRevenue != 0.0
                    }
                }
            } else {
                    // Outside automation, the SDK must report the ad as showable and have an
                    // auction result. A null ad leaves isLoaded false.
                    when (adType) {
                        1 -> {
                            interstitialAd?.let {
                                isLoaded = it.canShow() && it.auctionResult != null
                            }
                        }
                        3 -> {
                            rewardedAd?.let {
                                isLoaded = it.canShow() && it.auctionResult != null
                            }
                        }
                    }
            }
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }
        return isLoaded
    }

    /**
     * Banners are not supported by this network, so the load is refused.
     */
    override fun loadBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    override fun loadInterstitialAd(
        networkPlacementId: String,
        price: Double,
        instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        // A true result only means the load was sent. The outcome arrives through the listener.
        return try {
            if (!BidMachine.isInitialized()){
                Logger.d("PostBid:", "Bidmachine: interstitial: load: SDK not initialized, returning.")
                return false
            }
            val activity: Activity = AdmonMediationSettings.instance.activity ?: return false
            updateConsentSettings()
            Logger.d("PostBid:", "Bidmachine: Interstitial: load: sending load call.")
            // The incoming price is scaled by 1000 and nudged up by 0.01 so the floor sits just
            // above it. A price of 0.002 gives a floor of 2.01.
            val priceFloorParams: PriceFloorParams = PriceFloorParams().addPriceFloor(price * 1000 + 0.01)
            val customParams = CustomParams().addParam("mediation_mode", "pdb_psg")
            this.instanceRequestId = instanceRequestId
            val requestBuilder: InterstitialRequest.Builder = InterstitialRequest.Builder()
            requestBuilder.setPriceFloorParams(priceFloorParams)
            requestBuilder.setCustomParams(customParams)
            // Any earlier ad is destroyed and its listener detached before replacing it. Otherwise
            // events from the old ad would reach the new callbacks.
            interstitialAd?.destroy()
            interstitialListener?.setCallbacks(null)
            val listener = getInterstitialAdListener(networkPlacementId, networkCallbacks)
            // The request is kept in a field so show and sendLossNotif can report win or loss on
            // it later.
            interstitialAd = InterstitialAd(activity).setListener(listener)
            interstitialRequest = requestBuilder.build()
            // Under automation the manager receives the ad and listener instead of the request
            // built here.
            if(AdmonMediation.instance.isAutomationRunning){
                PostBidAutomationAdsManager.sendBidMachineItLoadRequest(interstitialAd!!, listener)
            } else {
                interstitialAd!!.load(interstitialRequest)
            }
            true
        } catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception occurred", ex)
            false
        }
    }

    override fun loadRewardedAd(
        networkPlacementId: String,
        price: Double,
        instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        return try {
            if (!BidMachine.isInitialized()){
                Logger.d("PostBid:", "Bidmachine: rewarded: load: SDK not initialized, returning")
                return false
            }
            val activity: Activity = AdmonMediationSettings.instance.activity ?: return false
            updateConsentSettings()
            Logger.d("PostBid:", "Bidmachine: rewarded: load: sending load call.")
            // Same sequence as loadInterstitialAd: consent update, floor of price * 1000 + 0.01,
            // teardown of the old ad, then either an automation hand-off or a direct load.
            this.instanceRequestId = instanceRequestId
            val priceFloorParams: PriceFloorParams = PriceFloorParams().addPriceFloor(price * 1000 + 0.01)
            val customParams = CustomParams().addParam("mediation_mode", "pdb_psg")
            val requestBuilder: RewardedRequest.Builder = RewardedRequest.Builder()
            requestBuilder.setPriceFloorParams(priceFloorParams)
            requestBuilder.setCustomParams(customParams)
            rewardedAd?.destroy()
            rewardedListener?.setCallbacks(null)
            val listener = getRewardedAdListener(networkPlacementId, networkCallbacks)
            rewardedAd = RewardedAd(activity).setListener(listener)
            rewardedRequest = requestBuilder.build()
            if(AdmonMediation.instance.isAutomationRunning){
                PostBidAutomationAdsManager.sendBidMachineRvLoadRequest(rewardedAd!!, listener)
            } else {
                rewardedAd!!.load(rewardedRequest)
            }
            true
        } catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception occurred", ex)
            false
        }
    }

    /**
     * Reports a loss to the SDK on the stored request. If no request exists for that type, or the
     * type is unknown, nothing is sent.
     */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, price: Double) {
        try {
            Logger.d("PostBid:", "Bidmachine: sending loss notification for adType: $adType winnerNetwork: $winnerNetwork")
            when (adType) {
                1 -> {
                    interstitialRequest?.notifyMediationLoss(winnerNetwork, price)
                }
                3 -> {
                    rewardedRequest?.notifyMediationLoss(winnerNetwork, price)
                }
            }
        } catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }
    }

    /**
     * Banners are not supported by this network, so the show is refused.
     */
    override fun showBannerAd(networkPlacementId: String): Boolean {
       return false
    }

    /**
     * Returns whether a show was actually started. It returns false when the SDK is not up or no
     * ad exists.
     */
    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        return try {
            if (!BidMachine.isInitialized()){
                Logger.d("PostBid:", "Bidmachine: interstitial: show: SDK not initialized, returning")
                return false
            }
            if(interstitialAd == null){
                Logger.d("PostBid:", "Bidmachine: interstitial: show: interstitialAdInstance is null, returning")
                return false
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: show: sending show call.")
            // The win is reported before the show is attempted, so it is sent even when the ad
            // turns out not to be showable.
            interstitialRequest?.notifyMediationWin()
            var isShown = false
            if(AdmonMediation.instance.isAutomationRunning) {
                isShown = PostBidAutomationAdsManager.showBidMachineItAd(interstitialAd!!)
            } else {
                interstitialAd?.also {
                    // The direct path shows only an ad that is showable, has an auction result and
                    // is not expired. Otherwise isShown stays false.
                    if (it.canShow() && it.auctionResult != null && !it.isExpired) {
                        isShown = true
                        it.show()
                    }
                }
            }
            isShown
        } catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception occurred", ex)
            false
        }
    }

    /**
     * Rewarded counterpart of showInterstitialAd, with the same checks, win notification and show
     * paths.
     */
    override fun showRewardedAd(networkPlacementId: String): Boolean {
        return try {
            if (!BidMachine.isInitialized()){
                Logger.d("PostBid:", "Bidmachine: rewarded: show: SDK not initialized, returning")
                return false
            }
            if(rewardedAd == null){
                Logger.d("PostBid:", "Bidmachine: rewarded: show: rewardedAd is null, returning")
                return false
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: show: sending show call.")
            rewardedRequest?.notifyMediationWin()
            var isShown = false
            if(AdmonMediation.instance.isAutomationRunning) {
                isShown = PostBidAutomationAdsManager.showBidMachineRvAd(rewardedAd!!)
            } else {
                rewardedAd?.also {
                    if (it.canShow() && it.auctionResult != null && !it.isExpired) {
                        isShown = true
                        it.show()
                    }
                }
            }
            isShown
        } catch (ex: Exception){
            Logger.e("MultiMediation:", "Exception occurred", ex)
            false
        }
    }

    /**
     * Lets the SDK's init state be checked without an instance. isNetworkInitialized delegates
     * here.
     */
    companion object{
        fun isInitialized(): Boolean{
            return BidMachine.isInitialized()
        }
    }
}
