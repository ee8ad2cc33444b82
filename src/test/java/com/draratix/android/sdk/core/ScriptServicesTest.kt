package com.draratix.android.sdk.core

import android.view.View
import app.jsbridge.AdJsInterface
import com.draratix.android.R
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the SDK serves the core script: timers, HTTP, the image cache, the advertising id. */
@RunWith(RobolectricTestRunner::class)
class ScriptServicesTest {
    private val listener = PlacementEvents()

    @Before
    fun webView() = AndroidHost.installWebView()

    @Test
    fun closeButtonComesWhenTheScriptsTimerFires() = AdServiceStandIn().use { service ->
        AndroidHost.initialize(service)
        listener.load("rewarded").showAd()
        val offer = AndroidHost.launch(DraraTixOfferViewerActivity::class.java).get()
        AndroidHost.jsInterface<AdJsInterface>(offer, "AndroidOfferViewerJavascriptInterface").pageReady()
        val start = android.os.SystemClock.uptimeMillis()

        // waitFor idles the main looper 20 ms per round, so reaching 5000 ms of looper time takes
        // at least 250 rounds.
        AndroidHost.waitFor { offer.findViewById<View>(R.id.i) != null }

        // uptimeMillis follows the looper clock that waitFor advances, so this checks the view
        // came no sooner than 5000 ms after pageReady.
        assertTrue(android.os.SystemClock.uptimeMillis() - start >= 5000)
    }

    @Test
    fun adImageIsCachedAfterRetriesAndTheAdRequestCarriesTheAdvertisingId() = AdServiceStandIn().use { service ->
        service.imageFailures = 2
        AndroidHost.initialize(service)
        // The script asks for the advertising id at start, in the background; a request carries it once it is in.
        AndroidHost.waitFor { app.scripts.SdkSingleton.controller!!.module.jsEngine.evaluate("state.gaid") != null }
        listener.load("rewarded")
        // The cache file is named by the decimal String.hashCode of the full image URL, inside the
        // app's cache directory.
        val cached = File(AndroidHost.app.cacheDir, "${service.url}/img.png".hashCode().toString())

        AndroidHost.waitFor { cached.exists() }

        assertEquals(3, service.requests.count { it.first == "/img.png" })
        val gaid = AndroidHost.app.getSharedPreferences("advertising_id", 0).getString("id", null)
        // The id stored in preferences is the one sent with the ad request.
        assertEquals(gaid, service.body("/v1/ads")!!.getString("gaid"))
    }

    @Test
    fun deviceAndAppSignalsReachTheScript() = AdServiceStandIn().use { service ->
        AndroidHost.initialize(service)
        val params = service.body("/v1/initialize")!!.getJSONObject("params")
        assertEquals(35, params.getInt("sdk_int"))
        assertFalse(params.getBoolean("power_save_mode"))

        // The cast gives write access so the test can move the process lifecycle itself; ON_START
        // first makes ON_STOP a real move to the background.
        val lifecycle = androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle as androidx.lifecycle.LifecycleRegistry
        lifecycle.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
        lifecycle.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)

        assertEquals(true, app.scripts.SdkSingleton.controller!!.module.jsEngine.evaluate("state.background"))
    }

    @Test
    fun unreachableServiceFailsInitialization() {
        // Closed before use, so every request the SDK makes fails.
        val service = AdServiceStandIn().also { it.close() }
        val result = AndroidHost.initialize(service)

        assertFalse(result.success)
        assertTrue(result.message!!.startsWith("Initialization failed (0)"))
        assertNull(DraraTix.sessionToken())
    }
}
