package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Keep

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref
import kotlin.math.ceil

import app.functions.ImpressionCallback
import app.functions.PaidEventCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdBidListener
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.ads2.*

/**
 * Crackle Ad Manager Adapter
 */
@Keep
class ZZS3 : SSP {

    /**
     * Get the name of this SSP
     *
     * @return the name of this SSP
     */
    override val name = "3"

    // Sent as the av value in every exception report, next to the fixed core value and the sv
    // value read from the running SDK.
    override val adapterVersion = "1.2.4.0"

    // Holds the shared adapter and the load and result helpers. The helpers keep no state of their
    // own: the adapter, the shared flags, the counter and the tag holder are all passed in as
    // arguments on every call.
    @Keep
    companion object {
        /**
         * Keeps the generated getter through code shrinking. Every caller that uses it gets this
         * same ZZS3 object, which keeps no fields per request.
         */
        @get:Keep
        val instance = ZZS3()

        /**
         * Handles a banner view from the unified loader. It stamps the tag, frees the view from
         * any old parent, queues the view under the first requested format and reports the load.
         * It calls onAdLoaded without an isLoaded check because loadUnified starts only one loader
         * for the request.
         */
        private fun onUnifiedManagerViewLoaded(
            adHolder: Ref.ObjectRef<String>,
            bidPrice: Double,
            context: Context,
            adapter: ZZS3,
            list: List<AdFormat>,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            crackleAdViewAdListener: CrackleAdViewAdListener,
            paidEventCallback: PaidEventCallback,
            adManagerAdView: AdManagerAdView
        ) {
            // Adds an underscore and the current millisecond clock to the shared tag, so a tag abc
            // becomes abc_ followed by that clock value. The listener built with the same holder
            // sees the stamped value.
            adHolder.element = adHolder.element + "_" + System.currentTimeMillis()
            adManagerAdView.responseInfo?.let {
                CrackleAdManager.logResponseInfo(context, it.toString())
            }
            // A view can have only one parent, so detaching it lets whoever takes it from the
            // queue add it elsewhere. This call removes all children of that parent, not only this
            // view.
            if (adManagerAdView.parent != null) {
                (adManagerAdView.parent as? ViewGroup)?.removeAllViews()
            }
            // Width and height come from the size the server returned, and each falls back to a
            // fixed AdSize constant when that size is null.
            val crackleAd = CrackleAd(
                bidPrice,
                adManagerAdView.adSize?.width ?: AdSize.BANNER.width,
                adManagerAdView.adSize?.height ?: AdSize.MEDIUM_RECTANGLE.height,
            )
            // An expiry of zero or less falls back to 55, so 0 and -5 both become 55 while 30
            // stays 30. The single view is queued under list[0] with the stamped tag.
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                list[0],
                listOf(adManagerAdView),
                if (adExpiryTime > 0) adExpiryTime else 55,
                crackleAdUnitId,
                crackleAd,
                adHolder.element
            )
            adManagerAdView.setOnPaidEventListener { adValue ->
                // revenue is reported in currency units, not micros
                paidEventCallback.invoke(adValue.valueMicros / 1000000.0)
            }
            // Reported after queuing, so the ad is already in CrackleAdManager when the listener
            // hears of it.
            crackleAdViewAdListener.onAdLoaded(bidPrice)
        }

        /**
         * Loads a native ad from an FSN add-on unit in competition with loadAppOpen's AppOpenAd
         * load. Both share isLoaded and loadedCounter, and failures go to
         * AppOpenNativeLoadListener, which receives the same counter and flag.
         */
        private fun runAppOpenNativeLoad(
            context: Context,
            adUnitId: String,
            adapter: ZZS3,
            bidPrice: Double,
            extra: Bundle,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            isLoaded: AtomicBoolean,
            crackleAdListener: CrackleAdListener,
            paidEventCallback: PaidEventCallback,
            loadedCounter: AtomicInteger,
            impressionCallback: ImpressionCallback
        ) {
            // Uses the same bid price and extras as the primary load, so both requests carry the
            // same ct targeting and the same content URL, request agent and publisher id.
            AdLoader.Builder(context, adUnitId)
                .forNativeAd {
                    // Runs for each native ad this loader delivers and queues it as an app-open
                    // ad.
                    onAppOpenNativeLoaded(
                        bidPrice,
                        context,
                        adapter,
                        adExpiryTime,
                        crackleAdUnitId,
                        isLoaded,
                        crackleAdListener,
                        paidEventCallback,
                        it
                    )
                }
                .withAdListener(
                    AppOpenNativeLoadListener(
                        loadedCounter,
                        isLoaded,
                        crackleAdListener,
                        context,
                        impressionCallback
                    )
                )
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(
                    adapter.getAdManagerAdRequest(bidPrice, extra)
                )
        }

