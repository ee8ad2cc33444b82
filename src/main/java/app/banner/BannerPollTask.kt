package app.banner

/** Runs once the banner's page is ready: the creative learns whether it is on screen now. */
internal class BannerPollTask(private val webView: BannerWebView) : Runnable {
    override fun run() {
        webView.mraidBridge.sendEvent("fireMraidViewabilityChangeEvent?isVisibleState=${webView.viewable.get()}")
    }
}
