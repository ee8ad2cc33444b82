/*
 * Intercepts the first navigation in a popup WebView opened by WebChromeHandler and hands its URL
 * to the presenter's URL filter instead of loading it.
 */
package app.webview

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.draratix.android.sdk.utility.DraraTixLog
import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint

/**
 * WebViewClient for handling popup windows.
 */
class PopupWebViewClient(
    val view: WebView,
    val chromeHandler: WebChromeHandler
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        WebViewClientBytecodeEntrypoint.onPageStarted(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Swapping in a plain client first means later navigations in this popup are no longer
        // reported.
        this@PopupWebViewClient.view.webViewClient = WebViewClient()
        val presenter = chromeHandler.binding
        DraraTixLog.d("DraraTixWebViewPresenter", "onCreateWindow $url")
        presenter.urlFilter.onWindowOpenAttempt(url)
        return true
    }
}
