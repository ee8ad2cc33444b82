/*
 * Connects the host's SSP interface to the Google Mobile Ads SDK. It builds one Ad Manager request
 * per load from a floor price and an extras Bundle, loads banner, unified, native and full-screen
 * formats, and pushes every fill into CrackleAdManager's queue with a price, size, expiry and tag.
 * Full-screen and banner loads can also start add-on requests for the same slot; these share a
 * per-load AtomicBoolean so onAdLoaded fires once, and an AtomicInteger that holds back the
 * failure report. The show methods later take queued objects back, dispatch on their runtime type,
 * and report onAdFailedToShow for anything they can't display.
 */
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
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import app.functions.ImpressionCallback
import app.functions.PaidEventCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import app.ads.tasks.AdapterNameAppender
import app.ads.tasks.RatioReporter
import ads.loader.ResponseInfoLogger
import app.ads.tasks.SdkVersionReporter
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

@Keep
class ZZS17 : SSP {

    // The companion holds the single ZZS17 the host reaches through instance, built eagerly when
    // the companion is first loaded. Every load keeps its counters, flags and tags in locals
    // rather than fields, so overlapping loads on this one object don't share state.
    @Keep
    companion object {
        @get:Keep
        val instance = ZZS17()
    }

    // Capability flags read by the host. No init is required, bidding is off, and caching is on,
    // which matches the load methods: they return nothing and hand every fill to
    // CrackleAdManager.addAdToQueue.
    override val isInitRequired: Boolean
        get() = false

    // This value is reused as the network label in every addAdToQueue call and in the report
    // strings, where "ssp=s" followed by this name gives "ssp=s17".
    override val name: String
        get() = "17" // ssp name

    // Read from MobileAds.getVersion() on each access, so it reports the SDK actually linked into
    // the app rather than the adapter's own version in adapterVersion.
    override val sdkVersion: String
        get() = MobileAds.getVersion().toString() // ssp sdk version

    override val adapterVersion: String
        get() = "1.2.4.0"

    override val isBidSupported: Boolean
        get() = false

    override val isCachingSupported: Boolean
        get() = true

    override val isAdAttributionEnabled: Boolean
        get() = false

    // True here because getAdManagerAdRequest turns every positive floor into an "fp"
    // custom-targeting value on the request.
    override fun canSetFloorPriceProgrammatically(): Boolean {
        return true
    }

    override fun canPassKeyValueInReporting(): Int {
        return 2
    }

    // All five full-screen and native flags are true, and each is backed by a load method and, for
    // full-screen formats, a show method further down.
    override val isInterstitialSupported: Boolean
        get() = true

    override val isRewardedSupported: Boolean
        get() = true

    override val isNativeAdSupported: Boolean
        get() = true

    override val isRewardedInterstitialSupported: Boolean
        get() = true

    override val isAppOpenSupported: Boolean
        get() = true

