/*
 * Settings the presenter stores on its host before calling applyConfig. They mirror
 * WebViewConfigUpdate field for field, except that customUserAgent may be null here.
 */
package app.webview

data class WebViewConfiguration(
    val scrollable: Boolean,
    val bounceEnable: Boolean,
    val allowPinchGesture: Boolean,
    val linkPreview: Boolean,
    val javascriptEnabled: Boolean,
    val domStorageEnabled: Boolean,
    val loadWithOverviewMode: Boolean,
    val useWideViewPort: Boolean,
    val displayZoomControls: Boolean,
    val builtInZoomControls: Boolean,
    val supportMultiWindow: Boolean,
    val backgroundColor: String,
    val customUserAgent: String?,
    val playbackRequiresUserAction: Boolean
)
