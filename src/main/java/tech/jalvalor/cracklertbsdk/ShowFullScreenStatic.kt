/*
 * Shows a static full-screen ad in a WebView that fills its own activity. onCreate first schedules
 * a 3-second render check, then reads the markup and orientation from the intent, inflates the
 * layout and calls loadAdContent. loadAdContent sets up the WebView, puts the markup into a
 * bundled HTML template and loads it. The page calls back through the "android" JavaScript bridge,
 * and enableCloseActivity shows the close button. Pause, resume and focus changes keep isPaused in
 * step with the page's countdownPaused variable, and errors and dismissal go to the shared
 * companion listener.
 */
package tech.jalvalor.cracklertbsdk

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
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
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import fullscreen.AdWebViewClient
import state.AdLoadState
import webview.WebViewController
import fullscreen.StaticAdListener

class ShowFullScreenStatic : AppCompatActivity() {

    companion object {

        /**
         * This lives in the companion, so it is shared by every instance, and the listener set
         * last receives the events of whichever activity is showing.
         */
        var errorListener: StaticAdListener? = null

        // Closes the activity if the ad has not rendered within the delay
        private fun checkRenderTimeout(
            staticActivity: ShowFullScreenStatic
        ) = staticActivity.apply {
            // No error is reported when the render flag is already set or the activity is already
            // closing.
            if (!isRendered.get() && !isFinishing) {
                // Reports code 901 (800 + 101).
                errorListener?.onError(
                    800 + 101, "STATIC_SLOW_ACTIVITY_RENDER_ERR"
                )
                finish()
            }
        }
    }