    // Returns true only for the ten AdFormat types listed here. Any other format, including FSN,
    // gives false.
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return adFormat is AdFormat.B ||
                adFormat is AdFormat.LB ||
                adFormat is AdFormat.RB ||
                adFormat is AdFormat.LeB ||
                adFormat is AdFormat.CB ||
                adFormat is AdFormat.AB ||
                adFormat is AdFormat.InterstitialFormat ||
                adFormat is AdFormat.InterstitialFormat2 ||
                adFormat is AdFormat.RI ||
                adFormat is AdFormat.AO
    }

    // Every format is accepted as a banner. toAdManagerAdSize gives any format it does not list a
    // single BANNER size, so an unexpected format still produces a valid size list.
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override val isCompatibleWithPublisher: Boolean
        get() {
            val versionInfo = MobileAds.getVersion() // return true if publisher's ssp version is compatible with this ssp version
            // Compatible only when the linked SDK is newer than 23.3.0. 22.9.0, 23.2.5 and 23.3.0
            // give false, while 23.3.1, 23.4.0 and 24.0.0 give true, because each clause rejects
            // one band below that version.
            return !(versionInfo.majorVersion < 23 ||
                    (versionInfo.majorVersion == 23 && versionInfo.minorVersion < 3) ||
                    (versionInfo.majorVersion == 23 && versionInfo.minorVersion == 3 && versionInfo.microVersion <= 0))
        }

    // Builds one request from the floor price and the extras Bundle. Each step sits in its own
    // try, so if the content URL step throws, that failure is reported and the request is still
    // built from the other steps. The method never throws from these steps and always returns
    // builder.build(). collapsible defaults to an empty string; only loadBannerAd and
    // loadUnifiedAd pass a value, taken from the first format's p.
    private fun getAdManagerAdRequest(
        floorPrice: Double,
        keywords: Bundle,
        collapsible: String = ""
    ): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()

        try {
            when {
                else -> {
                    val newKey = "fp"
                    // The floor is scaled to hundredths before rounding. A floor of 0.25 gives
                    // 25.0, and 0.123 gives 12.3, which rounds up to 13.
                    val newValue = (floorPrice * 100)

                    // Rounds up after subtracting 1e-9 so that binary error above a whole number
                    // doesn't add a unit. 0.07 * 100 is 7.000000000000001 as a double and would
                    // ceil to 8; minus 1e-9 it is 6.999999999…, which ceils to 7. An exact 25.0
                    // becomes 24.999999999 and still ceils to 25.
                    val rounded = Math.ceil(newValue - 0.000000001).toInt()
                    // A zero floor gives ceil(-1e-9), which is 0, so no "fp" key is added and the
                    // request carries no floor targeting.
                    if (rounded != 0) {
                        builder.addCustomTargeting(newKey.toString(), rounded.toString())
                    }
                }
            }
            // Iterate through extras to add custom targeting
            for (key in keywords.keySet()) {
                // The two skipped keys are read by their own setters below. Every other key
                // becomes a targeting pair, and that includes "x", whose value is also set below
                // as the publisher provided ID.
                if (key != "request_agent" && key != "content_url") {
                    // Bundle.getString returns null for values that are not Strings, so integer or
                    // boolean extras are skipped, not converted.
                    val value = keywords.getString(key)
                    if (value != null) {
                        builder.addCustomTargeting(key, value)
                    }
                }
            }

        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }
        try {
            // Set content URL if available in extras
            val contentUrl = keywords.getString("content_url")
            // isNullOrEmpty covers both a missing key and an empty string, so in either case the
            // builder keeps its default content URL.
            if (!contentUrl.isNullOrEmpty()) {
                builder.setContentUrl(contentUrl)
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }
        try {
            // Set request agent if available in extras
            val requestAgent = keywords.getString("request_agent")
            // Same rule as the content URL: only a non-empty request_agent string reaches
            // setRequestAgent.
            if (!requestAgent.isNullOrEmpty()) {
                builder.setRequestAgent(requestAgent)
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }
        try {
            // Set publisher provided ID if available in extras
            val publisherProvidedId = keywords.getString("x")
            // A non-empty "x" value becomes the publisher provided ID. The same value was already
            // added above as a custom-targeting pair.
            if (!publisherProvidedId.isNullOrEmpty()) {
                builder.setPublisherProvidedId(publisherProvidedId)
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }
        try {
            // Add network extras bundle

            val extrasBundle = Bundle()
            // Add non-personalized ads parameter if GDPR consent is not given
            if (CrackleSettings.gdprConsent == false) {
                // The check compares with false, so only a stored false consent adds "npa". A null
                // consent adds nothing, exactly as true does.
                extrasBundle.putString("npa", "1")
            }

            // Add do not track status if available
            if (CrackleSettings.doNotTrackStatus == true) {
                // Only an explicit true adds "rdp"; both null and false leave it out.
                extrasBundle.putInt("rdp", 1)
            }
            if (collapsible.isNotEmpty()) {
                // A non-empty value is passed under the "collapsible" key. The empty default used
                // by full-screen and native loads leaves the key out.
                extrasBundle.putString("collapsible", collapsible)
            }
            // The extras bundle is attached under AdMobAdapter even when none of the three keys
            // were added.
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extrasBundle)
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }

        return builder.build()
    }

    // Returns candidate sizes for one format. The banner and unified loaders flatMap this over
    // every requested format, so duplicates stay in the array. For [B, LB] the array is BANNER,
    // 300x50, LARGE_BANNER, BANNER, 300x50, 300x100.
    private fun toAdManagerAdSize(format: AdFormat, context: Context): List<AdSize> {
        // adaptive size for the given width and type, followed by fixed fallback sizes
        fun adaptiveSizes(context: Context, w: Int, t: String): List<AdSize> {
            val adaptiveSize = mutableListOf<AdSize>()

            // Any t other than exactly "inline" takes the anchored branch, including an empty
            // string or a different case.
            if (t == "inline") {
                adaptiveSize.add(AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, w))
            } else {
                adaptiveSize.add(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, w))
            }

            // Fixed fallback sizes are added only when w is at least 320. For w = 360 with
            // "inline" the list is the inline adaptive size, BANNER, LARGE_BANNER, 300x50, 300x100
            // and MEDIUM_RECTANGLE. Anchored at 360 gives the same list without MEDIUM_RECTANGLE.
            // w = 300 gives the adaptive size alone.
            if (w >= 320) {
                adaptiveSize.addAll(
                    listOf(
                        AdSize.BANNER,
                        AdSize.LARGE_BANNER,
                        AdSize(
                            300,
                            50
                        ),
                        AdSize(
                            300,
                            100
                        )
                    )
                )
                if (t == "inline") {
                    adaptiveSize.add(
                        AdSize.MEDIUM_RECTANGLE,
                    )
                }
            }
            return adaptiveSize
        }

        // Branches are tried in order and the first match wins. B, LB, CB, CU, AB and AU are
        // matched with is, while RB, RU, LeB and LeU are compared with ==.
        return when {
            format is AdFormat.B ||
                    format is AdFormat.UnifiedBannerFormat -> {
                listOf(
                    AdSize.BANNER,
                    AdSize(
                        300,
                        50
                    )
                )
            }

            format is AdFormat.LB ||
                    format is AdFormat.LU -> {
                listOf(
                    AdSize.LARGE_BANNER,
                    AdSize.BANNER,
                    AdSize(
                        300,
                        50
                    ),
                    AdSize(
                        300,
                        100
                    )
                )
            }

            format == AdFormat.RB ||
                    format == AdFormat.RU -> {
                listOf(
                    AdSize.MEDIUM_RECTANGLE,
                    AdSize.BANNER,
                    AdSize.LARGE_BANNER,
                    AdSize(
                        300,
                        50
                    ),
                    AdSize(
                        300,
                        100
                    )
                )

            }

            format == AdFormat.LeB ||
                    format == AdFormat.LeU -> {
                listOf(AdSize.LEADERBOARD)

            }

            // CB and CU pass format.w and format.h straight into AdSize, giving exactly one size
            // and no fallback.
            format is AdFormat.CB -> {
                listOf(
                    AdSize(
                        format.w,
                        format.h
                    )
                )

            }

            format is AdFormat.CU -> {
                listOf(
                    AdSize(
                        format.w,
                        format.h
                    )
                )

            }

            format is AdFormat.AB -> {
                // This return leaves toAdManagerAdSize directly. The result is the same as falling
                // through the when.
                return adaptiveSizes(context, format.w, format.t)

            }

            format is AdFormat.AU -> {
                return adaptiveSizes(context, format.w, format.t)

            }

            else -> {
                // Formats not matched above, full-screen and native ones included, get a single
                // BANNER size.
                listOf(AdSize.BANNER)
            }
        }
    }

    // Initializes the SDK inside a block handed to TaskExecutor.runBackgroundTask. onImpression is
    // invoked first, on every init call, before any configuration. The child-directed tag is
    // applied only when isChildUser is exactly true. It copies the current configuration through
    // toBuilder, so other settings already set are kept, and it is set before MobileAds.initialize
    // so it is in place from initialization onward. Any throwable is reported and swallowed, so
    // callers never see an exception from here.
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        timeout: Int,
        crackleId: String,
        onImpression: ImpressionCallback
    ) {
        // initialize the Ad SDK
        TaskExecutor.runBackgroundTask {
            try {

                onImpression.invoke()
                if (CrackleSettings.isChildUser == true) {
                    val requestConfiguration = MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                        .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)
                }
                MobileAds.initialize(context)
            } catch (tb: Throwable) {
                val stackTrace = tb.stackTraceToString()
                SdkVersionReporter.report(
                    AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    CrackleAdManager,
                    stackTrace
                )
            }
        }
    }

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

    // Loads one banner slot from adUnitId and, when addOnAdUnitId has a non-empty FSN entry, a
    // second native request in parallel. Either loader can fill. A native fill is rendered into a
    // sized RelativeLayout, and a banner fill is queued as the AdManagerAdView itself. Both kinds
    // are queued under adFormat[0] with tag.element. Load failures are counted through the
    // listeners built below, and any exception while setting up is reported and answered with
    // onAdFailedToLoad.
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        fp: Double,
        adData: Any,
        addOnAdUnitId: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        adRequestId: String
    ) {

        TaskExecutor.runBackgroundTask {
            try {
                // Shared by both loaders and their listeners. The first fill flips it, so
                // onAdLoaded(fp) is called once, but a later fill from the other loader is still
                // queued.
                val callbackCompleted = AtomicBoolean(false)
                // One slot for the primary unit plus one for a non-empty FSN entry, the only add-on
                // loaded here. Each source that fails takes one away, and a failure is reported
                // only when the count reaches 0 and nothing has loaded. With one FSN entry it starts at 2.
                val loadTaskCountAtomic = AtomicInteger(if (addOnAdUnitId[AdFormat.FSN].isNullOrEmpty()) 1 else 2)
                // The request depends only on adFormat[0]. B, LB and AB pass their p as the
                // collapsible extra, and every other first format gets none. An empty adFormat
                // list throws here; the throwable is caught below and ends in onAdFailedToLoad.
                val request = when (val firstFormat = adFormat[0]) {
                    is AdFormat.B -> getAdManagerAdRequest(
                        fp,
                        extras,
                        firstFormat.p
                    )

                    is AdFormat.LB -> getAdManagerAdRequest(
                        fp,
                        extras,
                        firstFormat.p
                    )

                    is AdFormat.AB -> getAdManagerAdRequest(
                        fp,
                        extras,
                        firstFormat.p
                    )

                    else -> {
                        getAdManagerAdRequest(fp, extras)
                    }
                }
                // Ref.ObjectRef gives the loaded callbacks and the listener one shared, mutable
                // tag. Each fill appends "_" and the current time in milliseconds, so an adRequestId of
                // "home" becomes "home_<millis>". A second fill on the same load adds a second
                // suffix to the tag that already has one.
                val tag = Ref.ObjectRef<String>()
                tag.element = adRequestId
                // One AdLoader accepts either a native ad or an Ad Manager banner view for the
                // same request, and whichever kind the server returns runs its own callback. The
                // sizes allowed for the banner view come from every format in adFormat.
                AdLoader.Builder(
                    context,
                    adUnitId
                )
                    .forNativeAd { nativeAd ->
                        tag.element = tag.element + "_" + System.currentTimeMillis()
                        // The native fill gets a new container, 320x50 dp by default, with
                        // centered FrameLayout params, so a FrameLayout host centers it.
                        val containerView = RelativeLayout(context)
                        val params = FrameLayout.LayoutParams(
                            dpToPx(context, 320.0f),
                            dpToPx(context, 50.0f)
                        )
                        params.gravity = Gravity.CENTER
                        containerView.layoutParams = params

                        // default size
                        val maxAd = CrackleAd(fp, 320, 50)

                        // The default binder maps only headline, advertiser, icon, options and
                        // call-to-action ids. Body, rating and media are left unmapped, so
                        // showNativeAd skips them.
                        var customNativeBinderNew: CrackleNativeAdViewBinder =
                            CrackleNativeAdViewBinder.Builder(R.layout.b)
                                .setHeadlineTextViewId(R.id.e)
                                .setAdvertiserTextViewId(R.id.h)
                                .setIconImageViewId(R.id.a)
                                .setOptionsContentViewGroupId(R.id.f)
                                .setCallToActionButtonId(R.id.d)
                                .build()

                        // The first format picks the size and layout. LB gives 320x100 dp and a
                        // binder that adds body and rating. RB gives 300x250 dp and adds media as
                        // well. Every other format keeps 320x50. The container params and maxAd
                        // change together, so the size reported in the queue matches the view.
                        when (adFormat[0]) {
                            is AdFormat.LB -> {
                                val largeParams = FrameLayout.LayoutParams(
                                    dpToPx(context, 320.0f),
                                    dpToPx(context, 100.0f)
                                )
                                largeParams.gravity = Gravity.CENTER
                                containerView.layoutParams = largeParams
                                maxAd.height = 100
                                customNativeBinderNew =
                                    CrackleNativeAdViewBinder.Builder(R.layout.c)
                                        .setHeadlineTextViewId(R.id.e)
                                        .setBodyTextViewId(R.id.c)
                                        .setAdvertiserTextViewId(R.id.h)
                                        .setIconImageViewId(R.id.a)
                                        .setStarRatingContentViewGroupId(R.id.g)
                                        .setOptionsContentViewGroupId(R.id.f)
                                        .setCallToActionButtonId(R.id.d)
                                        .build()
                            }

                            // Matched by equality with the RB value, while LB above is matched by
                            // type.
                            AdFormat.RB -> {
                                val rectangleParams = FrameLayout.LayoutParams(
                                    dpToPx(context, 300.0f),
                                    dpToPx(context, 250.0f)
                                )
                                rectangleParams.gravity = Gravity.CENTER
                                containerView.layoutParams = rectangleParams
                                maxAd.width = 300
                                maxAd.height = 250
                                customNativeBinderNew =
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

                            else -> {

                            }
                        }

                        // The container was created just above, so removeAllViews clears nothing.
                        // The NativeAdView returned by showNativeAd becomes its only child, which
                        // is the child destroyBannerAd later looks for at index 0.
                        containerView.removeAllViews()
                        containerView.addView(
                            showNativeAd(
                                context, convertToCrackleNativeAd(
                                    nativeAd, context
                                ), customNativeBinderNew
                            )
                        )

                        // Response info is logged only when the SDK provides it. An ad without it
                        // is still queued.
                        val responseInfo = nativeAd.responseInfo
                        responseInfo?.let {
                            ResponseInfoLogger.logResponseInfo(
                                it,
                                "toString(...)",
                                CrackleAdManager,
                                context
                            )
                        }

                        // default refresh interval is 55
                        CrackleAdManager.addAdToQueue(
                            context.applicationContext,
                            name,
                            adFormat[0],
                            listOf(containerView),
                            if (adExpiryTime > 0) adExpiryTime else 55,
                            crackleAdUnitId,
                            maxAd,
                            tag.element
                        )

                        // The listener is attached after queuing and fires for each paid event.
                        // AdValue reports revenue in micro-units, so 1000000.0 is the factor to
                        // whole currency units: 250000 micros corresponds to 0.25.
                        nativeAd.setOnPaidEventListener {
                            RatioReporter.divideAndInvoke(it.valueMicros.toDouble(), 1000000.0, onPaidEvent)
                        }

                        // compareAndSet lets only the first fill across both loaders report
                        // success. A fallback fill after a primary fill updates the queue
                        // silently.
                        if (callbackCompleted.compareAndSet(false, true)) {
                            crackleAdViewAdListener.onAdLoaded(fp)
                        }
                    }
                    .forAdManagerAdView(
                        OnAdManagerAdViewLoadedListener { adManagerAdView ->
                            tag.element = tag.element + "_" + System.currentTimeMillis()

                            // An SDK view that already has a parent can't be added to another
                            // parent. Emptying that parent detaches it, and also removes any
                            // siblings the parent held.
                            if (adManagerAdView.parent != null) {
                                val container = (adManagerAdView.parent as? ViewGroup)
                                container?.removeAllViews()
                            }
                            // The queued size is the served AdSize, for example CrackleAd(fp, 300,
                            // 250) for a medium rectangle. When adSize is null it defaults to
                            // 320x250.
                            val maxAd =
                                CrackleAd(fp, adManagerAdView.adSize?.width ?: 320, adManagerAdView.adSize?.height ?: 250)

                            val responseInfo = adManagerAdView.responseInfo
                            responseInfo?.let {
                                ResponseInfoLogger.logResponseInfo(
                                    it,
                                    "toString(...)",
                                    CrackleAdManager,
                                    context
                                )
                            }

                            CrackleAdManager.addAdToQueue(
                                context.applicationContext,
                                name,
                                adFormat[0],
                                listOf(adManagerAdView),
                                if (adExpiryTime > 0) adExpiryTime else 55,
                                crackleAdUnitId,
                                maxAd,
                                tag.element
                            )
                            // Paid events from the banner view are converted with the same
                            // micro-unit factor as native fills.
                            adManagerAdView.setOnPaidEventListener {
                                RatioReporter.divideAndInvoke(
                                    it.valueMicros.toDouble(),
                                    1000000.0,
                                    onPaidEvent
                                )
                            }
                            // Same once-only guard as the native branch, so a banner fill after a
                            // native fill, or the reverse, does not call onAdLoaded a second time.
                            if (callbackCompleted.compareAndSet(false, true)) {
                                crackleAdViewAdListener.onAdLoaded(fp)
                            }
                        },
                        *(adFormat.flatMap { toAdManagerAdSize(it, context) }.toTypedArray())
                    )
                    .withAdListener(
                        AdViewBannerListener(
                            loadTaskCountAtomic,
                            callbackCompleted,
                            crackleAdViewAdListener,
                            context,
                            tag,
                            onImpression
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build().loadAd(request)

                // Fallback native ad unit
                val fallbackAdUnitId = addOnAdUnitId[AdFormat.FSN]
                // The fallback runs only for a non-empty FSN id. It uses a fresh request with no
                // collapsible extra, and it shares tag, callbackCompleted and the counter with the
                // primary loader, so its fill also appends a timestamp to the same tag.
                if (!fallbackAdUnitId.isNullOrEmpty()) {
                    AdLoader.Builder(context, fallbackAdUnitId)
                        .forNativeAd { nativeAd ->
                            tag.element = tag.element + "_" + System.currentTimeMillis()
                            val containerView = RelativeLayout(context)
                            val params = FrameLayout.LayoutParams(
                                dpToPx(context, 320.0f),
                                dpToPx(context, 50.0f)
                            )
                            params.gravity = Gravity.CENTER
                            containerView.layoutParams = params

                            // default size
                            val maxAd = CrackleAd(fp, 320, 50)

                            var customNativeBinderNew: CrackleNativeAdViewBinder =
                                CrackleNativeAdViewBinder.Builder(R.layout.b)
                                    .setHeadlineTextViewId(R.id.e)
                                    .setAdvertiserTextViewId(R.id.h)
                                    .setIconImageViewId(R.id.a)
                                    .setOptionsContentViewGroupId(R.id.f)
                                    .setCallToActionButtonId(R.id.d)
                                    .build()

                            // Mirrors the primary native sizing and layouts exactly. A change to
                            // one branch's container size, maxAd size or binder needs the same
                            // change in the other, or fills of the same format will differ
                            // depending on which loader won.
                            when (adFormat[0]) {
                                is AdFormat.LB -> {
                                    val largeParams = FrameLayout.LayoutParams(
                                        dpToPx(context, 320.0f),
                                        dpToPx(context, 100.0f)
                                    )
                                    largeParams.gravity = Gravity.CENTER
                                    containerView.layoutParams = largeParams
                                    maxAd.height = 100
                                    customNativeBinderNew =
                                        CrackleNativeAdViewBinder.Builder(R.layout.c)
                                            .setHeadlineTextViewId(R.id.e)
                                            .setBodyTextViewId(R.id.c)
                                            .setAdvertiserTextViewId(R.id.h)
                                            .setIconImageViewId(R.id.a)
                                            .setStarRatingContentViewGroupId(R.id.g)
                                            .setOptionsContentViewGroupId(R.id.f)
                                            .setCallToActionButtonId(R.id.d)
                                            .build()
                                }

                                AdFormat.RB -> {
                                    val rectangleParams = FrameLayout.LayoutParams(
                                        dpToPx(context, 300.0f),
                                        dpToPx(context, 250.0f)
                                    )
                                    rectangleParams.gravity = Gravity.CENTER
                                    containerView.layoutParams = rectangleParams
                                    maxAd.width = 300
                                    maxAd.height = 250
                                    customNativeBinderNew =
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

                                else -> {

                                }
                            }

                            containerView.removeAllViews()
                            containerView.addView(
                                showNativeAd(
                                    context, convertToCrackleNativeAd(
                                        nativeAd, context
                                    ), customNativeBinderNew
                                )
                            )

                            val responseInfo = nativeAd.responseInfo
                            responseInfo?.let {
                                ResponseInfoLogger.logResponseInfo(
                                    it,
                                    "toString(...)",
                                    CrackleAdManager,
                                    context
                                )
                            }

                            // default refresh interval is 55
                            CrackleAdManager.addAdToQueue(
                                context.applicationContext,
                                name,
                                adFormat[0],
                                listOf(containerView),
                                if (adExpiryTime > 0) adExpiryTime else 55,
                                crackleAdUnitId,
                                maxAd,
                                tag.element
                            )

                            nativeAd.setOnPaidEventListener {
                                RatioReporter.divideAndInvoke(it.valueMicros.toDouble(), 1000000.0, onPaidEvent)
                            }

                            // Whichever of the primary and fallback loaders fills first reports
                            // onAdLoaded. The other fill is still queued.
                            if (callbackCompleted.compareAndSet(false, true)) {
                                crackleAdViewAdListener.onAdLoaded(fp)
                            }
                        }
                        .withAdListener(
                            AdViewListener(
                                loadTaskCountAtomic,
                                callbackCompleted,
                                crackleAdViewAdListener,
                                context,
                                tag,
                                onImpression
                            )
                        )
                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                        .build()
                        .loadAd(getAdManagerAdRequest(fp, extras))
                }
            } catch (tb: Throwable) {
                val stackTrace = tb.stackTraceToString()
                SdkVersionReporter.report(
                    AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    CrackleAdManager,
                    stackTrace
                )
                // Only throwables raised while building or starting the loaders land here.
                // Failures the SDK reports later go through the listeners instead.
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    // Loads the primary Ad Manager interstitial and, for each FSN add-on with a non-empty id, a
    // native ad that can be shown full screen. Setup runs inside TaskExecutor.runOnMainThread.
    // Every entry whose id is empty and every entry of another format is reported and counted down
    // immediately, so the listener gets one failure only after every source has resolved without a
    // fill.
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        fp: Double,
        adData: Any,
        addOnAdUnitId: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        TaskExecutor.runOnMainThread {
            try {

                val callbackCompleted = AtomicBoolean(false)
                // One slot for the primary unit plus one per add-on entry. With {FSN: "id1", RI:
                // "id2"} the counter starts at 3. The RI entry is unsupported here and drops it to
                // 2 at once, leaving the primary and FSN loads to resolve it.
                val loadTaskCountAtomic = AtomicInteger(addOnAdUnitId.size + 1)
                val adManagerRequest = getAdManagerAdRequest(fp, extras)
                // The primary load callback receives the same counter and flag as the add-ons,
                // plus fp, this adapter, the expiry and the paid-event callback needed to queue
                // the interstitial.
                AdManagerInterstitialAd.load(
                    context,
                    adUnitId,
                    adManagerRequest,
                    AdManagerInterstitialLoadCallback(
                        loadTaskCountAtomic,
                        callbackCompleted,
                        crackleAdListener,
                        context,
                        fp,
                        this,
                        adExpiryTime,
                        crackleAdUnitId,
                        onPaidEvent
                    )
                )
                // Only FSN entries start a request. Every other format falls to the reporting
                // branch.
                for ((adFormat, adId) in addOnAdUnitId) {
                    var loadTask: Runnable? = null
                    if (adFormat is AdFormat.FSN) {
                        if (adId.isNotEmpty()) {
                            // The native load is wrapped in a Runnable here and started after the
                            // branch through TaskExecutor.runBackgroundTask, so building the
                            // loader does not run inside this block.
                            loadTask = Runnable {
                                AdLoader.Builder(context, adId)
                                    .forNativeAd { nativeAd ->
                                        val responseInfo = nativeAd.responseInfo
                                        responseInfo?.let {
                                            ResponseInfoLogger.logResponseInfo(
                                                it,
                                                "toString(...)",
                                                CrackleAdManager,
                                                context
                                            )
                                        }
                                        // A full-screen native fill carries no size, so it is
                                        // queued with width and height 0, under InterstitialFormat
                                        // and with an empty tag.
                                        val maxAd = CrackleAd(fp, 0, 0)
                                        CrackleAdManager.addAdToQueue(
                                            context.applicationContext,
                                            name,
                                            AdFormat.InterstitialFormat,
                                            convertToCrackleNativeAd(nativeAd, context),
                                            if (adExpiryTime > 0) adExpiryTime else 55,
                                            crackleAdUnitId,
                                            maxAd,
                                            ""
                                        )
                                        nativeAd.setOnPaidEventListener {
                                            RatioReporter.divideAndInvoke(it.valueMicros.toDouble(), 1000000.0, onPaidEvent)
                                        }
                                        // Shares the once-only flag with the primary interstitial
                                        // callback, so the listener hears one onAdLoaded whichever
                                        // source fills first.
                                        if (callbackCompleted.compareAndSet(false, true)) {
                                            crackleAdListener.onAdLoaded(fp)
                                        }
                                    }
                                    .withAdListener(
                                        FullScreenAdListener(
                                            loadTaskCountAtomic,
                                            callbackCompleted,
                                            crackleAdListener,
                                            context,
                                            onImpression
                                        )
                                    )
                                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                                    .build()
                                    .loadAd(getAdManagerAdRequest(fp, extras))
                            }
                        } else {
                            // The report names both the empty id and its format, so the host can
                            // trace which add-on entry was misconfigured.
                            val customError =
                                "ad unit Id empty = $adId for format = $adFormat in interstitial"
                            CrackleAdManager.sspReportingRequest(
                                customError,
                                "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            // The decrement can be the last one if the primary load has already
                            // failed. In that case onAdFailedToLoad is raised here, since no other
                            // callback is left to raise it.
                            if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    } else {
                        val customError =
                            "unsupported ad format to call in interstitial,  ad unit Id = $adId ad format = $adFormat"
                        CrackleAdManager.sspReportingRequest(
                            customError,
                            "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                        )
                        if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                    // loadTask stays null for empty or unsupported entries, so only real native
                    // requests are started.
                    loadTask?.let {
                        TaskExecutor.runBackgroundTask(it)
                    }
                }

            } catch (tb: Throwable) {
                val stackTrace = tb.stackTraceToString()
                SdkVersionReporter.report(
                    AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    CrackleAdManager,
                    stackTrace
                )
                // An exception while setting up fails the whole load, even if some requests have
                // already started and may still fill later.
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    // Loads a rewarded ad from adUnitId and, in parallel, any add-on interstitial, FSN native or
    // RI unit listed in addOnAdUnitId. The counter and once-only flag are shared by every loader,
    // as in loadInterstitialAd. showRewardedAd accepts each of the resulting object types.
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        fp: Double,
        adData: Any,
        addOnAdUnitId: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val callbackCompleted = AtomicBoolean(false)
                // One slot per add-on entry plus the primary. Entries with an empty id or an
                // unsupported format count down right away, inside the loop.
                val loadTaskCountAtomic = AtomicInteger(addOnAdUnitId.size + 1)
                val adManagerRequest = getAdManagerAdRequest(fp, extras)

                // RewardedAd.load accepts the AdManagerAdRequest, since AdManagerAdRequest extends
                // AdRequest. The same request object is not reused for the add-ons; each add-on
                // gets its own built request.
                RewardedAd.load(
                    context,
                    adUnitId,
                    adManagerRequest,
                    RewardedLoadCallback(
                        loadTaskCountAtomic,
                        callbackCompleted,
                        crackleAdListener,
                        context,
                        fp,
                        this,
                        adExpiryTime,
                        crackleAdUnitId,
                        onPaidEvent
                    )
                )

                for ((adFormat, adId) in addOnAdUnitId) {
                    when (adFormat) {
                        is AdFormat.InterstitialFormat -> {
                            if (adId.isNotEmpty()) {
                                // An interstitial add-on is loaded with its own callback. The
                                // object it queues is one showRewardedAd handles in its
                                // AdManagerInterstitialAd branch.
                                AdManagerInterstitialAd.load(
                                    context,
                                    adId,
                                    getAdManagerAdRequest(fp, extras),
                                    ManagerInterstitialLoader(
                                        loadTaskCountAtomic,
                                        callbackCompleted,
                                        crackleAdListener,
                                        context,
                                        fp,
                                        this,
                                        adExpiryTime,
                                        crackleAdUnitId,
                                        onPaidEvent
                                    )
                                )
                            } else {
                                val customError =
                                    "ad unit Id empty = $adId for format = $adFormat in rewarded"
                                CrackleAdManager.sspReportingRequest(
                                    customError,
                                    "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        is AdFormat.FSN -> {
                            if (adId.isNotEmpty()) {
                                // The native add-on starts in a background task. Its fill is
                                // converted into a CrackleNativeAd rather than a view.
                                TaskExecutor.runBackgroundTask {
                                    AdLoader.Builder(context, adId)
                                        .forNativeAd { nativeAd ->
                                            val responseInfo = nativeAd.responseInfo
                                            responseInfo?.let {
                                                ResponseInfoLogger.logResponseInfo(
                                                    it,
                                                    "toString(...)",
                                                    CrackleAdManager,
                                                    context
                                                )
                                            }
                                            val maxAd = CrackleAd(fp, 0, 0)
                                            // Queued under InterstitialFormat2, with zero size and
                                            // an empty tag.
                                            CrackleAdManager.addAdToQueue(
                                                context.applicationContext,
                                                name,
                                                AdFormat.InterstitialFormat2,
                                                convertToCrackleNativeAd(nativeAd, context),
                                                if (adExpiryTime > 0) adExpiryTime else 55,
                                                crackleAdUnitId,
                                                maxAd,
                                                ""
                                            )
                                            nativeAd.setOnPaidEventListener {
                                                RatioReporter.divideAndInvoke(it.valueMicros.toDouble(), 1000000.0, onPaidEvent)
                                            }
                                            // The first fill from any of the rewarded,
                                            // interstitial, native or RI loaders reports success.
                                            // The others are still queued.
                                            if (callbackCompleted.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(fp)
                                            }
                                        }
                                        .withAdListener(
                                            ImpressionAdListener(
                                                loadTaskCountAtomic,
                                                callbackCompleted,
                                                crackleAdListener,
                                                context,
                                                onImpression
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                        .loadAd(getAdManagerAdRequest(fp, extras))
                                }
                            } else {
                                val customError =
                                    "ad unit Id empty = $adId for format = $adFormat in rewarded"
                                CrackleAdManager.sspReportingRequest(
                                    customError,
                                    "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        is AdFormat.RI -> {
                            if (adId.isNotEmpty()) {
                                // The RI add-on has its own load callback. showRewardedAd can show
                                // the resulting ad through its RewardedInterstitialAd branch.
                                RewardedInterstitialAd.load(
                                    context,
                                    adId,
                                    getAdManagerAdRequest(fp, extras),
                                    RewardedInterstitialLoader(
                                        loadTaskCountAtomic,
                                        callbackCompleted,
                                        crackleAdListener,
                                        context,
                                        fp,
                                        this,
                                        adExpiryTime,
                                        crackleAdUnitId,
                                        onPaidEvent
                                    )
                                )
                            } else {
                                val customError =
                                    "ad unit Id empty = $adId for format = $adFormat in rewarded"
                                CrackleAdManager.sspReportingRequest(
                                    customError,
                                    "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        else -> {
                            // Any other format in the map is reported as unsupported and counted
                            // down, so it never holds back the failure callback.
                            val customError =
                                "unsupported ad format to call in rewarded,  ad unit Id = $adId ad format = $adFormat"
                            CrackleAdManager.sspReportingRequest(
                                customError,
                                "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            } catch (tb: Throwable) {
                val stackTrace = tb.stackTraceToString()
                SdkVersionReporter.report(
                    AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    CrackleAdManager,
                    stackTrace
                )
                // A throwable while setting up fails the load through the listener instead of
                // escaping TaskExecutor.
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    // Makes one request that can return either a native ad or a banner view. It has no add-ons, no
    // counter and no once-only flag: each fill calls onAdLoaded directly, and
    // SingleRequestAdViewListener receives only the listener, context, tag and onImpression. The
    // tag grows by a timestamp on each fill, as in loadBannerAd.
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        fp: Double,
        adData: Any,
        addOnAdUnitId: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        nativeAdUnitId: String,
        adRequestId: String
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                // The request depends only on adFormat[0]. UnifiedBannerFormat, LU and AU pass
                // their p as the collapsible extra; other formats send none.
                val request = when (val firstFormat = adFormat[0]) {
                    is AdFormat.UnifiedBannerFormat -> getAdManagerAdRequest(
                        fp,
                        extras,
                        firstFormat.p
                    )

                    is AdFormat.LU -> getAdManagerAdRequest(
                        fp,
                        extras,
                        firstFormat.p
                    )

                    is AdFormat.AU -> getAdManagerAdRequest(
                        fp,
                        extras,
                        firstFormat.p
                    )

                    else -> {
                        getAdManagerAdRequest(fp, extras)
                    }
                }
                val tag = Ref.ObjectRef<String>()
                tag.element = adRequestId
                AdLoader.Builder(
                    context,
                    adUnitId
                )
                    .forNativeAd { nativeAd ->
                        tag.element = tag.element + "_" + System.currentTimeMillis()
                        val responseInfo = nativeAd.responseInfo
                        responseInfo?.let {
                            ResponseInfoLogger.logResponseInfo(
                                it,
                                "toString(...)",
                                CrackleAdManager,
                                context
                            )
                        }
                        // Unlike loadBannerAd, a native fill here is queued as a CrackleNativeAd
                        // with zero size instead of a rendered container. Rendering is left to
                        // whoever takes it from the queue, for example through showNativeAd or
                        // showMaxNativeAd.
                        val maxAd = CrackleAd(fp, 0, 0)
                        CrackleAdManager.addAdToQueue(
                            context.applicationContext,
                            name,
                            adFormat[0],
                            convertToCrackleNativeAd(nativeAd, context),
                            if (adExpiryTime > 0) adExpiryTime else 55,
                            crackleAdUnitId,
                            maxAd,
                            tag.element
                        )
                        nativeAd.setOnPaidEventListener {
                            RatioReporter.divideAndInvoke(
                                it.valueMicros.toDouble(),
                                1000000.0,
                                onPaidEvent
                            )
                        }
                        // No guard here: every native fill calls onAdLoaded.
                        crackleAdViewAdListener.onAdLoaded(fp)
                    }
                    .forAdManagerAdView(
                        OnAdManagerAdViewLoadedListener { adManagerAdView ->
                            tag.element = tag.element + "_" + System.currentTimeMillis()

                            val responseInfo = adManagerAdView.responseInfo
                            responseInfo?.let {
                                ResponseInfoLogger.logResponseInfo(
                                    it,
                                    "toString(...)",
                                    CrackleAdManager,
                                    context
                                )
                            }

                            // Detaches an already-parented banner view by emptying its parent, so
                            // it can be attached again when shown.
                            if (adManagerAdView.parent != null) {
                                val container = (adManagerAdView.parent as? ViewGroup)
                                container?.removeAllViews()
                            }
                            // Falls back to 320x250 when the served size is unknown, the same
                            // default as loadBannerAd.
                            val maxAd =
                                CrackleAd(fp, adManagerAdView.adSize?.width ?: 320, adManagerAdView.adSize?.height ?: 250)

                            CrackleAdManager.addAdToQueue(
                                context.applicationContext,
                                name,
                                adFormat[0],
                                listOf(adManagerAdView),
                                if (adExpiryTime > 0) adExpiryTime else 55,
                                crackleAdUnitId,
                                maxAd,
                                tag.element
                            )
                            adManagerAdView.setOnPaidEventListener {
                                RatioReporter.divideAndInvoke(
                                    it.valueMicros.toDouble(),
                                    1000000.0,
                                    onPaidEvent
                                )
                            }
                            // Every banner fill calls onAdLoaded with the floor price, since only
                            // this one request exists.
                            crackleAdViewAdListener.onAdLoaded(fp)
                        },
                        *(adFormat.flatMap { toAdManagerAdSize(it, context) }.toTypedArray())
                    )
                    .withAdListener(
                        SingleRequestAdViewListener(
                            crackleAdViewAdListener,
                            context,
                            tag,
                            onImpression
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build().loadAd(request)

            } catch (tb: Throwable) {
                val stackTrace = tb.stackTraceToString()
                SdkVersionReporter.report(
                    AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    CrackleAdManager,
                    stackTrace
                )
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    // Loads an app open ad and any FSN native add-ons, sharing a counter and a once-only flag as
    // in the other full-screen loads. AppOpenLoadCallback takes its arguments in a different order
    // from the other load callbacks: context first and the counter last. Calls to it must follow
    // that order.
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        fp: Double,
        adData: Any,
        addOnAdUnitId: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val callbackCompleted = AtomicBoolean(false)
                // One slot per add-on entry plus the primary app open request.
                val loadTaskCountAtomic = AtomicInteger(addOnAdUnitId.size + 1)
                val adManagerRequest = getAdManagerAdRequest(fp, extras)

                AppOpenAd.load(
                    context,
                    adUnitId,
                    adManagerRequest,
                    AppOpenLoadCallback(
                        context,
                        fp,
                        this,
                        adExpiryTime,
                        crackleAdUnitId,
                        callbackCompleted,
                        crackleAdListener,
                        onPaidEvent,
                        loadTaskCountAtomic
                    )
                )

                for ((adFormat, adId) in addOnAdUnitId) {
                    when (adFormat) {
                        is AdFormat.FSN -> {
                            if (adId.isNotEmpty()) {
                                // Each non-empty FSN add-on is loaded in a background task, and
                                // its fill is queued as a native wrapper.
                                TaskExecutor.runBackgroundTask {
                                    AdLoader.Builder(context, adId)
                                        .forNativeAd { nativeAd ->
                                            val responseInfo = nativeAd.responseInfo
                                            responseInfo?.let {
                                                ResponseInfoLogger.logResponseInfo(
                                                    it,
                                                    "toString(...)",
                                                    CrackleAdManager,
                                                    context
                                                )
                                            }
                                            val maxAd = CrackleAd(fp, 0, 0)
                                            // Queued under AO so that showAppOpenAd receives it
                                            // and renders it through its CrackleNativeAd branch.
                                            CrackleAdManager.addAdToQueue(
                                                context.applicationContext,
                                                name,
                                                AdFormat.AO,
                                                convertToCrackleNativeAd(nativeAd, context),
                                                if (adExpiryTime > 0) adExpiryTime else 55,
                                                crackleAdUnitId,
                                                maxAd,
                                                ""
                                            )
                                            nativeAd.setOnPaidEventListener {
                                                RatioReporter.divideAndInvoke(it.valueMicros.toDouble(), 1000000.0, onPaidEvent)
                                            }
                                            // The first fill between the app open ad and the
                                            // native add-ons wins the single onAdLoaded.
                                            if (callbackCompleted.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(fp)
                                            }
                                        }
                                        .withAdListener(
                                            AppOpenNativeLoadListener(
                                                loadTaskCountAtomic,
                                                callbackCompleted,
                                                crackleAdListener,
                                                context,
                                                onImpression
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                        .loadAd(getAdManagerAdRequest(fp, extras))
                                }
                            } else {
                                val customError =
                                    "ad unit Id empty = $adId for format = $adFormat in rewarded interstitial"
                                CrackleAdManager.sspReportingRequest(
                                    customError,
                                    "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        else -> {
                            val customError =
                                "unsupported ad format to call in app open,  ad unit Id = $adId ad format = $adFormat"
                            CrackleAdManager.sspReportingRequest(
                                customError,
                                "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            // Formats other than FSN are reported and counted down. With only
                            // unsupported add-ons, the primary result alone decides the outcome.
                            if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            } catch (tb: Throwable) {
                val stackTrace = tb.stackTraceToString()
                SdkVersionReporter.report(
                    AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    CrackleAdManager,
                    stackTrace
                )
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    // Loads a rewarded interstitial and, in parallel, any interstitial or FSN native add-on. The
    // counter and flag are shared as in the other full-screen loads. The Ri-suffixed loader and
    // listener classes are used only here.
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        fp: Double,
        adData: Any,
        addOnAdUnitId: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {

        TaskExecutor.runOnMainThread {
            try {
                val callbackCompleted = AtomicBoolean(false)
                // One slot per add-on entry plus the primary. With an empty map it starts at 1, so
                // the primary callback alone decides success or failure.
                val loadTaskCountAtomic = AtomicInteger(addOnAdUnitId.size + 1)
                val adManagerRequest = getAdManagerAdRequest(fp, extras)

                RewardedInterstitialAd.load(
                    context,
                    adUnitId,
                    adManagerRequest,
                    RewardedInterstitialLoaderRi(
                        loadTaskCountAtomic,
                        callbackCompleted,
                        crackleAdListener,
                        context,
                        fp,
                        this,
                        adExpiryTime,
                        crackleAdUnitId,
                        onPaidEvent
                    )
                )
                for ((adFormat, adId) in addOnAdUnitId) {
                    when (adFormat) {
                        is AdFormat.InterstitialFormat -> {
                            if (adId.isNotEmpty()) {
                                // An interstitial add-on is queued so that
                                // showRewardedInterstitialAd can show it through its
                                // AdManagerInterstitialAd branch.
                                AdManagerInterstitialAd.load(
                                    context,
                                    adId,
                                    getAdManagerAdRequest(fp, extras),
                                    ManagerInterstitialLoaderRi(
                                        loadTaskCountAtomic,
                                        callbackCompleted,
                                        crackleAdListener,
                                        context,
                                        fp,
                                        this,
                                        adExpiryTime,
                                        crackleAdUnitId,
                                        onPaidEvent
                                    )
                                )
                            } else {
                                val customError =
                                    "ad unit Id empty = $adId for format = $adFormat in rewarded interstitial"
                                CrackleAdManager.sspReportingRequest(
                                    customError,
                                    "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        is AdFormat.FSN -> {
                            if (adId.isNotEmpty()) {
                                TaskExecutor.runBackgroundTask {
                                    AdLoader.Builder(context, adId)
                                        .forNativeAd { nativeAd ->
                                            val responseInfo = nativeAd.responseInfo
                                            responseInfo?.let {
                                                ResponseInfoLogger.logResponseInfo(
                                                    it,
                                                    "toString(...)",
                                                    CrackleAdManager,
                                                    context
                                                )
                                            }
                                            val maxAd = CrackleAd(fp, 0, 0)
                                            // The native add-on is queued under RI, with zero size
                                            // and an empty tag.
                                            CrackleAdManager.addAdToQueue(
                                                context.applicationContext,
                                                name,
                                                AdFormat.RI,
                                                convertToCrackleNativeAd(nativeAd, context),
                                                if (adExpiryTime > 0) adExpiryTime else 55,
                                                crackleAdUnitId,
                                                maxAd,
                                                ""
                                            )
                                            nativeAd.setOnPaidEventListener {
                                                RatioReporter.divideAndInvoke(it.valueMicros.toDouble(), 1000000.0, onPaidEvent)
                                            }
                                            // Only the first fill across the rewarded
                                            // interstitial, interstitial and native loaders
                                            // reports onAdLoaded.
                                            if (callbackCompleted.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(fp)
                                            }
                                        }
                                        .withAdListener(
                                            ImpressionAdListenerRi(
                                                loadTaskCountAtomic,
                                                callbackCompleted,
                                                crackleAdListener,
                                                context,
                                                onImpression
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                        .loadAd(getAdManagerAdRequest(fp, extras))
                                }
                            } else {
                                val customError =
                                    "ad unit Id empty = $adId for format = $adFormat in rewarded interstitial"
                                CrackleAdManager.sspReportingRequest(
                                    customError,
                                    "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        else -> {
                            val customError =
                                "unsupported ad format to call in rewarded interstitial,  ad unit Id = $adId ad format = $adFormat"
                            CrackleAdManager.sspReportingRequest(
                                customError,
                                "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            // An unsupported format is reported and counted down. Reaching 0 with
                            // nothing loaded raises the single failure.
                            if (loadTaskCountAtomic.decrementAndGet() == 0 && !callbackCompleted.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            } catch (tb: Throwable) {
                val stackTrace = tb.stackTraceToString()
                SdkVersionReporter.report(
                    AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    CrackleAdManager,
                    stackTrace
                )
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    // Makes a single native request and queues every fill as a CrackleNativeAd under NativeFormat.
    // The tag grows by a timestamp per fill. There is no counter or once-only flag, and failures
    // go through SingleRequestAdViewListener.
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        fp: Double,
        adData: Any,
        timeout: Long,
        extras: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adRequestId: String
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                val tag = Ref.ObjectRef<String>()
                tag.element = adRequestId
                AdLoader.Builder(context, adUnitId)
                    .forNativeAd { nativeAd ->
                        tag.element = tag.element + "_" + System.currentTimeMillis()
                        val responseInfo = nativeAd.responseInfo
                        responseInfo?.let {
                            ResponseInfoLogger.logResponseInfo(
                                it,
                                "toString(...)",
                                CrackleAdManager,
                                context
                            )
                        }
                        // The native wrapper has no fixed size, so it is queued with width and
                        // height 0.
                        val maxAd = CrackleAd(fp, 0, 0)
                        CrackleAdManager.addAdToQueue(
                            context.applicationContext,
                            name,
                            AdFormat.NativeFormat,
                            convertToCrackleNativeAd(nativeAd, context),
                            if (adExpiryTime > 0) adExpiryTime else 55,
                            crackleAdUnitId,
                            maxAd,
                            tag.element
                        )
                        nativeAd.setOnPaidEventListener {
                            RatioReporter.divideAndInvoke(
                                it.valueMicros.toDouble(),
                                1000000.0,
                                onPaidEvent
                            )
                        }
                        // Reports each fill with the floor price passed in.
                        crackleAdViewAdListener.onAdLoaded(fp)
                    }
                    .withAdListener(
                        SingleRequestAdViewListener(
                            crackleAdViewAdListener,
                            context,
                            tag,
                            onImpression
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                    .loadAd(getAdManagerAdRequest(fp, extras))
            } catch (e: Throwable) {
                val stackTrace = e.stackTraceToString()
                SdkVersionReporter.report(
                    AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    CrackleAdManager,
                    stackTrace
                )
                // A setup throwable is reported and ends in onAdFailedToLoad. Failures from the
                // request itself go through the listener.
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    // Shows a queued interstitial that is either an SDK interstitial or a native wrapper. Each
    // handled branch returns right after starting the show. Any other type, or a throwable before
    // a return, reaches onAdFailedToShow at the end, so a failure is reported exactly once for
    // those paths.
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        adDurationInSec: Int
    ) {
        // show the ad
        try {
            when (ad) {
                is AdManagerInterstitialAd -> {
                    // Activity.runOnUiThread runs the block at once when called on the UI thread
                    // and posts it otherwise. In the posted case, a throwable from show is not
                    // caught by this try.
                    activity.runOnUiThread {
                        // The callback is installed before show so that the first full-screen
                        // events already reach crackleAdListener.
                        ad.fullScreenContentCallback =
                            InterstitialFullScreenCallback(
                                crackleAdListener,
                                this@ZZS17,
                                onImpression
                            )
                        ad.show(activity)
                    }
                    return
                }

                is CrackleNativeAd -> {
                    // The full-screen layout binder maps headline, body, advertiser, icon, media,
                    // rating and call-to-action, but not the options view.
                    val customInterstitialBinder =
                        CrackleNativeAdViewBinder.Builder(R.layout.a)
                            .setHeadlineTextViewId(R.id.e)
                            .setBodyTextViewId(R.id.c)
                            .setAdvertiserTextViewId(R.id.h)
                            .setIconImageViewId(R.id.a)
                            .setMediaContentViewGroupId(R.id.b)
                            .setStarRatingContentViewGroupId(R.id.g)
                            .setCallToActionButtonId(R.id.d)
                            .build()
                    // Rendered with the application context rather than the activity.
                    // CrackleAdManager.showFullScreenAd then displays the resulting view.
                    val nativeAdView = showNativeAd(
                        activity.applicationContext,
                        ad,
                        customInterstitialBinder
                    )

                    // No reward listener is passed for interstitials.
                    CrackleAdManager.showFullScreenAd(
                        activity,
                        name,
                        nativeAdView,
                        null,
                        crackleAdListener,
                        adDurationInSec,
                        ad,
                        null
                    )
                    return
                }

                else -> {
                    // An unexpected object type is only reported here. Execution then falls
                    // through to onAdFailedToShow.
                    val customError = "adInterstitial=$ad"
                    CrackleAdManager.sspReportingRequest(
                        customError,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
            }


        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }
        // Reached only when no branch returned: an unknown ad type, or a throwable raised before
        // the return.
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    // Shows a queued rewarded slot, which can hold any of the four object types the rewarded load
    // and its add-ons produce. Each handled type returns after starting the show; anything else
    // ends in onAdFailedToShow.
    override fun showRewardedAd(
        activity: Activity,
        ad: Any, crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        adDurationInSec: Int
    ) {
        // show the ad
        try {
            when (ad) {
                is RewardedAd -> {
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback =
                            RewardedAdCallback(
                                crackleAdListener,
                                this@ZZS17,
                                onImpression
                            )
                        // The SDK's RewardItem is turned into a CrackleReward with the same amount
                        // and type before the reward listener is called.
                        ad.show(activity) {
                            crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                        }
                    }
                    return
                }

                is AdManagerInterstitialAd -> {
                    // An interstitial add-on shown in a rewarded slot.
                    // AdManagerInterstitialAd.show takes no reward callback, so the reward
                    // listener goes to InterstitialAsRewardedShowCallback instead.
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback =
                            InterstitialAsRewardedShowCallback(
                                crackleAdListener,
                                crackleUserRewardListener,
                                this@ZZS17,
                                onImpression
                            )
                        ad.show(activity)
                    }
                    return
                }

                is CrackleNativeAd -> {
                    val customInterstitialBinder =
                        CrackleNativeAdViewBinder.Builder(R.layout.a)
                            .setHeadlineTextViewId(R.id.e)
                            .setBodyTextViewId(R.id.c)
                            .setAdvertiserTextViewId(R.id.h)
                            .setIconImageViewId(R.id.a)
                            .setMediaContentViewGroupId(R.id.b)
                            .setStarRatingContentViewGroupId(R.id.g)
                            .setCallToActionButtonId(R.id.d)
                            .build()
                    val nativeAdView = showNativeAd(
                        activity.applicationContext,
                        ad,
                        customInterstitialBinder
                    )

                    // Unlike the interstitial path, the reward listener is passed, so
                    // showFullScreenAd can reward the user for a native fill.
                    CrackleAdManager.showFullScreenAd(
                        activity,
                        name,
                        nativeAdView,
                        null,
                        crackleAdListener,
                        adDurationInSec,
                        ad,
                        crackleUserRewardListener
                    )
                    return
                }

                is RewardedInterstitialAd -> {
                    // A rewarded interstitial that filled as an RI add-on. Its reward is converted
                    // the same way as a rewarded ad's.
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback =
                            RewardedInterstitialAdCallback(
                                crackleAdListener,
                                this@ZZS17,
                                onImpression
                            )
                        ad.show(activity) {
                            crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                        }
                    }
                    return
                }

                else -> {
                    val customError = "adRewarded=$ad"
                    CrackleAdManager.sspReportingRequest(
                        customError,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }
        // Reached only for an unknown type or a throwable before a return.
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    // Shows a queued rewarded interstitial slot: the SDK rewarded interstitial, an interstitial
    // add-on, or a native wrapper. Unknown types are reported and fall through to
    // onAdFailedToShow.
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any, crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        adDurationInSec: Int
    ) {
        // show the ad
        try {
            when (ad) {
                is RewardedInterstitialAd -> {
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback =
                            RewardedInterstitialShowCallback(
                                crackleAdListener,
                                this@ZZS17,
                                onImpression
                            )
                        // The reward arrives through the show callback and is mapped into
                        // CrackleReward.
                        ad.show(activity) {
                            crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                        }
                    }
                    return
                }

                is AdManagerInterstitialAd -> {
                    // An interstitial add-on has no reward callback of its own, so the reward
                    // listener is handed to its full-screen callback.
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback =
                            InterstitialAsRewardedInterstitialShowCallback(
                                crackleAdListener,
                                crackleUserRewardListener,
                                this@ZZS17,
                                onImpression
                            )
                        ad.show(activity)
                    }
                    return
                }

                is CrackleNativeAd -> {
                    val customInterstitialBinder =
                        CrackleNativeAdViewBinder.Builder(R.layout.a)
                            .setHeadlineTextViewId(R.id.e)
                            .setBodyTextViewId(R.id.c)
                            .setAdvertiserTextViewId(R.id.h)
                            .setIconImageViewId(R.id.a)
                            .setMediaContentViewGroupId(R.id.b)
                            .setStarRatingContentViewGroupId(R.id.g)
                            .setCallToActionButtonId(R.id.d)
                            .build()
                    val nativeAdView = showNativeAd(
                        activity.applicationContext,
                        ad,
                        customInterstitialBinder
                    )

                    // The native wrapper is shown full screen, with the reward listener passed.
                    CrackleAdManager.showFullScreenAd(

                        activity,
                        name,
                        nativeAdView,
                        null,
                        crackleAdListener,
                        adDurationInSec,
                        ad,
                        crackleUserRewardListener
                    )
                    return
                }

                else -> {
                    val customError = "adRewardedInterstitial=$ad"
                    CrackleAdManager.sspReportingRequest(
                        customError,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }
        // Same fall-through failure as the other show methods.
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    // Shows a queued app open slot: the SDK app open ad or an FSN native wrapper. Any other type
    // is reported and ends in onAdFailedToShow.
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onImpression: ImpressionCallback,
        onPaidEvent: PaidEventCallback,
        adDurationInSec: Int
    ) {
        // show the ad
        try {
            when (ad) {

                is AppOpenAd -> {
                    // The full-screen callback is set and show is called in the same UI-thread
                    // block, so the callback is in place before display starts.
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback =
                            AppOpenFullScreenCallback(crackleAdListener, this@ZZS17, onImpression)
                        ad.show(activity)
                    }
                    return
                }

                is CrackleNativeAd -> {
                    val customInterstitialBinder =
                        CrackleNativeAdViewBinder.Builder(R.layout.a)
                            .setHeadlineTextViewId(R.id.e)
                            .setBodyTextViewId(R.id.c)
                            .setAdvertiserTextViewId(R.id.h)
                            .setIconImageViewId(R.id.a)
                            .setMediaContentViewGroupId(R.id.b)
                            .setStarRatingContentViewGroupId(R.id.g)
                            .setCallToActionButtonId(R.id.d)
                            .build()
                    val nativeAdView = showNativeAd(
                        activity.applicationContext,
                        ad,
                        customInterstitialBinder
                    )

                    // No reward listener is passed, because the app open slot has no reward.
                    CrackleAdManager.showFullScreenAd(
                        activity,
                        name,
                        nativeAdView,
                        null,
                        crackleAdListener,
                        adDurationInSec,
                        ad,
                        null
                    )
                    return
                }

                else -> {
                    val customError = "adAppOpen=$ad"
                    CrackleAdManager.sspReportingRequest(
                        customError,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }
        // Reached only when nothing was shown: an unknown type, or a throwable before a return.
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    // Converts the Double to Float for MobileAds.setAppVolume, whose scale runs from 0.0 (muted)
    // to 1.0. Failures are dropped without any report.
    override fun setAppVolume(context: Context, volume: Double) {
        // set the in App Volume
        try {
            MobileAds.setAppVolume(volume.toFloat())
        } catch (_: Throwable) {
            // ignore
        }
    }

    // Destroys the views that banner loads queue: a RelativeLayout holding a NativeAdView as its
    // first child, or an AdManagerAdView queued directly. Anything that is not a ViewGroup is
    // ignored. The work is scheduled through TaskExecutor.runOnMainThread and errors are reported.
    override fun destroyBannerAd(ad: Any) {
        // destroy the ad views
        TaskExecutor.runOnMainThread {
            try {
                if (ad is ViewGroup) {
                    // getChildAt(0) returns null for an empty group, and then neither child check
                    // matches.
                    val child = ad.getChildAt(0)
                    if (child is AdManagerAdView) {
                        child.destroy()
                    }
                    if (child is NativeAdView) {
                        child.destroy()
                    }
                    // An AdManagerAdView is itself a ViewGroup, so a banner queued without a
                    // container reaches this check and is destroyed directly.
                    if (ad is AdManagerAdView) {
                        ad.destroy()
                    }
                    if (ad is NativeAdView) {
                        ad.destroy()
                    }
                }
            } catch (tb: Throwable) {
                val stackTrace = tb.stackTraceToString()
                SdkVersionReporter.report(
                    AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    CrackleAdManager,
                    stackTrace
                )
            }
        }
    }

    // Only native wrappers need releasing here; SDK interstitial objects are left as they are.
    // Failures are reported through sspReportingRequest with sdkVersion appended by hand, not
    // through SdkVersionReporter.
    override fun destroyInterstitialAd(ad: Any) {
        // destroy the ad request
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            CrackleAdManager.sspReportingRequest(
                stackTrace,
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(sdkVersion).append("&av=1.2.4.0").toString()
            )
        }
    }

    // Same rule as interstitials: an app open slot filled by an FSN native add-on releases its
    // NativeAd, and an AppOpenAd is left as it is.
    override fun destroyAppOpenAd(ad: Any) {
        // destroy the ad request
        try {

            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            CrackleAdManager.sspReportingRequest(
                stackTrace,
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(sdkVersion).append("&av=1.2.4.0").toString()
            )
        }
    }

    // Releases only a native wrapper queued by a rewarded FSN add-on. Other rewarded objects pass
    // through untouched.
    override fun destroyRewardedAd(ad: Any) {
        // destroy the ad request
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            CrackleAdManager.sspReportingRequest(
                stackTrace,
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(sdkVersion).append("&av=1.2.4.0").toString()
            )
        }
    }

    // Releases only a native wrapper from an FSN add-on, using the same reporting as the other
    // full-screen destroy methods.
    override fun destroyRewardedInterstitialAd(ad: Any) {
        // destroy the ad request
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            CrackleAdManager.sspReportingRequest(
                stackTrace,
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(sdkVersion).append("&av=1.2.4.0").toString()
            )
        }
    }

    // Builds a new AdsError with code -1 on every access, so callers never share one error
    // instance.
    private val internalErrorMsg: AdsError
        get() {
            return AdsError(-1, "Internal Error")
        }

    // Registers the app's WebView with the Google Mobile Ads SDK so it can work with ads shown
    // inside that WebView.
    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }

    // Renders a wrapped NativeAd into a NativeAdView using the binder's layout and view ids. Each
    // asset sits in its own try, so a missing id or view only skips that asset. Assets the ad
    // lacks are set to INVISIBLE, which keeps their space in the layout, unlike GONE. Any
    // non-NativeAd wrapper, or a throwable outside the per-asset blocks, returns an empty
    // FrameLayout instead of throwing.
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                // The MediaView is created up front but is attached only when the binder maps a
                // media container and the ad has media content.
                val adView = NativeAdView(context)
                val mediaContentView = MediaView(context)

                val inflater = LayoutInflater.from(context)
                // Inflating with a null parent means the root's own layout_ attributes are not
                // turned into LayoutParams.
                val root =
                    inflater.inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                try {
                    // -1 marks an unmapped id. If an id is mapped but absent from the layout,
                    // findViewById returns null, the dereference throws, and that throwable is
                    // reported while the other assets still bind.
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        val headlineTextView =
                            root.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        if (nativeAd.headline != null) {
                            headlineTextView.text = nativeAd.headline
                            adView.headlineView = headlineTextView
                        } else {
                            headlineTextView.visibility = View.INVISIBLE
                        }
                    }
                } catch (tb: Throwable) {
                    val stackTrace = tb.stackTraceToString()
                    CrackleAdManager.sspReportingRequest(
                        stackTrace,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                try { // Register the CTA view if the mapping is set
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        val ctaView =
                            root.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)

                        // A call-to-action view that is not a TextView is registered without text.
                        // A TextView, which includes Button, gets the text as well. An ad with no
                        // call to action hides whichever view is mapped.
                        if (ctaView !is TextView && nativeAd.callToAction != null) {
                            adView.callToActionView = ctaView
                        } else if (ctaView is TextView && nativeAd.callToAction != null) {
                            ctaView.text = nativeAd.callToAction
                            adView.callToActionView = ctaView
                        } else {
                            ctaView.visibility = View.INVISIBLE
                        }

                    }
                } catch (tb: Throwable) {
                    val stackTrace = tb.stackTraceToString()
                    CrackleAdManager.sspReportingRequest(
                        stackTrace,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                try { // Register the media view if the mapping is set
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        val mediaViewGroup =
                            root.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        // The media content is set on the MediaView before it is added to the
                        // mapped container and registered with adView.
                        if (nativeAd.mediaContent != null) {
                            mediaContentView.mediaContent = nativeAd.mediaContent
                            mediaViewGroup?.addView(mediaContentView)
                            adView.mediaView = mediaContentView
                        } else {
                            mediaViewGroup.visibility = View.INVISIBLE
                        }

                    }
                } catch (tb: Throwable) {
                    val stackTrace = tb.stackTraceToString()
                    CrackleAdManager.sspReportingRequest(
                        stackTrace,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                try { // Register the body view if the mapping is set

                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        val bodyTextView =
                            root.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (nativeAd.body != null) {
                            bodyTextView.text = nativeAd.body
                            adView.bodyView = bodyTextView
                        } else {
                            bodyTextView.visibility = View.INVISIBLE
                        }

                    }
                } catch (tb: Throwable) {
                    val stackTrace = tb.stackTraceToString()
                    CrackleAdManager.sspReportingRequest(
                        stackTrace,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                try { // Register the icon view if the mapping is set
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        val iconView =
                            root.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        if (nativeAd.icon != null) {
                            // The icon drawable is taken from the ad's NativeAd.Image. The view is
                            // registered only when the ad has an icon.
                            iconView.setImageDrawable(nativeAd.icon?.drawable)
                            adView.iconView = iconView
                        } else {
                            iconView.visibility = View.INVISIBLE
                        }
                    }
                } catch (tb: Throwable) {
                    val stackTrace = tb.stackTraceToString()
                    CrackleAdManager.sspReportingRequest(
                        stackTrace,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }


                try {  // Register the rating view if the mapping is set
                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1) {
                        if (nativeAd.starRating != null) {
                            try {
                                val ratingView =
                                    root.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                                val ratingValue = nativeAd.starRating?.toFloat()
                                // The rating group is shown only for ratings above 4. A 4.5 shows
                                // a five-star RatingBar set to 4.5, while 4.0 or 3.8 hides the
                                // group. A null rating never reaches this point and leaves the
                                // group as the layout defines it. Errors here are swallowed by the
                                // inner catch without any report.
                                if (ratingValue != null && ratingValue > 4) {
                                    ratingView.visibility = View.VISIBLE
                                    val ratingBarView = RatingBar(context)
                                    ratingBarView.numStars = 5
                                    ratingBarView.rating = ratingValue
                                    // A new RatingBar is added on every call. Each call inflates a
                                    // fresh root, so bars don't pile up in one view.
                                    ratingView.addView(ratingBarView)
                                    adView.starRatingView = ratingView
                                } else {
                                    ratingView.visibility = View.INVISIBLE
                                }
                            } catch (_: Throwable) {

                            }
                        }
                    }
                } catch (tb: Throwable) {
                    val stackTrace = tb.stackTraceToString()
                    CrackleAdManager.sspReportingRequest(
                        stackTrace,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                try { // Register the store view if the mapping is set
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        val storeView =
                            root.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)
                        // One TextView serves both assets: a non-empty store wins and is
                        // registered as storeView. Otherwise a non-empty advertiser is shown and
                        // registered as advertiserView. With neither, the view is hidden.
                        if (!nativeAd.store.isNullOrEmpty()) {
                            storeView.text = nativeAd.store
                            adView.storeView = storeView
                        } else if (!nativeAd.advertiser.isNullOrEmpty()){
                            storeView.text = nativeAd.advertiser
                            adView.advertiserView = storeView
                        } else {
                            storeView.visibility = View.INVISIBLE
                        }

                    }
                } catch (tb: Throwable) {
                    val stackTrace = tb.stackTraceToString()
                    CrackleAdManager.sspReportingRequest(
                        stackTrace,
                        "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                // Assign the NativeAd object to the NativeAdView
                adView.setNativeAd(nativeAd)

                // All asset views live inside root, so registering them with setNativeAd before
                // root is attached still points at the views that end up on screen.
                adView.removeAllViews()
                adView.addView(root)
                return adView
            } else {

                // A wrapper whose ad is not a NativeAd is reported, and the method falls through
                // to the empty FrameLayout.
                val customError = "adNative=$ad"
                CrackleAdManager.sspReportingRequest(
                    customError,
                    "ssp=s$name&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )

            // The host always gets a ViewGroup back, even when rendering failed.
            return FrameLayout(context)
        }
        return FrameLayout(context)

    }

    // Binds a wrapped NativeAd to views the host supplies. With a mainView, clickableViews are
    // read by position and mainView goes inside a new NativeAdView. Without one, views are picked
    // by their Int tags, and an attached mediaView is swapped in place for the NativeAdView. A
    // wrapper whose ad is not a NativeAd, or any throwable, returns an empty FrameLayout.
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                // The NativeAdView is built with the container's context, not the context
                // argument.
                val adView = NativeAdView(container.context)
                // The order is fixed: icon, headline, advertiser, body, call-to-action. A list
                // with fewer than five entries throws IndexOutOfBoundsException, which the outer
                // catch turns into an empty FrameLayout.
                if (mainView != null) {
                    // custom
                    adView.addView(mainView)
                    adView.iconView = clickableViews[0]
                    adView.headlineView = clickableViews[1]
                    adView.advertiserView = clickableViews[2]
                    adView.bodyView = clickableViews[3]
                    adView.callToActionView = clickableViews[4]
                    // A MediaView is registered as mediaView and an ImageView as imageView. Any
                    // other view, or null, leaves both unset.
                    when (mediaView) {
                        is MediaView -> {
                            adView.mediaView = mediaView
                        }

                        is ImageView -> {
                            adView.imageView = mediaView
                        }

                        else -> {}
                    }
                    adView.setNativeAd(nativeAd)
                    return adView
                } else {
                    // default: views are identified by their integer tags
                    for (clickableView in clickableViews) {
                        // Untagged views are skipped. A tag that is not an Int throws
                        // ClassCastException, caught by the outer handler, and Int tags other than
                        // the five listed are ignored.
                        val tag = clickableView.tag ?: continue
                        when (tag as Int) {
                            1 -> adView.headlineView = clickableView
                            8 -> adView.advertiserView = clickableView
                            3 -> adView.iconView = clickableView
                            4 -> adView.bodyView = clickableView
                            5 -> adView.callToActionView = clickableView
                        }
                    }
                    // Only a mediaView with a ViewGroup parent is handled. It is taken out of that
                    // parent, placed inside adView with MATCH_PARENT, and adView is put back into
                    // the same parent in its place.
                    mediaView?.let { media ->
                        (media.parent as? ViewGroup)?.let { parent ->
                            parent.removeView(media)
                            // Check if the parent is RelativeLayout or FrameLayout
                            val isRelativeOrFrame =
                                parent is RelativeLayout || parent is FrameLayout
                            var viewToAdd = media

                            // Inside a RelativeLayout or FrameLayout the original view is kept.
                            // Elsewhere, a MediaView whose content has video is the candidate for
                            // a NativeMediaView in its place.
                            if (!isRelativeOrFrame && media is MediaView) {
                                // Otherwise, use NativeMediaView if the media has video content
                                val mediaContent = media.mediaContent
                                if (mediaContent?.hasVideoContent() == true) {
                                    val replacementView = NativeMediaView(container.context)
                                    // The original media view gets the ad's media content
                                    media.mediaContent = nativeAd.mediaContent
                                    viewToAdd = replacementView
                                }
                            }

                            // Add the view to the ad view with match-parent layout params
                            adView.addView(
                                viewToAdd,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            )

                            // Assign views back to your native ad view
                            when (viewToAdd) {
                                is MediaView -> {
                                    // Registers whichever view was added, so the media
                                    // registration points at the view that is actually inside
                                    // adView.
                                    adView.mediaView = viewToAdd
                                }

                                is ImageView -> {
                                    adView.imageView = viewToAdd
                                }
                            }

                            // Called after the views are registered and before adView is attached
                            // to the parent.
                            adView.setNativeAd(nativeAd)

                            // Layout params for adding the ad view to the parent
                            val layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )

                            // In a RelativeLayout or FrameLayout, adView is added with
                            // MATCH_PARENT params. In any other parent, it is first measured and
                            // laid out to the parent's current size: a 1080x600 px parent gives a
                            // 1080x600 adView. A parent that hasn't been laid out yet has width
                            // and height 0.
                            if (isRelativeOrFrame) {
                                // If it's RelativeLayout or FrameLayout, add the adView directly to the parent
                                parent.addView(adView, layoutParams)
                            } else {
                                // Otherwise measure and lay out the adView to the parent's size first
                                adView.measure(
                                    View.MeasureSpec.makeMeasureSpec(
                                        parent.width,
                                        View.MeasureSpec.EXACTLY
                                    ),
                                    View.MeasureSpec.makeMeasureSpec(
                                        parent.height,
                                        View.MeasureSpec.EXACTLY
                                    )
                                )
                                adView.layout(0, 0, parent.width, parent.height)
                                parent.addView(adView)
                            }
                        }
                    }
                    // Covers the paths that never attached adView: no mediaView, or a mediaView
                    // without a ViewGroup parent. In the attached path setNativeAd has already
                    // run, so it is not repeated.
                    if (adView.parent == null) adView.setNativeAd(nativeAd)

                    return adView
                }
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }

        // Returned for a non-NativeAd wrapper or after a throwable, so the caller always gets a
        // ViewGroup.
        return FrameLayout(context)
    }

    // Wraps an SDK NativeAd into the host's CrackleNativeAd, copying its text assets, icon, rating
    // and media. A new MediaView is built per call with the ad's media content already set.
    private fun convertToCrackleNativeAd(
        ad: NativeAd,
        context: Context,
    ): CrackleNativeAd {
        val mediaView = MediaView(context)
        mediaView.mediaContent = ad.mediaContent
        // The first image supplies mediaUri and cover; an empty image list leaves both null.
        // hasVideo is null when the ad has no media content, rather than false.
        return CrackleNativeAd(
            ad,
            name,
            iconUri = ad.icon?.uri,
            icon = ad.icon?.drawable,
            store = ad.store,
            advertiser = ad.advertiser,
            headline = ad.headline,
            body = ad.body,
            callToAction = ad.callToAction,
            starRating = ad.starRating,
            mediaView = mediaView,
            mediaUri = if (ad.images.isNotEmpty()) ad.images[0]?.uri else null,
            cover = if (ad.images.isNotEmpty()) ad.images[0]?.drawable else null,
            hasVideo = ad.mediaContent?.hasVideoContent(),
        )
    }


    // Destroys the SDK NativeAd inside the wrapper. A wrapper holding anything else is left alone,
    // and errors are reported rather than thrown.
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                nativeAd.destroy()
            }
        } catch (tb: Throwable) {
            val stackTrace = tb.stackTraceToString()
            SdkVersionReporter.report(
                AdapterNameAppender.appendName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                stackTrace
            )
        }
    }

    // Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating. At
    // density 2.625, 320 dp gives 840.5, stored as 840. At density 1.5, 50 dp gives 75.5, stored
    // as 75.
    private fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }
}
