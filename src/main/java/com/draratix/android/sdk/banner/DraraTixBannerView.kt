package com.draratix.android.sdk.banner

import android.content.Context
import android.widget.FrameLayout
import app.webview.WebViewHost

/** Told when a banner opens a screen, closes it, or leaves the app. */
interface DraraTixBannerListener {
    fun onAdOpened(bannerView: DraraTixBannerView)
    fun onAdClosed(bannerView: DraraTixBannerView)
    fun onAdLeftApplication(bannerView: DraraTixBannerView)
}

/** A banner ad: its page is hosted in a [WebViewHost] child. */
class DraraTixBannerView(context: Context) : FrameLayout(context) {
    private var listener: DraraTixBannerListener? = null

    fun getListener(): DraraTixBannerListener? = listener

    fun setListener(listener: DraraTixBannerListener?) {
        this.listener = listener
    }

    /** Reloads the banner's page. */
    fun refresh() {
        (getChildAt(0) as? WebViewHost)?.webView?.reload()
    }
}

/** Tells a banner's listener what its overlays did: closed, or left the application. */
class BannerNotifier(@JvmField val bannerView: DraraTixBannerView) {
    fun notifyClosed() {
        bannerView.getListener()?.onAdClosed(bannerView)
    }

    fun notifyLeftApplication() {
        bannerView.getListener()?.onAdLeftApplication(bannerView)
    }
}
