/*
 * Turns each WebView callback into a message for the page's view model, in one of three forms.
 * publish sends an event and ignores any answer. publishEvent sends an event whose answer decides
 * an outcome. callMethod asks a question. Map payloads become JSON in the publisher. Answers read
 * here are cast with as?, so a missing or wrongly typed answer falls back to the default written
 * in each method instead of throwing.
 */
package app.webview

import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import app.events.EventPublisher
import org.json.JSONObject

/** Carries a hosted page's events to its view model through [eventPublisher]. */
class SharedInterfaceImpl(val eventPublisher: EventPublisher) : SharedInterface {

    /**
     * The identifier is stored in the publisher, so setting it here sends every later call to
     * another view model.
     */
    var viewModelIdentifier: String
        get() = eventPublisher.viewModelIdentifier
        set(value) {
            eventPublisher.viewModelIdentifier = value
        }

    /**
     * Reads ask the view model through getCurrentUrl, and writes publish setCurrentUrl, so nothing
     * is cached here. The getter returns whatever the script returns.
     */
    override var currentUrl: String
        get() = eventPublisher.getCurrentUrl()
        set(value) = eventPublisher.publish("setCurrentUrl", mapOf("url" to value))

    /**
     * Does the same as addNativeObject.
     */
    fun bindNativeObject(nativeObject: Any) = eventPublisher.addNativeObject(nativeObject)

    override fun invokeJsMethod(methodName: String, data: String?) {
        eventPublisher.callMethod(methodName, data)
    }

    /**
     * Coordinates are sent as Doubles, so 1.5f arrives as 1.5.
     */
    override fun onScrollChanged(x: Float, y: Float) =
        eventPublisher.publish("onScrollChanged", mapOf("x" to x.toDouble(), "y" to y.toDouble()))

    /**
     * The requested resources go as a list, which the JSON map writes as an array. permissionId
     * goes with them so that an answer can name this request.
     */
    override fun onPermissionRequest(request: PermissionRequest, permissionId: Int) = eventPublisher.publish(
        "permissionRequest",
        mapOf("permissionId" to permissionId, "permissions" to request.resources.toList(), "origin" to request.origin.toString())
    )

    /** Whether the view model wants the WebView rebuilt after its renderer died. */
    override fun onRenderProcessGone(): Boolean = eventPublisher.publishEvent("onWebViewCrash", null) as? Boolean ?: true

    /**
     * All three values go as strings, errorCode included.
     */
    override fun onReceivedError(description: String, errorCode: String, url: String) = eventPublisher.publish(
        "onReceivedError", mapOf("description" to description, "errorCode" to errorCode, "url" to url)
    )

    override fun addNativeObject(nativeObject: Any) = eventPublisher.addNativeObject(nativeObject)

    /** The view model may answer {"mimeType": ..., "data": ...} to serve a request itself. */
    override fun interceptRequest(url: String, requestMethod: String?, mainFrame: Boolean): WebResourceResponse? {
        // Any answer that is not a String, null included, returns null. For the answer
        // {"mimeType":"text/html","data":"<p>x</p>"}, the result is a text/html response whose
        // body is those characters, encoded as UTF-8 to match the declared charset.
        val answer = eventPublisher.publishEvent(
            "shouldInterceptRequest", mapOf("url" to url, "method" to requestMethod, "isMainFrame" to mainFrame)
        ) as? String ?: return null
        // A String that is not JSON, or lacks either key, throws JSONException to the caller.
        val json = JSONObject(answer)
        return WebResourceResponse(json.getString("mimeType"), "UTF-8", json.getString("data").byteInputStream())
    }

    /**
     * False unless the view model answers the Boolean true.
     */
    override fun isLoaded(): Boolean = eventPublisher.callMethod("isLoaded", null) as? Boolean ?: false

    override fun navigateTo(url: String) = eventPublisher.publish("navigateTo", mapOf("url" to url))

    /**
     * The whole history list is sent with every update.
     */
    override fun updateNavigationState(
        canGoBack: Boolean, canGoForward: Boolean, progress: Int, title: String?, url: String?, type: String?, history: ArrayList<String>
    ) = eventPublisher.publish(
        "onNavigationStateChanged",
        mapOf("canGoBack" to canGoBack, "canGoForward" to canGoForward, "progress" to progress, "title" to title, "url" to url, "type" to type, "history" to history)
    )

    /**
     * False unless the view model answers the Boolean true.
     */
    override fun hasPendingWork(): Boolean = eventPublisher.callMethod("hasPendingWork", null) as? Boolean ?: false

    override fun clearWebView() = eventPublisher.publish("clearWebView", null)

    override fun openUrl(url: String) = eventPublisher.publish("openUrl", mapOf("url" to url))

    /** Whether the view model lets the page's alert or confirm show. */
    override fun handleJsDialog(isShowing: Boolean, url: String, message: String, jsResult: JsResult): Boolean =
        eventPublisher.publishEvent("javaScriptAlertAttempt", mapOf("url" to url, "message" to message, "showCancel" to isShowing)) as? Boolean ?: false

    /**
     * The accepted MIME types go as a list. The answer is false unless the view model returns
     * true.
     */
    override fun handleFileChooser(fileChooserParams: WebChromeClient.FileChooserParams): Boolean =
        eventPublisher.publishEvent("fileChooserAttempt", mapOf("acceptTypes" to fileChooserParams.acceptTypes.toList())) as? Boolean ?: false

    /**
     * Its keys differ from those of updateNavigationState: canNavigateBack and canNavigateForward,
     * not canGoBack and canGoForward.
     */
    fun onHistoryChanged(
        canGoBack: Boolean, canGoForward: Boolean, currentIndex: Int, currentUrl: String?, currentHost: String?, currentTitle: String?, history: List<String>
    ) = eventPublisher.publish(
        "onHistoryChanged",
        mapOf(
            "canNavigateBack" to canGoBack, "canNavigateForward" to canGoForward, "currentIndex" to currentIndex,
            "currentUrl" to currentUrl, "currentHost" to currentHost, "currentTitle" to currentTitle, "history" to history
        )
    )

    fun onPageStarted(url: String) = eventPublisher.publish("onPageStarted", mapOf("url" to url))

    fun onPageFinished(url: String) = eventPublisher.publish("onPageFinished", mapOf("url" to url))

    /**
     * False unless the view model answers the Boolean true.
     */
    fun shouldLoadAboutBlank(): Boolean = eventPublisher.callMethod("shouldLoadAboutBlank", null) as? Boolean ?: false

    /**
     * The size is sent as Doubles, so 320f arrives as 320.0.
     */
    fun onContainerSizeChanged(width: Float, height: Float) =
        eventPublisher.publish("onContainerSizeChanged", mapOf("width" to width.toDouble(), "height" to height.toDouble()))
}
