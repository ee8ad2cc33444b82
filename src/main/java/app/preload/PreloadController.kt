package app.preload

import app.jsengine.JsEngine
import app.webview.WebViewHost
import com.draratix.android.sdk.annotation.RetainMethodSignature
import com.draratix.android.sdk.utility.DraraTixLog
import android.content.Context
import imagecache.ImageCacheManager
import imagecache.ensureImageCached
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Registered with the JS engine as HYPRCacheListener, and delegates CoroutineScope so every launch
 * here runs on coroutineScope.
 */
class PreloadController(
    jsEngine: JsEngine,
    val imageCacheManager: ImageCacheManager,
    val applicationContext: Context,
    val coroutineScope: CoroutineScope
) : Preloader, AdRecordSerializer, CoroutineScope by coroutineScope {

    /**
     * Keyed by viewModelIdentifier; storing an identifier that is already present replaces the
     * earlier host.
     */
    private val preloadedWebViewMap: MutableMap<String, WebViewHost> = mutableMapOf()

    private val bridge = NativePreloadBridge(jsEngine)

    init {
        // Registers this [PreloadController] with the JS engine under the name `HYPRCacheListener`.
        bridge.jsEngine.addInterface(
            "HYPRCacheListener",
            this
        )
    }

    /**
     * Part of [AdRecordSerializer.notifyInstanceRemoved].
     *
     * @see NativePreloadBridge.notifyInstanceRemoved
     *
     * @param viewModelIdentifier a String identifying the viewModelIdentifier which was removed,
     * which we automatically wrap in single quotes for interpolation to Javascript.
     */
    override fun notifyInstanceRemoved(viewModelIdentifier: String) {
        bridge.notifyInstanceRemoved(viewModelIdentifier)
    }

    /**
     * Part of [Preloader.preloadPortraitImage].
     *
     * Note: [width], [height] parameters ignored for now
     */
    @RetainMethodSignature
    override fun preloadPortraitImage(portraitUrl: String, width: Int, height: Int, cacheable: Boolean?): Unit =
        launch {
            imageCacheManager.ensureImageCached(portraitUrl)
        }.let {
            // The launched Job is dropped so the method returns Unit; caching runs asynchronously
            // and the caller does not wait for it.
            Unit
        }

    /*
     * Part of [Preloader.preloadUIImage]. Note that there's a couple extra (unused) params.
     *
     * Note: [width], [height], [scale], [offsetX], [offsetY] params ignored for now
     */
    @Suppress("LongParameterList")
    @RetainMethodSignature
    override fun preloadUIImage(
        url: String,
        width: Int,
        height: Int,
        scale: Float?,
        cacheable: Boolean?,
        offsetX: Int?,
        offsetY: Int?
    ) {
        // Only url affects caching; the size, scale, cacheable and offset arguments are not read.
        // The call returns before the image is cached.
        launch {
            imageCacheManager.ensureImageCached(url)
        }
    }

    /**
     * Part of [Preloader.removeInstance].
     */
    override fun removeInstance(viewModelIdentifier: String) {
        DraraTixLog.d("PreloadController", "removeInstance for $viewModelIdentifier")
        // Removing an identifier that was never stored leaves the map unchanged, but JS is still
        // notified.
        launch {
            preloadedWebViewMap.remove(viewModelIdentifier)
            bridge.notifyInstanceRemoved(viewModelIdentifier)
        }
    }

    /**
     * Hands over the host preloaded for [viewModelIdentifier], if any; it leaves the preload store.
     */
    fun takeInstance(viewModelIdentifier: String): WebViewHost? = preloadedWebViewMap.remove(viewModelIdentifier)

    /**
     * Part of [Preloader.storeInstance].
     * [Preloader] interacts with [PreloadController] from a different [CoroutineScope], so all
     * modifications to shared data occur on the [coroutineScope] used by this [PreloadController].
     */
    override fun storeInstance(viewModelIdentifier: String) {
        DraraTixLog.d("PreloadController", "storeInstance for $viewModelIdentifier")
        launch {
            // The host is built inside the coroutine, so it is created on coroutineScope's
            // dispatcher rather than the caller's thread.
            val preloadWebViewHost = WebViewHost(
                applicationContext,
            ).apply {
                bindViewModel(
                    viewModelIdentifier,
                    null,
                )
            }
            // If the identifier is stored twice, the later host overwrites the earlier one.
            preloadedWebViewMap[viewModelIdentifier] = preloadWebViewHost
        }
    }
}
