package app.webview

/** Marks that the SDK checked for a WebView provider before it started (see DraraTixDelegate). */
class WebViewAvailability
