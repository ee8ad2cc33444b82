/*
 * Handles splash load callbacks. On success it queues the splash handler as an AppOpenFormat ad
 * under resolvedAdTag and notifies the listener. This happens either at once or, when the A/B
 * switch is on and the handler is not ready, through CrackleAdManager.waitUntilAdReady. On failure
 * it clears ZZS12.isAppOpenAdCalled, destroys the handler and reports the SDK's code and message.
 * It holds no attempt counter, so every failure reaches the listener.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS12

internal class SplashLoadListener(
    private val bidPrice: Double,
    private val splashHandler: MBSplashHandler,
    private val context: Context,
    private val adapter: ZZS12,
    private val timeoutSec: Int,
    private val resolvedAdTag: String,
    private val onPaidEvent: (Double) -> Unit,
    private val listener: CrackleAdListener,
) : MBSplashLoadListener {
    override fun onLoadSuccessed(ids: MBridgeIds?, requestType: Int) {
        // Splash ads are queued with zero width and height.
        val cpmResult = CrackleAd(bidPrice, 0, 0)
        // The splash reported success but is not ready yet: wait for it before queueing
        if (CrackleAdManager.isAbTestEnabled() && !splashHandler.isReady) {
            val params = "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
            // The callbacks are passed in order: a readiness poll, a queue step, a failure report,
            // a load report and a cleanup step. The queue step uses the priority value it receives
            // in place of the timeout, and the cleanup step resets the same flag and destroys the
            // handler, just as onLoadFailed does.
            CrackleAdManager.waitUntilAdReady(params, timeoutSec.takeIf { it > 0 } ?: 55,
                { splashHandler.isReady },
                { priority ->
                    onPaidEvent(bidPrice / 1000.0)
                    CrackleAdManager.addAdToQueue(context.applicationContext, adapter.name,
                        AdFormat.AppOpenFormat, splashHandler,
                        priority, resolvedAdTag, cpmResult, "")
                },
                { listener.onAdFailedToLoad(adapter.internalErrorMsg) },
                {
                    listener.onAdLoaded(bidPrice)
                },
                { ZZS12.isAppOpenAdCalled.set(false); splashHandler.onDestroy() })
        } else {
            // Queues before reporting the price and the load, with 55 as the expiry when
            // timeoutSec is zero or less.
            CrackleAdManager.addAdToQueue(context.applicationContext, adapter.name,
                AdFormat.AppOpenFormat, splashHandler,
                timeoutSec.takeIf { it > 0 } ?: 55,
                resolvedAdTag, cpmResult, "")
            onPaidEvent(bidPrice / 1000.0)
            listener.onAdLoaded(bidPrice)
        }
    }

    override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
        ZZS12.isAppOpenAdCalled.set(false)
        splashHandler.onDestroy()
        listener.onAdFailedToLoad(AdsError(code, message.orEmpty()))
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {

    }
}
