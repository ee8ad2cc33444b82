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

/** A banner's listener as its overlays tell it: [a] closed, [b] left the application. */
class j_2(@JvmField val a: DraraTixBannerView) {
    val bannerView: DraraTixBannerView get() = a

    fun a() {
        a.getListener()?.onAdClosed(a)
    }

    fun b() {
        a.getListener()?.onAdLeftApplication(a)
    }
}
