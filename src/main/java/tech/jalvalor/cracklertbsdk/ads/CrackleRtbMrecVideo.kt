/*
 * Plays a VAST video creative inside a WebView that the view creates itself, and reports playback
 * to tracking URLs, an OMID media session and a listener. load passes the ad markup to
 * loadMrecVideo on an IO coroutine. show posts renderAd to the main thread, which builds the
 * WebView, picks a media file and calls loadAdHtml to fill an asset HTML template. A pre-draw
 * check loads the page the first time the view is really on screen. After that, the page's
 * JavaScript calls the methods exposed as "android" for progress, mute, clicks and completion.
 * Visibility callbacks pause or resume the video until finished is set, then send MRAID
 * viewability events instead.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.safedk.android.utils.Logger
import java.io.BufferedReader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.rtb.loader.EndCardHtmlLoader
import app.rtb.loader.IndexLookup
import app.rtb.loader.IndexOrderComparator
import app.rtb.loader.TrackerIndexComparator
import app.rtb.loader.loadMrecVideo
import app.rtb.loader.mrecClickTracker
import app.rtb.loader.mrecImpressionJob
import app.rtb.loader.mrecMidpointTracker
import app.rtb.loader.mrecSessionFinisher
import app.rtb.loader.mrecStartTracker
import app.rtb.loader.mrecVideoResumeCoroutine
import app.rtb.loader.MrecWebViewClient
import app.rtb.loader.ValueSelector
import app.rtb.loader.VideoCompleteTracker
import app.rtb.loader.VideoFirstQuartileTracker
import tracking.MraidBridge
import device.info.isNetworkAvailable
import state.AdLoadState
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener
import tech.jalvalor.cracklertbsdk.vast.IconResource
import tech.jalvalor.cracklertbsdk.vast.MediaFile
import tech.jalvalor.cracklertbsdk.vast.VastAd
import app.video.omid.VastDefaults
import app.video.omid.TrackingUrlFirer
import webview.WebViewController

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface", "ViewConstructor")
class CrackleRtbMrecVideo @Keep constructor(context: Context) : FrameLayout(context) {
    /**
     * Set to null first in destroy, so no listener callbacks follow a destroy.
     */
    internal var listener: CrackleRtbMrecListener? = null
    /**
     * Created in trackCompleteVideo only when there are end cards. fireViewabilityChange sends its
     * commands through it.
     */
    internal var mraidBridge: WebViewController? = null
    internal var vastAd: VastAd? = null
    internal var eventTrackers: Map<Int, Map<Int, List<String>>>? = null

    /**
     * Written by renderAd from the top-ranked media file and passed to loadAdHtml as the remote
     * video URL.
     */
    internal var mediaUrl = ""
    internal val appContext: Context = context.applicationContext

    /**
     * Must be true before video clicks, privacy-icon clicks, pause and resume do anything.
     */
    internal val isReady = AtomicBoolean(false)
    /**
     * Set as the last step of trackCompleteVideo. After that, mute, unmute and skip tracking are
     * ignored.
     */
    internal val completed = AtomicBoolean(false)

    /**
     * destroy removes this object's timerRunnable from its handler.
     */
    internal var timer: MraidBridge? = null

    internal var webView: WebView? = null
    /**
     * Set by the first successful renderAd, so a second show reports a failure instead of adding
     * another WebView. destroy clears it again.
     */
    internal val rendered = AtomicBoolean(false)
    internal val hasEndCard = AtomicBoolean(false)
    /**
     * Starts true. Both visibility callbacks write it from the visibility they receive combined
     * with the view's own. While it is false, updatePlayback and fireViewabilityChange only act on
     * a change to not visible.
     */
    internal val visibleOnScreen = AtomicBoolean(true)
    /**
     * Last playback state applied by updatePlayback, so repeated calls with the same state fire
     * nothing.
     */
    internal val viewable = AtomicBoolean(false)
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once, when updateViewability first loads the page. updatePlayback ignores every call
     * before that.
     */
    internal val htmlLoaded = AtomicBoolean(false)
    /**
     * True gives a centered 300x250 dp WebView. False fills the parent and makes loadAdHtml report
     * load success itself.
     */
    internal val mrecSize = AtomicBoolean(true)
    internal val mrecWidth = 300
    internal val mrecHeight = 250

    @Volatile
    internal var trackingEvents: MutableList<Pair<Long, String>> = CopyOnWriteArrayList()

    /**
     * Set on completion or skip. From then on, visibility changes go to MRAID viewability events
     * instead of pausing or resuming the video.
     */
    internal val finished = AtomicBoolean(false)
    /** Once playback has finished, page loads are the end card's. */
    internal val needValidEventTracker get() = finished
    /** The media and icons come from the VAST markup (not from data embedded in the view). */
    internal val usesVastData = AtomicBoolean(true)
    internal var bannerAdState = AdLoadState.LOADING
    /**
     * fireViewabilityChange does nothing until this is true. mraidVisible then holds the last
     * state sent, so only changes are sent.
     */
    internal val mraidReady = AtomicBoolean(false)
    internal val mraidVisible = AtomicBoolean(false)
    /**
     * Fallback click target when the VAST URL is null. An empty value makes the click handlers do
     * nothing.
     */
    internal var redirectLink = ""
    /**
     * Sorted copies made in loadAdHtml. Their first entries supply the click trackers, the privacy
     * image and the end-card check.
     */
    internal var privacyIcons: MutableList<IconResource>? = null
    internal var clickEndCards: MutableList<MediaFile>? = null
    /**
     * Replaced only by a non-empty list, then fired by openLinkWithTrackers.
     */
    internal var clickTrackers: List<String> = ArrayList()
    /**
     * Sampled once in loadAdHtml and read again in trackCompleteVideo.
     */
    internal val networkAvailable = AtomicBoolean(false)
    internal var adSessionConfiguration: AdSessionConfiguration? = null
    internal var adSessionContext: AdSessionContext? = null
    internal var partner: Partner? = null
    internal var adSession: AdSession? = null
    internal var adEvents: AdEvents? = null
    internal var mediaEvents: MediaEvents? = null
    /**
     * When non-empty, loadAdHtml inlines these as base64 data URLs instead of remote URLs.
     */
    internal val mediaBase64 = ""
    internal val privacyImageBase64 = ""
    internal val extraData = ""
    /**
     * Assigned in loadAdHtml. destroy checks isInitialized because the registration never happens
     * if loadAdHtml returns early or fails.
     */
    internal lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener

    @JavascriptInterface
    fun trackImpression() {
        listener?.onAdImpression()
        vastAd?.let { TrackingUrlFirer.fireImpression(it.impressionUrl) }
        val impression = Pair(System.currentTimeMillis(), "impressions")
        trackingEvents.add(impression)
        CoroutineScope(Dispatchers.Main).launch { mrecImpressionJob(this@CrackleRtbMrecVideo) }
    }

    @JavascriptInterface
    fun trackCompleteVideo() {
        try {
            finished.set(true)
            // A null list counts as empty here.
            if (clickEndCards.orEmpty().isEmpty()) {
                vastAd?.creative?.eventTrackers?.let { headerMap ->
                    val trackers =
                        headerMap.filterKeys { q -> q == "closeLinear" }.values.flatten()
                    TrackingUrlFirer.fire(trackers)
                }
                trackingEvents.add(
                    Pair(
                        System.currentTimeMillis(),
                        "closeLinear"
                    )
                )
                // With the network up, the list that holds closeLinear is replaced. Afterwards
                // trackingEvents contains only the "complete" entry added below.
                if (networkAvailable.get()) {
                    trackingEvents = CopyOnWriteArrayList()
                }
            } else {
                mraidBridge = webView?.let { u -> WebViewController(u) }
                CoroutineScope(Dispatchers.Main).launch { EndCardHtmlLoader(this@CrackleRtbMrecVideo).load() }
            }
        } catch (_: Throwable) {
        }
        // filterKeys with a single key gives that key's URL lists. flatten merges them, and the
        // result is empty when the key is absent.
        vastAd?.creative?.eventTrackers?.let { headerMap ->
            val trackers = headerMap.filterKeys { q -> q == "complete" }.values.flatten()
            TrackingUrlFirer.fire(trackers)
        }
        trackingEvents.add(Pair(System.currentTimeMillis(), "complete"))
        CoroutineScope(Dispatchers.Main).launch { VideoCompleteTracker(this@CrackleRtbMrecVideo).track() }
        completed.set(true)
    }

    @JavascriptInterface
    fun trackStart(dur: Double) {
        listener?.onAdDisplayed()
        vastAd?.creative?.eventTrackers?.let { headerMap ->
            val trackers = headerMap.filterKeys { q -> q == "start" }.values.flatten()
            TrackingUrlFirer.fire(trackers)
        }
        trackingEvents.add(Pair(System.currentTimeMillis(), "start"))
        CoroutineScope(Dispatchers.Main).launch { mrecStartTracker(this@CrackleRtbMrecVideo, dur) }
    }

    @JavascriptInterface
    fun trackFirstQuartile() {
        vastAd?.creative?.eventTrackers?.let { headerMap ->
            val trackers =
                headerMap.filterKeys { q -> q == "firstQuartile" }.values.flatten()
            TrackingUrlFirer.fire(trackers)
        }
        trackingEvents.add(Pair(System.currentTimeMillis(), "firstQuartile"))
        CoroutineScope(Dispatchers.Main).launch { VideoFirstQuartileTracker(this@CrackleRtbMrecVideo).track() }
    }

    @JavascriptInterface
    fun trackMidPoint() {
        vastAd?.creative?.eventTrackers?.let { headerMap ->
            val trackers = headerMap.filterKeys { q -> q == "midpoint" }.values.flatten()
            TrackingUrlFirer.fire(trackers)
        }
        trackingEvents.add(Pair(System.currentTimeMillis(), "midpoint"))
        CoroutineScope(Dispatchers.Main).launch { mrecMidpointTracker(this@CrackleRtbMrecVideo) }
    }

    @JavascriptInterface
    fun trackThirdQuartile() {
        vastAd?.creative?.eventTrackers?.let { headerMap ->
            val trackers =
                headerMap.filterKeys { q -> q == "thirdQuartile" }.values.flatten()
            TrackingUrlFirer.fire(trackers)
        }
        trackingEvents.add(Pair(System.currentTimeMillis(), "thirdQuartile"))
        // runCatching keeps a missing or closed OMID session from throwing on the main thread.
        CoroutineScope(Dispatchers.Main).launch { runCatching { mediaEvents?.thirdQuartile() } }
    }

    @JavascriptInterface
    fun muteAudio() {
        // Skipped after completion, so sound toggles during the end card send no mute tracking.
        if (!completed.get()) {
            vastAd?.creative?.eventTrackers?.let { headerMap ->
                val trackers = headerMap.filterKeys { q -> q == "mute" }.values.flatten()
                TrackingUrlFirer.fire(trackers)
            }
            trackingEvents.add(Pair(System.currentTimeMillis(), "mute"))
            CoroutineScope(Dispatchers.Main).launch { runCatching { mediaEvents?.volumeChange(0f) } }
        }
    }

    @JavascriptInterface
    fun unMuteAudio() {
        if (!completed.get()) {
            vastAd?.creative?.eventTrackers?.let { headerMap ->
                val trackers = headerMap.filterKeys { q -> q == "unmute" }.values.flatten()
                TrackingUrlFirer.fire(trackers)
            }
            trackingEvents.add(Pair(System.currentTimeMillis(), "unMute"))
            CoroutineScope(Dispatchers.Main).launch { runCatching { mediaEvents?.volumeChange(1f) } }
        }
    }

    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            if (isReady.get()) {
                val clickUrl = vastAd?.privacyIcons?.getOrNull(0)?.clickUrl ?: redirectLink
                if (clickUrl != "") {
                    privacyIcons?.getOrNull(0)?.let { iconTracker ->
                        TrackingUrlFirer.fire(iconTracker.clickTrackers)
                    }
                    trackingEvents.add(
                        Pair(
                            System.currentTimeMillis(),
                            "clickIcon"
                        )
                    )
                    openUrl(clickUrl)
                }
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickEndCard() {
        try {
            val clickUrl = vastAd?.clickEndCards?.getOrNull(0)?.clickUrl ?: redirectLink
            if (clickUrl != "") {
                clickEndCards?.getOrNull(0)?.let { endCardTracker ->
                    TrackingUrlFirer.fire(endCardTracker.clickTrackers)
                }
                trackingEvents.add(
                    Pair(
                        System.currentTimeMillis(),
                        "clickEndCard"
                    )
                )
                openUrl(clickUrl)
                CoroutineScope(Dispatchers.Main).launch { mrecClickTracker(this@CrackleRtbMrecVideo) }
            }
        } catch (_: Throwable) {
        }
    }

    @JavascriptInterface
    fun handleClickSkip() {
        // finished is set even after completion, but the skip trackers and the OMID skipped event
        // are sent only if the video has not completed.
        finished.set(true)
        if (!completed.get()) {
            try {
                vastAd?.creative?.eventTrackers?.let { headerMap ->
                    val trackers =
                        headerMap.filterKeys { q -> q == "skip" }.values.flatten()
                    TrackingUrlFirer.fire(trackers)
                }
                trackingEvents.add(Pair(System.currentTimeMillis(), "skip"))
                CoroutineScope(Dispatchers.Main).launch { runCatching { mediaEvents?.skipped() } }
            } catch (_: Throwable) {
            }
        }
    }

    @JavascriptInterface
    fun handleClickVideo() {
        try {
            if (isReady.get()) {
                val clickUrl = vastAd?.clickThroughUrl ?: redirectLink
                if (clickUrl != "") {
                    listener?.onAdClicked()
                    vastAd?.let { videoTracker ->
                        TrackingUrlFirer.fire(videoTracker.clickThroughTrackers)
                    }
                    openUrl(clickUrl)
                    trackingEvents.add(Pair(System.currentTimeMillis(), "click"))
                    CoroutineScope(Dispatchers.Main).launch { mrecClickTracker(this@CrackleRtbMrecVideo) }
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Sends only transitions. Example: with visibleOnScreen false and mraidVisible false, a call
     * with visible true sends nothing. With mraidVisible true, the same call sends
     * isVisibleState=false.
     */
    fun fireViewabilityChange(visible: Boolean) {
        if (!mraidReady.get()) return
        if (visibleOnScreen.get()) {
            if (mraidVisible.get() != visible) {
                mraidVisible.set(visible)
                mraidBridge?.execute("fireMraidViewabilityChangeEvent?isVisibleState=$visible")
            }
        } else {
            if (mraidVisible.get()) {
                mraidVisible.set(false)
                mraidBridge?.execute("fireMraidViewabilityChangeEvent?isVisibleState=false")
            }
        }
    }

    /**
     * A null or empty argument keeps the previous list.
     */
    fun setClickListeners(clickTrackers: List<String>?) {
        if (!clickTrackers.isNullOrEmpty()) {
            this.clickTrackers = clickTrackers
        }
    }

    fun setEventTrackers(eventTrackers: Map<Int, Map<Int, List<String>>>?) {
        this.eventTrackers = eventTrackers
    }

    fun setJsTracker(link: String) {
    }

    @Keep
    fun setListener(listener: CrackleRtbMrecListener?) {
        try {
            this.listener = listener
        } catch (_: Throwable) {
        }
    }

    fun setRedirectLink(link: String) {
        redirectLink = link
    }

    @Keep
    fun show() {
        try {
            mainHandler.post { renderAd(this) }
        } catch (e: Throwable) {
            listener?.onAdFailedToDisplay("${e.message}\n${e.stackTrace.joinToString("\n")}")
            vastAd?.errorTrackers?.let { errorTracker ->
                TrackingUrlFirer.fire(errorTracker, 900)
            }
        }
    }

    /**
     * Example: with htmlLoaded true, visibleOnScreen true, viewable false and visible true, the
     * WebView resumes and resume is fired and recorded, provided isReady is true. viewable flips
     * even when isReady is false, so the same call made later does nothing.
     */
    fun updatePlayback(visible: Boolean) {
        if (!htmlLoaded.get()) return
        if (visibleOnScreen.get()) {
            if (viewable.get() != visible) {
                viewable.set(visible)
                if (visible) {
                    try {
                        if (isReady.get()) {
                            webView?.onResume()
                            vastAd?.creative?.eventTrackers?.let { headerMap ->
                                val trackers =
                                    headerMap.filterKeys { q -> q == "resume" }.values.flatten()
                                TrackingUrlFirer.fire(trackers)
                            }
                            trackingEvents.add(
                                Pair(
                                    System.currentTimeMillis(),
                                    "resume"
                                )
                            )
                            CoroutineScope(Dispatchers.Main).launch { mrecVideoResumeCoroutine(this@CrackleRtbMrecVideo) }
                        }
                    } catch (_: Throwable) {
                    }
                } else {
                    pauseAd()
                }
            }
        } else {
            if (viewable.get()) {
                viewable.set(false)
                pauseAd()
            }
        }
    }

    /**
     * Does nothing before isReady. It pauses the WebView, fires and records pause, and notifies
     * OMID on the main thread.
     */
    fun pauseAd() {
        try {
            if (!isReady.get()) return
            webView?.onPause()
            vastAd?.creative?.eventTrackers?.let { headerMap ->
                val trackers = headerMap.filterKeys { q -> q == "pause" }.values.flatten()
                TrackingUrlFirer.fire(trackers)
            }
            trackingEvents.add(Pair(System.currentTimeMillis(), "pause"))
            CoroutineScope(Dispatchers.Main).launch { runCatching { mediaEvents?.pause() } }
        } catch (_: Throwable) {
        }
    }

    @Keep
    fun load(adm: String, isMrecSize: Boolean) {
        try {
            CoroutineScope(Dispatchers.IO).launch { loadMrecVideo(this@CrackleRtbMrecVideo, adm, isMrecSize) }
        } catch (_: Throwable) {
            listener?.onAdLoadFailed()
        }
    }

    @Keep
    fun destroy() {
        try {
            listener = null
            trackingEvents.add(
                Pair(
                    System.currentTimeMillis(),
                    "closeLinear"
                )
            )
            vastAd?.let { ad ->
                ad.creative?.eventTrackers?.let { headerMap ->
                    val trackers =
                        headerMap.filterKeys { q -> q == "closeLinear" }.values.flatten()
                    TrackingUrlFirer.fire(trackers)
                }
            }
            timer?.let { timerRunnable ->
                timerRunnable.handler.removeCallbacks(timerRunnable.timerRunnable)
            }
            trackingEvents = CopyOnWriteArrayList()
            rendered.set(false)
            if (::preDrawListener.isInitialized) {
                viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            }
            CoroutineScope(Dispatchers.Main).launch { mrecSessionFinisher(this@CrackleRtbMrecVideo) }
        } catch (_: Throwable) {
        }
    }

    fun removeWebViewDelayed() {
        // Waits 2000 ms on the main looper before tearing down the WebView.
        Handler(Looper.getMainLooper()).postDelayed({ cleanupWebView(this) }, 2000L)
    }

    fun loadAdHtml(adUrl: String, mimeType: String) {
        // Settings are applied before any page loads. Autoplay without a gesture and JavaScript
        // are needed for the template to start the video and call back through the bridge.
        val webViewSettings = webView?.settings
        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Exposes every @JavascriptInterface method of this view to the page as the object
        // "android".
        webView?.addJavascriptInterface(this, "android")
        webViewSettings?.cacheMode = WebSettings.LOAD_DEFAULT
        webViewSettings?.javaScriptEnabled = true
        webViewSettings?.mediaPlaybackRequiresUserGesture = false
        webViewSettings?.setSupportZoom(false)
        webViewSettings?.builtInZoomControls = false
        webViewSettings?.displayZoomControls = false
        webViewSettings?.domStorageEnabled = true
        webViewSettings?.loadsImagesAutomatically = true
        webViewSettings?.setSupportMultipleWindows(false)
        webViewSettings?.loadWithOverviewMode = true
        webViewSettings?.useWideViewPort = true
        webViewSettings?.javaScriptCanOpenWindowsAutomatically = true
        webViewSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webViewSettings?.allowFileAccess = true
        webViewSettings?.allowContentAccess = true
        webView?.webChromeClient = WebChromeClient()
        webView?.webViewClient = MrecWebViewClient(this)

        try {
            // The MIME type picks the player template. Any other type reports a format error and
            // returns before the pre-draw listener is registered, so no page is ever loaded.
            val inputStream = when (mimeType) {
                "video/mp4", "video/webm", "video/3gpp", "video/x-quicktime" -> {
                    resources.assets.open("video_ad.html")
                }

                "application/x-mpegURL", "application/x-mpegurl" -> {
                    resources.assets.open("video_ad_hls.html")
                }

                "application/dash+xml" -> {
                    resources.assets.open("video_ad_dash.html")
                }

                else -> {
                    listener?.onAdFailedToDisplay("Invalid Ad Format Error")
                    vastAd?.errorTrackers?.let { errorTracker ->
                        TrackingUrlFirer.fire(errorTracker, 200)
                    }
                    return
                }
            }

            // Maps each entry of typeOrder to its position. For example, a list [x, y] gives {x=0,
            // y=1}, and the comparators use that map to rank items.
            val adOrder = VastDefaults.typeOrder.withIndex().associate { it.value to it.index }

            clickEndCards = vastAd?.clickEndCards?.sortedWith(IndexOrderComparator(adOrder))?.toMutableList()
            privacyIcons = vastAd?.privacyIcons?.sortedWith(TrackerIndexComparator(adOrder))?.toMutableList()

            // Only used when no inline media is set. Offline with remote media, display fails with
            // "Network Error" and code 900.
            networkAvailable.set(appContext.isNetworkAvailable())
            val html = BufferedReader(inputStream.reader()).use { it.readText() }
            // The template's placeholders CSS_FILE, URL_PLACEHOLDER, VIDEO_TYPE and PRIVACY_IMG
            // are replaced in turn by plain text substitution.
            val cssReplaced = html.replace("CSS_FILE", "style_mrec.css")
            val velocityReplaced = if (mediaBase64 != "") {
                cssReplaced.replace("URL_PLACEHOLDER", "data:$mimeType;base64,$mediaBase64")
            } else if (networkAvailable.get()) {
                // URLs are escaped because they land inside HTML attribute text.
                cssReplaced.replace("URL_PLACEHOLDER", encodeUrlForHtml(adUrl))
            } else {
                vastAd?.errorTrackers?.let { errorTracker ->
                    TrackingUrlFirer.fire(errorTracker, 900)
                }
                listener?.onAdFailedToDisplay("Network Error")
                return
            }
            val vendorReplaced = velocityReplaced.replace("VIDEO_TYPE", mimeType)
            val modifiedHtml = if (privacyImageBase64 != "") {
                vendorReplaced.replace(
                    "PRIVACY_IMG",
                    "data:${privacyIcons?.getOrNull(0)?.mimeType ?: "image/png"};base64,$privacyImageBase64"
                )
            } else {
                vendorReplaced.replace(
                    "PRIVACY_IMG",
                    encodeUrlForHtml(privacyIcons?.getOrNull(0)?.imageData.orEmpty())
                )
            }
            // An end card counts only if the first sorted one has HTML that is not blank after
            // trimming.
            if (clickEndCards?.getOrNull(0)?.endCardHtml != null && clickEndCards?.getOrNull(0)?.endCardHtml?.trim() != "") {
                hasEndCard.set(true)
            }

            // For the MREC size, this method does not report load success.
            if (!mrecSize.get()) {
                listener?.onAdLoadSucceeded()
            }

            // The HTML is loaded into the WebView the first time the view is actually visible
            preDrawListener = ViewTreeObserver.OnPreDrawListener {
                updateViewability(this, "file:///android_asset/", modifiedHtml)
            }
            // The listener stays registered and runs before every draw until destroy removes it.
            // updateViewability always returns true, so drawing is never cancelled.
            viewTreeObserver.addOnPreDrawListener(preDrawListener)

        } catch (ae: Throwable) {
            listener?.onAdFailedToDisplay("${ae.message}\n${ae.stackTrace.joinToString("\n")}")
            vastAd?.errorTrackers?.let { errorTracker ->
                TrackingUrlFirer.fire(errorTracker, 900)
            }
        }
    }

    /**
     * Trims the URL, then percent-encodes quotes, apostrophes, angle brackets, backslash,
     * backtick, space and control characters, and DEL as uppercase %XX. For example, "a b\""
     * becomes a%20b%22. Other characters, including non-ASCII ones, pass through unchanged.
     */
    private fun encodeUrlForHtml(url: String): String {
        val sb = StringBuilder(url.length)
        for (c in url.trim()) {
            if (c == '"' || c == '\'' || c == '<' || c == '>' || c == '\\' || c == '`' || c.code <= 0x20 || c.code == 0x7f) {
                sb.append(String.format("%%%02X", c.code))
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    fun openUrl(url: String) {
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. Any failure, such
        // as no app handling the URI, is swallowed.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivitySafely(context, intent)
        } catch (_: Throwable) {
        }
    }

    fun openLinkWithTrackers(url: String) {
        // Not wrapped in try. If starting the activity throws, the click trackers below are not
        // fired.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivitySafely(context, intent)
        TrackingUrlFirer.fire(clickTrackers)
        CoroutineScope(Dispatchers.Main).launch { mrecClickTracker(this@CrackleRtbMrecVideo) }
    }

    /**
     * v is the visibility of changedView, which may be an ancestor, so it is combined with this
     * view's own visibility. Before finish this drives playback; after, it drives MRAID
     * viewability.
     */
    public override fun onVisibilityChanged(changedView: View, v: Int) {
        val now = v == VISIBLE && visibility == VISIBLE
        visibleOnScreen.set(now)
        if (!finished.get()) updatePlayback(now)
        else fireViewabilityChange(now)
        super.onVisibilityChanged(changedView, v)
    }

    public override fun onWindowVisibilityChanged(v: Int) {
        // Same logic for window visibility, such as when the app goes to the background.
        val now = v == VISIBLE && visibility == VISIBLE
        visibleOnScreen.set(now)
        if (!finished.get()) updatePlayback(now)
        else fireViewabilityChange(now)
        super.onWindowVisibilityChanged(v)
    }

    companion object {
        /**
         * Fails with code 401 if the view is already rendered, has no creative, or has an empty
         * media list. A null media list passes this check, and then no media file is selected.
         */
        fun renderAd(videoView: CrackleRtbMrecVideo) {
            val mediaCon = videoView.vastAd?.creative
            val mediaUrl = mediaCon?.mediaFiles

            // An ad that is already rendered or has no playable media is reported as missing media
            if (videoView.rendered.get() || mediaCon == null || (mediaUrl != null && mediaUrl.isEmpty())) {
                videoView.listener?.onAdFailedToDisplay("Media File Absent Error")
                videoView.vastAd?.errorTrackers?.let { errorTracker ->
                    TrackingUrlFirer.fire(errorTracker, 401)
                }
                return
            }

            videoView.rendered.set(true)
            val wv = WebView(videoView.context)
            videoView.webView = wv
            wv.setBackgroundColor(Color.TRANSPARENT)

            if (videoView.mrecSize.get()) {
                // dp are converted to pixels for the current density, e.g. 300 dp at density 2.0
                // is 600 px. A failed conversion gives 0.
                val w = try {
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        videoView.mrecWidth.toFloat(),
                        videoView.context.resources.displayMetrics
                    ).toInt()
                } catch (_: Throwable) {
                    0
                }

                val h = try {
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        videoView.mrecHeight.toFloat(),
                        videoView.context.resources.displayMetrics
                    ).toInt()
                } catch (_: Throwable) {
                    0
                }

                val lp = FrameLayout.LayoutParams(w, h, Gravity.CENTER)
                videoView.addView(wv, lp)
            } else {
                val lp = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                videoView.addView(wv, lp)
            }

            try {
                videoView.setScrollContainer(false)
                videoView.setVerticalScrollBarEnabled(false)
                videoView.setHorizontalScrollBarEnabled(false)
                videoView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
                videoView.overScrollMode = View.OVER_SCROLL_NEVER
                val selectedMedia = mediaCon.mediaFiles

                // Maps each deliveryOrder entry to its position. The media files are ranked by
                // IndexLookup first, with ties broken by ValueSelector, and the first one is used.
                val sortedVideos = VastDefaults.deliveryOrder.withIndex().associate { it.value to it.index }
                val orderSorted = selectedMedia?.sortedWith(
                    compareBy(IndexLookup(sortedVideos), ValueSelector)
                )
                // When there is no media file, the null result becomes the text "null" through
                // toString.
                videoView.mediaUrl = orderSorted?.firstOrNull()?.mediaUrl.toString()
                val mimeType = orderSorted?.firstOrNull()?.type ?: ""
                // Queued as a main-thread coroutine, so loadAdHtml runs after renderAd has
                // returned.
                CoroutineScope(Dispatchers.Main).launch { videoView.loadAdHtml(videoView.mediaUrl, mimeType) }
            } catch (e: Throwable) {
                videoView.listener?.onAdFailedToDisplay("${e.message}\n${e.stackTrace.joinToString("\n")}")
                videoView.vastAd?.errorTrackers?.let { errorTracker ->
                    TrackingUrlFirer.fire(errorTracker, 900)
                }
            }
        }

        private fun updateViewability(
            videoView: CrackleRtbMrecVideo,
            provideHTMLDataBaseUrl: String,
            modifiedHtml: String
        ): Boolean {
            val rect = Rect()
            val isActuallyVisible =
                videoView.visibility == View.VISIBLE
                        && videoView.alpha > 0f
                        && videoView.getGlobalVisibleRect(rect)
                        && rect.height() > 0 && rect.width() > 0

            if (!videoView.finished.get()) {
                if (isActuallyVisible && !videoView.htmlLoaded.get()) {
                    videoView.htmlLoaded.set(true)
                    videoView.webView?.loadDataWithBaseURL(
                        provideHTMLDataBaseUrl,
                        modifiedHtml,
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
                videoView.updatePlayback(isActuallyVisible)
            } else {
                videoView.fireViewabilityChange(isActuallyVisible)
            }
            return true
        }

        private fun cleanupWebView(videoView: CrackleRtbMrecVideo) {
            // The WebView is detached from its parent before it is stopped, paused, cleared and
            // destroyed. The webView field still refers to the destroyed instance afterwards.
            try {
                val wv = videoView.webView
                val parent = wv?.parent
                if (wv != null && parent is ViewGroup) {
                    parent.removeView(wv)
                }
                videoView.webView?.stopLoading()
                videoView.webView?.onPause()
                videoView.webView?.clearHistory()
                videoView.webView?.clearCache(true)
                videoView.webView?.removeAllViews()
                videoView.webView?.destroy()
            } catch (_: Throwable) {
            }
        }

        @JvmStatic
        fun startActivitySafely(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
