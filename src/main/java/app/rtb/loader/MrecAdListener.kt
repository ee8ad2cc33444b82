/*
 * Adapts MREC callbacks from the banner view. Some events go to the view's outer listener, while
 * quartile and viewability events only ping the matching tracker URL from the bid response. Clicks
 * and impressions also bump the shared counters in AdSessionStore.
 */
package app.rtb.loader

import bidding.BidService
import session.AdSessionStore
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener

/**
 * Forwards MREC events to the outer listener and fires the corresponding SDK
 * tracking calls.
 */
class MrecAdListener(
    private val view: CrackleRtbBannerView,
    private val response: BidResponse
) : CrackleRtbMrecListener {

    override fun onAdClicked() {
        view.listener?.onAdClicked()
        // Only the first click is tracked and counted
        if (!view.isLoading.getAndSet(true)) {
            BidService.pingUrl(response.clickTracker)
            view.isLoading.set(true)
            AdSessionStore.clickCount.set(AdSessionStore.clickCount.get() + 1)
        }
    }

    override fun onAdDisplayed() {
        view.listener?.onAdDisplayed()
    }

    override fun onAdFailedToDisplay(errMsg: String) {
        // The error message is discarded, so the outer listener only learns that display failed.
        view.listener?.onAdFailedToDisplay()
    }

    override fun onAdFirstQuartileGenerated() {
        BidService.pingUrl(response.firstQuarterTracker)
    }

    override fun onAdFourthQuartileGenerated() {
        BidService.pingUrl(response.fourthQuarterTracker)
    }

    override fun onAdImpression() {
        view.listener?.onAdImpression()
        BidService.pingUrl(response.impressionTracker)
        // isLoaded gates only the counter: the impression tracker above is pinged on every call,
        // so repeated impressions ping each time but count once.
        if (!view.isLoaded.get()) {
            view.isLoaded.set(true)
            AdSessionStore.impressionCount.set(AdSessionStore.impressionCount.get() + 1)
        }
    }

    override fun onAdLoadFailed() {
        // Every load failure is reported with the same fixed AdError, whatever its cause.
        view.listener?.onAdLoadFailed(AdError(5, "Internal Error"))
    }

    override fun onAdLoadSucceeded() {
        // Success exposes the bid's price, creative width and height, expiry and demand partner,
        // passed in that constructor order.
        view.listener?.onAdLoadSucceeded(
            AdData(
                response.price,
                response.creativeWidth,
                response.creativeHeight,
                response.expiryTime,
                response.demandPartner
            )
        )
    }

    override fun onAdSecondQuartileGenerated() {
        BidService.pingUrl(response.secondQuarterTracker)
    }

    override fun onAdThirdQuartileGenerated() {
        BidService.pingUrl(response.thirdQuarterTracker)
    }

    override fun onAdViewabilityGenerated() {
        BidService.pingUrl(response.viewabilityUrl)
    }
}
