/*
 * Forwards InMobi interstitial SDK events for one placement to the mediation layer's
 * NetworkCallbackInterface. Every handler first checks the callbacks set through setCallbacks;
 * until that call, events are only logged and then dropped, so callbacks must be set before the ad
 * loads. The load and display handlers work out per-impression revenue and store it in the shared
 * inmobiNet.itLoadedRevenue. Dismissal and display failure reset that value to zero. Exceptions
 * inside each handler are caught and logged, so they are not thrown back to the SDK caller.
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
 * The inmobiNet reference is used to write revenue and to read instanceRequestId, and
 * networkPlacementId is passed unchanged into every forwarded callback.
 */
class ImInterstitialListener(
    private val inmobiNet: InmobiNet,
    private val networkPlacementId: String
) : InterstitialAdEventListener() {
    /**
     * Stays null until setCallbacks runs, and every handler returns early while it is null, so
     * events that arrive earlier are lost.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null

    override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
        try {
            if(networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: interstitial: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: interstitial: onAdClicked.")
            networkCallbacks?.onAdClicked(networkPlacementId, inmobiNet.instanceRequestId)
        }
        catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdLoadFailed(ad: InMobiInterstitial, adRequestStatus: InMobiAdRequestStatus) {
        try {
            if(networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: interstitial: onAdLoadFail, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: interstitial: onAdLoadFail. Error: $adRequestStatus")
            // When the SDK status has no message, "request_failed" is sent, so the mediation layer
            // always gets non-null error text.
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
                Logger.d("PostBid:", "Inmobi: interstitial: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: interstitial: onAdLoaded.")
            // CPM is per thousand impressions, so divide by 1000 for per-impression revenue
            inmobiNet.itLoadedRevenue = if(AdmonMediation.instance.isAutomationRunning
                && AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Inmobi")
                    .isNotEmpty()
            ) {
                (AutomationData.instance.getPostBidAdUnitCpm(
                    "PB_IT_Inmobi"
                ).toDouble() / 1000)
            } else {
                // Otherwise the SDK bid is used, so a bid of 1.2 gives 0.0012.
                adMetaInfo.bid / 1000
            }
            Logger.d("PostBid:", "Inmobi: interstitial: onAdLoaded Revenue: " + inmobiNet.itLoadedRevenue)

            // Here the last argument is creativeID, where the other callbacks pass
            // instanceRequestId, and the network label is "im".
            networkCallbacks?.onAdLoaded(
                networkPlacementId, inmobiNet.itLoadedRevenue,
                "im", adMetaInfo.creativeID
            )
        }
        catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdDismissed(ad: InMobiInterstitial) {
        try {
            if(networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: interstitial: onAdHidden, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: interstitial: onAdHidden.")
            // Clearing revenue on close stops a shown ad's value from carrying over to the next
            // load.
            inmobiNet.itLoadedRevenue = 0.0

            networkCallbacks?.onAdHidden(networkPlacementId, inmobiNet.instanceRequestId)
        }
        catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdDisplayFailed(ad: InMobiInterstitial) {
        try {
            if(networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: interstitial: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: interstitial: onAdDisplayFailed.")
            inmobiNet.itLoadedRevenue = 0.0

            // The SDK callback gives no reason, so the fixed code "error_unspecified" is reported.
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
                Logger.d("PostBid:", "Inmobi: interstitial: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Inmobi: interstitial: onAdDisplayed.")
            // Revenue is worked out again at display time by the same rule as at load, so the
            // reported value follows the automation state at this moment.
            inmobiNet.itLoadedRevenue = if(AdmonMediation.instance.isAutomationRunning
                && AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Inmobi")
                    .isNotEmpty()
            ) {
                AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Inmobi")
                    .toDouble() / 1000
            } else {
                (adMetaInfo.bid / 1000)
            }

            // The network label passed here is "inmobi", not the "im" used by the load callbacks.
            networkCallbacks?.
                onAdDisplayed(networkPlacementId, inmobiNet.itLoadedRevenue,
                    "inmobi", inmobiNet.instanceRequestId)
        }
        catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Passing null stops all forwarding, and the handlers then only log.
     */
    fun setCallbacks(networkCallbacks: NetworkCallbackInterface?) {
        this.networkCallbacks = networkCallbacks
    }
}
