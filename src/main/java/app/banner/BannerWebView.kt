/*
 * A WebView that shows banner ad markup, waits until a pre-draw pass finds the view really on
 * screen before loading it, and then reports viewability changes to the page through the MRAID
 * bridge. The pre-draw listener, the visibility callbacks and updateViewability share the atomic
 * flags scriptInjected, windowVisible and viewable, so the page is told only about changes. Clicks
 * open redirectLink through an ACTION_VIEW intent and fire the stored click trackers.
 */
package app.banner

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import app.video.omid.TrackingUrlFirer
import bidding.BidService
import com.iab.omid.library.crackletech.ScriptInjector
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import java.util.concurrent.atomic.AtomicBoolean
import tracking.MraidBridge
import state.AdLoadState
import webview.WebViewController

class BannerWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {


    internal var listener: BannerWebViewListener? = null
    var adSession: AdSession? = null
    var adEvents: AdEvents? = null

    /**
     * Tracker URLs keyed by two integer levels; when this is non-null at page finish, the client
     * builds an MraidBridge from it.
     */
    var eventTrackers: Map<Int, Map<Int,List<String>>>? = null

    var mraidHelper: MraidBridge? = null

    val mraidBridge = WebViewController(this)

    /**
     * Raw markup. It is rewritten in place on the first load so that references to mraid.js point
     * at the asset copy.
     */
    internal var adData = ""

    /**
     * Switched to DEFAULT by the client on page finish, and sent to the page in the state-change
     * event.
     */
    internal var bannerAdState = AdLoadState.LOADING //default

    /**
     * Set once, by the first on-screen pre-draw pass, so the markup loads at most one time; until
     * then no viewability events are sent.
     */
    val scriptInjected = AtomicBoolean(false)

    val windowVisible = AtomicBoolean(true)

    /**
     * Last visibility value sent to the page, so repeated passes with the same result send
     * nothing.
     */
    val viewable = AtomicBoolean(false)

    /**
     * The client opens navigations externally only while this is true; onTouchEvent opens
     * redirectLink on ACTION_DOWN only while it is false.
     */
    val externalOpenAllowed = AtomicBoolean(true)
    val useExternalBrowser get() = externalOpenAllowed

    var redirectLink = ""
    var clickTrackers: MutableList<String> = mutableListOf()

    private lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener

