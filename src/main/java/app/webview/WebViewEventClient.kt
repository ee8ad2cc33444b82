/*
 * Relays a WebView's page, error, request and navigation callbacks to a WebViewPresenter. Each
 * page start and finish also pushes a snapshot of the back-forward history to the presenter's
 * shared interface. Navigation attempts are decided by the presenter's URL filter, whose answer
 * makes this client let the load proceed, load a redirect target through the host, or cancel the
 * load.
 */
package app.webview

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import imagecache.NavigationRedirectedEvent
import imagecache.UrlAllow
import imagecache.UrlBlock
import imagecache.UrlOpenExternal
import com.draratix.android.sdk.utility.DraraTixLog
import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint
import java.net.MalformedURLException
import java.net.URL

/**
 * WebViewClient that forwards page, error, history and navigation events to the presenter.
 */
class WebViewEventClient(
    val binding: WebViewPresenter
) : WebViewClient() {

    override fun onReceivedError(
        webView: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        // The older callback gives an int code and the failing page URL; the code is sent as a
        // string to match the newer overload.
        binding.onReceivedError(
            description = description,
            errorCode = errorCode.toString(),
            url = failingUrl
        )
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // The request URL is reported, so subresource errors name the resource that failed
        // rather than the page.
        binding.onReceivedError(
            description = error.description.toString(),
            errorCode = error.errorCode.toString(),
            url = request.url.toString()
        )
    }

    /**
     * Reports the webpage navigation history to the presenter.
     */
    fun reportHistory(view: WebView) {
        val webBackForwardList = view.copyBackForwardList()
        val list = mutableListOf<String>()

        // Entries are collected from index 0 up to size - 1, oldest first, so the currentIndex
        // sent below points into this list.
        for (i in 0 until webBackForwardList.size) {
            list.add(webBackForwardList.getItemAtIndex(i).url)
        }

        val domainName = try {
            URL(view.url).host
        } catch (e: MalformedURLException) {
            // Fall back to the full URL when it cannot be parsed
            view.url
        }

        binding.sharedInterface.onHistoryChanged(
            view.canGoBack(),
            view.canGoForward(),
            webBackForwardList.currentIndex,
            webBackForwardList.currentItem?.url,
            domainName,
            view.title,
            list
        )
    }

    override fun onPageFinished(view: WebView, url: String) {
        binding.sharedInterface.onPageFinished(url)
        // History is reported at both start and finish, so the presenter sees the back and forward
        // state as a load begins and again once it completes.
        reportHistory(view)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        WebViewClientBytecodeEntrypoint.onPageStarted(url)
        binding.sharedInterface.onPageStarted(url)
        reportHistory(view)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        DraraTixLog.d("DraraTixWebViewClientAdapter", "onRenderProcessGone for ${view?.hashCode()}")
        binding.onRenderProcessGone()
        // Returning true tells WebView the loss is handled, so the app process is not killed;
        // recovery is left to the presenter.
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // WebView calls this off the main thread; a null result from the presenter lets WebView
        // fetch the resource itself.
        return binding.sharedInterface.interceptRequest(
            request.url.toString(),
            request.url.scheme,
            request.isForMainFrame
        )
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val requestUrl = request.url.toString()

        return when (val event = binding.urlFilter.onUrlNavigationAttempt(request.isForMainFrame, requestUrl)) {
            is NavigationRedirectedEvent -> {
                // The redirect target is loaded through the host with the user agent left
                // unchanged, and the original load is cancelled; once the host is cleared, the
                // load is only cancelled.
                binding.host?.loadUrl(event.url, null)
                true
            }
            UrlAllow -> {
                false // Lets the WebView load the URL.
            }
            UrlOpenExternal,
            UrlBlock -> {
                true // Cancels the load in this WebView.
            }
        }
    }
}
