package com.draratix.android.sdk.core

import android.content.Intent
import android.widget.Button
import app.jsbridge.BrowserJsInterface
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import com.draratix.android.sdk.overlay.DraraTixBrowserActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** W4: click-through to the in-app browser, its share and close, and leaving for the platform browser. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @Before
    fun webView() = AndroidHost.installWebView()

    private fun mraid(service: AdServiceStandIn): BrowserJsInterface {
        AndroidHost.initialize(service)
        PlacementEvents().load("rewarded").showAd()
        return AndroidHost.jsInterface(AndroidHost.launch(DraraTixOfferViewerActivity::class.java).get(), "mraidJSInterface")
    }

    @Test
    fun clickOpensTheInAppBrowserWhichSharesAndCloses() = AdServiceStandIn().use { service ->
        mraid(service).open("${service.url}/landing")
        val browser = AndroidHost.launch(DraraTixBrowserActivity::class.java)
        val webView = AndroidHost.webView(browser.get())
        AndroidHost.waitFor { shadowOf(webView).lastLoadedUrl != null }
        assertEquals("${service.url}/landing", shadowOf(webView).lastLoadedUrl)

        browser.get().requireViewById<Button>(R.id.draratix_browser_share).performClick()
        var shared: Intent? = null
        AndroidHost.waitFor { shadowOf(AndroidHost.app).nextStartedActivity?.also { shared = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, shared!!.action)
        assertEquals("${service.url}/landing", shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        browser.get().onBackPressedDispatcher.onBackPressed()
        AndroidHost.waitFor { browser.get().isFinishing }
    }

    @Test
    fun videoOpensInThePlatformBrowser() = AdServiceStandIn().use { service ->
        mraid(service).playVideo("${service.url}/video.mp4")
        var opened: Intent? = null
        AndroidHost.waitFor { shadowOf(AndroidHost.app).nextStartedActivity?.also { opened = it } != null }

        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("${service.url}/video.mp4", opened!!.dataString)
    }
}
