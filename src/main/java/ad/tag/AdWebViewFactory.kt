/*
 * Turns an ad script tag into a ready WebView. The tag is parsed into an AdConfig, the caller's
 * base and Magnite script URLs are copied over it, and only the JSONP mode is accepted. The view
 * is then sized from the config, given an AdBridge and configured, and the generated HTML is
 * loaded on the main thread. A failure at any stage sends AdFailed to the listener, and a failure
 * before the load returns null.
 */
package ad.tag

import android.content.Context
import android.view.Gravity
import android.webkit.WebView
import android.widget.LinearLayout
import tech.jalvalor.core_sdk.core.TaskExecutor

class AdWebViewFactory(
    private val context: Context
) {
    fun createAdView(
        scriptTag: String,
        listener: AdListener,
        baseUrl: String? = null,
        magniteScriptUrl: String? = null
    ): WebView? {
        val config = try {
            // The copies replace whatever the parser produced, so a null argument clears that
            // field rather than keeping a parsed value.
            ScriptTagParser.parseConfig(scriptTag).copy(baseUrl = baseUrl)
                .copy(magniteScriptUrl = magniteScriptUrl)
        } catch (e: Throwable) {
            listener.onEvent(AdEvent.AdFailed("Failed to parse script tag: ${e.message}"))
            return null
        }

        if (config.adType != AdRenderMode.JSONP) {
            listener.onEvent(
                AdEvent.AdFailed("Only JSONP ad type is supported. Got: ${config.adType.value}")
            )
            return null
        }

        return createWebView(config, listener)
    }

    private fun createWebView(config: AdConfig, listener: AdListener): WebView? {
        return try {
            val webView = WebView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    DisplayUtils.toPixels(config.width, context),
                    DisplayUtils.toPixels(config.height, context)
                ).apply {
                    gravity = Gravity.CENTER
                }
            }.apply {
                // Each view gets its own bridge, and it holds the config before WebViewConfigurer
                // attaches it to the view.
                val bridgeHandler = AdBridge(this, listener).apply {
                    setConfig(config)
                }
                WebViewConfigurer(context, bridgeHandler).configure(this)
            }

            // The load is posted, not run inline, so the view is returned before its content
            // loads; if the load fails later, the view the caller holds is destroyed and AdFailed
            // is sent.
            loadAd(webView, config, listener)
            webView
        } catch (e: Throwable) {
            listener.onEvent(AdEvent.AdFailed("Failed to create WebView"))
            null
        }
    }

    private fun loadAd(webView: WebView, config: AdConfig, listener: AdListener) {
        val html = AdHtmlBuilder(config).buildHtml()
        // A null base URL and a blank one both collapse to the same empty string.
        val baseUrl = config.baseUrl?.takeIf { it.isNotBlank() }.orEmpty()
        // WebView methods must be called on the main thread, and createAdView may be called from
        // another thread.
        TaskExecutor.runOnMainThread {
            try {
                webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
            } catch (e: Throwable) {
                webView.destroy()
                listener.onEvent(AdEvent.AdFailed("Failed to load ad content"))
            }
        }
    }
}
