package `in`.mellavo.admon.feature.customAdapter

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.privacy.model.DataUseConsent
import com.chartboost.sdk.privacy.model.GDPR
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.unity3d.ads.metadata.MetaData
import com.vungle.ads.VunglePrivacySettings
import io.bidmachine.BidMachine
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.FeatureHost
import `in`.mellavo.admon.feature.TestAdmonConfig
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.networks.BidMachineAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ChartboostAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.FyberAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.InMobiAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.IronSourceAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.UnityAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VerveAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VungleAdsManager
import net.pubnative.lite.sdk.HyBid
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The custom adapter runs its own waterfall over the network stand-ins and serves its cached ad
 * when MAX or AdMob asks through the adapter class their stand-ins make from an ad unit's config.
 * The decision maker and the custom adapter are process singletons, so each test runs in a sandbox
 * of its own (its own instrumentedPackages) and starts its session afresh.
 */
@RunWith(RobolectricTestRunner::class)
class CustomAdapterTest {
    private val config get() = FeatureHost.config

    @After
    fun tearDown() {
        System.clearProperty("applovin.custom_networks")
        System.clearProperty("gma.custom_events")
    }

    /**
     * A multi-mediation session with the interstitial flow on, started once the waterfall (the
     * config a previous session downloaded) holds its ad: the top placement (no id) fails, the next
     * one (BidMachine at cpm 4) loads.
     */
    private fun start(mediations: String, adUnit: String, configure: TestAdmonConfig.() -> Unit = {}): AdmonMediation {
        File(RuntimeEnvironment.getApplication().filesDir, "custom_adapter_wc_v2.json").writeText(
            """{"app_id": {"vungle": "vg-app", "bidmachine": "bm-source", "inmobi": "5001", "unity": "5002",
                "fyber": "5003", "ironsource": "is-app", "chartboost": "cb-app:cb-signature", "gam": "gam-app",
                "verve": "verve-token"},
              "external_flow_wc": {"interstitial": {"0_1": ["vungle::::5.0", "bidmachine::bm-it::4.0", "inmobi::5101::2.0"]}}}""")
        val admon = FeatureHost.start {
            game = 8
            flags["featureMultiMediationEnabled"] = true
            flags["featureCustomAdapterEnabled"] = true
            variants["admon_multi_mediation_v2"] = 1
            runtimes["admon_multimed_var1"] = "$mediations:"
            runtimes["admon_multi_inter_set1"] = "0:0_0:$adUnit:0:0:1_1:-1:0:0:0:1.0"
            runtimes["admon_multi_w2e_set1"] = "0:0_0::0:0:1_1:-1:0:1.0"
            runtimes["admon_custom_adapter_flow_switch"] = "::::::0:0:0"
            runtimes["admon_eca_inter_var"] = ":0:1:3:4:3600:1.0"
            configure()
        }
        FeatureHost.waitFor { tracked("ps_custom_adapter_external|interstitial|load|bidmachine") }
        return admon
    }

    private fun tracked(prefix: String) = config.counters.any { it.startsWith(prefix) }

    /** Shows an interstitial as the game does and waits for it to close. */
    private fun show(admon: AdmonMediation, closes: Int) {
        // A load is tracked before the decision maker marks its unit loaded (on a worker).
        FeatureHost.waitFor { admon.mediation.isInterstitialAvailable(false) }
        assertTrue(admon.mediation.showInterstitial())
        FeatureHost.waitFor { FeatureHost.events.count { it == "onInterstitialAdHidden" } == closes }
    }

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.eca.max"])
    fun maxIsServedTheWaterfallsCachedAd() {
        System.setProperty("applovin.custom_networks", "0000000000000001=$PS_MAX:ps_3.5_it:3.5")
        val admon = start("MX", "MXIT0")
        // MAX loaded before the waterfall had its ad, so its first ad is its own; its reload asks again.
        show(admon, 1)
        FeatureHost.waitFor { tracked("ad_tracking_admon_max|interstitial|load|") && config.counters.last { it.contains("|load|") }.contains("PsMaxCustomAdapter@3.5") }
        show(admon, 2)
        assertTrue(FeatureHost.events.toString(), "onAdRevenuePaid:PsMaxCustomAdapter:INTER:interstitial" in FeatureHost.events)
        // The impression is reported with the network that served and its cpm.
        assertTrue(config.counters.toString(), config.counters.any { it.startsWith("max_ilrd|") && "PsMaxCustomAdapter@bidmachine." in it && it.contains("|4.0|") })
    }

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.eca.admob"])
    fun admobIsServedTheWaterfallsCachedAd() {
        val unit = "ca-app-pub-0000000000000000/0000000003"
        System.setProperty("gma.custom_events", "$unit=$PS_ADMOB:ps_3.5_it:$unit")
        val admon = start("AM", "AMIT0")
        show(admon, 1)
        FeatureHost.waitFor { config.counters.last { it.contains("|interstitial|load|") }.contains("Custom Event@") }
        show(admon, 2)
        assertTrue(FeatureHost.events.toString(), "onAdRevenuePaid:Custom Event::interstitial" in FeatureHost.events)
        assertTrue(config.counters.any { it.startsWith("admob_ilrd|") && "Custom Event@bidmachine." in it && it.contains("|4.0|") })
    }

