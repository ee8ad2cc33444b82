package tech.jalvalor.mintegral

import app.ads.BidPriceReporter
import app.ads.ErrorLogger
import app.ads.LogBuilder
import android.content.Context
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * adViewId is held by reference, so the id suffixed on load is the same id later used to drop
 * queued ads on impression.
 */
class NativeBidAdListener(
    private val listener: CrackleAdViewAdListener,
    private val bidNativeHandler: MBBidNativeHandler,
    private val adViewId: Ref.ObjectRef<String>,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val adFormat: AdFormat,
    private val timeout: Int,
    private val adSlot: String?,
    private val paidCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) :
    NativeListener.NativeAdListener {
    override fun onAdClick(campaign: Campaign?) {
        listener.onAdClicked()
    }

    override fun onAdFramesLoaded(frames: List<Frame>?) {}

    override fun onAdLoadError(message: String?) {
        bidNativeHandler.bidRelease()
        listener.onAdFailedToLoad(AdsError(0, message ?: ""))
    }

    override fun onAdLoaded(campaigns: List<Campaign>?, template: Int) {
        // A null or empty campaign list counts as a failure. The handler is released, the listener
        // is told, and the raw arguments are logged.
        if (campaigns.isNullOrEmpty()) {
            bidNativeHandler.bidRelease()
            listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
            ErrorLogger.logError(
                adapter,
                LogBuilder.append(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                "native?p0=$campaigns&p1=$template"
            )
            return
        }
        // The id is suffixed with the current millis, as in "id" to "id_<millis>", so each load
        // gets its own request id. Repeated loads keep appending.
        adViewId.element += "_${System.currentTimeMillis()}"
        val ad = CrackleAd(price, 0, 0)
        CrackleAdManager.addAdToQueue(
            context = context.applicationContext,
            networkName = adapter.name,
            adFormat = adFormat,
            ad = adapter.convertToCrackleNativeAd(campaigns[0], bidNativeHandler, context),
            bidResultCode = timeout.takeIf { it > 0 } ?: 55,
            adSlot = adSlot,
            crackleAd = ad,
            adRequestId = adViewId.element
        )

        BidPriceReporter.report(price, 1000.0, paidCallback)
        listener.onAdLoaded(price)
    }

    /**
     * Queued ads under the suffixed id are removed before the impression callback runs.
     */
    override fun onLoggingImpression(adSourceType: Int) {
        CrackleAdManager.removeImpressionAds(adViewId.element)
        impressionCallback.invoke()
    }
}
