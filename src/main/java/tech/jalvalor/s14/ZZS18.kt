/*
 * Connects the Google Mobile Ads SDK, using Ad Manager requests, to the SSP interface. It loads,
 * queues, shows and destroys banner, native, unified, interstitial, rewarded, rewarded
 * interstitial and app open ads. Every load builds its request through getAdManagerAdRequest.
 * Full-screen loads add extra add-on requests that share one AtomicInteger countdown and one
 * AtomicBoolean, so success is reported once and failure only when the countdown hits zero with
 * nothing loaded. Loaded ads go to CrackleAdManager.addAdToQueue with an expiry. Show methods pick
 * a path by the ad's runtime type and draw native ads through showNativeAd.
 */
package tech.jalvalor.s14

import ads.loader.RatioHelper
import ads.loader.ResponseInfoLogger
import ads.loader.SourceNameBuilder
import ads.loader.VersionReporter
import app.functions.ImpressionCallback
import app.functions.PaidEventCallback
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import android.app.Activity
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
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import kotlin.math.ceil
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.core.AdBidListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.ads.*

/**
 * Google Ad Manager SSP implementation supporting multiple ad formats.
 *
 * This adapter provides Google Ad Manager integration including:
 * - Banner ads (standard, large, adaptive, multiple sizes)
 * - Full-screen ads (interstitial, rewarded, rewarded interstitial, app open)
 * - Native ads with custom view binding
 * - Custom targeting and floor pricing
 */
@Keep
class ZZS18 : SSP {

    // The instance is built once, when the companion object is first accessed, and all callers
    // share it. The class keeps no per-load state in fields. Counters, flags and request-id boxes
    // are passed through parameters and captured in callbacks instead.
    @Keep
    companion object {
        /** Singleton instance for the Ad Manager adapter */
        @get:Keep
        val instance = ZZS18()
    }

    // MARK: - SSP Interface Implementation

    /** Key-value reporting mode of this adapter */
    override fun canPassKeyValueInReporting(): Int = 2

    /** Indicates support for setting floor pricing programmatically */
    override fun canSetFloorPriceProgrammatically(): Boolean = true

