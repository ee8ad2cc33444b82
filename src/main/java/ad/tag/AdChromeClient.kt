/*
 * Sends an ad page's new-window requests to an external activity instead of opening them in the
 * app. If the last hit element yields a URL, openUrl reports it to AdBridge.notifyUrl and starts
 * an ACTION_VIEW intent. Otherwise handleNewWindow gives the request a temporary WebView, whose
 * first navigation is reported and launched the same way before that view is destroyed. In both
 * paths a failure to launch is swallowed.
 */
package ad.tag

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint

class AdChromeClient(
    private val context: Context,
    private val callbackHandler: AdBridge
) : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // The hit test's extra holds the URL of the link or image last touched; when it is null,
        // the request falls through to the temporary-window path.
        val url = view?.hitTestResult?.extra
        if (url != null) {
            // openUrl returns false, which tells the WebView that no window was created because
            // the URL has already gone to an external app.
            return openUrl(url)
        }
        return handleNewWindow(resultMsg)
    }

    private fun openUrl(url: String): Boolean {
        return try {
            callbackHandler.notifyUrl(url)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK is required when an activity is started from a Context that may not be
                // an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            false
        } catch (_: Throwable) {
            false
        }
    }

    // Hands a throwaway WebView to the new window and opens its first navigation externally.
    private fun handleNewWindow(resultMsg: Message?): Boolean {
        val tempWebView = WebView(context).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    WebViewClientBytecodeEntrypoint.onPageStarted(url)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url?.toString() ?: return false
                    return try {
                        callbackHandler.notifyUrl(url)
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        this@AdChromeClient.context.startActivity(intent)
                        // destroy() resolves to the temporary WebView from the enclosing apply
                        // scope, since WebViewClient has no such method; returning true stops that
                        // view from loading the URL.
                        destroy()
                        true
                    } catch (_: Throwable) {
                        destroy()
                        true
                    }
                }
            }
        }

        // The view must be set on the transport before sendToTarget delivers it to the page as the
        // new window; returning true reports that a window was created.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.webView = tempWebView
        resultMsg?.sendToTarget()
        return true
    }
}
