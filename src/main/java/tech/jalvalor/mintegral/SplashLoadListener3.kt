/*
 * Handles load results for a bidding splash handler and passes them on to a CrackleAdListener,
 * queueing ads under AdFormat.RI. On success it builds a CrackleAd at the bid price. It then
 * either queues the handler and placement id at once, reports the price and signals load, or, when
 * the A/B test is on and the handler is not ready, gives CrackleAdManager callbacks to check
 * readiness, queue with the returned bid time, report failure or load, and clean up. Load failure
 * and that cleanup both clear ZZS5.isAppOpenAdCalled and destroy the handler.
 */
package tech.jalvalor.mintegral

import app.ads.BidPriceReporter
import app.ads.LogBuilder
import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class SplashLoadListener3(
    private val price: Double,
    private val handler: MBSplashHandler,
    private val placementId: String,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val extra: String,
    private val paidEventCallback: (Double) -> Unit,
    private val listener: CrackleAdListener
) : MBSplashLoadListener {

    override fun onLoadSuccessed(ids: MBridgeIds?, type: Int) {
        val crackleAd = CrackleAd(price, 0, 0)
        // With the A/B test off, the ad is queued without checking whether the handler is ready
        // for the placement.
        if (CrackleAdManager.isAbTestEnabled().not() || handler.isReady(placementId)) {
            // A timeout of 0 or less falls back to 55; for example, 45 stays 45 and 0 becomes 55.
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.RI,
                listOf(handler, placementId),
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
                { handler.isReady(placementId) },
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
                        listOf(handler, placementId),
                        bidTime,
                        extra,
                        crackleAd,
                        "",
                    )
                },
                { listener.onAdFailedToLoad(adapter.getInternalErrorMsg()) },
                { listener.onAdLoaded(price) },
                {
                    ZZS5.isAppOpenAdCalled.set(false)
                    handler.onDestroy()
                }
            )
        }
    }

    override fun onLoadFailed(
        ids: MBridgeIds?,
        reason: String?,
        code: Int,
    ) {
        // The flag is reset and the handler destroyed before the error reaches the listener; a
        // null reason is sent as an empty string.
        ZZS5.isAppOpenAdCalled.set(false)
        handler.onDestroy()
        listener.onAdFailedToLoad(AdsError(code, reason ?: ""))
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {}
}
