package com.draratix.android.sdk.core

import android.content.Context
import android.os.Build
import app.scripts.SdkSingleton
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Initialize and get placements; the rules that reject or redo an initialization. */
@RunWith(RobolectricTestRunner::class)
class InitializationTest {
    @Before
    fun webView() = AndroidHost.installWebView()

    @Test
    fun initializesWithPlacementsIdsLoggingAndToken() = AdServiceStandIn().use { service ->
        val result = AndroidHost.initialize(service)

        // A full success: InitResult(true), state complete, both served placements, and the
        // distributor id kept in preferences and sent to the service.
        assertEquals(InitResult(true), result)
        assertEquals(DraraTixState.INITIALIZATION_COMPLETE, DraraTix.getInitializationState())
        assertEquals(setOf("interstitial", "rewarded"), DraraTix.getPlacements().map { it.name }.toSet())
        val prefs = AndroidHost.app.getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE)
        assertEquals("distributor-1", prefs.getString("distributor_id", null))
        assertEquals("distributor-1", service.body("/v1/initialize")!!.getString("distributor_id"))
        assertTrue(DraraTixLog.isLoggingOverrideFromServerEnabled)
        // The session token is token- followed by the user id sent in the initialize body, e.g.
        // user_id u1 gives token-u1.
        assertEquals("token-" + service.body("/v1/initialize")!!.getString("user_id"), DraraTix.sessionToken())
    }

    @Test
    fun consentAndMediationGivenBeforehandReachTheAdService() = AdServiceStandIn().use { service ->
        DraraTix.setConsentStatus(com.draratix.android.sdk.consent.ConsentStatus.CONSENT_GIVEN)
        DraraTix.setMediationProvider("max", "13.0", "1.2")
        AndroidHost.initialize(service)
        PlacementEvents().load("rewarded")

        assertEquals("max", service.body("/v1/initialize")!!.getJSONObject("params").getString("mediator"))
        // CONSENT_GIVEN travels as 1.
        assertEquals(1, service.body("/v1/ads")!!.getInt("consent"))
    }

    @Test
    fun rejectedOnOldOsAndWithoutWebView() = AdServiceStandIn().use { service ->
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        try {
            assertTrue(AndroidHost.initialize(service).message!!.contains("API 28"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // With no WebView provider installed the second call fails with a message naming webview.
        ShadowWebView.setCurrentWebViewPackage(null)
        assertTrue(AndroidHost.initialize(service).message!!.contains("webview"))
        // Neither rejected call reached the service; both checks fail the call before any request.
        assertTrue(service.requests.isEmpty())
    }

    @Test
    fun distributorNotServedIsNotSupported() = AdServiceStandIn().use { service ->
        val result = AndroidHost.initialize(service, "unknown")

        // An unserved distributor id fails with 406 in the message and leaves the SDK
        // uninitialized with no token.
        assertFalse(result.success)
        assertTrue(result.message!!.contains("406"))
        assertEquals(DraraTixState.NOT_INITIALIZED, DraraTix.getInitializationState())
        assertEquals(null, DraraTix.sessionToken())
    }

    @Test
    fun initializeSupersededByANewerCallStillReturnsAResult() = AdServiceStandIn().use { service ->
        com.draratix.android.sdk.utility.DraraTixProperties.baseUrl = service.url
        var first: InitResult? = null
        // Unconfined runs the first initialize on this thread up to its first suspension, so it is
        // in flight when the second call starts.
        CoroutineScope(Dispatchers.Unconfined).launch { first = DraraTix.initialize(AndroidHost.app, "distributor-1") }

        assertTrue(AndroidHost.initialize(service).success)
        AndroidHost.waitFor { first != null }
        // The older call still completes, but with success false, so the coroutine awaiting it
        // does finish.
        assertFalse(first!!.success)
    }

    @Test
    fun newerCoreScriptIsStoredAndRunBeforeInitializing() = AdServiceStandIn().use { service ->
        val bundled = AndroidHost.app.assets.open("sdk_core.min.js").bufferedReader().readText()
        // Only the version marker differs from the bundled script, 1 becoming 2, so the evaluated
        // value shows which copy runs.
        service.updatedScript = bundled.replace("var JS_VERSION = 1;", "var JS_VERSION = 2;")

        assertTrue(AndroidHost.initialize(service).success)

        // Two initialize requests: the first brings the newer script, the second runs once it is
        // stored and loaded.
        assertEquals(2, service.requests.count { it.first == "/v1/initialize" })
        val stored = File(AndroidHost.app.filesDir, "draraTix_js/draraTix_sdk_core.js")
        assertEquals(service.updatedScript, stored.readText())
        // evaluate returns Any; going through Number accepts either an integer or a double result.
        assertEquals(2.0, (SdkSingleton.controller!!.module.jsEngine.evaluate("JS_VERSION") as Number).toDouble(), 0.0)
    }
}
