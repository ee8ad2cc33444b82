/*
 * Each test shows a rewarded ad against a fresh AdServiceStandIn and then checks the page in the
 * offer viewer's WebView. The order is fixed: install the WebView, point the host at the server,
 * load and show through PlacementEvents, launch the activity, then wait for "started". The tests
 * then call the page's JavaScript interfaces directly and wait on what those calls change: the
 * loaded HTML, views, the finishing state, started intents and toasts.
 */
package com.draratix.android.sdk.core

import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import app.jsbridge.AdJsInterface
import app.jsbridge.BrowserJsInterface
import app.scripts.SdkSingleton
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The ad page hosted in a WebView bound to its view model; MRAID calls; Open Measurement. */
@RunWith(RobolectricTestRunner::class)
class AdPageHostingTest {
    /**
     * Records the placement's events by name; showAd waits on "started", and the second show in
     * the OM test begins with a cleared list.
     */
    private val listener = PlacementEvents()

    @Before
    fun webView() = AndroidHost.installWebView()

    /**
     * Returns the activity controller, and only after "started" has been recorded, so callers
     * never see the activity before the ad has begun.
     */
    private fun showAd(service: AdServiceStandIn) = run {
        AndroidHost.initialize(service)
        listener.load("rewarded").showAd()
        AndroidHost.launch(DraraTixOfferViewerActivity::class.java).also { AndroidHost.waitFor { listener.has("started") } }
    }

    @Test
    fun adPageIsLoadedWithTheScriptsConfigurationAndBridges() = AdServiceStandIn().use { service ->
        val webView = AndroidHost.webView(showAd(service).get())
        // The HTML is loaded after launch, so lastLoadDataWithBaseURL stays null until it arrives.
        AndroidHost.waitFor { shadowOf(webView).lastLoadDataWithBaseURL != null }

        // "An offer" comes from the HTML that /v1/ads serves, which shows that the page is the
        // server's ad.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("An offer"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The served HTML calls pageReady on this name, so the page needs both bridges under these
        // exact names.
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidOfferViewerJavascriptInterface"))
        assertNotNull(shadowOf(webView).getJavascriptInterface("mraidJSInterface"))
    }

    @Test
    fun mraidCustomCloseAddsACloseViewThatClosesTheAd() = AdServiceStandIn().use { service ->
        val offer = showAd(service)
        val mraid = AndroidHost.jsInterface<BrowserJsInterface>(offer.get(), "mraidJSInterface")

        // With custom close on, a view with id R.id.i appears, and clicking it finishes the
        // activity.
        mraid.useCustomClose(true)
        AndroidHost.waitFor { offer.get().findViewById<View>(R.id.i) != null }
        offer.get().requireViewById<View>(R.id.i).performClick()
        AndroidHost.waitFor { offer.get().isFinishing }
        // Turning custom close off removes that view again, even while the activity is finishing.
        mraid.useCustomClose(false)
        AndroidHost.waitFor { offer.get().findViewById<View>(R.id.i) == null }
    }

    @Test
    fun eachAdPageStartsItsOwnOpenMeasurementSession() = AdServiceStandIn().use { service ->
        val first = showAd(service)
        // The Open Measurement presenter is shared through the singleton, and it has no session
        // until a page starts one.
        val measurement = SdkSingleton.controller!!.module.presenter
        assertNotNull(measurement)
        assertNull(measurement!!.session)
        val page = AndroidHost.jsInterface<AdJsInterface>(first.get(), "AndroidOfferViewerJavascriptInterface")
        // The customData tag lets the later check tell this session apart from the second page's.
        page.startOMSession("""{"forVideo":false,"customData":"lvl701"}""")
        AndroidHost.waitFor { measurement.session != null }
        page.endOMSession()
        page.closeAd()
        AndroidHost.waitFor { first.get().isFinishing }
        // The first activity is taken through to destroy before the second show, so the second
        // session comes from a new page.
        first.pause().stop().destroy()

        listener.events.clear()
        listener.load("rewarded").showAd()
        val second = AndroidHost.launch(DraraTixOfferViewerActivity::class.java)
        AndroidHost.jsInterface<AdJsInterface>(second.get(), "AndroidOfferViewerJavascriptInterface")
            .startOMSession("""{"forVideo":false,"customData":"lvl702"}""")
        // Seeing "lvl702" shows that the second page started its own session rather than reusing
        // the first.
        AndroidHost.waitFor { measurement.session?.sessionData?.contains("lvl702") == true }
    }

    @Test
    fun adPageCreatesACalendarEventAndStoresAPicture() = AdServiceStandIn().use { service ->
        val mraid = AndroidHost.jsInterface<BrowserJsInterface>(showAd(service).get(), "mraidJSInterface")

        // The event's description is expected to become the title of the insert intent checked
        // below.
        mraid.createCalendarEvent("""{"description":"Word Cup final","start":"2025-06-01T10:00:00+0000"}""")
        var event: Intent? = null
        AndroidHost.waitFor { shadowOf(AndroidHost.app).nextStartedActivity?.also { event = it } != null }
        assertEquals(Intent.ACTION_INSERT, event!!.action)
        assertEquals("Word Cup final", event!!.getStringExtra(CalendarContract.Events.TITLE))

        // The picture is fetched from the server's /img.png, which answers with a 4x4 PNG while
        // imageFailures is not above 0.
        mraid.storePicture("${service.url}/img.png")
        AndroidHost.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Picture saved", ShadowToast.getTextOfLatestToast())
    }
}
