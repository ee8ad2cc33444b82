/*
 * Fakes the load-and-show flow of BidMachine and InMobi interstitial and rewarded ads by calling
 * the caller's listeners directly instead of contacting any network. Each load method stores its
 * listener in a field for that network and format, then reports success at once. The matching show
 * method reads that field and reports an impression or display. After 5000 ms on the main
 * dispatcher, it reports the close or dismissal, plus a reward for rewarded formats. For each
 * format, the load call must come before the show call, and a later load replaces the listener
 * that pending shows will use.
 */
package `in`.mellavo.admon.automation

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiInterstitial

import `in`.mellavo.admon.networks.BdInterstitialListener
import `in`.mellavo.admon.networks.BdRewardedListener
import `in`.mellavo.admon.networks.ImInterstitialListener
import `in`.mellavo.admon.networks.ImRewardedListener

import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.rewarded.RewardedAd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PostBidAutomationAdsManager {

    /**
     * Each field is null until its load method runs and is never cleared after that.
     */
    private var bidMachineItListener : BdInterstitialListener? = null
    private  var bidMachineRvListener : BdRewardedListener? = null
    private var inMobiItListener: ImInterstitialListener? = null
    private  var inMobiRvListener : ImRewardedListener? = null

    internal fun sendBidMachineItLoadRequest(
        interstitialObject: InterstitialAd,
        listener: BdInterstitialListener
    ) {
        bidMachineItListener = listener
        // Success is reported synchronously, so the listener runs before this method returns.
        bidMachineItListener!!.onAdLoaded(interstitialObject)
        
    }

    internal fun sendBidMachineRvLoadRequest(rewardedObject: RewardedAd, listener: BdRewardedListener) {
        bidMachineRvListener = listener
        bidMachineRvListener!!.onAdLoaded(rewardedObject)
    }

    fun sendInMobiItLoadRequest(
        interstitialObject: InMobiInterstitial,
        listener: ImInterstitialListener
    ) {
        inMobiItListener = listener
        // The metadata holds a fixed creative ID string and null as its second argument.
        inMobiItListener!!.onAdLoadSucceeded(interstitialObject, AdMetaInfo("creativeID", null))
        
    }

    fun sendInMobiRvLoadRequest(
        rewardedObject: InMobiInterstitial,
        listener: ImRewardedListener
    ) {
        inMobiRvListener = listener
        inMobiRvListener!!.onAdLoadSucceeded(rewardedObject, AdMetaInfo("creativeID", null))

    }

    fun showBidMachineItAd(interstitialObject: InterstitialAd): Boolean {
        // Throws NullPointerException if sendBidMachineItLoadRequest has not run yet.
        bidMachineItListener!!.onAdImpression(interstitialObject)
        // Simulated ad: report it closed after five seconds
        CoroutineScope(Dispatchers.Main).launch {
            delay(5000)
            bidMachineItListener?.onAdClosed(interstitialObject,true)

        }
        return true
    }

    fun showBidMachineRvAd(rewardedObject: RewardedAd): Boolean {
        bidMachineRvListener!!.onAdImpression(rewardedObject)
        // Simulated ad: report it closed and rewarded after five seconds
        CoroutineScope(Dispatchers.Main).launch {
            delay(5000)
            bidMachineRvListener?.onAdClosed(rewardedObject,true)
            // Close is sent before the reward, so a listener handling close has not yet seen the
            // reward.
            bidMachineRvListener?.onAdRewarded(rewardedObject)
        }
        return true
    }


    fun showInMobiItAd(interstitialObject: InMobiInterstitial): Boolean {
        inMobiItListener!!.onAdDisplayed(interstitialObject, AdMetaInfo("creativeID", null))
        CoroutineScope(Dispatchers.Main).launch {
            delay(5000)
            // The field is read only when the delay ends, so a load made during those five seconds
            // sends the dismissal to the newer listener.
            inMobiItListener!!.onAdDismissed(interstitialObject)
        }
        return true
    }

    fun showInMobiRvAd(rewardedObject: InMobiInterstitial): Boolean {
        inMobiRvListener!!.onAdDisplayed(rewardedObject, AdMetaInfo("creativeID", null))
        CoroutineScope(Dispatchers.Main).launch {
            delay(5000)
            inMobiRvListener!!.onAdDismissed(rewardedObject)
            // Rewards are unlocked after dismissal, with null passed as the rewards argument.
            inMobiRvListener!!.onRewardsUnlocked(rewardedObject, null)
        }
        return true
    }
}
