package app.webview

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import app.preload.PreloadController
import com.draratix.android.R

/**
 * Creates the WebViews hosted by [WebViewHost], and the hosts of the view models, preloaded or new.
 */
class WebViewFactory(private val context: Context, private val preloadController: PreloadController) {

    /** The host that [preloadController] preloaded for the view model, else a new one bound to it. */
    fun createWebViewHost(viewModelIdentifier: String): WebViewHost =
        preloadController.takeInstance(viewModelIdentifier)
            ?: WebViewHost(context).apply { bindViewModel(viewModelIdentifier, null) }

    companion object {
    /**
     * Create a basic WebView.
     */
    fun createWebView(context: Context): WebView {
        val webView = WebView(context).apply {
            id = R.id.Q
            // Allows some insecure subresources on secure pages instead of blocking all of them.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Applies only to this WebView, not to others created elsewhere.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        return webView
    }
    }
}
