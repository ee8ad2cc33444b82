/*
 * Adapts one ad source to the SSP interface, where each load call gets an opaque data list whose
 * element 3 picks how the ad is built: an image fetched from a URL, HTML markup rendered in a
 * WebView, RTB markup, an optional video MREC SSP, or AdWebViewFactory. Banner and unified loads
 * funnel into the private loadBannerAd, and the four full-screen loads into loadFullScreenAd,
 * which accepts only codes "1" and "2". Paths completed here end in onAdSucceeded or
 * RtbRewardedLoadListener, which queue the ad with CrackleAdManager in a list shape that the show
 * methods unpack later. For full-screen ads that shape is the view or RTB object plus the path
 * code, and showFullScreenAd dispatches on that code and attaches forwarders that relay RTB
 * events. The companion holds the single instance and the video MREC interface found by init, and
 * both banner code "3" and destroyBannerAd depend on it.
 */
package tech.jalvalor.s13

import ad.tag.AdWebViewFactory
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdBidListener
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.ssp.loader.BannerListener2
import tech.jalvalor.ssp.loader.ClickWebViewClient
import tech.jalvalor.ssp.loader.RtbInterstitialListener
import tech.jalvalor.ssp.loader.RtbMrecLoadCoroutine
import tech.jalvalor.ssp.loader.UrlFetchCoroutine
import tech.jalvalor.ssp.loader.VideoMrecListener
import tech.jalvalor.ssp.loader.VideoMrecSSPInterface
import app.functions.PaidEventCallback

/**
 * Stateless apart from the companion's shared fields, so every caller that goes through
 * getInstance works on the same adapter object.
 */
@Keep
class ZZS13: SSP {

