/*
 * Handles banner load callbacks from the ad SDK. On success it wraps the banner view in a centered
 * frame sized from bannerSize and queues that frame with CrackleAdManager under a
 * timestamp-suffixed tag. It then reports the price and signals the load once. On failure it
 * releases the view, and it reports failure only after the shared attempt counter drains with no
 * success. An impression removes the queued entry by the same suffixed tag.
 */
package tech.jalvalor.mintegral

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.s5.ZZS12

internal class BannerLoadListener(
    private val bannerView: MBBannerView,
    private val failedCount: AtomicInteger,
    private val isLoadedCalled: AtomicBoolean,
    private val listener: CrackleAdViewAdListener,
    private val resolvedAdTag: Ref.ObjectRef<String>,
    private val context: Context,
    private val bidPrice: Double,
    private val bannerSize: BannerSize,
    private val adapter: ZZS12,
    private val adFormat: AdFormat,
    private val timeoutSec: Int,
    private val adTag: String,
    private val onPaidEvent: (Double) -> Unit,
    private val onImpression: () -> Unit,
) : BannerAdListener {
    override fun onLoadSuccessed(ids: MBridgeIds?) {
        // Appends an underscore and the current time in milliseconds, so "top" becomes
        // "top_<millis>". The queue entry and onLogImpression both read this value, and each
        // further success on the same ref appends another suffix.
        resolvedAdTag.element = resolvedAdTag.element as String + "_" + System.currentTimeMillis()
        // Detach the banner from any previous container before wrapping it
        if (bannerView.parent != null) {
            (bannerView.parent as? ViewGroup)?.let {
                // A View can have only one parent, and addView below would throw if the banner
                // were still attached, so the old parent is emptied first.
                it.removeAllViews()
            }
        }
        val relativeLayout = FrameLayout(context).apply {
            // The frame and the banner get the same dp size converted to pixels, so the wrapper
            // adds no margin.
            layoutParams = FrameLayout.LayoutParams(
                adapter.dpToPx(context, bannerSize.width.toFloat()),
                adapter.dpToPx(context, bannerSize.height.toFloat()),
                Gravity.CENTER
            )
            removeAllViews()
        }
        val view = bannerView.apply {
            layoutParams = ViewGroup.LayoutParams(
                adapter.dpToPx(context, bannerSize.width.toFloat()),
                adapter.dpToPx(context, bannerSize.height.toFloat())
            )
        }
        relativeLayout.addView(view)
        val cpmResult = CrackleAd(bidPrice, bannerSize.width, bannerSize.height)
        // The frame is queued rather than the banner itself, and a timeoutSec of zero or less
        // falls back to 55.
        CrackleAdManager.addAdToQueue(context.applicationContext, adapter.name, adFormat,
            listOf(relativeLayout), timeoutSec.takeIf { it > 0 } ?: 55, adTag, cpmResult,
            resolvedAdTag.element as String)
        // Reports the bid divided by 1000, so 2.0 becomes 0.002. This runs on every success, while
        // onAdLoaded fires only for the first.
        onPaidEvent(bidPrice / 1000.0)
        if (isLoadedCalled.compareAndSet(false, true)) {
            listener.onAdLoaded(bidPrice)
        }
    }

    override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
        bannerView.release()
        // Only the decrement that lands exactly on zero reports, and only if no attempt sharing
        // the flag has loaded. Later failures push the counter below zero and stay silent.
        if (failedCount.decrementAndGet() == 0 && !isLoadedCalled.get()) {
            // Uses error code 0, and a null message becomes an empty string.
            listener.onAdFailedToLoad(AdsError(0, message.orEmpty()))
        }
    }

    override fun onLogImpression(ids: MBridgeIds?) {
        CrackleAdManager.removeImpressionAds(resolvedAdTag.element as String)
        onImpression.invoke()
    }

    override fun onClick(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    /**
     * Full-screen, close and leave-app events are accepted and ignored.
     */
    override fun showFullScreen(ids: MBridgeIds?) {

    }

    override fun closeFullScreen(ids: MBridgeIds?) {

    }

    override fun onCloseBanner(ids: MBridgeIds?) {

    }

    override fun onLeaveApp(ids: MBridgeIds?) {

    }
}
