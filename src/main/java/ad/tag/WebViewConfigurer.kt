/*
 * Prepares a WebView to run ad script. It enables JavaScript, DOM storage and cookies, including
 * third-party cookies. It exposes the AdBridge to page script as AndroidAdInterface through a
 * JsAdBridge wrapper. It also installs view and chrome clients that share that same bridge.
 * configure applies the settings first, then cookies, the script interface and the clients.
 */
package ad.tag

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

internal class WebViewConfigurer(
    private val context: Context,
    private val callbackHandler: AdBridge,
) {
    fun configure(webView: WebView) {
        configureSettings(webView)
        enableCookies(webView)
        addJsInterface(webView)
        setViewClient(webView)
        setChromeClient(webView)
    }

    private fun enableCookies(view: WebView) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(view, true)
        }
    }

    private fun addJsInterface(view: WebView) {
        view.addJavascriptInterface(JsAdBridge(callbackHandler), "AndroidAdInterface")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureSettings(view: WebView) {
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Compatibility mode lets a secure page load some insecure subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            databaseEnabled = true
            // With multiple windows supported, window-open requests from script go to the chrome
            // client set in setChromeClient instead of replacing the current page.
            setJavaScriptCanOpenWindowsAutomatically(true)
            setSupportMultipleWindows(true)
        }
    }

    private fun setChromeClient(view: WebView) {
        view.webChromeClient = AdChromeClient(context, callbackHandler)
    }

    private fun setViewClient(view: WebView) {
        view.webViewClient = AdWebViewClient(context, callbackHandler)
    }
}
