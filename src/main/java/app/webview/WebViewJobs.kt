/*
 * Each request a view model makes of its WebView becomes a small job object that holds just the
 * request's arguments. process switches to the main thread and reads the presenter's host at that
 * moment. It runs the job only when a host is attached, so requests that arrive after the view is
 * gone do nothing. Subclasses supply only run.
 */
package app.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A view model's request to its WebView, run on the main thread; dropped when the host is gone. */
abstract class WebViewJob(private val presenter: WebViewPresenter) {
    /**
     * The host is read when the job runs, not when it is built, so it reflects the presenter's
     * current state.
     */
    suspend fun process() = withContext(Dispatchers.Main) { presenter.host?.let { run(it) } }

    protected abstract fun run(host: WebViewHost)
}

class SetAdHtmlJob(presenter: WebViewPresenter, private val html: String) : WebViewJob(presenter) {
    override fun run(host: WebViewHost) {
        // The JS interfaces are attached before the load starts.
        host.attachJsInterfaces()
        // With a null base URL, the WebView gives the page the about:blank origin.
        host.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}

class SetUrlJob(presenter: WebViewPresenter, private val url: String) : WebViewJob(presenter) {
    override fun run(host: WebViewHost) = host.loadUrl(url, null)
}

class PostUrlJob(presenter: WebViewPresenter, private val url: String, private val postParams: String) : WebViewJob(presenter) {
    /**
     * The form body is the params string encoded as UTF-8 bytes.
     */
    override fun run(host: WebViewHost) = host.webView.postUrl(url, postParams.toByteArray())
}

/** Posts to the offer catalogue: data is {"url": ..., "postParams": ...}. */
class SetCatalogFramePostJob(presenter: WebViewPresenter, private val data: String) : WebViewJob(presenter) {
    override fun run(host: WebViewHost) {
        // A data string without "url" or "postParams" throws JSONException.
        val json = JSONObject(data)
        host.webView.postUrl(json.getString("url"), json.getString("postParams").toByteArray())
    }
}

class RunScriptJob(presenter: WebViewPresenter, private val script: String) : WebViewJob(presenter) {
    override fun run(host: WebViewHost) = host.evaluateJavascript(script)
}

/** Hands the page the picture the user took (`mraid.imageCaptured(url)`). */
class ImageCaptureJob(presenter: WebViewPresenter, private val url: String) : WebViewJob(presenter) {
    /**
     * JSONObject.quote turns the URL into a JS string literal, so a"b becomes "a\"b". The guard
     * skips pages that lack mraid.imageCaptured.
     */
    override fun run(host: WebViewHost) =
        host.evaluateJavascript("if (window.mraid && mraid.imageCaptured) { mraid.imageCaptured(${JSONObject.quote(url)}); }")
}

class NavigateBackJob(presenter: WebViewPresenter) : WebViewJob(presenter) {
    override fun run(host: WebViewHost) {
        // Moves only when history allows it, so a request at the first entry does nothing.
        if (host.webView.canGoBack()) host.webView.goBack()
    }
}

class NavigateForwardJob(presenter: WebViewPresenter) : WebViewJob(presenter) {
    override fun run(host: WebViewHost) {
        // Moves only when forward history exists; otherwise the request does nothing.
        if (host.webView.canGoForward()) host.webView.goForward()
    }
}

class PauseJsExecutionJob(presenter: WebViewPresenter) : WebViewJob(presenter) {
    override fun run(host: WebViewHost) = host.pause()
}

class ResumeJsExecutionJob(presenter: WebViewPresenter) : WebViewJob(presenter) {
    override fun run(host: WebViewHost) = host.resume()
}

class RemoveJsInterfaceJob(presenter: WebViewPresenter) : WebViewJob(presenter) {
    override fun run(host: WebViewHost) = host.removeJsInterfaces()
}
