/*
 * Turns BidMachine rewarded-ad SDK events into NetworkCallbackInterface calls for one placement,
 * following the interstitial listener but writing bidmachineNet.rewardedAd and rvLoadedRevenue.
 * Revenue is computed on load and again on impression, and reset to 0.0 on expiry, show failure
 * and close. The reward is deferred: onAdRewarded only sets shouldGrantReward, and onAdClosed
 * later emits onUserRewarded and then onAdHidden. setCallbacks must run before events arrive,
 * since every SDK callback returns early while networkCallbacks is null.
 */
package `in`.mellavo.admon.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.util.Logger
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.utils.BMError

internal class BdRewardedListener(private val bidmachineNet: BidmachineNet, private val networkPlacementId:String) : RewardedListener {
    private var networkCallbacks: NetworkCallbackInterface? = null
    /**
     * Carries the earned reward from onAdRewarded to onAdClosed, because the SDK reports rewarding
     * and closing as separate events.
     */
    private var shouldGrantReward = false

    override fun onAdLoaded(ad: RewardedAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: rewarded: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdLoaded.")
            // Stored before revenue is read, because the auction-price branch reads
            // bidmachineNet.rewardedAd rather than ad.
            bidmachineNet.rewardedAd = ad
            // Prices are CPM values; revenue is stored per impression
            if (AdmonMediation.instance.isAutomationRunning && AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Bidmachine").isNotEmpty()) {
                bidmachineNet.rvLoadedRevenue = AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Bidmachine").toDouble() / 1000.0
            } else {
                // Falls back to 0.0 without an auction result; a price of 3.0 becomes 0.003 after
                // the division below.
                bidmachineNet.rvLoadedRevenue = if (bidmachineNet.rewardedAd?.auctionResult != null) bidmachineNet.rewardedAd!!.auctionResult!!.price else 0.0
                bidmachineNet.rvLoadedRevenue = bidmachineNet.rvLoadedRevenue / 1000.0
            }
            Logger.d("PostBid:",
                "Bidmachine: rewarded: onAdLoaded Revenue: " + bidmachineNet.rvLoadedRevenue)
            val creativeId = ad.auctionResult?.creativeId
            // Reported with tag "bd" and the creative id from this event's ad, which may be null.
            networkCallbacks!!.onAdLoaded(
                networkPlacementId,
                bidmachineNet.rvLoadedRevenue, "bd", creativeId
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Only forwards the failure; the stored rewarded ad and revenue are not touched.
     */
    override fun onAdLoadFailed(ad: RewardedAd, error: BMError) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: rewarded: onAdLoadFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdLoadFail. Error: $error")
            networkCallbacks!!.onAdLoadFailed(
                networkPlacementId,
                "bd", error.message, bidmachineNet.instanceRequestId
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Forwards nothing; the revenue is cleared only when callbacks are attached.
     */
    override fun onAdExpired(ad: RewardedAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: rewarded: onAdExpired, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdExpired:")
            bidmachineNet.rvLoadedRevenue = 0.0
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Recomputes revenue from the impression's ad, so onAdDisplayed carries the automation CPM or
     * auction price in effect at display, under the tag "bidmachine".
     */
    override fun onAdImpression(ad: RewardedAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: rewarded: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdDisplayed.")
            bidmachineNet.rewardedAd = ad
            if (AdmonMediation.instance.isAutomationRunning && AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Bidmachine").isNotEmpty()) {
                bidmachineNet.rvLoadedRevenue = AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Bidmachine").toDouble() / 1000.0
            } else {
                bidmachineNet.rvLoadedRevenue = if (bidmachineNet.rewardedAd?.auctionResult != null) bidmachineNet.rewardedAd!!.auctionResult!!.price else 0.0
                bidmachineNet.rvLoadedRevenue = bidmachineNet.rvLoadedRevenue / 1000.0
            }
            networkCallbacks!!.onAdDisplayed(
                networkPlacementId,
                bidmachineNet.rvLoadedRevenue, "bidmachine", bidmachineNet.instanceRequestId
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdShowFailed(ad: RewardedAd, error: BMError) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: rewarded: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdDisplayFailed.")
            // Cleared so a failed show leaves no revenue from this ad on bidmachineNet.
            bidmachineNet.rvLoadedRevenue = 0.0
            networkCallbacks!!.onAdDisplayFailed(
                networkPlacementId,
                bidmachineNet.instanceRequestId, error.toString()
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * If networkCallbacks is null at this point the flag is never set, so no reward is reported at
     * close even if callbacks were attached in between.
     */
    override fun onAdRewarded(ad: RewardedAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: rewarded: onAdRewarded, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdRewarded.")
            // Not forwarded yet; onAdClosed reports it just before onAdHidden.
            shouldGrantReward = true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdClosed(ad: RewardedAd, finished: Boolean) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: rewarded: onAdHidden, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdHidden.")
            // Reset before reporting so the closed ad's revenue is not left for the next load.
            bidmachineNet.rvLoadedRevenue = 0.0

            // The earned reward is reported only once the ad is closed
            if (shouldGrantReward) {
                // Cleared before the callback, so a repeated close event cannot report the same
                // reward twice; if onUserRewarded throws, the catch logs it and onAdHidden is not
                // sent.
                shouldGrantReward = false
                networkCallbacks!!.onUserRewarded(
                    networkPlacementId,
                    bidmachineNet.instanceRequestId
                )
            }
            // Sent on every close that gets past the null check, whether or not a reward was
            // earned.
            networkCallbacks!!.onAdHidden(networkPlacementId, bidmachineNet.instanceRequestId)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdClicked(ad: RewardedAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:",
                    "Bidmachine: rewarded: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdClicked.")
            networkCallbacks!!.onAdClicked(networkPlacementId, bidmachineNet.instanceRequestId)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Replaces any earlier callbacks; null turns every later event into a logged no-op, and this
     * call does not reset a pending shouldGrantReward.
     */
    fun setCallbacks(callback: NetworkCallbackInterface?) {
        networkCallbacks = callback
    }
}
