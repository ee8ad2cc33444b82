/*
 * Turns BidMachine interstitial SDK events into NetworkCallbackInterface calls for one placement,
 * tagging each with networkPlacementId and the shared bidmachineNet.instanceRequestId. Load and
 * impression events store the ad on bidmachineNet and compute its per-impression revenue into
 * bidmachineNet.itLoadedRevenue. Show failure, expiry and close reset that revenue to 0.0.
 * setCallbacks must be called before the SDK delivers events, because every SDK callback here only
 * logs and returns while networkCallbacks is null, so earlier events are dropped, not queued. Each
 * handler catches Exception and logs it rather than letting it propagate into the SDK.
 */
package `in`.mellavo.admon.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.util.Logger
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.utils.BMError

internal class BdInterstitialListener(private val bidmachineNet: BidmachineNet, private val networkPlacementId:String) : InterstitialListener {
    /**
     * Set only through setCallbacks; while it is null, events are logged and discarded.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null

    override fun onAdLoaded(ad: InterstitialAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: interstitial: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdLoaded.")
            // Stored before the revenue is read, because the auction-price branch reads
            // bidmachineNet.interstitialAd rather than ad.
            bidmachineNet.interstitialAd = ad
            // Prices are CPM values; revenue is stored per impression
            if (AdmonMediation.instance.isAutomationRunning && AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Bidmachine").isNotEmpty()) {
                bidmachineNet.itLoadedRevenue = AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Bidmachine").toDouble() / 1000.0
            } else {
                // Without an auction result the revenue falls back to 0.0; a price of 1.2 becomes
                // 0.0012 after the next line.
                bidmachineNet.itLoadedRevenue = if (bidmachineNet.interstitialAd?.auctionResult != null) bidmachineNet.interstitialAd!!.auctionResult!!.price else 0.0
                bidmachineNet.itLoadedRevenue = bidmachineNet.itLoadedRevenue / 1000.0
            }
            Logger.d("PostBid:",
                "Bidmachine: interstitial: onAdLoaded Revenue: " + bidmachineNet.itLoadedRevenue)
            // Read from this event's ad and null when it has no auction result.
            val creativeId = ad.auctionResult?.creativeId
            // Load reports use the network tag "bd", while onAdImpression reports "bidmachine".
            networkCallbacks!!.onAdLoaded(
                networkPlacementId,
                bidmachineNet.itLoadedRevenue, "bd", creativeId
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Only forwards the BMError message; the stored ad and itLoadedRevenue are left as they were.
     */
    override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: interstitial: onAdLoadFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdLoadFail. Error: $error")
            networkCallbacks!!.onAdLoadFailed(
                networkPlacementId,
                "bd", error.message, bidmachineNet.instanceRequestId
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Repeats the onAdLoaded revenue calculation with this event's ad, so onAdDisplayed carries
     * the automation CPM or auction price in effect at impression time rather than the value
     * stored at load.
     */
    override fun onAdImpression(ad: InterstitialAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: interstitial: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdDisplayed.")
            bidmachineNet.interstitialAd = ad
            if (AdmonMediation.instance.isAutomationRunning && AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Bidmachine").isNotEmpty()) {
                bidmachineNet.itLoadedRevenue = AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Bidmachine").toDouble() / 1000.0
            } else {
                bidmachineNet.itLoadedRevenue = if (bidmachineNet.interstitialAd?.auctionResult != null) bidmachineNet.interstitialAd!!.auctionResult!!.price else 0.0
                bidmachineNet.itLoadedRevenue = bidmachineNet.itLoadedRevenue / 1000.0
            }
            networkCallbacks!!.onAdDisplayed(
                networkPlacementId,
                bidmachineNet.itLoadedRevenue, "bidmachine", bidmachineNet.instanceRequestId
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: interstitial: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdDisplayFailed.")
            // Cleared so a failed show leaves no revenue from this ad on bidmachineNet.
            bidmachineNet.itLoadedRevenue = 0.0
            networkCallbacks!!.onAdDisplayFailed(
                networkPlacementId,
                bidmachineNet.instanceRequestId, error.toString()
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Forwards nothing and only clears the revenue, and only when callbacks are attached;
     * otherwise the early return leaves it set.
     */
    override fun onAdExpired(ad: InterstitialAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: interstitial: onAdExpired, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdExpired:")
            bidmachineNet.itLoadedRevenue = 0.0
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdClosed(ad: InterstitialAd, finished: Boolean) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: interstitial: onAdHidden, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdHidden.")
            // Reset before onAdHidden so the closed ad's revenue is not left in place for the next
            // load.
            bidmachineNet.itLoadedRevenue = 0.0

            networkCallbacks!!.onAdHidden(networkPlacementId, bidmachineNet.instanceRequestId)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Clicks leave the stored ad and revenue untouched and are forwarded with the current request
     * id.
     */
    override fun onAdClicked(ad: InterstitialAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: interstitial: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdClicked.")
            networkCallbacks!!.onAdClicked(networkPlacementId, bidmachineNet.instanceRequestId)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Replaces any earlier callbacks; passing null makes every later SDK event a logged no-op.
     */
    fun setCallbacks(callback: NetworkCallbackInterface?) {
        networkCallbacks = callback
    }

}
