/*
 * Handles navigation inside the ad WebView. When a main-frame load fails, it sends an error report
 * to AdBridge. Links whose URL contains a tracking keyword load in place, and any other link is
 * reported through notifyUrl and opened in an external activity. Page-start events are forwarded
 * to the Embrace instrumentation hook.
 */
package ad.tag

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint

class AdWebViewClient(
    private val context: Context,
    private val callbackHandler: AdBridge
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        WebViewClientBytecodeEntrypoint.onPageStarted(url)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Failures of subresources such as images or scripts are ignored, so one broken asset does
        // not report the whole ad as failed.
        if (request?.isForMainFrame == true) {
            callbackHandler.reportError("webview-error: $error")
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or URL returns false, which leaves loading to the WebView's default
        // handling.
        val url = request?.url?.toString() ?: return false

        // Tracking requests stay inside the WebView; other links open externally.
        if (isTrackingUrl(url)) {
            return false
        }

        return openUrl(url)
    }

    private fun openUrl(url: String): Boolean {
        return try {
            callbackHandler.notifyUrl(url)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
            // True cancels the WebView's own load because the link went external; false after a
            // launch failure lets the WebView load the URL itself.
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun isTrackingUrl(url: String): Boolean {
        val trackingPatterns = listOf("beacon", "tracking", "pixel", "impression")
        return trackingPatterns.any { pattern -> url.contains(pattern, ignoreCase = true) }
    }
}
