/*
 * Relays callbacks from a WebView-hosted ad page to an AdListener, wrapping each one in an
 * AdEvent. loadAd does nothing until setConfig has stored a config. Once it has, loadAd builds a
 * LoadedAd and delivers it on the main thread. An exception the listener throws during that
 * delivery becomes an AdFailed event. An "error" status in onResult raises AdFailed after the raw
 * ResponseReceived event.
 */
package ad.tag

import android.webkit.WebView
import tech.jalvalor.core_sdk.core.TaskExecutor

class AdBridge(
    private val webView: WebView,
    private val listener: AdListener,
) {
    private var config: AdConfig? = null

    fun setConfig(config: AdConfig) {
        this.config = config
    }

    fun onResult(status: String, reason: String, tracking: String, inventoryJson: String) {
        listener.onEvent(
            AdEvent.ResponseReceived(
                status,
                reason,
                tracking,
                inventoryJson
            )
        )

        // The match ignores case, so "ERROR" also fails. An empty reason is reported as
        // "response-error".
        if (status.equals("error", ignoreCase = true)) {
            val msg = reason.ifEmpty { "response-error" }
            reportError(msg)
        }
    }

    fun onStatus(code: Int, status: String, reason: String, metadata: AdMetadata) {
        listener.onEvent(AdEvent.AdDataReceived(code, metadata, status, reason))
    }

    fun loadAd(metadata: AdMetadata) {
        // If setConfig was never called, the load request is dropped without any event.
        val currentConfig = config ?: return
        val loadedAd = LoadedAd(webView, metadata, currentConfig)

        TaskExecutor.runOnMainThread {
            deliverLoadedAd(loadedAd)
        }
    }

    fun notifyUrl(url: String) {
        listener.onEvent(AdEvent.AdClicked(url))
    }

    fun reportError(reason: String) {
        listener.onEvent(AdEvent.AdFailed(reason))
    }

    private fun deliverLoadedAd(loadedAd: LoadedAd) {
        runCatching {
            listener.onEvent(AdEvent.AdLoaded(loadedAd))
        }.onFailure {
            listener.onEvent(AdEvent.AdFailed("Failed to load ad"))
        }
    }
}
