package com.draratix.android.sdk.core

import android.view.View
import app.jsbridge.AdJsInterface
import app.jsbridge.BrowserJsInterface
import app.scripts.SdkSingleton
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** W3: the ad page hosted in a WebView bound to its view model; MRAID calls; Open Measurement. */
@RunWith(RobolectricTestRunner::class)
class AdPageHostingTest {
    private val listener = PlacementEvents()

    @Before
    fun webView() = AndroidHost.installWebView()

    private fun showAd(service: AdServiceStandIn) = run {
        AndroidHost.initialize(service)
        listener.load("rewarded").showAd()
        AndroidHost.launch(DraraTixOfferViewerActivity::class.java).also { AndroidHost.waitFor { listener.has("started") } }
    }

    @Test
    fun adPageIsLoadedWithTheScriptsConfigurationAndBridges() = AdServiceStandIn().use { service ->
        val webView = AndroidHost.webView(showAd(service).get())
        AndroidHost.waitFor { shadowOf(webView).lastLoadDataWithBaseURL != null }

        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("An offer"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidOfferViewerJavascriptInterface"))
        assertNotNull(shadowOf(webView).getJavascriptInterface("mraidJSInterface"))
    }

    @Test
    fun mraidCustomCloseAddsACloseViewThatClosesTheAd() = AdServiceStandIn().use { service ->
        val offer = showAd(service)
        val mraid = AndroidHost.jsInterface<BrowserJsInterface>(offer.get(), "mraidJSInterface")

        mraid.useCustomClose(true)
        AndroidHost.waitFor { offer.get().findViewById<View>(R.id.i) != null }
        offer.get().requireViewById<View>(R.id.i).performClick()
        AndroidHost.waitFor { offer.get().isFinishing }
        mraid.useCustomClose(false)
        AndroidHost.waitFor { offer.get().findViewById<View>(R.id.i) == null }
    }

    @Test
    fun openMeasurementSessionStartsOnTheAdPage() = AdServiceStandIn().use { service ->
        val offer = showAd(service)
        val measurement = SdkSingleton.controller!!.a.presenter
        assertNotNull(measurement)
        assertNull(measurement!!.session)

        AndroidHost.jsInterface<AdJsInterface>(offer.get(), "AndroidOfferViewerJavascriptInterface")
            .startOMSession("""{"forVideo":false}""")
        AndroidHost.waitFor { measurement.session != null }
    }
}
