/*
 * Adapts Google Mobile Ads load and event callbacks to the Crackle SDK's listeners and ad queue,
 * using the source name "14". The load callbacks for app-open, rewarded and interstitial ads log
 * the response info, queue the loaded ad with its price and priority, route paid events to ratio
 * reporting, and notify the listener. A group of requests shares a remaining counter and a loaded
 * flag. The first success is announced once, and a failure is announced only when the last
 * outstanding request fails with nothing loaded. The view listeners forward clicks, impressions
 * and failures, and some of them clear queued impression ads keyed by a shared holder string. A
 * media view subclass reports touches and re-measures itself after each layout request.
 */
package tech.jalvalor.s14

import android.content.Context
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import ads.loader.ResponseInfoLogger
import ads.loader.RatioHelper
import app.functions.ImpressionCallback
import app.functions.PaidEventCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class ZZS14 {
    /**
     * Passed as the source name to CrackleAdManager.addAdToQueue by every load callback below.
     */
    val name get() = "14"


    /**
     * AppOpen ad listener class
     */
    class AppOpenLoadCallback(
        private val context: Context,
        private val price: Double,
        private val adManager: ZZS14,
        private val priority: Int,
        private val placement: String,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val paidEventCallback: PaidEventCallback,
        private val remaining: AtomicInteger
    ) : AppOpenAd.AppOpenAdLoadCallback() {

        /**
         * The loaded ad is queued even when another request in the group already succeeded. Only
         * the listener notification is limited to one.
         */
        override fun onAdLoaded(ad: AppOpenAd) {
            val info = ad.responseInfo.toString()
            // The response info string is handed to the manager before the ad is queued.
            CrackleAdManager.processGamInteraction(context, info)
            val crackleAd = CrackleAd(price, 0, 0)
            // A priority of zero or less falls back to 230. For example, priority 0 or -5 queues
            // at 230, while 150 queues at 150.
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adManager.name,
                AdFormat.AO,
                ad,
                if (priority > 0) priority else 230,
                placement,
                crackleAd, ""
            )
            // AdValue reports revenue in micros of a currency unit, so 1,000,000 is passed with
            // it. A paid event of 2,500,000 micros pairs with 1,000,000, which is 2.5 units.
            ad.setOnPaidEventListener { adValue ->
                RatioHelper.reportRatio(
                    adValue.valueMicros,
                    1000000,
                    paidEventCallback
                )
            }
            // compareAndSet lets only the first success across requests sharing this flag call
            // onAdLoaded. Later successes are still queued above but stay silent.
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }

        /**
         * Successes never decrement remaining, so the counter only reaches zero through failures.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { responseInfo ->
                ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
            }


            // For example, with remaining at 3 and no success, the third failure brings it to 0
            // and reports that last error's code and message. If any request loaded first, the
            // final failure stays silent.
            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }


    /**
     * Rewarded ad listener class
     */
    class RewardedLoadCallback(
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adManager: ZZS14,
        private val priority: Int,
        private val placement: String,
        private val paidEventCallback: PaidEventCallback
    ) : RewardedAdLoadCallback() {

        /**
         * Same flow as the app-open callback, but the ad is queued under
         * AdFormat.InterstitialFormat2.
         */
        override fun onAdLoaded(ad: RewardedAd) {
            val info = ad.responseInfo.toString()
            CrackleAdManager.processGamInteraction(context, info)
            val crackleAd = CrackleAd(price, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adManager.name,
                AdFormat.InterstitialFormat2,
                ad,
                if (priority > 0) priority else 230,
                placement,
                crackleAd, ""
            )
            ad.setOnPaidEventListener { adValue ->
                RatioHelper.reportRatio(
                    adValue.valueMicros,
                    1000000,
                    paidEventCallback
                )
            }
            // This flag is shared with the sibling requests, so one rewarded success suppresses
            // both the later load notifications and the final failure report.
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { responseInfo ->
                ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
            }
            // The failure is reported only by the request whose decrement hits zero, and only if
            // nothing loaded.
            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }


    /**
     * Interstitial ad listener class
     */
    class AdManagerInterstitialLoadCallback(
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adManager: ZZS14,
        private val priority: Int,
        private val placement: String,
        private val paidEventCallback: PaidEventCallback
    ) :
        AdManagerInterstitialAdLoadCallback() {

        /**
         * Same flow as the other load callbacks, with the ad queued under
         * AdFormat.InterstitialFormat.
         */
        override fun onAdLoaded(p0: AdManagerInterstitialAd) {
            val info = p0.responseInfo.toString()
            CrackleAdManager.processGamInteraction(context, info)
            val crackleAd = CrackleAd(price, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adManager.name,
                AdFormat.InterstitialFormat,
                p0,
                if (priority > 0) priority else 230,
                placement,
                crackleAd, ""
            )
            p0.setOnPaidEventListener { adValue ->
                RatioHelper.reportRatio(
                    adValue.valueMicros,
                    1000000,
                    paidEventCallback
                )
            }
            // Only the winner of the shared flag notifies the listener.
            if (loaded.compareAndSet(false, true)) {

                listener.onAdLoaded(price)
            }
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { responseInfo ->
                ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
            }


            // The error reported is the one from whichever failure happens to arrive last.
            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }

    /**
     * Single ad listener class
     */
    class SingleAdViewListener(
        private val listener: CrackleAdViewAdListener,
        private val context: Context,
        private val adHolder: Ref.ObjectRef<String>,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {

        /**
         * adHolder.element is read when the impression fires, not when the listener is built, so
         * the holder can be filled in later.
         */
        override fun onAdImpression() {
            CrackleAdManager.removeImpressionAds(adHolder.element)
            impressionCallback.invoke()
        }

        /**
         * Clicks go straight to the listener with no counting.
         */
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        /**
         * Unlike the counting listeners, this one reports every load failure at once, with no
         * shared counter or loaded check.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { responseInfo ->
                ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
            }
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    /**
     * Counting ad listener class
     */
    class CountingAdListener(
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {

        /**
         * Impressions only invoke the callback here. No queued impression ads are removed, unlike
         * the holder-based listeners.
         */
        override fun onAdImpression() {
            impressionCallback.invoke()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        /**
         * onAdLoaded is not overridden, so this listener only reads the loaded flag. Some other
         * code must set it to suppress the failure.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { responseInfo ->
                ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
            }
            // When remaining reaches 0 without a load, the listener gets the last error.
            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }


    class MeasuredMediaView(context: Context) : MediaView(context) {

        override fun dispatchTouchEvent(me: MotionEvent?): Boolean {
            // Each touch is reported to DetectTouchUtils under the "com.google.ads" tag before
            // normal dispatch, so the view still receives it.
            DetectTouchUtils.viewOnTouch("com.google.ads", this, me)
            return super.dispatchTouchEvent(me)
        }

        /**
         * Each layout request also posts a re-measure. This runs after the current pass and
         * applies the view's own current size as exact specs.
         */
        override fun requestLayout() {
            super.requestLayout()
            // post defers the call to the view's message queue, so width and height reflect the
            // layout that just ran.
            post { measureAndLayout(this) }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Attaching to a window triggers a layout request, which in turn schedules
            // measureAndLayout.
            requestLayout()
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            if (1 == 0) {
                setMeasuredDimension(0, 0)
                return
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        }
        companion object{
            /**
             * Width, height and position are reused unchanged. A view that has not been laid out
             * yet (width 0) is measured as 0 by 0.
             */
            private fun measureAndLayout(view: MeasuredMediaView) {
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(view.height, View.MeasureSpec.EXACTLY)
                )
                // Layout uses the view's current bounds, so its position does not move.
                view.layout(view.left, view.top, view.right, view.bottom)
            }
        }

    }

    /**
     * Counting Ad listener with callback
     */
    class CountingAdListenerWithCallback(
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {

        /**
         * Only the impression callback runs. There is no holder, so nothing is removed from the
         * manager.
         */
        override fun onAdImpression() {
            impressionCallback.invoke()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        /**
         * Failure handling matches CountingAdListener: log the response info, then report only on
         * the last failure with no load.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { responseInfo ->
                ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
            }

            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }

    class AdViewTrackingListener(
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdViewAdListener,
        private val context: Context,
        private val adHolder: Ref.ObjectRef<String>,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {

        /**
         * The holder's current element is cleared from the manager's impression ads before the
         * callback runs.
         */
        override fun onAdImpression() {
            CrackleAdManager.removeImpressionAds(adHolder.element)
            impressionCallback.invoke()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        /**
         * Shares its counter and flag with sibling requests. Only the failure that brings
         * remaining to zero, with nothing loaded, reaches the view listener.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { responseInfo ->
                ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
            }

            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }

    /**
     * Counting Ad listener with callback
     */
    class AdViewCountingListener(
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdViewAdListener,
        private val context: Context,
        private val adHolder: Ref.ObjectRef<String>,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {

        /**
         * Same impression handling as AdViewTrackingListener: the ads keyed by the holder string
         * are removed, then the callback fires.
         */
        override fun onAdImpression() {
            CrackleAdManager.removeImpressionAds(adHolder.element)
            impressionCallback.invoke()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        /**
         * Response info is logged only when the error carries it. The counter is decremented on
         * every failure either way.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { responseInfo ->
                ResponseInfoLogger.logResponseInfo(responseInfo, "toString(...)", CrackleAdManager, context)
            }

            // For example, with two requests sharing remaining at 2, the first failure leaves 1
            // and is silent. The second reaches 0 and reports, unless the flag was set.
            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }
}
