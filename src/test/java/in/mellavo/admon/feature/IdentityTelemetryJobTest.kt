package `in`.mellavo.admon.feature

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.UID2Helper
import org.robolectric.RobolectricTestRunner

/**
 * Identity and telemetry. With the player's e-mail and consent, the UID 2.0 identity is generated
 * at start, and its token goes to the networks the runtime names (Prebid here) when the next ad is
 * requested (after an interstitial the game shows, the next one is). Memory tracking reports the session start and each full-screen ad's load and view.
 */
@RunWith(RobolectricTestRunner::class)
class IdentityTelemetryJobTest {
    @After
    fun clear() = UID2Helper.clearUID2Token()

    @Test
    fun uid2TokenReachesTheNamedNetworks() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            email = " Player.One+games@Gmail.com "
            flags["featureUIDIntegration"] = true
            variants["admon_uid_integration"] = 1
            runtimes["admon_uid_integration_var1"] = "pr:0"
            runtimes["admon_uid_integration_var2"] = "al|pr:0"
        }
        val uid = admon.featureController.uidIntegration
        FeatureHost.waitFor { uid.getUidToken("pr").isNotEmpty() }
        assertEquals("", uid.getUidToken("al"))
        val ids = FeatureHost.config.counters("ad_tracking_id")
        assertTrue(ids.toString(), ids.any { it.startsWith("ad_tracking_id|uid|generate_identity||success|") })

        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { UID2Helper.getUID2Token() == uid.getUidToken("pr") }
    }

    @Test
    fun memoryTrackingFollowsTheInterstitial() {
        val admon = FeatureHost.start(before = { FeatureHost.saveMediationConfig() }) {
            flags["featureMemoryTrackingEnabled"] = true
            variants["admon_memory_tracking"] = 1
            // Every event (under-sampling 1), views included.
            runtimes["amtus"] = "1:1"
        }
        fun memory(kind: String) = FeatureHost.config.counters("ad_tracking_max").filter { it.startsWith("ad_tracking_max|$kind|") }
        assertEquals(1, memory("memory_tracking_session_start").size)
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        assertTrue(memory("memory_tracking").any { it.split("|")[5] == "load" && it.split("|")[4] == "INTERSTITIAL@${FeatureHost.unit("a1")}" })
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { memory("memory_tracking").any { it.split("|")[5] == "view" } }
    }
}