        /**
         * Starts the banner load for one request. A primary loader accepts either a native ad or
         * an AdManagerAdView in the sizes of every requested format, and an optional second loader
         * on the FSN add-on unit accepts only native ads. Both loaders share the tag holder,
         * isLoaded and loadedCounter, so the first ad to arrive calls onAdLoaded and the counter
         * decides when failure is final.
         */
        private fun runBannerLoad(
            format: Map<AdFormat, String>,
            adFormatList: List<AdFormat>,
            adapter: ZZS3,
            bidPrice: Double,
            extra: Bundle,
            tag: String,
            context: Context,
            adUnitId: String,
            crackleAdViewAdListener: CrackleAdViewAdListener,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            paidEventCallback: PaidEventCallback,
            impressionCallback: ImpressionCallback
        ) {
            // Covers the building and starting of both loaders; any throw leads to a single
            // onAdFailedToLoad below.
            try {
                // The first handler to switch this from false to true reports onAdLoaded. Ads that
                // arrive later are still queued but raise no second callback.
                val isLoaded = AtomicBoolean(false)
                // One count for the primary request plus one for an FSN entry with a non-empty unit
                // id, the only entry that starts a second loader.
                val loadedCounter = AtomicInteger(if (format[AdFormat.FSN]?.isNotEmpty() == true) 2 else 1)
                // Only the first format picks the request. For B, LB and AB its p value becomes
                // the collapsible extra, and every other first format gets a request without one.
                val request = when (val f = adFormatList[0]) {
                    is AdFormat.B -> adapter.getAdManagerAdRequest(bidPrice, extra, f.p)
                    is AdFormat.LB -> adapter.getAdManagerAdRequest(bidPrice, extra, f.p)
                    is AdFormat.AB -> adapter.getAdManagerAdRequest(bidPrice, extra, f.p)
                    else -> adapter.getAdManagerAdRequest(bidPrice, extra)
                }
                // A mutable box is used because the tag is rewritten inside loader callbacks that
                // run later, and the listeners built now must see those rewrites. Both loaders
                // stamp the same holder, so two deliveries add two suffixes.
                val holder = Ref.ObjectRef<String>()
                holder.element = tag
                // One loader serves both outcomes: the server may answer with a native ad, which
                // goes to the fallback handler, or with a banner view, which goes to
                // onBannerAdManagerViewLoaded.
                AdLoader.Builder(context, adUnitId)
                    .forNativeAd { nativeAd ->
                        onBannerFallbackNativeLoaded(
                            holder,
                            context,
                            bidPrice,
                            adFormatList,
                            adapter,
                            adExpiryTime,
                            crackleAdUnitId,
                            isLoaded,
                            crackleAdViewAdListener,
                            paidEventCallback,
                            nativeAd
                        )
                    }
                    .forAdManagerAdView(
                        { adManagerAdView ->
                            onBannerAdManagerViewLoaded(
                                holder,
                                bidPrice,
                                context,
                                adapter,
                                adFormatList,
                                adExpiryTime,
                                crackleAdUnitId,
                                isLoaded,
                                crackleAdViewAdListener,
                                paidEventCallback,
                                adManagerAdView
                            )
                        }, *adFormatList.flatMap {
                            // The sizes of all formats are joined into one list. A list holding
                            // just LB gives four sizes, and two formats can put the same size,
                            // such as AdSize.BANNER, in twice.
                            adapter.toAdManagerAdSize(
                                it,
                                context
                            )
                        }.toTypedArray()
                    )
                    .withAdListener(
                        AdViewListener(
                            loadedCounter,
                            isLoaded,
                            crackleAdViewAdListener,
                            context,
                            holder,
                            impressionCallback
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                    .loadAd(request)

                // Only the FSN entry is read from the add-on map here. Any other entries do not
                // start a loader and do not add to the counter.
                val b: String? = format[AdFormat.FSN]
                // An absent or empty FSN unit id starts no second loader, matching the count of 1
                // set above.
                if (b != null && b.isNotEmpty()) {
                    // This loader delivers only native ads, which get the same fallback handling
                    // as a native answer from the primary loader, but its failures go to
                    // AdViewBannerListener.
                    AdLoader.Builder(context, b)
                        .forNativeAd {
                            onBannerFallbackNativeLoaded(
                                holder,
                                context,
                                bidPrice,
                                adFormatList,
                                adapter,
                                adExpiryTime,
                                crackleAdUnitId,
                                isLoaded,
                                crackleAdViewAdListener,
                                paidEventCallback,
                                it
                            )
                        }
                        .withAdListener(
                            AdViewBannerListener(
                                loadedCounter,
                                isLoaded,
                                crackleAdViewAdListener,
                                context,
                                holder,
                                impressionCallback
                            )
                        )
                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                        .build()
                        .loadAd(
                            adapter.getAdManagerAdRequest(bidPrice, extra)
                        )
                }
            } catch (t: Throwable) {
                // A throw after the primary loadAd call has started leaves that load running, so
                // its ad may still arrive after the failure below has been reported.
                val error = t.stackTraceToString()
                CrackleAdManager.reportSspException(
                    error,
                    "ssp=s" + adapter.name + "&core=1.2.4&sv=" + adapter.sdkVersion + "&av=" + adapter.adapterVersion,
                )
                // internalErrorMsg builds a new AdsError with code -1 on each read.
                crackleAdViewAdListener.onAdFailedToLoad(adapter.internalErrorMsg)
            }
        }

        /**
         * Loads a native ad from an FSN add-on unit in competition with loadInterstitial's
         * AdManagerInterstitialAd load. Failures go to FullScreenAdListener, which shares the
         * counter and flag with the primary load callback.
         */
        private fun runInterstitialNativeLoad(
            context: Context,
            adUnitId: String,
            adapter: ZZS3,
            bidPrice: Double,
            extra: Bundle,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            isLoaded: AtomicBoolean,
            crackleAdListener: CrackleAdListener,
            paidEventCallback: PaidEventCallback,
            loadedCounter: AtomicInteger,
            impressionCallback: ImpressionCallback
        ) {
            AdLoader.Builder(context, adUnitId)
                .forNativeAd {
                    onInterstitialNativeLoaded(
                        bidPrice,
                        context,
                        adapter,
                        adExpiryTime,
                        crackleAdUnitId,
                        isLoaded,
                        crackleAdListener,
                        paidEventCallback,
                        it
                    )
                }
                .withAdListener(
                    FullScreenAdListener(
                        loadedCounter,
                        isLoaded,
                        crackleAdListener,
                        context,
                        impressionCallback
                    )
                )
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(
                    adapter.getAdManagerAdRequest(bidPrice, extra)
                )
        }

        /**
         * Loads a native ad from an FSN add-on unit in competition with loadRewarded's other
         * loads. Failures go to ImpressionAdListener, which shares that request's counter and
         * flag.
         */
        private fun runRewardedNativeLoad(
            context: Context,
            adUnitId: String,
            adapter: ZZS3,
            bidPrice: Double,
            extra: Bundle,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            isLoaded: AtomicBoolean,
            crackleAdListener: CrackleAdListener,
            paidEventCallback: PaidEventCallback,
            loadedCounter: AtomicInteger,
            impressionCallback: ImpressionCallback
        ) {
            AdLoader.Builder(context, adUnitId)
                .forNativeAd {
                    onRewardedNativeLoaded(
                        bidPrice,
                        context,
                        adapter,
                        adExpiryTime,
                        crackleAdUnitId,
                        isLoaded,
                        crackleAdListener,
                        paidEventCallback,
                        it
                    )
                }
                .withAdListener(
                    ImpressionAdListener(
                        loadedCounter,
                        isLoaded,
                        crackleAdListener,
                        context,
                        impressionCallback
                    )
                )
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(
                    adapter.getAdManagerAdRequest(bidPrice, extra)
                )
        }

        /**
         * Loads a native ad from an FSN add-on unit in competition with loadRewardedInterstitial's
         * other loads. Failures go to ImpressionAdListenerRi, which shares that request's counter
         * and flag.
         */
        private fun runRewardedInterstitialNativeLoad(
            context: Context,
            adUnitId: String,
            adapter: ZZS3,
            bidPrice: Double,
            extra: Bundle,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            isLoaded: AtomicBoolean,
            crackleAdListener: CrackleAdListener,
            paidEventCallback: PaidEventCallback,
            loadedCounter: AtomicInteger,
            impressionCallback: ImpressionCallback
        ) {
            AdLoader.Builder(context, adUnitId)
                .forNativeAd {
                    onRewardedInterstitialNativeLoaded(
                        bidPrice,
                        context,
                        adapter,
                        adExpiryTime,
                        crackleAdUnitId,
                        isLoaded,
                        crackleAdListener,
                        paidEventCallback,
                        it
                    )
                }
                .withAdListener(
                    ImpressionAdListenerRi(
                        loadedCounter,
                        isLoaded,
                        crackleAdListener,
                        context,
                        impressionCallback
                    )
                )
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(
                    adapter.getAdManagerAdRequest(bidPrice, extra)
                )
        }

        /**
         * Handles a native ad that answered an app-open request. It queues the converted ad under
         * AdFormat.AO, forwards paid events, and reports onAdLoaded only if no competing load has
         * reported first.
         */
        private fun onAppOpenNativeLoaded(
            bidPrice: Double,
            context: Context,
            adapter: ZZS3,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            isLoaded: AtomicBoolean,
            crackleAdListener: CrackleAdListener,
            paidEventCallback: PaidEventCallback,
            it: NativeAd
        ) {
            // The response info is logged before queuing, only when the SDK supplies it.
            it.responseInfo?.let { info ->
                CrackleAdManager.logResponseInfo(context, info.toString())
            }
            // Full-screen native ads are queued with width and height 0, unlike banners, which
            // carry their slot size.
            val crackleAd = CrackleAd(bidPrice, 0, 0)
            // Queued with an empty tag, because the full-screen load paths keep no request tag.
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.AO,
                adapter.convertToCrackleNativeAd(it, context),
                if (adExpiryTime > 0) adExpiryTime else 55,
                crackleAdUnitId,
                crackleAd,
                ""
            )
            // valueMicros is in millionths of a currency unit, so 1,500,000 micros reaches
            // paidEventCallback as 1.5.
            it.setOnPaidEventListener { adValue ->
                paidEventCallback.invoke(adValue.valueMicros / 1000000.0)
            }
            // Only one of the competing loads can win this compare-and-set. A native ad that
            // arrives after the primary has loaded is queued but stays silent.
            if (isLoaded.compareAndSet(false, true))
                crackleAdListener.onAdLoaded(bidPrice)
        }

        /**
         * Same flow as the app-open native handler, but the ad is queued under AdFormat.I, so it
         * counts as an interstitial.
         */
        private fun onInterstitialNativeLoaded(
            bidPrice: Double,
            context: Context,
            adapter: ZZS3,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            isLoaded: AtomicBoolean,
            crackleAdListener: CrackleAdListener,
            paidEventCallback: PaidEventCallback,
            it: NativeAd
        ) {
            it.responseInfo?.let { info ->
                CrackleAdManager.logResponseInfo(context, info.toString())
            }
            val crackleAd = CrackleAd(bidPrice, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.I,
                adapter.convertToCrackleNativeAd(it, context),
                if (adExpiryTime > 0) adExpiryTime else 55,
                crackleAdUnitId,
                crackleAd,
                ""
            )
            it.setOnPaidEventListener { adValue ->
                paidEventCallback.invoke(adValue.valueMicros / 1000000.0)
            }
            if (isLoaded.compareAndSet(false, true))
                crackleAdListener.onAdLoaded(bidPrice)
        }

        /**
         * Same flow as the app-open native handler, but the ad is queued under AdFormat.R, so it
         * counts as a rewarded ad.
         */
        private fun onRewardedNativeLoaded(
            bidPrice: Double,
            context: Context,
            adapter: ZZS3,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            isLoaded: AtomicBoolean,
            crackleAdListener: CrackleAdListener,
            paidEventCallback: PaidEventCallback,
            it: NativeAd
        ) {
            it.responseInfo?.let { info ->
                CrackleAdManager.logResponseInfo(context, info.toString())
            }
            val crackleAd = CrackleAd(bidPrice, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.R,
                adapter.convertToCrackleNativeAd(it, context),
                if (adExpiryTime > 0) adExpiryTime else 55,
                crackleAdUnitId,
                crackleAd,
                ""
            )
            it.setOnPaidEventListener { adValue ->
                paidEventCallback.invoke(adValue.valueMicros / 1000000.0)
            }
            if (isLoaded.compareAndSet(false, true))
                crackleAdListener.onAdLoaded(bidPrice)
        }

        /**
         * Same flow as the app-open native handler, but the ad is queued under AdFormat.RI, so it
         * counts as a rewarded interstitial.
         */
        private fun onRewardedInterstitialNativeLoaded(
            bidPrice: Double,
            context: Context,
            adapter: ZZS3,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            isLoaded: AtomicBoolean,
            crackleAdListener: CrackleAdListener,
            paidEventCallback: PaidEventCallback,
            it: NativeAd
        ) {
            it.responseInfo?.let { info ->
                CrackleAdManager.logResponseInfo(context, info.toString())
            }
            val crackleAd = CrackleAd(bidPrice, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.RI,
                adapter.convertToCrackleNativeAd(it, context),
                if (adExpiryTime > 0) adExpiryTime else 55,
                crackleAdUnitId,
                crackleAd,
                ""
            )
            it.setOnPaidEventListener { adValue ->
                paidEventCallback.invoke(adValue.valueMicros / 1000000.0)
            }
            if (isLoaded.compareAndSet(false, true))
                crackleAdListener.onAdLoaded(bidPrice)
        }

        /**
         * Turns a native ad that answered a banner request into a banner-sized view. It picks a
         * size and binder from the first requested format, renders the ad through showNativeAd
         * into a centered RelativeLayout, and queues that container under the first format with
         * the stamped tag.
         */
        private fun onBannerFallbackNativeLoaded(
            adHolder: Ref.ObjectRef<String>,
            context: Context,
            bidPrice: Double,
            adFormat: List<AdFormat>,
            adapter: ZZS3,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            isLoaded: AtomicBoolean,
            crackleAdViewAdListener: CrackleAdViewAdListener,
            paidEventCallback: PaidEventCallback,
            it: NativeAd
        ) {
            // Stamped the same way as the banner-view path, so the queued ad and its listener see
            // matching tags whichever kind of ad arrives.
            adHolder.element = adHolder.element + "_" + System.currentTimeMillis()
            val container = RelativeLayout(context)

            // The layout size is in pixels, but the CrackleAd below keeps dp values. At density
            // 2.75, 50 dp becomes 138 px while crackleAd.height stays 50.
            var params = FrameLayout.LayoutParams(
                adapter.dpToPx(context, 320f),
                adapter.dpToPx(context, 50f)
            )
            params.gravity = Gravity.CENTER
            container.layoutParams = params
            val crackleAd = CrackleAd(
                bidPrice,
                320,
                50,
            )
            // The default binder for layout b has no body, media or star-rating id, so
            // showNativeAd skips those assets for formats other than LB and RB.
            var binder: CrackleNativeAdViewBinder =
                CrackleNativeAdViewBinder.Builder(R.layout.b)
                    .setHeadlineTextViewId(R.id.e)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setOptionsContentViewGroupId(R.id.f)
                    .setCallToActionButtonId(R.id.d)
                    .build()
            val f = adFormat[0]
            // LB doubles the height to 320 by 100 dp and switches to layout c, which adds body
            // text and star rating.
            if (f is AdFormat.LB) {
                params = FrameLayout.LayoutParams(
                    adapter.dpToPx(context, 320f),
                    adapter.dpToPx(context, 100f)
                )
                params.gravity = Gravity.CENTER
                container.layoutParams = params
                crackleAd.height = 100
                binder =
                    CrackleNativeAdViewBinder.Builder(R.layout.c)
                        .setHeadlineTextViewId(R.id.e)
                        .setBodyTextViewId(R.id.c)
                        .setAdvertiserTextViewId(R.id.h)
                        .setIconImageViewId(R.id.a)
                        .setStarRatingContentViewGroupId(R.id.g)
                        .setOptionsContentViewGroupId(R.id.f)
                        .setCallToActionButtonId(R.id.d)
                        .build()
            } else if (f == AdFormat.RB) {
                // RB uses a 300 by 250 dp slot and layout d, the only binder here with a media
                // group, so video or image media is shown only for this format.
                params = FrameLayout.LayoutParams(
                    adapter.dpToPx(context, 300f),
                    adapter.dpToPx(context, 250f)
                )
                params.gravity = Gravity.CENTER
                container.layoutParams = params
                crackleAd.width = 300
                crackleAd.height = 250
                binder =
                    CrackleNativeAdViewBinder.Builder(R.layout.d)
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
            // The container was just created, so it holds nothing when the rendered ad view is
            // added as its only child.
            container.removeAllViews()
            // showNativeAd returns an empty FrameLayout if rendering fails, so the container
            // always gets a child even when the ad could not be drawn.
            container.addView(
                adapter.showNativeAd(
                    context,
                    adapter.convertToCrackleNativeAd(it, context),
                    binder
                )
            )
            it.responseInfo?.let { info ->
                CrackleAdManager.logResponseInfo(context, info.toString())
            }
            // The container, not the NativeAdView, is what goes into the queue, so the sizing and
            // centering set above travel with it.
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                adFormat[0],
                listOf(container),
                if (adExpiryTime > 0) adExpiryTime else 55,
                crackleAdUnitId,
                crackleAd,
                adHolder.element
            )
            it.setOnPaidEventListener { adValue ->
                paidEventCallback.invoke(adValue.valueMicros / 1000000.0)
            }
            // The queuing and paid-event setup above happen even when this handler loses the race;
            // only the load callback is skipped.
            if (isLoaded.compareAndSet(false, true))
                crackleAdViewAdListener.onAdLoaded(bidPrice)
        }

        /**
         * Handles a banner view from the primary banner loader. It matches the unified view
         * handler, except that it runs under isLoaded, because the FSN loader may compete for the
         * same request.
         */
        private fun onBannerAdManagerViewLoaded(
            adHolder: Ref.ObjectRef<String>,
            bidPrice: Double,
            context: Context,
            adapter: ZZS3,
            list: List<AdFormat>,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            isLoaded: AtomicBoolean,
            crackleAdViewAdListener: CrackleAdViewAdListener,
            paidEventCallback: PaidEventCallback,
            adManagerAdView: AdManagerAdView
        ) {
            // Stamping happens before any other step, so even a view that loses the race leaves
            // its suffix on the shared tag.
            adHolder.element = adHolder.element + "_" + System.currentTimeMillis()
            if (adManagerAdView.parent != null) {
                (adManagerAdView.parent as? ViewGroup)?.removeAllViews()
            }
            val crackleAd = CrackleAd(
                bidPrice,
                adManagerAdView.adSize?.width ?: AdSize.BANNER.width,
                adManagerAdView.adSize?.height ?: AdSize.MEDIUM_RECTANGLE.height,
            )
            adManagerAdView.responseInfo?.let {
                CrackleAdManager.logResponseInfo(context, it.toString())
            }
            // The view is queued under the first requested format even when the server picked a
            // size that belongs to a later format in the list.
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                list[0],
                listOf(adManagerAdView),
                if (adExpiryTime > 0) adExpiryTime else 55,
                crackleAdUnitId,
                crackleAd,
                adHolder.element
            )
            adManagerAdView.setOnPaidEventListener { adValue ->
                paidEventCallback.invoke(adValue.valueMicros / 1000000.0)
            }
            if (isLoaded.compareAndSet(false, true))
                crackleAdViewAdListener.onAdLoaded(bidPrice)
        }