    /** Destroys app open ads and their associated resources */
    override fun destroyAppOpenAd(ad: Any) {
        // Only a CrackleNativeAd wrapper is released here, by handing it to destroyNativeAd. Any
        // other object, such as an AppOpenAd, is left untouched. The interstitial, rewarded and
        // rewarded interstitial destroy methods follow the same pattern.
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            CrackleAdManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.0"
            )
        }
    }

    /** Destroys banner ads on the main thread */
    override fun destroyBannerAd(ad: Any) {
        // Teardown runs through TaskExecutor.runOnMainThread because it touches Android views.
        // Exceptions thrown inside are caught and reported there, not thrown to the caller.
        TaskExecutor.runOnMainThread {
            try {
                // Both the container's first child and the container itself are checked. This
                // handles a wrapper holding an AdManagerAdView or NativeAdView as well as an ad
                // view passed directly. An argument that is not a ViewGroup is ignored.
                if (ad is ViewGroup) {
                    // getChildAt returns null for an empty container, so both child checks fail
                    // and only the container itself is tested.
                    val view = ad.getChildAt(0)
                    
                    if (view is AdManagerAdView) {
                        view.destroy()
                    }
                    if (view is NativeAdView) {
                        view.destroy()
                    }
                    
                    if (ad is AdManagerAdView) {
                        ad.destroy()
                    }
                    if (ad is NativeAdView) {
                        ad.destroy()
                    }
                }
            } catch (e: Throwable) {
                reportVersion(e.stackTraceToString())
            }
        }
    }

    /** Destroys interstitial ads and their associated resources */
    override fun destroyInterstitialAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            CrackleAdManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.0"
            )
        }
    }

    /** Destroys native ads and releases their resources */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            // The wrapped object is destroyed only when it is a Google NativeAd. A wrapper holding
            // anything else passes through with no call.
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                nativeAd.destroy()
            }
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }
    }

    /** Destroys rewarded ads and their associated resources */
    override fun destroyRewardedAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            CrackleAdManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.0"
            )
        }
    }

    /** Destroys rewarded interstitial ads and their associated resources */
    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            CrackleAdManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s" + name + "&core=1.2.4&sv=" + sdkVersion + "&av=1.2.4.0"
            )
        }
    }

    /** Returns current adapter version identifier */
    override val adapterVersion get() = "1.2.4.0"

    /** Bid functionality not supported by Ad Manager adapter */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        addOns: Map<AdFormat, String>,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        crackleInAppListener: AdBidListener
    ) {
    }

    /** Returns SSP identifier */
    override val name get() = "18"

    /** Returns current Ad Manager SDK version */
    override val sdkVersion: String get() = MobileAds.getVersion().toString()

    /**
     * Initializes the Google Mobile Ads SDK in the background, tagging requests
     * for child directed treatment when the user is a child.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        timeout: Int,
        crackleId: String,
        showImpression: ImpressionCallback
    ) {
        // The work runs as a background task, so init returns at once. The SDK may still be
        // initializing when the first load request is built.
        TaskExecutor.runBackgroundTask {
            try {
                // showImpression is invoked first, on the background thread, before any SDK
                // configuration happens.
                showImpression.invoke()
                // Comparing with true makes a null isChildUser behave like false, which leaves the
                // request configuration unchanged.
                if (CrackleSettings.isChildUser == true) {
                    // The current configuration is copied through toBuilder, so settings already
                    // applied are kept and only the child-directed tag changes. It is set before
                    // MobileAds.initialize, so the tag is in place for requests made afterwards.
                    val requestConfiguration = MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                        .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)
                }
                MobileAds.initialize(context)
            } catch (e: Throwable) {
                reportVersion(e.stackTraceToString())
            }
        }
    }

    /** GAM Adapter does not support ad attribution */
    override val isAdAttributionEnabled: Boolean get() = false

    /** Indicates support for add-on ad unit IDs for supported formats */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        // Only the formats listed here accept add-on ad unit ids. Any format not listed, such as
        // NativeFormat or a unified format, returns false.
        return when (adFormat) {
            is AdFormat.BannerFormat2,
            is AdFormat.LargeBannerFormat,
            is AdFormat.RectangleBannerFormat,
            is AdFormat.LeaderboardFormat,
            is AdFormat.CustomBannerFormat,
            is AdFormat.AdaptiveBannerFormat,
            is AdFormat.InterstitialFormat,
            is AdFormat.InterstitialFormat2,
            is AdFormat.RewardedInterstitialFormat,
            is AdFormat.AppOpenFormat -> true
            else -> false
        }
    }

    /** Indicates support for app open ads */
    override val isAppOpenSupported: Boolean get() = true

    /** Indicates support for banner ads */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean = true

    /** Bid functionality not supported */
    override val isBidSupported: Boolean get() = false

    /** Indicates support for ad caching */
    override val isCachingSupported: Boolean get() = true

    /** Checks SDK version compatibility (23.3.0 or lower) */
    override val isCompatibleWithPublisher: Boolean get() {
        // The version is compared component by component. For example, 22.6.0 and 23.2.9 pass on
        // the first two clauses and 23.3.0 passes on the last one, while 23.3.1 and 24.0.0 fail.
        val versionInfo = MobileAds.getVersion()
        return versionInfo.majorVersion < 23 ||
                versionInfo.majorVersion == 23 && versionInfo.minorVersion < 3 ||
                versionInfo.majorVersion == 23 && versionInfo.minorVersion == 3 && versionInfo.microVersion <= 0
    }

    /** Initialization is not required before loading */
    override val isInitRequired: Boolean get() = false

    /** Indicates support for interstitial ads */
    override val isInterstitialSupported: Boolean get() = true

    /** Indicates support for native ads */
    override val isNativeAdSupported: Boolean get() = true

    /** Indicates support for rewarded interstitial ads */
    override val isRewardedInterstitialSupported: Boolean get() = true

    /** Indicates support for rewarded ads */
    override val isRewardedSupported: Boolean get() = true

    /**
     * Loads an app open ad, with native fallback ad units from the add-ons.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOns: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        // Setup, including the primary AppOpenAd.load, runs through TaskExecutor.runOnMainThread.
        // The method therefore returns before any load starts, and all outcomes reach the listener
        // asynchronously.
        TaskExecutor.runOnMainThread {
            try {
                // This flag is shared with the primary callback and every fallback loader. Whoever
                // first switches it from false to true reports onAdLoaded, and a failure is
                // reported only while it is still false.
                val hasErrorOccurred = AtomicBoolean(false)

                /** Counter to track if all ad load requests have completed */
                val completionCounter = AtomicInteger(addOns.size + 1)
                // The counter above holds one count per request: the primary plus one for each
                // add-on entry, so two add-ons start it at 3. The primary request carries no
                // collapsible value, only the floor price and bundle targeting.
                val adRequest = getAdManagerAdRequest(floorPrice, bundle, "")

                AppOpenAd.load(
                    context,
                    adUnitId,
                    adRequest,
                    AppOpenLoadCallback(
                        context,
                        floorPrice,
                        this,
                        adExpiryTime,
                        crackleAdUnitId,
                        hasErrorOccurred,
                        crackleAdListener,
                        paidEventCallBack,
                        completionCounter
                    )
                )

                // Only FallbackFormat entries start a load, each in its own background task that
                // loads a native ad from that unit. Any other key is reported and takes one count
                // at once, so the countdown can still reach zero.
                for (i in addOns) {
                    if (i.key is AdFormat.FallbackFormat) {
                        // An empty unit id is reported and consumes its count immediately. For
                        // example, addOns {FallbackFormat: ""} starts the counter at 2, this
                        // branch drops it to 1, and the primary load alone decides the outcome.
                        if ((i.value).isNotEmpty()) {
                            TaskExecutor.runBackgroundTask {
                                loadAppOpenFallback(
                                    context,
                                    i.value,
                                    floorPrice,
                                    bundle,
                                    adExpiryTime,
                                    crackleAdUnitId,
                                    hasErrorOccurred,
                                    crackleAdListener,
                                    paidEventCallBack,
                                    completionCounter,
                                    showImpression
                                )
                            }
                        } else {
                            CrackleAdManager.reportSspException(
                                "ad unit Id empty = ${i.value} for format = ${i.key} in rewarded interstitial",
                                "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                            )
                            if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    } else {
                        CrackleAdManager.reportSspException(
                            "unsupported ad format to call in app open,  ad unit Id = ${i.value} ad format = ${i.key}",
                            "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                        )
                        if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }
            } catch (e: Throwable) {
                // If setup throws, the internal error goes straight to the listener without
                // consulting the counter or flag. A primary load that was already started may
                // still call back afterwards.
                reportVersion(e.stackTraceToString())
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Loads banner ads with support for multiple formats and a native fallback ad unit.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOns: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        adRequestId: String
    ) {
        // The adUnitId is passed on as appKey. adRequestId becomes the holder's starting id,
        // while the collapsible extra comes from the first format.
        TaskExecutor.runBackgroundTask {
            // runBannerLoad catches its own exceptions and reports failure to the listener, so
            // this background task needs no try of its own.
            runBannerLoad(
                addOns = addOns,
                bannerFormat = adFormat,
                floorPrice = floorPrice,
                bundle = bundle,
                adRequestId = adRequestId,
                context = context,
                appKey = adUnitId,
                autoReload = crackleAdViewAdListener,
                adExpiryTime = adExpiryTime,
                crackleAdUnitId = crackleAdUnitId,
                paidEventCallBack = paidEventCallBack,
                showImpression = showImpression
            )
        }
    }

    /**
     * Loads interstitial ads, with native fallback ad units from the add-ons.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOns: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        // This follows loadAppOpenAd step by step. The primary AdManagerInterstitialAd load and
        // the fallback native loads share completionCounter and hasErrorOccurred, and only
        // FallbackFormat add-ons start a load.
        TaskExecutor.runOnMainThread {
            try {
                val hasErrorOccurred = AtomicBoolean(false)
                // For example, addOns {FallbackFormat: "u1", InterstitialFormat: "u2"} starts the
                // counter at 3. The InterstitialFormat entry is then reported as unsupported,
                // which drops it to 2 before any result arrives.
                val completionCounter = AtomicInteger(addOns.size + 1)
                val adRequest = getAdManagerAdRequest(floorPrice, bundle, "")

                AdManagerInterstitialAd.load(
                    context,
                    adUnitId,
                    adRequest,
                    AdManagerInterstitialCallback(
                        completionCounter, hasErrorOccurred, crackleAdListener, context, floorPrice, this,
                        adExpiryTime, crackleAdUnitId, paidEventCallBack
                    )
                )
                for (i in addOns) {
                    if (i.key is AdFormat.FallbackFormat) {
                        if ((i.value).isNotEmpty()) {
                            // Each fallback AdLoader is built and started from a background task,
                            // while the primary load was started on the main thread.
                            TaskExecutor.runBackgroundTask {
                                loadInterstitialFallback(
                                    context, i.value, floorPrice, bundle, adExpiryTime,
                                    crackleAdUnitId, hasErrorOccurred, crackleAdListener, paidEventCallBack,
                                    completionCounter, showImpression
                                )
                            }
                        } else {
                            CrackleAdManager.reportSspException(
                                "ad unit Id empty = ${i.value} for format = ${i.key} in interstitial",
                                "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                            )
                            if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    } else {
                        CrackleAdManager.reportSspException(
                            "unsupported ad format to call in interstitial,  ad unit Id = ${i.value} ad format = ${i.key}",
                            "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                        )
                        if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                }
            } catch (e: Throwable) {
                // Setup failures bypass the countdown and fail the load directly. Requests started
                // before the exception may still report later.
                reportVersion(e.stackTraceToString())
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Loads native ads.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adRequestId: String
    ) {
        // This is a single native request with no add-ons, counter or flag. Loaded ads go to
        // loadNativeAdNative, and load failures go to AdViewListener, which receives the same
        // holder box.
        TaskExecutor.runBackgroundTask {
            try {
                // The holder starts as adRequestId, and each loaded native appends "_" plus the
                // current millis to it.
                val holder = Ref.ObjectRef<String>()
                holder.element = adRequestId

                // NativeAdOptions are left at their defaults, and the request sends no collapsible
                // value because the native path passes an empty string.
                val adLoader = AdLoader.Builder(context, adUnitId)
                    .forNativeAd { nativeAd ->

                        loadNativeAdNative(
                            holder = holder,
                            floorPrice = floorPrice,
                            context = context,
                            adapter = this,
                            adExpiryTime = adExpiryTime,
                            crackleAdUnitId = crackleAdUnitId,
                            autoReload = crackleAdViewAdListener,
                            paidEventCallBack = paidEventCallBack,
                            it = nativeAd
                        )
                    }
                    .withAdListener(AdViewListener(crackleAdViewAdListener, context, holder, showImpression))
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()

                adLoader.loadAd(getAdManagerAdRequest(floorPrice, bundle, ""))
            } catch (e: Throwable) {
                reportVersion(e.stackTraceToString())
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Loads rewarded ads with support for interstitial, native and rewarded interstitial add-ons.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOns: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        // Unlike the interstitial and app open paths, three add-on kinds start a load here.
        // InterstitialFormat and RewardedInterstitialFormat units load directly inside this
        // main-thread block, while FallbackFormat units load natives from a background task.
        TaskExecutor.runOnMainThread {
            try {
                val hasErrorOccurred = AtomicBoolean(false)
                /** Counter to track if all ad load requests have completed */
                val completionCounter = AtomicInteger(addOns.size + 1)
                // The primary rewarded load uses RewardedLoadCallback. The interstitial and
                // rewarded interstitial add-ons use AdManagerInterstitialLoader and
                // RewardedInterstitialLoader, which both queue their ads under
                // AdFormat.InterstitialFormat2, as loadRewardedNative does for fallbacks.
                RewardedAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(floorPrice, bundle, ""),
                    RewardedLoadCallback(
                        completionCounter, hasErrorOccurred, crackleAdListener, context, floorPrice, this,
                        adExpiryTime, crackleAdUnitId, paidEventCallBack
                    )
                )
                // Each map entry either starts exactly one load or consumes one count, which keeps
                // the countdown able to reach zero. For example, {InterstitialFormat: "a",
                // NativeFormat: "b"} starts at 3, and NativeFormat falls to the else branch and
                // drops it to 2.
                for (i in addOns) {
                    when (i.key) {
                        is AdFormat.InterstitialFormat -> {
                            if ((i.value).isNotEmpty()) {
                                // Each add-on request is built afresh from the same floor price
                                // and bundle, so every request carries identical targeting and
                                // extras.
                                AdManagerInterstitialAd.load(
                                    context,
                                    i.value,
                                    getAdManagerAdRequest(floorPrice, bundle, ""),
                                    AdManagerInterstitialLoader(
                                        completionCounter, hasErrorOccurred, crackleAdListener, context, floorPrice,
                                        this, adExpiryTime, crackleAdUnitId, paidEventCallBack
                                    )
                                )
                            } else {
                                CrackleAdManager.reportSspException(
                                    "ad unit Id empty = ${i.value} for format = ${i.key} in rewarded",
                                    "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                                )
                                if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        is AdFormat.FallbackFormat -> {
                            // Fallback natives load from a background task. Their listener,
                            // LoadCountingAdListener, receives the same counter and flag as the
                            // direct loads.
                            if ((i.value).isNotEmpty()) {
                                TaskExecutor.runBackgroundTask {
                                    loadRewardedFallback(
                                        context, i.value, floorPrice, bundle, adExpiryTime,
                                        crackleAdUnitId, hasErrorOccurred, crackleAdListener, paidEventCallBack,
                                        completionCounter, showImpression
                                    )
                                }
                            } else {
                                CrackleAdManager.reportSspException(
                                    "ad unit Id empty = ${i.value} for format = ${i.key} in rewarded",
                                    "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                                )
                                if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        is AdFormat.RewardedInterstitialFormat -> {
                            // A rewarded interstitial add-on is loaded as a RewardedInterstitialAd
                            // but queued under InterstitialFormat2 by RewardedInterstitialLoader.
                            if ((i.value).isNotEmpty()) {
                                RewardedInterstitialAd.load(
                                    context,
                                    i.value,
                                    getAdManagerAdRequest(floorPrice, bundle, ""),
                                    RewardedInterstitialLoader(
                                        completionCounter, hasErrorOccurred, crackleAdListener, context, floorPrice,
                                        this, adExpiryTime, crackleAdUnitId, paidEventCallBack
                                    )
                                )
                            } else {
                                CrackleAdManager.reportSspException(
                                    "ad unit Id empty = ${i.value} for format = ${i.key} in rewarded",
                                    "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                                )
                                if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        else -> {
                            CrackleAdManager.reportSspException(
                                "unsupported ad format to call in rewarded,  ad unit Id = ${i.value} ad format = ${i.key}",
                                "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                            )
                            if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                reportVersion(e.stackTraceToString())
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }

        }
    }

    /**
     * Loads rewarded interstitial ads with support for interstitial and native add-ons.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOns: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String
    ) {
        // The primary load uses RewardedInterstitialTypedLoader and the InterstitialFormat add-on
        // uses AdManagerInterstitialTypedLoader. Both queue under
        // AdFormat.RewardedInterstitialFormat, as loadRewardedInterstitialNative does for
        // fallbacks.
        TaskExecutor.runOnMainThread {
            try {
                val hasErrorOccurred = AtomicBoolean(false)
                val completionCounter = AtomicInteger(addOns.size + 1)
                RewardedInterstitialAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(floorPrice, bundle, ""),
                    RewardedInterstitialTypedLoader(
                        completionCounter, hasErrorOccurred, crackleAdListener, context, floorPrice, this,
                        adExpiryTime, crackleAdUnitId, paidEventCallBack
                    )
                )
                // Only InterstitialFormat and FallbackFormat keys start a load here. A
                // RewardedInterstitialFormat key falls to the else branch and is reported as
                // unsupported, taking one count.
                for (i in addOns) {
                    when (i.key) {
                        is AdFormat.InterstitialFormat -> {
                            if ((i.value).isNotEmpty()) {
                                AdManagerInterstitialAd.load(
                                    context,
                                    i.value,
                                    getAdManagerAdRequest(floorPrice, bundle, ""),
                                    AdManagerInterstitialTypedLoader(
                                        completionCounter, hasErrorOccurred, crackleAdListener, context, floorPrice,
                                        this, adExpiryTime, crackleAdUnitId, paidEventCallBack
                                    )
                                )
                            } else {
                                CrackleAdManager.reportSspException(
                                    "ad unit Id empty = ${i.value} for format = ${i.key} in rewarded interstitial",
                                    "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                                )
                                if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        is AdFormat.FallbackFormat -> {
                            if ((i.value).isNotEmpty()) {
                                TaskExecutor.runBackgroundTask {
                                    loadRewardedInterstitialFallback(
                                        context, i.value, floorPrice, bundle, adExpiryTime,
                                        crackleAdUnitId, hasErrorOccurred, crackleAdListener, paidEventCallBack,
                                        completionCounter, showImpression
                                    )
                                }
                            } else {
                                CrackleAdManager.reportSspException(
                                    "ad unit Id empty = ${i.value} for format = ${i.key} in rewarded interstitial",
                                    "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                                )
                                if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }

                        else -> {
                            CrackleAdManager.reportSspException(
                                "unsupported ad format to call in rewarded interstitial,  ad unit Id = ${i.value} ad format = ${i.key}",
                                "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                            )
                            if (completionCounter.decrementAndGet() == 0 && !hasErrorOccurred.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                reportVersion(e.stackTraceToString())
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Loads unified ads supporting both banner and native ad formats.
     * The first format determines the request's collapsible setting.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        floorPrice: Double,
        adData: Any,
        addOns: Map<AdFormat, String>,
        timeoutMs: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        adRequestId: String,
        uniqueRequestId: String
    ) {
        // An empty adFormat list makes adFormat[0] throw. That exception is caught below and
        // reported to the listener as the internal error.
        TaskExecutor.runBackgroundTask {
            try {
                // Only a UnifiedBannerFormat, LargeUnifiedFormat or AdaptiveUnifiedFormat first
                // format passes its p value as the collapsible setting. Any other first format
                // sends an empty string, which leaves the collapsible extra out.
                val adRequest = when (val format = adFormat[0]) {
                    is AdFormat.UnifiedBannerFormat -> {
                        getAdManagerAdRequest(floorPrice, bundle, format.p)
                    }

                    is AdFormat.LargeUnifiedFormat -> {
                        getAdManagerAdRequest(floorPrice, bundle, format.p)
                    }

                    is AdFormat.AdaptiveUnifiedFormat -> {
                        getAdManagerAdRequest(floorPrice, bundle, format.p)
                    }

                    else -> {
                        getAdManagerAdRequest(floorPrice, bundle, "")
                    }
                }

                // The holder starts from uniqueRequestId, whereas the banner and native paths
                // start from adRequestId. Each delivered ad appends an underscore and the current
                // millis, so "u1" becomes "u1_" plus that time.
                val holder = Ref.ObjectRef<String>()
                holder.element = uniqueRequestId

                // One AdLoader accepts either a native ad or an Ad Manager banner view. The
                // allowed sizes are the flattened sizes of every requested format, duplicates
                // included, so [UnifiedBannerFormat, LargeUnifiedFormat] offers BANNER, 300x50,
                // LARGE_BANNER, BANNER, 300x50, 300x100.
                val adLoader = AdLoader.Builder(context, adUnitId)
                    .forNativeAd { nativeAd ->
                        loadUnifiedAdNative(
                            holder, floorPrice, context, this, adFormat, adExpiryTime,
                            crackleAdUnitId, crackleAdViewAdListener, paidEventCallBack, nativeAd
                        )
                    }.forAdManagerAdView({ adManagerAdView ->
                        loadUnifiedAdView(
                            holder, floorPrice, context, this, adFormat, adExpiryTime, crackleAdUnitId,
                            crackleAdViewAdListener, paidEventCallBack, adManagerAdView
                        )
                    }, *adFormat.flatMap { toAdManagerAdSize(it, context) }.toTypedArray())
                    .withAdListener(UnifiedAdListener(crackleAdViewAdListener, context, holder, showImpression))
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()

                // The single request built from the first format serves both the native and the
                // banner kind of this loader.
                adLoader.loadAd(adRequest)
            } catch (e: Throwable) {
                reportVersion(e.stackTraceToString())
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Registers a WebView with the Mobile Ads SDK.
     */
    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }

    /**
     * Sets the application volume for video ads.
     */
    override fun setAppVolume(context: Context, playVolume: Double) {
        // The Double is narrowed to Float for the SDK call. Any exception is swallowed without a
        // report, unlike the other catch blocks in this class.
        try {
            MobileAds.setAppVolume(playVolume.toFloat())
        } catch (e: Throwable) {
        }
    }

    /**
     * Shows an app open ad (either native or standard format).
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        adDurationInSec: Int
    ) {
        // The ad is handled by its runtime type. An AppOpenAd is shown by the SDK and a
        // CrackleNativeAd is drawn as a full-screen view. Any other object is reported and falls
        // through to onAdFailedToShow, as does any exception.
        try {
            if (ad is AppOpenAd) {
                val currentActivity = activity
                // The callback is set before show inside the same UI-thread block, so no display
                // event arrives before the listener is attached. Activity.runOnUiThread runs the
                // block at once on the UI thread and posts it otherwise; a posted block runs
                // outside this try.
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        AppOpenFullScreenCallback(
                            crackleAdListener, this, showImpression
                        )
                    ad.show(currentActivity)

                }
                // Returning here skips the onAdFailedToShow call at the end, which is reached only
                // for unknown types or exceptions.
                return
            }

            if (ad is CrackleNativeAd) {
                // The binder maps each native asset to a view id in R.layout.a. showNativeAd makes
                // any asset the ad lacks invisible instead of removing it.
                val adViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.a)
                    .setHeadlineTextViewId(R.id.e)
                    .setBodyTextViewId(R.id.c)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setMediaContentViewGroupId(R.id.b)
                    .setStarRatingContentViewGroupId(R.id.g)
                    .setCallToActionButtonId(R.id.d)
                    .build()
                // The native view is built with the application context, not the activity.
                // CrackleAdManager.showFullScreenAd then receives both the activity and that view,
                // with no reward listener.
                val applicationContext = activity.applicationContext
                val dialog = showNativeAd(
                    applicationContext,
                    ad,
                    adViewBinder
                )

                CrackleAdManager.showFullScreenAd(
                    activity,
                    name,
                    dialog, null,
                    crackleAdListener, adDurationInSec, ad
                )
                return
            }
            CrackleAdManager.reportSspException(
                "adAppOpen=$ad",
                "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
            )
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Shows an interstitial ad (either native or standard format).
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        adDurationInSec: Int
    ) {
        // This follows showAppOpenAd exactly, with an AdManagerInterstitialAd in place of the
        // AppOpenAd and InterstitialFullScreenCallback as its callback.
        try {
            if (ad is AdManagerInterstitialAd) {
                val currentActivity = activity
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        InterstitialFullScreenCallback(
                            crackleAdListener, this, showImpression
                        )
                    ad.show(currentActivity)

                }
                return
            }

            if (ad is CrackleNativeAd) {
                val adViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.a)
                    .setHeadlineTextViewId(R.id.e)
                    .setBodyTextViewId(R.id.c)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setMediaContentViewGroupId(R.id.b)
                    .setStarRatingContentViewGroupId(R.id.g)
                    .setCallToActionButtonId(R.id.d)
                    .build()
                val applicationContext = activity.applicationContext
                val dialog = showNativeAd(
                    applicationContext,
                    ad,
                    adViewBinder
                )

                CrackleAdManager.showFullScreenAd(
                    activity,
                    name,
                    dialog, null,
                    crackleAdListener, adDurationInSec, ad
                )
                return
            }
            CrackleAdManager.reportSspException(
                "adInterstitial=$ad",
                "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
            )
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Displays a native ad in MAX mediation context.
     *
     * With a provided native container the clickable views are bound by position;
     * otherwise they are bound by their tags and the media view is moved into the
     * native ad view, which is then attached to the media view's former parent.
     *
     * @return ViewGroup containing the native ad views
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        nativeContainer: View?,
        container: ViewGroup,
        media: View?,
        clickableViews: List<View>
    ): ViewGroup {
        // An exception here, such as fewer than five clickable views or a non-Int tag, is caught
        // below. That case, like a wrapper not holding a NativeAd, returns an empty FrameLayout
        // instead of an ad view.
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                // The NativeAdView is built from the container's context, while the empty fallback
                // FrameLayout uses the context parameter.
                val context1 = container.context
                val dialog = NativeAdView(context1)

                // With a container, clickableViews is read by position: 0 icon, 1 headline, 2
                // advertiser, 3 body, 4 call to action. The list must hold at least five views,
                // and any extra views are ignored.
                if (nativeContainer != null) {
                    dialog.addView(nativeContainer)

                    dialog.iconView = clickableViews[0]
                    dialog.headlineView = clickableViews[1]
                    dialog.advertiserView = clickableViews[2]
                    dialog.bodyView = clickableViews[3]
                    dialog.callToActionView = clickableViews[4]

                    // A MediaView becomes the media view and an ImageView becomes the image view.
                    // Any other media type, or null, registers neither, and the ad is still bound.
                    if (media is MediaView) {
                        dialog.mediaView = media
                    } else if (media is ImageView) {
                        dialog.imageView = media
                    }

                    dialog.setNativeAd(nativeAd)
                } else {
                    // Without a container, each view is bound by its Int tag: 1 headline, 8
                    // advertiser, 3 icon, 4 body, 5 call to action. Views with a null tag are
                    // skipped and other numbers ignored. A later view with the same tag replaces
                    // an earlier one.
                    for (view in clickableViews) {
                        when((view.tag ?: continue) as Int){
                            1 ->{
                                dialog.headlineView = view
                            }

                            8 ->{
                                dialog.advertiserView = view
                            }

                            3 ->{
                                dialog.iconView = view
                            }

                            4 ->{
                                dialog.bodyView = view
                            }

                            5 ->{
                                dialog.callToActionView = view
                            }
                        }

                    }

                    // Without a media view whose parent is a ViewGroup, the NativeAdView gets its
                    // asset views and the ad, and is returned unattached.
                    if (media != null && media.parent != null && media.parent is ViewGroup) {
                        // The media view is removed from its current parent first, because a view
                        // can have only one parent and addView would throw otherwise.
                        val parent = media.parent
                        val parentView = parent as ViewGroup
                        parentView.removeView(media)
                        // A RelativeLayout or FrameLayout parent receives the NativeAdView with
                        // MATCH_PARENT params. Any other parent gets the view measured and laid
                        // out to its own current width and height, which are 0 until that parent
                        // has been laid out.
                        val isRelativeOrFrameLayout =
                            parentView is RelativeLayout || parentView is FrameLayout
                        var mediaView: View = media
                        if (!isRelativeOrFrameLayout) {
                            // For other parents, a MediaView with video content is replaced by a
                            // RelayoutMediaView built from the container's context. That new view
                            // is the one added to the NativeAdView.
                            if (media is MediaView) {
                                val mediaContent = (media).mediaContent
                                if ((mediaContent?.hasVideoContent() == true)) {
                                    val context2 = container.context
                                    val relayMedia: View = RelayoutMediaView(context2)

                                    (media).mediaContent = nativeAd.mediaContent

                                    mediaView = relayMedia
                                }
                            }
                        }
                        dialog.addView(
                            mediaView,
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )

                        // Whichever view was added is registered as media or image before
                        // setNativeAd, so the SDK binds the ad to the final asset views.
                        if (mediaView is MediaView) {
                            dialog.mediaView = mediaView
                        } else if (mediaView is ImageView) {
                            dialog.imageView = mediaView
                        }
                        dialog.setNativeAd(nativeAd)

                        val layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        if (isRelativeOrFrameLayout) parentView.addView(
                            dialog,
                            layoutParams
                        ) else {
                            dialog.measure(
                                View.MeasureSpec.makeMeasureSpec(parentView.width, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(parentView.height, View.MeasureSpec.EXACTLY)
                            )
                            dialog.layout(0, 0, parentView.width, parentView.height)
                            parentView.addView(dialog)
                        }
                    } else {
                        dialog.setNativeAd(nativeAd)
                    }
                }

                return dialog
            }
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }

        return FrameLayout(context)
    }

    /**
     * Displays a native ad with view binding; each component is bound
     * separately so that a failing component does not stop the others.
     *
     * @return ViewGroup containing the native ad views
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val adNative = ad.ad
            if (adNative is NativeAd) {
                val nativeAdView = NativeAdView(context)
                // The MediaView is created up front, but it is only attached when the binder names
                // a media container and the ad has media content.
                val mediaView = MediaView(context)
                // Inflating with a null root means the layout's own root layout parameters are not
                // applied. The inflated view is later added to the NativeAdView with default
                // params.
                val inflatedView =
                    LayoutInflater.from(context).inflate(crackleNativeAdViewBinder.layoutResourceId, null)

                try {
                    // An id of -1 means the binder leaves that asset out. If the id is absent from
                    // the layout, findViewById returns null and the property access throws. This
                    // block's own catch reports that without stopping the assets bound after it.
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        val headeView =
                            inflatedView.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        if (adNative.headline != null) {
                            headeView.text = adNative.headline
                            nativeAdView.headlineView = headeView
                        } else {
                            headeView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleAdManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        val callButton = inflatedView.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        // A call-to-action view that is not a TextView is registered without text,
                        // while a TextView also gets the text. When the ad has no call to action,
                        // the view is made invisible either way.
                        if (callButton !is TextView && (adNative.callToAction != null)) {
                            nativeAdView.callToActionView = callButton
                        } else if ((callButton is TextView) && (adNative.callToAction != null)) {
                            callButton.text = adNative.callToAction
                            nativeAdView.callToActionView = callButton
                        } else {
                            callButton.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleAdManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                    )
                }

                try {
                    // Media content is assigned to the MediaView before it is added to the
                    // container and registered, so the view already has content when setNativeAd
                    // runs.
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        val mediaContentView =
                            inflatedView.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        if (adNative.mediaContent != null) {
                            mediaView.mediaContent = adNative.mediaContent
                            mediaContentView?.addView(mediaView)
                            nativeAdView.mediaView = mediaView
                        } else {
                            mediaContentView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleAdManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        val bodyView =
                            inflatedView.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (adNative.body != null) {
                            bodyView.text = adNative.body
                            nativeAdView.bodyView = bodyView
                        } else {
                            bodyView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleAdManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                    )
                }

                try {
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        val iconView =
                            inflatedView.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        // Only the icon object is checked, not its drawable. A null drawable is
                        // passed to setImageDrawable, which clears the image while still
                        // registering the view.
                        if (adNative.icon != null) {
                            iconView.setImageDrawable(adNative.icon?.drawable)
                            nativeAdView.iconView = iconView
                        } else {
                            iconView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleAdManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                    )
                }

                try {
                    // This block runs only when the ad has a star rating. A rating above 4.0 shows
                    // a five-star RatingBar, so 4.5 fills four and a half stars; 4.0 or lower
                    // hides the container. Errors here are swallowed without a report.
                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1 && (adNative.starRating != null)) {
                        val starRatingContainer =
                            inflatedView.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                        val rating = adNative.starRating?.toFloat()

                        if (rating == null || (rating <= 4.0f)) {
                            starRatingContainer.visibility = View.INVISIBLE
                        } else {
                            starRatingContainer.visibility = View.VISIBLE
                            val ratingBar = RatingBar(context)

                            ratingBar.numStars = 5
                            ratingBar.rating = rating
                            starRatingContainer.addView(ratingBar)
                            nativeAdView.starRatingView = starRatingContainer
                        }
                    }
                } catch (_: Throwable) {
                }

                try {
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        val advertiserView =
                            inflatedView.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)
                        // A non-empty store name takes priority and is registered as the store
                        // view. Otherwise a non-empty advertiser is registered as the advertiser
                        // view in the same TextView. With neither, the view is hidden.
                        if (adNative.store?.isNotEmpty() == true) {
                            advertiserView.text = adNative.store
                            nativeAdView.storeView = advertiserView
                        } else if (adNative.advertiser?.isNotEmpty() == true) {
                            advertiserView.text = adNative.advertiser
                            nativeAdView.advertiserView = advertiserView
                        } else {
                            advertiserView.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: Throwable) {
                    CrackleAdManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                    )
                }

                // setNativeAd runs after every asset view is registered. removeAllViews then
                // clears whatever the NativeAdView held, and the inflated layout, containing the
                // registered views, becomes its only child.
                nativeAdView.setNativeAd(adNative)

                nativeAdView.removeAllViews()

                nativeAdView.addView(inflatedView)

                return nativeAdView
            } else {
                // A wrapper that does not hold a NativeAd is reported and, like an exception,
                // yields an empty FrameLayout rather than null.
                CrackleAdManager.reportSspException(
                    "adNative=$ad",
                    "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
                )
            }
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }

        return FrameLayout(context)
    }

    /**
     * Shows a rewarded ad in its loaded form:
     * - Standard rewarded ads
     * - Ad Manager interstitial ads
     * - Native ads with full-screen display
     * - Rewarded interstitial ads
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        adDurationInSec: Int
    ) {
        // Four loaded types are accepted. A RewardedAd or RewardedInterstitialAd grants the reward
        // through rewardUser from the SDK's reward callback. An AdManagerInterstitialAd hands the
        // reward listener to RewardedInterstitialCallback, and a CrackleNativeAd hands it to
        // CrackleAdManager.showFullScreenAd.
        try {
            if (ad is RewardedAd) {
                val currentActivity = activity
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedFullScreenCallback(
                            crackleAdListener, this, showImpression
                        )
                    ad.show(currentActivity) { item -> rewardUser(crackleUserRewardListener, item) }

                }
                return
            } else if (ad is AdManagerInterstitialAd) {
                val currentActivity = activity
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedInterstitialCallback(
                            crackleAdListener,
                            crackleUserRewardListener, this, showImpression
                        )
                    ad.show(currentActivity)

                }
                return
            }

            if (ad is CrackleNativeAd) {
                val adViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.a)
                    .setHeadlineTextViewId(R.id.e)
                    .setBodyTextViewId(R.id.c)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setMediaContentViewGroupId(R.id.b)
                    .setStarRatingContentViewGroupId(R.id.g)
                    .setCallToActionButtonId(R.id.d)
                    .build()
                val applicationContext = activity.applicationContext
                val dialog = showNativeAd(
                    applicationContext,
                    ad,
                    adViewBinder
                )

                // Unlike the app open and interstitial paths, crackleUserRewardListener is passed
                // to showFullScreenAd as the final argument.
                CrackleAdManager.showFullScreenAd(
                    activity,
                    name,
                    dialog, null,
                    crackleAdListener, adDurationInSec, ad, crackleUserRewardListener
                )
                return
            } else if (ad is RewardedInterstitialAd) {
                val currentActivity = activity
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedInterstitialAsRewardedCallback(
                            crackleAdListener, this, showImpression
                        )
                    ad.show(currentActivity) { item -> rewardUser(crackleUserRewardListener, item) }

                }
                return
            }
            CrackleAdManager.reportSspException(
                "adRewarded=$ad",
                "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
            )
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /** Helper method to process user rewards */
    private fun rewardUser(userReward: CrackleUserRewardListener, it: RewardItem) {
        // The SDK's RewardItem is copied field by field, so amount 10 with type "coins" arrives as
        // CrackleReward(10, "coins").
        userReward.onUserRewarded(CrackleReward(it.amount, it.type))
    }

    /**
     * Shows a rewarded interstitial ad (rewarded interstitial, Ad Manager interstitial or native format).
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        showImpression: ImpressionCallback,
        paidEventCallBack: PaidEventCallback,
        adDurationInSec: Int
    ) {
        // This follows showRewardedAd without the RewardedAd case. A RewardedInterstitialAd
        // rewards through rewardUser with InterstitialAdCallback, an AdManagerInterstitialAd gets
        // RewardedInterstitialAdCallback with the reward listener, and a CrackleNativeAd is shown
        // full screen with it.
        try {
            if (ad is RewardedInterstitialAd) {
                val currentActivity = activity
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        InterstitialAdCallback(
                            crackleAdListener, this, showImpression
                        )
                    ad.show(currentActivity) { item -> rewardUser(crackleUserRewardListener, item) }

                }
                return
            } else if (ad is AdManagerInterstitialAd) {
                val currentActivity = activity
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedInterstitialAdCallback(
                            crackleAdListener,
                            crackleUserRewardListener, this, showImpression
                        )
                    ad.show(currentActivity)

                }
                return
            }

            if (ad is CrackleNativeAd) {
                val adViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.a)
                    .setHeadlineTextViewId(R.id.e)
                    .setBodyTextViewId(R.id.c)
                    .setAdvertiserTextViewId(R.id.h)
                    .setIconImageViewId(R.id.a)
                    .setMediaContentViewGroupId(R.id.b)
                    .setStarRatingContentViewGroupId(R.id.g)
                    .setCallToActionButtonId(R.id.d)
                    .build()
                val applicationContext = activity.applicationContext
                val dialog = showNativeAd(
                    applicationContext,
                    ad,
                    adViewBinder
                )

                CrackleAdManager.showFullScreenAd(
                    activity,
                    name,
                    dialog, null,
                    crackleAdListener, adDurationInSec, ad, crackleUserRewardListener
                )
                return
            }
            CrackleAdManager.reportSspException(
                "adRewardedInterstitial=$ad",
                "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
            )
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    // MARK: - Private Helper Methods

    /** Reports an exception stack trace tagged with this adapter's versions */
    private fun reportVersion(stackTrace: String) {
        // Exception reports that use this helper pass through CrackleAdManager.reportSspException
        // with this tag. MobileAds.getVersion() is turned into text by its toString inside the
        // concatenation.
        CrackleAdManager.reportSspException(
            stackTrace,
            "ssp=s" + name + "&core=1.2.4&sv=" + MobileAds.getVersion() + "&av=1.2.4.0"
        )
    }

    /**
     * Converts Google Ad Manager Native Ad to Crackle Native Ad format.
     */
    private fun convertToCrackleNativeAd(it: NativeAd, context: Context): CrackleNativeAd {
        // Every conversion creates a fresh MediaView holding the ad's media content.
        // loadBannerNative and each native handler call this once per delivered ad.
        val mediaView = MediaView(context)
        mediaView.mediaContent = it.mediaContent
        // Only the first image supplies mediaUri and cover, and both are null when the ad has no
        // images. hasVideo is null when the ad has no media content.
        return CrackleNativeAd(
            ad = it,
            sspName = name,
            headline = it.headline,
            body = it.body,
            callToAction = it.callToAction,
            starRating = it.starRating,
            store = it.store,
            advertiser = it.advertiser,
            iconUri = it.icon?.uri,
            icon = it.icon?.drawable,
            mediaUri = if (it.images.size > 0) it.images[0].uri else null,
            cover = if (it.images.size > 0) it.images[0].drawable else null,
            mediaView = mediaView,
            hasVideo = it.mediaContent?.hasVideoContent()
        )
    }

    /** Converts DP to pixels utility method */
    private fun dpToPx(context: Context, dp: Float): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel. At density 2.75, 320 dp gives
        // 880.5 and so 880 px, and 50 dp gives 137.5 plus 0.5, which is 138 px.
        val density: Float = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Creates an AdManagerAdRequest with targeting and extras based on bundle data.
     *
     * @param floorPrice Floor price for targeting
     * @param bundle Targeting bundle
     * @param collapsingType Collapsible banner type
     * @return Configured AdManagerAdRequest
     */
    private fun getAdManagerAdRequest(
        floorPrice: Double,
        bundle: Bundle,

        collapsingType: String
    ): AdManagerAdRequest {
        val adRequestBuilder = AdManagerAdRequest.Builder()

        // The floor is scaled by 100 and rounded up, and the 1e-09 nudge stops float noise from
        // adding a unit. For example, 0.07 * 100 is 7.000000000000001: ceil alone gives 8, this
        // gives 7. A floor of 1.234 gives 124.
        val fp = floorPrice * 100
        try {
            val roundedValue = ceil(fp - 1e-09).toInt()
            // A result of 0, as from a floor of 0.0, leaves the fp key out. A very large floor
            // saturates at Int.MAX_VALUE through Double.toInt.
            if (roundedValue != 0) {
                adRequestBuilder.addCustomTargeting("fp", "$roundedValue")
            }

            // Every other String entry in the bundle becomes custom targeting under its own key.
            // request_agent and content_url are skipped because they are applied separately below.
            // Non-String values make getString return null and are dropped. The x key is not
            // excluded, so it is sent both here and as the publisher provided id.
            for (key in bundle.keySet()) {
                if (key != "request_agent" && key != "content_url") {
                    bundle.getString(key)?.let {
                        adRequestBuilder.addCustomTargeting(key, it)
                    }
                }
            }
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }

        // Each setting has its own try, so a failure in one step still lets the later settings and
        // the final build happen.
        try {
            bundle.getString("content_url")?.let {
                if (it.isNotEmpty()) {
                    adRequestBuilder.setContentUrl(it)
                }
            }
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }

        try {
            bundle.getString("request_agent")?.let {
                if (it.isNotEmpty()) {
                    adRequestBuilder.setRequestAgent(it)
                }
            }
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }

        try {
            bundle.getString("x")?.let {
                if (it.isNotEmpty()) {
                    adRequestBuilder.setPublisherProvidedId(it)
                }
            }
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }

        try {
            val extras = Bundle()

            // A null or true gdprConsent adds nothing; only an explicit false adds npa as "1".
            // Likewise, only a true doNotTrackStatus adds rdp, stored as the Int 1 rather than a
            // String.
            val gdprConsent: Boolean? = CrackleSettings.gdprConsent
            if (gdprConsent != null) {
                if (!gdprConsent) {
                    extras.putString("npa", "1")
                }
            }

            val doNotTrackStatus: Boolean? = CrackleSettings.doNotTrackStatus
            if (doNotTrackStatus != null) {
                if (doNotTrackStatus) {
                    extras.putInt("rdp", 1)
                }
            }

            // An empty collapsingType, which every full-screen and native caller passes, leaves
            // the collapsible extra out.
            if(collapsingType.isNotEmpty()) {
                extras.putString("collapsible", collapsingType)
            }

            // The extras bundle is attached under the AdMobAdapter class key even when it is
            // empty.
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)!!
        } catch (e: Throwable) {
            reportVersion(e.stackTraceToString())
        }
        // build runs outside every try, so the request returned carries whatever steps succeeded.
        return adRequestBuilder.build()
    }

    /** The internal AdsError instance */
    private val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    /**
     * Converts AdFormat to corresponding AdSize for display.
     * Handles special cases for unified formats by including multiple size options.
     */
    private fun toAdManagerAdSize(it: AdFormat, context: Context): List<AdSize> {
        // Banner and unified variants share each case. Rectangle and leaderboard are matched by
        // equality, the others by type, and any format not listed, such as NativeFormat, maps to
        // BANNER alone. For example, LargeBannerFormat offers LARGE_BANNER, BANNER, 300x50 and
        // 300x100.
        return when {
            it is AdFormat.BannerFormat2 || it is AdFormat.UnifiedBannerFormat -> listOf(
                AdSize.BANNER,
                AdSize(300, 50)
            )

            it is AdFormat.LargeBannerFormat || it is AdFormat.LargeUnifiedFormat -> listOf(
                AdSize.LARGE_BANNER,
                AdSize.BANNER,
                AdSize(300, 50),
                AdSize(300, 100)
            )

            it == AdFormat.RectangleBannerFormat || it == AdFormat.RectangleUnifiedFormat -> listOf(
                AdSize.MEDIUM_RECTANGLE,
                AdSize.BANNER,
                AdSize.LARGE_BANNER,
                AdSize(300, 50),
                AdSize(300, 100)
            )

            it == AdFormat.LeaderboardFormat || it == AdFormat.LeaderboardUnifiedFormat -> listOf(
                AdSize.LEADERBOARD
            )

            // Custom formats pass their w and h straight into a single fixed AdSize, with no
            // fallback sizes added.
            it is AdFormat.CustomBannerFormat -> listOf(
                AdSize(
                    it.w,
                    it.h
                )
            )

            it is AdFormat.CustomUnifiedFormat -> listOf(
                AdSize(
                    it.w,
                    it.h
                )
            )

            it is AdFormat.AdaptiveBannerFormat -> toAdManagerAdSizeAdaptive(
                context,
                it.w,
                it.t
            )

            it is AdFormat.AdaptiveUnifiedFormat -> toAdManagerAdSizeAdaptive(
                context,
                it.w,
                it.t
            )

            else -> listOf(AdSize.BANNER)
        }
    }


    /**
     * Creates adaptive ad sizes based on banner type (inline or anchored).
     */
    private fun toAdManagerAdSizeAdaptive(context: Context, w: Int, t: String): List<AdSize> {
        val adSizes = mutableListOf<AdSize>()

        // The adaptive size always comes first. A t of "inline" selects the inline variant, and
        // any other value, including empty, selects the anchored one.
        if (t == "inline") {
            adSizes.add(AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, w))
        } else {
            adSizes.add(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, w))
        }

        // Widths of 320 or more add fixed sizes as well. For example, w 360 inline yields six
        // sizes ending in MEDIUM_RECTANGLE, w 360 anchored yields five, and w 300 yields only the
        // adaptive size.
        if (w >= 320) {
            adSizes.addAll(listOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize(300, 50), AdSize(300, 100)))
            if (t == "inline") {
                adSizes.add(AdSize.MEDIUM_RECTANGLE)
            }
        }

        return adSizes
    }

    /**
     * Runs banner ad loading logic with fallback support.
     * Loads Ad Manager banners and natives, plus a native fallback ad unit if present.
     */
    private fun runBannerLoad(
        addOns: Map<AdFormat, String>,
        bannerFormat: List<AdFormat>,
        floorPrice: Double,
        bundle: Bundle,
        adRequestId: String,
        context: Context,
        appKey: String,
        autoReload: CrackleAdViewAdListener,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        paidEventCallBack: PaidEventCallback,
        showImpression: ImpressionCallback
    ) {
        try {
            // Both loaders share this flag. The first banner or native to arrive switches it and
            // calls onAdLoaded; later arrivals are still queued but report nothing.
            val hasErrorOccurred = AtomicBoolean(false)

            // The counter holds one count for the primary loader, plus one only when a non-empty
            // FallbackFormat unit exists. Other add-on keys are ignored here, and {FallbackFormat:
            // ""} gives 1 and starts no second loader.
            val completionCounter = AtomicInteger(if (addOns[AdFormat.FallbackFormat].isNullOrEmpty()) 1 else 2)

            // The collapsible setting comes from the first format's p value for BannerFormat2,
            // LargeBannerFormat and AdaptiveBannerFormat. Any other first format sends none.
            val adRequest = when (val format = bannerFormat[0]) {
                is AdFormat.BannerFormat2 -> {
                    getAdManagerAdRequest(floorPrice, bundle, format.p)
                }

                is AdFormat.LargeBannerFormat -> {
                    getAdManagerAdRequest(floorPrice, bundle, format.p)
                }

                is AdFormat.AdaptiveBannerFormat -> {
                    getAdManagerAdRequest(floorPrice, bundle, format.p)
                }

                else -> {
                    getAdManagerAdRequest(floorPrice, bundle, "")
                }
            }

            // The holder is a shared mutable box. It starts as the adRequestId that loadBannerAd
            // passes. Each loaded ad appends "_" and the current
            // millis before queueing, and the listeners receive the same box, so they see the
            // updated id.
            val holder = Ref.ObjectRef<String>()
            holder.element = adRequestId

            // The primary loader accepts natives and Ad Manager banner views sized by every
            // requested format. It sends them to loadBannerNative and loadBannerAdManagerView,
            // which share the holder and flag.
            val adLoader = AdLoader.Builder(context, appKey)
                .forNativeAd { nativeAd ->
                    loadBannerNative(
                        holder, context, floorPrice, bannerFormat, this,
                        adExpiryTime, crackleAdUnitId, hasErrorOccurred, autoReload, paidEventCallBack, nativeAd
                    )
                }.forAdManagerAdView({ adManagerAdView ->
                    loadBannerAdManagerView(
                        holder, floorPrice, context, this, bannerFormat, adExpiryTime, crackleAdUnitId,
                        hasErrorOccurred, autoReload, paidEventCallBack, adManagerAdView
                    )
                }, *bannerFormat.flatMap { toAdManagerAdSize(it, context) }.toTypedArray())
                .withAdListener(AdViewLoadListener(completionCounter, hasErrorOccurred, autoReload, context, holder, showImpression))
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()

            adLoader.loadAd(adRequest)

            // The fallback loader asks only for natives from the add-on unit, with no collapsible
            // value. Its natives go through loadBannerFallback, which draws them exactly like
            // primary natives.
            val addOn = addOns[AdFormat.FallbackFormat]
            if (!addOn.isNullOrEmpty()) {
                val adLoader2 = AdLoader.Builder(context, addOn)
                    .forNativeAd { nativeAd ->
                        loadBannerFallback(
                            holder, context, floorPrice, bannerFormat, this, adExpiryTime,
                            crackleAdUnitId, hasErrorOccurred, autoReload, paidEventCallBack, nativeAd
                        )
                    }
                    .withAdListener(AdViewLoadListenerAlt(completionCounter, hasErrorOccurred, autoReload,
                        context, holder, showImpression
                    ))
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()

                adLoader2.loadAd(getAdManagerAdRequest(floorPrice, bundle, ""))
            }
        } catch (e: Throwable) {
            // If setup throws, failure goes straight to the listener. A primary load that was
            // already started may still deliver an ad afterwards.
            reportVersion(e.stackTraceToString())
            autoReload.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Handles a loaded Ad Manager banner view: detaches it and queues it as a banner ad.
     */
    private fun loadBannerAdManagerView(
        holder: Ref.ObjectRef<String>,
        floorPrice: Double,
        context: Context,
        adapter: ZZS18,
        bannerFormat: List<AdFormat>,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        autoReload: CrackleAdViewAdListener,
        paidEventCallBack: PaidEventCallback,
        it: AdManagerAdView
    ) {
        // Appending an underscore and the current millis before queueing gives each delivered ad
        // its own id, so "r1" becomes "r1_" plus that time. A second delivery appends again to
        // that result.
        holder.element = holder.element + "_" + System.currentTimeMillis()

        // Clearing the old parent detaches the view so it can be attached elsewhere later.
        // removeAllViews empties that whole parent, not just this view.
        if (it.parent != null) {
            val parent = it.parent
            if (parent is ViewGroup) {
                parent.removeAllViews()
            }
        }

        // Width and height come from the delivered ad size, falling back to 320 and 250 when it is
        // null. A 320x50 banner yields CrackleAd(floorPrice, 320, 50).
        val crackleAd = CrackleAd(
            floorPrice,
            it.adSize?.width ?: 320,
            it.adSize?.height ?: 250
        )
        it.responseInfo?.let { responseInfo ->
            ResponseInfoLogger.log(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        val applicationContext = context.applicationContext
        // An adExpiryTime of 0 or less is replaced by 55. The same default appears at every
        // queueing site.
        CrackleAdManager.addAdToQueue(
            applicationContext, adapter.name, bannerFormat[0], listOf(it),
            if (adExpiryTime > 0) adExpiryTime else 55,
            crackleAdUnitId, crackleAd, holder.element
        )
        // Paid events pass the value in micros, together with 1,000,000 micros per currency unit,
        // to RatioHelper.reportRatio with the caller's callback.
        it.setOnPaidEventListener { adValue ->
            RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallBack)
        }
        // onAdLoaded comes after queueing, so the ad is already queued when the listener hears of
        // it. compareAndSet makes it fire once across the primary and fallback loaders.
        if (hasErrorOccurred.compareAndSet(false, true)) {
            autoReload.onAdLoaded(floorPrice)
        }
    }

    /**
     * Handles fallback banner creation using native ad loading.
     * Delegates to the main banner native ad loading method.
     */
    private fun loadBannerFallback(
        holder: Ref.ObjectRef<String>,
        context: Context,
        floorPrice: Double,
        bannerFormat: List<AdFormat>,
        adapter: ZZS18,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        autoReload: CrackleAdViewAdListener,
        paidEventCallBack: PaidEventCallback,
        it: NativeAd
    ) {
        loadBannerNative(
            holder, context, floorPrice, bannerFormat, adapter, adExpiryTime,
            crackleAdUnitId, hasErrorOccurred, autoReload, paidEventCallBack, it
        )
    }

    /**
     * Creates a banner view from a native ad.
     * Supports multiple banner formats (standard, large banner, rectangle) with
     * appropriate layout binding and size configuration.
     */
    private fun loadBannerNative(
        holder: Ref.ObjectRef<String>,
        context: Context,
        floorPrice: Double,
        bannerFormat: List<AdFormat>,
        adapter: ZZS18,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        autoReload: CrackleAdViewAdListener,
        paidEventCallBack: PaidEventCallback,
        it: NativeAd
    ) {
        holder.element = holder.element + "_" + System.currentTimeMillis()

        // The container defaults to a centered 320x50 dp frame, a CrackleAd of 320x50 and
        // R.layout.b. The first format may override all three below.
        val bannerContainer = RelativeLayout(context)
        val layoutParams = FrameLayout.LayoutParams(dpToPx(context, 320f), dpToPx(context, 50f))
        layoutParams.gravity = Gravity.CENTER
        bannerContainer.layoutParams = layoutParams

        val crackleAd = CrackleAd(floorPrice, 320, 50)

        var adViewBinder: CrackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.b)
            .setHeadlineTextViewId(R.id.e)
            .setAdvertiserTextViewId(R.id.h)
            .setIconImageViewId(R.id.a)
            .setOptionsContentViewGroupId(R.id.f)
            .setCallToActionButtonId(R.id.d)
            .build()

        // LargeBannerFormat, matched by type, grows the frame to 320x100 dp and adds body and star
        // rating. RectangleBannerFormat, matched by equality, uses 300x250 dp and adds media too.
        // Every other format, adaptive ones included, keeps the 320x50 default.
        when (bannerFormat[0]) {
            is AdFormat.LargeBannerFormat -> {
                val param = FrameLayout.LayoutParams(dpToPx(context, 320f), dpToPx(context, 100f))
                param.gravity = Gravity.CENTER
                bannerContainer.layoutParams = param
                crackleAd.height = 100
                adViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.c)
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
                val param = FrameLayout.LayoutParams(dpToPx(context, 300f), dpToPx(context, 250f))
                param.gravity = Gravity.CENTER
                bannerContainer.layoutParams = param
                crackleAd.width = 300
                crackleAd.height = 250
                adViewBinder = CrackleNativeAdViewBinder.Builder(R.layout.d)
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

        bannerContainer.removeAllViews()
        // showNativeAd returns an empty FrameLayout if drawing fails, and the container is queued
        // either way with whatever it received.
        bannerContainer.addView(adapter.showNativeAd(context, adapter.convertToCrackleNativeAd(it, context),adViewBinder))

        it.responseInfo?.let { responseInfo ->
            ResponseInfoLogger.log(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        val applicationContext = context.applicationContext
        // The container view is queued in a single-element list under the first format, the same
        // shape used for Ad Manager views. A non-positive adExpiryTime becomes 55.
        CrackleAdManager.addAdToQueue(
            applicationContext, adapter.name,bannerFormat[0],
            listOf(bannerContainer), if (adExpiryTime > 0) adExpiryTime else 55,
            crackleAdUnitId, crackleAd, holder.element
        )
        it.setOnPaidEventListener { adValue ->
            RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallBack)
        }
        if (hasErrorOccurred.compareAndSet(false, true)) {
            autoReload.onAdLoaded(floorPrice)
        }
    }

    /** Loads a native ad from an interstitial fallback ad unit. */
    private fun loadInterstitialFallback(
        context: Context,
        adUnitId: String,
        floorPrice: Double,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        isAutoShow: CrackleAdListener,
        paidEventCallBack: PaidEventCallback,
        completionCounter: AtomicInteger,
        showImpression: ImpressionCallback
    ) {
        // This builds a native-only AdLoader for the add-on unit and loads at once. The counter
        // and flag go to InterstitialLoadListener, and each native is queued by
        // loadInterstitialNative.
        AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd ->
                loadInterstitialNative(
                    floorPrice, context, this, adExpiryTime, crackleAdUnitId, hasErrorOccurred,
                    isAutoShow, paidEventCallBack, nativeAd
                )
            }
            .withAdListener(InterstitialLoadListener(completionCounter, hasErrorOccurred, isAutoShow, context, showImpression))
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(floorPrice, bundle, ""))
    }

    /**
     * Queues a native ad loaded for an interstitial placement.
     */
    private fun loadInterstitialNative(
        floorPrice: Double,
        context: Context,
        adapter: ZZS18,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        isAutoShow: CrackleAdListener,
        paidEventCallBack: PaidEventCallback,
        it: NativeAd
    ) {
        it.responseInfo?.let { responseInfo ->
            ResponseInfoLogger.log(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        // Full-screen natives carry a 0x0 CrackleAd and an empty request id, because no holder box
        // is involved. The wrapper is queued under InterstitialFormat.
        val crackleAd = CrackleAd(floorPrice, 0, 0)
        val applicationContext = context.applicationContext
        CrackleAdManager.addAdToQueue(
            applicationContext, adapter.name,AdFormat.InterstitialFormat,
            adapter.convertToCrackleNativeAd(it, context),
            if (adExpiryTime > 0) adExpiryTime else 55, crackleAdUnitId
            , crackleAd, ""
        )
        it.setOnPaidEventListener { adValue ->
            RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallBack)
        }
        if (hasErrorOccurred.compareAndSet(false, true)) {
            isAutoShow.onAdLoaded(floorPrice)
        }
    }

    /** Loads a native ad from a rewarded fallback ad unit. */
    private fun loadRewardedFallback(
        context: Context,
        adUnitId: String,
        floorPrice: Double,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        isAutoShow: CrackleAdListener,
        paidEventCallBack: PaidEventCallback,
        completionCounter: AtomicInteger,
        showImpression: ImpressionCallback
    ) {
        AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd ->
                loadRewardedNative(
                    floorPrice, context, this, adExpiryTime, crackleAdUnitId, hasErrorOccurred,
                    isAutoShow, paidEventCallBack, nativeAd
                )
            }
            .withAdListener(LoadCountingAdListener(completionCounter, hasErrorOccurred, isAutoShow, context, showImpression))
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(floorPrice, bundle, ""))
    }

    /**
     * Queues a native ad loaded for a rewarded placement.
     */
    private fun loadRewardedNative(
        floorPrice: Double,
        context: Context,
        adapter: ZZS18,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        isAutoShow: CrackleAdListener,
        paidEventCallBack: PaidEventCallback,
        it: NativeAd
    ) {
        it.responseInfo?.let { responseInfo ->
            ResponseInfoLogger.log(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        val crackleAd = CrackleAd(floorPrice, 0, 0)
        val applicationContext = context.applicationContext
        // Rewarded fallback natives are queued under InterstitialFormat2, the same format used by
        // the rewarded flow's interstitial and rewarded interstitial add-on loaders.
        CrackleAdManager.addAdToQueue(
            applicationContext, adapter.name,AdFormat.InterstitialFormat2,
            adapter.convertToCrackleNativeAd(it, context),
            if (adExpiryTime > 0) adExpiryTime else 55, crackleAdUnitId
            , crackleAd, ""
        )
        it.setOnPaidEventListener { adValue ->
            RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallBack)
        }
        if (hasErrorOccurred.compareAndSet(false, true)) {
            isAutoShow.onAdLoaded(floorPrice)
        }
    }

    /** Loads a native ad from an app open fallback ad unit. */
    private fun loadAppOpenFallback(
        context: Context,
        adUnitId: String,
        floorPrice: Double,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        isAutoShow: CrackleAdListener,
        paidEventCallBack: PaidEventCallback,
        completionCounter: AtomicInteger,
        showImpression: ImpressionCallback
    ) {
        AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd ->
                loadAppOpenNative(
                    floorPrice, context, this, adExpiryTime, crackleAdUnitId, hasErrorOccurred,
                    isAutoShow, paidEventCallBack, nativeAd
                )
            }
            .withAdListener(AdListenerForImpression(completionCounter, hasErrorOccurred, isAutoShow, context, showImpression))
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(floorPrice, bundle, ""))
    }

    /**
     * Queues a native ad loaded for an app open placement.
     */
    private fun loadAppOpenNative(
        floorPrice: Double,
        context: Context,
        adapter: ZZS18,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        isAutoShow: CrackleAdListener,
        paidEventCallBack: PaidEventCallback,
        it: NativeAd
    ) {
        it.responseInfo?.let { responseInfo ->
            ResponseInfoLogger.log(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        val crackleAd = CrackleAd(floorPrice, 0, 0)
        val applicationContext = context.applicationContext
        // App open fallback natives are queued under AppOpenFormat, so they share the queue format
        // of the primary app open load only if AppOpenLoadCallback uses that format too.
        CrackleAdManager.addAdToQueue(
            applicationContext, adapter.name,AdFormat.AppOpenFormat,
            adapter.convertToCrackleNativeAd(it, context),
            if (adExpiryTime > 0) adExpiryTime else 55, crackleAdUnitId
            , crackleAd, ""
        )
        it.setOnPaidEventListener { adValue ->
            RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallBack)
        }
        if (hasErrorOccurred.compareAndSet(false, true)) {
            isAutoShow.onAdLoaded(floorPrice)
        }
    }

    /** Loads a native ad from a rewarded interstitial fallback ad unit. */
    private fun loadRewardedInterstitialFallback(
        context: Context,
        adUnitId: String,
        floorPrice: Double,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        isAutoShow: CrackleAdListener,
        paidEventCallBack: PaidEventCallback,
        completionCounter: AtomicInteger,
        showImpression: ImpressionCallback
    ) {
        AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd ->
                loadRewardedInterstitialNative(
                    floorPrice, context, this, adExpiryTime, crackleAdUnitId, hasErrorOccurred,
                    isAutoShow, paidEventCallBack, nativeAd
                )
            }
            .withAdListener(AdListenerForImpressionAlt(completionCounter, hasErrorOccurred, isAutoShow, context, showImpression))
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(getAdManagerAdRequest(floorPrice, bundle, ""))
    }

    /**
     * Queues a native ad loaded for a rewarded interstitial placement.
     */
    private fun loadRewardedInterstitialNative(
        floorPrice: Double,
        context: Context,
        adapter: ZZS18,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        hasErrorOccurred: AtomicBoolean,
        isAutoShow: CrackleAdListener,
        paidEventCallBack: PaidEventCallback,
        it: NativeAd
    ) {
        it.responseInfo?.let { responseInfo ->
            ResponseInfoLogger.log(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        val crackleAd = CrackleAd(floorPrice, 0, 0)
        val applicationContext = context.applicationContext
        // Rewarded interstitial fallback natives are queued under RewardedInterstitialFormat,
        // matching both typed loaders of that flow.
        CrackleAdManager.addAdToQueue(
            applicationContext, adapter.name,AdFormat.RewardedInterstitialFormat,
            adapter.convertToCrackleNativeAd(it, context),
            if (adExpiryTime > 0) adExpiryTime else 55, crackleAdUnitId
            , crackleAd, ""
        )
        it.setOnPaidEventListener { adValue ->
            RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallBack)
        }
        if (hasErrorOccurred.compareAndSet(false, true)) {
            isAutoShow.onAdLoaded(floorPrice)
        }
    }

    /**
     * Queues a loaded native ad for a native placement.
     */
    private fun loadNativeAdNative(
        holder: Ref.ObjectRef<String>,
        floorPrice: Double,
        context: Context,
        adapter: ZZS18,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        autoReload: CrackleAdViewAdListener,
        paidEventCallBack: PaidEventCallback,
        it: NativeAd
    ) {
        // Unlike the banner and full-screen handlers, no flag guards onAdLoaded here, so every
        // delivered native reports it.
        holder.element = holder.element + "_" + System.currentTimeMillis()

        it.responseInfo?.let { responseInfo ->
            ResponseInfoLogger.log(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        val crackleAd = CrackleAd(floorPrice, 0, 0)
        val applicationContext = context.applicationContext
        // Native ads are queued under NativeFormat with a 0x0 CrackleAd and the holder id as
        // updated just above.
        CrackleAdManager.addAdToQueue(
            applicationContext, adapter.name,AdFormat.NativeFormat,
            adapter.convertToCrackleNativeAd(it, context),
            if (adExpiryTime > 0) adExpiryTime else 55, crackleAdUnitId
            , crackleAd, holder.element
        )
        it.setOnPaidEventListener { adValue ->
            RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallBack)
        }
        autoReload.onAdLoaded(floorPrice)
    }

    /**
     * Queues a native ad loaded for a unified placement under its first format.
     */
    private fun loadUnifiedAdNative(
        holder: Ref.ObjectRef<String>,
        floorPrice: Double,
        context: Context,
        adapter: ZZS18,
        bannerFormat: List<AdFormat>,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        autoReload: CrackleAdViewAdListener,
        paidEventCallBack: PaidEventCallback,
        it: NativeAd
    ) {
        holder.element = holder.element + "_" + System.currentTimeMillis()

        it.responseInfo?.let { responseInfo ->
            ResponseInfoLogger.log(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        val crackleAd = CrackleAd(floorPrice, 0, 0)
        val applicationContext = context.applicationContext
        // Unified natives are queued under the first requested format, not NativeFormat. Natives
        // and banner views from one unified load therefore share that format.
        CrackleAdManager.addAdToQueue(
            applicationContext, adapter.name, bannerFormat[0],
            adapter.convertToCrackleNativeAd(it, context),
            if (adExpiryTime > 0) adExpiryTime else 55, crackleAdUnitId,
            crackleAd, holder.element
        )
        it.setOnPaidEventListener { adValue ->
            RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallBack)
        }
        autoReload.onAdLoaded(floorPrice)
    }

    /**
     * Handles a loaded Ad Manager view for a unified placement: detaches it and queues it.
     */
    private fun loadUnifiedAdView(
        holder: Ref.ObjectRef<String>,
        floorPrice: Double,
        context: Context,
        adapter: ZZS18,
        bannerFormat: List<AdFormat>,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        autoReload: CrackleAdViewAdListener,
        paidEventCallBack: PaidEventCallback,
        it: AdManagerAdView
    ) {
        // This matches loadBannerAdManagerView, except that the response is logged before
        // detaching and onAdLoaded fires for every delivered view.
        holder.element = holder.element + "_" + System.currentTimeMillis()

        it.responseInfo?.let { responseInfo ->
            ResponseInfoLogger.log(responseInfo, "toString(...)", CrackleAdManager, context)
        }
        if (it.parent != null) {
            val parent = it.parent
            if (parent is ViewGroup) {
                parent.removeAllViews()
            }
        }

        val crackleAd = CrackleAd(
            floorPrice,
            it.adSize?.width ?: 320,
            it.adSize?.height ?: 250
        )

        val applicationContext = context.applicationContext
        CrackleAdManager.addAdToQueue(
            applicationContext, adapter.name,bannerFormat[0], listOf(it),
            if (adExpiryTime > 0) adExpiryTime else 55, crackleAdUnitId, crackleAd, holder.element
        )

        it.setOnPaidEventListener { adValue ->
            RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallBack)
        }

        autoReload.onAdLoaded(floorPrice)
    }


    // Counts failures against the shared counter. It forwards the SDK's code and message only when
    // this was the last outstanding request and nothing has loaded. Impressions and clicks pass
    // straight through, and successful loads are handled elsewhere.
    class InterstitialAdListener(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {
        override fun onAdImpression() = impressionCallback.invoke()

        override fun onAdClicked() = listener.onAdClicked()

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            // For example, with the counter at 2 and nothing loaded, the first failure leaves 1
            // and stays silent. The second reaches 0 and reports its own error, so the last
            // failure's code is the one surfaced.
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    // Handles interstitial add-on loads in the rewarded flow. A loaded ad goes to
    // processGamInteraction, is queued under InterstitialFormat2 with adTimeout or 230 as expiry,
    // gets a paid-event listener, and is reported once through the shared flag.
    class AdManagerInterstitialLoader(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS18,
        private val adTimeout: Int,
        private val placement: String,
        private val paidEventCallback: PaidEventCallback
    ) : AdManagerInterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
            // processGamInteraction receives the response info as text before the ad is queued.
            CrackleAdManager.processGamInteraction(
                context, interstitialAd.responseInfo.toString()
            )
            val crackleAd = CrackleAd(price, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.InterstitialFormat2,
                interstitialAd,
                // Falls back to 230 when no positive timeout is configured
                adTimeout.takeIf { it > 0 } ?: 230,
                placement,
                crackleAd,
                ""
            )
            interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
                RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallback)
            }
            // A success does not decrement remainingLoads, so later failures can still bring it to
            // zero. The set flag then blocks the failure report.
            if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    // The same steps as AdManagerInterstitialLoader, but the ad is queued under
    // RewardedInterstitialFormat. It serves interstitial add-ons in the rewarded interstitial
    // flow.
    class AdManagerInterstitialTypedLoader(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS18,
        private val adTimeout: Int,
        private val placement: String,
        private val paidEventCallback: PaidEventCallback
    ) : AdManagerInterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
            CrackleAdManager.processGamInteraction(
                context, interstitialAd.responseInfo.toString()
            )
            val crackleAd = CrackleAd(price, 0, 0)
            // A non-positive adTimeout falls back to 230 here, unlike the native and banner
            // handlers, which fall back to 55.
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.RewardedInterstitialFormat,
                interstitialAd,
                adTimeout.takeIf { it > 0 } ?: 230,
                placement,
                crackleAd,
                ""
            )
            interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
                RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallback)
            }
            if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    // Forwards impression, click, dismiss and display events. A show failure is forwarded to the
    // listener first, then reported through VersionReporter with a message naming the interstitial
    // path.
    class InterstitialFullScreenCallback(
        private val listener: CrackleAdListener,
        private val adapter: ZZS18,
        private val impressionCallback: ImpressionCallback
    ) : FullScreenContentCallback() {
        override fun onAdImpression() = impressionCallback.invoke()

        override fun onAdClicked() = listener.onAdClicked()

        override fun onAdDismissedFullScreenContent() = listener.onAdDismissed()

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            listener.onAdFailedToShow(AdsError(adError.code, adError.message))
            val message = "onAdFailedToShowFullScreenContentInterstitial=${adError.message}"
            // SourceNameBuilder assembles the tag from this adapter and the same ssp and core
            // pieces that reportVersion concatenates, with the av piece passed beside it.
            VersionReporter.reportVersion(
                SourceNameBuilder.source(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                message
            )
        }

        override fun onAdShowedFullScreenContent() = listener.onAdDisplayed()
    }

    // Handles rewarded interstitial add-on loads in the rewarded flow. The ad is queued under
    // InterstitialFormat2 with adTimeout or 230, then reported once through the shared flag.
    class RewardedInterstitialLoader(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS18,
        private val adTimeout: Int,
        private val placement: String,
        private val paidEventCallback: PaidEventCallback
    ) : RewardedInterstitialAdLoadCallback() {
        override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
            CrackleAdManager.processGamInteraction(
                context, rewardedInterstitialAd.responseInfo.toString()
            )
            val crackleAd = CrackleAd(price, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.InterstitialFormat2,
                rewardedInterstitialAd,
                adTimeout.takeIf { it > 0 } ?: 230,
                placement,
                crackleAd,
                ""
            )
            rewardedInterstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
                RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallback)
            }
            if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    // Primary load callback of the rewarded interstitial flow. It queues under
    // RewardedInterstitialFormat and otherwise matches RewardedInterstitialLoader step for step.
    class RewardedInterstitialTypedLoader(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS18,
        private val adTimeout: Int,
        private val placement: String,
        private val paidEventCallback: PaidEventCallback
    ) : RewardedInterstitialAdLoadCallback() {
        override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
            CrackleAdManager.processGamInteraction(
                context, rewardedInterstitialAd.responseInfo.toString()
            )
            val crackleAd = CrackleAd(price, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext,
                adapter.name,
                AdFormat.RewardedInterstitialFormat,
                rewardedInterstitialAd,
                adTimeout.takeIf { it > 0 } ?: 230,
                placement,
                crackleAd,
                ""
            )
            rewardedInterstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
                RatioHelper.reportRatio(adValue.valueMicros, 1000000, paidEventCallback)
            }
            if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    // The same forwarding as InterstitialFullScreenCallback, with a show failure reported under a
    // message naming the app open path.
    class AppOpenFullScreenCallback(
        private val listener: CrackleAdListener,
        private val adapter: ZZS18,
        private val impressionCallback: ImpressionCallback
    ) : FullScreenContentCallback() {
        override fun onAdImpression() = impressionCallback.invoke()

        override fun onAdClicked() = listener.onAdClicked()

        override fun onAdDismissedFullScreenContent() = listener.onAdDismissed()

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            listener.onAdFailedToShow(AdsError(adError.code, adError.message))
            val message = "onAdFailedToShowFullScreenContentAppOpen=${adError.message}"
            VersionReporter.reportVersion(
                SourceNameBuilder.source(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                CrackleAdManager,
                message
            )
        }

        override fun onAdShowedFullScreenContent() = listener.onAdDisplayed()
    }

    // The same countdown rule as InterstitialAdListener: a failure is forwarded only when the
    // counter reaches zero and the shared flag is still false.
    class BannerAdListener(
        private val remainingLoads: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {
        override fun onAdImpression() = impressionCallback.invoke()

        override fun onAdClicked() = listener.onAdClicked()

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            if (remainingLoads.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }
    }

    // Uses no counter, so every load failure goes straight to the listener. On impression it uses
    // the holder box shared with the loader.
    class CrackleAdViewListener(
        private val listener: CrackleAdViewAdListener,
        private val context: Context,
        private val holder: Ref.ObjectRef<String>,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {
        override fun onAdImpression() {
            // Reading holder.element at impression time picks up every suffix appended after this
            // listener was built. The removal happens before the impression callback runs.
            CrackleAdManager.removeImpressionAds(holder.element)
            impressionCallback.invoke()
        }

        override fun onAdClicked() = listener.onAdClicked()

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseInfoLogger.logResponseInfo(it, "toString(...)", CrackleAdManager, context)
            }
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

}
