/*
 * Bridges Mintegral native ad callbacks into the Crackle listener and ad queue for one bid
 * request. A successful load converts the first campaign through the adapter and queues it under
 * an id taken from the shared adViewId reference, then reports the paid amount and notifies the
 * listener. The impression callback reads that same reference, so it removes the ad under the id
 * the load produced. Load errors release the native handler before the listener is told.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeListener
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.s5.ZZS12

class NativeBidAdListener(
    private val listener: CrackleAdViewAdListener,
    private val bidNativeHandler: MBNativeHandler,
    private val adViewId: Ref.ObjectRef<String>,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS12,
    private val adFormat: AdFormat,
    private val adExpiryTime: Int,
    private val adSlot: String,
    private val paidCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) :
    NativeListener.NativeAdListener {
    override fun onAdClick(campaign: Campaign?) {
        listener.onAdClicked()
    }

    override fun onAdFramesLoaded(frames: List<Frame>?) {}

    override fun onAdLoadError(message: String?) {
        bidNativeHandler.release()
        // A null message becomes an empty string, and the error code is always 0.
        listener.onAdFailedToLoad(AdsError(0, message ?: ""))
    }

    override fun onAdLoaded(campaigns: List<Campaign>?, template: Int) {
        // A null or empty list counts as failure: the handler is released and the listener is
        // notified, and the campaigns and template are sent in an exception report.
        if (campaigns.isNullOrEmpty()) {
            bidNativeHandler.release()
            listener.onAdFailedToLoad(adapter.internalErrorMsg)
            CrackleAdManager.reportSspException(
                "native?p0=$campaigns&p1=$template",
                "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
            )
            return
        }
        // Appends a timestamp to the shared id, so "v1" becomes "v1_1700000000000"; every further
        // successful load adds another suffix.
        adViewId.element += "_${System.currentTimeMillis()}"
        val ad = CrackleAd(price, 0, 0)
        // A non-positive expiry falls back to 55, while a positive one is kept as is.
        CrackleAdManager.addAdToQueue(
            context = context.applicationContext,
            SSP = adapter.name,
            adType = adFormat,
            bidResponse = adapter.convertToCrackleNativeAd(campaigns[0], bidNativeHandler, context),
            adExpiryTime = adExpiryTime.takeIf { it > 0 } ?: 55,
            adUnitId = adSlot,
            crackleAd = ad,
            adRequestId = adViewId.element
        )

        // The listener receives the raw price, but paidCallback gets it divided by 1000, so 2500.0
        // becomes 2.5.
        paidCallback(price / 1000.0)
        listener.onAdLoaded(price)
    }

    override fun onLoggingImpression(adSourceType: Int) {
        CrackleAdManager.removeImpressionAds(adViewId.element)
        impressionCallback.invoke()
    }
}
