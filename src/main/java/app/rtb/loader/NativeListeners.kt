package app.rtb.loader

import app.banner.BannerWebViewListener
import bidding.BidService
import errors.AdSessionState
import session.AdSessionStore
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbNative
import tech.jalvalor.cracklertbsdk.data.AdDataNative
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener

/** Reports a native ad's impression; the first one is counted and pinged to the bid's tracker. */
private fun CrackleRtbNative.impression() {
    listener?.onAdImpression()
    if (!isLoaded.getAndSet(true)) {
        AdSessionStore.impressionCount.incrementAndGet()
        BidService.pingUrl(bidResponse?.impressionTracker)
    }
}

/** Reports a click on a native ad; the first one is counted and pinged to the bid's tracker. */
private fun CrackleRtbNative.click() {
    listener?.onAdClicked()
    if (!isDestroyed.getAndSet(true)) {
        AdSessionStore.clickCount.incrementAndGet()
        BidService.pingUrl(bidResponse?.clickTracker)
    }
}

/** The events of a native image ad's web view. */
internal class BannerListener(private val ad: CrackleRtbNative) : BannerWebViewListener {
    override fun onAdDisplayed() {
        ad.listener?.onAdDisplayed()
        ad.impression()
    }

    override fun onAdClicked() = ad.click()
}

/** The events of a native video ad's player: it loads into the ad's media view. */
internal class MrecListener(private val ad: CrackleRtbNative) : CrackleRtbMrecListener {
    override fun onAdLoadSucceeded() {
        ad.adData.mediaView = ad.mrecVideo
        ad.listener?.onAdLoadSucceeded(AdDataNative(ad.adData, ad.price))
    }

    override fun onAdLoadFailed() { ad.listener?.onAdLoadFailed(AdSessionState.SESSION_DATA_ERROR) }
    override fun onAdDisplayed() { ad.listener?.onAdDisplayed() }
    override fun onAdImpression() = ad.impression()
    override fun onAdClicked() = ad.click()
    override fun onAdFailedToDisplay(errMsg: String) { ad.listener?.onAdFailedToDisplay() }
    override fun onAdFirstQuartileGenerated() = BidService.pingUrl(ad.bidResponse?.firstQuarterTracker)
    override fun onAdSecondQuartileGenerated() = BidService.pingUrl(ad.bidResponse?.secondQuarterTracker)
    override fun onAdThirdQuartileGenerated() = BidService.pingUrl(ad.bidResponse?.thirdQuarterTracker)
    override fun onAdFourthQuartileGenerated() = BidService.pingUrl(ad.bidResponse?.fourthQuarterTracker)
    override fun onAdViewabilityGenerated() = BidService.pingUrl(ad.bidResponse?.viewabilityUrl)
}