        /**
         * Handles the only ad a native-only request can deliver. The ad is always queued under
         * AdFormat.N, whatever format the caller used, and onAdLoaded is called without a guard
         * since one loader serves the request.
         */
        private fun runNativeLoadCallback(
            adHolder: Ref.ObjectRef<String>,
            bidPrice: Double,
            context: Context,
            adapter: ZZS3,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            crackleAdViewAdListener: CrackleAdViewAdListener,
            paidEventCallback: PaidEventCallback,
            adNativeAd: NativeAd
        ) {
            adHolder.element = adHolder.element + "_" + System.currentTimeMillis()
            adNativeAd.responseInfo?.let {
                CrackleAdManager.logResponseInfo(context, it.toString())
            }
            val crackleAd = CrackleAd(bidPrice, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.N,
                adapter.convertToCrackleNativeAd(adNativeAd, context),
                if (adExpiryTime > 0) adExpiryTime else 55,
                crackleAdUnitId,
                crackleAd,
                adHolder.element
            )
            adNativeAd.setOnPaidEventListener { adValue ->
                paidEventCallback.invoke(adValue.valueMicros / 1000000.0)
            }
            crackleAdViewAdListener.onAdLoaded(bidPrice)
        }

        /**
         * Handles a native ad from the unified loader. Unlike the native-only handler, it queues
         * the ad under the first requested format, so unified slots take back a native ad under
         * their own format.
         */
        private fun onUnifiedNativeLoaded(
            adHolder: Ref.ObjectRef<String>,
            bidPrice: Double,
            context: Context,
            adapter: ZZS3,
            list: List<AdFormat>,
            adExpiryTime: Int,
            crackleAdUnitId: String,
            crackleAdViewAdListener: CrackleAdViewAdListener,
            paidEventCallback: PaidEventCallback,
            it: NativeAd
        ) {
            adHolder.element = adHolder.element + "_" + System.currentTimeMillis()
            it.responseInfo?.let { info ->
                CrackleAdManager.logResponseInfo(context, info.toString())
            }
            val crackleAd = CrackleAd(bidPrice, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                list[0],
                adapter.convertToCrackleNativeAd(it, context),
                if (adExpiryTime > 0) adExpiryTime else 55,
                crackleAdUnitId,
                crackleAd,
                adHolder.element
            )
            it.setOnPaidEventListener { adValue ->
                paidEventCallback.invoke(adValue.valueMicros / 1000000.0)
            }
            crackleAdViewAdListener.onAdLoaded(bidPrice)
        }

    }

    /**
     * Get the Error that means an Internal Error has occurred inside the ssp
     *
     * @return the Error that means an Internal Error has occurred inside the ssp
     */
    private val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    /**
     * Convert a native ad of Ad Manager to CrackleNativeAd
     *
     * @param nativeAd the Ad Manager native ad
     * @param context  the context in which the ad will be shown
     * @return CrackleNativeAd object
     */
    private fun convertToCrackleNativeAd(nativeAd: NativeAd, context: Context): CrackleNativeAd {
        // A new MediaView is made for each conversion and given the ad's media content, so every
        // CrackleNativeAd carries its own view.
        val adMedia = MediaView(context)
        adMedia.setMediaContent(nativeAd.mediaContent)
        // The first image supplies both mediaUri and cover. An ad with no images leaves both null,
        // and hasVideo is null when the ad has no media content.
        return CrackleNativeAd(
            nativeAd,
            name,
            headline = nativeAd.headline,
            body = nativeAd.body,
            callToAction = nativeAd.callToAction,
            starRating = nativeAd.starRating,
            store = nativeAd.store,
            advertiser = nativeAd.advertiser,
            iconUri = nativeAd.icon?.uri,
            icon = nativeAd.icon?.drawable,
            mediaUri = nativeAd.images.firstOrNull()?.uri,
            cover = nativeAd.images.firstOrNull()?.drawable,
            mediaView = adMedia,
            hasVideo = nativeAd.mediaContent?.hasVideoContent(),
        )
    }

    // Rounds to the nearest pixel by adding 0.5 before truncating. 50 dp at density 2.75 is 137.5,
    // plus 0.5 gives 138.0, so 138 px. 320 dp at density 2.625 is 840, plus 0.5 gives 840.5, which
    // truncates to 840.
    private fun dpToPx(context: Context, dp: Float): Int {
        val density: Float = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Get the AdManagerAdRequest to establish all the network requests of Ad Manager
     *
     * @param bidPrice the bid price value which won
     * @param extra    the bundle extras included in this request
     * @param size     the collapsible value, sent only when not empty
     * @return AdManagerAdRequest object
     */
    private fun getAdManagerAdRequest(
        bidPrice: Double,
        extra: Bundle,
        size: String = "",
    ): AdManagerAdRequest {
        // Each step below has its own try, so a failure in one step is reported and the request is
        // still built from whatever the other steps added.
        val builder = AdManagerAdRequest.Builder()
        try {
            val bid = bidPrice * 100
            // The price is sent in hundredths and rounded up. The tiny subtraction keeps floating
            // error from adding a step: 1.1 times 100 is 110.00000000000001, and without it ceil
            // would give 111 instead of 110. A bid of 1.234 gives 123.4, which rounds up to 124.
            val ccValue = ceil(bid - 1e-9).toInt()
            // A bid of 0 gives ceil of a tiny negative number, which is 0, so no ct key is sent.
            // Any positive bid, even 0.004, gives at least 1.
            if (ccValue != 0) {
                builder.addCustomTargeting("ct", ccValue.toString())
            }

            for (key in extra.keySet()) {
                // These two keys are applied through their own builder calls below, so they are
                // kept out of the custom targeting.
                if (key == "request_agent" || key == "content_url") continue
                // getString gives null for values that are not Strings, so such keys are skipped.
                // Every other String key, including x, is sent as targeting with its value
                // unchanged.
                extra.getString(key)?.let {
                    builder.addCustomTargeting(key, it)
                }
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }

        try {
            val url = extra.getString("content_url")
            // An empty URL is treated like a missing one and leaves the builder unchanged.
            if (url != null && url.isNotEmpty()) {
                builder.setContentUrl(url)
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }

        try {
            val agent = extra.getString("request_agent")
            // As with the content URL, only a non-empty value is applied.
            if (agent != null && agent.isNotEmpty()) {
                builder.setRequestAgent(agent)
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }

        try {
            // The x extra becomes the publisher-provided id when it is present and not empty.
            val uid = extra.getString("x")
            if (uid != null && uid.isNotEmpty()) {
                builder.setPublisherProvidedId(uid)
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }

        try {
            // These values are passed to the SDK as network extras for AdMobAdapter instead of as
            // targeting keys.
            val extras = Bundle()
            val gdprConsent = CrackleSettings.gdprConsent
            // Only consent that is explicitly false sets npa to 1. A null value, meaning no answer
            // has been recorded, sends nothing.
            if (gdprConsent != null && !gdprConsent) {
                extras.putString("npa", "1")
            }
            val doNotTrack = CrackleSettings.doNotTrackStatus
            // rdp is set only when the do-not-track status is explicitly true, and it is stored as
            // an Int while npa is stored as a String.
            if (doNotTrack != null && doNotTrack) {
                extras.putInt("rdp", 1)
            }
            // The collapsible value comes from the format's p value in the banner and unified
            // loaders. Every other caller leaves it empty, so the key is left out.
            if (size.isNotEmpty()) {
                extras.putString("collapsible", size)
            }
            // The bundle is attached even when it is empty, for example when consent is unknown,
            // tracking is allowed and no collapsible value was given.
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
        return builder.build()
    }

    /**
     * Convert from the Crackle ad format to the accepted AdSizes
     *
     * @param adFormat the ad format to be converted
     * @param context  the context in which the ad will be shown
     * @return list of AdSize objects
     */
    private fun toAdManagerAdSize(adFormat: AdFormat, context: Context): List<AdSize> {
        // Maps one format to the sizes the loader may accept. B or U gives two sizes, LB or LU
        // four, RB or RU five, and LeB or LeU only the leaderboard. Formats not listed get just
        // AdSize.BANNER.
        return when (adFormat) {
            is AdFormat.B, is AdFormat.U -> listOf(
                AdSize.BANNER,
                AdSize(300, 50)
            )

            is AdFormat.LB, is AdFormat.LU -> listOf(
                AdSize.LARGE_BANNER,
                AdSize.BANNER,
                AdSize(300, 50),
                AdSize(300, 100)
            )

            // RB and RU are compared by equality rather than type checks, and their list adds the
            // medium rectangle to the smaller sizes.
            AdFormat.RB, AdFormat.RU -> listOf(
                AdSize.MEDIUM_RECTANGLE,
                AdSize.BANNER,
                AdSize.LARGE_BANNER,
                AdSize(300, 50),
                AdSize(300, 100)
            )

            AdFormat.LeB, AdFormat.LeU -> listOf(AdSize.LEADERBOARD)
            is AdFormat.CB -> listOf(AdSize(adFormat.w, adFormat.h))
            is AdFormat.CU -> listOf(AdSize(adFormat.w, adFormat.h))
            is AdFormat.AB -> adaptiveSizes(context, adFormat.w, adFormat.t)
            is AdFormat.AU -> adaptiveSizes(context, adFormat.w, adFormat.t)
            else -> listOf(AdSize.BANNER)
        }
    }

    // Builds the sizes for AB and AU formats from their width and type. For w 360 and t inline it
    // gives six sizes: the inline adaptive size, banner, large banner, 300 by 50, 300 by 100 and
    // medium rectangle. For w 300 and any other t it gives only the anchored adaptive size.
    private fun adaptiveSizes(context: Context, w: Int, t: String): List<AdSize> {
        val result = mutableListOf<AdSize>()
        // Any value other than inline, including an empty string, chooses the anchored adaptive
        // size.
        if (t == "inline") {
            result.add(AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, w))
        } else {
            result.add(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, w))
        }

        // Fixed fallback sizes are offered only when the width is at least 320, so narrower slots
        // can be filled only by the adaptive size.
        if (w >= 320) {
            result.add(AdSize.BANNER)
            result.add(AdSize.LARGE_BANNER)
            result.add(AdSize(300, 50))
            result.add(AdSize(300, 100))

            // The medium rectangle is too tall for an anchored strip, so only inline slots offer
            // it.
            if (t == "inline") {
                result.add(AdSize.MEDIUM_RECTANGLE)
            }
        }
        return result
    }

    /**
     * true if the installed Google Mobile Ads SDK is newer than 23.3.0
     */
    override val isCompatibleWithPublisher: Boolean
        get() {
            val versionInfo = MobileAds.getVersion()
            // Compares the SDK's major, minor and micro parts in turn: 22.6.0 and 23.3.0 give
            // false, while 23.3.1, 23.4.0 and 24.0.0 give true.
            return !(versionInfo.majorVersion < 23 ||
                    (versionInfo.majorVersion == 23 && versionInfo.minorVersion < 3) ||
                    (versionInfo.majorVersion == 23 && versionInfo.minorVersion == 3 && versionInfo.microVersion <= 0))
        }

    /**
     * The SDK Version of the current ssp
     *
     * @return the SDK Version of the current ssp's sdk
     */
    override val sdkVersion: String
        get() = MobileAds.getVersion().toString()

    override val isAdAttributionEnabled: Boolean
        get() = false

    // Returns true for every format, including ones that toAdManagerAdSize maps only to the plain
    // banner size.
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean = true

    override val isBidSupported: Boolean
        get() = false

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        addOnAdUnits: Map<AdFormat, String>,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        crackleInAppListener: AdBidListener
    ) {

    }

    /**
     * Formats whose extra unit ids in addOnAdUnits are used: the fixed, custom and adaptive banners,
     * interstitial, rewarded, rewarded interstitial and app open. Native and unified formats are
     * not included.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return adFormat is AdFormat.B || adFormat is AdFormat.LB || adFormat is AdFormat.RB ||
                adFormat is AdFormat.LeB || adFormat is AdFormat.CB || adFormat is AdFormat.AB ||
                adFormat is AdFormat.I || adFormat is AdFormat.R ||
                adFormat is AdFormat.RI || adFormat is AdFormat.AO
    }

    override val isAppOpenSupported: Boolean
        get() = true

    override val isCachingSupported: Boolean
        get() = true

    // The floor price reaches every load as bidPrice and is sent as the ct targeting value,
    // rounded up to hundredths.
    override fun canSetFloorPriceProgrammatically(): Boolean = true

    override val isInterstitialSupported: Boolean
        get() = true

    override val isNativeAdSupported: Boolean
        get() = true

    override val isRewardedSupported: Boolean
        get() = true

    override val isRewardedInterstitialSupported: Boolean
        get() = true

    override val isInitRequired: Boolean
        get() = false

    override fun canPassKeyValueInReporting(): Int = 1

    // Only the context and initCallback are used. The SDK is started from a task given to
    // TaskExecutor.runBackgroundTask, so this method can return before initialization has run.
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        mediationVersion: Int,
        crackleId: String,
        initCallback: ImpressionCallback
    ) {
        TaskExecutor.runBackgroundTask {
            initSdk(initCallback, context)
        }
    }

    // Starts the SDK after setting the child-directed tag when the user is marked as a child. A
    // throw anywhere, including from the callback, is reported and not passed on.
    private fun initSdk(initCallback: ImpressionCallback, context: Context) {
        try {
            // initCallback is invoked before the SDK starts, even if initialization later
            // throws.
            initCallback.invoke()
            // Only an explicit true changes the configuration; null and false leave the current
            // request configuration as it is.
            val child = CrackleSettings.isChildUser
            if (child != null && child) {
                // Building from the current configuration keeps any settings made elsewhere and
                // changes only the child-directed tag.
                val requestConfiguration = MobileAds.getRequestConfiguration()
                    .toBuilder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).build()
                // Set before initialize, so the tag already applies to the first requests the SDK
                // makes.
                MobileAds.setRequestConfiguration(requestConfiguration)
            }
            MobileAds.initialize(context)
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
    }

    // Passes the floor price on as the bid price, and every add-on unit on to loadAppOpen, through
    // TaskExecutor.runOnMainThread.
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) {
        TaskExecutor.runOnMainThread {
            loadAppOpen(
                bundle,
                addOnAdUnits,
                context,
                adUnitId,
                floorPrice,
                adExpiryTime,
                crackleAdUnitId,
                crackleAdListener,
                paidEventCallback,
                impressionCallback,
            )
        }
    }

    // The load is passed to TaskExecutor.runBackgroundTask. adRequestId becomes the starting tag
    // that the loader handlers stamp and queue with each ad.
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        adRequestId: String,
    ) {
        TaskExecutor.runBackgroundTask {
            runBannerLoad(
                addOnAdUnits,
                adFormat,
                this,
                floorPrice,
                bundle,
                adRequestId,
                context,
                adUnitId,
                crackleAdViewAdListener,
                adExpiryTime,
                crackleAdUnitId,
                paidEventCallback,
                impressionCallback,
            )
        }
    }

    // Passes the request to loadInterstitial through TaskExecutor.runOnMainThread, as the other
    // full-screen formats do.
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) {
        TaskExecutor.runOnMainThread {
            loadInterstitial(
                bundle,
                addOnAdUnits,
                context,
                adUnitId,
                floorPrice,
                crackleAdListener,
                adExpiryTime,
                crackleAdUnitId,
                paidEventCallback,
                impressionCallback,
            )
        }
    }

    // Native requests take no add-on units, so only one loader runs and adRequestId becomes its
    // starting tag.
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adRequestId: String,
    ) {
        TaskExecutor.runBackgroundTask {
            loadNative(
                bundle,
                context,
                adUnitId,
                adRequestId,
                floorPrice,
                crackleAdViewAdListener,
                adExpiryTime,
                crackleAdUnitId,
                paidEventCallback,
                impressionCallback,
            )
        }
    }

    // Passes the request to loadRewarded through TaskExecutor.runOnMainThread. Its add-on map may
    // add interstitial, FSN and RI alternatives.
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) {
        TaskExecutor.runOnMainThread {
            loadRewarded(
                bundle,
                addOnAdUnits,
                context,
                adUnitId,
                floorPrice,
                crackleAdListener,
                adExpiryTime,
                crackleAdUnitId,
                paidEventCallback,
                impressionCallback,
            )
        }
    }

    // Passes the request to loadRewardedInterstitial through TaskExecutor.runOnMainThread. Its
    // add-on map may add interstitial and FSN alternatives.
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) {
        TaskExecutor.runOnMainThread {
            loadRewardedInterstitial(
                bundle,
                addOnAdUnits,
                context,
                adUnitId,
                floorPrice,
                crackleAdListener,
                adExpiryTime,
                crackleAdUnitId,
                paidEventCallback,
                impressionCallback,
            )
        }
    }

    // nativeAdUnitId and the add-on map are not passed on, so a unified request always uses a
    // single loader on adUnitId.
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOnAdUnits: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        nativeAdUnitId: String,
        adRequestId: String,
    ) {
        TaskExecutor.runBackgroundTask {
            loadUnified(
                adFormat,
                floorPrice,
                bundle,
                adRequestId,
                context,
                adUnitId,
                crackleAdViewAdListener,
                adExpiryTime,
                crackleAdUnitId,
                paidEventCallback,
                impressionCallback,
            )
        }
    }

    // The volume is narrowed to a Float for the SDK, and any throw from the SDK is dropped without
    // a report.
    override fun setAppVolume(context: Context, volume: Double) {
        try {
            MobileAds.setAppVolume(volume.toFloat())
        } catch (_: Throwable) {

        }
    }

    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }

    /**
     * Show an AppOpen ad
     *
     * @param activity          the activity to show the ad
     * @param ad                an AppOpenAd or a CrackleNativeAd
     * @param crackleAdListener the listener for this ad
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int
    ) {
        // The branches that succeed return early, so only an unknown ad type or a throw reaches
        // the onAdFailedToShow call at the end.
        try {
            // SDK app-open ads are shown on the activity's UI thread. Show events then come from
            // AppOpenFullScreenCallback, not from this method.
            if (ad is AppOpenAd) {
                activity.runOnUiThread {
                    showAppOpen(
                        ad,
                        activity,
                        crackleAdListener,
                        this,
                        impressionCallback,
                    )
                }
                return
            } else if (ad is CrackleNativeAd) {
                // Layout a is used for every full-screen native ad. It has no options-view id,
                // unlike the banner layouts.
                val binder = CrackleNativeAdViewBinder.Builder(R.layout.a)
                    .setHeadlineTextViewId(R.id.e)
                    .setBodyTextViewId(R.id.c)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setMediaContentViewGroupId(R.id.b)
                    .setStarRatingContentViewGroupId(R.id.g)
                    .setCallToActionButtonId(R.id.d)
                    .build()
                // Uses the application context to build the view, so the ad views do not hold the
                // activity.
                val nativeAd = showNativeAd(activity.applicationContext, ad, binder)
                // The core SDK shows the rendered view full screen for adDurationInSec. The null
                // last argument means no reward listener applies to app-open ads.
                CrackleAdManager.showFullScreenAd(
                    activity,
                    name,
                    nativeAd,
                    null,
                    crackleAdListener,
                    adDurationInSec,
                    ad,
                    null,
                )
                return
            }
            // Any other object is reported with its string form and then falls through to the
            // failure callback.
            CrackleAdManager.reportSspException(
                "adAppOpen=$ad",
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Show an Interstitial ad
     *
     * @param activity          the activity to show the ad
     * @param ad                an AdManagerInterstitialAd or a CrackleNativeAd
     * @param crackleAdListener the listener for this ad
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int
    ) {
        try {
            // Only AdManagerInterstitialAd counts as an SDK interstitial here. Other SDK ad types
            // fall to the unknown-type report.
            if (ad is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    showInterstitial(
                        ad,
                        activity,
                        crackleAdListener,
                        this,
                        impressionCallback,
                    )
                }
                return
            } else if (ad is CrackleNativeAd) {
                val binder = CrackleNativeAdViewBinder.Builder(R.layout.a)
                    .setHeadlineTextViewId(R.id.e)
                    .setBodyTextViewId(R.id.c)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setMediaContentViewGroupId(R.id.b)
                    .setStarRatingContentViewGroupId(R.id.g)
                    .setCallToActionButtonId(R.id.d)
                    .build()
                // Native interstitials are drawn the same way as native app-open ads, with layout
                // a and no reward listener.
                val nativeAd = showNativeAd(activity.applicationContext, ad, binder)
                CrackleAdManager.showFullScreenAd(
                    activity,
                    name,
                    nativeAd,
                    null,
                    crackleAdListener,
                    adDurationInSec,
                    ad,
                    null,
                )
                return
            }
            CrackleAdManager.reportSspException(
                "adInterstitial=$ad",
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
        // Reached only after an unknown type or a throw, because every successful branch has
        // returned.
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Binds a native ad to views supplied by the caller
     *
     * @param context        the context
     * @param ad             the native ad
     * @param customLayout   the layout if needed
     * @param container      the content native ad view
     * @param adViewExpand   the view that is used as media
     * @param clickableViews the views of the ad assets
     * @return view for the native ad
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        customLayout: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        // Binds a NativeAd to views the caller already owns. With a custom layout the assets are
        // taken from clickableViews by position, and without one they are chosen by each view's
        // tag. Any failure, or an ad that is not a NativeAd, returns an empty FrameLayout.
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                // Uses the container's context rather than the context argument, so the view
                // belongs to the same window as the container.
                val nativeAdView = NativeAdView(container.context)
                var isFrameParent = true
                // The custom layout path needs at least five clickable views, in the order icon,
                // headline, advertiser, body and call to action. With fewer, the index throws and
                // the catch returns an empty FrameLayout.
                if (customLayout != null) {
                    nativeAdView.addView(customLayout)
                    nativeAdView.iconView = clickableViews[0]
                    nativeAdView.headlineView = clickableViews[1]
                    nativeAdView.advertiserView = clickableViews[2]
                    nativeAdView.bodyView = clickableViews[3]
                    nativeAdView.callToActionView = clickableViews[4]
                    // A MediaView is registered as media and an ImageView as the main image; any
                    // other type is not registered.
                    if (mediaView is MediaView) {
                        nativeAdView.mediaView = mediaView
                    } else if (mediaView is ImageView) {
                        nativeAdView.imageView = mediaView
                    }
                    // Bound only after every asset view has been registered, so the SDK sees the
                    // full set at bind time.
                    nativeAdView.setNativeAd(nativeAd)
                } else {
                    // each view's tag tells which asset it shows
                    for (view in clickableViews) {
                        // Untagged views are skipped.
                        val tag = view.tag ?: continue
                        // Tag 1 is the headline, 8 the advertiser, 3 the icon, 4 the body and 5
                        // the call to action, and other numbers are ignored. A tag that is not an
                        // Int throws and ends in the empty FrameLayout.
                        when (tag as Int) {
                            1 -> nativeAdView.headlineView = view
                            8 -> nativeAdView.advertiserView = view
                            3 -> nativeAdView.iconView = view
                            4 -> nativeAdView.bodyView = view
                            5 -> nativeAdView.callToActionView = view
                            else -> {}
                        }
                    }
                    var expandView = mediaView
                    // Only media that is attached to a ViewGroup is moved into the ad view;
                    // without such media the ad is bound with no media view.
                    if (expandView != null && expandView.parent != null && expandView.parent is ViewGroup) {
                        val parent = expandView.parent as ViewGroup
                        // The media view must leave its parent before it can be added to the
                        // NativeAdView, which then takes its place in that parent.
                        parent.removeView(expandView)
                        // Frame and relative parents can size the NativeAdView with match_parent.
                        // Other parent types make the code measure it by hand below.
                        if (parent !is RelativeLayout && parent !is FrameLayout) {
                            isFrameParent = false
                        }
                        if (!isFrameParent && expandView is MediaView) {
                            val mediaContent = expandView.mediaContent
                            if (mediaContent != null && mediaContent.hasVideoContent()) {
                                val layout: View = AutoLayoutMediaView(container.context)
                                expandView.setMediaContent(nativeAd.mediaContent)
                                expandView = layout
                            }
                        }
                        // The media fills the NativeAdView, which in turn is sized to fill the
                        // media's old parent.
                        nativeAdView.addView(
                            expandView,
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )
                        if (expandView is MediaView) {
                            nativeAdView.mediaView = expandView
                        } else if (expandView is ImageView) {
                            nativeAdView.imageView = expandView
                        }
                        nativeAdView.setNativeAd(nativeAd)

                        val layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        // For a frame or relative parent, the NativeAdView is added with
                        // match_parent and laid out by the parent in the usual way.
                        if (isFrameParent) {
                            parent.addView(nativeAdView, layoutParams)
                        } else {
                            // Other parents get a NativeAdView measured and laid out at their
                            // current size. A parent that has not been laid out yet has width and
                            // height 0, so the ad view ends up 0 by 0.
                            nativeAdView.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                    parent.width,
                                    View.MeasureSpec.EXACTLY
                                ), View.MeasureSpec.makeMeasureSpec(
                                    parent.height,
                                    View.MeasureSpec.EXACTLY
                                )
                            )
                            nativeAdView.layout(0, 0, parent.width, parent.height)
                            parent.addView(nativeAdView)
                        }
                    } else {
                        // Without attached media the ad is bound in place, and the returned
                        // NativeAdView is not added to any parent.
                        nativeAdView.setNativeAd(nativeAd)
                    }
                }
                return nativeAdView
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
        // Returned when the wrapped ad is not a NativeAd or any step threw, so callers always get
        // a ViewGroup.
        return FrameLayout(context)
    }

    /**
     * Shows a Native Ad
     *
     * @param context                   the context
     * @param ad                        the native ad
     * @param crackleNativeAdViewBinder the binder including all the views of this native ad
     * @return view for the native ad
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            // Renders the ad by inflating the binder's layout, filling each asset the binder names
            // and registering it on a new NativeAdView. Any ad that is not a NativeAd is reported
            // and gets an empty FrameLayout.
            if (nativeAd is NativeAd) {
                val nativeAdView = NativeAdView(context)
                val mediaView = MediaView(context)
                val inflater = LayoutInflater.from(context)
                // Inflating with a null root returns the layout's own root view without applying
                // its layout_ attributes; the view is placed into the NativeAdView below.
                val v = inflater.inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                // Each asset has its own try, so a missing or mistyped view stops only that asset
                // and the rest are still filled.
                try {
                    // An id of -1 means the binder has no view for this asset, so the step is
                    // skipped.
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        val headlineView = v.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        // A null headline hides the view with INVISIBLE, which keeps its space,
                        // and the view is not registered.
                        if (nativeAd.headline != null) {
                            headlineView.text = nativeAd.headline
                            nativeAdView.headlineView = headlineView
                        } else {
                            headlineView.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                    val error = t.stackTraceToString()
                    CrackleAdManager.reportSspException(
                        error,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        val callToActionView =
                            v.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        // A call-to-action view that is not a TextView, such as an image button,
                        // is registered without text. A TextView gets the text, and a null call to
                        // action hides the view in either case.
                        if (callToActionView !is TextView && nativeAd.callToAction != null) {
                            nativeAdView.callToActionView = callToActionView
                        } else if (callToActionView is TextView && nativeAd.callToAction != null) {
                            callToActionView.text = nativeAd.callToAction
                            nativeAdView.callToActionView = callToActionView
                        } else {
                            callToActionView.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                    val error = t.stackTraceToString()
                    CrackleAdManager.reportSspException(
                        error,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                    )
                }
                try {
                    // The shared MediaView goes into the binder's media group. Null media content
                    // hides the group, and in that case nothing is registered as media.
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        val adViewExpand =
                            v.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        if (nativeAd.mediaContent != null) {
                            mediaView.setMediaContent(nativeAd.mediaContent)
                            adViewExpand?.addView(mediaView)
                            nativeAdView.mediaView = mediaView
                        } else {
                            adViewExpand.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                    val error = t.stackTraceToString()
                    CrackleAdManager.reportSspException(
                        error,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                    )
                }
                try {
                    // The body follows the headline rule: text and registration when present,
                    // INVISIBLE when null.
                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        val bodyView = v.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (nativeAd.body != null) {
                            bodyView.text = nativeAd.body
                            nativeAdView.bodyView = bodyView
                        } else {
                            bodyView.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                    val error = t.stackTraceToString()
                    CrackleAdManager.reportSspException(
                        error,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                    )
                }
                try {
                    // The icon is set from its drawable, which may itself be null even when the
                    // icon object is present.
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        val iconView = v.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        if (nativeAd.icon != null) {
                            iconView.setImageDrawable(nativeAd.icon?.drawable)
                            nativeAdView.iconView = iconView
                        } else {
                            iconView.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                    val error = t.stackTraceToString()
                    CrackleAdManager.reportSspException(
                        error,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                    )
                }
                try {
                    // Ratings above 4 are shown as a new five-star RatingBar added to the group,
                    // so 4.5 shows four and a half stars. A rating of 4.0 or less hides the group.
                    // Failures in this step are dropped without a report.
                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1 && nativeAd.starRating != null) {
                        val starRatingView =
                            v.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                        val value = nativeAd.starRating
                        if (value != null) {
                            val starRating = value.toFloat()
                            if (starRating <= 4) {
                                starRatingView.visibility = View.INVISIBLE
                            } else {
                                starRatingView.visibility = View.VISIBLE
                                val ratingBar = RatingBar(context)
                                ratingBar.numStars = 5
                                ratingBar.rating = starRating
                                starRatingView.addView(ratingBar)
                                nativeAdView.starRatingView = starRatingView
                            }
                        } else {
                            starRatingView.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                }
                try {
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        val advertiserView =
                            v.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)
                        // The store name wins over the advertiser, and whichever is shown
                        // registers the same view under its own role. When both are empty or null,
                        // the view is hidden.
                        if (nativeAd.store != null && nativeAd.store?.isNotEmpty() == true) {
                            advertiserView.text = nativeAd.store
                            nativeAdView.storeView = advertiserView
                        } else if (nativeAd.advertiser != null && nativeAd.advertiser?.isNotEmpty() == true) {
                            advertiserView.text = nativeAd.advertiser
                            nativeAdView.advertiserView = advertiserView
                        } else {
                            advertiserView.visibility = View.INVISIBLE
                        }
                    }
                } catch (t: Throwable) {
                    val error = t.stackTraceToString()
                    CrackleAdManager.reportSspException(
                        error,
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                    )
                }
                // The ad is bound before the inflated layout is added, and the layout becomes the
                // only child of the returned NativeAdView.
                nativeAdView.setNativeAd(nativeAd)
                nativeAdView.removeAllViews()
                nativeAdView.addView(v)
                return nativeAdView
            }
            CrackleAdManager.reportSspException(
                "adNative=$ad",
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
        return FrameLayout(context)
    }

    /**
     * Shows a Rewarded Ad
     *
     * @param activity                  the activity to show the ad
     * @param ad                        a RewardedAd, AdManagerInterstitialAd, RewardedInterstitialAd or CrackleNativeAd
     * @param crackleAdListener         the listener for this ad
     * @param crackleUserRewardListener a listener for catching reward
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int,
    ) {
        // Accepts four ad types, tried in this order: RewardedAd, AdManagerInterstitialAd,
        // CrackleNativeAd and RewardedInterstitialAd. Each successful branch returns, so only an
        // unknown type or a throw reaches onAdFailedToShow.
        try {
            if (ad is RewardedAd) {
                activity.runOnUiThread {
                    showRewarded(
                        ad,
                        activity,
                        crackleAdListener,
                        this,
                        impressionCallback,
                        crackleUserRewardListener,
                    )
                }
                return
            }
            if (ad is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    showRewardGrantingInterstitial(
                        ad,
                        activity,
                        crackleAdListener,
                        crackleUserRewardListener,
                        this,
                        impressionCallback,
                    )
                }
                return
            }
            if (ad is CrackleNativeAd) {
                val binder = CrackleNativeAdViewBinder.Builder(R.layout.a)
                    .setHeadlineTextViewId(R.id.e)
                    .setBodyTextViewId(R.id.c)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setMediaContentViewGroupId(R.id.b)
                    .setStarRatingContentViewGroupId(R.id.g)
                    .setCallToActionButtonId(R.id.d)
                    .build()
                val nativeAd = showNativeAd(activity.applicationContext, ad, binder)
                // Unlike the app-open and interstitial paths, the reward listener is passed on, so
                // the core SDK can grant a reward for native ads.
                CrackleAdManager.showFullScreenAd(
                    activity,
                    name,
                    nativeAd,
                    null,
                    crackleAdListener,
                    adDurationInSec,
                    ad,
                    crackleUserRewardListener,
                )
                return
            }
            // A rewarded interstitial from an RI add-on unit is shown with
            // RewardedInterstitialAdCallback, a different callback from the one the rewarded
            // interstitial slot uses.
            if (ad is RewardedInterstitialAd) {
                activity.runOnUiThread {
                    showRewardedInterstitialFromRewarded(
                        ad,
                        activity,
                        crackleAdListener,
                        this,
                        impressionCallback,
                        crackleUserRewardListener,
                    )
                }
                return
            }
            CrackleAdManager.reportSspException(
                "adRewarded=$ad",
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
        // The error is a new AdsError with code -1 built on read, the same as for every other
        // failed show.
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Shows a Rewarded Interstitial Ad
     *
     * @param activity                  the activity to show the ad
     * @param ad                        a RewardedInterstitialAd, AdManagerInterstitialAd or CrackleNativeAd
     * @param crackleAdListener         the listener for this ad
     * @param crackleUserRewardListener a listener for catching reward
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int,
    ) {
        try {
            // Accepts RewardedInterstitialAd, AdManagerInterstitialAd and CrackleNativeAd, the
            // three types that loadRewardedInterstitial can queue.
            if (ad is RewardedInterstitialAd) {
                activity.runOnUiThread {
                    showRewardedInterstitial(
                        ad,
                        activity,
                        crackleAdListener,
                        this,
                        impressionCallback,
                        crackleUserRewardListener,
                    )
                }
                return
            }
            if (ad is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    showRewardGrantingRewardedInterstitial(
                        ad,
                        activity,
                        crackleAdListener,
                        crackleUserRewardListener,
                        this,
                        impressionCallback,
                    )
                }
                return
            }
            if (ad is CrackleNativeAd) {
                val binder = CrackleNativeAdViewBinder.Builder(R.layout.a)
                    .setHeadlineTextViewId(R.id.e)
                    .setBodyTextViewId(R.id.c)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setMediaContentViewGroupId(R.id.b)
                    .setStarRatingContentViewGroupId(R.id.g)
                    .setCallToActionButtonId(R.id.d)
                    .build()
                val nativeAd = showNativeAd(activity.applicationContext, ad, binder)
                CrackleAdManager.showFullScreenAd(
                    activity,
                    name,
                    nativeAd,
                    null,
                    crackleAdListener,
                    adDurationInSec,
                    ad,
                    crackleUserRewardListener,
                )
                return
            }
            CrackleAdManager.reportSspException(
                "adRewardedInterstitial=$ad",
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
        // Reached only after an unknown type or a throw.
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Destroy a Banner Ad
     *
     * @param any the ad object to be destroyed
     */
    override fun destroyBannerAd(ad: Any) {
        // Destruction happens in a task given to TaskExecutor.runOnMainThread, so the views are
        // not yet destroyed when this returns.
        TaskExecutor.runOnMainThread { destroyBannerView(ad) }
    }

    /**
     * Destroy an Interstitial Ad
     *
     * @param ad the ad object to be destroyed
     */
    override fun destroyInterstitialAd(ad: Any) {
        // Only native interstitials are destroyed. A queued AdManagerInterstitialAd passes through
        // untouched.
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
    }

    /**
     * Destroy an AppOpen Ad
     *
     * @param ad the ad object to be destroyed
     */
    override fun destroyAppOpenAd(ad: Any) {
        // As with interstitials, only a CrackleNativeAd is destroyed, and an AppOpenAd is left
        // alone.
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
    }

    /**
     * Destroy a Native Ad
     *
     * @param ad the ad object to be destroyed
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            // Only a wrapped NativeAd is destroyed, and any other object inside a CrackleNativeAd
            // is ignored.
            if (ad.ad is NativeAd) {
                (ad.ad as? NativeAd)?.destroy()
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
    }

    /**
     * Destroy a RewardedInterstitial Ad
     *
     * @param ad the ad object to be destroyed
     */
    override fun destroyRewardedInterstitialAd(ad: Any) {
        // Covers the native case only; SDK rewarded interstitial objects are left alone.
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
    }

    /**
     * Destroy a Rewarded Ad
     *
     * @param ad the ad object to be destroyed
     */
    override fun destroyRewardedAd(ad: Any) {
        // Covers the native case only; SDK rewarded and interstitial objects are left alone.
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
    }

    // Starts an AppOpenAd load and, for each FSN add-on unit, a competing native load. Every
    // add-on entry counts as one attempt, so the counter begins at the map size plus one for the
    // primary. Entries that cannot start count themselves down at once.
    private fun loadAppOpen(
        extra: Bundle,
        params: Map<AdFormat, String>,
        context: Context,
        adUnitId: String,
        bidPrice: Double,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adapterListener: CrackleAdListener,
        paidEventCallback: PaidEventCallback,
        impressionCallback: ImpressionCallback,
    ) {
        try {
            val isLoaded = AtomicBoolean(false)
            val loadedCounter = AtomicInteger(params.size + 1)
            val request = getAdManagerAdRequest(bidPrice, extra)
            // The primary load starts before the loop, so it is already running when an add-on
            // entry gets counted down.
            AppOpenAd.load(
                context,
                adUnitId,
                request,
                AppOpenLoadCallback(
                    context,
                    bidPrice,
                    this,
                    adExpiryTime,
                    crackleAdUnitId,
                    isLoaded,
                    adapterListener,
                    paidEventCallback,
                    loadedCounter,
                )
            )
            for ((f, k) in params) {
                // FSN is the only add-on format app-open ads use. Every other entry is reported as
                // unsupported and counted down.
                if (f is AdFormat.FSN) {
                    if (k.isNotEmpty()) {
                        // The native loader is built in a task given to
                        // TaskExecutor.runBackgroundTask, while this method keeps going through
                        // the map.
                        TaskExecutor.runBackgroundTask {
                            runAppOpenNativeLoad(
                                context,
                                k,
                                this,
                                bidPrice,
                                extra,
                                adExpiryTime,
                                crackleAdUnitId,
                                isLoaded,
                                adapterListener,
                                paidEventCallback,
                                loadedCounter,
                                impressionCallback
                            )
                        }
                    } else {
                        CrackleAdManager.reportSspException(
                            "ad unit Id empty = $k for format = $f in rewarded interstitial",
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                        )
                        // Failure is reported here only if this count-down reaches zero and
                        // nothing has loaded. With an empty map, the count starts at 1 and only
                        // the primary callback can lower it.
                        if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                            adapterListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                } else {
                    CrackleAdManager.reportSspException(
                        "unsupported ad format to call in app open,  ad unit Id = $k ad format = $f",
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                    )
                    if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                        adapterListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
            // A throw is reported as a failure even if the primary load has already started and
            // may still succeed.
            adapterListener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    // Same scheme as loadAppOpen: an AdManagerInterstitialAd primary plus competing native loads
    // for FSN add-on entries, all sharing one counter sized to the map plus one.
    private fun loadInterstitial(
        extra: Bundle,
        params: Map<AdFormat, String>,
        context: Context,
        adUnitId: String,
        bidPrice: Double,
        adapterListener: CrackleAdListener,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        paidEventCallback: PaidEventCallback,
        impressionCallback: ImpressionCallback,
    ) {
        try {
            val isLoaded = AtomicBoolean(false)
            // Entries of unsupported formats are counted too and brought down in the loop, so the
            // count always ends up matching the loads that are still running.
            val loadedCounter = AtomicInteger(params.size + 1)
            val request = getAdManagerAdRequest(bidPrice, extra)
            AdManagerInterstitialAd.load(
                context,
                adUnitId,
                request,
                AdManagerInterstitialLoadCallback(
                    loadedCounter,
                    isLoaded,
                    adapterListener,
                    context,
                    bidPrice,
                    this,
                    adExpiryTime,
                    crackleAdUnitId,
                    paidEventCallback,
                )
            )
            for ((f, k) in params) {
                // FSN with a non-empty id is the only add-on entry that starts a second load for
                // interstitials.
                if (f is AdFormat.FSN) {
                    if (k.isNotEmpty()) {
                        TaskExecutor.runBackgroundTask {
                            runInterstitialNativeLoad(
                                context,
                                k,
                                this,
                                bidPrice,
                                extra,
                                adExpiryTime,
                                crackleAdUnitId,
                                isLoaded,
                                adapterListener,
                                paidEventCallback,
                                loadedCounter,
                                impressionCallback,
                            )
                        }
                    } else {
                        CrackleAdManager.reportSspException(
                            "ad unit Id empty = $k for format = $f in interstitial",
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                        )
                        if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                            adapterListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                } else {
                    CrackleAdManager.reportSspException(
                        "unsupported ad format to call in interstitial,  ad unit Id = $k ad format = $f",
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                    )
                    if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                        adapterListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
            adapterListener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    // Native requests run one loader with no counter or flag. AdViewNoRetryListener gets the tag
    // holder so it sees the stamped tag.
    private fun loadNative(
        extra: Bundle,
        context: Context,
        adUnitId: String,
        tag: String,
        bidPrice: Double,
        adapterListener: CrackleAdViewAdListener,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        paidEventCallback: PaidEventCallback,
        impressionCallback: ImpressionCallback,
    ) {
        try {
            val holder = Ref.ObjectRef<String>()
            holder.element = tag
            AdLoader.Builder(context, adUnitId)
                .forNativeAd { nativeAd ->
                    runNativeLoadCallback(
                        holder,
                        bidPrice,
                        context,
                        this,
                        adExpiryTime,
                        crackleAdUnitId,
                        adapterListener,
                        paidEventCallback,
                        nativeAd,
                    )
                }
                .withAdListener(
                    AdViewNoRetryListener(
                        adapterListener,
                        context,
                        holder,
                        impressionCallback
                    )
                )
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(
                    getAdManagerAdRequest(bidPrice, extra)
                )
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
            adapterListener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    // Starts a RewardedAd load, with I, FSN and RI add-on entries as competing loads of other ad
    // types. All share isLoaded and a counter sized to the map plus one, and any other add-on
    // format is reported and counted down.
    private fun loadRewarded(
        extra: Bundle,
        params: Map<AdFormat, String>,
        context: Context,
        adUnitId: String,
        bidPrice: Double,
        adapterListener: CrackleAdListener,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        paidEventCallback: PaidEventCallback,
        impressionCallback: ImpressionCallback,
    ) {
        try {
            val isLoaded = AtomicBoolean(false)
            val loadedCounter = AtomicInteger(params.size + 1)
            RewardedAd.load(
                context,
                adUnitId,
                getAdManagerAdRequest(bidPrice, extra),
                RewardedLoadCallback(
                    loadedCounter,
                    isLoaded,
                    adapterListener,
                    context,
                    bidPrice,
                    this,
                    adExpiryTime,
                    crackleAdUnitId,
                    paidEventCallback,
                )
            )
            for ((f, k) in params) {
                // Each supported add-on format starts its own kind of load. Any of them may be the
                // one queued for this rewarded request, which is why showRewardedAd accepts four
                // types.
                when (f) {
                    is AdFormat.I -> {
                        if (k.isNotEmpty()) {
                            // The interstitial load starts at once on this thread, not in a
                            // background task as the FSN native load does.
                            AdManagerInterstitialAd.load(
                                context,
                                k,
                                getAdManagerAdRequest(bidPrice, extra),
                                AdManagerInterstitialAsRewardedLoadCallback(
                                    loadedCounter,
                                    isLoaded,
                                    adapterListener,
                                    context,
                                    bidPrice,
                                    this,
                                    adExpiryTime,
                                    crackleAdUnitId,
                                    paidEventCallback,
                                )
                            )
                        } else {
                            CrackleAdManager.reportSspException(
                                "ad unit Id empty = $k for format = $f in rewarded",
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                            )
                            if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                                adapterListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }

                    is AdFormat.FSN -> {
                        if (k.isNotEmpty()) {
                            TaskExecutor.runBackgroundTask {
                                runRewardedNativeLoad(
                                    context,
                                    k,
                                    this,
                                    bidPrice,
                                    extra,
                                    adExpiryTime,
                                    crackleAdUnitId,
                                    isLoaded,
                                    adapterListener,
                                    paidEventCallback,
                                    loadedCounter,
                                    impressionCallback
                                )
                            }
                        } else {
                            CrackleAdManager.reportSspException(
                                "ad unit Id empty = $k for format = $f in rewarded",
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                            )
                            if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                                adapterListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }

                    is AdFormat.RI -> {
                        if (k.isNotEmpty()) {
                            // The RI add-on uses RewardedInterstitialLoadCallback, a different
                            // callback from the Ri-suffixed one that loadRewardedInterstitial uses
                            // for its primary.
                            RewardedInterstitialAd.load(
                                context,
                                k,
                                getAdManagerAdRequest(bidPrice, extra),
                                RewardedInterstitialLoadCallback(
                                    loadedCounter,
                                    isLoaded,
                                    adapterListener,
                                    context,
                                    bidPrice,
                                    this,
                                    adExpiryTime,
                                    crackleAdUnitId,
                                    paidEventCallback,
                                )
                            )
                        } else {
                            CrackleAdManager.reportSspException(
                                "ad unit Id empty = $k for format = $f in rewarded",
                                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                            )
                            if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                                adapterListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }

                    else -> {
                        CrackleAdManager.reportSspException(
                            "unsupported ad format to call in rewarded,  ad unit Id = $k ad format = $f",
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                        )
                        if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                            adapterListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
            adapterListener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    private fun loadRewardedInterstitial(
        extra: Bundle,
        params: Map<AdFormat, String>,
        context: Context,
        adUnitId: String,
        bidPrice: Double,
        adapterListener: CrackleAdListener,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        paidEventCallback: PaidEventCallback,
        impressionCallback: ImpressionCallback,
    ) {
        try {
            val isLoaded = AtomicBoolean(false)
            val loadedCounter = AtomicInteger(params.size + 1)
            RewardedInterstitialAd.load(
                context,
                adUnitId,
                getAdManagerAdRequest(bidPrice, extra),
                RewardedInterstitialLoadCallbackRi(
                    loadedCounter,
                    isLoaded,
                    adapterListener,
                    context,
                    bidPrice,
                    this,
                    adExpiryTime,
                    crackleAdUnitId,
                    paidEventCallback,
                )
            )
            for ((f, k) in params) {
                // Interstitial alternatives here use AdManagerInterstitialLoadCallbackRi, so they
                // are told apart from the rewarded path's interstitial callback.
                if (f is AdFormat.I) {
                    if (k.isNotEmpty()) {
                        AdManagerInterstitialAd.load(
                            context,
                            k,
                            getAdManagerAdRequest(bidPrice, extra),
                            AdManagerInterstitialLoadCallbackRi(
                                loadedCounter,
                                isLoaded,
                                adapterListener,
                                context,
                                bidPrice,
                                this,
                                adExpiryTime,
                                crackleAdUnitId,
                                paidEventCallback,
                            )
                        )
                    } else {
                        CrackleAdManager.reportSspException(
                            "ad unit Id empty = $k for format = $f in rewarded interstitial",
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                        )
                        if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                            adapterListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                } else if (f is AdFormat.FSN) {
                    if (k.isNotEmpty()) {
                        TaskExecutor.runBackgroundTask {
                            runRewardedInterstitialNativeLoad(
                                context,
                                k,
                                this,
                                bidPrice,
                                extra,
                                adExpiryTime,
                                crackleAdUnitId,
                                isLoaded,
                                adapterListener,
                                paidEventCallback,
                                loadedCounter,
                                impressionCallback
                            )
                        }
                    } else {
                        CrackleAdManager.reportSspException(
                            "ad unit Id empty = $k for format = $f in rewarded interstitial",
                            "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                        )
                        if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                            adapterListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                } else {
                    CrackleAdManager.reportSspException(
                        "unsupported ad format to call in rewarded interstitial,  ad unit Id = $k ad format = $f",
                        "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
                    )
                    if (loadedCounter.decrementAndGet() == 0 && !isLoaded.get()) {
                        adapterListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
            adapterListener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    // Starts one loader that takes either a native ad or a banner view in the sizes of every
    // listed format. There is no counter or guard flag, and the request's collapsible value comes
    // from the first format's p when that format is U, LU or AU.
    private fun loadUnified(
        list: List<AdFormat>,
        bidPrice: Double,
        extra: Bundle,
        tag: String,
        context: Context,
        adUnitId: String,
        adapterListener: CrackleAdViewAdListener,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        paidEventCallback: PaidEventCallback,
        impressionCallback: ImpressionCallback,
    ) {
        try {
            val f = list[0]
            // Only the first format decides the request, while the sizes below come from every
            // format in the list.
            val request = when (f) {
                is AdFormat.U -> getAdManagerAdRequest(bidPrice, extra, f.p)
                is AdFormat.LU -> getAdManagerAdRequest(bidPrice, extra, f.p)
                is AdFormat.AU -> getAdManagerAdRequest(bidPrice, extra, f.p)
                else -> getAdManagerAdRequest(bidPrice, extra)
            }
            val holder = Ref.ObjectRef<String>()
            holder.element = tag
            AdLoader.Builder(context, adUnitId)
                .forNativeAd { nativeAd ->
                    onUnifiedNativeLoaded(
                        holder,
                        bidPrice,
                        context,
                        this,
                        list,
                        adExpiryTime,
                        crackleAdUnitId,
                        adapterListener,
                        paidEventCallback,
                        nativeAd,
                    )
                }
                .forAdManagerAdView(
                    { adManagerAdView ->
                        onUnifiedManagerViewLoaded(
                            holder,
                            bidPrice,
                            context,
                            this,
                            list,
                            adExpiryTime,
                            crackleAdUnitId,
                            adapterListener,
                            paidEventCallback,
                            adManagerAdView
                        )
                    }, *list.flatMap { toAdManagerAdSize(it, context) }.toTypedArray()
                )
                .withAdListener(
                    AdViewNoRetryListener(
                        adapterListener,
                        context,
                        holder,
                        impressionCallback
                    )
                )
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(request)
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
            adapterListener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    // The cast fails for any other type; showAppOpenAd checks the type before calling this.
    private fun showAppOpen(
        adObject: Any,
        activity: Activity,
        adapterListener: CrackleAdListener,
        adapterImpl: ZZS3,
        impressionCallback: ImpressionCallback,
    ) {
        val ad = adObject as AppOpenAd
        // The callback is set before show, so every event that show triggers reaches it.
        ad.fullScreenContentCallback = AppOpenFullScreenCallback(
            adapterListener,
            adapterImpl,
            impressionCallback
        )
        ad.show(activity)
    }

    private fun showInterstitial(
        adObject: Any,
        activity: Activity,
        adapterListener: CrackleAdListener,
        adapterImpl: ZZS3,
        impressionCallback: ImpressionCallback,
    ) {
        // The ad is held as its InterstitialAd supertype, since only the show and callback members
        // are used.
        val ad: InterstitialAd = adObject as AdManagerInterstitialAd
        ad.fullScreenContentCallback = InterstitialFullScreenCallback(
            adapterListener,
            adapterImpl,
            impressionCallback
        )
        ad.show(activity)
    }

    private fun showRewarded(
        adObject: Any,
        activity: Activity,
        adapterListener: CrackleAdListener,
        adapterImpl: ZZS3,
        impressionCallback: ImpressionCallback,
        rewardedAdCallback: CrackleUserRewardListener,
    ) {
        val ad = adObject as RewardedAd
        ad.fullScreenContentCallback = RewardedAdCallback(
            adapterListener,
            adapterImpl,
            impressionCallback
        )
        // The SDK's reward is turned into a CrackleReward and passed to the caller's listener.
        ad.show(activity) { item -> onUserRewarded(rewardedAdCallback, item) }
    }

    private fun showRewardGrantingInterstitial(
        adObject: Any,
        activity: Activity,
        adapterListener: CrackleAdListener,
        rewardedAdCallback: CrackleUserRewardListener,
        adapterImpl: ZZS3,
        impressionCallback: ImpressionCallback,
    ) {
        val ad: InterstitialAd = adObject as AdManagerInterstitialAd
        // This interstitial stands in for a rewarded ad, so its callback gets the reward listener;
        // show itself takes no reward lambda.
        ad.fullScreenContentCallback = InterstitialAsRewardedShowCallback(
            adapterListener,
            rewardedAdCallback,
            adapterImpl,
            impressionCallback
        )
        ad.show(activity)
    }

    private fun showRewardedInterstitialFromRewarded(
        adObject: Any,
        activity: Activity,
        adapterListener: CrackleAdListener,
        adapterImpl: ZZS3,
        impressionCallback: ImpressionCallback,
        rewardedAdCallback: CrackleUserRewardListener,
    ) {
        val ad: RewardedInterstitialAd = adObject as RewardedInterstitialAd
        ad.fullScreenContentCallback = RewardedInterstitialAdCallback(
            adapterListener,
            adapterImpl,
            impressionCallback
        )
        ad.show(activity) { item -> onUserRewarded(rewardedAdCallback, item) }
    }

    // Copies the reward's amount and type as they are into a new CrackleReward for each event.
    private fun onUserRewarded(rewardedAdCallback: CrackleUserRewardListener, item: RewardItem) {
        val reward = CrackleReward(item.amount, item.type)
        rewardedAdCallback.onUserRewarded(reward)
    }

    private fun showRewardedInterstitial(
        adObject: Any,
        activity: Activity,
        adapterListener: CrackleAdListener,
        adapterImpl: ZZS3,
        impressionCallback: ImpressionCallback,
        rewardedAdCallback: CrackleUserRewardListener,
    ) {
        val ad: RewardedInterstitialAd = adObject as RewardedInterstitialAd
        // This is the callback for ads loaded in the rewarded interstitial slot; the rewarded slot
        // uses RewardedInterstitialAdCallback.
        ad.fullScreenContentCallback = RewardedInterstitialShowCallback(
            adapterListener,
            adapterImpl,
            impressionCallback
        )
        ad.show(activity) { item -> onUserRewarded(rewardedAdCallback, item) }
    }

    private fun showRewardGrantingRewardedInterstitial(
        adObject: Any,
        activity: Activity,
        adapterListener: CrackleAdListener,
        rewardedAdCallback: CrackleUserRewardListener,
        adapterImpl: ZZS3,
        impressionCallback: ImpressionCallback,
    ) {
        val ad: InterstitialAd = adObject as AdManagerInterstitialAd
        ad.fullScreenContentCallback =
            InterstitialAsRewardedInterstitialShowCallback(
                adapterListener,
                rewardedAdCallback,
                adapterImpl,
                impressionCallback
            )
        ad.show(activity)
    }

    // Destroys a queued banner. The object itself or its first child may be an AdManagerAdView or
    // a NativeAdView. A fallback container holds the rendered NativeAdView as its first child, and
    // a queued AdManagerAdView matches itself.
    private fun destroyBannerView(adObject: Any) {
        try {
            if (adObject is ViewGroup) {
                // Only the first child is checked, which is enough for the RelativeLayout
                // containers that hold a single ad view.
                val childView = adObject.getChildAt(0)
                if (childView is AdManagerAdView) {
                    childView.destroy()
                }
                if (childView is NativeAdView) {
                    childView.destroy()
                }
                if (adObject is AdManagerAdView) {
                    adObject.destroy()
                }
                if (adObject is NativeAdView) {
                    adObject.destroy()
                }
            }
        } catch (t: Throwable) {
            val error = t.stackTraceToString()
            CrackleAdManager.reportSspException(
                error,
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=" + adapterVersion,
            )
        }
    }
}
