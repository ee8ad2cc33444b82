/*
 * A FrameLayout that holds one WebView filling it and connects it to a WebViewPresenter for one
 * view model. bindViewModel creates the presenter from the SDK's presenter factory and installs it
 * as WebView client, chrome client and download listener. JavaScript interfaces wrapping the
 * presenter are then added before pages load. Settings come from user agent arguments and from
 * config through applyConfig, and window, size and dialog events flow back to the presenter.
 * destroy detaches the presenter and ends with WebView.destroy, after which the WebView may not be
 * used.
 */
package app.webview

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import imagecache.pxToDp
import app.jsbridge.AdJsInterface
import app.jsbridge.BrowserJsInterface
import app.presenter.ViewPresenterFactory
import app.presenter.PresenterFactory
import app.viewmodel.ViewModelRemoveCommand
import app.scripts.SdkSingleton
import com.draratix.android.R
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Hosts a [WebView] in a [FrameLayout] and binds it to a [WebViewPresenter] for a view model.
 *
 * @param webView the [WebView] to host. By default a new one is created by [WebViewFactory].
 */
class WebViewHost(
    context: Context,
    userAgent: String? = null,
    var webView: WebView = WebViewFactory.createWebView(context)
) : FrameLayout(context, null, 0) {

    /**
     * Null until bindViewModel finds a presenter factory, and cleared again by destroy; the
     * binding-dependent methods below skip their work while it is null.
     */
    var binding: WebViewPresenter? = null

    /**
     * Only used to build dialogs; showDialog does nothing while it is null.
     */
    var containingActivity: Activity? = null
    var config: WebViewConfiguration? = null
    val currentUrl: String? get() = webView.url
    val progress: Int get() = webView.progress

    init {
        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        addView(webView)
    }

    fun bindViewModel(viewModelIdentifier: String, userAgent: String?) {
        // A null or blank user agent leaves the WebView's current setting unchanged.
        if (userAgent != null && !userAgent.isBlank()) {
            webView.settings.userAgentString = userAgent
        }
        binding.let {
            if (it != null) {
                // An already bound host is reused: the same presenter moves to the new identifier
                // and is bound again, and the method returns without attaching interfaces.
                if (it.sharedInterface.viewModelIdentifier != viewModelIdentifier) {
                    DraraTixLog.d(
                        "DraraTixWebViewPresenter",
                        "Rebind webview from " + it.sharedInterface.viewModelIdentifier + " to " + viewModelIdentifier
                    )
                    it.sharedInterface.viewModelIdentifier = viewModelIdentifier
                    it.sharedInterface.bindNativeObject(it)
                }
                return
            }

            getPresenterFactory()?.let { f ->
                f as ViewPresenterFactory
                val remover = ViewModelRemoveCommand(f.jsEngine, viewModelIdentifier, "ViewModelController.removeViewModel")
                val presenter = WebViewPresenter(this@WebViewHost, viewModelIdentifier, f.jsEngine, f.scope, remover)
                binding = presenter
                DraraTixLog.d(
                    "DraraTixWebView",
                    "Updating webview with chrome, client, download, js listeners"
                )
                webView.webViewClient = WebViewEventClient(presenter)
                webView.webChromeClient = WebChromeHandler(presenter)
                webView.setDownloadListener(presenter)
            }
        }
        // With no presenter factory, binding stays null and this call adds nothing.
        attachJsInterfaces()
    }

    fun loadUrl(url: String, userAgent: String?) {
        // Interfaces are attached before loading because objects added with addJavascriptInterface
        // only appear to page scripts after the next page load.
        attachJsInterfaces()
        DraraTixLog.d("DraraTixWebView", "loadUrl($url) with userAgent = $userAgent")
        if (userAgent != null && !userAgent.isBlank()) {
            webView.settings.userAgentString = userAgent
        }
        webView.loadUrl(url)
    }

    fun destroy() {
        val binding = binding
        // about:blank is loaded while the presenter is still reachable, and only when its shared
        // interface asks for it.
        if (binding != null && binding.sharedInterface.shouldLoadAboutBlank()) {
            this.webView.loadUrl("about:blank")
        }
        this.binding?.apply {
            // Clearing the presenter's host makes its later host calls, such as a filter redirect,
            // do nothing.
            host = null
        }
        this.binding = null
        containingActivity = null
        removeJsInterfaces()
        // Plain clients replace the presenter's clients, so no callbacks reach it while the
        // WebView is torn down.
        webView.webChromeClient = null
        webView.webViewClient = WebViewClient()
        webView.destroy()
    }

    fun attachJsInterfaces() {
        DraraTixLog.d("DraraTixWebView", "Attaching JS Interfaces")
        val binding = binding
        if (binding != null) {
            // Both objects wrap the same presenter and are exposed to page JavaScript under these
            // two names.
            webView.addJavascriptInterface(
                AdJsInterface(binding),
                "AndroidOfferViewerJavascriptInterface"
            )
            webView.addJavascriptInterface(
                BrowserJsInterface(binding),
                "mraidJSInterface"
            )
        }
    }

    fun evaluateJavascript(js: String) {
        webView.evaluateJavascript(js, null)
    }

    fun setScrollable(scrollable: Boolean) {
        if (scrollable) {
            webView.setOnTouchListener(null)
        } else {
            // Consume move events so the content cannot be scrolled
            webView.setOnTouchListener { view: View?, e: MotionEvent -> e.action == MotionEvent.ACTION_MOVE }
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
        }
    }

    fun showDialog(cancelable: Boolean, message: String, result: JsResult) {
        // No dialog appears without an activity. The positive button confirms result. When the
        // dialog is cancelable, the negative button, back press and outside touch all cancel
        // result; otherwise only the positive button closes it.
        containingActivity?.let { activity ->
            val builder = AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.e) { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    result.confirm()
                }
            if (cancelable) {
                builder.setNegativeButton(R.string.c) { dialogInterface: DialogInterface, _: Int ->
                    dialogInterface.dismiss()
                    result.cancel()
                }.setCancelable(true)
                    .setOnCancelListener { result.cancel() }
            }
            val dialog: Dialog = builder.setCancelable(cancelable).create()
            dialog.setCanceledOnTouchOutside(cancelable)
            dialog.show()
        }
    }

    private fun getPresenterFactory(): PresenterFactory? =
        SdkSingleton.controller?.module?.presenterFactory

    fun pause() {
        this.webView.onPause()
    }

    fun resume() {
        this.webView.onResume()
    }

    fun removeJsInterfaces() {
        DraraTixLog.d("DraraTixWebView", "Removing JS Interfaces")
        if (this.binding != null) {
            this.webView.removeJavascriptInterface("AndroidOfferViewerJavascriptInterface")
            this.webView.removeJavascriptInterface("mraidJSInterface")
        }
    }

    fun applyConfig() {
        // Does nothing without a config; setScrollable here is the host's own method, while the
        // other calls set WebView properties.
        config?.let { config ->
            with(webView) {
                setScrollable(config.scrollable)
                // The config color is hex without the hash, so FF0000 becomes #FF0000;
                // Color.parseColor throws IllegalArgumentException on text it cannot parse.
                setBackgroundColor(Color.parseColor("#" + config.backgroundColor))
                overScrollMode =
                    if (config.bounceEnable) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER
                if (config.customUserAgent?.isNotEmpty() == true) {
                    settings.userAgentString = config.customUserAgent
                }
                settings.javaScriptEnabled = config.javascriptEnabled
                settings.domStorageEnabled = config.domStorageEnabled
                settings.loadWithOverviewMode = config.loadWithOverviewMode
                settings.useWideViewPort = config.useWideViewPort
                settings.setSupportZoom(config.allowPinchGesture)
                settings.displayZoomControls = config.displayZoomControls
                settings.builtInZoomControls = config.builtInZoomControls
                settings.setSupportMultipleWindows(config.supportMultiWindow)
                settings.mediaPlaybackRequiresUserGesture = config.playbackRequiresUserAction
            }
        }
    }

    override fun onAttachedToWindow() {
        DraraTixLog.d(
            "DraraTixWebView",
            "onAttachedToWindow " + binding?.sharedInterface?.viewModelIdentifier
        )
        // The lifecycle handler hears of attachment before the view's own attach work runs, and of
        // detachment only after it.
        this.binding?.lifecycleHandler?.dispatchEvent("onAttachedToWindow")
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        DraraTixLog.d(
            "DraraTixWebView",
            "onDetachedFromWindow " + binding?.sharedInterface?.viewModelIdentifier
        )
        super.onDetachedFromWindow()
        this.binding?.lifecycleHandler?.dispatchEvent("onDetachedFromWindow")
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Sizes are converted from pixels to dp before reaching the presenter, and only while the
        // host is bound.
        binding?.let { presenter ->
            presenter.sharedInterface.onContainerSizeChanged(
                pxToDp(w, context),
                pxToDp(h, context)
            )
        }
    }

    fun setUserAgent(userAgent: String) {
        // Unlike bindViewModel and loadUrl, this sets the user agent even when it is blank.
        webView.settings.userAgentString = userAgent
    }
}
