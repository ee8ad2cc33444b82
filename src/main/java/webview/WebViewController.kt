package webview

import android.webkit.WebView

/**
 * Tells the creative in [webView] of MRAID events. An event is a name with optional parameters,
 * "fireMraidStateChangeEvent?newAdState=default"; mraid.js turns it into the creative's events.
 */
class WebViewController(private val webView: WebView) {
    fun sendEvent(event: String) {
        val name = event.substringBefore("?")
        val params = event.substringAfter("?", "").replace("\\", "\\\\").replace("'", "\\'")
        webView.post { runCatching { webView.evaluateJavascript("window.mraidBridge && mraidBridge.$name('$params')", null) } }
    }

    fun execute(event: String) = sendEvent(event)
    fun evaluate(event: String) = sendEvent(event)
}
