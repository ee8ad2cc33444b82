/*
 * Wraps a CrackleAdListener around a bidding rewarded-video handler, turning a load success into a
 * queued ad and a load failure into cleanup. onAdLoaded ignores the price it receives and uses the
 * constructor's price. It queues the handler under AdFormat.RI either at once or, when the A/B
 * test is on and no bid is ready, through CrackleAdManager.waitUntilAdReady with callbacks that
 * report the price and queue the ad. The display, click, dismiss and show-failure callbacks do
 * nothing.
 */
package tech.jalvalor.mintegral

import app.ads.BidPriceReporter
import app.ads.LogBuilder
import android.content.Context
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class RewardedLoadListener(
    private val handler: MBBidRewardVideoHandler,
    private val listener: CrackleAdListener,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val extra: String,
    private val paidEventCallback: (Double) -> Unit
) : CrackleAdListener {
    override fun onAdClicked() {}

    override fun onAdDisplayed() {}

    override fun onAdDismissed() {}

    override fun onAdFailedToShow(adsError: AdsError) {}

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Clears the shared rewarded flag and the video cache before forwarding the error to the
        // wrapped listener.
        ZZS5.isRewardedAdCalled.set(false)
        handler.clearVideoCache()
        listener.onAdFailedToLoad(adsError)
    }

    override fun onAdLoaded(loadedPrice: Double) {
        val crackleAd = CrackleAd(price, 0, 0)
        // With the A/B test off, readiness is not checked; otherwise handler.isBidReady decides
        // between queueing now and waiting.
        if (CrackleAdManager.isAbTestEnabled().not() || handler.isBidReady) {
            // A timeout of 0 or less falls back to 55, so a timeout of 20 is passed as 20 and -1
            // as 55.
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.RI,
                handler,
                if (timeout > 0) timeout else 55,
                extra,
                crackleAd,
                "",
            )
            BidPriceReporter.reportBidPrice(price, 1000.0, paidEventCallback)
            listener.onAdLoaded(price)
        } else {
            val log =
                LogBuilder.appendAdapterInfo(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(adapter.sdkVersion)
                    .append("&av=1.2.4.0")
                    .toString()

            // The ad is not ready yet: wait for it before queueing it
            CrackleAdManager.waitUntilAdReady(
                log,
                if (timeout > 0) timeout else 55,
                { handler.isBidReady },
                { bidTime ->
                    BidPriceReporter.reportBidPrice(
                        price,
                        1000.0,
                        paidEventCallback,
                    )

                    CrackleAdManager.addAdToQueue(
                        context.applicationContext,
                        adapter.name,
                        AdFormat.RI,
                        handler,
                        bidTime,
                        extra,
                        crackleAd,
                        "",
                    )
                },
                { listener.onAdFailedToLoad(adapter.getInternalErrorMsg()) },
                { listener.onAdLoaded(price) },
                {
                    ZZS5.isRewardedAdCalled.set(false)
                    handler.clearVideoCache()
                }
            )
        }
    }
}
