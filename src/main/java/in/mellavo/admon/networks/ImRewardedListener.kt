/*
 * Forwards InMobi rewarded-ad events for one placement to the mediation layer's
 * NetworkCallbackInterface, through the SDK's interstitial listener type. The events are handled
 * as in the interstitial listener: callbacks must be set through setCallbacks before events
 * arrive, and revenue is stored in the shared inmobiNet.rvLoadedRevenue. The reward itself is
 * deferred. onRewardsUnlocked only sets a flag, and onAdDismissed reports onUserRewarded and then
 * onAdHidden, then clears the flag for the next show.
 */
package `in`.mellavo.admon.networks

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.util.Logger

/**
 * The rewarded format uses the same InMobiInterstitial class and listener base as interstitials,
 * and this listener writes rvLoadedRevenue instead of itLoadedRevenue.
 */
class ImRewardedListener(
    private val inmobiNet: InmobiNet,
    private val networkPlacementId: String
) : InterstitialAdEventListener() {
    private var networkCallbacks: NetworkCallbackInterface? = null
    // Set once rewards are unlocked; the reward is reported when the ad is dismissed
    private var shouldGrantReward = false

    override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
        try {
            if(networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: rewarded: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: rewarded: onAdClicked.")
            networkCallbacks?.onAdClicked(networkPlacementId, inmobiNet.instanceRequestId)
        }
        catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdLoadFailed(ad: InMobiInterstitial, adRequestStatus: InMobiAdRequestStatus) {
        try {
            if(networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: rewarded: onAdLoadFail, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: rewarded: onAdLoadFail. Error: ${adRequestStatus.message}")
            // A missing SDK message falls back to "request_failed".
            val errorMessage = adRequestStatus.message ?: "request_failed"

            networkCallbacks?.onAdLoadFailed(
                networkPlacementId,
                "im",
                errorMessage,
                inmobiNet.instanceRequestId
            )
        }
        catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdLoadSucceeded(ad: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        try {
            if(networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: rewarded: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: rewarded: onAdLoaded.")
            // CPM is per thousand impressions, so divide by 1000 for per-impression revenue
            inmobiNet.rvLoadedRevenue = if(AdmonMediation.instance.isAutomationRunning
                && AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Inmobi")
                    .isNotEmpty()
            ) {
                (AutomationData.instance.getPostBidAdUnitCpm(
                    "PB_RV_Inmobi"
                ).toDouble() / 1000)
            } else {
                // Without the override, the SDK bid is used, so a bid of 0.8 gives 0.0008.
                adMetaInfo.bid / 1000
            }
            Logger.d("PostBid:", "Inmobi: rewarded: onAdLoaded Revenue: " + inmobiNet.rvLoadedRevenue)

            networkCallbacks?.onAdLoaded(
                networkPlacementId, inmobiNet.rvLoadedRevenue,
                "im", adMetaInfo.creativeID
            )
        }
        catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdDismissed(ad: InMobiInterstitial) {
        // This handler has no try/catch, unlike the others, so an exception thrown by a callback
        // propagates to the SDK caller.
        if(networkCallbacks == null) {
            Logger.d("PostBid:", "Inmobi: rewarded: onAdHidden, pbNetworkCallbacks is null, returning")
            return
        }

        Logger.d("PostBid:", "Inmobi: rewarded: onAdHidden.")
        inmobiNet.rvLoadedRevenue = 0.0

        // The reward is reported before onAdHidden, and only if onRewardsUnlocked set the flag
        // during this show.
        if (shouldGrantReward) {
            networkCallbacks?.onUserRewarded(networkPlacementId, inmobiNet.instanceRequestId)
        }
        // Clearing the flag means the next ad's dismissal grants a reward only if rewards are
        // unlocked again.
        shouldGrantReward = false
        networkCallbacks?.onAdHidden(networkPlacementId, inmobiNet.instanceRequestId)
    }

    override fun onAdDisplayFailed(ad: InMobiInterstitial) {
        try {
            if(networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: rewarded: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: rewarded: onAdDisplayFailed.")
            // A display failure resets revenue but leaves shouldGrantReward unchanged.
            inmobiNet.rvLoadedRevenue = 0.0

            networkCallbacks?.onAdDisplayFailed(
                networkPlacementId, inmobiNet.instanceRequestId,
                "error_unspecified"
            )
        }
        catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdDisplayed(ad: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        try {
            if(networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: rewarded: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: rewarded: onAdDisplayed.")
            // Revenue is recomputed at display by the same rule as at load, so a change in
            // automation state since loading is reflected here.
            inmobiNet.rvLoadedRevenue = if(AdmonMediation.instance.isAutomationRunning
                && AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Inmobi")
                    .isNotEmpty()
            ) {
                AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Inmobi")
                    .toDouble() / 1000
            } else {
                (adMetaInfo.bid / 1000)
            }
            
            // This passes the label "inmobi" and the fresh rvLoadedRevenue.
            networkCallbacks?.
                onAdDisplayed(networkPlacementId, inmobiNet.rvLoadedRevenue,
                    "inmobi", inmobiNet.instanceRequestId)
        }
        catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * The rewards map is not used. If callbacks are null at this point, the flag stays false, so
     * no reward is reported at dismissal even if callbacks are set before then.
     */
    override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>?) {
        if(networkCallbacks == null) {
            Logger.d("PostBid:", "Inmobi: rewarded: onRewardsUnlocked, pbNetworkCallbacks is null, returning")
            return
        }

        Logger.d("PostBid:", "Inmobi: rewarded: onRewardsUnlocked.")
        shouldGrantReward = true
    }

    /**
     * Passing null turns every handler into a logging no-op and also blocks the reward flag from
     * being set.
     */
    fun setCallbacks(networkCallbacks: NetworkCallbackInterface?) {
        this.networkCallbacks = networkCallbacks
    }
}