    init {
        try {
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowContentAccess = false
                builtInZoomControls = false
                displayZoomControls = false
            }
            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            scrollBarStyle = SCROLLBARS_OUTSIDE_OVERLAY

            overScrollMode = OVER_SCROLL_NEVER
            settings.setSupportZoom(false)

            setLayerType(LAYER_TYPE_HARDWARE, null)

            webViewClient = BannerWebViewClient(this, context)
            // Loads the ad markup once the view is really on screen and keeps viewability updated
            preDrawListener = ViewTreeObserver.OnPreDrawListener { loadScriptIfVisible(this) }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        } catch (e: Throwable) {
            BidService.logError(scriptInjected.get().toString(), e.toString(), "WEBVIEW_INIT_EXCEPTION")
        }
    }

    /**
     * The pre-draw listener is removed first so no load or viewability update runs during
     * teardown. destroy itself runs two seconds later on the main looper.
     */
    fun releaseAd() {
        try{
            if (::preDrawListener.isInitialized) {
                viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            }

            adSession?.finish()
            adSession = null

            // Cancels pending posts of the bridge runnable that the client queued; does nothing
            // when no bridge was created.
            mraidHelper?.handler?.removeCallbacks(mraidHelper!!.runnable)

            Handler(Looper.getMainLooper()).postDelayed({ destroy() }, 2000)

        } catch (e: Throwable) {
            BidService.logError(scriptInjected.get().toString(), e.toString(), "DESTROY_BANNER_EXCEPTION")
        }
    }

    /**
     * While windowVisible is false the requested value is ignored and the state can only fall to
     * false. For example, with viewable true, a hidden window and visible true, one event with
     * false is sent.
     */
    private fun updateViewability(visible: Boolean) {
        if (scriptInjected.get()) {
            if (windowVisible.get()) {
                if (viewable.get() != visible) {
                    viewable.set(visible)
                    mraidBridge.sendEvent("fireMraidViewabilityChangeEvent?isVisibleState=$visible")
                }
            } else {
                if (viewable.get()) {
                    viewable.set(false)
                    mraidBridge.sendEvent("fireMraidViewabilityChangeEvent?isVisibleState=false")
                }
            }
        }
    }

    /**
     * If parsing or startActivity throws, the click trackers are not fired and the error is
     * dropped.
     */
    internal fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(intent)
            TrackingUrlFirer.fire(clickTrackers)
        } catch (_: Throwable) {}
    }

    @JvmName("useListener")
    internal fun setListener(listener: BannerWebViewListener) {
        this.listener = listener
    }

    /** The markup to show; it loads once the view is on screen. */
    fun setAdData(markup: String) {
        adData = markup
    }

    @JvmName("useRedirectLink")
    fun setRedirectLink(link: String) {
        redirectLink = link
    }

    @JvmName("useEventTrackers")
    fun setEventTrackers(trackers: Map<Int, Map<Int, List<String>>>) {
        eventTrackers = trackers
    }

    fun setJsTracker(link:String) { //not functional it is.
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!externalOpenAllowed.get() && event?.action == MotionEvent.ACTION_DOWN) {
            openUrl(redirectLink)
        }
        return super.onTouchEvent(event)
    }

    /**
     * Visible only when both the incoming value and this view's own visibility are VISIBLE.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        val vis = visibility == VISIBLE && this.visibility == VISIBLE
        windowVisible.set(vis)
        updateViewability(vis)
        super.onVisibilityChanged(changedView, visibility)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        val vis = visibility == VISIBLE && this.visibility == VISIBLE
        windowVisible.set(vis)
        updateViewability(vis)
        super.onWindowVisibilityChanged(visibility)
    }

    override fun performClick(): Boolean {
        openUrl(redirectLink)
        return super.performClick()
    }

    /**
     * A null or empty list keeps the previous trackers.
     */
    fun setClickListeners(clickTrackers: MutableList<String>?) {
            if (clickTrackers == null || clickTrackers?.size == 0) {
            }else{
                this.clickTrackers = clickTrackers
            }
    }

    companion object {
        /**
         * Always returns true, so drawing is never cancelled. A view scrolled fully off screen
         * gets false from getGlobalVisibleRect, so it is neither loaded nor marked viewable.
         */
        private fun loadScriptIfVisible(webView: BannerWebView): Boolean {
            val r = Rect()
            val isReallyOnScreen = webView.visibility == VISIBLE &&
                    webView.alpha > 0f &&
                    webView.getGlobalVisibleRect(r) &&
                    r.height() > 0 && r.width() > 0

            // getAndSet flips the flag before loading, so a load that throws below is not retried.
            if (isReallyOnScreen && !webView.scriptInjected.getAndSet(true)) {
                try {
                    webView.adData = webView.adData.replace("mraid.js",
                            "file:///android_asset/mraid.js", false)

                    // The measurement script from assets is injected into the markup before it
                    // loads with a null base URL.
                    webView.loadDataWithBaseURL(
                        null,
                        ScriptInjector.injectScriptContentIntoHtml(webView.resources.assets
                            .open("omsdk-v1_5_2.js").bufferedReader()
                            .use { it.readText() },
                        webView.adData), "text/html", "UTF-8", null)

                } catch (e: Throwable) {
                    BidService.logError(webView.adData, e.toString(), "SET_DATA_EXCEPTION")
                }
            }

            // Runs on every pass, including after loading, so scrolling keeps the page's
            // viewability current.
            webView.updateViewability(isReallyOnScreen)

            return true
        }
    }
}
