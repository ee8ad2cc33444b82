/*
 * Coordinates one hosted WebView with a shared event publisher. In init it registers itself and
 * pulls the initial configuration, and JSON updates are parsed into a WebViewConfigUpdate and then
 * copied into a WebViewConfiguration on the host. Most interface calls are forwarded to one of
 * three helpers built on the same publisher: sharedInterface, urlFilter for navigation decisions,
 * and lifecycleHandler for events. Navigation, script and content work is wrapped in job objects
 * launched as coroutines on the supplied scope. The presenter itself keeps the pending file
 * chooser callback and permission requests, and rebuilds the WebView after a render process crash.
 */
package app.webview

import app.jsengine.JsEngine
import app.lifecycle.LifeCycleInterface
import app.lifecycle.LifeCycleHandler
import app.viewmodel.ViewModelEventListener
import app.viewmodel.ViewModelRemoveCommand
import imagecache.DefaultUrlFilter
import imagecache.HyprEvent
import imagecache.NavigationRedirectedEvent
import imagecache.UrlFilter
import android.net.Uri
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.DownloadListener
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/**
 * host is a mutable, nullable var, and every use goes through a safe call or a local copy. While
 * no host is attached, view work is skipped.
 */
class WebViewPresenter(
    var host: WebViewHost?,
    viewModelIdentifier: String,
    jsEngine: JsEngine,
    val scope: CoroutineScope,
    eventPublisher: ViewModelRemoveCommand
) : LifeCycleInterface,
    ViewModelEventListener,
    DownloadListener,
    JsMessageSender,
    SharedInterface,
    UrlFilter,
    CoroutineScope,
    ManagedScope {

    /**
     * All three helpers receive the same eventPublisher, and urlFilter and lifecycleHandler also
     * share the constructor's scope.
     */
    val urlFilter: UrlFilter = DefaultUrlFilter(eventPublisher, scope)
    val lifecycleHandler: LifeCycleInterface = LifeCycleHandler(eventPublisher, scope)
    val sharedInterface = SharedInterfaceImpl(eventPublisher)

    /**
     * Callback of the file chooser that is currently open. onShowFileChooser completes any earlier
     * one with null before replacing it.
     */
    var fileChooserCallback: ValueCallback<Array<Uri?>?>? = null
    /**
     * Maps a permission id to the request still waiting for an answer. permissionResponse removes
     * the entry by id when it answers.
     */
    val pendingPermissionRequests: MutableMap<Int, PermissionRequest>
    var pendingPermissionId: Int = 0

    init {
        eventPublisher.addNativeObject(this)
        // Apply the initial web view configuration
        val config = sharedInterface.eventPublisher
            .callMethod("getWebViewConfigurationString", null) as String
        // The callMethod result is cast with as String, so a null or non-string result throws and
        // construction fails. If host is still null here, the parsed settings are dropped and are
        // not kept for a host attached later.
        updateWebViewConfiguration(config)
        pendingPermissionRequests = mutableMapOf()
    }

    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        DraraTixLog.d("DraraTixWebViewPresenter", "onDownloadStart $url with type $mimetype")

        // A load happens only for a NavigationRedirectedEvent from the URL filter. It loads the
        // event's URL rather than the download URL and passes null as the second argument. Any
        // other result does nothing here.
        val navEvent = shouldRedirectURL(url, mimetype)
        if (navEvent is NavigationRedirectedEvent) {
            host?.loadUrl(navEvent.url, null)
        }
    }

    /**
     * Expects JSON such as {permissionId: 3, permissions: [{permission: "a", granted: true},
     * {permission: "b", granted: false}]}, which grants only ["a"] to request 3. Parsing runs
     * outside the try, so a missing key or malformed JSON throws JSONException to the caller
     * before any request is touched.
     */
    override fun permissionResponse(data: String) {
        val response = JSONObject(data)
        val permissionId = response.getInt("permissionId")
        val permissions = response.getJSONArray("permissions")
        val permissionEvents = mutableMapOf<String, Boolean>()
        // Keys are permission strings, so a repeated permission keeps the granted flag of its last
        // occurrence.
        for (i in 0 until permissions.length()) {
            val permissionJson = permissions.getJSONObject(i)
            val permissionStr = permissionJson.getString("permission")
            permissionEvents[permissionStr] = permissionJson.getBoolean("granted")
        }

        // The entry is removed before answering, so a second response with the same id finds null
        // and does nothing. An unknown id is also a no-op.
        val request = pendingPermissionRequests.remove(permissionId)
        try {
            val grantedPermissions = permissionEvents.filter { it.value }
            val permissionRequest = grantedPermissions.map { it.key }.toTypedArray()
            when {
                // An empty permission list, or one where every flag is false, leads to deny rather
                // than grant with an empty array.
                permissionRequest.isNotEmpty() -> request?.grant(permissionRequest)
                else -> request?.deny()
            }
        } catch (err: Exception) {
            DraraTixLog.e(TAG, "Exception while adjusting permissions: ${err.localizedMessage}")
        } catch (err: Error) {
            DraraTixLog.e(TAG, "Error while adjusting permissions: ${err.localizedMessage}")
        }
    }

    /**
     * A missing key or a value of the wrong type makes the JSONObject getters throw. The catch
     * turns that into null, so nothing is applied and the host keeps its previous config.
     */
    override fun updateWebViewConfiguration(data: String) {
        val configEvent = try {
            val event = JSONObject(data)
            // Values are passed by position, so their order must match the WebViewConfigUpdate
            // parameters. backgroundColor is plain string concatenation: for example, alpha "80"
            // and backgroundColor "FF0000" give "80FF0000".
            WebViewConfigUpdate(
                event.getBoolean("isWebViewScrollable"),
                event.getBoolean("isWebViewScrollBounceEnabled"),
                event.getBoolean("allowsPinchGesture"),
                event.getBoolean("allowsLinkPreview"),
                event.getBoolean("javaScriptEnabled"),
                event.getBoolean("domStorageEnabled"),
                event.getBoolean("loadWithOverviewMode"),
                event.getBoolean("useWideViewPort"),
                event.getBoolean("displayZoomControls"),
                event.getBoolean("builtInZoomControls"),
                event.getBoolean("supportsMultipleWindows"),
                event.getString("alpha") + event.getString("backgroundColor"),
                event.getString("customUserAgent"),
                event.getBoolean("playbackRequiresUserAction")
            )
        } catch (err: Exception) {
            DraraTixLog.e("createWebViewConfigEvent", "Exception parsing config ${err.localizedMessage}")
            null
        }

        if (configEvent != null) {
            // The local copy gives one stable non-null reference for both the assignment and
            // applyConfig, even though host is a var.
            val localHost = host
            if (localHost != null) {
                localHost.config = WebViewConfiguration(
                    configEvent.scrollable,
                    configEvent.bounceEnable,
                    configEvent.allowPinchGesture,
                    configEvent.linkPreview,
                    configEvent.javascriptEnabled,
                    configEvent.domStorageEnabled,
                    configEvent.loadWithOverviewMode,
                    configEvent.useWideViewPort,
                    configEvent.displayZoomControls,
                    configEvent.builtInZoomControls,
                    configEvent.supportMultiWindow,
                    configEvent.backgroundColor,
                    configEvent.customUserAgent,
                    configEvent.playbackRequiresUserAction)

                // The new config must be assigned before applyConfig runs. When host is null, a
                // successfully parsed update is discarded without any log.
                localHost.applyConfig()
                return
            }
        } else {
            DraraTixLog.d("DraraTixWebViewPresenter", "Error parsing webview configuration update event")
        }
    }

    override fun onScrollChanged(x: Float, y: Float) {
        sharedInterface.onScrollChanged(x,y)
    }

    override fun onPermissionRequest(request: PermissionRequest, permissionId: Int) {
        sharedInterface.onPermissionRequest(request, permissionId)
    }

    /**
     * The result comes from sharedInterface.onRenderProcessGone and is returned unchanged. The
     * WebView is rebuilt only when that result is true.
     */
    override fun onRenderProcessGone(): Boolean {
        DraraTixLog.e(TAG, "onRenderProcessGone - The webview has reported a crash")
        val hasCrashed = sharedInterface.onRenderProcessGone()

        host?.let { host ->
            DraraTixLog.d("DraraTixWebView", "Removing webview {${host.webView.hashCode()}")
            // Child views are removed whenever a host exists, so when hasCrashed is false the host
            // is left with no child view.
            host.removeAllViews()

            if (hasCrashed) {
                // The context is read before destroy, so the replacement WebView is created with
                // the same context as the old one.
                val context = host.context
                host.webView.destroy()
                host.webView = WebViewFactory.createWebView(context)
                // Config is applied to the new WebView before its clients are attached and before
                // it is added to the layout.
                host.applyConfig()

                // Clients are reattached only when a binding exists. The same binding backs the
                // web view client, the chrome client and the download listener.
                host.binding?.also { binding ->
                    host
                        .webView
                        .also {
                            it.webViewClient = WebViewEventClient(binding)
                            it.webChromeClient = WebChromeHandler(binding)
                            it.setDownloadListener(binding)
                        }
                }

                host.webView.also {
                    // The new WebView fills the host in both directions before it is added as the
                    // only child.
                    it.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    host.addView(it)
                }
            }
        }
        return hasCrashed
    }

    override fun onReceivedError(description: String, errorCode: String, url: String) {
        sharedInterface.onReceivedError(description, errorCode, url)
    }

    fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri?>?>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        DraraTixLog.d("DraraTixWebViewPresenter", "onShowFileChooser")

        // Release the previous file chooser callback before replacing it
        fileChooserCallback?.onReceiveValue(null)

        // The new callback is stored for later delivery, and the Boolean from handleFileChooser is
        // what the caller receives.
        fileChooserCallback = filePathCallback

        return handleFileChooser(fileChooserParams)
    }

    override fun addNativeObject(nativeObject: Any) {
        sharedInterface.addNativeObject(nativeObject)
    }

    override fun interceptRequest(url: String, requestMethod: String?, mainFrame: Boolean): WebResourceResponse? {
        return sharedInterface.interceptRequest(url, requestMethod, mainFrame)
    }

    /**
     * Navigation, redirect and window-open decisions go to urlFilter, while most other calls go to
     * sharedInterface.
     */
    override fun onUrlNavigationAttempt(isShouldOverride: Boolean, url: String): HyprEvent {
        return urlFilter.onUrlNavigationAttempt(isShouldOverride, url)
    }

    override fun shouldRedirectURL(url: String, mimeType: String): HyprEvent {
        return urlFilter.shouldRedirectURL(url, mimeType)
    }

    override fun isLoaded(): Boolean {
        return sharedInterface.isLoaded()
    }

    override fun navigateTo(url: String) {
        sharedInterface.navigateTo(url)
    }

    override var currentUrl: String
        get() = sharedInterface.currentUrl
        set(value) {
            sharedInterface.currentUrl = value
        }

    override fun updateNavigationState(canGoBack: Boolean, canGoForward: Boolean, progress: Int, title: String?, url: String?, type: String?, history: ArrayList<String>) {
        sharedInterface.updateNavigationState(canGoBack, canGoForward, progress, title, url, type, history)
    }

    override fun hasPendingWork(): Boolean {
        return sharedInterface.hasPendingWork()
    }

    override fun onWindowOpenAttempt(url: String): String? {
        return urlFilter.onWindowOpenAttempt(url)
    }

    override fun addJavascriptInterface() {
        // launch uses this presenter's coroutineContext, which is the supplied scope's context.
        // Each job therefore runs in that scope and is cancelled with it, and this method returns
        // before the job finishes.
        launch { AttachInterfacesJob(this@WebViewPresenter).run() }
    }

    override fun removeJavascriptInterface() {
        launch { RemoveJsInterfaceJob(this@WebViewPresenter).process() }
    }

    override fun clearWebView() {
        sharedInterface.clearWebView()
    }

    override fun dispatchEvent(event: String) {
        // dispatchEvent is the only call routed to lifecycleHandler.
        lifecycleHandler.dispatchEvent(event)
    }

    override fun pauseJSExecution() {
        launch { PauseJsExecutionJob(this@WebViewPresenter).process() }
    }

    override fun resumeJSExecution() {
        launch { ResumeJsExecutionJob(this@WebViewPresenter).process() }
    }

    override fun navigateBack() {
        launch { NavigateBackJob(this@WebViewPresenter).process() }
    }

    override fun navigateForward() {
        launch { NavigateForwardJob(this@WebViewPresenter).process() }
    }

    override fun openUrl(url: String) {
        sharedInterface.openUrl(url)
    }

    override fun handleJsDialog(isShowing: Boolean, url: String, message: String, jsResult: JsResult): Boolean {
        val result = sharedInterface.handleJsDialog(isShowing, url, message, jsResult)
        // When sharedInterface accepts the dialog, the host shows it with the same jsResult.
        // Otherwise the result is settled at once: cancel when isShowing is true, confirm when it
        // is false.
        if (result) {
            host?.showDialog(isShowing, message, jsResult)
        } else {
            if (isShowing) jsResult.cancel() else jsResult.confirm()
        }

        // Returns true whichever branch ran, so the caller is always told the dialog was handled.
        return true
    }

    override fun postUrl(url: String, postParams: String) {
        launch { PostUrlJob(this@WebViewPresenter, url, postParams).process() }
    }

    override fun setUrl(url: String) {
        launch { SetUrlJob(this@WebViewPresenter, url).process() }
    }

    override fun handleFileChooser(fileChooserParams: WebChromeClient.FileChooserParams): Boolean {

        return sharedInterface.handleFileChooser(fileChooserParams)
    }

    override fun setAdHtml(data: String) {
        launch { SetAdHtmlJob(this@WebViewPresenter, data).process() }
    }

    override fun setCatalogFramePost(data: String) {
        launch { SetCatalogFramePostJob(this@WebViewPresenter, data).process() }
    }

    override fun imageCaptured(url: String) {
        launch { ImageCaptureJob(this@WebViewPresenter, url).process() }
    }

    override fun runScript(script: String) {
        launch { RunScriptJob(this@WebViewPresenter, script).process() }
    }

    override fun invokeJsMethod(methodName: String, data: String?) {
        sharedInterface.invokeJsMethod(methodName, data)
    }

    override fun destroy() {
    }

    /**
     * Lets every launch in this class inherit the job and dispatcher of the constructor's scope.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private companion object {
        const val TAG = "DraraTixWebViewPresenter"
    }
}
