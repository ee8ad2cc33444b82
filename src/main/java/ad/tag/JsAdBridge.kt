/*
 * Exposes callbacks to the ad page's JavaScript and forwards them to AdBridge. Ad data and render
 * notices arrive as primitive arguments and are packed into AdMetadata first. Fallback reasons
 * become error reports, and raw response fields pass straight through to onResult.
 */
package ad.tag

import android.webkit.JavascriptInterface

class JsAdBridge(
    private val handler: AdBridge
) {
    /**
     * Calls from page script arrive on the WebView's JavaScript bridge thread, not the main
     * thread.
     */
    @JavascriptInterface
    fun onAdDataReceived(
        code: Int,
        status: String,
        reason: String,
        impressionId: String,
        sizeId: Int,
        cpm: Double,
        deal: String,
        type: String,
        adId: String,
        creativeId: String,
        width: Int,
        height: Int
    ) {
        val metadata = AdMetadata(
            impressionId = impressionId,
            sizeId = sizeId,
            cpm = cpm,
            deal = deal.takeIf { it.isNotEmpty() },
            type = type,
            adId = adId.takeIf { it.isNotEmpty() },
            creativeId = creativeId.takeIf { it.isNotEmpty() },
            width = width,
            height = height
        )
        handler.onStatus(code, status, reason, metadata)
    }

    @JavascriptInterface
    fun onAdFallback(reason: String) {
        handler.reportError(reason)
    }

    @JavascriptInterface
    fun onAdRendered(impressionId: String, sizeId: Int, cpm: Double, deal: String) {
        // A render notice carries no size or creative data, so the type is fixed to "rendered",
        // the IDs are null and the size is zero.
        val metadata = AdMetadata(
            impressionId = impressionId,
            sizeId = sizeId,
            cpm = cpm,
            deal = deal.takeIf { it.isNotEmpty() },
            type = "rendered",
            adId = null,
            creativeId = null,
            width = 0,
            height = 0
        )
        handler.loadAd(metadata)
    }

    @JavascriptInterface
    fun onResponseReceived(
        status: String,
        reason: String,
        tracking: String,
        inventoryJson: String,
    ) {
        handler.onResult(status, reason, tracking, inventoryJson)
    }
}
