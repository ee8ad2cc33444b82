/*
 * Handles load results for a bidding splash handler and passes them on to a CrackleAdListener. On
 * success it builds a CrackleAd at the bid price. It then either queues the ad with
 * CrackleAdManager at once, reports the price and signals load, or, when the A/B test is on and
 * the handler is not ready for the placement, gives CrackleAdManager callbacks to wait until it is
 * ready. On failure it clears the shared ZZS5.isAppOpenAdCalled flag, destroys the handler and
 * forwards the error.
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

internal class AppOpenLoadListener(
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
        // When the A/B test is off, the ad is queued without asking the handler whether it is
        // ready.
        if (CrackleAdManager.isAbTestEnabled().not() || handler.isReady(placementId)) {
            // The queued payload is a list of the handler and the placement id. A timeout of 0 or
            // less falls back to 55, so 30 stays 30 and 0 becomes 55.
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.R,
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
                        AdFormat.R,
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
        ZZS5.isAppOpenAdCalled.set(false)
        handler.onDestroy()
        // The flag is cleared and the handler destroyed before the error is forwarded; a null
        // reason becomes an empty message.
        listener.onAdFailedToLoad(AdsError(code, reason ?: ""))
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {}
}
