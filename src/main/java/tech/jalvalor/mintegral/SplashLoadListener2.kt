/*
 * Handles load results for a Mintegral splash ad and queues the splash handler, paired with its
 * unit id, for the Crackle manager under the interstitial format. A failure resets the shared
 * ZZS5.isAppOpenAdCalled flag, destroys the handler and forwards the SDK's code and message.
 * Success takes one of two paths. When the A/B test is on and the handler is not ready,
 * CrackleAdManager.waitUntilAdReady drives queueing, reporting and notification through its
 * callbacks. Otherwise the ad is queued, its price reported and the listener notified straight
 * away.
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

class SplashLoadListener2(
    private val price: Double,
    private val splashHandler: MBSplashHandler,
    private val unitId: String,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val adSlot: String?,
    private val paidCallback: (Double) -> Unit,
    private val listener: CrackleAdListener,
) :
    MBSplashLoadListener {
    /**
     * Zoom-out support reports are ignored.
     */
    override fun isSupportZoomOut(ids: MBridgeIds?, supportZoomOut: Boolean) {}

    /**
     * The MBridgeIds argument is ignored; the SDK code is kept, and a null message becomes an
     * empty string.
     */
    override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
        ZZS5.isAppOpenAdCalled.set(false)
        splashHandler.onDestroy()
        listener.onAdFailedToLoad(
            AdsError(code, message ?: "")
        )
    }

    override fun onLoadSuccessed(ids: MBridgeIds?, requestType: Int) {

        val ad = CrackleAd(price, 0, 0)
        // Readiness is checked against the stored unit id here and again in the isAdReady lambda.
        // onOutOfTimeout does the same cleanup as onLoadFailed but sends nothing to the listener.
        if (CrackleAdManager.isAbTestEnabled && !splashHandler.isReady(unitId)) {
            // Ad not ready yet: wait for it before queueing
            CrackleAdManager.waitUntilAdReady(
                query = LogBuilder.append(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(adapter.sdkVersion)
                    .append("&av=1.2.4.0")
                    .toString(),
                maxTimeout = timeout.takeIf { it > 0 } ?: 55,
                isAdReady = { splashHandler.isReady(unitId) },
                onReady = { bidResultCode ->
                    BidPriceReporter.report(price, 1000.0, paidCallback)
                    CrackleAdManager.addAdToQueue(
                        context = context.applicationContext,
                        networkName = adapter.name,
                        adFormat = AdFormat.InterstitialFormat,
                        ad = listOf(splashHandler, unitId),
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
                    listener.onAdLoaded(price)
                },
                onOutOfTimeout = {
                    ZZS5.isAppOpenAdCalled.set(false)
                    splashHandler.onDestroy()
                }
            )
        } else {
            // The maximum wait, a positive timeout or else 55, is passed as the bid result code; a
            // timeout of 0 yields 55, and 20 stays 20.
            CrackleAdManager.addAdToQueue(
                context = context.applicationContext,
                networkName = adapter.name,
                adFormat = AdFormat.InterstitialFormat,
                ad = listOf(splashHandler, unitId),
                bidResultCode = timeout.takeIf { it > 0 } ?: 55,
                adSlot = adSlot,
                crackleAd = ad,
                adRequestId = ""
            )

            // The price is reported only after queueing, and the listener is notified last.
            BidPriceReporter.report(price, 1000.0, paidCallback)
            listener.onAdLoaded(price)
        }
    }

}