    /** A MAX ad unit whose custom network asks at `cpm`; the answer names the network that filled it. */
    private fun askMax(cpm: String): String {
        System.setProperty("applovin.custom_networks", "00000000000000aa=$PS_MAX:ps_${cpm}_it:$cpm")
        val answers = mutableListOf<String>()
        val ad = MaxInterstitialAd("00000000000000aa", FeatureHost.activity)
        ad.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) { answers.add(ad.networkName) }
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) { answers.add("failed") }
            override fun onAdDisplayed(ad: MaxAd) {}
            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdClicked(ad: MaxAd) {}
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
        })
        ad.loadAd()
        FeatureHost.waitFor { answers.isNotEmpty() }
        return answers[0]
    }

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.eca.cpm"])
    fun theAdapterFillsOnlyAtOrBelowTheCachedAdsCpmAndOncePerAd() {
        start("MX", "MXIT0")
        // Below the placement's cpm the adapter answers no fill, and MAX's next network serves.
        assertEquals("AppLovin", askMax("4.5"))
        assertFalse(tracked("ps_custom_adapter_external|interstitial|load_max|"))
        assertEquals("PsMaxCustomAdapter", askMax("4.0"))
        // The one cached ad is now promised to that request: a second ask is not filled.
        assertEquals("AppLovin", askMax("1.0"))
    }

    private fun field(owner: Class<*>, name: String): Any? =
        owner.getDeclaredField(name).apply { isAccessible = true }.get(null)

    @Test
    @Config(instrumentedPackages = ["in.mellavo.admon.test.eca.consent"])
    fun consentReachesEveryNetworkSdk() {
        val admon = start("MX", "MXIT0")
        for (granted in listOf(false, true)) {
            if (granted) admon.mediation.grantConsent() else admon.mediation.revokeConsent()
            // Each network takes the consent with its next load, as the waterfall makes them.
            listOf(VungleAdsManager(0) to "vungle::vg-it", BidMachineAdsManager(0) to "bidmachine::bm-it",
                InMobiAdsManager(0) to "inmobi::5101", UnityAdsManager(0) to "unity::un-it", FyberAdsManager(0) to "fyber::5201",
                IronSourceAdsManager(0) to "ironsource::5301", ChartboostAdsManager(0) to "chartboost::cb-it",
                VerveAdsManager(0) to "verve::5401").forEach { (network, placement) ->
                network.loadInterstitialAd(PlacementInfo("$placement::1.0"))
            }
            FeatureHost.settle()
            assertEquals(granted, field(VunglePrivacySettings::class.java, "gdprConsent"))
            assertEquals(granted, field(VunglePrivacySettings::class.java, "ccpaOptIn"))
            assertEquals(granted, field(BidMachine::class.java, "consent"))
            assertEquals(if (granted) "1YN-" else "1YY-", field(BidMachine::class.java, "usPrivacyString"))
            assertEquals(granted, (field(InMobiSdk::class.java, "partnerGDPRConsent") as JSONObject).getBoolean("partner_gdpr_consent_available"))
            assertEquals(!granted, field(InMobiPrivacyCompliance::class.java, "doNotSell"))
            assertEquals(granted, (field(MetaData::class.java, "committed") as Map<*, *>)["gdpr.consent"])
            assertEquals(granted, field(InneractiveAdManager::class.java, "gdprConsent"))
            assertEquals(granted, field(IronSource::class.java, "consent"))
            assertEquals((!granted).toString(), (field(IronSource::class.java, "metaData") as Map<*, *>)["do_not_sell"])
            val chartboost = field(Chartboost::class.java, "consents") as Map<*, *>
            assertEquals(if (granted) GDPR.GDPR_CONSENT.BEHAVIORAL else GDPR.GDPR_CONSENT.NON_BEHAVIORAL, (chartboost["gdpr"] as DataUseConsent).consent)
            assertEquals(if (granted) "1" else "0", HyBid.getUserDataManager().getIABGDPRConsentString())
        }
    }

    private companion object {
        const val PS_MAX = "in.mellavo.admon.feature.customAdapter.mediationHelpers.max.PsMaxCustomAdapter"
        const val PS_ADMOB = "in.mellavo.admon.feature.customAdapter.mediationHelpers.admob.PsAdmobCustomAdapter"
    }
}