    internal var webView: WebView? = null
    internal var webViewHelper: WebViewController? = null
    internal var adMarkup = ""
    internal var adSession: AdSession? = null
    internal var adEvents: AdEvents? = null
    /**
     * Records whether the page countdown is paused, so the lifecycle and focus callbacks don't
     * pause or resume it twice.
     */
    internal val isPaused = AtomicBoolean(false)
    internal val isRendered = AtomicBoolean(false)
    internal val loadState = AdLoadState.LOADING
    /**
     * Runs on the main looper and only holds the render timeout; onDestroy clears it so the check
     * can't run after teardown.
     */
    private val renderTimeoutHandler = Handler(Looper.getMainLooper())

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        // Any failure is swallowed, so the ad still shows, only with the system bars visible.
        try {
            // API 30 and later use WindowInsetsController, and older versions fall back to the
            // deprecated systemUiVisibility flags; in both cases a swipe shows the bars for a
            // moment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        } catch (ignored: Throwable) {
        }
    }

    private fun loadAdContent() = try {
        // Inside with, this is the nullable settings object, which is why each setter uses ?.; if
        // webView is null every step is a no-op.
        with(webView?.settings) {
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Exposes this activity's @JavascriptInterface methods to the page as window.android,
            // and this is how the page reaches enableCloseActivity.
            webView?.addJavascriptInterface(this@ShowFullScreenStatic, "android")
            this?.cacheMode = WebSettings.LOAD_DEFAULT
            this?.javaScriptEnabled = true
            this?.mediaPlaybackRequiresUserGesture = false
            this?.setSupportZoom(false)
            this?.builtInZoomControls = false
            this?.displayZoomControls = false
            this?.domStorageEnabled = true
            this?.loadsImagesAutomatically = true
            this?.setSupportMultipleWindows(false)
            this?.loadWithOverviewMode = true
            this?.useWideViewPort = true
            this?.javaScriptCanOpenWindowsAutomatically = true
            this?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            this?.allowFileAccess = false
            this?.allowContentAccess = false
        }
        webView?.setBackgroundColor(Color.BLACK)
        webView?.webChromeClient = WebChromeClient()
        webView?.webViewClient = AdWebViewClient(this)
        // The ENTER_IMG_SRC placeholder becomes adMarkup, and the bare mraid.js reference is
        // pointed at the bundled asset copy; ignoreCase = false makes both matches case-sensitive.
        assets.open("video_ad_static.html").bufferedReader().use { it.readText() }
            .replace("ENTER_IMG_SRC", adMarkup, false)
            .replace("mraid.js", "file:///android_asset/mraid.js", false).apply {
                webView?.loadDataWithBaseURL("file:///android_asset/", this, "text/html", "UTF-8", null)
            }
    } catch (throwable: Throwable) {
        // Any failure while setting up or loading, such as a missing asset, reports code 1003 with
        // the message and stack trace and then closes the activity.
        errorListener?.onError(
            800 + 203, "${throwable.message}\n${
                throwable.stackTrace.joinToString("\n")
            }"
        )
        finish()
    }

    @JavascriptInterface
    fun enableCloseActivity() {
        // findViewById may return null, and then the safe calls below do nothing.
        val closeButton = findViewById<ImageView>(R.id.close_button)
        // Called by the ad page when its countdown ends: the close button shows, and closes the ad.
        CoroutineScope(Dispatchers.Main).launch {
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener {
                errorListener?.onAdDismissed()
                finish()
            }
        }
    }

    /**
     * The back press is swallowed, so only the close button can end the ad.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() { }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) = try {
        super.onCreate(savedInstanceState)
        // The timeout is posted before any other step, so it also covers a slow intent read,
        // layout or page load.
        renderTimeoutHandler.postDelayed({
            checkRenderTimeout(this@ShowFullScreenStatic)
        }, 3000)
        // A missing extra becomes an empty string, and the template is still loaded with it.
        adMarkup = intent.getStringExtra("ad_markup").orEmpty()
        requestedOrientation =
            when (intent.getIntExtra("ORIENTATION", 0)) {
                2 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        setContentView(R.layout.activity_show_full_screen_static)
        hideSystemBars()
        webView = findViewById(R.id.web_view)
        webViewHelper = webView?.let { WebViewController(it) }
        loadAdContent()
        // Gives the try branch the type Unit to match the catch branch.
        Unit
    } catch (throwable: Throwable) {
        // Reports code 900 when setup itself throws.
        errorListener?.onError(
            900, "${throwable.message}\n${
                throwable.stackTrace.joinToString("\n")
            }"
        )
        finish()
    }

    override fun onDestroy() {
        // The null token removes every pending callback, including the render check.
        renderTimeoutHandler.removeCallbacksAndMessages(null)
        // The ad session is finished on the Main dispatcher, and any error is swallowed.
        CoroutineScope(Dispatchers.Main).launch {
            runCatching { adSession?.finish() }
        }
        try {
            val parent: ViewGroup? = webView?.parent as? ViewGroup
            // The WebView is detached from its parent before it is stopped and destroyed.
            parent?.removeView(webView)
            webView?.stopLoading()
            webView?.onPause()
            webView?.clearHistory()
            webView?.clearCache(true)
            webView?.removeAllViews()
            webView?.destroy()
            super.onDestroy()
        } catch (ignored: Throwable) {
        }
    }

    override fun onPause() {
        try {
            isPaused.set(true)
            // Tells the page to pause its countdown before the WebView itself pauses.
            webView?.evaluateJavascript("countdownPaused = true;",null)
            super.onPause()
            webView?.onPause()
        } catch (ignored: Throwable) {
        }
    }

    override fun onResume() {
        try {
            isPaused.set(false)
            webView?.evaluateJavascript("countdownPaused = false;",null)
            super.onResume()
            webView?.onResume()
        } catch (ignored: Throwable) {
        }
    }

    @SuppressLint("GestureBackNavigation")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus, for example to a dialog or the notification shade, pauses the countdown
        // even while the activity stays resumed; the isPaused checks stop a second pause or
        // resume.
        if (!hasFocus) {
            if (!isPaused.get()) {
                isPaused.set(true)
                webView?.evaluateJavascript("countdownPaused = true;",null)
                webView?.onPause()
            }
        } else {
            if (isPaused.get()) {
                isPaused.set(false)
                webView?.evaluateJavascript("countdownPaused = false;",null)
                webView?.onResume()
            }
        }
        // The bars are hidden again after each focus change, because they can reappear.
        hideSystemBars()
    }
}
