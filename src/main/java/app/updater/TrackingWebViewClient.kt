package app.updater

import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Lets the tracking page follow its http(s) redirects inside the off-screen WebView, and opens
 * nothing else (store or app links end the tracking there).
 */
internal class TrackingWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return !URLUtil.isNetworkUrl(request.url.toString())
    }

    override fun onPageFinished(view: WebView, url: String?) {
        "MMP tracking page loaded: $url".logDebug()
    }
}
