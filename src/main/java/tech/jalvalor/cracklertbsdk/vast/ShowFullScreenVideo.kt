/*
 * Plays a full-screen video ad in a WebView and records what happens to it as timestamped tracking
 * events. onCreate reads the ad's URLs and options from the launching Intent, arms a render
 * timeout and starts an OM session task that is given the video URL and type which loadVideoAd
 * uses to fill an asset HTML template. The page calls back into the @JavascriptInterface methods
 * through the "android" bridge; each adds a (time, name) pair to trackingEvents, notifies the
 * shared adListener and forwards to the OM events on the main thread. Skipping leads to
 * showEndCard, which either closes or shows an end card, and closing hands the collected events to
 * the listener. Lifecycle and focus callbacks pause and resume the page through the shared atomic
 * flags.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import player.AdListener
import player.AdWebViewClient
import app.video.omid.SessionStartTask
import app.video.omid.TrackingUrlFirer
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.safedk.android.utils.Logger
import device.info.isNetworkAvailable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import state.AdLoadState
import webview.WebViewController

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.cracklertbsdk.R

class ShowFullScreenVideo() : AppCompatActivity() {
    /**
     * URLs fired through TrackingUrlFirer when playback resumes after a pause; onCreate sets this
     * to an empty list when the extra is missing.
     */
    private var resumeUrls: ArrayList<String>? =  null
    /**
     * Found in onCreate, configured and loaded by loadVideoAd, reused by showEndCard for the end
     * card and torn down in onDestroy.
     */
    internal var webView: WebView? =  null
    /**
     * Nothing in this class assigns the OM fields below; every use is a safe call, so until they
     * are set the OM reports are skipped.
     */
    internal var adSessionConfiguration: AdSessionConfiguration? = null
    internal var adSessionContext: AdSessionContext? = null
    internal var partner: Partner? = null
    internal var adSession: AdSession? = null
    internal var adEvents: AdEvents? = null
    internal var mediaEvents: MediaEvents? = null
    /**
     * Created by showEndCard around the current WebView; handleClickEndCard sends "open" through
     * it.
     */
    private var tracker: WebViewController? =null
    private var pauseUrls: ArrayList<String>? = null
    /**
     * Set by openUrl and pausePlayback; resumePlayback clears it with getAndSet, so each pause
     * leads to at most one reported resume.
     */
    private val paused: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set only by trackStart; the render timeout, the video click and the privacy icon click all
     * depend on it.
     */
    private val started: AtomicBoolean = AtomicBoolean(false)
    /**
     * Once set by trackCompleteVideo, mute, unmute, pause, resume and skip are no longer reported.
     */
    private val completed: AtomicBoolean = AtomicBoolean(false)
    private val skipped: AtomicBoolean = AtomicBoolean(false)
    private var state: AdLoadState = AdLoadState.LOADING
    private val loaded : AtomicBoolean = AtomicBoolean(false)
    /**
     * Holds the network availability that loadVideoAd measures; without a local file, the remote
     * video URL is used only when this is true.
     */
    internal val cached : AtomicBoolean = AtomicBoolean(false)
    /**
     * Posts to the main looper; onCreate arms the check and onDestroy cancels it.
     */
    private val renderTimeoutHandler = Handler(Looper.getMainLooper())
    private val renderTimeoutCheck = Runnable { checkRenderTimeout(this) }
    /**
     * JavascriptInterface methods run on a WebView background thread while lifecycle methods run
     * on the main thread, so the list must accept concurrent adds; after delivery it is replaced
     * rather than cleared, so the listener keeps the list it was given.
     */
    @Volatile
    internal var trackingEvents : MutableList<Pair<Long, String>> = CopyOnWriteArrayList()
    internal var offsetTime = 5
    /**
     * An empty string means the Intent did not carry the value; every click handler does nothing
     * while its URL is empty.
     */
    private var clickUrl = ""
    internal var iconResourceUrl = ""
    private var iconClickUrl = ""
    /**
     * showEndCard closes straight away when all four end-card fields are empty and otherwise picks
     * HTML, then iframe, then static.
     */
    internal var endCardMimeType = ""
    internal var endCardStaticUrl = ""
    internal var endCardIframeUrl = ""
    internal var endCardHtmlUrl = ""
    private var endCardClickUrl = ""

    /**
     * When non-empty, these local copies take priority over the remote URLs in loadVideoAd and
     * showEndCard; onDestroy clears them.
     */
    private var localVideoUrl = ""
    internal var localIconUrl = ""
    internal var localEndCardUrl = ""

    companion object {
        /**
         * One listener shared by every instance; all callbacks and errors of this class go to it.
         */
        var adListener : AdListener? = null
        /**
         * Runs on the main looper after the delay; if trackStart has already been called it does
         * nothing, otherwise it reports the error and closes the activity.
         */
        private fun checkRenderTimeout(video: ShowFullScreenVideo) {
            if (!video.started.get()) {
                adListener?.onError(901, "SLOW_ACTIVITY_RENDER_ERR")
                video.finish()
            }
        }

        /**
         * Works in two phases. The first configures the WebView, and any failure there returns
         * silently with no error reported. The second picks a template by MIME type, fills its
         * placeholders and loads it, reporting and finishing on any failure.
         */
        internal fun loadVideoAd(
            video: ShowFullScreenVideo, url: String, videoType: String) {
                try {
                    val webSettings = video.webView?.settings
                    video.webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    // The page reaches the @JavascriptInterface methods of this activity under the
                    // name "android".
                    video.webView?.addJavascriptInterface(video, "android")
                    webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
                    webSettings?.javaScriptEnabled = true
                    webSettings?.mediaPlaybackRequiresUserGesture = false
                    webSettings?.setSupportZoom(false)
                    webSettings?.builtInZoomControls = false
                    webSettings?.displayZoomControls = false
                    webSettings?.domStorageEnabled = true
                    webSettings?.loadsImagesAutomatically = true
                    webSettings?.setSupportMultipleWindows(false)
                    webSettings?.loadWithOverviewMode = true
                    webSettings?.useWideViewPort = true
                    webSettings?.javaScriptCanOpenWindowsAutomatically = true
                    webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    webSettings?.allowFileAccess = true
                    webSettings?.allowContentAccess = true

                    video.webView?.webChromeClient = WebChromeClient()
                    // The client is given both the activity and the video URL.
                    video.webView?.webViewClient = AdWebViewClient(video, url)
                } catch (t : Throwable) {
                    return
                }

                try {
                    // Matching is exact and case-sensitive, so HLS is listed in both spellings.
                    // For example "video/mp4" gives video_ad.html, "application/x-mpegurl" gives
                    // video_ad_hls.html, and any other type reports error 200 and closes before an
                    // asset is opened.
                    val assetFile = when (videoType) {
                        "video/3gpp","video/webm","video/x-quicktime","video/mp4" -> "video_ad.html"
                        "application/dash+xml"-> "video_ad_dash.html"
                        "application/x-mpegURL","application/x-mpegurl"-> "video_ad_hls.html"
                        else -> {
                            adListener?.onError(200, "Invalid Ad Format Error")
                            video.finish()
                            return
                        }
                    }

                    val assetStream = video.assets.open(assetFile)
                    // Network availability is measured here, after the template is chosen and
                    // before the video source is decided.
                    video.cached.set(video.isNetworkAvailable())
                    val htmlRead = assetStream.bufferedReader().use { it.readText() }
                    // Depends on onCreate having already set the orientation: portrait uses
                    // style.css, and sensor landscape (ORIENTATION 2) uses style_rewd.css.
                    var adHtml = if (video.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        htmlRead.replace("CSS_FILE", "style.css")
                    } else {
                        htmlRead.replace("CSS_FILE", "style_rewd.css")
                    }
                    // Replace video type in the asset html
                    adHtml = adHtml.replace("VIDEO_TYPE", videoType)

                    // The privacy icon placeholder takes the local copy when one exists, otherwise
                    // the remote resource URL, which may itself be empty.
                    adHtml = if (video.localIconUrl != "") {
                        adHtml.replace("PRIVACY_IMG",video.localIconUrl)
                    } else {
                        adHtml.replace("PRIVACY_IMG",video.iconResourceUrl)
                    }

                    // A local video file always wins. Without one, the remote URL is used only
                    // when the network is available. For example, with localVideoUrl "" and no
                    // network, error 900 is reported and the page is never loaded.
                    adHtml = if (video.localVideoUrl != "") {
                        adHtml.replace("URL_PLACEHOLDER",video.localVideoUrl)
                    } else {
                        if (video.cached.get()) {
                            adHtml.replace("URL_PLACEHOLDER",url)
                        } else {
                            adListener?.onError(900, "NETWORK ISSUE FAILED TO CACHE Video Ad ")
                            video.finish()
                            return
                        }

                    }
                    // The asset base URL lets the template refer to bundled files such as the
                    // chosen stylesheet by relative name.
                    video.webView?.loadDataWithBaseURL("file:///android_asset/", adHtml, "text/html", "UTF-8", null)
                } catch(t : Throwable) {
                    // Reporting is wrapped in its own try so that a failure in the listener or in
                    // finish cannot escape loadVideoAd.
                    try {
                        adListener?.onError(900, t.message+ "\n"+t.stackTrace.joinToString("\n"))
                        video.finish()
                    } catch(t : Throwable) {
                        //do nothing
                    }
                }
        }

        /**
         * A null intent is ignored; an exception from startActivity reaches the caller, and
         * openUrl swallows it.
         */
        private fun startActivitySafely(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) return

            context.startActivity(intent)
        }
    }

    /**
     * Marks playback as paused before leaving, so when the user comes back resumePlayback reports
     * a resume, and the focus loss caused by the new activity does not run pausePlayback a second
     * time. paused stays set even if the launch fails.
     */
    private fun openUrl(url: String) {
        paused.set(true)
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivitySafely(this@ShowFullScreenVideo, intent)
        } catch (t: Throwable) {
            // ignore
        }
    }

    /**
     * On API 30 and above the insets controller hides the bars and lets a swipe show them briefly;
     * older versions use the immersive-sticky flags. Errors are ignored because this only affects
     * presentation.
     */
    private fun hideSystemUi() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }

        } catch (t: Throwable) {
            // do nothing
        }
    }

    /**
     * Reached from handleClickSkip. With no end card it adds "closeLinear", delivers all events,
     * starts a fresh list and closes; otherwise it shows the end card in the same WebView.
     */
    private fun showEndCard() {
        try {
            if (endCardMimeType == "" && endCardStaticUrl == "" && endCardIframeUrl == "" &&  endCardHtmlUrl == "") {
                val event= Pair(System.currentTimeMillis(), "closeLinear")
                trackingEvents.add(event)
                adListener?.onTrackingEvents(trackingEvents)
                trackingEvents = CopyOnWriteArrayList()
                finish()
            } else {
                val endCardImageView = findViewById<ImageView>(R.id.endCardImage)
                // The tracker wraps the WebView before the end card is loaded into it.
                tracker = webView?.let { WebViewController(it) }
                adListener?.onCreativeView()
                // handleClickSkip runs on a WebView background thread, and WebView calls must be
                // made on the main thread, so the loading is posted to Dispatchers.Main.
                CoroutineScope(Dispatchers.Main).launch {
                    runCatching {
                        when {
                            // Inline HTML wins over an iframe URL, which wins over the static
                            // resource (local copy first). For example, with empty HTML and a
                            // non-empty iframe URL, that URL is loaded.
                            endCardHtmlUrl != "" -> webView?.loadDataWithBaseURL(null, endCardHtmlUrl, "text/html", "UTF-8", null)
                            endCardIframeUrl != "" -> webView?.loadUrl(endCardIframeUrl)
                            else -> webView?.loadUrl(if (localEndCardUrl != "") localEndCardUrl else endCardStaticUrl)
                        }
                        // The close button only appears once the end card has started loading.
                        endCardImageView?.visibility = View.VISIBLE
                        // The end card's close button closes the player like the end of a video
                        // without one.
                        endCardImageView?.setOnClickListener {
                            trackingEvents.add(Pair(System.currentTimeMillis(), "closeLinear"))
                            adListener?.onTrackingEvents(trackingEvents)
                            trackingEvents = CopyOnWriteArrayList()
                            finish()
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // do nothing
        }
    }

    /**
     * Not calling super keeps the back key from closing the ad.
     */
    override fun onBackPressed() {
        // do nothing
    }

    /**
     * Called by the page. It is ignored once the video has completed and reports volume 0 to OM.
     */
    @JavascriptInterface
    fun muteAudio() {
        if (!completed.get()) {
            try {
                adListener?.onMute()
                val event = Pair(System.currentTimeMillis(), "mute")
                trackingEvents.add(event)
                CoroutineScope(Dispatchers.Main).launch {
                    runCatching { mediaEvents?.volumeChange(0f) }
                }
            } catch (t : Throwable) {

            }
        }
    }

    /**
     * Mirror of muteAudio that reports volume 1 to OM.
     */
    @JavascriptInterface
    fun unMuteAudio() {
        if (!completed.get()) {
            try {
                adListener?.onUnmute()
                val event = Pair(System.currentTimeMillis(), "unMute")
                trackingEvents.add(event)
                CoroutineScope(Dispatchers.Main).launch {
                    runCatching { mediaEvents?.volumeChange(1f) }
                }
            } catch (t : Throwable) {

            }
        }
    }

    /**
     * Reports the impression to both the listener and OM AdEvents; it is not blocked by the
     * completed flag.
     */
    @JavascriptInterface
    fun trackImpression() {
        try {
            adListener?.onAdImpression()
            val event = Pair(System.currentTimeMillis(), "impressions")
            trackingEvents.add(event)
            CoroutineScope(Dispatchers.Main).launch {
                runCatching { adEvents?.impressionOccurred() }
            }
        } catch (t : Throwable) {

        }
    }

    /**
     * Setting started makes the pending render-timeout check a no-op and enables the video and
     * icon clicks. The duration from the page is passed to OM together with full volume.
     */
    @JavascriptInterface
    fun trackStart(dur : Double) {
        try {
            adListener?.onAdDisplayed()
            started.set(true)
            val event = Pair(System.currentTimeMillis(), "start")
            trackingEvents.add(event)
            CoroutineScope(Dispatchers.Main).launch {
                runCatching { mediaEvents?.start(dur.toFloat(), 1f) }
            }
        } catch (t : Throwable) {

        }
    }

    /**
     * The quartile and midpoint reports below follow the same pattern: listener, then event list,
     * then OM on the main thread.
     */
    @JavascriptInterface
    fun trackFirstQuartile() {
        try {
            adListener?.onFirstQuartile()
            val event = Pair(System.currentTimeMillis(), "firstQuartile")
            trackingEvents.add(event)
            CoroutineScope(Dispatchers.Main).launch {
                runCatching { mediaEvents?.firstQuartile() }
            }
        } catch (t : Throwable) {

        }
    }

    @JavascriptInterface
    fun trackMidPoint() {
        try {
            adListener?.onMidpoint()
            val event = Pair(System.currentTimeMillis(), "midpoint")
            trackingEvents.add(event)
            CoroutineScope(Dispatchers.Main).launch {
                runCatching { mediaEvents?.midpoint() }
            }
        } catch (t : Throwable) {

        }
    }

    @JavascriptInterface
    fun trackThirdQuartile() {
        try {
            adListener?.onThirdQuartile()
            val event = Pair(System.currentTimeMillis(), "thirdQuartile")
            trackingEvents.add(event)
            CoroutineScope(Dispatchers.Main).launch {
                runCatching { mediaEvents?.thirdQuartile() }
            }
        } catch (t : Throwable) {

        }
    }

    /**
     * completed is set first, so any report that runs after this sees it. This does not close the
     * player or show the end card.
     */
    @JavascriptInterface
    fun trackCompleteVideo() {
        try {
            completed.set(true)
            val event = Pair(System.currentTimeMillis(), "complete")
            trackingEvents.add(event)
            adListener?.onComplete()
            CoroutineScope(Dispatchers.Main).launch {
                runCatching { mediaEvents?.complete() }
            }
        } catch (t : Throwable) {
            //do nothing
        }
    }

    /**
     * Clicks before playback starts, or with no click URL, are ignored. openUrl marks the player
     * as paused so that the return is reported as a resume.
     */
    @JavascriptInterface
    fun handleClickVideo() {
        try {
            if (started.get() && clickUrl != "") {
                val event = Pair(System.currentTimeMillis(), "click")
                trackingEvents.add(event)
                adListener?.onClick(true)
                openUrl(clickUrl)
                CoroutineScope(Dispatchers.Main).launch {
                    runCatching { mediaEvents?.adUserInteraction(InteractionType.CLICK) }
                }
            }
        } catch (t : Throwable) {

        }
    }

    /**
     * skipped and the skip report only apply to an unfinished video, but showEndCard always runs,
     * so the page can use this path to leave the player after completion too.
     */
    @JavascriptInterface
    fun handleClickSkip() {
        try {
            skipped.set(true)
            if (!completed.get()) {
                try {
                    adListener?.onSkip()
                    val event = Pair(System.currentTimeMillis(), "skip")
                    trackingEvents.add(event)
                    CoroutineScope(Dispatchers.Main).launch {
                        runCatching { mediaEvents?.skipped() }
                    }
                } catch (t: Throwable) {
                    // do nothing
                }
            }
            showEndCard()
        } catch (t: Throwable) {
            // do nothing
        }
    }

    /**
     * The icon click is accepted only after playback has started and only when an icon click URL
     * exists.
     */
    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            if (started.get()) {
                if (iconClickUrl != "") {
                    val event = Pair(System.currentTimeMillis(), "clickIcon")
                    trackingEvents.add(event)
                    adListener?.onPrivacyIconClick()
                    openUrl(iconClickUrl)
                }
            }
        } catch (t: Throwable) {
            // do nothing
        }
    }

    /**
     * Unlike the video click it does not check started; the "open" event reaches the tracker only
     * after showEndCard has created it.
     */
    @JavascriptInterface
    fun handleClickEndCard() {
        try {
            if (endCardClickUrl != "") {
                val event = Pair(System.currentTimeMillis(), "clickEndCard")
                trackingEvents.add(event)
                adListener?.onClick(false)
                openUrl(endCardClickUrl)
                tracker?.sendEvent("open")
                CoroutineScope(Dispatchers.Main).launch {
                    runCatching { mediaEvents?.adUserInteraction(InteractionType.CLICK) }
                }
            }
        } catch (t: Throwable) {
            // do nothing
        }
    }


    /**
     * Any failure during setup reports error 900 with the stack trace and closes; the render
     * timeout is posted first, so a setup that never starts playback is still caught.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // Fail the ad if playback has not started within five seconds
            renderTimeoutHandler.postDelayed(renderTimeoutCheck, 5000L)
            // ORIENTATION 1 gives portrait, 2 gives sensor landscape, and any other value,
            // including a missing extra (0), gives portrait.
            if (intent.getIntExtra("ORIENTATION",0) == 1) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (intent.getIntExtra("ORIENTATION",0) == 2) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // Missing string extras become "" and missing list extras become empty lists, so later
            // checks compare against "" rather than null.
            val videoUrl = intent.getStringExtra("videoUrl") ?: ""
            val videoType = intent.getStringExtra("videoType") ?: ""
            offsetTime = intent.getIntExtra("offsetTime", 5)
            clickUrl = intent.getStringExtra("clickUrl") ?: ""
            iconResourceUrl = intent.getStringExtra("iconStaticResourceUrl") ?: ""
            intent.getStringExtra("iconMimeType")
            iconClickUrl  = intent.getStringExtra("iconClickUrl") ?: ""
            endCardMimeType = intent.getStringExtra("endCardMimeType") ?: ""
            endCardStaticUrl = intent.getStringExtra("endCardStaticResourceUrl") ?: ""
            endCardIframeUrl = intent.getStringExtra("endCardIframeResource") ?: ""
            endCardHtmlUrl = intent.getStringExtra("endCardHtmlResource") ?: ""
            endCardClickUrl = intent.getStringExtra("endCardClickUrl") ?: ""
            val vendorList = intent.getStringArrayListExtra("vendorList") ?: arrayListOf()
            val resourceList = intent.getStringArrayListExtra("jsResourceList") ?: arrayListOf()
            val paramsList = intent.getStringArrayListExtra("paramsList") ?: arrayListOf()
            resumeUrls = intent.getStringArrayListExtra("resumeUrls") ?: arrayListOf()
            pauseUrls = intent.getStringArrayListExtra("pauseUrls") ?: arrayListOf()
            localVideoUrl = intent.getStringExtra("localVideoUrl") ?: ""
            localIconUrl = intent.getStringExtra("localIconUrl") ?: ""
            localEndCardUrl = intent.getStringExtra("localEndCardUrl") ?: ""
            // The layout must be set before the WebView is looked up, and the WebView must exist
            // before the session task runs.
            setContentView(R.layout.activity_show_full_screen_video)
            hideSystemUi()
            webView = findViewById<WebView>(R.id.webView)
            CoroutineScope(Dispatchers.Main).launch {
                // The OM session's partner and context (with the ad's verification scripts), then the player page.
                SessionStartTask(this@ShowFullScreenVideo, resourceList, vendorList, paramsList, videoUrl, videoType).execute()
            }
        } catch (t : Throwable) {
            adListener?.onError(900, t.message+ "\n"+t.stackTrace.joinToString("\n"))
            finish()
        }

    }

    /**
     * Removing the callback keeps a pending timeout check from finishing a destroyed activity. The
     * OM session is finished on the main thread.
     */
    override fun onDestroy() {
        renderTimeoutHandler.removeCallbacks(renderTimeoutCheck)
        CoroutineScope(Dispatchers.Main).launch {
            runCatching { adSession?.finish() }
        }
        try {
            // The WebView is detached from its parent and stopped before destroy() is called.
            val parent = webView?.parent as? ViewGroup
            parent?.removeView(webView)
            webView?.stopLoading()
            webView?.onPause()
            webView?.clearHistory()
            webView?.clearCache(true)
            webView?.removeAllViews()
            webView?.destroy()
            localVideoUrl = ""
            localIconUrl = ""
            localEndCardUrl = ""
            super.onDestroy()
        } catch (t : Throwable) {
            //Ignore
        }
    }

    /**
     * super.onResume is isolated so that resumePlayback runs even if it throws.
     */
    override fun onResume() {
        try {
            super.onResume()
        } catch (t : Throwable) {
            // do nothing
        }
        resumePlayback()
    }

    /**
     * The WebView is always resumed, but a resume is reported only when the player was paused and
     * the video has not completed. For example, the first onResume after onCreate finds paused
     * false and only resumes the WebView.
     */
    private fun resumePlayback() {
        try {
            webView?.onResume()
            val wasPaused = paused.getAndSet(false)
            if (wasPaused && !completed.get()) {
                resumeUrls?.let { TrackingUrlFirer.fire(resumeUrls!!) }
                val event = Pair(System.currentTimeMillis(), "resume")
                trackingEvents.add(event)
                CoroutineScope(Dispatchers.Main).launch {
                    runCatching { mediaEvents?.resume() }
                }
                // Clears the page's countdownPaused flag, which pausePlayback set.
                webView?.evaluateJavascript("countdownPaused = false;", null)
            }
        } catch (t : Throwable) {
            // do nothing
        }

    }

    /**
     * super.onPause is isolated so that pausePlayback runs even if it throws.
     */
    override fun onPause() {
        try {
            super.onPause()
        } catch (t : Throwable) {
            // do nothing
        }
        pausePlayback()
    }

    /**
     * The WebView is always paused and the flag always set. Pause URLs, the "pause" event, the OM
     * pause and the page countdown flag apply only to an unfinished video.
     */
    private fun pausePlayback() {
        try {
            webView?.onPause()
            paused.set(true)
            if (!completed.get()) {
                pauseUrls?.let { TrackingUrlFirer.fire(pauseUrls!!) }
                val event = Pair(System.currentTimeMillis(), "pause")
                trackingEvents.add(event)
                CoroutineScope(Dispatchers.Main).launch {
                    runCatching { mediaEvents?.pause() }
                }
                webView?.evaluateJavascript("countdownPaused = true;", null)
            }
        } catch (t : Throwable) {
        // do nothing
        }

    }

    /**
     * Losing focus pauses only if the player is not already paused, and regaining it resumes only
     * if it is paused. The system bars are hidden again on every focus change because they can
     * reappear while focus is away.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) {
            if (!paused.get()) {
                pausePlayback()
            }
        } else if (paused.get()){
            resumePlayback()
        }
        hideSystemUi()
    }
}
