package app.rtb.loader

import api.BidApi
import app.banner.BannerWebViewListener
import bidding.BidService
import errors.AdSessionState
import session.AdSessionStore
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

/**
 * Asks the bid server for a banner of the view's sizes at its floor price and keeps the answer on
 * the view (HTML markup is a banner, VAST markup an MREC video); [request] then gets the bid.
 */
internal class LoadAdCoroutine(
    private val view: CrackleRtbBannerView,
    private val request: (BidResponse) -> Unit,
) {
    suspend fun load() {
        val state = BidService.generateBidRequest(view.context, view.adUnit, view.floorPrice, 1, view.adSizes)
        view.dataState = state
        val data = state.data
        if (data == null) {
            view.listener?.onAdLoadFailed(AdSessionState.EMPTY_RESPONSE)
            return
        }
        val bid = try {
            BidApi.json.decodeFromString(BidResponse.serializer(), data)
        } catch (_: Throwable) {
            view.listener?.onAdLoadFailed(AdSessionState.INVALID_RESPONSE)
            return
        }
        BidService.loggingEnabled.set(bid.logEnabled == 1)
        view.placementId = AdSessionStore.create(bid.impressionTracker ?: "")
        view.auctionId = bid.demandPartner
        view.loadUrl = bid.adm
        view.isBanner.set(!bid.adm.contains("<VAST"))
        request(bid)
    }
}

/** Shows a banner as soon as its bid is in: the HTML banner or the MREC video. */
internal class ShowMrecAction(private val view: CrackleRtbBannerView) : (BidResponse) -> Unit {
    override fun invoke(bid: BidResponse) {
        if (view.isBanner.get()) view.postRenderBanner(bid) else view.postRenderMrec(bid)
    }
}

/**
 * Relays an HTML banner's events to the view's listener. The first display counts the impression
 * and pings the bid's impression tracker; the first click likewise its click tracker.
 */
internal class BannerListenerAdapter(
    private val view: CrackleRtbBannerView,
    private val bid: BidResponse,
) : BannerWebViewListener {
    override fun onAdDisplayed() {
        view.listener?.onAdDisplayed()
        view.listener?.onAdImpression()
        if (!view.isLoaded.getAndSet(true)) {
            AdSessionStore.impressionCount.incrementAndGet()
            BidService.pingUrl(bid.impressionTracker)
            BidService.pingUrl(bid.viewabilityUrl)
        }
    }

    override fun onAdClicked() {
        view.listener?.onAdClicked()
        if (!view.isLoading.getAndSet(true)) {
            AdSessionStore.clickCount.incrementAndGet()
            BidService.pingUrl(bid.clickTracker)
        }
    }
}
