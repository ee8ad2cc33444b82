package `in`.mellavo.admon.multiMediation

import android.app.ActivityManager
import `in`.mellavo.admon.Mediation
import `in`.mellavo.admon.feature.FeatureHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Multi mediation, chosen by its runtimes, loads and shows through its placements. The decision
 * maker is a process singleton that earlier starts in the shared sandbox leave behind: a sandbox of its own.
 */
@RunWith(RobolectricTestRunner::class)
class MultiMediationTest {
    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.multi"])
    fun interstitialAndRewardedShowInMultiMediation() {
        val mediation = FeatureHost.start {
            game = 8
            flags["featureMultiMediationEnabled"] = true
            variants["admon_multi_mediation_v2"] = 1
            runtimes["admon_multimed_var1"] = "MX:"
            // MAX placements of game 8: MXIT0 and MXRV0.
            runtimes["admon_multi_inter_set1"] = "0:0_0:MXIT0:0:0:1_1:-1:0:0:0:1.0"
            runtimes["admon_multi_w2e_set1"] = "0:0_0:MXRV0:0:0:1_1:-1:0:1.0"
        }.mediation
        assertNotNull(mediation.multiMediationDecisionMaker)
        assertNull(mediation.singleMediationDecisionMaker)
        FeatureHost.waitFor { mediation.isInterstitialAvailable(false) && mediation.isRewardedVideoAvailable(false) }
        assertTrue(mediation.showInterstitial())
        FeatureHost.waitFor { "onInterstitialAdHidden" in FeatureHost.events }
        assertTrue(mediation.showRewardedVideo("coins"))
        FeatureHost.waitFor { FeatureHost.events.any { it.startsWith("onRewardedVideoAdHidden:") } }
        // The stand-in's video ends at once; multi mediation rewards only after 5 s of play.
        assertTrue(FeatureHost.events.toString(), "onRewardedVideoAdHidden:false:" in FeatureHost.events)
        assertTrue("onRewardedVideoAdDisplayed" in FeatureHost.events)
    }

    /**
     * Banner caching of game 9's MAX banners MXBN0 and MXBN1, from day 0: MXBN1 starts 2 s after
     * MXBN0, the earliest loaded shows first, these refresh intervals, reload after 30 s, no network
     * intervals and no price ceiling. Returns once both are loaded.
     */
    private fun cachedBanners(refresh: String): Mediation {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2048L * 1024 * 1024 })
        val mediation = FeatureHost.start {
            game = 9
            flags["featureMultiMediationEnabled"] = true
            variants["admon_multi_mediation_v2"] = 1
            runtimes["admon_multimed_var1"] = "MX:"
            runtimes["admon_multi_banner_set1"] = "0:0_0:MXBN0_MXBN1:2:1:$refresh:30_30:-1:99::::::"
        }.mediation
        FeatureHost.waitFor { MultiMediationDecisionMaker.instance.bannerAdModel.getNumberOfAdUnitsLoaded() == 2 }
        return mediation
    }

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.multi.earliest"])
    fun cachedBannersShowTheEarliestLoadedFirst() {
        assertTrue(cachedBanners("30_30").showBanner())
        assertEquals("MXBN0", MultiMediationDecisionMaker.instance.bannerController.getAdUnitNameInView())
    }

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.multi.norefresh"])
    fun cachedBannerWithNoRefreshStaysInView() {
        assertTrue(cachedBanners("-1_-1").showBanner())
        FeatureHost.settle(1000)
        assertEquals(1, FeatureHost.config.counters.count { it.startsWith("ad_tracking_admon_max|banner|view_request|") })
    }
}
