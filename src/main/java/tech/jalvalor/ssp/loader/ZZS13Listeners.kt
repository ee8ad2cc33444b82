/*
 * Bridges ad-network load and click callbacks into the shared CrackleAdManager queue and the
 * caller's Crackle listeners. On success, each load listener builds a CrackleAd from its price and
 * a size, then queues the loaded object with a timeout that falls back to a default when it is not
 * positive. It then reports price divided by 1000 to the paid-event callback and calls onAdLoaded;
 * failures are forwarded as onAdFailedToLoad. RtbMrecLoadCoroutine fetches a creative over HTTP
 * and hands it to a CrackleRtbMrecVideo wired to RtbMrecListener, so that listener only hears
 * about an ad after the coroutine has called load. ClickWebViewClient turns WebView navigations
 * into click reports, ping requests and ACTION_VIEW launches.
 */
package tech.jalvalor.ssp.loader

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.Gravity
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.safedk.android.utils.Logger

import ad.tag.BaseAdListener
import ad.tag.LoadedAd

import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint

import kotlinx.coroutines.CoroutineScope

import app.functions.PaidEventCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.s13.ZZS13
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleAdManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener

/**
 * Queues an RTB interstitial once it loads; the display, click, impression and dismissal callbacks
 * are empty, so only load success and failure reach the caller's listener.
 */
class RtbInterstitialListener(
    private val listener: CrackleAdListener,
    private val price: Double,
    private val context: Context,
    private val apiClient: ZZS13,
    private val crackleAdFormat: AdFormat,
    private val rtbInterstitial: CrackleRtbInterstitialAd,
    private val adData: Any?,
    private val timeout: Int,
    private val placementId: String,
    private val paidEvent: PaidEventCallback,
) : CrackleRtbInterstitialAdListener {
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        // Width and height are 0 here, unlike the fixed 300x250 used by the MREC listeners.
        val crackleAd =
            CrackleAd(price, 0, 0)
        // A timeout of 0 or less is replaced by 230 before queuing; for example, timeout -1 queues
        // with 230 and timeout 60 queues with 60. The queued list pairs the interstitial object
        // with the element at index 3 of the loaded data.
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            apiClient.name,
            crackleAdFormat,
            listOf(rtbInterstitial, (adData as List<*>)[3]),
            if (timeout > 0) timeout else 230,
            placementId,
            crackleAd,
            "",)
        // The paid-event value is the price divided by 1000, so a price of 4.0 reports 0.004; it
        // is invoked before onAdLoaded.
        paidEvent.invoke(price / 1000.0)
        listener.onAdLoaded(price)
    }

    override fun onAdLoadFailed(error: AdError) {
        // The RTB error's code and message are copied unchanged into an AdsError.
        listener.onAdFailedToLoad(AdsError(error.code, error.message))
    }

    override fun onAdDisplayed() {
    }

    override fun onAdFailedToDisplay(errMsg: String) {
    }

    override fun onAdClicked() {
    }

    override fun onAdImpression() {
    }

    override fun onAdDismissed() {
    }
}

/**
 * Unlike the interstitial listener, this one forwards clicks and impressions and reports display
 * failures; its ad is always queued under AdFormat.RB at a fixed 300x250 size.
 */
