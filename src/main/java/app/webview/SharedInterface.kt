/*
 * Declares the WebView's side of its link to a view model. Some members report what the WebView
 * saw, such as scrolls, errors, navigation and permission requests. Others ask a question whose
 * answer decides what the WebView does next, such as intercepting a request, showing a dialog or a
 * file chooser, or rebuilding after a renderer crash. SharedInterfaceImpl carries each one through
 * an EventPublisher.
 */
package app.webview

import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse

/** What a hosted page's WebView tells its view model, and asks it. */
interface SharedInterface : JsMessageSender {
    var currentUrl: String
    fun onScrollChanged(x: Float, y: Float)
    fun onPermissionRequest(request: PermissionRequest, permissionId: Int)
    fun onRenderProcessGone(): Boolean
    fun onReceivedError(description: String, errorCode: String, url: String)
    fun addNativeObject(nativeObject: Any)
    /**
     * Returns a response to serve in place of the request, or null when the view model offers
     * none.
     */
    fun interceptRequest(url: String, requestMethod: String?, mainFrame: Boolean): WebResourceResponse?
    fun isLoaded(): Boolean
    fun navigateTo(url: String)
    fun updateNavigationState(canGoBack: Boolean, canGoForward: Boolean, progress: Int, title: String?, url: String?, type: String?, history: ArrayList<String>)
    fun hasPendingWork(): Boolean
    fun clearWebView()
    fun openUrl(url: String)
    fun handleJsDialog(isShowing: Boolean, url: String, message: String, jsResult: JsResult): Boolean
    fun handleFileChooser(fileChooserParams: WebChromeClient.FileChooserParams): Boolean
}
