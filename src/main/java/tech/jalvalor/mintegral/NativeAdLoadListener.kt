/*
 * Handles native ad callbacks and turns the first returned campaign into a view sized by adFormat.
 * The default is 320x50 dp, LargeBannerFormat gives 320x100 and RectangleBannerFormat gives
 * 300x250, each with its own layout binder. The container and the native handler are queued
 * together with CrackleAdManager under a timestamp-suffixed tag, then the price is reported and
 * the load is signalled once. Errors and empty results release the handler and decrement the
 * shared attempt counter. Failure is reported only when that counter reaches zero with no success.
 */
package tech.jalvalor.mintegral

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.s5.ZZS12

internal class NativeAdLoadListener(
    private val listener: CrackleAdViewAdListener,
    private val nativeHandler: MBNativeHandler,
    private val failedCount: AtomicInteger,
    private val isLoadedCalled: AtomicBoolean,
    private val resolvedAdTag: Ref.ObjectRef<String>,
    private val context: Context,
    private val bidPrice: Double,
    private val adFormat: AdFormat,
    private val adapter: ZZS12,
    private val timeoutSec: Int,
    private val adTag: String,
    private val onPaidEvent: (Double) -> Unit,
    private val onImpression: () -> Unit,
) : NativeListener.NativeAdListener {
    override fun onLoggingImpression(type: Int) {
        // Finds the queued entry through the tag suffixed in onAdLoaded, because the ref is
        // mutated before queueing.
        CrackleAdManager.removeImpressionAds(resolvedAdTag.element as String)
        onImpression.invoke()
    }

    override fun onAdClick(campaign: Campaign?) {
        listener.onAdClicked()
    }

    override fun onAdLoadError(message: String?) {
        nativeHandler.release()
        // As with a banner, only the decrement that lands exactly on zero reports, and only if no
        // attempt has loaded; the error code is 0.
        if (failedCount.decrementAndGet() == 0 && !isLoadedCalled.get()) {
            listener.onAdFailedToLoad(AdsError(0, message.orEmpty()))
        }
    }

    /**
     * Frame results are ignored; only onAdLoaded produces an ad.
     */
    override fun onAdFramesLoaded(frames: MutableList<Frame>?) {

    }

    override fun onAdLoaded(campaigns: MutableList<Campaign>?, type: Int) {
        // An empty result counts as a failure and is reported with the received values
        if (campaigns.isNullOrEmpty()) {
            nativeHandler.release()
            if (failedCount.decrementAndGet() == 0 && !isLoadedCalled.get()) {
                // Here the adapter's generic error is used, because the SDK gave no message.
                listener.onAdFailedToLoad(adapter.internalErrorMsg)
            }
            // String templates print a null list as "null" and an empty one as "[]". The SSP
            // exception report is sent even when another attempt has already loaded.
            val param = "banner?p0=$campaigns&p1=$type"
            CrackleAdManager.reportSspException(param, "ssp=s${adapter.name}&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0")
            // Returning here skips tagging and queueing, so a failed result leaves no queue entry.
            return
        }

        // Adds the same underscore-and-milliseconds suffix as the banner path, and repeats it on
        // every success.
        resolvedAdTag.element = resolvedAdTag.element as String + "_" + System.currentTimeMillis()
        // The 320x50 size and the matching cpmResult are kept for any format other than the two
        // handled below.
        val relativeLayout = RelativeLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                adapter.dpToPx(context, 320f),
                adapter.dpToPx(context, 50f)
            ).apply {
                gravity = Gravity.CENTER
            }
        }
        val cpmResult = CrackleAd(bidPrice, 320, 50)

        val binder = CrackleNativeAdViewBinder.Builder(R.layout.b)
            .setHeadlineTextViewId(R.id.e)
            .setAdvertiserTextViewId(R.id.h)
            .setIconImageViewId(R.id.a)
            .setOptionsContentViewGroupId(R.id.f)
            .setCallToActionButtonId(R.id.d)
            .build()
        var pBinder = binder
        // Each branch replaces the container size, the size reported in cpmResult and the binder
        // together, so the queued ad describes the view it carries. For example, LargeBannerFormat
        // changes only the height to 100 and keeps the width at 320.
        when (adFormat) {
            is AdFormat.LargeBannerFormat -> {
                val params = FrameLayout.LayoutParams(
                    adapter.dpToPx(context, 320f),
                    adapter.dpToPx(context, 100f)
                ).apply {
                    gravity = Gravity.CENTER
                }
                relativeLayout.layoutParams = params
                cpmResult.height = 100

                pBinder = CrackleNativeAdViewBinder.Builder(R.layout.c)
                    .setHeadlineTextViewId(R.id.e)
                    .setBodyTextViewId(R.id.c)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setStarRatingContentViewGroupId(R.id.g)
                    .setOptionsContentViewGroupId(R.id.f)
                    .setCallToActionButtonId(R.id.d)
                    .build()
            }

            AdFormat.RectangleBannerFormat -> {
                val params = FrameLayout.LayoutParams(
                    adapter.dpToPx(context, 300f),
                    adapter.dpToPx(context, 250f)
                ).apply {
                    gravity = Gravity.CENTER
                }
                relativeLayout.layoutParams = params
                cpmResult.width = 300
                cpmResult.height = 250

                pBinder = CrackleNativeAdViewBinder.Builder(R.layout.d)
                    .setHeadlineTextViewId(R.id.e)
                    .setBodyTextViewId(R.id.c)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setMediaContentViewGroupId(R.id.b)
                    .setStarRatingContentViewGroupId(R.id.g)
                    .setOptionsContentViewGroupId(R.id.f)
                    .setCallToActionButtonId(R.id.d)
                    .build()
            }

            else -> {}
        }
        relativeLayout.removeAllViews()
        // Only campaigns[0] is shown, even when more are returned. It is converted with the
        // handler and then inflated through the binder chosen above.
        relativeLayout.addView(
            adapter.showNativeAd(
                context,
                adapter.convertToCrackleNativeAd(campaigns[0], nativeHandler, context),
                pBinder
            )
        )
        // The handler is queued next to the container in the same list, and a timeoutSec of zero
        // or less falls back to 55.
        CrackleAdManager.addAdToQueue(context.applicationContext, adapter.name, adFormat,
            listOf(relativeLayout, nativeHandler), timeoutSec.takeIf { it > 0 } ?: 55, adTag, cpmResult,
            resolvedAdTag.element as String)
        // Reports the bid divided by 1000, so 1.5 becomes 0.0015, on every success. compareAndSet
        // lets only the first success call onAdLoaded.
        onPaidEvent(bidPrice / 1000.0)
        if (isLoadedCalled.compareAndSet(false, true)) {
            listener.onAdLoaded(bidPrice)
        }
    }

}
