/*
 * Forwards WebView chrome events to a WebViewPresenter. JavaScript alerts and confirms, permission
 * requests and file choosers go to the presenter. New windows get a fresh WebView whose
 * PopupWebViewClient reports the target URL to the presenter's URL filter.
 */
package app.webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.scripts.SdkSingleton

/**
 * WebChromeClient that forwards chrome events to the presenter.
 *
 * @param binding the presenter of the hosted WebView
 */
class WebChromeHandler(val binding: WebViewPresenter) : WebChromeClient() {

    init {
        SdkSingleton.controller?.module?.webViewFactory
    }

    override fun getDefaultVideoPoster(): Bitmap? {
        val poster = super.getDefaultVideoPoster()
        // When the platform supplies no poster, a blank 10 by 10 bitmap is returned instead of
        // null.
        return poster ?: Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        with(WebView(view.context)) {
            webViewClient = PopupWebViewClient(this, this@WebChromeHandler)
            (resultMsg.obj as WebView.WebViewTransport).webView = this
            resultMsg.sendToTarget()
            return true
        }
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Returning true tells WebView that the presenter owns the dialog and must confirm or
        // cancel result; the flag is true for alerts and false for confirms.
        binding.handleJsDialog(true, url, message, result)
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        binding.handleJsDialog(false, url, message, result)
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        with(binding) {
            // Each request is stored under the current id before the id is bumped, so a later
            // request never overwrites an earlier pending one.
            pendingPermissionRequests[pendingPermissionId] = request
            sharedInterface.onPermissionRequest(request, pendingPermissionId)
            pendingPermissionId++
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        @Suppress("UNCHECKED_CAST")
        return binding.onShowFileChooser(webView, filePathCallback as ValueCallback<Array<Uri?>?>, fileChooserParams)
    }
}