class RtbMrecListener(
    private val listener: CrackleAdViewAdListener,
    private val apiClient: ZZS13,
    private val impressionCallback: () -> Unit,
    private val price: Double,
    private val context: Context,
    private val rtbMrec: CrackleRtbMrecVideo,
    private val timeout: Int,
    private val placementId: String,
    private val paidEvent: PaidEventCallback,
) : CrackleRtbMrecListener {
    override fun onAdLoadSucceeded() {
        val crackleAd =
            CrackleAd(price, 300, 250)
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            apiClient.name,
            AdFormat.RB,
            listOf(rtbMrec),
            if (timeout > 0) timeout else 230,
            placementId,
            crackleAd,
            "",)
        paidEvent.invoke(price / 1000.0)
        listener.onAdLoaded(price)
    }

    override fun onAdLoadFailed() {
        // The load failure carries no detail, so the client's generic internalErrorMsg is passed
        // instead.
        listener.onAdFailedToLoad(apiClient.internalErrorMsg)
    }

    override fun onAdDisplayed() {
    }

    override fun onAdFailedToDisplay(errMsg: String) {
        // Display failures go to the SSP exception report with type=2 and the message embedded;
        // the caller's listener is not told.
        CrackleAdManager.reportSspException("type=2&errorMessage=$errMsg", "ssp=s13&core=1.2.4&sv=${apiClient.sdkVersion}&av=1.2.4.0")
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        // Impressions go to the injected callback, not to listener.
        impressionCallback.invoke()
    }

    override fun onAdFirstQuartileGenerated() {
    }

    override fun onAdSecondQuartileGenerated() {
    }

    override fun onAdThirdQuartileGenerated() {
    }

    override fun onAdFourthQuartileGenerated() {
    }

    override fun onAdViewabilityGenerated() {
    }
}

/**
 * Wraps a network banner: the loaded view is placed in a new, centred FrameLayout sized from
 * getBannerSize, and that frame is what gets queued.
 */
class BannerListener2(
    private val apiClient: ZZS13,
    private val crackleAdFormat: AdFormat,
    private val price: Double,
    private val context: Context,
    private val timeout: Int,
    private val placementId: String,
    private val paidEvent: PaidEventCallback,
    private val listener: CrackleAdViewAdListener,
) : BaseAdListener() {
    override fun onAdLoaded(loadedAd: LoadedAd) {
        val adSize = apiClient.getBannerSize(crackleAdFormat)
        val crackleAd = CrackleAd(price, adSize.first, adSize.second
        )
        val bannerView = FrameLayout(context)
        // The pair's first value is used as the width and its second as the height; both are
        // converted from dp to pixels for the layout params.
        bannerView.layoutParams = FrameLayout.LayoutParams(
            apiClient.dpToPx(context, adSize.first.toFloat()),
            apiClient.dpToPx(context, adSize.second.toFloat()),
            Gravity.CENTER
        )
        bannerView.removeAllViews()
        bannerView.addView(loadedAd.view)
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            apiClient.name,
            crackleAdFormat,
            listOf(bannerView),
            if (timeout > 0) timeout else 230,
            placementId,
            crackleAd,
            "",)
        paidEvent.invoke(price / 1000.0)
        listener.onAdLoaded(price)
    }

    override fun onAdClicked(url: String) {
        listener.onAdClicked()
    }

    override fun onAdError(reason: String) {
        // The banner SDK gives only a reason string, so the error code is fixed at -1.
        listener.onAdFailedToLoad(AdsError(-1, reason))
    }
}

/**
 * Receives video MREC results through VideoMrecSSPListener; the nullable frame and the ad object
 * are queued together as one entry.
 */
class VideoMrecListener(
    private val price: Double,
    private val context: Context,
    private val apiClient: ZZS13,
    private val adFormat: AdFormat,
    private val timeout: Int,
    private val placementId: String,
    private val paidEvent: PaidEventCallback,
    private val listener: CrackleAdViewAdListener,
    private val impressionCallback: () -> Unit,
) : VideoMrecSSPListener {
    override fun onAdLoaded(frameLayout: FrameLayout?, videoMrecAd: Any) {
        val crackleAd =
            CrackleAd(price, 300, 250)
        // This listener falls back to 55 rather than 230 when timeout is 0 or negative.
        CrackleAdManager.addAdToQueue(
            context.applicationContext,
            apiClient.name,
            adFormat,
            listOf(frameLayout, videoMrecAd),
            if (timeout > 0) timeout else 55,
            placementId,
            crackleAd,
            "",)
        paidEvent.invoke(price / 1000.0)
        listener.onAdLoaded(price)
    }

    override fun onAdLoadFailed(adsError: AdsError) {
        listener.onAdFailedToLoad(adsError)
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }
}

/**
 * Handles link navigation inside an ad WebView. Index 1 of params holds click ping URLs and index
 * 2 an optional click URL; either may be absent, since getOrNull is used.
 */
