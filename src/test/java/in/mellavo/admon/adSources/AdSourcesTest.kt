package `in`.mellavo.admon.adSources

import android.app.ActivityManager
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPSRewardedVideos
import `in`.mellavo.admon.adSources.postbid.PostBidConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.FeatureHost
import `in`.mellavo.admon.feature.TestAdmonConfig
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The ad sources of multi mediation (MAX with Amazon APS bids, AdMob, Prebid banners and
 * post-bid) as Mediation.initialize starts them. The decision maker is a process singleton, so each
 * test runs in a sandbox of its own (its own instrumentedPackages).
 */
@RunWith(RobolectricTestRunner::class)
class AdSourcesTest {
    private val config get() = FeatureHost.config

    /** The device has memory to spare, and what earlier sessions left: the A/B ad units and the history. */
    private fun device(adUnits: String, interstitialCpm: Double = 0.0) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2048L * 1024 * 1024 })
        File(app.filesDir, "AD_UNIT_JSON_STORE.json").writeText(adUnits)
        val now = System.currentTimeMillis() / 1000
        if (interstitialCpm > 0) repeat(5) {
            DataBaseHelper.instance.database.impressionLevelDataQueries.insert(1, 1, 1, interstitialCpm / 1000, now - 60L * (it + 1), 1.0)
        }
    }

    private fun multiMediation(mediations: String, interstitials: String, rewarded: String): TestAdmonConfig.() -> Unit = {
        game = 8
        flags["featureMultiMediationEnabled"] = true
        variants["admon_multi_mediation_v2"] = 1
        runtimes["admon_multimed_var1"] = "$mediations:"
        runtimes["admon_multi_inter_set1"] = "0:0_0:$interstitials:0:0:1_1:-1:0:0:0:1.0"
        runtimes["admon_multi_w2e_set1"] = "0:0_0:$rewarded:0:0:1_1:-1:0:1.0"
    }

    private fun tracked(prefix: String) = config.counters.any { it.startsWith(prefix) }

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.sources.all"])
    fun eachSourceLoadsShowsAndReportsRevenue() {
        val admon = FeatureHost.start(before = {
            FeatureHost.answers["/openrtb2/auction"] = 200 to """{"id": "r1", "seatbid": [{"seat": "bidder1", "bid": [{"id": "b1",
                "impid": "1", "price": 0.8, "adm": "<div>ad</div>", "crid": "c1", "w": 320, "h": 50}]}]}"""
            device("""{"bn": [{"d": {"ver": 0, "1": {"AMBN0": {"d": "ca-app-pub-0000000000000000/0000000001"}, "PRBN0": {"d": "pb-banner"}}}}],
                "it": [{"d": {"ver": 0, "1": {"AMIT0": {"d": "ca-app-pub-0000000000000000/0000000003"}}}}],
                "rv": [{"d": {"ver": 0, "1": {"MXRV0": {"d": "0000000000000002"}}}}]}""")
        }) {
            multiMediation("AM_MX_PR", "AMIT0", "MXRV0")()
            flags["featurePrebidEnabled"] = true
            variants["admon_prebid_single_banner_caching"] = 1
            // No reload interval: the banner view's own reload runs on the main looper's clock, which
            // waitFor moves ahead of real time, and one landing at the show races it for the slot.
            runtimes["admon_prebid_single_banner_caching_var1"] = "1:-1:-1:-1:30:-1:pb-banner"
            runtimes["aapsev_rv_psg"] = "0"
        }
        FeatureHost.waitFor { tracked("ad_tracking_admon_prebid|banner|load|") }
        FeatureHost.waitFor { tracked("ad_tracking_admon_admob|interstitial|load|") }
        FeatureHost.waitFor { tracked("ad_tracking_admon_max|w2e|load|") }
        // The MAX rewarded load waited for its Amazon bid request.
        assertTrue(MaxMediationAPS.getInstance().initDone && MaxMediationAPS.getInstance().isAmazonRVAdsEnabled)
        val apsRequested = MaxMediationAPSRewardedVideos::class.java.getDeclaredField("initialLoadDone")
            .apply { isAccessible = true }.get(MaxMediationAPSRewardedVideos.getInstance()) as Map<*, *>
        assertEquals(true, apsRequested["0000000000000002"])

        assertTrue(admon.mediation.showBanner())
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { "onInterstitialAdHidden" in FeatureHost.events }
        assertTrue(admon.mediation.showRewardedVideo(""))
        FeatureHost.waitFor { FeatureHost.events.any { it.startsWith("onRewardedVideoAdHidden") } }
        FeatureHost.waitFor { tracked("prebid_ilrd|") }
        val events = FeatureHost.events.toString()
        assertTrue(events, "onAdRevenuePaid:AdMobAdapter::interstitial" in FeatureHost.events)
        assertTrue(events, "onAdRevenuePaid:AppLovin:REWARDED:w2e" in FeatureHost.events)
        assertTrue(config.counters.filter { it.startsWith("prebid_ilrd|") }.toString(),
            config.counters.any { it.startsWith("prebid_ilrd|") && it.contains("|0.00080|") })
    }

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.sources.postbid"])
    fun postBidLoadsFromAdmobAndBidMachineAboveTheHistoricCpm() {
        val admon = FeatureHost.start(before = {
            device("""{"it": [{"d": {"ver": 0, "1": {"MXIT0": {"d": "0000000000000001"}}}}]}""", interstitialCpm = 4.0)
        }) {
            multiMediation("MX", "MXIT0_PBIT0", "")()
            flags["featurePostBidEnabled"] = true
            variants["admon_postbid"] = 1
            runtimes["admon_pb_it_var1"] = "0_0:am_bd:25:15:-1:1.1:1.0_1.05:0.9_0.95:0:1.0:1.0:0:500"
        }
        FeatureHost.waitFor { tracked("ad_tracking_pb|interstitial|load|am") && tracked("ad_tracking_pb|interstitial|load|bd") }
        // The first request's floor is the history's average cpm (4) times the session start multiplier (1.1).
        val requests = config.counters.filter { it.startsWith("ad_tracking_pb|interstitial|request|") }.take(2)
        assertTrue(requests.toString(), requests.any { "@am|" in it } && requests.any { "@bd|" in it }
            && requests.all { it.endsWith("@session_start_multiplier@fm1@1.1@4.4||") })
        // The decision maker takes a load into account on a worker (handleAdLoaded sets its cpm);
        // the show takes the loaded units by cpm, so the post-bid ad must lead before it is asked.
        val interstitials = MultiMediationDecisionMaker.instance.interstitialController
        FeatureHost.waitFor { interstitials.sortedAdUnitNames.firstOrNull() == PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME }
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { "onInterstitialAdHidden" in FeatureHost.events }
        assertTrue(config.counters.toString(), config.counters.any { it.startsWith("postbid_ilrd|") && it.contains("bidmachine") })
    }
}
