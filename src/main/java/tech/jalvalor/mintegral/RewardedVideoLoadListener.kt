/*
 * Receives load results for a bid rewarded video and decides when its handler is queued with
 * CrackleAdManager. A failure clears the shared ZZS5.isRewardedAdCalled flag and the video cache,
 * then passes the error on. On success, when the A/B test is enabled and the bid is not yet ready,
 * waitUntilAdReady takes over, and queueing, price reporting and notification happen in its
 * callbacks. Otherwise all three happen at once. Click, display, dismiss and show-failure events
 * have empty bodies here.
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

class RewardedVideoLoadListener(
    private val bidHandler: MBBidRewardVideoHandler,
    private val listener: CrackleAdListener,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val adSlot: String?,
    private val paidCallback: (Double) -> Unit,
) : CrackleAdListener {
    override fun onAdClicked() {}

    override fun onAdDismissed() {}

    override fun onAdDisplayed() {}

    override fun onAdFailedToLoad(adsError: AdsError) {
        ZZS5.isRewardedAdCalled.set(false)
        bidHandler.clearVideoCache()
        listener.onAdFailedToLoad(adsError)
    }

    override fun onAdFailedToShow(adsError: AdsError) {}

    /**
     * The price parameter shadows the field and is never read; this.price, set at construction, is
     * what gets queued, reported and sent to the listener.
     */
    override fun onAdLoaded(price: Double) {
        val ad = CrackleAd(this.price, 0, 0)
        // The wait path runs only when both conditions hold, so a ready bid or a disabled test
        // queues immediately. The wait limit is the timeout if positive, else 55: 0 or -5 gives
        // 55, and 30 stays 30.
        if (CrackleAdManager.isAbTestEnabled && !bidHandler.isBidReady) {
            // Ad not ready yet: wait for it before queueing
            CrackleAdManager.waitUntilAdReady(
                query = LogBuilder.append(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(adapter.sdkVersion)
                    .append("&av=1.2.4.0")
                    .toString(),
                maxTimeout = timeout.takeIf { it > 0 } ?: 55,
                isAdReady = { bidHandler.isBidReady },
                onReady = { bidResultCode ->
                    BidPriceReporter.report(this.price, 1000.0, paidCallback)
                    CrackleAdManager.addAdToQueue(
                        context = context.applicationContext,
                        networkName = adapter.name,
                        adFormat = AdFormat.InterstitialFormat2,
                        ad = bidHandler,
                        bidResultCode = bidResultCode,
                        adSlot = adSlot,
                        crackleAd = ad,
                        adRequestId = ""
                    )
                },
                onFailed = {
                    listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
                },
                onCompleted = {
                    listener.onAdLoaded(this.price)
                },
                onOutOfTimeout = {
                    ZZS5.isRewardedAdCalled.set(false)
                    bidHandler.clearVideoCache()
                }
            )
        } else {
            // Queues before notifying, so the ad is already in the queue when the listener hears
            // it loaded. The same positive-or-55 timeout value is passed as the bid result code.
            CrackleAdManager.addAdToQueue(
                context = context.applicationContext,
                networkName = adapter.name,
                adFormat = AdFormat.InterstitialFormat2,
                ad = bidHandler,
                bidResultCode = timeout.takeIf { it > 0 } ?: 55,
                adSlot = adSlot,
                crackleAd = ad,
                adRequestId = ""
            )

            // The price is reported only after the handler is queued, and the listener is told
            // last.
            BidPriceReporter.report(this.price, 1000.0, paidCallback)
            listener.onAdLoaded(this.price)
        }
    }
}
