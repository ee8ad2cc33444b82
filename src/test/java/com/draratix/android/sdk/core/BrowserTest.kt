package com.draratix.android.sdk.core

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.widget.Button
import app.jsbridge.BrowserJsInterface
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import com.draratix.android.sdk.overlay.DraraTixBrowserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Click-through to the in-app browser, its share, store links and close, and leaving for the platform browser and coming back. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @Before
    fun webView() = AndroidHost.installWebView()

    /**
     * Set by mraid; the video test later takes this same viewer through a leave-and-return
     * lifecycle.
     */
    private lateinit var offer: ActivityController<DraraTixOfferViewerActivity>

    /**
     * Returns the bridge object the offer viewer's web view registered as mraidJSInterface; the
     * placement's own callbacks are not checked here.
     */
    private fun mraid(service: AdServiceStandIn): BrowserJsInterface {
        AndroidHost.initialize(service)
        PlacementEvents().load("rewarded").showAd()
        offer = AndroidHost.launch(DraraTixOfferViewerActivity::class.java)
        return AndroidHost.jsInterface(offer.get(), "mraidJSInterface")
    }

    @Test
    fun clickOpensTheInAppBrowserWhichSharesOpensStoreLinksOutsideAndCloses() = AdServiceStandIn().use { service ->
        mraid(service).open("${service.url}/landing")
        val browser = AndroidHost.launch(DraraTixBrowserActivity::class.java)
        val webView = AndroidHost.webView(browser.get())
        // The browser loads its URL after it starts, so the wait lets the first load happen before
        // the URL is read.
        AndroidHost.waitFor { shadowOf(webView).lastLoadedUrl != null }
        assertEquals("${service.url}/landing", shadowOf(webView).lastLoadedUrl)

        browser.get().requireViewById<Button>(R.id.draratix_browser_share).performClick()
        var shared: Intent? = null
        AndroidHost.waitFor { shadowOf(AndroidHost.app).nextStartedActivity?.also { shared = it } != null }
        // Share goes through a chooser: the URL sits as EXTRA_TEXT in the wrapped intent, not on
        // the chooser itself.
        assertEquals(Intent.ACTION_CHOOSER, shared!!.action)
        assertEquals("${service.url}/landing", shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        // A hand-built main-frame GET with a user gesture, so the client sees the store-scheme
        // link as if the page had tapped it.
        val storeLink = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("market://details?id=in.mellavo.wordtour")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the web view does not load the link itself; the SDK instead starts an
        // ACTION_VIEW intent with the same URI, which is read next.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, storeLink))
        var outside: Intent? = null
        AndroidHost.waitFor { shadowOf(AndroidHost.app).nextStartedActivity?.also { outside = it } != null }
        assertEquals(Intent.ACTION_VIEW, outside!!.action)
        assertEquals("market://details?id=in.mellavo.wordtour", outside!!.dataString)

        browser.get().onBackPressedDispatcher.onBackPressed()
        AndroidHost.waitFor { browser.get().isFinishing }
    }

    @Test
    fun backPressStillClosesTheBrowserAfterItStartsAndResumes() = AdServiceStandIn().use { service ->
        mraid(service).open("${service.url}/landing")
        val browser = AndroidHost.launch(DraraTixBrowserActivity::class.java)
        AndroidHost.waitFor { shadowOf(AndroidHost.webView(browser.get())).lastLoadedUrl != null }
        // Runs the presenter's start and resume directly, to check that running them again does
        // not stop back press from finishing the browser.
        browser.get().presenter!!.onStart()
        browser.get().presenter!!.onResume()
        browser.get().onBackPressedDispatcher.onBackPressed()
        AndroidHost.waitFor { browser.get().isFinishing }
    }

    @Test
    fun videoOpensInThePlatformBrowserAndAClickWorksOnReturn() = AdServiceStandIn().use { service ->
        val mraid = mraid(service)
        mraid.playVideo("${service.url}/video.mp4")
        var opened: Intent? = null
        AndroidHost.waitFor { shadowOf(AndroidHost.app).nextStartedActivity?.also { opened = it } != null }

        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("${service.url}/video.mp4", opened!!.dataString)

        // Simulates leaving the ad for the platform player and coming back; open after this must
        // still reach the in-app browser.
        offer.pause().stop().restart().start().resume()
        mraid.open("${service.url}/landing")
        val browser = AndroidHost.launch(DraraTixBrowserActivity::class.java)
        AndroidHost.waitFor { shadowOf(AndroidHost.webView(browser.get())).lastLoadedUrl != null }
    }
}