class ClickWebViewClient(
    private val viewListener: CrackleAdViewAdListener?,
    private val params: List<*>,
    private val context: Context,
    private val adListener: CrackleAdListener?,
    private val apiClient: ZZS13,
) : WebViewClient() {
    companion object {
        @JvmStatic
        fun startActivityWithLog(context: Context, intent: Intent?) {
            // The log line is written even when intent is null; a null intent then returns without
            // starting anything.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            // Callers add FLAG_ACTIVITY_NEW_TASK, which startActivity requires when context is not
            // an Activity.
            context.startActivity(intent)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Forwards the page-start URL to the Embrace instrumentation entry point after the default
        // handling.
        WebViewClientBytecodeEntrypoint.onPageStarted(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        // With a view listener, the click is reported, each non-blank ping is fired, and the click
        // URL is opened here; for example, params[1] "a~~~~~~b" splits into a, an empty string and
        // b, and fires only a and b.
        viewListener?.let {
            it.onAdClicked()
            // Click-tracking ping URLs are joined with "~~~"
            params.getOrNull(1)?.toString()
                ?.split("~~~")
                ?.filter { it.isNotBlank() }
                ?.forEach {
                    apiClient.firePings(it)
                }
            // An empty or missing params[2] falls back to the navigated url.
            val clickUrl = params.getOrNull(2)?.toString().orEmpty().ifEmpty { url }
            if (clickUrl.isNotBlank()) {
                val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                    data = Uri.parse(clickUrl)
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivityWithLog(context, intent)
            }
        }
        // adListener is notified separately, so a client holding both listeners reports the click
        // to both.
        adListener?.onAdClicked()
        // Any non-empty url is consumed by returning true, so the WebView does not load it itself;
        // the activity is started here only when there is no view listener, because that branch
        // has already opened clickUrl.
        return if (url.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (viewListener == null) {
                startActivityWithLog(context, intent)
            }
            true
        } else {
            false
        }
    }
}

/**
 * Loads an RTB MREC video from url; every path that does not reach rtbMrec.load ends in
 * onAdFailedToLoad, and thrown errors are reported before that.
 */
class RtbMrecLoadCoroutine(
    private val url: String,
    private val apiClient: ZZS13,
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val impressionCallback: () -> Unit,
    private val price: Double,
    private val timeout: Int,
    private val placementId: String,
    private val paidEvent: PaidEventCallback,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            // The request is awaited inside this suspend function, and its response data becomes
            // the creative passed to the player.
            val response = ApiClient.request(
                url = url, method = "GET", headers = null, body = null
            )
            // Responses of 500 characters or fewer are treated as no creative
            val creative = response.data?.takeIf { it.length > 500 }
            if (creative != null) {
                val rtbMrec = CrackleRtbMrecVideo(context)
                // The listener is set before load so that the load outcome reaches
                // RtbMrecListener.
                rtbMrec.setListener(
                    RtbMrecListener(
                        listener = listener,
                        apiClient = apiClient,
                        impressionCallback = impressionCallback,
                        price = price,
                        context = context,
                        rtbMrec = rtbMrec,
                        timeout = timeout,
                        placementId = placementId,
                        paidEvent = paidEvent,
                    )
                )
                rtbMrec.load(creative, true)
                // Returning here skips the failure call below; from now on, success or failure is
                // reported by RtbMrecListener.
                return
            }
        } catch (e: Throwable) {
            // Throwable is caught, so errors as well as exceptions are reported with their stack
            // trace before falling through to the failure call.
            CrackleAdManager.reportSspException(e.stackTraceToString(), "ssp=s13&core=1.2.4&sv=${apiClient.sdkVersion}&av=1.2.4.0")
        }
        listener.onAdFailedToLoad(apiClient.internalErrorMsg)
    }
}

/**
 * Fires a GET to url and discards the response, so callers learn nothing of its outcome.
 */
class UrlFetchCoroutine(private val url: String) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            ApiClient.request(url = url, method = "GET", headers = null, body = null)
        } catch (e: Throwable) {
            // Request failures are ignored
        }
    }
}