    /**
     * Process-wide state: the eagerly built adapter and the video MREC interface discovered during
     * init.
     */
    companion object {
        @Keep
        fun getInstance(): ZZS13 {
            return instance
        }

        /**
         * Built when the companion is first touched, so getInstance never returns null.
         */
        private val instance = ZZS13()

        /**
         * Stays null unless init finds the ZZS8 class and its instance implements
         * VideoMrecSSPInterface. While it is null, banner code "3" always fails and
         * destroyBannerAd skips video cleanup.
         */
        private var mrecSSPInterface: VideoMrecSSPInterface? = null
    

        /**
         * Handles a tap on a banner container. Element 1 of data holds tracking URLs and element 2
         * holds the landing URL. For example, "a~~~~~~b" splits into "a", "" and "b"; the blank
         * entry is dropped, so two pings are sent.
         */
        fun handleClick(
            listener: CrackleAdViewAdListener?,
            data: List<*>,
            context: Context,
            adapter: ZZS13,
            v: View
        ) {
            // The listener hears about the click before any ping or browser launch starts.
            listener?.onAdClicked()
            // Click tracking URLs are joined with "~~~"
            val clickUrls =
                (data.getOrNull(1)?.toString() ?: "")
                    .split("~~~")
                    .filter { it.isNotBlank() }

            // Each ping runs asynchronously on the IO dispatcher, so the click handler never waits
            // for the network.
            clickUrls.forEach { adapter.firePings(it) }

            val clickUrl = data.getOrNull(2)?.toString() ?: ""

            // A missing or blank landing URL means the click is only tracked and no browser opens.
            if (clickUrl.isNotBlank()) {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW)

                browserIntent.data = Uri.parse(clickUrl)

                // Needed because context may be an application context, and Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from outside an activity.
                browserIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )

                context.startActivity(browserIntent)
            }
        }
    }

    /**
     * Used as the key when ads are queued with CrackleAdManager and when full-screen ads are
     * shown.
     */
    override val name: String get() = "13"

    override val sdkVersion: String get() = "0.0.0"

    override val adapterVersion: String get() = "1.2.4.0"

    /**
     * Looks up the optional video SSP, then always invokes initCallback at the end, whether or not
     * the lookup worked. When the lookup works, the same callback is also handed to the video
     * SSP's own init.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        initCallback: () -> Unit,
    ) {
        try {
            // The optional video MREC SSP is looked up by reflection
            val videoSspClass = Class.forName("tech.jalvalor.s8.ZZS8")
            // Tries the class's static getInstance first. If that call throws for any reason, the
            // class's no-argument constructor is used instead.
            val videoSsp: Any? = try {
                videoSspClass.getMethod("getInstance").invoke(null)
            } catch (_: Throwable) {
                videoSspClass.getDeclaredConstructor().newInstance()
            }
            // Only an object implementing VideoMrecSSPInterface is kept; any other object is
            // ignored and the interface stays null.
            if (videoSsp is VideoMrecSSPInterface) {
                mrecSSPInterface = videoSsp
                videoSsp.init(context, initCallback)
            }
        } catch (_: Throwable) {}
        initCallback.invoke()
    }

    /**
     * Fixed capability answers read by the caller: no key-values in reporting, no programmatic
     * floor price, and volume changes are ignored.
     */
    override fun canPassKeyValueInReporting() = 0

    override fun canSetFloorPriceProgrammatically() = false

    override fun setAppVolume(context: Context, volume: Double) {}

    /**
     * No bid is ever produced, which matches isBidSupported returning false.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        cpm: Double,
        extras: Map<AdFormat, String>,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        crackleInAppListener: AdBidListener,
    ) {
    }

    /**
     * Chooses one format: AdFormat.B() when isNormalBanner is true, otherwise the first entry of
     * adFormat, which must not be empty in that case. The extras, timeout, bundle and adRequestId
     * arguments are not used.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: Any,
        extras: Map<AdFormat, String>,
        timeout: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        adRequestId: String,
    ) {
        // Every banner format goes through the same path-code dispatch in the private overload
        // below.
        loadBannerAd(
            context,
            adUnitId,
            if (isNormalBanner) AdFormat.B() else adFormat[0],
            crackleAdViewAdListener,
            impressionCallback,
            paidEventCallback,
            cpm,
            data,
            adExpiryTime,
            crackleAdUnitId,
        )
    }

    /**
     * Same as loadBannerAd except that isNormalBanner selects AdFormat.U(). nativeAdUnitId and the
     * other extra arguments are ignored.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: Any,
        extras: Map<AdFormat, String>,
        timeout: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        isNormalBanner: Boolean,
        crackleAdUnitId: String,
        nativeAdUnitId: String,
        adRequestId: String,
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if (isNormalBanner) AdFormat.U() else adFormat[0],
            crackleAdViewAdListener,
            impressionCallback,
            paidEventCallback,
            cpm,
            data,
            adExpiryTime,
            crackleAdUnitId,
        )
    }

    /**
     * Dispatches on the path code in data[3], and adUnitId changes meaning with the path. It is an
     * image URL for "0", HTML markup for "1", and it is passed as the unit id to
     * RtbMrecLoadCoroutine, the video SSP or AdWebViewFactory for "2", "3" and "4". Every failure
     * reported here uses internalErrorMsg.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        listener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: Any,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) {
        fun onAdFailedToLoad(error: AdsError) {
            listener.onAdFailedToLoad(error)
        }

        // At least six elements are needed because index 3 picks the path and checkWebViewContent
        // later reads index 5. A path code stored as a non-String never equals the string
        // branches, so it falls to else.
        if (data !is List<*> || data.size < 6) {
            onAdFailedToLoad(internalErrorMsg)
            return
        }
        when(data[3]) {
            "0" -> TaskExecutor.runBackgroundTask {
                try {
                    val imageView = ImageView(context)
                    // use closes the stream even when decoding fails. decodeStream returns null
                    // for data it cannot decode, which leads to the failure call below.
                    val bitmap = FirebasePerfUrlConnection.openStream(URL(adUnitId)).use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) {
                        // Only the bitmap assignment is posted to the main thread. onAdSucceeded
                        // is called right away from the background thread, without waiting for
                        // that post.
                        TaskExecutor.runOnMainThread {
                            imageView.setImageBitmap(bitmap)
                        }
                        onAdSucceeded(
                            context,
                            imageView,
                            adFormat,
                            listener,
                            null,
                            impressionCallback,
                            paidEventCallback,
                            cpm,
                            data,
                            adExpiryTime,
                            crackleAdUnitId,
                        )
                        // Skips the shared failure call, which is reached only after an exception
                        // or a null bitmap.
                        return@runBackgroundTask
                    }
                } catch (t: Throwable) {
                    CrackleAdManager.reportSspException(t.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
                }
                onAdFailedToLoad(internalErrorMsg)
            }
            "1" -> ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                try {
                    val webView = initializeWebView(context, data, listener, null)
                    // data[4] is used as the base URL, and a missing or empty value becomes a null
                    // base URL. The markup is wrapped by scriptToHtml.
                    webView.loadDataWithBaseURL(
                        data.getOrNull(4)?.toString().orEmpty().ifEmpty { null },
                        scriptToHtml(adUnitId),
                        "text/html",
                        "UTF-8",
                        null
                    )
                    // Gives the page a first 500 ms to render before checking its content.
                    // checkWebViewContent then keeps retrying on its own.
                    delay(500)
                    checkWebViewContent(context, webView, adFormat, adUnitId, listener, null,  impressionCallback, paidEventCallback, cpm, data, adExpiryTime, crackleAdUnitId)
                } catch (t: Throwable) {
                    CrackleAdManager.reportSspException(t.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
                    onAdFailedToLoad(internalErrorMsg)
                }
            }
            "2" -> ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                // Code "2" hands the whole load, including success and failure reporting, to
                // RtbMrecLoadCoroutine on the IO dispatcher.
                RtbMrecLoadCoroutine(
                    adUnitId,
                    this@ZZS13,
                    listener,
                    context,
                    impressionCallback,
                    cpm,
                    adExpiryTime,
                    crackleAdUnitId,
                    paidEventCallback,
                ).runSuspend(this)
            }
            "3" -> TaskExecutor.runBackgroundTask {
                try {
                    // Video is attempted only for RB or RU formats, and only when init found a
                    // video SSP. Any other case falls through to the failure call.
                    if (listOf(AdFormat.RB, AdFormat.RU).contains(adFormat) && mrecSSPInterface != null) {
                        val videoMrecListener = VideoMrecListener(
                            cpm, context, this@ZZS13, adFormat, adExpiryTime, crackleAdUnitId, paidEventCallback, listener, impressionCallback
                        )
                        // Results arrive through VideoMrecListener. The early return keeps the
                        // failure call below from also firing.
                        mrecSSPInterface?.loadVideo(context, adUnitId, adFormat, videoMrecListener)
                        return@runBackgroundTask
                    }
                } catch (t: Throwable) {
                    CrackleAdManager.reportSspException(t.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
                }
                onAdFailedToLoad(internalErrorMsg)
            }
            "4" -> {
                // Code "4" needs a non-empty adUnitId and a non-null data[1]. data[0] and data[1]
                // are passed on as strings.
                if (adUnitId.isNotEmpty() && data[1] != null) {
                    TaskExecutor.runOnMainThread {
                        try {
                            // Built on the main thread, and load results are reported by
                            // BannerListener2 rather than by this method.
                            AdWebViewFactory(context).createAdView(
                                adUnitId,
                                BannerListener2(
                                    this@ZZS13,
                                    adFormat,
                                    cpm,
                                    context,
                                    adExpiryTime,
                                    crackleAdUnitId,
                                    paidEventCallback,
                                    listener,
                                ),
                                data[0].toString(),
                                data[1].toString()
                            )
                        } catch (t: Throwable) {
                            CrackleAdManager.reportSspException(t.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
                            onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                } else {
                    // The report includes the ad unit id and the whole data list so that the bad
                    // input can be seen.
                    CrackleAdManager.reportSspException("banner ad unit Id = $adUnitId, d = $data", "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
                    onAdFailedToLoad(internalErrorMsg)
                }
            }
            else -> {
                // Unknown path codes, including "0" to "4" sent as non-strings, fail immediately.
                onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Native ads are never loaded, which matches isNativeAdSupported returning false, so this does
     * nothing.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: Any,
        timeout: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adRequestId: String,
    ) {
    }

    /**
     * Returns an empty container because there is never a native ad to render.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>,
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder,
    ): ViewGroup {
        return FrameLayout(context)
    }

    /**
     * Every full-screen format is reported as supported, though loads succeed only for path codes
     * "1" and "2".
     */
    override val isInterstitialSupported get() = true

    override val isRewardedSupported get() = true

    override val isRewardedInterstitialSupported get() = true

    override val isAppOpenSupported get() = true

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat) = false

    /**
     * Full-screen counterpart of the banner dispatcher, with the same six-element rule on data.
     * Only codes "1" (WebView markup) and "2" (RTB markup fetched from adUnitId) are accepted.
     */
    private fun loadFullScreenAd(
        context: Context,
        adUnitId: String,
        listener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: Any,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        adFormat: AdFormat,
    ) {
        fun onAdFailedToLoad(error: AdsError) {
            listener.onAdFailedToLoad(error)
        }

        if (data !is List<*> || data.size < 6) {
            onAdFailedToLoad(internalErrorMsg)
            return
        }
        when(data[3]) {
            "1" -> ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                try {
                    // Only the full-screen listener is given, so WebView client events go to crackleAdListener.
                    val webView = initializeWebView(context, data, null, listener)
                    webView.loadDataWithBaseURL(
                        data.getOrNull(4)?.toString().orEmpty().ifEmpty { null },
                        scriptToHtml(adUnitId),
                        "text/html",
                        "UTF-8",
                        null
                    )
                    delay(500)
                    checkWebViewContent(context, webView, adFormat, adUnitId, null, listener, impressionCallback, paidEventCallback, cpm, data, adExpiryTime, crackleAdUnitId)
                } catch (t: Throwable) {
                    CrackleAdManager.reportSspException(t.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
                    onAdFailedToLoad(internalErrorMsg)
                }
            }
            "2" -> ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                // Fetches the markup and loads an RTB ad. Success is queued by the RTB load
                // listener, not by this method.
                runSuspend(
                    adUnitId,
                    this@ZZS13,
                    listener,
                    adFormat,
                    context,
                    cpm,
                    data,
                    adExpiryTime,
                    crackleAdUnitId,
                    paidEventCallback,
                )
            }
            else -> {
                onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Tags the load with AdFormat.I. loadAppOpenAd, loadRewardedAd and loadRewardedInterstitialAd
     * differ only in using AO, R and RI.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: Any,
        extras: Map<AdFormat, String>,
        timeout: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) {
        // The format argument decides both which queue branch onAdSucceeded takes and which RTB
        // class runSuspend builds.
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            impressionCallback,
            paidEventCallback,
            cpm,
            data,
            adExpiryTime,
            crackleAdUnitId,
            AdFormat.I,
        )
    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: Any,
        extras: Map<AdFormat, String>,
        timeout: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) {
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            impressionCallback,
            paidEventCallback,
            cpm,
            data,
            adExpiryTime,
            crackleAdUnitId,
            AdFormat.AO,
        )
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: Any,
        extras: Map<AdFormat, String>,
        timeout: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) {
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            impressionCallback,
            paidEventCallback,
            cpm,
            data,
            adExpiryTime,
            crackleAdUnitId,
            AdFormat.R,
        )
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: Any,
        extras: Map<AdFormat, String>,
        timeout: Long,
        bundle: Bundle,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) {
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            impressionCallback,
            paidEventCallback,
            cpm,
            data,
            adExpiryTime,
            crackleAdUnitId,
            AdFormat.RI,
        )
    }

    /**
     * ad is the list queued at load time: element 0 is the WebView or RTB object and element 1 is
     * the path code. crackleUserRewardListener is null for the interstitial and app-open calls.
     */
    private fun showFullScreenAd(
        context: Activity,
        ad: Any?,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener?,
        impressionCallback: () -> Unit,
        adDurationInSec: Int,
    ) {
        fun onAdFailedToShow(error: AdsError) {
            crackleAdListener.onAdFailedToShow(error)
        }

        // Anything other than a list of at least two elements cannot have come from this adapter's
        // queueing, so showing fails.
        if (ad !is List<*> || ad.size < 2) {
            onAdFailedToShow(internalErrorMsg)
            return
        }
        try {
            when(ad[1]) {
                "1" -> {
                    // WebView is a ViewGroup subclass, so the cast below holds whenever this check
                    // passes.
                    if (ad[0] is WebView) {
                        // The WebView is handed to the shared full-screen presenter, which gets
                        // the display duration and the reward listener.
                        CrackleAdManager.showFullScreenAd(
                            context,
                            name,
                            ad[0] as ViewGroup,
                            crackleListener = crackleAdListener,
                            durationInSec = adDurationInSec,
                            output = ad[0],
                            crackleRewardListener = crackleUserRewardListener,
                        )
                    } else {
                        onAdFailedToShow(internalErrorMsg)
                    }
                }
                "2" -> {
                    when(ad[0]) {
                        is CrackleRtbInterstitialAd -> {
                            (ad[0] as CrackleRtbInterstitialAd).apply {
                                // The listener is attached before show so that events raised
                                // during show reach crackleAdListener.
                                setListener(InterstitialEventForwarder(crackleAdListener, this@ZZS13, impressionCallback))
                                // An RTB ad that is not ready is reported as a show failure
                                // instead of being shown.
                                if (isReady())
                                    show(context)
                                else
                                    onAdFailedToShow(internalErrorMsg)
                            }
                        }
                        is CrackleRtbRewardedAd -> {
                            (ad[0] as CrackleRtbRewardedAd).apply {
                                // Replaces the load-phase RtbRewardedLoadListener with one that
                                // relays show-time events and rewards.
                                setListener(RewardedEventForwarder(crackleAdListener, this@ZZS13, impressionCallback, crackleUserRewardListener))
                                if (isReady())
                                    show(context)
                                else
                                    onAdFailedToShow(internalErrorMsg)
                            }
                        }
                        else -> onAdFailedToShow(internalErrorMsg)
                    }
                }
                else -> onAdFailedToShow(internalErrorMsg)
            }
        } catch (t: Throwable) {
            CrackleAdManager.reportSspException(t.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
            onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * paidEventCallback is not used when showing. For ads queued by onAdSucceeded or
     * RtbRewardedLoadListener, the paid event was already sent when the ad was queued.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int,
    ) {
        showFullScreenAd(activity, ad, crackleAdListener, null, impressionCallback, adDurationInSec)
    }

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int,
    ) {
        showFullScreenAd(activity, ad, crackleAdListener, null, impressionCallback, adDurationInSec)
    }

    /**
     * Passes the reward listener through, so only the rewarded show methods can deliver
     * onUserRewarded.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int,
    ) {
        showFullScreenAd(activity, ad, crackleAdListener, crackleUserRewardListener, impressionCallback, adDurationInSec)
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        adDurationInSec: Int,
    ) {
        showFullScreenAd(activity, ad, crackleAdListener, crackleUserRewardListener, impressionCallback, adDurationInSec)
    }

    /**
     * Bidding and native ads are off, and caching is reported as unsupported.
     */
    override val isBidSupported get() = false

    override val isNativeAdSupported get() = false

    override val isCompatibleWithPublisher get() = true

    override val isCachingSupported get() = false

    override val isAdAttributionEnabled get() = true

    override fun isBannerAdSupported(adFormat: AdFormat) = true

    override val isInitRequired get() = true

    /**
     * Full-screen and native ads get no explicit cleanup here. WebViews are destroyed only on
     * banner teardown or when the content check fails.
     */
    override fun destroyInterstitialAd(ad: Any) {}

    override fun destroyRewardedAd(ad: Any) {}

    override fun destroyRewardedInterstitialAd(ad: Any) {}

    override fun destroyAppOpenAd(ad: Any) {}

    override fun destroyNativeAd(ad: CrackleNativeAd) {
    }

    override fun registerWebView(webView: WebView) {
    }

    /**
     * Runs on the main thread because views and WebViews must be torn down there. The video SSP
     * sees every ad first, whatever its type, and then the adapter's own objects are handled.
     */
    override fun destroyBannerAd(ad: Any) {
        TaskExecutor.runOnMainThread {
            try {
                mrecSSPInterface?.destroyVideo(ad)
                when(ad) {
                    is CrackleRtbMrecVideo -> ad.destroy()
                    is ViewGroup -> {
                        // Banners queued by onAdSucceeded are a FrameLayout whose only child is
                        // the ad view. An ImageView child is just removed, while a WebView child
                        // is destroyed first.
                        val frameLayout = ad
                        val webView = frameLayout.getChildAt(0)
                        if (webView is WebView)
                            webView.destroy()
                        frameLayout.removeAllViews()
                    }
                }
            } catch (t: Throwable) {
                CrackleAdManager.reportSspException(t.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
            }
        }
    }

    /**
     * Builds a WebView for markup ads. If applying settings throws, the exception is reported and
     * the partly configured view is still returned.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initializeWebView(
        context: Context,
        data: List<*>,
        listener: CrackleAdViewAdListener? = null,
        crackleAdListener: CrackleAdListener? = null,
    ): WebView {
        val webView = WebView(context)
        try {
            webView.settings.apply {
                // JavaScript is needed both for ad scripts and for the outerHTML probe in
                // checkWebViewContent. DOM storage is enabled for scripts that rely on
                // localStorage.
                javaScriptEnabled = true
                domStorageEnabled = true
                // Bypasses the HTTP cache, so every resource is fetched again for each load.
                cacheMode = WebSettings.LOAD_NO_CACHE
                allowContentAccess = false
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
            }
            webView.apply {
                // Scrolling and zoom are turned off so the creative stays fixed inside its sized
                // container.
                isScrollContainer = false
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // Exactly one of listener and crackleAdListener is non-null, depending on whether a banner or a
                // full-screen ad is loading.
                webViewClient = ClickWebViewClient(listener, data, context, crackleAdListener, this@ZZS13)
                // A default chrome client is installed in place of having none.
                webChromeClient = WebChromeClient()
            }
        } catch (t: Throwable) {
            CrackleAdManager.reportSspException(t.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
        }
        return webView
    }

    /**
     * Wraps the markup in a minimal document with zero margin and padding, so it sits flush in the
     * container. The markup goes straight after head with no body tag. trimIndent runs after
     * substitution, so multi-line markup can change how much leading whitespace is removed, which
     * affects whitespace only.
     */
    private fun scriptToHtml(script: String): String {
        return """
            <!DOCTYPE html>
            <html>
                <head>
                    <style>
                        html, body {
                            margin: 0;
                            padding: 0;
                        }
                    </style>
                </head>
              $script
            </html>
        """.trimIndent()
    }

    /**
     * Fire-and-forget: runs on IO in the process scope, and the fetch result is never read.
     */
    internal fun firePings(pingUrl: String) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) { UrlFetchCoroutine(pingUrl).runSuspend(this) }
    }

    // Checks the rendered HTML for every marker listed in data[5]; retries every 500 ms, at most 8 times
    private fun checkWebViewContent(
        context: Context,
        webView: WebView,
        adFormat: AdFormat,
        adUnitId: String,
        listener: CrackleAdViewAdListener?,
        crackleAdListener: CrackleAdListener?,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: List<*>,
        adExpiryTime: Int,
        crackleAdUnitId: String,
        retryAttempt: Int = 1,
    ) {
        try {
            webView.evaluateJavascript(
                "(function() { return document.documentElement.outerHTML; })();",
            ) { value ->
                val html = (value ?: "")
                    .replace("\\u003C", "<")
                    .replace("\\u003E", ">")
                    .replace("\\/", "/")
                    .replace("\\\"", "\"")
                // data[5] must be a String. The same unescaping is applied so that both sides
                // compare in the same form, and "~~~" splits it into several required markers.
                val markers = (data[5] as String)
                    .replace("\\u003C", "<")
                    .replace("\\u003E", ">")
                    .replace("\\/", "/")
                    .replace("\\\"", "\"")
                    .split("~~~")
                // Success needs every marker present. For example, "<img~~~</a>" needs both "<img"
                // and "</a>".
                if (markers.all { html.contains(it) }) {
                    onAdSucceeded(context, webView, adFormat, listener, crackleAdListener, impressionCallback, paidEventCallback, cpm, data, adExpiryTime, crackleAdUnitId)
                } else if (retryAttempt <= 8) {
                    TaskExecutor.runOnMainThreadWithDelayed({
                        checkWebViewContent(
                            context,
                            webView,
                            adFormat,
                            adUnitId,
                            listener,
                            crackleAdListener,
                            impressionCallback,
                            paidEventCallback,
                            cpm,
                            data,
                            adExpiryTime,
                            crackleAdUnitId,
                            retryAttempt + 1,
                        )
                    }, 500L)
                } else {
                    // Only one of the two listeners is non-null, so exactly one no-fill is
                    // reported. Destroying the WebView frees the page that never showed the
                    // markers.
                    listener?.onAdFailedToLoad(AdErrors.noFill)
                    crackleAdListener?.onAdFailedToLoad(AdErrors.noFill)
                    webView.destroy()
                }
            }
        } catch (t: Throwable) {
            CrackleAdManager.reportSspException(t.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
        }
    }

    /**
     * Returns width and height in dp. B, U, AB and AU give 320×50, LB and LU give 320×100, RB and
     * RU give 300×250, and LeB and LeU give 728×90. Any other format, including CB and CU, falls
     * back to 320×50.
     */
    internal fun getBannerSize(adFormat: AdFormat): Pair<Int, Int> {
        return when {
            adFormat is AdFormat.B
                    || adFormat is AdFormat.U
                    || adFormat is AdFormat.AB
                    || adFormat is AdFormat.AU -> 320 to 50
            adFormat is AdFormat.LB
                    || adFormat is AdFormat.LU -> 320 to 100
            adFormat == AdFormat.RB
                    || adFormat == AdFormat.RU -> 300 to 250
            adFormat == AdFormat.LeB
                    || adFormat == AdFormat.LeU -> 728 to 90
            else -> 320 to 50
        }
    }

    /**
     * Rounds half up by adding 0.5 before truncating. For example, 50 dp at density 2.75 is 137.5,
     * which becomes 138.
     */
    internal fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Queues a finished ad view by format. Banner formats get a sized container and impression
     * tracking, the formats I, R, RI and AO are queued with their path code, and anything else
     * reports no-fill. Exceptions are reported without calling either listener.
     */
    private fun onAdSucceeded(
        context: Context,
        adView: View,
        adFormat: AdFormat,
        listener: CrackleAdViewAdListener?,
        crackleAdListener: CrackleAdListener?,
        impressionCallback: () -> Unit,
        paidEventCallback: PaidEventCallback,
        cpm: Double,
        data: List<*>,
        adExpiryTime: Int,
        crackleAdUnitId: String,
    ) {
        try {
            when {
                adFormat is AdFormat.B
                        || adFormat is AdFormat.U
                        || adFormat is AdFormat.AB
                        || adFormat is AdFormat.AU
                        || adFormat is AdFormat.CB
                        || adFormat is AdFormat.CU
                        || adFormat is AdFormat.LB
                        || adFormat is AdFormat.LU
                        || adFormat is AdFormat.RB
                        || adFormat is AdFormat.RU
                        || adFormat is AdFormat.LeB
                        || adFormat is AdFormat.LeU -> {
                    // The container is sized in pixels from the dp table and centred. The queued
                    // CrackleAd keeps the dp size.
                    val size = getBannerSize(adFormat)
                    val container = FrameLayout(context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            dpToPx(context, size.first.toFloat()),
                            dpToPx(context, size.second.toFloat()),
                            Gravity.CENTER,
                        )
                        removeAllViews()
                        addView(adView)
                    }
                    // Impressions, impression pings and click handling wait until the container is
                    // actually drawn with a visible area.
                    val preDrawListener = AdViewPreDrawListener(
                        adView,
                        container,
                        impressionCallback,
                        data,
                        this,
                        listener,
                        context,
                    )
                    container.viewTreeObserver?.addOnPreDrawListener(preDrawListener)
                    CrackleAdManager.addAdToQueue(
                        context.applicationContext,
                        name,
                        adFormat,
                        listOf(container),
                        adExpiryTime.takeIf { it > 0 } ?: 55,
                        crackleAdUnitId,
                        CrackleAd(cpm, size.first, size.second),
                        "",
                    )
                    // Revenue is reported per impression at load time. A cpm of 2.5 reports
                    // 0.0025.
                    paidEventCallback.invoke(cpm / 1000)
                    listener?.onAdLoaded(cpm)
                }
                adFormat is AdFormat.I
                        || adFormat is AdFormat.R
                        || adFormat is AdFormat.RI
                        || adFormat is AdFormat.AO -> {
                    // data[3] is stored next to the view so that showFullScreenAd can pick the
                    // matching show path. Size 0×0 is recorded because full-screen ads have no
                    // fixed size.
                    CrackleAdManager.addAdToQueue(
                        context.applicationContext,
                        name,
                        adFormat,
                        listOf(adView, data[3]),
                        adExpiryTime.takeIf { it > 0 } ?: 230,
                        crackleAdUnitId,
                        CrackleAd(cpm, 0, 0),
                        "",
                    )
                    paidEventCallback.invoke(cpm / 1000)
                    crackleAdListener?.onAdLoaded(cpm)
                }
                else -> {
                    // Reached for formats outside both lists. Whichever listener is set gets
                    // no-fill.
                    listener?.onAdFailedToLoad(AdErrors.noFill)
                    crackleAdListener?.onAdFailedToLoad(AdErrors.noFill)
                }
            }
        } catch (t: Throwable) {
            CrackleAdManager.reportSspException(t.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=1.2.4.0")
        }
    }

    /**
     * Builds a fresh error with code -1 on each access, and is shared by the nested listeners.
     */
    internal val internalErrorMsg: AdsError get() = AdsError(-1, "Internal Error")


    /**
     * Fetches RTB markup with a GET to url. A null, empty or 500-character-or-shorter response is
     * treated as a failure. For example, a 400-character body never reaches an RTB load.
     */
    private suspend fun runSuspend(
        url: String,
        adapter: ZZS13,
        listener: CrackleAdListener,
        format: AdFormat,
        context: Context,
        price: Double,
        loadData: Any?,
        timeout: Int,
        placement: String,
        cb: PaidEventCallback
    ) {
        try {
            val response =
                ApiClient.request(url, "GET", null, null, null)

            val markup = response.data as String?

            if (!markup.isNullOrEmpty() && markup.length > 500) {

                // InterstitialFormat and AppOpenFormat get an interstitial RTB ad, while
                // InterstitialFormat2 and RewardedInterstitialFormat get a rewarded one. Any other
                // format fails.
                if (format is AdFormat.InterstitialFormat || format is AdFormat.AppOpenFormat) {

                    val rtbInterstitialAd =
                        CrackleRtbInterstitialAd()

                    // The listener is attached before load so that load results are not missed. It
                    // owns queueing and the success or failure callbacks.
                    rtbInterstitialAd.setListener(
                        RtbInterstitialListener(
                            listener, price, context, adapter, format, rtbInterstitialAd,
                            loadData, timeout, placement, cb
                        )
                    )
                    rtbInterstitialAd.load(context, markup)

                } else if (format is AdFormat.InterstitialFormat2 || format is AdFormat.RewardedInterstitialFormat) {

                    val rtbRewardedAd =
                        CrackleRtbRewardedAd()

                    rtbRewardedAd.setListener(
                        RtbRewardedLoadListener(
                            listener, price, context, adapter, format, rtbRewardedAd,
                            loadData, timeout, placement, cb
                        )
                    )

                    rtbRewardedAd.load(context, markup)

                } else {
                    listener.onAdFailedToLoad(adapter.internalErrorMsg)
                }

            } else {
                // Too-short markup is reported as an internal error, not as no-fill.
                listener.onAdFailedToLoad(adapter.internalErrorMsg)
            }

        } catch (e: Throwable) {
            CrackleAdManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s13&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
            )
            // Catches a failed request or a non-String response body. Both are reported and then
            // surfaced as a load failure.
            listener.onAdFailedToLoad(adapter.internalErrorMsg)
        }
    }

    /**
     * Show-time relay for RTB interstitials. The RTB error text is dropped and replaced by
     * internalErrorMsg, and the impression goes to the adapter's callback. The load callbacks stay
     * empty because loading was already handled by the load-phase listener.
     */
    class InterstitialEventForwarder(
        private val listener: CrackleAdListener,
        private val adapter: ZZS13,
        private val impressionCb: () -> Unit
    ): CrackleRtbInterstitialAdListener {

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
        }

        override fun onAdDisplayed() {
            listener.onAdDisplayed()
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            listener.onAdFailedToShow(adapter.internalErrorMsg)
        }

        override fun onAdImpression() {
            impressionCb.invoke()
        }

        override fun onAdLoadFailed(error: AdError) {
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        }
    }

    /**
     * Load-phase listener for RTB rewarded ads. Only the load callbacks act, because show installs
     * RewardedEventForwarder in its place.
     */
    class RtbRewardedLoadListener(
        private val listener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS13,
        private val format: AdFormat,
        private val rtbRewardedAd: CrackleRtbRewardedAd,
        private val loadData: Any?,
        private val timeout: Int,
        private val placement: String,
        private val cb: PaidEventCallback
    ): CrackleRtbRewardedAdListener {

        override fun onAdClicked() {
        }

        override fun onAdDismissed() {
        }

        override fun onAdDisplayed() {
        }

        override fun onAdFailedToDisplay(errMsg: String) {
        }

        override fun onAdImpression() {
        }

        /**
         * Passes the RTB error's code and message through unchanged.
         */
        override fun onAdLoadFailed(error: AdError) {
            listener.onAdFailedToLoad(
                AdsError(error.code, error.message)
            )
        }

        /**
         * Queues the ad with loadData[3], which is always "2" on this path because
         * loadFullScreenAd routed here on that code, so showFullScreenAd takes its RTB branch. A
         * non-positive timeout falls back to 230, and price/1000 is reported as paid. For example,
         * 4.0 reports 0.004.
         */
        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            val ca = CrackleAd(price, 0, 0)
            CrackleAdManager.addAdToQueue(
                context.applicationContext, adapter.name,
                format, listOf(rtbRewardedAd, (loadData as List<*>)[3]),
                (if (timeout > 0) timeout else 230),
                placement, ca,
                ""
            )
            cb.invoke(price / 1000.toDouble())
            listener.onAdLoaded(price)
        }

        override fun onUserRewarded(rwd: CrackleReward) {
        }
    }

    /**
     * Show-time relay for RTB rewarded ads, mirroring InterstitialEventForwarder and adding reward
     * delivery.
     */
    class RewardedEventForwarder(
        private val listener: CrackleAdListener,
        private val adapter: ZZS13,
        private val impressionCb: () -> Unit,
        private val userRewardListener: CrackleUserRewardListener?,
    ): CrackleRtbRewardedAdListener {

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            listener.onAdDismissed()
        }

        override fun onAdDisplayed() {
            listener.onAdDisplayed()
        }

        override fun onAdFailedToDisplay(errMsg: String) {
            listener.onAdFailedToShow(adapter.internalErrorMsg)
        }

        override fun onAdImpression() {
            impressionCb.invoke()
        }

        override fun onAdLoadFailed(error: AdError) {
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        }

        /**
         * The RTB reward's contents are not carried over. A default reward object is sent, and
         * only when a reward listener was given.
         */
        override fun onUserRewarded(rwd: CrackleReward) {
            userRewardListener?.onUserRewarded(
                tech.jalvalor.core_sdk.CrackleReward()
            )
        }
    }

    /**
     * Watches a banner container until its ad view first has a non-empty on-screen area, then
     * counts exactly one impression.
     */
    class AdViewPreDrawListener(
        private val view: View,
        private val layout: FrameLayout,
        private val impressionCb: () -> Unit,
        private val data: List<*>,
        private val adapter: ZZS13,
        private val listener: CrackleAdViewAdListener?,
        private val context: Context,
    ): ViewTreeObserver.OnPreDrawListener {

        override fun onPreDraw(): Boolean {

            try {
                val visibleBounds = Rect()

                // getGlobalVisibleRect returns false while the view is off screen or detached, so
                // checking goes on at later frames.
                if (view.getGlobalVisibleRect(visibleBounds)
                    && visibleBounds.height() > 0
                    && visibleBounds.width() > 0
                ) {
                    // The listener is removed before any callback, so the impression fires only
                    // once even if a later step throws.
                    layout.viewTreeObserver?.removeOnPreDrawListener(this)

                    impressionCb.invoke()

                    // Impression tracking URLs are joined with "~~~"
                    val impUrls =
                        (data.getOrNull(0)?.toString() ?: "")
                            .split("~~~")
                            .filter { it.isNotBlank() }

                    // data[0] holds the impression tracking URLs, split and filtered the same way
                    // as the click URLs in handleClick.
                    impUrls.forEach { adapter.firePings(it) }

                    // Clicks are enabled only after the first impression and are attached to the
                    // container, not to the inner ad view.
                    layout.setOnClickListener { handleClick(listener, data, context, adapter, it) }
                }

            } catch (e: Throwable) {
                CrackleAdManager.reportSspException(
                    e.stackTraceToString(),
                    "ssp=s13&core=1.2.4&sv=${adapter.sdkVersion}&av=1.2.4.0"
                )
            }
            // Always returns true so that the current frame draws, whether or not the view was
            // visible.
            return true
        }
    }
}
