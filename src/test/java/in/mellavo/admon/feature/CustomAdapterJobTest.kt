package `in`.mellavo.admon.feature

import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * F1: the custom adapter's own interstitial waterfall (InMobi here) fills, and when MAX asks its custom
 * network (PsMaxCustomAdapter, named for the ad unit in MAX's config) it serves that cached ad; the
 * game sees the interstitial with the network's cpm.
 */
@RunWith(RobolectricTestRunner::class)
// The custom adapter's controller, waterfalls and network SDK states are process singletons: a sandbox of its own.
@Config(instrumentedPackages = ["in.mellavo.admon.test.features.customadapter"])
class CustomAdapterJobTest {
    private val itAdUnit = "0123456789abcdef"

    @After
    fun clear() {
        System.clearProperty("applovin.custom_networks")
    }

    /** The waterfall's loaded ads (its own state, read as the test's probe). */
    private fun loadedInWaterfall(): Int {
        val listener = PSCustomAdapterInterstitialAdListener.getInstance() ?: return 0
        val field = PSCustomAdapterAdListener::class.java.getDeclaredField("loadedRequests").apply { isAccessible = true }
        return (field.get(listener) as List<*>).size
    }

    @Test
    fun maxServesTheWaterfallsInterstitial() {
        System.setProperty(
            "applovin.custom_networks",
            "$itAdUnit=in.mellavo.admon.feature.customAdapter.mediationHelpers.max.PsMaxCustomAdapter:ps_2.5_it:2.5"
        )
        val admon = FeatureHost.start(before = {
            FeatureHost.saveMediationConfig(interstitial = listOf(itAdUnit))
            DataBaseHelper.saveToFile(
                "custom_adapter_wc_v2.json",
                """{"app_id":{"inmobi":"account-1"},"external_flow_wc":{"interstitial":{"0":["inmobi::1234567890::2.5"]}}}"""
            )
        }) {
            flags["featureCustomAdapterEnabled"] = true
            // Interstitial variant 0 runs the external flow; its waterfall starts at once.
            runtimes["admon_custom_adapter_flow_switch"] = "::::0:"
            runtimes["admon_eca_inter_cont"] = "0:0:1:2:4:3600:1.0"
        }
        val controller = CustomAdapterController.instance
        FeatureHost.waitFor { controller.isExternalFlowRunningForInterstitial && controller.getIsCustomAdapterConfigLoaded() }
        // MAX's first interstitial loaded before the waterfall ran (its own network filled it).
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        FeatureHost.waitFor { loadedInWaterfall() == 1 }
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { FeatureHost.events.contains("onInterstitialAdHidden") }
        FeatureHost.config.counters.clear()
        // MAX loads the next one: its custom network now answers with the waterfall's InMobi ad.
        FeatureHost.events.clear()
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { FeatureHost.events.contains("onInterstitialAdHidden") }
        // The impression is reported with the network that filled it and its cpm (2.5 per thousand).
        val ilrd = FeatureHost.config.counters("max_ilrd").single().split("|")
        assertEquals(itAdUnit, ilrd[3])
        assertTrue(ilrd[4], ilrd[4].startsWith("PsMaxCustomAdapter@inmobi."))
        assertEquals("0.0025", ilrd[6])
    }
}
